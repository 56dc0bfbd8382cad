/*
 * Shows a modal text page whose content and layout come from a script. Mode 0 runs the global
 * "gameHelp" entry and any other mode runs "gameAbout". The script's result configures a text
 * renderer, which is added as a child of the screen and also receives the screen's key input.
 */
package unnamed;

public final class HelpScreen extends BaseScreen implements ActionListener 
{

	/** Help text view */
	private TextRenderer textView;
	
	private int mode;
		
	public HelpScreen(int mode) 
	{
		this.mode=mode;
		this.setModal(true);
	}

	public final void loadContent()
	{
		Game game = Game.getInstance();

		MenuNode action;
		String actionName;

		if (this.mode == 0)
		{
			actionName = "gameHelp";
		}
		else
		{
			actionName = "gameAbout";
		}

		DataNode globals = game.getScriptRunner().getGlobals();
		// The global must hold a MenuNode; a value of any other type throws ClassCastException
		// here.
		action = (MenuNode)globals.get(actionName);

		this.textView = new TextRenderer();

		// The script gets this screen and the new text renderer as arguments and must return a
		// DataNode with content, x, y, width, height and align entries.
		DataNode result = (DataNode)game.getScriptRunner().run(action, this, 
															   this.textView, null);
		String content = ValueConverter.toStr(result.get("content"));
		int x = (int)(ValueConverter.toLong(result.get("x")).longValue());
		int y = (int)(ValueConverter.toLong(result.get("y")).longValue());
		int width = (int)(ValueConverter.toLong(result.get("width")).longValue());
		int height = (int)(ValueConverter.toLong(result.get("height")).longValue());
		// Only the low eight bits of align survive the cast; for example, 257 becomes 1.
		byte align = (byte)(ValueConverter.toLong(result.get("align")).longValue());
		this.textView.setText(content, x, y, width, height);
		this.textView.setAlign(align, 0, 0);

		DataNode scrollBar = (DataNode)result.get("scroll_bar");
		
		// The scroll_bar entry is optional; without it, setScrollBar is never called.
		if (scrollBar != null)
		{
			int scrollbarType = (int)(ValueConverter.toLong(scrollBar.get("scrollbar_type")).longValue());
			Object bar = scrollBar.get("scrollbar");
			int scrollbarWidth = (int)(ValueConverter.toLong(scrollBar.get("scroll")).longValue());
			int cursorType = (int)(ValueConverter.toLong(scrollBar.get("cursor_type")).longValue());
			Object cursor = scrollBar.get("cursor");
			int cursorId = (int)(ValueConverter.toLong(scrollBar.get("cursor_id")).longValue());
			this.textView.setScrollBar(scrollbarType, bar, 
									   scrollbarWidth, cursorType, cursor, cursorId);
		}

		this.addChild(this.textView);
	}


	/* ---------- public instance methods ---------- */

	/** {@inheritDoc} */
	public final void handleKey(int key, int action)
	{
		// There is no return after close, so key 1 still reaches the text view below.
		if (key == 1)
		{
			this.close();
		}

		if (this.textView != null)
		{
			this.textView.handleKey(key, action);
		}
	}


	/** {@inheritDoc} */
	public final void release()
	{
		// With the renderer dropped, handleKey stops forwarding keys until loadContent builds a
		// new one.
		this.textView = null;
		this.clearState();
	}
}
