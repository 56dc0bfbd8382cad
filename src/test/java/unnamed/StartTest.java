package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the MIDlet as the emulator does and reaches the title menu. */
public class StartTest {

	@Test
	public void startReachesTitleMenu() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "main.GameMIDlet" });
		Game game = Game.getInstance();
		Field field = Game.class.getDeclaredField("screens");
		field.setAccessible(true);
		Vector screens = (Vector) field.get(game);
		boolean splash = false;
		Object top = null;
		// Polls at most 300 times 100 ms apart, about 30 s, and stops as soon as the menu is on
		// top.
		for (int i = 0; i < 300 && !(top instanceof OptionMenu); i++) {
			Thread.sleep(100);
			// isEmpty and lastElement must be read together, since the game thread pushes and pops
			// screens between polls.
			synchronized (screens) {
				top = screens.isEmpty() ? null : screens.lastElement();
			}
			splash |= top instanceof SplashScreen;
			// Keys go only on every tenth poll, about once a second, so the title frames get shown
			// first.
			if (top instanceof SplashScreen && i % 10 == 9) {
				// past the title frames, any key goes on to the menu
				game.getCanvas().keyPressed(-5);
				game.getCanvas().keyReleased(-5);
			}
		}
		assertTrue("the boot script shows the title frames", splash);
		assertTrue("the title menu follows", top instanceof OptionMenu);
		assertTrue(Game.getFrameCount() > 10);
	}
}
