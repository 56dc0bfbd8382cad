package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.GameMIDlet;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.microemu.app.Headless;

/** Sets up MicroEmulator's headless device once, so that Images, fonts and RMS work in tests. */
final class Emulator {

	private static boolean ready;

	/**
	 * Synchronized with a static flag, so the headless device starts once per JVM, whichever test
	 * comes first.
	 */
	static synchronized void init() {
		if (!ready) {
			ready = true;
			Headless.main(new String[] { "--usesystemclassloader" });
		}
	}

	private static CanvasWrapper screen;

	/**
	 * The game with its canvas (which boots the scripts), playing, with an
	 * empty stack, a new world and a new player.
	 */
	static Game play() {
		init();
		Game game = Game.getInstance();
		// The canvas is made once; later calls reuse it and only reset the game state.
		if (game.getCanvas() == null) {
			new GameCanvas(new GameMIDlet());
		}
		game.switchTo(1);
		game.setWorld(new World());
		game.setPlayer(new Player());
		game.getCanvas().reset();
		return game;
	}

	/** Runs Lua source with the game's globals and arg as its argument; its first result. */
	static Object lua(String src, Object arg) {
		ScriptRunner r = Game.getInstance().getScriptRunner();
		return r.run(new MenuNode((LuaFunction) ((Globals) r.getGlobals().table).load(src, "test")), arg, null, null);
	}

	/** The top screen on Game's stack, or null. */
	static Object top() throws Exception {
		// Reads Game's private stack by reflection; its last element is the top.
		Field f = Game.class.getDeclaredField("screens");
		f.setAccessible(true);
		Vector screens = (Vector) f.get(Game.getInstance());
		return screens.isEmpty() ? null : screens.lastElement();
	}

	/** n frames of the game loop, drawn off screen. */
	static void frames(int n) {
		// One off-screen 320×240 canvas serves every call.
		if (screen == null) {
			screen = new CanvasWrapper(320, 240);
			screen.setGraphics(Image.createImage(320, 240).getGraphics());
		}
		for (int i = 0; i < n; i++) {
			// Update before render, as in one loop step.
			Game.getInstance().update();
			Game.getInstance().render(screen);
		}
	}
}
