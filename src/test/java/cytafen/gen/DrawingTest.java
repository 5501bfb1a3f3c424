/*
 * Checks the drawing pieces directly: DirectZDrawer keeps the nearest brush blob at each pixel and
 * scales depth, Lighter shades only unshaded pixels by slope, and ShadowLighter gives the same
 * result with and without its cache.
 */
package cytafen.gen;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import cytafen.image.ZImage;
import cytafen.math.AffineTransform3D;

public class DrawingTest {
	static int stat( ZImage img, int x, int y ) {
		return (img.data[y*img.width+x]>>16) & ZImage.SHADESTAT_MASK;
	}

	static Brush brush( float r, float g, float b, float size, float depth ) {
		BrushMaker bm = new BrushMaker();
		bm.r = r; bm.g = g; bm.b = b;
		bm.width = bm.height = size;
		bm.depth = depth;
		return bm.getBrush();
	}

	@Test
	public void brushBlitKeepsNearestAndScalesDepth() {
		DirectZDrawer zd = new DirectZDrawer(100, 100);
		zd.zScale = 2;
		// Translating by 50 and flipping y maps script point (3,4) to pixel (53,46).
		zd.transform = new AffineTransform3D().translate(50,50,0).scale(1,-1,1);
		ZImage img = zd.getZImage();
		int at = 46*100+53; // script point (3,4)
		zd.blit(new float[] {3,4,10,1}, brush(1,0,0, 9, 4), 0);
		assertEquals(0xFFFF0000, img.color[at]);
		assertEquals(0, img.color[46*100+58]); // just past the blob's edge
		// Point depth 10 plus brush depth 4, both times zScale 2, gives 28 at the blob's centre.
		assertEquals(10*2 + 4*2, ZImage.extractDepth(img.data[at]));
		// Blue at depth 0 lies behind the red and changes nothing; green at 20 is nearer and
		// replaces it.
		zd.blit(new float[] {3,4,0,1}, brush(0,0,1, 9, 4), 0);
		assertEquals(0xFFFF0000, img.color[at]);
		zd.blit(new float[] {3,4,20,1}, brush(0,1,0, 9, 4), 0);
		assertEquals(0xFF00FF00, img.color[at]);
	}

	@Test
	public void lighterShadesBySlopeOnlyUnshaded() {
		// One row: depth rises to a ridge at x=4 and falls again
		ZImage img = new ZImage(9, 1);
		// Depths run 0,10,20,30,40,30,20,10,0; pixel 8 is then marked shaded with its own colour,
		// so the lighter must leave it alone.
		for( int x=0; x<9; ++x ) img.fill(x, 0, 1, 1, 0xFF808080, ZImage.zdata(0, 10*(4-Math.abs(x-4))));
		img.fill(8, 0, 1, 1, 0xFF123456, ZImage.zdata(ZImage.SHADESTAT_SHADED, 0));
		Lighter l = new Lighter(null, new float[] {-1,0,1,0}, 1);
		RenderUtil.render(l, img);
		assertTrue((img.color[2]&0xFF) > 0x80); // faces the light (left)
		assertTrue((img.color[6]&0xFF) < 0x80); // faces away
		assertEquals(ZImage.SHADESTAT_SHADED, stat(img, 2, 0));
		assertEquals(ZImage.SHADESTAT_SHADED, stat(img, 6, 0));
		assertEquals(0xFF123456, img.color[8]);
		// lighting again changes nothing, as every pixel is shaded now
		int[] once = img.color.clone();
		RenderUtil.render(l, img);
		assertArrayEquals(once, img.color);
	}

	@Test
	public void shadowCacheGivesSameResult() {
		DirectZDrawer zd = new DirectZDrawer(80, 60);
		zd.zScale = 1.5f;
		ZImage img = zd.getZImage();
		img.fill(0xFF808080, ZImage.zdata(0, 0));
		zd.blit(new float[] {30,25,0,1}, brush(1,1,1, 12, 40), 0);
		ZImage copy = new ZImage(80, 60, img.color.clone(), img.data.clone());
		float[] light = {-1,-0.6f,1,0}; // from the upper left, in front
		// The uncached pass renders the whole 80x60 image in place, while the cached one goes
		// through RenderUtil on the copy, and both must match bit for bit.
		new ShadowLighter(null, light, zd.zScale).render(img.color, img.data, img.color, 80, 60, 0, 0, 80, 60);
		ShadowLighter cached = new ShadowLighter(null, light, zd.zScale);
		cached.useCache = true;
		RenderUtil.render(cached, copy);
		assertArrayEquals(img.color, copy.color);
		assertTrue(Arrays.equals(img.data, copy.data));
		// behind the blob, away from the light, in shadow; the lit side not
		assertEquals(ZImage.SHADESTAT_SHADOWED, stat(img, 45, 34));
		// Shadow halves the grey, from 0x80 to 0x40.
		assertEquals(0xFF404040, img.color[34*80+45]);
		assertEquals(ZImage.SHADESTAT_UNSHADED, stat(img, 15, 16));
		assertEquals(0xFF808080, img.color[16*80+15]);
	}
}
