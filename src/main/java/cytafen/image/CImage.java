/*
 * Holds a packed-int raster in a row-major array, where pixel (x,y) is at index width*y+x, with
 * width and height taken from Array2D. The two fill methods write one value into a rectangle, and
 * blit copies a rectangle from another CImage. Both methods first clip their rectangle against the
 * image bounds, so callers may pass partly off-image coordinates.
 */
package cytafen.image;

import cytafen.SanityException;

public class CImage extends Array2D {
	public final int[] color;

	public CImage(int width, int height, int[] color) {
		super(width,height);
		// A longer array is accepted, and only the first width*height entries are used. The
		// caller's array is stored as given, so later writes through either reference are seen by
		// both.
		if( color.length < width*height ) {
			throw new RuntimeException("Length of color sample array must be at least width*height");
		}
		this.color = color;
	}

	public CImage(int width, int height) {
		this(width,height, new int[width*height]);
	}

	public void fill(int x, int y, int w, int h, int fcolor) {
		// Clipping example: x=-2, w=5 becomes x=0, w=3, so only the on-image columns are written.
		// A rectangle that lies fully off-image leaves w or h below 1, and the method returns
		// without writing.
		if( x < 0 ) { w += x; x -= x; }
		if( y < 0 ) { h += y; y -= y; }
		if( x+w > width ) { w -= ((x+w)-width); }
		if( w < 1 ) return;
		if( y+h > height ) { h -= ((y+h)-height); }
		if( h < 1 ) return;

		for( int iy=0; iy<h; ++iy ) {
			int idx = width*(y+iy) + x;
			for( int ix=0; ix<w; ++ix,++idx ) {
				color[idx] = fcolor;
			}
		}
	}

	public void fill(int fcolor) {
		fill(0,0, width,height, fcolor);
	}

	public void blit(
		int dx, int dy,
		CImage s, int sx, int sy,
		int rw, int rh
	) {
		CImage d = this;
		final int[] dcolor = d.color;
		final int[] scolor = s.color;

		if( dx > 65536 || dy > 65536 || sx > 65536 || sy > 65536 || rw > 65536 || rh > 65536 ) {
			throw new SanityException("Sanity check: some input params to blit are rediculous: "+
				"dx="+dx+", dy="+dy+", sx="+sx+", sy="+sy+", rw="+rw+", rh="+rh);
		}

		// Each negative origin shrinks the copy and shifts both origins together, so the source
		// and destination stay aligned. For example, dx=-3, sx=2, rw=10 becomes dx=0, sx=5, rw=7.
		// The right and bottom edges are then clipped against both images.
		if( dx < 0 ) { rw += dx; sx -= dx; dx -= dx; }
		if( sx < 0 ) { rw += sx; dx -= sx; sx -= sx; }
		if( dy < 0 ) { rh += dy; sy -= dy; dy -= dy; }
		if( sy < 0 ) { rh += sy; dy -= sy; sy -= sy; }

		if( dx+rw > d.width  ) { rw -= ((dx+rw) - d.width ); }
		if( sx+rw > s.width  ) { rw -= ((sx+rw) - s.width ); }
		if( rw < 1 ) return;
		if( dy+rh > d.height ) { rh -= ((dy+rh) - d.height); }
		if( sy+rh > s.height ) { rh -= ((sy+rh) - s.height); }
		if( rh < 1 ) return;

		for( int diy=0; diy < rh; ++diy ) {
			int sidx = (sy+diy)*s.width + sx;
			int didx = (dy+diy)*d.width + dx;
			for( int dix=0; dix < rw; ++dix,++sidx,++didx ) {
				dcolor[didx] = scolor[sidx];
			}
		}
	}
}
