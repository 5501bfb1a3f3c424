package cytafen.thread;

/** Abstract implementation of a threadable object that runs on
 * its own thread and is stopped by force.
 */
public abstract class AbstractThreadable implements Threadable {
	protected volatile boolean isPaused;
	protected Thread thread;
	
	public void pause() {
		isPaused = true;
	}
	public void resume() {
		isPaused = false;
	}
	
	public synchronized void stop() {
		if( thread == null ) {
			System.err.println("There is no thread to stop!");
			return;
		}
		// Thread.stop ends the thread wherever it is. join then waits until it has actually ended.
		thread.stop();
		try {
			thread.join();
		} catch( InterruptedException e ) {
			e.printStackTrace();
		} finally {
			// Cleared even if the join is interrupted, so a later start can make a new thread.
			thread = null;
		}
	}
	
	public abstract void run();
	
	protected abstract String getThreadName();
	
	public synchronized void start() {
		// Starting again restarts, stopping the old thread first.
		if( thread != null ) {
			stop();
		}
		
		thread = new Thread(this, getThreadName());
		thread.start();
	}
}
