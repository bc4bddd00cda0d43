/*
 * Keeps a piecewise-linear path as pointCount x,y pairs in segments, with x ascending. It answers
 * where the path is at a given x and pushes a position back onto the path. findSegment locates the
 * span under an x by binary search, lerpOnPath reads the path's y there, and clampToPath picks the
 * nearest segment under a move and projects the position onto it. orientation, set from the
 * constructor, decides which side of the path is free.
 */
package unnamed;

public class PathTracker {

    public int pointCount;
    public Rect bounds;
    public int[] segments;
    private int orientation;

    public PathTracker() {
    }

    public PathTracker(boolean flipY) {
        orientation = flipY ? 1 : -1;
        bounds = new Rect();
    }

    public final int lerpOnPath(int progress) {
        int lastSegment = pointCount - 1;
        int[] segs = segments;

        int idx = findSegment(progress);
        if (idx < 0) {
            idx = 0;
        }

        if (idx >= lastSegment) {
            idx = lastSegment - 1;
        }

        int nextIdx = idx + 1;
        if (nextIdx > lastSegment) {
            nextIdx = lastSegment;
        }

        int segOffset = idx << 1; // idx * 2 (each point is an [x, y] pair)
        int nextSegOffset = nextIdx << 1;

        int range = segs[nextSegOffset] - segs[segOffset];
        // The fraction is in 1024ths; e.g. points (0,0) and (100,50) with progress 40 give frac
        // 409 and y 19.
        int frac = ((progress - segs[segOffset]) << 10) / range;

        return segs[segOffset + 1] + (((segs[nextSegOffset + 1] - segs[segOffset + 1]) * frac) >> 10);
    }

    public final int clampToPath(Vec2 position, Vec2 target, Vec2 tangent, int speed) {
        int orient = orientation;
        long px = position.x;
        long py = position.y;
        long tx = target.x;
        int[] segs = segments;

        long minX, maxX;
        if (tx < px) {
            minX = tx;
            maxX = px;
        } else {
            minX = px;
            maxX = tx;
        }

        int startSeg = findSegment(minX);
        int endSeg = findSegment(maxX);

        if (startSeg > endSeg) {
            int tmp = startSeg;
            startSeg = endSeg;
            endSeg = tmp;
        }

        // pick the segment closest to the position within the swept x range
        long bestDist = Long.MAX_VALUE;
        int bestSeg = startSeg;

        for (int s = startSeg; s <= endSeg; s++) {
            int off = s << 1;
            int ax = segs[off++];
            int ay = segs[off++];
            int bx = segs[off++];
            int by = segs[off];

            long dx = bx - ax;
            long dy = by - ay;
            long apx = px - ax;
            long apy = py - ay;

            long dot = apx * dx + apy * dy;
            long lenSq;

            // Squared distance to the segment, measured to the nearer endpoint when the projection
            // falls outside it, all divided by 1024.
            if (dot <= 0) {
                lenSq = (apx * apx + apy * apy) >> 10;
            } else {
                long lenSq2 = dx * dx + dy * dy;
                if (dot >= lenSq2) {
                    long dx2 = px - bx;
                    long dy2 = py - by;
                    lenSq = (dx2 * dx2 + dy2 * dy2) >> 10;
                } else {
                    lenSq = ((apx * apx + apy * apy) >> 10) - ((dot >> 10) * (dot >> 10)) / (lenSq2 >> 10);
                }
            }

            if (lenSq < bestDist) {
                bestDist = lenSq;

                bestSeg = s;
            }
        }

        int off = bestSeg << 1;
        long sx = segs[off++];
        long sy = segs[off++];
        long ex = segs[off++];
        long ey = segs[off];

        long segDx = ex - sx;
        long segDy = ey - sy;
        long relX = px - sx;
        long relY = py - sy;

        // positive when the position lies on the free side of the segment
        long distFromLine = (relX * -segDy + relY * segDx) * orient;
        // With flipY true and a segment from (0,0) to (1024,0), a position (512,100) is free and
        // returns 0, while (512,-100) continues.
        if (distFromLine > 0) {
            return 0;
        }

        long dotSeg = segDx * relX + segDy * relY;
        long segLenSq = (segDx * segDx + segDy * segDy) >> 10;

        if (segLenSq == 0L) {
            segLenSq = 1;
        }

        // projT is the projection along the segment in 1024ths of its length; for (512,-100) it is
        // 512, so the projection is (512,0) and the push is (0,100).
        long projT = dotSeg / segLenSq;
        long projX = sx + ((projT * segDx) >> 10);
        long projY = sy + ((projT * segDy) >> 10);

        long pushX = projX - px;
        long pushY = projY - py;

        if (speed != 1024) {
            pushX = pushX * speed >> 10;
            pushY = pushY * speed >> 10;
        }

        if (pushX > 256 || pushX < -256) {
            position.x += pushX;
        }
        position.y += pushY;

        // segLenSq holds length²/1024 and sqrtLong returns root<<5, so invLen is 2^20 over the
        // length and the tangent has a length near 1024; e.g. segment (1024,0) gives tangent
        // (1024,0).
        long invLen = 1048576L / MathUtil.sqrtLong(segLenSq);
        if (tangent != null) {
            tangent.x = (int) ((segDx * invLen) >> 10);
            tangent.y = (int) ((segDy * invLen) >> 10);
        }

        // Non-positive here: the signed distance times 1024 over the length, which is -100 in the
        // example.
        return (int) (distFromLine / segLenSq);
    }

    /**
     * Returns a segment index in 0..pointCount-2: the one whose x span holds xPos, or the first or
     * last segment when x lies before or past the ends. Needs at least two points.
     */
    public final int findSegment(long xPos) {
        int lastSegment = pointCount - 1;
        int[] segs = segments;

        int left = 0;
        int right = lastSegment;

        for (;;) {
            int mid = left + right >> 1;
            int segLeft = segs[mid << 1];
            int segRight = segs[(mid << 1) + 2];

            if (xPos < segLeft) {
                right = mid;
            } else {
                left = mid + 1;
            }

            if (xPos >= segLeft && xPos < segRight) {
                return mid;
            }
            if (left >= right) {
                return mid;
            }
        }
    }
}
