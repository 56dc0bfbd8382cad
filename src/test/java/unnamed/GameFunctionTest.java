package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.frames;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The game.* functions called from Lua against the real world, player and
 * canvas, and the world events (7, 8, 11, 3, 0) that reach the stage script.
 */
public class GameFunctionTest {

	private World world;

	@Before
	public void setUp() {
		this.world = Emulator.play().getWorld();
	}

	/** Runs Lua source with the game's globals, the world as its argument; returns the first result. */
	private Object lua(String src) {
		return Emulator.lua(src, this.world);
	}

	/** Runs frames until the handler of the test stage (stage61.luac) has seen the event. */
	private boolean waitFor(int id) {
		// The test stage's handler records event ids in seen.ids; this Lua loop scans that list
		// for the id.
		String src = "for _, i in ipairs(seen.ids) do if i == " + id + " then return true end end return false";
		// Checked before each frame, so an event already recorded costs no frames. The 300-frame
		// cap bounds the wait, and the check below reports a miss as false.
		for (int i = 0; i < 300 && lua(src) != Boolean.TRUE; i++) {
			frames(1);
		}
		return lua(src) == Boolean.TRUE;
	}

	private static Object field(Object o, Class c, String name) throws Exception {
		// getDeclaredField finds only fields declared by c itself, so an inherited field must be
		// read through its declaring class, as BaseScreen is for children.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Vector screens() throws Exception {
		return (Vector) field(Game.getInstance(), Game.class, "screens");
	}

	/** The town's opening scene: camera pan (8), walk (7), dialog (0), camera back (8), then a save. */
	@Test
	public void openingSceneWaitsForCameraWalkAndDialog() throws Exception {
		Game game = Game.getInstance();
		game.setStoryState(0);
		this.world.setStage(1); // stage 0, entry 1
		Player p = game.getPlayer();
		assertEquals(0, p.getExperience()); // player_prop: a new game starts with none
		assertEquals(2, this.world.getState());
		for (int i = 0; i < 300 && screens().isEmpty(); i++) {
			frames(1);
		}
		assertTrue(screens().lastElement() instanceof DialogCommand);
		GameObject elder = game.getCanvas().getFocus();
		assertEquals("村长", elder.getLabel());
		// World coordinates carry 10 fraction bits: the elder stands 40 px, or 40 << 10 = 40960
		// units, right of the player.
		assertEquals(p.getWorldX() + (40 << 10), elder.getWorldX());
		assertEquals(4, elder.getFlags());
		game.handleInput(1, 0); // skip the dialog
		for (int i = 0; i < 300 && this.world.getState() == 2; i++) {
			frames(1);
		}
		assertEquals(0, this.world.getState());
		assertEquals(1, game.getStoryState());
		assertEquals(3, p.getAttachments().size());
		assertEquals(1, p.countItems(80));
		assertTrue(Game.hasSavedGame());
	}

	/** The functions the shipped stages do not use, and the key ones, from Lua on the test stage. */
	@Test
	public void functionsChangeTheWorldFromLua() throws Exception {
		Game game = Game.getInstance();
		// The stage sits in the high 16 bits and the entry in the low 16: this is stage 61, entry
		// 5. setStage(1) above is stage 0, entry 1.
		this.world.setStage(61 << 16 | 5);
		Player p = game.getPlayer();
		int objects = this.world.getObjects().size();
		assertEquals(Boolean.TRUE, lua("local w, h = game.getDeviceInfo() game.setStoryState(7)"
				+ " game.addItems({1, 80}) game.addSkills({0, 1, 2, 3}) game.addTimeChips({1, 3}) game.addMaps({0, 2})"
				+ " game.createActor({anifile = 'E_Skill.xani', class = 5, subclass = 0, visable = false}, 15)"
				+ " actor = game.createActor({anifile = 'A_Npc.xani', class = 0, x = 200, y = 208})"
				+ " local info = game.getPlayerInfo()"
				+ " return w == 320 and h == 240 and game.getStoryState() == 7 and info.x == 120 and info.y == 208"
				+ " and info.hp == 100 and info.maxMp == 50"));
		// 16 = 15 hidden E_Skill actors, from the second argument, plus the A_Npc actor.
		assertEquals(objects + 16, this.world.getObjects().size());
		assertEquals(1, p.countItems(1));
		assertEquals(1, p.countItems(80));
		assertEquals(3, p.getAttachments().size());
		// Time chips are a bit mask with chip n in bit n − 1, so chips 1 and 3 give 1 | 4 = 5.
		assertEquals(5, p.getTimeChips());
		assertTrue(p.isMapOpen(0) && p.isMapOpen(2) && !p.isMapOpen(1));

		// skill 0 (slot 7) ends with event 3
		p.setMaxMp(200);
		p.setMp(200);
		game.handleInput(55, 0);
		assertTrue(waitFor(3));

		GameObject actor = (GameObject) lua("return actor");
		// Clearing seen.ids makes waitFor see only events raised after this point.
		lua("seen.ids = {} game.turn(actor, 4) game.action(actor, 9)");
		assertEquals(4, actor.getFlags());
		assertEquals(9, actor.getSpriteId());
		assertTrue(waitFor(11)); // the event frame of the attack
		lua("game.hide(actor)");
		assertEquals(1, actor.getState()); // alive, not drawn
		assertEquals(Boolean.TRUE, lua("game.show(actor, 220, 208) local i = game.getInfo(actor)"
				+ " return i.x == 220 and i.y == 208"));
		assertEquals(2, actor.getState());
		lua("game.attack(actor, 1)");
		assertEquals(9, actor.getState());
		lua("game.threw(actor)");
		assertEquals(14, actor.getState());
		frames(30);

		lua("seen.ids = {} game.setScriptMode(true) game.moveTo(actor, 260) game.mapLock(true)");
		// Script mode holds the world in state 2, as the opening scene does until its script ends.
		assertEquals(2, this.world.getState());
		assertTrue(game.getCanvas().isScrollLocked());
		assertTrue(waitFor(7));
		assertEquals(260 << 10, actor.getWorldX());
		// A flyer moves up 108 px in steps of 32 and stops on its target.
		lua("seen.ids = {} flyer = game.createActor({anifile = 'A_Monster.xani', class = 1, subclass = 0,"
				+ " x = 200, y = 208}) game.moveTo(flyer, 200, 100)");
		assertTrue(waitFor(7));
		// The flyer ends exactly on y 100 even though 108 is not a multiple of 32.
		assertEquals(100 << 10, ((GameObject) lua("return flyer")).getWorldY());
		lua("seen.ids = {} game.mapLock(false) game.setFocus(actor)");
		assertFalse(game.getCanvas().isScrollLocked());
		assertTrue(waitFor(8));
		assertEquals(actor, game.getCanvas().getFocus());

		lua("win = game.addComponent({x = 0, y = 0, width = 100, height = 40, win_type = 0})"
				+ " eff = game.sceneEffect({effect = 1, color = 0xFF0000, frequence = 2})");
		Vector children = (Vector) field(this.world, BaseScreen.class, "children");
		assertTrue(lua("return win") instanceof Window && children.contains(lua("return win")));
		assertTrue(lua("return eff") instanceof Flicker && children.contains(lua("return eff")));
		lua("game.removeComponent(win)");
		assertFalse(children.contains(lua("return win")));
		lua("game.setSceneBg('I_BackGround.png', false) game.tip({x = 20, y = 80, tip = 'tip', color = 0xFFFFFF})"
				+ " game.dialog({'page'}) game.setWinEffect(..., 3) game.loadSound('field.mid') game.enterGame(1)");
		assertNotNull(field(this.world, World.class, "background"));
		Vector s = screens();
		// Screens are pushed in call order: tip, dialog, transition, loading screen. setSceneBg
		// and loadSound push none.
		assertEquals(4, s.size());
		assertTrue(s.elementAt(0) instanceof ConfirmDialog && s.elementAt(1) instanceof DialogCommand);
		assertTrue(s.elementAt(2) instanceof ScreenTransition && s.elementAt(3) instanceof LoadingScreen);
	}
}
