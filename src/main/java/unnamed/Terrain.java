package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The tile map of a stage: it is drawn through a TileLayer and answers the
 * collision code of every cell for the physics of the game objects.
 * <p>
 * Map resource (UTF-8 text; a line starting with '#' is a comment, blank
 * lines are skipped):
 * <pre>
 * tile 16 16          tile width and height in pixels
 * size 15 60          rows and columns of the map
 * image T_Tiles.png   tileset; tile i is at column i % n, row i / n of the sheet
 * map                 then one line per row: the tile index (0..127) of every
 *                     column, separated by blanks; '.' (or -1) is a cell with no tile
 * </pre>
 * The collision table passed to the constructor gives the code of each tile
 * index: the low 6 bits are 0 air, 1 platform, 2 slope, 5 solid; for a slope,
 * 0xC0 set means "\" (high at the left) and clear means "/".
 * <p>
 * game.loadMap(name, looping, margin, wrapping, collision) passes its
 * arguments in this order. The stages use looping = false (tiles drawn
 * straight to the screen); with true the layer draws through a scroll buffer,
 * where cells with no tile are not cleared, so such a map needs a tile in
 * every cell.
 */
public final class Terrain {

	/** The cells as read from the resource */
	private TileMapData data;

	/** The layer that draws the cells */
	private TileLayer layer;

	/** Collision code by tile index, or null */
	private byte[] collision;

	/** Whether tile coordinates wrap around the map */
	private boolean wrapping;

	/** Extra tiles held by the scroll buffer beyond the view */
	private int margin;

	/** Scroll buffer of a looping layer, created on first use */
	private Image buffer;

	private CanvasWrapper renderer;

	/** Top-left of the view in pixels */
	private int viewX;

	private int viewY;

	/**
	 * Loads the map resource.
	 *
	 * @param name      the map resource name
	 * @param looping   whether the layer draws through a scroll buffer
	 * @param margin    tiles the scroll buffer holds beyond the view
	 * @param wrapping  whether the map repeats in both directions
	 * @param collision collision code by tile index, may be null
	 */
	public Terrain(String name, boolean looping, int margin, boolean wrapping, byte[] collision) {
		this.collision = collision;
		this.wrapping = wrapping;
		this.margin = margin < 1 ? 1 : margin;
		this.data = new TileMapData();
		String image = read(name, this.data);
		this.layer = new TileLayer();
		this.layer.map = this;
		this.layer.looping = looping;
		this.layer.tileWidth = this.data.tileWidth;
		this.layer.tileHeight = this.data.tileHeight;
		// TileLayer indexes tiles[row][column] and names the row count mapCols.
		this.layer.mapCols = this.data.height;
		this.layer.mapRows = this.data.width;
		this.layer.tiles = new short[this.data.height][this.data.width];
		for (int r = 0; r < this.data.height; r++) {
			for (int c = 0; c < this.data.width; c++) {
				this.layer.tiles[r][c] = this.data.tileIndices[r][c];
			}
		}
		this.layer.tileImage = image == null ? null : ImageLoader.loadImage(image);
	}

	/** Parses the map resource into d and returns the tileset name. */
	private static String read(String name, TileMapData d) {
		String[] lines = Animation.readLines(name);
		if (lines == null) {
			throw new IllegalArgumentException("map not found: " + name);
		}
		String image = null;
		int row = -1;
		for (int i = 0; i < lines.length; i++) {
			String[] words = Animation.tokens(lines[i]);
			String key = words[0];
			if (row >= 0) {
				// A row of the map.
				for (int c = 0; c < d.width && c < words.length; c++) {
					d.tileIndices[row][c] = words[c].equals(".") ? -1 : (byte) Integer.parseInt(words[c]);
				}
				if (++row == d.height) {
					break;
				}
			} else if (key.equals("tile")) {
				d.tileWidth = Short.parseShort(words[1]);
				d.tileHeight = Short.parseShort(words[2]);
			} else if (key.equals("size")) {
				d.height = Short.parseShort(words[1]);
				d.width = Short.parseShort(words[2]);
				d.tileIndices = new byte[d.height][d.width];
			} else if (key.equals("image")) {
				image = words[1];
			} else if (key.equals("map")) {
				row = 0;
			}
		}
		return image;
	}

	/**
	 * The collision code of a cell: the collision table entry of its tile
	 * index; 5 (solid) left and right of the map, so that nothing leaves it
	 * sideways; 0 (air) above and below it, for an empty cell or without a
	 * table.
	 */
	public final int getTile(int row, int col) {
		if (this.wrapping) {
			row = (row % this.data.height + this.data.height) % this.data.height;
			col = (col % this.data.width + this.data.width) % this.data.width;
		}
		if (this.collision == null) {
			return 0;
		}
		if (col < 0 || col >= this.data.width) {
			return 5;
		}
		if (row < 0 || row >= this.data.height) {
			return 0;
		}
		int index = this.data.tileIndices[row][col];
		if (index < 0 || index >= this.collision.length) {
			return 0;
		}
		return this.collision[index] & 0xFF;
	}

	public final int getTileWidth() {
		return this.data.tileWidth;
	}

	public final int getTileHeight() {
		return this.data.tileHeight;
	}

	/** Width of the map in pixels. */
	public final int getWidth() {
		return this.data.width * this.data.tileWidth;
	}

	/** Height of the map in pixels. */
	public final int getHeight() {
		return this.data.height * this.data.tileHeight;
	}

	/** Sets the view's top-left (pixels) and redraws it fully. */
	public final void focus(int x, int y) {
		this.viewX = x;
		this.viewY = y;
		if (this.layer.tileImage != null) {
			this.layer.drawViewport(x, y);
		}
	}

	/** Scrolls the view to (x, y) in pixels. */
	public final void scrollTo(int x, int y) {
		this.viewX = x;
		this.viewY = y;
		if (this.layer.tileImage != null) {
			this.layer.updateScroll(x, y);
		}
	}

	/** Moves the view by (dx, dy) pixels. */
	public final void shift(int dx, int dy) {
		scrollTo(this.viewX + dx, this.viewY + dy);
	}

	/** Draws the view; nothing without a tileset. */
	public final void draw(Graphics2 g) {
		if (this.layer.tileImage != null) {
			this.layer.drawLayer(g);
		}
	}

	public final boolean isWrapping() {
		return this.wrapping;
	}

	public final int getMarginTiles() {
		return this.margin;
	}

	/** Width of the scroll buffer: the screen plus the margin, in whole tiles. */
	public final int pixelWidth() {
		return ((320 + this.data.tileWidth - 1) / this.data.tileWidth + this.margin + 1) * this.data.tileWidth;
	}

	public final int pixelHeight() {
		return ((240 + this.data.tileHeight - 1) / this.data.tileHeight + this.margin + 1) * this.data.tileHeight;
	}

	/** Columns of the scroll buffer. */
	public final int columns() {
		return pixelWidth() / this.data.tileWidth;
	}

	/** Rows of the scroll buffer. */
	public final int rows() {
		return pixelHeight() / this.data.tileHeight;
	}

	/** The scroll buffer. */
	public final Image getImage() {
		if (this.buffer == null) {
			this.buffer = Image.createImage(pixelWidth(), pixelHeight());
		}
		return this.buffer;
	}

	/** Draws into the scroll buffer. */
	public final Graphics2 getRenderer() {
		if (this.renderer == null) {
			this.renderer = new CanvasWrapper(pixelWidth(), pixelHeight());
			this.renderer.setGraphics(getImage().getGraphics());
		}
		return this.renderer;
	}
}
