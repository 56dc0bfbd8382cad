package unnamed;

/**
 * Tile indices are signed bytes, so only values -128 to 127 fit.
 */
final class TileMapData 
{
	/** Number of columns in the map */
	short width;

	/** Number of rows in the map */
	short height;

	/** Width of a map tile in pixel */
	short tileWidth;

	/** Height of a map tile in pixel */
	short tileHeight;

	/** 2D array of tile indices */
	byte[][] tileIndices;
}
