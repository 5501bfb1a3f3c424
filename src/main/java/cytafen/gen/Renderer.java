package cytafen.gen;

/**
 * Renders the rectangle rx,ry,rw,rh of an image held in flat arrays indexed y*width+x.
 * data (the ZImage type/depth words) may be null for a plain colour image. incolor and
 * outcolor may be the same array.
 */
public interface Renderer {
	public void render(int[] incolor, int[] data, int[] outcolor, int width, int height, int rx, int ry, int rw, int rh);
}
