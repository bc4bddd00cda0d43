package unnamed;

public interface RenderListener {

    public void onUpdate(Skeleton skeleton, int[] overrides, int[] params);

    void onAttach(Skeleton skeleton);
    void onDetach(Skeleton skeleton);
}
