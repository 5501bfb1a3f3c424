package cytafen.math;

/**
 * Vectors are {x, y, z} or {x, y, z, w}; a missing w counts as 1 (a point).
 */
public interface Transform3D {
	/**
	 * Writes the transformed src into at least the first three entries of dest.
	 */
	public void applyTo(float[] dest, float[] src);
}
