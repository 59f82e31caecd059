/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: lighting colours; nothing is kept.
 */
package javax.microedition.m3g;

public class Material extends Object3D {
	public static final int AMBIENT = 1024;

	public void setColor(int target, int argb) {
	}
}
