/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: fog attributes; nothing is kept.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {
	public void setLinear(float near, float far) {
	}

	public void setColor(int rgb) {
	}
}
