/*
 * Draws cached bitmaps onto the inherited graphics target, choosing the path by the type
 * ResourceCache reports for the id. Type 4 resources are int pixel arrays drawn through
 * IntMap.drawRgbClipped, so any anchor is turned into a top-left corner by hand. Other types go to
 * Graphics as images, which handle anchors themselves.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;
import unnamed.GraphicsCanvas;
import unnamed.IntMap;
import unnamed.ResourceCache;

public class MIDP20Graphics extends GraphicsCanvas {
    public final void fillRect(int x, int y, int width, int height) {
        super.fillRect(x, y, width, height);
    }

    public final void drawBitmap(int id, int dstX, int dstY, int anchor) {
        int drawX = dstX;
        int drawY = dstY;

        int type = ResourceCache.getType(id);
        if (type == 4) {
            int width = ResourceCache.getWidth(id);
            int height = ResourceCache.getHeight(id);
            // For example, a 40x20 type-4 bitmap anchored HCENTER|VCENTER at (100, 50) starts
            // drawing at (80, 40).
            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = dstX - (width >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                drawX = dstX - width;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                drawY = dstY - (height >> 1);
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                drawY = dstY - height;
            }
            IntMap.drawRgbClipped(graphics, ResourceCache.getInts(id), drawX, drawY, 0, 0, width, height, width, true);
        } else {
            graphics.drawImage(ResourceCache.getImage(id), drawX, drawY, anchor);
        }
    }

    public final void drawBitmapClipped(int id, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight) {
        int type = ResourceCache.getType(id);
        if (type == 4) {
            // The bitmap's full width is the row stride, so the source rectangle is picked out of
            // the whole row-major array.
            int rowStride = ResourceCache.getWidth(id);
            IntMap.drawRgbClipped(graphics, ResourceCache.getInts(id), dstX, dstY, srcX, srcY, srcWidth, srcHeight, rowStride, true);
        } else if (type == 1) {
            graphics.drawRegion(ResourceCache.getImage(id), srcX, srcY, srcWidth, srcHeight, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
