/*
 * Hooks called with a SoftBody: a per-position accept, a visit and collision data.
 */
package unnamed;

public interface SceneVisitor {

    public boolean accept(SoftBody softBody, Vec3 out);

    public void onVisit(SoftBody softBody);

    public void onCollide(SoftBody body, int[] vertices, int[] vertexFlags);

    
}
