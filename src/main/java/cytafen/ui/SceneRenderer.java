package cytafen.ui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import cytafen.image.ZImage;
import cytafen.rc.FatObject;
import cytafen.world.Scene;

/**
 * Draws a scene's pixels into a Graphics, showing pixels that are not fully opaque in bgcolor.
 */
public class SceneRenderer implements FatObject {
	protected final Scene scene;
	protected final int bgcolor;
	protected final BufferedImage buffer;
	/** Set when the scene has changed since it was last drawn; a new renderer has drawn nothing yet */
	public boolean updated = true;

	public SceneRenderer(Scene scene, int bgcolor) {
		this.scene = scene;
		this.bgcolor = bgcolor;
		// Sized from the scene's image, which is final, so indexes in draw line up. RGB ignores
		// the top byte.
		this.buffer = new BufferedImage(scene.image.width, scene.image.height, BufferedImage.TYPE_INT_RGB);
	}

	public void draw(Graphics g, int x, int y) {
		ZImage img = scene.image;
		// Writes straight into the raster's ints, row-major like img.color.
		int[] pixels = ((DataBufferInt)buffer.getRaster().getDataBuffer()).getData();
		int n = img.width*img.height;
		for( int i=0; i<n; ++i ) {
			int c = img.color[i];
			// Any alpha below 0xFF shows as plain bgcolor, without blending.
			pixels[i] = ((c & 0xff000000) == 0xff000000) ? c : bgcolor;
		}
		updated = false;
		g.drawImage(buffer, x, y, null);
	}

	/**
	 * For example, a 320x200 scene counts 256000 bytes.
	 */
	public long getFatness() {
		// The buffer holds one int per pixel.
		return scene.image.width*scene.image.height*4;
	}
}
