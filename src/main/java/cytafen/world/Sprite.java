package cytafen.world;

import cytafen.image.ZImage;

/**
 * An image placed at x, y, z. The part of the image shown is the imageWidth x imageHeight
 * rectangle starting at imageOffsetX, imageOffsetY; its top-left sits at x+imageX, y+imageY,
 * and its depths are moved forward by z+imageZ.
 */
public class Sprite {
	/**
	 * When null, the sprite is skipped when drawing.
	 */
	public ZImage image;
	public String imageId;
	public int imageX, imageY, imageZ;
	public int imageOffsetX, imageOffsetY;
	public int imageWidth, imageHeight;
	/**
	 * Passed to ZImage.blit unchanged; starts at 0.
	 */
	public int blitFlags;
	/**
	 * The constructor leaves these at 0.
	 */
	public int x, y, z;

	public Sprite( ZImage image, int imageX, int imageY, int imageZ,
		int imageOffsetX, int imageOffsetY, int imageWidth, int imageHeight
	) {
		this.image = image;
		this.imageX = imageX;
		this.imageY = imageY;
		this.imageZ = imageZ;
		this.imageOffsetX = imageOffsetX;
		this.imageOffsetY = imageOffsetY;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
}
