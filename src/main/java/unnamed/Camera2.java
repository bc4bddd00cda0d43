package unnamed;

// Camera of the 3D view, in render units (world units / 32).
public final class Camera2 {

    // focal size: the field of view is atan(1024 / frustumSize), widened by the aspect ratio
    public int frustumSize = 512;
    /**
     * Render units; BaseRenderer copies both values when it is made.
     */
    public int nearDistance = 64;
    public int farDistance = 40960;

    // camera position (world)
    public Vec3 position = new Vec3();
    // eye = orientation * offset + position
    public Vec3 eye = new Vec3();
    public Vec3 offset = new Vec3();
    // orientation: xAxis side, yAxis up, zAxis view direction
    public Matrix3 orientation = new Matrix3();

    // the six frustum planes: inward normals in camera space (left, right, bottom, top, near, far)
    public Vec3[] planes = new Vec3[6];
    // the same normals in world space, and their offsets (normal . point >= offset inside)
    public Vec3[] planeNormals = new Vec3[6];
    public int[] planeOffsets = new int[6];

    public Camera2() {
        for (int i = 0; i < 6; i++) {
            planes[i] = new Vec3();
            planeNormals[i] = new Vec3();
        }
        // Near and far normals lie on the view axis; only the four side planes change with the
        // viewport.
        planes[4].copyFrom(Vec3.UNIT_Z);
        planes[5].copyFrom(Vec3.NEG_UNIT_Z);
    }

    public final void lookAt(Vec3 eye, Vec3 target) {
        position.copyFrom(eye);
        // Sets position only; eye and offset keep their values.
        orientation.setFromPoints(eye, Vec3.UNIT_Y, target);
    }
}
