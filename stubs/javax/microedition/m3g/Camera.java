/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a viewpoint; its projection only matters to a renderer, so none is kept.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
	}
}
