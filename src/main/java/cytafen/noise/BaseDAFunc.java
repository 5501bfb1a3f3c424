package cytafen.noise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseDAFunc implements DAFunc {
	public abstract void getValues(Map output, Map input, int dim);
	
	// Call with only one output channel; returning a double[].
	public static double[] callFunc(DAFunc f, String oc, Map m, int dim) {
		// The function writes every channel into this fresh map, and only the channel named oc is
		// read back.
		Map om = new HashMap();
		f.getValues(om, m, dim);
		return getDoubles(om, oc, dim);
	}

	// Return the Object value if it's a double[]; construct constant image
	// if it's a number. Throw InvalidInputException otherwise.
	public static double[] getDoubles(Object d, String n, int dim) {
		if (d instanceof double[]) {
			double[] dd=(double[])d;
			// An array longer than dim is accepted and returned as is, so callers must only touch
			// the first dim entries.
			if (dd.length < dim) throw new InvalidInputException("Too few items in input '"+n+"' ("+(dd.length)+", expected at least "+dim+")");
			// The caller's array itself is returned, not a copy; writing to it changes the input
			// channel.
			return dd;
		}
		if (d instanceof Double) {
			// Numbers are widened to a fresh array of dim copies, so a scalar input can stand for
			// a whole image.
			return constant(new double[dim], (Double)d, dim);
		} else if (d instanceof Float) {
			return constant(new double[dim], ((Float)d).doubleValue(), dim);
		} else if (d instanceof Integer) {
			return constant(new double[dim], ((Integer)d).doubleValue(), dim);
		} else if (d instanceof Long) {
			return constant(new double[dim], ((Long)d).doubleValue(), dim);
		} else if (d==null) {
			throw new InvalidInputException("Missing argument '"+n+"'");
		} else {
			throw new InvalidInputException("Invalid type for argument '"+n+"': should be Double or double[]");
		}
	}
	
	// Return the Map value if it's a double[]; construct constant image
	// if it's a number. Throw InvalidInputException otherwise.
	public static double[] getDoubles(Map m, String n, int dim) {
		return getDoubles(m.get(n), n, dim);
	}
	
	// Retrieve the value, or construct an optional image based upon a default value.
	public static double[] getDoubles(Map m, String n, int dim, double def) {
		Object d = m.get(n);
		// Only a missing or null entry falls back to def; any other value still goes through the
		// type checks.
		if (d==null) {
			return constant(new double[dim], def, dim);
		} else {
			return getDoubles(d, n, dim);
		}
	}

	// Construct an array and put into the map.
	public static double[] getNewDoubles(Map m, String n, int dim) {
		// The new array is put into the map before it is filled, so the caller fills the stored
		// channel in place.
		double[] o = new double[dim];
		m.put(n, o);
		return o;
	}
	
	// Copy the channels from src except the one named e into dst.
	public static void copyChannelsExcept(Map dst, Map src, String e) {
		for (Iterator i=src.entrySet().iterator(); i.hasNext();) {
			Map.Entry en=(Map.Entry)i.next();
			// e must not be null, since equals is called on it.
			if (e.equals(en.getKey())) continue;
			dst.put(en.getKey(), en.getValue());
		}
	}
	
	// Copy src to dst
	public static void copy(double[] dst, double[] src, int dim) {
		// Only the first dim entries are copied; both arrays must hold at least dim items.
		for (int i=dim-1; i>=0; --i) {
			dst[i] = src[i];
		}
	}
	
	// Add an image to another image.
	public static double[] add(double[] i, double[] v, int dim) {
		// Works in place on i and returns it for chaining; v is left unchanged.
		for (int p=dim-1; p>=0; --p) {
			i[p]+=v[p];
		}
		return i;
	}
	
	// Multiply image by a constant value.
	public static void scale(double[] i, double v, int dim) {
		for (int p=dim-1; p>=0; --p) {
			i[p]*=v;
		}
	}
	
	// Fill an array with a constant value.
	public static double[] constant(double[] i, double v, int dim) {
		for (int p=dim-1; p>=0; --p) {
			i[p]=v;
		}
		return i;
	}
	
	// Fill an array with a progression.
	public static double[] progression(double[] i, double s, double d, int dim) {
		// Filled from the top index down, so the last entry holds s and each lower entry adds d.
		// Example: s=0, d=1, dim=3 gives {2,1,0}.
		for (int p=dim-1; p>=0; --p) {
			i[p]=s;
			s+=d;
		}
		return i;
	}
}
