/*
 * Drives a render layer of tiles for a SoftBody from a resource table of three-int rows. The
 * constructor creates a hidden layer with one tile per row and textures each tile through a
 * palette lookup. draw hides the layer when the body is invisible or fails the view sphere test.
 * Otherwise it rewrites every tile's matrix and position from joint data while the body is active
 * or flagged for update.
 */
package unnamed;

public final class AnimatedSprite extends SoftBody {

    private int palette;

    private int frameData;

    /**
     * Layer handle returned by createLayer; it stays -1 when no layer was made, and draw then does
     * nothing.
     */
    private int handle = -1;

    public AnimatedSprite(int class_id, RenderApi api, int layerType, int actionFlags, int data03, int palette) {
        super(287, data03, class_id);
        this.palette = palette;
        frameData = readField(4);
        this.jointData = ResourceCache.getInts(readField(3));
        int data4 = readField(4);
        if (api != null && data4 >= 0) {
            int frameCount = ResourceCache.getHeight(data4);
            // One tile per row; the layer starts hidden so nothing appears before draw has
            // positioned the tiles.
            handle = api.createLayer(frameCount, 1, layerType);
            api.setLayerVisible(handle, false);
            int[] frameEntries = ResourceCache.getInts(frameData);
            int idx = 0;
            for (int i = 0; i < frameCount; i++) {
                int paletteIndex = frameEntries[idx + 0];
                int textureId = ResourceCache.getPixelValue(this.palette, paletteIndex);
                api.setTileIndex(handle, i, textureId);
                // Rows are three ints wide: palette index, joint property and joint rotation; only
                // draw reads the last two.
                idx += 3;
            }
        }
    }

    public final void draw(RenderApi api, boolean hasSkeleton) {
        if (handle < 0) {
            return;
        }
        if (!visible) {
            api.setLayerVisible(handle, false);
            return;
        }
        Vec3 pos = Vec3.obtain();
        getInterpolatedCenter(pos);
        // Culling radius padded by 1280/1024, e.g. a radius of 100 gives 125.
        int radius = (getRadius() * 1280) >> 10;
        boolean inFrustum = api.isSphereVisible(pos, radius);
        if (!inFrustum) {
            api.setLayerVisible(handle, false);
        } else {
            api.setLayerVisible(handle, true);
            // Tiles are rewritten every frame while active, or once when updating is set, because
            // updating is cleared here.
            if (active || updating) {
                updating = false;
                int frameCount = ResourceCache.getHeight(frameData);
                int[] frameEntries = ResourceCache.getInts(frameData);
                Matrix3 mat = Matrix3.obtain();
                int idx = 0;
                for (int i = 0; i < frameCount; i++) {
                    int jointProp = frameEntries[idx + 1];
                    getJointPosition(jointProp, pos);
                    int jointRot = frameEntries[idx + 2];
                    computeJointTransform(jointRot, mat);
                    if (listener != null) {
                        listener.accept(this, pos);
                    }
                    pos.divideBy32(5);
                    api.setTileData(handle, i, mat, pos);
                    idx += 3;
                }
                // Each pooled object must be released after its obtain; the Vec3 release is
                // reached on both the visible and the culled path.
                Matrix3.release();
            }
        }
        Vec3.release();
    }
}
