package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the system font. The static part draws one line with a packed
 * two-colour long and inline colour escapes, measures and wraps text. An
 * instance is a scrolling text box (a screen child).
 * <p>
 * Colour: the low 24 bits are the text colour, bits 24-47 a second colour,
 * drawn as a 1 px shadow when it is not 0. Escape: a backslash, 'c' and 12
 * hex digits SSSSSSTTTTTT (second colour, text colour) switch the colour
 * from there on; escapes take no width. Align: 1 HCENTER, 8 RIGHT, else LEFT;
 * y is the top of the text.
 */
public final class TextRenderer extends BaseScreen {

	/** The UI font */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Height of a text line, spacing included */
	public static final int lineHeight = font.getHeight() + 2;

	/** Width of one full-width (CJK) glyph, about the font height */
	public static final int glyphWidth = font.getHeight();


	/** Length of an escape: backslash, 'c', 12 hex digits */
	private static final int ESCAPE = 14;

	/* ---------- the scrolling text box ---------- */

	private String text;

	/**
	 * Empty rather than null, so render and handleKey work before any text is set.
	 */
	private String[] lines = new String[0];

	private int x, y, width, height;

	private int align;

	/** Box colour, 0 = none */
	private int background;

	/** Packed colour the text starts with */
	private long color;

	/** First visible line */
	private int top;

	private int barType, barWidth, cursorType, cursorId;

	private Object bar, cursor;

	private short cursorState;

	/**
	 * Draws one line, honouring the escapes.
	 *
	 * @return the colour in effect at the end of the line.
	 */
	public static long drawText(Graphics2 g, String text, int x, int y, long color, int align) {
		if (text == null) {
			return color;
		}
		if ((align & 1) != 0) {
			// Measured without escapes, so inline colours do not shift the alignment.
			x -= stringWidth(text) >> 1;
		} else if ((align & 8) != 0) {
			x -= stringWidth(text);
		}
		return paint(g, text, x, y, color);
	}

	/** Pixel width of the visible text (escapes excluded). */
	public static int stringWidth(String s) {
		if (s == null) {
			return 0;
		}
		int w = 0;
		int start = 0;
		// Runs up to i == length so the last run is measured; each escape ends a run and is
		// skipped whole.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || isEscape(s, i)) {
				w += font.substringWidth(s, start, i - start);
				// Together with i++, this steps past all 14 characters of the escape.
				i += ESCAPE - 1;
				start = i + 1;
			}
		}
		return w;
	}

	/**
	 * Splits text at '\n' and where a line would grow wider than maxWidth:
	 * per character (CJK), or at the last space for words. Escapes are kept
	 * and never split. Never null.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		if (text == null) {
			return new String[0];
		}
		Vector result = new Vector(4, 4);
		StringBuffer line = new StringBuffer();
		int width = 0;
		int space = -1;
		for (int i = 0; i < text.length();) {
			if (isEscape(text, i)) {
				line.append(text.substring(i, i + ESCAPE));
				i += ESCAPE;
				continue;
			}
			char c = text.charAt(i++);
			if (c == '\n') {
				result.addElement(line.toString());
				line.setLength(0);
				width = 0;
				space = -1;
				continue;
			}
			if (c == '\r') {
				continue;
			}
			int cw = font.charWidth(c);
			// width > 0 lets a glyph wider than maxWidth take a line of its own, so no empty line
			// is emitted.
			if (width > 0 && width + cw > maxWidth) {
				String rest = "";
				// Below U+2E80 a line breaks at the last space; CJK and later glyphs break
				// anywhere. space > 0 stops a leading space from leaving an empty line.
				if (c != ' ' && c < 0x2E80 && space > 0) {
					// Move the started word to the next line.
					rest = line.toString().substring(space + 1);
					line.setLength(space);
				}
				result.addElement(line.toString());
				line.setLength(0);
				line.append(rest);
				// Measured again because the carried word may hold escapes.
				width = stringWidth(rest);
				space = -1;
				// The space at a break is dropped.
				if (c == ' ') {
					continue;
				}
			}
			if (c == ' ') {
				// The space's index in the buffer, escapes included, as the substring above needs.
				space = line.length();
			}
			line.append(c);
			width += cw;
		}
		// The last line is always added: "" gives one empty line, and a trailing '\n' gives an
		// empty last line.
		result.addElement(line.toString());
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	/** The selected form of a menu label. */
	public static String highlight(String s) {
		return "[" + s + "]";
	}

	/** Draws (g != null) or only follows the colours of a line; returns the end colour. */
	private static long paint(Graphics2 g, String s, int x, int y, long color) {
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			boolean escape = i < s.length() && isEscape(s, i);
			if (i == s.length() || escape) {
				// i > start skips empty runs, for example two escapes in a row.
				if (i > start && g != null) {
					String part = s.substring(start, i);
					// A second colour of 0 means no shadow; the shadow goes first so the text is
					// drawn over it.
					int second = (int) (color >>> 24) & 0xFFFFFF;
					if (second != 0) {
						g.setColor(second);
						g.drawString(part, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
					}
					g.setColor((int) color & 0xFFFFFF);
					g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
					x += font.stringWidth(part);
				}
				if (escape) {
					// The 12 hex digits fit in 48 bits, so the parsed long is the new packed
					// colour.
					color = Long.parseLong(s.substring(i + 2, i + ESCAPE), 16);
					i += ESCAPE - 1;
					start = i + 1;
				}
			}
		}
		return color;
	}

	/** Whether a colour escape starts at index i. */
	private static boolean isEscape(String s, int i) {
		if (i + ESCAPE > s.length() || s.charAt(i) != '\\' || s.charAt(i + 1) != 'c') {
			return false;
		}
		for (int j = i + 2; j < i + ESCAPE; j++) {
			if (Character.digit(s.charAt(j), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/** Sets the content and the box, and wraps the text to it. */
	public final void setText(String text, int x, int y, int w, int h) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.top = 0;
		wrap();
	}

	/** Horizontal align of the lines (1 HCENTER, 8 RIGHT, else LEFT); the other two are unused. */
	public final void setAlign(int align, int a2, int a3) {
		this.align = align;
	}

	/** Box colour (0 = none), second (shadow) colour and text colour. */
	public final void setColors(int background, int second, int textColor) {
		this.background = background;
		// Bits 24-47 hold the second colour and bits 0-23 the text colour: second 0x102030 with
		// text 0xFFFFFF gives 0x102030FFFFFF.
		this.color = (long) (second & 0xFFFFFF) << 24 | (textColor & 0xFFFFFF);
	}

	/**
	 * The scrollbar at the right edge of the box, barWidth wide. Type 0: bar
	 * and cursor are colours (a Long); cursor type 1 or 2: cursor names a
	 * .xmod or .xani and cursorId the module or animation drawn as the thumb.
	 */
	public final void setScrollBar(int barType, Object bar, int barWidth, int cursorType, Object cursor, int cursorId) {
		this.barType = barType;
		this.bar = bar;
		this.barWidth = barWidth;
		this.cursorType = cursorType;
		this.cursor = cursor;
		this.cursorId = cursorId;
		wrap();
	}

	public final void render(Graphics2 g) {
		if (this.background != 0) {
			g.setColor(this.background);
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		int textWidth = textWidth();
		int tx = this.x;
		// tx is the anchor, the centre or right edge of the text area; drawText shifts each line
		// from it.
		if ((this.align & 1) != 0) {
			tx += textWidth >> 1;
		} else if ((this.align & 8) != 0) {
			tx += textWidth;
		}
		long c = this.color;
		// Replays the escapes of the scrolled-off lines, so the first visible line starts in the
		// colour in effect there.
		for (int i = 0; i < this.top; i++) {
			c = paint(null, this.lines[i], 0, 0, c);
		}
		int visible = visibleLines();
		g.setClip(this.x, this.y, this.width, this.height);
		for (int i = this.top; i < this.lines.length && i < this.top + visible; i++) {
			c = drawText(g, this.lines[i], tx, this.y + (i - this.top) * lineHeight, c, this.align);
		}
		g.resetClip();
		// Only when the lines overflow, which also keeps the divisor in drawScrollBar above zero.
		if (this.lines.length > visible && this.barWidth > 0) {
			drawScrollBar(g, visible);
		}
	}

	/** Scrolls a line up (5, '2') or down (6, '8') on a key press. */
	public final void handleKey(int key, int action) {
		// Only presses (action 0) scroll.
		if (action != 0) {
			return;
		}
		if ((key == 5 || key == 50) && this.top > 0) {
			this.top--;
		} else if ((key == 6 || key == 56) && this.top < this.lines.length - visibleLines()) {
			this.top++;
		}
	}

	private void drawScrollBar(Graphics2 g, int visible) {
		int bx = this.x + this.width - this.barWidth;
		// At least 2 px; height 100 with 5 of 20 lines visible gives 25 px.
		int thumbH = Math.max(2, this.height * visible / this.lines.length);
		// top = 0 puts the thumb at the box top, top = lines - visible at the bottom.
		int thumbY = this.y + (this.height - thumbH) * this.top / (this.lines.length - visible);
		if (this.barType == 0 && this.bar instanceof Long) {
			g.setColor((int) ((Long) this.bar).longValue());
			g.drawRect(bx, this.y, this.barWidth, this.height);
		}
		if (this.cursorType == 0 && this.cursor instanceof Long) {
			g.setColor((int) ((Long) this.cursor).longValue());
			g.fillRect(bx, thumbY, this.barWidth, thumbH);
		} else if (this.cursorType == 1 && FontRenderer.load((String) this.cursor) != null) {
			FontRenderer.load((String) this.cursor).draw(g, bx, thumbY, this.cursorId, 0);
		} else if (this.cursorType == 2 && Animation.load((String) this.cursor) != null) {
			Animation a = Animation.load((String) this.cursor);
			this.cursorState = a.nextFrame(this.cursorId, this.cursorState);
			a.draw(g, bx, thumbY, this.cursorId, this.cursorState, 0, false);
		}
	}

	private int visibleLines() {
		int n = this.height / lineHeight;
		// At least one line, even in a box shorter than a line.
		return n < 1 ? 1 : n;
	}

	/** Width of the box left for the text (the scrollbar takes the right edge). */
	private int textWidth() {
		// Leaves a 2 px gap between the text and the bar.
		return this.barWidth > 0 ? this.width - this.barWidth - 2 : this.width;
	}

	private void wrap() {
		this.lines = wrapText(this.text, textWidth());
		// top is kept while it is still within the new lines.
		if (this.top > this.lines.length) {
			this.top = 0;
		}
	}
}
