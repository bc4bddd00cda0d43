// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Light extends Node {

    private int mode = 129;
    private int color = 0xFFFFFF;
    private float intensity = 1.0f;
    private final float[] attenuation = { 1.0f, 0.0f, 0.0f };

    // 128 ambient, 129 directional, 130 omni, 131 spot
    public void setMode(int mode) {
        if (mode < 128 || mode > 131) {
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }

    public void setColor(int rgb) {
        this.color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setAttenuation(float constant, float linear, float quadratic) {
        if (constant < 0 || linear < 0 || quadratic < 0 || (constant == 0 && linear == 0 && quadratic == 0)) {
            throw new IllegalArgumentException();
        }
        attenuation[0] = constant;
        attenuation[1] = linear;
        attenuation[2] = quadratic;
    }
}
