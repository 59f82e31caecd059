/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a scene graph node; keeps its rendering flag.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	public static final int Y_AXIS = 147;
	public static final int Z_AXIS = 148;

	boolean renderingEnabled = true;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	public void setPickingEnable(boolean enable) {
	}

	public void setAlphaFactor(float alphaFactor) {
	}

	public void setAlignment(Node zReference, int zTarget, Node yReference, int yTarget) {
	}

	public void align(Node reference) {
	}
}
