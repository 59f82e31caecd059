/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a polygon mesh; keeps its vertex buffer.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	VertexBuffer vertices;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public void setAppearance(int index, Appearance appearance) {
	}
}
