/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: blending and depth attributes; nothing is kept.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	public void setBlending(int mode) {
	}

	public void setAlphaThreshold(float threshold) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}
}
