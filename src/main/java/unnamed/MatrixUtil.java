/*
 * Writes 1/1024 fixed-point scale and rotation values into M3G Transform matrices through one
 * shared 16-float buffer, so calls must not overlap between threads.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class MatrixUtil {

    private static final float[] scratch = new float[16];

    static {
        // applyTransform never writes cells 12 to 15, so with a rotation given the bottom row
        // keeps whatever the buffer last held.
        scratch[15] = 1.0f;
        new Transform();
    }

    public static final void applyScale(Transform m, Vec3 scale) {
        float[] a = scratch;
        m.get(a);
        // Scales only the diagonal, e.g. scale.x of 2048 doubles the (0,0) cell.
        a[0] *= scale.x * 0.0009765625f;
        a[5] *= scale.y * 0.0009765625f;
        a[10] *= scale.z * 0.0009765625f;
        m.set(a);
    }

    public static final void applyTransform(Transform m, Matrix3 rot, Vec3 pos) {
        float[] a = scratch;
        if (rot != null) {
            Vec3 x = rot.xAxis;
            Vec3 y = rot.yAxis;
            Vec3 z = rot.zAxis;
            // Each axis vector fills one column; translation goes unscaled into cells 3, 7 and 11.
            a[0] = x.x * 0.0009765625f;
            a[1] = y.x * 0.0009765625f;
            a[2] = z.x * 0.0009765625f;
            a[4] = x.y * 0.0009765625f;
            a[5] = y.y * 0.0009765625f;
            a[6] = z.y * 0.0009765625f;
            a[8] = x.z * 0.0009765625f;
            a[9] = y.z * 0.0009765625f;
            a[10] = z.z * 0.0009765625f;
        } else {
            m.get(a);
        }
        a[3] = pos.x;
        a[7] = pos.y;
        a[11] = pos.z;
        m.set(a);
    }
}
