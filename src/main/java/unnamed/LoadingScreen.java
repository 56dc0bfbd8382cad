/*
 * Drives a progress bar that advances one step per render call, with the bar's position, size and
 * color taken from the script global "gameLoad". Mode 0 loads one GAME_PRELOAD entry per frame.
 * Mode 1 creates a World, sets its stage at a random step, and after ten frames releases the
 * current world and calls switchTo(1). Mode 2 only counts frames up to total.
 */
package unnamed;

public final class LoadingScreen extends BaseScreen implements ActionListener 
{

	private int step;
	private int total;
	private int stageStep;

	private int mode;

	private int barX;
	private int barY;
	private int barWidth, barHeight;
	private int barColor;
	private DataNode preloadList;

	public LoadingScreen(int mode,int total)
	{	
		this.setModal(true);
		this.mode=mode;
		this.total=total;
		// The step at which mode 1 calls setStage; the 2 offset keeps it after step 0, where the
		// World is created.
		this.stageStep = MathUtil.randomInt(7) + 2;
		Game game = Game.getInstance();
		MenuNode action = (MenuNode)game.getScriptRunner().getGlobals().get("gameLoad");
		DataNode result = (DataNode)game.getScriptRunner().run(action, this, null, null);
		// Without a result, the bar fields stay 0 and the bar is drawn with zero size in color 0.
		if (result != null)
		{
			this.barX = (int)(ValueConverter.toLong(result.get("x")).longValue());
			this.barY = (int)(ValueConverter.toLong(result.get("y")).longValue());
			this.barWidth = (int)(ValueConverter.toLong(result.get("width")).longValue());
			this.barHeight = (int)(ValueConverter.toLong(result.get("height")).longValue());
			this.barColor = (int)(ValueConverter.toLong(result.get("color")).longValue());
		}

		if (this.mode == 0)
		{
			this.preloadList = (DataNode)game.getScriptRunner().getGlobals().get(
				"GAME_PRELOAD");
		}
	}
	
	
	public final void render(Graphics2 g)
	{	
		super.render(g);
		
		if (this.mode == 0)
		{
			Game game = Game.getInstance();
			// Entries are read from key 1 upward, so step 0 loads key 1 and the last step loads
			// key size().
			String resource = ValueConverter.toStr(this.preloadList.get(this.step + 1));
			
			int totalResources = this.preloadList.size();
			// A resource with none of these suffixes is skipped but still counts as a step.
			if (resource.endsWith(".xani"))
			{
				Animation.load(resource);
			}
			else if (resource.endsWith(".xmod"))
			{
				FontRenderer.load(resource);
			}
			else if (resource.endsWith(".png"))
			{
				ImageLoader.loadImage(resource);
			}
			else if (resource.endsWith(".luac"))
			{
				ScriptRunner runner = game.getScriptRunner();
				runner.run(ScriptRunner.compile(resource, runner.getGlobals()), null, null, null);
			}
	
			this.step += 1;
	
			g.setColor(this.barColor);
			g.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
			// The step has already been advanced, so the first frame shows one entry done. For
			// example, with width 200 and 3 of 12 entries loaded, 50 pixels are filled.
			g.fillRect(this.barX, this.barY, this.barWidth * step / totalResources,this.barHeight);
			
			if (this.step==totalResources)
			{
				this.close();
			}
		}
		else if (this.mode == 1) 
		{
			Game game = Game.getInstance();
	
			// The check runs before drawing, so the frame at step 10 closes the screen and still
			// draws a full bar.
			if (this.step >= 10)
			{
				this.close();
				
				game.releaseWorld(game.getWorld());
				
				game.switchTo(1);
			}
	
			g.setColor(this.barColor);
			g.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
			g.fillRect(this.barX, this.barY, this.barWidth * this.step / 10, this.barHeight);
	
			if (this.step == 0)
			{
				game.setWorld(new World());
			}
			else if (this.step == this.stageStep)
			{
				// Here total is passed as the stage number rather than used as a frame count.
				game.getWorld().setStage(this.total);
			}
	
			this.step += 1;
		}
		else if (this.mode == 2)
		{
			
			// For example, with total 30 the bar grows by a thirtieth of its width each frame.
			if (this.step >= this.total)
			{
				this.close();
			}
			g.setColor(this.barColor);
			g.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
			g.fillRect(this.barX, this.barY, this.barWidth * this.step / this.total, this.barHeight);
			this.step += 1;
		}
}
	public final void release(){this.clearState();}

}
