/*
 * Draws onto an LCDUI Graphics that the caller supplies through setGraphics, and passes most
 * primitives straight through to it. drawRegion draws a cropped, transformed part of an image: it
 * clips to the destination box and draws the whole image offset so that the wanted region falls
 * inside the box. Any non-zero transform goes through Nokia's DirectGraphics. getAnchor gives the
 * anchor that each transform's clip offsets assume. After every drawRegion and every resetClip,
 * the clip covers the full width by height given to the constructor.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an LCDUI Graphics context behind the Graphics2 interface; transformed images are drawn through Nokia's DirectGraphics.
 */
public final class CanvasWrapper implements Graphics2 {
    /**
     * Canvas size, fixed at construction; resetClip clips to 0,0,width,height and the getters
     * report it.
     */
    private int width;
    private int height;
    /**
     * Target of every drawing call; it stays null until setGraphics is called, so drawing before
     * then throws NullPointerException.
     */
    private Graphics	graphics;
    public CanvasWrapper(final int w, final int h) {
        width = w;
        height = h;
    }
    public final void setGraphics(final Graphics g) {
        graphics = g;
    }
    /**
     * The clip box sits at x,y shifted by clipX and clipY and is sized to the region, with width
     * and height swapped to srcH by srcW for transforms 4 to 7; the image is then drawn shifted by
     * drawX and drawY. Negative clip offsets match the BOTTOM or RIGHT anchors that getAnchor
     * returns for the same transform. Example, transform 0 with srcX 16, srcY 8, a 16 by 16 region
     * at 100,50 and a TOP|LEFT anchor: clip 100,50,16,16, image drawn at 84,42, so source pixel
     * 16,8 lands at 100,50.
     */
    public final void drawRegion(final Image img, final int srcX, final int srcY, final int srcW, final int srcH, final int transform, final int x, final int y, final int anchor) {
        int clipX = 0;
        int clipY = 0;
        int drawX = 0;
        int drawY = 0;
        int clipW = 0;
        int clipH = 0;
        // A transform outside 0 to 7 leaves clipW and clipH at 0, so nothing becomes visible.
        switch (transform) {
            case 0:
                drawX = -srcX;
                drawY = -srcY;
                clipW = srcW;
                clipH = srcH;
                break;
            case 1:
                drawX = -srcX;
                drawY = srcY;
                clipW = srcW;
                clipH = srcH;
                clipY = -srcH;
                break;
            case 2:
                drawX = srcX;
                drawY = -srcY;
                clipW = srcW;
                clipH = srcH;
                clipX = -srcW;
                break;
            case 3:
                drawX = srcX;
                drawY = srcY;
                clipW = srcW;
                clipH = srcH;
                clipX = -srcW;
                clipY = -srcH;
                break;
            case 4:
                drawX = -srcY;
                drawY = -srcX;
                clipW = srcH;
                clipH = srcW;
                break;
            case 5:
                drawX = srcY;
                drawY = -srcX;
                clipW = srcH;
                clipH = srcW;
                clipX = -srcH;
                break;
            case 6:
                drawX = -srcY;
                drawY = srcX;
                clipW = srcH;
                clipH = srcW;
                clipY = -srcW;
                break;
            case 7:
                drawX = srcY;
                drawY = srcX;
                clipW = srcH;
                clipH = srcW;
                clipX = -srcH;
                clipY = -srcW;
                break;
        }
        graphics.setClip(x + clipX, y + clipY, clipW, clipH);
        if (transform == 0) {
            graphics.drawImage(img, x + drawX, y + drawY, anchor);
        }
        else {
            // Picks the manipulation value handed to DirectGraphics for this transform; codes
            // above 7 fall to the default of 0.
            int angle;
    		switch (transform) {
    		    case 0:
    		        angle = 0;
    		        break;
    		    case 1:
    		        angle = 16384;
    		        break;
    		    case 2:
    		        angle = 8192;
    		        break;
    		    case 3:
    		        angle = 180;
    		        break;
    		    case 4:
    		        angle = 16474; // FLIP_VERTICAL | ROTATE_90
    		        break;
    		    case 5:
    		        angle = 270;
    		        break;
    		    case 6:
    		        angle = 90;
    		        break;
    		    case 7:
    		        angle = 8282; // FLIP_HORIZONTAL | ROTATE_90
			        break;
			    default:
			        angle = 0;
    		}
            // Uses the same offset position as the untransformed path, with the manipulation value
            // chosen above so that DirectGraphics flips or rotates the image.
            DirectUtils.getDirectGraphics(graphics).drawImage(img, x + drawX, y + drawY, anchor, angle);
        }
        // Leaves the clip covering the full canvas rather than restoring whatever clip the caller
        // had set before the call.
        resetClip();
    }
    public final int getWidth() {
        return width;
    }
    public final int getHeight() {
        return height;
    }
    public final void setColor(final int color) {
        graphics.setColor(color);
    }
    public final void setFont(final Font f) {
        graphics.setFont(f);
    }
    /**
     * Centre anchors become TOP or LEFT by subtracting half the image size. Example: a 40 by 30
     * image at 100,100 with HCENTER|VCENTER is drawn at 80,85 with TOP|LEFT.
     */
    public final void drawImage(final Image img, final int x, final int y, int anchor) {
        int drawAnchor;
        int drawY;
        int drawX;
        drawX = x;
        drawY = y;
        drawAnchor = anchor;
        if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= (img.getHeight() >> 1);
            drawAnchor = drawAnchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= (img.getWidth() >> 1);
            drawAnchor = drawAnchor & ~Graphics.HCENTER | Graphics.LEFT;
        }
        graphics.drawImage(img, drawX, drawY, drawAnchor);
    }
    public final void drawRect(final int x, final int y, final int width, final int height) {
        graphics.drawRect(x, y, width, height);
    }
    public final void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    public final void fillRect(final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }
    public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    public final void drawString(final String str, final int x, final int y, final int anchor) {
        graphics.drawString(str, x, y, anchor);
    }
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    public final void setClip(final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }
    /**
     * alpha is a percentage, capped at 100 and scaled to 0..255, so 50 puts 127 in the top byte of
     * every pixel. A new width by height ARGB image is built on each call, and createRGBImage
     * rejects a zero or negative width or height.
     */
    public final void fillRectAlpha(final int x, final int y, final int width, final int height, final int color, int alpha) {
        if (alpha > 100) {
            alpha = 100;
        }
        final int[] rgbData = new int[width * height];
        for (int i = 0, l = rgbData.length; i < l; i++) {
            rgbData[i] = (alpha * 255 / 100 << 24) | (color & 0xFFFFFF);
        }
        graphics.drawImage(Image.createRGBImage(rgbData, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
    public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }
    public final void resetClip() {
        graphics.setClip(0, 0, width, height);
    }
    /**
     * Gives the anchor paired with each transform: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 24 TOP|RIGHT
     * and 40 BOTTOM|RIGHT. These match the negative clip offsets that drawRegion uses. Any other
     * code gets TOP|LEFT.
     */
    public static int getAnchor(final int transform) {
        switch (transform) {
            case 0:
            case 4:
            	return 20;
            case 1:
            case 6:
            	return 36;
            case 2:
            case 5:
            	return 24;
            case 3:
            case 7:
            	return 40;
            default:
            	return 20;
        }
    }
}
