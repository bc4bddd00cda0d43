/*
 * Declares the drawing surface renderers draw through: a stack of clip regions, a stack of
 * origins, the current color and font index, and calls that draw sprites, frames, bitmaps, tiles,
 * lines, rectangles and text by resource id. FontRenderer brackets its glyph drawing with pushClip
 * and popClip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Canvas2 {
    
    void paint(Graphics g);

    public Graphics getGraphics();

    public void pushClip();

    /**
     * FontRenderer treats a false result as nothing left to draw and skips that piece.
     */
    boolean clipToRect(int x, int y, int width, int height);

    public void popClip();

    public void drawSprite(int spriteId, int x, int y);

    public void drawFrame(int spriteId, int x, int y, int frameId);

    public void drawBitmap(int imageIndex, int x, int y, int anchor);

    public void drawBitmapClipped(int imageIndex, int x, int y, int dx, int dy, int width, int height);

    public void drawTile(int spriteId, int x, int y, int frameId, int anchor);

    public int setColor(int color);

    public int getColor();

    public void setFontIndex(int font);

    public int getFontIndex();

    public void drawLine(int x1, int y1, int x2, int y2);

    public void drawRect(int x, int y, int width, int height);

    public void fillRect(int x, int y, int width, int height);

    public void setClip(int x, int y, int width, int height);

    public void pushOrigin();

    public void popOrigin();

    public void moveTo(int x, int y);

    public void translate(int dx, int dy);

    public Vec2 getOrigin();

    public void drawText(int textId, int x, int y, int anchor);

    public void drawTextLines(int textId, short[] lineRuns, int x, int y, int anchor);
}
