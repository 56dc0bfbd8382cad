package unnamed;

/**
 * The global impact effect of heavy hits: a short vertical screen shake that
 * the canvas applies through getShakeOffset().
 */
public final class Effects {

	/** Frames a shake lasts */
	private static final int DURATION = 10;

	/** Frame count at which the running shake ends */
	private static int endFrame;

	private Effects() {
	}

	/** Starts a shake. */
	public static void play() {
		endFrame = Game.getFrameCount() + DURATION;
	}

	/** Stops every running effect. */
	public static void clearAll() {
		endFrame = 0;
	}

	/** Vertical offset in pixels to draw the current frame with (0 when still). */
	public static int getShakeOffset() {
		int left = endFrame - Game.getFrameCount();
		if (left <= 0 || left > DURATION) {
			return 0;
		}
		int amount = (left >> 2) + 1;
		return (left & 1) == 0 ? amount : -amount;
	}
}
