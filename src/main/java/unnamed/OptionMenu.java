/*
 * A scrollable option menu screen whose mode decides where its items come from and what choosing
 * one does. Modes 0 and 1 turn on layout use and get their position, colors, bar and items from
 * loadLayout. The other modes build a fixed list of text ids and take their labels from
 * Game.getText(id + 130). handleKey moves the selection with wraparound and scrolling. Its confirm
 * keys either run the mode's own action or fire event 1 with the chosen id and close. render draws
 * a tiled frame for modes above 1, then the visible window of labels and bars; confirm dialogs
 * answer through onEvent and the name form through validate and onCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class OptionMenu extends BaseScreen implements ActionListener {
   /**
    * Mode 0 is the main menu, 1 the pause menu, 2 the per-type item menu and 3 to 11 fixed lists.
    * Modes above 1 get a drawn frame, and every mode other than 0 and 1 fires the chosen item id
    * on confirm.
    */
   private int mode; // 菜单的模式
   /**
    * 0 draws no bar, 1 means barData is a FontRenderer, and 2 means it is an Animation.
    */
   private int barType; // 选项条的类型
   private Object barData; // 选项条的数据
   private Vector labels; // 菜单项的文本
   /**
    * For bar type 2 each Integer packs the animation sequence in the high 16 bits and the current
    * frame state in the low 16 bits; for bar type 1 it is passed straight to the draw call.
    */
   private Vector normalColors; // 未选中时的选项条数据
   private Vector selectedColors; // 选中时的选项条数据
   private int menuWidth; // 菜单的宽度
   private int itemHeight; // 菜单项的高度
   /**
    * Stored as bytes, so the item count must stay within byte range for wrap and scroll to work.
    */
   private byte selectedIndex; // 当前被选中的项目索引。
   private byte scrollOffset; // 当确定可以显示的最大选项数目的时候，项目滚动的索引值。
   private int menuX; // 菜单显示的X坐标
   private int menuY; // 菜单显示的Y坐标
   /**
    * The high 32 bits hold the selected text color and the low 32 bits the normal color; render
    * masks each to 24 bits.
    */
   private long colorPair; // 选项条文本的颜色信息
   private byte visibleRows; // 在屏幕上显示出来的最大行数
   private byte align; // 绘画字符串的时候，指定的对齐方式。
   /**
    * The dialog this menu last pushed; onEvent only acts on events whose source is this object.
    */
   private ActionListener dialog;
   private Animation tiles;
   /**
    * Sequence ids in tiles for the four corners, drawn in the order top-left, top-right,
    * bottom-left, bottom-right.
    */
   private int[] cornerFrames = new int[] { 4, 5, 6, 7 };
   /**
    * Sequence ids for the top, bottom, left and right edges.
    */
   private int[] edgeFrames = new int[] { 8, 9, 10, 11 };
   private int cornerFrame; // 给绘画边角时，指定的帧序号
   private int edgeFrame; // 给绘画边框时，指定的帧序号
   /**
    * Text ids, one per item in the same order as labels, so selectedIndex picks the id sent in
    * event 1.
    */
   private byte[] itemIds;

   /**
    * Modes 0 and 1 only prepare empty color vectors and leave geometry to loadLayout. Modes 3 to
    * 11 each set a fixed id list ending in 0, centered text at x 160, three lines down. Any other
    * mode leaves every field at its default.
    */
   public OptionMenu(int mode)
   {
      this.mode = mode;
      switch (mode) {
         case 0: //主菜单
         case 1: //暂停菜单
            setUsesLayout(true);
            selectedColors = new Vector(2, 2);
            normalColors = new Vector(2, 2);
            // Starts at 0 so loadLayout widens it to the widest label; render draws no text while
            // it stays 0.
            menuWidth = 0;
            break;
         case 3:
            barType = 0;
            // Selected color in the upper word, normal color in the lower word.
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 4, 5, 6, 7, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            // Counts the rows that fit between menuY and one line above the 240-pixel bottom; with
            // a line height of 16, menuY is 48 and (240 - 48 - 16) / 16 gives 11 rows.
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 4:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 13, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 5:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 14, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 6:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 15, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 7:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 16, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 8:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 17, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 9:
            barType = 0;
            colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
            align = 1;
            itemIds = new byte[] { 18, 19, 20, 0 };
            loadLabels(itemIds);
            menuX = 160;
            menuY = TextRenderer.lineHeight * 3;
            itemHeight = TextRenderer.lineHeight;
            visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
            tiles = Animation.load("I_System.xani");
            break;
         case 10:
        	 barType = 0;
             colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
             align = 1;
             itemIds = new byte[] { 21, 23, 0 }; 
             loadLabels(itemIds);
             menuX = 160;
             menuY = TextRenderer.lineHeight * 3;
             itemHeight = TextRenderer.lineHeight;
             visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
             tiles = Animation.load("I_System.xani");
             break;
         case 11:
        	 barType = 0;
             colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
             align = 1;
             itemIds = new byte[] { 22, 23, 0 }; 
             loadLabels(itemIds);
             menuX = 160;
             menuY = TextRenderer.lineHeight * 3;
             itemHeight = TextRenderer.lineHeight;
             visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) / itemHeight);
             tiles = Animation.load("I_System.xani");
             break;
      }
   }
   
   /**
    * 按类型生成菜单项目的菜单
    *
    * @param type 菜单项目的类型
    * @param equipped 为true时使用固定的项目列表
    */
   public OptionMenu(int type, boolean equipped)
   {
      // Mode 2 always ends its list with id 0, and its confirm key fires the chosen id. The
      // equipped flag picks one fixed list whatever the type.
      mode = 2;
      barType = 0;
      colorPair = 0x00F29400L << 32 | 0xC0C0C0L;
      align = 1;
      if (equipped)
      {
         itemIds = new byte[] { 2, 4, 5, 6, 11, 0 };
      } else
      {
         switch (type)
         {
            case 0:
            case 4:
            case 5:
               itemIds = new byte[] { 3, 8, 9, 10, 11, 0 };
               break;
            case 1:
               itemIds = new byte[] { 1, 4, 5, 6, 7, 8, 9, 10, 11, 0 };
               break;
            default:
               itemIds = new byte[] { 8, 9, 10, 11, 0 };
               break;
         }
      }
      loadLabels(itemIds);
      menuX = 160;
      // Sits 20 pixels below one line, higher than the fixed modes; with a line height of 16,
      // menuY is 36 and (240 - 36 - 16) / 16 gives 11 rows.
      menuY = TextRenderer.lineHeight + 20;
      itemHeight = TextRenderer.lineHeight;
      visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) /
         itemHeight);
      tiles = Animation.load("I_System.xani");
   }
   
   /**
    * Replaces labels with the texts for the ids and sets menuWidth to the widest one. A null array
    * leaves both unchanged.
    */
   private void loadLabels(byte[] itemIds)
   {
      if (itemIds == null)
      {
         return;
      }
      labels = new Vector(2,2);
      for (int i = 0; i < itemIds.length; i++)
      {
         // Width is measured with TextRenderer.font, while loadLayout uses
         // TextRenderer.stringWidth.
         int size = TextRenderer.font.stringWidth(Game.getText(itemIds[i] + 130));
         if (size > menuWidth)
         {
            menuWidth = size;
         }
         labels.addElement(Game.getText(itemIds[i] + 130));
      }
      // Adds 50 pixels of padding, so a widest label of 100 gives a 150-pixel frame, which render
      // centers on a 320-pixel width.
      menuWidth += 50;
   }
   
   /**
    * 从布局管理器获得数据载入布局
    */
   public final void loadLayout()
   {
      // Runs the script node stored under "gameMenu" with this menu and the mode as arguments. The
      // returned DataNode supplies geometry, bar, colors, alignment and numbered items.
      Game game = Game.getInstance();
      MenuNode mainNode = (MenuNode) game.getScriptRunner().getGlobals().get("gameMenu");
      DataNode menuNode = (DataNode) game.getScriptRunner()
                                .run(mainNode, this, new Long(mode), null);
      
      menuX = (int) ValueConverter.toLong(menuNode.get("x")).longValue();
      menuY = (int) ValueConverter.toLong(menuNode.get("y")).longValue();
      itemHeight = (int) ValueConverter.toLong(menuNode.get("height")).longValue();
      int barType = (int) ValueConverter.toLong(menuNode.get("bartype"))
                                        .longValue();
      Object barData = menuNode.get("bar");
      
      long colorPair = ValueConverter.toLong(menuNode.get("ItemColor"));
      // ItemChoseColor goes into the high word and ItemColor stays in the low word; 0xF29400 and
      // 0xC0C0C0 give the same pair as the fixed modes.
      colorPair = (ValueConverter.toLong(menuNode.get("ItemChoseColor")) <<
         32) & 0xFFFFFFFF00000000L | colorPair;
      // Must run before the item loop, because addItem reads barType and barData to pack frame
      // indexes.
      setBar(barType, barData);
      this.colorPair = colorPair;
      align = (byte) ValueConverter.toLong(menuNode.get("align")).longValue();
      
      // Items are read from integer keys 1 through size().
      int numlabel = menuNode.size();
      
      for (int i = 1; i <= numlabel; i++)
      {
         DataNode labelNode = (DataNode) menuNode.get(i);
         String labelText = ValueConverter.toStr(labelNode.get("name"));
         int normalColor = (int) ValueConverter.toLong(labelNode.get("barid"))
                                         .longValue();
         int choseColor = (int) ValueConverter.toLong(labelNode.get("selected"))
                                           .longValue();
         
         // Only widens menuWidth, with no padding here, unlike loadLabels.
         int sw = TextRenderer.stringWidth(labelText);
         if (menuWidth < sw)
         {
            menuWidth = sw;
         }
         addItem(labelText, normalColor, choseColor);
      }
      // Recomputed from the loaded menuY and itemHeight.
      visibleRows = (byte) ((240 - menuY - TextRenderer.lineHeight) /
         itemHeight);
   }
   
   /**
    * 设置选项条的类型并载入其数据
    */
   private void setBar(int type, Object data)
   {
      // Type 0 keeps the data as given, 1 loads a FontRenderer and 2 an Animation from the
      // resource name. Any other type leaves the previous barData in place.
      barType = type;
      if (type == 0)
      {
         barData = data;
      } else if (type == 1)
      {
         barData = FontRenderer.load((String) data);
      } else if (type == 2)
      {
         barData = Animation.load((String) data);
      }
   }
   
   /**
    * 添加一个菜单项目及其选项条数据
    */
   private void addItem(String labelText, int normalColor, int choseColor)
   {
      // Appends to all three vectors together, so one index addresses the label and both bar
      // entries.
      if (labels == null)
      {
         labels = new Vector(2, 2);
      }
      labels.addElement(labelText);
      int normal = normalColor;
      if (barType == 2)
      {
         // Packs the sequence id into the high 16 bits and its starting frame index into the low
         // bits; sequence 3 with frame index 12 gives 0x0003000C.
         normal = normalColor << 16 & 0xFFFF0000 |
            ((Animation) barData).getFrameIndex(normalColor, 0);
      }
      normalColors.addElement(new Integer(normal));
      int chose = choseColor;
      if (barType == 2)
      {
         chose = choseColor << 16 & 0xFFFF0000 |
            ((Animation) barData).getFrameIndex(choseColor, 0);
      }
      selectedColors.addElement(new Integer(chose));
   }
   
   /**
    * 处理玩家的输入事件
    *
    * @param key    触发事件的keycode
    * @param status 触发事件的key状态
    */
   public final void handleKey(int key, int status)
   {
      // Events with status 1 are ignored, so only the other statuses act.
      if (status == 1)
      {
         return;
      }
      
      Game game = Game.getInstance();
      switch (key)
      {
         case 3:
         case 5:
         case 50:
         case 52:
            // Moving up from item 0 wraps to the last item and scrolls so it is the bottom visible
            // row; with 10 items and 4 rows that gives index 9 and offset 6.
            selectedIndex--;
            if (selectedIndex < 0)
            {
               selectedIndex = (byte) (labels.size() - 1);
               scrollOffset = (byte) (selectedIndex - visibleRows + 1);
               if (scrollOffset < 0)
               {
                  scrollOffset = 0;
               }
            }
            // If the selection has moved above the window, scroll up one row.
            if (selectedIndex < scrollOffset)
            {
               scrollOffset--;
            }
            // Restarts the animation of the newly selected bar.
            restartBar(selectedIndex);
            return;
         case 4:
         case 6:
         case 54:
         case 56:
            // Moving down past the last item wraps to the top and resets the scroll.
            selectedIndex++;
            if (selectedIndex >= labels.size())
            {
               selectedIndex = 0;
               scrollOffset = 0;
            }
            // With 4 rows and offset 0, reaching index 4 moves the offset to 1.
            if (selectedIndex >= scrollOffset + visibleRows)
            {
               scrollOffset++;
            }
            restartBar(selectedIndex);
            return;
         case 0:
         case 2:
         case 53:
            // In the main and pause menus the action depends on the item's position, so the
            // script's item order must match these cases.
            if (mode == 0)
            {
               switch (selectedIndex)
               {
                  case 0:
                     //check if have saved game
                     if (Game.hasSavedGame())
                     {
                        dialog = new ConfirmDialog(2,
                           80, Game.getText(164),
                           Game.getText(2),
                           Game.getText(3),
                           5034997);
                        pushScreen(dialog);
                     } else
                     {
                        showNameInput();
                     }
                     break;
                  case 1:
                     // A load is tried only when a save exists. The stage is the first entry byte
                     // in the high 16 bits and the second in the low bits, so {2, 5} gives 131077.
                     if (Game.hasSavedGame() && game.loadGame())
                     {
                        close();
                        byte[] stageEntry = game.getPlayer().getStageEntry();
                        int stage = (stageEntry[0] << 16) | stageEntry[1];
                        game.startLoading(stage);
                     } else
                     {
                        // If there is no save or the load fails, a message dialog is shown with no
                        // button texts.
                        dialog = new ConfirmDialog(20, 80,
                           Game.getText(166), null, null, 5034997);
                        pushScreen(dialog);
                     }
                     break;
                  case 2: //他のゲーム
                     game.getCanvas().getMidlet().openBrowser("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                     break;
                  case 3:
                     game.toggleMusic(1);
                     break;
                  case 4:
                     game.openInfo(0);
                     break;
                  case 5:
                     game.openInfo(1);
                     break;
                  case 6:
                     game.exitGame(0);
                     break;
               }
            } else if (mode == 1)
            {
               switch (selectedIndex)
               {
                  case 0:
                     close();
                     break;
                  case 1:
                	 game.toggleMusic(1);
                     break;
                  case 2:
                	 game.openInfo(0);
                     break;
                  case 3:
                     // Asks for confirmation; a yes in onEvent resets the world and switches to
                     // screen 0.
                     dialog = new ConfirmDialog(2,
                        80, Game.getText(165), Game.getText(2),
                        Game.getText(3), 5034997);
                     pushScreen(dialog);
                     break;
                  case 4:
                     game.exitGame(0);
                     break;
               }
            } else
            {
               // Fires event 1 with the chosen item id to listeners, then closes. The trailing
               // item fires id 0.
               fireEvent(1, this, new Integer(itemIds[selectedIndex]));
               close();
            }
            return;
         case 1:
            // Key 1 closes the menu, except in the main menu, where it exits the game.
            if (mode != 0)
            {
               close();
            } else if (mode == 0)
            {
               Game.getInstance().exitGame(0);
            }
            return;
         case 35:
        	 // In the pause menu only, compares the characters buffered in canvas.keys with three
        	 // fixed strings. Each match sets two player values to 10000.
        	 if (mode == 1)
        	 {
        		 GameCanvas canvas = game.getCanvas();
                 char[] keys = canvas.keys.getChars();
                 Player player = game.getPlayer();
                 // Without a player, nothing changes.
                 if (player == null) {
                	 return;
                 }
                 StringBuffer s = new StringBuffer ();
                 s.append(keys);
                 if (s.toString().compareTo ("*#07#") == 0)
                 {
                	 player.setPhysicalCrit((short) 10000);
         			 player.setHp(10000);
                 }
                 else if (s.toString().compareTo ("*#08#") == 0)
                 {
                	 player.setMagicAttack((short) 10000);
        			 player.setMp(10000);
                 }
                 else if (s.toString().compareTo ("*#09#") == 0)
                 {
                	 player.setCoins(10000); 
        			 player.setGems(10000);
                 }
        	 }
        	return;
      }
   }
   
   /**
    * For animated bars, resets the item's selected entry to the first frame index of its sequence,
    * so a newly selected bar plays from the start. Other bar types are left untouched.
    */
   private void restartBar(int itemIndex)
   {
      if (barType == 2)
      {
         Animation anim = (Animation) barData;
         int color = ((Integer) selectedColors.elementAt(itemIndex)).intValue();
         int sequence = color >> 16 & 0xFFFF;
         
         color = sequence << 16 & 0xFFFF0000 | anim.getFrameIndex(sequence, 0);
         selectedColors.setElementAt(new Integer(color), itemIndex);
      }
   }
   
   /**
    * 绘画菜单的函数
    *
    * @param g 绘画目标的GRAPH2
    */
   public final void render(Graphics2 g)
   {
      super.render(g);
      // Modes above 1 get a filled panel with a tiled 8-pixel border, centered on a 320-pixel
      // width.
      if (mode > 1) // draw background
      {
         g.setColor(0x122243);
         
         // rows is the smaller of visibleRows and the item count; 5 items with a line height of 16
         // give a panel 96 pixels tall.
         int rows = visibleRows > labels.size() ? labels.size() : visibleRows;
         // Subtraction binds before the shift, so a width of 150 puts the left edge at (320 - 150)
         // >> 1 = 85.
         g.fillRect(320 - menuWidth >> 1,
            menuY - 8, menuWidth, TextRenderer.lineHeight * rows + 16);
         
         // Both border animations advance once per render, and every corner or edge tile shares
         // that frame state.
         cornerFrame = tiles.nextFrame(cornerFrames[0], cornerFrame);
         edgeFrame = tiles.nextFrame(edgeFrames[0], edgeFrame);
         
         // 上下边框
         for (int i = 0, n = menuWidth >> 3; i < n; i++)
         {
            // Edges are tiled every 8 pixels for menuWidth / 8 tiles; a width of 150 gives 18
            // tiles covering 144 pixels.
            tiles.draw(g, (320 - menuWidth >> 1) + (i << 3), menuY - 8,
               edgeFrames[0], edgeFrame, 0, false);
            tiles.draw(g, (320 - menuWidth >> 1) + (i << 3),
               TextRenderer.lineHeight * rows + menuY + 8, edgeFrames[1], edgeFrame, 0,
               false);
         }
         
         // A final tile at the right edge minus 8 covers the leftover pixels; with a width of 150
         // that is 235 - 8 = 227.
         tiles.draw(g, (320 + menuWidth >> 1) - 8,
            menuY - 8, edgeFrames[0], edgeFrame, 0, false);
         tiles.draw(g, (320 + menuWidth >> 1) - 8,
            TextRenderer.lineHeight * rows + menuY + 8, edgeFrames[1], edgeFrame,
            0, false);
         
         // 左右边框
         for (int i = 0, h = (TextRenderer.lineHeight * rows + 16) >> 3; i < h; i++)
         {
            // The sides are tiled down the panel height in 8-pixel steps, starting 8 pixels above
            // the first row.
            tiles.draw(g, 320 - menuWidth >> 1,
               menuY - 8 + (i << 3), edgeFrames[2], edgeFrame, 0, false);
            tiles.draw(g, 320 + menuWidth >> 1,
               menuY - 8 + (i << 3), edgeFrames[3], edgeFrame, 0, false);
         }
         
         // One more side tile at the bottom row height fills the gap left by the tiling.
         tiles.draw(g, 320 - menuWidth >> 1, TextRenderer.lineHeight * rows +
            menuY, edgeFrames[2], edgeFrame, 0, false);
         tiles.draw(g, 320 + menuWidth >> 1, TextRenderer.lineHeight * rows +
            menuY, edgeFrames[3], edgeFrame, 0, false);
         
         // 四角
         tiles.draw(g, 320 - menuWidth >> 1, menuY - 8,
            cornerFrames[0], cornerFrame, 0, false);
         tiles.draw(g, 320 + menuWidth >> 1, menuY - 8,
            cornerFrames[1], cornerFrame, 0, false);
         tiles.draw(g, 320 - menuWidth >> 1, TextRenderer.lineHeight * rows +
            menuY + 8, cornerFrames[2], cornerFrame, 0, false);
         tiles.draw(g, 320 + menuWidth >> 1, TextRenderer.lineHeight * rows +
            menuY + 8, cornerFrames[3], cornerFrame, 0, false);
      }
      
      // Draws at most visibleRows rows starting at scrollOffset and stops at the last label.
      for (int i = 0; i < visibleRows && (scrollOffset + i) < labels.size();
         i++)
      {
         int startX = menuX;
         
         // Text is drawn only when menuWidth is positive. startX, used for the bar, shifts left by
         // half the width plus itemHeight for align 1, by itemHeight alone for align 4, and stays
         // at menuX otherwise.
         if (menuWidth > 0)
         {
            if (align == 1)
            {
               startX = menuX - menuWidth / 2 - itemHeight;
            } else if (align == 4)
            {
               startX = menuX - itemHeight;
            }
            
            final int x = menuX, y = menuY + i * itemHeight;
            final int index = scrollOffset + i;
            String str;
            // A null or blank label draws no text but still takes up its row.
            if ((str = (String) labels.elementAt(index)) != null &&
               !str.trim().equals(""))
            {
               if (selectedIndex == index)
               {
                  // The selected row uses the high-word color and a highlighted string.
                  long color = colorPair >> 32 & 0xFFFFFF;
                  TextRenderer.drawText(g, TextRenderer.highlight(str), x, y, color, align);
               } else
               {
                  TextRenderer.drawText(g, str, x, y, colorPair & 0xFFFFFF, align);
               }
            }
         }
         
         final int x = startX, y = menuY + i * itemHeight;
         final int index = scrollOffset + i;
         
         if (barType == 1)
         {
            int color;
            if (selectedIndex == index)
            {
               // 绘画当前位置的选项条
               color = ((Integer) selectedColors.elementAt(index)).intValue();
            } else
            {
               // 绘画非当前位置的选项条
               color = ((Integer) normalColors.elementAt(index)).intValue();
            }
            // 绘画Bar
            ((FontRenderer) barData).draw(g, x, y, color, 20);
         } else if (barType == 2)
         {
            Animation anim = (Animation) barData;
            
            if (selectedIndex == index)
            {
               // 绘画当前位置的选项条
               int color = ((Integer) selectedColors.elementAt(index))
                  .intValue();
               // The low 16 bits are the frame state. Each render advances only the visible bars
               // by one frame, draws them and writes the state back.
               short state = (short) color;
               int sequence = color >> 16 & 0xFFFF;
               
               state = anim.nextFrame(sequence, state);
               anim.draw(g, x, y, sequence, state, 0, false);
               
               color = sequence << 16 & 0xFFFF0000 | state;
               selectedColors.setElementAt(new Integer(color), index);
            } else
            {
               // 绘画非当前位置的选项条
               int color = ((Integer) normalColors.elementAt(index)).intValue();
               short state = (short) color;
               int sequence = color >> 16 & 0xFFFF;
               
               state = anim.nextFrame(sequence, state);
               anim.draw(g, x, y, sequence, state, 0, false);
               
               color = sequence << 16 & 0xFFFF0000 | state;
               normalColors.setElementAt(new Integer(color), index);
            }
         }
      }
   }
   
   public final void onEvent(int eventType, Object source, Object data)
   {
      // Forwards to the base screen first; only result 0 from this menu's own dialog is acted on.
      super.onEvent(eventType, source, data);
      
      if (eventType == 1 && source == dialog)
      {
         int result = ((Integer) data).intValue();
         if (result == 0) // yes
         {
            Game g = Game.getInstance();
            // In the main menu a yes means overwrite the save; in any other mode it resets the
            // world if one exists, switches to screen 0 and closes.
            if (mode == 0)
            {
               g.clearSavedGame();
               
               // take name input
               showNameInput();
            } else
            {
               World world;
               if ((world = g.getWorld())!=null)
               {
                  world.reset();
               }
               g.switchTo(0);
               close();
            }
         }
      }
   }
   
   /**
    * Builds a form with a single text field of up to 10 characters. The canvas is the command
    * listener, setForm links this menu to the form, and the display switches to it.
    */
   private void showNameInput()
   {
      GameCanvas canvas = Game.getInstance().getCanvas();
      Form form = new Form(Game.getText(163));
      Command ok = new Command(Game.getText(2),
         Command.OK, 0);
      Command cancel = new Command(Game.getText(3),
         Command.CANCEL, 1);
      TextField name = new TextField(Game.getText(162), "", 10, TextField.ANY);
      form.append(name);
      form.addCommand(ok);
      form.addCommand(cancel);
      form.setCommandListener(canvas);
      canvas.setForm(this, form);
      
      canvas.getMidlet().setCurrent(form);
   }
   
   public final boolean validate(Form form)
   {
      GameCanvas canvas = Game.getInstance().getCanvas();
      // Item 0 is the name field added by showNameInput.
      String name = ((TextField) form.get(0)).getString();
      if (name == null || name.trim().equals(""))
      {
         // A blank name shows an alert for 2000 ms, returns to the form and rejects the input.
         canvas.getMidlet().alert(Game.getText(5),
            Game.getText(161), 2000, form);
         
         return false;
      }
      return true;
   }
   
   public final void onCommand(Form form, int commandId)
   {
      // Only OK acts: it sets the player's label to the entered name and starts loading stage 1.
      if (commandId == Command.OK)
      {
         Game g = Game.getInstance();
         TextField t = (TextField) form.get(0);
         String name = t.getString();
         
         g.getPlayer().setLabel(name);
         g.startLoading(1);
      }
   }
   
   public final void release()
   {
      // Frees the bar resource that matches the bar type, then the vectors and tiles, so the menu
      // cannot be rendered afterwards.
      if (barType == 1)
      {
         ((FontRenderer) barData).release();
      } else if (barType == 2)
      {
         ((Animation) barData).release();
      }
      if (normalColors != null)
      {
         normalColors.removeAllElements();
         normalColors = null;
      }
      
      if (selectedColors != null)
      {
         selectedColors.removeAllElements();
         selectedColors = null;
      }
      
      if (labels != null)
      {
         labels.removeAllElements();
         labels = null;
      }
      
      if (tiles != null)
      {
         tiles.release();
         tiles = null;
      }
      cornerFrames = null;
      edgeFrames = null;
      itemIds = null;
      
      clearState();
   }
}
