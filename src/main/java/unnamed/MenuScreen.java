/*
 * Runs every menu page of the game from one screen class, and the integer mode picks the layout.
 * The pages are a 3 by 3 launcher (0) that opens modes 1 to 8, buy lists paid in gems (1) or coins
 * (50), a stat sheet (2), bag and equipment with a stat preview (3), growth slots and chips (4), a
 * type-1 item bag with help text (5), attachment values (6), talents (7), key-slot assignment (8),
 * socketing (21), upgrading (22), item details (23), selling (51) and a coin-to-gem exchange (53).
 * A caller builds the screen, sets any inputs its mode reads, calls load and pushes it. After
 * that, handleKey moves cursor, scrollOffset, listOffset, markedIndex and panelState, and render
 * draws from those same fields. Actions go to pushed OptionMenu and ConfirmDialog children, whose
 * replies return through onEvent. Quantities are typed into an LCDUI Form that showForm builds,
 * validate checks and onCommand applies.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * ActionListener is the channel through which pushed children report back; onEvent tells them
 * apart by comparing the event source with subScreen and messageBox, so a child pushed without
 * being stored in one of those fields is never matched.
 */
public final class MenuScreen extends BaseScreen implements ActionListener {

    /**
     * Index of the focused cell inside the focused panel. It can be a bag slot, a shop entry, an
     * equipment slot 0 to 7 (mode 3), a growth or chip slot 0 to 6 (mode 4), a talent row 0 to 3
     * (mode 7), a key or attachment slot 0 to 4 (modes 8 and 21), or a row of the attachment list
     * (mode 6).
     */
    private byte cursor = 0;
    /**
     * Index of the first bag slot drawSlotGrid shows. Bag navigation keeps it at the start of a
     * row (a multiple of columns). In mode 6 it is instead the first visible list row and moves
     * one row at a time.
     */
    private byte scrollOffset = 0;
    /**
     * -1 means nothing is marked. Otherwise the value is per mode: the bag slot picked up for a
     * move (mode 3), the shop index to return to from the bag (modes 1 and 50), the chosen growth
     * slot (mode 4), the key slot being filled (mode 8), or the chosen socket (mode 21).
     */
    private byte markedIndex = -1;
    /**
     * First index of items shown by drawItemGrid in modes 1 and 50; navigation moves it in whole
     * rows of columns entries, as scrollOffset does for the bag.
     */
    private byte listOffset = 0;
    // focused panel; 0 is the player's item grid
    private byte panelState = 0;

    /**
     * Selects the page, and is fixed for the life of the screen. Every switch in load, handleKey,
     * render, buildInfoText, showForm, validate and onCommand branches on it.
     */
    private int mode;
    /**
     * Visible grid rows. load sets it per mode from the space left on screen, and mode 6 render
     * overwrites it each frame with the number of 26 px list rows that fit; handleKey compares
     * against it to decide when to scroll.
     */
    private byte rows;
    private byte columns;
    /**
     * Pixel side of one grid cell. Icons are drawn one pixel inside it, and drawCursor draws its
     * two outlines one and two pixels outside it.
     */
    private byte cellSize = 17;
    /**
     * One packed int per launcher entry. Bits 24 to 31 hold the animation index drawn when the
     * cell is not focused, bits 16 to 23 the index drawn when it is, and the low 16 bits the
     * current frame of whichever is playing.
     */
    private int[] iconColors;
    /**
     * Centre of each launcher cell, packed as x in the high 16 bits and y in the low 16 bits.
     */
    private int[] cellPositions;

    /**
     * Launcher icon animation, loaded only in mode 0; every other mode leaves it null.
     */
    private Animation iconAnim;
    /**
     * Shared UI sheet for the frame tiles, divider rows and the left and right arrow markers
     * (indexes 14 and 13).
     */
    private Animation uiAnim;

    /**
     * Animation indexes for the four corner pieces as drawFrame places them: top-left, top-right,
     * bottom-left, bottom-right. All four share borderPhaseX.
     */
    private int[] borderFrames = {4, 5, 6, 7};
    /**
     * Animation indexes for the edge tiles as drawFrame uses them: [0] top edge, [1] bottom edge,
     * [2] left side, [3] right side. Divider rows elsewhere reuse [0] with borderPhaseY.
     */
    private int[] cornerFrames = {8, 9, 10, 11};
    /**
     * Current frames of the corner and edge animations. drawFrame advances each by one step per
     * call.
     */
    private short borderPhaseX;
    private short borderPhaseY;
    /**
     * Scratch frame value. The mode 0 icon loop uses it briefly per icon, while modes 6 and 7 keep
     * it between frames as the phase of the cursor arrows.
     */
    private short tickOffset;
    /**
     * Horizontal offset of the launcher icons; starts at 320 in load and shrinks each frame to
     * slide them in.
     */
    private short scrollX;

    /**
     * Taken from Game when the screen is constructed; every bag, equipment, stat and currency read
     * or write goes through this reference.
     */
    private Player player = Game.getInstance().getPlayer();

    /**
     * Wrapped text lines. Modes 3 and 5 hold the info panel here, built by buildInfoText. Modes 1
     * and 50 hold the focused shop item's description, which the tooltip appends. Mode 4 refills
     * it every frame with the current effect description.
     */
    private String[] wrappedLines;
    /**
     * Upward pixel shift of scrolling text. render adds 2 per frame, and handleKey resets it to 0
     * on moves in modes 3 and 4 so new text starts at the top.
     */
    private short textScroll;
    /**
     * Height of the info panel above the bag in modes 3, 5 and 21; set to 90 in load, and zero in
     * other modes.
     */
    private byte panelHeight;

    /**
     * Source of the item list in mode 50, so setListener has to run before load there. It is also
     * told runDialog(true) when key 1 closes the screen.
     */
    private Monster listener;

    /**
     * Item icon sheet, indexed by Item.getIconId, tower tags and elementIcons entries.
     */
    private FontRenderer iconSheet;

    /**
     * Last OptionMenu pushed. Replies whose source is this object are item actions, handled in the
     * first branch of onEvent.
     */
    private ActionListener subScreen;
    /**
     * Last ConfirmDialog whose answer this screen acts on; its setOption value comes back in the
     * high half of the reply and picks the action in onEvent.
     */
    private ConfirmDialog messageBox;

    /**
     * Scrolling text box. While it exists, non-press key actions go to it, and moves in modes 2
     * and 23 are forwarded to it. Mode 2 builds it in load; onEvent builds it for mode 23 and
     * attaches it as a child.
     */
    private TextRenderer textPanel;
    /**
     * Target of the next action. It is read from the bag, equipment or shop cursor before an
     * OptionMenu is pushed, or handed in by the parent screen for modes 21, 22 and 23.
     */
    private Item selectedItem;
    /**
     * Entries offered in modes 1 and 50, taken from the GAME_SHOP script list or the listener's
     * drops; entries may be null and show as empty cells.
     */
    private Item[] items;
    private Image background;
    /**
     * Number of item 87 committed to the next upgrade in mode 22. Each one adds a percentage point
     * to the chance render shows, and all of them are spent on confirm.
     */
    private int pendingCount;
    /**
     * Count of item 87 the player holds, which is the upper bound for pendingCount; onEvent sets
     * it before load, and the upgrade branch recounts it after spending.
     */
    private int maxCount;
    /**
     * Text colour for each rarity 0 to 5, looked up with Item.getRarity in names, tooltips and the
     * rarity prompt built in onEvent.
     */
    private static int[] rarityColors = {
        0x00FFFFFF, 0x000033FF, 0x0000FF66,
        0x00FF0000, 0x00FFCC00, 0x00CC00FF
    };
    /**
     * Icon ids for the seven growth and chip cells in mode 4. The growth row looks up the 1-based
     * slot value minus one, while the chip row looks up the slot's own position.
     */
    private byte[] elementIcons;
    /**
     * Mode 4 centrepiece. Its animation index is swordOffset, the number of used growth slots, so
     * filling or clearing a slot through onEvent switches the picture.
     */
    private Animation swordAnim;
    private short swordFrame;
    private short swordOffset;

    /**
     * Only stores the mode and makes the screen modal. Art and data come later from load, so
     * fields that a mode reads (selectedItem, listener, pendingCount, maxCount) are set by the
     * caller between construction and load.
     */
    public MenuScreen(int mode) {
        this.mode = mode;
        if (mode == 0) {
            setModal(true);
        } else {
            setModal(true);
        }
    }

    /**
     * Prepares layout, data and art for the mode. Several cases run on into the next one on
     * purpose so that they share its asset loading: 2 runs into 6, 3 and 5 run into 21, and 21
     * runs into 23.
     */
    public final void load() {
        Game game = Game.getInstance();
        switch (mode) {
            // --- Grid menu ---
            case 0:
                rows = 3;
                columns = 3;
                // The script global gameSystem is executed and its result used as a table. Key
                // icon_file names the launcher animation, and the numbered entries 1 to n, one per
                // launcher cell, each hold two numbers.
                MenuNode gameSystem = (MenuNode) game.getScriptRunner().getGlobals().get("gameSystem");
                DataNode table = (DataNode) game.getScriptRunner().run(gameSystem, this, null, null);
                iconAnim = Animation.load(ValueConverter.toStr(table.get("icon_file")));
                // One packed value per table entry, indexed from 0 while the table is read from 1.
                iconColors = new int[table.size()];
                for (int idx = 1; idx <= table.size(); idx++) {
                    DataNode entry = (DataNode) table.get(idx);
                    int colorId = (int) ValueConverter.toLong(entry.get(1)).longValue();
                    int tint = (int) ValueConverter.toLong(entry.get(2)).longValue();
                    // Entry 1 starts on the frame of its focused animation because the cursor
                    // starts on cell 0; the others start on their idle one. For example, numbers 3
                    // and 4 give 0x0304 in the high half and the frame index in the low half.
                    if (idx == 1)
                        iconColors[idx - 1] = ((colorId << 24) & 0xFF000000)
                                | ((tint << 16) & 0x00FF0000) | iconAnim.getFrameIndex(tint, 0);
                    else
                        iconColors[idx - 1] = ((colorId << 24) & 0xFF000000)
                                | ((tint << 16) & 0x00FF0000) | iconAnim.getFrameIndex(colorId, 0);
                }
                // Precomputes the centre of every cell once, so render only unpacks it.
                cellPositions = new int[rows * columns];
                // Three columns across 320 px give 106 px per column. The rows share the height
                // left after one footer line.
                int cellW = 320 / columns;
                int cellH = (240 - TextRenderer.lineHeight) / rows;
                for (int cell = 0; cell < cellPositions.length; cell++) {
                    // For cell 5 the column is 2, so x is 3 * 106 - 53 = 265. The row is 1, so
                    // with a line height of 15 the cell height is 75 and y is 2 * 75 - 37 = 113.
                    // The result packs to 265 << 16 | 113.
                    cellPositions[cell] = (((cell % columns + 1) * cellW - (cellW >> 1)) << 16)
                            | ((cell / columns + 1) * cellH - (cellH >> 1));
                }
                // render subtracts 50 per frame and stops at 0 (320, 270, ..., 20, then clamped
                // from -30), so the icons slide in from the right over seven frames.
                scrollX = 320;
                return;

            // --- Shop ---
            case 1:
                // The shop opens with the shop list focused. markedIndex 0 is where the cursor
                // returns when it leaves the bag upward.
                panelState = 1;
                markedIndex = 0;
                DataNode shopTable;
                // GAME_SHOP is a script list of item ids numbered from 1; entry n becomes items[n
                // - 1] through Item.fromId.
                if ((shopTable = (DataNode) game.getScriptRunner().getGlobals().get("GAME_SHOP")) != null) {
                    items = new Item[shopTable.size()];
                    for (int idx = 1; idx <= shopTable.size(); idx++) {
                        items[idx - 1] = Item.fromId((int) ValueConverter.toLong(shopTable.get(idx)).longValue());
                    }
                }
                columns = 16;
                // The shop list gets the top half of the screen: 120 minus the title band (line
                // height plus 5) minus 16, divided by the cell size. With a line height of 15 that
                // is (120 - 20 - 16) / 17 = 4 rows of 16.
                rows = (byte) ((120 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                wrappedLines = null;
                // Fills wrappedLines with the first entry's description so the tooltip has text
                // before any key press; the return skips the break below.
                selectedItem = items[cursor];
                if (selectedItem != null) {
                    String desc;
                    if ((desc = selectedItem.getDescription()) != null) {
                        wrappedLines = TextRenderer.wrapText(desc, 320);
                    }
                    return;
                }
                break;

            // --- Player stats ---
            case 2:
                // The stat sheet is one string: each line is a label from Game.getText, a
                // full-width colon and the value. The backslash sequences are control codes left
                // for TextRenderer to interpret.
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(game.getText(13));
                buffer.append("：\\cffff99ff00cc");
                buffer.append(player.getLabel());
                buffer.append("\n\\c0000000087b0");
                buffer.append(game.getText(14));
                buffer.append("：");
                buffer.append(player.getLevel());
                buffer.append("\n");
                buffer.append(game.getText(15));
                buffer.append("：");
                buffer.append(player.getExperience());
                buffer.append("/");
                // Experience needed for the next level is (level + 49) * (level + 1); level 1
                // needs 50 * 2 = 100, and level 10 needs 59 * 11 = 649.
                buffer.append((player.getLevel() + 49) * (player.getLevel() + 1));
                buffer.append("\n");
                buffer.append(game.getText(16));
                buffer.append("：");
                buffer.append(player.getHp());
                buffer.append("/");
                buffer.append(player.getMaxHp());
                buffer.append("\n");
                buffer.append(game.getText(17));
                buffer.append("：");
                buffer.append(player.getMp());
                buffer.append("/");
                buffer.append(player.getMaxMp());
                buffer.append("\n");
                buffer.append(game.getText(31));
                buffer.append("：");
                buffer.append(player.getGems());
                buffer.append("\n");
                buffer.append(game.getText(32));
                buffer.append("：");
                buffer.append(player.getCoins());
                buffer.append("\n");
                buffer.append(game.getText(20));
                buffer.append("：");
                buffer.append(player.getPhysicalAttack());
                buffer.append("\n");
                buffer.append(game.getText(21));
                buffer.append("：");
                buffer.append(player.getPhysicalDefense());
                buffer.append("\n");
                buffer.append(game.getText(22));
                buffer.append("：");
                buffer.append(player.getPhysicalCrit());
                buffer.append("\n");
                buffer.append(game.getText(23));
                buffer.append("：");
                buffer.append(player.getPhysicalToughness());
                buffer.append("\n");
                buffer.append(game.getText(24));
                buffer.append("：");
                buffer.append(player.getMagicAttack());
                buffer.append("\n");
                buffer.append(game.getText(25));
                buffer.append("：");
                buffer.append(player.getMagicDefense());
                buffer.append("\n");
                buffer.append(game.getText(26));
                buffer.append("：");
                buffer.append(player.getMagicCrit());
                buffer.append("\n");
                buffer.append(game.getText(27));
                buffer.append("：");
                buffer.append(player.getMagicToughness());
                textPanel = new TextRenderer();
                // Box from x 20 below the title band, 280 wide, as tall as the screen minus a
                // title band at the top and a footer band at the bottom.
                textPanel.setText(buffer.toString(), 20, TextRenderer.lineHeight + 13, 280,
                        240 - ((TextRenderer.lineHeight + 12) << 1));
                textPanel.setColors(0, 0, 0x0087B0);
                textPanel.setScrollBar(0, new Long(0x0087B0L), 4, 0, new Long(0x0087B0L), 4);
            // Mode 2 runs on into this case for the shared frame art. Mode 6 starts its cursor at
            // 1 because row 0 of each six-row group is the attachment name, which navigation
            // skips.
            case 6:
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                cursor = 1;
                scrollOffset = 0;
                return;
            case 3:
            case 5:
                // Modes 3 and 5 fill the info text for bag slot 0, where the cursor starts;
                // buildInfoText builds the fixed help text in mode 5 and does nothing in other
                // modes.
                buildInfoText(player.getItems()[0]);
            case 21:
                // Of the modes reaching this point, only the socket page (21) starts on its upper
                // panel, the socket row; modes 3 and 5 start in the bag at panelState 0.
                if (mode == 1 || mode == 21) {
                    panelState = 1;
                }
                columns = 16;
                panelHeight = 90;
                // The bag fills what is left under two title bands, one footer line and the 90 px
                // panel. With a line height of 15: (240 - 40 - 15 - 90 - 16) / 17 = 4 rows.
                rows = (byte) ((240 - ((TextRenderer.lineHeight + 5) << 1) - TextRenderer.lineHeight
                        - panelHeight - 16) / cellSize);
            // Mode 23 needs only the art here; its text panel is built and attached by the screen
            // that opens it, in onEvent.
            case 23:
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                return;

            case 4:
                // Growth page starts on the growth row (panelState 1); the chip row below is
                // panelState 0.
                panelState = 1;
                swordAnim = Animation.load("I_Sword.xani");
                // Picks the centre animation from how many growth slots are filled; cases 16 and
                // 17 in onEvent recompute it after changing a slot.
                swordOffset = (short) player.getGrowth().countUsedSlots();
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                // Icon ids for positions 0 to 6.
                elementIcons = new byte[]{20, 21, 20, 21, 20, 21, 20};
                return;

            case 7:
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                // Copies the stored talents into working fields so the player can try points and
                // take them back. Nothing reaches the player until reply 18 in onEvent writes them
                // back.
                talentPoints = (short) player.getTalentPoints();
                unspentPoints = (short) player.getTalentLevel(1);
                attackPoints = (short) player.getTalentLevel(2);
                luckPoints = (short) player.getTalentLevel(5);
                intellectPoints = (short) player.getTalentLevel(4);
                defensePoints = (short) player.getTalentLevel(3);
                return;

            case 8:
                // Key-slot page starts on its top row of five key slots (panelState 2). The
                // attachment row is 1 and the bag is 0.
                panelState = 2;
                columns = 16;
                // The bag gets what is left below five text lines, two cell rows and 25 px of
                // margins. With a line height of 15: (240 - 75 - 34 - 25) / 17 = 6 rows.
                rows = (byte) ((240 - TextRenderer.lineHeight * 5
                        - (cellSize << 1) - 25) / cellSize);
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                return;

            case 22:
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                return;

            case 50:
                panelState = 1;
                markedIndex = 0;
                // The list comes from the monster set by setListener; the rest mirrors the shop
                // setup in case 1.
                items = listener.getDrops();
                columns = 16;
                rows = (byte) ((120 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                wrappedLines = null;
                selectedItem = items[cursor];
                if (selectedItem != null) {
                    String desc;
                    if ((desc = selectedItem.getDescription()) != null) {
                        wrappedLines = TextRenderer.wrapText(desc, 320);
                    }
                    return;
                }
                break;

            case 51:
                columns = 16;
                // Selling uses the full area between the two bands. With a line height of 15: (240
                // - 40 - 16) / 17 = 10 rows.
                rows = (byte) ((240
                        - ((TextRenderer.lineHeight + 5) << 1) - 16) / cellSize);
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                return;

            case 52:
                columns = 16;
                // Only the top band is subtracted here. With a line height of 15: (240 - 20 - 16)
                // / 17 = 12 rows.
                rows = (byte) ((240 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSheet = FontRenderer.load("I_Icon.xmod");
                uiAnim = Animation.load("I_System.xani");
                background = ImageLoader.loadImage("I_BackGround.png");
                return;

            case 53:
                // The exchange page has no grid; load opens the quantity form at once.
                this.showForm();
                return;

            default:
                break;
        }

    }

    /**
     * Needed before load in mode 50, which reads the drops from it. A non-null listener is also
     * notified when key 1 closes the screen.
     */
    public final void setListener(Monster listener) {
        this.listener = listener;
    }

    /**
     * Action 0 is handled as a key press. Any other action is only forwarded to textPanel, if
     * there is one. Codes 0, 2 and 53 confirm, 1 closes, and the remaining codes move the cursor
     * in pairs: 4/54 next, 3/52 previous, 5/50 up, 6/56 down.
     */
    public final void handleKey(int code, int action) {
        if (action != 0) {
            if (textPanel != null) {
                textPanel.handleKey(code, action);
                return;
            }
            return;
        }
        switch (code) {
            case 0:
            case 2:
            case 53:
                // What confirm does depends on the page; modes with no case here ignore it.
                switch (mode) {
                    case 0:
                        switch (cursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // Launcher cells 0 to 7 open the page whose mode is the cell index
                                // plus one, so cell 0 opens the shop (1) and cell 7 the key slots
                                // (8). Cell 8 asks a yes or no question.
                                MenuScreen menu;
                                (menu = new MenuScreen(this.cursor + 1)).load();
                                pushScreen(menu);
                                return;
                            case 8:
                                messageBox = new ConfirmDialog(20, 80, Game.getText(44), Game.getText(2), Game.getText(3), 0x4CD3F5);
                                // Option 100 comes back in the reply's high half; onEvent then
                                // spends one item 80 and saves the game.
                                messageBox.setOption(100);
                                pushScreen(messageBox);
                                return;
                        }
                        return;
                    case 3:
                        // With nothing marked, confirm opens the action menu for the bag slot
                        // (panel 0) or the equipment slot (panel 1). The boolean tells OptionMenu
                        // whether the item is worn. An empty slot does nothing.
                        if (markedIndex == -1) {
                            if (panelState == 0) {
                                if ((selectedItem = player.getItems()[this.cursor]) == null) {
                                    return;
                                }
                                subScreen = new OptionMenu(selectedItem.getType(), false);
                            } else {
                                if ((selectedItem = player.getEquipment()[this.cursor]) == null) {
                                    return;
                                }
                                subScreen = new OptionMenu(selectedItem.getType(), true);
                            }
                            this.pushScreen(subScreen);
                            return;
                        }
                        // A marked item moves only into an empty slot. Confirming on an occupied
                        // slot just drops the mark, and nothing is swapped.
                        if (player.getItems()[this.cursor] == null) {
                            player.getItems()[this.cursor] = player.getItems()[markedIndex];
                            player.getItems()[markedIndex] = null;
                        }
                        markedIndex = -1;
                        return;
                    case 1:
                    case 50:
                        // Confirm acts only while the list is focused and the cursor is inside it.
                        // The chosen entry becomes selectedItem, and OptionMenu 11 opens for it.
                        if (panelState == 1) {
                            if (items == null || items.length <= cursor) {
                                return;
                            }
                            selectedItem = items[cursor];
                            if (selectedItem != null) {
                                subScreen = new OptionMenu(11);
                                this.pushScreen(subScreen);
                                return;
                            }
                        }
                        return;
                    case 4:
                        if (panelState == 0) {
                            // On the chip row (panel 0), confirm needs a growth slot marked and
                            // the chip under the cursor owned. The chip is owned when bit cursor
                            // of getTimeChips is set, so cursor 3 tests mask 8.
                            if (markedIndex != -1 && (player.getTimeChips() & 1 << cursor) != 0) {
                                subScreen = new OptionMenu(7);
                                this.pushScreen(subScreen);
                                return;
                            }
                        } else if ((player.getGrowth().getSlotBits() & 15 << cursor * 4) != 0) {
                            subScreen = new OptionMenu(8);
                            this.pushScreen(subScreen);
                            return;
                        }
                        return;
                    // The page only acts on type-1 items; other bag items ignore confirm.
                    case 5:
                        selectedItem = player.getItems()[this.cursor];
                        if (selectedItem != null && selectedItem.getType() == 1) {
                            subScreen = new OptionMenu(3);
                            this.pushScreen(subScreen);
                            return;
                        }
                        return;
                    // The talent page always offers OptionMenu 9, whose reply 18 commits the
                    // working values.
                    case 7:
                        subScreen = new OptionMenu(9);
                        this.pushScreen(subScreen);
                        return;
                    // Panel 1 assigns the attachment under the cursor to the key slot chosen on
                    // the top row. markedIndex 0 to 4 maps to key slots 7, 9, 10, 0 and 11, the
                    // order render labels 7, 9, *, 0 and #. Kind 3 marks an attachment, and render
                    // decodes it from the top four bits of the slot entry.
                    case 8:
                        if (panelState == 1) {
                            if (player.getAttachment(cursor) != null) {
                                switch (markedIndex) {
                                    case 0:
                                        player.setSkillSlot(7, 3, cursor);
                                        return;
                                    case 1:
                                        player.setSkillSlot(9, 3, cursor);
                                        return;
                                    case 2:
                                        player.setSkillSlot(10, 3, cursor);
                                        return;
                                    case 3:
                                        player.setSkillSlot(0, 3, cursor);
                                        return;
                                    case 4:
                                        player.setSkillSlot(11, 3, cursor);
                                        return;
                                }
                            }
                            return;
                        }
                        // Confirm on the key-slot row (panel 2) itself does nothing; a slot is
                        // chosen by moving down from it.
                        if (panelState != 0) {
                            return;
                        }
                        // From the bag only type-0 items can be assigned, as kind 2. An empty slot
                        // maps to -1 and falls to default, so nothing is stored.
                        switch ((selectedItem = player.getItems()[cursor]) == null ? -1 : selectedItem.getType()) {
                            case 0:
                                switch (markedIndex) {
                                    case 0:
                                        player.setSkillSlot(7, 2, cursor);
                                        return;
                                    case 1:
                                        player.setSkillSlot(9, 2, cursor);
                                        return;
                                    case 2:
                                        player.setSkillSlot(10, 2, cursor);
                                        return;
                                    case 3:
                                        player.setSkillSlot(0, 2, cursor);
                                        return;
                                    case 4:
                                        player.setSkillSlot(11, 2, cursor);
                                        return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 51:
                        selectedItem = player.getItems()[this.cursor];
                        if (selectedItem != null) {
                            subScreen = new OptionMenu(10);
                            this.pushScreen(subScreen);
                        }
                        return;
                    // In the bag only type-3 items react. The three messages cover no socket
                    // chosen yet, a socket number beyond the item's sockets, and an occupied
                    // socket. Only an empty, existing socket opens OptionMenu 4.
                    case 21:
                        if (panelState == 0) {
                            if (player.getItems()[cursor] == null
                                    || player.getItems()[cursor].getType() != 3) {
                                return;
                            }
                            if (markedIndex == -1) {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(45), null, null, 0x4CD3F5));
                            } else if (markedIndex >= selectedItem.getSockets().length) {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(46), null, null, 0x4CD3F5));
                            } else if (selectedItem.getSockets()[markedIndex] != null) {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(47), null, null, 0x4CD3F5));
                            } else {
                                subScreen = new OptionMenu(4);
                                pushScreen(subScreen);
                            }
                            return;
                        }
                        // On the socket row, the cell just past the last socket opens OptionMenu
                        // 6, and a filled socket opens OptionMenu 5. With 3 sockets, cursor 3
                        // opens 6, a filled cursor 1 opens 5, and cursor 4 does nothing.
                        int socketCount = selectedItem.getSockets().length;
                        if (cursor == socketCount) {
                            subScreen = new OptionMenu(6);
                            this.pushScreen(subScreen);
                        } else if (cursor < socketCount && selectedItem.getSockets()[cursor] != null) {
                            subScreen = new OptionMenu(5);
                            this.pushScreen(subScreen);
                        }
                        return;
                    // Upgrading stops at level 10. Each try costs level * 100 coins (level 0 costs
                    // nothing), so level 3 needs 300.
                    case 22:
                        if (selectedItem.getUpgradeLevel() >= 10) {
                            pushScreen(new ConfirmDialog(20, 80, Game.getText(159), null, null, 0x4CD3F5));
                        } else {
                            if (player.getCoins() < selectedItem.getUpgradeLevel() * 100) {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(48), null, null, 0x4CD3F5));
                                return;
                            }
                            // The items and coins are spent before tryUpgrade rolls, so they are
                            // used up whether or not the upgrade succeeds.
                            player.removeItemsById(87, pendingCount);
                            player.setCoins(player.getCoins() - selectedItem.getUpgradeLevel() * 100);
                            maxCount = player.countItems(87);
                            // tryUpgrade gets the number of extra items; render shows the matching
                            // chance as 50 - 5 * level + pendingCount percent, capped at 100.
                            if (selectedItem.tryUpgrade(pendingCount)) {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(49), null, null, 0x4CD3F5));
                            } else {
                                pushScreen(new ConfirmDialog(20, 80, Game.getText(50), null, null, 0x4CD3F5));
                            }
                            // Resets the extra count for the next try, since the items were just
                            // spent.
                            pendingCount = 0;
                        }
                        return;
                    default:
                        return;
                }
            // Key 1 closes the page. A monster listener is told through runDialog(true), so the
            // dialog that opened the drop list can go on.
            case 1:
                this.close();
                if (listener != null)
                    listener.runDialog(true);
                return;
            case 54:
            case 4:
            case 56:
            case 6:
            case 52:
            case 3:
            case 50:
            case 5:
                // Move keys; each page has its own layout, so every mode handles them separately.
                switch (mode) {
                    case 0:
                        // Remembered so the animation frames of the old and new cell can be reset
                        // if the move changed anything.
                        byte prevCursor = this.cursor;
                        switch (code) {
                            case 4:
                            case 54:
                                cursor++;
                                break;
                            case 3:
                            case 52:
                                cursor--;
                                break;
                            case 5:
                            case 50:
                                // Up and down wrap within the 9 cells. From cell 1, up gives (1 -
                                // 3 + 9) % 9 = 7, and down from 7 gives (7 + 3) % 9 = 1.
                                cursor = (byte) ((cursor - columns + columns * rows)
                                        % (columns * rows));
                                break;
                            case 6:
                            case 56:
                                cursor = (byte) ((cursor + columns) % (columns * rows));
                                break;
                        }
                        // Clamps to the real entry count, which can be below nine: with 8 entries,
                        // down from cell 5 gives 8, which is clamped to 7.
                        if (cursor < 0) {
                            cursor = 0;
                        } else if (cursor >= iconColors.length) {
                            cursor = (byte) (iconColors.length - 1);
                        }
                        // Scrolls a row when the cursor leaves the visible page.
                        if (scrollOffset > cursor) {
                            scrollOffset -= columns;
                        } else if (scrollOffset + rows * columns <= cursor) {
                            scrollOffset += columns;
                        }
                        // Both icons restart at frame 0: the old one with its idle animation (high
                        // byte), the new one with its focused animation (second byte), so neither
                        // carries a frame from the other animation.
                        if (prevCursor != cursor) {
                            iconColors[prevCursor] = (iconColors[prevCursor] & ~0xFFFF)
                                    | iconAnim.getFrameIndex(iconColors[prevCursor] >>> 24, 0);
                            iconColors[cursor] = (iconColors[cursor] & ~0xFFFF)
                                    | iconAnim.getFrameIndex((iconColors[cursor] >> 16) & 0xFF, 0);
                        }
                        return;
                    // Shop and drop lists. Panel 1 is the list of items (offset listOffset), and
                    // panel 0 is the bag below it (offset scrollOffset).
                    case 1:
                    case 50:
                        switch (code) {
                            case 4:
                            case 54:
                                // Next stops at the last slot of the focused grid and scrolls one
                                // row when the cursor passes the last visible cell.
                                if (panelState == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else {
                                    if (cursor + 1 < items.length) {
                                        cursor++;
                                    }
                                    if (cursor >= listOffset + columns * rows) {
                                        listOffset += columns;
                                    }
                                }
                                break;
                            case 3:
                            case 52:
                                // Previous stops at 0, where the offset resets too.
                                cursor--;
                                if (panelState == 0) {
                                    if (cursor < 0) {
                                        cursor = 0;
                                        scrollOffset = 0;
                                    } else if (scrollOffset > cursor) {
                                        // Snaps the offset back to the start of the cursor's row:
                                        // cursor 35 with 16 columns gives 35 / 16 * 16 = 32.
                                        scrollOffset = (byte) (cursor / columns * columns);
                                    }
                                } else if (cursor < 0) {
                                    cursor = 0;
                                    listOffset = 0;
                                } else if (listOffset > cursor) {
                                    listOffset = (byte) (cursor / columns * columns);
                                }
                                break;
                            case 5:
                            case 50:
                                // Up from the bag's top row returns to the shop list at the entry
                                // remembered in markedIndex; inside the list, up stops at the top
                                // row.
                                if (panelState == 0) {
                                    if (cursor - columns < 0) {
                                        panelState = 1;
                                        cursor = markedIndex;
                                    } else {
                                        cursor -= columns;
                                        if (scrollOffset > cursor) {
                                            scrollOffset = (byte) (cursor / columns * columns);
                                        }
                                    }
                                } else if (cursor >= columns) {
                                    cursor -= columns;
                                    if (listOffset > cursor) {
                                        listOffset = (byte) (cursor / columns * columns);
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (panelState == 0) {
                                    if (cursor + columns < player.getItems().length) {
                                        cursor += columns;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else if (cursor + columns < items.length) {
                                    cursor += columns;
                                    if (cursor >= listOffset + columns * rows) {
                                        listOffset += columns;
                                    }
                                } else {
                                    markedIndex = cursor;
                                    panelState = 0;
                                    cursor = 0;
                                }
                                break;
                        }
                        // The description is refreshed after every move, but only while the list
                        // is focused. The bag tooltip (tipMode 0) shows just the name, so it needs
                        // none.
                        wrappedLines = null;
                        if (panelState == 1) {
                            selectedItem = items[cursor];
                            if (selectedItem != null) {
                                String desc;
                                if ((desc = selectedItem.getDescription()) != null) {
                                    wrappedLines = TextRenderer.wrapText(desc, 320);
                                }
                            }
                        }
                        return;
                    // The stat sheet and the detail page have nothing to navigate; moves scroll
                    // the text box instead.
                    case 2:
                    case 23:
                        if (textPanel != null) {
                            textPanel.handleKey(code, 0);
                        }
                        return;
                    case 3:
                        // Any move restarts the info text from its top.
                        textScroll = 0;
                        switch (code) {
                            case 4:
                            case 54:
                                if (panelState == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else {
                                    // Equipment is two columns of four: slots 0 to 3 on the left
                                    // and 4 to 7 on the right. Next jumps to the same row in the
                                    // right column.
                                    cursor = cursor < 4 ? (byte) (cursor + 4) : cursor;
                                }
                                break;
                            case 3:
                            case 52:
                                if (panelState == 0) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                        scrollOffset = 0;
                                    } else if (scrollOffset > cursor) {
                                        scrollOffset = (byte) (cursor / columns * columns);
                                    }
                                } else {
                                    // Previous jumps from the right column back to the left.
                                    cursor = cursor > 3 ? (byte) (cursor - 4) : cursor;
                                }
                                break;
                            case 5:
                            case 50:
                                if (panelState == 0) {
                                    // Up from the bag's top row enters the equipment at slot 7,
                                    // but only when no bag item is picked up, so a move in
                                    // progress stays in the bag.
                                    if (cursor - columns < 0) {
                                        if (markedIndex == -1) {
                                            panelState = 1;
                                            cursor = 7;
                                            scrollOffset = 0;
                                        }
                                    } else {
                                        cursor -= columns;
                                        if (scrollOffset > cursor) {
                                            scrollOffset = (byte) (cursor / columns * columns);
                                        }
                                    }
                                } else if (cursor != 0 && cursor != 4) {
                                    cursor--;
                                }
                                break;
                            case 6:
                            case 56:
                                if (panelState == 0) {
                                    if (cursor + columns < player.getItems().length) {
                                        cursor += columns;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else if (cursor != 3 && cursor != 7) {
                                    cursor++;
                                } else {
                                    scrollOffset = 0;
                                    cursor = 0;
                                    panelState = 0;
                                }
                                break;
                        }
                        // In the bag the preview adds the focused item's bonuses; in the equipment
                        // panel the plain stats are shown.
                        if (panelState == 0) {
                            buildInfoText(player.getItems()[cursor]);
                        } else {
                            buildInfoText(null);
                        }
                        return;
                    // Growth and chip rows each have seven cells, 0 to 6. Up from the chip row
                    // returns to the growth row at the marked slot. Down from the growth row marks
                    // the slot and starts the chip row at 0, which is the only way into the chip
                    // row, so markedIndex is set whenever up runs.
                    case 4:
                        textScroll = 0;
                        switch (code) {
                            case 4:
                            case 54:
                                cursor++;
                                if (cursor > 6) {
                                    cursor = 6;
                                }
                                return;
                            case 3:
                            case 52:
                                cursor--;
                                if (cursor < 0) {
                                    cursor = 0;
                                    return;
                                }
                                return;
                            case 5:
                            case 50:
                                if (panelState == 0) {
                                    cursor = markedIndex;
                                    panelState = 1;
                                    return;
                                }
                                return;
                            case 6:
                            case 56:
                                if (panelState == 1) {
                                    markedIndex = cursor;
                                    cursor = 0;
                                    panelState = 0;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    // A bag with no upper panel; up from the top row stays put.
                    case 5:
                        switch (code) {
                            case 4:
                            case 54:
                                if (cursor + 1 < player.getItems().length) {
                                    cursor++;
                                }
                                if (cursor >= scrollOffset + columns * rows) {
                                    scrollOffset += columns;
                                }
                                return;
                            case 3:
                            case 52:
                                cursor--;
                                if (cursor < 0) {
                                    cursor = 0;
                                    scrollOffset = 0;
                                    return;
                                } else if (scrollOffset > cursor) {
                                    scrollOffset = (byte) (cursor / columns * columns);
                                    return;
                                } else {
                                    return;
                                }
                            case 5:
                            case 50:
                                if (cursor - columns >= 0) {
                                    cursor -= columns;
                                    if (scrollOffset > cursor) {
                                        scrollOffset = (byte) (cursor / columns * columns);
                                        return;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            case 6:
                            case 56:
                                if (cursor + columns < player.getItems().length) {
                                    cursor += columns;
                                }
                                if (cursor >= scrollOffset + columns * rows) {
                                    scrollOffset += columns;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    // Each attachment takes six rows: its name, then five values. On a value row,
                    // next and previous change the value through the tower. For values 0 and 1
                    // next calls takeFromSlot and previous putToSlot; for values 2 to 4 it is the
                    // other way round.
                    case 6:
                        switch (code) {
                            case 4:
                            case 54:
                                Tower tower;
                                // Row 9 belongs to attachment 1 (9 / 6) and is value 9 % 6 - 1 =
                                // 2, so next calls putToSlot(player, 2) there.
                                if ((tower = player.getAttachment(cursor / 6)) != null) {
                                    int slot;
                                    if ((slot = cursor % 6 - 1) != 0 && slot != 1) {
                                        tower.putToSlot(player, slot);
                                        return;
                                    }
                                    tower.takeFromSlot(player, slot);
                                    return;
                                }
                                return;
                            case 3:
                            case 52:
                                if ((tower = player.getAttachment(cursor / 6)) != null) {
                                    int slot;
                                    if ((slot = cursor % 6 - 1) != 0 && slot != 1) {
                                        tower.takeFromSlot(player, slot);
                                    } else {
                                        tower.putToSlot(player, slot);
                                    }
                                }
                                return;
                            // Up moves a row and skips name rows, and the offset follows one for
                            // one but never goes below 0. From row 7 the cursor lands on row 6, a
                            // name row, so it moves on to 5.
                            case 5:
                            case 50:
                                cursor--;
                                scrollOffset--;
                                if (cursor % 6 == 0) {
                                    cursor--;
                                    scrollOffset--;
                                }
                                scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                                // The cursor never settles on row 0, the first name row; anything
                                // at or below it resets to row 1 with no scrolling.
                                if (cursor <= 0) {
                                    cursor = 1;
                                    scrollOffset = 0;
                                    return;
                                }
                                return;
                            case 6:
                            case 56:
                                // The last row is attachments * 6 - 1: with two attachments that
                                // is 11, and from row 5 down lands on 6, a name row, and moves on
                                // to 7.
                                byte maxCursor = (byte) (player.countAttachments() * 6 - 1);
                                cursor++;
                                if (cursor % 6 == 0) {
                                    cursor++;
                                }
                                cursor = (cursor > maxCursor) ? maxCursor : cursor;
                                // Scrolls so the cursor becomes the bottom visible row. rows comes
                                // from the last render, which recomputes it.
                                if (cursor - scrollOffset >= this.rows) {
                                    scrollOffset = (byte) (cursor - this.rows + 1);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }

                    // Rows 0 to 3 are the attack, defense, intellect and luck fields as render
                    // draws them. Next spends an unspent point, previous refunds one, and
                    // talentPoints moves by 2 for rows 0 and 1 or 10 for rows 2 and 3.
                    case 7:
                        switch (code) {
                            case 4:
                            case 54:
                                switch (cursor) {
                                    case 0:
                                        // Raising attack takes an unspent point and 2
                                        // talentPoints, so with 3 talentPoints it works once and
                                        // then stops at 1.
                                        if (unspentPoints <= 0 || talentPoints < 2) {
                                            return;
                                        }
                                        attackPoints += 1;
                                        unspentPoints -= 1;
                                        talentPoints -= 2;
                                        return;
                                    case 1:
                                        // Defense runs the other way: raising it refunds 2
                                        // talentPoints, and it cannot go above the level stored on
                                        // the player, so it can only win back points lowered
                                        // before.
                                        if (unspentPoints <= 0 || defensePoints >= player.getTalentLevel(3)) {
                                            return;
                                        }
                                        defensePoints += 1;
                                        unspentPoints -= 1;
                                        talentPoints += 2;
                                        return;
                                    case 2:
                                        if (unspentPoints <= 0 || talentPoints < 10) {
                                            return;
                                        }
                                        intellectPoints += 1;
                                        unspentPoints -= 1;
                                        talentPoints -= 10;
                                        return;
                                    case 3:
                                        if (unspentPoints <= 0 || talentPoints < 10) {
                                            return;
                                        }
                                        luckPoints += 1;
                                        unspentPoints -= 1;
                                        talentPoints -= 10;
                                        return;
                                    default:
                                        return;
                                }
                            case 3:
                            case 52:
                                // Lowering attack, intellect or luck stops at the level stored on
                                // the player, so only points added on this page can be taken back.
                                switch (cursor) {
                                    case 0:
                                        if (attackPoints > player.getTalentLevel(2)) {
                                            attackPoints -= 1;
                                            unspentPoints += 1;
                                            talentPoints += 2;
                                            return;
                                        }
                                        return;
                                    case 1:
                                        // Lowering defense costs 2 talentPoints and needs defense
                                        // above 0.
                                        if (defensePoints > 0 && talentPoints >= 2) {
                                            defensePoints -= 1;
                                            unspentPoints += 1;
                                            talentPoints -= 2;
                                            return;
                                        }
                                        return;
                                    case 2:
                                        if (intellectPoints > player.getTalentLevel(4)) {
                                            intellectPoints -= 1;
                                            unspentPoints += 1;
                                            talentPoints += 10;
                                            return;
                                        }
                                        return;
                                    case 3:
                                        if (luckPoints > player.getTalentLevel(5)) {
                                            luckPoints -= 1;
                                            unspentPoints += 1;
                                            talentPoints += 10;
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            // Up and down wrap over the four rows.
                            case 5:
                            case 50:
                                cursor--;
                                cursor = (cursor < 0) ? 3 : cursor;
                                return;
                            case 6:
                            case 56:
                                cursor++;
                                cursor = (cursor > 3) ? 0 : cursor;
                                return;
                            default:
                                return;
                        }

                    // Three panels from the top: key slots (2), attachments (1) and the bag (0).
                    // The two upper rows hold five cells, so next stops at 4.
                    case 8:
                        switch (code) {
                            case 4:
                            case 54:
                                if (panelState == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else {
                                    cursor++;
                                    if (cursor > 4) {
                                        cursor = 4;
                                    }
                                }
                                break;
                            case 3:
                            case 52:
                                if (--cursor < 0) {
                                    cursor = 0;
                                    if (panelState == 0) {
                                        scrollOffset = 0;
                                    }
                                } else if (panelState == 0 && scrollOffset > cursor) {
                                    scrollOffset = (byte) (cursor / columns * columns);
                                }
                                break;
                            // Up from the bag's top row enters the attachment row at 0. Up from
                            // there returns to the key-slot row at the slot being filled and
                            // clears the mark.
                            case 5:
                            case 50:
                                if (panelState == 0) {
                                    cursor = (byte) (cursor - columns);
                                    if (cursor < 0) {
                                        panelState = 1;
                                        cursor = 0;
                                    } else if (scrollOffset > cursor) {
                                        scrollOffset = (byte) (cursor / columns * columns);
                                    }
                                } else if (panelState == 1) {
                                    panelState = 2;
                                    cursor = markedIndex;
                                    scrollOffset = 0;
                                    markedIndex = -1;
                                }
                                break;
                            // Down from the key-slot row marks that slot and moves to the
                            // attachment row; down again goes to the bag. Confirm in either lower
                            // panel then assigns to the marked slot.
                            case 6:
                            case 56:
                                if (panelState == 0) {
                                    if (cursor + columns < player.getItems().length) {
                                        cursor += columns;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else if (panelState == 1) {
                                    scrollOffset = 0;
                                    cursor = 0;
                                    panelState = 0;
                                } else {
                                    scrollOffset = 0;
                                    markedIndex = cursor;
                                    cursor = 0;
                                    panelState = 1;
                                }
                                break;
                        }
                        return;
                    // Socket row (panel 1, five cells) above the bag (panel 0). Down from the
                    // sockets marks the chosen socket and enters the bag; up from the bag's top
                    // row comes back and clears the mark.
                    case 21:
                        switch (code) {
                            case 4:
                            case 54:
                                if (panelState == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else {
                                    cursor++;
                                    if (cursor > 4) {
                                        cursor = 4;
                                    }
                                }
                                break;
                            case 3:
                            case 52:
                                if (--cursor < 0) {
                                    cursor = 0;
                                    if (panelState == 0) {
                                        scrollOffset = 0;
                                    }
                                } else if (panelState == 0 && scrollOffset > cursor) {
                                    scrollOffset = (byte) (cursor / columns * columns);
                                }
                                break;

                            case 5:
                            case 50:
                                if (panelState == 0) {
                                    cursor = (byte) (cursor - columns);
                                    if (cursor < 0) {
                                        panelState = 1;
                                        cursor = 0;
                                        scrollOffset = 0;
                                        markedIndex = -1;
                                    } else if (scrollOffset > cursor) {
                                        scrollOffset = (byte) (cursor / columns * columns);
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (panelState == 0) {
                                    if (cursor + columns < player.getItems().length) {
                                        cursor += columns;
                                    }
                                    if (cursor >= scrollOffset + columns * rows) {
                                        scrollOffset += columns;
                                    }
                                } else {
                                    scrollOffset = 0;
                                    markedIndex = cursor;
                                    cursor = 0;
                                    panelState = 0;
                                }
                                break;
                        }
                        return;

                    // Upgrade page: previous or up adds one extra item, next or down removes one.
                    // The count stays between 0 and maxCount, and going over shows message 51.
                    case 22:
                        switch (code) {
                            case 3:
                            case 52:
                            case 5:
                            case 50:
                                pendingCount++;
                                if (pendingCount > maxCount) {
                                    pendingCount = maxCount;
                                    pushScreen(new ConfirmDialog(20, 80, Game.getText(51), null, null, 0x4CD3F5));
                                }
                                break;
                            case 54:
                            case 4:
                            case 6:
                            case 56:
                                if (--pendingCount < 0) {
                                    pendingCount = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;

                    // Sell page: plain bag navigation, and up from the top row stays put.
                    case 51:
                        switch (code) {
                            case 4:
                            case 54:
                                if (cursor + 1 < player.getItems().length) {
                                    cursor++;
                                }
                                if (cursor >= scrollOffset + columns * rows) {
                                    scrollOffset += columns;
                                }
                                break;
                            case 3:
                            case 52:
                                if (--cursor < 0) {
                                    cursor = 0;
                                    scrollOffset = 0;
                                } else if (scrollOffset > cursor) {
                                    scrollOffset = (byte) (cursor / columns * columns);
                                }
                                break;
                            case 5:
                            case 50:
                                if (cursor >= columns) {
                                    cursor = (byte) (cursor - columns);
                                    if (scrollOffset > cursor) {
                                        scrollOffset = (byte) (cursor / columns * columns);
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (cursor + columns < player.getItems().length) {
                                    cursor += columns;
                                }
                                if (cursor >= scrollOffset + columns * rows) {
                                    scrollOffset += columns;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Draws one frame of the current page over the shared background. Several pages advance
     * animations and auto-scroll text here, so the call also steps their state once per frame.
     */
    public final void render(Graphics2 gfx) {
        if (background != null) {
            gfx.drawImage(background, 0, 0, 0);
        }
        Item item;
        switch (mode) {
            case 0:
                // Darkens the launcher with a black overlay at alpha 60.
                gfx.fillRectAlpha(0, 0, 320, 240, 0, 60);
                scrollX -= 50;
                if (scrollX < 0) {
                    scrollX = 0;
                }
                // Icons are placed from the precomputed cell centres and shifted right by scrollX
                // during the slide-in.
                for (int slot = 0; slot < iconColors.length; slot++) {
                    int x = ((cellPositions[slot] >> 16) & 0xFFFF) - scrollX;
                    int y = cellPositions[slot] & 0xFFFF;
                    int level;
                    // The focused cell plays its second-byte animation, and every other cell its
                    // high-byte one.
                    if (slot + scrollOffset == cursor) {
                        level = (iconColors[slot + scrollOffset] >> 16) & 0xFF;
                    } else {
                        level = iconColors[slot + scrollOffset] >>> 24;
                    }
                    // Each icon advances its own stored frame and writes it back into its low 16
                    // bits, so every icon keeps its own phase; tickOffset is only scratch here.
                    tickOffset = iconAnim.nextFrame(level, iconColors[slot + scrollOffset] & 0xFFFF);
                    iconAnim.draw(gfx, x, y, level, tickOffset, 0, false);
                    iconColors[slot + scrollOffset] = (iconColors[slot + scrollOffset] & ~0xFFFF) | tickOffset;
                }
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            case 1:
            case 50:
                int col;
                // Divider row at y 120 between list and bag: 39 tiles 8 px apart from x 2, plus a
                // closing tile at 310.
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), 120, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, 120, cornerFrames[0], borderPhaseY, 0, false);
                drawFrame(gfx);
                if (mode == 1) {
                    TextRenderer.drawText(gfx, Game.getText(60), 160,
                            4, 0xFFCC33993300L, 1);
                } else {
                    TextRenderer.drawText(gfx, Game.getText(61), 160,
                            4, 0xFFCC33993300L, 1);
                }
                // The unfocused grid is drawn first so that the focused grid, which draws its
                // cursor and tooltip, lands on top.
                if (panelState == 1) {
                    drawSlotGrid(gfx, 8, 130, -1, 0);
                    if (mode == 1) {
                        // Tooltip mode 1 shows the price divided by 100 under text 31, the unit
                        // mode 1 charges in gems. Mode 2 shows the full price under text 32,
                        // charged in coins.
                        drawItemGrid(gfx, 8, TextRenderer.lineHeight + 16, items, 1);
                    } else {
                        drawItemGrid(gfx, 8, TextRenderer.lineHeight + 16, items, 2);
                    }
                } else {
                    if (mode == 1) {
                        drawItemGrid(gfx, 8, TextRenderer.lineHeight + 16, items, 1);
                    } else {
                        drawItemGrid(gfx, 8, TextRenderer.lineHeight + 16, items, 2);
                    }
                    drawSlotGrid(gfx, 8, 130, -1, 0);
                }
                drawFooter(gfx, null, Game.getText(4));
                return;
            case 2:
                TextRenderer.drawText(gfx, Game.getText(52), 160, 4, 0xFFCC33993300L, 1);
                if (textPanel != null) {
                    textPanel.render(gfx);
                }
                drawFrame(gfx);
                drawFooter(gfx, null, Game.getText(4));
                return;
            // Equipment page: player sprite and eight slots in the top panel, the scrolling stat
            // preview at its right, and the bag below.
            case 3:
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(53), 160, 4, 0xFFCC33993300L, 1);
                // The stat column is as wide as a sample line, label 20 plus 9999 +999, plus 8 px.
                // buildInfoText wraps to the same sample.
                int statWidth = TextRenderer.font.stringWidth(new StringBuffer().append(Game.getText(20)).append("9999 +999").toString()) + 8;
                // Centres the sprite in the space left of the stat column.
                player.getSprite().draw(gfx, (320 - statWidth - 8 >> 1) + 8, TextRenderer.lineHeight + panelHeight, player.getSpriteId(), player.getFrame(), 0, false);
                // Slots 0 to 3 form the left column at x 35. Slots 4 to 7 form a column just left
                // of the stat text. Rows are cellSize + 3 apart.
                for (int slot = 0; slot < 8; slot++) {
                    int slotY = TextRenderer.lineHeight + 13 + ((cellSize + 3) * (slot % 4));
                    int slotX = (slot < 4) ? 35 : (320 - statWidth - 27 - cellSize);
                    if ((item = player.getEquipment()[slot]) != null) {
                        iconSheet.draw(gfx, slotX + 1, slotY + 1, item.getIconId(), 0);
                    } else {
                        gfx.setColor(0x0087B0);
                        gfx.fillRect(slotX, slotY, cellSize, cellSize);
                    }
                    gfx.setColor(0x193B7D);
                    gfx.drawRect(slotX, slotY, cellSize, cellSize);
                    if (panelState == 1 && cursor == slot) {
                        drawCursor(gfx, slotX, slotY, false);
                    }
                }
                // Clips to the stat column so scrolled lines disappear at its edges. Each line
                // starts in the colour the previous one ended with, as drawText returns it.
                gfx.setClip(320 - statWidth + 4, TextRenderer.lineHeight + 13, statWidth - 12, panelHeight - 10);
                long color = 0x0087B0L;
                for (int line = 0; line < wrappedLines.length; line++) {
                    color = TextRenderer.drawText(gfx, wrappedLines[line], 320 - statWidth + 4, TextRenderer.lineHeight * (line + 1) + 13 - textScroll, color, 0);
                }
                // Scrolls 2 px per frame. Once all lines have passed, it restarts at 10 -
                // panelHeight, which pushes the text down by the clip height so it re-enters from
                // the bottom: with a panelHeight of 90 it restarts at -80.
                textScroll += 2;
                if (textScroll >= TextRenderer.lineHeight * wrappedLines.length) {
                    textScroll = (short) (10 - panelHeight);
                }
                gfx.resetClip();
                // The bag sits under the panel; item type -1 shows every item, and tooltip mode 0
                // shows the name only.
                drawSlotGrid(gfx, 8, TextRenderer.lineHeight + panelHeight + 17, -1, 0);
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            case 4:
                // Three divider rows rowGap apart frame the growth row, the chip row and the
                // effect text.
                int rowGap = 8 + cellSize;
                int rowY = TextRenderer.lineHeight + 70;
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), rowY, cornerFrames[0], borderPhaseY, 0, false);
                    uiAnim.draw(gfx, 2 + (col << 3), rowY + rowGap, cornerFrames[0], borderPhaseY, 0, false);
                    uiAnim.draw(gfx, 2 + (col << 3), rowY + (rowGap << 1), cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, rowY, cornerFrames[0], borderPhaseY, 0, false);
                uiAnim.draw(gfx, 310, rowY + rowGap, cornerFrames[0], borderPhaseY, 0, false);
                uiAnim.draw(gfx, 310, rowY + (rowGap << 1), cornerFrames[0], borderPhaseY, 0, false);
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(63), 160, 4, 0xFFCC33993300L, 1);
                // The centre animation is the one numbered by the count of filled growth slots.
                swordFrame = swordAnim.nextFrame(swordOffset, swordFrame);
                swordAnim.draw(gfx, 160, TextRenderer.lineHeight + 40, swordOffset, swordFrame, 0, false);

                gfx.setColor(0xF29400);
                rowY += 4;
                // Both cell rows start just right of label 41, so their cells line up.
                int iconX = 15 + TextRenderer.font.stringWidth(Game.getText(41));
                gfx.drawString(Game.getText(41), 10, rowY, 0);
                // Four bits per growth slot: 0 is empty, and 1 to 7 pick elementIcons[value - 1].
                // With slotBits 0x230, slot 1 holds 3 and shows elementIcons[2]; slot 2 holds 2
                // and shows elementIcons[1].
                int slotBits = player.getGrowth().getSlotBits();
                for (int slot = 0; slot < 7; slot++) {
                    int code;
                    if ((code = (slotBits >> (slot << 2) & 0xF)) != 0) {
                        iconSheet.draw(gfx, iconX + slot * cellSize + 1, rowY + 1, elementIcons[code - 1], 0);
                    } else {
                        gfx.setColor(0x0087B0);
                        gfx.fillRect(iconX + slot * cellSize, rowY, cellSize, cellSize);
                    }
                    gfx.setColor(0x82ECFF);
                    gfx.drawRect(iconX + slot * cellSize, rowY, cellSize, cellSize);
                }
                // While the growth row is focused its cursor is solid. While the chip row is
                // focused, the chosen growth slot blinks instead.
                if (panelState == 0) {
                    if (markedIndex != -1) {
                        drawCursor(gfx, iconX + markedIndex * cellSize, rowY, true);
                    }
                } else {
                    drawCursor(gfx, iconX + cursor * cellSize, rowY, false);
                }
                int _rowY = rowY + rowGap;
                gfx.setColor(0xF29400);
                gfx.drawString(Game.getText(202), 10, _rowY, 0);
                // Bit n set means chip n is owned; it is drawn with elementIcons[n].
                byte chips = player.getTimeChips();
                for (int slot = 0; slot < 7; slot++) {
                    if ((chips & (1 << slot)) != 0) {
                        iconSheet.draw(gfx, iconX + slot * cellSize + 1, _rowY + 1, elementIcons[slot], 0);
                    } else {
                        gfx.setColor(0x0087B0);
                        gfx.fillRect(iconX + slot * cellSize, _rowY, cellSize, cellSize);
                    }
                    gfx.setColor(0x82ECFF);
                    gfx.drawRect(iconX + slot * cellSize, _rowY, cellSize, cellSize);
                }
                if (panelState == 0) {
                    drawCursor(gfx, iconX + cursor * cellSize, _rowY, false);
                }
                _rowY += rowGap;

                // On the chip row the description pairs the marked growth slot with the chip under
                // the cursor. On the growth row it uses the slot and its stored value minus one.
                // Empty or unowned cells show nothing.
                String info = null;
                if (panelState == 0) {
                    if (markedIndex != -1) {
                        if ((player.getTimeChips() & 1 << cursor) != 0) {
                            info = ForgeStats.buildEffectDescription(markedIndex, cursor);
                        }
                    }
                } else if ((player.getGrowth().getSlotBits() & 15 << cursor * 4) != 0) {
                    info = ForgeStats.buildEffectDescription(cursor,
                            (player.getGrowth().getSlotBits() >> cursor * 4 & 15) - 1);
                }
                if (info != null) {
                    // Text box height: from the third row down to just above the footer.
                    int boxH = 240 - _rowY - TextRenderer.lineHeight - 13;
                    // Re-wrapped every frame, because the cursor may have changed the text.
                    wrappedLines = TextRenderer.wrapText(info, 300);
                    gfx.setClip(10, _rowY, 300, boxH);
                    color = 0xF29400L;
                    for (int line = 0; line < wrappedLines.length; line++) {
                        color = TextRenderer.drawText(gfx, wrappedLines[line], 10,
                                TextRenderer.lineHeight * line + _rowY - textScroll, color, 0);
                    }
                    // Scrolls only when the text is taller than the box, and restarts at -boxH so
                    // it re-enters from the bottom edge.
                    if (boxH < TextRenderer.lineHeight * wrappedLines.length) {
                        textScroll += 2;
                        if (textScroll >= TextRenderer.lineHeight * wrappedLines.length) {
                            textScroll = (short) -boxH;
                        }
                    }
                    gfx.resetClip();
                }
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            // Same panel-over-bag layout as mode 3, but the panel holds the fixed help text, and
            // the bag shows only type-1 items.
            case 5:
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(54), 160, 4,
                        0xFFCC33993300L, 1);
                gfx.setClip(10, TextRenderer.lineHeight + 13, 300, panelHeight - 10);
                color = 0L;
                for (int line = 0; line < wrappedLines.length; line++) {
                    color = TextRenderer.drawText(gfx, wrappedLines[line], 10,
                            TextRenderer.lineHeight * (line + 1) + 13 - textScroll, color, 0);
                }
                // Scrolls only when the text overflows the panel, unlike mode 3, which always
                // scrolls.
                if (wrappedLines.length * TextRenderer.lineHeight > panelHeight - 10) {
                    textScroll += 2;
                    if (textScroll >= TextRenderer.lineHeight * wrappedLines.length) {
                        textScroll = (short) (10 - panelHeight);
                    }
                }
                gfx.resetClip();
                drawSlotGrid(gfx, 8, TextRenderer.lineHeight + panelHeight + 17, 1, 0);
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            // Attachment list: a highlighted row, arrows on the cursor row and a scrollbar when it
            // does not fit.
            case 6:
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), (TextRenderer.lineHeight << 1) + 12, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, (TextRenderer.lineHeight << 1) + 12, cornerFrames[0], borderPhaseY, 0, false);
                int valueX = 30 + TextRenderer.font.stringWidth(Game.getText(74));
                // One arrow phase drives both arrows on the cursor row.
                tickOffset = uiAnim.nextFrame(14, tickOffset);
                int textY = TextRenderer.lineHeight;
                TextRenderer.drawText(gfx, Game.getText(55), 160, 4,
                        0xFFCC33993300L, 1);
                textY += 12;
                gfx.setColor(0x0087B0);
                gfx.drawString(new StringBuffer().append(Game.getText(74)).append(player.getSkillPoints()).toString(), 12, textY, 0);
                Vector vector;
                if ((vector = player.getAttachments()) != null) {
                    int listY = textY + (TextRenderer.lineHeight + 8);
                    gfx.setColor(0xF29400);
                    // The highlight bar is 26 px tall at the cursor's visible row (cursor -
                    // scrollOffset).
                    gfx.fillRoundRect(8, listY + 26 * (cursor - scrollOffset), 298, 26, 8, 8);
                    // Recomputed every frame for handleKey's scroll check. With a line height of
                    // 15, listY is 27 + 23 = 50, so rows is (240 - 50 - 15 - 5) / 26 = 6.
                    rows = (byte) ((240 - listY - TextRenderer.lineHeight - 5) / 26);
                    // Six rows per attachment: its name, then the five values A to E.
                    int count = player.countAttachments() * 6;
                    // Rows before scrollOffset are skipped, and the loop stops once the visible
                    // rows are full.
                    for (int i = 0; i < count; i++) {
                        if (i >= scrollOffset) {
                            if (i - scrollOffset >= rows) {
                                break;
                            }
                            Tower tower;
                            if ((tower = (Tower) vector.elementAt(i / 6)) != null) {
                                // Row i belongs to attachment i / 6; i % 6 picks the name (drawn
                                // in red) or one labelled value.
                                switch (i % 6) {
                                    case 0:
                                        gfx.setColor(0xFF0000);
                                        gfx.drawString(tower.getName(), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                    case 1:
                                        gfx.setColor(0x0087B0);
                                        gfx.drawString(Game.getText(174), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        gfx.drawString(String.valueOf(tower.getSlotA()), valueX + 26, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                    case 2:
                                        gfx.setColor(0x0087B0);
                                        gfx.drawString(Game.getText(175), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        gfx.drawString(String.valueOf(tower.getSlotB()), valueX + 26, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                    case 3:
                                        gfx.setColor(0x0087B0);
                                        gfx.drawString(Game.getText(176), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        gfx.drawString(String.valueOf(tower.getSlotC()), valueX + 26, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                    case 4:
                                        gfx.setColor(0x0087B0);
                                        gfx.drawString(Game.getText(177), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        gfx.drawString(String.valueOf(tower.getSlotD()), valueX + 26, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                    case 5:
                                        gfx.setColor(0x0087B0);
                                        gfx.drawString(tower.getSlotELabel(), 10, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        gfx.drawString(String.valueOf(tower.getSlotE()), valueX + 26, listY + (i - scrollOffset) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                                        break;
                                }
                            }
                        }
                    }
                    // Arrow markers at the value column and at x 280 on the cursor row, the row
                    // whose value next and previous change.
                    uiAnim.draw(gfx, valueX, listY + 26 * (cursor - scrollOffset) + 13, 14, tickOffset, 0, false);
                    uiAnim.draw(gfx, 280, listY + 26 * (cursor - scrollOffset) + 13, 13, tickOffset, 0, false);
                    // Pages is count / rows rounded up, and remaining is the largest offset. Two
                    // attachments in 6 rows give 12 rows, 2 pages and a largest offset of 6.
                    int pages = count / rows;
                    if (count % rows != 0) {
                        pages++;
                    }
                    int remaining = count - rows;
                    if (pages > 1) {
                        drawScrollbar(gfx, 308, listY, 4, rows * 26 - 13, pages, remaining, scrollOffset);
                    }
                }
                drawFrame(gfx);
                drawFooter(gfx, null, Game.getText(4));
                return;

            case 7:
                // Value column starts 25 px after label 215.
                int valueX2 = 25 + TextRenderer.font.stringWidth(Game.getText(215));
                drawFrame(gfx);
                tickOffset = uiAnim.nextFrame(14, tickOffset);
                int headerY = TextRenderer.lineHeight;

                TextRenderer.drawText(gfx, Game.getText(64), 160, 4,
                        0xFFCC33993300L, 1);
                headerY += 13;
                // Talent bars are drawn by the player object, centred at x 160 under the title.
                player.drawTalentBars(gfx, 160, headerY);
                headerY += 6;
                gfx.setColor(0x0087B0);
                gfx.drawString("当前天赋点数 " + talentPoints, 10, headerY, 0);
                // Four 32 px rows follow the points line. The highlight, outline and arrows are
                // drawn on the cursor's row before the row text goes over them.
                int rowStart = headerY + (TextRenderer.lineHeight + 2);

                gfx.setColor(0x0087B0);
                gfx.fillRoundRect(8, rowStart + 32 * cursor, 298, 32, 8, 8);

                gfx.setColor(0x82ECFF);
                gfx.drawRoundRect(8, rowStart + 32 * cursor, 298, 32, 8, 8);

                uiAnim.draw(gfx, valueX2, rowStart + 32 * cursor + 16, 14, tickOffset, 0, false);
                uiAnim.draw(gfx, 280, rowStart + 32 * cursor + 16, 13, tickOffset, 0, false);

                gfx.setColor(0xFF0000);
                gfx.drawString(Game.getText(215), 10, rowStart + (32 - TextRenderer.lineHeight >> 1), 0);
                gfx.drawString(String.valueOf(attackPoints), valueX2 + 26, rowStart + (32 - TextRenderer.lineHeight >> 1), 0);

                gfx.setColor(0xFF7E00);

                gfx.drawString(Game.getText(216), 10, rowStart + 32 + (32 - TextRenderer.lineHeight >> 1), 0);
                gfx.drawString(String.valueOf(defensePoints), valueX2 + 26, rowStart + 32 + (32 - TextRenderer.lineHeight >> 1), 0);

                gfx.setColor(0x5757FF);
                gfx.drawString(Game.getText(217), 10, rowStart + 64 + (32 - TextRenderer.lineHeight >> 1), 0);
                gfx.drawString(String.valueOf(intellectPoints), valueX2 + 26, rowStart + 64 + (32 - TextRenderer.lineHeight >> 1), 0);

                gfx.setColor(0xFF00FF);
                gfx.drawString(Game.getText(218), 10, rowStart + 96 + (32 - TextRenderer.lineHeight >> 1), 0);
                gfx.drawString(String.valueOf(luckPoints), valueX2 + 26, rowStart + 96 + (32 - TextRenderer.lineHeight >> 1), 0);

                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;

            // Key-slot page: five key slots, the attachment row, then the bag, drawn top down.
            case 8:
                TextRenderer.drawText(gfx, Game.getText(56), 160, 4,
                        0xFFCC33993300L, 1);
                // Leaves a line above the key row for the key labels.
                int barY = TextRenderer.lineHeight + (TextRenderer.lineHeight + 10);
                for (int slot = 0; slot < 5; slot++) {
                    short raw = 0;
                    short iconId = -1;
                    String label = null;
                    switch (slot) {
                        case 0:
                            raw = player.getSkillSlots()[7];
                            label = "7";
                            break;
                        case 1:
                            raw = player.getSkillSlots()[9];
                            label = "9";
                            break;
                        case 2:
                            raw = player.getSkillSlots()[10];
                            label = "*";
                            break;
                        case 3:
                            raw = player.getSkillSlots()[0];
                            label = "0";
                            break;
                        case 4:
                            raw = player.getSkillSlots()[11];
                            label = "#";
                            break;
                    }
                    // Each key slot entry packs a kind in the top four bits and an index in the
                    // low twelve: 0x2005 means bag slot 5, and kind 3 means attachment index.
                    // Other kinds draw an empty cell.
                    int kind = (raw & 0xF000) >> 12;
                    int index = raw & 0xFFF;
                    switch (kind) {
                        case 2:
                            if (player.getItems()[index] != null) {
                                iconId = player.getItems()[index].getIconId();
                            }
                            break;
                        case 3:
                            Tower tower;
                            if ((tower = player.getAttachment(index)) != null) {
                                iconId = tower.getTag();
                            }
                            break;
                    }
                    if (iconId != -1) {
                        iconSheet.draw(gfx, 15 + slot * cellSize + 1, barY + 1, iconId, 0);
                    } else {
                        gfx.setColor(0x0087B0);
                        gfx.fillRect(15 + slot * cellSize, barY, cellSize, cellSize);
                    }
                    gfx.setColor(0x82ECFF);
                    gfx.drawRect(15 + slot * cellSize, barY, cellSize, cellSize);
                    if (label != null) {
                        gfx.setColor(0xFF0000);
                        // Every label is centred by the width of the star glyph, which fits since
                        // each label is one character.
                        int stringWidth = TextRenderer.font.stringWidth("*");
                        gfx.drawString(label, 15 + slot * cellSize + (cellSize - stringWidth >> 1), barY - TextRenderer.lineHeight, 0);
                    }
                }
                // The key row shows a solid cursor while focused; otherwise the slot being filled
                // blinks.
                if (panelState == 2) {
                    drawCursor(gfx, 15 + cursor * cellSize, barY, false);
                } else if (markedIndex != -1) {
                    drawCursor(gfx, 15 + markedIndex * cellSize, barY, true);
                }
                int dividerY = barY + (cellSize + 4);
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), dividerY, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, dividerY, cornerFrames[0], borderPhaseY, 0, false);
                dividerY += 4;
                gfx.setColor(0x0087B0);
                gfx.drawString(Game.getText(73), 15, dividerY, 0);
                int towerRowY = dividerY + TextRenderer.lineHeight;
                // Attachment row: up to five attachments by index, shown by their tag icon.
                for (int slot = 0; slot < 5; slot++) {
                    Tower tower;
                    if ((tower = player.getAttachment(slot)) != null) {
                        iconSheet.draw(gfx, 15 + slot * cellSize + 1, towerRowY + 1, tower.getTag(), 0);
                    } else {
                        gfx.setColor(0x0087B0);
                        gfx.fillRect(15 + slot * cellSize, towerRowY, cellSize, cellSize);
                    }
                    gfx.setColor(0x82ECFF);
                    gfx.drawRect(15 + slot * cellSize, towerRowY, cellSize, cellSize);
                }
                if (panelState == 1) {
                    drawCursor(gfx, 15 + cursor * cellSize, towerRowY, false);
                }
                int labelY = towerRowY + (cellSize + 4);
                gfx.setColor(0x0087B0);
                gfx.drawString(Game.getText(72), 15, labelY, 0);
                // The bag draws all item types with name-only tooltips; confirm accepts only
                // type-0 items.
                drawSlotGrid(gfx, 15, labelY + TextRenderer.lineHeight, 0, 0);
                drawFrame(gfx);
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            // Socket page: item name and icon, five socket cells, and the bag of type-3 items
            // below.
            case 21:
                for (col = 0; col < 39; ++col) {
                    uiAnim.draw(gfx, 2 + (col << 3), TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                }
                uiAnim.draw(gfx, 310, TextRenderer.lineHeight + 5 + panelHeight, cornerFrames[0], borderPhaseY, 0, false);
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(57), 160, 4, 0xFFCC33993300L, 1);
                if (selectedItem != null) {
                    // Names take the colour of the item's rarity, 0 to 5.
                    gfx.setColor(rarityColors[selectedItem.getRarity()]);
                    gfx.drawString(selectedItem.getName(), 11, TextRenderer.lineHeight + 13, 0);
                    iconSheet.draw(gfx, 11, (TextRenderer.lineHeight << 1) + 14, selectedItem.getIconId(), 0);
                    gfx.setColor(0xF29400);
                    gfx.drawString(Game.getText(75), 10, (TextRenderer.lineHeight << 1) + 13 + cellSize, 0);
                    int slotRowY = TextRenderer.lineHeight * 3 + 13 + cellSize;
                    // Five cells are always drawn. Cells past the item's socket count look like
                    // empty sockets, and confirm there shows message 46.
                    for (int slot = 0; slot < 5; slot++) {
                        if (slot < selectedItem.getSockets().length && selectedItem.getSockets()[slot] != null) {
                            iconSheet.draw(gfx, 10 + slot * cellSize + 1, slotRowY + 1, selectedItem.getSockets()[slot].getIconId(), 0);
                        } else {
                            gfx.setColor(0x0087B0);
                            gfx.fillRect(10 + slot * cellSize, slotRowY, cellSize, cellSize);
                        }
                        gfx.setColor(0x82ECFF);
                        gfx.drawRect(10 + slot * cellSize, slotRowY, cellSize, cellSize);
                    }
                    // In the bag the chosen socket blinks; on the socket row the cursor is solid.
                    if (panelState == 0) {
                        if (markedIndex != -1) {
                            drawCursor(gfx, 10 + markedIndex * cellSize, slotRowY, true);
                        }
                    } else {
                        drawCursor(gfx, 10 + cursor * cellSize, slotRowY, false);
                    }
                }
                drawSlotGrid(gfx, 8, TextRenderer.lineHeight + panelHeight + 17, 3, 0);
                drawFooter(gfx, Game.getText(2), Game.getText(4));
                return;
            // Upgrade page: target level (current + 1), committed extras, chance, coin cost and
            // coins held.
            case 22:
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(58), 160, 4, 0xFFCC33993300L, 1);
                if (selectedItem != null) {
                    iconSheet.draw(gfx, 10, TextRenderer.lineHeight + 14, selectedItem.getIconId(), 0);
                    gfx.setColor(rarityColors[selectedItem.getRarity()]);
                    gfx.drawString(selectedItem.getName(), 11 + cellSize, TextRenderer.lineHeight + 13, 0);
                    gfx.setColor(0x0087B0);
                    gfx.drawString(new StringBuffer().append(Game.getText(77)).append(selectedItem.getUpgradeLevel() + 1).toString(),
                            10, cellSize + TextRenderer.lineHeight + 13, 0);
                    gfx.drawString(Game.getText(78), 10, cellSize + (TextRenderer.lineHeight << 1) + 13, 0);
                    gfx.setColor(0xFF0000);
                    gfx.drawString(String.valueOf(pendingCount), 15, cellSize + TextRenderer.lineHeight * 3 + 13, 0);
                    // Level 3 with 4 extras gives 50 - 15 + 4 = 39 percent.
                    int chance = 50 - selectedItem.getUpgradeLevel() * 5 + pendingCount;
                    chance = chance > 100 ? 100 : chance;
                    gfx.setColor(0x0087B0);
                    gfx.drawString(new StringBuffer().append(Game.getText(80)).append(chance).append("%").toString(), 10, cellSize + (TextRenderer.lineHeight << 2) + 13, 0);
                    // Same price handleKey charges on confirm: level * 100 coins.
                    gfx.drawString(new StringBuffer().append(Game.getText(81)).append(selectedItem.getUpgradeLevel() * 100).toString(), 10, cellSize + TextRenderer.lineHeight * 5 + 13, 0);
                    gfx.drawString(new StringBuffer().append(Game.getText(83)).append(player.getCoins()).toString(), 10, cellSize + TextRenderer.lineHeight * 6 + 13, 0);
                }
                drawFooter(gfx, Game.getText(135), Game.getText(4));
                return;
            // Detail page: name and icon on top. super.render draws the text panel that onEvent
            // attached as a child.
            case 23:
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(59), 160, 4, 0xFFCC33993300L, 1);
                if (selectedItem != null) {
                    iconSheet.draw(gfx, 10, TextRenderer.lineHeight + 14, selectedItem.getIconId(), 0);
                    gfx.setColor(rarityColors[selectedItem.getRarity()]);
                    gfx.drawString(selectedItem.getName(), 11 + cellSize, TextRenderer.lineHeight + 13, 0);
                    super.render(gfx);
                }
                drawFooter(gfx, null, Game.getText(4));
                return;
            // Sell page: the whole bag, with tooltip mode 3 showing the sell price, one fifth of
            // the list price.
            case 51:
                drawFrame(gfx);
                TextRenderer.drawText(gfx, Game.getText(62), 160, 4, 0xFFCC33993300L, 1);
                drawSlotGrid(gfx, 8, TextRenderer.lineHeight + 16, -1, 3);
                drawFooter(gfx, null, Game.getText(4));
                return;
        }
    }

    /**
     * Draws up to two soft-key labels on the footer line; a null label is left out.
     */
    private static void drawFooter(Graphics2 g, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            TextRenderer.drawText(g, leftLabel, 8, 240 - TextRenderer.lineHeight - 2,
                    0xFFCC33993300L, 0);
        }
        if (rightLabel != null) {
            // The right label is placed two glyph widths plus 8 px from the right edge.
            TextRenderer.drawText(g, rightLabel, 320 - (TextRenderer.glyphWidth << 1) - 8,
                    240 - TextRenderer.lineHeight - 2,
                    0xFFCC33993300L, 0);
        }
    }

    /**
     * Draws one page of items starting at listOffset. The focused tooltip appears while the list
     * is focused, and a scrollbar when the list is longer than a page.
     */
    private void drawItemGrid(Graphics2 g, int x, int y, Item[] items, int tipMode) {
        if (items == null || items.length == 0) {
            return;
        }
        Item item;
        // Stops at the page size or at the end of the list, whichever comes first.
        for (int i = 0; i < rows * columns && i + listOffset < items.length; i++) {
            int cellX = 8 + (i % columns) * cellSize;
            int cellY = y + (i / columns) * cellSize;
            if ((item = items[i + listOffset]) != null) {
                iconSheet.draw(g, cellX + 1, cellY + 1, item.getIconId(), 0);
            } else {
                g.setColor(0x0087B0);
                g.fillRect(cellX, cellY, cellSize, cellSize);
            }
            g.setColor(0x82ECFF);
            g.drawRect(cellX, cellY, cellSize, cellSize);
        }
        // Cursor cell relative to the page's first entry.
        int cursorX = 8 + ((cursor - listOffset) % columns) * cellSize;
        int cursorY = y + ((cursor - listOffset) / columns) * cellSize;
        if (panelState == 1) {
            drawCursor(g, cursorX, cursorY, false);
            if ((item = items[cursor]) != null) {
                drawItemTooltip(item, g, cursorX, cursorY, tipMode);
            }
        }
        // Page count is the length over the page size, rounded up. remaining is the number of
        // rows, rounded up, minus the visible rows, which is the largest offset in rows. With 100
        // items, 16 columns and 4 rows: 2 pages, 7 rows, remaining 3.
        int pages = items.length / (rows * columns);
        if (items.length % (rows * columns) != 0) {
            pages++;
        }
        int remaining = items.length / columns - rows;
        if (items.length % columns != 0) {
            remaining++;
        }
        if (pages > 1) {
            drawScrollbar(g, 308, y, 4, rows * cellSize, pages, remaining, listOffset / columns);
        }
    }

    /**
     * Like drawItemGrid but for the player's bag, with scrollOffset as the start. With an itemType
     * other than -1, items of other types are drawn as empty cells and get no tooltip.
     */
    private void drawSlotGrid(Graphics2 g, int x, int y, int itemType, int tipMode) {
        Item item;
        for (int i = 0; i < rows * columns && i + scrollOffset < player.getItems().length; i++) {
            int cellX = x + (i % columns) * cellSize;
            int cellY = y + (i / columns) * cellSize;
            if ((item = player.getItems()[i + scrollOffset]) != null && (itemType == -1
                    || (itemType != -1 && item.getType() == itemType))) {
                iconSheet.draw(g, cellX + 1, cellY + 1, item.getIconId(), 0);
                // Stackable items show their count in I_System.xmod digit glyphs: a count of 23
                // draws glyph 2 at +6 and glyph 3 at +11. The tens glyph is skipped below 10.
                if (item.getMaxStack() > 1) {
                    FontRenderer digitFont = FontRenderer.load("I_System.xmod");
                    int tens;
                    if ((tens = item.getCount() / 10) != 0) {
                        digitFont.draw(g, cellX + 6, cellY + 11, tens, 0);
                    }
                    digitFont.draw(g, cellX + 11, cellY + 11, item.getCount() % 10, 0);
                }
            } else {
                g.setColor(0x0087B0);
                g.fillRect(cellX, cellY, cellSize, cellSize);
            }
            g.setColor(0x82ECFF);
            g.drawRect(cellX, cellY, cellSize, cellSize);
        }
        int cursorX = x + ((cursor - scrollOffset) % columns) * cellSize;
        int cursorY = y + ((cursor - scrollOffset) / columns) * cellSize;
        if (panelState == 0) {
            drawCursor(g, cursorX, cursorY, false);
            if ((item = player.getItems()[cursor]) != null && (itemType == -1
                    || (itemType != -1 && item.getType() == itemType))) {
                drawItemTooltip(item, g, cursorX, cursorY, tipMode);
            }
        }
        // Only the equipment page shows a picked-up bag item, blinking, and only while its slot is
        // on the visible page.
        if (this.mode == 3 && markedIndex != -1 && markedIndex >= scrollOffset
                && markedIndex - scrollOffset < rows * columns) {
            drawCursor(g, x + ((markedIndex - scrollOffset) % columns) * cellSize,
                    y + ((markedIndex - scrollOffset) / columns) * cellSize, true);
        }
        // Same page and remaining-row math as drawItemGrid, but over the bag size and
        // scrollOffset.
        int pages = player.getItems().length / (rows * columns);
        if (player.getItems().length % (rows * columns) != 0) {
            pages++;
        }
        int remaining = player.getItems().length / columns - rows;
        if (player.getItems().length % columns != 0) {
            remaining++;
        }
        if (pages > 1) {
            drawScrollbar(g, 308, y, 4, rows * cellSize, pages, remaining, scrollOffset / columns);
        }
    }


    /**
     * Working talent values for mode 7. They are loaded in load and again after reply 20, changed
     * only by handleKey, and written to the player only by reply 18.
     */
    private short unspentPoints;
    private short attackPoints;
    private short defensePoints;
    private short talentPoints;
    private short intellectPoints;
    private short luckPoints;

    /**
     * Draws the animated border around the content area and steps both border animations by one
     * frame. Pages that call it once per render animate at one step per frame.
     */
    private void drawFrame(Graphics2 g) {
        borderPhaseX = uiAnim.nextFrame(this.borderFrames[0], borderPhaseX);
        borderPhaseY = uiAnim.nextFrame(this.cornerFrames[0], borderPhaseY);
        int i;
        // Top and bottom edges: 37 tiles 8 px apart from x 10, just inside the top band and just
        // above the footer band. Tiles at x 302 close the edges.
        for (i = 0; i < 37; i++) {
            uiAnim.draw(g, 10 + (i << 3), TextRenderer.lineHeight + 5,
                    cornerFrames[0], borderPhaseY, 0, false);
            uiAnim.draw(g, 10 + (i << 3), 240
                            - (TextRenderer.lineHeight + 5),
                    cornerFrames[1], borderPhaseY, 0, false);
        }
        uiAnim.draw(g, 302, TextRenderer.lineHeight + 5, cornerFrames[0],
                borderPhaseY, 0, false);
        uiAnim.draw(g, 302, 240 - (TextRenderer.lineHeight + 5),
                cornerFrames[1], borderPhaseY, 0, false);
        // Side length between the bands minus 16 px of corners, filled with 8 px tiles. With a
        // line height of 15: (240 - 40 - 16) >> 3 = 23 tiles per side.
        int sideHeight = 240 - ((TextRenderer.lineHeight + 5) << 1) - 16;
        int sideCount = sideHeight >> 3;
        for (i = 0; i < sideCount; i++) {
            uiAnim.draw(g, 2, TextRenderer.lineHeight + 13 + (i << 3),
                    cornerFrames[2], borderPhaseY, 0, false);
            uiAnim.draw(g, 318, TextRenderer.lineHeight + 13 + (i << 3),
                    cornerFrames[3], borderPhaseY, 0, false);
        }
        uiAnim.draw(g, 2, 240 - TextRenderer.lineHeight - 21,
                cornerFrames[2], borderPhaseY, 0, false);
        uiAnim.draw(g, 318, 240 - TextRenderer.lineHeight - 21,
                cornerFrames[3], borderPhaseY, 0, false);
        // The corners go on last so they cover the ends of the edge tiles.
        uiAnim.draw(g, 2, TextRenderer.lineHeight + 5, borderFrames[0],
                borderPhaseX, 0, false);
        uiAnim.draw(g, 318, TextRenderer.lineHeight + 5, borderFrames[1],
                borderPhaseX, 0, false);
        uiAnim.draw(g, 2, 240 - (TextRenderer.lineHeight + 5),
                borderFrames[2], borderPhaseX, 0, false);
        uiAnim.draw(g, 318, 240 - (TextRenderer.lineHeight + 5),
                borderFrames[3], borderPhaseX, 0, false);
    }

    // The bar and thumb are always drawn at x 308 with width 4.
    private static void drawScrollbar(Graphics2 g, int x, int y, int width, int height, int pages, int maxOffset, int offset) {
        // The thumb height is height / pages, and its position moves in steps of (height - thumbH)
        // / maxOffset. With height 68, 3 pages and maxOffset 3, the thumb is 22 tall and sits at
        // 0, 15 and 30 for offsets 0 to 2.
        int thumbH = height / pages;
        int thumbY;
        // At the last offset the thumb is pinned to the bottom. That absorbs rounding (46, not 45,
        // in the example above) and keeps a zero maxOffset out of the division when the offset is
        // also 0.
        if (offset == maxOffset) {
            thumbY = y + height - thumbH;
        } else {
            thumbY = y + (height - thumbH) / maxOffset * offset;
        }
        g.setColor(0xF29400);
        g.fillRect(308, thumbY, 4, thumbH);
        g.drawRect(308, y, 4, height);
    }

    /**
     * Fills wrappedLines for the panel of mode 3 or mode 5, and does nothing in other modes.
     */
    private void buildInfoText(Item item) {
        // Mode 3 builds one line per stat, each with the player's value. When the given bag item
        // has a non-zero bonus, that bonus is added in another colour, with a plus sign if
        // positive: 12 shows as +12, and -5 as -5.
        if (mode == 3) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(Game.getText(16));
            buffer.append(" ");
            buffer.append(player.getHp());
            int attackBonus;
            // Each line checks its own getBonus index in a fixed order: 0, 2, 1, 3, 5, 6, 7, 8, 9,
            // 10, 11, 12. Changing a line's stat without changing its index would show the wrong
            // bonus.
            if (item != null && (attackBonus = item.getBonus(0)) != 0) {
                buffer.append("\\c000000FF0000");
                if (attackBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(attackBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(17));
            buffer.append(" ");
            buffer.append(player.getMp());
            int defenseBonus;
            if (item != null && (defenseBonus = item.getBonus(2)) != 0) {
                buffer.append("\\c000000FF0000");
                if (defenseBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(defenseBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(18));
            buffer.append(" ");
            buffer.append(player.getMaxHp());
            int agilityBonus;
            if (item != null && (agilityBonus = item.getBonus(1)) != 0) {
                buffer.append("\\c000000FF0000");
                if (agilityBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(agilityBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(19));
            buffer.append(" ");
            buffer.append(player.getMaxMp());
            int luckBonus;
            if (item != null && (luckBonus = item.getBonus(3)) != 0) {
                buffer.append("\\c000000FF0000");
                if (luckBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(luckBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(20));
            buffer.append(" ");
            buffer.append(player.getPhysicalAttack());
            int intellectBonus;
            if (item != null && (intellectBonus = item.getBonus(5)) != 0) {
                buffer.append("\\c000000FF0000");
                if (intellectBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(intellectBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(21));
            buffer.append(" ");
            buffer.append(player.getPhysicalDefense());
            int vitalityBonus;
            if (item != null && (vitalityBonus = item.getBonus(6)) != 0) {
                buffer.append("\\c000000FF0000");
                if (vitalityBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(vitalityBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(22));
            buffer.append(" ");
            buffer.append(player.getPhysicalCrit());
            int wisdomBonus;
            if (item != null && (wisdomBonus = item.getBonus(7)) != 0) {
                buffer.append("\\c000000FF0000");
                if (wisdomBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(wisdomBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(23));
            buffer.append(" ");
            buffer.append(player.getPhysicalToughness());
            int charmBonus;
            if (item != null && (charmBonus = item.getBonus(8)) != 0) {
                buffer.append("\\c000000FF0000");
                if (charmBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(charmBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(24));
            buffer.append(" ");
            buffer.append(player.getMagicAttack());
            int strengthBonus;
            if (item != null && (strengthBonus = item.getBonus(9)) != 0) {
                buffer.append("\\c000000FF0000");
                if (strengthBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(strengthBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(25));
            buffer.append(" ");
            buffer.append(player.getMagicDefense());
            int dexterityBonus;
            if (item != null && (dexterityBonus = item.getBonus(10)) != 0) {
                buffer.append("\\c000000FF0000");
                if (dexterityBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(dexterityBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(26));
            buffer.append(" ");
            buffer.append(player.getMagicCrit());
            int magicPowerBonus;
            if (item != null && (magicPowerBonus = item.getBonus(11)) != 0) {
                buffer.append("\\c000000FF0000");
                if (magicPowerBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(magicPowerBonus);
            }
            buffer.append("\n\\c0000000087b0");
            buffer.append(Game.getText(27));
            buffer.append(" ");
            buffer.append(player.getMagicToughness());
            int spiritBonus;
            if (item != null && (spiritBonus = item.getBonus(12)) != 0) {
                buffer.append("\\c000000FF0000");
                if (spiritBonus > 0) {
                    buffer.append("+");
                }
                buffer.append(spiritBonus);
            }
            // Wraps to the same sample width render uses for the stat column, so lines fit its
            // clip.
            int stringWidth = TextRenderer.font.stringWidth(new StringBuffer().append(Game.getText(20)).append("9999 +999").toString());
            wrappedLines = TextRenderer.wrapText(buffer.toString(), stringWidth);
        } else {
            // Mode 5 ignores the item and always shows texts 85 to 88, wrapped to the 300 px
            // panel.
            if (mode != 5) {
                return;
            }
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(Game.getText(85));
            buffer.append(Game.getText(86));
            buffer.append(Game.getText(87));
            buffer.append(Game.getText(88));
            wrappedLines = TextRenderer.wrapText(buffer.toString(), 300);
        }
    }

    /**
     * Handles replies from the children this screen pushed. The base class sees every event first,
     * and only type 1 is handled here. In mode 3 the info text is rebuilt afterwards, whatever the
     * event.
     */
    public final void onEvent(int eventType, Object source, Object message) {
        super.onEvent(eventType, source, message);
        if (eventType == 1) {
            int intValue;
            // Replies from OptionMenu carry the chosen action as an Integer.
            if (source == subScreen) {
                switch (intValue = (Integer) message) {
                    // Equip
                    case 1:
                        if (selectedItem != null) {
                            // The equipment slot this item fits; it may already hold an item.
                            Item item = player.getEquipment()[selectedItem.getEquipSlot()];
                            if (selectedItem.isEquippable()) {
                                // If the slot is taken, the worn item goes into the bag slot under
                                // the cursor, the slot the new item came from. Stats are
                                // recalculated after the swap.
                                if (item != null) {
                                    item.moveToBag(cursor);
                                } else {
                                    // the worn item leaves the bag
                                    player.getItems()[cursor] = null;
                                }
                                player.getEquipment()[selectedItem.getEquipSlot()] = selectedItem;
                                player.recalcStats();
                            }
                        }
                        break;
                    // Move the item to the first free bag slot
                    case 2:
                        if (selectedItem == null) {
                            return;
                        }
                        // Scans from slot 0, so the lowest free slot is used.
                        int freeSlot = -1;
                        for (int i = 0; i < player.getItems().length; i++) {
                            if (player.getItems()[i] == null) {
                                freeSlot = i;
                                break;
                            }
                        }
                        // A full bag only shows message 89 and leaves the item where it was.
                        if (freeSlot == -1) {
                            pushScreen(new ConfirmDialog(20, 80, Game.getText(89), null, null, 0x4CD3F5));
                        } else {
                            selectedItem.moveToBag(freeSlot);
                        }
                        break;
                    case 3:
                        if (selectedItem != null) {
                            // a potion: the same use as from a quick slot
                            if (selectedItem.getType() == 0 && player.useItem(selectedItem)) {
                                break;
                            }
                            ConfirmDialog dialog;
                            // Reached for non-potions, or when useItem refuses. The message tells
                            // equippable items (text 6) apart from the rest (text 7).
                            if (selectedItem.isEquippable()) {
                                dialog = new ConfirmDialog(20, 80, Game.getText(6), null, null, 0x4CD3F5);
                            } else {
                                dialog = new ConfirmDialog(20, 80, Game.getText(7), null, null, 0x4CD3F5);
                            }
                            pushScreen(dialog);
                        }
                        break;
                    // Open the socket screen
                    case 4:
                        // The item is handed over before load; the socket page reads it in render
                        // and handleKey.
                        MenuScreen menu;
                        (menu = new MenuScreen(21)).selectedItem = selectedItem;
                        menu.load();
                        pushScreen(menu);
                        break;
                    // Open the upgrade screen
                    case 5:
                        MenuScreen upgradeMenu;
                        (upgradeMenu = new MenuScreen(22)).selectedItem = selectedItem;
                        // The upgrade page starts with no extras and counts the player's item 87
                        // as its limit.
                        upgradeMenu.pendingCount = 0;
                        upgradeMenu.maxCount = player.countItems(87);
                        upgradeMenu.load();
                        pushScreen(upgradeMenu);
                        break;
                    case 6:
                        // Rarity 5, the last colour in rarityColors, cannot be raised, and message
                        // 160 is shown.
                        if (selectedItem.getRarity() == 5) {
                            pushScreen(new ConfirmDialog(20, 80, Game.getText(160), null, null, 0x4CD3F5));
                        } else {
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(Game.getText(90));
                            buffer.append("\\c000000");
                            // The item name is shown in its rarity colour as six hex digits.
                            buffer.append(toHexPadded(rarityColors[selectedItem.getRarity()]));
                            buffer.append(" ");
                            buffer.append(selectedItem.getName());
                            buffer.append(Game.getText(91));
                            // Puts 20 * (rarity + 1) between texts 91 and 92: 60 for rarity 2.
                            buffer.append(20 * (selectedItem.getRarity() + 1));
                            buffer.append(Game.getText(92));
                            messageBox = new ConfirmDialog(20, 80, buffer.toString(), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            // Option 6 returns with the yes answer and calls raiseRarity in the
                            // messageBox branch below.
                            messageBox.setOption(intValue);
                            pushScreen(messageBox);
                        }
                        break;

                    case 7:
                        if (selectedItem != null) {
                            Item item = this.selectedItem;
                            Player p;
                            (p = Game.getInstance().getPlayer()).removeItem(item);
                            int roll;
                            // The item is removed first. A roll of 0 gives nothing back; otherwise
                            // amount is 1, or a random number from 1 up for items with rarity.
                            if ((roll = MathUtil.randomInt(4)) != 0) {
                                int amount = 1;
                                if (item.getRarity() > 0) {
                                    amount = MathUtil.randomInt(item.getRarity()) + 1;
                                }
                                // Roll 1 gives item 87, roll 2 gives item 88, and roll 3 splits
                                // the amount. With amount 4 and split 3, the player gets 3 of item
                                // 87 and 1 of item 88.
                                if (roll == 1) {
                                    p.addItem(Item.fromId(87), amount);
                                } else if (roll == 2) {
                                    p.addItem(Item.fromId(88), amount);
                                } else if (roll == 3) {
                                    int split = MathUtil.randomInt(amount) + 1;
                                    p.addItem(Item.fromId(87), split);
                                    if (amount - split > 0) {
                                        p.addItem(Item.fromId(88), amount - split);
                                    }
                                }
                            }
                            pushScreen(new ConfirmDialog(20, 80, Game.getText(93), null, null, 0x4CD3F5));
                        }
                        break;

                    // Mark the current slot
                    case 8:
                        // On the equipment page the next confirm in the bag moves this item into
                        // an empty slot; render blinks the mark meanwhile.
                        markedIndex = cursor;
                        break;

                    // Sort the inventory by item id, then by type
                    case 9:
                        // Empties the bag into byId and groups items with equal id: each item goes
                        // after the last one with its id, so ids keep their first-seen order. A
                        // bag A1, B, A2 becomes A1, A2, B.
                        int length = player.getItems().length;
                        Vector byId = new Vector(length);
                        for (int i = 0; i < length; i++) {
                            if (player.getItems()[i] != null) {
                                int found = 0;
                                if (!byId.isEmpty()) {
                                    for (int j = byId.size() - 1; j >= 0; j--) {
                                        if (((Item) byId.elementAt(j)).getId() == player.getItems()[i].getId()) {
                                            byId.insertElementAt(player.getItems()[i], j + 1);
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        byId.addElement(player.getItems()[i]);
                                    }
                                } else {
                                    byId.addElement(player.getItems()[i]);
                                }
                                player.getItems()[i] = null;
                            }
                        }
                        // A second pass groups by type the same way, keeping the id grouping
                        // inside each type.
                        Vector byType = new Vector(byId.size());
                        for (int i = 0; i < byId.size(); i++) {
                            int found = 0;
                            Item item = (Item) byId.elementAt(i);
                            if (!byType.isEmpty()) {
                                for (int j = byType.size() - 1; j >= 0; j--) {
                                    if (((Item) byType.elementAt(j)).getType() == item.getType()) {
                                        byType.insertElementAt(item, j + 1);
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    byType.addElement(item);
                                }
                            } else {
                                byType.addElement(item);
                            }
                        }
                        // Writes the sorted items back from slot 0. The slots after them were
                        // emptied in the first pass, so the bag is packed at the front.
                        byType.copyInto(player.getItems());
                        break;

                    // Opens the quantity form for the current page.
                    case 10:
                        this.showForm();
                        break;

                    // View item details
                    case 23:
                    // Opens the detail page for the item. Its text panel sits under the name and
                    // icon, leaving room for the footer, and it is added as a child so
                    // super.render draws it and gets its keys.
                    case 11:
                        if (selectedItem == null) {
                            return;
                        }
                        MenuScreen infoMenu;
                        (infoMenu = new MenuScreen(23)).selectedItem = selectedItem;
                        infoMenu.load();
                        TextRenderer panel;
                        (panel = new TextRenderer()).setText(infoMenu.selectedItem.getDetail(), 10, (TextRenderer.lineHeight << 1) + 14, 295, 240 - TextRenderer.lineHeight * 3 - 26);
                        panel.setColors(0, 0, 0x0087B0);
                        panel.setScrollBar(0, new Long(0xF29400L), 4, 0, new Long(0xF29400L), 4);
                        infoMenu.textPanel = panel;
                        infoMenu.addChild(panel);
                        pushScreen(infoMenu);
                        break;

                    // Puts the bag item under the cursor into socket markedIndex of the target
                    // item, then clears the mark either way.
                    case 13:
                        if (selectedItem != null) {
                            selectedItem.socketInto(player.getItems()[cursor], markedIndex);
                        }
                        markedIndex = -1;
                        break;

                    // Option 14 returns with the yes answer, which spends one item 81 to remove
                    // the gem at the cursor.
                    case 14:
                        messageBox = new ConfirmDialog(20, 80, Game.getText(95), Game.getText(2), Game.getText(3), 0x4CD3F5);
                        messageBox.setOption(intValue);
                        pushScreen(messageBox);
                        break;

                    // An unlocked item gets a yes or no prompt with option 1, whose yes opens the
                    // shop (mode 1); a locked item gets only message 98.
                    case 15:
                        if (selectedItem != null && !selectedItem.isLocked()) {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(97), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            messageBox.setOption(1);
                        } else {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(98), null, null, 0x4CD3F5);
                        }
                        pushScreen(messageBox);
                        break;

                    // Stores the chip under the cursor into the marked growth slot as cursor + 1,
                    // the 1-based value render and handleKey decode.
                    case 16:
                        player.getGrowth().setSlotLevel(markedIndex, cursor + 1);
                        swordOffset = (short) player.getGrowth().countUsedSlots();
                        break;

                    // Empties the growth slot under the cursor; the centre animation is recomputed
                    // as for case 16.
                    case 17:
                        player.getGrowth().clearSlot(cursor);
                        swordOffset = (short) player.getGrowth().countUsedSlots();
                        break;

                    // Commits the working talent values to the player; without this reply, leaving
                    // the page discards them.
                    case 18:
                        player.setTalentPoints(talentPoints);
                        player.setTalentLevel(1, unspentPoints);
                        player.setTalentLevel(2, attackPoints);
                        player.setTalentLevel(3, defensePoints);
                        player.setTalentLevel(4, intellectPoints);
                        player.setTalentLevel(5, luckPoints);
                        break;

                    // Needs one item 90. Without it a prompt with option 1 offers the shop.
                    case 19:
                        if (player.countItems(90) <= 0) {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(220), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            messageBox.setOption(1);
                        } else {
                            player.removeItemsById(90, 1);
                            player.shuffleTalentSlots();
                            messageBox = new ConfirmDialog(20, 80, Game.getText(221), null, null, 0x4CD3F5);
                        }
                        pushScreen(messageBox);
                        break;

                    // Spending item 89 makes the player resync talents, so the working copies are
                    // reloaded to match.
                    case 20:
                        if (player.countItems(89) <= 0) {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(222), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            messageBox.setOption(1);
                        } else {
                            player.removeItemsById(89, 1);
                            player.syncTalentsFromProps();
                            talentPoints = (short) player.getTalentPoints();
                            unspentPoints = (short) player.getTalentLevel(1);
                            attackPoints = (short) player.getTalentLevel(2);
                            luckPoints = (short) player.getTalentLevel(5);
                            intellectPoints = (short) player.getTalentLevel(4);
                            defensePoints = (short) player.getTalentLevel(3);
                            messageBox = new ConfirmDialog(20, 80, Game.getText(223), null, null, 0x4CD3F5);
                        }
                        pushScreen(messageBox);
                        break;

                    // Both open the quantity form; showForm adds fields only for modes 1, 3, 50,
                    // 51 and 53.
                    case 21:
                    case 22:
                        this.showForm();
                        break;
                    default:
                        break;
                }
            } else if (source == messageBox) {
                // A ConfirmDialog reply packs the option given to setOption in the high 16 bits
                // and the button in the low 16 bits: 0x00060000 is option 6 with button 0.
                intValue = (Integer) message;
                int action = intValue >> 16 & 0xFFFF;
                int option;
                // Only button 0 leads to an action; other buttons close without effect here.
                if ((option = intValue & 0xFFFF) == 0) {
                    // Option 1 is the shop offer used when an item is missing: it opens a new shop
                    // page.
                    if (action == 1) {
                        MenuScreen menu;
                        (menu = new MenuScreen(1)).load();
                        pushScreen(menu);
                    } else if (action == 6) {
                        // A failed raise asks again with option 1, offering the shop.
                        if (selectedItem != null) {
                            if (selectedItem.raiseRarity()) {
                                messageBox = new ConfirmDialog(20, 80, Game.getText(99), null, null, 0x4CD3F5);
                            } else {
                                messageBox = new ConfirmDialog(20, 80, Game.getText(100), Game.getText(2), Game.getText(3), 0x4CD3F5);
                                messageBox.setOption(1);
                            }
                            pushScreen(messageBox);
                        }
                    } else if (action == 14) {
                        int count = player.countItems(81);
                        // Cleared first so no dialog is shown when there is no target item. With
                        // no item 81, the shop is offered instead.
                        messageBox = null;
                        if (count <= 0) {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(96), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            messageBox.setOption(1);
                        } else if (selectedItem != null) {
                            player.removeItemsById(81, 1);
                            selectedItem.removeGem(cursor);
                            messageBox = new ConfirmDialog(20, 80, Game.getText(94), null, null, 0x4CD3F5);
                        }
                        if (messageBox != null) {
                            pushScreen(messageBox);
                        }
                    } else if (action == 100) {
                        if (player.countItems(80) <= 0) {
                            messageBox = new ConfirmDialog(20, 80, Game.getText(101), Game.getText(2), Game.getText(3), 0x4CD3F5);
                            messageBox.setOption(1);
                        } else {
                            player.removeItemsById(80, 1);
                            // Saving consumes one item 80, which is removed before the save.
                            // Without it, the shop is offered.
                            Game.getInstance().save();
                            messageBox = new ConfirmDialog(20, 80, Game.getText(102), null, null, 0x4CD3F5);
                        }
                        pushScreen(messageBox);
                    }
                }
            }
        }

        // After any reply the equipment page rebuilds its preview, since equipping, moving or
        // sorting may have changed the slot under the cursor.
        if (mode == 3) {
            if (panelState == 0) {
                buildInfoText(player.getItems()[cursor]);
            } else {
                buildInfoText(null);
            }
        }
    }

    /**
     * Mode 0 draws a name-only bubble above the cell. Other modes draw a box below with name,
     * price and, if present, the wrapped description. Both flip to the left of the cell when the
     * cursor is in the right half of the grid.
     */
    private void drawItemTooltip(Item item, Graphics2 gfx, int x, int y, int tipMode) {
        if (item == null) {
            return;
        }
        if (tipMode == 0) {
            // The bubble is 5 px wider than the name and sits a line plus 15 px above the cell.
            int textW = TextRenderer.font.stringWidth(item.getName()) + 5;
            int boxY = y - TextRenderer.lineHeight - 15;
            int boxX = x;
            int arrowX;
            int arrowEnd = (arrowX = x + cellSize) + 10;
            // With 16 columns, columns 8 to 15 count as the right half, so the box ends at the
            // cell's right edge and the pointer turns left.
            if ((cursor % columns) >= (columns >> 1)) {
                boxX = x - textW + cellSize;
                arrowX = x;
                arrowEnd = x - 10;
            }
            gfx.setColor(0x0087B0);
            gfx.fillRoundRect(boxX, boxY, textW, TextRenderer.lineHeight + 5, 10, 10);
            gfx.fillTriangle(arrowX, y, arrowX, y - 10, arrowEnd, y - 10);
            gfx.setColor(0xB4F3FD);
            gfx.drawRoundRect(boxX, boxY, textW, TextRenderer.lineHeight + 5, 10, 10);
            gfx.drawLine(arrowX, y, arrowX, y - 10);
            gfx.drawLine(arrowX, y, arrowEnd, y - 10);
            gfx.setColor(0x0087B0);
            gfx.drawLine(arrowX, y - 10, arrowEnd, y - 10);
            gfx.setColor(rarityColors[item.getRarity()]);
            gfx.drawString(item.getName(), boxX + 3, boxY + 3, 0);
            return;
        }

        StringBuffer buffer;
        (buffer = new StringBuffer()).append(item.getName());
        // Price shown per mode: 1 shows the price / 100 (text 31), 2 the full price (text 32), 3
        // the price / 5 (text 32). A list price of 1250 shows as 12, 1250 and 250.
        if (tipMode == 1) {
            buffer.append("（");
            buffer.append(Game.getText(31));
            buffer.append(": ");
            buffer.append(item.getPrice() / 100);
        } else if (tipMode == 2) {
            buffer.append("（");
            buffer.append(Game.getText(32));
            buffer.append(": ");
            buffer.append(item.getPrice());
        } else if (tipMode == 3) {
            buffer.append("（");
            buffer.append(Game.getText(32));
            buffer.append(": ");
            buffer.append(item.getPrice() / 5);
        }
        buffer.append("）");
        // The box is as wide as its widest line, and each description line adds one line height.
        int stringWidth = TextRenderer.font.stringWidth(buffer.toString());
        int boxH = TextRenderer.lineHeight + 5;
        if (wrappedLines != null) {
            for (int line = 0; line < wrappedLines.length; line++) {
                int lineWidth;
                if ((lineWidth = TextRenderer.font.stringWidth(wrappedLines[line])) > stringWidth) {
                    stringWidth = lineWidth;
                }
            }
            boxH += wrappedLines.length * TextRenderer.lineHeight;
        }

        // Placed 10 px below the cell, leaving room for the pointer triangle.
        int boxY = y + cellSize + 10;
        int boxX = x;
        // Right-hand boxes are kept inside x 305. When the box flips left it is kept at x 10 or
        // more.
        if (x + stringWidth > 305) {
            boxX = 305 - stringWidth;
        }
        int arrowX;
        int arrowEnd = (arrowX = x + cellSize) + 10;
        if ((cursor % columns) >= (columns >> 1)) {
            if ((boxX = x - stringWidth + cellSize) < 10) {
                boxX = 10;
            }
            arrowX = x;
            arrowEnd = x - 10;
        }
        gfx.setColor(0x0087B0);
        gfx.fillRoundRect(boxX, boxY, stringWidth, boxH, 10, 10);
        // The pointer runs from the cell's bottom edge to the box top. The line along the box edge
        // is redrawn in the fill colour so the pointer joins the box without a seam.
        gfx.fillTriangle(arrowX, y + cellSize, arrowX, boxY, arrowEnd, boxY);
        gfx.setColor(0xB4F3FD);
        gfx.drawRoundRect(boxX, boxY, stringWidth, boxH, 10, 10);
        gfx.drawLine(arrowX, y + cellSize, arrowX, boxY);
        gfx.drawLine(arrowX, y + cellSize, arrowEnd, boxY);
        gfx.setColor(0x0087B0);
        gfx.drawLine(arrowX, boxY, arrowEnd, boxY);
        gfx.setColor(rarityColors[item.getRarity()]);
        gfx.drawString(buffer.toString(), boxX + 3, boxY + 3, 0);
        if (wrappedLines != null) {
            for (int line = 0; line < wrappedLines.length; line++) {
                gfx.drawString(wrappedLines[line], boxX + 3, boxY + 3 + TextRenderer.lineHeight * (line + 1), 0);
            }
        }
    }

    /**
     * The blinking form skips drawing on every frame whose count is a multiple of 5, so a mark
     * flickers while a solid cursor stays steady.
     */
    private void drawCursor(Graphics2 gfx, int x, int y, boolean blink) {
        if (blink && Game.getFrameCount() % 5 == 0) {
            return;
        }
        gfx.setColor(0x193B7D);
        gfx.drawRect(x - 2, y - 2, cellSize + 4, cellSize + 4);
        gfx.setColor(0xFFFFFF);
        gfx.drawRect(x - 1, y - 1, cellSize + 2, cellSize + 2);
    }

    /**
     * Frees loaded art and drops references. The frame index arrays are cleared too, so render
     * must not run on this screen afterwards.
     */
    public final void release() {
        if (iconAnim != null) {
            iconAnim.release();
            iconAnim = null;
        }
        if (uiAnim != null) {
            uiAnim.release();
            uiAnim = null;
        }
        if (background != null) {
            ImageLoader.unload(background);
            background = null;
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }
        if (iconSheet != null) {
            iconSheet.release();
            iconSheet = null;
        }
        if (swordAnim != null) {
            swordAnim.release();
            swordAnim = null;
        }
        borderFrames = null;
        cornerFrames = null;
        wrappedLines = null;
        // Lets the base class clear its own state after this screen's fields are gone.
        clearState();
    }

    /**
     * Left-pads the lower-case hex form of a colour to six digits: 0x33FF becomes 0033ff. Longer
     * values are left as they are.
     */
    private static String toHexPadded(int value) {
        String hex = Integer.toHexString(value);
        int padCount = 6 - hex.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < padCount; i++) {
            buffer.append(0);
        }
        buffer.append(hex);
        return buffer.toString();
    }

    /**
     * Shows an LCDUI Form for entering a quantity. The number field is appended first, because
     * validate and onCommand read it as item 0.
     */
    private void showForm() {
        GameCanvas canvas = Game.getInstance().getCanvas();
        String title;
        // The title depends on the page; pages without their own title share text 109.
        if (mode == 1 || mode == 50) {
            title = Game.getText(105);
        } else if (mode == 51) {
            title = Game.getText(106);
        } else if (mode == 3) {
            title = Game.getText(107);
        } else if (mode == 53) {
            title = Game.getText(108);
        } else {
            title = Game.getText(109);
        }
        // OK and Cancel go to the canvas as command listener. canvas.setForm records this screen,
        // and the canvas then passes commands on to validate and onCommand.
        Form form = new Form(title);
        Command leftCommand = new Command(Game.getText(2), Command.OK, 0);
        Command rightCommand = new Command(Game.getText(3), Command.CANCEL, 1);
        switch (mode) {
            case 1:
                // Two digits, so up to 99 per purchase; the info lines show name, unit price,
                // currency held and room in the bag.
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(112), String.valueOf(selectedItem.getPrice() / 100)));
                form.append(new StringItem(Game.getText(119), String.valueOf(player.getGems())));
                form.append(new StringItem(Game.getText(121), String.valueOf(player.freeSpaceFor(selectedItem))));
                break;
            case 3:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(115), String.valueOf(selectedItem.getCount())));
                break;
            case 50:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(113), String.valueOf(selectedItem.getPrice())));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getCoins())));
                form.append(new StringItem(Game.getText(121), String.valueOf(player.freeSpaceFor(selectedItem))));
                break;
            case 51:
                form.append(new TextField(Game.getText(110), "1", 2, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(111), selectedItem.getName()));
                form.append(new StringItem(Game.getText(117), String.valueOf(selectedItem.getPrice() / 5)));
                form.append(new StringItem(Game.getText(118), String.valueOf(selectedItem.getCount())));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getCoins())));
                break;
            case 53:
                // The exchange allows four digits, up to 9999 gems.
                form.append(new TextField(Game.getText(110), "1", 4, TextField.DECIMAL));
                form.append(new StringItem(Game.getText(122), Game.getText(123)));
                form.append(new StringItem(Game.getText(120), String.valueOf(player.getCoins())));
                form.append(new StringItem(Game.getText(119), String.valueOf(player.getGems())));
                break;
        }
        form.addCommand(leftCommand);
        form.addCommand(rightCommand);
        form.setCommandListener(canvas);
        canvas.setForm(this, form);
        canvas.getMidlet().setCurrent(form);
    }

    /**
     * Returns false after an alert when the field is not a positive integer or the page's limit is
     * not met; alerts last 2000 ms and go back to the form.
     */
    public final boolean validate(Form form) {
        GameCanvas canvas = Game.getInstance().getCanvas();
        TextField field = (TextField) form.get(0);
        int count;
        try {
            count = Integer.parseInt(field.getString());
        } catch (Exception ex) {
            canvas.getMidlet().alert(Game.getText(5), Game.getText(124), 2000, form);
            return false;
        }
        if (count <= 0) {
            canvas.getMidlet().alert(Game.getText(5), Game.getText(125), 2000, form);
            return false;
        }
        switch (mode) {
            case 1:
                // Buying with gems: a price of 1250 costs 12 gems each, so 5 need 60. Bag room for
                // that many is also required.
                if (selectedItem.getPrice() / 100 * count > player.getGems()) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(126), 2000, form);
                    return false;
                }
                if (player.freeSpaceFor(selectedItem) < count) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(128), 2000, form);
                    return false;
                }
                break;
            case 3:
            case 51:
                // Using up or selling needs at least that many in the stack.
                if (selectedItem.getCount() < count) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(129), 2000, form);
                    return false;
                }
                break;
            case 50:
                if (selectedItem.getPrice() * count > player.getCoins()) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(127), 2000, form);
                    return false;
                }
                if (player.freeSpaceFor(selectedItem) < count) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(128), 2000, form);
                    return false;
                }
                break;
            case 53:
                // The exchange costs 100 coins per gem, so 4 gems need 400 coins.
                if (count * 100 > player.getCoins()) {
                    canvas.getMidlet().alert(Game.getText(5), Game.getText(127), 2000, form);
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Applies the entered quantity on OK. The field is parsed again with no error handling, so it
     * relies on the value that validate accepted.
     */
    public final void onCommand(Form form, int commandType) {
        if (commandType == Command.OK) {
            int count = Integer.parseInt(((TextField) form.get(0)).getString());
            switch (mode) {
                case 1:
                    // Adds the items and then takes the gem price: 3 of a 1250 item cost 3 * 12 =
                    // 36 gems.
                    player.addItem(selectedItem, count);
                    player.setGems(player.getGems() - selectedItem.getPrice() / 100 * count);
                    return;
                case 3:
                    player.consumeItem(selectedItem, count);
                    return;
                case 50:
                    player.addItem(selectedItem, count);
                    player.setCoins(player.getCoins() - selectedItem.getPrice() * count);
                    return;
                case 51:
                    player.consumeItem(selectedItem, count);
                    // Each item sold pays price / 5, rounded down per item. Selling 3 of a 1250
                    // item pays 750 coins.
                    player.setCoins(count * (selectedItem.getPrice() / 5) + player.getCoins());
                    return;
                case 53:
                    // Takes 100 coins per gem; the result message goes on the game's stack before
                    // this page closes itself.
                    player.setCoins(player.getCoins() - count * 100);
                    player.setGems(player.getGems() + count);
                    ConfirmDialog dialog = new ConfirmDialog(20, 80,
                            Game.getText(103), null, null, 0x4CD3F5);
                    Game.getInstance().pushScreen(dialog);
                    this.close();
                    return;
            }
        } else if (mode == 53) {
            this.close();
        }

    }
}
