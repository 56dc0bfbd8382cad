package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas, which boots the game, and shows the
 * Forms, Alerts and the browser the game asks for.
 */
public class GameMIDlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		setCurrent(this.canvas);
	}

	protected void pauseApp() {
		Game.getInstance().pause();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void setCurrent(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	/** Shows a message for some milliseconds, then the next Displayable. */
	public final void alert(String title, String text, int timeout, Displayable next) {
		Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(timeout);
		Display.getDisplay(this).setCurrent(alert, next);
	}

	public final void openBrowser(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
