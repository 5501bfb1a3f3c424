/*
 * Moves each start point along a fixed ray toward where the density channel reaches zero, and
 * writes the moved points to output channels "x", "y" and "z". getValues creates those output
 * arrays. findZeros then repeatedly evaluates the density at the current points and steps each one
 * by the negated density divided by maxGrad.
 */
package cytafen.noise;

import java.util.HashMap;
import java.util.Map;

class DAIsosurface extends BaseDAFunc {
	DAFunc densityFunc;
	String densityChannel;
	
	// Iteration count and approximate gradient magnitude, for iteration convergence control
	public int maxIter=25;
	public double maxGrad=2.0;
	double[] ray;

	public DAIsosurface(DAFunc densityFunc, String densityChannel, double[] ray) {
		this.densityFunc=densityFunc;
		this.densityChannel=densityChannel;
		this.ray=ray;
	}
	
	public void findZeros(DAFunc func, String c, double[] zx, double[] zy, double[] zz,
	                      double[] sx, double[] sy, double[] sz,
	                      double[] rx, double[] ry, double[] rz, int dim) {
		copy(zx, sx, dim);
		copy(zy, sy, dim);
		copy(zz, sz, dim);
		Map funci=new HashMap();
		// Runs exactly maxIter steps with no convergence test. x, y and z are put back on each
		// pass because func writes its results into the same map it reads.
		for (int i=0; i<maxIter; ++i) {
			funci.put("x", zx);
			funci.put("y", zy);
			funci.put("z", zz);
			func.getValues(funci, funci, dim);
			double[] v=getDoubles(funci, c, dim);
			for (int j=dim-1; j>=0; --j) {
				// With v=0.5, maxGrad=2 and ray (0,0,1), z moves by -0.25.
				double scale=-v[j]/maxGrad;
				zx[j]+=rx[j]*scale;
				zy[j]+=ry[j]*scale;
				zz[j]+=rz[j]*scale;
			}
		}
	}
	
	public void getValues(Map output, Map input, int dim) {
		findZeros(densityFunc, densityChannel,
		          getNewDoubles(output, "x", dim), getNewDoubles(output, "y", dim), getNewDoubles(output, "z", dim),
		          getDoubles(input, "x", dim), getDoubles(input, "y", dim), getDoubles(input, "z", dim),
		          constant(new double[dim], ray[0], dim), constant(new double[dim], ray[1], dim), constant(new double[dim], ray[2], dim),
		          dim);
	}
}
