/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: the base of every scene object; keeps the user ID.
 */
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	public int getUserID() {
		return userID;
	}
}
