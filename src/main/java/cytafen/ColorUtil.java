package cytafen;

/**
 * Colours are packed ARGB ints, 8 bits per channel.
 */
public class ColorUtil {
	// Gradient modes for below 0 / above 1 (1, extend, needs no step)
	private static final int GRADIENT_CLAMP       = 0;
	private static final int GRADIENT_TRANSPARENT = 2;

	/**
	 * Keeps a channel value in 0..255.
	 */
	private static final int clamp( int c ) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
	/**
	 * Each channel is clamped before packing, so an out-of-range value cannot spill into its
	 * neighbour.
	 */
	private static final int argb( int a, int r, int g, int b ) {
		return (clamp(a)<<24) | (clamp(r)<<16) | (clamp(g)<<8) | clamp(b);
	}

	public static int color( int r, int g, int b ) {
		return argb(255, r, g, b);
	}

	/**
	 * ratio 0 gives c0 and 1 gives c1. lowerMode and upperMode say what happens below 0 and above
	 * 1: clamp to the end colour, extend the gradient (channels clamped), or give transparent 0.
	 */
	public static int gradient( int c0, int c1, double ratio, int lowerMode, int upperMode ) {
		// A mode other than transparent or clamp extrapolates; the per-channel clamp below then
		// holds the result in range.
		if( ratio < 0 ) {
			if( lowerMode == GRADIENT_TRANSPARENT ) return 0;
			if( lowerMode == GRADIENT_CLAMP ) ratio = 0;
		} else if( ratio > 1 ) {
			if( upperMode == GRADIENT_TRANSPARENT ) return 0;
			if( upperMode == GRADIENT_CLAMP ) ratio = 1;
		}
		int color = 0;
		// Alpha is interpolated like the colour channels; 0xFF000000 to 0xFFFFFFFF at 0.5 gives
		// 0xFF808080 (127.5 rounds up).
		for( int shift=24; shift>=0; shift-=8 ) {
			int v0 = (c0>>shift)&0xFF, v1 = (c1>>shift)&0xFF;
			color |= clamp((int)Math.round(v0 + (v1-v0)*ratio)) << shift;
		}
		return color;
	}

	public static int addColor( int c0, int c1 ) {
		int color = 0;
		for( int shift=24; shift>=0; shift-=8 ) {
			// Saturating add, alpha included: 200 + 100 gives 255.
			color |= clamp(((c0>>shift)&0xFF) + ((c1>>shift)&0xFF)) << shift;
		}
		return color;
	}

	public static int maxColor( int c0, int c1 ) {
		int color = 0;
		for( int shift=24; shift>=0; shift-=8 ) {
			color |= Math.max((c0>>shift)&0xFF, (c1>>shift)&0xFF) << shift;
		}
		return color;
	}

	/**
	 * Between max and add: each channel is a + b - a*b/255, so it is at least the larger of the
	 * two and never passes 255.
	 */
	public static int maxAddColor( int c0, int c1 ) {
		int color = 0;
		for( int shift=24; shift>=0; shift-=8 ) {
			int v0 = (c0>>shift)&0xFF, v1 = (c1>>shift)&0xFF;
			// Example: 128 and 128 give 128 + 128 - 64 = 192.
			color |= clamp(v0 + v1 - v0*v1/255) << shift;
		}
		return color;
	}

	/**
	 * Weighted mean of every channel; w0 weighs c0 and w1 weighs c1.
	 */
	public static int mixColor( int c0, int c1, int w0, int w1 ) {
		int total = w0 + w1;
		int color = 0;
		for( int shift=24; shift>=0; shift-=8 ) {
			int v0 = (c0>>shift)&0xFF, v1 = (c1>>shift)&0xFF;
			// Integer division truncates: weights 1 and 1 on 0 and 255 give 127.
			color |= clamp((v0*w0 + v1*w1) / total) << shift;
		}
		return color;
	}

	/**
	 * Scales the red, green and blue channels by scale/255; alpha is kept.
	 */
	public static int scaleColor( int color, int scale ) {
		// scale 128 on 255 gives 128; a scale above 255 is held at 255 by argb.
		return argb(
			(color>>24)&0xFF,
			((color>>16)&0xFF)*scale/255,
			((color>> 8)&0xFF)*scale/255,
			( color     &0xFF)*scale/255
		);
	}

	/**
	 * Mean of the red, green and blue channels, 0..255.
	 */
	public static int brightness( int color ) {
		// Integer mean, truncated: 255, 0, 0 gives 85.
		return (((color>>16)&0xFF) + ((color>>8)&0xFF) + (color&0xFF)) / 3;
	}
}
