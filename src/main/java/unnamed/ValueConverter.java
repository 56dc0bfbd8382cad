package unnamed;

import org.luaj.vm2.LuaValue;

/** Tolerant conversion of values read from scripts. */
public final class ValueConverter {

	private ValueConverter() {
	}

	/** A number as Long; numeric strings are parsed as Lua does; null otherwise. */
	public static Long toLong(Object v) {
		if (v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			// Other numbers are truncated by longValue: 2.9 becomes 2.
			return new Long(((Number) v).longValue());
		}
		if (v instanceof String) {
			// Converted as Lua's tonumber does; a string it can't read gives null.
			LuaValue n = LuaValue.valueOf((String) v).tonumber();
			return n.isnil() ? null : new Long(n.tolong());
		}
		return null;
	}

	public static Long toNumber(Object v) {
		return toLong(v);
	}

	/** A string, or a number as decimal text; null stays null. */
	public static String toStr(Object v) {
		return v == null ? null : v.toString();
	}

}
