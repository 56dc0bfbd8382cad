package unnamed;

import javax.microedition.lcdui.Image;

 /**
  * Draws one tile layer, either straight to the screen or, when looping, into the map's wrapping
  * buffer.
  */
 final class TileLayer 
{
	/**
	 * Cells are read as tiles[a][b]. The first index is bounded by mapCols, the second by mapRows.
	 */
	short               mapCols;
	short               mapRows;
	short               tileHeight;
	short               tileWidth;
	/**
	 * The low 12 bits select the tile in the image and bits 12 to 15 give its transform. A
	 * negative entry is an empty cell.
	 */
	short[][]      tiles;
	Terrain                 map;
	Image         tileImage;
	
	protected boolean looping=false;

	/** Number of tiles per row in the tile image */
	private int tilesPerRow;

	/** Horizontal view coordinate for pixel shifting */
	private int viewX;

	/** Vertical view coordinate for pixel shifting */
	private int viewY;

	/** Remembers the level of horizontal scrolling */
	private int scrollX;

	/** Remembers the level of vertical scrolling */
	private int scrollY;

	/**
	 * <p>Calculates the horizontal tile coordinate of the specified 
	 * tile cell.</p>
	 *
	 * @param  i  the row coordinate.
	 * @param  j  the column coordinate.
	 *
	 * @return  the horizontal tile coordinate.
	 */
	private int tileX(int i, int j)
	{
		// Example: with 8 tiles per row and 16-pixel tiles, index 19 gives x 48 and y 32.
		// tilesPerRow is set in drawViewport, which must run first.
		return (tiles[i][j] & 0xfff) % tilesPerRow * tileWidth;
	}


	/**
	 * <p>Calculates the vertical tile coordinate of the specified 
	 * tile cell.</p>
	 *
	 * @param  i  the row coordinate.
	 * @param  j  the column coordinate.
	 *
	* @return  the vertical tile coordinate.
	 */
	private int tileY(int i, int j)
	{
		return (tiles[i][j] & 0xfff) / tilesPerRow * tileHeight;
	}


	/**
	 * <p>Draws the specified portion of a given image. The size of the
	 * region is limited to the size of the target.</p>
	 *
	 * @param graphics    the target used for drawing.
	 * @param img       the <code>Image</code> to be drawn or copied.
	 * @param xSrc      the left edge co-ordinate of the source region.
	 * @param ySrc      the top edge co-ordinate of the source region.
	 * @param width     the width of the source region.
	 * @param height    the height of the source region.
	 * @param xDest     the left edge co-ordinate of the target region.
	 * @param yDest     the top edge co-ordinate of the target region.
	 */
	private static void drawClipped(Graphics2 graphics, Image img, int xSrc, int ySrc, int width, 
									int height, int xDest, int yDest)
	{
		// Empty regions draw nothing. Larger ones are cut to the target's size.
		if (width <= 0 || height <= 0)
		{
			return;
		}

		if (width > graphics.getWidth())
		{
			width = graphics.getWidth();
		}
		if (height > graphics.getHeight())
		{
			height = graphics.getHeight();
		}

		graphics.drawRegion(img, xSrc, ySrc, width, height, 0, xDest, yDest,0);
	}


	/**
	 * <p>Draws a column of map tiles.</p>
	 *
	 * @param col       the column to draw.
	 * @param startRow  the first row.
	 * @param count     the number of rows to draw.
	 * @param offX      the horizontal offset.
	 * @param offY      the vertical offset.
	 */
	private void drawColumns(int col, int startRow, int count, int offX, int offY)
	{
		for (int i = 0; i < count; i++)
		{
			// The first count tiles follow the offset, wrapped at the buffer height. The rest
			// restart from the buffer top.
			drawTile(startRow + i, col, offX, (i * tileHeight + offY) % map.pixelHeight());
		}

		for (int i = count; i < map.rows(); i++)
		{
			drawTile(startRow + i, col, offX, (i - count) * tileHeight);
		}
	}


	/**
	 * <p>Draws a row of map tiles.</p>
	 *
	 * @param start     the first column.
	 * @param fixed     the row to draw.
	 * @param count     the number of columns to draw.
	 * @param offX      the horizontal offset.
	 * @param offY      the vertical offset.
	 */
	private void drawRows(int start, int fixed, int count, int offX, int offY)
	{
		for (int i = 0; i < count; i++)
		{
			drawTile(fixed, start + i, (i * tileWidth + offX) % map.pixelWidth(), offY);
		}

		for (int i = count; i < map.columns(); i++)
		{
			drawTile(fixed, start + i, (i - count) * tileWidth, offY);
		}
	}


	/**
	 * <p>Draws a single map tile with the specified tile coordinates
	 * and pixel coordinates. The tile coordinates are wrapped if the
	 * map wraps.</p>
	 * 
	 *
	 * @param tx   the tile column.
	 * @param ty   the tile row.
	 * @param px   the horizontal pixel coordinate.
	 * @param py   the vertical pixel coordinate.
	 */
	private void drawTile(int tx, int ty, int px, int py)
	{
		if (map.isWrapping())
		{
			// Java's % keeps the sign, so negative coordinates stay negative and are rejected
			// below.
			tx %= mapCols;
			ty %= mapRows;
		}

		if (tx < 0 || tx >= mapCols || ty < 0 || ty >= mapRows)
		{
			return;
		}

		if (tiles[tx][ty] < 0)
		{
			return;
		}

		int x = tileX(tx, ty);
		int y = tileY(tx, ty);
		int transform = (tiles[tx][ty] >> 12) & 0xf;

		// Flipped tiles are drawn from the opposite edge.
		if ((transform & 1) != 0)
			py += this.tileHeight;
		if ((transform & 2) != 0)
			px += this.tileWidth;

		int anchor=CanvasWrapper.getAnchor(transform);
		
		this.map.getRenderer().drawRegion(this.tileImage, x, y, this.tileWidth, this.tileHeight, transform, px, py, anchor);
	}
	
	
	

	private int firstColumn() { return (this.scrollX / this.tileWidth); }

	private int firstRow() { return (this.scrollY / this.tileHeight); }


	private int offsetX() 
	{
		int mod = this.scrollX % this.map.pixelWidth();
		// Example: scrollX -10 with a 320-pixel buffer gives 310.
		return (mod < 0) ? mod + this.map.pixelWidth() : mod;
	}


	private int offsetY() 
	{
		int mod = this.scrollY % this.map.pixelHeight();
		return (mod < 0) ? mod + this.map.pixelHeight() : mod;
	}


	private int visibleColumns() 
	{
		// Counts tiles from the scroll position down to the buffer's bottom, at most the map's
		// rows. Example: a buffer 256 high, scrollY 96 and 16-pixel tiles give 10.
		int result = (this.map.pixelHeight() - this.scrollY % 
							   this.map.pixelHeight()) / this.tileHeight;

		return (result > this.map.rows()) ? this.map.rows() : result;
	}


	private int visibleRows() 
	{
		int result = (this.map.pixelWidth() - this.scrollX % 
							   this.map.pixelWidth()) / this.tileWidth;
		
		return (result > this.map.columns()) ? this.map.columns() : result;
	}
	
	
	final void drawViewport(int x, int y) 
	{	try{
		tilesPerRow=this.tileImage.getWidth()/this.tileWidth;
		viewX=x;
		viewY=y;
		
		if (this.looping)
		{
			// Starts one tile before the tile holding x - 1, so x 100 with 16-pixel tiles gives
			// 80.
			scrollX = ((x - 1) / this.tileWidth - 1) * this.tileWidth;
			this.scrollY = ((y - 1) / this.tileHeight - 1) * this.tileHeight;
	
			this.scrollX = this.scrollX < 0 ? 0 : this.scrollX;
			this.scrollY = this.scrollY < 0 ? 0 : this.scrollY;
		
			// Tiles before both wrap edges.
			int count = this.visibleColumns();
			int start = this.firstColumn();
		
			int fixed = this.firstRow();
		
			// The four passes fill the buffer quarters split at the wrap edges.
			for (int i = 0; i < count; i++)
			{
				for (int j = 0; j < this.visibleRows(); j++)
				{
					int px = j * this.tileWidth + offsetX();
					int py = i * this.tileHeight + offsetY();
					this.drawTile(fixed + i, start + j, px, py);
	
				}			
			}
		
			// Columns past the horizontal wrap edge.
			start = this.firstRow();
			fixed = this.firstColumn();
			int offY = this.offsetY();
			int index=this.visibleColumns();
		
		
			int h=map.columns()-this.visibleRows();
		
			for (int i = 0; i < index; i++)
			{
				for (int j=0;j<h;j++)
				{
					int px = (j) * this.tileWidth ;
					int py = i * this.tileHeight + offY;
					this.drawTile(start + i, fixed+this.visibleRows() + j, px, py);
		
				}
			}
			// Rows past the vertical wrap edge.
			fixed=this.firstRow();
			start=this.visibleColumns();
			int offX=this.offsetX();
		
			int sw=map.rows()-this.visibleColumns();
			int rn=this.visibleRows();
		
		
			for (int i = 0; i < sw; i++)
			{
				for (int j=0;j<rn;j++)
				{
		        
					int px = j * this.tileWidth + offX;
					int py = i * this.tileHeight ;
					
					this.drawTile(fixed + start + i, this.firstColumn() + j, px, py);
					
				}
		
			}
			// Tiles past both wrap edges.
			int x1;
			int y1;
			start=this.firstColumn();	
			fixed=this.firstRow();
			x1=map.rows()-this.visibleColumns();
			y1=map.columns()-this.visibleRows();
		
			for (int i=0;i<x1;i++)
			{
				for (int j=0;j<y1;j++)
				{
					int px=j*this.tileWidth;
					int py=i*this.tileHeight;
				    this.drawTile(fixed+this.visibleColumns()+i,start+this.visibleRows()+j,px,py);
				}
			}
			
		
		}}
	 catch(Exception e)
	 {
		 // Any failure is only printed, leaving the buffer partly drawn.
		 e.printStackTrace();
	 } 
	}
	
	
	final void drawLayer(Graphics2 g) 
	{	
		if (this.looping){
		
		// Wrap the view position into the buffer size.
		int xOffset = this.viewX % this.map.pixelWidth();
		// Java's % can be negative, hence the correction.
		xOffset = (xOffset < 0) ? xOffset + this.map.pixelWidth() : xOffset;
		
		int yOffset = this.viewY % this.map.pixelHeight();
		yOffset = (yOffset < 0) ? yOffset + this.map.pixelHeight() : yOffset;

		// The buffer is blitted in up to four pieces around its wrap point. Example: in a buffer
		// 352 wide, xOffset 300 gives a 52-pixel first piece, and the rest is taken from source x
		// 0 and placed at 52.
		int width = this.map.pixelWidth() - xOffset;
		int height = this.map.pixelHeight()-yOffset;

		// Draw first segment.
		drawClipped(g, this.map.getImage(), xOffset, yOffset, width, height,
				0, 0);
		
		//Draw second segment.
		drawClipped(g, this.map.getImage(), 0, yOffset, g.getWidth() - width, height,
				width, 0);

		//Draw third segment.
		drawClipped(g, this.map.getImage(), xOffset, 0, width, g.getHeight() - height,
				0, height);

		//Draw fourth segment.
		drawClipped(g, this.map.getImage(), 0, 0, g.getWidth() -width, g.getHeight() - height,
			   width, height);
		
	} 
	else 
	{
	
	
	// For nonnegative view positions this lies in (-tileWidth, 0], so the first tile starts partly
	// off screen.
	int xOffset = -this.viewX % tileWidth;
	int yOffset = -this.viewY % tileHeight;
	
	int startRow = this.viewY / tileHeight;
	int startCol = this.viewX / tileWidth;


	// Number of tiles needed across the width.
	int rows;

	// Rounds up so a partial tile at the far edge is drawn: 320 + 5 pixels with 16-pixel tiles
	// needs 21.
	if ((g.getWidth() - xOffset) % tileWidth != 0)
	{
		rows = (g.getWidth() - xOffset) / tileWidth + 1;
	}
	else
	{
		rows = (g.getWidth() - xOffset) / tileWidth;
	}

	// Number of tiles needed down the height.
	int columns;

	if ((g.getHeight() - yOffset) % tileHeight != 0)
	{
		columns = (g.getHeight() - yOffset) / tileHeight + 1;
	}
	else
	{
		columns = (g.getHeight() - yOffset) / tileHeight;
	}

	// i starts from the vertical view position and j from the horizontal one. tiles[i][j] is drawn
	// at (xOffset, yOffset).
	for (int i = startRow; i < columns + startRow; i++)
	{
		// Each row restarts at the left edge.
		xOffset = -this.viewX % tileWidth;

		for (int j = startCol; j < rows + startCol; j++)
		{
			int tx = i;
			int ty=j;

			if (this.map.isWrapping())
			{
				tx %= this.mapCols;
				ty %= this.mapRows;
			}

			if (tx < 0 || tx >= this.mapCols || ty < 0 || ty >= this.mapRows)
			{
				xOffset += this.tileWidth;
				continue;
			}
			else
			{
				// Negative entries mark empty cells.
				if (this.tiles[tx][ty] < 0)
				{
					xOffset += this.tileWidth;
					continue;
				}

				int px = this.tileX(tx, ty);
				int py = this.tileY(tx, ty);
				int transform = ((this.tiles[tx][ty] >> 12) & 0xf);
				
				int anchor=CanvasWrapper.getAnchor(transform);
				// Flipped tiles are anchored at the opposite edge, hence the extra tile width or
				// height.
				g.drawRegion(this.tileImage, px, py, this.tileWidth, this.tileHeight, transform, (transform & 2) == 0 ? xOffset : xOffset + this.tileWidth, (transform & 1) == 0 ? yOffset : yOffset + this.tileHeight,anchor);
				}

			xOffset += this.tileWidth;
		}

		yOffset += this.tileHeight;	
		
	}
	}
	}
	
	
	
	// Updates the contents of the scroll buffer. This call is 
	// optimized for smooth scrolling, avoiding to redraw existing
	// tile images for as much as possible.
	final void updateScroll(int targetLastCol, int targetLastRow)
	{
		// One call moves the buffer by at most one tile per axis. Larger jumps catch up over later
		// calls.
		this.viewX = targetLastCol;
		this.viewY = targetLastRow;

		if (this.looping)
		{
			// Horizontal shift to the right.
			if (targetLastCol > this.scrollX + (this.tileWidth * this.map.getMarginTiles()))
			{
				// Shifting right waits until the target is getMarginTiles() tiles past scrollX.
				// Right and down shifts draw before moving scrollX or scrollY, left and up shifts
				// after it.
				this.drawColumns((this.scrollX + this.map.pixelWidth()) / 
									   this.tileWidth, this.firstRow(), this.visibleColumns(), this.offsetX(), this.offsetY());
				this.scrollX += this.tileWidth;
			}

			// Horizontal shift to the left.
			if (targetLastCol < this.scrollX)
			{
				this.scrollX -= this.tileWidth;
				this.drawColumns(this.firstColumn(), this.firstRow(), 
								 this.visibleColumns(), this.offsetX(), this.offsetY());
			}

			// Vertical shift down.
			if (targetLastRow > this.scrollY + (this.tileHeight * this.map.getMarginTiles()))
			{
				this.drawRows(this.firstColumn(), (this.scrollY + this.map.pixelHeight()) 
								  / this.tileHeight, this.visibleRows(), 
								  this.offsetX(), this.offsetY());
				this.scrollY += this.tileHeight;
			}

			// Vertical shift up.
			if (targetLastRow < this.scrollY)
			{
				this.scrollY -= this.tileHeight;
				this.drawRows(this.firstColumn(), this.firstRow(), 
							  this.visibleRows(), this.offsetX(), this.offsetY());
			}


		} 

	}

}
