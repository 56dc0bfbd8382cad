package unnamed;

/** The argument and result frame of one call from Lua to a ScriptFunction. */
public interface ScriptArgs {

	/** Argument i (0-based), converted; null for nil or past the last one. */
	Object get(int i);

	/** Appends a result. */
	void push(Object v);
}
