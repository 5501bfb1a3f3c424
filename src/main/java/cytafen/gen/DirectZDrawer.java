package cytafen.gen;

import cytafen.image.ZImage;

/**
 * Draws into its own image, cleared when made. Nobody needs telling about updates.
 */
public class DirectZDrawer extends BaseZDrawer {
	protected final ZImage image;

	public DirectZDrawer( int width, int height ) {
		image = new ZImage(width, height);
		// Cleared so drawing starts from an empty image.
		image.clear();
	}

	public ZImage getZImage() {
		return image;
	}

	/**
	 * Nothing else shows this image, so there is no one to tell.
	 */
	public void imageUpdated( int x, int y, int w, int h ) {
	}
}
