package cytafen.gen;

import cytafen.image.ZImage;

/**
 * Shades the surface described by the depths: a pixel whose surface faces the light (x right,
 * y down, z toward the viewer; the vector points toward the light) gets brighter, one facing
 * away darker, and with shininess a highlight is added where the light reflects toward the
 * viewer. Depths are z times zScale, so slopes are taken from depth differences divided by
 * zScale. Only opaque, non-background pixels whose shading status is unshaded are changed,
 * and they are marked shaded.
 */
public class Lighter implements Renderer {
	protected final float lx, ly, lz;
	protected final float zScale;
	/** Highlight strength, 0 (none) to 256 (up to full white). */
	public int shininess;

	/** image is not used: every caller passes null. */
	public Lighter( ZImage image, float[] lightVector, float zScale ) {
		// Normalised so the dot product below is the cosine of the angle to the light.
		float len = (float)Math.sqrt(lightVector[0]*lightVector[0] + lightVector[1]*lightVector[1] + lightVector[2]*lightVector[2]);
		this.lx = lightVector[0]/len;
		this.ly = lightVector[1]/len;
		this.lz = lightVector[2]/len;
		this.zScale = zScale;
	}

	protected static int depthAt( int[] data, int width, int height, int x, int y ) {
		// Outside the image counts as background, so edge pixels get a one-sided slope.
		if( x < 0 || x >= width || y < 0 || y >= height ) return ZImage.BACK_DEPTH;
		return ZImage.extractDepth(data[y*width+x]);
	}

	/**
	 * Depth change per pixel; a missing (background) neighbour leaves a one-sided difference.
	 */
	protected static float slope( int before, int here, int after ) {
		// Central difference when both neighbours are surface: depths 10, 12, 16 give 3.
		if( before != ZImage.BACK_DEPTH && after != ZImage.BACK_DEPTH ) return (after-before)/2f;
		if( after  != ZImage.BACK_DEPTH ) return after-here;
		if( before != ZImage.BACK_DEPTH ) return here-before;
		return 0;
	}

	protected static int channel( float v ) {
		int c = Math.round(v);
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	public void render(int[] incolor, int[] data, int[] outcolor, int width, int height, int rx, int ry, int rw, int rh) {
		for( int y=ry; y<ry+rh; ++y ) {
			for( int x=rx; x<rx+rw; ++x ) {
				int idx = y*width+x;
				int c = incolor[idx];
				int d = data[idx];
				int depth = ZImage.extractDepth(d);
				// Skipped pixels still copy their colour, so a separate outcolor is complete.
				if( ((d>>16) & ZImage.SHADESTAT_MASK) != ZImage.SHADESTAT_UNSHADED ||
				    (c & 0xFF000000) != 0xFF000000 || depth == ZImage.BACK_DEPTH ) {
					outcolor[idx] = c;
					continue;
				}
				float dzdx = slope(depthAt(data,width,height,x-1,y), depth, depthAt(data,width,height,x+1,y));
				float dzdy = slope(depthAt(data,width,height,x,y-1), depth, depthAt(data,width,height,x,y+1));
				// In drawing units the normal is (-dzdx/zScale, -dzdy/zScale, 1); this is that
				// times zScale, and normalising removes the factor.
				float nx = -dzdx, ny = -dzdy, nz = zScale;
				float nlen = (float)Math.sqrt(nx*nx + ny*ny + nz*nz);
				nx /= nlen; ny /= nlen; nz /= nlen;
				float dot = nx*lx + ny*ly + nz*lz;
				// dot is -1..1, so colours go from half (facing away) to one and a half (facing
				// the light); a flat surface under light (-1,1,1) gets about 1.29.
				float factor = 1 + dot/2;
				float highlight = 0;
				if( shininess > 0 && dot > 0 ) {
					// z of the light reflected about the normal; the viewer looks along z
					float rz = 2*dot*nz - lz;
					// shininess 256 and rz 0.9 add 255*0.9^16, about 47, to each channel.
					if( rz > 0 ) highlight = shininess * 255f / 256f * (float)Math.pow(rz, 16);
				}
				outcolor[idx] = (c & 0xFF000000) |
					(channel(((c>>16)&0xFF)*factor + highlight) << 16) |
					(channel(((c>> 8)&0xFF)*factor + highlight) <<  8) |
					 channel(( c     &0xFF)*factor + highlight);
				// Marked shaded so a second pass over the same region leaves the pixel alone.
				data[idx] = (d & ~(ZImage.SHADESTAT_MASK<<16)) | (ZImage.SHADESTAT_SHADED<<16);
			}
		}
	}
}
