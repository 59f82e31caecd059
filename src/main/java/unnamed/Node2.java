package unnamed;

public class Node2 {
	public float posX;
	public float posY;
	public float speed;
	public float fallSpeed;
	public float accel;
	public float brake;
	public float prevPosX;
	public float prevPosY;
	public float health;
	public float maxSpeed;
	public long lastUpdateTime;
	public long flagTime;
	public int flags;
	public int pathIndex;

	public Node2(long now) {
		prevPosX = 0;
		prevPosY = 0;
		health = 0;
		maxSpeed = 0;
		lastUpdateTime = now;
		pathIndex = 0;
	}

	/**
	 * Of the motion fields only posX and speed are cleared; posY, fallSpeed, accel, brake, flags and
	 * flagTime are kept.
	 */
	public void reset(long now) {
		posX = 0;
		speed = 0;
		prevPosX = 0;
		prevPosY = 0;
		health = 0;
		maxSpeed = 0;
		pathIndex = 0;
		lastUpdateTime = now;
	}

	public final void setFlagsAndTime(int value, long time) {
		flags = value;
		flagTime = time;
	}

}
