package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.top;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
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
		// With no save, Continue opens the 'no saved game' box and New game opens the name form.
		if (Game.hasSavedGame()) {
			game.clearSavedGame();
		}
	}

	/**
	 * A press followed by a release, as in a real key stroke.
	 */
	private void press(int key) {
		game.handleInput(key, 0);
		game.handleInput(key, 1);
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
		press(56); // '8' down to Help; it opens, the back key closes it
		press(56);
		press(56);
		press(53);
		assertTrue(top() instanceof HelpScreen);
		press(6); // scrolls, stays open
		assertTrue(top() instanceof HelpScreen);
		press(1);
		assertSame(menu, top());
	}

	@Test
	public void musicTurnedOnInAStagePlaysItsTrack() throws Exception {
		game.switchTo(0);
		press(56); // '8' down to Settings: the music goes off
		press(56);
		press(56);
		press(53);
		press(2);
		game.startLoading(1 << 16); // the field
		// Allows up to 30 frames for the loading screen to finish.
		for (int i = 0; i < 30 && top() instanceof LoadingScreen; i++) {
			Emulator.frames(1);
		}
		press(1); // the pause menu, Settings: the music goes on
		press(6);
		press(2);
		// Reads MusicPlayer's private fields: the track is noted and, with the music on again, a
		// player runs.
		Field track = MusicPlayer.class.getDeclaredField("current");
		Field player = MusicPlayer.class.getDeclaredField("player");
		track.setAccessible(true);
		player.setAccessible(true);
		assertEquals("field.mid", track.get(game.getMusic()));
		assertNotNull(player.get(game.getMusic()));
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
		// An OK command with text 2, passed in as the form's own command would be.
		Command ok = new Command(Game.getText(2), Command.OK, 0);
		canvas.commandAction(ok, form);
		assertSame("an empty name is refused, the form stays", form, f.get(canvas));
		assertTrue(top() instanceof OptionMenu);

		((TextField) form.get(0)).setString("hero");
		canvas.commandAction(ok, form);
		assertEquals("hero", game.getPlayer().getLabel());
		assertTrue(top() instanceof LoadingScreen);
		for (int i = 0; i < 30 && top() instanceof LoadingScreen; i++) {
			Emulator.frames(1);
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
		// -7 opens the pause menu before the code is typed.
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		int[] typed = { '*', '#', '0', '9', '#' };
		for (int i = 0; i < typed.length; i++) {
			// Checked before the last key, so nothing is granted until the whole code is in.
			if (i == 4) {
				assertEquals(0, p.getCoins());
			}
			canvas.keyPressed(typed[i]);
			canvas.keyReleased(typed[i]);
		}
		assertEquals(10000, p.getCoins());
		assertEquals(10000, p.getGems());
	}
}
