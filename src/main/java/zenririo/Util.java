/*
 * Converts script values to Java strings, numbers, booleans and lists, and formats them for
 * messages. getFloat and getInt fall back to getDouble for anything that is not a Number, so null
 * gives 0 and text is parsed. getBool calls every non-null value that is neither Boolean nor
 * Number true.
 */
package zenririo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util
{
	public static String getString( Object o ) {
		return getString( o, null );
	}
	
	public static String getString( Object o, String defaultValue ) {
		if( o == null ) return defaultValue;
		return o.toString();
	}
	
	/** Numbers give their value, anything else is read as number text; null gives 0. */
	public static double getDouble( Object o ) {
		if( o == null ) return 0;
		if( o instanceof Number ) return ((Number)o).doubleValue();
		// Trimming lets " 3.5 " parse; text that is not a number makes parseDouble throw
		// NumberFormatException.
		return Double.parseDouble( o.toString().trim() );
	}
	
	public static float getFloat( Object o ) {
		if( o instanceof Number ) return ((Number)o).floatValue();
		return (float)getDouble( o );
	}
	
	public static int getInt( Object o ) {
		if( o instanceof Number ) return ((Number)o).intValue();
		// The cast truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2.
		return (int)getDouble( o );
	}
	
	public static Integer getIntegerInst( int i ) {
		return Integer.valueOf( i );
	}
	
	public static boolean getBool( Object o ) {
		if( o == null ) return false;
		if( o instanceof Boolean ) return ((Boolean)o).booleanValue();
		if( o instanceof Number ) return ((Number)o).doubleValue() != 0;
		return true;
	}
	
	/** Text (a CodeFragment included) is split into its white-space separated words. */
	public static List getList( Object o ) {
		if( o == null ) return new ArrayList();
		// A List is returned as is, so a caller that changes the result changes the list it passed
		// in.
		if( o instanceof List ) return (List)o;
		if( o instanceof CharSequence ) {
			String s = o.toString().trim();
			if( s.length() == 0 ) return new ArrayList();
			// Trimming first keeps a leading blank from giving an empty first word, so "  a b\tc "
			// gives [a, b, c], in a list that can grow, unlike the one Arrays.asList gives.
			return new ArrayList( Arrays.asList( s.split("\\s+") ) );
		}
		throw new RuntimeException( "Cannot make a list of "+getDebugString(o) );
	}
	
	public static List singleItemList( Object o ) {
		List l = new ArrayList();
		l.add( o );
		return l;
	}
	
	public static String getDebugString( Object o ) {
		if( o == null ) return "null";
		if( o instanceof CharSequence ) return "\""+o+"\"";
		return o.toString();
	}
	
	public static String getPrintable( List items ) {
		String s = "";
		for( int i=0; i<items.size(); ++i ) {
			if( i > 0 ) s += " ";
			s += StandardFunctions.toString( items.get(i) );
		}
		return s;
	}
}
