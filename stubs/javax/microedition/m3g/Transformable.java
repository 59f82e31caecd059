/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: position, orientation and scale; only a renderer would show them, so none is kept.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	public void setTranslation(float x, float y, float z) {
	}

	public void setOrientation(float angle, float x, float y, float z) {
	}

	public void postRotate(float angle, float x, float y, float z) {
	}

	public void setScale(float x, float y, float z) {
	}

	public void setTransform(Transform transform) {
	}
}
