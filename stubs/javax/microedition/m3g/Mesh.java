// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer triangles;
    private final Appearance[] appearances = new Appearance[1];

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        if (vertices == null || triangles == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearances[0] = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        if (index < 0 || index >= appearances.length) {
            throw new IndexOutOfBoundsException();
        }
        appearances[index] = appearance;
    }
}
