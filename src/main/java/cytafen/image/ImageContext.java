/*
 * Bundles an image with a grab point and a z scale.
 */
package cytafen.image;

public interface ImageContext {
	public Object getImage();
	public int getGrabX();
	public int getGrabY();
	public double getZScale();
}
