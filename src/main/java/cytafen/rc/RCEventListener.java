package cytafen.rc;

/** Listens for, or gets notified of, when ResourceCaches do things */
public interface RCEventListener {
	/**
	 * Called after the resource has left the cache. The resource is null if the id was not loaded.
	 */
	public void resourceDiscarded(Object cache, String resourceName, Object resource);
}
