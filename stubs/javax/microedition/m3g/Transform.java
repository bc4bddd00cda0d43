// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Transform {

    // row-major 4x4 matrix, identity at first
    private final float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    public void get(float[] out) {
        if (out.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, out, 0, 16);
    }

    public void set(float[] in) {
        if (in.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(in, 0, matrix, 0, 16);
    }
}
