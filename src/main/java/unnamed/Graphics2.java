package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The drawing surface every render method receives. CanvasWrapper implements it
 * over an LCDUI Graphics (the screen, or an off-screen buffer).
 */
public interface Graphics2 {

	int getWidth();

	int getHeight();

	void setColor(int rgb);

	void fillRect(int x, int y, int w, int h);

	void drawRect(int x, int y, int w, int h);

	void drawLine(int x1, int y1, int x2, int y2);

	void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH);

	void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH);

	void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

	/** Fills with a translucent colour; alpha is 0..100 (percent). */
	void fillRectAlpha(int x, int y, int w, int h, int rgb, int alpha);

	/** Plain LCDUI text in the current font. */
	void drawString(String s, int x, int y, int anchor);

	void setClip(int x, int y, int w, int h);

	/** Sets the clip back to the full surface. */
	void resetClip();

	void drawImage(Image img, int x, int y, int anchor);

	/**
	 * MIDP Graphics.drawRegion argument order; transform is a Sprite TRANS_*
	 * value 0..7. The clip is reset afterwards.
	 */
	void drawRegion(Image img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor);
}
