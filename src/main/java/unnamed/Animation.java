package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of sprite animations (sequences) loaded from a ".xani" text resource.
 * It draws a frame, steps frames, and gives each frame's body box, attack box
 * and event flag.
 * <p>
 * A frame state is a non-negative short: the frame number within the sequence
 * in bits 0-9, the ticks spent on that frame in bits 10-14. State 0 is the
 * start of every sequence.
 * <p>
 * File format (UTF-8, '#' starts a comment line):
 * <pre>
 * image &lt;png-name&gt;        images numbered 0.. in order
 * anim                       starts the next sequence (numbered 0..)
 * frame &lt;ticks&gt; &lt;img&gt; &lt;sx&gt; &lt;sy&gt; &lt;w&gt; &lt;h&gt; &lt;dx&gt; &lt;dy&gt; [body l t r b] [hit l t r b] [event]
 * frame &lt;ticks&gt; - [body ...] [hit ...] [event]     nothing drawn
 * </pre>
 * dx, dy: top-left of the drawn part relative to the origin (the actor's feet);
 * boxes are relative to the origin. Both are given for the right-facing frame.
 */
public final class Animation {

	/** Loaded animations by resource name */
	private static final Hashtable cache = new Hashtable();

	/* Fields of a frame row */
	private static final int TICKS = 0, IMAGE = 1, SX = 2, SY = 3, W = 4, H = 5, DX = 6, DY = 7, FLAGS = 8, BODY = 9,
			HIT = 13, ROW = 17;

	/* Bits of FLAGS */
	private static final int HAS_BODY = 1, HAS_HIT = 2, HAS_EVENT = 4;


	/**
	 * Key of this object in the cache; release compares the entry against this object.
	 */
	private final String name;

	private Image[] images;

	/** [sequence][frame][field] */
	private int[][][] anims;

	private Animation(String name) {
		this.name = name;
	}

	/**
	 * Returns the animation of resource "/"+name, loading it on first use.
	 *
	 * @return the animation, or null for a null name or a missing resource.
	 */
	public static Animation load(String name) {
		if (name == null) {
			return null;
		}
		// A cached animation is shared by every caller that loads the same name.
		Animation a = (Animation) cache.get(name);
		if (a != null) {
			return a;
		}
		String[] lines = readLines(name);
		if (lines == null) {
			return null;
		}
		a = new Animation(name);
		// A malformed line throws from parse: a bad number, a missing token or an unknown keyword.
		// The object is then not cached, so a later load reads the resource again.
		try {
			a.parse(lines);
		} catch (RuntimeException e) {
			System.out.println("bad animation " + name + ": " + e);
			return null;
		}
		cache.put(name, a);
		return a;
	}

	/**
	 * Lets go of this holder's reference: the cache entry is dropped, the
	 * object stays usable for every other holder.
	 */
	public final void release() {
		// Another object may be cached under the same name after an earlier release; only an entry
		// that is this object is dropped.
		if (cache.get(this.name) == this) {
			cache.remove(this.name);
		}
	}

	/** The state of frame number frame of sequence anim, at its first tick. */
	public final short getFrameIndex(int anim, int frame) {
		// Out-of-range input gives state 0, the first tick of frame 0.
		if (anim < 0 || anim >= this.anims.length || frame < 0 || frame >= this.anims[anim].length) {
			return 0;
		}
		return (short) frame;
	}

	/** The state one tick later; after the last frame the sequence starts again. */
	public final short nextFrame(int anim, int state) {
		int[] f = frameAt(anim, state);
		if (f == null) {
			return 0;
		}
		// The frame wraps modulo the sequence length, so a state from a longer sequence still
		// lands on a frame.
		int frame = (state & 0x3ff) % this.anims[anim].length;
		int tick = ((state >> 10) & 0x1f) + 1;
		// Ticks are clamped to 1..32, so a stored tick is at most 31 and fits its 5 bits. Example:
		// frame 2, tick 3 of a 4-tick frame is 2 | 3 << 10 = 3074; the next call gives frame 3,
		// tick 0, which is 3.
		if (tick >= f[TICKS]) {
			tick = 0;
			if (++frame >= this.anims[anim].length) {
				frame = 0;
			}
		}
		return (short) (frame | tick << 10);
	}

	/**
	 * Whether the sequence has played out: the state is the last tick of the
	 * last frame. Always true for a sequence that does not exist.
	 */
	public final boolean isFinished(int anim, int state) {
		int[] f = frameAt(anim, state);
		if (f == null) {
			return true;
		}
		// True on the tick after which nextFrame wraps back to state 0.
		return (state & 0x3ff) % this.anims[anim].length == this.anims[anim].length - 1
				&& ((state >> 10) & 0x1f) + 1 >= f[TICKS];
	}

	/**
	 * Draws the frame with its origin at (x, y), mirrored horizontally when
	 * flipX is set (the art faces right).
	 */
	public final void draw(Graphics2 g, int x, int y, int anim, int state, int unused, boolean flipX) {
		int[] f = frameAt(anim, state);
		if (f == null || f[IMAGE] < 0 || f[IMAGE] >= this.images.length || this.images[f[IMAGE]] == null) {
			return;
		}
		if (flipX) {
			// Mirrored, the region is anchored by its right edge at x - dx and covers the mirror
			// of the unflipped span. With dx = -4 and w = 20, unflipped is x - 4..x + 16 and
			// flipped is x - 16..x + 4. The vertical offset is the same both ways.
			g.drawRegion(this.images[f[IMAGE]], f[SX], f[SY], f[W], f[H], 2, x - f[DX], y + f[DY], Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawRegion(this.images[f[IMAGE]], f[SX], f[SY], f[W], f[H], 0, x + f[DX], y + f[DY], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A new {l, t, r, b} body box relative to the origin (right-facing), or null. */
	public final int[] getBounds(int anim, int state) {
		return box(anim, state, HAS_BODY, BODY);
	}

	/** A new {l, t, r, b} attack box relative to the origin (right-facing), or null. */
	public final int[] getHitBounds(int anim, int state) {
		return box(anim, state, HAS_HIT, HIT);
	}

	/** Whether the frame carries an event marker. */
	public final boolean hasEvent(int anim, int state) {
		int[] f = frameAt(anim, state);
		return f != null && (f[FLAGS] & HAS_EVENT) != 0;
	}

	private int[] box(int anim, int state, int flag, int at) {
		int[] f = frameAt(anim, state);
		if (f == null || (f[FLAGS] & flag) == 0) {
			return null;
		}
		// A new array, so callers may shift it into world coordinates without touching the frame
		// row.
		return new int[] { f[at], f[at + 1], f[at + 2], f[at + 3] };
	}

	private int[] frameAt(int anim, int state) {
		// A sequence can be empty (an "anim" line with no frames), and the modulo below would then
		// divide by zero.
		if (anim < 0 || anim >= this.anims.length || this.anims[anim].length == 0) {
			return null;
		}
		return this.anims[anim][(state & 0x3ff) % this.anims[anim].length];
	}

	private void parse(String[] lines) {
		Vector imageList = new Vector(2, 2);
		Vector animList = new Vector(16, 8);
		Vector frames = null;
		for (int i = 0; i < lines.length; i++) {
			String[] t = tokens(lines[i]);
			// readLines drops blank lines, so every token list here has a first word.
			if (t[0].equals("image")) {
				imageList.addElement(t[1]);
			} else if (t[0].equals("anim")) {
				frames = new Vector(4, 4);
				animList.addElement(frames);
			} else if (t[0].equals("frame")) {
				// Frames before any "anim" line go into an implicit sequence 0.
				if (frames == null) {
					frames = new Vector(4, 4);
					animList.addElement(frames);
				}
				frames.addElement(parseFrame(t));
			} else {
				throw new IllegalArgumentException(lines[i]);
			}
		}
		// Images load only after every line has parsed, so a bad file loads no images. Frame image
		// numbers are not checked here; draw skips an index outside this array or a null image.
		this.images = new Image[imageList.size()];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = ImageLoader.loadImage((String) imageList.elementAt(i));
		}
		this.anims = new int[animList.size()][][];
		for (int i = 0; i < this.anims.length; i++) {
			Vector v = (Vector) animList.elementAt(i);
			this.anims[i] = new int[v.size()][];
			v.copyInto(this.anims[i]);
		}
	}

	private static int[] parseFrame(String[] t) {
		int[] f = new int[ROW];
		int ticks = Integer.parseInt(t[1]);
		// The tick counter has 5 bits.
		f[TICKS] = ticks < 1 ? 1 : (ticks > 32 ? 32 : ticks);
		int k;
		// "-" leaves the frame undrawn: IMAGE -1 makes draw return, and the options start at token
		// 3 instead of 9.
		if (t[2].equals("-")) {
			f[IMAGE] = -1;
			k = 3;
		} else {
			// Seven numbers fill IMAGE..DY in row order: img sx sy w h dx dy.
			for (int j = 0; j < 7; j++) {
				f[IMAGE + j] = Integer.parseInt(t[2 + j]);
			}
			k = 9;
		}
		while (k < t.length) {
			if (t[k].equals("body") || t[k].equals("hit")) {
				int at = t[k].equals("body") ? BODY : HIT;
				f[FLAGS] |= at == BODY ? HAS_BODY : HAS_HIT;
				for (int j = 0; j < 4; j++) {
					// Fewer than four numbers after "body" or "hit" throw an index exception,
					// which load reports like any other bad line. A repeated box overwrites the
					// earlier one.
					f[at + j] = Integer.parseInt(t[k + 1 + j]);
				}
				k += 5;
			} else if (t[k].equals("event")) {
				f[FLAGS] |= HAS_EVENT;
				k++;
			} else {
				throw new IllegalArgumentException(t[k]);
			}
		}
		return f;
	}

	/**
	 * The non-blank, non-comment lines of a UTF-8 text resource "/"+name, or
	 * null if it is missing.
	 */
	static String[] readLines(String name) {
		InputStream in = Animation.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		Vector lines = new Vector(32, 32);
		try {
			// The end of the stream also ends a line, so the last line needs no trailing newline.
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = r.read();
				if (c == '\n' || c == -1) {
					// trim also removes the '\r' of CRLF files and any indentation before the '#'
					// test.
					String line = sb.toString().trim();
					if (line.length() > 0 && line.charAt(0) != '#') {
						lines.addElement(line);
					}
					sb.setLength(0);
				} else {
					sb.append((char) c);
				}
			} while (c != -1);
			r.close();
		} catch (Exception e) {
			// Any read or decode error drops the whole file, as for a missing resource.
			return null;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The words of a line, split at spaces and tabs. */
	static String[] tokens(String line) {
		Vector words = new Vector(12, 4);
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			// Every char up to ' ', tabs and other control chars included, separates words. The
			// extra pass at i == length closes the last word.
			boolean blank = i == line.length() || line.charAt(i) <= ' ';
			if (blank && start >= 0) {
				words.addElement(line.substring(start, i));
				start = -1;
			} else if (!blank && start < 0) {
				start = i;
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
