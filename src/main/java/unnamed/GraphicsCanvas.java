/*
 * Draws bitmaps and primitives on the painter's MIDP Graphics, fetching images from ResourceCache
 * by index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GraphicsCanvas extends BasePainter {

    public void drawBitmap(int imageIndex, int x, int y, int anchor) {
        graphics.drawImage(ResourceCache.getImage(imageIndex), x, y, anchor);
    }

    public void drawBitmapClipped(int imageIndex, int x, int y, int dx, int dy, int width, int height) {
        // clipRect narrows the clip and the image is shifted so that source point (dx, dy) lands
        // on (x, y); the clip is then reset from the painter's clip rect.
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(ResourceCache.getImage(imageIndex), x - dx, y - dy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
}
