import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts GameMidlet in headless MicroEmulator (once a JVM) and sends it keys. */
final class Emulator {

	private Emulator() {
	}

	static void start() {
		if (GameMidlet.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "128", "160", "GameMidlet", "--propertiesjad", "tactics.jad" });
		}
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.gameScreen != null);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void key(int code) {
		// The same display takes the release, even when the press has ended the MIDlet.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		sleep(90);
		display.keyReleased(code);
		sleep(120);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
