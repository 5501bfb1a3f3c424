package cytafen.gen;

/**
 * Sets each pixel to the weighted mean (per channel, alpha too) of itself and its eight
 * neighbours. Neighbours outside the image are left out of the mean. Reads the colours as they
 * were before, even when rendering in place.
 */
public class Smoother implements Renderer {
	protected final int[] weights;

	/**
	 * The weights, in this order: the three neighbours above (left to right), the left and
	 * the right neighbour, the pixel itself, the three below.
	 */
	public Smoother( int aboveLeft, int above, int aboveRight, int left, int right, int self, int belowLeft, int below, int belowRight ) {
		// Stored row by row with self in the middle, so weights[k] sits at row k/3, column k%3. In
		// the parameters, self comes after right.
		weights = new int[] {
			aboveLeft, above, aboveRight,
			left,      self,  right,
			belowLeft, below, belowRight
		};
	}

	public void render(int[] incolor, int[] data, int[] outcolor, int width, int height, int rx, int ry, int rw, int rh) {
		// Rendering in place: smooth from a copy, or pixels already written above and to the left
		// would feed into later ones.
		if( incolor == outcolor ) {
			incolor = new int[width*height];
			System.arraycopy(outcolor, 0, incolor, 0, width*height);
		}
		for( int y=ry; y<ry+rh; ++y ) {
			for( int x=rx; x<rx+rw; ++x ) {
				int a = 0, r = 0, g = 0, b = 0, total = 0;
				for( int k=0; k<9; ++k ) {
					// For example, k=5 gives dx=+1, dy=0, the right neighbour.
					int nx = x + k%3 - 1, ny = y + k/3 - 1;
					int w = weights[k];
					if( w == 0 || nx < 0 || nx >= width || ny < 0 || ny >= height ) continue;
					int c = incolor[ny*width+nx];
					a += ((c>>24)&0xFF)*w;
					r += ((c>>16)&0xFF)*w;
					g += ((c>> 8)&0xFF)*w;
					b += ( c     &0xFF)*w;
					total += w;
				}
				int idx = y*width+x;
				// Every usable weight was zero, so the pixel keeps its colour and nothing is
				// divided by zero.
				if( total == 0 ) {
					outcolor[idx] = incolor[idx];
				} else {
					// Integer division truncates each channel.
					outcolor[idx] = ((a/total)<<24) | ((r/total)<<16) | ((g/total)<<8) | (b/total);
				}
			}
		}
	}
}
