/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: a 2D image; keeps the lcdui
 * Image it was made from, which Graphics3D.render draws as a background.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGBA = 100;

	final Image image;

	public Image2D(int format, Object image) {
		this.image = (Image) image;
	}

	public int getWidth() {
		return image.getWidth();
	}
}
