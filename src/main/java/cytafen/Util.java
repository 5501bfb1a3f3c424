/*
 * Static helpers for running code on the AWT event thread and for loosely converting config
 * values, such as numbers, booleans and number lists, from script objects or text.
 */
package cytafen;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Util {
	public static void invokeLater(Runnable r) {
		EventQueue.invokeLater(r);
	}

	/**
	 * Runs r on the AWT event thread and waits for it; on that thread it runs at once.
	 */
	public static void invokeAndWait(Runnable r) {
		if( EventQueue.isDispatchThread() ) {
			r.run();
			return;
		}
		try {
			// Checked exceptions are rewrapped as RuntimeException; when r itself throws, its own
			// cause is wrapped rather than the InvocationTargetException.
			EventQueue.invokeAndWait(r);
		} catch( InterruptedException e ) {
			throw new RuntimeException(e);
		} catch( InvocationTargetException e ) {
			throw new RuntimeException(e.getCause());
		}
	}

	public static Integer integer(int i) {
		return Integer.valueOf(i);
	}

	public static Long longObj(long l) {
		return Long.valueOf(l);
	}

	public static int parseInt(Object o) {
		if( o instanceof Number ) return ((Number)o).intValue();
		// Text goes through double parsing, so "3.7" gives 3, cut toward zero; a null o throws
		// NullPointerException.
		return (int)Double.parseDouble(o.toString().trim());
	}

	public static boolean parseBool(Object o) {
		if( o == null ) return false;
		if( o instanceof Boolean ) return ((Boolean)o).booleanValue();
		if( o instanceof Number ) return ((Number)o).doubleValue() != 0;
		String s = o.toString().trim();
		// Empty text, "false", "0" and "no" are false, matched case-sensitively; any other text,
		// such as "False" or "yes", is true.
		return !( s.length() == 0 || "false".equals(s) || "0".equals(s) || "no".equals(s) );
	}

	/**
	 * Reads n numbers from an int[] or float[], a List of numbers, or text such as "3 4" or "3,4".
	 */
	public static float[] parseFloats(Object o, int n) {
		// Slots beyond the input stay 0 and extra items are ignored, so "3,4" with n 3 gives
		// {3,4,0}.
		float[] r = new float[n];
		if( o instanceof float[] ) {
			float[] f = (float[])o;
			for( int i=0; i<n && i<f.length; ++i ) r[i] = f[i];
		} else if( o instanceof int[] ) {
			int[] f = (int[])o;
			for( int i=0; i<n && i<f.length; ++i ) r[i] = f[i];
		} else if( o instanceof List ) {
			List l = (List)o;
			for( int i=0; i<n && i<l.size(); ++i ) r[i] = (float)Double.parseDouble(l.get(i).toString());
		} else if( o != null ) {
			String[] parts = o.toString().trim().split("[\\s,]+");
			for( int i=0; i<n && i<parts.length; ++i ) r[i] = Float.parseFloat(parts[i]);
		}
		return r;
	}

	public static int[] parseInts(Object o, int n) {
		float[] f = parseFloats(o, n);
		int[] r = new int[n];
		for( int i=0; i<n; ++i ) r[i] = (int)f[i];
		return r;
	}
}
