/*
 * Writes to "v" a sphere density of one minus distance-to-center over radius, times scale. It is
 * positive inside and zero on the surface; with radius 2, distance 1 gives 0.5*scale. A missing
 * "z" counts as 0.
 */
package cytafen.noise;

import java.util.Map;

public class DASphere extends BaseDAFunc {
	double[] center;
	double radius;
	double scale;

	public DASphere(double[] center, double radius, double scale) {
		this.center=center;
		this.radius=radius;
		this.scale=scale;
	}
	
	public void getValues(Map output, Map input, int dim) {
		double[] x=getDoubles(input, "x", dim);
		double[] y=getDoubles(input, "y", dim);
		double[] z=getDoubles(input, "z", dim, 0.0);
		double[] v=getNewDoubles(output, "v", dim);
		for (int i=dim-1; i>=0; --i) {
			double dx=x[i]-center[0];
			double dy=y[i]-center[1];
			double dz=z[i]-center[2];
			v[i]=(1.0-Math.sqrt(dx*dx+dy*dy+dz*dz)/radius)*scale;
		}
	}
}
