/*
 * Evaluates 3D gradient noise at the points in channels "x", "y" and optional "z", and writes the
 * result to channel "v". getValues calls get once per element. get scales the point, finds its
 * lattice cell, hashes the eight corners through the shared table p, and blends their gradients
 * with fade-weighted interpolation. The public mod and scale fields are read on every call.
 */
package cytafen.noise;

import java.util.Map;

public final class D5_2Perlin extends BaseDAFunc {
	/**
	 * A nonzero mod wraps lattice indices on that axis, so the noise repeats every mod cells; zero
	 * means no wrapping.
	 */
	public int modX=0, modY=0, modZ=0;
	public double scaleX=1.0, scaleY=1.0, scaleZ=1.0;
	public double scaleV=1.0;
	
	public final double get(double x, double y, double z) {
		x/=scaleX;
		y/=scaleY;
		z/=scaleZ;

		int X = (int) Math.floor(x) & 255;                  // FIND UNIT CUBE
		int Y = (int) Math.floor(y) & 255;                  // THAT CONTAINS POINT.
		int Z = (int) Math.floor(z) & 255;
		x -= Math.floor(x);                                // FIND RELATIVE X,Y,Z
		y -= Math.floor(y);                                // OF POINT IN CUBE.
		z -= Math.floor(z);

		int X1, Y1, Z1;
		if (modX==0) {
			X1=X+1;
		} else {
			// Wrapping is applied after the 255 mask. With modX=4 and X=3, X stays 3 and X1
			// becomes 0, so the cell's far face reuses the hash of cell 0.
			X%=modX;
			X1=(X+1)%modX;
		}
		if (modY==0) {
			Y1=Y+1;
		} else {
			Y%=modY;
			Y1=(Y+1)%modY;
		}
		if (modZ==0) {
			Z1=Z+1;
		} else {
			Z%=modZ;
			Z1=(Z+1)%modZ;
		}

    double u = fade(x);                                // COMPUTE FADE CURVES
		double v = fade(y);                                // FOR EACH OF X,Y,Z.
		double w = fade(z);

		// hash coordinates of the 8 cube corners
		int A = p[X]+Y;
		int AA= p[A]+Z;
		int AB= p[p[X]+Y1]+Z;
		int B = p[X1]+Y;
		int BA= p[B]+Z;
		int BB= p[p[X1]+Y1]+Z;
		int AAZ= p[A]+Z1;
		int ABZ= p[p[X]+Y1]+Z1;
		int BAZ= p[B]+Z1;
		int BBZ= p[p[X1]+Y1]+Z1;

		return lerp(w, 
			lerp(v, 
				lerp(u, grad(p[AA], x  , y  , z  ),  // AND ADD
					grad(p[BA], x-1, y  , z  )), // BLENDED
				lerp(u, grad(p[AB], x  , y-1, z  ),  // RESULTS
					grad(p[BB], x-1, y-1, z  ))),// FROM  8
			lerp(v, 
				lerp(u, grad(p[AAZ], x  , y  , z-1),  // CORNERS
					grad(p[BAZ], x-1, y  , z-1)), // OF CUBE
				lerp(u, grad(p[ABZ], x  , y-1, z-1),
					grad(p[BBZ], x-1, y-1, z-1))))
			* scaleV;
	}

	/**
	 * This is 6t^5-15t^4+10t^3. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, and its flat ends keep cell
	 * borders smooth.
	 */
	final static double fade(double t) {
  	return t * t * t * (t * (t * 6 - 15) + 10);
	}

  final static double lerp(double t, double a, double b) {
  	return a + t * (b - a);
	}
	
  /**
   * The low four bits pick two of x, y and z and their signs. For h=5, u=x and v=z; bit 1 negates
   * u and bit 2 keeps v, giving -x+z.
   */
  final static double grad(int hash, double x, double y, double z) {
  	int h = hash & 15;                      // CONVERT LO 4 BITS OF HASH CODE
  	double u = h<8 ? x : y,                 // INTO 12 GRADIENT DIRECTIONS.
  	       v = h<4 ? y : h==12||h==14 ? x : z;
  	return ((h&1) == 0 ? u : -u) + ((h&2) == 0 ? v : -v);
	}
	
	final static int[] p = new int[512], permutation = { 151,160,137,91,90,15,
    131,13,201,95,96,53,194,233,7,225,140,36,103,30,69,142,8,99,37,240,21,10,23,
    190, 6,148,247,120,234,75,0,26,197,62,94,252,219,203,117,35,11,32,57,177,33,
    88,237,149,56,87,174,20,125,136,171,168, 68,175,74,165,71,134,139,48,27,166,
    77,146,158,231,83,111,229,122,60,211,133,230,220,105,92,41,55,46,245,40,244,
    102,143,54, 65,25,63,161, 1,216,80,73,209,76,132,187,208, 89,18,169,200,196,
    135,130,116,188,159,86,164,100,109,198,173,186, 3,64,52,217,226,250,124,123,
    5,202,38,147,118,126,255,82,85,212,207,206,59,227,47,16,58,17,182,189,28,42,
    223,183,170,213,119,248,152, 2,44,154,163, 70,221,153,101,155,167, 43,172,9,
    129,22,39,253, 19,98,108,110,79,113,224,232,178,185, 112,104,218,246,97,228,
    251,34,242,193,238,210,144,12,191,179,162,241, 81,51,145,235,249,14,239,107,
    49,192,214, 31,181,199,106,157,184, 84,204,176,115,121,50,45,127, 4,150,254,
    138,236,205,93,222,114,67,29,24,72,243,141,128,195,78,66,215,61,156,180
	};
	static {
		// The second copy lets chained lookups such as p[p[X]+Y1]+Z1 reach index 511 without
		// wrapping.
		for (int i=0; i<256; i++) p[256+i] = p[i] = permutation[i]; 
	}
	
	public void getValues(Map output, Map input, int dim) {
		double[] x=getDoubles(input, "x", dim);
		double[] y=getDoubles(input, "y", dim);
		// A missing "z" becomes an array of zeros, which evaluates the slice at z=0.
		double[] z=getDoubles(input, "z", dim, 0.0);
		double[] v=new double[dim];
		if (z==null) {
			int i=v.length-1;
			for (; i>=0; --i) {
				v[i]=get(x[i], y[i], 0.0);
			}
		} else {
			int i=v.length-1;
			for (; i>=0; --i) {
				v[i]=get(x[i], y[i], z[i]);
			}
		}
		output.put("v", v);
	}
}
