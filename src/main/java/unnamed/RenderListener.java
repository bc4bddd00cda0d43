/*
 * Receives a Skeleton's updated points and flags, plus attach and detach.
 */
package unnamed;

public interface RenderListener {

    public void onUpdate(Skeleton skeleton, int[] points, int[] nodeFlags);

    void onAttach(Skeleton skeleton);
    void onDetach(Skeleton skeleton);
}
