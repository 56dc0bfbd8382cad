package unnamed;

import main.GameMIDlet;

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

	/** The game with its canvas (which boots the scripts), playing, with an empty stack. */
	static Game play() {
		init();
		Game game = Game.getInstance();
		if (game.getCanvas() == null) {
			new GameCanvas(new GameMIDlet());
		}
		game.switchTo(1);
		return game;
	}
}
