package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Fixtures.assertNear;

import org.junit.Test;

// A path is a row of (x, y) points in rising x; the game's tracker is made with PathTracker(true).
public class PathTrackerTest {

    private static PathTracker path(int... points) {
        // segments holds the x, y pairs flat, so there are half as many points as ints.
        PathTracker tracker = new PathTracker(true);
        tracker.segments = points;
        tracker.pointCount = points.length / 2;
        return tracker;
    }

    @Test
    public void findSegmentAndLerpOnPathFollowTheSegmentUnderX() {
        PathTracker tracker = path(0, 0, 1000, 1000, 3000, 0, 4000, 0);
        // Rows of x, segment, y. Outside the points the end segments go on: x = -500 lies on the
        // line through (0, 0) and (1000, 1000), and x = 6000 on the flat last segment. x = 1000
        // starts segment 1, and 2000 lies halfway from 1000 down to 0.
        int[][] xSegmentY = {
            {-500, 0, -500}, {0, 0, 0}, {500, 0, 500}, {1000, 1, 1000}, {2000, 1, 500},
            {3000, 2, 0}, {3999, 2, 0}, {6000, 2, 0},
        };
        for (int[] row : xSegmentY) {
            assertEquals("segment at " + row[0], row[1], tracker.findSegment(row[0]));
            assertEquals("y at " + row[0], row[2], tracker.lerpOnPath(row[0]));
        }
    }

    @Test
    public void clampToPathPushesOnlyWhatLiesBelowThePathBackOntoIt() {
        PathTracker tracker = path(0, 0, 1000, 0, 2000, 1000, 3000, 1000);
        Vec2 tangent = new Vec2(5, 5);

        // above the path (left of its direction): untouched
        Vec2 position = new Vec2(500, 100);
        assertEquals(0, tracker.clampToPath(position, new Vec2(520, 100), tangent, 1024));
        assertEquals(500, position.x);
        assertEquals(100, position.y);
        // Above the path, the tangent is left as given.
        assertEquals(5, tangent.x);

        // below: pushed onto the path, with a negative result and the path's unit tangent
        position.set(500, -300);
        // 300 below at speed 1024, the position is pushed all the way back to y = 0.
        assertTrue(tracker.clampToPath(position, new Vec2(520, 0), tangent, 1024) < 0);
        assertEquals(500, position.x);
        assertEquals(0, position.y);
        assertNear("tangent x", 1024, tangent.x, 16);
        assertEquals(0, tangent.y);

        // the speed scales the push
        position.set(500, -300);
        // Speed 512 pushes half the way: -300 + 150 = -150.
        tracker.clampToPath(position, new Vec2(520, 0), tangent, 512);
        assertEquals(-150, position.y);

        // on a slope the push is along the normal; x moves only for pushes over 256
        position.set(1600, 400);
        // The slope from (1000, 0) to (2000, 1000) is at 45°. (1600, 400) lies 141 below it along
        // the normal, a push of 100 in each of x and y; that is under 256, so only y moves, to
        // 500. The tangent 724 is about 1024 / sqrt 2.
        assertTrue(tracker.clampToPath(position, new Vec2(1620, 400), tangent, 1024) < 0);
        assertEquals(1600, position.x);
        assertNear("y", 500, position.y, 2);
        assertNear("tangent x", 724, tangent.x, 12);
        assertNear("tangent y", 724, tangent.y, 12);
        position.set(1900, 0);
        // (1900, 0) lies 636 below the slope; that is over 256, so both x and y move, to the foot
        // of the normal at (1450, 450).
        tracker.clampToPath(position, new Vec2(1920, 0), tangent, 1024);
        assertNear("x", 1450, position.x, 2);
        assertNear("y", 450, position.y, 2);

        // made with false, y grows downwards as on screen: the lower y is the free side
        PathTracker onScreen = new PathTracker(false);
        onScreen.segments = tracker.segments;
        onScreen.pointCount = tracker.pointCount;
        position.set(500, -300);
        // With y growing downwards, -300 lies on the free side of y = 0, so the position is left
        // alone.
        assertEquals(0, onScreen.clampToPath(position, new Vec2(520, -300), tangent, 1024));
        assertEquals(-300, position.y);
    }
}
