package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Canvas2 {
    
    void paint(Graphics g);

    public Graphics getGraphics();

    public void beginFrame();

    boolean isRectVisible(int x, int y, int width, int height);

    public void endFrame();

    public void drawSprite(int spriteId, int x, int y);

    public void drawFrame(int bufferId, int frame, int x, int y);

    public void drawBitmap(int imageIndex, int x, int y, int anchor);

    public void drawBitmapClipped(int imageIndex, int x, int y, int dx, int dy, int width, int height);

    public void drawTile(int tileset, int x, int y, int width, int height);

    public int setColor(int color);

    public int getColor();

    public void setFontIndex(int font);

    public int getFontIndex();

    public void drawLine(int x1, int y1, int x2, int y2);

    public void drawRect(int x, int y, int width, int height);

    public void fillRect(int x, int y, int width, int height);

    public void setClip(int x, int y, int width, int height);

    public void pushClip();

    public void popClip();

    public void moveTo(int x, int y);

    public void translate(int dx, int dy);

    public Vec2 getCursor();

    public void fillBox(int x, int y, int width, int height);

    public void drawSpriteRun(int tableIndex, short[] data, int offset, int x, int y);
}
