/*
 * Immutable ImageContext. The four constructor values are returned as given, and the image is held
 * as a plain Object that callers cast themselves.
 */
package cytafen.image;

public class SimpleImageContext implements ImageContext {
	protected final Object image;
	protected final int grabX, grabY;
	protected final double zScale;

	public SimpleImageContext( Object image, int grabX, int grabY, double zScale ) {
		this.image = image;
		this.grabX = grabX;
		this.grabY = grabY;
		this.zScale = zScale;
	}

	@Override
	public Object getImage() { return image; }

	@Override
	public int getGrabX() { return grabX; }

	@Override
	public int getGrabY() { return grabY; }

	@Override
	public double getZScale() { return zScale; }
}
