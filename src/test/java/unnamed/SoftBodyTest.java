package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// A three-vertex body from its own tables: 130 the class row, 131 the vertices (x, y, z, flags, weight),
// 132 the joints, 133 the animations, 134/135 their keys. Joint 1 hangs from the root joint at
// (0, 64, 0) and runs 1024 along x from vertex 1 to vertex 2.
public class SoftBodyTest {

    @BeforeClass
    public static void loadTables() throws Exception {
        ResourceCacheTest.writeTable(130, 4, 18, 1,
                new int[] {131, 0, -1, 132, -1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, 133});
        ResourceCacheTest.writeTable(131, 4, 5, 3, new int[] {0, 0, 0, 0, 1, 1000, 0, 0, 0, 1, 2000, 0, 0, 0, 1});
        ResourceCacheTest.writeTable(132, 4, 11, 2,
                new int[] {0, 1, -1, -1, -1, -1, 0, -1, 0, 0, 0, 1, 2, -1, -1, -1, -1, 1024, 0, 0, 64, 0});
        // one key each, held: 134 = a root offset (0, 0, 320) and joint 1 unturned; 135 = the root offset only
        ResourceCacheTest.writeTable(133, 4, 5, 2, new int[] {1, 2, 1, 10, 134, 1, 2, 1, 10, 135});
        ResourceCacheTest.writeTable(134, 3, 5, 2, new int[] {0, 0, 0, 0, 320, 1, 1024, 0, 0, 0});
        ResourceCacheTest.writeTable(135, 3, 5, 1, new int[] {0, 0, 0, 0, 320});
        SoftBody.setGlobalScale(1024);
    }

    @AfterClass
    public static void resetCache() throws Exception {
        Phone.resetStatics();
    }

    private static SoftBody animate(int scale, int animation) {
        SoftBody body = new SoftBody(130, 0, 0);
        body.useFixedScale(scale);
        body.startAnimation(animation);
        Vec3 root = new Vec3();
        root.set(320, 0, 0);
        body.setRoot(root, Matrix3.DEFAULT_INSTANCE);
        body.setActive(true);
        body.update();
        return body;
    }

    @Test
    public void getVertexReadsTheGivenVertex() {
        Vec3 v = new Vec3();
        new SoftBody(130, 0, 0).getVertex(2, v);
        assertEquals(2000, v.x);
    }

    @Test
    public void theRootOffsetIsScaledAndMovesTheJointsButNotTheCentre() {
        Vec3 v = new Vec3();
        animate(2048, 0).getJointPosition(1, v);
        assertEquals(320, v.x);
        assertEquals(64, v.y);
        assertEquals(640, v.z);

        // the centre is that of the placed vertex 2, (1344, 64, 320); it was (1000, 0, 0)
        animate(1024, 0).getDelta(v);
        assertEquals(344, v.x);
        assertEquals(64, v.y);
        assertEquals(320, v.z);
        // a key of root offsets only places no joint
        animate(1024, 1);

        assertEquals(9, new SoftBody(130, 0, 0).allocBuffer(9).length);
    }
}
