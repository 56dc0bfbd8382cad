/*
 * Implements one game-object type whose behaviour is chosen by the kind and mode bytes set in the
 * constructor: kind 1 holds several enemy AIs, kind 2 projectiles, kind 3 dialog NPCs, kind 4
 * effects and kind 5 summoned effects. loadProps fills stats, attack geometry and drop or
 * destination lists from DataNode tables, scaling most stats by level. Each frame, updateAi runs a
 * state machine for that kind and mode over the inherited state byte. It changes state through
 * setAnimation, which swaps sprites and reports the change to the World when one exists. interact
 * applies incoming damage and picks a reaction, dropItem runs when a kind 1 death animation
 * finishes, and runDialog advances an NPC conversation one step per call using dialogState.
 */
package unnamed;

import java.util.Vector;

/** Monster game object */
public final class Monster extends GameObject
{
	/** Droppable item ids */
	private short			itemIds[];
	/** Start dialog */
	private DataNode		startDialog;
	/** End dialog */
	private DataNode		endDialog;
	/** Current dialog step */
	private byte			dialogState		= 0;
	/** Item drop chance */
	private byte			dropChance		= 0;
	/** Attack hit box */
	private int				hitBox[];
	/** Attack range */
	private int				attackRange;
	/** Attack frequency */
	private byte			frequency;
	/** Home position */
	private int				homeX, homeY;
	/** Walk animation */
	private byte			walkAnim		= 1;
	/** Idle animation */
	protected byte			idleAnim		= 0;
	/** Hold animation */
	private byte			holdAnim		= 2;
	/** Reaction animations */
	private byte			hitAnims[]		= { 4, 5, 6, 7, 8 };
	/** Attack animations, one per chosen action */
	private byte			attackAnims[]		= { 9, 10, 11, 12, 13 };
	/** Dead animation */
	private byte			deadAnim		= 3;
	/** Stun animation */
	private byte			stunAnim		= 14;
	/** Summoning skill */
	private Tower			summoner;
	/** Teleport destination data */
	private short			destination[];
	/** Walk range */
	private int				walkRange		= -1;

	/**
	 * Constructor
	 * 
	 * @param kindCode
	 *            sprite type
	 * @param modeCode
	 *            sprite identifier
	 */
	public Monster(int kindCode, int modeCode)
	{
		// kind and mode are stored as bytes, so codes outside -128..127 would wrap.
		super();
		kind = (byte) kindCode;
		mode = (byte) modeCode;
		startDialog = null;
		endDialog = null;
		// Default values
		hp = 1;
		maxHp = 1;
		switch (kindCode)
		{
		// Monsters
		case 1:
			// Kind 1 modes 0, 5 and 8 need no setup, and mode 2 gets a Tower under id 10 that
			// updateAi later fetches with getAttachment(10) for its skill. Any other mode returns
			// at once, which skips the solid = false below.
			switch (mode)
			{
			case 0:
			case 5:
			case 8:
				break;
			case 2:
				addAttachment(new Tower(10));
				break;
			default:
				return;
			}
			solid = false;
			break;
		// Projectiles
		case 2:
			// Projectile mode 1 starts with hurt mode 1. Both speed components are boosted by 20 *
			// 1024 = 20480, which is 20 units in the 1024-scaled coordinates used throughout.
			if (mode == 1)
				collided = 1;
			solid = false;
			boostSpeed(20 * 1024, 20 * 1024);
			return;
		// Summoned effects
		case 5:
			// Summoned effects never block movement, and the early return skips the shared break
			// path.
			solid = false;
			return;
		default:
			break;
		}
	}

	public final void loadProps(DataNode data, DataNode drop)
	{
		// Kinds 1 and 6 read stats from data and drop lists from drop, kind 3 reads dialogs and
		// mode data from data, and other kinds ignore both tables. Stat formulas use level, so
		// level must already be set when this runs.
		switch (kind)
		{
		// Monsters
		case 1:
		case 6:
			if (data != null)
			{
				// Read experience data
				Object node = data.get("exprience");
				if (node != null)
				{
					// DataNode lists are read from index 1. Experience is initExp + level *
					// stepExp, so init 50, step 10 at level 3 gives 80.
					DataNode temp = (DataNode) node;
					// Level formula
					int initExp = (int) ValueConverter.toNumber(temp.get(1)).longValue();
					int stepExp = (int) ValueConverter.toNumber(temp.get(2)).longValue();
					experience = initExp + level * stepExp;
				}
				// Read base attributes
				node = data.get("base");
				if (node != null)
				{
					DataNode temp = (DataNode) node;
					DataNode entry;
					// HP formula
					node = temp.get("hp");
					if (node != null)
					{
						entry = (DataNode) node;
						int initHp = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepHp = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						// hp is set together with maxHp, so the monster starts at full health. The
						// short cast truncates results above 32767.
						maxHp = hp = (short) (initHp + level * stepHp);
					}
					// MP formula
					node = temp.get("mp");
					if (node != null)
					{
						entry = (DataNode) node;
						int initMp = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepMp = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						maxMp = mp = (short) (initMp + level * stepMp);
					}
					// Physical damage
					node = temp.get("phydmg");
					if (node != null)
					{
						entry = (DataNode) node;
						int initPhyDmg = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepPhyDmg = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						physicalAttack = (short) (initPhyDmg + level * stepPhyDmg);
					}
					// Physical defense
					node = temp.get("phydef");
					if (node != null)
					{
						entry = (DataNode) node;
						int initPhyDef = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepPhyDef = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						physicalDefense = (short) (initPhyDef + level * stepPhyDef);
					}
					// Criticle rate
					node = temp.get("phycrit");
					if (node != null)
					{
						entry = (DataNode) node;
						int initPhyCrit = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepPhyCrit = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						physicalCrit = (short) (initPhyCrit + level * stepPhyCrit);
					}
					// Evasion rate
					node = temp.get("phyten");
					if (node != null)
					{
						entry = (DataNode) node;
						int initPhyTen = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepPhyTen = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						physicalToughness = (short) (initPhyTen + level * stepPhyTen);
					}
					// Magic damage
					node = temp.get("magicdmg");
					if (node != null)
					{
						entry = (DataNode) node;
						int initMagicDmg = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepMagicDmg = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						magicAttack = (short) (initMagicDmg + level * stepMagicDmg);
					}
					// Magic defense
					node = temp.get("magicdef");
					if (node != null)
					{
						entry = (DataNode) node;
						int initMagicDef = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepMagicDef = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						magicDefense = (short) (initMagicDef + level * stepMagicDef);
					}
					// Magic Criticle rate
					node = temp.get("magiccrit");
					if (node != null)
					{
						entry = (DataNode) node;
						int initMagicCrit = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepMagicCrit = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						magicCrit = (short) (initMagicCrit + level * stepMagicCrit);
					}
					// Magic Evasion rate
					node = temp.get("magicten");
					if (node != null)
					{
						entry = (DataNode) node;
						int initMagicTen = (int) ValueConverter.toNumber(entry.get(1)).longValue();
						int stepMagicTen = (int) ValueConverter.toNumber(entry.get(2)).longValue();
						magicToughness = (short) (initMagicTen + level * stepMagicTen);
					}
				}
				// Talents
				node = data.get("talent");
				if (node != null)
				{
					DataNode temp = (DataNode) node;
					// Five talent values are ORed in at shifts 0, 8, 16, 24 and 32. They are not
					// masked, so each stays in its own byte only when it is below 256. The long
					// cast before the last shift keeps a shift of 32 from wrapping back to bit 0.
					colorBits = (int) ValueConverter.toNumber(temp.get(1)).longValue();
					colorBits |= (long) ((int) ValueConverter.toNumber(temp.get(2)).longValue()) << 8;
					colorBits |= (long) ((int) ValueConverter.toNumber(temp.get(3)).longValue()) << 16;
					colorBits |= (long) ((int) ValueConverter.toNumber(temp.get(4)).longValue()) << 24;
					colorBits |= (long) ((int) ValueConverter.toNumber(temp.get(5)).longValue()) << 32;
				}
				// Attack
				node = data.get("attack");
				if (node != null)
				{
					DataNode temp = (DataNode) node;
					// Attack range
					node = temp.get("attackrange");
					if (node != null)
					{
						// Ranges are given in whole units and shifted left by 10 to match world
						// coordinates, so 40 becomes 40960.
						attackRange = (int) ValueConverter.toNumber(node).longValue();
						attackRange <<= 10;
					}
					// Walk range
					node = temp.get("walkrange");
					if (node != null)
					{
						// When the entry is absent, walkRange keeps its default of -1, which the
						// walker AI treats as no limit. A value of 0 makes walkers stay at home.
						walkRange = (int) ValueConverter.toNumber(node).longValue();
						walkRange <<= 10;
					}
					// Attack usage frequency
					node = temp.get("freq");
					if (node != null)
						frequency = (byte) ValueConverter.toNumber(node).longValue();
					// Hurt mode
					node = temp.get("hurtmode");
					if (node != null)
						collided = (byte) ValueConverter.toNumber(node).longValue();
					// Attack box
					node = temp.get("visual");
					if (node != null)
					{
						DataNode visual = (DataNode) node;
						// hitBox is allocated once with four slots and filled in list order.
						// getGuardRect reads them as left, top, right and bottom offsets, so the
						// visual list must have at most four entries.
						if (hitBox == null)
							hitBox = new int[4];
						for (int i = 1; i <= visual.size(); i++)
							hitBox[i - 1] = (int) ValueConverter.toNumber(visual.get(i)).longValue();
					}
				}
				// Velocity
				node = data.get("v");
				if (node != null)
				{
					DataNode temp = (DataNode) node;
					// Maximum speeds are shifted into the same 1024-scaled units as positions.
					maxSpeedX = (int) ValueConverter.toNumber(temp.get(1)).longValue();
					maxSpeedX <<= 10;
					maxSpeedY = (int) ValueConverter.toNumber(temp.get(2)).longValue();
					maxSpeedY <<= 10;
				}
			}
			// Item drops
			if (drop != null)
			{
				// Read drop chance
				Object node = drop.get("drop_prob");
				// drop_prob is a percentage that dropItem compares with MathUtil.randomInt(100).
				if (node != null)
					dropChance = (byte) ValueConverter.toNumber(node).longValue();
				// Read drop list
				DataNode temp = (DataNode) drop.get("data");
				// An empty or missing list leaves itemIds as it was, and dropItem does nothing
				// while it is null or empty.
				if (temp == null || temp.size() == 0)
					break;
				itemIds = new short[temp.size()];
				for (int i = 1; i <= temp.size(); i++)
				{
					itemIds[i - 1] = (short) ValueConverter.toNumber(temp.get(i)).longValue();
				}
			}
			break;
		// NPCs
		case 3:
			// NPC tables carry optional start and end dialogs that runDialog shows before and
			// after the mode-specific step.
			Object node = data.get("start_dlg");
			if (node != null)
				startDialog = (DataNode) node;
			node = data.get("end_dlg");
			if (node != null)
				endDialog = (DataNode) node;
			// Read mode data
			DataNode temp = (DataNode) data.get("data");
			if (temp == null || temp.size() == 0)
				break;
			// Mode 0 keeps an item id list. Mode 3 keeps a teleport record, and runDialog reads
			// five of its entries: 0 and 1 as a position, 2 and 3 as a level id, 4 as facing
			// flags.
			switch (mode)
			{
			case 0:
				itemIds = new short[temp.size()];
				for (int i = 1; i <= temp.size(); i++)
				{
					itemIds[i - 1] = (short) ValueConverter.toNumber(temp.get(i)).longValue();
				}
				break;
			// Teleport destination
			case 3:
				destination = new short[temp.size()];
				for (int i = 1; i <= temp.size(); i++)
					destination[i - 1] = (short) ValueConverter.toNumber(temp.get(i)).longValue();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @param anim
	 *            animation index
	 */
	public final synchronized void setAnimation(int anim)
	{
		// From state 0 only animation 1 is accepted. Asking for the current state again is
		// ignored, so neither a duplicate sprite change nor a duplicate World event happens.
		if (state == 0 && anim != 1)
			return;
		if (state == anim)
			return;
		// The previous state is kept because the reaction sprites for states 5, 6 and 14 depend on
		// it.
		byte last = state;
		state = (byte) anim;
		// Load animation data
		switch (anim)
		{
		case 2:
			setSpriteId(idleAnim);
			break;
		case 3:
			// Random walk
			if (kind == 5 && mode == 0)
				walkAnim = (byte) MathUtil.randomInt(8);
			setSpriteId(walkAnim);
			break;
		case 4:
		case 15:
			setSpriteId(holdAnim);
			break;
		case 5:
		case 6:
			// Modes other than 1 and 4 always take reaction sprite 3. Modes 1 and 4 take it only
			// when moveType is 1 or the previous state was 2, and otherwise keep the current
			// sprite.
			if (mode != 4 && mode != 1)
				setSpriteId(hitAnims[3]);
			else if (moveType == 1 || last == 2)
				setSpriteId(hitAnims[3]);
			break;
		// Attack
		case 9:
			// team holds the action index picked by updateAi, so it must be within 0..4 whenever
			// state 9 is entered.
			setSpriteId(attackAnims[team]);
			break;
		// Death
		case 12:
			setSpriteId(deadAnim);
			break;
		case 14:
			// In state 14 the sprite depends on moveType first and on the previous state second.
			// Otherwise the sprite is left unchanged.
			if (moveType == 1)
				setSpriteId(hitAnims[2]);
			else if (last == 2)
				setSpriteId(hitAnims[4]);
			break;
		case 16:
			setSpriteId(stunAnim);
			break;
		default:
			break;
		}
		// Pass update to World
		World world = Game.getInstance().getWorld();
		if (world != null)
			world.sendEvent(2, this, new Long(anim));
	}

	/**
	 * Per-frame AI update
	 */
	public final void updateAi()
	{
		// updateAi dispatches on kind, then mode, then state. Most branches wait for
		// sprite.isFinished before moving on. Decisions that start a chase or an attack are
		// skipped while world.getState() is 2. count serves as a cooldown that is reset to
		// frequency * hp / maxHp: frequency 30 at hp 50 of 100 gives 15 frames, so wounded
		// monsters act sooner.
		switch (kind)
		{
		case 0:
			switch (state)
			{
			case 2:
			case 9:
				if (sprite.isFinished(spriteId, frame))
					stop();
				break;
			case 4:
			case 6:
			case 14:
				move();
				break;
			case 5:
				move();
				if (sprite.isFinished(spriteId, frame))
					setAnimation(6);
				break;
			default:
				break;
			}
			break;
		// Monsters
		case 1:
			switch (mode)
			{
			// Bouncing monster
			case 0:
			{
				// Mode 0 has no isFree check, so it never falls under gravity here and moves
				// freely in both axes.
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				Terrain terrain = game.getWorld().getTerrain();
				switch (state)
				{
				case 2:
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					// The post-decrement passes when count is already 0 and leaves it at -1, so
					// count is put back to 0 before it is reused as the bounce counter.
					if (world.getState() != 2 && count-- <= 0)
					{
						count = 0;
						// Pick a action
						team = (byte) MathUtil.randomInt(2);
						if (team == 0)
						{
							collided = 0;
							// The target stays attackRange away on the side of the player the
							// monster is already on.
							if (worldX < player.getWorldX())
								setTarget(player.getWorldX() - attackRange, player.getWorldY());
							else
								setTarget(player.getWorldX() + attackRange, player.getWorldY());
							break;
						}
						if (team == 1)
						{
							collided = 4;
							// 24 and 20 are the facing codes 8 (right) and 4 (left) with bit 16
							// added.
							applyMove(worldX < player.getWorldX() ? 24 : 20);
							setAnimation(4);
						}
					}
					break;
				case 4:
					move();
					// Returning from a rebound
					if (team == -1)
					{
						if (reachedTarget())
						{
							count = frequency * hp / maxHp;
							stop();
						}
						break;
					}
					// Engage the player
					if (team == 0)
					{
						if (reachedTarget())
						{
							setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
							attack();
						}
						break;
					}
					// Bounce around the screen
					if (team == 1)
					{
						// Each edge hit reverses one velocity component and adds to count. The
						// horizontal flip also updates facing.
						int screenBox[] = getScreenBox();
						if (screenBox[0] <= 0 || screenBox[2] >= terrain.getWidth())
						{
							velocityX = -velocityX;
							setFlags(velocityX < 0 ? (byte) 4 : (byte) 8);
							count++;
						}
						if (screenBox[1] <= 0 || screenBox[3] >= terrain.getHeight())
						{
							velocityY = -velocityY;
							count++;
						}
						// Too much boucing
						if (count >= 7)
						{
							count = frequency * hp / maxHp;
							stop();
						}
					}
					break;
				case 5:
					if (hp > 0)
					{
						stop();
						break;
					}
					setAnimation(12);
					break;
				case 9:
					if (team == 0 && sprite.isFinished(spriteId, frame))
					{
						// Rebound
						int screenBox[] = getScreenBox();
						// The rebound target adds a random offset of up to the terrain size minus
						// the box size to the box's current top-left corner, then scales by 1024.
						// For a box spanning x 100..140 on a 240-wide terrain, x is 100 +
						// randomInt(200).
						targetX = (screenBox[0] + MathUtil.randomInt(terrain.getWidth() + screenBox[0] - screenBox[2])) << 10;
						targetY = (screenBox[1] + MathUtil.randomInt(terrain.getHeight() + screenBox[1] - screenBox[3])) << 10;
						setTarget(targetX, targetY);
						team = -1;
					}
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						// Drop item
						dropItem();
						// Clean myself up
						reset();
					}
					break;
				case 14:
					move();
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			case 1:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
					// After state 2 finishes, a full cooldown starts and team -1 marks no action
					// in progress.
					if (sprite.isFinished(spriteId, frame))
					{
						stop();
						count = frequency * hp / maxHp;
						team = -1;
					}
					break;
				case 3:
					// While isFree(0) holds, vertical speed is reset and the frame ends early,
					// which also skips the contact check at the bottom.
					if (isFree(0))
					{
						resetVerticalSpeed();
						return;
					}
					if (world.getState() != 2 && count-- <= 0)
					{
						count = 0;
						// Check attack range
						if (Math.abs(worldX - player.getWorldX()) <= attackRange)
						{
							// Pick a action
							team = (byte) MathUtil.randomInt(2);
							if (team == 0)
							{
								attack();
								break;
							}
							// Jump
							if (team == 1)
							{
								applyMove(worldX < player.getWorldX() ? 24 : 20);
								setAnimation(7);
							}
							break;
						}
						applyMove(worldX < player.getWorldX() ? 8 : 4);
						setAnimation(4);
					}
					break;
				case 4:
					move();
					// Attack when next to player
					if (world.getState() != 2 && Math.abs(worldX - player.getWorldX()) <= attackRange)
						stop();
					break;
				case 5:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(6);
					break;
				case 6:
				case 8:
				case 14:
					move();
					break;
				case 7:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(8);
					break;
				case 9:
					// The effect sound fires on the one frame whose low 10 bits equal 6.
					if ((frame & 0x3ff) == 6)
						Effects.play();
					if (sprite.isFinished(spriteId, frame))
					{
						stop();
						team = -1;
						count = frequency * hp / maxHp;
					}
					break;
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
				{
					// While an action is running (team not -1), contact uses hurt mode 4.
					// Otherwise it keeps whatever mode was last set.
					if (team != -1)
						collided = 4;
					collide(player, null, collided);
				}
				return;
			}
			case 2:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
				// State 15 shares the idle logic because stop() for this mode enters state 15
				// instead of the base stop.
				case 15:
					if (world.getState() != 2 && count-- <= 0)
					{
						count = 0;
						if (Math.abs(worldX - player.getWorldX()) <= attackRange)
						{
							team = (byte) MathUtil.randomInt(2);
							if (team == 0)
							{
								// Action 0 needs a kind 1 mode 1 entity from the World. That
								// entity is reset here, and if none is found the action falls back
								// to the skill.
								GameObject helper = game.getWorld().findEntity(1, 1);
								if (helper == null)
									team = 1;
								else
									helper.reset();
							}
							// Skill still cooling down
							Tower tower;
							// The skill waits for tower.getSlotE() * 1500 / 100 ticks since its
							// last use, so slotE 200 means 3000 ticks. count is already 0, so the
							// check repeats on the next frame.
							if (team == 1 && ((tower = getAttachment(10)) == null
									|| Game.getTick() - tower.getLastTick() < tower.getSlotE() * 1500 / 100))
								break;
							attack();
							break;
						}
						// Out of range, the monster flies to a point attackRange beside the player
						// and 80 units (81920) above.
						if (worldX < player.getWorldX())
							setTarget(player.getWorldX() - attackRange, player.getWorldY() - 81920);
						else
							setTarget(player.getWorldX() + attackRange, player.getWorldY() - 81920);
					}
					break;
				case 4:
					move();
					if (world.getState() != 2 && reachedTarget())
						stop();
					break;
				case 5:
					if (hp > 0)
					{
						stop();
						break;
					}
					setAnimation(12);
					break;
				case 9:
					if (sprite.isFinished(spriteId, frame))
					{
						if (world.getState() != 2)
						{
							if (team == 0)
							{
								// When the attack animation ends, action 0 teleports the kind 1
								// mode 1 entity to its own home, and action 1 casts the tower
								// skill.
								Monster monster = (Monster) game.getWorld().findEntity(1, 1);
								if (monster != null)
									monster.teleport(monster.homeX, monster.homeY);
							}
							else
							{
								Tower tower;
								if (team == 1 && (tower = getAttachment(10)) != null)
									tower.cast();
							}
						}
						setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
						stop();
						count = frequency * hp / maxHp;
						team = -1;
					}
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 14:
					move();
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			case 3:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
					count = frequency * hp / maxHp;
					team = -1;
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					if (isFree(0))
					{
						resetVerticalSpeed();
						return;
					}
					setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
					if (world.getState() != 2 && count-- <= 0)
					{
						count = 0;
						if (Math.abs(worldX - player.getWorldX()) <= attackRange)
						{
							// Three actions: 0 and 1 attack, with 1 also firing a projectile when
							// the animation ends, and 2 jumps first and attacks on landing.
							team = (byte) MathUtil.randomInt(3);
							if (team == 2)
							{
								collided = 3;
								applyMove(worldX < player.getWorldX() ? 24 : 20);
								setAnimation(7);
								break;
							}
							collided = 3;
							attack();
							break;
						}
						applyMove(worldX < player.getWorldX() ? 8 : 4);
						setAnimation(4);
					}
					break;
				case 4:
					move();
					if (world.getState() != 2 && Math.abs(worldX - player.getWorldX()) <= attackRange)
						stop();
					break;
				case 5:
					// Action 2 reaches state 5 on landing, stops dead and attacks straight away.
					if (team == 2)
					{
						velocityX = 0;
						velocityY = 0;
						attack();
						break;
					}
					if (sprite.isFinished(spriteId, frame))
						setAnimation(6);
					break;
				case 6:
				case 8:
				case 14:
					move();
					break;
				case 7:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(8);
					break;
				case 9:
					setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
					if (sprite.isFinished(spriteId, frame))
					{
						if (world.getState() != 2)
						{
							if (team == 2)
							{
								// Only flags exactly 8 jumps right, and any other value jumps
								// left. team -1 and the early return skip the cooldown reset
								// below.
								applyMove(flags == 8 ? 24 : 20);
								setAnimation(7);
								team = -1;
								return;
							}
							// Shoot a projectile
							Monster missile;
							// The projectile is taken from the World's kind 2 mode 0 objects. It
							// spawns 33 units left or 24 units right of this monster and 55 units
							// up, and moves along this monster's facing.
							if (team == 1 && (missile = (Monster) world.findEntity(2, 0)) != null)
							{
								missile.owner = this;
								missile.teleport((flags & 4) != 0 ? worldX - 33792 : worldX + 24576, worldY - 56320);
								missile.holdAnim = 0;
								missile.applyMove(flags);
								missile.setAnimation(4);
							}
						}
						stop();
						count = frequency * hp / maxHp;
						team = -1;
					}
					break;
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			case 4:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				// This mode turns to face the player every frame, before any state is handled.
				setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
				switch (state)
				{
				case 2:
					team = -1;
					count = frequency * hp / maxHp;
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					if (isFree(0))
					{
						resetVerticalSpeed();
						return;
					}
					if (world.getState() != 2 && count-- <= 0)
					{
						count = 0;
						if (Math.abs(worldX - player.getWorldX()) <= attackRange)
						{
							// Pick skill
							team = (byte) MathUtil.randomInt(4);
							if (team == 0)
								collided = 4;
							else
								collided = 3;
							attack();
							break;
						}
						applyMove(worldX < player.getWorldX() ? 8 : 4);
						setAnimation(4);
					}
					break;
				case 4:
					move();
					// Walking stops at range only when no action is pending.
					if (world.getState() != 2 && team == -1 && Math.abs(worldX - player.getWorldX()) <= attackRange)
						stop();
					break;
				case 5:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(6);
					break;
				case 6:
				case 8:
				case 14:
					move();
					break;
				case 7:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(8);
					break;
				case 9:
				{
					// Throw a projectile
					Monster missile;
					// This check runs on every frame of state 9, not only when the animation ends.
					// setHome records the launch point because the mode 1 arc in the projectile
					// code measures height from homeY. Horizontal speed is random up to 11 units.
					if (team == 1 && (missile = (Monster) world.findEntity(2, 1)) != null)
					{
						missile.owner = this;
						missile.teleport(worldX, worldY - 71680);
						missile.flags = flags;
						missile.setHome(worldX, worldY - 71680);
						missile.holdAnim = 1;
						missile.applyMove(flags);
						missile.setAnimation(4);
						missile.maxSpeedX = MathUtil.randomInt(12) << 10;
					}
					if (sprite.isFinished(spriteId, frame))
					{
						if (team == 2)
						{
							applyMove(worldX < player.getWorldX() ? 24 : 20);
							setAnimation(7);
							break;
						}
						stop();
						count = frequency * hp / maxHp;
						team = -1;
					}
					break;
				}
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			case 5:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					// Player entered the guard area
					if (world.getState() != 2 && MathUtil.intersects(getGuardRect(), player.getScreenBox()))
					{
						if (worldX < player.getWorldX())
							setTarget(player.getWorldX() - attackRange, player.getWorldY() - 81920);
						else
							setTarget(player.getWorldX() + attackRange, player.getWorldY() - 81920);
						team = 0;
					}
					break;
				case 4:
					move();
					if (reachedTarget())
					{
						// Reaching the target attacks only while team is set. On the way home
						// (team -1), reaching the target just stops.
						if (world.getState() != 2 && team != -1)
						{
							setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
							attack();
							break;
						}
						stop();
					}
					break;
				case 5:
					if (hp > 0)
					{
						stop();
						break;
					}
					setAnimation(12);
					break;
				case 9:
					if (sprite.isFinished(spriteId, frame))
					{
						// After an attack, the monster stays if the player is still in the guard
						// area, and otherwise flies home.
						if (MathUtil.intersects(getGuardRect(), player.getScreenBox()))
							stop();
						else
						{
							// Go back home
							setTarget(homeX, homeY);
							team = -1;
						}
						count = frequency * hp / maxHp;
					}
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 14:
					move();
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				// break rather than return, but the enclosing case ends at once anyway.
				break;
			}
			// Walkers
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					if (isFree(0))
					{
						resetVerticalSpeed();
						return;
					}
					// count is not reset in this branch, so once it reaches zero the check passes
					// every frame until another branch sets it.
					if (world.getState() != 2 && count-- <= 0)
					{
						if (MathUtil.intersects(getGuardRect(), player.getScreenBox()))
						{
							// Walkers use a strict less-than here, unlike the <= range checks of
							// the other modes.
							if (Math.abs(worldX - player.getWorldX()) < attackRange)
							{
								team = 0;
								setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
								attack();
								return;
							}
							applyMove(worldX > player.getWorldX() ? 4 : 8);
							setAnimation(4);
							break;
						}
						// Too far from home
						if (walkRange >= 0 && Math.abs(worldX - homeX) > walkRange + 5120)
						{
							applyMove(worldX > homeX ? 4 : 8);
							setAnimation(4);
							break;
						}
						// walkRange 0 never wanders. Otherwise the walker moves along its current
						// facing taken from the low four bits of flags.
						if (walkRange != 0)
						{
							applyMove(flags & 0xf);
							setAnimation(4);
						}
					}
					break;
				case 4:
					// While the world is in state 2, a walker stops as soon as it reaches its
					// target.
					if (world.getState() == 2 && reachedTarget())
					{
						stop();
						return;
					}
					if (MathUtil.intersects(getGuardRect(), player.getScreenBox()))
					{
						if (Math.abs(worldX - player.getWorldX()) < attackRange)
						{
							team = 0;
							setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
							attack();
							return;
						}
						// When clampMove allows no horizontal step, or touchesType(2) is false
						// while canMoveBy(0) is true, the chase stops and count 10 delays the next
						// decision by ten frames.
						if (clampMove(velocityX, 0) == 0 || !touchesType(2) && canMoveBy(0))
						{
							stop();
							count = 10;
							return;
						}
					}
					else
					{
						// Turn around at the walk range border or at obstacles
						if (walkRange >= 0 && homeY == worldY
								&& ((flags & 4) != 0 && homeX - worldX > walkRange
										|| (flags & 8) != 0 && worldX - homeX > walkRange)
								|| clampMove(velocityX, 0) == 0 || !touchesType(2) && canMoveBy(0))
						{
							velocityX = -velocityX;
							setFlags(velocityX > 0 ? (byte) 8 : (byte) 4);
							// If the walker is still blocked after turning, walkRange becomes -1,
							// which switches off both the range limit and the return-home stop.
							if (walkRange != -1 && (clampMove(velocityX, 0) == 0 || !touchesType(2) && canMoveBy(0)))
								walkRange = -1;
							return;
						}
						// Walkers with walkRange 0 are only ever walking back home, and they stop
						// within 5 units of homeX.
						if (walkRange == 0 && Math.abs(worldX - homeX) < 5120)
						{
							stop();
							return;
						}
					}
					move();
					break;
				case 5:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(6);
					break;
				case 6:
				case 8:
				case 14:
					move();
					break;
				case 7:
					move();
					if (sprite.isFinished(spriteId, frame))
						setAnimation(8);
					break;
				case 9:
					if (sprite.isFinished(spriteId, frame))
					{
						Monster missile;
						// Among the walkers, only mode 6 fires a projectile, taken from the kind 2
						// mode 3 objects, 24 units ahead and 36 units up.
						if (mode == 6 && (missile = (Monster) world.findEntity(2, 3)) != null)
						{
							missile.owner = this;
							missile.teleport((flags & 4) != 0 ? worldX - 24576 : worldX + 24576, worldY - 36864);
							missile.holdAnim = 3;
							missile.applyMove(flags);
							missile.setAnimation(4);
						}
						setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
						stop();
						count = frequency * hp / maxHp;
					}
					break;
				case 10:
					// The recovery state also waits on the ground before finishing.
					if (isFree(0))
					{
						resetVerticalSpeed();
						return;
					}
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 16:
					if (sprite.isFinished(spriteId, frame))
					{
						if (hp > 0)
						{
							stop();
							break;
						}
						setAnimation(12);
					}
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			case 8:
			{
				Game game = Game.getInstance();
				World world = game.getWorld();
				Player player = game.getPlayer();
				switch (state)
				{
				case 2:
				case 10:
					if (sprite.isFinished(spriteId, frame))
						stop();
					break;
				case 3:
					if (world.getState() != 2 && count-- <= 0)
					{
						if (MathUtil.intersects(getGuardRect(), player.getScreenBox()))
						{
							if (worldX < player.getWorldX())
								setTarget(player.getWorldX() - attackRange, player.getWorldY());
							else
								setTarget(player.getWorldX() + attackRange, player.getWorldY());
							team = 0;
							break;
						}
						// Wander around home
						team = -1;
						// With no player in sight, the monster wanders to home plus a
						// MathUtil.randomSigned(128) offset on each axis, scaled by 1024.
						setTarget(homeX + (MathUtil.randomSigned(128) << 10), homeY + (MathUtil.randomSigned(128) << 10));
					}
					break;
				case 4:
					move();
					if (reachedTarget())
					{
						if (team != -1 && world.getState() != 2)
						{
							setFlags(worldX < player.getWorldX() ? (byte) 8 : (byte) 4);
							attack();
							return;
						}
						stop();
						// After arriving while wandering, count 5 pauses it for five frames.
						count = 5;
						return;
					}
					// A wandering monster switches to a chase as soon as the player enters its
					// guard area.
					if (team == -1 && world.getState() != 2 && MathUtil.intersects(getGuardRect(), player.getScreenBox()))
					{
						if (worldX < player.getWorldX())
							setTarget(player.getWorldX() - attackRange, player.getWorldY());
						else
							setTarget(player.getWorldX() + attackRange, player.getWorldY());
						team = 0;
					}
					break;
				case 5:
					if (hp > 0)
					{
						stop();
						break;
					}
					setAnimation(12);
					break;
				case 9:
					if (sprite.isFinished(spriteId, frame))
					{
						Monster missile;
						if ((missile = (Monster) world.findEntity(2, 2)) != null)
						{
							missile.owner = this;
							missile.teleport(worldX, worldY - 40960);
							missile.holdAnim = 2;
							missile.applyMove(flags);
							missile.setAnimation(4);
						}
						stop();
						count = frequency * hp / maxHp;
					}
					break;
				case 12:
					if (sprite.isFinished(spriteId, frame))
					{
						dropItem();
						reset();
					}
					break;
				case 14:
					move();
					break;
				default:
					break;
				}
				// Damage player
				if (canCollideWith(player))
					collide(player, null, collided);
				return;
			}
			default:
				break;
			}
			break;
		// Projectiles
		case 2:
		{
			Player player = Game.getInstance().getPlayer();
			switch (state)
			{
			case 4:
				// Mode 1 ignores velocity. It moves by maxSpeedX along its facing, and its height
				// above homeY is (maxSpeedY >> 10) * count - 2 * count². With a factor of 20 the
				// height is 0 at count 0, 50 at 5, 0 at 10 and -150 at 15.
				if (mode == 1)
				{
					if ((flags & 4) != 0)
						worldX -= maxSpeedX;
					else
						worldX += maxSpeedX;
					// Arc trajectory
					int jumpHeight = (maxSpeedY >> 10) * count - (count * count << 1);
					worldY = homeY - (jumpHeight << 10);
				}
				else
					move();
				// The projectile ends once count passes 15 or clampMove blocks its horizontal
				// step. count is cleared after reset so the next launch starts its arc from 0.
				if (count++ > 15 || clampMove(maxSpeedX, 0) == 0)
				{
					// Move to pool
					reset();
					count = 0;
				}
				break;
			default:
				break;
			}
			// Damage target
			if (canCollideWith(player))
			{
				// A hit removes the projectile at once, so each launch damages the player at most
				// once.
				collide(player, null, collided);
				reset();
				count = 0;
			}
			return;
		}
		case 3:
			return;
		// Effects
		case 4:
		{
			if (mode == 1)
			{
				// Stick to the camera
				GameCanvas camera = Game.getInstance().getCanvas();
				// Mode 1 stays pinned 160 units right of and 120 units below the camera origin.
				worldX = camera.getCameraX() + 163840;
				worldY = camera.getCameraY() + 122880;
			}
			switch (state)
			{
			case 2:
				// Effects play once and are reset when their sprite finishes, as with the hit
				// effect that interact places.
				if (sprite.isFinished(spriteId, frame))
					reset();
				break;
			default:
				break;
			}
			return;
		}
		// Summoned effects
		case 5:
		{
			Game game = Game.getInstance();
			Player player = game.getPlayer();
			Vector objects = game.getWorld().getObjects();
			switch (mode)
			{
			case 0:
				if (state == 3 && sprite.isFinished(spriteId, frame))
					reset();
				break;
			case 1:
				switch (state)
				{
				case 3:
					if (sprite.isFinished(spriteId, frame))
						setAnimation(4);
					break;
				case 4:
					// summoner must have been given by setSummoner before this state runs. The
					// branch depends on whether the skill's owner is the player.
					if (summoner.getOwner() == player)
					{
						for (int i = objects.size() - 1; i >= 0; i--)
						{
							GameObject object;
							// Player can't hurt itself
							if ((object = (GameObject) objects.elementAt(i)) != player && canCollideWith(object))
							{
								// Even ticks let the player damage the object through the
								// summoner, and odd ticks make the object react with zero damage.
								// count++ % 2 alternates the reaction type between 0 and 1.
								if (Game.getTick() % 2 == 0)
									player.collide(object, summoner, count++ % 2);
								else
									object.interact(player, count++ % 2, 0, 0);
							}
						}
					}
					else if (canCollideWith(player) && Game.getTick() % 2 == 0)
						summoner.getOwner().collide(player, summoner, count++ % 2);
					// Time up
					if (Game.getTick() - summoner.getLastTick() > summoner.getSlotE() * 1000 / 100)
						reset();
					break;
				default:
					break;
				}
				// Follow owner
				setPositionAndFlags(summoner.getOwner().getWorldX(), summoner.getOwner().getWorldY() - 80 * 1024, flags);
				break;
			case 2:
				switch (state)
				{
				case 2:
					// Float up
					worldY -= (10 + count * count) << 10;
					for (int i = objects.size() - 1; i >= 0; i--)
					{
						GameObject object;
						if ((object = (GameObject) objects.elementAt(i)) != player && canCollideWith(object))
							player.collide(object, summoner, 4);
					}
					// It ends after twelve frames, and count is cleared for the next use.
					if (count++ > 10)
					{
						reset();
						count = 0;
					}
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		}
		case 6:
		{
			Player player = Game.getInstance().getPlayer();
			// Kind 6 has no movement logic and only deals contact damage.
			if (canCollideWith(player))
				collide(player, null, collided);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Take damage
	 * 
	 * @param attacker
	 *            attacker
	 * @param type
	 *            reaction type
	 * @param damage
	 *            inflicted
	 * @param id
	 *            damage source id
	 */
	public final void interact(GameObject attacker, int type, int damage, int id)
	{
		// interact places a pooled hit effect with a random idle sprite, then subtracts damage. It
		// does not enter the death state itself: updateAi sends states 5 and 16 to animation 12
		// once hp is at or below zero.
		Game game = Game.getInstance();
		World world = game.getWorld();
		// Show a hit effect
		Monster hitEffect;
		if ((hitEffect = (Monster) world.findEntity(4, 0)) != null)
		{
			hitEffect.idleAnim = (byte) MathUtil.randomInt(5);
			hitEffect.teleport(worldX, worldY - 48 * 1024);
		}

		// Zero damage, as from the odd-tick summoned hits, still triggers a reaction but skips
		// setDamage.
		hp -= damage;
		if (hp <= 0)
		{
			// Knocked away from the attacker
			if (worldX < attacker.getWorldX())
				setVelocity(-maxSpeedX, -32768, 1);
			else
				setVelocity(maxSpeedX, -32768, 1);
			Player player = game.getPlayer();
			// Added gained XP to Player
			player.setExperience(player.getExperience() + experience);
		}
		else
		{
			// Face the attacker
			flags &= 0xf0;
			flags |= (attacker.flags & 4) != 0 ? 8 : 4;
			if (type == 0 || type == 2)
			{
				// The reaction sprite is set first. setAnimation has no case for state 10, so that
				// sprite stays.
				setSpriteId(hitAnims[0]);
				setAnimation(10);
			}
			else if (type == 1)
			{
				setSpriteId(hitAnims[1]);
				setAnimation(10);
			}
			// Launched upwards
			else if (type == 3)
			{
				// Type 3 changes the sprite and launches upward without changing state through
				// setAnimation.
				setSpriteId(hitAnims[2]);
				setVelocity(0, -maxSpeedY, 3);
			}
			// Knocked back
			else if (type == 4)
			{
				// Knockback uses at least 13 units (13312) of horizontal speed, directed away from
				// the attacker.
				int hSpeed = maxSpeedX < 13312 ? 13312 : maxSpeedX;
				if (worldX < attacker.getWorldX())
					hSpeed = -hSpeed;
				setVelocity(hSpeed, -maxSpeedY, 1);
			}
		}
		if (damage > 0)
			setDamage(damage, id);
	}

	/**
	 * @return box containing the 4 sides coordinates of the hit box
	 */
	private int[] getGuardRect()
	{
		// Returns null when no visual box was loaded. Offsets are added to the position shifted
		// down by 10. Only flags exactly 8 uses the box as is, and any other value mirrors it:
		// hitBox {-10, -40, 30, 0} at x 100 gives 90..130 facing right and 70..110 otherwise.
		if (hitBox == null)
			return null;
		int tileX = worldX >> 10;
		int tileY = worldY >> 10;
		int rect[] = new int[4];
		// Facing right
		if (flags == 8)
		{
			rect[0] = hitBox[0] + tileX;
			rect[1] = hitBox[1] + tileY;
			rect[2] = hitBox[2] + tileX;
			rect[3] = hitBox[3] + tileY;
		}
		else
		{
			// Mirrored horizontally
			int x1 = hitBox[0];
			rect[0] = tileX - hitBox[2];
			rect[1] = hitBox[1] + tileY;
			rect[2] = tileX - x1;
			rect[3] = hitBox[3] + tileY;
		}
		return rect;
	}

	/**
	 * Set the home position
	 * 
	 * @param x
	 *            home x
	 * @param y
	 *            home y
	 */
	public final void setHome(int x, int y)
	{
		// Guard and walker AIs use this point as their patrol centre, and arcing projectiles use
		// it as their launch point.
		homeX = x;
		homeY = y;
	}

	/**
	 * Get array of items dropable
	 * 
	 * @return item array
	 */
	public final Item[] getDrops()
	{
		// A new array is built on each call, with one Item.fromId result per stored id, in order.
		Item itemTab[] = new Item[itemIds.length];
		for (int i = 0; i < itemIds.length; i++)
			itemTab[i] = Item.fromId(itemIds[i]);
		return itemTab;
	}

	/**
	 * @see GameObject#stop()
	 */
	public final void stop()
	{
		// Kind 1 mode 2 idles in state 15, which its AI handles like state 3.
		if (kind == 1 && mode == 2)
			setAnimation(15);
		else
			super.stop();
	}

	/**
	 * @see GameObject#applyMoveType()
	 */
	public final void applyMoveType()
	{
		// Kind 0 goes to animation 2 instead of the base move-type handling.
		if (kind == 0)
			setAnimation(2);
		else
			super.applyMoveType();
	}

	/**
	 * NPC interaction step
	 * 
	 * @param positive
	 *            whether the last question was confirmed
	 */
	public final void runDialog(boolean positive)
	{
		// Only active NPCs
		if (kind != 3 || state == 1 || state == 0)
			return;
		// Each call advances dialogState one step and pushes at most one screen with this NPC
		// registered as its listener. When startDialog is null, step 0 falls straight through to
		// step 1 in the same call. For modes 0 and 1 the cycle is 0, start dialog, 1, menu, 2, end
		// dialog, 3, back to 0.
		Game game = Game.getInstance();
		World world = game.getWorld();
		Player player = game.getPlayer();
		switch (mode)
		{
		// Menu 50
		case 0:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			if (dialogState == 1)
			{
				MenuScreen menuScreen = new MenuScreen(50);
				menuScreen.setListener(this);
				menuScreen.load();
				Game.getInstance().pushScreen(menuScreen);

				dialogState = 2;
				break;
			}
			if (dialogState == 2)
			{
				if (endDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(endDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);

					dialogState = 3;
				}
				else
					dialogState = 0;
				break;
			}
			if (dialogState == 3)
			{
				dialogState = 0;
				break;
			}
			break;
		// Menu 51
		case 1:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			if (dialogState == 1)
			{
				MenuScreen menuScreen = new MenuScreen(51);
				menuScreen.setListener(this);
				menuScreen.load();
				Game.getInstance().pushScreen(menuScreen);

				dialogState = 2;
				break;
			}
			if (dialogState == 2)
			{
				if (endDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(endDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);

					dialogState = 3;
				}
				else
					dialogState = 0;
				break;
			}
			if (dialogState == 3)
			{
				dialogState = 0;
				break;
			}
			break;
		// Stats reset
		case 2:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			// Ask to proceed
			if (dialogState == 1)
			{
				// The cost is missing mp plus missing hp: maxMp 50, mp 20, maxHp 100, hp 70 gives
				// 60. With nothing missing and no end dialog, dialogState stays at 1.
				int cost = (player.getMaxMp() - player.getMp()) + player.getMaxHp() - player.getHp();
				// Nothing to change
				if (cost <= 0)
				{
					if (endDialog != null)
					{
						DialogCommand dlgCommand = new DialogCommand(endDialog);
						dlgCommand.setListener(this);
						world.pushScreen(dlgCommand);

						dialogState = 3;
					}
					break;
				}
				ConfirmDialog questDiag = new ConfirmDialog(20, 80, Game.getText(190) + cost + Game.getText(191),
						Game.getText(2), Game.getText(3), 5034997);
				questDiag.setListener(this);
				world.pushScreen(questDiag);

				dialogState = 2;
				break;
			}
			if (dialogState == 2)
			{
				if (positive)
				{
					// The cost is recomputed on confirmation, so it matches the player's values at
					// that moment. With too few gems, a message is shown and nothing is charged.
					int gemCount = (player.getMaxMp() - player.getMp()) + player.getMaxHp() - player.getHp();
					if (player.getGems() < gemCount)
					{
						game.pushScreen(new ConfirmDialog(20, 80, Game.getText(192), null, Game.getText(4), 5034997));
					}
					else
					{
						// Deduce costs
						player.setGems(player.getGems() - gemCount);
						player.setHp(player.getMaxHp());
						player.setMp(player.getMaxMp());
					}
				}
				if (endDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(endDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);

					dialogState = 3;
				}
				else
					dialogState = 0;
				break;
			}
			if (dialogState == 3)
			{
				dialogState = 0;
				break;
			}
			break;
		// Teleport
		case 3:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			// Ask to proceed
			if (dialogState == 1)
			{
				ConfirmDialog questDiag = new ConfirmDialog(20, 80, Game.getText(187), Game.getText(2),
						Game.getText(3), 5034997);
				questDiag.setListener(this);
				world.pushScreen(questDiag);

				dialogState = 2;
				break;
			}
			// Perform transition
			if (dialogState == 2)
			{
				// dialogState returns to 0 before the transition. Record {10, 20, 1, 5, 8} places
				// the player at (10240, 20480) facing 8 and loads 1 << 16 | 5 = 65541.
				dialogState = 0;
				if (positive && destination != null)
				{
					player.setPositionAndFlags(destination[0] << 10, destination[1] << 10, (byte) destination[4]);
					game.startLoading(destination[2] << 16 | destination[3]);
				}
			}
			break;
		// Dialog
		case 4:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			if (dialogState == 1)
			{
				if (endDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(endDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);

					dialogState = 2;
				}
				else
					dialogState = 0;
				break;
			}
			if (dialogState == 2)
			{
				dialogState = 0;
				break;
			}
			break;
		// Menu 53
		case 5:
			if (dialogState == 0)
			{
				dialogState = 1;

				if (startDialog != null)
				{
					DialogCommand dlgCommand = new DialogCommand(startDialog);
					dlgCommand.setListener(this);
					world.pushScreen(dlgCommand);
					break;
				}
			}
			if (dialogState == 1)
			{
				// Mode 5 pushes its menu without a listener and goes straight back to step 0.
				MenuScreen menuScreen = new MenuScreen(53);
				game.pushScreen(menuScreen);
				menuScreen.load();

				dialogState = 0;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sprite drops item if not floating
	 */
	private void dropItem()
	{
		// Has item list and chance to drop
		if (dropChance == 0 || itemIds == null || itemIds.length == 0)
			return;
		// Only drop on an empty tile
		Terrain terrain = Game.getInstance().getWorld().getTerrain();
		// The tile checked is one unit above the monster's position. Any nonzero low six bits
		// block the drop.
		if ((terrain.getTile((((worldY >> 10) - 1) / terrain.getTileHeight()),
				((worldX >> 10) / terrain.getTileWidth())) & 0x3f) != 0)
			return;
		// Drop chance exclusion
		if (MathUtil.randomInt(100) >= dropChance)
			return;
		Item item;
		// Random drop exclusion
		if ((item = Item.fromId(itemIds[MathUtil.randomInt(itemIds.length)])) == null)
			return;
		// Last active position
		item.drop(worldX, worldY);
	}

	/**
	 * @param summoner
	 *            summoning skill
	 */
	public final void setSummoner(Tower summoner)
	{
		// Summoned effects read this skill for their owner, lifetime and damage source.
		this.summoner = summoner;
	}
}
