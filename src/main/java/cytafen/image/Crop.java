/*
 * Records a rectangle of an image and turns it into a new image of exactly that size. For a
 * ZImage, the new image also carries depth data. An ImageContext's grab point can be re-expressed
 * relative to the rectangle's origin.
 */
package cytafen.image;

public class Crop {
	protected CImage image;
	protected int x, y;
	protected int width, height;
	public Crop( CImage image, int x, int y, int w, int h ) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public boolean isEmpty() {
		if( width>0 && height>0 ) return false;
		return true;
	}

	/**
	 * Copies the rectangle into a fresh image whose origin is the rectangle's (x,y). A ZImage copy
	 * starts as EMPTY and uses a minimum source depth of BACK_DEPTH+1, so background pixels stay
	 * EMPTY. Only fully opaque pixels are copied.
	 */
	public CImage getResultImage() {
		if( image instanceof ZImage ) {
			ZImage result = new ZImage(width, height);
			result.fill(0, ZImage.EMPTY);
			result.blit(0,0,0,
				(ZImage)image,x,y,
				ZImage.BACK_DEPTH+1,
				width, height,
				ZImage.BLIT_MODE_BUILD
			);
			return result;
		} else {
			CImage result = new CImage(width, height);
			result.fill(0);
			result.blit(0,0, image,x,y, width,height);
			return result;
		}
	}

	/**
	 * Moves the grab point into the cropped image's coordinates. For example, grab (40,30) with a
	 * crop at x=10, y=5 becomes (30,25). The z scale is passed through unchanged.
	 */
	public ImageContext getImageContextUsingNewImage(ImageContext originalContext) {
		return new SimpleImageContext(
			getResultImage(),
			originalContext.getGrabX() - x,
			originalContext.getGrabY() - y,
			originalContext.getZScale()
		);
	}
}
