/*
 * Finds the smallest rectangle holding every opaque pixel of an image and returns it as a Crop.
 * The four edge scans each stop at the first row or column holding a qualifying pixel. For a
 * ZImage, a pixel qualifies only if it has nonzero alpha and lies in front of background depth.
 * For a plain CImage, nonzero alpha alone qualifies. Top and left are inclusive, and bottom and
 * right are exclusive.
 */
package cytafen.image;

public class ZImageCropper {
	/**
	 * Any nonzero alpha counts here, unlike the ZImage blit, which requires full alpha 0xff.
	 */
	protected boolean isOpaque(int cdata, int zdata) {
		if( (cdata&0xff000000) != 0 && ((short)(zdata&0x0000ffff)) > ZImage.BACK_DEPTH ) return true;
		return false;
	}
	protected boolean isOpaque(int cdata) {
		if( (cdata&0xff000000) != 0 ) return true;
		return false;
	}

	protected int findTop(ZImage img) {
		for( int y=0; y<img.height; ++y ) { for( int x=0; x<img.width; ++x ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx], img.data[idx]) ) return y;
		}}
		// On an image with no qualifying pixels, top and left return the full size while bottom
		// and right return 0. The test in crop then yields the empty Crop.
		return img.height;
	}
	protected int findBottom(ZImage img) {
		for( int y=img.height-1; y>=0; --y ) { for( int x=0; x<img.width; ++x ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx], img.data[idx]) ) return y+1;
		}}
		return 0;
	}
	protected int findLeft(ZImage img) {
		for( int x=0; x<img.width; ++x ) { for( int y=0; y<img.height; ++y ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx], img.data[idx]) ) return x;
		}}
		return img.width;
	}
	protected int findRight(ZImage img) {
		for( int x=img.width-1; x>=0; --x ) { for( int y=0; y<img.height; ++y ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx], img.data[idx]) ) return x+1;
		}}
		return 0;
	}

	protected int findTop(CImage img) {
		for( int y=0; y<img.height; ++y ) { for( int x=0; x<img.width; ++x ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx]) ) return y;
		}}
		return img.height;
	}
	protected int findBottom(CImage img) {
		for( int y=img.height-1; y>=0; --y ) { for( int x=0; x<img.width; ++x ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx]) ) return y+1;
		}}
		return 0;
	}
	protected int findLeft(CImage img) {
		for( int x=0; x<img.width; ++x ) { for( int y=0; y<img.height; ++y ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx]) ) return x;
		}}
		return img.width;
	}
	protected int findRight(CImage img) {
		for( int x=img.width-1; x>=0; --x ) { for( int y=0; y<img.height; ++y ) {
			int idx = y*img.width+x;
			if( isOpaque(img.color[idx]) ) return x+1;
		}}
		return 0;
	}

	public Crop crop(CImage img) {
		int top, left, bottom, right;
		// Overload selection follows the static type, so the cast is what routes a ZImage to the
		// depth-aware scans.
		if( img instanceof ZImage ) {
			ZImage zimg = (ZImage)img;
			top = findTop(zimg);
			left = findLeft(zimg);
			bottom = findBottom(zimg);
			right = findRight(zimg);
		} else {
			top = findTop(img);
			left = findLeft(img);
			bottom = findBottom(img);
			right = findRight(img);
		}
		// Example: opaque pixels only in rows 3-5 and columns 2-7 give top 3, bottom 6, left 2,
		// right 8, which is Crop(x=2, y=3, w=6, h=3).
		if( top < bottom && left < right ) {
			return new Crop(img, left, top, right-left, bottom-top);
		} else {
			return new Crop(img, 0, 0, 0, 0);
		}
	}

	public ImageContext crop(ImageContext ctx) {
		// The context's image must be a CImage, or the cast throws ClassCastException.
		CImage img = (CImage)ctx.getImage();
		Crop crop = crop(img);
		return crop.getImageContextUsingNewImage(ctx);
	}
}
