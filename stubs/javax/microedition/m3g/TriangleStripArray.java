/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: triangle strips; only a renderer would read them, so none is kept.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	public TriangleStripArray(int[] indices, int[] stripLengths) {
	}
}
