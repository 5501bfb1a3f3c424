package cytafen.gen;

import cytafen.image.ImageContext;
import cytafen.image.ZImage;
import cytafen.world.Sprite;

/**
 * Draws brushes and sprites into a ZImage at positions given in drawing space, which the
 * drawer's transform maps to image pixels; depth values are z times the z scale.
 */
public interface ZDrawer {
	public ZImage getZImage();
	/** Tells whoever shows the image that this rectangle changed. */
	public void imageUpdated(int x, int y, int w, int h);
	public void blit(float[] pos, Brush b, int flags);
	public void blit(float[] pos, Sprite s, int flags);
	public void flush();
	public ImageContext getImageContext();
	/**
	 * Maps a drawing-space position in src to image pixels in dest.
	 */
	public void transform(float[] dest, float[] src);
	/**
	 * Takes a position, so the factor may differ from place to place.
	 */
	public float getZScaleAt(float[] pos);
}
