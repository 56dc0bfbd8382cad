package unnamed;

import java.util.Vector;

/**
 * A scripted conversation, shown page by page in a box at the bottom of the
 * screen.
 *
 * The script table (game.dialog([parent,] t), NPC base_prop.start_dlg and
 * end_dlg):
 *   t[1] .. t[n]  the pages in order; each page is a table
 *                 { name = "speaker" (optional), content = "text" },
 *                 or just a string (the text, no speaker).
 * The text may hold \n and the \c colour escapes of TextRenderer. A page that
 * does not fit the box (3 lines) goes on in the next box with the same speaker.
 *
 * OK, fire or '5' shows the next box. After the last one, or at once on the
 * right soft key (skip), the dialog closes and the NPC listener, if any, gets
 * runDialog(true).
 */
public final class DialogCommand extends BaseScreen implements ActionListener {

	/** Text lines in one box */
	private static final int LINES = 3;

	private static final int BACKGROUND = 0x122243;
	private static final int BORDER = 0x4CD3F5;
	private static final long NAME_COLOR = 0xFFCC33L;
	private static final long TEXT_COLOR = 0xFFFFFFL;

	/** Speaker of each box (null for none) */
	private Vector speakers = new Vector(4, 4);

	/** String[] of up to LINES lines for each box */
	private Vector boxes = new Vector(4, 4);

	/** The box on show */
	private int page;

	private Monster listener;

	public DialogCommand(DataNode script) {
		int n = script == null ? 0 : script.size();
		for (int i = 1; i <= n; i++) {
			Object entry = script.get(i);
			String name = null;
			String content;
			if (entry instanceof DataNode) {
				name = ValueConverter.toStr(((DataNode) entry).get("name"));
				content = ValueConverter.toStr(((DataNode) entry).get("content"));
			} else {
				content = ValueConverter.toStr(entry);
			}
			String[] lines = TextRenderer.wrapText(content == null ? "" : content, 296);
			int from = 0;
			do {
				int count = lines.length - from < LINES ? lines.length - from : LINES;
				String[] box = new String[count];
				System.arraycopy(lines, from, box, 0, count);
				this.speakers.addElement(name);
				this.boxes.addElement(box);
				from += LINES;
			} while (from < lines.length);
		}
		if (this.boxes.isEmpty()) {
			this.speakers.addElement(null);
			this.boxes.addElement(new String[0]);
		}
		setModal(true);
	}

	/** The NPC told when the conversation is over. */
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
				this.page++;
				if (this.page >= this.boxes.size()) {
					finish();
				}
				return;
			case 1:
				finish();
				return;
			default:
				return;
		}
	}

	private void finish() {
		close();
		if (this.listener != null) {
			this.listener.runDialog(true);
		}
	}

	public final void render(Graphics2 g) {
		if (this.page >= this.boxes.size()) {
			return;
		}
		int lineH = TextRenderer.lineHeight;
		int height = lineH * (LINES + 1) + 12;
		int top = 240 - height - 4;
		g.setColor(BACKGROUND);
		g.fillRect(4, top, 312, height);
		g.setColor(BORDER);
		g.drawRect(4, top, 311, height - 1);
		g.drawRect(6, top + 2, 307, height - 5);
		String name = (String) this.speakers.elementAt(this.page);
		if (name != null) {
			TextRenderer.drawText(g, name, 12, top + 6, NAME_COLOR, 0);
		}
		String[] lines = (String[]) this.boxes.elementAt(this.page);
		long c = TEXT_COLOR;
		for (int i = 0; i < lines.length; i++) {
			c = TextRenderer.drawText(g, lines[i], 12, top + 6 + (i + 1) * lineH, c, 0);
		}
		// blinking "more" mark
		if (Game.getFrameCount() % 10 < 5) {
			g.setColor(BORDER);
			g.fillTriangle(298, top + height - 12, 308, top + height - 12, 303, top + height - 6);
		}
	}
}
