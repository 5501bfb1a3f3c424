package zenririo;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A scope: reads look in the local map first, then in the parent; writes and removes only touch
 * the local map, so the parent is never changed through it.
 */
public class NestedMap extends AbstractMap
{
	/**
	 * May itself be a NestedMap, giving a chain of scopes.
	 */
	protected Map parent;
	protected Map local;
	
	public NestedMap( Map parent ) {
		this( parent, new HashMap() );
	}
	
	public NestedMap( Map parent, Map local ) {
		this.parent = parent;
		this.local = local;
	}
	
	public Object get( Object k ) {
		// A local entry hides the parent's even when it holds null.
		if( local.containsKey(k) ) return local.get(k);
		return parent.get(k);
	}
	
	public boolean containsKey( Object k ) {
		// True also for a key only the parent has.
		return local.containsKey(k) || parent.containsKey(k);
	}
	
	public Object put( Object k, Object v ) {
		return local.put( k, v );
	}
	
	public Object remove( Object k ) {
		// After a removal, get shows the parent's value again, if there is one.
		return local.remove( k );
	}
	
	/** A read-only snapshot of what get would see. */
	public Set entrySet() {
		// Parent copied first, then local, so local entries win. Methods AbstractMap builds on
		// this copy everything on each call.
		Map all = new HashMap( parent );
		all.putAll( local );
		return Collections.unmodifiableMap( all ).entrySet();
	}
}
