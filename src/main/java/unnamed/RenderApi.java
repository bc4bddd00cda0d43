package unnamed;

// The 3D renderer as Game3d, Tank, AnimatedSprite and ModelMesh see it.
// A layer is a handle to a run of tiles; a tile draws one node (a row of table 209).
public interface RenderApi {

    public void resetState();

    /**
     * Table and row of the background; BaseRenderer clears with column 1 of that row.
     */
    public void setMode(int table, int row);

    public void preloadTile(int node, int flags, int group);

    public int addLayer(int table, int flags, int group);

    /**
     * Returns the layer handle that the tile methods take.
     */
    public int createLayer(int count, int flags, int group);

    /**
     * tile counts from the first tile of the layer.
     */
    public void setTileIndex(int layer, int tile, int node);

    public ParticleSource getParticleSource(int emitterTable, int paletteTable);

    public void createRootLayer();

    public void setLayerVisible(int layer, boolean visible);

    /**
     * A null rotation keeps the one the tile has.
     */
    public void setTileData(int layer, int tile, Matrix3 rotation, Vec3 position);

    public boolean isSphereVisible(Vec3 center, int radius);

    public void loadTable(int kind, int table);

    public void loadScene(int table);

    public void setViewport(int x, int y, int width, int height);

    public Canvas2 wrapCanvas(Canvas2 canvas);

    public void beginFrame(Canvas2 canvas, int clearFlags);

    public void setLightColor(int table, int row, int color);

    public void disableLight(int light);

    public int enableLight(int table, int row);

    public void getCameraRotation(Matrix3 out);

    public void setTileMask(int layer, int tile, boolean visible);

    public void setCameraTarget(Vec3 eye, Vec3 target);

    public void renderLayers();

    public void endFrame(int flags);

    public void clearCanvas();
}
