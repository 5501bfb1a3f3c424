package cytafen.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import cytafen.image.CImage;

public class SkyRendererTest {
	@Test
	public void skyAboveHorizonGroundBelow() {
		CImage img = new CImage(120, 100);
		SkyRenderer sr = new SkyRenderer(img);
		sr.seed = 3;
		sr.celestialRotation = Math.PI/2; // sun high, as Animator's sky has it
		sr.initField();
		sr.render();
		int hy = sr.getHorizonY();
		// Only the first 20 columns are checked, across every row.
		for( int y=0; y<img.height; ++y ) for( int x=0; x<20; ++x ) {
			int c = img.color[y*img.width+x];
			int r = (c>>16)&0xFF, g = (c>>8)&0xFF, b = c&0xFF;
			// Every pixel must be fully opaque.
			assertEquals(0xFF, c>>>24);
			if( y < hy ) {
				assertTrue("sky at "+x+","+y, b > r && b > g);
			} else {
				assertTrue("ground at "+x+","+y, g > r && g > b);
			}
		}

		// The same sky drawn into the lower half of a taller image looks the same there.
		CImage tall = new CImage(120, 200);
		sr = new SkyRenderer(tall);
		// ry and rh limit drawing to rows 100..199 of the tall image.
		sr.ry = 100;
		sr.rh = 100;
		sr.seed = 3;
		sr.celestialRotation = Math.PI/2;
		sr.initField();
		sr.render();
		// The offset 12000 is 100 rows × 120 columns.
		for( int i=0; i<img.color.length; ++i ) assertEquals("at "+i, img.color[i], tall.color[i+12000]);
	}

	@Test
	public void sunColourFollowsItsHeight() {
		SkyRenderer sr = new SkyRenderer(new CImage(120, 100));
		sr.celestialRotation = Math.PI/3;
		int east = sr.getSunColor();
		// At π/3 and 2π/3 the sun is equally high, so its colour must match.
		sr.celestialRotation = 2*Math.PI/3; // as high, on the other side
		assertEquals(Integer.toHexString(east), east, sr.getSunColor());
		sr.celestialRotation = Math.PI/18;
		// At π/18 (10°) the blue channel must be lower than at π/3.
		assertTrue(Integer.toHexString(sr.getSunColor()), (sr.getSunColor() & 0xFF) < (east & 0xFF)); // low: redder
	}
}
