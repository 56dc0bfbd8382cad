package unnamed;

/** A Java function the scripts can call; toString() is its name in errors. */
public interface ScriptFunction {

	/**
	 * Runs with argc arguments, pushes the results on args and returns how
	 * many of them Lua gets.
	 */
	int invoke(ScriptArgs args, int argc);
}
