package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One item: a bag slot, a worn piece of equipment, a socketed gem or a shop
 * entry. The fixed data of every id comes from the item table, the resource
 * /items.txt (its format is described at its top). The count, the upgrade
 * level, the rarity (raised in the workshop) and the socketed gems belong to
 * the instance and are saved with it.
 *
 * Types: 0 usable (potions; the only ones for the quick slots), 1 equipment,
 * 2 material or token, 3 gem. Effect types, as ForgeStats and
 * Player.addEquipBonus number them: 0 hp, 1 max hp, 2 mp, 3 max mp, 4 exp,
 * 5 physical attack, 6 physical defence, 7 physical crit, 8 physical
 * toughness, 9 magic attack, 10 magic defence, 11 magic crit, 12 magic
 * toughness.
 */
public final class Item {

	/** Highest upgrade level */
	private static final int MAX_LEVEL = 10;

	/** Label text of each effect type */
	private static final int[] EFFECT_TEXTS = {16, 18, 17, 19, 15, 20, 21, 22, 23, 24, 25, 26, 27};

	/** The table rows by id (never handed out; fromId copies them) */
	private static Hashtable table;

	private short id;
	private String name;
	private String description;
	private byte type;
	private short iconId;
	private byte maxStack;
	private int price;
	private byte rarity;
	private byte equipSlot;
	private byte maxSockets;

	/** Each one type &amp; 0xFF | amount &lt;&lt; 8 */
	private int[] effects;

	private byte count = 1;
	private byte upgradeLevel;

	/** Opened sockets; null = empty, else the gem */
	private Item[] sockets;

	private Item() {
	}

	/**
	 * A new instance of the item, one piece, level 0, its sockets empty.
	 *
	 * @return null for an id the table does not hold
	 */
	public static Item fromId(int id) {
		if (table == null) {
			loadTable();
		}
		// Rows are keyed by Integer id.
		Item row = (Item) table.get(new Integer(id));
		if (row == null) {
			return null;
		}
		Item item = new Item();
		item.id = row.id;
		item.name = row.name;
		item.description = row.description;
		item.type = row.type;
		item.iconId = row.iconId;
		item.maxStack = row.maxStack;
		item.price = row.price;
		item.rarity = row.rarity;
		item.equipSlot = row.equipSlot;
		item.maxSockets = row.maxSockets;
		// effects is shared with the table row, not copied, so it must not be changed in place.
		item.effects = row.effects;
		// A new, empty array sized to the row's opened sockets, so gems never carry over between
		// instances.
		item.sockets = new Item[row.sockets.length];
		return item;
	}

	/** Reads /items.txt: one item a line, fields split by tabs. */
	private static void loadTable() {
		table = new Hashtable();
		try {
			InputStream in = Item.class.getResourceAsStream("/items.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// Lines may end in CRLF. The '\r' is cut before the blank and '#' tests.
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				// Columns: id, name, type, icon, max stack, price, rarity, equip slot or "-",
				// sockets as opened/max (no slash: none), effects as kind:amount,... or "-", and
				// an optional description.
				String[] f = split(line, '\t');
				Item row = new Item();
				row.id = (short) Integer.parseInt(f[0].trim());
				row.name = f[1].trim();
				row.type = (byte) Integer.parseInt(f[2].trim());
				row.iconId = (short) Integer.parseInt(f[3].trim());
				row.maxStack = (byte) Integer.parseInt(f[4].trim());
				row.price = Integer.parseInt(f[5].trim());
				row.rarity = (byte) Integer.parseInt(f[6].trim());
				row.equipSlot = (byte) ("-".equals(f[7].trim()) ? 0 : Integer.parseInt(f[7].trim()));
				String s = f[8].trim();
				int slash = s.indexOf('/');
				// Without a slash maxSockets stays 0, so isLocked is true.
				if (slash < 0) {
					row.sockets = new Item[0];
				} else {
					row.sockets = new Item[Integer.parseInt(s.substring(0, slash))];
					row.maxSockets = (byte) Integer.parseInt(s.substring(slash + 1));
				}
				s = f[9].trim();
				if ("-".equals(s)) {
					row.effects = new int[0];
				} else {
					String[] pairs = split(s, ',');
					row.effects = new int[pairs.length];
					for (int j = 0; j < pairs.length; j++) {
						int colon = pairs[j].indexOf(':');
						int kind = Integer.parseInt(pairs[j].substring(0, colon).trim());
						int amount = Integer.parseInt(pairs[j].substring(colon + 1).trim());
						// Example: kind 5, amount 12 gives 5 | 12 << 8 = 3077. A negative amount
						// survives, since the >> 8 in sumOf shifts the sign back in.
						row.effects[j] = kind & 0xFF | amount << 8;
					}
				}
				s = f.length > 10 ? f[10].trim() : "-";
				row.description = "-".equals(s) || s.length() == 0 ? null : s;
				table.put(new Integer(row.id), row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] split(String s, char c) {
		Vector parts = new Vector(16, 16);
		int from = 0;
		int at;
		while ((at = s.indexOf(c, from)) >= 0) {
			parts.addElement(s.substring(from, at));
			from = at + 1;
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/* ---------- table data ---------- */

	public final short getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	/** Short text for the shop tooltips, or null. */
	public final String getDescription() {
		return this.description;
	}

	/** Long text of the details screen: description, what it gives, level and sockets. */
	public final String getDetail() {
		StringBuffer b = new StringBuffer();
		if (this.description != null) {
			b.append(this.description).append('\n');
		}
		for (int t = 0; t < EFFECT_TEXTS.length; t++) {
			int bonus = getBonus(t);
			if (bonus != 0) {
				b.append(Game.getText(EFFECT_TEXTS[t])).append(" \\c000000FF0000");
				if (bonus > 0) {
					b.append('+');
				}
				b.append(bonus).append("\\c0000000087b0\n");
			}
		}
		if (this.upgradeLevel > 0) {
			b.append(Game.getText(135)).append(" +").append(this.upgradeLevel).append('\n');
		}
		if (this.sockets.length > 0) {
			b.append(Game.getText(75)).append("：");
			for (int i = 0; i < this.sockets.length; i++) {
				b.append(i == 0 ? "" : "，").append(this.sockets[i] == null ? "—" : this.sockets[i].name);
			}
			b.append('\n');
		}
		// The sell price is a fifth of the table price, rounded down: 99 gives 19.
		b.append(Game.getText(117)).append("：").append(this.price / 5);
		return b.toString();
	}

	/** 0 usable, 1 equipment, 2 material or token, 3 gem */
	public final byte getType() {
		return this.type;
	}

	/** Module in I_Icon.xmod, -1 none */
	public final short getIconId() {
		return this.iconId;
	}

	/** Pieces in one bag slot; 1 = not stackable */
	public final byte getMaxStack() {
		return this.maxStack;
	}

	/** Price in coins (gem shop: price / 100 gems; selling: price / 5 coins) */
	public final int getPrice() {
		return this.price;
	}

	/** 0..5: white, blue, green, red, gold, purple */
	public final byte getRarity() {
		return this.rarity;
	}

	/**
	 * Raises the rarity by one for 20 * (rarity + 1) of the player's gems.
	 *
	 * @return false, and nothing changes, when the gems are short
	 */
	public final boolean raiseRarity() {
		Player player = Game.getInstance().getPlayer();
		// The cost grows with the current rarity: 0 to 1 costs 20 gems, 4 to 5 costs 100.
		int price = 20 * (this.rarity + 1);
		if (player.getGems() < price) {
			return false;
		}
		player.setGems(player.getGems() - price);
		this.rarity++;
		return true;
	}

	public final boolean isEquippable() {
		return this.type == 1;
	}

	/** Index in Player.getEquipment(), 0..7 (0 for items that are not worn) */
	public final int getEquipSlot() {
		return this.equipSlot;
	}

	/** The item's own effects, type &amp; 0xFF | amount &lt;&lt; 8, without the gems. */
	public final int[] getEffects() {
		return this.effects;
	}

	/* ---------- instance state ---------- */

	public final byte getCount() {
		return this.count;
	}

	public final void setCount(byte n) {
		this.count = n;
	}

	public final byte getUpgradeLevel() {
		return this.upgradeLevel;
	}

	/**
	 * One upgrade try: it succeeds with 50 - 5 * level + extraMaterials per
	 * cent (at most 100) and raises the level by one. Never past level 10.
	 */
	public final boolean tryUpgrade(int extraMaterials) {
		if (this.upgradeLevel >= MAX_LEVEL) {
			return false;
		}
		// Example: level 4 with 10 extra is 50 - 20 + 10 = 40, so only a randomInt(100) roll below
		// 40 succeeds. Level 0 with 50 extra reaches the cap of 100.
		int chance = 50 - 5 * this.upgradeLevel + extraMaterials;
		if (MathUtil.randomInt(100) >= (chance > 100 ? 100 : chance)) {
			return false;
		}
		this.upgradeLevel++;
		// Only a worn item changes the player's stats.
		refreshWearer();
		return true;
	}

	/**
	 * What the item adds to the stat of effect type t when worn: its own
	 * effects and its gems, raised by the upgrade level as
	 * Player.addEquipBonus does.
	 */
	public final int getBonus(int t) {
		int sum = sumOf(this.effects, t);
		// Gem effects are scaled by this item's upgrade level, because sumOf reads
		// this.upgradeLevel and not the gem's.
		for (int i = 0; i < this.sockets.length; i++) {
			if (this.sockets[i] != null) {
				sum += sumOf(this.sockets[i].effects, t);
			}
		}
		return sum;
	}

	private int sumOf(int[] list, int t) {
		int sum = 0;
		for (int i = 0; i < list.length; i++) {
			if ((list[i] & 0xFF) == t) {
				int amount = list[i] >> 8;
				int n = this.upgradeLevel;
				// Level n gives amount * (100 + (n + 1)^2) / 100, rounded toward zero: level 3
				// turns 50 into 50 * 116 / 100 = 58. Level 0 is kept apart because the formula
				// would give 101 per cent.
				sum += n > 0 ? amount * (100 + (n + 1) * (n + 1)) / 100 : amount;
			}
		}
		return sum;
	}

	/** The opened sockets (empty for items without any); null = empty socket. */
	public final Item[] getSockets() {
		return this.sockets;
	}

	/** True when no further socket can be opened. */
	public final boolean isLocked() {
		return this.sockets.length >= this.maxSockets;
	}

	/** Sets one piece of the gem into an empty socket; the piece leaves the bag. */
	public final void socketInto(Item gem, int socket) {
		if (gem == null || gem.type != 3 || socket < 0 || socket >= this.sockets.length
				|| this.sockets[socket] != null) {
			return;
		}
		// A fresh table instance (count 1, level 0) goes into the socket, not the bag stack
		// itself. consumeItem then takes one piece from the stack.
		this.sockets[socket] = fromId(gem.id);
		Game.getInstance().getPlayer().consumeItem(gem, 1);
		refreshWearer();
	}

	/** Takes the gem out of the socket and puts it back into the bag. */
	public final void removeGem(int socket) {
		if (socket < 0 || socket >= this.sockets.length || this.sockets[socket] == null) {
			return;
		}
		Item gem = this.sockets[socket];
		this.sockets[socket] = null;
		Game.getInstance().getPlayer().addItem(gem, 1);
		refreshWearer();
	}

	/**
	 * Puts the item into the bag slot, out of the equipment or bag slot it
	 * was in; taking off a worn item recalculates the player's stats.
	 */
	public final void moveToBag(int bagIndex) {
		Player player = Game.getInstance().getPlayer();
		Item[] bag = player.getItems();
		Item[] worn = player.getEquipment();
		boolean wasWorn = false;
		// The item is cleared from every slot it is in before being placed, so it never sits in
		// two slots.
		for (int i = 0; i < worn.length; i++) {
			if (worn[i] == this) {
				worn[i] = null;
				wasWorn = true;
			}
		}
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == this) {
				bag[i] = null;
			}
		}
		// bagIndex must lie within the bag; whatever it held is replaced.
		bag[bagIndex] = this;
		if (wasWorn) {
			player.recalcStats();
		}
	}

	/** Recalculates the stats when the player wears this item. */
	private void refreshWearer() {
		Player player = Game.getInstance().getPlayer();
		Item[] worn = player.getEquipment();
		for (int i = 0; i < worn.length; i++) {
			if (worn[i] == this) {
				player.recalcStats();
				return;
			}
		}
	}

	/**
	 * Loot of a monster at world (x, y). Nothing in the world picks items up,
	 * so the item goes straight into the player's bag, with a bubble text;
	 * it is lost when the bag is full.
	 */
	public final void drop(int x, int y) {
		Player player = Game.getInstance().getPlayer();
		// The whole count must fit. Otherwise nothing goes in and the bubble shows text 89.
		if (player.freeSpaceFor(this) < this.count) {
			player.setBubbleText(Game.getText(89));
			return;
		}
		player.addItem(this, this.count);
		player.setBubbleText(Game.getText(199) + this.name);
	}

	/** Saves all but the id: count, upgrade level, rarity and the socketed gem ids. */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeByte(this.count);
		out.writeByte(this.upgradeLevel);
		out.writeByte(this.rarity);
		// Socket count as a byte, then one short per socket with -1 for an empty one; readState
		// reads the same order.
		out.writeByte(this.sockets.length);
		for (int i = 0; i < this.sockets.length; i++) {
			out.writeShort(this.sockets[i] == null ? -1 : this.sockets[i].id);
		}
	}

	/**
	 * The id is not stored, so the caller creates the item with fromId first. This call then
	 * overwrites count, level, rarity and sockets, and the gems come back as fresh table
	 * instances.
	 */
	public final void readState(DataInputStream in) throws IOException {
		this.count = in.readByte();
		this.upgradeLevel = in.readByte();
		this.rarity = in.readByte();
		this.sockets = new Item[in.readByte()];
		for (int i = 0; i < this.sockets.length; i++) {
			short gem = in.readShort();
			if (gem != -1) {
				this.sockets[i] = fromId(gem);
			}
		}
	}
}
