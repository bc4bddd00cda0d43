package unnamed;

import static unnamed.Fixtures.assertNear;

import org.junit.Test;

public class VecTest {

    // unit() scales to length 1024 keeping the direction: short vectors are scaled up first,
    // long ones (Vec3) down, so that nothing is lost or overflows.
    @Test
    public void unitGivesLength1024InTheSameDirection() {
        int[][] vectors = {{3, 4, 0}, {-700, 20, 0}, {1, 0, 0}, {300000, -400000, 0}, {100000, -200000, 50000},
            {-40, 25, 90}};
        for (int[] v : vectors) {
            double length = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1] + (double) v[2] * v[2]);
            String what = v[0] + "," + v[1] + "," + v[2];
            Vec3 v3 = new Vec3();
            v3.set(v[0], v[1], v[2]);
            v3.unit();
            assertNear(what + " x", 1024 * v[0] / length, v3.x, 8);
            assertNear(what + " y", 1024 * v[1] / length, v3.y, 8);
            assertNear(what + " z", 1024 * v[2] / length, v3.z, 8);
            if (v[2] == 0) {
                Vec2 v2 = new Vec2(v[0], v[1]);
                v2.unit();
                assertNear(what + " x", 1024 * v[0] / length, v2.x, 8);
                assertNear(what + " y", 1024 * v[1] / length, v2.y, 8);
            }
        }
    }
}
