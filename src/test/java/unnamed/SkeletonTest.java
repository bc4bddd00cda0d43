package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// A two-node skeleton from its own tables: 120 the class row, 121 the nodes (x, y, flags, weight),
// 122 the directions.
public class SkeletonTest {

    @BeforeClass
    public static void loadTables() throws Exception {
        // The class row points to the nodes in 121 and the directions in 122.
        ResourceCacheTest.writeTable(120, 4, 16, 1, new int[] {121, 0, -1, 122, -1, 0, 1024, 1, 0, 0, 0, 0, -1, -1, -1, -1});
        // Node 0 is at (0, 0) and node 1 at (1000, 0), both of weight 1.
        ResourceCacheTest.writeTable(121, 4, 4, 2, new int[] {0, 0, 0, 1, 1000, 0, 0, 1});
        ResourceCacheTest.writeTable(122, 4, 6, 1, new int[] {0, 1, 0, 0, 0, 0});
    }

    @AfterClass
    public static void resetCache() throws Exception {
        Phone.resetStatics();
    }

    @Test
    public void nodesMoveAndReportTheirOwnMotion() {
        Skeleton skeleton = new Skeleton(120, 0, 0);
        Vec2 v = new Vec2();
        skeleton.moveRootTo(300, 200);
        skeleton.getRootPoint(v);
        assertEquals(300, v.x);
        assertEquals(200, v.y);

        // all nodes move by (40, 30), then node 1 loses its x motion
        skeleton.translate(new Vec2(40, 30));
        // (1024, 0) is the unit x direction in 1/1024; node 1 loses its motion along it but keeps
        // its y.
        skeleton.constrainNode(1, new Vec2(1024, 0));
        skeleton.getNodeVelocity(0, v);
        assertEquals(40, v.x);
        assertEquals(30, v.y);
        skeleton.getNodeVelocity(1, v);
        assertEquals(0, v.x);
        assertEquals(30, v.y);

        // The scratch array holds exactly the requested length.
        assertEquals(9, skeleton.allocScratch(9).length);
    }
}
