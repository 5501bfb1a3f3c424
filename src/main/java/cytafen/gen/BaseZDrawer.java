package cytafen.gen;

import cytafen.image.ImageContext;
import cytafen.image.SimpleImageContext;
import cytafen.image.ZImage;
import cytafen.world.Sprite;
import cytafen.math.Transform3D;

/**
 * Shared drawing code: subclasses give the image and hear which parts of it changed.
 */
public abstract class BaseZDrawer implements ZDrawer {
	/** Image depth units per unit of drawing-space z. */
	public float zScale = 1;
	/** Drawing space to image pixels; null leaves positions as they are. */
	public Transform3D transform;

	public abstract ZImage getZImage();
	public abstract void imageUpdated(int x, int y, int w, int h);

	public void flush() {
	}

	public void transform( float[] dest, float[] src ) {
		if( transform == null ) {
			System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
		} else {
			transform.applyTo(dest, src);
		}
	}

	/**
	 * zScale times how much the transform enlarges things at pos, so that in perspective, depth
	 * spreads as much as x and y do.
	 */
	public float getZScaleAt( float[] pos ) {
		// Without a transform b is one pixel right of a, so this returns zScale; a transform that
		// doubles sizes gives 2*zScale.
		float[] a = new float[] { pos[0],   pos[1], pos[2], 1 };
		float[] b = new float[] { pos[0]+1, pos[1], pos[2], 1 };
		transform(a, a);
		transform(b, b);
		float dx = b[0]-a[0], dy = b[1]-a[1];
		return zScale * (float)Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * The image, the pixel the transform puts the origin at, and zScale.
	 */
	public ImageContext getImageContext() {
		float[] origin = new float[] { 0, 0, 0, 1 };
		transform(origin, origin);
		// The origin is rounded to the nearest whole pixel.
		return new SimpleImageContext(getZImage(), Math.round(origin[0]), Math.round(origin[1]), zScale);
	}

	/**
	 * Blits src with its (sx,sy) pixel at image point (x,y), its depths moved forward by z,
	 * with the depth test, then reports the changed part of the image.
	 */
	protected void blitImage( int x, int y, int z, ZImage src, int sx, int sy, int w, int h, int flags ) {
		ZImage img = getZImage();
		img.blit(x, y, z, src, sx, sy, ZImage.BACK_DEPTH+1, w, h, flags);
		// Only the part inside the image is reported: x -3 and w 10 on an image 100 wide report x
		// 0, w 7.
		int x1 = Math.min(x+w, img.width), y1 = Math.min(y+h, img.height);
		if( x < 0 ) x = 0;
		if( y < 0 ) y = 0;
		// Nothing is reported when the blit falls wholly outside the image.
		if( x1 > x && y1 > y ) imageUpdated(x, y, x1-x, y1-y);
	}

	/**
	 * The brush is centred on the transformed position.
	 */
	public void blit( float[] pos, Brush b, int flags ) {
		float[] tpos = new float[4];
		transform(tpos, pos);
		// Depth is cut toward zero, not rounded.
		int z = (int)(tpos[2]*getZScaleAt(pos));
		ZImage bimg = b.getImage(zScale);
		// Example: a brush 5 wide at x 10.0 starts at round(7.5) = 8.
		blitImage(Math.round(tpos[0] - bimg.width/2f), Math.round(tpos[1] - bimg.height/2f), z,
			bimg, 0, 0, bimg.width, bimg.height, flags);
	}

	/**
	 * The sprite's x, y and z are not used: the transformed position takes their place, cut to
	 * whole pixels as Animator.moveSpriteTo does.
	 */
	public void blit( float[] pos, Sprite s, int flags ) {
		float[] tpos = new float[4];
		transform(tpos, pos);
		int z = (int)(tpos[2]*getZScaleAt(pos));
		// Cut toward zero, unlike the rounding used for brushes.
		blitImage((int)tpos[0] + s.imageX, (int)tpos[1] + s.imageY, z + s.imageZ,
			s.image, s.imageOffsetX, s.imageOffsetY, s.imageWidth, s.imageHeight, flags);
	}
}
