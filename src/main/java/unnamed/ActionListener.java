package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The protocol of everything that sits on the screen stack or inside a
 * container: screens, dialogs, windows, effects, text views and the world.
 */
public interface ActionListener {

	/** Draws and advances one frame. */
	void render(Graphics2 g);

	/**
	 * Input: key is the game key code (or the packed x&lt;&lt;16|y of a pointer
	 * event), action is 0 pressed, 1 released, 2/3/4 pointer press/release/drag.
	 */
	void handleKey(int key, int action);

	/** Notification from a child or popup: 0 = closed, 1 = result. */
	void onEvent(int type, Object source, Object data);

	/** Called before an OK command of a Form is accepted. */
	boolean validate(Form form);

	/** The command (Command.OK / CANCEL) chosen on a Form. */
	void onCommand(Form form, int commandType);

	void addChild(ActionListener child);

	void removeChild(ActionListener child);

	/** Shows the popup above this one, with this as its parent. */
	void pushScreen(ActionListener popup);

	void close();

	void release();

	boolean isModal();

	boolean isPausing();

	void setParent(ActionListener parent);
}
