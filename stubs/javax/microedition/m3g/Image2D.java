// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    private final int format;
    private final Image image;

    // format: 96 alpha, 97 luminance, 98 luminance alpha, 99 RGB, 100 RGBA
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < 96 || format > 100 || !(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
