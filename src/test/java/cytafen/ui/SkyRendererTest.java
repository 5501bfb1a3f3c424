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
		for( int y=0; y<img.height; ++y ) for( int x=0; x<20; ++x ) {
			int c = img.color[y*img.width+x];
			int r = (c>>16)&0xFF, g = (c>>8)&0xFF, b = c&0xFF;
			assertEquals(0xFF, c>>>24);
			if( y < hy ) {
				assertTrue("sky at "+x+","+y, b > r && b > g);
			} else {
				assertTrue("ground at "+x+","+y, g > r && g > b);
			}
		}
	}
}
