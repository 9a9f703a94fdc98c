/*
 * Drives PlayerThread with FakePlayer objects that record their starts, stops and state, and the
 * thread that started them. The recorded thread lets each test see whether the worker is parked
 * (WAITING) or has ended. The first test queues one player from inside the first start and another
 * from the test thread, and expects only the later one to start, with the playing one stopped
 * once. The second test holds the playing player's stop() on a latch while another thread calls
 * stop(), and expects both threads to finish once the latch opens.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.Test;

public class PlayerThreadTest {

	/** A player that only records its state; its first start can queue the next player. */
	static class FakePlayer implements Player {
		/**
		 * Starts as REALIZED, so a player reads as not yet playing until start() is called.
		 */
		int state = REALIZED;
		int starts;
		int stops;
		Thread startedOn;
		Runnable onStart;

		public void start() {
			starts++;
			state = STARTED;
			startedOn = Thread.currentThread();
			// Runs on the thread that called start(), so a queuePlayer call here happens while
			// that start is still in progress.
			if (onStart != null) {
				onStart.run();
			}
		}

		public void stop() {
			stops++;
			state = PREFETCHED;
		}

		public int getState() {
			return state;
		}

		public void realize() {}
		public void prefetch() {}
		public void deallocate() {}
		public void close() {}
		public long setMediaTime(long now) { return 0; }
		public long getMediaTime() { return 0; }
		public long getDuration() { return 0; }
		public String getContentType() { return null; }
		public void setLoopCount(int count) {}
		public void addPlayerListener(PlayerListener listener) {}
		public void removePlayerListener(PlayerListener listener) {}
		public Control[] getControls() { return null; }
		public Control getControl(String type) { return null; }
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about five seconds), then asserts the condition one last
	 * time.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void queuedPlayerReplacesUnstartedOneAndStopsThePlayingOne() throws Exception {
		final FakePlayer first = new FakePlayer();
		final FakePlayer replaced = new FakePlayer();
		final FakePlayer last = new FakePlayer();
		final java.util.concurrent.atomic.AtomicReference<PlayerThread> thread = new java.util.concurrent.atomic.AtomicReference<PlayerThread>();
		first.onStart = new Runnable() {
			public void run() {
				// The player can start before the constructor's result has been stored in the
				// reference, so this spins until it is set.
				while (thread.get() == null) {
					Thread.yield();
				}
				thread.get().queuePlayer(replaced);
			}
		};
		thread.set(new PlayerThread(first));
		// WAITING on the thread that started the player means that start has returned and the
		// thread is parked.
		waitFor(() -> first.startedOn != null && first.startedOn.getState() == Thread.State.WAITING);
		assertTrue(thread.get().isPlaying());

		thread.get().queuePlayer(last);
		waitFor(() -> last.starts == 1);
		// Queued while the first player was starting, this player was then replaced by the later
		// one before it ever started.
		assertEquals(0, replaced.starts);
		assertEquals(1, first.stops);
		assertEquals(Player.STARTED, last.getState());

		thread.get().stop();
		first.startedOn.join(2000);
		assertFalse(first.startedOn.isAlive());
		assertEquals(1, last.stops);
		assertFalse(thread.get().isPlaying());
	}

	@Test
	public void stopWhileThePlayingPlayerIsStoppingEndsTheThread() throws Exception {
		// The playing player's stop() holds the thread in stopCurrent() until it is released.
		final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		final FakePlayer first = new FakePlayer() {
			public void stop() {
				super.stop();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
		final PlayerThread thread = new PlayerThread(first);
		waitFor(() -> first.startedOn != null && first.startedOn.getState() == Thread.State.WAITING);
		thread.queuePlayer(new FakePlayer());
		waitFor(() -> first.stops == 1);

		Thread stopper = new Thread(thread::stop);
		stopper.start();
		// Leaving RUNNABLE means the stopper is blocked inside stop() behind the held stop of the
		// player.
		waitFor(() -> stopper.getState() != Thread.State.RUNNABLE);
		release.countDown();
		stopper.join(2000);
		first.startedOn.join(2000);
		assertFalse("stop() returned", stopper.isAlive());
		assertFalse("thread ended", first.startedOn.isAlive());
	}
}
