/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a 4x4 matrix; nothing reads it back, so it keeps nothing.
 */
package javax.microedition.m3g;

public class Transform {
	public void set(float[] matrix) {
	}
}
