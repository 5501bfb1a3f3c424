package cytafen.rc;

import java.util.Set;

import cytafen.NamedObjectSource;

public interface ResourceCache extends NamedObjectSource {
	// No strict order is provided for retval
	public Set getLoadedIds();
	public boolean isLoaded(String id);
	/**
	 * unload writes pending changes first; discard drops them.
	 */
	public void unload(String id);
	public void discard(String id);

	public void put(String id, Object val);

	// Writes out all resources marked as changed.
	public void flushChanges();
	public void markChanged(String id);

	/**
	 * Ids that a cache should prefer to keep during cleanup.
	 */
	public void setActiveIds(Set s);
	
	public void addRCEventListener(RCEventListener l);
}
