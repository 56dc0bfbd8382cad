package unnamed;

/**
 * Modal message box with up to two buttons. The left soft key picks the OK
 * button, the right soft key the cancel button. The choice goes to the parent
 * as event 1 with Integer(option &lt;&lt; 16 | choice), choice 0 = OK / yes and
 * 1 = cancel / no, and to the NPC listener as runDialog(choice == 0).
 * A box without an OK button never answers yes: any of the keys dismisses it
 * with choice 1.
 */
public final class ConfirmDialog extends BaseScreen implements ActionListener {

	/** Fill of the box */
	private static final int BACKGROUND = 0x122243;

	/** Text colour of the message (second colour none) */
	private static final long TEXT_COLOR = 0xFFFFFFL;

	/** Colour of the button labels, as the menu footers */
	private static final long LABEL_COLOR = 0xFFCC33993300L;

	private int x;
	private int y;
	private int width;
	private String[] lines;
	private String okLabel;
	private String cancelLabel;
	private int color;

	/** Tag returned in the high 16 bits of the result */
	private int option;

	private Monster listener;

	/**
	 * @param x left edge; the box is centred, 320 - 2x wide
	 * @param y top edge
	 * @param message text, may hold \n and colour escapes
	 * @param okLabel left button, or null
	 * @param cancelLabel right button, or null
	 * @param color colour of the border
	 */
	public ConfirmDialog(int x, int y, String message, String okLabel, String cancelLabel, int color) {
		this.x = x;
		this.y = y;
		this.width = 320 - (x << 1);
		this.lines = TextRenderer.wrapText(message == null ? "" : message, this.width - 16);
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
		this.color = color;
		setModal(true);
	}

	public final void setOption(int option) {
		this.option = option;
	}

	/** The NPC told of the choice when the box closes. */
	public final void setListener(Monster npc) {
		this.listener = npc;
	}

	public final void handleKey(int key, int action) {
		if (action != 0) {
			return;
		}
		switch (key) {
			case 0:
			case 2:
			case 53:
				choose(this.okLabel != null ? 0 : 1);
				return;
			case 1:
				choose(1);
				return;
			default:
				return;
		}
	}

	private void choose(int choice) {
		fireEvent(1, this, new Integer(this.option << 16 | choice));
		close();
		if (this.listener != null) {
			this.listener.runDialog(choice == 0);
		}
	}

	public final void render(Graphics2 g) {
		int lineH = TextRenderer.lineHeight;
		int height = this.lines.length * lineH + 16;
		g.setColor(BACKGROUND);
		g.fillRect(this.x, this.y, this.width, height);
		g.setColor(this.color);
		g.drawRect(this.x, this.y, this.width - 1, height - 1);
		g.drawRect(this.x + 2, this.y + 2, this.width - 5, height - 5);
		long c = TEXT_COLOR;
		for (int i = 0; i < this.lines.length; i++) {
			c = TextRenderer.drawText(g, this.lines[i], this.x + 8, this.y + 8 + i * lineH, c, 0);
		}
		// The labels cover the footer of the screen below.
		int labelY = 240 - lineH - 2;
		if (this.okLabel != null) {
			drawLabel(g, this.okLabel, 8, labelY);
		}
		if (this.cancelLabel != null) {
			drawLabel(g, this.cancelLabel, 320 - 8 - TextRenderer.stringWidth(this.cancelLabel), labelY);
		}
	}

	private void drawLabel(Graphics2 g, String label, int lx, int ly) {
		g.setColor(BACKGROUND);
		g.fillRect(lx - 4, ly - 2, TextRenderer.stringWidth(label) + 8, TextRenderer.lineHeight + 4);
		g.setColor(this.color);
		g.drawRect(lx - 4, ly - 2, TextRenderer.stringWidth(label) + 8, TextRenderer.lineHeight + 4);
		TextRenderer.drawText(g, label, lx, ly, LABEL_COLOR, 0);
	}
}
