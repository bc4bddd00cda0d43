// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;
    private Image2D image;
    private int imageModeX = 32;
    private int imageModeY = 32;
    private final int[] crop = new int[4];

    public void setColor(int argb) {
        this.color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        this.colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        this.depthClear = enable;
    }

    /**
     * Stores any image; JSR-184 takes only RGB or RGBA and resets the crop to the image size.
     */
    public void setImage(Image2D image) {
        this.image = image;
    }

    // 32 border, 33 repeat
    public void setImageMode(int modeX, int modeY) {
        if (modeX < 32 || modeX > 33 || modeY < 32 || modeY > 33) {
            throw new IllegalArgumentException();
        }
        this.imageModeX = modeX;
        this.imageModeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }
}
