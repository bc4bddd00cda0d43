// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Object3D {

    private int scope = -1;
    private boolean renderingEnabled = true;
    private final float[] translation = new float[3];

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setRenderingEnable(boolean enable) {
        this.renderingEnabled = enable;
    }

    public void translate(float tx, float ty, float tz) {
        translation[0] += tx;
        translation[1] += ty;
        translation[2] += tz;
    }
}
