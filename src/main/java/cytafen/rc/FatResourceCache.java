package cytafen.rc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cytafen.Util;

public abstract class FatResourceCache extends BasicResourceCache {
	protected Set activeIds = new HashSet();
	protected Map objectAccessTimes = new HashMap();

	/**
	 * Compared against the summed getFatness values of retained objects.
	 */
	protected long maxFatness = 33161216L;

	public void setMaxFatness(long f) { maxFatness = f; }
	public void setMaxFatnessMB(double f) {
		// For example, 18 gives 18 * 1048576 = 18874368.
		maxFatness = (long)(f*(1024*1024));
	}

	/**
	 * Get a list of loaded objects ordered from first to be retained
	 * to first to be popped.
	 */
	public List getOrderedObjects() {
		List orderedIds = new ArrayList();
		orderedIds.addAll(loadedObjects.keySet());
		// Active ids sort first. Within each group, the most recently accessed sorts first.
		Collections.sort(orderedIds, new Comparator() {
			public int compare(Object first, Object second) {
				String r0id = (String)first;
				String r1id = (String)second;
				
				boolean r0active = activeIds.contains(r0id);
				boolean r1active = activeIds.contains(r1id);
				if( r0active == r1active ) {
					// Compare times; most recently accessed comes first.
					Long at0 = (Long)objectAccessTimes.get(r0id);
					Long at1 = (Long)objectAccessTimes.get(r1id);
					return at1.compareTo(at0);
				} else {
					// the active object comes first so it is retained
					if( r0active ) return -1;
					else	return 1;
				}
			}
		});
		return orderedIds;
	}

	public Object get(String id) {
		Object v = super.get(id);
		if( v != null ) {
			objectAccessTimes.put(id, Util.longObj(System.currentTimeMillis()));
		}
		return v;
	}

	public void put(String id, Object val) {
		super.put(id, val);
		objectAccessTimes.put(id, Util.longObj(System.currentTimeMillis()));
	}

	public void setActiveIds(Set activeIds) {
		// The set is stored as given, so later edits by the caller change the ordering.
		this.activeIds = activeIds;
	}

	public long getFatness(String id) {
		FatObject f = (FatObject)loadedObjects.get(id);
		if( f != null ) {
			return f.getFatness();
		} else {
			return 0;
		}
	}
	/**
	 * Keeps the longest prefix of the ordering that fits. With max 10 and sizes 4, 5, 3, it keeps
	 * 4 and 5, and 3 is unloaded even though a smaller later object might fit. The object being
	 * loaded is not counted yet.
	 */
	public void cleanup() {
		long totalSize = 0;
		
		List sortz = getOrderedObjects();

		// Retain the first objects within maxFatness.
		// Also make sure there are no more objects active
		// than we have room for.
		int i;
		for( i=0; i < sortz.size(); ++i ) {
			if( totalSize + getFatness((String)sortz.get(i)) > maxFatness ) {
				if( activeIds.contains(sortz.get(i)) ) {
					// This should only happen if too
					// many things are active at once.
					System.err.println(
						this+": Can't retain all active objcts");
				}
				break;
			}
			totalSize += getFatness((String)sortz.get(i));
		}

		// All remaining objects get popped.
		for( ; i < sortz.size(); ++i )
			unload((String)sortz.get(i));
	}
}
