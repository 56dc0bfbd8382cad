package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of numbered image modules (icons, digit glyphs) loaded from a ".xmod"
 * text resource.
 * <p>
 * File format (UTF-8, '#' starts a comment line):
 * <pre>
 * image &lt;png-name&gt;           the sheet the following modules are cut from
 * &lt;id&gt; &lt;sx&gt; &lt;sy&gt; &lt;w&gt; &lt;h&gt;     one module
 * </pre>
 */
public final class FontRenderer {

	/** Loaded sheets by resource name */
	private static final Hashtable cache = new Hashtable();

	private final String name;

	/** Module image by id (null = no such module) */
	private Image[] images;

	/** Module {sx, sy, w, h} by id */
	private int[][] rects;

	private FontRenderer(String name) {
		this.name = name;
	}

	/**
	 * Returns the sheet of resource "/"+name, loading it on first use.
	 *
	 * @return the sheet, or null for a null name or a missing resource.
	 */
	public static FontRenderer load(String name) {
		if (name == null) {
			return null;
		}
		FontRenderer f = (FontRenderer) cache.get(name);
		if (f != null) {
			return f;
		}
		String[] lines = Animation.readLines(name);
		if (lines == null) {
			return null;
		}
		f = new FontRenderer(name);
		// A negative id or fewer than four numbers throws; the sheet is then not cached.
		try {
			f.parse(lines);
		} catch (RuntimeException e) {
			System.out.println("bad module sheet " + name + ": " + e);
			return null;
		}
		cache.put(name, f);
		return f;
	}

	/**
	 * Draws module module at (x, y). Anchor: MIDP bits HCENTER 1, VCENTER 2,
	 * RIGHT 8, BOTTOM 32; 0 means TOP|LEFT.
	 */
	public final void draw(Graphics2 g, int x, int y, int module, int anchor) {
		if (module < 0 || module >= this.rects.length || this.images[module] == null) {
			return;
		}
		int[] r = this.rects[module];
		// HCENTER wins over RIGHT, and VCENTER wins over BOTTOM, when both are set. Odd sizes
		// round the shift down: w = 15 moves x left by 7.
		if ((anchor & 1) != 0) {
			x -= r[2] >> 1;
		} else if ((anchor & 8) != 0) {
			x -= r[2];
		}
		if ((anchor & 2) != 0) {
			y -= r[3] >> 1;
		} else if ((anchor & 32) != 0) {
			y -= r[3];
		}
		g.drawRegion(this.images[module], r[0], r[1], r[2], r[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lets go of this holder's reference: the cache entry is dropped, the
	 * object stays usable for every other holder.
	 */
	public final void release() {
		if (cache.get(this.name) == this) {
			cache.remove(this.name);
		}
	}

	private void parse(String[] lines) {
		// The first pass sizes both tables to the highest id plus one. Ids that are not listed
		// stay null and draw skips them.
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] t = Animation.tokens(lines[i]);
			if (!t[0].equals("image")) {
				count = Math.max(count, Integer.parseInt(t[0]) + 1);
			}
		}
		this.images = new Image[count];
		this.rects = new int[count][];
		Image sheet = null;
		// A module takes the most recent image line. A module listed before any image line gets a
		// null sheet and is never drawn.
		for (int i = 0; i < lines.length; i++) {
			String[] t = Animation.tokens(lines[i]);
			if (t[0].equals("image")) {
				sheet = ImageLoader.loadImage(t[1]);
			} else {
				int id = Integer.parseInt(t[0]);
				this.images[id] = sheet;
				this.rects[id] = new int[] { Integer.parseInt(t[1]), Integer.parseInt(t[2]),
						Integer.parseInt(t[3]), Integer.parseInt(t[4]) };
			}
		}
	}
}
