package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * Camera coordinates are fixed point with 10 fractional bits, so a value of 5120 is pixel 5 (5120
 * >> 10). The view is always 320 by 240 pixels.
 */
public final class GameCanvas extends Canvas implements CommandListener 
{

	/** The level of horizontal camera scrolling */
	private int cameraX=0;

	/** The level of vertical camera scrolling */
	private int cameraY=0;

	/** Whether smooth scolling is currently turned on */
	private boolean smoothScroll=false;

	/** The currently associated actor or game screen */
	private GameObject currentScreen;

	/** The game map displayed in this canvas */
	private Terrain map;

	/**
	 * While true, updateCamera leaves the camera where it is.
	 */
	private boolean scrollLocked;

	/** The game object */
	private Game game;

	/** Keyboard state */
	public KeyState keys;

	/** The MIDlet that created this canvas */
	private GameMIDlet midlet;

	/** The Form currently being displayed in this canvas */
	private Form form = null;

	/** Event and command handler for the current Form */
	private ActionListener listener;

	/** Renderer wrapping the MIDP graphics context */
	private CanvasWrapper renderer;

	/**
	 * Set when setFocus retargets an existing focus. updateCamera sends event 8 once the camera
	 * stops, then clears it.
	 */
	private boolean arrivalPending;

	/* ---------- public constructor ---------- */

	/**
	 * Creates a new game canvas for taking user input, updating and
	 * drawing the game world. Full-screen mode is activated.
	 *
	 * @param midLet the MIDlet that created this canvas.
	 */
	public GameCanvas(GameMIDlet midLet)
	{ 
		keys=new KeyState();
		this.setFullScreenMode(true);
		this.midlet = midLet;

		renderer = new CanvasWrapper(320, 240);


		// attach runs before start, so the game is bound to this canvas when it begins.
		this.game = Game.getInstance();
		this.game.attach(this);
		
		this.game.start();


	}


	/* ---------- public accessor methods ---------- */

	/**
	 * <p>Returns the MIDlet that created this canvase.</p>
	 *
	 * @return the MIDlet instance.
	 */
	public final GameMIDlet getMidlet() {return this.midlet;}


	/**
	 * <p>Returns whether smooth scrolling is currently enabled.</p>
	 *
	 * @return <code>true</code> if smooth scrolling is enabled.
	 * @see #setSmoothScroll(boolean)
	 */
	public final boolean isSmoothScroll() {return this.smoothScroll;}


	/**
	 * <p>Returns the object the camera follows.</p>
	 *
	 * @return the followed object or
	 *     <code>null</code> if none has been set.
	 */
	public final GameObject getFocus()
	{
		return this.currentScreen;
	}
	

	/* ---------- public mutator methods ---------- */

	/**
	 * <p>Enables or disables smooth scrolling.</p>
	 *
	 * @param value  <code>true</code> for enabling smooth scrolling,
	 *               <code>false</code> for disabling it.
	 * @see #isSmoothScroll()
	 */
	public final void setSmoothScroll(boolean value)
	{
		this.smoothScroll = value;
	}


	/* ---------- protected instance methods ---------- */

	/**
	 * <p>Renders the whole display. The user should never call this 
	 * method. You may invoke {@link #repaint()} instead if you feel
	 * that the conditions for a repaint are given but the canvas
	 * hasn't redrawn itself.</p>
	 *
	 * @param graphics the graphics context as supplied by MIDP.
	 */
	public final void paint(Graphics graphics) 
	{
		this.renderer.setGraphics(graphics);
		this.renderer.setFont(TextRenderer.font);
		
		// Clear the screen before drawing the frame.
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 320, 240);

		// The game state advances once per paint, so the paint rate drives game speed.
		this.game.update();
		int shake = Effects.getShakeOffset();
		// Translation accumulates on the Graphics object. Undoing it after render keeps later
		// drawing at the unshaken origin.
		graphics.translate(0, shake);
		this.game.render(renderer);
		graphics.translate(0, -shake);

	}

	/* ---------- public instance methods ---------- */

	/**
	 * <p>Associates this canvas with a new map. The map is focused
	 * on the current camera position. Only one map
	 * can be associated with a canvas at the same time.</p>
	 *
	 * @param newMap  the new map to be associated with this canvas.
	 */
	public final void setMap(Terrain newMap) 
	{
		this.map = newMap;
		if (this.map != null) 
		{
			// map.focus takes pixel coordinates, hence the shift by 10.
			this.map.focus(this.cameraX >> 10, this.cameraY 
						   >> 10);
		}
	} 


	public final void setFocus(GameObject screen) 
	{
		if (screen != null && this.map != null) 
		{
			// The first focus snaps the camera to its target. Later ones pan towards it over
			// several updates.
			if (this.currentScreen == null) 
			{
				int targetX = screen.getCameraClampX();
				int targetY = screen.getCameraClampY();

				this.scrollLocked=false;
				this.cameraX = targetX;
				this.cameraY =targetY;
				

				// With smooth scrolling on, the camera may go past the map's edges.
				if (!this.smoothScroll) this.clampCamera();

				
				this.map.focus(this.cameraX >> 10,this.cameraY >> 10);
				

				this.currentScreen = screen;

			} else {
				this.currentScreen = screen;
				updateCamera();
				this.arrivalPending = true;
			}

		} else {
			// A null screen, or no map, drops the focus. The camera stays where it is.
			this.currentScreen = null;
		}
	}

	public final void reset() 
	{
		// Other attributes are kept.
		this.cameraX = 0;
		this.cameraY = 0;
		this.scrollLocked = false;
		this.currentScreen = null;
		this.smoothScroll=false;
		this.map = null;

	}


	public final void lockScroll() {this.scrollLocked = true;}


	public final void unlockScroll() {this.scrollLocked = false;}


	public final boolean isScrollLocked() {return this.scrollLocked;}
	
	
	public final void updateCamera() {
		if (this.currentScreen == null) return;
		int targetX = this.currentScreen.getCameraClampX();
		int targetY = this.currentScreen.getCameraClampY();
		// Example: on a map 640 wide, target pixel 500 becomes min(500, 320) = 320, stored as
		// 327680.
		if (this.map != null && !this.smoothScroll) {
			// The camera stops at the map's edges: so does its target.
			targetX = Math.max(0, Math.min(targetX >> 10, this.map.getWidth() - 320)) << 10;
			targetY = Math.max(0, Math.min(targetY >> 10, this.map.getHeight() - 240)) << 10;
		}

		// No map, a locked scroll or an arrived camera all count as arrival, so the pending event
		// fires even if the camera never moved.
		if (this.map == null || this.scrollLocked ||
				(this.cameraX == targetX && this.cameraY == targetY)) 
		{
			if (this.arrivalPending) {
				World world = this.game.getWorld();
				if (world != null) 
				{
					world.sendEvent(8, this.currentScreen, new Long(0));
				}
				this.arrivalPending = false;
			}
			
		} 
		else 
		{
			int velX = 0;
			int velY = 0;
			
			// Move by at most 32768 per axis, else snap to the target.
			if (cameraX < targetX) {
				// 32768 is 32 pixels. A smaller gap is closed in one step.
				if (targetX - cameraX > 32768) velX = 32768;
				else {
					cameraX = targetX;
				}
			} else if (cameraX > targetX) {
				if (cameraX - targetX > 32768) velX = -32768;
				else {
					cameraX = targetX;
				}
			}

			if (cameraY < targetY) {
				if (targetY - cameraY > 32768) velY = 32768;
				else {
					cameraY = targetY;
				}
			} else if (cameraY > targetY) {
				if (cameraY - targetY > 32768) velY = -32768;
				else {
					cameraY = targetY;
				}
			}

			this.cameraX += velX;
			this.cameraY += velY;

			// Clamping also drops the fractional bits of the camera.
			if (!this.smoothScroll) this.clampCamera();

			this.map.scrollTo(this.cameraX >> 10,this.cameraY >> 10);
			
		}
	}

	
	private final void clampCamera() 
	{
		
		int newX = this.cameraX >> 10;
		int newY = this.cameraY >> 10;

		// A map narrower than 320 makes this negative. The max below then pins the camera to 0.
		newX = Math.min(newX, this.map.getWidth() - 320);
		newX = Math.max(newX, 0);

		newY = Math.min(newY, this.map.getHeight() - 240);
		newY = Math.max(newY, 0);

		this.cameraX = newX << 10;
		this.cameraY = newY << 10;

	}


	public final int getCameraX() {return this.cameraX;}


	public final int getCameraY() {return this.cameraY;}
	
	
	/**
	 * <p>Records a key press and forwards the key state to the
	 * game.</p>
	 *
	 * @param keyCode the key code.
	 */
	public final void keyPressed(int keyCode)
	{
		this.keys.press(keyCode);
		
		game.handleInput(keys.getKeyCode(), keys.getKeyState());
	}


	/**
	 * <p>Records a key release and forwards the key state to the
	 * game.</p>
	 *
	 * @param keyCode the key code.
	 */
	public final void keyReleased(int keyCode)
	{
		this.keys.release(keyCode);
		game.handleInput(keys.getKeyCode(), keys.getKeyState());
	}


	/**
	 * <p>Forwards a touch-down event with the packed coordinates to
	 * the game.</p>
	 *
	 * @param screenX the horizontal touch coordinate, measured from
	 *     the left border of the canvas.
	 * @param screenY the vertical touch coordinate, measured from
	 *     the top border of the canvas.
	 */
	protected final void pointerPressed(int screenX, int screenY)
	{
		
		// X goes to the high 16 bits and Y to the low 16, so (100, 50) packs to 0x00640032. A
		// negative Y keeps only its low 16 bits. Actions 2, 3 and 4 mark press, release and drag.
		int value = ((screenX << 16) & 0xffff0000) | (screenY & 0x0000ffff);
		this.game.handleInput(value, 2);
	}
	
	/**
	 * <p>Forwards a touch-up event with the packed coordinates to
	 * the game.</p>
	 *
	 * @param screenX the horizontal touch coordinate, measured from
	 *     the left border of the canvas.
	 * @param screenY the vertical touch coordinate, measured from
	 *     the top border of the canvas.
	 */
	protected final void pointerReleased(int screenX, int screenY)
	{
		int value = ((screenX << 16) & 0xffff0000) | (screenY & 0x0000ffff);
		this.game.handleInput(value, 3);
	}


	/** 
	 * <p>Forwards a pointer drag event with the packed coordinates to
	 * the game.</p>
	 *
	 * @param screenX the horizontal touch coordinate, measured from
	 *     the left border of the canvas.
	 * @param screenY the vertical touch coordinate, measured from
	 *     the top border of the canvas.
	 */
	protected final void pointerDragged(int screenX, int screenY)
	{
		
		int value = ((screenX << 16) & 0xffff0000) | (screenY & 0x0000ffff);
		this.game.handleInput(value, 4);
	}

	
	
	

	public final void hideNotify()
	{
		// Hiding the canvas to show a form does not pause the game.
		if (this.form != null) return;
		this.game.pause();
	}


	/** {@inheritDoc} */
	public final void showNotify()
	{
		if (this.form != null) return;
	}

	
	


	
	/**
	 * <p>Moves the camera immediately to a new position.</p>
	 *
	 * @param destX  the new camera x position.
	 * @param destY  the new camera y position.
	 */
	public final void moveCamera(int destX, int destY)
	{
		// Shift the map by the camera delta.
		int velX = (destX - this.cameraX);
		int velY = (destY - this.cameraY);

		// Order matters: the deltas above need the old camera. The map must be set, or the shift
		// below throws.
		this.cameraX = destX;
		this.cameraY = destY;

		this.map.shift(velX, velY);
	}


	/* ---------- Form handling ---------- */

	/**
	 * <p>Registers a Form to be displayed in this canvas, and an
	 * event and command listener to handle Form command
	 * selections.</p>
	 *
	 * @param newListener the new event and command listener.
	 * @param newForm     the new Form to be displayed.
	 */
	public final void setForm(ActionListener newListener, Form newForm)
	{
		this.listener = newListener;
		this.form = newForm;
	}


	/** {@inheritDoc} */
	public final void commandAction(Command command, Displayable displayable)
	{
		// Commands from other displayables, or arriving after the form was cleared, are ignored.
		if (displayable == this.form)
		{
			// An OK command is only forwarded if the listener accepts the form.
			if (command.getCommandType() == Command.OK && !this.listener.validate(this.form))
			{
				return;
			}

			this.listener.onCommand(this.form, command.getCommandType());

			// Shows the game canvas again.
            this.midlet.setCurrent(this);

			// Once the form is cleared, hideNotify pauses the game again.
			this.form = null;
			this.listener = null;
		}
	}
}
