/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the renderer. It draws no
 * geometry: when the world's Background clears colour, render fills the bound Graphics with its
 * colour, then draws its image, if it has one, repeated from the top-left corner over the target.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = (Graphics) target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void render(World world) {
		Background background = world.background;
		if (background == null || !background.colorClearEnabled)
			return;
		int color = target.getColor();
		target.setColor(background.color);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		target.setColor(color);
		if (background.image == null)
			return;
		Image image = background.image.image;
		for (int y = 0; y < target.getClipY() + target.getClipHeight(); y += image.getHeight())
			for (int x = 0; x < target.getClipX() + target.getClipWidth(); x += image.getWidth())
				target.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
