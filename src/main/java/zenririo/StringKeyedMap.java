package zenririo;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns every CharSequence key (CodeFragments included) into a String before it reaches the map
 * it wraps, so script words and Java strings name the same entry.
 */
public class StringKeyedMap extends AbstractMap
{
	protected Map map;
	
	public StringKeyedMap() {
		this( new HashMap() );
	}
	
	/** Reads and writes go through to the given map. */
	public StringKeyedMap( Map map ) {
		this.map = map;
	}
	
	/**
	 * A CodeFragment and a String with the same text must find the same entry, so every
	 * CharSequence key becomes its String; other keys pass unchanged.
	 */
	protected static Object key( Object k ) {
		return (k instanceof CharSequence) ? k.toString() : k;
	}
	
	public Object get( Object k ) {
		return map.get( key(k) );
	}
	
	public boolean containsKey( Object k ) {
		return map.containsKey( key(k) );
	}
	
	public Object put( Object k, Object v ) {
		return map.put( key(k), v );
	}
	
	public Object remove( Object k ) {
		return map.remove( key(k) );
	}
	
	/**
	 * Entries come straight from the wrapped map, whose keys are already converted.
	 */
	public Set entrySet() {
		return map.entrySet();
	}
}
