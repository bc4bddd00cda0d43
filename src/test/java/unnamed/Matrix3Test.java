/*
 * Tests the fixed-point 3x3 matrix, whose axes hold 1024 for a length of one. The checks cover the
 * order in which a transform and a product apply the matrices, whether the three orthonormalizing
 * methods give a right-handed rotation that keeps the leading axis's direction, and the look-at
 * frame setFromPoints builds. Helpers take long dot products scaled back by 1024 and compare
 * results within small tolerances, because the integer arithmetic rounds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Fixtures.assertNear;

import org.junit.Test;

// Matrices are three axes in 1/1024; a point p maps to p.x * xAxis + p.y * yAxis + p.z * zAxis.
public class Matrix3Test {

    /**
     * Reads nine ints from offset 0 as the x, y and z axes, three ints each, so (1024,0,0,
     * 0,0,1024, 0,-1024,0) has yAxis (0,0,1024) and zAxis (0,-1024,0).
     */
    private static Matrix3 matrix(int... axes) {
        Matrix3 m = new Matrix3();
        m.set(axes, 0);
        return m;
    }

    /**
     * Transforms the vector in place and returns its components, so that assertArrayEquals can
     * compare them.
     */
    private static int[] transformed(Matrix3 m, int x, int y, int z) {
        Vec3 v = new Vec3();
        v.set(x, y, z);
        m.transformVector(v);
        return new int[] {v.x, v.y, v.z};
    }

    private static long dot(Vec3 a, Vec3 b) {
        // Widens each product to long before summing, because three products of values near 1024
        // squared can overflow int. The shift returns the result in 1/1024 units, so a unit axis
        // dotted with itself gives 1024.
        return ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z) >> 10;
    }

    // Axes of unit length, at right angles and right-handed (x cross y = z).
    private static void assertRotation(String what, Matrix3 m) {
        // The cyclic indices check x cross y = z, y cross z = x and z cross x = y. The squared
        // length is shifted back up by 10 before the square root, so a unit axis comes out as
        // 1024. Only the x and y components of each cross product are compared.
        Vec3[] axes = {m.xAxis, m.yAxis, m.zAxis};
        for (int i = 0; i < 3; i++) {
            Vec3 a = axes[i];
            Vec3 b = axes[(i + 1) % 3];
            Vec3 c = axes[(i + 2) % 3];
            assertNear(what + " length of axis " + i, 1024, (long) Math.sqrt(dot(a, a) << 10), 8);
            assertNear(what + " axes " + i + " and next", 0, dot(a, b), 12);
            assertNear(what + " x of axis " + i + " cross next", c.x, (long) a.y * b.z - (long) a.z * b.y >> 10, 12);
            assertNear(what + " y of axis " + i + " cross next", c.y, (long) a.z * b.x - (long) a.x * b.z >> 10, 12);
        }
    }

    private static void assertDirection(String what, Vec3 expected, Vec3 actual) {
        // Scales the expected vector to length 1024, so the actual vector has to be a unit vector
        // pointing the same way.
        double length = Math.sqrt(dot(expected, expected) << 10);
        assertNear(what + " x", 1024 * expected.x / length, actual.x, 8);
        assertNear(what + " y", 1024 * expected.y / length, actual.y, 8);
        assertNear(what + " z", 1024 * expected.z / length, actual.z, 8);
    }

    @Test
    public void transformsAndProductsApplyTheArgumentFirst() {
        Matrix3 quarterAboutZ = new Matrix3();
        quarterAboutZ.setRotationFromSinCos(0, 1024);
        Matrix3 quarterAboutX = matrix(1024, 0, 0, 0, 0, 1024, 0, -1024, 0);
        // The assertion shows these arguments give a quarter turn about z: (x, y, z) goes to (-y,
        // x, z).
        assertArrayEquals(new int[] {500, 300, 700}, transformed(quarterAboutZ, 300, -500, 700));

        // m.multiply(n) maps p to m(n(p))
        quarterAboutZ.multiply(quarterAboutX);
        // quarterAboutX takes (300,-500,700) to (300,-700,-500), and the quarter turn about z then
        // takes that to (700,300,-500), so the argument is applied first.
        assertArrayEquals(new int[] {700, 300, -500}, transformed(quarterAboutZ, 300, -500, 700));
    }

    @Test
    public void orthonormalizingKeepsTheDirectionOfTheLeadingAxis() {
        // Axes that are neither of length 1024 nor at right angles to each other.
        int[] drifted = {1100, 200, -50, -150, 980, 100, 80, -60, 1010};
        Matrix3 original = matrix(drifted);

        Matrix3 m = matrix(drifted);
        m.normalize();
        assertRotation("normalize", m);
        assertDirection("normalize keeps x", original.xAxis, m.xAxis);

        m = matrix(drifted);
        m.orthonormalizeFromX();
        assertRotation("orthonormalizeFromX", m);
        assertDirection("orthonormalizeFromX keeps y", original.yAxis, m.yAxis);

        m = matrix(drifted);
        m.orthonormalizeFromY();
        assertRotation("orthonormalizeFromY", m);
        assertDirection("orthonormalizeFromY keeps y", original.yAxis, m.yAxis);
    }

    @Test
    public void setFromPointsLooksFromTheOriginToTheTargetWithYUp() {
        Vec3 eye = new Vec3();
        eye.set(100, 200, 300);
        Vec3 target = new Vec3();
        target.set(800, 700, -200);
        Matrix3 m = new Matrix3();
        m.setFromPoints(eye, Vec3.UNIT_Y, target);

        assertRotation("setFromPoints", m);
        Vec3 forward = new Vec3();
        // The vector from the eye to the target, (700, 500, -500).
        forward.difference(target, eye);
        assertDirection("z towards the target", forward, m.zAxis);
        assertNear("y at right angles to z, towards up", 0, dot(m.yAxis, m.zAxis), 12);
        assertNear("x level", 0, m.xAxis.y, 12);
        // The forward vector climbs asin(500 / sqrt(990000)), about 0.527 rad. An up axis at right
        // angles to it in the same vertical plane therefore has a y of about 1024 * 0.865, or 885.
        assertNear("y up", 1024 * Math.cos(Math.asin(500 / Math.sqrt(990000))), m.yAxis.y, 12);
    }
}
