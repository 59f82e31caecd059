/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a 2D image; keeps its width.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	private final int width;

	public Image2D(int format, Object image) {
		width = ((Image) image).getWidth();
	}

	public int getWidth() {
		return width;
	}
}
