/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: surface attributes; only a renderer would show them, so none is kept.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}

	public void setTexture(int index, Texture2D texture) {
	}

	public void setFog(Fog fog) {
	}

	public void setMaterial(Material material) {
	}
}
