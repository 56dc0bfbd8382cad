package unnamed;

/**
 * One drop of ParticleField's weather: it falls with the wind, drawn as a
 * short streak in the colour the field has set.
 */
public final class Particle {

	/** Bounds of spawning and visibility */
	private static int screenWidth = 320, screenHeight = 240;

	private int x, y, vx, vy;

	private boolean alive;

	public static void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/** Kills the particle. */
	public final void reset() {
		this.alive = false;
	}

	public final boolean isAlive() {
		return this.alive;
	}

	/** Whether the particle is inside the screen bounds. */
	public final boolean isVisible() {
		return this.x >= 0 && this.x < screenWidth && this.y >= 0 && this.y < screenHeight;
	}

	/** Draws the particle, then moves it; it dies once it leaves the screen. */
	public final void render(Graphics2 g) {
		// A streak from the last position to the current one, one frame's step long.
		g.drawLine(this.x - this.vx, this.y - this.vy, this.x, this.y);
		this.x += this.vx;
		this.y += this.vy;
		if (!isVisible()) {
			this.alive = false;
		}
	}

	/**
	 * Revives the particle on the top edge, or on the side the wind comes
	 * from; wind is in pixels per frame (negative = to the left).
	 */
	public final void spawn(int wind) {
		this.alive = true;
		// Drift is the wind plus -1, 0 or 1; the fall speed is 4 to 7 pixels per frame.
		this.vx = wind + MathUtil.randomSigned(1);
		this.vy = 4 + MathUtil.randomInt(4);
		// With wind, one spawn in three enters on the windward side at a random height.
		if (wind != 0 && MathUtil.randomInt(3) == 0) {
			// Wind to the right enters at x 0, wind to the left at the last column.
			this.x = wind > 0 ? 0 : screenWidth - 1;
			this.y = MathUtil.randomInt(screenHeight);
		} else {
			this.x = MathUtil.randomInt(screenWidth);
			this.y = 0;
		}
	}
}
