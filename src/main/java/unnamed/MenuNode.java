package unnamed;

import org.luaj.vm2.LuaFunction;

/** A Lua function (a script global or a loaded chunk), called through ScriptRunner.run. */
public final class MenuNode {

	/** The wrapped function */
	final LuaFunction function;

	MenuNode(LuaFunction function) {
		this.function = function;
	}
}
