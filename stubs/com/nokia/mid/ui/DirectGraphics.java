package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), whose jar is not available:
 * only the member CanvasWrapper calls. See DirectUtils for the implementation.
 */
public interface DirectGraphics {

	/**
	 * Draws the whole image with a Nokia manipulation: FLIP_HORIZONTAL 8192,
	 * FLIP_VERTICAL 16384, ROTATE_90/180/270 (counter-clockwise), or a sum.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
