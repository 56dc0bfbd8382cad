package unnamed;

/**
 * Scene effect 1: the screen lights up in one colour for a frame every
 * few frames, like lightning.
 */
public final class Flicker extends BaseScreen {

	private final int width, height;

	private int color = 0xFFFFFF;

	/** Frames between two flashes */
	private int frequency = 30;

	private int counter;

	public Flicker(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public final void setColor(int rgb) {
		this.color = rgb;
	}

	public final void setFrequency(int n) {
		this.frequency = n < 1 ? 1 : n;
	}

	public final void render(Graphics2 g) {
		if (++this.counter >= this.frequency) {
			this.counter = 0;
			g.fillRectAlpha(0, 0, this.width, this.height, this.color, 60);
		}
	}
}
