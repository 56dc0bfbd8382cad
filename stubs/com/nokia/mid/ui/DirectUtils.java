package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), whose jar is not available:
 * only the member CanvasWrapper calls. The manipulation is done with MIDP 2.0
 * Graphics.drawRegion and the matching Sprite transform.
 */
public final class DirectUtils {

	private DirectUtils() {
	}

	/** Returns a DirectGraphics that draws through the given Graphics. */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int t = toTransform(manipulation);
				int w = t < 4 ? img.getWidth() : img.getHeight();
				int h = t < 4 ? img.getHeight() : img.getWidth();
				// The anchor is applied here: MicroEmulator places RIGHT and BOTTOM one pixel off.
				if ((anchor & Graphics.RIGHT) != 0) {
					x -= w;
				} else if ((anchor & Graphics.HCENTER) != 0) {
					x -= w >> 1;
				}
				if ((anchor & Graphics.BOTTOM) != 0) {
					y -= h;
				} else if ((anchor & Graphics.VCENTER) != 0) {
					y -= h >> 1;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}

	/** Sprite TRANS_* value of a manipulation (CanvasWrapper's table, inverted). */
	private static int toTransform(int manipulation) {
		switch (manipulation) {
		case 16384: // FLIP_VERTICAL
			return 1;
		case 8192: // FLIP_HORIZONTAL
			return 2;
		case 180: // ROTATE_180
			return 3;
		case 16474: // FLIP_VERTICAL | ROTATE_90
			return 4;
		case 270: // ROTATE_270
			return 5;
		case 90: // ROTATE_90
			return 6;
		case 8282: // FLIP_HORIZONTAL | ROTATE_90
			return 7;
		default:
			return 0;
		}
	}
}
