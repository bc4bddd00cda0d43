/*
 * Simulates a deformable body as point masses held in one flat int array, moved either by
 * position-based integration with iterative constraint passes or, while an animation index is set,
 * by keyframed joint rotations. init reads every parameter through readField from one
 * ResourceCache row, copies the vertex table in with previous positions equal to current ones,
 * then derives the body basis, center and bounds. Each active update takes one of the two paths,
 * re-runs the two pin phases around resetBasis, and refreshes center and bounds. Values are fixed
 * point with 1024 as one unit, and getters blend previous and current state by the static
 * globalScale factor.
 */
package unnamed;

public class SoftBody {

    // ---- Static fields ----
    static SceneVisitor listener;
    /**
     * Held at 1024, so the gravityStep formula in update reduces to gravity itself: (g * 1024 >>
     * 10) * 1024 >> 10 = g.
     */
    private static int unitScale = 1024;
    /**
     * Blend factor shared by all bodies: 1024 yields the current state and 0 the previous one in
     * getJointPosition, getInterpolatedCenter and computeJointTransform.
     */
    private static int globalScale = 1024;

    // ---- Instance fields ----
    private int dataSource;
    /**
     * Row of dataSource that readField reads every column from.
     */
    private int dataIndex;
    /**
     * Multiplier applied to the interpolated root offset in the animation path; changed only by
     * useFixedScale.
     */
    private int shapeScale = 1024;

    // Vertex data: 7 ints per vertex (x,y,z, prevX,prevY,prevZ, mass weight)
    private int vertexCount;
    /**
     * Vertex i occupies slots i*7 to i*7+6; a weight of zero or less makes the physics integration
     * leave that vertex where it is.
     */
    private int vertices[];  // vertex positions + prev positions + mass weight
    /**
     * Each physics update adds a moving vertex's three values to its velocity and then zeroes
     * them, so an offset is applied once.
     */
    private int displacements[];  // 3 ints per vertex, pending external offsets
    /**
     * Filled from column 3 of the vertex table and passed with the vertex array to the listener's
     * onCollide.
     */
    private int vertexFlags[];   // per-vertex values handed to the listener

    // Cached wrapper objects (allocated once, reused)
    private Vec3 center;
    /**
     * Center as it was before the most recent update; getDelta, getInterpolatedCenter and
     * updateTracking compare against it.
     */
    private Vec3 prevCenter;
    private Vec3 minBound;
    private Vec3 maxBound;
    /**
     * Body frame built from joint 0 by resetBasis; pin phase 1, applyPlanes and applyBends read
     * it, so it must be rebuilt after vertices move.
     */
    private Matrix3 basis;
    /**
     * Snapshot of basis taken at init and at the start of each physics update.
     */
    private Matrix3 savedBasis;
    /**
     * Single scratch quaternion reused by the animation path and computeJointTransform; its
     * contents do not survive between calls.
     */
    private Quaternion rotation = new Quaternion();
    /**
     * Hold the two interpolated endpoint positions in the physics path of computeJointTransform.
     */
    private Vec3 scratchA = new Vec3();
    private Vec3 scratchB = new Vec3();

    // State flags
    boolean active;
    /**
     * Set by updateTracking once the countdown goes negative; setActive then refuses to
     * reactivate.
     */
    private boolean destroyed;
    private boolean trackingEnabled;
    /**
     * Counts low-movement updates for settle detection; a moving update lowers it by one rather
     * than resetting it.
     */
    private int insideFrames;
    protected boolean updating;
    /**
     * Positive values count down one per physics update; a negative value marks the body
     * destroyed.
     */
    private int destroyCountdown;
    private boolean changed;
    boolean visible = true;

    // Fixed-point deformation scale
    private int stiffness;
    /**
     * Squared center movement below which an update counts as still; zero or less disables settle
     * tracking.
     */
    private int trackLimit;
    private int maxInsideFrames;
    /**
     * Vertex placed at rootPos in the animation path and used as the origin for pin phase 1.
     */
    private int rootIndex;

    // Constraint configuration arrays
    private int linkCount;
    /**
     * Four ints per link: vertex A, vertex B, rest value, strength out of 1024.
     */
    private int[] linkPairs;
    private int pinCount;
    /**
     * Five ints per pin: target vertex, phase, then either two source vertices and a blend, or a
     * three-int offset.
     */
    private int[] pinData;
    private int planeCount;
    /**
     * Four ints per plane: source vertex, basis axis index, minimum offset, bit mask of affected
     * vertices.
     */
    private int[] planeLinks;
    private int clampCount;
    /**
     * Six ints per clamp: normal x, y, z, plane offset, pull weight out of 1024, vertex bit mask.
     */
    private int[] clampPlanes;
    private int bendCount;
    /**
     * Ten ints per bend: vertices A and B, limit axis (2..4), aligned axis (5..7), minimum and
     * maximum limit, with negative limits disabling that check.
     */
    private int[] bendPairs;
    /**
     * Eleven ints per joint: columns 0..5 are three vertex pairs for the x, y and z axes, 6 a
     * length, 7 the parent joint, 8..10 an offset.
     */
    int[] jointData;
    private int groupCount;
    /**
     * Width of the last group entry read in init, used as the pole stride for every group.
     */
    private int groupStride;
    /**
     * Four ints per group; columns 0..2 are the joint, vertex A and vertex B.
     */
    private int[] groupIndices;
    /**
     * Per group, the pole directions laid end to end, groupStride ints apart, with the first three
     * ints of each used.
     */
    private int[][] groupLinks;
    private int[] groupSizes;

    // Cached cache-slot reference
    private int cachedIndex = -1;

    // Derived fields
    private int gravity;
    /**
     * Largest squared vertex distance from center, shifted right by 10 to stay in 1024 scale.
     */
    private int radiusSq;
    /**
     * Allocated by the first startAnimation call, so setRoot requires an animation to have been
     * started once.
     */
    private Vec3 rootPos;
    private Matrix3 rootBasis;

    // Animation
    private int animIndex;
    /**
     * Animation table: per row, column 0 is the frame count, 1 the loop mode, 2 a multiplier, 3
     * the tick count and 4 the keyframe table.
     */
    private int animSource;
    /**
     * Tick counter advanced once per animated update and compared with getAnimFrameCount by
     * endAnimation.
     */
    private int animFrame;
    private int[] pose;  // previous joint rotations, 4 ints per joint
    private int[] savedPose;  // latest joint rotations, 4 ints per joint
    private int[] buffer;  // per-element buffer (allocBuffer)
    /**
     * Bit per vertex placed by the current animated frame; applyPins skips vertices whose bit is
     * set.
     */
    private int lockedMask;

    // Temp array
    private int[] scratch;

    // ======================================================================
    // Constructor
    // ======================================================================

    public SoftBody(int sourceId, int elementIndex, int flags) {
        // The body starts inactive, so update does nothing until setActive(true).
        init(sourceId, elementIndex, flags);
    }

    // ======================================================================
    // Initialization
    // ======================================================================

    private void init(int sourceId, int elementIndex, int flags) {
        trackingEnabled = true;
        dataSource = sourceId;
        dataIndex = elementIndex;
        scratch = new int[3];

        // Read all data fields from sub-resources
        readField(10);
        // Each field is one column of this body's row, read once here except field 7, which the
        // physics path reads again every update.
        stiffness = readField(6);
        trackLimit = readField(8);
        maxInsideFrames = readField(9);
        rootIndex = readField(1);
        gravity = readField(5);
        readField(7);

        int tmp;
        // A negative table id means the constraint kind is absent, so its count stays zero and
        // both update and applyConstraints skip it.
        if ((tmp = readField(2)) >= 0) {
            // The table height gives the entry count; getInts is indexed as rows laid end to end,
            // so entry i starts at i times the row width.
            linkCount = ResourceCache.getHeight(tmp);
            linkPairs = ResourceCache.getInts(tmp);
        }
        if ((tmp = readField(12)) >= 0) {
            pinCount = ResourceCache.getHeight(tmp);
            pinData = ResourceCache.getInts(tmp);
        }
        if ((tmp = readField(14)) >= 0) {
            planeCount = ResourceCache.getHeight(tmp);
            planeLinks = ResourceCache.getInts(tmp);
        }
        if ((tmp = readField(15)) >= 0) {
            clampCount = ResourceCache.getHeight(tmp);
            clampPlanes = ResourceCache.getInts(tmp);
        }
        if ((tmp = readField(16)) >= 0) {
            groupCount = ResourceCache.getHeight(tmp);
            groupIndices = ResourceCache.getInts(tmp);
            groupLinks = new int[groupCount][];
            groupSizes = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                // Column 3 of each group row names a further table that holds that group's pole
                // directions.
                int entry = ResourceCache.getPixel(tmp, i, 3);
                groupLinks[i] = ResourceCache.getInts(entry);
                groupSizes[i] = ResourceCache.getHeight(entry);
                // Overwritten on every pass, so the last group's width is the stride used for all
                // groups.
                groupStride = ResourceCache.getWidth(entry);
            }
        }
        if ((tmp = readField(13)) >= 0) {
            bendCount = ResourceCache.getHeight(tmp);
            bendPairs = ResourceCache.getInts(tmp);
        }
        // Starting at -1 puts the body on the physics path until startAnimation is called.
        animIndex = -1;
        animSource = readField(17);

        // The joint table has no absent check, since basis building and animation always index it.
        tmp = readField(3);
        jointData = ResourceCache.getInts(tmp);

        // Allocate working objects
        center = new Vec3();
        prevCenter = new Vec3();
        minBound = new Vec3();
        maxBound = new Vec3();
        basis = new Matrix3();
        savedBasis = new Matrix3();

        // Read vertex data from resource
        tmp = readField(0);
        vertexCount = ResourceCache.getHeight(tmp);
        // 7 ints per vertex: x,y,z, prevX,prevY,prevZ, mass weight
        int vertexStride = 7;
        vertices = new int[vertexCount * vertexStride];
        // 3 ints per vertex: displacement x,y,z
        displacements = new int[vertexCount * 3];
        vertexFlags = new int[vertexCount];

        // Previous equals current for every vertex, so the first physics step starts with zero
        // velocity.
        int vi = 0;
        for (int i = 0; i < vertexCount; i++) {
            int entryX = ResourceCache.getPixel(tmp, i, 0);
            int entryY = ResourceCache.getPixel(tmp, i, 1);
            int entryZ = ResourceCache.getPixel(tmp, i, 2);
            int entryW = ResourceCache.getPixel(tmp, i, 4);
            int entryV = ResourceCache.getPixel(tmp, i, 3);
            vertices[vi + 0] = entryX;
            vertices[vi + 1] = entryY;
            vertices[vi + 2] = entryZ;
            vertices[vi + 3] = entryX;
            vertices[vi + 4] = entryY;
            vertices[vi + 5] = entryZ;
            vertices[vi + 6] = entryW;
            vertexFlags[i] = entryV;
            vi += vertexStride;
        }

        // Compute initial basis and bounds
        applyPins(0);
        resetBasis();
        applyPins(1);
        savedBasis.copyFrom(basis);

        // updateCenter(true) runs both pin phases again before computing the centroid and bounds;
        // copying it into prevCenter makes the first delta zero.
        updateCenter(true);
        prevCenter.copyFrom(center);

        active = false;
        insideFrames = 0;
        destroyCountdown = 0;
    }

    // ======================================================================
    // Core simulation update
    // ======================================================================

    public final void update() {
        // Inactive bodies keep their positions and their tracking counters unchanged.
        if (!active) return;
        updating = true;
        // Cleared each update so only vertices placed by this animated frame are protected from
        // pins; the physics path leaves it at zero.
        lockedMask = 0;

        if (isAnimating()) {
            // ---- Skeletal animation path ----
            int animIdx = animIndex;
            // Swap pose and savedPose
            int[] temp = pose;
            pose = savedPose;
            savedPose = temp;
            int[] writePose = temp;

            // Copy current positions to previous
            int vi = 0;
            int stride = 7;
            for (int i = 0; i < vertexCount; i++) {
                vertices[vi + 3] = vertices[vi + 0];
                vertices[vi + 4] = vertices[vi + 1];
                vertices[vi + 5] = vertices[vi + 2];
                vi += stride;
            }

            // Apply root position
            int ri = rootIndex * stride;
            vertices[ri + 0] = rootPos.x;
            vertices[ri + 1] = rootPos.y;
            vertices[ri + 2] = rootPos.z;

            prevCenter.copyFrom(center);

            // Compute root rotation from the root basis
            rotation.fromMatrix(rootBasis);
            writePose[0] = rotation.w;
            writePose[1] = rotation.x;
            writePose[2] = rotation.y;
            writePose[3] = rotation.z;

            // Animated vertex processing
            int[] jd = jointData;
            // The five Vec3 and one Quaternion obtained here are returned by the release calls
            // after the loop; an added obtain needs a matching release.
            Quaternion q1 = Quaternion.obtain();
            Vec3 tmpBuf0 = Vec3.obtain();
            Vec3 tmpBuf1 = Vec3.obtain();
            Vec3 tmpBuf2 = Vec3.obtain();
            Vec3 tmpBuf3 = Vec3.obtain();
            Vec3 offset = Vec3.obtain();
            offset.copyFrom(Vec3.ZERO);

            // Get animation data
            int animEntry = ResourceCache.getPixel(animSource, animIdx, 4);
            short[] animData = ResourceCache.getShorts(animEntry);
            int entryCount = ResourceCache.getHeight(animEntry);
            int frameCount = ResourceCache.getPixel(animSource, animIdx, 0);
            // For example 40 rows over 4 frames gives 10 rows per frame.
            int animStride = entryCount / frameCount;
            int totalTicks = ResourceCache.getPixel(animSource, animIdx, 3);
            // timePos counts frames in 1/1024 units: animFrame 30, totalTicks 60 and 4 frames give
            // (30720 / 60) * 4 = 2048, which is frame 2 with fraction 0.
            int timePos = (animFrame << 10) / totalTicks * frameCount;
            int oneFrame = frameCount << 10;
            // Past the end, loop mode 0 wraps and mode 1 runs backwards on odd cycles, so with 4
            // frames timePos 5120 becomes 4096 - 1024 = 3072; other modes fall through to the
            // clamp below.
            if (timePos > oneFrame) {
                int loopMode = ResourceCache.getPixel(animSource, animIdx, 1);
                if (loopMode == 0) {
                    timePos = timePos % oneFrame;
                } else if (loopMode == 1) {
                    int cycle = (timePos / oneFrame) & 1;
                    if (cycle == 0) {
                        timePos = timePos % oneFrame;
                    } else {
                        timePos = oneFrame - timePos % oneFrame;
                    }
                }
            }

            // frame0 is the whole frame and frame1 the fraction from 0 to 1023 toward the next
            // one.
            int frame0 = timePos >> 10;
            int frame1 = timePos & 1023;
            int nextFrame = frame0 + 1;
            // At or past the last frame both keys use the last frame at full weight: 4 frames and
            // timePos 3500 give frame0 3, nextFrame 4, so both become 3.
            if (nextFrame >= frameCount) {
                nextFrame = frame0 = frameCount - 1;
                frame1 = 1024;
            } else if (frame0 <= 0) {
                frame1 = 0;
            }

            int offset0 = frame0 * animStride;
            int offset1 = nextFrame * animStride;
            // Long accumulators so summing many int coordinates cannot overflow before the
            // division.
            long accX = 0, accY = 0, accZ = 0;
            int accCount = 0;

            for (int ai = 0; ai < animStride; ai++) {
                int idx0 = (offset0 + ai) * 5;
                int idx1 = (offset1 + ai) * 5;
                short flag = animData[idx0 + 0];
                // Flag 0 rows carry the root translation, not a joint; the result waits in offset
                // for joints with parent 0, so it only reaches those placed after it within the
                // frame.
                if (flag == 0) {
                    // Simple keyframe
                    short ax0 = animData[idx0 + 2];
                    short ay0 = animData[idx0 + 3];
                    short az0 = animData[idx0 + 4];
                    tmpBuf3.set(animData[idx1 + 2], animData[idx1 + 3], animData[idx1 + 4]);
                    offset.set(ax0, ay0, az0);
                    offset.moveToward(tmpBuf3, frame1);
                    offset.scale(shapeScale);
                    continue;
                }

                // Rotation + translation keyframe
                int jIdx = flag * 11;
                int profA = jd[jIdx + 7];
                int profB = jd[jIdx + 0];
                int profC = jd[jIdx + 1];
                int profD = jd[jIdx + 6];

                short qw0 = animData[idx0 + 1];
                short qx0 = animData[idx0 + 2];
                short qy0 = animData[idx0 + 3];
                short qz0 = animData[idx0 + 4];
                short qw1 = animData[idx1 + 1];
                short qx1 = animData[idx1 + 2];
                short qy1 = animData[idx1 + 3];
                short qz1 = animData[idx1 + 4];
                // Blends the two keyframe quaternions by the fraction frame1 out of 1024.
                rotation.slerp(qw0, qx0, qy0, qz0, qw1, qx1, qy1, qz1, frame1);

                // Columns 0 and 1 of the joint are its start and end vertices; their current
                // positions are loaded before placement.
                int skinOff0 = profB * stride;
                int skinOff1 = profC * stride;
                int p0 = skinOff0 + 0;
                tmpBuf0.x = vertices[p0++];
                tmpBuf0.y = vertices[p0++];
                tmpBuf0.z = vertices[p0];
                int p1 = skinOff1 + 0;
                tmpBuf1.x = vertices[p1++];
                tmpBuf1.y = vertices[p1++];
                tmpBuf1.z = vertices[p1];

                int cx = jd[jIdx + 8];
                int cy = jd[jIdx + 9];
                int cz = jd[jIdx + 10];

                // The parent's slot must have been written earlier in this frame's rows; otherwise
                // it still holds rotations from two updates back, because writePose is the older
                // buffer.
                if (profA >= 0) {
                    // Parent joint rotation
                    int pIdx = profA << 2;
                    q1.w = writePose[pIdx + 0];
                    q1.x = writePose[pIdx + 1];
                    q1.y = writePose[pIdx + 2];
                    q1.z = writePose[pIdx + 3];

                    // A nonzero offset in columns 8..10 moves the start vertex to the parent's
                    // anchor vertex plus that offset rotated by the parent rotation.
                    if ((cx != 0) || (cy != 0) || (cz != 0)) {
                        tmpBuf0.set(cx, cy, cz);
                        q1.rotateVector(tmpBuf0);
                        int mJIdx = profA * 11;
                        // The anchor is the parent's column 0 vertex, falling back to column 2 and
                        // then column 4 when it is negative.
                        int mBIdx = jd[mJIdx + 0];
                        if (mBIdx < 0) {
                            mBIdx = jd[mJIdx + 2];
                        }
                        if (mBIdx < 0) {
                            mBIdx = jd[mJIdx + 4];
                        }
                        int mOff = mBIdx * stride;
                        tmpBuf0.x += vertices[mOff + 0];
                        tmpBuf0.y += vertices[mOff + 1];
                        tmpBuf0.z += vertices[mOff + 2];
                        // Children of joint 0 also get the root offset turned by rootBasis, which
                        // is how the flag 0 translation moves the skeleton.
                        if (profA == 0) {
                            tmpBuf2.copyFrom(offset);
                            rootBasis.transformVector(tmpBuf2);
                            tmpBuf0.add(tmpBuf2);
                        }
                    }
                    // The keyframe rotation is combined with the parent's so the stored pose is in
                    // the parent-inclusive frame.
                    rotation.multiply(q1);
                }

                // The end vertex lies the column 6 length along the rotated x axis from the start
                // vertex.
                tmpBuf1.set(profD, 0, 0);
                rotation.rotateVector(tmpBuf1);
                tmpBuf1.add(tmpBuf0);

                // Both placed vertices are locked so the pin passes later in this update do not
                // move them.
                lockedMask |= (1 << profB);
                lockedMask |= (1 << profC);

                int wIdx = flag << 2;
                writePose[wIdx + 0] = rotation.w;
                writePose[wIdx + 1] = rotation.x;
                writePose[wIdx + 2] = rotation.y;
                writePose[wIdx + 3] = rotation.z;

                vertices[skinOff0 + 0] = tmpBuf0.x;
                vertices[skinOff0 + 1] = tmpBuf0.y;
                vertices[skinOff0 + 2] = tmpBuf0.z;
                vertices[skinOff1 + 0] = tmpBuf1.x;
                vertices[skinOff1 + 1] = tmpBuf1.y;
                vertices[skinOff1 + 2] = tmpBuf1.z;

                // Only end vertices of joint rows contribute to the centroid.
                accX += tmpBuf1.x;
                accY += tmpBuf1.y;
                accZ += tmpBuf1.z;
                accCount++;
            }

            // Pop temp objects
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Quaternion.release();

            // Centroid of the placed joints (a root offset places none)
            if (accCount > 0) {
                center.set((int) (accX / accCount), (int) (accY / accCount), (int) (accZ / accCount));
            }

            // One tick per animated update; setAnimProgress can jump this directly.
            animFrame++;

            // Recompute basis + bounds
            applyPins(0);
            resetBasis();
            applyPins(1);
            computeBounds();

        } else {
            // ---- Physics simulation path ----
            savedBasis.copyFrom(basis);
            prevCenter.copyFrom(center);

            // Copy current vertex positions to previous
            int[] vBuf = vertices;
            int[] dBuf = displacements;
            int limit = unitScale;
            // With unitScale 1024 and gravity 20 this gives (20 * 1024 >> 10) * 1024 >> 10 = 20.
            int gravityStep = (gravity * limit >> 10) * limit >> 10;

            int vi = 0;
            int di = 0;
            int step = 7;
            for (int i = 0; i < vertexCount; i++) {
                int wt = vBuf[vi + 6];
                // Vertices with weight zero or less neither move nor consume their displacement,
                // which stays pending.
                if (wt > 0) {
                    int x0 = vBuf[vi + 0];
                    int y0 = vBuf[vi + 1];
                    int z0 = vBuf[vi + 2];
                    int px0 = vBuf[vi + 3];
                    int py0 = vBuf[vi + 4];
                    int pz0 = vBuf[vi + 5];

                    int ox = dBuf[di + 0];
                    dBuf[di + 0] = 0;
                    int oy = dBuf[di + 1];
                    dBuf[di + 1] = 0;
                    int oz = dBuf[di + 2];
                    dBuf[di + 2] = 0;

                    // Velocity is current minus previous plus the pending offset: x0 5000, px0
                    // 4900, ox 0 gives vx 100, so x becomes 5100 and previous 5000.
                    int vx = x0 - px0 + ox;
                    int vy = y0 - py0 + oy;
                    int vz = z0 - pz0 + oz;
                    vy -= gravityStep;

                    // Save current as previous
                    vBuf[vi + 3] = x0;
                    vBuf[vi + 4] = y0;
                    vBuf[vi + 5] = z0;

                    // Apply velocity
                    vBuf[vi + 0] = x0 + vx;
                    vBuf[vi + 1] = y0 + vy;
                    vBuf[vi + 2] = z0 + vz;
                } else {
                    // Fixed vertex - just copy position to previous
                    vBuf[vi + 3] = vBuf[vi + 0];
                    vBuf[vi + 4] = vBuf[vi + 1];
                    vBuf[vi + 5] = vBuf[vi + 2];
                }
                vi += step;
                di += 3;
            }

            // Apply constraints (iterative)
            int iterations = readField(7);
            // Kinds run in a fixed order each pass, so later kinds and the listener see the
            // corrections of earlier ones.
            for (int iter = 0; iter < iterations; iter++) {
                if (linkCount > 0) applyLinks();
                if (planeCount > 0) applyPlanes();
                if (clampCount > 0) applyClamps();
                if (groupCount > 0) applyGroups();
                if (bendCount > 0) applyBends();
                // The listener receives the live vertex and flag arrays and may move vertices
                // directly.
                if (SoftBody.listener != null) {
                    SoftBody.listener.onCollide(this, vertices, vertexFlags);
                }
            }

            // Recompute local coordinate systems
            applyPins(0);
            resetBasis();
            applyPins(1);
            updateCenter(false);
            // Tracking runs after updateCenter because it compares the new center with prevCenter.
            updateTracking();
        }

        changed = false;
        // Reset to -1 so the next applyGroups call is not skipped.
        cachedIndex = -1;
    }

    // ======================================================================
    // Apply delta transform
    // ======================================================================

    public final int getVertexCount() {
        return vertexCount;
    }

    public static void setGlobalScale(int scale) {
        // Static, so it changes the interpolation of every body at once.
        globalScale = scale;
    }

    /**
     * Rigidly re-places every vertex: the current position, taken relative to center, is
     * transformed by rotMatrix and shifted by posOffset; the same center-relative vector is
     * transformed by scaleMatrix and shifted by rotOffset into the previous slots. The two
     * transforms together set the velocity the next physics step sees; center, basis and bounds
     * are not recomputed here.
     */
    public final void applyDelta(Vec3 posOffset, Matrix3 rotMatrix, Vec3 rotOffset, Matrix3 scaleMatrix) {
        int tx = center.x;
        int ty = center.y;
        int tz = center.z;
        int px = posOffset.x;
        int py = posOffset.y;
        int pz = posOffset.z;
        int sx = rotOffset.x;
        int sy = rotOffset.y;
        int sz = rotOffset.z;
        int previousIndex = 0;
        int count = vertexCount;
        int[] verts = vertices;

        for (int i = 0; i < count; i++) {
            // Both transforms start from the current position, so the old previous position is
            // discarded.
            int rx = verts[previousIndex + 0] - tx;
            int ry = verts[previousIndex + 1] - ty;
            int rz = verts[previousIndex + 2] - tz;

            // Transform the current position
            int x0 = rx;
            int y0 = ry;
            int z0 = rz;
            rotMatrix.transformInto(rx, ry, rz, verts, previousIndex + 0);
            verts[previousIndex + 0] += px;
            verts[previousIndex + 1] += py;
            verts[previousIndex + 2] += pz;

            // Transform the previous position
            scaleMatrix.transformInto(x0, y0, z0, verts, previousIndex + 3);
            verts[previousIndex + 3] += sx;
            verts[previousIndex + 4] += sy;
            verts[previousIndex + 5] += sz;
            previousIndex += 7;
        }
    }

    // ======================================================================
    // Update center of mass from vertex positions
    // ======================================================================

    private void updateCenter(boolean reapplyPins) {
        // Only init passes true; the update paths run the pins themselves before calling this.
        if (reapplyPins) {
            applyPins(0);
            applyPins(1);
        }

        int[] buf = vertices;
        long sx = 0;
        long sy = 0;
        long sz = 0;
        int step = 7;
        int n = vertexCount;
        int vi = 0;

        // Visits each vertex once; the long sums are divided by vertexCount below, which throws
        // ArithmeticException when there are no vertices.
        while (--n >= 0) {
            sx += buf[vi + 0];
            sy += buf[vi + 1];
            sz += buf[vi + 2];
            vi += step;
        }

        int cx = (int) (sx / vertexCount);
        int cy = (int) (sy / vertexCount);
        int cz = (int) (sz / vertexCount);
        center.x = cx;
        center.y = cy;
        center.z = cz;

        // Bounds use the center just computed, so this must follow the centroid step.
        computeBounds();
    }

    // ======================================================================
    // Compute axis-aligned bounding box and radius
    // ======================================================================

    private void computeBounds() {
        int[] vBuf = vertices;
        int step = 7;
        // Extreme starting values make the first vertex replace all six bounds.
        minBound.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        maxBound.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

        long cx = center.x;
        long cy = center.y;
        long cz = center.z;
        int n = vertexCount;
        int mnx = minBound.x;
        int mny = minBound.y;
        int mnz = minBound.z;
        int mxx = maxBound.x;
        int mxy = maxBound.y;
        int mxz = maxBound.z;
        long maxDistSq = Integer.MIN_VALUE;
        int vi = 0;

        while (--n >= 0) {
            int vx = vBuf[vi + 0];
            int vy = vBuf[vi + 1];
            int vz = vBuf[vi + 2];

            if (vx < mnx) mnx = vx;
            if (vy < mny) mny = vy;
            if (vz < mnz) mnz = vz;
            if (vx > mxx) mxx = vx;
            if (vy > mxy) mxy = vy;
            if (vz > mxz) mxz = vz;

            long dx = vx - cx;
            long dy = vy - cy;
            long dz = vz - cz;
            // The shift keeps the squared distance in 1024 scale: a vertex 2048 away gives 4194304
            // >> 10 = 4096.
            long distSq = (dx * dx + dy * dy + dz * dz) >> 10;
            if (distSq > maxDistSq) maxDistSq = distSq;
            vi += step;
        }

        minBound.set(mnx, mny, mnz);
        maxBound.set(mxx, mxy, mxz);
        // getRadius shifts this right by 10 again, so 4096 is reported as 4.
        radiusSq = (int) maxDistSq;
    }

    // ======================================================================
    // Visibility / tracking
    // ======================================================================

    public final void setActive(boolean state) {
        // A destroyed body stays inactive; a true request still resets the settle counter.
        active = state && !destroyed;
        if (state) insideFrames = 0;
    }

    public final void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public final boolean isVisible() {
        return visible;
    }

    // ======================================================================
    // Query methods
    // ======================================================================

    private boolean isAnimating() {
        if (animIndex >= 0) return true;
        return false;
    }

    public final int getAnimIndex() {
        return animIndex;
    }

    public final void getRootPosition(Vec3 out) {
        getJointPosition(rootIndex, out);
    }

    public final void getVertex(int index, Vec3 out) {
        // Copies the current position of the vertex, with no interpolation.
        out.set(vertices, index * 7);
    }

    // Vertex position interpolated between the previous and current step
    public final void getJointPosition(int jointIndex, Vec3 out) {
        // Blends previous toward current by globalScale: previous x 1000, current 2000 and scale
        // 512 give 1000 + (1000 * 512 >> 10) = 1500.
        int scale = globalScale;
        int vi = jointIndex * 7 + 3;  // previous position
        int ri = jointIndex * 7;      // current position
        int[] vBuf = vertices;
        int px = vBuf[vi++];
        int py = vBuf[vi++];
        int pz = vBuf[vi];
        int cx = vBuf[ri++];
        int cy = vBuf[ri++];
        int cz = vBuf[ri];
        out.x = px + ((cx - px) * scale >> 10);
        out.y = py + ((cy - py) * scale >> 10);
        out.z = pz + ((cz - pz) * scale >> 10);
    }

    public final int getRadius() {
        return radiusSq >> 10;
    }

    /**
     * Blends the two centers by globalScale and then applies divideBy32(5), the same step
     * getScaledDelta uses.
     */
    public final void getInterpolatedCenter(Vec3 out) {
        out.lerp(prevCenter, center, globalScale);
        out.divideBy32(5);
    }

    public final int getDataIndex() {
        return dataIndex;
    }

    public static void setListener(SceneVisitor v) {
        SoftBody.listener = v;
    }

    // Apply spring displacement to a vertex
    public final void applySpring(int vertexIndex, Vec3 direction) {
        // Removes part of one vertex's velocity per axis: x0 2000, px 1000, dx 1024 give tx 1000,
        // and stiffness 512 moves x0 to 1500, halving the velocity because the previous slot is
        // left unchanged.
        int[] buf = vertices;
        int x0 = buf[vertexIndex * 7 + 0];
        int y0 = buf[vertexIndex * 7 + 1];
        int z0 = buf[vertexIndex * 7 + 2];
        int px = buf[vertexIndex * 7 + 3];
        int py = buf[vertexIndex * 7 + 4];
        int pz = buf[vertexIndex * 7 + 5];

        int dx = direction.x;
        int dy = direction.y;
        int dz = direction.z;

        int tx = (dx * (x0 - px)) >> 10;
        int ty = (dy * (y0 - py)) >> 10;
        int tz = (dz * (z0 - pz)) >> 10;

        int k = stiffness;
        x0 -= tx * k >> 10;
        y0 -= ty * k >> 10;
        z0 -= tz * k >> 10;

        buf[vertexIndex * 7 + 0] = x0;
        buf[vertexIndex * 7 + 1] = y0;
        buf[vertexIndex * 7 + 2] = z0;
    }

    // ---- Animation control ----

    public final void setAnimProgress(int progress) {
        // Progress is clamped to 0..1024 of the full duration: 512 with a 120-tick total sets
        // animFrame to 60.
        animFrame = (MathUtil.clamp(progress, 0, 1024) * getAnimFrameCount()) >> 10;
    }

    public final void setRoot(Vec3 pos, Matrix3 rot) {
        // Copies into objects made by startAnimation, so this needs an animation to have been
        // started once.
        rootPos.copyFrom(pos);
        rootBasis.copyFrom(rot);
    }

    public final void useFixedScale(int scale) {
        shapeScale = scale;
    }

    // ======================================================================
    // Start/stop animation
    // ======================================================================

    public final void startAnimation(int index) {
        // Pose buffers are made once, 4 ints per joint sized from the joint table; later calls
        // keep the rotations left by the previous animation.
        if (rootPos == null) {
            rootPos = new Vec3();
            rootBasis = new Matrix3();
            int jCount = ResourceCache.getHeight(readField(3));
            savedPose = new int[jCount << 2];
            pose = new int[jCount << 2];
            Quaternion.fillUnit(savedPose, 0, jCount);
            Quaternion.fillUnit(pose, 0, jCount);
        }
        animIndex = index;
        animFrame = 0;
    }

    public final void stopAnimation() {
        // Returns to the physics path; previous positions remain from the last animated frame, so
        // the first physics step carries that motion on as velocity.
        animIndex = -1;
        animFrame = 0;
    }

    public final int endAnimation() {
        // Returns -1 until animFrame reaches the total, then stops the animation and returns its
        // index once, so callers can poll it each update.
        if (!isAnimating()) return -1;
        int frameCount = getAnimFrameCount();
        if (animFrame < frameCount) return -1;
        int lastAnimIndex = animIndex;
        stopAnimation();
        return lastAnimIndex;
    }

    /**
     * Ticks are doubled for loop mode 1 and multiplied by column 2: 60 ticks, mode 1, multiplier 2
     * give 240.
     */
    private int getAnimFrameCount() {
        int baseDur = ResourceCache.getPixel(animSource, animIndex, 3);
        int loopMode = ResourceCache.getPixel(animSource, animIndex, 1);
        int multiplier = ResourceCache.getPixel(animSource, animIndex, 2);
        int duration = baseDur;
        if (loopMode == 1) duration *= 2;
        return duration * multiplier;
    }

    public final int getAnimProgress() {
        int total = getAnimFrameCount();
        // A 0..1024 fraction of the total; a zero total throws ArithmeticException.
        return (animFrame << 10) / total;
    }

    // ======================================================================
    // Constraint dispatch
    // ======================================================================

    public final void applyConstraints() {
        // One pass of each present constraint kind, without the listener, pins or a basis rebuild.
        if (linkCount > 0) applyLinks();
        if (planeCount > 0) applyPlanes();
        if (clampCount > 0) applyClamps();
        if (groupCount > 0) applyGroups();
        if (bendCount > 0) applyBends();
    }

    // ---- Link constraint: maintain rest distance between vertex pairs ----
    private void applyLinks() {
        int[] vBuf = vertices;
        int[] lp = linkPairs;

        // Advances 4 ints per link.
        int byteStride = 0;
        for (int i = 0; i < linkCount; i++) {
            int idxA = lp[byteStride + 0];
            int idxB = lp[byteStride + 1];
            int strength = lp[byteStride + 3];
            long restSq = lp[byteStride + 2];

            int ai = idxA * 7;
            int bi = idxB * 7;

            int x0 = vBuf[ai + 0];
            int y0 = vBuf[ai + 1];
            int z0 = vBuf[ai + 2];
            int w0 = vBuf[ai + 6];

            int x1 = vBuf[bi + 0];
            int y1 = vBuf[bi + 1];
            int z1 = vBuf[bi + 2];
            int w1 = vBuf[bi + 6];

            long dx = x1 - x0;
            long dy = y1 - y0;
            long dz = z1 - z0;
            long distSq = (dx * dx + dy * dy + dz * dz) >> 10;

            // The ratio is 512 when the squared gap equals the rest value, so deflection is zero
            // at rest, positive when too close and negative when stretched.
            long ratio = (restSq << 10) / (distSq + restSq);
            // Example: rest 1000 and squared gap 3000 give 1024000 / 4000 = 256, so deflection is
            // -256.
            int deflection = (int) ratio - 512;

            // Strength 1024 applies the full correction; 512 applies half.
            if (strength != 1024) {
                deflection = (deflection * strength) >> 10;
            }

            int total = w0 + w1;
            long correction;
            // Unequal weights divide the deflection by their sum and move each end in proportion
            // to its own weight, so a zero-weight vertex stays put; a deflection smaller than the
            // weight sum truncates to no correction.
            if (w0 != w1) {
                correction = deflection / total;
                long cx = (dx * correction) >> 10;
                long cy = (dy * correction) >> 10;
                long cz = (dz * correction) >> 10;
                x0 -= (int) (cx * w0);
                y0 -= (int) (cy * w0);
                z0 -= (int) (cz * w0);
                x1 += (int) (cx * w1);
                y1 += (int) (cy * w1);
                z1 += (int) (cz * w1);
            } else {
                // Equal weights, including both zero, split the correction evenly: deflection -256
                // moves each end a quarter of the gap toward the other, halving it.
                correction = (dx * deflection) >> 10;
                long ccy = (dy * deflection) >> 10;
                long ccz = (dz * deflection) >> 10;
                int cx2 = (int) correction;
                int cy2 = (int) ccy;
                int cz2 = (int) ccz;
                x0 -= cx2;
                y0 -= cy2;
                z0 -= cz2;
                x1 += cx2;
                y1 += cy2;
                z1 += cz2;
            }

            vBuf[ai + 0] = x0;
            vBuf[ai + 1] = y0;
            vBuf[ai + 2] = z0;
            vBuf[bi + 0] = x1;
            vBuf[bi + 1] = y1;
            vBuf[bi + 2] = z1;

            byteStride += 4;
        }
    }

    // ---- Plane constraint: keep masked vertices at a minimum distance from a source vertex along a basis axis ----
    private void applyPlanes() {
        // The basis is rebuilt first because earlier passes in this iteration may have moved joint
        // 0's vertices.
        resetBasis();
        Matrix3 d = basis;
        int[] vBuf = vertices;
        int n = vertexCount;
        int vi = 0;
        int[] pl = planeLinks;

        for (int i = 0; i < planeCount; i++) {
            Vec3 normal = d.getAxis(pl[vi + 1]);
            int srcIdx = pl[vi + 0];
            long offset = pl[vi + 2];
            int mask = pl[vi + 3];

            int sx = vBuf[srcIdx * 7 + 0];
            int sy = vBuf[srcIdx * 7 + 1];
            int sz = vBuf[srcIdx * 7 + 2];
            int sw = vBuf[srcIdx * 7 + 6];

            for (int j = 0; j < n; j++) {
                // Bit j of the mask selects vertex j.
                if ((1 << j & mask) == 0) continue;

                int vx = vBuf[j * 7 + 0];
                int vy = vBuf[j * 7 + 1];
                int vz = vBuf[j * 7 + 2];
                int vw = vBuf[j * 7 + 6];

                // Projection of the source-minus-vertex offset onto the chosen basis axis, back in
                // 1024 scale.
                long proj = (long) (sx - vx) * normal.x
                        + (long) (sy - vy) * normal.y
                        + (long) (sz - vz) * normal.z;
                proj >>= 10;

                // Example: offset 100 and projection 40 give penetration 60, and weights 1 and 1
                // give factor 30; a zero weight sum throws ArithmeticException.
                if (proj < offset) {
                    long penetration = offset - proj;
                    int factor = (int) (penetration / (sw + vw));
                    int sep = (normal.x * factor) >> 10;
                    int sep2 = (normal.y * factor) >> 10;
                    int sep3 = (normal.z * factor) >> 10;
                    // The source position is only updated locally
                    sx += sep * sw;
                    sy += sep2 * sw;
                    sz += sep3 * sw;
                    vBuf[j * 7 + 0] = vx - sep * vw;
                    vBuf[j * 7 + 1] = vy - sep2 * vw;
                    vBuf[j * 7 + 2] = vz - sep3 * vw;
                }
            }

            vi += 4;
        }
    }

    // ---- Clamp constraint: pull vertices toward a plane ----
    private void applyClamps() {
        // Each clamp moves every masked vertex along its normal toward the plane from either side,
        // ignoring vertex weights.
        int n = vertexCount;
        int[] cp = clampPlanes;
        int[] vBuf = vertices;
        int vi = 0;

        for (int i = 0; i < clampCount; i++) {
            int nx = cp[vi + 0];
            int ny = cp[vi + 1];
            int nz = cp[vi + 2];
            int offset = cp[vi + 3];
            int weight = cp[vi + 4];
            int mask = cp[vi + 5];

            for (int j = 0; j < n; j++) {
                if ((mask & 1 << j) == 0) continue;

                int vx = vBuf[j * 7 + 0];
                int vy = vBuf[j * 7 + 1];
                int vz = vBuf[j * 7 + 2];

                // Signed position of the vertex along the normal.
                int dot = (int) ((long) vx * nx + (long) vy * ny + (long) vz * nz >> 10);
                // Example: offset 500, dot 300 and weight 512 give delta 100, so normal (0, 1024,
                // 0) raises y by 100; weight 1024 lands the vertex on the plane.
                int delta = ((offset - dot) * weight) >> 10;

                int ox = (nx * delta) >> 10;
                int oy = (ny * delta) >> 10;
                int oz = (nz * delta) >> 10;

                vBuf[j * 7 + 0] = vx + ox;
                vBuf[j * 7 + 1] = vy + oy;
                vBuf[j * 7 + 2] = vz + oz;
            }

            vi += 6;
        }
    }

    // ---- Group constraint: keep a vertex on the positive side of joint-space directions ----
    private void applyGroups() {
        // Skipped entirely while a cached slot is set.
        if (cachedIndex >= 0) return;

        int[] tmpInt = scratch;
        int[] gi = groupIndices;
        int[] gs = groupSizes;
        Matrix3 basisCopy = Matrix3.obtain();
        int[] vBuf = vertices;
        int gIdx = 0;

        for (int g = 0; g < groupCount; g++) {
            int j = gi[gIdx + 0];
            // Each group's frame comes from its joint's current vertex positions.
            computeBasisFromVertices(vertices, 0, j, basisCopy);

            int aVi = gi[gIdx + 1] * 7;
            int bVi = gi[gIdx + 2] * 7;
            int wA = vBuf[aVi + 6];
            int wB = vBuf[bVi + 6];

            int[] poles = groupLinks[g];
            int poleCount = gs[g];
            int stride = groupStride;

            int pi = 0;
            for (int k = 0; k < poleCount; k++) {
                // Positions are re-read for every pole so corrections from earlier poles carry
                // into later checks.
                int ax = vBuf[aVi + 0];
                int ay = vBuf[aVi + 1];
                int az = vBuf[aVi + 2];
                int bx = vBuf[bVi + 0];
                int by = vBuf[bVi + 1];
                int bz = vBuf[bVi + 2];

                int relX = bx - ax;
                int relY = by - ay;
                int relZ = bz - az;

                // Each pole direction is turned from joint space into world space through that
                // frame.
                tmpInt[0] = poles[pi];
                tmpInt[1] = poles[pi + 1];
                tmpInt[2] = poles[pi + 2];
                basisCopy.transformArray(tmpInt, 0);

                int d0 = tmpInt[0];
                int d1 = tmpInt[1];
                int d2 = tmpInt[2];

                // Projection of A-to-B onto the pole; a negative value means B lies behind A along
                // that direction.
                int result = (int) ((long) d0 * relX + (long) d1 * relY + (long) d2 * relZ >> 10);

                if (result < 0) {
                    // The shortfall is split by weight: B moves forward along the direction and A
                    // backward; a zero weight sum throws ArithmeticException.
                    int deficit = result / (wA + wB);
                    int sep = (int) ((long) d0 * deficit >> 10);
                    int sep2 = (int) ((long) d1 * deficit >> 10);
                    int sep3 = (int) ((long) d2 * deficit >> 10);

                    vBuf[bVi + 0] -= sep * wB;
                    vBuf[bVi + 1] -= sep2 * wB;
                    vBuf[bVi + 2] -= sep3 * wB;
                    vBuf[aVi + 0] += sep * wA;
                    vBuf[aVi + 1] += sep2 * wA;
                    vBuf[aVi + 2] += sep3 * wA;
                }

                pi += stride;
            }

            gIdx += 4;
        }

        // Returns the Matrix3 obtained at the start of this method.
        Matrix3.release();
    }

    // ---- Bend constraint: align vertex pairs to a basis-space axis, with optional limits ----
    private void applyBends() {
        int[] bp = bendPairs;
        // Rebuilt first so bend axes follow the body's present orientation.
        resetBasis();

        int[] vBuf = vertices;
        Matrix3 d = basis;
        int xax = d.xAxis.x;
        int xay = d.xAxis.y;
        int xaz = d.xAxis.z;
        int yax = d.yAxis.x;
        int yay = d.yAxis.y;
        int yaz = d.yAxis.z;
        int zax = d.zAxis.x;
        int zay = d.zAxis.y;
        int zaz = d.zAxis.z;

        int byteOff = 0;

        for (int i = 0; i < bendCount; i++) {
            int idxA = bp[byteOff + 0];
            int idxB = bp[byteOff + 1];
            int aOff = idxA * 7;
            int bOff = idxB * 7;

            int ax = vBuf[aOff + 0];
            int ay = vBuf[aOff + 1];
            int az = vBuf[aOff + 2];
            int bx = vBuf[bOff + 0];
            int by = vBuf[bOff + 1];
            int bz = vBuf[bOff + 2];

            int nx = bp[byteOff + 5];
            int ny = bp[byteOff + 6];
            int nz = bp[byteOff + 7];

            // The local axis in columns 5..7 is mapped into world space with the basis axes as
            // columns.
            long px = nx * xax + ny * yax + nz * zax >> 10;
            long py = nx * xay + ny * yay + nz * zay >> 10;
            long pz = nx * xaz + ny * yaz + nz * zaz >> 10;

            // Component of A-to-B along that axis; moving A forward and B back by half of it each
            // cancels it, so 200 becomes 0 for a unit axis.
            long restError = (bx - ax) * px + (by - ay) * py + (bz - az) * pz;
            restError = restError >> 10;

            long correction = restError / 2;
            long shiftX = (long) (px * correction) >> 10;
            long shiftY = (long) (py * correction) >> 10;
            long shiftZ = (long) (pz * correction) >> 10;

            ax += (int) shiftX;
            ay += (int) shiftY;
            az += (int) shiftZ;
            bx -= (int) shiftX;
            by -= (int) shiftY;
            bz -= (int) shiftZ;

            // Enforce the lower limit along the limit axis
            int minLimit = bp[byteOff + 8];
            if (minLimit >= 0) {
                nx = bp[byteOff + 2];
                ny = bp[byteOff + 3];
                nz = bp[byteOff + 4];
                px = nx * xax + ny * yax + nz * zax >> 10;
                py = nx * xay + ny * yay + nz * zay >> 10;
                pz = nx * xaz + ny * yaz + nz * zaz >> 10;

                long foldDot = (int) ((bx - ax) * px + (by - ay) * py + (bz - az) * pz >> 10) - minLimit;

                if (foldDot < 0) {
                    correction = foldDot / 2;
                    shiftX = (long) (px * correction) >> 10;
                    shiftY = (long) (py * correction) >> 10;
                    shiftZ = (long) (pz * correction) >> 10;
                    ax += (int) shiftX;
                    ay += (int) shiftY;
                    az += (int) shiftZ;
                    bx -= (int) shiftX;
                    by -= (int) shiftY;
                    bz -= (int) shiftZ;
                }
            }

            // Enforce the upper limit along the limit axis
            int maxLimit = bp[byteOff + 9];
            if (maxLimit >= 0) {
                nx = bp[byteOff + 2];
                ny = bp[byteOff + 3];
                nz = bp[byteOff + 4];
                px = nx * xax + ny * yax + nz * zax >> 10;
                py = nx * xay + ny * yay + nz * zay >> 10;
                pz = nx * xaz + ny * yaz + nz * zaz >> 10;

                long foldDot = maxLimit - (int) ((bx - ax) * px + (by - ay) * py + (bz - az) * pz >> 10);

                if (foldDot < 0) {
                    correction = foldDot / 2;
                    shiftX = (long) (px * correction) >> 10;
                    shiftY = (long) (py * correction) >> 10;
                    shiftZ = (long) (pz * correction) >> 10;
                    ax -= (int) shiftX;
                    ay -= (int) shiftY;
                    az -= (int) shiftZ;
                    bx += (int) shiftX;
                    by += (int) shiftY;
                    bz += (int) shiftZ;
                }
            }

            // Written once at the end, so all three steps work on the local copies.
            vBuf[aOff + 0] = ax;
            vBuf[aOff + 1] = ay;
            vBuf[aOff + 2] = az;
            vBuf[bOff + 0] = bx;
            vBuf[bOff + 1] = by;
            vBuf[bOff + 2] = bz;

            byteOff += 10;
        }
    }

    // ---- Pin constraint: place vertices between two others, or at a fixed offset from the root ----
    private void applyPins(int phase) {
        // Runs in two phases per caller; each row applies only in the phase named by its second
        // column.
        if (pinCount <= 0) return;

        Vec3 rootVertex = Vec3.obtain();
        // The root vertex position is captured before any pin moves vertices.
        rootVertex.set(vertices, rootIndex * 7);

        int[] vBuf = vertices;
        Matrix3 d = basis;
        int[] p = pinData;
        int off = 0;
        // Vertices locked by the current animated frame are skipped.
        int flags = lockedMask;

        for (int i = 0; i < pinCount; i++) {
            int vi = p[off + 0];
            int pinPhase;
            if ((flags & 1 << vi) == 0 && (pinPhase = p[off + 1]) == phase) {
                if (pinPhase == 0) {
                    int ei0 = p[off + 2];
                    int ei1 = p[off + 3];
                    int t = p[off + 4];

                    int src0 = ei0 * 7;
                    int src1 = ei1 * 7;
                    int dst = vi * 7;

                    // The blend weight picks A at 0 and B at 1024, otherwise interpolates: A 0, B
                    // 1024 and weight 256 give 256.
                    if (t == 0) {
                        vBuf[dst++] = vBuf[src0++];
                        vBuf[dst++] = vBuf[src0++];
                        vBuf[dst] = vBuf[src0];
                    } else if (t == 1024) {
                        vBuf[dst++] = vBuf[src1++];
                        vBuf[dst++] = vBuf[src1++];
                        vBuf[dst] = vBuf[src1];
                    } else {
                        long inv = 1024 - t;
                        long a0 = vBuf[src0];
                        long a1 = vBuf[src0 + 1];
                        long a2 = vBuf[src0 + 2];
                        long b0 = vBuf[src1];
                        long b1 = vBuf[src1 + 1];
                        long b2 = vBuf[src1 + 2];
                        long tl = t;

                        long lerp0 = (a0 * inv + b0 * tl) >> 10;
                        long lerp1 = (a1 * inv + b1 * tl) >> 10;
                        long lerp2 = (a2 * inv + b2 * tl) >> 10;

                        vBuf[dst++] = (int) lerp0;
                        vBuf[dst++] = (int) lerp1;
                        vBuf[dst] = (int) lerp2;
                    }
                } else if (pinPhase == 1) {
                    int rx = p[off + 2];
                    int ry = p[off + 3];
                    int rz = p[off + 4];

                    vBuf[vi * 7 + 0] = rx;
                    vBuf[vi * 7 + 1] = ry;
                    vBuf[vi * 7 + 2] = rz;

                    d.transformArrayOffset(vertices, vi * 7, rootVertex.x, rootVertex.y, rootVertex.z);
                }
            }
            // Five ints per pin row.
            off += 5;
        }

        Vec3.release();
    }

    // ======================================================================
    // Axis vector lookup for negative axis indices (-2..-7)
    // ======================================================================

    private static Vec3 axisVector(int idx) {
        // Negative axis codes: -2..-4 give the positive unit axes and -5..-7 the negative ones;
        // callers treat -1 as unset and -4 before reaching here, and any other code returns null.
        switch (idx) {
            case -5: return Vec3.NEG_UNIT_X;
            case -6: return Vec3.NEG_UNIT_Y;
            case -7: return Vec3.NEG_UNIT_Z;
            case -2: return Vec3.UNIT_X;
            case -3: return Vec3.UNIT_Y;
            case -4: return Vec3.UNIT_Z;
        }
        return null;
    }

    // ======================================================================
    // Compute joint transform (animation or physics path)
    // ======================================================================

    public final void computeJointTransform(int jointIndex, Matrix3 out) {
        // Animated bodies take rotations straight from the stored poses; physics bodies build axes
        // from interpolated vertex positions.
        if (isAnimating()) {
            // Animation: use the latest pose quaternion directly
            int[] p = savedPose;
            int pi = jointIndex << 2;

            // At full scale the latest pose is used directly, skipping the blend.
            if (globalScale == 1024) {
                rotation.w = p[pi++];
                rotation.x = p[pi++];
                rotation.y = p[pi++];
                rotation.z = p[pi];
            } else {
                // Interpolate between previous and latest pose
                int w0 = pose[pi];
                int w1 = p[pi++];
                int x0 = pose[pi];
                int x1 = p[pi++];
                int y0 = pose[pi];
                int y1 = p[pi++];
                int z0 = pose[pi];
                int z1 = p[pi];
                rotation.slerp(w0, x0, y0, z0, w1, x1, y1, z1, globalScale);
            }
            rotation.toMatrix(out);
            return;
        }

        // Physics path: compute from joint type and vertex positions
        int[] jd = jointData;
        // The second vertex of each pair chooses the mode: zero or more takes the difference of
        // two vertices, -1 leaves that axis of out untouched, other negatives take a fixed axis.
        int ji = jointIndex * 11;
        int src0 = jd[ji + 0];
        int src1 = jd[ji + 1];
        int ref0 = jd[ji + 2];
        int ref1 = jd[ji + 3];
        int up0 = jd[ji + 4];
        int up1 = jd[ji + 5];

        // Bits 1, 2 and 4 record which of the x, y and z axes were written.
        int axes = 0;  // which axes were set

        if (src1 != -1) {
            if (src1 >= 0) {
                getJointPosition(src0, scratchA);
                getJointPosition(src1, scratchB);
                out.xAxis.difference(scratchB, scratchA);
            } else if (src1 == -4) {
                out.xAxis.set(0, 0, 1024);
            } else {
                out.xAxis.copyFrom(axisVector(src1));
            }
            axes |= 1;
        }

        if (ref1 != -1) {
            if (ref1 >= 0) {
                getJointPosition(ref0, scratchA);
                getJointPosition(ref1, scratchB);
                out.yAxis.difference(scratchB, scratchA);
            } else if (ref1 == -4) {
                out.yAxis.set(0, 0, 1024);
            } else {
                out.yAxis.copyFrom(axisVector(ref1));
            }
            axes |= 2;
        }

        if (up1 != -1) {
            if (up1 >= 0) {
                getJointPosition(up0, scratchA);
                getJointPosition(up1, scratchB);
                out.zAxis.difference(scratchB, scratchA);
            } else if (up1 == -4) {
                out.zAxis.set(0, 0, 1024);
            } else {
                out.zAxis.copyFrom(axisVector(up1));
            }
            axes |= 4;
        }

        // Orthonormalize basis based on which axes were set
        try {
            // X with Z takes precedence, then Y with Z, then X with Y; with fewer than two axes
            // out is left as written, and any exception from the orthonormalizing calls is
            // swallowed.
            if ((axes & 5) == 5) {
                out.normalize();
            } else if ((axes & 6) == 6) {
                out.orthonormalizeFromY();
            } else if ((axes & 3) == 3) {
                out.orthonormalizeFromX();
            }
        } catch (Exception ignored) {
        }
    }

    // ======================================================================
    // Basis computation
    // ======================================================================

    // Compute orthonormal basis from joint definition using given vertex positions
    private void computeBasisFromVertices(int[] posBuf, int posOff, int jointIndex, Matrix3 out) {
        // Same axis rules as computeJointTransform, but reads raw current positions from posBuf
        // without interpolation.
        int[] jd = jointData;
        int ji = jointIndex * 11;
        int src0 = jd[ji + 0];
        int src1 = jd[ji + 1];
        int ref0 = jd[ji + 2];
        int ref1 = jd[ji + 3];
        int up0 = jd[ji + 4];
        int up1 = jd[ji + 5];
        int[] vBuf = posBuf;

        int axes = 0;

        if (src1 != -1) {
            if (src1 >= 0) {
                int si = src1 * 7;
                int s0 = src0 * 7;
                out.xAxis.set(vBuf[si + 0] - vBuf[s0 + 0],
                        vBuf[si + 1] - vBuf[s0 + 1],
                        vBuf[si + 2] - vBuf[s0 + 2]);
            } else if (src1 == -4) {
                out.xAxis.set(0, 0, 1024);
            } else {
                out.xAxis.copyFrom(axisVector(src1));
            }
            axes |= 1;
        }

        if (ref1 != -1) {
            if (ref1 >= 0) {
                int ri = ref1 * 7;
                int r0 = ref0 * 7;
                out.yAxis.set(vBuf[ri + 0] - vBuf[r0 + 0],
                        vBuf[ri + 1] - vBuf[r0 + 1],
                        vBuf[ri + 2] - vBuf[r0 + 2]);
            } else if (ref1 == -4) {
                out.yAxis.set(0, 0, 1024);
            } else {
                out.yAxis.copyFrom(axisVector(ref1));
            }
            axes |= 2;
        }

        if (up1 != -1) {
            if (up1 >= 0) {
                int ui = up1 * 7;
                int u0 = up0 * 7;
                out.zAxis.set(vBuf[ui + 0] - vBuf[u0 + 0],
                        vBuf[ui + 1] - vBuf[u0 + 1],
                        vBuf[ui + 2] - vBuf[u0 + 2]);
            } else if (up1 == -4) {
                out.zAxis.set(0, 0, 1024);
            } else {
                out.zAxis.copyFrom(axisVector(up1));
            }
            axes |= 4;
        }

        try {
            if ((axes & 5) == 5) {
                out.normalize();
            } else if ((axes & 6) == 6) {
                out.orthonormalizeFromY();
            } else if ((axes & 3) == 3) {
                out.orthonormalizeFromX();
            }
        } catch (Exception ignored) {
        }
    }

    // Reset basis from current vertex positions (joint 0)
    private void resetBasis() {
        // Joint 0 defines the body frame used by pins, planes and bends.
        computeBasisFromVertices(vertices, 0, 0, basis);
    }

    // ======================================================================
    // Tracking
    // ======================================================================

    private void updateTracking() {
        // Counts down while positive; once negative the body is marked destroyed and the listener
        // notified.
        if (destroyCountdown > 0) {
            destroyCountdown--;
        } else if (destroyCountdown < 0) {
            // Destruction countdown
            destroyed = true;
            if (SoftBody.listener != null) {
                SoftBody.listener.onVisit(this);
            }
        }

        // Center movement under trackLimit counts as still; after more than maxInsideFrames such
        // updates the body deactivates and notifies the listener, so 30 allows 30 still updates
        // and stops on the 31st.
        if (trackingEnabled && active && trackLimit > 0) {
            int distSq = Vec3.distanceSquared(center, prevCenter);
            // A negative distance result does not count as still.
            if (center.isEqualTo(prevCenter) || (distSq >= 0 && distSq < trackLimit)) {
                insideFrames++;
                if (insideFrames > maxInsideFrames) {
                    setActive(false);
                    if (SoftBody.listener != null) {
                        SoftBody.listener.onVisit(this);
                    }
                }
            } else if (insideFrames > 0) {
                insideFrames--;
            }
        }
    }

    // ======================================================================
    // Public getters
    // ======================================================================

    public final void getDelta(Vec3 out) {
        // Center movement over the most recent update.
        out.difference(center, prevCenter);
    }

    public final void getScaledDelta(Vec3 out) {
        getDelta(out);
        out.divideBy32(5);
    }

    // ======================================================================
    // Field reader
    // ======================================================================

    protected final int readField(int fieldType) {
        // Reads column fieldType of this body's row in the data source.
        return ResourceCache.getPixel(dataSource, dataIndex, fieldType);
    }

    public final void setVisible(boolean vis) {
        visible = vis;
    }

    public final int[] allocBuffer(int size) {
        // Each call replaces the previous buffer; getBuffer returns the latest one, or null before
        // the first call.
        buffer = new int[size];
        return buffer;
    }

    public final int[] getBuffer() {
        return buffer;
    }
}
