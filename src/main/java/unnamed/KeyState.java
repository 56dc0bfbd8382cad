package unnamed;

/**
 * Turns the raw MIDP key codes into the game key codes and keeps the last
 * typed characters for the cheat codes.
 */
public final class KeyState {

	/** Raw codes of the soft keys, fire and the directions */
	private static final int[] RAW = { -6, -7, -5, -3, -4, -1, -2 };

	/** The last game key code */
	private int keyCode;

	/** The last event: 0 pressed, 1 released */
	private int keyState;

	/** The last five typed characters, oldest first */
	private char[] chars = new char[5];

	public final void press(int raw) {
		set(raw, 0);
		if ((raw >= '0' && raw <= '9') || raw == '*' || raw == '#') {
			System.arraycopy(this.chars, 1, this.chars, 0, 4);
			this.chars[4] = (char) raw;
		}
	}

	public final void release(int raw) {
		set(raw, 1);
	}

	private void set(int raw, int state) {
		this.keyCode = raw;
		for (int i = 0; i < RAW.length; i++) {
			if (RAW[i] == raw) {
				this.keyCode = i;
			}
		}
		this.keyState = state;
	}

	public final int getKeyCode() {
		return this.keyCode;
	}

	public final int getKeyState() {
		return this.keyState;
	}

	public final char[] getChars() {
		return this.chars;
	}
}
