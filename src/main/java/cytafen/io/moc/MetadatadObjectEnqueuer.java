package cytafen.io.moc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collects every pushed object as an Object[]{object, metadata} for a reader on another thread to
 * take off the front of the queue.
 */
public class MetadatadObjectEnqueuer implements MetadatadObjectSink {
	/**
	 * Single adds and removes are atomic. A reader iterating over it must hold the list's own
	 * lock.
	 */
	protected List queue = Collections.synchronizedList(new ArrayList());
	
	public List getQueue() {
		return queue;
	}
	
	public void push( Object obj, Map metadata ) {
		// [0] is the object, [1] the metadata map as passed, not copied.
		queue.add(new Object[] { obj, metadata });
	}
}
