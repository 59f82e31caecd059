/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the top-level group; keeps its background, which Graphics3D.render clears with.
 */
package javax.microedition.m3g;

public class World extends Group {
	Background background;

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setActiveCamera(Camera camera) {
	}
}
