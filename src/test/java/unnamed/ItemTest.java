package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.top;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;


/**
 * Items, the system menu and saving: the bag, shop and workshop screens
 * driven by their keys, the popups they push answered through Game.
 */
public class ItemTest {

	private Player player;

	@Before
	public void setUp() {
		player = Emulator.play().getPlayer();
		player.recalcStats();
	}

	/** A key press as the canvas sends it; the top screen gets it. */
	private static void press(int key) {
		Game.getInstance().handleInput(key, 0);
	}

	/** Runs a Lua chunk in the game's script state; its result. */
	private static Object lua(String chunk) {
		return Emulator.lua(chunk, null);
	}

	/** The quantity Form of MenuScreen.showForm, as the player filled it in. */
	private static Form count(int n) {
		Form form = new Form("");
		// A DECIMAL field of at most 4 characters, so counts go up to 9999.
		form.append(new TextField("", String.valueOf(n), 4, TextField.DECIMAL));
		return form;
	}

	private static long num(Object v) {
		return ((Long) v).longValue();
	}

	@Test
	public void shopChecksMoneyAndSpace() {
		// NPC shop: coins, price 100 for item 1
		Monster npc = new Monster(3, 0);
		npc.loadProps((DataNode) lua("return {data = {1}}"), null);
		MenuScreen shop = new MenuScreen(50);
		shop.setListener(npc);
		shop.load();
		player.setCoins(250);
		// Three at 100 cost 300, more than the 250 coins; two cost 200 and leave 50.
		assertFalse(shop.validate(count(3)));
		assertTrue(shop.validate(count(2)));
		shop.onCommand(count(2), Command.OK);
		assertEquals(50, player.getCoins());
		assertEquals(2, player.countItems(1));
		// the last stack has room for 18 more once the bag is full
		player.addItem(Item.fromId(20), 47);
		player.setCoins(10000);
		assertFalse(shop.validate(count(19)));
		assertTrue(shop.validate(count(18)));

		// selling: at most what is owned, for a fifth of the price
		MenuScreen sell = new MenuScreen(51);
		sell.load();
		sell.handleKey(0, 0); // the potions; OptionMenu(10) opens
		press(1);
		assertFalse(sell.validate(count(3)));
		sell.onCommand(count(2), Command.OK);
		// Integer arithmetic gives 2 × 100 / 5 = 40 coins back.
		assertEquals(10000 + 2 * 100 / 5, player.getCoins());
		assertEquals(0, player.countItems(1));
	}

	@Test
	public void equipAndUnequipChangeStats() {
		int attack = player.getPhysicalAttack();
		player.addItem(Item.fromId(20), 1); // sword, physical attack +12, bag slot 0
		Item sword = player.getItems()[0];
		MenuScreen bag = new MenuScreen(3);
		bag.load();
		bag.handleKey(0, 0);
		press(0); // equip
		assertSame(sword, player.getEquipment()[sword.getEquipSlot()]);
		assertNull(player.getItems()[0]);
		assertEquals(attack + 12, player.getPhysicalAttack());

		// up into the equipment panel (slot 7), up to slot 4, left to slot 0
		bag.handleKey(5, 0);
		bag.handleKey(5, 0);
		bag.handleKey(5, 0);
		bag.handleKey(5, 0);
		bag.handleKey(3, 0);
		bag.handleKey(0, 0);
		press(0); // unequip
		assertNull(player.getEquipment()[0]);
		assertSame(sword, player.getItems()[0]);
		assertEquals(attack, player.getPhysicalAttack());
	}

	@Test
	public void socketAndRemoveGem() {
		player.addItem(Item.fromId(20), 1); // one socket open
		player.addItem(Item.fromId(40), 2); // gem, physical attack +8
		Item sword = player.getItems()[0];
		MenuScreen bag = new MenuScreen(3);
		bag.load();
		bag.handleKey(0, 0);
		press(6);
		press(0); // socketing screen
		press(6); // socket 0 marked, down to the bag
		press(4); // the gems
		press(0);
		press(0); // confirm
		assertEquals(40, sword.getSockets()[0].getId());
		assertEquals(1, player.countItems(40));
		// Bonus type 5 is physical attack: the sword's 12 plus the gem's 8.
		assertEquals(12 + 8, sword.getBonus(5));

		press(5); // back up to socket 0
		press(0);
		press(0); // remove gem?
		press(0); // yes, but there is no removal token
		press(1);
		// Without item 81 the yes changes nothing.
		assertEquals(40, sword.getSockets()[0].getId());
		player.addItem(Item.fromId(81), 1);
		press(0);
		press(0);
		press(0);
		press(1);
		assertNull(sword.getSockets()[0]);
		assertEquals(2, player.countItems(40));
		// The removal uses up the item 81 and returns the gem to the bag.
		assertEquals(0, player.countItems(81));
		press(1); // leave the socketing screen
	}

	@Test
	public void upgradeSucceedsFailsAndStops() {
		player.addItem(Item.fromId(20), 1);
		player.addItem(Item.fromId(87), 60);
		Item sword = player.getItems()[0];
		MenuScreen bag = new MenuScreen(3);
		bag.load();
		bag.handleKey(0, 0);
		press(6);
		press(6);
		press(0); // upgrade screen
		for (int i = 0; i < 50; i++) {
			press(5); // add a stone: 50 + 50 = 100 %
		}
		press(0);
		press(1);
		assertEquals(1, sword.getUpgradeLevel());
		// 50 of the 60 stones were spent.
		assertEquals(10, player.countItems(87));

		press(0); // level 1 costs 100 coins, there are none
		press(1);
		assertEquals(1, sword.getUpgradeLevel());
		assertEquals(10, player.countItems(87));

		player.setCoins(100000);
		boolean failed = false;
		// The loop stops at the first failed try or at the level 10 cap.
		while (!failed && sword.getUpgradeLevel() < 10) {
			int level = sword.getUpgradeLevel();
			int coins = player.getCoins();
			press(0);
			press(1);
			// Each try costs level × 100 coins, and a failed try is charged as well.
			assertEquals(coins - level * 100, player.getCoins());
			failed = sword.getUpgradeLevel() == level;
		}
		assertTrue(failed);
		press(1);
		// tryUpgrade(100) keeps succeeding until level 10, where it returns false.
		while (sword.tryUpgrade(100)) {
		}
		assertEquals(10, sword.getUpgradeLevel());
	}

	@Test
	public void raiseQualityTakesGemsOrAsksForTheShop() throws Exception {
		player.addItem(Item.fromId(20), 1); // rarity 0: 20 gems
		Item sword = player.getItems()[0];
		player.setGems(30);
		MenuScreen bag = new MenuScreen(3);
		bag.load();
		for (int i = 0; i < 2; i++) {
			bag.handleKey(0, 0);
			press(6);
			press(6);
			press(6);
			press(0); // raise the quality?
			press(0); // yes
		}
		assertEquals(1, sword.getRarity());
		// 30 − 20 = 10 gems are left. The second raise asks 40, so a ConfirmDialog offers the gem
		// shop instead.
		assertEquals(10, player.getGems()); // the second raise asks 40
		assertTrue(top() instanceof ConfirmDialog);
		press(0); // to the gem shop
		assertTrue(top() instanceof MenuScreen);
	}

	@Test
	public void forgeSlotAddsAndRemovesEffects() {
		DataNode effects = (DataNode) lua("return forgeSword(0, 0)");
		int gain = 0;
		// This sums every type-5 effect of forge part 0 at level 0. Lua lists are 1-based, and
		// each entry is {type, value}.
		for (int i = 1; i <= effects.size(); i++) {
			DataNode e = (DataNode) effects.get(i);
			if (num(e.get(1)) == 5) {
				gain += num(e.get(2));
			}
		}
		int attack = player.getPhysicalAttack();
		// Time chips are a bit mask; 1 is chip 1 alone.
		player.setTimeChips((byte) 1); // time chip 1 owned
		MenuScreen forge = new MenuScreen(4);
		forge.load();
		forge.handleKey(6, 0); // slot 0 marked, down to the chips
		forge.handleKey(0, 0);
		press(0); // insert
		assertEquals(attack + gain, player.getPhysicalAttack());
		assertEquals(0, player.getTimeChips());
		assertEquals(1, player.getGrowth().countUsedSlots());

		forge.handleKey(5, 0); // back to slot 0
		forge.handleKey(0, 0);
		press(0); // take out
		assertEquals(attack, player.getPhysicalAttack());
		assertEquals(1, player.getTimeChips());
		assertEquals(0, player.getGrowth().countUsedSlots());
	}

	@Test
	public void talentsConfirmAndReset() {
		player.setTalentPoints(10);
		player.setTalentLevel(1, 3);
		MenuScreen talents = new MenuScreen(7);
		talents.load();
		talents.handleKey(4, 0); // +1 on talent 2 for 2 points
		talents.handleKey(0, 0);
		press(0); // confirm
		assertEquals(1, player.getTalentLevel(2));
		assertEquals(2, player.getTalentLevel(1));
		// Confirming spent 2 of the 10 points.
		assertEquals(8, player.getTalentPoints());

		talents.handleKey(0, 0);
		press(6);
		press(6);
		press(0); // reset: no item 89, go to the shop?
		press(1);
		assertEquals(1, player.getTalentLevel(2));

		player.addItem(Item.fromId(89), 1);
		talents.handleKey(0, 0);
		press(6);
		press(6);
		press(0);
		press(1);
		assertEquals(0, player.countItems(89));
		for (int t = 1; t <= 5; t++) {
			// A reset returns every talent to its level in player_prop.talent.
			assertEquals(num(lua("return player_prop.talent[" + t + "]")), player.getTalentLevel(t));
		}
	}

	/** Player.writeState, as the save stores it. */
	private static byte[] state(Player p) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		p.writeState(new java.io.DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void saveThenContinueRestoresThePlayer() throws Exception {
		Game game = Game.getInstance();
		// Any earlier save is cleared so the hasSavedGame check below reflects this save.
		if (Game.hasSavedGame()) {
			game.clearSavedGame();
		}
		// With 10 fraction bits this is x 300 px, y 176 px.
		player.setPositionAndFlags(300 << 10, 176 << 10, player.getFlags());
		player.setStageEntry(1, 0); // in stage 1, entry 0
		player.setCoins(1234);
		player.setGems(56);
		player.setTalentLevel(2, 3);
		player.setExperience(30);
		lua("game.addSkills({0, 1})");
		player.setSkillSlot(9, 3, 1);
		player.setTimeChips((byte) 1);
		player.getGrowth().setSlotLevel(0, 1);
		Item sword = Item.fromId(21);
		sword.tryUpgrade(100);
		player.addItem(Item.fromId(41), 1);
		sword.socketInto(player.getItems()[0], 1);
		player.getEquipment()[sword.getEquipSlot()] = sword;
		player.recalcStats();
		player.addItem(Item.fromId(80), 2);
		player.addItem(Item.fromId(1), 7);
		game.setStoryState(4);
		int attack = player.getPhysicalAttack();

		press(0); // the system grid, down and right to cell 8: save, yes
		press(6);
		press(6);
		press(4);
		press(4);
		press(0);
		press(0);
		assertTrue(Game.hasSavedGame());
		// Saving used one of the two item 80s.
		assertEquals(1, player.countItems(80));
		byte[] saved = state(player);

		// Dropping the player makes Continue build a new one from the save; the identity check
		// below confirms it.
		game.switchTo(0); // a restart: the title menu, a new player, Continue
		game.setPlayer(null);
		press(6);
		press(2);
		Player back = game.getPlayer();
		assertFalse(back == player);
		// Byte-for-byte equal state also covers the fields not asserted one by one.
		assertTrue(java.util.Arrays.equals(saved, state(back)));
		assertEquals(300, back.getWorldX() >> 10);
		assertEquals(1, back.getStageEntry()[0]);
		assertEquals(4, game.getStoryState());
		assertEquals(1234, back.getCoins());
		assertEquals(attack, back.getPhysicalAttack());
		assertEquals(3, back.getTalentLevel(2));
		assertEquals(1, back.getGrowth().countUsedSlots());
		assertEquals(2, back.countAttachments());
		assertEquals(1, back.countItems(80));
		Item worn = back.getEquipment()[sword.getEquipSlot()];
		assertEquals(1, worn.getUpgradeLevel());
		assertEquals(41, worn.getSockets()[1].getId());
		assertEquals(sword.getBonus(9), worn.getBonus(9));
	}
}
