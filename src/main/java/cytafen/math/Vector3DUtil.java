/*
 * Vector helpers; copy gives a new array with the same values.
 */
package cytafen.math;

public class Vector3DUtil {
	public static float[] copy( float[] v ) {
		float[] c = new float[v.length];
		System.arraycopy(v, 0, c, 0, v.length);
		return c;
	}
}
