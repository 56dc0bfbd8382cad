/*
 * Tests ScriptRunner, the bridge between Java values and Lua. run calls a MenuNode-wrapped
 * function and converts the result back. ScriptFunction implementations get a ScriptArgs frame and
 * return how many of their pushed values the script sees. Every snippet is compiled against the
 * runner's own luaj Globals, so snippets and boot.luac share one global table. The boot test first
 * installs a stub game table, so boot.luac's calls leave globals that Java then reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;

/** The Lua bridge (conversions, call frames) and the shapes of the globals boot.luac defines. */
public class ScriptTest {

	/** Compiles a Lua source string in the runner's globals. */
	private static MenuNode lua(ScriptRunner r, String src) {
		// load compiles the source as a chunk named "test" without running it, and wrapping it
		// lets run call it like any script function.
		return new MenuNode((LuaFunction) ((Globals) r.getGlobals().table).load(src, "test"));
	}

	private static long num(Object v) {
		// Lua numbers arrive as Long, so this cast fails only for a non-number value.
		return ((Long) v).longValue();
	}

	@Test
	public void valuesRoundTripThroughRun() {
		ScriptRunner r = new ScriptRunner();
		MenuNode echo = lua(r, "return function(a) return a end");
		// Running the chunk once gives back the inner echo function, already wrapped as a
		// MenuNode.
		echo = (MenuNode) r.run(echo, null, null, null);
		Object handle = new Object();
		// 1L << 40 is 1099511627776, beyond int range, so the full long must survive both
		// conversions.
		assertEquals(new Long(1L << 40), r.run(echo, new Long(1L << 40), null, null));
		assertEquals(Boolean.FALSE, r.run(echo, Boolean.FALSE, null, null));
		assertEquals("中文", r.run(echo, "中文", null, null));
		// A numeric-looking string stays a String.
		assertEquals("12", r.run(echo, "12", null, null));
		// An object with no Lua counterpart comes back as the same reference.
		assertSame(handle, r.run(echo, handle, null, null));
		assertNull(r.run(echo, null, null, null));
		// A null function runs nothing and gives null.
		assertNull(r.run(null, null, null, null));
		// tables are shared, not copied; functions come back callable
		DataMap t = new DataMap();
		((DataNode) r.run(echo, t, null, null)).put("k", new Long(7));
		// The write through the returned DataNode lands in t itself.
		assertEquals(new Long(7), t.get("k"));
		MenuNode again = (MenuNode) r.run(echo, echo, null, null);
		assertEquals(Boolean.TRUE, r.run(again, Boolean.TRUE, null, null));
		// every Lua number is a Long, fractions truncated
		DataNode n = (DataNode) r.run(lua(r, "return {3/2, 0xFF000000, 2^40, -7}"), null, null, null);
		// 3/2 is 1.5 in Lua and truncates to 1.
		assertEquals(new Long(1), n.get(1));
		// 0xFF000000 is 4278190080, which stays positive as a long instead of wrapping to a
		// negative int.
		assertEquals(new Long(0xFF000000L), n.get(2));
		assertEquals(new Long(1L << 40), n.get(3));
		assertEquals(new Long(-7), n.get(4));
		assertEquals(4, n.size());
		// script errors are reported and give null
		MenuNode bad = (MenuNode) r.run(lua(r, "return function() return nil .. 1 end"), null, null, null);
		// Concatenating nil fails only when the function is called, not when it is loaded.
		assertNull(r.run(bad, null, null, null));
	}

	@Test
	public void scriptFunctionFrame() {
		ScriptRunner r = new ScriptRunner();
		final Object[] seen = new Object[4];
		DataMap j = new DataMap();
		r.getGlobals().put("j", j);
		j.put("f", new ScriptFunction() {
			public int invoke(ScriptArgs args, int argc) {
				seen[0] = new Long(argc);
				seen[1] = args.get(0);
				seen[2] = args.get(1);
				// argc is one past the last argument, so this read gives null.
				seen[3] = args.get(argc);
				args.push(new Long(320));
				args.push(null);
				// Two values are always pushed, but returning 0 for a call with no arguments makes
				// the script see none.
				return argc == 0 ? 0 : 2;
			}
		});
		j.put("boom", new ScriptFunction() {
			public int invoke(ScriptArgs args, int argc) {
				return ((Boolean) args.get(0)).booleanValue() ? 1 : 0;
			}
		});
		// j.f(1, nil) sets a to 320 and leaves b nil, the count for j.f(true, ...) is 2, and j.f()
		// runs last and gives 0.
		DataNode res = (DataNode) r.run(lua(r, "local a, b = j.f(1, nil) "
				+ "return {n = select('#', j.f(true, {x = 'y'})), a = a, b = b == nil, m = select('#', j.f())}"),
				null, null, null);
		assertEquals(new Long(2), res.get("n"));
		assertEquals(new Long(320), res.get("a"));
		assertEquals(Boolean.TRUE, res.get("b"));
		assertEquals(new Long(0), res.get("m"));
		assertEquals(new Long(0), seen[0]); // the last call was j.f()
		r.run(lua(r, "j.f(true, {x = 'y'}, 3)"), null, null, null);
		assertEquals(new Long(3), seen[0]);
		assertEquals(Boolean.TRUE, seen[1]);
		assertEquals("y", ((DataNode) seen[2]).get("x"));
		assertNull(seen[3]);
		r.run(lua(r, "j.f(1, nil)"), null, null, null);
		// A trailing nil argument is still counted in argc.
		assertEquals(new Long(2), seen[0]);
		// a Java exception inside becomes a reported script error
		assertNull(r.run(lua(r, "return j.boom(1)"), null, null, null));
		// A missing resource gives null rather than an exception.
		assertNull(ScriptRunner.compile("no-such-script.luac", r.getGlobals()));
	}

	/** Runs boot.luac with a stub game table and checks every global as Java reads it. */
	@Test
	public void bootScriptGlobals() {
		ScriptRunner r = new ScriptRunner();
		DataNode g = r.getGlobals();
		// The stub addComponent counts its calls in windows, and loadTitle stores its varargs with
		// their count n in the global title.
		r.run(lua(r, "game = {addComponent = function(p, w) windows = (windows or 0) + 1 end, "
				+ "loadTitle = function(...) title = {n = select('#', ...), ...} end}"), null, null, null);
		MenuNode boot = ScriptRunner.compile("boot.luac", g);
		assertNotNull(boot);
		r.run(boot, null, null, null);

		DataNode title = (DataNode) g.get("title");
		assertEquals(new Long(5), title.get("n"));
		assertEquals("T_Logo.png", ((DataNode) title.get(2)).get(1));
		DataNode next = (DataNode) ((DataNode) title.get(3)).get(1);
		assertEquals("T_Title.xani", next.get(1));
		assertEquals(new Long(1), next.get(2));
		assertEquals(new Long(0), ((DataNode) title.get(4)).get("effect"));
		DataNode caption = (DataNode) title.get(5);
		assertEquals("按任意键开始", caption.get("name"));

		DataNode preload = (DataNode) g.get("GAME_PRELOAD");
		assertTrue(preload.size() > 0);
		for (int i = 1; i <= preload.size(); i++) {
			String name = (String) preload.get(i);
			// Each preloaded name must exist as a classpath resource.
			assertNotNull(name, ScriptTest.class.getResourceAsStream("/" + name));
		}

		int[] menuSizes = { 7, 5 };
		for (int mode = 0; mode < 2; mode++) {
			DataNode menu = (DataNode) r.run(g.get("gameMenu"), null, new Long(mode), null);
			assertEquals(menuSizes[mode], menu.size());
			assertEquals("I_System.xani", menu.get("bar"));
			assertEquals(new Long(2), menu.get("bartype"));
			// all rows fit under the menu (OptionMenu.visibleRows, line height up to 20)
			assertTrue((240 - num(menu.get("y")) - 20) / num(menu.get("height")) >= menu.size());
			for (int i = 1; i <= menu.size(); i++) {
				DataNode item = (DataNode) menu.get(i);
				assertEquals(new Long(15), item.get("barid"));
				assertEquals(new Long(16), item.get("selected"));
			}
		}

		DataNode system = (DataNode) r.run(g.get("gameSystem"), null, null, null);
		assertEquals("I_Menu.xani", system.get("icon_file"));
		assertEquals(9, system.size());
		for (int i = 1; i <= 9; i++) {
			DataNode cell = (DataNode) system.get(i);
			// Cell i holds the pair 2i-2, 2i-1, so cell 1 is {0, 1} and cell 9 is {16, 17}.
			assertEquals(new Long(2 * i - 2), cell.get(1));
			assertEquals(new Long(2 * i - 1), cell.get(2));
		}

		String[] texts = { "gameHelp", "gameAbout" };
		for (int i = 0; i < texts.length; i++) {
			DataNode help = (DataNode) r.run(g.get(texts[i]), null, null, null);
			assertTrue(((String) help.get("content")).length() > 0);
		}

		DataNode shop = (DataNode) g.get("GAME_SHOP");
		assertTrue(shop.size() > 0);
		for (int i = 1; i <= shop.size(); i++) {
			// Every shop entry must be an id that Item.fromId resolves.
			assertNotNull(Item.fromId((int) num(shop.get(i))));
		}

		for (int part = 0; part < 7; part++) {
			DataNode list = (DataNode) r.run(g.get("forgeSword"), new Long(part), new Long(3), null);
			assertTrue(list.size() > 0);
			for (int i = 1; i <= list.size(); i++) {
				long type = num(((DataNode) list.get(i)).get(1));
				assertTrue(type == 1 || type == 3 || (type >= 5 && type <= 12));
				assertTrue(num(((DataNode) list.get(i)).get(2)) > 0);
			}
		}
		// Part 7 lies past the seven parts checked above, so the script returns nil.
		assertNull(r.run(g.get("forgeSword"), new Long(7), new Long(0), null));

		DataNode maps = (DataNode) ((DataNode) r.run(g.get("gameMapGroup"), null, null, null)).get(1);
		for (int id = 0; id < 4; id++) {
			// Lua indices 1 to 4 hold map ids 0 to 3.
			assertTrue(((DataNode) ((DataNode) maps.get(id + 1)).get("name")).get(1) instanceof String);
		}

		DataNode prop = (DataNode) g.get("player_prop");
		DataNode talent = (DataNode) prop.get("talent");
		assertEquals(6, talent.size());
		assertTrue(((DataNode) talent.get(6)).get(2) instanceof Long);
		DataNode base = (DataNode) prop.get("base");
		String[] stats = { "hp", "mp", "phydmg", "phydef", "phycrit", "phyten",
				"magicdmg", "magicdef", "magiccrit", "magicten" };
		for (int i = 0; i < stats.length; i++) {
			// {base, step}, packed by Player as step << 8 | base
			assertTrue(num(((DataNode) base.get(stats[i])).get(1)) < 256);
		}
	}
}
