/*
 * Animates particles that drift across the 320x240 view and wrap around its edges. Each particle
 * is drawn with frames of one animation. Positions pack x in the high 16 bits and y in the low 16
 * bits. Offsets pack a frame index with its current animation offset. Velocities pack a signed x
 * step in the high byte and a y speed in the low byte. Each render call moves, wraps, animates and
 * draws every particle, and every 30th frame draws new velocities.
 */
package unnamed;

public final class SnowEffect extends BaseScreen implements ActionListener {

	private byte[] frames;
	private boolean rising;

	private int[] offsets;
	private Animation texture;
	private int[] positions;
	private short[] velocities;

	public SnowEffect(String imageName, int size, byte[] frames, boolean rising)
	{
		this.texture = Animation.load(imageName);
		this.frames = frames;
		this.positions = new int[size];
		this.offsets = new int[size];
		this.velocities = new short[size];
		this.rising = rising;

		int cameraX, cameraY;

		// Camera values are shifted right by 10 to get pixels. Falling particles start up to 120
		// pixels above the view; rising ones start up to 120 pixels below its bottom edge.
		for (int i = 0; i < this.offsets.length; i++)
		{
			Game game = Game.getInstance();
			GameCanvas gameCanvas=game.getCanvas();
			cameraX = gameCanvas.getCameraX() >> 10;
			cameraY = gameCanvas.getCameraY() >> 10;

			int initX = cameraX + MathUtil.randomInt(320);

			int initY;

			if (this.rising)
			{
				initY = cameraY + MathUtil.randomInt(120) + 240;
			}
			else
			{
				initY = cameraY - MathUtil.randomInt(120);
			}

			// Because y is read back as a signed short, a negative y survives packing; for
			// example, x 100 and y -5 pack to 0x0064FFFB.
			this.positions[i] = ((initX << 16) & 0xffff0000) | 
								(initY & 0x0000ffff);

			// An empty frames array gives every particle frame index 0.
			int frameIndex = this.frames.length > 0 ? this.frames[MathUtil.randomInt(this.frames.length)] : 0;
			short offset = this.texture.getFrameIndex(frameIndex, 0);
			this.offsets[i] = (frameIndex << 16) | offset;
		}

		this.randomizeVelocities(0);

	}


	/* ---------- public instance methods ---------- */

	/** {@inheritDoc} */
	public final void render(Graphics2 g)
	{
		int cameraX, cameraY;

		for (int i = 0; i < this.offsets.length; i++)
		{
			Game game = Game.getInstance();
			GameCanvas gameCanvas=game.getCanvas();
			cameraX = gameCanvas.getCameraX() >> 10;
			cameraY = gameCanvas.getCameraY() >> 10;

			// The byte cast sign-extends the x step; for example, velocity 0xFB03 moves a particle
			// 5 pixels left and 3 pixels vertically.
			int posX = ((this.positions[i] >> 16) & 0xffff) + 
					   ((byte)(this.velocities[i] >> 8));
			int posY = (short)(this.positions[i]);

			if (this.rising)
			{
				posY -= (byte)(this.velocities[i]);

				// A particle leaving past the top reenters at the bottom edge. One more than 120
				// pixels below the bottom respawns somewhere within the view's height.
				if (posY < cameraY)
				{
					posY = cameraY + 240;
				}
				else if (posY > cameraY + 240 + 120)
				{
					posY = cameraY + MathUtil.randomInt(240);
				}
			}
			else
			{
				posY += (byte)(this.velocities[i]);

				if (posY > cameraY + 240)
				{
					posY = cameraY;
				}
				else if (posY < cameraY - 120)
				{
					posY = cameraY + MathUtil.randomInt(240);
				}
			}

			if (posX < cameraX)
			{
				posX = cameraX + 320;
			}
			else if (posX > cameraX + 320)
			{
				posX = cameraX;
			}

			this.positions[i] = ((posX << 16) & 0xffff0000) | (posY & 0x0000ffff);

			int frameIndex = (this.offsets[i] >> 16) & 0xffff;

			int offset = this.offsets[i] & 0xffff;

			// The advanced offset is stored back so the animation continues on the next frame.
			short nextOffset = this.texture.nextFrame(frameIndex, offset);
			this.offsets[i] = (frameIndex << 16) | nextOffset;

			this.texture.draw(g, posX - cameraX, posY - cameraY, frameIndex, nextOffset, 0, false);
		}

		if (Game.getFrameCount() % 30 == 0)
		{
			this.randomizeVelocities(MathUtil.randomInt(3));
		}
	}


	/* ---------- private instance methods ---------- */

	private void randomizeVelocities(int type)
	{
		for (int i = 0; i < this.velocities.length; i++)
		{
			int vx = 0;

			if (type == 0)
			{
				vx = MathUtil.randomSigned(5);
			}
			else if (type == 1)
			{
				vx = 5 + MathUtil.randomInt(5);
			}
			else if (type == 2)
			{
				vx = MathUtil.randomSigned(5);
				// The length check avoids a modulo by zero. For example, with 10 particles,
				// indices 0 and 5 get a doubled x step.
				if (this.velocities.length > 1)
				{
					if (i % (this.velocities.length >> 1) == 0)
					{
						vx <<= 1;
					}
				}
			}

			int vy = 1 + MathUtil.randomInt(4);

			// Masking keeps the two's-complement low byte of vx, so a step of -3 is stored as
			// 0xFD.
			this.velocities[i] = (short)(((vx << 8) & 0xff00) | (vy & 0x00ff));
		}
	}
}
