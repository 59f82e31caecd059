/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: how the colour buffer is cleared; keeps the colour, the clear flag and the image.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	int color;
	boolean colorClearEnabled = true;
	Image2D image;

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClearEnabled = enable;
	}

	public void setDepthClearEnable(boolean enable) {
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public void setImageMode(int modeX, int modeY) {
	}

	public void setCrop(int x, int y, int width, int height) {
	}
}
