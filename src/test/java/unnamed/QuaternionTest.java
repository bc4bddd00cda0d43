/*
 * Builds reference unit quaternions from doubles, scaled by 1024, and checks the integer
 * Quaternion against them. The tests cover vectors rotated directly and through its Matrix3, the
 * return trip through fromMatrix, the order of multiply, slerp at both ends and the middle, and
 * fillUnit. Rounding allows a few units of error.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Fixtures.assertNear;

import org.junit.Test;

// Unit quaternions (w, x, y, z) in 1/1024 for rotations by an angle about an axis.
public class QuaternionTest {

    private static Quaternion rotation(double degrees, double ax, double ay, double az) {
        // The angle is halved, and dividing by the axis length normalises any axis; 90 degrees
        // about z gives w = z = round(1024 * cos 45°) = 724.
        double half = Math.toRadians(degrees) / 2;
        double scale = 1024 * Math.sin(half) / Math.sqrt(ax * ax + ay * ay + az * az);
        Quaternion q = new Quaternion();
        q.w = (int) Math.round(1024 * Math.cos(half));
        q.x = (int) Math.round(ax * scale);
        q.y = (int) Math.round(ay * scale);
        q.z = (int) Math.round(az * scale);
        return q;
    }

    private static Vec3 rotated(Quaternion q, Vec3 v) {
        // rotateVector changes its argument in place, so the input vector is copied first.
        Vec3 result = new Vec3(v);
        q.rotateVector(result);
        return result;
    }

    private static void assertVector(String what, Vec3 expected, Vec3 actual, int tolerance) {
        assertNear(what + " x", expected.x, actual.x, tolerance);
        assertNear(what + " y", expected.y, actual.y, tolerance);
        assertNear(what + " z", expected.z, actual.z, tolerance);
    }

    // The same rotation: q or -q.
    private static void assertRotation(String what, Quaternion expected, Quaternion actual, int tolerance) {
        // A negative dot product flips the actual quaternion, as q and -q give the same rotation.
        int sign = expected.w * actual.w + expected.x * actual.x + expected.y * actual.y + expected.z * actual.z < 0 ? -1 : 1;
        assertNear(what + " w", expected.w, sign * actual.w, tolerance);
        assertNear(what + " x", expected.x, sign * actual.x, tolerance);
        assertNear(what + " y", expected.y, sign * actual.y, tolerance);
        assertNear(what + " z", expected.z, sign * actual.z, tolerance);
    }

    private static Vec3 vector(int x, int y, int z) {
        Vec3 v = new Vec3();
        v.set(x, y, z);
        return v;
    }

    @Test
    public void matrixAndQuaternionRotateAlikeAndConvertBack() {
        // a quarter turn about z takes x to y
        assertVector("z quarter of x", vector(0, 1024, 0), rotated(rotation(90, 0, 0, 1), Vec3.UNIT_X), 2);

        // small angles take the trace branch of fromMatrix, half turns the x, y and z branches
        double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {3, 1, -1}, {0.3, -1, 0.2}, {-2, 1, 3}};
        Vec3 v = vector(300, -500, 700);
        for (double[] axis : axes) {
            // 0 degrees is the identity; up to 180 degrees covers the branches of fromMatrix named
            // above, and 250 degrees covers an angle past a half turn.
            for (int degrees : new int[] {0, 30, 135, 170, 180, 250}) {
                String what = degrees + " degrees about " + axis[0] + "," + axis[1] + "," + axis[2];
                Quaternion q = rotation(degrees, axis[0], axis[1], axis[2]);
                Matrix3 m = new Matrix3();
                q.toMatrix(m);
                Vec3 byMatrix = new Vec3(v);
                m.transformVector(byMatrix);
                assertVector(what, byMatrix, rotated(q, v), 3);
                Quaternion back = new Quaternion();
                back.fromMatrix(m);
                // fromMatrix rounds more than the direct rotation, so the return trip allows 24
                // units.
                assertRotation(what + " back", q, back, 24);
            }
        }
    }

    @Test
    public void multiplyAppliesThisRotationThenTheArgument() {
        Quaternion first = rotation(70, 1, 2, -1);
        Quaternion second = rotation(130, -2, 0.5, 1);
        Vec3 v = vector(300, -500, 700);
        Vec3 expected = rotated(second, rotated(first, v));
        // multiply changes first in place; the expected vector was rotated by first and then by
        // second.
        first.multiply(second);
        assertVector("first then second", expected, rotated(first, v), 4);
    }

    @Test
    public void slerpBlendsFromTheFirstRotationToTheSecond() {
        Quaternion q = new Quaternion();
        // From the identity to 90 degrees about z, with t in 1024ths: 0, 1024, then 512 for half
        // way.
        q.slerp(1024, 0, 0, 0, 724, 0, 0, 724, 0);
        assertRotation("start", rotation(0, 0, 0, 1), q, 0);
        q.slerp(1024, 0, 0, 0, 724, 0, 0, 724, 1024);
        assertRotation("end", rotation(90, 0, 0, 1), q, 0);
        q.slerp(1024, 0, 0, 0, 724, 0, 0, 724, 512);
        assertRotation("half way", rotation(45, 0, 0, 1), q, 24);
        // the second given as -q is the same rotation: the short way round, not backwards
        q.slerp(1024, 0, 0, 0, -724, 0, 0, -724, 512);
        assertRotation("half way to -q", rotation(45, 0, 0, 1), q, 24);
    }

    @Test
    public void fillUnitSetsTheWOfTheGivenPoses() {
        int[] poses = new int[16];
        Quaternion.fillUnit(poses, 1, 2);
        // fillUnit(poses, 1, 2) fills 2 poses of 4 ints from pose 1, so w = 1024 lands at indices
        // 4 and 8.
        assertArrayEquals(new int[] {0, 0, 0, 0, 1024, 0, 0, 0, 1024, 0, 0, 0, 0, 0, 0, 0}, poses);
    }
}
