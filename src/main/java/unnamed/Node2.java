package unnamed;

public class Node2 {
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public float accX;
	public float accY;
	public float fromX;
	public float fromY;
	public float lifeTime;
	public float elapsed;
	public long handle;
	public long time;
	public int kind;
	public int frame;

	public Node2(long n) {
		fromX = 0;
		fromY = 0;
		lifeTime = 0;
		elapsed = 0;
		handle = n;
		frame = 0;
	}

	/**
	 * Of the motion fields only posX and velX are cleared; posY, velY, accX, accY, kind and time
	 * are kept.
	 */
	public void reset(long n) {
		posX = 0;
		velX = 0;
		fromX = 0;
		fromY = 0;
		lifeTime = 0;
		elapsed = 0;
		frame = 0;
		handle = n;
	}

	public final void setKindAndTime(int k, long t) {
		kind = k;
		time = t;
	}

}
