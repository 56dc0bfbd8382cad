package unnamed;

import org.luaj.vm2.LuaTable;

/**
 * A Lua table seen from Java (script results, arguments, the globals).
 * Keys are strings or 1-based indexes; values are converted as in
 * ScriptRunner: Long, Boolean, String, DataNode, MenuNode, Java objects, null.
 */
public class DataNode {

	/** The wrapped table, shared with Lua */
	final LuaTable table;

	DataNode(LuaTable table) {
		this.table = table;
	}

	public final Object get(String key) {
		return ScriptRunner.toJava(this.table.get(key));
	}

	/** The value at the 1-based index. */
	public final Object get(int index) {
		return ScriptRunner.toJava(this.table.get(index));
	}

	/** Sets a key; null removes it. */
	public final void put(String key, Object value) {
		this.table.set(key, ScriptRunner.toLua(value));
	}

	/** The Lua length #t (the array part). */
	public final int size() {
		return this.table.length();
	}
}
