package cytafen.gen;

import cytafen.image.CImage;
import cytafen.image.ZImage;

public class RenderUtil {
	/**
	 * Renders in place; a ZImage's depth data is passed along.
	 */
	public static void render( Renderer r, CImage img, int rx, int ry, int rw, int rh ) {
		int[] data = (img instanceof ZImage) ? ((ZImage)img).data : null;
		r.render(img.color, data, img.color, img.width, img.height, rx, ry, rw, rh);
	}

	public static void render( Renderer r, ZImage img ) {
		render(r, img, 0, 0, img.width, img.height);
	}
}
