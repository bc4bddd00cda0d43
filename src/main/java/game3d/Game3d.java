/*
 * Runs a 3D side-scrolling level. preparePage reads level rows from the resource cache into a
 * PathTracker (a ground profile of x,y points), builds renderer layers, and spawns the player
 * Tank, plus an optional replay rival. Each onPaint then eases the camera, updates marker, flame,
 * light, particle and indicator tiles, and renders every layer. The same object receives Skeleton
 * and SoftBody callbacks: it clamps physics points to the track's x range and pushes points that
 * cross the path profile back onto it. renderer2 exists only after onStart, and every Vec3, Vec2
 * and Matrix3 obtain must be balanced by a release.
 */
package game3d;

import unnamed.Canvas2;
import unnamed.Widget;
import unnamed.GameScreen2;
import unnamed.GameThread;
import unnamed.Matrix3;
import unnamed.MathUtil;
import unnamed.ModelMesh;
import unnamed.ParticleSource;
import unnamed.PathTracker;
import unnamed.Rect;
import unnamed.RenderApi;
import unnamed.RenderListener;
import unnamed.ResourceCache;
import unnamed.Racer;
import unnamed.SceneVisitor;
import unnamed.Skeleton;
import unnamed.SoftBody;
import unnamed.Tank;
import unnamed.Vec2;
import unnamed.Vec3;

/**
 * The constructor registers this instance as the listener for Skeleton, SoftBody and ModelMesh, so
 * every physics callback below arrives here.
 */
public class Game3d extends GameScreen2
        implements RenderListener, SceneVisitor {

    /**
     * Null until onStart creates it from a class name. preparePage and resetGame use it without a
     * null check, so they must run after onStart.
     */
    private RenderApi renderer2;
    private ParticleSource effects;

    private Tank player;
    /**
     * cameraPos eases toward cameraTarget over the mode's zoom steps, and smoothPos eases toward
     * desiredPos over its angle steps. onPaint passes both to setCameraTarget.
     */
    private Vec3 cameraPos;
    private Vec3 cameraTarget;
    /**
     * Fixed look point for camera type 3. It is captured only when the mode changes, so it stays
     * put while the rider moves.
     */
    private Vec3 focusPos;
    private Vec3 smoothPos;
    private Vec3 desiredPos;

    /**
     * Camera mode row used on the previous update. A different value resets the blends and orbit;
     * preparePage sets it to 0.
     */
    private int lastMode;
    private int zoomBlend;
    private int angleBlend;
    /**
     * Incremented once per updateCamera call; camera types 4, 5 and 6 derive their rotation or
     * sway from it.
     */
    private int orbitAngle;

    /**
     * Random camera mode shown while the game is not idle, re-rolled after idleInterval
     * milliseconds measured from lastIdleTime.
     */
    private int idleAnim;
    private long lastIdleTime;
    private long idleInterval;

    /**
     * Renderer handles start at -1, meaning none. The three light handles are disabled and
     * re-enabled on every 3D paint.
     */
    private int markerCount;
    private int markerDataId;
    private int markerHandle;
    private int flameHandle;
    private int scrollOffset2;
    private int obstacleDataId;
    private int obstacleHandle;
    private int indicatorHandle;
    private int lightHandleA;
    private int lightHandleB;
    private int lightHandleC;
    private boolean frozen;
    /**
     * Colour table split in two halves: the first half is indexed by rider position for light 1,
     * the second half for light 0.
     */
    private int[] lightColours;
    /**
     * Previous lift step of the terrain-clearance correction; each new step averages with it to
     * damp the camera's climb.
     */
    private int camDampingVel;

    public Game3d() {
        idleAnim = 11;
        lightHandleA = -1;
        lightHandleB = -1;
        lightHandleC = -1;
        Skeleton.setListener(this);
        SoftBody.setListener(this);
        ModelMesh.engine = this;
        cameraPos = new Vec3();
        cameraTarget = new Vec3();
        focusPos = new Vec3();
        smoothPos = new Vec3();
        desiredPos = new Vec3();
    }

    @Override
    public final void selectTarget(int width, int height) {
        // With lastIdleTime at 0, the elapsed time easily exceeds idleInterval, so the next
        // updateCamera picks a new idle mode at once.
        lastIdleTime = 0;
        super.selectTarget(width, height);
    }

    @Override
    public final void preparePage(int levelDef, int pageIndex, int mode, int cacheIdx) {
        super.preparePage(levelDef, pageIndex, mode, cacheIdx);
        // Per-page state is cleared before loading. While tracker is null, the physics callbacks
        // fall back to a flat floor at y = 0.
        obstacleHandle = -1;
        this.tracker = null;
        markerCount = 0;
        markerHandle = -1;
        obstacleDataId = -1;
        lightColours = null;
        lastMode = 0;
        renderer2.resetState();
        // Column 1 of row levelDef in table 266 gives a row of table 255, whose columns hold the
        // ids for this level. Path and marker ids are only used when non-negative.
        int levelData = ResourceCache.getPixel(266, levelDef, 1);
        this.backgroundId = ResourceCache.getPixel(255, levelData, 0);
        int pathId = ResourceCache.getPixel(255, levelData, 7);
        int groundTileId = ResourceCache.getPixel(255, levelData, 1);
        int shadowTileId = ResourceCache.getPixel(255, levelData, 2);
        markerDataId = ResourceCache.getPixel(255, levelData, 3);
        int indicatorTileId = ResourceCache.getPixel(255, levelData, 4);
        int skyboxTileId = ResourceCache.getPixel(255, levelData, 5);
        renderer2.setMode(207, this.backgroundId);
        this.tracker = new PathTracker(true);
        PathTracker path = this.tracker;
        // Path points are interleaved x,y pairs. Bounds take x from the first and last points and
        // y from the min and max over all points. Example: (0,5),(100,2),(300,9) passes 0, 2, 300,
        // 7 to bounds.set.
        if (pathId >= 0) {
            path.bounds.invalidate();
            int pointCount = ResourceCache.getHeight(pathId);
            path.pointCount = pointCount;
            path.segments = ResourceCache.getInts(pathId);
            int maxY = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int endX = path.segments[(path.pointCount - 1) << 1];
            int startX = path.segments[0];
            int[] seg = path.segments;
            int idx = 0;
            for (int p = 0; p < pointCount; p++) {
                int y;
                if ((y = seg[idx + 1]) < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
                idx += 2;
            }
            path.bounds.set(startX, minY, endX - startX, maxY - minY);
        }
        renderer2.preloadTile(groundTileId, 1, 1);
        renderer2.preloadTile(shadowTileId, 1, 1);
        if (markerDataId >= 0) {
            // One marker per data row. onPaint reads 13 ints per row: position at offsets 1 to 3
            // and rotation at offsets 4 to 12.
            markerCount = ResourceCache.getHeight(markerDataId);
            markerHandle = renderer2.addLayer(markerDataId, 1, 1);
        }
        renderer2.preloadTile(skyboxTileId, 1, 1);
        int layerA = renderer2.createLayer(1, 0, 1);
        renderer2.setTileIndex(layerA, 0, indicatorTileId);
        // Three tiles, one per indicator slot used by placeIndicator: 0 for the intact tank, 1 for
        // the wreck, 2 for the rider.
        indicatorHandle = renderer2.createLayer(3, 0, 1);
        renderer2.setTileIndex(indicatorHandle, 0, 34);
        renderer2.setTileIndex(indicatorHandle, 1, 32);
        renderer2.setTileIndex(indicatorHandle, 2, 33);
        // The particle source is created once and reused by later pages; only its state is reset
        // per page.
        if (effects == null) {
            effects = renderer2.getParticleSource(257, 258);
        }
        effects.reset();
        renderer2.createRootLayer();
        Rect rect = new Rect();
        rect.copyFrom(this.tracker.bounds);
        // These bounds clamp node and vertex x in onUpdate and onCollide. The right limit stays
        // 24576 short of the path's right edge.
        this.trackMinX = rect.left;
        this.trackMaxX = rect.right - 24576;
        // A minValue of -1 means no start position is set yet. Play then starts at the left edge,
        // and the finish value is (right >> 10) * 950. Example: right 102400 gives 100 * 950 =
        // 95000.
        if (this.minValue == -1) {
            this.minValue = rect.left;
            this.maxValue = (rect.right >> 10) * 950;
        }
        lightColours = ResourceCache.getInts(164);
        // The flame tile stays hidden until onPaint finds the player cooling down.
        flameHandle = renderer2.createLayer(1, 1, 0);
        renderer2.setTileIndex(flameHandle, 0, 31);
        renderer2.setLayerVisible(flameHandle, false);
        Vec3 layerPos;
        (layerPos = Vec3.obtain()).set(this.maxValue, (this.tracker.lerpOnPath(this.maxValue) * 927) >> 10, -65536);
        layerPos.divideBy32(5);
        int layerB = renderer2.createLayer(1, 0, 0);
        renderer2.setTileIndex(layerB, 0, 2);
        renderer2.setTileData(layerB, 0, null, layerPos);
        Vec3.release();
        int minVal = this.minValue;
        // The parameters are reused under new names. A non-negative mode builds a fresh tank from
        // mode and cacheIdx; otherwise the tank replays recorded bytes chosen by pageIndex: 2 is
        // the stored page, 3 the page resource, anything else the saved page.
        int ySize = cacheIdx;
        int xSize = mode;
        int xPos = levelDef;
        if (xSize >= 0) {
            Tank tank = new Tank(0, renderer2, 0, xSize, ySize);
            this.layers[0] = tank;
            tank.start(minVal, this.tracker);
            setPlayer(tank);
        } else {
            byte[] data;
            if (pageIndex == 2) {
                data = this.getStoredPage(xPos);
            } else if (pageIndex == 3) {
                data = GameScreen2.getPageResource(xPos);
            } else {
                data = this.getSavedPage(xPos);
            }
            Tank tank = new Tank();
            this.layers[0] = tank;
            tank.reload(data, 0, renderer2, 1);
            tank.start(minVal, this.tracker);
            tank.startPlayback();
            setPlayer(tank);
        }
        // Slot 1 holds a replay rival only when idle, the book kind is timed and a stored page
        // exists. Its offsets come from big-endian ints at bytes 4 and 8 of that page.
        this.layers[1] = null;
        this.rival = null;
        byte[] extraData;
        if (this.isIdle() && GameScreen2.isTimed(this.bookKind) && (extraData = this.getStoredPage(xPos)) != null) {
            int firstId = ResourceCache.readBigEndianInt(extraData, 4);
            int secondId = ResourceCache.readBigEndianInt(extraData, 8);
            int width = ResourceCache.getPixel(263, firstId, 2);
            int height = ResourceCache.getPixel(265, secondId, 1);
            Tank tank = new Tank();
            this.layers[1] = tank;
            tank.setOffset(width, height);
            tank.reload(extraData, 1, renderer2, 1);
            // The rival is lowered and the player raised, so the two tanks sit at different
            // depths; state[2] decides whether the rival shows.
            tank.setHeight(-12000);
            tank.setVisible(this.state[2] != 0);
            tank.start(minVal, this.tracker);
            tank.startPlayback();
            this.player.setHeight(8000);
            this.rival = tank;
        }
        // Passing true makes the first camera position snap to its targets instead of easing in.
        updateCamera(true);
    }

    private void setPlayer(Tank tank) {
        this.racer = tank;
        player = tank;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The renderer is created here, so any method that uses renderer2 must wait for onStart.
        renderer2 = (RenderApi) GameThread.createInstance("render3d.m3g.RendererM3GDirect");
        renderer2.loadTable(1, 256);
        renderer2.loadTable(0, 208);
    }

    @Override
    public final void init() {
        super.init();
    }

    @Override
    public final void resetGame() {
        renderer2.loadScene(209);
        // After loading the scene, the 3D viewport is matched to the page frame before the base
        // class resets.
        this.renderer2.setViewport(this.pageFrame.left, this.pageFrame.top, this.pageFrame.getWidth(), this.pageFrame.getHeight());
        this.renderer2.setMode(207, 0);
        super.resetGame();
    }

    @Override
    public final void setViewport(int x, int y, int w, int h) {
        super.setViewport(x, y, w, h);
        // Viewport changes can arrive before onStart has created the renderer.
        if (renderer2 != null) {
            renderer2.setViewport(x, y, w, h);
        }
    }

    @Override
    public final void onResize(int width, int height) {
        super.onResize(width, height);
    }

    @Override
    protected final void advance(int ms) {
        // The frame time is forwarded to skeleton blending, soft-body scaling and the particle
        // step before the next update.
        Skeleton.setBlend(ms);
        SoftBody.setGlobalScale(ms);
        if (effects != null) {
            effects.setStepSize(ms);
        }
    }

    @Override
    protected final void update() {
        scrollOffset2 += 1024;
        if (effects != null) {
            effects.update();
        }
    }

    @Override
    public final void onPaint(Canvas2 canvas) {
        Canvas2 paintCanvas = canvas;
        // the renderer wraps the canvas once, on the first paint
        if (!frozen) {
            Canvas2 wrapped = this.renderer;
            Canvas2 wrappedCanvas = renderer2.wrapCanvas(wrapped);
            if (wrapped != wrappedCanvas) {
                this.renderer = wrappedCanvas;
            }
            paintCanvas = wrappedCanvas;
            frozen = true;
        }
        boolean translating = racer != null;
        if (this.transitionProgress < 1024) {
            translating |= racer != null;
        }
        if (translating) {
            // The camera counter tracks paintCount one step behind. Example: both start at 0, so
            // the first paint snaps (1 != 0) and resyncs; later paints match and ease. A paint
            // that skips this branch still bumps paintCount, so the next one snaps.
            if (++this.cameraPaintCount != this.paintCount) {
                updateCamera(true);
                this.cameraPaintCount = this.paintCount;
            } else {
                updateCamera(false);
            }
            renderer2.setMode(207, this.backgroundId);
            renderer2.beginFrame(paintCanvas, 3);
            // Each marker keeps its row's y, z and rotation, but its x follows the player at
            // +2000. Three Vec3 and one Matrix3 are obtained here and released after the loop.
            if (this.markerCount > 0) {
                int[] markerData = ResourceCache.getInts(this.markerDataId);
                Vec3 playerPos = Vec3.obtain();
                this.player.applyHeight(playerPos);
                Vec3 tmpA = Vec3.obtain();
                Vec3.obtain();
                Matrix3 rot = Matrix3.obtain();
                int count = this.markerCount;
                int off = 0;
                for (int m = 0; m < count; m++) {
                    tmpA.set(markerData, off + 1);
                    rot.set(markerData, off + 4);
                    tmpA.x = playerPos.x + 2000;
                    renderer2.setTileData(this.markerHandle, m, rot, tmpA);
                    off += 13;
                }
                Vec3.release();
                Vec3.release();
                Matrix3.release();
                Vec3.release();
            }
            Tank shadowPlayer = this.player;
            // While cooling down, the flame is placed at the player's anchor 6 with the player's
            // own orientation.
            boolean hasShadow = shadowPlayer.isCoolingDown();
            renderer2.setLayerVisible(this.flameHandle, hasShadow);
            if (hasShadow) {
                Vec3 sh = Vec3.obtain();
                Matrix3 shRot = Matrix3.obtain();
                shadowPlayer.getAnchor(6, sh);
                shadowPlayer.writeOrigin(shRot);
                sh.divideBy32(5);
                renderer2.setTileData(this.flameHandle, 0, shRot, sh);
                Matrix3.release();
                Vec3.release();
            }
            Tank heightPlayer;
            if ((heightPlayer = this.player) != null) {
                // Dust particle count per frame: 1 when nextRandom(0, 8) rolls 0, and 3 when
                // stationary, which overrides the roll.
                int count = 0;
                if (MathUtil.nextRandom(0, 8) == 0) {
                    count = 1;
                }
                if (this.isStationary()) {
                    count = 3;
                }
                Vec3 pos = Vec3.obtain();
                heightPlayer.applyHeight(pos);
                byte[] heightBytes = ResourceCache.getBytes(182);
                int rows = ResourceCache.getHeight(182);
                int stride = ResourceCache.getWidth(182);
                int dirSign = this.cameraPos.z > pos.z ? -1 : 1;
                for (int k = 0; k < count; k++) {
                    // A random row of table 182 supplies offsets: its first byte << 8 shifts x,
                    // its second << 6 lifts y above 5000. The z speed points away from the
                    // camera's side.
                    int idx = MathUtil.nextRandom(0, rows - 1) * stride;
                    int px = pos.x + (heightBytes[idx] << 8);
                    int py = 5000 + (heightBytes[idx + 1] << 6);
                    effects.emitAt(2, px, py, dirSign * 12000);
                }
                Vec3.release();
            }
            if (this.lightColours != null) {
                Vec3 hpos = Vec3.obtain();
                this.player.rider.getJointPosition(9, hpos);
                hpos.divideBy32(5);
                int count;
                int clamped;
                // The rider x is mapped to a table index. Example: 16 entries give count 8; x
                // 65536 gives 8 * 65536 / 128 = 4096, >> 1 = 2048, >> 10 = 2. Light 1 then takes
                // entry 2 and light 0 takes entry 10.
                int idxA = (clamped = MathUtil.clamp(((count = this.lightColours.length / 2) * hpos.x / 128 >> 1) >> 10, 0, count - 1)) + count;
                int valA = this.lightColours[idxA];
                int valB = this.lightColours[clamped];
                renderer2.setLightColor(256, 0, valA);
                renderer2.setLightColor(256, 1, valB);
                Vec3.release();
            }
            // Each light is disabled by its old handle before being re-enabled; the first frame
            // passes the initial -1 handles.
            renderer2.disableLight(this.lightHandleA);
            this.lightHandleA = renderer2.enableLight(256, 2);
            renderer2.disableLight(this.lightHandleB);
            renderer2.disableLight(this.lightHandleC);
            this.lightHandleB = renderer2.enableLight(256, 0);
            this.lightHandleC = renderer2.enableLight(256, 1);
            // Random flicker: while stationary and not crashed, light 0 is overridden with colour
            // -1 on a random subset of frames.
            if (this.isStationary() && !this.racer.isCrashed() && MathUtil.nextRandom(0, 10) < 2) {
                renderer2.setLightColor(256, 0, -1);
            }
            // Each obstacle row has 13 ints: position at 1 to 3 and a normal at 10 to 12, negated.
            // Values are shifted down by 4 before squaring to keep products in int range. The
            // shade combines the view-axis projection and the normal projection, divided by
            // squared distance, and hides the tile below 128 or when the distance term is zero.
            if (this.obstacleDataId >= 0) {
                int obstacleCount = ResourceCache.getHeight(this.obstacleDataId);
                int[] obstacleData = ResourceCache.getInts(this.obstacleDataId);
                int camX = this.cameraPos.x >> 4;
                int camY = this.cameraPos.y >> 4;
                int camZ = this.cameraPos.z >> 4;
                Matrix3 camMat = Matrix3.obtain();
                renderer2.getCameraRotation(camMat);
                Vec3 axisZ;
                int axX = (axisZ = camMat.zAxis).x >> 4;
                int axY = axisZ.y >> 4;
                int axZ = axisZ.z >> 4;
                Matrix3.release();
                int idx = 0;
                for (int o = 0; o < obstacleCount; o++) {
                    int ox = obstacleData[idx + 1] >> 4;
                    int oy = obstacleData[idx + 2] >> 4;
                    int oz = obstacleData[idx + 3] >> 4;
                    int nx = -obstacleData[idx + 10] >> 4;
                    int ny = -obstacleData[idx + 11] >> 4;
                    int nz = -obstacleData[idx + 12] >> 4;
                    int dx = ox - camX;
                    int dy = oy - camY;
                    int dz = oz - camZ;
                    int dist;
                    if ((dist = (dx * dx + dy * dy + dz * dz) >> 6) > 0) {
                        int dot1;
                        int dot2;
                        int shade;
                        if ((shade = (dot2 = ((dot1 = (dx * axX + dy * axY + dz * axZ >> 6)
                                * (dx * nx + dy * ny + dz * nz >> 6) / dist) * dot1 >> 6) * dot1 >> 6) << 4) < 128) {
                            renderer2.setTileMask(this.obstacleHandle, o, false);
                        } else {
                            renderer2.setTileMask(this.obstacleHandle, o, true);
                        }
                    } else {
                        renderer2.setTileMask(this.obstacleHandle, o, false);
                    }
                    idx += 13;
                }
            }
            Tank indPlayer;
            if ((indPlayer = this.player) != null && indPlayer.isVisible() && this.tracker != null) {
                Vec3 ind = Vec3.obtain();
                boolean primary;
                // primary means crashed; secondary is crashed or run over, so a crash shows both
                // the wreck and rider slots. Slot 0 shows only when neither applies.
                boolean secondary = (primary = indPlayer.isCrashed()) | indPlayer.isRunOver();
                boolean neither = !primary && !secondary;
                renderer2.setTileMask(this.indicatorHandle, 0, neither);
                renderer2.setTileMask(this.indicatorHandle, 1, primary);
                renderer2.setTileMask(this.indicatorHandle, 2, secondary);
                if (primary) {
                    indPlayer.wreck.getRootPosition(ind);
                    this.placeIndicator(ind, 1);
                }
                if (secondary) {
                    indPlayer.rider.getRootPosition(ind);
                    this.placeIndicator(ind, 2);
                }
                if (neither) {
                    indPlayer.fillPosition(ind);
                    this.placeIndicator(ind, 0);
                }
                Vec3.release();
            }
            // The camera is set after all tile data is written and before the layers render.
            renderer2.setCameraTarget(this.cameraPos, this.smoothPos);
            int length = this.layers.length;
            for (int li = 0; li < length; li++) {
                Tank layerTank;
                if ((layerTank = (Tank) this.layers[li]) != null) {
                    layerTank.render(this.renderer2);
                }
            }
            Tank aimPlayer;
            if (this.state2 != 11 && (aimPlayer = this.player).isVisible()) {
                Vec3 aimA = Vec3.obtain();
                Vec3 aimB = Vec3.obtain();
                Vec3 aimC = Vec3.obtain();
                // A particle is emitted only when both the dust point and step delta exist. A
                // scaled step x above 175 emits two, spread back along the step. Example: step x
                // 200 offsets the second particle by 100.
                if (aimPlayer.getDustPoint(aimA) && aimPlayer.getStepDelta(aimB)) {
                    aimB.divideBy32(5);
                    int shots = 1;
                    if (aimB.x > 175) {
                        shots = 2;
                    }
                    for (int s = 0; s < shots; s++) {
                        aimC.copyFrom(aimA);
                        aimC.divideBy32(5);
                        aimC.x -= aimB.x / shots * s;
                        aimC.y -= aimB.y / shots * s;
                        aimC.y += MathUtil.nextRandom(-32, 16);
                        aimC.z += MathUtil.nextRandom(-16, 32);
                        effects.emit(0, aimC);
                    }
                }
                Vec3.release();
                Vec3.release();
                Vec3.release();
            }
            renderer2.renderLayers();
            renderer2.endFrame(1);
        }
        // States up to 7 paint over the page frame with a solid colour after the 3D frame; the
        // previous colour is restored.
        if (this.state2 <= 7) {
            int setColor = paintCanvas.setColor(-9408411);
            paintCanvas.fillRect(this.pageFrame.left, this.pageFrame.top, this.frameWidth, this.frameHeight);
            paintCanvas.setColor(setColor);
        }
        super.onPaint(paintCanvas);
        // The HUD is drawn only in states 9 and 10, and not while input 6 is held.
        if ((this.state2 == 9 || this.state2 == 10) && !this.isHeld(6)) {
            this.paintHud(paintCanvas);
        }
        this.paintCount++;
    }

    // drops the indicator onto the ground and tilts it along the slope
    private void placeIndicator(Vec3 v, int slot) {
        // If the point is above the ground value, x moves forward by half the gap. y is then set
        // 4000 below the path value at the new x.
        int groundY = this.tracker.lerpOnPath(v.x);
        int diff;
        if ((diff = v.y - groundY) > 0) {
            v.x += diff >> 1;
        }
        v.y = this.tracker.lerpOnPath(v.x) - 4000;
        int left = this.tracker.lerpOnPath(v.x - 1024);
        int right = this.tracker.lerpOnPath(v.x + 1024);
        Vec2 dir;
        (dir = Vec2.obtain()).set(2048, right - left);
        dir.unit();
        Matrix3 mat;
        (mat = Matrix3.obtain()).setRotationFromSinCos(dir.x, dir.y);
        v.divideBy32(5);
        renderer2.setTileData(this.indicatorHandle, slot, mat, v);
        Matrix3.release();
        Vec2.release();
    }

    @Override
    public final void paintTransition(Canvas2 canvas, int index) {
        super.paintTransition(canvas, index);
    }

    private void updateCamera(boolean reset) {
        Tank cam;
        if ((cam = this.player) == null) {
            return;
        }
        int mode;
        // A mode comes from the tank unless the game is not idle and the tank is not run over;
        // state2 11 then forces mode 7.
        mode = cam.getCameraMode(0);
        if (!isIdle() && !cam.isRunOver()) {
            mode = idleAnim;
            if (System.currentTimeMillis() - lastIdleTime > idleInterval) {
                lastIdleTime = System.currentTimeMillis();
                idleAnim = MathUtil.nextRandom(0, 17);
                idleInterval = MathUtil.nextRandom(1500, 3000);
            }
        }
        if (this.state2 == 11) {
            mode = 7;
        }
        // Leaving mode 7 forces a snap instead of an ease from the old view.
        if (lastMode == 7 && lastMode != mode) {
            reset = true;
        }
        Vec3 top = Vec3.obtain();
        Vec3 pos = Vec3.obtain();
        cam.rider.getInterpolatedCenter(top);
        cam.rider.getDelta(pos);
        top.z += cam.height;
        int modeVal = mode;
        boolean resetFlag = reset;
        Vec3 base = top;
        this.desiredPos.copyFrom(base);
        this.cameraTarget.copyFrom(base);
        // Table 21 has one row per mode: column 9 is the camera type, 1 to 3 the desired offset, 5
        // to 7 the target offset, 0 the angle steps and 4 the zoom steps.
        int cameraType = ResourceCache.getPixel(21, modeVal, 9);
        int desiredX = ResourceCache.getPixel(21, modeVal, 1);
        int desiredY = ResourceCache.getPixel(21, modeVal, 2);
        int desiredZ = ResourceCache.getPixel(21, modeVal, 3);
        int targetX = ResourceCache.getPixel(21, modeVal, 5);
        int targetY = ResourceCache.getPixel(21, modeVal, 6);
        int targetZ = ResourceCache.getPixel(21, modeVal, 7);
        int angleSteps = ResourceCache.getPixel(21, modeVal, 0);
        int zoomSteps = ResourceCache.getPixel(21, modeVal, 4);
        if (this.lastMode != modeVal) {
            this.zoomBlend = 0;
            this.angleBlend = 0;
            this.orbitAngle = 0;
            this.lastMode = modeVal;
            // Camera coordinates are 32 times smaller than path units, hence the shifts by 5.
            // Example: focus x 100 samples the path at 3200. The focus is raised to the ground
            // when the ground there is higher.
            if (cameraType == 3) {
                this.focusPos.copyFrom(base);
                this.focusPos.translate(targetX, targetY, targetZ);
                if (this.tracker != null) {
                    int limitY = this.cameraTarget.y << 5;
                    int groundH;
                    if ((groundH = this.tracker.lerpOnPath(this.focusPos.x << 5)) > limitY) {
                        this.focusPos.y = groundH >> 5;
                    }
                }
            }
        }
        if (cameraType == 3) {
            this.cameraTarget.copyFrom(this.focusPos);
        }
        // Type 4 orbits the target offset around the Y axis at orbitAngle << 3. Type 5 orbits the
        // other way, twice as fast.
        if (cameraType == 4) {
            Vec3 rotV = Vec3.obtain();
            Matrix3 rotM = Matrix3.obtain();
            rotV.set(targetX, targetY, targetZ);
            rotM.setRotationY(this.orbitAngle << 3);
            rotM.transformVector(rotV);
            targetX = rotV.x;
            targetY = rotV.y;
            targetZ = rotV.z;
            Matrix3.release();
            Vec3.release();
        } else if (cameraType == 5) {
            Vec3 rotV = Vec3.obtain();
            Matrix3 rotM = Matrix3.obtain();
            rotV.set(targetX, targetY, targetZ);
            rotM.setRotationY(-this.orbitAngle << 4);
            rotM.transformVector(rotV);
            targetX = rotV.x;
            targetY = rotV.y;
            targetZ = rotV.z;
            Matrix3.release();
            Vec3.release();
        } else if (cameraType == 6) {
            int orbit = this.orbitAngle;
            int s1 = (MathUtil.sin(base.x >> 4) + 1024) >> 1;
            int s2 = MathUtil.sin(orbit << 1) << 1;
            int c1 = MathUtil.cos(base.x >> 4) + 1024;
            int c2 = (1024 + MathUtil.sin(orbit << 1)) << 2;
            int zoom = ((s2 * 4000) >> 10);
            desiredX += s1;
            targetZ = zoom;
            targetY += c1;
            targetX += c2;
        }
        // When not idle, except for id 31, zero steps make both positions snap, and the desired x
        // shifts by 256.
        if (!isIdle()) {
            if (this.currentId != 31) {
                angleSteps = 0;
                zoomSteps = 0;
                desiredX += 256;
            }
        }
        this.desiredPos.translate(desiredX, desiredY, desiredZ);
        this.cameraTarget.translate(targetX, targetY, targetZ);
        // keep the camera above the highest terrain point in view
        if (this.tracker != null) {
            // The path points strictly between the camera x span are scanned, with a 40960 margin
            // past the far end. The segment indices are clamped to [0, pointCount - 1]; index << 1
            // plus 1 selects each point's y.
            int x = this.cameraTarget.x;
            int x1 = this.desiredPos.x;
            if (x > x1) {
                int tmp = x;
                x = x1;
                x1 = tmp;
            }
            int lo = x << 5;
            int hi = x1 << 5;
            int hiBound = hi + 40960;
            int gLo = tracker.lerpOnPath(lo);
            int gHi = tracker.lerpOnPath(hiBound);
            int segCount = tracker.pointCount - 1;
            int[] segs = tracker.segments;
            int startSeg = tracker.findSegment(lo) + 1;
            int endSeg = tracker.findSegment(hiBound) - 1;
            if (startSeg < 0) {
                startSeg = 0;
            }
            if (startSeg > segCount) {
                startSeg = segCount;
            }
            if (endSeg < 0) {
                endSeg = 0;
            }
            if (endSeg > segCount) {
                endSeg = segCount;
            }
            int startIdx = startSeg << 1;
            int endIdx = endSeg << 1;
            startIdx++;
            endIdx++;
            int max = Math.max(gLo, gHi);
            for (int si = startIdx; si < endIdx; si += 2) {
                if (max < segs[si]) {
                    max = segs[si];
                }
            }
            // Example: max 10000 and target y 1000 (32000 in path units) leave 22000 < 46000
            // clearance. diffY is (56000 >> 5) - 1000 = 750; with a previous step of 0, the target
            // rises by 375.
            if ((this.cameraTarget.y << 5) - max < 46000) {
                int diffY = (max + 46000 >> 5) - this.cameraTarget.y;
                int step = (this.camDampingVel + diffY) / 2;
                this.cameraTarget.y += step;
                this.camDampingVel = step;
            }
        }
        // A reset marks both blends complete, so both positions copy their targets this call.
        if (resetFlag) {
            this.zoomBlend = zoomSteps;
            this.angleBlend = angleSteps;
        }
        if (this.zoomBlend < zoomSteps) {
            // Progress maps to 0 to 255 before the sin lookup. Example: 2 of 4 steps gives 512, <<
            // 8 gives 131072, >> 10 gives 128. Zero steps skip the division because 0 < 0 is
            // false.
            int sinA = MathUtil.sin(((this.zoomBlend << 10) / zoomSteps << 8) >> 10);
            this.cameraPos.moveToward(this.cameraTarget, sinA);
            this.zoomBlend++;
        } else {
            this.cameraPos.copyFrom(this.cameraTarget);
        }
        if (this.angleBlend < angleSteps) {
            int sinB = MathUtil.sin(((this.angleBlend << 10) / angleSteps << 8) >> 10);
            this.smoothPos.moveToward(this.desiredPos, sinB);
            this.angleBlend++;
        } else {
            this.smoothPos.copyFrom(this.desiredPos);
        }
        // The orbit advances on every call, including snaps, and restarts at 0 on each mode
        // change.
        this.orbitAngle++;
        Vec3.release();
        Vec3.release();
    }

    @Override
    public final void layoutWidgets(Widget event, int value) {
        super.layoutWidgets(event, value);
    }

    @Override
    public final void onDetach(Skeleton skeleton) {
        int[] ids;
        // Scratch entry 0 indexes the layer that owns the skeleton. Only the active racer in the
        // idle state gets a control: 15 when the rating is 0, otherwise 0.
        if ((ids = skeleton.getScratch()) != null) {
            Racer racer = layers[ids[0]];
            if (this.isIdle() && racer == this.racer) {
                int rating = this.currentRating;
                if (rating == 0) {
                    racer.addControl(15);
                    return;
                } else {
                    racer.addControl(0);
                    return;
                }
            }
        }
    }

    @Override
    public final void onVisit(SoftBody body) {
        int[] ids;
        // A body with data index 1 restarts its tank at its current x, capped at 49152 short of
        // trackMaxX. The camera then snaps to it, and throttle 8 is encoded while a target page is
        // set.
        if (body.getDataIndex() == 1 && (ids = body.getBuffer()) != null) {
            Tank tank = (Tank) layers[ids[0]];
            int x = tank.position.x;
            tank.start(Math.min(this.trackMaxX - 49152, x), this.tracker);
            updateCamera(true);
            if (this.targetPage >= 0) {
                tank.encodeThrottle(8);
            }
        }
    }

    @Override
    public final void onAttach(Skeleton skeleton) {
        int[] ids;
        // Only kind-0 skeletons are handled. Points 0 and 3 are each tested between their previous
        // and current positions. A negative clampToPath result moves the skeleton by the gap to
        // the clamped point, scaled by 800 for point 0 and 256 for point 3.
        if ((ids = skeleton.getScratch()) != null && skeleton.getKind() == 0) {
            Vec2 start = Vec2.obtain();
            Vec2 end = Vec2.obtain();
            Vec2 contact = Vec2.obtain();
            Vec2 current = Vec2.obtain();
            Vec2 previous = Vec2.obtain();
            skeleton.getPoint(0, current);
            skeleton.getPrevPoint(0, previous);
            start.set(current.x, current.y);
            end.set(previous.x, previous.y);
            if (this.tracker.clampToPath(start, end, contact, 1024) < 0) {
                Vec2 push;
                (push = Vec2.obtain()).set(start.x - current.x, start.y - current.y);
                push.scale(800);
                skeleton.translate(push);
                Vec2.release();
            }
            skeleton.getPoint(3, current);
            skeleton.getPrevPoint(3, previous);
            start.set(current.x, current.y);
            end.set(previous.x, previous.y);
            if (this.tracker.clampToPath(start, end, contact, 1024) < 0) {
                Vec2 push;
                (push = Vec2.obtain()).set(start.x - current.x, start.y - current.y);
                push.scale(256);
                skeleton.translate(push);
                Vec2.release();
            }
            // Five vectors are obtained above; each inner push vector was already released.
            Vec2.release();
            Vec2.release();
            Vec2.release();
            Vec2.release();
            Vec2.release();
        }
    }

    @Override
    public final void onUpdate(Skeleton skeleton, int[] nodeData, int[] nodeFlags) {
        // Without a path, the floor is y = 0. Nodes below it climb back by half their depth each
        // call. Example: y -10 becomes -5. Each such node is also constrained with force (1024,
        // 0).
        if (this.tracker == null) {
            Vec2 force;
            (force = Vec2.obtain()).set(1024, 0);
            int nodeCount = skeleton.getNodeCount();
            int[] values = nodeData;
            int offset = 0;
            for (int node = 0; node < nodeCount; node++) {
                int y;
                if ((y = values[offset + 1]) < 0) {
                    (values[offset + 1]) -= y / 2;
                    skeleton.constrainNode(node, force);
                }
                offset += 5;
            }
            Vec2.release();
            return;
        }
        Vec2 start = Vec2.obtain();
        Vec2 end = Vec2.obtain();
        Vec2 contact = Vec2.obtain();
        int[] scratch = skeleton.getScratch();
        int minX = this.trackMinX;
        int maxX = this.trackMaxX;
        Vec2 force = Vec2.obtain();
        int nodeCount = skeleton.getNodeCount();
        int[] values = nodeData;
        int offset = 0;
        for (int node = 0; node < nodeCount; node++) {
            // Node data is 5 ints per node: current x,y at 0 and 1, previous x,y at 2 and 3. Only
            // nodes with flag 8 are tested against the path.
            int flags = nodeFlags[node];
            int px = values[offset + 0];
            int py = values[offset + 1];
            int qx = values[offset + 2];
            int qy = values[offset + 3];
            if (px < minX) {
                px = minX;
                values[offset + 0] = minX;
            }
            if (px > maxX) {
                px = maxX;
                values[offset + 0] = maxX;
            }
            if ((flags & 8) != 0) {
                start.set(px, py);
                end.set(qx, qy);
                if (this.tracker.clampToPath(start, end, contact, 512) < 0) {
                    int x = start.x;
                    int y = start.y;
                    values[offset + 0] = x;
                    values[offset + 1] = y;
                    // Flag 1 and flag 2 contacts count up to 5 in scratch[3] and scratch[4], with
                    // negatives restarting at 0. Flag 1 also records the contact point in
                    // scratch[1] and scratch[2].
                    if ((flags & 1) != 0) {
                        scratch[1] = contact.x;
                        scratch[2] = contact.y;
                        int cnt;
                        if ((cnt = scratch[3]) < 5) {
                            if (cnt < 0) {
                                cnt = 0;
                            }
                            cnt++;
                            scratch[3] = cnt;
                        }
                    } else {
                        int cnt;
                        if ((flags & 2) != 0 && (cnt = scratch[4]) < 5) {
                            if (cnt < 0) {
                                cnt = 0;
                            }
                            cnt++;
                            scratch[4] = cnt;
                        }
                    }
                    // Flagged contact nodes use the force in scratch[5]; other colliding nodes use
                    // 1024.
                    if ((flags & 3) != 0) {
                        force.set(scratch[5], 0);
                        skeleton.constrainNode(node, force);
                    } else {
                        force.set(1024, 0);
                        skeleton.constrainNode(node, force);
                    }
                } else if ((flags & 1) != 0) {
                    (scratch[3])--;
                } else if ((flags & 2) != 0) {
                    scratch[4]--;
                }
            }
            offset += 5;
        }
        Vec2.release();
        Vec2.release();
        Vec2.release();
        Vec2.release();
    }

    @Override
    public final void onCollide(SoftBody body, int[] vertexData, int[] vertexFlags) {
        if (this.tracker == null) {
            Vec3 spring;
            (spring = Vec3.obtain()).set(1024, 0, 1024);
            int vertexCount = body.getVertexCount();
            int[] values = vertexData;
            int offset = 0;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int y;
                if ((y = values[offset + 1]) < 0) {
                    (values[offset + 1]) -= y / 2;
                    body.applySpring(vertex, spring);
                }
                offset += 7;
            }
            Vec3.release();
            return;
        }
        Vec2 start = Vec2.obtain();
        Vec2 end = Vec2.obtain();
        Vec2 contact = Vec2.obtain();
        int minX = this.trackMinX;
        int maxX = this.trackMaxX;
        Vec3 spring = Vec3.obtain();
        int vertexCount = body.getVertexCount();
        int[] values = vertexData;
        int offset = 0;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            // Vertex data is 7 ints per vertex: x, y, z at 0 to 2 and previous x,y at 3 and 4. x
            // is clamped to the track range as for skeleton nodes.
            int flags = vertexFlags[vertex];
            int px = values[offset + 0];
            int py = values[offset + 1];
            int qx = values[offset + 3];
            int qy = values[offset + 4];
            if (px < minX) {
                px = minX;
                values[offset + 0] = minX;
            }
            if (px > maxX) {
                px = maxX;
                values[offset + 0] = maxX;
            }
            if ((flags & 8) != 0) {
                start.set(px, py);
                end.set(qx, qy);
                int hit;
                if ((hit = this.tracker.clampToPath(start, end, contact, 850)) < 0) {

                    int x = start.x;
                    int y = start.y;
                    values[offset + 0] = x;
                    values[offset + 1] = y;
                    // A clampToPath result below -128 on a visible body emits an impact particle,
                    // with coordinates scaled down by 32.
                    if (hit < -128 && body.isVisible()) {
                        this.effects.emitAt(1, x >> 5, y >> 5, values[offset + 2] >> 5);
                    }
                    spring.set(1024, 1024, 10000);
                    body.applySpring(vertex, spring);
                }
            }
            offset += 7;
        }
        Vec3.release();
        Vec2.release();
        Vec2.release();
        Vec2.release();
    }

    @Override
    public final boolean accept(SoftBody body, Vec3 pos) {
        int[] buffer;
        // Adds buffer entry 6 to z when the body has a buffer. The result is false in every case.
        if ((buffer = body.getBuffer()) != null) {
            pos.z += buffer[6];
        }
        return false;
    }

    @Override
    public final void destroy() {
        // The renderer's canvas is cleared before the base class tears down; renderer2 is null if
        // onStart never ran.
        if (renderer2 != null) {
            renderer2.clearCanvas();
        }
        super.destroy();
    }
}
