package cytafen.math;

/**
 * Applies the inner transform, then moves x and y away from the centre by
 * distance/(distance-z), so points nearer the viewer (larger z) spread out and farther ones
 * draw in. z and w are kept.
 */
public class PerspectiveTransform3D implements Transform3D {
	protected final Transform3D inner;
	protected final float centerX, centerY, distance;

	/**
	 * @param params {centerX, centerY, distance, 1}
	 */
	public PerspectiveTransform3D( Transform3D inner, float[] params ) {
		this.inner = inner;
		this.centerX = params[0];
		this.centerY = params[1];
		this.distance = params[2];
	}

	public void applyTo( float[] dest, float[] src ) {
		inner.applyTo(dest, src);
		// For example, distance 100 and z 50 give f=2, so a point 10 right of centre moves to 20.
		// With z equal to a nonzero distance, f is infinite.
		float f = distance / (distance - dest[2]);
		dest[0] = centerX + (dest[0] - centerX) * f;
		dest[1] = centerY + (dest[1] - centerY) * f;
	}
}
