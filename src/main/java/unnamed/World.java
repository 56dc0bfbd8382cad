package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field of the current stage: the terrain, the live list of game
 * objects, the mode (0 normal, 2 script), the stage script with its exits
 * and event handler, the background and the game-over countdown.
 * <p>
 * Stage script: setStage(stage &lt;&lt; 16 | entry) runs the chunk
 * "stage&lt;stage&gt;.luac" with the arguments (world, entry). Its game.*
 * calls build the stage; it returns a table:
 * <pre>
 * return {
 *   exits = { {x1, y1, x2, y2, x, y, stage, entry}, ... },
 *   onEvent = function(id, source, data) ... end
 * }
 * </pre>
 * An exit is a rectangle in map pixels: when the player's box touches it
 * (and transfers are not locked) the player is put at (x, y) and the stage
 * stage &lt;&lt; 16 | entry is loaded. onEvent receives the world events
 * (2 state change, 3 skill end, 7 moveTo arrived, 8 camera arrived, 11
 * animation event) after the objects of the frame have moved, and 0/1 when
 * a dialog or window of the world closes or answers.
 */
public class World extends BaseScreen implements ActionListener {

	/** Frames between the player's death and the title menu */
	private static final int GAME_OVER_TIME = 50;

	private Terrain terrain;

	/** Every game object, pooled ones included */
	private Vector objects = new Vector(32, 16);

	/** 0 normal play, 2 script (cut-scene) */
	private byte mode;

	/** Events raised during the frame, each {Integer id, source, data} */
	private Vector events = new Vector(8, 8);

	/** The stage script's onEvent, or null */
	private MenuNode handler;

	/** Exits of the stage: {x1, y1, x2, y2, x, y, stage, entry} */
	private int[][] exits;

	private boolean transferLock;

	private Image background;

	/** Whether the background stays put (else it scrolls at half speed) */
	private boolean fixedBackground;

	/** Frames left before the title menu, -1 while the player lives */
	private int timer = -1;

	/** An empty world: no terrain, no objects, mode 0. */
	public World() {
	}

	/** Builds the stage (stage &lt;&lt; 16 | entry) by running its script. */
	public final void setStage(int stage) {
		Game game = Game.getInstance();
		// The stage is in the high 16 bits and the entry in the low: 1 << 16 | 2 runs stage1.luac
		// with entry 2.
		game.getPlayer().setStageEntry(stage >> 16, stage & 0xFFFF);
		game.getCanvas().reset();
		ScriptRunner runner = game.getScriptRunner();
		Object result = runner.run(ScriptRunner.compile("stage" + (stage >> 16) + ".luac",
				runner.getGlobals()), this, new Long(stage & 0xFFFF), null);
		// Without a table, the handler and exits of the last stage are kept.
		if (!(result instanceof DataNode)) {
			return;
		}
		DataNode table = (DataNode) result;
		Object fn = table.get("onEvent");
		if (fn instanceof MenuNode) {
			this.handler = (MenuNode) fn;
		}
		DataNode list = (DataNode) table.get("exits");
		if (list != null) {
			this.exits = new int[list.size()][8];
			for (int i = 0; i < this.exits.length; i++) {
				// Lua tables are 1-based, hence i + 1 and j + 1.
				DataNode exit = (DataNode) list.get(i + 1);
				for (int j = 0; j < 8; j++) {
					this.exits[i][j] = (int) ValueConverter.toLong(exit.get(j + 1)).longValue();
				}
			}
		}
	}

	/** Empties the world when the player leaves for the title. */
	public final void reset() {
		this.objects.removeAllElements();
		this.events.removeAllElements();
		clearChildren();
		this.terrain = null;
		this.mode = 0;
		this.handler = null;
		this.exits = null;
		this.transferLock = false;
		this.background = null;
		this.timer = -1;
	}

	/** Loads the map as the current terrain (see Terrain for the arguments). */
	public final Terrain createTerrain(String map, boolean looping, int margin, boolean wrapping,
			byte[] collision) {
		this.terrain = new Terrain(map, looping, margin, wrapping, collision);
		return this.terrain;
	}

	public final Terrain getTerrain() {
		return this.terrain;
	}

	/** The live list of objects; callers change it in place. */
	public final Vector getObjects() {
		return this.objects;
	}

	public final void addObject(GameObject o) {
		this.objects.addElement(o);
	}

	/** The first free (state 0) object of the pool (kind, mode), or null. */
	public final GameObject findEntity(int kind, int mode) {
		for (int i = 0; i < this.objects.size(); i++) {
			GameObject o = (GameObject) this.objects.elementAt(i);
			// State 0 marks a free pool object to reuse.
			if (o.getKind() == kind && o.getMode() == mode && o.getState() == 0) {
				return o;
			}
		}
		return null;
	}

	/** Queues a world event for the stage script (dropped without one). */
	public final void sendEvent(int id, Object source, Object data) {
		if (this.handler != null) {
			// Handled in update() after the objects move, not at once.
			this.events.addElement(new Object[] { new Integer(id), source, data });
		}
	}

	/** The mode: 0 normal, 2 script. */
	public final int getState() {
		return this.mode;
	}

	public final void setMode(byte mode) {
		this.mode = mode;
	}

	/** Checks the player's box against the exits of the stage. */
	public final void checkExits(int[] box) {
		if (this.transferLock || this.exits == null || box == null) {
			return;
		}
		for (int i = 0; i < this.exits.length; i++) {
			int[] exit = this.exits[i];
			if (MathUtil.intersects(box, exit)) {
				// Set before the transfer so the exit fires only once; it stays set until
				// setTransferLock(false) or reset().
				this.transferLock = true;
				Game game = Game.getInstance();
				Player player = game.getPlayer();
				// Positions are kept in 1/1024 pixel, so a target x of 50 becomes 51200; the flags
				// are kept.
				player.setPositionAndFlags(exit[4] << 10, exit[5] << 10, player.getFlags());
				// Same packing as setStage, with the stage number in the high 16 bits.
				game.startLoading(exit[6] << 16 | exit[7]);
				return;
			}
		}
	}

	public final void setTransferLock(boolean lock) {
		this.transferLock = lock;
	}

	/**
	 * Sets the png drawn behind the map, or none for null. fixed: it stays
	 * put; otherwise it scrolls at half the camera speed, repeated sideways.
	 */
	public final void setBackground(String image, boolean fixed) {
		this.background = image == null ? null : ImageLoader.loadImage(image);
		this.fixedBackground = fixed;
	}

	/** Starts the game-over countdown (t extra frames) once; later calls do nothing. */
	public final void startGameOver(int t) {
		if (this.timer < 0) {
			// t = 10 gives 60 frames.
			this.timer = GAME_OVER_TIME + t;
		}
	}

	/** Moves every object, then hands the frame's events to the stage script. */
	public final void update() {
		// Objects may leave the list while they move.
		GameObject[] list = new GameObject[this.objects.size()];
		this.objects.copyInto(list);
		// Objects added during this pass are first updated in the next frame.
		for (int i = 0; i < list.length; i++) {
			list[i].update();
		}
		if (!this.events.isEmpty()) {
			Object[] queue = new Object[this.events.size()];
			this.events.copyInto(queue);
			// Cleared before the handlers run, so events they raise wait for the next frame.
			this.events.removeAllElements();
			ScriptRunner runner = Game.getInstance().getScriptRunner();
			for (int i = 0; i < queue.length; i++) {
				Object[] e = (Object[]) queue[i];
				runner.run(this.handler, new Long(((Integer) e[0]).intValue()), e[1], e[2]);
			}
		}
		// Counts down only while positive; at 0 it stays, so the switch to the title happens once.
		if (this.timer > 0 && --this.timer == 0) {
			Game.getInstance().switchTo(0);
		}
	}

	/** Background, terrain, objects, the player's HUD, then the children. */
	public void render(Graphics2 g) {
		if (this.background != null) {
			if (this.fixedBackground) {
				g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				int w = this.background.getWidth();
				// The camera is in 1/1024 pixel, and >> 11 gives pixels at half speed: camera
				// 204800 (200 px) gives offset 100.
				int x = -((Game.getInstance().getCanvas().getCameraX() >> 11) % w);
				// Copies are drawn side by side until x reaches 320.
				for (; x < 320; x += w) {
					g.drawImage(this.background, x, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (this.terrain != null) {
			this.terrain.draw(g);
		}
		GameObject[] list = new GameObject[this.objects.size()];
		this.objects.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			list[i].draw(g);
		}
		Player player = Game.getInstance().getPlayer();
		// The HUD and keys only apply while the player is in this world's list.
		if (this.objects.contains(player)) {
			player.drawHud(g);
		}
		super.render(g);
	}

	/** Keys go to the player, except in script mode. */
	public void handleKey(int key, int action) {
		Player player = Game.getInstance().getPlayer();
		if (this.mode != 2 && this.objects.contains(player)) {
			player.onEvent(key, action);
		}
	}

	/** Closing (0) and results (1) of the world's dialogs also go to the script. */
	public void onEvent(int type, Object source, Object data) {
		super.onEvent(type, source, data);
		// Runs after the screen's own handling; the script sees the event in the next update().
		sendEvent(type, source, data);
	}
}
