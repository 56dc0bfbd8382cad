package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/** Confirm boxes and scripted conversations: their results to the parent screen and to the NPC. */
public class DialogTest {

	/** A screen that keeps the events of its popups. */
	static final class Parent extends BaseScreen {
		final Vector events = new Vector();

		/**
		 * super runs first so the screen's own handling happens, then the event is kept for the
		 * asserts.
		 */
		public void onEvent(int type, Object source, Object data) {
			super.onEvent(type, source, data);
			events.addElement(new Object[] {new Integer(type), source, data});
		}

		Object[] event(int i) {
			return (Object[]) events.elementAt(i);
		}
	}

	private Player player;

	@Before
	public void setUp() {
		player = Emulator.play().getPlayer();
	}

	@After
	public void tearDown() {
		// Leaves no world for the next test.
		Game.getInstance().setWorld(null);
	}

	private static void press(int key) {
		Game.getInstance().handleInput(key, 0);
	}

	/** A healer NPC, present and shown, with the given base_prop table. */
	private static Monster healer(String baseProp) {
		DataNode data = (DataNode) Emulator.lua("return " + baseProp, null);
		Monster npc = new Monster(3, 2);
		npc.loadProps(data, null);
		npc.activate();
		npc.setAnimation(7); // a shown state that needs no sprite
		return npc;
	}

	/** The player misses 60 hp and has 100 gems: healing costs 60 gems. */
	private void wounded() {
		// In the tests below, gems go 100 to 40 and hp 40 to 100: one gem per hp.
		player.setMaxHp(100);
		player.setHp(40);
		player.setGems(100);
	}

	@Test
	public void resultGoesToTheParent() {
		Parent parent = new Parent();
		ConfirmDialog box = new ConfirmDialog(20, 80, "\\cffff99ff00cc问题\n第二行", "确定", "取消", 0x4CD3F5);
		box.setOption(5);
		parent.pushScreen(box);
		press(2);
		assertFalse(Game.getInstance().hasScreen(box));
		// The answer comes first (type 1, option << 16 | button), then the close (type 0).
		assertEquals(new Integer(1), parent.event(0)[0]);
		assertEquals(new Integer(5 << 16 | 0), parent.event(0)[2]);
		assertEquals(new Integer(0), parent.event(1)[0]);

		box = new ConfirmDialog(20, 80, "问题", "确定", "取消", 0x4CD3F5);
		parent.pushScreen(box);
		press(1);
		// Key 1 answers 1; this box's events are 2 and 3.
		assertEquals(new Integer(1), parent.event(2)[2]);

		// a box without an OK button never answers yes
		box = new ConfirmDialog(20, 80, "提示", null, null, 0x4CD3F5);
		parent.pushScreen(box);
		press(0);
		// Event 4 is the answer of the third box.
		assertEquals(new Integer(1), parent.event(4)[2]);
		assertFalse(Game.getInstance().hasScreen(box));
	}

	@Test
	public void answerGoesToTheNpc() {
		wounded();
		Monster npc = healer("{}");
		npc.runDialog(true); // talk: the price question
		press(1); // no
		assertEquals(100, player.getGems());
		assertEquals(40, player.getHp());
		npc.runDialog(true);
		press(0); // yes
		assertEquals(40, player.getGems());
		assertEquals(100, player.getHp());
	}

	@Test
	public void conversationPagesThenTellsTheNpc() {
		wounded();
		Monster npc = healer("{start_dlg = {{name = '郎中', content = '第一页'}, '第二页'}}");
		npc.runDialog(true); // the start dialog
		press(0); // second page
		press(0); // end: the NPC goes on to the price question
		assertEquals(100, player.getGems());
		press(0); // yes
		assertEquals(40, player.getGems());

		// the right soft key skips the rest, and the NPC goes on all the same
		wounded();
		npc = healer("{start_dlg = {'第一页', '第二页'}}");
		npc.runDialog(true);
		press(1); // skip
		press(0); // yes
		assertEquals(40, player.getGems());
	}
}
