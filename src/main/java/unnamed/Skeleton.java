/*
 * Simulates a skeleton of point-mass nodes in fixed-point math, where 1024 means 1.0, using node,
 * constraint and animation tables read from ResourceCache at row kind of table dataA. init loads
 * the nodes and constraint tables, places the derived nodes and records a settled starting pose.
 * Each active update either poses the bones from keyframe tracks when a frame index is set, or
 * runs a Verlet step followed by get(7) rounds of joint, slider, listener and pair solving. Both
 * paths then re-place the fixed nodes, the heading, the center and the bounds. Each node keeps its
 * previous position, so the getters can blend between the last two ticks by the static blend
 * factor.
 */
package unnamed;

public class Skeleton
{
	/**
	 * Shared by every skeleton; the attach, update and detach callbacks fire only while it is
	 * non-null.
	 */
	private static RenderListener m_listener;
	/**
	 * Values are multiplied by this and shifted right by 10, so while it stays 1024 scaled values
	 * come out unchanged.
	 */
	private static int FIXED_ONE = 1024;
	/**
	 * Interpolation factor in 1/1024 between the previous and current tick, shared by all
	 * instances; 1024 yields the current positions.
	 */
	private static int blend = 1024;

	private boolean busy;
	private Vec2 heading;
	private Vec2 prevHeading;
	private int nodeCount;
	/**
	 * Five ints per node: x, y, previous x, previous y and weight; a weight of zero or less keeps
	 * the node out of the Verlet step.
	 */
	private int[] points;
	/**
	 * Two ints per node holding impulses from addImpulse, added and then zeroed by the next Verlet
	 * step.
	 */
	private int[] velocities;
	private int[] nodeFlags;
	private Vec2 center;
	private Vec2 prevCenter;
	private Vec2 minBound;
	private Vec2 prevMin;
	private Vec2 maxBound;
	private Vec2 prevMax;
	/**
	 * Largest squared node distance from the center, shifted right by 10 so it stays in
	 * 1024-scaled units.
	 */
	private int radiusSq;
	private int dataA;
	private int kind;
	private int variant;
	public boolean active;
	private boolean finished;
	private boolean tracking;
	private int stuckFrames;
	public boolean updated;
	private int cooldown;
	/**
	 * While zero or more, update skips solveJoints; every update resets it to -1.
	 */
	private int pendingIndex = -1;
	public boolean visible = true;
	private int[] scratch;
	private int damping;
	private int sleepThreshold;
	private int sleepFrames;
	private int rootNode;
	private int gravity;
	private int pairCount;
	/**
	 * Four ints per pair: node a, node b, rest value compared with the scaled squared distance,
	 * and stiffness in 1/1024.
	 */
	private int[] pairs;
	private int fixedCount;
	/**
	 * Five ints per row: node, mode (0 or 1), then the parameters read by applyFixed.
	 */
	private int[] fixed;
	private int sliderCount;
	/**
	 * Six ints per slider: node a, node b, axis x, axis y, minimum and maximum perpendicular
	 * offset, where negative limits are off.
	 */
	private int[] sliders;
	/**
	 * Six ints per row; the keyframe pass reads node a, node b, length, parent, offset x and
	 * offset y, while the direction code reads the first two as a node and a target node or code.
	 */
	private int[] jointTable;
	private int frameIndex;
	private int frameData;
	private int frameCounter;
	/**
	 * Per-bone angles; each keyframe update swaps the two buffers, so shapeBackBuffer holds the
	 * newest angles and shapeBuffer the ones before, which getNodeDirection blends.
	 */
	private short[] shapeBuffer;
	private short[] shapeBackBuffer;
	private int jointCount;
	/**
	 * Four ints per joint: reference node, node a, node c and one unused slot.
	 */
	private int[] jointNodes;
	private int[][] jointData;
	private int[] jointSizes;
	private int jointStride;
	/**
	 * One bit per node posed by the keyframe pass this tick; applyFixed leaves those nodes alone.
	 */
	private int touchedMask;

	private Vec2 tmp = new Vec2();

	/**
	 * Unit vectors at 1024 scale returned by unitForCode for the negative direction codes.
	 */
	private static final Vec2 EAST = new Vec2(1024, 0);
	private static final Vec2 SOUTH = new Vec2(0, 1024);
	private static final Vec2 WEST = new Vec2(-1024, 0);
	private static final Vec2 NORTH = new Vec2(0, -1024);

	private Vec2 tmpA = new Vec2();
	private Vec2 tmpB = new Vec2();

	public Skeleton(int a, int b, int c)
	{
		init(a, b, c);
	}

	public final int getVariant()
	{
		return variant;
	}

	/**
	 * Stores the table keys, loads every optional table, then builds the node records; the fixed
	 * nodes and heading must be placed before the previous center and bounds are copied, so the
	 * first blended readout does not jump.
	 */
	public final void init(int a, int b, int c)
	{
		tracking = true;
		dataA = a;
		kind = b;
		variant = c;

		get(10);

		damping = get(6);
		sleepThreshold = get(8);
		sleepFrames = get(9);
		rootNode = get(1);
		gravity = get(5);

		get(7);

		int blob = get(2);
		// A negative handle means the table is absent; its count stays 0 and its solver is
		// skipped.
		if (blob >= 0)
		{
			pairCount = ResourceCache.getHeight(blob);
			pairs = ResourceCache.getInts(blob);
		}
		blob = get(12);
		if (blob >= 0)
		{
			fixedCount = ResourceCache.getHeight(blob);
			fixed = ResourceCache.getInts(blob);
		}
		blob = get(14);
		if (blob >= 0)
		{
			jointCount = ResourceCache.getHeight(blob);
			jointNodes = ResourceCache.getInts(blob);
			jointData = new int[jointCount][];
			jointSizes = new int[jointCount];
			for (int i = 0; i < jointCount; ++i)
			{
				// Column 3 of each joint row holds the handle of that joint's limit table.
				int bl = ResourceCache.getPixel(blob, i, 3);
				jointData[i] = ResourceCache.getInts(bl);
				jointSizes[i] = ResourceCache.getHeight(bl);
				// Every joint's table is walked with one stride, the width of the last joint's
				// table.
				jointStride = ResourceCache.getWidth(bl);
			}
		}
		blob = get(13);
		if (blob >= 0)
		{
			sliderCount = ResourceCache.getHeight(blob);
			sliders = ResourceCache.getInts(blob);
		}

		// -1 means no keyframe track, so update takes the physics path.
		frameIndex = -1;
		frameData  = get(15);
		jointTable = ResourceCache.getInts(get(3));

		center = new Vec2();
		prevCenter = new Vec2();
		minBound = new Vec2();
		prevMin = new Vec2();
		maxBound = new Vec2();
		prevMax = new Vec2();
		heading = new Vec2();
		prevHeading = new Vec2();

		int b_0 = get(0);
		nodeCount = ResourceCache.getHeight(b_0);
		points = new int[nodeCount * 5];
		velocities = new int[nodeCount * 2];
		nodeFlags = new int[nodeCount];
		int off = 0;
		for (int i = 0; i < nodeCount; ++i)
		{
			int px = ResourceCache.getPixel(b_0, i, 0);
			int py = ResourceCache.getPixel(b_0, i, 1);
			int weight = ResourceCache.getPixel(b_0, i, 3);
			int pd = ResourceCache.getPixel(b_0, i, 2);
			points[off + 0] = px;
			points[off + 1] = py;
			// Previous equals current at load, so the first Verlet step adds only gravity and
			// impulses.
			points[off + 2] = px;
			points[off + 3] = py;
			points[off + 4] = weight;
			nodeFlags[i] = pd;
			off += 5;
		}

		// Mode 0 nodes are placed before the heading is read from row 0, and mode 1 nodes use that
		// new heading.
		applyFixed(0);
		updateHeading();
		applyFixed(1);

		prevHeading.copyFrom(heading);
		settle(true);
		prevCenter.copyFrom(center);
		prevMin.copyFrom(minBound);
		prevMax.copyFrom(maxBound);

		// A new skeleton does nothing in update until setActive(true).
		active = false;
		stuckFrames = 0;
		cooldown = 0;
	}

	/**
	 * Advances one tick; does nothing while inactive, and ends by clearing busy and pendingIndex
	 * on both paths.
	 */
	public final void update()
	{
		if (!active) return;

		updated = true;
		touchedMask = 0;

		if (hasCurrentFrame())
		{
			// keyframed animation: place each bone from interpolated key angles
			int frame = frameIndex;
			short[] angles = shapeBuffer;
			// After the swap, angles is the back buffer and receives this tick's bone angles.
			shapeBuffer = shapeBackBuffer;
			shapeBackBuffer = angles;
			int[] pts = points;
			int n = nodeCount;
			int o = 0;
			// Current positions become previous before any bone is posed, so interpolation spans
			// this tick.
			for (int i = 0; i < n; ++i)
			{
				pts[o + 2] = pts[o + 0];
				pts[o + 3] = pts[o + 1];
				o += 5;
			}
			int rootOff = rootNode * 5;
			pts[rootOff + 0] = ((Vec2) null).x;
			pts[rootOff + 1] = ((Vec2) null).y;
			prevCenter.copyFrom(center);
			int rootAngle = MathUtil.arcTan(((Vec2) null).x, ((Vec2) null).y);
			angles[0] = (short) rootAngle;
			int[] table = jointTable;
			Vec2 parentDir = Vec2.obtain();
			Vec2 dir = Vec2.obtain();
			Vec2 start = Vec2.obtain();
			Vec2 end = Vec2.obtain();
			Vec2 rootOffset = Vec2.obtain();
			Vec2 nextKey = Vec2.obtain();
			Vec2 key = Vec2.obtain();
			dir.setAngle(rootAngle);
			int track = ResourceCache.getPixel(frameData, frame, 4);
			short[] keys = ResourceCache.getShorts(track);
			int keyLength = ResourceCache.getHeight(track);
			int keyCount = ResourceCache.getPixel(frameData, frame, 0);
			// Ints per key: the first two are the root key x and y, then one angle per bone from
			// index 2 on.
			int stride = keyLength / keyCount;
			int duration = ResourceCache.getPixel(frameData, frame, 3);
			// Time in 1/1024 keys; frameCounter 3, duration 8 and keyCount 4 give (3072/8)*4 =
			// 1536, so key 1 with t = 512.
			int time = (frameCounter << 10) / duration * keyCount;
			int span = keyCount << 10;
			// Past the end, mode 0 wraps; mode 1 reverses on odd laps, so span 4096 and time 5000
			// give 4096 - 904 = 3192; other modes fall to the clamp below.
			if (time > span)
			{
				// mode 0 loops, mode 1 plays back and forth
				int mode = ResourceCache.getPixel(frameData, frame, 1);
				if (mode == 0)
				{
					time %= span;
				}
				else if (mode == 1)
				{
					if ((time / span & 1) == 0)
					{
						time %= span;
					}
					else
					{
						time = span - time % span;
					}
				}
			}
			int key0 = time >> 10;
			int t = time & 0x3ff;
			int key1;
			// Past the last key the pose holds the last key at t = 1024; within the first interval
			// t is forced to 0, so key 0 holds until key 1 is reached.
			if ((key1 = key0 + 1) >= keyCount)
			{
				key1 = key0 = keyCount - 1;
				t = 1024;
			}
			else if (key0 <= 0)
			{
				t = 0;
			}
			int base0 = key0 * stride;
			int base1 = key1 * stride;
			short kx = keys[base0];
			// Key y values and key angles are negated when read.
			int ky = -keys[base0 + 1];
			nextKey.set(keys[base1], -keys[base1 + 1]);
			key.set(kx, ky);
			key.lerpTo(nextKey, t);
			// The sums start from the interpolated root key and add each bone's end; the center is
			// that sum divided by the bone count.
			long sumX = 0L + key.x;
			long sumY = 0L + key.y;
			int count = 0;
			int bone = 1;
			for (int k = 2; k < stride; k++)
			{
				int k0 = base0 + k;
				int k1 = base1 + k;
				// Bones are rows 1 onward of jointTable, one per angle column.
				int row = bone * 6;
				int parent = table[row + 3];
				int a = table[row + 0];
				int b = table[row + 1];
				int length = table[row + 2];
				if (bone != 0) dir.setAngle(MathUtil.lerpAngle(-keys[k0 + 0], -keys[k1 + 0], t));
				int aOff = a * 5;
				int bOff = b * 5;
				start.x = pts[aOff + 0];
				start.y = pts[aOff + 1];
				end.x = pts[bOff + 0];
				end.y = pts[bOff + 1];
				int ox = table[row + 4];
				int oy = table[row + 5];
				if (parent >= 0)
				{
					// The parent's angle comes from angles, so it is this tick's only if the
					// parent row precedes this bone.
					parentDir.setAngle(angles[parent]);
					if (ox != 0 || oy != 0)
					{
						// A nonzero offset places the bone start at that offset turned by the
						// parent's angle, measured from the parent's anchor node.
						start.set(ox, oy);
						parentDir.rotateInto(start);
						int parentRow = parent * 6;
						int anchor;
						if ((anchor = table[parentRow + 0]) < 0)
						{
							anchor = table[parentRow + 0];
						}
						int anchorOff = anchor * 5;
						start.x += pts[anchorOff + 0];
						start.y += pts[anchorOff + 1];
						if (parent == 0)
						{
							rootOffset.copyFrom(key);
							((Vec2) null).rotateInto(rootOffset);
							start.add(rootOffset);
						}
					}
					dir.rotateBy(parentDir);
				}
				// The bone end lies length units along the bone's final direction from its start.
				end.set(length, 0);
				dir.rotateInto(end);
				end.add(start);
				angles[bone] = (short) MathUtil.arcTan(dir.x, dir.y);
				pts[aOff + 0] = start.x;
				pts[aOff + 1] = start.y;
				pts[bOff + 0] = end.x;
				pts[bOff + 1] = end.y;
				// Both bone nodes are marked so applyFixed does not move them this tick.
				touchedMask |= 1 << a;
				touchedMask |= 1 << b;
				sumX += end.x;
				sumY += end.y;
				bone++;
				count++;
			}
			// One release for each of the seven obtain calls above.
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
			Vec2.release();
			center.set((int) (sumX / count), (int) (sumY / count));
			// The animation clock advances one step per update.
			++frameCounter;
			applyFixed(0);
			updateHeading();
			applyFixed(1);
			// Only bounds are refreshed here, since the center is already the bone average.
			computeBounds();
		}
		else
		{
			// verlet integration followed by constraint iterations
			prevHeading.copyFrom(heading);
			prevCenter.copyFrom(center);
			int[] pts = points;
			int[] vel = velocities;
			int n = nodeCount;
			// Gravity scaled twice by FIXED_ONE/1024, so gravity 40 stays 40 while FIXED_ONE is
			// 1024.
			int stepY = (gravity * FIXED_ONE >> 10) * FIXED_ONE >> 10;
			int po = 0;
			int vo = 0;
			for (int i = 0; i < n; ++i)
			{
				if (pts[po + 4] > 0)
				{
					int x = pts[po + 0];
					int y = pts[po + 1];
					int px = pts[po + 2];
					int py = pts[po + 3];
					int vx = vel[vo + 0];
					vel[vo + 0] = 0;
					int vy = vel[vo + 1];
					vel[vo + 1] = 0;
					// Verlet step: with x 100, previous x 90 and impulse 5 the node moves to 115
					// and previous becomes 100.
					int dx = x - px + vx;
					int dy = y - py + vy + stepY;
					pts[po + 2] = x;
					pts[po + 3] = y;
					pts[po + 0] += dx;
					pts[po + 1] += dy;
				}
				else
				{
					// Weightless nodes stay put and report zero motion.
					pts[po + 2] = pts[po + 0];
					pts[po + 3] = pts[po + 1];
				}
				po += 5;
				vo += 2;
			}
			if (m_listener != null) m_listener.onAttach(this);
			// get(7) sets the number of solver rounds; zero or less runs none.
			int off = get(7);
			while (--off >= 0)
			{
				if (jointCount > 0 && pendingIndex < 0) solveJoints();
				if (sliderCount > 0) solveSliders();
				// Between sliders and pairs the listener may adjust positions, given nodeFlags.
				if (m_listener != null) m_listener.onUpdate(this, points, nodeFlags);
				if (pairCount > 0) solvePairs();
			}
			applyFixed(0);
			updateHeading();
			applyFixed(1);
			settle(false);
			// May deactivate the skeleton after too many still frames.
			updateSleep();
		}
		busy = false;
		pendingIndex = -1;
	}

	public final int getNodeCount()
	{
		return nodeCount;
	}

	public static void setBlend(int v)
	{
		blend = v;
	}

	/**
	 * Turns every node about the center: each offset goes through heading.projectTo and
	 * delta.rotateArray, then previous is set to current so the turn adds no velocity, and the
	 * center and bounds are recomputed.
	 */
	public final void applyOffset(Vec2 delta)
	{
		Vec2 h = heading;
		int n = nodeCount;
		int cx = center.x;
		int cy = center.y;
		int[] pts = points;
		int o = 0;

		for (int i = 0; i < n; i++)
		{
			int dx = pts[o + 0] - cx;
			int dy = pts[o + 1] - cy;
			h.projectTo(dx, dy, pts, o + 0);
			delta.rotateArray(pts, o + 0);
			pts[o + 0] += cx;
			pts[o + 1] += cy;
			pts[o + 2] = pts[o + 0];
			pts[o + 3] = pts[o + 1];
			o += 5;
		}

		computeCenter();
	}

	/**
	 * Stops all motion: previous equals current and queued impulses are dropped.
	 */
	public final void syncPrevious()
	{
		int[] pts = points;
		int[] vel = velocities;
		int n = nodeCount;
		int po = 0;
		int vo = 0;
		for (int i = 0; i < n; i++)
		{
			pts[po + 2] = pts[po + 0];
			pts[po + 3] = pts[po + 1];
			vel[vo + 0] = 0;
			vel[vo + 1] = 0;
			po += 5;
			vo += 2;
		}
	}

	/**
	 * With force, both fixed modes are reapplied without a heading update; either way only the
	 * center and bounds are recomputed.
	 */
	private void settle(boolean force)
	{
		if (force)
		{
			applyFixed(0);
			applyFixed(1);
		}
		computeCenter();
	}

	/**
	 * Mean node position, summed in long so large coordinates do not overflow an int, followed by
	 * the bounds.
	 */
	private void computeCenter()
	{
		int[] pts = points;
		int n = nodeCount;
		long sumX = 0;
		long sumY = 0;
		int o = 0;
		for (int i = n; --i >= 0;)
		{
			sumX += pts[o + 0];
			sumY += pts[o + 1];
			o += 5;
		}
		long cx = sumX / n;
		long cy = sumY / n;
		center.x = (int) cx;
		center.y = (int) cy;
		computeBounds();
	}

	private void computeBounds()
	{
		int[] pts = points;
		// The old bounds are saved first so prevMin and prevMax trail by one computation.
		prevMin.copyFrom(minBound);
		prevMax.copyFrom(maxBound);

		Vec2 minP = minBound;
		Vec2 maxP = maxBound;
		minP.set(0x7FFF_FFFF, 0x7FFF_FFFF);
		maxP.set(0x8000_0000, 0x8000_0000);

		long cx = center.x;
		long cy = center.y;

		int n = nodeCount;
		int o = 0;
		// Seeded with the smallest int, so the first node sets it.
		long maxRadiusSq = 0xFFFF_FFFF_8000_0000l;

		int mnX = minP.x, mnY = minP.y;
		int mxX = maxP.x, mxY = maxP.y;

		for (int i = n; --i >= 0;)
		{
			int x = pts[o + 0];
			int y = pts[o + 1];
			if (x < mnX) mnX = x;
			if (y < mnY) mnY = y;
			if (x > mxX) mxX = x;
			if (y > mxY) mxY = y;
			long d0 = x - cx;
			long d1 = y - cy;
			long d2 = d0 * d0 + d1 * d1;
			// A node 3 by 4 units away, (3072, 4096), gives 26214400 >> 10 = 25600, and getRadius
			// then returns 25.
			long dist = d2 >> 10;
			if (dist > maxRadiusSq) maxRadiusSq = dist;
			o += 5;
		}

		minP.set(mnX, mnY);
		maxP.set(mxX, mxY);

		radiusSq = (int) maxRadiusSq;
	}

	public final void setActive(boolean active)
	{
		// A finished skeleton cannot be reactivated, though a true request still clears the
		// still-frame count.
		this.active = active && !finished;
		if (active) stuckFrames = 0;
	}

	public final void setTracking(boolean tracking)
	{
		this.tracking = tracking;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final boolean isVisible()
	{
		return visible;
	}

	private boolean hasCurrentFrame()
	{
		return frameIndex >= 0;
	}

	public final void getRootPosition(Vec2 out)
	{
		getInterpolatedPoint(rootNode, out);
	}

	public final void getRootPoint(Vec2 out)
	{
		int n = rootNode * 5;
		out.set(points, n);
	}

	public final void getPoint(int index, Vec2 out)
	{
		out.set(points, index * 5);
	}

	/**
	 * With previous x 1000, current x 2024 and blend 512 the result x is 1000 + 512 = 1512.
	 */
	public final void getInterpolatedPoint(int nodeIndex, Vec2 out)
	{
		int t = Skeleton.blend;
		int off = nodeIndex * 5;
		int px = points[off + 2];
		int py = points[off + 3];
		int cx = points[off + 0];
		int cy = points[off + 1];
		int blendX = (cx - px) * t >> 10;
		int blendY = (cy - py) * t >> 10;
		out.x = px + blendX;
		out.y = py + blendY;
	}

	public final void getPrevPoint(int index, Vec2 out)
	{
		int off = index * 5;
		out.set(points, off + 2);
	}

	public final Vec2 getCenter()
	{
		return center;
	}

	public final Vec2 getPrevCenter()
	{
		return prevCenter;
	}

	public final int getRadius()
	{
		return radiusSq >> 10;
	}

	public final void getInterpolatedCenter(Vec2 out)
	{
		out.lerp(prevCenter, center, blend);
		out.divide32(5);
	}

	public final Vec2 getHeading()
	{
		return heading;
	}

	public final Vec2 getPrevHeading()
	{
		return prevHeading;
	}

	public final int getKind()
	{
		return kind;
	}

	public static void setListener(RenderListener a)
	{
		m_listener = a;
	}

	/**
	 * Shifts current and previous positions alike, plus both centers, so no velocity is created;
	 * bounds are not refreshed.
	 */
	public final void move(int dx, int dy)
	{
		int n = nodeCount;
		int o = 0;
		int[] pts = points;
		while (--n >= 0)
		{
			pts[o + 0] += dx;
			pts[o + 1] += dy;
			pts[o + 2] += dx;
			pts[o + 3] += dy;
			o += 5;
		}
		prevCenter.add(dx, dy);
		center.add(dx, dy);
	}

	/**
	 * Moves the whole skeleton so the root's current position lands on (rx, ry).
	 */
	public final void moveRootTo(int rx, int ry)
	{
		int n = rootNode * 5;
		int[] pts = points;
		int nx = pts[n + 0];
		int ny = pts[n + 1];
		move(rx - nx, ry - ny);
	}

	/**
	 * Shifts only current positions and the center, so the next Verlet step treats the shift as
	 * velocity.
	 */
	public final void translate(Vec2 offset)
	{
		int dx = offset.x;
		int dy = offset.y;
		int n = nodeCount;
		int o = 0;
		int[] pts = points;
		while (--n >= 0)
		{
			pts[o + 0] += dx;
			pts[o + 1] += dy;
			o += 5;
		}
		center.add(offset);
	}

	/**
	 * Removes a damped share of the node's last motion scaled per axis by dir; dir (1024, 0),
	 * damping 512 and motion (40, 10) pull x back by 20 and leave y.
	 */
	public final void constrainNode(int nodeIndex, Vec2 dir)
	{
		int[] pts = points;
		int off = nodeIndex * 5;
		int ox = pts[off + 0];
		int oy = pts[off + 1];
		int oprevX = pts[off + 2];
		int oprevY = pts[off + 3];
		int d = damping;
		int ddx = ox - oprevX;
		int ddy = oy - oprevY;
		int px = ddx;
		px *= dir.x;
		px >>= 10;
		int py = ddy;
		py *= dir.y;
		py >>= 10;
		int nx = ox - (px * d >> 10);
		int ny = oy - (py * d >> 10);
		pts[off + 0] = nx;
		pts[off + 1] = ny;
	}

	/**
	 * Impulses accumulate until the next Verlet step adds and clears them.
	 */
	public final void addImpulse(int nodeIndex, Vec2 force)
	{
		int fx = force.x * FIXED_ONE >> 10;
		int fy = force.y * FIXED_ONE >> 10;
		int off = nodeIndex << 1;
		int[] vel = velocities;
		vel[off] += fx;
		vel[off + 1] += fy;
	}

	/**
	 * For each joint, the direction of the reference node's table row turns each limit vector;
	 * when bone a to c points against a limit, both nodes are pushed along it.
	 */
	private void solveJoints()
	{
		int j = 0;
		int[] jn = jointNodes;
		int[] sizes = jointSizes;
		Vec2 b = tmp;
		int[] pts = points;
		for (int k = 0; k < jointCount; k++)
		{
			int parent = jn[j + 0];
			computeNodeOffset(points, 0, parent, b);
			int normX = b.x;
			int normY = b.y;

			int a = jn[j + 1];
			int c = jn[j + 2];
			int ao = a * 5;
			int co = c * 5;

			int wa = pts[ao + 4];
			int wc = pts[co + 4];

			int[] frame = jointData[k];
			int m = sizes[k];
			int stride = jointStride;
			int fo = 0;
			for (int i = 0; i < m; i++)
			{
				int axp = pts[ao + 0], ayp = pts[ao + 1];
				int cxp = pts[co + 0], cyp = pts[co + 1];
				long dx = cxp - axp;
				long dy = cyp - ayp;
				int fx = frame[fo + 0];
				int fy = frame[fo + 1];
				// limit direction rotated into the parent's orientation
				int px = fx;
				px *= normX;
				int py = fy;
				py *= normY;
				px -= py;
				// Rotation of the limit by the reference direction; limit (1024, 0) with reference
				// (0, 1024) becomes (0, 1024).
				px >>= 10;
				py = fy;
				py *= normX;
				int px2 = fx;
				px2 *= normY;
				py += px2;
				py >>= 10;
				long f = px;
				f *= dx;
				long dotY = py;
				dotY *= dy;
				f += dotY;
				f >>= 10;
				// push the nodes apart when the bone points past the limit
				if (f < 0)
				{
					// The negative overlap is shared by weight: c moves along the limit and a
					// against it, each in proportion to its own weight, raising the dot product.
					int push = (int) (f / (wa + wc));
					int ax = px * push >> 10;
					int ay = py * push >> 10;
					pts[co + 0] -= ax * wc;
					pts[co + 1] -= ay * wc;
					pts[ao + 0] += ax * wa;
					pts[ao + 1] += ay * wa;
				}
				fo += stride;
			}
			j += 4;
		}
	}

	/**
	 * Keeps each pair near its rest value with a division in place of a square root: distSq equal
	 * to the rest value gives (rest<<10)/(2 rest) - 512 = 0, no move.
	 */
	private void solvePairs()
	{
		int i = 0;
		int n = pairCount;
		int[] p = pairs;
		int[] pts = points;
		while (--n >= 0)
		{
			int a = p[i + 0];
			int b = p[i + 1];
			int stiffness = p[i + 3];
			long maxDist = p[i + 2];

			int ax = a * 5;
			int bx = b * 5;

			int ox = pts[ax + 0];
			int oy = pts[ax + 1];
			int ow = pts[ax + 4];

			int bx2 = pts[bx + 0];
			int by2 = pts[bx + 1];
			int bw = pts[bx + 4];

			long dx = bx2 - ox;
			long dy = by2 - oy;
			long distSq = dx * dx + dy * dy >> 10;

			int diff;
			if (maxDist == 0)
			{
				// A zero rest value pulls both nodes fully together, each moving half way to the
				// midpoint.
				diff = -512;
			}
			else
			{
				// Positive when closer than rest, pushing the nodes apart; rest 1024 and distSq
				// 256 give 819 - 512 = 307.
				diff = (int) ((maxDist << 10) / (distSq + maxDist));
				diff -= 512;
			}
			if (stiffness != 1024)
			{
				diff *= stiffness;
				diff >>= 10;
			}

			int ox2, oy2, ox3, oy3;

			// Equal weights, whatever their value, take the even half-and-half move; otherwise
			// each node moves by its own weight and a zero weight node stays put.
			if (ow != bw)
			{
				diff /= ow + bw;
				long dx2 = dx;
				dx2 *= diff;
				dx2 >>= 10;
				long dy2 = dy;
				dy2 *= diff;
				dy2 >>= 10;
				ox2 = (int) (ox - dx2 * ow);
				oy2 = (int) (oy - dy2 * ow);
				ox3 = (int) (bx2 + dx2 * bw);
				oy3 = (int) (by2 + dy2 * bw);
			}
			else
			{
				long dx2 = dx;
				dx2 *= diff;
				dx2 >>= 10;
				long dy2 = dy;
				dy2 *= diff;
				dy2 >>= 10;
				ox2 = (int) (ox - dx2);
				oy2 = (int) (oy - dy2);
				ox3 = (int) (bx2 + dx2);
				oy3 = (int) (by2 + dy2);
			}

			pts[ax + 0] = ox2;
			pts[ax + 1] = oy2;
			pts[bx + 0] = ox3;
			pts[bx + 1] = oy3;

			i += 4;
		}
	}

	/**
	 * Turns each slider axis by the heading, removes the separation of a and b along it by moving
	 * each half way, then clamps their perpendicular offset between the row limits.
	 */
	private void solveSliders()
	{
		int[] j = sliders;
		Vec2 n = heading;
		int[] pts = points;
		int off = 0;
		for (int i = 0; i < sliderCount; i++)
		{
			updateHeading();
			int nx = n.x;
			int ny = n.y;

			int a = j[off + 0];
			int b = j[off + 1];
			int dx = j[off + 2];
			int dy = j[off + 3];

			int ax = a * 5;
			int bx = b * 5;

			int ox = pts[ax + 0];
			int oy = pts[ax + 1];
			int ox2 = pts[bx + 0];
			int oy2 = pts[bx + 1];

			// slide axis rotated by the heading
			long dxNew = dx * nx - dy * ny >> 10;
			long dyNew = dx * ny + dy * nx >> 10;

			long d = (ox2 - ox) * dxNew + (oy2 - oy) * dyNew >> 10;

			// With axis (1024, 0), a at (0, 0) and b at (100, 50), d is 100, so a moves to (50, 0)
			// and b to (50, 50).
			long dd = d / 2;
			long shiftX = dxNew * dd >> 10;
			long shiftY = dyNew * dd >> 10;

			ox += (int) shiftX;
			oy += (int) shiftY;
			ox2 -= (int) shiftX;
			oy2 -= (int) shiftY;

			int minProj = j[off + 4];
			if (minProj >= 0)
			{
				updateHeading();
				nx = n.x;
				ny = n.y;

				long testDxNew = dx * nx - dy * ny >> 10;
				long testDyNew = dx * ny + dy * nx >> 10;
				// perpendicular of the slide axis
				long perpX = -testDyNew;
				long perpY = testDxNew;

				d = (ox2 - ox) * perpX + (oy2 - oy) * perpY >> 10;

				// Continuing the trace with minimum 80, d is 50 and p is -15, giving a y of -15
				// and b y of 65, 80 apart.
				if (d < minProj)
				{
					long p = d - minProj;
					p /= 2;
					long ddx = perpX * p >> 10;
					long ddy = perpY * p >> 10;
					ox += (int) ddx;
					oy += (int) ddy;
					ox2 -= (int) ddx;
					oy2 -= (int) ddy;
				}
			}

			int maxProj = j[off + 5];
			if (maxProj >= 0)
			{
				updateHeading();
				nx = n.x;
				ny = n.y;

				long testDxNew = dx * nx - dy * ny >> 10;
				long testDyNew = dx * ny + dy * nx >> 10;
				long perpX = -testDyNew;
				long perpY = testDxNew;

				d = (ox2 - ox) * perpX + (oy2 - oy) * perpY >> 10;

				if (d > maxProj)
				{
					long p = maxProj - d;
					p /= 2;
					long ddx = perpX * p >> 10;
					long ddy = perpY * p >> 10;
					ox -= (int) ddx;
					oy -= (int) ddy;
					ox2 += (int) ddx;
					oy2 += (int) ddy;
				}
			}

			pts[ax + 0] = ox;
			pts[ax + 1] = oy;
			pts[bx + 0] = ox2;
			pts[bx + 1] = oy2;

			off += 6;
		}
	}

	/**
	 * Places each fixed node whose row mode matches and whose bit is not in touchedMask; mode 0
	 * blends two nodes by t in 1/1024, and mode 1 sets a heading-rotated offset through the root
	 * point.
	 */
	private void applyFixed(int mode)
	{
		if (fixedCount <= 0) return;
		Vec2 d = Vec2.obtain();
		getRootPoint(d);
		int[] pts = points;
		Vec2 n = heading;
		int[] f = fixed;
		int o = 0;
		int touched = touchedMask;
		for (int i = 0; i < fixedCount; i++)
		{
			int node = f[o + 0];
			if ((touched & (1 << node)) == 0 && f[o + 1] == mode)
			{
				if (mode == 0)
				{
					// place the node between two others
					int a = f[o + 2];
					int b = f[o + 3];
					int t = f[o + 4];
					Skeleton ragdoll = this;
					int nodeOff = node * 5;
					int aOff = a * 5;
					int bOff = b * 5;
					int[] sp = ragdoll.points;

					if (t == 512)
					{
						// The three ints copied are x, y and previous x of the node record.
						int p = sp[aOff++];
						p += sp[bOff++];
						sp[nodeOff++] = p / 2;

						p = sp[aOff++];
						p += sp[bOff++];
						sp[nodeOff++] = p / 2;

						p = sp[aOff];
						p += sp[bOff];
						sp[nodeOff] = p / 2;
					}
					else if (t == 0)
					{
						sp[nodeOff++] = sp[aOff++];
						sp[nodeOff++] = sp[aOff++];
						sp[nodeOff] = sp[aOff];
					}
					else if (t == 1024)
					{
						sp[nodeOff++] = sp[bOff++];
						sp[nodeOff++] = sp[bOff++];
						sp[nodeOff] = sp[bOff];
					}
					else
					{
						long wa = 1024 - t;
						long x1 = sp[aOff + 0], y1 = sp[aOff + 1], z1 = sp[aOff + 2];
						long x2 = sp[bOff + 0], y2 = sp[bOff + 1], z2 = sp[bOff + 2];
						long wb = t;
						// t = 256 gives x = (x1 * 768 + x2 * 256) >> 10.
						long nx = (x1 * wa + x2 * wb) >> 10;
						long ny = (y1 * wa + y2 * wb) >> 10;
						long nz = (z1 * wa + z2 * wb) >> 10;
						sp[nodeOff++] = (int) nx;
						sp[nodeOff++] = (int) ny;
						sp[nodeOff] = (int) nz;
					}
				}
				else if (mode == 1)
				{
					// fixed offset relative to the root, turned by the heading
					int px = f[o + 2];
					int py = f[o + 3];
					int off = node * 5;
					pts[off + 0] = px;
					pts[off + 1] = py;
					n.rotateArrayOffset(points, off,
						d.x, d.y
					);
				}
			}
			o += 5;
		}
		Vec2.release();
	}

	/**
	 * Codes -6, -5, -3 and -2 map to north, west, south and east at 1024 scale; any other code
	 * gives null.
	 */
	private static Vec2 unitForCode(int code)
	{
		switch (code)
		{
		case -6:
			return NORTH;
		case -5:
			return WEST;
		case -3:
			return SOUTH;
		case -2:
			return EAST;
		}
		return null;
	}

	/**
	 * In keyframe mode the bone angle is blended between the two angle buffers; otherwise a code
	 * of zero or more gives the direction between two interpolated nodes, a negative code gives a
	 * compass unit, and -1 leaves out as passed.
	 */
	public final void getNodeDirection(int nodeIndex, Vec2 out)
	{
		if (hasCurrentFrame())
		{
			short[] current = shapeBackBuffer;
			int angle;
			if (Skeleton.blend == 1024)
			{
				angle = current[nodeIndex];
			}
			else
			{
				angle = MathUtil.lerpAngle(shapeBuffer[nodeIndex], current[nodeIndex], Skeleton.blend);
			}
			out.setAngle(angle);
			return;
		}
		int[] jt = jointTable;
		int idx = nodeIndex * 6;
		int parentIdx = jt[idx + 0];
		int code = jt[idx + 1];
		if (code != -1)
		{
			if (code >= 0)
			{
				getInterpolatedPoint(parentIdx, tmpA);
				getInterpolatedPoint(code, tmpB);
				out.subtract(tmpB, tmpA);
			}
			else
			{
				out.copyFrom(unitForCode(code));
			}
		}
		// Any exception from unit is caught and ignored, leaving out as it was.
		try
		{
			out.unit();
			return;
		}
		catch (Exception _ex) {}
	}

	/**
	 * Same direction rule as getNodeDirection, but from the raw positions in the given array.
	 */
	private void computeNodeOffset(int[] out, int outIdx, int nodeIndex, Vec2 dir)
	{
		int[] jt = jointTable;
		int idx = nodeIndex * 6;
		int parentIdx = jt[idx + 0];
		int code = jt[idx + 1];
		if (code != -1)
		{
			if (code >= 0)
			{
				int p = code * 5;
				int pp = parentIdx * 5;
				dir.set(
						out[p + 0] - out[pp + 0],
						out[p + 1] - out[pp + 1]
				);
			}
			else
			{
				dir.copyFrom(unitForCode(code));
			}
		}
		try
		{
			dir.unit();
			return;
		}
		catch (Exception _ex) {}
	}

	/**
	 * The heading is the unit direction of jointTable row 0.
	 */
	private void updateHeading()
	{
		computeNodeOffset(points, 0, 0, heading);
	}

	private void updateSleep()
	{
		int i;
		// A positive cooldown counts down; a negative one marks the skeleton finished and notifies
		// detach on each tick.
		if (cooldown > 0) cooldown--;
		else if (cooldown < 0)
		{
			finished = true;
			if (m_listener != null) m_listener.onDetach(this);
		}

		if (tracking && active && sleepThreshold > 0)
			{
			i = Vec2.distanceSquared(center, prevCenter);
			// A negative squared distance also counts as movement; still ticks add one, moving
			// ticks remove one, so from zero, sleepFrames 30 deactivates after 31 still ticks.
			boolean moved = !center.isEqualTo(prevCenter) && (i < 0 || i >= sleepThreshold);
			if (moved)
			{
				if (stuckFrames > 0) stuckFrames--;
			}
			else
			{
				stuckFrames++;
				if (stuckFrames > sleepFrames)
				{
					setActive(false);
					if (m_listener != null) m_listener.onDetach(this);
				}
			}
		}
	}

	/**
	 * Length of the center's displacement over the last tick.
	 */
	public final int getSpeed()
	{
		Vec2 w = Vec2.obtain();
		w.subtract(center, prevCenter);
		int d = w.length();
		Vec2.release();
		return d;
	}

	public final void getDelta(Vec2 out)
	{
		out.subtract(center, prevCenter);
	}

	/**
	 * Displacement of the node over the last step.
	 */
	public final void getNodeVelocity(int nodeIndex, Vec2 out)
	{
		int base = nodeIndex * 5;
		int wx = points[base + 0];
		int wy = points[base + 1];
		int px = points[base + 2];
		int py = points[base + 3];
		out.x = wx - px;
		out.y = wy - py;
	}

	/**
	 * Reads column field from row kind of the table named by dataA.
	 */
	public final int get(int field)
	{
		return ResourceCache.getPixel(dataA, kind, field);
	}

	public final void setVisible(boolean v)
	{
		visible = v;
	}

	/**
	 * Replaces any earlier scratch array with a new one of the given size.
	 */
	public final int[] allocScratch(int size)
	{
		scratch = new int[size];
		return scratch;
	}

	public final int[] getScratch()
	{
		return scratch;
	}
}
