package cytafen.image;

/**
 * Base of the images: a width and a height that never change.
 */
public class Array2D {
	/**
	 * Final, so arrays sized from them stay the right size.
	 */
	public final int width, height;

	public Array2D(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
