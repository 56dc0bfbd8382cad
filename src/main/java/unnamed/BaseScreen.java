package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Base of every full-screen or overlay element: a parent link, child
 * components, an optional background window and the modal/pausing flags.
 */
public abstract class BaseScreen implements ActionListener {

	/** Receiver of this screen's events */
	private ActionListener parent;

	/** Components drawn above this screen, in the order they were added */
	private Vector children = new Vector(2, 2);

	/** Background or frame drawn before everything else */
	private ActionListener window;

	/** Whether this screen keeps the keys from the world */
	private boolean modal;

	/** Whether the world stops while this screen is shown */
	private boolean pausing = true;

	/** Whether the layout is read from the scripts when the screen is shown */
	boolean usesLayout;

	public void render(Graphics2 g) {
		if (this.window != null) {
			this.window.render(g);
		}
		// A child may close itself while it is drawn.
		ActionListener[] list = new ActionListener[this.children.size()];
		this.children.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			list[i].render(g);
		}
	}

	public void handleKey(int key, int action) {
	}

	public void onEvent(int type, Object source, Object data) {
		if (type == 0) {
			this.children.removeElement(source);
		}
	}

	/** Sends an event to the parent. */
	public final void fireEvent(int type, Object source, Object data) {
		if (this.parent != null) {
			this.parent.onEvent(type, source, data);
		}
	}

	public boolean validate(Form form) {
		return true;
	}

	public void onCommand(Form form, int commandType) {
	}

	public final void addChild(ActionListener child) {
		this.children.addElement(child);
		child.setParent(this);
	}

	public final void removeChild(ActionListener child) {
		this.children.removeElement(child);
	}

	/** Releases and removes every child. */
	public final void clearChildren() {
		for (int i = this.children.size() - 1; i >= 0; i--) {
			((ActionListener) this.children.elementAt(i)).release();
		}
		this.children.removeAllElements();
	}

	public final void pushScreen(ActionListener popup) {
		popup.setParent(this);
		Game.getInstance().pushScreen(popup);
	}

	/**
	 * Takes this screen off the stack (or out of its parent), tells the
	 * parent with event 0 and releases it. The screen may be shown again.
	 */
	public void close() {
		if (!Game.getInstance().removeScreen(this) && this.parent != null) {
			this.parent.removeChild(this);
		}
		fireEvent(0, this, new Integer(0));
		release();
	}

	public void release() {
		clearState();
	}

	/** Base cleanup: children, window and parent are dropped. */
	public final void clearState() {
		clearChildren();
		this.window = null;
		this.parent = null;
	}

	public final void setModal(boolean value) {
		this.modal = value;
	}

	public final void setPausing(boolean value) {
		this.pausing = value;
	}

	public final boolean isModal() {
		return this.modal;
	}

	public final boolean isPausing() {
		return this.pausing;
	}

	/** Marks a screen whose layout comes from the scripts (see loadLayout). */
	public final void setUsesLayout(boolean value) {
		this.usesLayout = value;
	}

	/** Reads the layout from the scripts; called when the screen is shown. */
	public void loadLayout() {
	}

	public final void setWindow(ActionListener w) {
		this.window = w;
	}

	public final void setParent(ActionListener p) {
		this.parent = p;
	}
}
