package cytafen.thread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of threadables that are stopped together.
 */
public class ThreadableGroup extends AbstractThreadable {
	String name;
	Set threadables = new HashSet();
	
	public ThreadableGroup( String name ) {
		this.name = name;
	}
	protected String getThreadName() {
		return name;
	}
	public void run() {
		// The group has no work of its own. Starting it fails in the new thread.
		throw new RuntimeException("ThreadableGroup should not itself be started");
	}
	
	public synchronized void addAndStartThreadable(Threadable t) {
		threadables.add(t);
		t.start();
	}

	public synchronized void addThreadable(Threadable t) {
		threadables.add(t);
	}
	
	/**
	 * While stop holds the lock and stops members, a member removing itself skips locking.
	 * Otherwise it would block on stop's lock while stop waits for it to end.
	 */
	protected volatile boolean shuttingDown = false;
	public void stop() {
		synchronized(this) {
			shuttingDown = true;
			Iterator i=threadables.iterator();
			while(i.hasNext()) {
				Threadable t = (Threadable)i.next();
				t.stop();
			}
			// Also removes members whose own removal was skipped during shutdown.
			threadables.clear();
			shuttingDown = false;
		}
	}
	
	/**
	 * Only to be called by threadables that are naturally finishing up
	 * their existence, rather than by the ThreadableGroup controllers
	 */
	public void removeThreadable(Threadable t) {
		if( !shuttingDown ) {
			synchronized(this) {
				threadables.remove(t);
			}
		}
	}
}
