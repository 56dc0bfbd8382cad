package unnamed;

/**
 * Scene effect 2: glints of one colour sparkling at random places.
 */
public final class Shimmer extends BaseScreen {

	private final int width, height;

	private int color = 0xFFFFFF;

	/** Glints drawn per frame */
	private int frequency = 8;

	public Shimmer(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public final void setColor(int rgb) {
		this.color = rgb;
	}

	public final void setFrequency(int n) {
		this.frequency = n < 0 ? 0 : n;
	}

	public final void render(Graphics2 g) {
		g.setColor(this.color);
		for (int i = 0; i < this.frequency; i++) {
			int x = MathUtil.randomInt(this.width);
			int y = MathUtil.randomInt(this.height);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);
		}
	}
}
