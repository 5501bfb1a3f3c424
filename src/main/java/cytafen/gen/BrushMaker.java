package cytafen.gen;

import java.util.Random;

/**
 * Settings for an ellipsoid brush. Colours are 0..1 per channel; each pixel gets its own noise
 * per channel (rNoise, gNoise, bNoise) and noise shared by all three (uNoise), each an amount
 * of up to that much either way. width, height and depth are multiplied by scale.
 */
public class BrushMaker {
	public float r, g, b;
	public float rNoise, gNoise, bNoise, uNoise;
	public float width, height, depth;
	public float scale = 1;

	/**
	 * Maps 0..1 to 0..255, clamping the noise that pushes a value past either end.
	 */
	protected static int channel( float v ) {
		int c = Math.round(v*255);
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	public Brush getBrush() {
		float rx = width*scale/2, ry = height*scale/2, rz = depth*scale;
		// At least one pixel each way, so scale 0 still gives a 1x1 brush; width 5 at scale 1
		// gives 5 pixels.
		int w = Math.max(1, (int)Math.ceil(rx*2));
		int h = Math.max(1, (int)Math.ceil(ry*2));
		int[] color = new int[w*h];
		float[] bulge = new float[w*h];
		// Seeded from the settings, so the same brush always gets the same noise and frames
		// drawn again come out the same.
		Random rand = new Random(
			Float.floatToIntBits(r) ^ 31L*Float.floatToIntBits(g) ^ 961L*Float.floatToIntBits(b) ^
			((long)w<<32) ^ ((long)h<<48)
		);
		for( int y=0, i=0; y<h; ++y ) {
			for( int x=0; x<w; ++x, ++i ) {
				// Measured from pixel centres in units of the radius, so d2 1 is the edge of the
				// ellipse.
				float dx = (x + 0.5f - w/2f)/rx;
				float dy = (y + 0.5f - h/2f)/ry;
				float d2 = dx*dx + dy*dy;
				// Pixels outside keep colour 0, which Brush takes as transparent.
				if( d2 > 1 ) continue;
				// Random numbers are drawn shared, then red, green, blue; changing this order
				// changes every brush's noise.
				float u = uNoise*(rand.nextFloat()*2-1);
				color[i] = 0xFF000000 |
					(channel(r + u + rNoise*(rand.nextFloat()*2-1)) << 16) |
					(channel(g + u + gNoise*(rand.nextFloat()*2-1)) <<  8) |
					 channel(b + u + bNoise*(rand.nextFloat()*2-1));
				// An ellipsoid cap: the centre pixel bulges by the full depth, the rim by nearly
				// 0.
				bulge[i] = rz*(float)Math.sqrt(1 - d2);
			}
		}
		return new Brush(w, h, color, bulge);
	}
}
