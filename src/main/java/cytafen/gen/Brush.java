package cytafen.gen;

import cytafen.image.ZImage;

/**
 * A blob of colour with a height for each pixel, centred in its image. Pixels outside the blob
 * are transparent (colour 0).
 */
public class Brush {
	protected final int width, height;
	protected final int[] color;
	protected final float[] bulge;

	/**
	 * @param bulge how far each pixel stands out toward the viewer, in drawing units
	 */
	public Brush( int width, int height, int[] color, float[] bulge ) {
		this.width = width;
		this.height = height;
		this.color = color;
		this.bulge = bulge;
	}

	/**
	 * The blob as a ZImage whose depths are the bulge times zScale.
	 */
	public ZImage getImage( float zScale ) {
		// Made anew on each call, so the caller may change it freely.
		ZImage img = new ZImage(width, height);
		for( int i=width*height-1; i>=0; --i ) {
			img.color[i] = color[i];
			// Colour 0 marks pixels outside the blob; they get EMPTY data instead of a depth.
			img.data[i] = (color[i] == 0) ? ZImage.EMPTY : ZImage.zdata(0, Math.round(bulge[i]*zScale));
		}
		return img;
	}
}
