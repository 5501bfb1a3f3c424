package cytafen.rc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cytafen.NamedObjectSource;

/**
 * A cache of shared, named resources.
 *
 * TODO:
 * 	/Should I really discard resources even when they aren't changed?
 * 	Or should they have expire timers or something?
 * 	Might end up with all physical objects in a big cache there..
 * 	/It might, be better to, like, flush a bunch of changed resources at
 * 	once instead of one at a time.  Unless they're independent and
 * 	can be flushed on multiple threads at the same time.
 * 	/Instead of having some magical cleanup that happens whenever an access
 * 	happens in case the cache needs to be cleaned up, then ask around
 * 	someplace else better to figure out how to do this.  (like a shared
 * 	'resources dumped' uhh.. etc.)
 * 	
 */
public abstract class BasicResourceCache implements ResourceCache {
	/**
	 * Maps id to the loaded object. get treats a null value the same as an absent id.
	 */
	protected Map loadedObjects = new HashMap();

	/** Objects that have unsaved changes; used to automtically
	 * flush changes when they are desposed */
	protected Set changedObjects = new HashSet();

	protected NamedObjectSource creator;
	protected List eventListeners = new ArrayList();

	public BasicResourceCache() {}
	// May return null if id isn't available
	public Object read(String id) { return null; }
	// Doesn't have to do anything;
	// should throw exception if it can't
	public void write(String id, Object val) {
		throw new UnsupportedOperationException();
	}
	protected void cleanup() {}
	public Object create(String id) { 
		if( creator != null ) return creator.get(id);
		else return null;
	}

	/** Flushes changes, gets rid of localized object data,
	 * and then disposes it from loadedObjects.
	 */
	public void unload(String id) {
		// Flush must come first, because discard clears the changed mark without writing.
		flushChanges(id);
		discard(id);
	}

	/** Gets rid of localized object data */
	public void discard(String id) {
		// The object can be null if the id was not loaded. Listeners are still notified with null.
		Object o = loadedObjects.get(id);
		loadedObjects.remove(id);
		changedObjects.remove(id);
		
		for( int i=0; i<eventListeners.size(); ++i ) {
			((RCEventListener)eventListeners.get(i)).resourceDiscarded(
				this,id,o);
		}
	}

	public boolean isLoaded(String id) {
		return loadedObjects.containsKey(id);
	}
	public Set getLoadedIds() {
		// This is the map's live key view, so unloading while iterating over it would break the
		// iteration.
		return loadedObjects.keySet();
	}
	
	public void put(String id, Object val) {
		// Any unsaved change to the old value is dropped unwritten, and listeners see the old
		// object leave before the new one is stored.
		discard(id);
		loadedObjects.put(id, val);
		markChanged(id);
	}

	public Object get(String id) {
		Object v;
		v = loadedObjects.get(id);
		if( v != null ) {
			return v;
		}

		// Runs only on a miss, before loading, so a subclass can evict to make room.
		cleanup();
		
		// Loaded and created objects are not marked changed, so they are written only after
		// markChanged or put.
		v = read(id);
		if( v != null ) {
			loadedObjects.put(id,v);
			return v;
		}

		v = create(id);
		if( v != null ) {
			loadedObjects.put(id,v);
			return v;
		}

		return null;
	}
	
	public void flushChanges(String id) {
		if( changedObjects.contains(id) ) {
			Object o = loadedObjects.get(id);
			if( o != null ) write(id,o);
		}
		// The mark is cleared even when nothing was written, such as when the id is marked but no
		// longer loaded.
		changedObjects.remove(id);
	}

	public void flushChanges() {
		// Iterates over a copy because flushChanges(id) removes from changedObjects, which would
		// break a direct iteration.
		Iterator i = new HashSet(changedObjects).iterator();
		while(i.hasNext()) {
			String k = (String)i.next();
			flushChanges(k);
		}
	}
	public void markChanged(String id) {
		changedObjects.add(id);
	}

	public NamedObjectSource getCreator() { return creator; }
	public void setCreator(NamedObjectSource creator) {
		this.creator = creator;
	}
	public void setActiveIds(Set activeIds) { }

	public void addRCEventListener(RCEventListener l) {
		eventListeners.add(l);
	}
}
