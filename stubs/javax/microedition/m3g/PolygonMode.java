/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: polygon attributes; nothing is kept.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
