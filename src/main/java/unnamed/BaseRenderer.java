package unnamed;

// The part of the 3D renderer that does not depend on the 3D API: layers of tiles,
// the camera, its frustum and the particles. A layer is a handle to a run of tiles;
// a tile draws one node (a row of table 209) with its own rotation and position.
// The subclass draws through the hooks renderNode, renderParticles and clearBackground.
public abstract class BaseRenderer implements RenderApi {

    /**
     * Copied once when the renderer is made; later changes to camera.nearDistance or farDistance
     * do not reach these fields.
     */
    protected Camera2 camera = new Camera2();
    // near and far distance of the projection
    protected int nearDistance = camera.nearDistance;
    protected int farDistance = camera.farDistance;

    // table and row of the current background (setMode)
    protected int currentMode = -1;
    protected int currentState = -1;

    protected int viewportX;
    protected int viewportY;
    protected int viewportWidth;
    protected int viewportHeight;

    private ParticleSource source;

    // layers: first tile, tile count, visible
    private int layerCount;
    private int[] layerFirst = new int[16];
    private int[] layerSize = new int[16];
    private boolean[] layerVisible = new boolean[16];

    // tiles: node, mask, rotation, position
    private int tileCount;
    private int[] tileNode = new int[64];
    private boolean[] tileMask = new boolean[64];
    private Matrix3[] tileRotation = new Matrix3[64];
    private Vec3[] tilePosition = new Vec3[64];

    public abstract void renderNode(int node, Matrix3 rotation, Vec3 position, Vec3 scale);

    public abstract void renderParticles(ParticleSource source);

    protected abstract void onUpdate();

    protected abstract void clearBackground(int color);

    /**
     * Drops every layer and tile but keeps the arrays and their Matrix3 and Vec3 objects;
     * createLayer resets them on reuse. The particle source stays.
     */
    public void resetState() {
        layerCount = 0;
        tileCount = 0;
        currentMode = -1;
        currentState = -1;
    }

    // a single tile at the origin that draws the node every frame
    public void preloadTile(int node, int flags, int group) {
        int layer = createLayer(1, flags, group);
        setTileIndex(layer, 0, node);
    }

    // one tile per row of the table: [0 node, 1..3 position, 4..12 rotation]
    public int addLayer(int table, int flags, int group) {
        // Columns per row: 0 node, 1..3 position, 4..12 rotation.
        int count = ResourceCache.getHeight(table);
        int layer = createLayer(count, flags, group);
        int first = layerFirst[layer];
        for (int i = 0; i < count; i++) {
            tileNode[first + i] = ResourceCache.getPixel(table, i, 0);
            tilePosition[first + i].setFromTable(table, i, 1);
            tileRotation[first + i].setFromTable(table, i, 4);
        }
        return layer;
    }

    // flags and group are not used: layers are drawn in the order they were made
    public int createLayer(int count, int flags, int group) {
        if (layerCount == layerFirst.length) {
            int n = layerCount * 2;
            int[] first = new int[n];
            int[] size = new int[n];
            boolean[] visible = new boolean[n];
            System.arraycopy(layerFirst, 0, first, 0, layerCount);
            System.arraycopy(layerSize, 0, size, 0, layerCount);
            System.arraycopy(layerVisible, 0, visible, 0, layerCount);
            layerFirst = first;
            layerSize = size;
            layerVisible = visible;
        }
        if (tileCount + count > tileNode.length) {
            // Doubling alone may not fit a large layer: 60 of 64 used plus 200 gives max(128, 260)
            // = 260.
            int n = Math.max(tileNode.length * 2, tileCount + count);
            int[] node = new int[n];
            boolean[] mask = new boolean[n];
            Matrix3[] rotation = new Matrix3[n];
            Vec3[] position = new Vec3[n];
            System.arraycopy(tileNode, 0, node, 0, tileCount);
            System.arraycopy(tileMask, 0, mask, 0, tileCount);
            // Copies the full length, not only tileCount, so the objects of tiles dropped by
            // resetState are kept for reuse.
            System.arraycopy(tileRotation, 0, rotation, 0, tileRotation.length);
            System.arraycopy(tilePosition, 0, position, 0, tilePosition.length);
            tileNode = node;
            tileMask = mask;
            tileRotation = rotation;
            tilePosition = position;
        }
        for (int t = tileCount; t < tileCount + count; t++) {
            // Objects are made once per slot; a reused slot is reset in place below.
            if (tileRotation[t] == null) {
                tileRotation[t] = new Matrix3();
                tilePosition[t] = new Vec3();
            }
            // A new tile has node -1 until setTileIndex, is shown, and has the default rotation at
            // the origin.
            tileNode[t] = -1;
            tileMask[t] = true;
            tileRotation[t].copyFrom(Matrix3.DEFAULT_INSTANCE);
            tilePosition[t].copyFrom(Vec3.ZERO);
        }
        // The handle is the layer index and stays valid until resetState.
        int layer = layerCount++;
        layerFirst[layer] = tileCount;
        layerSize[layer] = count;
        layerVisible[layer] = true;
        tileCount += count;
        return layer;
    }

    public void setTileIndex(int layer, int tile, int node) {
        // tile must be below the layer's count; a larger index is not checked and reaches the
        // tiles of the following layer.
        tileNode[layerFirst[layer] + tile] = node;
    }

    public ParticleSource getParticleSource(int emitterTable, int paletteTable) {
        // Replaces any earlier source; renderLayers draws only the latest.
        source = new ParticleSource(emitterTable, paletteTable);
        return source;
    }

    public void createRootLayer() {
    }

    public void setLayerVisible(int layer, boolean visible) {
        layerVisible[layer] = visible;
    }

    // a null rotation keeps the one the tile has
    public void setTileData(int layer, int tile, Matrix3 rotation, Vec3 position) {
        int t = layerFirst[layer] + tile;
        if (rotation != null) {
            tileRotation[t].copyFrom(rotation);
        }
        // Unlike rotation, position has no null case.
        tilePosition[t].copyFrom(position);
    }

    public void setTileMask(int layer, int tile, boolean visible) {
        tileMask[layerFirst[layer] + tile] = visible;
    }

    /**
     * A sphere counts as hidden only when it lies wholly outside one plane; one near a corner of
     * the frustum can still pass.
     */
    public boolean isSphereVisible(Vec3 center, int radius) {
        Vec3[] normals = camera.planeNormals;
        int[] offsets = camera.planeOffsets;
        for (int i = 0; i < 6; i++) {
            if (normals[i].dot(center) - offsets[i] < -radius) {
                return false;
            }
        }
        return true;
    }

    // stores the viewport and fills the side planes of the camera for its aspect ratio
    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        // A zero or negative size is stored but leaves the planes as they were, which avoids the
        // division below.
        if (width <= 0 || height <= 0) {
            return;
        }
        int size = camera.frustumSize;
        // The longer side sets the angle: frustumSize 512 at 240 x 320 gives 512 * 320 / 240 =
        // 682.
        if (width < height) {
            size = size * height / width;
        } else {
            size = size * width / height;
        }
        // Half the field of view. With size 512, atan(1024 / 512) is about 180 units of a 1024
        // turn, so half is about 90.
        int half = MathUtil.arcTan(size, 1024) >> 1;
        int sin = MathUtil.sin(half);
        int cos = MathUtil.cos(half);
        Vec3[] planes = camera.planes;
        // Left and right normals are weighted by height and width for the aspect ratio, so they
        // need normalising.
        planes[0].set(cos * height, 0, sin * width);
        planes[1].set(-cos * height, 0, sin * width);
        planes[2].set(0, cos, sin);
        planes[3].set(0, -cos, sin);
        // Planes 2 and 3 are built from cos and sin of one angle, so their length is already 1024.
        planes[0].unit();
        planes[1].unit();
    }

    public Canvas2 wrapCanvas(Canvas2 canvas) {
        return canvas;
    }

    // clears the frame with the colour of the current background (table currentMode, column 1)
    public void beginFrame(Canvas2 canvas, int clearFlags) {
        if (clearFlags != 0) {
            // With no background set (currentMode -1) the frame is cleared to 0.
            clearBackground(currentMode >= 0 ? ResourceCache.getPixel(currentMode, currentState, 1) : 0);
        }
    }

    public void getCameraRotation(Matrix3 out) {
        out.copyFrom(camera.orientation);
    }

    public void renderLayers() {
        // Layers are drawn in creation order, tiles with a false mask are skipped, and particles
        // come after all layers.
        for (int l = 0; l < layerCount; l++) {
            if (!layerVisible[l]) {
                continue;
            }
            int end = layerFirst[l] + layerSize[l];
            for (int t = layerFirst[l]; t < end; t++) {
                if (tileMask[t]) {
                    renderNode(tileNode[t], tileRotation[t], tilePosition[t], null);
                }
            }
        }
        if (source != null) {
            renderParticles(source);
        }
    }

    public void endFrame(int flags) {
    }
}
