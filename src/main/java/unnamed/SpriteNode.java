package unnamed;

import javax.microedition.m3g.VertexArray;

/**
 * Class that descends from {@link Node2}.
 *
 */
public final class SpriteNode extends Node2 {
	public float prevPosZ;
	public float offset;
	public float posZ;

	public float pitch;
	public float roll;
	public float angleZ;

	public float turnRate;
	public float scale;

	public float alpha;

	public int index;
	public int characterId;

	public int rank;
	public int count;
	public long lapStartTime;
	public long[] times;
	public VertexArray vertices;

	public SpriteNode(long now) {
		super(now);

		prevPosZ = 0;
		offset = 0;
		posZ = 0;
		pitch = 0;
		roll = 0;
		angleZ = 0;
		turnRate = 0;
		scale = 1.0f;
		alpha = 0f;
		index = -1;
		characterId = 0;
		rank = -1;
		count = 0;
		lapStartTime = 0;
		times = new long[5];
		vertices = null;
	}

	/**
	 * Only these fields and the Node2 part are cleared; posZ, roll, scale, alpha, index,
	 * characterId, rank, lapStartTime, times and vertices keep their values across reuse.
	 */
	public final void reset(long now) {
		super.reset(now); // clear inherited part of the instance
		prevPosZ = 0;
		offset = 0;
		pitch = 0;
		angleZ = 0;
		turnRate = 0;
		count = 0;
	}
}
