/*
 * GameFunction exposes a fixed set of game operations to the script runtime as callable objects
 * gathered in a global "game" table. register builds one instance per index, only once per class,
 * and stores each one under its script name. A script call then lands in invoke, which switches on
 * that instance's index. Each case reads positional arguments from ScriptArgs, acts on the Game
 * singleton and its World, Player or GameCanvas, and pushes any results back onto args, returning
 * how many it pushed. Coordinates cross the script boundary in whole units and are shifted by 10
 * bits (times 1024) to and from world units.
 */
package unnamed;

/**
 * Instances differ only in index, so one class serves as every script function and its behaviour
 * is chosen per call by the switch in invoke.
 */
public final class GameFunction implements ScriptFunction {

	// =========================================================================
	// Function indexes
	// =========================================================================

	public static final int CREATE_PLAYER = 0;
	/**
	 * These constants are the indexes into both names and instances, so each must be unique and
	 * below names.length; adding a function means a new constant, a name in the static block, a
	 * case in invoke and a larger names array.
	 */
	public static final int CREATE_ACTOR = 1;
	public static final int LOAD_MAP = 2;
	public static final int GET_DEVICE_INFO = 3;
	public static final int LOAD_TITLE = 4;
	public static final int LOAD_SOUND = 5;
	public static final int ENTER_GAME = 6;

	public static final int ADD_COMPONENT = 7;

	public static final int DIALOG = 8;

	public static final int LOCK_TRANSFER = 9;

	public static final int ADD_MAPS = 10;
	public static final int GET_PLAYER_INFO = 11;
	public static final int SET_STORY_STATE = 12;

	public static final int GET_STORY_STATE = 13;

	public static final int SAVE = 14;

	public static final int ADD_TIME_CHIPS = 15;
	public static final int ADD_ITEMS = 16;
	public static final int ADD_SKILLS = 17;

	public static final int GET_INFO = 18;

	public static final int HIDE = 19;

	public static final int SHOW = 20;

	public static final int MOVE_TO = 21;

	public static final int THREW = 22;
	public static final int ATTACK = 23;

	public static final int TURN = 24;
	public static final int ACTION = 25;

	public static final int SET_FOCUS = 26;

	public static final int MAP_LOCK = 27;

	public static final int SCENE_EFFECT = 28;
	public static final int SET_SCENE_BG = 29;
	public static final int SET_WIN_EFFECT = 30;

	public static final int REMOVE_COMPONENT = 31;

	public static final int TIP = 32;

	public static final int SET_SCRIPT_MODE = 33;

	// =========================================================================
	// Function dispatch
	// =========================================================================

	private static final String[] names    = new String[34];
	/**
	 * Stays null until the first register call; after that it is shared by every runner that
	 * registers.
	 */
	private static GameFunction[] instances = null;
	private int index;

	private GameFunction(int index) {
		this.index = index;
	}

	/**
	 * initInstances must run first because the loop reads instances[i]; each runner gets its own
	 * "game" map, but the function objects in it are shared.
	 */
	public static void register(ScriptRunner runner) {
		initInstances();
		DataNode game = new DataMap();
		runner.getGlobals().put("game", game);
		for (int i = 0; i < names.length; i++) {
			game.put(names[i], instances[i]);
		}
	}

	/**
	 * Synchronized with an early return, so concurrent or repeated registrations build the array
	 * only once.
	 */
	private static synchronized void initInstances() {
		if (instances != null) return;
		instances = new GameFunction[names.length];
		for (int i = 0; i < instances.length; i++) {
			instances[i] = new GameFunction(i);
		}
	}

	static {
		// Every index from 0 to 33 is assigned below, so register never stores a null name.
		names[CREATE_PLAYER]      = "createPlayer";
		names[CREATE_ACTOR]       = "createActor";
		names[LOAD_MAP]           = "loadMap";
		names[GET_DEVICE_INFO]    = "getDeviceInfo";
		names[LOAD_TITLE]         = "loadTitle";
		names[LOAD_SOUND]         = "loadSound";
		names[ENTER_GAME]         = "enterGame";
		names[ADD_COMPONENT]      = "addComponent";

		names[DIALOG]             = "dialog";
		names[LOCK_TRANSFER]      = "lockTransfer";
		names[ADD_MAPS]           = "addMaps";

		names[GET_PLAYER_INFO]    = "getPlayerInfo";
		names[SET_STORY_STATE]    = "setStoryState";
		names[GET_STORY_STATE]    = "getStoryState";
		names[SAVE]               = "save";
		names[ADD_TIME_CHIPS]     = "addTimeChips";
		names[ADD_ITEMS]          = "addItems";
		names[ADD_SKILLS]         = "addSkills";
		names[GET_INFO]           = "getInfo";

		names[SHOW]               = "show";
		names[HIDE]               = "hide";
		names[MOVE_TO]            = "moveTo";
		names[THREW]              = "threw";
		names[ATTACK]             = "attack";
		names[TURN]               = "turn";
		names[ACTION]             = "action";

		names[SET_FOCUS]          = "setFocus";
		names[MAP_LOCK]           = "mapLock";
		names[SET_SCENE_BG]       = "setSceneBg";

		names[SCENE_EFFECT]       = "sceneEffect";
		names[SET_WIN_EFFECT]     = "setWinEffect";
		names[REMOVE_COMPONENT]   = "removeComponent";
		names[TIP]                = "tip";
		names[SET_SCRIPT_MODE]    = "setScriptMode";
	}

	public final String toString() {
		// Instances from initInstances always have an index below names.length, so they print as,
		// for example, "game.createPlayer".
		return index < names.length ? "game." + names[index] : super.toString();
	}

	/**
	 * argc is the number of script arguments; the return value is how many results were pushed
	 * onto args, and cases that break instead return 0 at the end.
	 */
	public final int invoke(ScriptArgs args, int argc) {
		switch (index) {

			case CREATE_PLAYER: {
				// The options map may be null, in which case every default below is used.
				DataNode p = (DataNode) args.get(0);

				// defaults: position (0,0), facing=RIGHT, visible=true, level=0
				int x = 0, y = 0;
				int dir = 8; // RIGHT
				boolean visable = true;
				byte level = 0;
				DataNode prop = null;

				if (p != null) {
					if (p.get("x") != null) {
						x = (int) ValueConverter.toLong(p.get("x")).longValue();
					}
					if (p.get("y") != null) {
						y = (int) ValueConverter.toLong(p.get("y")).longValue();
					}
					if (p.get("level") != null) {
						level = (byte) ValueConverter.toLong(p.get("level")).longValue();
					}
					if (p.get("direction") != null) {
						String d = ValueConverter.toStr(p.get("direction"));
						// Only "left" in any letter case changes the facing; any other string
						// keeps 8.
						if (d.toLowerCase().equals("left")) dir = 4; // LEFT
					}
					if (p.get("visable") != null) {
						// The value must be a Boolean, otherwise the cast throws
						// ClassCastException.
						visable = ((Boolean) p.get("visable")).booleanValue();
					}

					prop = (DataNode) p.get("base_prop");
				}

				Game g = Game.getInstance();
				World w = g.getWorld();

				Player pla = g.getPlayer();
				// An existing player is reused, so calling this again updates that player instead
				// of creating a second one.
				if (pla == null) {
					pla = new Player();
				}

				// A level of 0, the default, leaves the player's current level untouched.
				if (level != 0) {
					pla.setLevel(level);
				}
				// Position is applied only while the player sits at the world origin, so a player
				// that was already placed keeps its spot; x=5, y=3 becomes 5120, 3072.
				if (pla.getWorldX() == 0 && pla.getWorldY() == 0) {
					pla.setPositionAndFlags(x << 10, y << 10, (byte) dir);

				}
				// Activation happens whether or not the player is visible; visable only controls
				// setPlayer and stop.
				pla.activate();

				if (visable) {
					// show
					g.setPlayer(pla);
					pla.stop();
				}

				if (prop != null) {
					pla.loadProps(prop, null);
				}

				// The contains check keeps a reused player from being added to the world twice.
				if (w != null && !w.getObjects().contains(pla)) {
					w.addObject(pla);
				}

				args.push(pla);
				return 1;
			}

			case CREATE_ACTOR: {
				// Unlike createPlayer, the options map is dereferenced directly, so it must not be
				// null.
				DataNode p = (DataNode) args.get(0);
				String aniFile = null;
				int cls = 0;
				int subclass = -1;
				int x = 0, y = 0;
				int dir = 8; // RIGHT
				int action = -1;
				boolean visable = true;
				int count = 1;
				String name = null;
				byte level = 1;

				// optional second argument: number of actors to create
				if (argc == 2) {
					// With a count of 0 or less the loop below never runs, and the pushed actor is
					// null.
					count = (int) ValueConverter.toLong(args.get(1)).longValue();
				}

				Game g = Game.getInstance();

				Object aniValue;
				if ((aniValue = p.get("anifile")) != null) {
					aniFile = ValueConverter.toStr(aniValue);
				}
				Object nameValue;
				if ((nameValue = p.get("name")) != null) {
					name = ValueConverter.toStr(nameValue);
				}
				Object classValue;
				if ((classValue = p.get("class")) != null) {
					cls = (int) ValueConverter.toLong(classValue).longValue();
				}
				Object subclassValue;
				if ((subclassValue = p.get("subclass")) != null) {
					subclass = (int) ValueConverter.toLong(subclassValue).longValue();
				}
				Object levelValue;
				if ((levelValue = p.get("level")) != null) {
					level = (byte) ValueConverter.toLong(levelValue).longValue();
				}
				Object xValue;
				if ((xValue = p.get("x")) != null) {
					// Unlike createPlayer, the shift into world units happens here; x=2 gives
					// 2048. y is read only when x is present.
					x = (int) (ValueConverter.toLong(xValue) << 10);
					y = (int) (ValueConverter.toLong(p.get("y")) << 10);
				}
				if (p.get("direction") != null) {
					String d = ValueConverter.toStr(p.get("direction"));
					if (d.toLowerCase().equals("left")) dir = 4; // LEFT
				}
				Object visableValue;
				if ((visableValue = p.get("visable")) != null) {
					visable = ((Boolean) visableValue).booleanValue();
				}
				Object actionValue;
				if ((actionValue = p.get("action")) != null) {
					action = (int) ValueConverter.toLong(actionValue).longValue();
				}

				DataNode prop = (DataNode) p.get("base_prop");
				DataNode drop = (DataNode) p.get("drop_item");
				World w = g.getWorld();

				GameObject actor = null;
				// Each pass builds a separate Monster with the same settings, but only the last
				// one is pushed to the script.
				for (int i = 0; i < count; i++) {
					actor = new Monster(cls, subclass);
					actor.setLevel(level);
					Animation ani;
					// The animation is loaded once per actor, inside the loop.
					if ((ani = Animation.load(aniFile)) != null) {
						actor.setSprite(ani);
					}
					if (name != null) {
						actor.setLabel(name);
					}
					// A position of (0,0) counts as "not given", so an actor asked to spawn at the
					// origin keeps its default position and gets no home.
					if (x != 0 || y != 0) {
						actor.setPositionAndFlags(x, y, (byte) dir);
						((Monster) actor).setHome(x, y);
					}
					if (visable) {
						actor.activate();
						actor.stop();
					}
					// The value -1 means the "action" key was absent.
					if (action != -1) {
						actor.setSpriteId(action);
					}
					if (prop != null) {
						// Only actors pass drop data to loadProps; the player passes null.
						actor.loadProps(prop, drop);
					}
					if (w != null) {
						w.addObject(actor);
					}
				}

				args.push(actor);
				return 1;
			}

			case LOAD_MAP: {
				// Five positional arguments are expected, and the world must already exist because
				// it is dereferenced without a check.
				World w = Game.getInstance().getWorld();
				String map = ValueConverter.toStr(args.get(0));
				boolean looping = ((Boolean)args.get(1)).booleanValue();
				int margin = (int)ValueConverter.toLong(args.get(2)).longValue();
				boolean wrapping = ((Boolean)args.get(3)).booleanValue();
				DataNode data = (DataNode)args.get(4);
				
				byte[] collision = null;
				if(data != null){
					collision = new byte[data.size()];
					// Script lists are 1-based, so entry i goes to collision[i-1]; a list of 3
					// fills indexes 0 to 2.
					for(int i = 1; i <= data.size(); i++){
						collision[i - 1] = (byte)ValueConverter.toLong(data.get(i)).longValue();
					}
				}
				Terrain t = w.createTerrain(map ,looping ,margin ,wrapping ,collision);
				// The terrain is created through the world and then handed to the canvas for
				// drawing, and it is also returned to the script.
				Game.getInstance().getCanvas().setMap(t);
				args.push(t);
				return 1;
			}

			case GET_DEVICE_INFO: {
				// getDeviceInfo() returns a fixed screen size
				args.push(new Long(320));
				// Two results are pushed, 320 first and then 240, the same size used by the
				// full-screen effects in buildEffect.
				args.push(new Long(240));
				return 2;
			}

			case LOAD_TITLE: {
				// window, frames, frame source, effect, optional caption
				int argsCount = argc;

				// The splash screen is fully configured before it is pushed, and a caption is
				// added only when exactly five arguments are given.
				SplashScreen ss = new SplashScreen();
				// set window

				ss.setWindow(buildWindow((DataNode) args.get(0)));

				ss.loadFrames((DataNode) args.get(1));

				ss.setFrameSource((DataNode) args.get(2));
				// set title effect
				ss.setEffect(buildEffect((DataNode) args.get(3)));

				if (argsCount == 5) {
					DataNode cap = (DataNode) args.get(4);
					// The caption keys x, y, color, name and align are read without null checks;
					// only bg_color is optional and defaults to 0.
					int cx = (int) ValueConverter.toLong(cap.get("x")).longValue();
					int cy = (int) ValueConverter.toLong(cap.get("y")).longValue();
					int color = (int) ValueConverter.toLong(cap.get("color")).longValue();
					String name = ValueConverter.toStr(cap.get("name"));
					int align = (int) ValueConverter.toLong(cap.get("align")).longValue();

					int bgColor = 0;
					Object bgColorValue = cap.get("bg_color");
					if (bgColorValue != null) {
						bgColor = (int) ValueConverter.toLong(bgColorValue).longValue();
					}

					ss.setCaption(name, cx, cy, color, bgColor, align);
				}

				// Nothing is returned to the script; the screen goes onto the game's screen stack.
				Game.getInstance().pushScreen(ss);
				break;
			}

			case LOAD_SOUND: {
				String name = ValueConverter.toStr(args.get(0));

				MusicPlayer mp = Game.getInstance().getMusic();
				// Without a music player, the call does nothing.
				if (mp != null) {
					mp.play(name);
				}
				break;
			}

			case ENTER_GAME: {
				int stage = (int) ValueConverter.toLong(args.get(0)).longValue();
				// A negative stage is ignored.
				if (stage >= 0) {
					Game.getInstance().startLoading(stage);
				}
				break;
			}

			case ADD_COMPONENT: {
				// with one argument the component is added to the current world
				int argsCount = argc;
				ActionListener parent;
				DataNode data;
				if (argsCount == 1) {
					parent = Game.getInstance().getWorld();
					data = (DataNode) args.get(0);
				} else {
					parent = (ActionListener) args.get(0);
					data = (DataNode) args.get(1);
				}
				// When the parent or data is missing, the case breaks and returns 0, so the script
				// gets no result.
				if (parent == null || data == null) {
					break;
				}
				// Build a window component
				ActionListener component = buildWindow(data);
				if (component != null) {
					parent.addChild(component);
				}
				// The component is returned so the script can later pass it to removeComponent or
				// use it as a parent in a two-argument call.
				args.push(component);
				return 1;
			}

			case DIALOG: {
				// Uses the same one-or-two-argument parent rule as addComponent, but the dialog is
				// pushed as a screen instead of added as a child.
				int argsCount = argc;
				ActionListener parent;
				DataNode data;
				if (argsCount == 1) {
					parent = Game.getInstance().getWorld();
					data = (DataNode) args.get(0);
				} else {
					parent = (ActionListener) args.get(0);
					data = (DataNode) args.get(1);
				}
				if (parent == null || data == null) {
					break;
				}
				parent.pushScreen(new DialogCommand(data));
				break;
			}

			case LOCK_TRANSFER: {
				boolean lock = ((Boolean) args.get(0)).booleanValue();
				World w = Game.getInstance().getWorld();
				if (w != null) {
					w.setTransferLock(lock);
				}
				break;
			}

			case ADD_MAPS: {
				// Returns 0, so only the side effects on the player are visible to the script.
				return addMapList(args);
			}

			case GET_PLAYER_INFO: {
				// A player must already exist, because it is dereferenced without a check.
				Player p = Game.getInstance().getPlayer();
				DataNode root = new DataMap();
				root.put("hp", new Long(p.getHp()));
				root.put("maxHp", new Long(p.getMaxHp()));
				root.put("mp", new Long(p.getMp()));
				root.put("maxMp", new Long(p.getMaxMp()));
				// Shifting right by 10 turns world units back into whole units and drops the
				// fraction; 5500 gives 5.
				root.put("x", new Long(p.getWorldX() >> 10));
				root.put("y", new Long(p.getWorldY() >> 10));
				args.push(root);
				return 1;
			}

			case SET_STORY_STATE: {
				int value = (int) ValueConverter.toLong(args.get(0)).longValue();
				Game g = Game.getInstance();
				g.setStoryState(value);
				break;
			}

			case GET_STORY_STATE: {
				int ss = Game.getInstance().getStoryState();
				args.push(new Long(ss));
				return 1;
			}

			case SAVE: {
				Game.getInstance().save();
				break;
			}

			case ADD_TIME_CHIPS: {
				return addTimeChipFlags(args);
			}

			case ADD_ITEMS: {
				return addItemList(args);
			}

			case ADD_SKILLS: {
				return addSkillList(args);
			}

			case GET_INFO: {
				// The argument must be a Monster, and only its position is reported.
				Monster m = (Monster) args.get(0);
				DataNode info = new DataMap();
				info.put("x", new Long(m.getWorldX() >> 10));
				info.put("y", new Long(m.getWorldY() >> 10));
				args.push(info);
				return 1;
			}

			case HIDE: {
				int argsCount = argc;
				GameObject obj = (GameObject) args.get(0);
				boolean removed = false;
				// Removal happens only when the second argument is true; the object is reset
				// before it leaves the world's object list.
				if (argsCount == 2) {
					removed = ((Boolean) args.get(1)).booleanValue();
				}
				if (removed) {
					obj.reset();
					World w = Game.getInstance().getWorld();
					if (w != null) {
						w.getObjects().removeElement(obj);
					}
				} else {
					obj.activate();
				}
				break;
			}

			case SHOW: {
				int argsCount = argc;
				GameObject obj = (GameObject) args.get(0);
				// The sprite id is saved before activate and teleport and restored afterwards, so
				// the current animation survives the show.
				int op = obj.getSpriteId();
				obj.activate();
				if (argsCount >= 3) {
					int tx = (int) (ValueConverter.toLong(args.get(1)).longValue() << 10);
					int ty = (int) (ValueConverter.toLong(args.get(2)).longValue() << 10);

					obj.teleport(tx, ty);
				} else {
					// With fewer than three arguments, the object teleports in place at its
					// current world position.
					obj.teleport(obj.getWorldX(), obj.getWorldY());
				}
				obj.setSpriteId(op);
				break;
			}

			case MOVE_TO: {
				GameObject obj = (GameObject) args.get(0);
				int x = (int) (ValueConverter.toLong(args.get(1)) << 10);
				// Solid objects keep their current y and never read the third argument;
				// moveTo(obj, 4, 7) on a solid object targets (4096, current y).
				int y = obj.getWorldY();
				if (!obj.isSolid()) {
					y = (int) (ValueConverter.toLong(args.get(2)) << 10);
				}

				obj.setTarget(x, y);
				break;
			}

			case THREW: {
				int argsCount = argc;
				GameObject obj = (GameObject) args.get(0);

				// The default velocity is 13 and 32 units, that is 13312 and 32768 world units.
				int speedX = 13 << 10;
				int speedY = 32 << 10;
				if (argsCount >= 3) {
					speedX = (int) ((ValueConverter.toLong(args.get(1)) << 10));
					speedY = (int) ((ValueConverter.toLong(args.get(2)) << 10));
				}

				obj.setVelocity(speedX, speedY, 3);
				break;
			}

			case ATTACK: {
				int argsCount = argc;
				GameObject obj = (GameObject) args.get(0);

				// Without a second argument, team 0 is set, which replaces whatever team the
				// object had before.
				byte teamId = 0;
				if (argsCount >= 2) {
					teamId = (byte) ValueConverter.toLong(args.get(1)).longValue();
				}
				obj.setTeam(teamId);
				obj.attack();

				break;
			}

			case TURN: {
				GameObject obj = (GameObject) args.get(0);
				// The raw flag byte is passed straight through; createPlayer and createActor use 8
				// for right and 4 for left.
				byte f = (byte)(ValueConverter.toLong(args.get(1)).longValue());
				obj.setFlags(f);
				break;
			}

			case ACTION: {
				GameObject obj = (GameObject) args.get(0);
				int op = (int) ValueConverter.toLong(args.get(1)).longValue();
				obj.setSpriteId(op);
				// Called after the sprite id is set, so the frame event refers to the new action.
				obj.awaitFrameEvent(true);
				break;
			}

			case SET_FOCUS: {
				GameObject obj = (GameObject) args.get(0);
				GameCanvas gc = Game.getInstance().getCanvas();
				gc.setFocus(obj);
				break;
			}

			case MAP_LOCK: {
				boolean lock = ((Boolean) args.get(0)).booleanValue();
				GameCanvas g = Game.getInstance().getCanvas();
				if (lock) {
					g.lockScroll();
				} else {
					g.unlockScroll();
				}
				break;
			}

			case SET_SCENE_BG: {
				World w = Game.getInstance().getWorld();
				if (w != null) {
					// A null first argument clears the background and skips the second argument;
					// otherwise the second argument must be a Boolean.
					if (args.get(0) == null) {
						w.setBackground(null, true);
					} else {
						w.setBackground(ValueConverter.toStr(args.get(0)), ((Boolean) args.get(1)).booleanValue());
					}
				}
				break;
			}

			case SET_WIN_EFFECT: {
				ActionListener parent = (ActionListener) args.get(0);
				byte type = (byte) ValueConverter.toLong(args.get(1)).longValue();
				// Only types 0 to 19 are accepted. The value is truncated to a byte first, so 300
				// becomes 44 and passes.
				if (type < 0 || type > 19) {
					break;
				}
				ScreenTransition st = new ScreenTransition(type);
				parent.pushScreen(st);
				break;
			}

			case SCENE_EFFECT: {
				int argsCount = argc;
				ActionListener parent;
				DataNode data;
				if (argsCount == 1) {
					parent = Game.getInstance().getWorld();
					data = (DataNode) args.get(0);
				} else {
					parent = (ActionListener) args.get(0);
					data = (DataNode) args.get(1);
				}
				if (parent == null || data == null) {
					break;
				}
				// buildEffect returns null for unknown effect ids; nothing is added then, but null
				// is still pushed and 1 is returned.
				ActionListener effect = buildEffect(data);
				if (effect != null) {
					parent.addChild(effect);
				}
				args.push(effect);
				return 1;
			}

			case REMOVE_COMPONENT: {
				int argsCount = argc;
				ActionListener parent;
				if (argsCount == 1) {
					parent = Game.getInstance().getWorld();
				} else {
					parent = (ActionListener) args.get(0);
				}
				if (parent != null) {
					// The component is the first argument in the one-argument form and the second
					// in the two-argument form, matching the parent choice above.
					parent.removeChild((ActionListener) args.get(argsCount == 1 ? 0 : 1));
				}
				break;
			}

			case TIP: {
				int argsCount = argc;
				ActionListener parent;
				DataNode data;
				if (argsCount == 1) {
					parent = Game.getInstance().getWorld();
					data = (DataNode) args.get(0);
				} else {
					parent = (ActionListener) args.get(0);
					data = (DataNode) args.get(1);
				}
				if (parent == null || data == null) {
					break;
				}
				// The keys x, y, tip, ok, cancel and color are all read unconditionally.
				int scrX = (int) ValueConverter.toLong(data.get("x")).longValue();
				int scrY = (int) ValueConverter.toLong(data.get("y")).longValue();
				String msg = ValueConverter.toStr(data.get("tip"));

				String ok = ValueConverter.toStr(data.get("ok"));
				String cancel = ValueConverter.toStr(data.get("cancel"));
				int color = (int) ValueConverter.toLong(data.get("color")).longValue();
				parent.pushScreen(new ConfirmDialog(scrX, scrY, msg, ok, cancel, color));
				break;
			}
			case SET_SCRIPT_MODE: {
				boolean runtime = ((Boolean) args.get(0)).booleanValue();
				World w = Game.getInstance().getWorld();
				if (w != null) {
					// true selects mode 2 and false selects mode 0.
					w.setMode(runtime ? (byte) 2 : (byte) 0);
				}
				break;

			}
		}

		// Reached by every case that breaks, so those calls give the script no results.
		return 0;
	}

	/**
	 * Build a Window action-listener component from a property map.
	 */
	private static ActionListener buildWindow(DataNode p) {
		// A null map yields no window. Otherwise x, y, width, height and win_type are required,
		// align and id default to 0, and win is passed through unconverted.
		if (p == null) {
			return null;
		}

		int id = 0;
		int align = 0;
		int x = (int)ValueConverter.toLong(p.get("x")).longValue();
		int y = (int)ValueConverter.toLong(p.get("y")).longValue();
		int width = (int)ValueConverter.toLong(p.get("width")).longValue();
		int height = (int)ValueConverter.toLong(p.get("height")).longValue();
		int type = (int)ValueConverter.toLong(p.get("win_type")).longValue();
		Object ao = p.get("align");
		if(ao != null){
			align = (int)ValueConverter.toLong(ao).longValue();
		}
		Object win = p.get("win");
		Object idO = p.get("id");
		if(idO != null){
			id = (int)ValueConverter.toLong(idO).longValue();
		}

		Window window = new Window(x, y, width, height, type, win, id, align);

		return window;
	}

	private static int addMapList(ScriptArgs args){

		// A null list or a missing player returns early with no effect.
		DataNode mapIds = (DataNode)args.get(0);
		Player player = Game.getInstance().getPlayer();
		if(mapIds == null || player == null){
			return 0;
		}

		Game game = Game.getInstance();
		// The global "gameMapGroup" script function is run to build a table whose element 1 is the
		// list of map entries.
		MenuNode gameMapGroupGenerator = (MenuNode)game.getScriptRunner().getGlobals().get("gameMapGroup");
		DataNode root = (DataNode)game.getScriptRunner().run(gameMapGroupGenerator, null, null, null);
		DataNode maps = (DataNode)root.get(1);

		StringBuffer sb = new StringBuffer();
		sb.append(Game.getText(200));
		int size = mapIds.size();
		for(int i = 1; i <= size; i++){
			// The ids are 0-based while the list is 1-based, so map id 0 is read from index 1.
			byte mapId = (byte)ValueConverter.toLong(mapIds.get(i)).longValue();
			// The map is opened even when its entry has no name to show.
			player.openMap(mapId);
			DataNode mapRoot = (DataNode)maps.get(mapId + 1);
			DataNode temp;
			if((temp = (DataNode)mapRoot.get("name")) != null){
				sb.append(ValueConverter.toStr(temp.get(1)));
				if(i < size){
					// A separator is added only after a named map that is not the last one in the
					// list.
					sb.append("，");
				}
			}
		}

		player.setBubbleText(sb.toString());

		return 0;
	}

	private static int addTimeChipFlags(ScriptArgs args){

		// A null list or a missing player returns early with no effect.
		DataNode ids = (DataNode)args.get(0);
		Player player = Game.getInstance().getPlayer();
		if(ids == null || player == null){
			return 0;
		}

		int size = ids.size();
		StringBuffer sb = new StringBuffer();
		sb.append(Game.getText(201));
		for(int i = 1; i <= size; i++){
			// The chip mask is re-read on each pass, so bits set earlier in the loop are kept.
			byte chips = player.getTimeChips();
			byte id = (byte)ValueConverter.toLong(ids.get(i)).longValue();
			// Id n sets bit n-1: id 1 adds 1, and id 3 adds 4.
			chips |= (1 << (id - 1));
			player.setTimeChips(chips);
			// Text 203+id names the chip, and the message is framed by texts 201 and 202.
			sb.append(Game.getText(203 + id));
			if(i < size){
				sb.append("，");
			}
		}

		sb.append(Game.getText(202));
		player.setBubbleText(sb.toString());
		return 0;
	}

	private static int addItemList(ScriptArgs args){

		// A null list or a missing player returns early with no effect.
		DataNode itemIds = (DataNode)args.get(0);
		Player player = Game.getInstance().getPlayer();
		if(itemIds == null || player == null){
			return 0;
		}

		int size = itemIds.size();
		Item item = null;
		StringBuffer sb = new StringBuffer();
		sb.append(Game.getText(199));
		for(int i = 1; i <= size; i++){
			int id = (int)ValueConverter.toLong(itemIds.get(i)).longValue();
			item = Item.fromId(id);
			// Each id adds exactly one item, and a repeated id adds it again.
			player.addItem(item, 1);
			sb.append(item.getName());
			if(i < size){
				sb.append("，");
			}
		}

		player.setBubbleText(sb.toString());
		return 0;
	}

	private static int addSkillList(ScriptArgs args){
		// A null list or a missing player returns early with no effect.
		DataNode skillIds = (DataNode)args.get(0);
		Player player = Game.getInstance().getPlayer();
		if(skillIds == null || player == null){
			return 0;
		}

		int size = skillIds.size();
		int id = 0;
		for(int i = 1; i <= size; i++){
			id = (int)ValueConverter.toLong(skillIds.get(i)).longValue();
			// Only ids up to 2 attach a Tower; larger ids are skipped silently, and no bubble text
			// is set.
			if(id <= 2){
				player.addAttachment(new Tower(id));
			}
		}

		return 0;
	}

	private static ActionListener buildEffect(DataNode data){// keys: effect, wind, color, frequence, animation, count, up, actions
		if(data == null){
			return null;
		}

		// The effect key is required. Ids 0 to 4 each build a different effect, and any other id
		// returns null.
		int effectId = (int)ValueConverter.toLong(data.get("effect")).longValue();
		ActionListener effect = null;
		switch(effectId){
		case 0:
			effect = new ParticleField(320, 240);
			Object wind;
			if((wind = data.get("wind")) != null){
				((ParticleField)effect).setWind((int)ValueConverter.toLong(wind).longValue());
			}
			Object color;
			if((color = data.get("color")) != null){
				((ParticleField)effect).setColor((int)ValueConverter.toLong(color).longValue());
			}

			Object frequence;
			if((frequence = data.get("frequence")) != null){
				((ParticleField)effect).setSpawnCount((int)ValueConverter.toLong(frequence).longValue());
			}
			break;

		case 4:
			String animation = ValueConverter.toStr(data.get("animation"));
			int count = (int)ValueConverter.toLong(data.get("count")).longValue();
			boolean up = ((Boolean)data.get("up")).booleanValue();
			DataNode actions = (DataNode)data.get("actions");
			// Every key in this branch is read without a null check, and the 1-based actions list
			// fills anims from index 0.
			byte[] anims = new byte[actions.size()];
			for(int i = 1; i <= actions.size(); i++){
				anims[i - 1] = (byte)ValueConverter.toLong(actions.get(i)).longValue();
			}
			effect = new SnowEffect(animation, count ,anims ,up);
			break;
		case 1:
			// The Flicker, Shimmer and Pulse branches share the same pattern: a 320x240 area with
			// optional color and frequence keys.
			effect = new Flicker(320 ,240);
			Object flickerColor;
			if((flickerColor = data.get("color")) != null){
				((Flicker)effect).setColor((int)ValueConverter.toLong(flickerColor).longValue());
			}

			Object flickerFrequency;
			if((flickerFrequency = data.get("frequence")) != null){
				((Flicker)effect).setFrequency((int)ValueConverter.toLong(flickerFrequency).longValue());
			}
			break;
		case 2:
			effect = new Shimmer(320, 240);
			Object shimmerColor;
			if((shimmerColor = data.get("color")) != null){
				((Shimmer)effect).setColor((int)ValueConverter.toLong(shimmerColor).longValue());
			}

			Object shimmerFrequency;
			if((shimmerFrequency = data.get("frequence")) != null){
				((Shimmer)effect).setFrequency((int)ValueConverter.toLong(shimmerFrequency).longValue());
			}
			break;
		case 3:
			effect = new Pulse(320, 240);
			Object pulseColor;
			if((pulseColor = data.get("color")) != null){
				((Pulse)effect).setColor((int)ValueConverter.toLong(pulseColor).longValue());
			}

			Object pulseFrequency;
			if((pulseFrequency = data.get("frequence")) != null){
				((Pulse)effect).setFrequency((int)ValueConverter.toLong(pulseFrequency).longValue());
			}
			break;
		default:
			break;
		}
		return effect;
	}
}
