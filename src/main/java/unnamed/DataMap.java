package unnamed;

import org.luaj.vm2.LuaTable;

/** A new, empty table filled in Java and handed to the scripts. */
public final class DataMap extends DataNode {

	public DataMap() {
		super(new LuaTable());
	}
}
