/*
 * Draws a skeleton as one render layer with one tile per vertex. The constructor creates the layer
 * hidden and gives each tile a palette lookup. draw hides or shows the layer. When the skeleton is
 * active or was updated, draw also writes each tile's rotation and position from the skeleton's
 * points and node directions.
 */
package unnamed;

import game3d.Game3d;

public final class ModelMesh extends Skeleton {

    private int palette;
    private int vertexCount;
    private byte[] vertexData;
    private int meshHandle;
    /**
     * When set, draw applies the kind-0 tilt and the scratch-buffer height offset.
     */
    public static Game3d engine;

    public ModelMesh(int index, RenderApi api, int mode, int id, int inner, int palette){
        super(288,0,0);
        this.palette = palette;

        int verts = get(4);
        this.vertexCount = ResourceCache.getHeight(verts);
		vertexData = ResourceCache.getBytes(verts);
		
        if (api != null && verts >= 0)
        {
        	this.meshHandle = api.createLayer(this.vertexCount, 1, mode);
            
            api.setLayerVisible(this.meshHandle, false);
        
			// vertexData holds three bytes per vertex: a palette index read here, then a point
			// index and a node index that draw reads.
			int vpos = 0;
			
			for (int i = 0; i < this.vertexCount; i++){
				byte paletteIndex = vertexData[vpos++];
				int node = ResourceCache.getPixelValue(this.palette, paletteIndex);
				api.setTileIndex(this.meshHandle, i, node);

				vpos += 2;
			}
        }
    }

    /**
     * Each pooled vector or matrix is released before returning, in reverse order of obtaining.
     * The first early return comes before anything is obtained.
     */
    public final void draw(RenderApi api, boolean dummy){
        if (!visible) 
        {
        	api.setLayerVisible(meshHandle, false);
        	return;
       	}
		Vec3 translation = Vec3.obtain();
        Vec2 point  = Vec2.obtain();
        
        getInterpolatedCenter(point);
        translation.set(point.x,point.y, 0);

        if (!api.isSphereVisible(translation, this.getRadius())) 
        {
        	api.setLayerVisible(meshHandle, false);
        	Vec2.release();
        	Vec3.release();
        	return;
        }

        api.setLayerVisible(this.meshHandle, true);
        
        if (!active && !updated) 
        {
        	Vec2.release();
        	Vec3.release();
        	return;
      	}
      	
      	// Because the flag is cleared here, an inactive mesh uploads its tiles once per update
      	// instead of on every draw.
      	updated = false;

       Matrix3 matrix = Matrix3.obtain();
        Vec2 dir        = Vec2.obtain();

		int vi = 0;

        for (int i = 0; i < this.vertexCount; i++) {
        	getInterpolatedPoint(vertexData[vi+1], point);
            getNodeDirection(vertexData[vi+2], dir);
            translation.set(point.x,point.y,0);
            matrix.setFromDirection(dir);

            if (engine != null) {
                // parts 3 and 4 of a kind-0 mesh turn with their x position
                if (getKind() == 0 && (i == 3 || i == 4)) {
                    // The shift is applied after negation, so x = 512 gives a tilt of -2.
                    int tilt = -translation.x >> 8;
                    Matrix3 post = Matrix3.obtain();
                    post.setRotationZ(tilt);
                    matrix.multiply(post);
                    Matrix3.release();
                }

                int[] data = getScratch();
                if (data != null) {
                    // Slot 6 holds the raw height that Tank.setHeight stores, which lifts every
                    // tile.
                    translation.z += data[6];
                }
            }
            translation.divideBy32(5);
            api.setTileData(this.meshHandle, i, matrix, translation);
            vi += 3;
        }

        Vec2.release();
        Matrix3.release();
        Vec2.release();
        Vec3.release();
    }
}
