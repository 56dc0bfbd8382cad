package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jme.JmePlatform;

/**
 * The script engine: one Lua state, its global table, calls into Lua with
 * three arguments and the conversion of values between Java and Lua.
 */
public final class ScriptRunner {

	/** The state that compiles chunks (the last one created) */
	private static Globals vm;

	/** The global table of this state */
	private final DataNode globals;

	public ScriptRunner() {
		Globals g = JmePlatform.standardGlobals();
		vm = g;
		this.globals = new DataNode(g);
	}

	/** The global table, shared with Lua. */
	public final DataNode getGlobals() {
		return this.globals;
	}

	/**
	 * Calls the Lua function fn with three arguments and returns its first
	 * result, or null for a missing function or a script error (printed).
	 */
	public final Object run(Object fn, Object a1, Object a2, Object a3) {
		if (fn == null) {
			return null;
		}
		try {
			return toJava(toLua(fn).call(toLua(a1), toLua(a2), toLua(a3)));
		} catch (LuaError e) {
			System.err.println("script error: " + e.getMessage());
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Loads the chunk "/"+resource (Lua source or 5.2 bytecode) with env as
	 * its _ENV. Returns its main function, or null if it is missing or does
	 * not compile (printed).
	 */
	public static MenuNode compile(String resource, DataNode env) {
		InputStream in = ScriptRunner.class.getResourceAsStream("/" + resource);
		if (in == null) {
			System.err.println("script not found: " + resource);
			return null;
		}
		try {
			return new MenuNode((LuaFunction) vm.load(in, "@" + resource, "bt", env.table));
		} catch (LuaError e) {
			System.err.println("script load error: " + e.getMessage());
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Lua to Java: Long, Boolean, String, DataNode, MenuNode, the Java object or null. */
	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TNUMBER:
			return new Long(v.tolong());
		case LuaValue.TBOOLEAN:
			return v.toboolean() ? Boolean.TRUE : Boolean.FALSE;
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return new DataNode((LuaTable) v);
		case LuaValue.TFUNCTION:
			return new MenuNode((LuaFunction) v);
		case LuaValue.TUSERDATA:
			return v.touserdata();
		default:
			return null;
		}
	}

	/** Java to Lua: the inverse of toJava; ScriptFunctions become callable functions. */
	static LuaValue toLua(Object o) {
		if (o == null) {
			return LuaValue.NIL;
		}
		if (o instanceof Long || o instanceof Integer) {
			return LuaInteger.valueOf(((Number) o).longValue());
		}
		if (o instanceof Number) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return LuaValue.valueOf(((Boolean) o).booleanValue());
		}
		if (o instanceof String) {
			return LuaValue.valueOf((String) o);
		}
		if (o instanceof DataNode) {
			return ((DataNode) o).table;
		}
		if (o instanceof MenuNode) {
			return ((MenuNode) o).function;
		}
		if (o instanceof ScriptFunction) {
			return new Adapter((ScriptFunction) o);
		}
		return LuaValue.userdataOf(o);
	}

	/** A Java function seen from Lua. */
	private static final class Adapter extends VarArgFunction {

		private final ScriptFunction target;

		Adapter(ScriptFunction target) {
			this.target = target;
			this.name = target.toString();
		}

		/** Java exceptions become Lua errors naming the function, so run() reports them. */
		public final Varargs invoke(Varargs v) {
			Frame frame = new Frame(v);
			try {
				return frame.results(this.target.invoke(frame, v.narg()));
			} catch (LuaError e) {
				throw e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw new LuaError(this.name + ": " + e);
			}
		}
	}

	/** The arguments and results of one call from Lua to Java. */
	private static final class Frame implements ScriptArgs {

		private final Varargs args;

		private final Vector results = new Vector(2);

		Frame(Varargs args) {
			this.args = args;
		}

		public final Object get(int i) {
			return toJava(this.args.arg(i + 1));
		}

		public final void push(Object v) {
			this.results.addElement(toLua(v));
		}

		/** The last n pushed values (nil where fewer were pushed). */
		final Varargs results(int n) {
			if (n <= 0) {
				return LuaValue.NONE;
			}
			LuaValue[] list = new LuaValue[n];
			int first = this.results.size() - n;
			for (int i = 0; i < n; i++) {
				list[i] = first + i >= 0 ? (LuaValue) this.results.elementAt(first + i) : LuaValue.NIL;
			}
			return LuaValue.varargsOf(list);
		}
	}
}
