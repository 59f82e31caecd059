/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the renderer. It draws no geometry: render fills the bound Graphics with the world's\n * Background colour when that background clears colour.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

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
	}
}
