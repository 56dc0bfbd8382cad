package unnamed;

import org.microemu.app.Headless;

/** Sets up MicroEmulator's headless device once, so that Images, fonts and RMS work in tests. */
final class Emulator {

	private static boolean ready;

	static synchronized void init() {
		if (!ready) {
			ready = true;
			Headless.main(new String[] { "--usesystemclassloader" });
		}
	}
}
