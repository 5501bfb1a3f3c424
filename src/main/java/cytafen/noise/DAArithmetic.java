/*
 * Merges every input channel into one array stored under outputChannel. applyFirst copies in the
 * first channel visited, and the subclass's applyLater folds in each later one.
 */
package cytafen.noise;

import java.util.Iterator;
import java.util.Map;

// Combine input images into one output channel.
abstract class DAArithmetic extends BaseDAFunc {
	protected String outputChannel;
	public DAArithmetic(String outputChannel) {
		this.outputChannel=outputChannel;
	}

	protected void applyFirst(double[] oldv, double[] newv, int dim) {
		copy(oldv, newv, dim);
	}

	protected abstract void applyLater(double[] oldv, double[] newv, int dim);
	
	public void getValues(Map output, Map input, int dim) {
		double[] outd=null;
		// Which channel counts as first follows the input map's key order. An empty input map
		// stores null under outputChannel.
		for (Iterator i=input.keySet().iterator(); i.hasNext();) {
			double[] ind=getDoubles(input, (String)i.next(), dim);
			if (outd==null) {
				outd=new double[dim];
				applyFirst(outd, ind, dim);
			} else {
				applyLater(outd, ind, dim);
			}
		}
		output.put(outputChannel, outd);
	}
}
