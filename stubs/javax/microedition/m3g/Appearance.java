// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private Material material;
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    /**
     * Two texture units are fixed here; JSR-184 allows as many as the device reports.
     */
    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }
}
