package cytafen;

import zenririo.Util;
import zenririo.value.VError;

public class WrapUtil {
	/**
	 * Returns o itself when it is an instance of c, or else the first object of that class found
	 * by unwrapping it; a VError when there is none.
	 */
	public static Object getWrapped(Object o, Class c) {
		Object w = o;
		// Follows the chain of wrappers, stopping at the first object that is not one.
		while( w != null ) {
			if( c.isInstance(w) ) return w;
			if( !(w instanceof Wrapper) ) break;
			w = ((Wrapper)w).getWrapped();
		}
		// Returned rather than thrown, so script callers get an error value; a null o ends here
		// too.
		return new VError("WrapUtil", "dtl:argument-error", Util.getDebugString(o)+" is not and does not wrap a "+c.getName());
	}
}
