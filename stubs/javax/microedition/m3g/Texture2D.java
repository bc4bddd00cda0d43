// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    private final Image2D image;
    private int levelFilter = 208;
    private int imageFilter = 210;
    private int blending = 227;
    private int wrapS = 241;
    private int wrapT = 241;

    public Texture2D(Image2D image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
            throw new IllegalArgumentException();
        }
        this.image = image;
    }

    // level filter: 208 base level, 209 linear, 210 nearest; image filter: 209 linear, 210 nearest
    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < 208 || levelFilter > 210 || imageFilter < 209 || imageFilter > 210) {
            throw new IllegalArgumentException();
        }
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    // 224 add, 225 blend, 226 decal, 227 modulate, 228 replace
    public void setBlending(int func) {
        if (func < 224 || func > 228) {
            throw new IllegalArgumentException();
        }
        this.blending = func;
    }

    // 240 clamp, 241 repeat
    public void setWrapping(int wrapS, int wrapT) {
        if (wrapS < 240 || wrapS > 241 || wrapT < 240 || wrapT > 241) {
            throw new IllegalArgumentException();
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
