/*
 * Extends a color raster with a parallel int array that packs a 16-bit type above a signed 16-bit
 * depth for each pixel. Fill methods set the color, the data, or masked parts of them. The depth
 * blit copies opaque source pixels onto this image in build, dig or erase mode. The mode decides
 * whether a pixel is drawn by comparing the source depth plus an offset with the destination
 * depth. BACK_DEPTH marks background pixels, and written depths are clamped above it. Images are
 * read from and written to PNG through ZImageIO.
 */
package cytafen.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cytafen.SanityException;
import cytafen.io.image.ZImageIO;
import cytafen.rc.FatObject;

public class ZImage extends CImage implements FatObject {
	// Bits: 10-11
	public static final short SHADESTAT_UNSHADED  = 0x0000;
	/**
	 * Two-bit shade status codes stored in bits 10-11, isolated with SHADESTAT_MASK.
	 */
	public static final short SHADESTAT_SHADED    = 0x0400;
	public static final short SHADESTAT_SHADOWED  = 0x0800;
	public static final short SHADESTAT_FOGGED    = 0x0c00;
	public static final short SHADESTAT_MASK      = 0x0c00;

	// Upper 16 bits hold the type, lower 16 bits the depth
	public final int[] data;

	/**
	 * Type goes in the high half and depth in the low half. For example, zdata(2,-5) gives
	 * 0x0002fffb.
	 */
	public static final int zdata( int type, int depth ) {
		return (type<<16 & 0xffff0000) | (depth&0x0000ffff);
	}
	/**
	 * The cast sign-extends the value, so depths range from -32768 to 32767.
	 */
	public static final short extractDepth(int data) {
		return (short)(data & 0x0000ffff);
	}

	/**
	 * With null data, the depths are derived from alpha. Pixels with any alpha bits set get depth
	 * 0, and the rest get BACK_DEPTH, all with type 0.
	 */
	public ZImage(int width, int height, int[] color, int[] data) {
		super(width,height,color);
		if( data == null ) {
			this.data = new int[width*height];
			fillDepthByOpacity(BACK_DEPTH,0);
		} else {
			if( data.length < width*height ) {
				throw new RuntimeException("Length of data sample array must be at least width*height");
			}
			this.data = data;
		}
	}
	public ZImage(int width, int height) {
		// Both arrays start at zero, so every pixel is transparent black with type 0 and depth 0,
		// not BACK_DEPTH.
		this(width,height, new int[width*height], new int[width*height]);
	}

	public void fill(int x, int y, int w, int h, int fcolor, int fdata) {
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
				data[idx] = fdata;
			}
		}
	}

	public void fill(int fcolor, int fdata) {
		fill(0,0, width,height, fcolor, fdata);
	}

	public void fillData(int fdata) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			data[i] = fdata;
		}}
	}

	public void fillColorMasked(int fdata, int mask) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			color[i] = (color[i] & ~mask) | (fdata & mask);
		}}
	}

	public void fillDataMasked(int fdata, int mask) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			data[i] = (data[i] & ~mask) | (fdata & mask);
		}}
	}

	/**
	 * Replaces the masked bits only where the masked value would grow. The comparison is a signed
	 * int compare, so when the mask includes bit 31, values with that bit set count as smaller.
	 */
	public void fillDataMaskedWhereLesser(int fdata, int mask) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			if( (data[i] & mask) < (fdata & mask) ) {
				data[i] = (data[i] & ~mask) | (fdata & mask);
			}
		}}
	}

	public void fillTypeMasked(int fdata, int mask) {
		// Shifts the type value and mask into the upper 16 bits, so callers pass them in type
		// units.
		fillDataMasked(fdata<<16 , mask<<16 );
	}
	public void fillTypeMaskedWhereLesser(int fdata, int mask) {
		fillDataMaskedWhereLesser(fdata<<16 , mask<<16 );
	}

	public void fillType(int type) {
		fillDataMasked(type<<16, 0xffff0000);
	}
	public void fillDepth(int depth) {
		fillDataMasked(depth, 0x0000ffff);
	}

	/**
	 * @param colorMask which bits to check in the color values
	 * @param dataMask which bits to set in the data values
	 * @param matchData value to use when any of the colorMask bits were set
	 * @param missData value to use when all of the colorMask bits were clear
	 */
	public void fillDataByColorMask(int colorMask, int dataMask, int matchData, int missData) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			int fdata = ((color[i] & colorMask) == 0) ? missData : matchData;
			data[i] = (data[i] & ~dataMask) | (fdata & dataMask);
		}}
	}
	/**
	 * A pixel with any alpha bits set gets frontDepth. A pixel with zero alpha gets backDepth.
	 * Only the depth half of the data changes.
	 */
	public void fillDepthByOpacity(int backDepth, int frontDepth) {
		fillDataByColorMask(0xff000000, 0x0000ffff, frontDepth, backDepth);
	}

	/**
	 * scale is a 16.16 fixed-point factor: 0x10000 keeps depths unchanged, and 0x8000 halves them,
	 * so 100 becomes 50. Background pixels are skipped, so they keep BACK_DEPTH.
	 */
	public void scaleZ(int scale) {
		int i = 0;
		for( int y=0; y<height; ++y ) {
		for( int x=0; x<width; ++x, ++i ) {
			short depth = (short)(data[i]&0x0000ffff);
			if( depth > BACK_DEPTH ) {
				data[i] = (data[i] & 0xffff0000) | ((short)((depth*scale)>>16)&0x0000ffff);
			}
		}}
	}

	public void clear() {
		fill(0,EMPTY);
	}

	/**
	 * Sets alpha to zero on background-depth pixels and keeps their RGB bits.
	 */
	public void clearBack() {
		int idx = 0;
		for( int y=0; y<height; ++y ) { for( int x=0; x<width; ++x, ++idx ) {
			if( (short)(data[idx]&0x0000ffff) == BACK_DEPTH ) {
				color[idx] &= 0x00ffffff;
			}
		}}
	}

	/**
	 * The lowest short value, -32768, marks background. FRONT_DEPTH is the highest value, 32767.
	 */
	public final static short BACK_DEPTH   = (short)0x8000;
	public final static short FRONT_DEPTH  = (short)0x7fff;

	public final static int EMPTY = zdata(0, BACK_DEPTH);

	public final static int BLIT_MODE_BUILD = 0x00;
	public final static int BLIT_MODE_DIG   = 0x01;
	public final static int BLIT_MODE_ERASE = 0x02;
	public final static int BLIT_MODE_END   = 0x03;
	public final static int BLIT_MODE_MASK  = 0x0f;

	/**
	 * @param z Amount to add to the source z value
	 *   when doing a depth check
	 * @param minsz The minimum source depth that will be used.
	 */
	public void blit(
		int dx, int dy, int z,
		ZImage s, int sx, int sy, int minsz,
		int rw, int rh,
		int flags
	) {
		// Only the low four bits of flags pick the mode, and the other bits are ignored here.
		final int mode = flags&BLIT_MODE_MASK;

		ZImage d = this;
		final int[] dcolor = d.color;
		final int[] ddata  = d.data;
		final int[] scolor = s.color;
		final int[] sdata  = s.data;

		if( dx > 65536 || dy > 65536 || sx > 65536 || sy > 65536 || rw > 65536 || rh > 65536 ) {
			throw new SanityException("Sanity check: some input params to blit are rediculous: "+
				"dx="+dx+", dy="+dy+", sx="+sx+", sy="+sy+", rw="+rw+", rh="+rh);
		}

		// Clipping works as in CImage.blit, keeping the source and destination rectangles aligned.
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
			for( int dix=0; dix < rw; ++dix, ++sidx, ++didx ) {

				int sdep = extractDepth(sdata[sidx]);
				// Skipped source pixels are those below the minimum depth and those whose alpha is
				// not fully 0xff. The destination keeps its values at those pixels.
				if( sdep < minsz ) continue;
				if( (scolor[sidx] & 0xff000000) != 0xff000000 ) continue;
				sdep += z;
				if( didx < 0 || didx > ddata.length ) throw new RuntimeException("out of bounds, f00l!");
				int ddep = extractDepth(ddata[didx]);

				int bcolor;
				short btype;
				int bzdep;
				boolean dig = true;

				switch( mode ) {
				case BLIT_MODE_BUILD:
					bcolor = scolor[sidx];
					dig = false;
					btype = (short)(sdata[sidx] >> 16);
					bzdep = sdep;
					break;
				case BLIT_MODE_DIG:
					bcolor = scolor[sidx];
					dig = true;
					bzdep = sdep;
					btype = (short)(sdata[sidx] >> 16);
					break;
				case BLIT_MODE_ERASE:
					bcolor = 0;
					dig = false;
					btype = 0;
					bzdep = BACK_DEPTH;
					break;
				default:
					throw new RuntimeException("Invalid blit mode:"+mode);
				}

				// Build and erase write when the offset source depth is at or in front of the
				// destination depth. Dig writes only when the source lies strictly behind the
				// destination.
				if( (dig && sdep < ddep) || (!dig && sdep >= ddep) ) {
					// Written depths are kept in BACK_DEPTH+1 through FRONT_DEPTH, so a drawn
					// pixel never reads as background. Erase's BACK_DEPTH therefore becomes
					// BACK_DEPTH+1.
					if( bzdep <= BACK_DEPTH ) bzdep = BACK_DEPTH + 1;
					if( bzdep >  FRONT_DEPTH ) bzdep = FRONT_DEPTH;

					dcolor[didx] = bcolor;
					ddata [didx] = zdata(btype,bzdep);
				}
			}
		}
	}

	//// RC Object interface ////

	public void writeTo(OutputStream os) throws IOException {
		ZImageIO.writeImageAsPng(this, os);
	}

	public static ZImage readFrom(InputStream is) throws IOException {
		// A plain CImage result is wrapped with null data, so its depths are rebuilt from alpha by
		// the constructor.
		ImageContext ic = ZImageIO.readImageContextFromPng(is);
		Object image = ic.getImage();
		if( image instanceof ZImage ) {
			return (ZImage)image;
		} else if( image instanceof CImage ) {
			CImage cimg = (CImage)image;
			return new ZImage(cimg.width, cimg.height, cimg.color, null);
		} else {
			throw new IOException("Loaded image was neither ZImage or CImage");
		}

	}

	@Override
	public long getFatness() {
		// Counts 8 bytes per pixel: one int of color and one int of data.
		return width * height * 8;
	}
}
