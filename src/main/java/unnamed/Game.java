package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The central singleton: it owns the canvas link, the script engine, the
 * current world, the persistent player, the screen stack, the app state
 * (title or playing), the tick and frame counters, the text table, the
 * story state, the music and the saved game.
 */
public final class Game implements Runnable {

	/** Time of one frame in milliseconds */
	private static final int FRAME_TIME = 60;

	/** Name of the record store that holds the saved game */
	private static final String SAVE_NAME = "save";

	private static Game instance;

	/** Texts by id, read from the resource text.txt */
	private static String[] texts;

	/** Game time in frames; it stands still while a pausing screen is up */
	private static int tick;

	/** Rendered frames */
	private static int frameCount;

	/**
	 * volatile: the draw thread reads it on every loop and stops once exitGame sets it null.
	 */
	private volatile GameCanvas canvas;

	private ScriptRunner scriptRunner;

	private World world;

	private Player player;

	/** The screens, bottom to top */
	private Vector screens = new Vector(4, 4);

	/** 0 = title menu, 1 = playing */
	private int state;

	private int storyState;

	private final MusicPlayer music = new MusicPlayer();

	private Game() {
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	/* ---------- life cycle ---------- */

	public final void attach(GameCanvas c) {
		this.canvas = c;
	}

	/**
	 * Creates the script engine, installs the game functions, runs the boot
	 * script and starts the thread that draws the frames.
	 */
	public final void start() {
		this.scriptRunner = new ScriptRunner();
		GameFunction.register(this.scriptRunner);
		// The boot script runs after register, so it can already call the game functions. The draw
		// thread starts only after it.
		this.scriptRunner.run(ScriptRunner.compile("boot.luac",
				this.scriptRunner.getGlobals()), null, null, null);
		new Thread(this).start();
	}

	/** Repaints the canvas at a steady frame rate. */
	public final void run() {
		GameCanvas c;
		while ((c = this.canvas) != null) {
			long start = System.currentTimeMillis();
			c.repaint();
			c.serviceRepaints();
			// The sleep fills the rest of the 60 ms frame, about 16 frames a second. An overrun
			// still sleeps 1 ms so other threads get time.
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Advances the counters and, while playing and not paused, the world. */
	public final void update() {
		// frameCount grows on every call; tick grows only on calls that step the world.
		frameCount++;
		if (this.state != 1 || this.world == null) {
			return;
		}
		// A pausing screen anywhere in the stack stops the world, not only one on top.
		for (int i = 0; i < this.screens.size(); i++) {
			if (((ActionListener) this.screens.elementAt(i)).isPausing()) {
				return;
			}
		}
		tick++;
		this.world.update();
	}

	/** Draws the world while playing, then every screen bottom to top. */
	public final void render(Graphics2 g) {
		if (this.state == 1 && this.world != null) {
			this.world.render(g);
		}
		// Screens are drawn from a copy, so a screen that pushes or removes screens while it
		// renders does not upset the loop.
		ActionListener[] list = new ActionListener[this.screens.size()];
		this.screens.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			list[i].render(g);
		}
	}

	/**
	 * All input: the top screen gets it; the world only when no screen is up
	 * or the top one neither is modal nor pauses. While playing with no
	 * screen, the left soft key opens the system menu and the right one the
	 * pause menu.
	 */
	public final void handleInput(int value, int type) {
		if (!this.screens.isEmpty()) {
			ActionListener top = (ActionListener) this.screens.lastElement();
			top.handleKey(value, type);
			// A top screen that is neither modal nor pausing lets the same key reach the world as
			// well.
			if (top.isModal() || top.isPausing()) {
				return;
			}
		} else if (this.state == 1 && type == 0 && value == 0) {
			MenuScreen menu = new MenuScreen(0);
			menu.load();
			pushScreen(menu);
			return;
		} else if (this.state == 1 && type == 0 && value == 1) {
			pushScreen(new OptionMenu(1));
			return;
		}
		if (this.state == 1 && this.world != null) {
			this.world.handleKey(value, type);
		}
	}

	/** Shows the pause menu while playing, so that the player can resume. */
	public final void pause() {
		if (this.state == 1 && this.screens.isEmpty()) {
			pushScreen(new OptionMenu(1));
		}
	}

	public final void exitGame(int code) {
		this.canvas.getMidlet().notifyDestroyed();
		this.canvas = null;
	}

	/* ---------- accessors ---------- */

	public static int getTick() {
		return tick;
	}

	public static int getFrameCount() {
		return frameCount;
	}

	public final GameCanvas getCanvas() {
		return this.canvas;
	}

	public final ScriptRunner getScriptRunner() {
		return this.scriptRunner;
	}

	public final World getWorld() {
		return this.world;
	}

	public final void setWorld(World w) {
		this.world = w;
	}

	/** Ends the hand-over to the world that has just been loaded. */
	public final void releaseWorld(World w) {
		this.world = w;
		// Runs once the new world is in place, so the previous one can be collected.
		System.gc();
	}

	/** The one persistent player. */
	public final Player getPlayer() {
		if (this.player == null) {
			this.player = new Player();
		}
		return this.player;
	}

	public final void setPlayer(Player p) {
		this.player = p;
	}

	public final MusicPlayer getMusic() {
		return this.music;
	}

	public final int getStoryState() {
		return this.storyState;
	}

	public final void setStoryState(int value) {
		this.storyState = value;
	}

	/* ---------- screens ---------- */

	public final void pushScreen(ActionListener s) {
		this.screens.addElement(s);
		// usesLayout is cleared before loadLayout, so pushing the same screen again does not load
		// its layout a second time.
		if (s instanceof BaseScreen && ((BaseScreen) s).usesLayout) {
			((BaseScreen) s).usesLayout = false;
			((BaseScreen) s).loadLayout();
		}
	}

	public final boolean hasScreen(ActionListener s) {
		return this.screens.contains(s);
	}

	/** Takes a screen off the stack; false if it was not there. */
	public final boolean removeScreen(ActionListener s) {
		return this.screens.removeElement(s);
	}

	/**
	 * Changes the app state: the stack is emptied; 0 shows the title menu
	 * (with a fresh player for a new game), 1 shows the world.
	 */
	public final void switchTo(int newState) {
		while (!this.screens.isEmpty()) {
			// Screens are released top first, each taken off the stack before its release runs.
			ActionListener s = (ActionListener) this.screens.lastElement();
			this.screens.removeElement(s);
			s.release();
		}
		this.state = newState;
		if (newState == 0) {
			this.world = null;
			// Back to the title: a fresh player and story state 0, so a later loadGame starts from
			// a new-game player.
			this.canvas.reset();
			getPlayer().resetForNewGame();
			this.storyState = 0;
			this.music.play("title.mid");
			pushScreen(new OptionMenu(0));
		}
	}

	/** Loads the stage (stage &lt;&lt; 16 | entry) behind a loading screen. */
	public final void startLoading(int packedStage) {
		pushScreen(new LoadingScreen(1, packedStage));
	}

	/** Shows help (mode 0) or about (mode 1). */
	public final void openInfo(int mode) {
		HelpScreen help = new HelpScreen(mode);
		help.loadContent();
		pushScreen(help);
	}

	/** Turns the music on or off. */
	public final void toggleMusic(int arg) {
		this.music.setOn(!this.music.isOn());
		pushScreen(new ConfirmDialog(20, 80, getText(this.music.isOn() ? 8 : 9),
				null, null, 5034997));
	}

	/* ---------- texts ---------- */

	public static String getText(int id) {
		if (texts == null) {
			Vector lines = new Vector(256, 16);
			try {
				InputStream in = Game.class.getResourceAsStream("/text.txt");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				in.close();
				String all = new String(bytes.toByteArray(), "UTF-8");
				int from = 0;
				// Line n of the file is text id n. The <= also takes the text after the last '\n',
				// so a file that ends in a newline yields a last empty text. A literal backslash-n
				// in a line becomes a line break.
				while (from <= all.length()) {
					int end = all.indexOf('\n', from);
					if (end < 0) {
						end = all.length();
					}
					lines.addElement(replace(all.substring(from, end), "\\n", "\n"));
					from = end + 1;
				}
			} catch (Exception e) {
				// On failure, texts keeps whatever was read, possibly nothing. It is never read
				// again, and unknown ids give "".
				e.printStackTrace();
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	private static String replace(String s, String from, String to) {
		StringBuffer b = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			b.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return b.append(s.substring(start)).toString();
	}

	/* ---------- saved game ---------- */

	public static boolean hasSavedGame() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no record stores.
		for (int i = 0; names != null && i < names.length; i++) {
			if (SAVE_NAME.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	/** Writes the player (with its stage) and the story state. */
	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			getPlayer().writeState(out);
			out.writeInt(this.storyState);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
			try {
				// The first record added to a new store gets id 1, the id that setRecord and
				// loadGame use.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved game into the player; false, with the player as the
	 * title left it, when the save cannot be read.
	 */
	public final boolean loadGame() {
		try {
			// false: a missing store throws instead of being created, and the catch then returns
			// false.
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
			byte[] data;
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Reset first, so reading starts from the new-game player.
			getPlayer().resetForNewGame();
			getPlayer().readState(in);
			this.storyState = in.readInt();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			getPlayer().resetForNewGame();
			return false;
		}
	}

	public final void clearSavedGame() {
		try {
			RecordStore.deleteRecordStore(SAVE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
