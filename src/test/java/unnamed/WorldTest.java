package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.frames;

import org.junit.Before;
import org.junit.Test;

/**
 * The world through the game loop: tile physics on a small test map (its
 * tileset is missing), combat, pools, NPCs, skills, exits and death. Worlds
 * are built with the stage-script functions (game.*), frames are run with
 * Game.update/render and keys go through Game.handleInput.
 */
public class WorldTest {

	private static final String MAP = "return game.loadMap('test.map', false, 0, false, {0, 1, 130, 2, 5, 5, 0, 0})";

	/** Player stats: no talents, so no dodges or critical hits. */
	private static final String PLAYER = "base_prop = {exprience = {0, 0}, base = {hp = {100, 0}, mp = {200, 0},"
			+ " phydmg = {100, 0}, phydef = {0, 0}}}";

	private World world;

	private Player player;

	@Before
	public void setUp() {
		// Each test takes the world of a freshly started game; the falling test calls this again
		// before staging its second case.
		this.world = Emulator.play().getWorld();
	}

	/** Runs Lua source with the game's globals and returns its first result. */
	private static Object lua(String src) {
		return Emulator.lua(src, null);
	}

	/** The test map and the player standing (or falling) at x, y. */
	private void stage(int x, int y) {
		lua(MAP);
		this.player = (Player) lua("return game.createPlayer({x = " + x + ", y = " + y + ", " + PLAYER + "})");
	}

	/** A monster of class 1, AI mode 7, that stands still and never attacks on its own. */
	private static Monster dummy(int x, int hp) {
		// walkrange 0 keeps the dummy in place, and drop_prob 100 with data {1} makes its death
		// always drop item 1, which the attack test counts.
		return (Monster) lua("return game.createActor({anifile = 'A_Monster.xani', class = 1, subclass = 7,"
				+ " x = " + x + ", y = 208, direction = 'left', base_prop = {exprience = {30, 0},"
				+ " base = {hp = {" + hp + ", 0}, phydmg = {10, 0}}, attack = {walkrange = 0, freq = 100}},"
				+ " drop_item = {drop_prob = 100, data = {1}}})");
	}

	private static void press(int key) {
		// Input is handled at once, outside the frame loop, so mp can be checked right after a
		// press with no frame run.
		Game.getInstance().handleInput(key, 0);
	}

	private int px() {
		// World coordinates carry 10 fraction bits, e.g. 208 << 10 = 212992 is pixel 208.
		return this.player.getWorldX() >> 10;
	}

	private int py() {
		return this.player.getWorldY() >> 10;
	}

	@Test
	public void walkingIntoAWallStops() {
		stage(100, 208);
		press(4);
		frames(20);
		int[] box = this.player.getScreenBox();
		// The box's third entry stops one pixel short of the wall.
		assertEquals(159, box[2]); // the wall starts at x 160
		assertEquals(208, py());
	}

	@Test
	public void fallingLandsOnAPlatformAndOnASlope() {
		stage(248, 40);
		frames(30);
		assertEquals(128, py()); // top of the platform row
		assertTrue(this.player.getState() == 2 || this.player.getState() == 3);

		setUp();
		stage(354, 100); // above the slope "/" at row 12, column 22
		frames(30);
		int[] box = this.player.getScreenBox();
		// box[2] % 16 is the offset inside the 16-pixel slope tile, e.g. an offset of 5 puts the
		// feet at y 202.
		assertEquals(207 - box[2] % 16, py()); // on the slope surface at the right edge
		assertTrue(this.player.getState() == 2 || this.player.getState() == 3);
	}

	@Test
	public void attackKillsAMonsterThatDropsAndGivesExperience() {
		stage(100, 208);
		Monster m = dummy(130, 5);
		press(2);
		for (int i = 0; i < 400 && this.world.getObjects().contains(m); i++) {
			frames(1);
		}
		assertTrue(!this.world.getObjects().contains(m));
		assertEquals(0, m.getState());
		assertEquals(30, this.player.getExperience());
		assertEquals(1, this.player.countItems(1));
	}

	@Test
	public void monsterHitsThePlayer() {
		stage(100, 208);
		lua("game.createActor({anifile = 'A_Monster.xani', class = 1, subclass = 7, x = 120, y = 208,"
				+ " direction = 'left', base_prop = {base = {hp = {50, 0}, phydmg = {20, 0}},"
				+ " attack = {attackrange = 40, walkrange = 0, freq = 5, visual = {-40, -96, 160, 16}}}})");
		for (int i = 0; i < 200 && this.player.getHp() == 100; i++) {
			frames(1);
		}
		assertTrue(this.player.getHp() < 100);
	}

	@Test
	public void aKeyMovesThePlayerBetweenTwoContactHits() {
		stage(100, 208);
		dummy(110, 50); // touches the player: a hit every 10 ticks
		for (int i = 0; i < 100 && this.player.getHp() == 100; i++) {
			frames(1);
		}
		int hp = this.player.getHp();
		// 4 + 12 = 16 frames pass after the first hit, more than the 10-tick contact interval, so
		// an unchanged hp means the player left contact before the next hit.
		frames(4); // the user reacts: left
		press(3);
		frames(12);
		assertEquals(hp, this.player.getHp());
		assertTrue(px() < 80);
	}

	@Test
	public void poolsGiveFreeObjectsOnly() {
		stage(100, 208);
		lua("game.createActor({anifile = 'A_Missile.xani', class = 2, subclass = 0, visable = false}, 2)");
		GameObject a = this.world.findEntity(2, 0);
		// A teleported object is no longer free, so the next lookup must return the other of the
		// two pooled missiles, and after that none is left until reset frees b.
		a.teleport(200 << 10, 100 << 10);
		GameObject b = this.world.findEntity(2, 0);
		assertNotSame(a, b);
		b.teleport(200 << 10, 100 << 10);
		assertNull(this.world.findEntity(2, 0));
		assertNull(this.world.findEntity(2, 1));
		b.reset();
		assertSame(b, this.world.findEntity(2, 0));
	}

	@Test
	public void teleporterLoadsTheStage() {
		stage(100, 208);
		lua("game.createActor({anifile = 'A_Npc.xani', class = 3, subclass = 3, x = 100, y = 208,"
				+ " base_prop = {data = {260, 208, 62, 4, 4}}})");
		press(2);
		press(2);
		frames(12);
		assertNotSame(this.world, Game.getInstance().getWorld());
		assertEquals(260, px());
		assertEquals(62, this.player.getStageEntry()[0]);
		assertEquals(4, this.player.getStageEntry()[1]);
	}

	@Test
	public void skillCostsMpAndCoolsDown() {
		stage(100, 208);
		Tower crossbow = crossbow();
		int cost = crossbow.getSlotA();
		// One mp short of the cost, the cast is refused and nothing is spent.
		this.player.setMp(cost - 1);
		press(55); // slot 7 holds skill 0
		assertEquals(cost - 1, this.player.getMp());
		this.player.setMp(200);
		press(55);
		assertEquals(200 - cost, this.player.getMp());
		for (int i = 0; i < 200 && Game.getInstance().hasScreen(crossbow); i++) {
			frames(1);
		}
		press(55); // still cooling down
		assertEquals(200 - cost, this.player.getMp());
		// After getSlotB frames the cooldown is over and the next press costs mp again.
		frames(crossbow.getSlotB());
		press(55);
		assertEquals(200 - 2 * cost, this.player.getMp());
	}

	@Test
	public void aMonsterLeavingTheWorldDuringTheSkillKeepsThePlayer() {
		stage(100, 208);
		Tower crossbow = crossbow();
		Monster m = dummy(130, 1); // removed from the world when its death ends (mode 7)
		// Moving the player to the end of the list makes it update after the monster in the frame
		// the monster leaves the list.
		this.world.getObjects().removeElement(this.player); // the player last in the list
		this.world.getObjects().addElement(this.player);
		frames(crossbow.getSlotB()); // the game's first ticks count as cooling down
		press(2);
		for (int i = 0; i < 100 && m.getState() != 12; i++) { // killed, its death plays
			frames(1);
		}
		press(55);
		for (int i = 0; i < 200 && Game.getInstance().hasScreen(crossbow); i++) {
			frames(1);
		}
		assertTrue(!this.world.getObjects().contains(m));
		assertTrue(!Game.getInstance().hasScreen(crossbow));
		assertTrue(this.world.getObjects().contains(this.player));
	}

	@Test
	public void theSkillEndsAndHitsWithoutSwordsToSummon() {
		stage(100, 208);
		lua("game.addSkills({0})"); // this world has no pool of swords
		Tower crossbow = this.player.getAttachment(0);
		Monster m = dummy(130, 500);
		frames(crossbow.getSlotB());
		press(55);
		for (int i = 0; i < 200 && Game.getInstance().hasScreen(crossbow); i++) {
			frames(1);
		}
		assertTrue(!Game.getInstance().hasScreen(crossbow));
		assertTrue(this.world.getObjects().contains(this.player));
		assertTrue(m.getHp() < 500);
	}

	/** Skill 0 (万剑诀) on key 7, with its pool of swords. */
	private Tower crossbow() {
		lua("game.createActor({anifile = 'E_Skill.xani', class = 5, subclass = 0, visable = false}, 15)"
				+ " game.addSkills({0})");
		return this.player.getAttachment(0);
	}

	@Test
	public void exitsTransferUnlessLocked() {
		// Packs stage 61 in the high bits and entry 5 in the low 16: 61 << 16 | 5 = 3997701.
		this.world.setStage(61 << 16 | 5);
		this.player = Game.getInstance().getPlayer();
		lua("game.lockTransfer(true)");
		press(3);
		frames(8);
		assertSame(this.world, Game.getInstance().getWorld());
		assertTrue(px() < 64);
		lua("game.lockTransfer(false)");
		// Once unlocked, one frame places the player at x 300, but the new world replaces this one
		// only after the further 12 frames.
		frames(1);
		assertEquals(300, px());
		frames(12);
		assertNotSame(this.world, Game.getInstance().getWorld());
		assertEquals(62, this.player.getStageEntry()[0]);
		assertEquals(3, this.player.getStageEntry()[1]);
	}

	@Test
	public void stageScriptGetsEntryAndEvents() {
		this.world.setStage(61 << 16 | 5);
		// Lua integers come back as Long.
		assertEquals(new Long(5), lua("return seen.entry"));
		press(4); // walking: state 4
		frames(2);
		assertEquals(Boolean.TRUE, lua("for i, id in ipairs(seen.ids) do if id == 2 then return true end end"
				+ " return false"));
	}

	@Test
	public void deathLeadsBackToTheTitle() {
		stage(100, 208);
		Monster m = dummy(200, 50);
		this.player.interact(m, 0, 500, 0);
		// Bounded wait; the world becomes null when the game returns to the title.
		for (int i = 0; i < 500 && Game.getInstance().getWorld() != null; i++) {
			frames(1);
		}
		assertEquals(0, this.player.getHp());
		assertNull(Game.getInstance().getWorld());
	}
}
