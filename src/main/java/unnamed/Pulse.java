package unnamed;

/**
 * Scene effect 3: one colour fades in and out over the screen.
 */
public final class Pulse extends BaseScreen {

	/** Strongest cover, in percent */
	private static final int MAX_ALPHA = 50;

	private final int width, height;

	private int color = 0xFFFFFF;

	/** Frames of one fade in and out */
	private int frequency = 60;

	private int counter;

	public Pulse(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public final void setColor(int rgb) {
		this.color = rgb;
	}

	public final void setFrequency(int n) {
		this.frequency = n < 2 ? 2 : n;
	}

	public final void render(Graphics2 g) {
		this.counter = (this.counter + 1) % this.frequency;
		int half = this.frequency >> 1;
		int step = this.counter < half ? this.counter : this.frequency - this.counter;
		int alpha = Math.min(MAX_ALPHA, step * MAX_ALPHA / half);
		if (alpha > 0) {
			g.fillRectAlpha(0, 0, this.width, this.height, this.color, alpha);
		}
	}
}
