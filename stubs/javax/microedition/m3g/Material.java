// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {

    // targets: 1024 ambient, 2048 diffuse, 4096 emissive, 8192 specular
    private final int[] colors = { 0x333333, 0xFFCCCCCC, 0x000000, 0x000000 };
    private float shininess;
    private boolean vertexColorTracking;

    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(1024 | 2048 | 4096 | 8192)) != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setShininess(float shininess) {
        if (shininess < 0 || shininess > 128) {
            throw new IllegalArgumentException();
        }
        this.shininess = shininess;
    }

    public void setVertexColorTrackingEnable(boolean enable) {
        this.vertexColorTracking = enable;
    }
}
