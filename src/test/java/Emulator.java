import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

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
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		sleep(90);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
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
