/*
 * Models the player character: it loads base stats from script data, derives current stats from
 * level, growth and equipped items, and keeps an inventory, equipment slots and packed quick
 * slots. writeState and readState persist all of this, and they must handle the fields in exactly
 * the same order. onEvent turns key input into movement masks, slot uses and setAnimation calls,
 * and updateAi then advances the state machine each tick: it chains attack combos, ends hit
 * reactions and resolves the down-press special moves. Several values are bit-packed and shared
 * between methods: colorBits holds the talent levels and points, mapBits holds the open-map flags
 * plus stage and entry, and order holds the talent bar order. drawHud reads the same packed data
 * to paint its bars, level digits and quick-slot icons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The inherited state holds the current animation id set by setAnimation, and updateAi switches on
 * it. The inherited team doubles as the attack variant that indexes attackAnims.
 */
public final class Player extends GameObject
{

	
	private byte timeChips;
	/**
	 * Inventory slots, where a null entry is empty; a stackable item keeps its amount in its own
	 * count, which setCount takes as a byte.
	 */
	private Item[] items;
	/**
	 * Equipped items; recalcStats adds the effects of each one and of the items in its sockets.
	 */
	private Item[] equipment;
	
	/**
	 * Each entry packs a type in the top 4 bits and an id in the low 12, as setSkillSlot builds
	 * them; 0 marks an empty slot, which useSlot ignores.
	 */
	private short[] skillSlots; 
	
	
	private FontRenderer systemSprites;
	private FontRenderer iconSprites;
	private Animation frameAnim;
	

	/**
	 * Extra stat points that recalcStats adds on top of the level formula; writeState saves them
	 * right after the skill slots.
	 */
	private ForgeStats growth;
	private int coins;
	private int gems;
	/**
	 * Skill points granted for each level gained in setExperience; loaded from the second value of
	 * the skill entry.
	 */
	private byte growthRate;

	/**
	 * Bits 0 to 19 flag opened maps, bits 20 to 25 hold the stage and bits 26 to 31 the entry.
	 */
	private int mapBits;
	/**
	 * Map id most recently opened by openMap, or -1 after clearLastFlag.
	 */
	private byte lastFlag = -1;
	
	/**
	 * Sprite sequence ids handed to setSpriteId by setAnimation and updateAi for the movement
	 * states; landAnim is used for state 2.
	 */
	private byte landAnim = 8;
	private byte standAnim = 0;
	private byte idleOnceAnim = 1;
	private byte idleLoopAnim = 2;
	private byte walkAnim = 3;
	private byte jumpAnim = 4;
	private byte airAnim = 5;
	private byte fallStartAnim = 6;
	private byte fallAnim = 7;
	
	

	/**
	 * Indexed by team while attacking: 0 to 4 form the combo that updateAi cycles, 5 is the
	 * variant attack() picks when isFree(0) holds, and useSlot sets 6 plus the tower kind for
	 * tower casts.
	 */
	private byte[] attackAnims = { 14, 15, 16, 17, 18, 19, 21, 22, 23 };
	/**
	 * Hit sprites chosen by interact for damage types 0/2, 1 and 3; setAnimation uses entry 3 for
	 * state 5 with moveType 1 and entry 2 for state 14.
	 */
	private byte[] hitAnims = { 9, 10, 11, 12, 13 };


	private byte specialAnim = 20;
	private byte reviveAnim = 24;


	/**
	 * Set when attack is pressed during state 9, so the next combo step starts once the current
	 * attack sprite finishes.
	 */
	private boolean pendingNext;
	/**
	 * Down presses counted by onEvent in state 3; updateAi turns one press into the special attack
	 * and two into quick slot 8.
	 */
	private byte downPresses = 0;
	/**
	 * Tick of the first down press, which updateAi uses to time the wait for a second press.
	 */
	private int firstDownTick;
	
	/** Initial health ( high byte for per-level gain ). **/
	private short hpBase;
	/** Initial spirit (mana) ( high byte for per-level gain ). **/
	private short mpBase;
	/** Initial physical attack ( high byte for per-level gain ). **/
	private short phyDmgBase;
	/** Initial physical defense ( high byte for per-level gain ). **/
	private short phyDefBase;
	/** Initial physical critical ( high byte for per-level gain ). **/
	private short phyCritBase;
	/** Initial physical toughness ( high byte for per-level gain ). **/
	private short phyTenBase;
	/** Initial magic attack ( high byte for per-level gain ). **/
	private short magDmgBase;
	/** Initial magic defense ( high byte for per-level gain ). **/
	private short magDefBase;
	/** Initial magic critical ( high byte for per-level gain ). **/
	private short magCritBase;
	/** Initial magic toughness ( high byte for per-level gain ). **/
	private short magTenBase;
	
	
	public Player()
	{
		// The slot arrays must exist before initDefaultSlots and setSkillSlot write into
		// skillSlots.
		items = new Item[48];
		equipment = new Item[8];
		skillSlots = new short[12];
		initDefaultSlots(true);
		iconSprites = FontRenderer.load("I_Icon.xmod");
		systemSprites = FontRenderer.load("I_System.xmod");
		frameAnim = Animation.load("I_System.xani");
		overlaySprite = Animation.load("E_BoyLight.xani");
		// Slot 7 becomes type 3 with id 0, the first tower attachment, packed as 0x3000; drawHud
		// shows slot 7 as its first quick-slot icon.
		setSkillSlot(7, 3, 0);
		//set initial stats.
		growth = new ForgeStats();
		sprite = Animation.load("A_Boy.xani");
	}
	
	/** 
	 * Reset player data for new game.
	 **/
	public final void resetForNewGame()
	{
		for(int n = 0; n < items.length; n++)
		{
			items[n] = null;
		}
		
		for(int n = 0; n < equipment.length; n++)
		{
			equipment[n] = null;
		}
		
		for(int n = 0; n < skillSlots.length; n++)
		{
			skillSlots[n] = 0;
		}
		
		// attachments may be null when no tower has been added, and readState also sets it to
		// null.
		if(attachments != null)
		{
			attachments.removeAllElements();
		}

		// The slots were zeroed above, so the default move slots and tower slot 7 are written
		// again just as in the constructor.
		initDefaultSlots(true);
		setSkillSlot(7, 3, 0);
		
		timeChips = 0;
		// A fresh ForgeStats drops all growth bonuses; current stats keep their values until
		// recalcStats runs.
		growth = new ForgeStats();
		coins = 0;
		gems = 0;
		worldX = 0;
		worldY = 0;
        // Clears the opened maps together with the stage and entry held in the upper bits.
        mapBits = 0;
	}
	

	/**
	 * Each stat entry is a list whose first element is the base value and whose second is the
	 * per-level step, and current values are computed for the current level. Entries missing from
	 * node leave the matching fields unchanged.
	 */
	public final void loadProps(DataNode node, DataNode drops)
	{
		Object object = (node.get("exprience"));
		
		if(object != null)
		{
			DataNode data = (DataNode)object;
			int mul = (int)ValueConverter.toNumber(data.get(1)).longValue();      //base
			int mod = (int)ValueConverter.toNumber(data.get(2)).longValue();      //step
			// Experience is assigned, not added: base 10 and step 5 give 20 at level 2.
			experience = mul + level * mod;
		}
		
		object = (node.get("base"));
		
		if(object != null)
		{
			DataNode data = (DataNode)object;
			
			object = (data.get("hp"));
			
			if(object != null)
			{
				DataNode array = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(array.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(array.get(2)).longValue();      //step
				// The base goes in the low byte and the step in the high byte, as recalcStats
				// unpacks them, so each must fit in 0 to 255; base 100 and step 5 give 0x0564 =
				// 1380.
				hpBase = (short)(mod << 8 | mul);
				// Hp starts full at the level value, e.g. 100 + 3 * 5 = 115 at level 3, without
				// growth or equipment until recalcStats adds them.
				maxHp = hp = (short)(mul + level * mod);
			}
			
			object = (data.get("mp"));
			
			if(object != null)
			{
				DataNode array = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(array.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(array.get(2)).longValue();      //step
				mpBase = (short)(mod << 8 | mul);
				maxMp = mp = (short)(mul + level * mod);
			}
			
			object = (data.get("phydmg"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				phyDmgBase = (short)(mod << 8 | mul);
				physicalAttack = (short)((mul + level * mod));
			}
			
			object = (data.get("phydef"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				phyDefBase = (short)(mod << 8 | mul);
				physicalDefense = (short)((mul + level * mod));
			}
			
			object = (data.get("phycrit"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				phyCritBase = (short)(mod << 8 | mul);
				physicalCrit = (short)((mul + level * mod));
			}
			
			object = (data.get("phyten"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				phyTenBase = (short)(mod << 8 | mul);
				physicalToughness = (short)((mul + level * mod));
			}
			
			object = (data.get("magicdmg"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				magDmgBase = (short)(mod << 8 | mul);
				magicAttack = (short)((mul + level * mod));
			}
			
			object = (data.get("magicdef"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				magDefBase = (short)(mod << 8 | mul);
				magicDefense = (short)((mul + level * mod));
			}
			
			object = (data.get("magiccrit"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				magCritBase = (short)(mod << 8 | mul);
				magicCrit = (short)((mul + level * mod));
			}
			
			object = (data.get("magicten"));
			
			if(object != null)
			{
				DataNode attribute = (DataNode)object;
				int mul = (int)ValueConverter.toNumber(attribute.get(1)).longValue();      //base
				int mod = (int)ValueConverter.toNumber(attribute.get(2)).longValue();      //step
				magTenBase = (short)(mod << 8 | mul);
				magicToughness = (short)((mul + level * mod));
			}
		}
		
		object = (node.get("talent"));
		
		if(object != null)
		{
			// Packs talent levels 1 to 5 into bytes 0 to 4 of colorBits, the points gained per
			// level into byte 5 and the available points into bits 48 and up. The sixth element is
			// a nested list whose second value is the per-level gain and whose first is the
			// starting points. Assigning colorBits drops any earlier talents and points.
			DataNode data = (DataNode)object;
			int mul = (int)ValueConverter.toNumber(data.get(1)).longValue();      //base
			colorBits = mul;
			int mod = (int)ValueConverter.toNumber(data.get(2)).longValue();      //step
			colorBits |= (((long)mod) << 8);
			int pow = (int)ValueConverter.toNumber(data.get(3)).longValue();      //step
			colorBits |= (((long)pow) << 16);
			int acc = (int)ValueConverter.toNumber(data.get(4)).longValue();      //step
			colorBits |= (((long)acc) << 24);
			int pool = (int)ValueConverter.toNumber(data.get(5)).longValue();      //step
			colorBits |= (((long)pool) << 32);
			data = (DataNode)data.get(6);
			int pointsPerLevel = (int)ValueConverter.toNumber(data.get(2)).longValue();
			colorBits |= (((long)pointsPerLevel) << 40);
			int points = (int)ValueConverter.toNumber(data.get(1)).longValue();
			colorBits |= (((long)points) << 48);
		}
		
		
		object = (node.get("skill"));
		
		if(object != null)
		{
			DataNode data = (DataNode)object;
			// skillPoints is set from the first value, and growthRate from the second is added for
			// each level in setExperience.
			skillPoints = (short)ValueConverter.toNumber(data.get(1)).longValue();      //base
			growthRate = (byte)((int)ValueConverter.toNumber(data.get(2)).longValue());      //step
		}
		
		
		object = (node.get("v"));
		
		if(object != null)
		{
			DataNode data = (DataNode)object;
			maxSpeedX = ((int)ValueConverter.toNumber(data.get(1)).longValue());      //base
			// Speeds are scaled by 1024 (shift by 10), so 3 becomes 3072.
			maxSpeedX <<= 10;
			maxSpeedY = ((int)ValueConverter.toNumber(data.get(2)).longValue());      //base
			maxSpeedY <<= 10;
		}
	}
	
	/**
	 * Any field that is added or moved must change here and in readState together, or saved data
	 * will be misread from that point on.
	 */
	public final void writeState(DataOutputStream output) throws IOException
	{
		// A null stream writes nothing and throws nothing.
		if(output == null) return;
		
		try
		{
			output.writeInt(worldX);  
			output.writeInt(worldY);  
			output.writeByte(flags);
			output.writeUTF(label);
			output.writeInt(experience);
			output.writeShort(hp);             
			output.writeShort(maxHp);   
			output.writeShort(mp);             
			output.writeShort(maxMp);
			output.writeByte(level);
			output.writeShort(physicalAttack);
			output.writeShort(physicalDefense);
			output.writeShort(physicalCrit);
			output.writeShort(physicalToughness);
			output.writeShort(magicAttack);
			output.writeShort(magicDefense);
			output.writeShort(magicCrit);
			output.writeShort(magicToughness);
			output.writeShort(phyDmgBase);
			output.writeShort(phyDefBase);
			output.writeShort(phyCritBase);
			output.writeShort(phyTenBase);
			output.writeShort(magDmgBase);
			output.writeShort(magDefBase);
			output.writeShort(magCritBase);
			output.writeShort(magTenBase);
			output.writeShort(mpBase);
			output.writeShort(hpBase);
			output.writeInt(mapBits);
            output.writeByte(growthRate);
            output.writeInt(coins);
            output.writeInt(gems);
            output.writeByte(timeChips);
            output.writeLong(colorBits);
            // Packs the five talent bar entries as 4-bit nibbles, order[0] lowest, so each entry
            // must be 0 to 15; the order 1,2,3,4,5 packs to 0x54321.
            output.writeInt((order[4] << 16) | (order[3] << 12) | (order[2] << 8) | (order[1] << 4) | order[0]);
            output.writeShort(skillPoints);
            // Array lengths go out as single bytes and readState reads them with the signed
            // readByte, so each length must stay below 128.
            output.writeByte(skillSlots.length);
            
            for(int i = 0; i < skillSlots.length; i++)
            {
                output.writeShort(skillSlots[i]);
            }
            
            // growth sits between the skill slots and the towers, and readState calls readFrom at
            // the same point.
            growth.writeTo(output);
            
            if(attachments == null)
            {
                output.writeByte(0);
            }
            else
            {
                output.writeByte(attachments.size());
                
                for(int i = 0; i < attachments.size(); i++)
                {
                    // Each attachment is cast to Tower, and its kind byte comes first so that
                    // readState can construct a Tower of that kind before calling load.
                    Tower tower = (Tower)attachments.elementAt(i);
                    output.writeByte(tower.getKind());
                    tower.save(output);
                }
            }
            
            output.writeByte(items.length);
            
            for(int i = 0; i < items.length; i++)
            {
                if(items[i] != null)
                {
                    output.writeShort(items[i].getId());
                    items[i].writeState(output);
                }
                else
                { 
                    // -1 marks an empty slot, and readState leaves that slot null.
                    output.writeShort(-1);
                }
            }
            
            output.writeByte(equipment.length);
            
            for(int i = 0; i < equipment.length; i++)
            {
                if(equipment[i] != null)
                {
                    output.writeShort(equipment[i].getId());
                    equipment[i].writeState(output);
                }
                else
                {
                    output.writeShort(-1);
                }
            }
        }
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Arrays are reallocated to the stored lengths, so a save with fewer slots shrinks items,
	 * equipment or skillSlots.
	 */
	public final void readState(DataInputStream input) throws IOException
	{
		if(input == null) return;
		
		try
		{
			worldX = input.readInt();  
			worldY = input.readInt();  
			flags = input.readByte();
			label = input.readUTF();
			experience = input.readInt(); 
			hp = input.readShort();             
			maxHp = input.readShort();
			mp = input.readShort();             
			maxMp = input.readShort();
			level = input.readByte();
			physicalAttack = input.readShort();
			physicalDefense = input.readShort();
			physicalCrit = input.readShort();
			physicalToughness = input.readShort();
			magicAttack = input.readShort();
			magicDefense = input.readShort();
			magicCrit = input.readShort();
			magicToughness = input.readShort();
			phyDmgBase = input.readShort();
			phyDefBase = input.readShort();
			phyCritBase = input.readShort();
			phyTenBase = input.readShort();
			magDmgBase = input.readShort();
			magDefBase = input.readShort();
			magCritBase = input.readShort();
			magTenBase = input.readShort();
			mpBase = input.readShort();
			hpBase = input.readShort();
			mapBits = input.readInt();
            growthRate = input.readByte();
            coins = input.readInt();
            gems = input.readInt();
            timeChips = input.readByte();
            colorBits = input.readLong();
            // order is rebuilt from nibbles, lowest first, so 0x54321 yields 1,2,3,4,5.
            order = new byte[5];
            int switches = input.readInt();
            order[0] = (byte)(switches & 0xf);
            switches >>= 4;
            order[1] = (byte)(switches & 0xf);
            switches >>= 4;
            order[2] = (byte)(switches & 0xf);
            switches >>= 4;
            order[3] = (byte)(switches & 0xf);
            switches >>= 4;
            order[4] = (byte)(switches & 0xf);
            skillPoints = input.readShort();
            skillSlots = new short[input.readByte()];
            
            for(int i = 0; i < skillSlots.length; i++)
            {
                skillSlots[i] = input.readShort();
            }
            
            growth.readFrom(input);
            byte count = input.readByte();
            // The list is cleared before the saved towers are re-added through addAttachment, so
            // no towers from before the load remain.
            attachments = null;
            
            for(int i = 0; i < count; i++)
            {
                Tower tower = new Tower(input.readByte());
                tower.load(input);
                addAttachment(tower);
            }
            
            items = new Item[input.readByte()];
            
            for(int i = 0; i < items.length; i++)
            {
                short id = input.readShort();
                
                if(id != -1) 
                {
                    // Item.fromId builds a new item for the id, and the item's own readState then
                    // consumes its saved fields.
                    Item item = Item.fromId(id);
                    item.readState(input);
                    items[i] = item;
                }
            }
            
            equipment = new Item[input.readByte()];
            
            for(int i = 0; i < equipment.length; i++)
            {
                short id = input.readShort();
                
                if(id != -1) 
                {
                    Item item = Item.fromId(id);
                    item.readState(input);
                    equipment[i] = item;
                }
            }
            
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/** 
	 * Get font sprites containing Arabic numbers.
	 * 
	 * @return the font sprites.
	 **/
	public final FontRenderer getSystemSprites()
	{
		return systemSprites;
	}
	
	/**
	 * Type-1 slots hold a movement mask for applyMove. Slot 2 jumps with mask 16, and slots 4 and
	 * 6 use masks 4 and 8, the masks onEvent sends for keys 3 and 4. Slot 8 uses mask 32 and is
	 * reached by a quick double press of down.
	 */
	private void initDefaultSlots(boolean sacrifice)
	{
		setSkillSlot(2, 1, 16);
		setSkillSlot(4, 1, 4);
		setSkillSlot(6, 1, 8);
		setSkillSlot(8, 1, 32);
	}
	
	/** 
	 * Count items with the given id.
	 * 
	 * @param id the item id.
	 **/
	public final int countItems(int id)
	{
		// Sums counts over every stack of the id, so stacks of 5 and 8 give 13.
		int count = 0;
		
		for(int n = 0; n < items.length; n++)
		{
			if(items[n] != null && items[n].getId() == id)
			{
				count += items[n].getCount();
			}
		}
		
		return count;
	}
	
	/**
	 * Get the free space for an item. 
	 * 
	 * @param item the item.
	 */
	public final int freeSpaceFor(Item item)
	{
		int free = 0;
		
		// A non-stacking item counts one per empty slot. A stacking item counts a full stack per
		// empty slot plus the headroom in stacks of the same id: maxStack 20 with two empty slots
		// and a stack of 15 gives 40 + 5 = 45.
		if(item.getMaxStack() == 1)
		{
			for(int n = 0; n < items.length; n++)
			{
				if(items[n] == null)
				{
					free++;
				}
			}
		}
		else
		{
			for(int n = 0; n < items.length; n++)
			{
				if(items[n] == null) free += item.getMaxStack();
				else if(items[n].getId() == item.getId())
				{
					free += item.getMaxStack() - items[n].getCount();
				}
			}
		}
		
		return free;
	}
	
	/** 
	 * Add an amount of an item.
	 * 
	 * @param item the item.
	 * @param count the amount.
	 **/
	public final void addItem(Item item, int count)
	{
		// A null item adds nothing.
		if(item == null) return;
		// Each non-stacking piece is a fresh Item.fromId in the next empty slot until count runs
		// out; pieces beyond the empty slots are not stored, and freeSpaceFor gives how many fit.
		if(item.getMaxStack() == 1)
		{
			//add new items
			for(int n = 0; n < items.length; n++)
			{
				if(count <= 0) break;
				if(items[n] == null)
				{
					Item deep = Item.fromId(item.getId());
					items[n] = deep;
					count--;
				}
			}
		}
		else
		{
			//add to existing items.
			for(int n = 0; n < items.length; n++)
			{
				if(items[n] == null) continue;
				if(items[n].getId() != item.getId()) continue;
				
				// Existing stacks of the id are topped up first, in slot order.
				int freeSlots = items[n].getMaxStack() - items[n].getCount();
				
				if(freeSlots == 0) continue;
				
				// With maxStack 20, a stack of 15 and count 12, the stack goes to 20, count drops
				// to 7, and the second loop puts the 7 in the first empty slot.
				if(freeSlots >= count)
				{
					items[n].setCount((byte)(items[n].getCount() + count));
					return;
				}
				else
				{
					items[n].setCount(items[n].getMaxStack());
					count -= freeSlots;
					if(count == 0) return;
				}
			}
			//add new items
			for(int n = 0; n < items.length; n++)
			{
				if(items[n] == null)
				{
					Item deep = Item.fromId(item.getId());
					
					// Amounts above maxStack fill one full stack per empty slot until the rest
					// fits; stored counts are cast to byte.
					if(count <= item.getMaxStack())
					{
						deep.setCount((byte)count);
						items[n] = deep;
						break;
					}
					else
					{
						deep.setCount(deep.getMaxStack());
						count -= deep.getMaxStack();
						items[n] = deep;
					}
				}
			}
		}
	}
	
	/** 
	 * Remove an item from inventory slots.
	 * 
	 * @param item the item.
	 **/
	public final void removeItem(Item item)
	{
		// Matches by reference, not by id, and clears only the first slot holding that exact
		// object.
		for(int n = 0; n < items.length; n++)
		{
			if(items[n] == item)
			{
				items[n] = null;
				return;
			}
		}
	}
	
	/** 
	 * Remove an item from inventory slots.
	 * 
	 * @param item the item.
	 * @param count the amount to remove.
	 **/
	public final void consumeItem(Item item, int count)
	{
		if(item == null) return;
		for(int n = 0; n < items.length; n++)
		{
			// Also matches by reference: asking for at least the held count empties the slot, and
			// asking for fewer lowers it, so a count of 5 minus 2 leaves 3.
			if(items[n] == item)
			{
				if(items[n].getCount() <= count)
				{
					items[n] = null;
				}
				else items[n].setCount((byte)(items[n].getCount() - count));
				return;
			}
		}
	}
	
	/** 
	 * Remove an item by id from inventory slots.
	 * 
	 * @param id the item id.
	 * @param count the amount to remove.
	 **/
	public final void removeItemsById(int id, int count)
	{
		// A zero or negative count removes nothing.
		if(count <= 0) return;
		
		// Walks the slots in order across every stack of the id: with stacks of 5 and 8, removing
		// 7 clears the first stack and leaves 6 in the second. If fewer are held, all stacks of
		// the id are removed.
		for(int n = 0; n < items.length; n++)
		{
			Item next = items[n];
			
			if(next != null && next.getId() == id)
			{
				if(next.getCount() > count) 
				{
					next.setCount((byte)(next.getCount() - count));
					return;
				}
				else
				{
					//remove
					count -= next.getCount();
					items[n] = null;
					if(count == 0) break; 
				}
			}
		}
	}
	
	/** 
	 * Get item slots.
	 * 
	 * @return the item slots.
	 **/
	public final Item[] getItems()
	{
		// Returns the live array, so a caller that writes into it changes the inventory directly.
		return items;
	}
	
	/** 
	 * Get equipment slots.
	 * 
	 * @return the equipment slots.
	 **/
	public final Item[] getEquipment()
	{
		return equipment;
	}
	
	
	/** 
	 * Get the time chips the player owns.
	 * 
	 * @return one bit per time chip.
	 **/
	public final byte getTimeChips()
	{
		return timeChips;
	}
	
	/** 
	 * Set the time chips the player owns.
	 * 
	 * @param timeChips one bit per time chip.
	 **/
	public final void setTimeChips(byte timeChips)
	{
		this.timeChips = timeChips;
	}
	
	/** 
	 * Get number of gems.
	 * 
	 * @return the number of gems.
	 **/
	public final int getGems()
	{
		return gems;
	}

	
	/** 
	 * Set the number of gems.
	 * 
	 * @param gems the number of gems.
	 **/
	public final void setGems(int gems)
	{
		this.gems = gems;
	}
	
	/** 
	 * Get coins number.
	 * 
	 * @return the number of coins.
	 **/
	public final int getCoins()
	{
		return coins;
	}
	
	/** 
	 * Set the number of coins.
	 * 
	 * @param count the number of coins.
	 **/
	public final void setCoins(int count)
	{
		this.coins = count;
	}
	
	/** 
	 * Get player growth stats.
	 * 
	 * @return the growth stats.
	 **/
	public final ForgeStats getGrowth()
	{
		return growth;
	}
	
	/** 
	 * Draw talent bars.
	 * 
	 * @param g the drawing device.
	 * @param x the x coord on screen.
	 * @param y the y coord on screen.
	 **/
	public final void drawTalentBars(Graphics2 g, int x, int y)
	{
		// Bars start at x 60 and lie end to end in the order held in order, and only nonzero
		// talent levels draw. Each bar is 3 pixels high with a lighter line on its middle row.
		int ncurr = 60;
		int color2 = 0xFFFFFF;
		int val = 0;
		
		for(int i = 0; i < 5; i++)
		{
			//change color.
			switch(order[i])
			{
				case 1:
					g.setColor(0x50C01E);
					color2 = 0xB4F995;
					val = (int)(colorBits & 0xFF);
				break;
				case 2:
					g.setColor(0xFF0000);
					color2 = 0xFFC9C9;
					val = (int)((colorBits >> 8) & 0xFF);
				break;
				case 3:
					g.setColor(0xFF7E00);
					color2 = 0xFFE400;
					val = (int)((colorBits >> 16) & 0xFF);
				break;
				case 4:
					g.setColor(0x5757FF);
					color2 = 0xBEBEFF;
					val = (int)((colorBits >> 24) & 0xFF);
				break;
				case 5:
					g.setColor(0xFF00FF);
					color2 = 0xFFBEFF;
					val = (int)((colorBits >> 32) & 0xFF);
				break;
			}
			
			if(val == 0) continue;
			
			// The width is twice the level, so level 15 gives 30 pixels and moves the next bar 30
			// pixels to the right.
			int cw = (val * 200) / 100;
			
			g.fillRect(ncurr, y, cw, 3);
			g.setColor(color2);
			g.drawLine(ncurr, y + 1, ncurr + cw - 1, y + 1);
			ncurr += cw;
		}
		
		g.setColor(0xFFFFFF);
		// (tick * 200 / 100) % 200 is 2 * tick wrapped at 200, so the marker sweeps the 200-pixel
		// track every 100 ticks; tick 130 puts it at x 120.
		g.fillRect(60 + (Game.getTick() * 200) / 100 % 200, y, 2, 3);
		
	}
	
	/** 
	 * Get available talent points.
	 * 
	 * @return the talent points.
	 **/
	public final int getTalentPoints()
	{
		// Available points occupy the top 16 bits, and the 0xFFFF mask drops the sign bits that
		// the signed shift brings in.
		return (int)((colorBits >> 48) & 0xFFFF);
	}
	
	/** 
	 * Get talent value (ids 1 to 5). 
	 * 
	 * @param id the talent id.
	 * @return the talent value.
	 **/
	public final int getTalentLevel(int id)
	{
		switch(id)
		{
			case 1:
			{
				return (int)(colorBits & 0xFF);
			}
			case 2:
			{
				return (int)((colorBits >> 8) & 0xFF);
			}
			case 3:
			{
				return (int)((colorBits >> 16) & 0xFF);
			}
			case 4:
			{
				return (int)((colorBits >> 24) & 0xFF);
			}
			case 5:
			{
				return (int)((colorBits >> 32) & 0xFF);
			}
			default: return 0;
		}
	}
	
	/** 
	 * Set talent points.
	 * 
	 * @param value the talent points.
	 **/
	public final void setTalentPoints(int value)
	{
		// Negative values are stored as 0; the old points are cleared by keeping the low 48 bits,
		// and only the low 16 bits of value survive the shift.
		if(value < 0) value = 0;
		long val = value;
		
		//remove old.
		colorBits &= 0xFFFFFFFFFFFFL;
		//add new.
		colorBits |= val << 48;
	}
	
	/** 
	 * Set talent value (ids 1 to 5). 
	 * 
	 * @param id the talent id.
	 * @param value the talent value.
	 **/
	public final void setTalentLevel(int id, int value)
	{
		// Each talent clears only its own byte before the new value is ORed in, and value is not
		// masked, so it must stay within 0 to 255 to leave the next byte untouched. Ids outside 1
		// to 5 change nothing.
		if(value < 0) value = 0;
		long val = value;
		
		switch(id)
		{
		case 1:
			colorBits = colorBits & (~0xFFL) | val;
		break;
		case 2:
			colorBits = colorBits & (~0xFF00L) | (val << 8);
		break;
		case 3:
			colorBits = colorBits & (~0xFF0000L) | (val << 16);
	    break;
		case 4:
			colorBits = colorBits & (~0xFF000000L) | (val << 24);
		break;
		case 5:
			colorBits = colorBits & (~0xFF00000000L) | (val << 32);
		break;
		default: return;
		}
	}
	
	/** 
	 * Mix the color bar location. 
	 **/
	public final void shuffleTalentSlots()
	{
		// Draws the entries of order at random into a new array and zeroes each one taken from the
		// old array so it cannot be drawn again. All five entries must be nonzero, or the search
		// for a nonzero place never ends.
		byte[] n = new byte[5];
		
		for(int i = 0; i < 5; i++)
		{
			int place;
			while(order[place = MathUtil.randomInt(5)] == 0); //find place 
			n[i] = order[place];
			order[place] = 0;
		}
		
		this.order = n;
	}
	
	/** 
	 * Sync player talents with old talent properties.
	 **/
	public final void syncTalentsFromProps()
	{
		// Rebuilds the talent levels and the per-level gain from the player_prop talent entry in
		// the script globals, and converts the differences between the old and new levels into
		// talent points.
		Game game = Game.getInstance();
		DataNode root = game.getScriptRunner().getGlobals();
		DataNode data = (DataNode)root.get("player_prop");
		// The total starts from the points currently available.
		int add = (int)((colorBits >> 48) & 0xFFFF);
		Object object = (data.get("talent"));
		
		if(object != null)
		{
			DataNode node = (DataNode)object;
			int first = (int)ValueConverter.toNumber(node.get(1)).longValue();
			long bits = first;
			int value = (int)ValueConverter.toNumber(node.get(2)).longValue();
			// getTalentLevel still reads the old levels here, because colorBits is replaced only
			// after every difference is taken. Talent 2 adds two points per level of current minus
			// table, and talent 3 adds two per level of table minus current. Talents 4 and 5 add
			// ten per level of current minus table, so talent 4 at 3 against a table value of 1
			// adds 20.
			add += ((getTalentLevel(2) - value) << 1);
			bits |= (((long)value) << 8);
			value = (int)ValueConverter.toNumber(node.get(3)).longValue();
			add += ((value - getTalentLevel(3)) << 1);
			bits |= (((long)value) << 16);
			value = (int)ValueConverter.toNumber(node.get(4)).longValue();
			add += 10* (getTalentLevel(4) - value);
			bits |= (((long)value) << 24);
			value = (int)ValueConverter.toNumber(node.get(5)).longValue();
			add += 10  * (getTalentLevel(5) - value);
			bits |= (((long)value) << 32);
			node = (DataNode)node.get(6);
			value = (int)ValueConverter.toNumber(node.get(2)).longValue();
			// The table's starting points are not copied; setTalentPoints then fills the top bits
			// with the computed total.
			colorBits = bits | (((long)value) << 40);
			//set talent points
			setTalentPoints(add);
		}
	}
	
	/**
	 * Each effect packs a stat kind in its low byte and an amount in the bits above it; kinds
	 * outside the switch, such as the 0, 2 and 4 that useItem handles, add nothing here.
	 */
	private void addEquipBonus(Item item, int n)
	{
		if(item == null) return;
		
		int[] e = item.getEffects();
		
		for(int i = 0; i < e.length; i++)
		{
			int amt = e[i] >> 8;
			if(n > 0)
			{
				// An upgrade level n above 0 raises the amount by (n + 1) squared percent, rounded
				// down: amount 20 at level 2 gives 20 * 109 / 100 = 21.
				amt = (amt * (100 + (n + 1) * (n + 1))) / 100;
			}
			
			switch(e[i] & 0xFF)
			{
				case 1: maxHp += amt; break;
				case 3: maxMp += amt; break;
				case 5: physicalAttack += amt; break;
				case 6: physicalDefense += amt; break;
				case 7: physicalCrit += amt; break;
				case 8: physicalToughness += amt; break;
				case 9: magicAttack += amt; break;
				case 10: magicDefense += amt; break;
				case 11: magicCrit += amt; break;
				case 12: magicToughness += amt; break;
			}
		}
	}
	
	/** 
	 * Set item/tower to slot.
	 * 
	 * @param slot the slot id.
	 * @param type the type.
	 * @param id the instance id, can be the item index.
	 **/
	public final void setSkillSlot(int slot, int type, int id)
	{
		// The type fills the top 4 bits and the id the low 12, so ids run from 0 to 4095. Type 3
		// with id 0 packs to 0x3000, and type 1 with mask 16 packs to 0x1010.
		skillSlots[slot] = (short)(((type << 12) & 0xF000) | (id & 0xFFF));
	}
	
	public final short[] getSkillSlots()
	{
		return skillSlots;
	}
	
	/**
	 * Acts by slot type: type 1 moves with the stored mask, type 2 uses the inventory item at that
	 * index, and type 3 casts the tower attachment at that index.
	 */
	private void useSlot(int n)
	{
		if(skillSlots[n] == 0) return;
		// The short is sign-extended, but the 0xF000 mask keeps only the type nibble.
		int type = (skillSlots[n] & 0xF000) >> 12;
		
		int indx = skillSlots[n] & 0xFFF;
		
		switch(type)
		{
		case 1:
			// Jump mask 16 is refused after two jumps, and horizontal masks 4 and 8 switch to
			// walking only from state 3 or 9. Other masks, such as 32, go straight to applyMove.
			if((indx & 16) != 0)
			{
				if(jumpCount >= 2) return;
				setAnimation(7);
			}
			else if((indx & 4) != 0
					|| (indx & 8) != 0
					)
			{
				if(state != 3 && state != 9) return;
				setAnimation(4);
			}
			applyMove(indx);
			break;
		case 2:
			Item item = items[indx];
			
			// Only items of type 0 are usable from a slot; an empty slot or any other type does
			// nothing.
			if(item == null  || item.getType() != 0) 
			{
				break;
			}
			else if(!useItem(item))
			{
				// When useItem reports nothing to do, the bubble shows text 6 for an equippable
				// item and text 7 otherwise.
				if(item.isEquippable())
				{
					setBubbleText(Game.getText(6));
				}
				else
				{
					setBubbleText(Game.getText(7));
				}
			}
			break;
		case 3:   
			// Towers are not cast while isFree(0) holds.
			if(isFree(0)) return;
			
			Tower tower = getAttachment(indx);
			
			if(tower == null) break;
			
			// A successful cast costs getSlotA mana and sets team to 6 plus the tower kind, which
			// setAnimation(9) uses to pick the attack sprite.
			if(tower.cast())
			{
				mp -= tower.getSlotA();
				team = (byte)(6 + tower.getKind());
				setAnimation(9);
				break; 
			}
			break;
		}
		
	}
	
	
	/** 
	 * Use a potion from a quick slot: its hp (0), mp (2) and exp (4)
	 * effects, then one piece is gone.
	 * 
	 * @param item the item.
	 * @return false when it would do nothing (hp and mp full).
	 **/
	public final boolean useItem(Item item)
	{
		// Hp and mp effects count only when that stat is below its maximum, while experience
		// always counts; one piece is consumed only if some effect applied.
		int[] e = item.getEffects();
		boolean used = false;
		
		for(int i = 0; i < e.length; i++)
		{
			int amt = e[i] >> 8;
			
			switch(e[i] & 0xFF)
			{
				case 0: if(hp < maxHp) { setHp(hp + amt); used = true; } break;
				case 2: if(mp < maxMp) { setMp(mp + amt); used = true; } break;
				case 4: setExperience(experience + amt); used = true; break;
			}
		}
		
		if(used) consumeItem(item, 1);
		return used;
	}
	
	/** 
	 * Get player experience.
	 * 
	 * @return player experience.
	 **/
	public final int getExperience()
	{
		return experience;
	}
	
	/** 
	 * Set player experience.
	 * 
	 * @param val experience to set.
	 **/
	public final void setExperience(int val)
	{
		boolean chn = false;
		experience = val < 0 ? 0 : val;
		int n;
		
		// The next level costs (level + 49) * (level + 1): 49 at level 0, 100 at level 1 and 153
		// at level 2. At level 1, setting 250 pays 100 to reach level 2 and keeps 150, which is
		// below the 153 needed next, so the loop stops.
		while(experience >= (n = (level + 49) * (level + 1)))
		{
			
			experience -= n;
			level++;
			// Each level adds growthRate skill points and adds byte 5 of colorBits as talent
			// points.
			skillPoints += growthRate;
			//new level.
			setTalentPoints((int)(getTalentPoints() + ((colorBits >> 40) & 0xFF)));
			chn = true;
		}
		
		// Stats are recalculated once after all the levels, and hp and mp are refilled to the new
		// maximums.
		if(chn)
		{
			recalcStats();
			hp = maxHp;
			mp = maxMp;
			setBubbleText(Game.getText(186));
		}
		
	}
	
	/**
	 * Stage and entry each keep 6 bits (0 to 63). The entry lands in bits 26 to 31, so mapBits may
	 * turn negative, and the mask in getStageEntry still recovers it.
	 */
	public final void setStageEntry(int stage, int entry)
	{
		//reset stage and entry.
		mapBits &= 0xFFFFF;
		mapBits |= (stage & 0x3F) << 20;
		mapBits |= (entry & 0x3F) << 26;
	}
	
	
	public final byte[] getStageEntry()
	{
		byte[] s = new byte[2];
		s[0] = (byte)((mapBits >> 20) & 0x3F);
		s[1] = (byte)((mapBits >> 26) & 0x3F);
		return s;
	}
	
	/**
	 * Sets the map's bit and records it in lastFlag only the first time. Map ids must stay below
	 * 20, because bits 20 and up hold the stage and entry.
	 */
	public final void openMap(int map)
	{
		if(isMapOpen(map)) return;
		
		mapBits |=  1 << map;
		lastFlag = (byte)map;
	}
	
	public final boolean isMapOpen(int map)
	{
		if((mapBits & (1 << map)) != 0) return true;
		return false;
	}
	
	public final int getLastFlag()
	{
		return lastFlag;
	}
	
	public final void clearLastFlag(int flag)
	{
		this.lastFlag = -1;
	}
	
	/** 
	 * Draw heads-up-display.
	 * 
	 * @param g the drawing device.
	 **/
	public final void drawHud(Graphics2 g)
	{
		frameAnim.draw(g, 0, 0, 2, frameAnim.getFrameIndex(2, 0), 0, false);
		
		//the the hp bar relative to full health.
		int cw = 42 + ((hp * 88) / maxHp);
		//draw 3 rows.
		g.setColor(0xFF0000);
		// Bars start at x 42 and reach 88 pixels when full, so hp 50 of 200 ends at 42 + 22 = 64;
		// maxHp and maxMp must be nonzero for these divisions.
		g.drawLine(42, 11, cw, 11);
		g.setColor(0xFFC9C9);
		g.drawLine(42, 12, cw, 12);
		g.setColor(0xFF0000);
		g.drawLine(42, 13, cw, 13);
		//draw mp.
		cw = 42 + ((mp * 88) / maxMp);
		g.setColor(0x2020FF);
		g.drawLine(42, 14, cw, 14);
		g.setColor(0xBEBEFF);
		g.drawLine(42, 15, cw, 15);
		g.setColor(0x2020FF);
		g.drawLine(42, 16, cw, 16);
		// The experience bar uses the same level cost as setExperience, so 50 of 100 at level 1
		// reaches x 86.
		cw = 42 + ((experience * 88) / ((level + 49) * (level + 1))) | 0;
		//draw 3 rows.
		g.setColor(0x50C01E);
		g.drawLine(42, 18, cw, 18);
		g.setColor(0xB4F995);
		g.drawLine(42, 19, cw, 19);
		g.setColor(0x50C01E);
		g.drawLine(42, 20, cw, 20);
		frameAnim.draw(g, 160, 240, 3, frameAnim.getFrameIndex(3, 0), 0, false);
		int off = 26;
		// The level is drawn as two digits from systemSprites, and the tens digit is skipped when
		// zero, so level 7 shows only a 7 at x 31.
		int s = (level / 10);
		
		if(s != 0) 
		{
			systemSprites.draw(g, off, 13, s, 0);
		}
		
		off += 5;
		s = level % 10;
		systemSprites.draw(g, off, 13, s, 0);
		
		for(int i = 0; i < 5; i++)
		{
			short val = 0;
			
			
			// The five icons show quick slots 7, 9, 10, 0 and 11 at x 104, 131, 157, 182 and 209;
			// move slots of type 1 draw no icon.
			switch(i)
			{
			case 0: val = skillSlots[7];  off = 104;  break;
			case 1: val = skillSlots[9];  off = 131;  break;
			case 2: val = skillSlots[10]; off = 157;  break;
			case 3: val = skillSlots[0];  off = 182; break;
			case 4: val = skillSlots[11];  off = 209;  break;
			}
			
			// Same unpacking as useSlot: type in the top nibble, index in the low 12 bits.
			int type = (val & 0xF000) >> 12;
			int index = val & 0xFFF;
			
			switch(type)
			{
			case 2: 
				if(items[index] != null)
				{
					short icon = items[index].getIconId();
					if(icon == -1) break;
					iconSprites.draw(g, off, 217, icon, 0);
					
					// Stack counts are drawn as two digits beside the icon.
					if(items[index].getMaxStack() > 1)
					{
						s = items[index].getCount() / 10;
						if(s != 0) 
						{
							systemSprites.draw(g, off + 6, 226, s, 0);
						}
						
						s = items[index].getCount() % 10;
						systemSprites.draw(g, off + 11, 226, s, 0);
					}
				}
			break;
			case 3: 
				Tower tower = getAttachment(index);
				if(tower == null) break;
				s = tower.getTag();
				if(s != -1)
				{
					iconSprites.draw(g, off, 217, s, 0);
				}
				
				//shade the icon while the tower cools down.
				int tt = Game.getTick() - tower.getLastTick();
				// The elapsed ticks are compared with the cooldown getSlotB. shade = tt * 16 /
				// cooldown rows are uncovered from the top, and the remaining 16 - shade rows are
				// dimmed. With a cooldown of 64 and 16 ticks elapsed, shade is 4 and 12 rows stay
				// dimmed.
				if(tt < tower.getSlotB())
				{
					int shade = (tt << 4) / tower.getSlotB();
					g.fillRectAlpha(off, shade + 217, 16, 16 - shade, 0, 50);
				}
			break;
			}
		}
		
		frameAnim.draw(g, 0, 240, 1, frameAnim.getFrameIndex(1, 0), 0, false);
		frameAnim.draw(g, 320, 240, 0, frameAnim.getFrameIndex(0, 0), 0, false);
		drawTalentBars(g, 160, 236);
	}
	
	/** 
	 * Recalculate player stats.
	 **/
	public final void recalcStats()
	{
		// Each stat is the low byte of its base plus level times the high byte, plus growth:
		// hpBase 0x0564 at level 3 with growth 10 gives 100 + 15 + 10 = 125.
		maxHp = (short)((hpBase & 0xFF) + level * ((hpBase >> 8) & 0xFF) + growth.getMaxHp());
		maxMp = (short)((mpBase & 0xFF) + level * ((mpBase >> 8) & 0xFF) + growth.getMaxSpirit());
		//physic attack
		physicalAttack = (short)((phyDmgBase & 0xFF) + level * ((phyDmgBase >> 8) & 0xFF) + growth.getPhysicalAttack());
		//physic defense
		physicalDefense = (short)((phyDefBase & 0xFF) + level * ( (phyDefBase >> 8) & 0xFF) + growth.getPhysicalDefense());
		//critic
		physicalCrit = (short)((phyCritBase & 0xFF) + level * ((phyCritBase >> 8) & 0xFF) + growth.getPhysicalCrit());
		//toughness
		physicalToughness = (short)((phyTenBase & 0xFF) + level * ((phyTenBase >> 8) & 0xFF) + growth.getPhysicalToughness());
		//magic attack
		magicAttack = (short)((magDmgBase & 0xFF) + level * ((magDmgBase >> 8) & 0xFF) + growth.getMagicAttack());
		//magic defense
		magicDefense = (short)((magDefBase & 0xFF) + level * ((magDefBase >> 8) & 0xFF) + growth.getMagicDefense());
		//magic critical
		magicCrit = (short)((magCritBase & 0xFF) + level * ((magCritBase >> 8) & 0xFF) + growth.getMagicCrit());
		//magic toughness
		magicToughness = (short)((magTenBase & 0xFF) + level * ((magTenBase >> 8) & 0xFF) + growth.getMagicToughness());
		
		// Equipment bonuses come on top of that, and socketed items use their host item's upgrade
		// level.
		for(int i = 0; i < equipment.length; i++)
		{
			Item item = equipment[i];
			
			if(item != null)
			{
				//add stats.
				byte lvl = item.getUpgradeLevel();
				addEquipBonus(item, lvl);
				//add handle stats from sockets.
				Item[] s = item.getSockets();
				
				if(s != null)
				{
					for(int j = 0; j < s.length; j++)
					{
						Item sq = s[j];
						
						if(sq != null)
						{
							addEquipBonus(sq, lvl);
						}
					}
				}
			}
		}
		
		// The totals go through the setters only after every bonus is in.
		setMaxHp(maxHp);
		setMaxMp(maxMp);
		setPhysicalDefense(physicalDefense);
		setPhysicalCrit(physicalCrit);
		setPhysicalToughness(physicalToughness);
		setPhysicalAttack(physicalAttack);
		setMagicCrit(magicCrit);
		setMagicDefense(magicDefense);
		setMagicAttack(magicAttack);
		setMagicToughness(magicToughness);
	}
	
	/**
	 * The request is dropped while state is 0 or already equals anim, so no sprite changes and no
	 * event is sent. Ids with no case, such as 10, change state but keep the current sprite, which
	 * lets interact set the hit sprite first.
	 */
	public final synchronized void setAnimation(int anim)
	{
		if(state != 0 && state != anim) 
		{
			state = (byte)anim;
		}
		else return;
		
		switch(anim)
		{
			case 2:
				setSpriteId(landAnim);
			break;
			case 3:
				setSpriteId(standAnim);
			break;
			case 4:
				setSpriteId(walkAnim);
			break;
			case 5: 
				if(moveType == 1 || anim == 2)
				{
					setSpriteId(hitAnims[3]);
				}
				else if(moveType == 0)
					setSpriteId(fallStartAnim);
			break;
			case 6:
				if(moveType == 0) setSpriteId(fallAnim);
			break;
			case 7 :
				if(jumpCount == 2)
				{
					setSpriteId(fallStartAnim);
				}
				else setSpriteId(jumpAnim);
			break;
			case 8 :
				setSpriteId(airAnim);
			break;
			case 9:
				setSpriteId(attackAnims[team]);
			break;
			case 13:
				setSpriteId(specialAnim);
			break;
			case 14:
				setSpriteId(hitAnims[2]);
			break;
			case 16:
				setSpriteId(reviveAnim);
			break;
		}

		World world = Game.getInstance().getWorld();
		
		// The change is announced as world event 2, with the id boxed as a Long.
		if(world != null) world.sendEvent(2, this, new Long(anim));
	}
	
	/**
	 * Key codes 48 to 57 are the ASCII digits '0' to '9', 42 is '*' and 35 is '#'; codes 2 and 6
	 * share handling with 53 and 56.
	 */
	public final void onEvent(int key, int action)
	{
		// Input is ignored while dead, in states 10 and 13, and while moveType is 1, 2 or 3.
		if(hp <= 0) return;
		if(state == 10 || state == 13) return;
		if(moveType == 1 || moveType == 2 || moveType == 3) return;
		// Actions 1 and 3 only end a walk in state 4; every other action goes on to the key
		// switch.
		if(action == 1 || action == 3)
		{
			if(state == 4) 
			{
				stop();
			}
			return;
		}
		
		switch(key) 
		{
			case 2:
			case 53:
			{
				World world = Game.getInstance().getWorld();
				
				if(world != null)
				{
					// Before attacking, the player opens the dialog of the first kind-3 object
					// whose screen box overlaps its own, and attacks only when none does.
					Vector v = world.getObjects();
					
					for(int i = 0; i < v.size(); i++)
					{
						GameObject go = (GameObject)v.elementAt(i);
						
						if(go.getKind() == 3)
						{
							if(MathUtil.intersects(go.getScreenBox(), getScreenBox()))
							{
								((Monster)go).runDialog(true);
								return;
							}
						}
					}
				}
				
				attack();
				return;
			}
			case 3: 
				// Masks 4 and 8 are the horizontal moves; walking starts only from state 3 or 9,
				// otherwise only applyMove runs.
				applyMove(4);
				if(state == 3 || state == 9) 
				{
					setAnimation(4);
					return;
				}
			break;
			case 4:
				applyMove(8);
				if(state == 3  || state == 9)
				{
					setAnimation(4);
					return;
				}
			break;
			case 5:
				// At most two jumps; keys '1' and '3' below jump with masks 20 = 16 + 4 and 24 =
				// 16 + 8.
				if(jumpCount < 2)
				{
					applyMove(16);
					setAnimation(7);
					return;
				}
			break;
			case 48:
				useSlot(0);
				return;
			case 50:
				useSlot(2);
				return;
			case 52:
				useSlot(4);
				return;
			case 55:
				useSlot(7);
				return;
			case 42:
				useSlot(10);
				return;
			case 35:
				useSlot(11);
			break;
			case 54:
				useSlot(6);
				return;
			case 57:
				useSlot(9);
				return;
			case 6:
			case 56:
				// Down counts only in state 3: the first press stores its tick, and updateAi
				// decides after two ticks whether a second press came.
				if(state != 3) return;
				downPresses++; //need to press twice
				if(downPresses == 1)
				{
					firstDownTick = Game.getTick();
					return;
				}
			break;
			case 49:
				if(jumpCount < 2)
				{
					applyMove(20);
					setAnimation(7);
					return;
				}
			break;
			case 51:
				if(jumpCount < 2)
				{
					applyMove(24);
					setAnimation(7);
					return;
				}
			break;
			
		}
	}
	
	public final void stop()
	{
		//reset team.
		team = 0;
		// Clears the attack variant kept in team before the base stop runs.
		super.stop();
	}
	
	public final void attack()
	{
		// When isFree(0) holds, the attack uses variant 5 once, and further presses are ignored
		// while team is 5. Otherwise a press during an attack only queues the next combo step, and
		// a new attack starts the combo at step 0.
		if(isFree(0))
		{
			if(team == 5) return;
			team = 5;
		}
		else
		{
			if(state == 9) 
			{
				pendingNext = true;
				return;
			}
			team = 0;
		}
		
		setAnimation(9); //attack
	}
	
	public final void update()
	{
		super.update();
		// The camera follows after the base update has run.
		Game.getInstance().getCanvas().updateCamera();
	}
	
	
	public final void updateAi()
	{
		
		// One down press with no second within two ticks starts the special attack (state 13) when
		// standing or walking: a press at tick 100 fires at tick 103. Two presses use quick slot 8
		// instead.
		if(downPresses == 1)
		{
			if(firstDownTick + 2< Game.getTick())
			{
				if(state == 4 || state == 3)
				{
					velocityX = 0;
					setAnimation(13); //special attack
				}
				downPresses = 0;
			}
		}
		else if(downPresses > 1)
		{
			useSlot(8);
			downPresses = 0;
		}
		
		switch(state)
		{
		case 2:
		case 13:
			if(sprite.isFinished(spriteId, frame)) 
			{
				stop();
			}
			break;
		// While isFree(0) holds, only the vertical speed is reset. Otherwise, on every 32nd tick
		// the stand sprite switches to the one-shot idle, which hands over to the looping idle
		// when it finishes.
		case 3:
			if(isFree(0))
			{
				resetVerticalSpeed();
				return;
			}
			if(spriteId == 0 && Game.getTick() % 32 == 0)
			{
				setSpriteId(idleOnceAnim);
			}
			
			if(spriteId == idleOnceAnim && sprite.isFinished(spriteId, frame))
			{
				setSpriteId(idleLoopAnim);
			}
			break;
		case 4: 
		case 6: 
		case 8: 
		case 14: 
			//move
			move();
			break;
		case 5: 
			move();
			if(sprite.isFinished(spriteId, frame)) 
			{
				setAnimation(6);
			}
			break;
		case 7: 
			move();
			if(sprite.isFinished(spriteId, frame)) 
			{
				setAnimation(8);
			}
			break;
		case 9: 
		{
			if(team == 5) move();
			
			if(sprite.isFinished(spriteId, frame)) 
			{
				// A queued press advances team, wrapping from 5 back to 0, and swaps the sprite
				// directly, since state is already 9 and setAnimation(9) would be dropped.
				if(pendingNext)
				{
					team++;
					
					if(team >= 5) team = 0;
					
					setSpriteId(attackAnims[team]);
					pendingNext = false;
				}
				else
					if(velocityY == 0)
					{
						// Without a queued press, zero vertical speed ends the attack on the
						// looping idle; positive speed goes to state 6 and negative speed to state
						// 8.
						stop();
						setSpriteId(idleLoopAnim);
					}
					else if(velocityY > 0)
					{
						setAnimation(6);
					}
					else if(velocityY < 0)
					{
						setAnimation(8);
					}
			}
			/** Check collisions. **/
			World world = Game.getInstance().getWorld();
			// Every tick of an attack tests all world objects; variant 5 collides as type 2, and
			// combo steps pass their step number.
			Vector v = world.getObjects();
			for(int i = 0; i < v.size(); i++)
			{
				GameObject go = (GameObject)v.elementAt(i);
				if(canCollideWith(go))
				{
					collide(go, null, team == 5 ? 2 : team);
				}
			}
			break;
		}
		// When the hit sprite ends, the vertical speed is reset if isFree(0) holds; otherwise the
		// player stops.
		case 10: if(sprite.isFinished(spriteId, frame)) 
			{
				if(isFree(0)) resetVerticalSpeed();
				else stop();
				return;
			}
			break;
		case 16:
			if(sprite.isFinished(spriteId, frame)) 
			{
				// When state 16 finishes, a living player stops; otherwise text 168 shows and the
				// game-over sequence starts.
				if(hp > 0) stop();
				else
				{
					setBubbleText(Game.getText(168));
					World world = Game.getInstance().getWorld();
					world.startGameOver(0);
				}
			}
			break;
		}
	}
	
	public final void interact(GameObject object, int type, int value, int effect)
	{
		// Before damage applies, the entity from findEntity(4, 0) is cast to Monster and, if
		// present, moved 49152 units above the player with idleAnim 8.
		World world = Game.getInstance().getWorld();
		Monster m = (Monster)world.findEntity(4, 0);
		if(m != null)
		{
			m.idleAnim = 8;
			m.teleport(worldX, worldY - 49152);
		}
				
		hp -= value;
		
		if(hp <= 0)
		{
			// Hp is floored at 0, and the player is knocked away from the source, to the left when
			// left of it, with vertical speed -32768 in mode 1.
			hp = 0;
			//figure out horizontal dir.
			int dx = worldX < object.getWorldX() ? -maxSpeedX : maxSpeedX;
			setVelocity(dx, -32768, 1);
		}
		else
		{
			// Clears the low 4 bits of flags, then sets 8 when the source has flag 4 and sets 4
			// otherwise.
			flags = (byte)(flags & 0xF0);
			flags |= (object.flags & 4) != 0 ? 8 : 4;
		
			if(type == 0 || type == 2)
			{
				// The sprite is set before setAnimation(10) because state 10 has no sprite case
				// there; types 0 and 2 use hitAnims[0], and type 1 uses hitAnims[1].
				setSpriteId(hitAnims[0]);
				setAnimation(10);
			}
			else if(type == 1) 
			{
				setSpriteId(hitAnims[1]);	
				setAnimation(10);
			}
			else if(type == 3) 
			{
				// Type 3 keeps the current state and gives only vertical speed -32768 in mode 3.
				setSpriteId(hitAnims[2]);	
				setVelocity(0, -32768, 3);
			}                           
			else if(type == 4) 
			{
				// Type 4 knocks the player away from the source without changing the sprite.
				int dx = worldX < object.getWorldX() ? -maxSpeedX : maxSpeedX;
				setVelocity(dx, -32768, 1);
			}
		}
		
		// A zero or negative value reports no damage.
		if(value > 0) setDamage(value, effect);
	}
}
