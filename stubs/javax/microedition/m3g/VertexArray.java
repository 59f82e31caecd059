/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: per-vertex data; its values only matter to a renderer, so none is kept.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}
}
