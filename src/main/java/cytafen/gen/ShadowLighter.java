package cytafen.gen;

import cytafen.image.ZImage;

/**
 * Darkens (halves) the opaque, non-background pixels that a nearer surface hides from the
 * light and marks them shadowed; pixels already shadowed or fogged are left alone. The vector
 * points toward the light (x right, y down, z toward the viewer); depths are z times zScale.
 *
 * The ray from a pixel toward the light goes one pixel along the light's main axis each step,
 * following a digital line that is the same for every pixel, so each ray continues the ray of
 * the pixel it steps to. With useCache, the highest shadow each pixel's ray meets is worked out
 * from that of the next pixel instead of tracing every ray again. Heights are kept in whole
 * 1/256 depth units so both ways give exactly the same result.
 */
public class ShadowLighter implements Renderer {
	/**
	 * The smallest long, so Math.max with any real height picks the height.
	 */
	protected static final long NONE = Long.MIN_VALUE;
	// A pixel counts as hidden only when the ray passes more than one depth unit under a surface
	protected static final long TOLERANCE = 256;

	protected final float lx, ly, lz;
	protected final float zScale;
	public boolean useCache;

	/** image is not used: every caller passes null. */
	public ShadowLighter( ZImage image, float[] lightVector, float zScale ) {
		this.lx = lightVector[0];
		this.ly = lightVector[1];
		this.lz = lightVector[2];
		this.zScale = zScale;
	}

	public void render(int[] incolor, int[] data, int[] outcolor, int width, int height, int rx, int ry, int rw, int rh) {
		if( incolor != outcolor ) {
			// Copied first because only hidden pixels are written below.
			for( int y=ry; y<ry+rh; ++y ) System.arraycopy(incolor, y*width+rx, outcolor, y*width+rx, rw);
		}
		// Light from straight in front: nothing hides anything
		if( lx == 0 && ly == 0 ) return;
		// Tracer divides by the larger of lx and ly, which is not 0 once the case above has
		// returned.
		new Tracer(data, width, height).shade(incolor, outcolor, rx, ry, rw, rh);
	}

	class Tracer {
		final int[] data;
		final int width;
		final boolean xMajor;
		// Along the main axis: image size, step toward the light; across it: size
		final int majorSize, step, minorSize;
		final double slope;
		// Height the ray gains per step, in 1/256 depth units
		final long rise;

		Tracer( int[] data, int width, int height ) {
			this.data = data;
			this.width = width;
			// Ties go to x: light (-1,1,1) steps along x.
			xMajor = Math.abs(lx) >= Math.abs(ly);
			float major = xMajor ? lx : ly, minor = xMajor ? ly : lx;
			majorSize = xMajor ? width : height;
			minorSize = xMajor ? height : width;
			step = major > 0 ? 1 : -1;
			slope = minor / major;
			// For light (-1,1,1) and zScale 1: step -1, slope -1, rise 256 (one depth unit per
			// pixel).
			rise = Math.round(lz / Math.abs(major) * zScale * 256);
		}

		int offset( int m ) {
			// Rounds half up; the line depends only on m, so every ray in the image follows the
			// same pattern.
			return (int)Math.floor(m*slope + 0.5);
		}

		int index( int m, int n ) {
			return xMajor ? n*width+m : m*width+n;
		}

		/** The pixel's height in 1/256 units, or NONE for background. */
		long height( int m, int n ) {
			int d = ZImage.extractDepth(data[index(m,n)]);
			return d == ZImage.BACK_DEPTH ? NONE : d*256L;
		}

		boolean receives( int c, int d ) {
			return (c & 0xFF000000) == 0xFF000000 && ZImage.extractDepth(d) != ZImage.BACK_DEPTH &&
				((d>>16) & ZImage.SHADESTAT_MASK) < ZImage.SHADESTAT_SHADOWED;
		}

		boolean traceHidden( int m, int n, long limit ) {
			long top = ZImage.FRONT_DEPTH*256L;
			for( int k=1; ; ++k ) {
				int m2 = m + step;
				// A ray leaving the image is not hidden.
				if( m2 < 0 || m2 >= majorSize ) return false;
				n += offset(m2) - offset(m);
				m = m2;
				if( n < 0 || n >= minorSize ) return false;
				// Nothing can rise above the front depth
				if( rise > 0 && top - k*rise <= limit ) return false;
				long h = height(m, n);
				// The surface's height above the ray at this step; more than the limit means
				// hidden.
				if( h != NONE && h - k*rise > limit ) return true;
			}
		}

		void shade( int[] incolor, int[] outcolor, int rx, int ry, int rw, int rh ) {
			long[] shadow = null, nextShadow = null;
			if( useCache ) {
				shadow = new long[minorSize];
				nextShadow = new long[minorSize];
			}
			// Starts at the edge nearest the light, so the row a ray steps into is always done
			// first.
			int first = step > 0 ? majorSize-1 : 0;
			for( int m=first; m>=0 && m<majorSize; m-=step ) {
				if( useCache ) {
					// shadow[n]: the most any surface along the ray from (m,n) stands above it
					long[] t = nextShadow; nextShadow = shadow; shadow = t;
					int m2 = m + step;
					int delta = (m2 < 0 || m2 >= majorSize) ? 0 : offset(m2) - offset(m);
					for( int n=0; n<minorSize; ++n ) {
						int n2 = n + delta;
						if( m2 < 0 || m2 >= majorSize || n2 < 0 || n2 >= minorSize ) {
							shadow[n] = NONE;
							continue;
						}
						long s = Math.max(height(m2, n2), nextShadow[n2]);
						// NONE is kept as it is, since Long.MIN_VALUE minus rise would wrap round
						// to a huge value.
						shadow[n] = (s == NONE) ? NONE : s - rise;
					}
				}
				for( int n=0; n<minorSize; ++n ) {
					int x = xMajor ? m : n, y = xMajor ? n : m;
					// The whole row is walked for the cache, but only pixels in the rectangle are
					// changed.
					if( x < rx || x >= rx+rw || y < ry || y >= ry+rh ) continue;
					int idx = y*width+x;
					int c = incolor[idx], d = data[idx];
					if( !receives(c, d) ) continue;
					// Depth in 1/256 units plus one unit of tolerance: depth 40 gives 10496.
					long limit = ZImage.extractDepth(d)*256L + TOLERANCE;
					// Both ways use the same whole-number heights, so they give the same answer.
					boolean hidden = useCache ? shadow[n] > limit : traceHidden(m, n, limit);
					if( hidden ) {
						// Halves each colour channel and keeps alpha; masking stops a bit passing
						// into the next channel: 0xFF80FF40 gives 0xFF407F20.
						outcolor[idx] = (c & 0xFF000000) | ((c>>1) & 0x7F7F7F);
						// Marked shadowed so a later pass skips the pixel and never halves it
						// twice.
						data[idx] = (d & ~(ZImage.SHADESTAT_MASK<<16)) | (ZImage.SHADESTAT_SHADOWED<<16);
					}
				}
			}
		}
	}
}
