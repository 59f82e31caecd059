/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a texture; its settings only matter to a renderer, so none is kept.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public Texture2D(Image2D image) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}

	public void setBlending(int func) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}
}
