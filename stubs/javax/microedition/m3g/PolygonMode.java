// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    private int culling = 160;
    private int shading = 165;
    private boolean perspectiveCorrection;

    // 160 back, 161 front, 162 none
    public void setCulling(int mode) {
        if (mode < 160 || mode > 162) {
            throw new IllegalArgumentException();
        }
        this.culling = mode;
    }

    // 164 flat, 165 smooth
    public void setShading(int mode) {
        if (mode != 164 && mode != 165) {
            throw new IllegalArgumentException();
        }
        this.shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        this.perspectiveCorrection = enable;
    }
}
