/*
 * Keeps running stat totals for seven forge slots, plus a packed record of the level each slot
 * holds. setSlotLevel and clearSlot update slotBits and ask the script global forgeSword for the
 * effect list of a part and level. They then add or subtract those values through
 * applyForgeEffects, swap the matching bits in the player's time-chip byte and have the player
 * recompute stats. buildEffectDescription runs the same script only to format the list as text.
 * writeTo and readFrom save and load the totals and slotBits in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The totals are sums built up step by step, not recomputed from slotBits, so they stay consistent
 * only if every slot change passes through setSlotLevel or clearSlot.
 */
public final class ForgeStats {
    /*
     * Forge effect types: 0 = 血气 1 = 最大血气 2 = 灵气 3 = 最大灵气 4 = 经验 5 = 物理攻击 6 = 物理防御 7 = 物理暴击 8 = 物理韧性
     * 9 = 魔法攻击 10 = 魔法防御 11 = 魔法暴击 12 = 魔法韧性
     */

    private short maxHp;
    private short maxSpirit;
    private short physicalAttack;
    private short physicalDefense;
    private short physicalCrit;
    private short physicalToughness;
    private short magicAttack;
    private short magicDefense;
    private short magicCrit;
    private short magicToughness;
    /**
     * A nibble of 0 marks an empty slot; any other value is the slot's level, one above the level
     * index passed to the script and used for chip bits.
     */
    private int slotBits; // 4 bits per slot, 7 slots: only lower 28 bits available
    public final short getMaxHp() {
        return maxHp;
    }
    public final short getMaxSpirit() {
        return maxSpirit;
    }
    public final short getMagicDefense() {
        return magicDefense;
    }
    
    public final short getMagicAttack() {
        return magicAttack;
    }
    public final short getMagicToughness() {
        return magicToughness;
    }
    public final short getMagicCrit() {
        return magicCrit;
    }
    public final short getPhysicalCrit() {
        return physicalCrit;
    }
    public final short getPhysicalDefense() {
        return physicalDefense;
    }
    public final short getPhysicalAttack() {
        return physicalAttack;
    }
    public final short getPhysicalToughness() {
        return physicalToughness;
    }
    public final int getSlotBits() {
        return slotBits;
    }
    /**
     * Runs the forgeSword script with part and level and reads the result as a list indexed from
     * 1, each entry holding the effect type at index 1 and its value at index 2. Each known type
     * adds one line with its label and a plus value, and types outside 0 to 12 are skipped. Null
     * comes back when the script returns null or an empty list.
     */
    public static String buildEffectDescription(final int part, final int level) {
        final Game g = Game.getInstance();
        final ScriptRunner sr = g.getScriptRunner();
        final MenuNode s = (MenuNode)sr.getGlobals().get("forgeSword");
        final DataNode list = (DataNode)sr.run(s, new Long(part), new Long(level), null);
        if (list != null) {
            final int count = list.size();
            if (count > 0) {
            	final StringBuffer sb = new StringBuffer();
            	sb.append("镶嵌效果：");
                for (int i = 1; i <= count; i++) {
                    final DataNode entry = (DataNode)list.get(i);
                    final int type = (int)ValueConverter.toLong(entry.get(1)).longValue();
                    final int value = (int)ValueConverter.toLong(entry.get(2)).longValue();
                    switch (type) {
	                    case 0:
	                    	sb.append("\n\\c0000000087b0血气： \\c000000FF0000+").append(value);
	                        break;
	                    case 1:
	                    	sb.append("\n\\c0000000087b0最大血气： \\c000000FF0000+").append(value);
	                        break;
	                    case 2:
	                    	sb.append("\n\\c0000000087b0灵气： \\c000000FF0000+").append(value);
	                        break;
	                    case 3:
	                    	sb.append("\n\\c0000000087b0最大灵气： \\c000000FF0000+").append(value);
	                        break;
	                    case 4:
	                    	sb.append("\n\\c0000000087b0经验： \\c000000FF0000+").append(value);
	                        break;
	                    case 5:
	                    	sb.append("\n\\c0000000087b0物理攻击： \\c000000FF0000+").append(value);
	                        break;
	                    case 6:
	                    	sb.append("\n\\c0000000087b0物理防御： \\c000000FF0000+").append(value);
	                        break;
	                    case 7:
	                    	sb.append("\n\\c0000000087b0物理暴击： \\c000000FF0000+").append(value);
	                        break;
	                    case 8:
	                    	sb.append("\n\\c0000000087b0物理韧性： \\c000000FF0000+").append(value);
	                        break;
	                    case 9:
	                    	sb.append("\n\\c0000000087b0魔法攻击： \\c000000FF0000+").append(value);
	                        break;
	                    case 10:
	                    	sb.append("\n\\c0000000087b0魔法防御： \\c000000FF0000+").append(value);
	                        break;
	                    case 11:
	                    	sb.append("\n\\c0000000087b0魔法暴击： \\c000000FF0000+").append(value);
	                        break;
	                    case 12:
	                    	sb.append("\n\\c0000000087b0魔法韧性： \\c000000FF0000+").append(value);
	                        break;
	                    default:
	                        break;
                    }
                }
               
                return sb.toString();
            }
        }
        return null;
    }
    /**
     * mul is 1 to add an effect list and -1 to remove it. Only types 1, 3 and 5 to 12 change a
     * total; types 0, 2 and 4 appear in the description but are not kept here. Each += narrows
     * back to short, so a sum past the short range wraps.
     */
    private void applyForgeEffects(int mul, final int part, final int level) {
        final Game g = Game.getInstance();
        final ScriptRunner sr = g.getScriptRunner();
        final MenuNode s = (MenuNode)sr.getGlobals().get("forgeSword");
        final DataNode list = (DataNode)sr.run(s, new Long(part), new Long(level), null);
        if (list != null) {
            final int count = list.size();
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    final DataNode entry = (DataNode)list.get(i);
                    final int type = (int)ValueConverter.toLong(entry.get(1)).longValue();
                    final int value = (int)ValueConverter.toLong(entry.get(2)).longValue() * mul;
                    switch (type) {
                    case 1:
                    	maxHp += value;
                        break;
                    case 3:
                    	maxSpirit += value;
                        break;
                    case 5:
                    	physicalAttack += value;
                        break;
                    case 6:
                    	physicalDefense += value;
                        break;
                    case 7:
                    	physicalCrit += value;
                        break;
                    case 8:
                    	physicalToughness += value;
                        break;
                    case 9:
                    	magicAttack += value;
                        break;
                    case 10:
                    	magicDefense += value;
                        break;
                    case 11:
                    	magicCrit += value;
                        break;
                    case 12:
                    	magicToughness += value;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Counts the non-zero nibbles among the lowest seven; bits above 27 are never looked at.
     */
    public final int countUsedSlots() {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if ((slotBits & (0xF << (i << 2))) != 0) {
                count++;
            }
        }
        return count;
    }
    /**
     * level is 1-based as stored in the nibble, while the script and the chip byte use level - 1.
     * The new effects are added before the old ones are removed, and stats are recomputed only
     * after both. Example: part 2 holding 3, then setSlotLevel(2, 5): bits 8 to 11 become 5,
     * script level 4 is added, chip bit 4 is cleared, chip bit 2 is set again and script level 2
     * is subtracted. It always returns true.
     */
    public final boolean setSlotLevel(final int part, final int level) {
        final int oldLevel = ((slotBits >> (part << 2)) & 0xF) - 1;
        slotBits &= ~(0xF << (part << 2));
        // level is not masked here, so it must fit in four bits to stay out of the neighbouring
        // slot.
        slotBits |= (level << (part << 2));
        applyForgeEffects(1, part, level - 1);
        Player p;
        byte b;
        p = Game.getInstance().getPlayer();
        b = p.getTimeChips();
        b &= ~(1 << (level - 1));
        if (oldLevel >= 0) {
            b |= (1 << oldLevel);
            applyForgeEffects(-1, part, oldLevel);
        }
        p.setTimeChips(b);
        p.recalcStats();
        return true;
    }
    /**
     * Empties the slot. If it held a level, that level's chip bit is set again, its effects are
     * subtracted and stats are recomputed. An already empty slot only has its nibble cleared.
     * Always returns true.
     */
    public final boolean clearSlot(final int part) {
        final int oldLevel = ((slotBits >> (part << 2)) & 0xF) - 1;
        Player p;
        byte b;
        slotBits &= ~(0xF << (part << 2));
        if (oldLevel >= 0) {
            p = Game.getInstance().getPlayer();
            b = p.getTimeChips();
            b |= (1 << oldLevel);
            p.setTimeChips(b);
            applyForgeEffects(-1, part, oldLevel);
            p.recalcStats();
        }
        return true;
    }
    /**
     * Writes ten shorts and then the slot int, 24 bytes, in exactly the order readFrom reads them;
     * a null stream writes nothing.
     */
    public final void writeTo(final DataOutputStream os) throws IOException {
        if (os == null) {
            return;
        }
        try {
            os.writeShort(maxHp);
            os.writeShort(maxSpirit);
            os.writeShort(physicalAttack);
            os.writeShort(physicalDefense);
            os.writeShort(physicalCrit);
            os.writeShort(physicalToughness);
            os.writeShort(magicAttack);
            os.writeShort(magicDefense);
            os.writeShort(magicCrit);
            os.writeShort(magicToughness);
            os.writeInt(slotBits);
        } catch (final Exception e) {
            throw e;
        }
    }
    /**
     * Restores the totals as saved rather than rerunning the script, and does not make the player
     * recompute stats; a null stream leaves every field unchanged.
     */
    public final void readFrom(final DataInputStream is) throws IOException {
        if (is == null) {
            return;
        }
        try {
            maxHp = is.readShort();
            maxSpirit = is.readShort();
            physicalAttack = is.readShort();
            physicalDefense = is.readShort();
            physicalCrit = is.readShort();
            physicalToughness = is.readShort();
            magicAttack = is.readShort();
            magicDefense = is.readShort();
            magicCrit = is.readShort();
            magicToughness = is.readShort();
            slotBits = is.readInt();
        } catch (final Exception e) {
            throw e;
        }
    }
}
