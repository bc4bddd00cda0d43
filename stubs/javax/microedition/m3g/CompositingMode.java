// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    private int blending = 68;
    private float alphaThreshold;
    private boolean depthWrite = true;
    private boolean depthTest = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    // 64 alpha, 65 alpha add, 66 modulate, 67 modulate x2, 68 replace
    public void setBlending(int mode) {
        if (mode < 64 || mode > 68) {
            throw new IllegalArgumentException();
        }
        this.blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0 || threshold > 1) {
            throw new IllegalArgumentException();
        }
        this.alphaThreshold = threshold;
    }

    public void setDepthWriteEnable(boolean enable) {
        this.depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        this.depthTest = enable;
    }

    public void setDepthOffset(float factor, float units) {
        this.depthOffsetFactor = factor;
        this.depthOffsetUnits = units;
    }
}
