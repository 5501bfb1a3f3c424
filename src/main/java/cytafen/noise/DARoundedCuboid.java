/*
 * Computes a density for an axis-aligned box with rounded edges and corners, reading "x", "y", "z"
 * and writing "v". The box starts at (x,y,z) with size w, h, d. cw1, ch1, cd1 are the rounding
 * radii on the low side of each axis, and cw2, ch2, cd2 those on the high side. getValue splits
 * each axis into low, middle and high bands, so a point lands in one of 27 regions. The value is 1
 * in the inner core, 0 on the surface and negative outside.
 */
package cytafen.noise;

import java.util.Map;

public class DARoundedCuboid extends BaseDAFunc {
	double x, y, z, w, h, d, cw1, ch1, cd1, cw2, ch2, cd2;
	/**
	 * After construction this holds the smallest of the six radii, which getValues multiplies
	 * every value by.
	 */
	double smallest=Double.POSITIVE_INFINITY;
	
	public DARoundedCuboid(double x, double y, double z,
	                       double w, double h, double d,
	                       double cw1, double ch1, double cd1,
	                       double cw2, double ch2, double cd2) {
	  this.x=x;
		this.y=y;
		this.z=z;
		this.w=w;
		this.h=h;
		this.d=d;
		this.cw1=cw1;
		this.ch1=ch1;
		this.cd1=cd1;
		this.cw2=cw2;
		this.ch2=ch2;
		this.cd2=cd2;
		if (cw1<smallest) smallest=cw1;
		if (ch1<smallest) smallest=ch1;
		if (cd1<smallest) smallest=cd1;
		if (cw2<smallest) smallest=cw2;
		if (ch2<smallest) smallest=ch2;
		if (cd2<smallest) smallest=cd2;
	}
	
	protected final double square(double v) {
		return v*v;
	}
	
	/**
	 * Ellipsoid falloff for the eight corner regions: 1 at the corner's center and 0 one radius
	 * away along each axis.
	 */
	protected final double sphere(double x, double y, double z, double rx, double ry, double rz) {
		return 1.0-Math.sqrt(square(x/rx)+square(y/ry)+square(z/rz));
	}
	
	/**
	 * Elliptical-cylinder falloff for the twelve edge regions, where the third axis is in its
	 * middle band and is ignored.
	 */
	protected final double circle(double x, double y, double rx, double ry) {
		return 1.0-Math.sqrt(square(x/rx)+square(y/ry));
	}
	
	/**
	 * Linear falloff for the six face regions, where the other two axes are in their middle bands.
	 */
	protected final double line(double x, double rx) {
		return 1.0-Math.abs(x/rx);
	}
	
	public final double getValue(double px, double py, double pz) {
		// Band limits are x+cw1 and x+w-cw2. In the high band the offsets are negative, which
		// squaring or abs makes irrelevant.
		if (px < x+cw1) { // left
			if (py < y+ch1) { // top
				if (pz < z+cd1) { // front
					return sphere(x+cw1-px, y+ch1-py, z+cd1-pz, cw1, ch1, cd1);
				} else if (pz < z+d-cd2) { // middle
					return circle(x+cw1-px, y+ch1-py, cw1, ch1);
				} else { // back
					return sphere(x+cw1-px, y+ch1-py, z+d-cd2-pz, cw1, ch1, cd2);
				}
			} else if (py < y+h-ch2) { // middle
				if (pz < z+cd1) { // front
					return circle(x+cw1-px, z+cd1-pz, cw1, cd1);
				} else if (pz < z+d-cd2) { // middle
					return line(x+cw1-px, cw1);
				} else { // back
					return circle(x+cw1-px, z+d-cd2-pz, cw1, cd2);
				}
			} else { // bottom
				if (pz < z+cd1) { // front
					return sphere(x+cw1-px, y+h-ch2-py, z+cd1-pz, cw1, ch2, cd1);
				} else if (pz < z+d-cd2) { // middle
					return circle(x+cw1-px, y+h-ch2-py, cw1, ch2);
				} else { // back
					return sphere(x+cw1-px, y+h-ch2-py, z+d-cd2-pz, cw1, ch2, cd2);
				}
			}
		} else if (px < x+w-cw2) { // middle
			if (py < y+ch1) { // top
				if (pz < z+cd1) { // front
					return circle(y+ch1-py, z+cd1-pz, ch1, cd1);
				} else if (pz < z+d-cd2) { // middle
					return line(y+ch1-py, ch1);
				} else { // back
					return circle(y+ch1-py, z+d-cd2-pz, ch1, cd2);
				}
			} else if (py < y+h-ch2) { // middle
				if (pz < z+cd1) { // front
					return line(z+cd1-pz, cd1);
				} else if (pz < z+d-cd2) { // middle
					// All three axes are in their middle bands here, so the field is held at 1.
					return 1.0;
				} else { // back
					return line(z+d-cd2-pz, cd2);
				}
			} else { // bottom
				if (pz < z+cd1) { // front
					return circle(y+h-ch2-py, z+cd1-pz, ch2, cd1);
				} else if (pz < z+d-cd2) { // middle
					return line(y+h-ch2-py, ch2);
				} else { // back
					return circle(y+h-ch2-py, z+d-cd2-pz, ch2, cd2);
				}
			}
		} else { // right
			if (py < y+ch1) { // top
				if (pz < z+cd1) { // front
					return sphere(x+w-cw2-px, y+ch1-py, z+cd1-pz, cw2, ch1, cd1);
				} else if (pz < z+d-cd2) { // middle
					return circle(x+w-cw2-px, y+ch1-py, cw2, ch1);
				} else { // back
					return sphere(x+w-cw2-px, y+ch1-py, z+d-cd2-pz, cw2, ch1, cd2);
				}
			} else if (py < y+h-ch2) { // middle
				if (pz < z+cd1) { // front
					return circle(x+w-cw2-px, z+cd1-pz, cw2, cd1);
				} else if (pz < z+d-cd2) { // middle
					return line(x+w-cw2-px, cw2);
				} else { // back
					return circle(x+w-cw2-px, z+d-cd2-pz, cw2, cd2);
				}
			} else { // bottom
				if (pz < z+cd1) { // front
					return sphere(x+w-cw2-px, y+h-ch2-py, z+cd1-pz, cw2, ch2, cd1);
				} else if (pz < z+d-cd2) { // middle
					return circle(x+w-cw2-px, y+h-ch2-py, cw2, ch2);
				} else { // back
					return sphere(x+w-cw2-px, y+h-ch2-py, z+d-cd2-pz, cw2, ch2, cd2);
				}
			}
		}
	}
	
	public void getValues(Map output, Map input, int dim) {
		double[] px=getDoubles(input, "x", dim);
		double[] py=getDoubles(input, "y", dim);
		double[] pz=getDoubles(input, "z", dim);
		double[] v=getNewDoubles(output, "v", dim);

		for (int i=dim-1; i>=0; --i) {
			// Scaling by the smallest radius turns face falloff into distance. With x=0 and all
			// radii 2, px=1 in the middle bands gives 2*(1-1/2)=1, the distance to the left face.
			v[i]=smallest*getValue(px[i], py[i], pz[i]);
		}
	}
}
