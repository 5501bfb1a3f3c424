// Stands in for outside code: the togos library's JSON encoder.
package togos.io.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JSON
{
	/**
	 * Maps become objects (keys as strings), collections and arrays become arrays, numbers and
	 * booleans stay as they are, and any CharSequence or other object becomes a string of its text.
	 */
	public static String encodeObject( Object o ) {
		StringBuffer sb = new StringBuffer();
		encode( o, sb );
		return sb.toString();
	}
	
	protected static void encode( Object o, StringBuffer sb ) {
		if( o == null ) {
			sb.append("null");
		} else if( o instanceof Number || o instanceof Boolean ) {
			sb.append(o.toString());
		} else if( o instanceof Map ) {
			sb.append('{');
			Iterator i = ((Map)o).entrySet().iterator();
			while( i.hasNext() ) {
				Map.Entry e = (Map.Entry)i.next();
				encodeString( String.valueOf(e.getKey()), sb );
				sb.append(':');
				encode( e.getValue(), sb );
				if( i.hasNext() ) sb.append(',');
			}
			sb.append('}');
		} else if( o instanceof Collection ) {
			sb.append('[');
			Iterator i = ((Collection)o).iterator();
			while( i.hasNext() ) {
				encode( i.next(), sb );
				if( i.hasNext() ) sb.append(',');
			}
			sb.append(']');
		} else if( o.getClass().isArray() ) {
			sb.append('[');
			int len = Array.getLength(o);
			for( int i=0; i<len; ++i ) {
				if( i > 0 ) sb.append(',');
				encode( Array.get(o,i), sb );
			}
			sb.append(']');
		} else {
			encodeString( o.toString(), sb );
		}
	}
	
	protected static void encodeString( String s, StringBuffer sb ) {
		sb.append('"');
		for( int i=0; i<s.length(); ++i ) {
			char c = s.charAt(i);
			switch( c ) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if( c < 0x20 ) {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for( int k=hex.length(); k<4; ++k ) sb.append('0');
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
