// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private final int[] viewport = new int[4];
    private Camera camera;
    private Transform cameraTransform;
    private final Vector lights = new Vector();
    private final Vector lightTransforms = new Vector();

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Any non-null object binds, even over a bound one; JSR-184 throws for a second bind and for
     * targets other than Graphics or Image2D.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        this.target = target;
    }

    public void releaseTarget() {
        this.target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void clear(Background background) {
    }

    /**
     * Draws nothing, and skips the IllegalStateException that JSR-184 throws when no target is
     * bound.
     */
    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
    }

    public void resetLights() {
        lights.removeAllElements();
        lightTransforms.removeAllElements();
    }

    public int addLight(Light light, Transform transform) {
        if (light == null) {
            throw new NullPointerException();
        }
        lights.addElement(light);
        lightTransforms.addElement(transform);
        return lights.size() - 1;
    }

    // the light and, into transform, the transform it was added with (identity for none)
    public Light getLight(int index, Transform transform) {
        if (transform != null) {
            Transform added = (Transform) lightTransforms.elementAt(index);
            float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
            if (added != null) {
                added.get(matrix);
            }
            transform.set(matrix);
        }
        return (Light) lights.elementAt(index);
    }
}
