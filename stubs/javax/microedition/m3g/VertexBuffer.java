/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the vertex arrays of a mesh; keeps its normals.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray normals;

	public VertexArray getNormals() {
		return normals;
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}
}
