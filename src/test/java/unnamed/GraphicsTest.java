/*
 * JUnit tests that draw into a 320x240 off-screen image through CanvasWrapper and then check its
 * pixels with hasColour. They cover animation frame stepping and box mirroring, text colour
 * escapes, wrapping and the scrolling text box, loading of the shipped animation, font and image
 * files, a transition started from Lua, centred image anchoring and title frame timing. setUp
 * gives each test a fresh image and wrapper, so pixels never carry over between tests. Several
 * tests also start the game through Emulator.play for its Lua state and screen stack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.top;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Animations (frame stepping, boxes as GameObject mirrors them), the text
 * colour escapes, wrapping and the scrolling text box, and the shipped art.
 */
public class GraphicsTest {

	/**
	 * The image hasColour reads, so anything under test must be drawn through g, which setUp binds
	 * to this image's Graphics.
	 */
	private Image image;

	private CanvasWrapper g;

	@Before
	public void setUp() {
		// Must come before Image.createImage, which needs the headless device.
		Emulator.init();
		this.image = Image.createImage(320, 240);
		this.g = new CanvasWrapper(320, 240);
		this.g.setGraphics(this.image.getGraphics());
		// Drawing with TextRenderer.font keeps the drawn text the same width as the widths the
		// tests measure with that font.
		this.g.setFont(TextRenderer.font);
	}

	@Test
	public void framesStepAndTheSequenceEnds() {
		Animation a = Animation.load("graphics-test.xani");
		short s = a.getFrameIndex(0, 0);
		assertEquals(0, s);
		s = a.nextFrame(0, s);
		// The short packs the tick above bit 10 and the frame in the low 10 bits, so 1 << 10 is
		// frame 0, tick 1, and s & 0x3ff reads the frame.
		assertEquals(1 << 10, s); // frame 0, tick 1
		assertFalse(a.isFinished(0, s));
		assertFalse(a.hasEvent(0, s));
		s = a.nextFrame(0, s);
		assertEquals(1, s & 0x3ff);
		assertTrue(a.isFinished(0, s));
		assertTrue(a.hasEvent(0, s));
		assertEquals(0, a.nextFrame(0, s)); // loops
		assertTrue(a.isFinished(1, a.nextFrame(1, a.nextFrame(1, 0))));
		assertTrue(a.isFinished(7, 0)); // no such sequence
	}

	@Test
	public void boxesAreMirroredByTheObject() {
		Animation a = Animation.load("graphics-test.xani");
		assertArrayEquals(new int[] { -4, -30, 10, 0 }, a.getBounds(0, 0));
		assertNull(a.getHitBounds(0, 0));
		assertArrayEquals(new int[] { 6, -28, 30, -4 }, a.getHitBounds(0, 1));
		assertNull(a.getBounds(1, 0));

		Monster m = new Monster(4, 0);
		m.setSprite(a);
		m.setSpriteId(0);
		m.setPositionAndFlags(100 << 10, 200 << 10, (byte) 8);
		// Worked example: box {-4,-30,10,0} at (100,200) with flags 8 spans x 96..110 and y
		// 170..200; with flags 4 the x range is mirrored to -10..4, giving 90..104.
		assertArrayEquals(new int[] { 96, 170, 110, 200 }, m.getScreenBox());
		m.setPositionAndFlags(100 << 10, 200 << 10, (byte) 4);
		assertArrayEquals(new int[] { 90, 170, 104, 200 }, m.getScreenBox());
	}

	@Test
	public void escapesChangeTheColourAndTakeNoWidth() {
		String red = "\\c000000FF0000";
		// drawText returns the colour in effect when it ends: red after the escape here, the
		// passed colour when the text has none.
		assertEquals(0xFF0000L, TextRenderer.drawText(this.g, "ab" + red + "WW", 0, 0, 0x0087B0L, 0));
		assertEquals(0x0087B0L, TextRenderer.drawText(this.g, "no escape", 0, 20, 0x0087B0L, 1));
		assertTrue(hasColour(0xFF0000, 0, 0, 320, 20));
		assertEquals(TextRenderer.font.stringWidth("abWW"), TextRenderer.stringWidth("ab" + red + "WW"));

		// A second colour is drawn as a shadow.
		TextRenderer.drawText(this.g, "WW", 0, 40, 0xFF000000FF00L, 0);
		// The long holds two 24-bit colours, 0xFF0000 in the upper half and 0x00FF00 in the lower,
		// and both reach the strip.
		assertTrue(hasColour(0xFF0000, 0, 40, 320, 20));
		assertTrue(hasColour(0x00FF00, 0, 40, 320, 20));
	}

	@Test
	public void wrappingKeepsEscapesAndSplitsCjk() {
		String red = "\\c000000FF0000";
		String cjk = "一二三四五六七八九十";
		// Four characters fit exactly, so ten split 4, 4 and 2, the newline puts "end" on its own
		// line, and the escape stays at the head of the first line without taking width.
		int width = TextRenderer.font.charWidth('一') * 4;
		String[] lines = TextRenderer.wrapText(red + cjk + "\nend", width);
		assertEquals(4, lines.length);
		assertEquals(red + "一二三四", lines[0]);
		assertEquals("五六七八", lines[1]);
		assertEquals("九十", lines[2]);
		assertEquals("end", lines[3]);
		// Null text gives an empty array, not null.
		assertEquals(0, TextRenderer.wrapText(null, 100).length);
		// Words move to the next line whole.
		int w = TextRenderer.stringWidth("one two");
		assertArrayEquals(new String[] { "one two", "three" }, TextRenderer.wrapText("one two three", w));
	}

	@Test
	public void textBoxScrollsWithinItsLines() {
		// Ten lines, each in its own colour; the box shows three.
		int[] colours = new int[10];
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			colours[i] = 0x100000 * (i + 1) + 0x40;
			text.append("\\c000000").append(Integer.toHexString(0x1000000 | colours[i]).substring(1)).append("WWW\n");
		}
		TextRenderer box = new TextRenderer();
		box.setText(text.toString(), 0, 0, 100, TextRenderer.lineHeight * 3);
		box.setColors(0, 0, 0xFFFFFF);
		box.setScrollBar(0, new Long(0x0087B0L), 4, 0, new Long(0xFFCC33L), 4);
		for (int i = 0; i < 12; i++) {
			box.handleKey(6, 0);
			box.handleKey(6, 1); // releases do nothing
		}
		box.handleKey(50, 0);
		box.render(this.g);
		for (int i = 0; i < 10; i++) {
			// Only x 0..95 is searched, which keeps the scrollbar at x 96 out of the check.
			assertEquals("line " + i, i >= 7 && i <= 9, hasColour(colours[i], 0, 0, 96, 240));
		}
		assertTrue(hasColour(0xFFCC33, 96, 0, 5, 240)); // the scrollbar thumb
	}

	@Test
	public void shippedArtLoads() {
		String[] anims = { "I_System.xani", "I_Menu.xani", "I_Sword.xani", "A_Boy.xani", "E_BoyLight.xani",
				"A_Monster.xani", "A_Npc.xani", "A_Missile.xani", "E_Hit.xani", "E_Skill.xani", "E_Snow.xani",
				"T_Title.xani", "I_System.xmod", "I_Icon.xmod" };
		for (int i = 0; i < anims.length; i++) {
			String name = anims[i];
			// The cast to Object lets the conditional return either a FontRenderer or an
			// Animation.
			assertNotNull(name, name.endsWith(".xmod") ? (Object) FontRenderer.load(name) : Animation.load(name));
			String[] lines = Animation.readLines(name);
			for (int j = 0; j < lines.length; j++) {
				if (lines[j].startsWith("image ")) {
					// substring(6) drops the "image " prefix, leaving the file name the animation
					// draws from.
					assertNotNull(lines[j], ImageLoader.loadImage(lines[j].substring(6)));
				}
			}
		}
		assertNotNull(ImageLoader.loadImage("I_BackGround.png"));
		assertNotNull(ImageLoader.loadImage("T_Logo.png"));
		assertNotNull(ImageLoader.loadImage("T_Tiles.png"));
		assertNull(ImageLoader.loadImage("missing.png"));

		// The HUD frame is drawn at the top-left, mirrored sprites to the left of their origin.
		Animation.load("I_System.xani").draw(this.g, 0, 0, 2, 0, 0, false);
		assertTrue(hasColour(0x1F2F52, 0, 0, 4, 4));
		Animation boy = Animation.load("A_Boy.xani");
		// Facing left, the sprite drawn at x 200 must show its colour at 172 and none at 212..231.
		boy.draw(this.g, 200, 200, 14, 4, 0, true); // attack pose, 40 px wide, facing left
		assertTrue(hasColour(0x4890FF, 172, 168, 2, 32));
		assertFalse(hasColour(0x4890FF, 212, 168, 20, 32));
	}

	@Test
	public void transitionFromLuaIsDrawnThenLeaves() throws Exception {
		Game game = Emulator.play();
		Emulator.lua("game.setWinEffect(..., 0)", game.getWorld());
		assertTrue(top() instanceof ScreenTransition);
		this.g.setColor(0xFFFFFF);
		this.g.fillRect(0, 0, 320, 240);
		// Bars 22 px high repeat every 24 px, so row 12 lies inside a bar and row 24 in the gap.
		game.render(this.g); // black bars 22 px high, 24 px apart, that shrink by 2 each frame
		assertTrue(hasColour(0, 160, 12, 1, 1));
		assertFalse(hasColour(0, 160, 24, 1, 1));
		// With the render above, these frames take the bars from 22 px down by 2 each; the
		// transition must then be off the stack.
		for (int i = 0; i < 11; i++) {
			game.render(this.g);
		}
		assertNull(top());
	}

	@Test
	public void imagesAnchoredAtTheirCentreAreCentredBothWays() {
		Image red = Image.createImage(20, 20);
		Graphics fill = red.getGraphics();
		fill.setColor(0xFF0000);
		fill.fillRect(0, 0, 20, 20);
		// A 20x20 image centred on (100,100) covers 90..109 both ways, so (90,90) is red and
		// (110,100) lies just past its right edge.
		this.g.drawImage(red, 100, 100, Graphics.HCENTER | Graphics.VCENTER);
		assertTrue(hasColour(0xFF0000, 90, 90, 1, 1));
		assertFalse(hasColour(0xFF0000, 110, 100, 1, 1));
	}

	@Test
	public void titleFramesEachGetTheirTurn() throws Exception {
		Emulator.play();
		SplashScreen title = new SplashScreen();
		// The table lists an animation with its sequence number, then a plain image, in the order
		// they are shown.
		title.loadFrames((DataNode) Emulator.lua("return {{'T_Title.xani', 0}, 'T_Logo.png'}", null));
		title.render(this.g); // sequence 0 from frame 0 is drawn, not taken for a fill colour
		assertTrue(hasColour(0xC08020, 160, 120, 1, 1));
		// Lets more than a second of clock time pass before the banner's ticks are stepped.
		Thread.sleep(1100);
		for (int i = 0; i < 7; i++) {
			title.render(this.g); // the banner's 8 ticks end, the logo follows
		}
		this.g.setColor(0xFFFFFF);
		this.g.fillRect(0, 0, 320, 240);
		title.render(this.g); // the logo keeps its second after a long animation
		assertTrue(hasColour(0xE0E0E0, 160, 120, 1, 1));
	}

	/** Whether a pixel of the area has the colour. */
	private boolean hasColour(int rgb, int x, int y, int w, int h) {
		// getRGB copies the w by h area with scan length w; alpha is masked off, and one matching
		// pixel is enough.
		int[] pixels = new int[w * h];
		this.image.getRGB(pixels, 0, w, x, y, w, h);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}
}
