package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import main.GameMIDlet;

/** The flow of the title and pause menus, as the keys reach them through Game and GameCanvas. */
public class FlowTest {

	private Game game;

	@Before
	public void setUp() {
		Emulator.init();
		game = Game.getInstance();
		if (game.getCanvas() == null) {
			new GameCanvas(new GameMIDlet()); // boots the scripts
		}
		if (Game.hasSavedGame()) {
			game.clearSavedGame();
		}
	}

	private void press(int key) {
		game.handleInput(key, 0);
		game.handleInput(key, 1);
	}

	private Object top() throws Exception {
		Field f = Game.class.getDeclaredField("screens");
		f.setAccessible(true);
		Vector screens = (Vector) f.get(game);
		return screens.isEmpty() ? null : screens.lastElement();
	}

	/** Starts a game in a plain world, as after loading. */
	private Player playing() {
		game.switchTo(1);
		game.setWorld(new World());
		Player p = new Player();
		game.setPlayer(p);
		return p;
	}

	@Test
	public void titleMenuActions() throws Exception {
		game.switchTo(0);
		Object menu = top();
		assertTrue(menu instanceof OptionMenu);
		press(6); // Continue, without a save: the 'no saved game' box
		press(2);
		assertTrue(top() instanceof ConfirmDialog);
		press(2);
		assertSame(menu, top());
		press(56); // '8' down to Settings: the music goes off, then on
		press(56);
		press(53);
		assertNull(game.getMusic());
		press(2);
		press(0);
		assertNotNull(game.getMusic());
		press(2);
		press(6); // Help opens; the back key closes it
		press(2);
		assertTrue(top() instanceof HelpScreen);
		press(6); // scrolls, stays open
		assertTrue(top() instanceof HelpScreen);
		press(1);
		assertSame(menu, top());
	}

	@Test
	public void nameFormRefusesEmptyNameAndStartsTheGame() throws Exception {
		game.switchTo(0);
		press(2); // New game, no save: the name form
		GameCanvas canvas = game.getCanvas();
		Field f = GameCanvas.class.getDeclaredField("form");
		f.setAccessible(true);
		Form form = (Form) f.get(canvas);
		assertNotNull(form);
		Command ok = new Command(Game.getText(2), Command.OK, 0);
		canvas.commandAction(ok, form);
		assertSame("an empty name is refused, the form stays", form, f.get(canvas));
		assertTrue(top() instanceof OptionMenu);

		((TextField) form.get(0)).setString("hero");
		canvas.commandAction(ok, form);
		assertEquals("hero", game.getPlayer().getLabel());
		assertTrue(top() instanceof LoadingScreen);
		CanvasWrapper g = new CanvasWrapper(320, 240);
		g.setGraphics(Image.createImage(320, 240).getGraphics());
		for (int i = 0; i < 30 && top() instanceof LoadingScreen; i++) {
			game.update();
			game.render(g);
		}
		assertFalse(top() instanceof LoadingScreen);
		assertNotNull("stage 1 is loaded", game.getWorld());
	}

	@Test
	public void pauseMenuReturnsToTitle() throws Exception {
		playing();
		game.getCanvas().hideNotify(); // the phone hides the game: the pause menu
		assertTrue(top() instanceof OptionMenu);
		press(2); // resume
		assertNull(top());
		press(1); // right soft key
		assertTrue(top() instanceof OptionMenu);
		press(6);
		press(6);
		press(6);
		press(2); // return to title: asks first
		assertTrue(top() instanceof ConfirmDialog);
		press(0); // yes
		assertNull(game.getWorld());
		assertTrue(top() instanceof OptionMenu);
	}

	@Test
	public void cheatCodeInPauseMenu() throws Exception {
		Player p = playing();
		GameCanvas canvas = game.getCanvas();
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		int[] typed = { '*', '#', '0', '9', '#' };
		for (int i = 0; i < typed.length; i++) {
			if (i == 4) {
				assertEquals(0, p.getCoins());
			}
			canvas.keyPressed(typed[i]);
			canvas.keyReleased(typed[i]);
		}
		assertEquals(10000, p.getCoins());
		assertEquals(10000, p.getGems());
	}

	@Test
	public void keyTranslation() {
		KeyState keys = new KeyState();
		int[] raw = { -6, -7, -5, -3, -4, -1, -2, '1', '0', '9', '*', '#' };
		int[] code = { 0, 1, 2, 3, 4, 5, 6, 49, 48, 57, 42, 35 };
		for (int i = 0; i < raw.length; i++) {
			keys.press(raw[i]);
			assertEquals(code[i], keys.getKeyCode());
			assertEquals(0, keys.getKeyState());
			keys.release(raw[i]);
			assertEquals(code[i], keys.getKeyCode());
			assertEquals(1, keys.getKeyState());
		}
		assertArrayEquals("the last five typed characters", "109*#".toCharArray(), keys.getChars());
	}
}
