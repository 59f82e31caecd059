package unnamed;

import javax.microedition.m3g.VertexArray;

/**
 * Class that descends from {@link Node2}.
 *
 */
public final class SpriteNode extends Node2 {
	public float offsetX;
	public float offsetY;
	public float offsetZ;

	public float angleX;
	public float angleY;
	public float angleZ;

	public float spin;
	public float scale;

	public float alpha;

	public int index;
	public int mode;

	public int frame2;
	public int count;
	public long timestamp;
	public long[] times;
	public VertexArray vertices;

	public SpriteNode(long n) {
		super(n);

		offsetX = 0;
		offsetY = 0;
		offsetZ = 0;
		angleX = 0;
		angleY = 0;
		angleZ = 0;
		spin = 0;
		scale = 1.0f;
		alpha = 0f;
		index = -1;
		mode = 0;
		frame2 = -1;
		count = 0;
		timestamp = 0;
		times = new long[5];
		vertices = null;
	}

	/**
	 * Only these fields and the Node2 part are cleared; offsetZ, angleY, scale, alpha, index,
	 * mode, frame2, timestamp, times and vertices keep their values across reuse.
	 */
	public final void reset(long n) {
		super.reset(n); // clear inherited part of the instance
		offsetX = 0;
		offsetY = 0;
		angleX = 0;
		angleZ = 0;
		spin = 0;
		count = 0;
	}
}
