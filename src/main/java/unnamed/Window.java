package unnamed;

/**
 * A static panel built by the scripts (window table: x, y, width, height,
 * win_type, win, id, align), added to a screen as a child or used as the
 * background of the title screen.
 *   type 0: win is a colour (number): a filled panel in the menu frame of
 *           I_System.xani; without a colour only the frame is drawn.
 *   type 1: win is a .xmod name, id the module drawn at x, y.
 *   type 2: win is a .xani name, id the animation played at x, y.
 * align holds the anchor bits of x, y (1 centre, 8 right, 2 middle,
 * 32 bottom; anything else top left).
 */
public final class Window extends BaseScreen implements ActionListener {

	private int x;
	private int y;
	private int width;
	private int height;
	private int type;
	private int id;
	private int align;

	/** Panel colour, or -1 for none (type 0) */
	private int color = -1;

	private FontRenderer modules;
	private Animation anim;

	/** Frame pieces of I_System.xani (type 0) */
	private Animation frame;
	private short state;
	private short frameState;

	public Window(int x, int y, int width, int height, int type, Object win, int id, int align) {
		this.width = width;
		this.height = height;
		this.type = type;
		this.id = id;
		this.align = align;
		switch (type) {
			case 0:
				Long rgb = ValueConverter.toLong(win);
				if (rgb != null) {
					this.color = (int) rgb.longValue() & 0xFFFFFF;
				}
				this.frame = Animation.load("I_System.xani");
				// x, y become the top left corner
				if ((align & 1) != 0) {
					x -= width >> 1;
				} else if ((align & 8) != 0) {
					x -= width;
				}
				if ((align & 2) != 0) {
					y -= height >> 1;
				} else if ((align & 32) != 0) {
					y -= height;
				}
				break;
			case 1:
				this.modules = FontRenderer.load(ValueConverter.toStr(win));
				break;
			case 2:
				this.anim = Animation.load(ValueConverter.toStr(win));
				if (this.anim != null) {
					this.state = this.anim.getFrameIndex(id, 0);
				}
				break;
			default:
				break;
		}
		this.x = x;
		this.y = y;
	}

	public final void render(Graphics2 g) {
		switch (this.type) {
			case 0:
				if (this.color >= 0) {
					g.setColor(this.color);
					g.fillRect(this.x, this.y, this.width, this.height);
				}
				drawFrame(g);
				break;
			case 1:
				if (this.modules != null) {
					this.modules.draw(g, this.x, this.y, this.id, this.align);
				}
				break;
			case 2:
				if (this.anim != null) {
					this.state = this.anim.nextFrame(this.id, this.state);
					this.anim.draw(g, this.x, this.y, this.id, this.state, 0, false);
				}
				break;
			default:
				break;
		}
	}

	/** Edges (anims 8-11) every 8 px and the corners (4-7), as OptionMenu draws its box. */
	private void drawFrame(Graphics2 g) {
		if (this.frame == null) {
			return;
		}
		this.frameState = this.frame.nextFrame(8, this.frameState);
		int right = this.x + this.width;
		int bottom = this.y + this.height;
		for (int i = 0, n = this.width >> 3; i < n; i++) {
			this.frame.draw(g, this.x + (i << 3), this.y, 8, this.frameState, 0, false);
			this.frame.draw(g, this.x + (i << 3), bottom, 9, this.frameState, 0, false);
		}
		for (int i = 0, n = this.height >> 3; i < n; i++) {
			this.frame.draw(g, this.x, this.y + (i << 3), 10, this.frameState, 0, false);
			this.frame.draw(g, right, this.y + (i << 3), 11, this.frameState, 0, false);
		}
		this.frame.draw(g, this.x, this.y, 4, 0, 0, false);
		this.frame.draw(g, right, this.y, 5, 0, 0, false);
		this.frame.draw(g, this.x, bottom, 6, 0, 0, false);
		this.frame.draw(g, right, bottom, 7, 0, 0, false);
	}

	public final void release() {
		if (this.modules != null) {
			this.modules.release();
			this.modules = null;
		}
		if (this.anim != null) {
			this.anim.release();
			this.anim = null;
		}
		if (this.frame != null) {
			this.frame.release();
			this.frame = null;
		}
		clearState();
	}
}
