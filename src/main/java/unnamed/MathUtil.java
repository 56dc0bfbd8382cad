package unnamed;

import java.util.Random;

/**
 * Random numbers, integer square root and rectangle overlap.
 */
public final class MathUtil {

	/**
	 * One generator shared by every caller; the class keeps no other state.
	 */
	private static final Random random = new Random();

	private MathUtil() {
	}

	/** Uniform in [0, n); 0 when n &lt;= 0. */
	public static int randomInt(int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}


	/** Uniform in [-n, n]. */
	public static int randomSigned(int n) {
		// 2n + 1 outcomes shifted down by n: n = 2 draws 0..4 and returns -2..2.
		return randomInt((n << 1) + 1) - n;
	}

	/** Uniform in [0, n]. */
	public static int randomUpTo(int n) {
		return randomInt(n + 1);
	}

	/** Integer square root: the largest r with r*r &lt;= v (0 for v &lt;= 0). */
	public static int isqrt(int v) {
		if (v <= 0) {
			return 0;
		}
		int r = 0;
		// The highest power of four an int holds; the loop below shrinks it to the largest one not
		// above v.
		int bit = 1 << 30;
		while (bit > v) {
			bit >>= 2;
		}
		// Digit-by-digit root, two bits per step: v = 10 starts with bit 4, then 1, and ends with
		// r = 3, v = 1.
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	/**
	 * Whether two {left, top, right, bottom} rectangles overlap (edges
	 * included); false if either is null.
	 */
	public static boolean intersects(int[] a, int[] b) {
		if (a == null || b == null) {
			return false;
		}
		// Shared edges count: {0,0,10,10} and {10,5,20,15} overlap.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}
}
