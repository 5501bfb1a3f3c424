package cytafen.thread;

/**
 * Same as AbstractThreadable but asks the thread nicely before
 * killing it with death.
 */
public abstract class NiceAbstractThreadable
  extends AbstractThreadable
{
  protected volatile boolean shouldStop;
  
  protected abstract String getThreadName();
  
  public abstract void run();
  
  protected int getGraceTime() {
    return 200;
  }
  
  /**
   * Pause (if appropriate) and return true if it's time to stop.
   */
  protected boolean checkStatus() {
    // Polls every 10 ms while paused but still honours a stop request, so a paused thread can exit
    // within the grace time.
    while( isPaused ) {
      if( shouldStop ) return true;
      try {
	Thread.sleep( 10 );
      } catch( InterruptedException e ) {
      }
    }
    if( shouldStop ) return true;
    else return false;
  }
  
  /**
   * Asks the thread to stop, waits getGraceTime ms (200 by default), then forces it.
   */
  public void stop() {
    shouldStop = true;
    
    if( thread != null ) {
      try {
	thread.join( getGraceTime() );
	if( thread.isAlive() ) {
	  thread.stop();
	  thread.join();
	}
      } catch( InterruptedException e ) {
	e.printStackTrace();
      } finally {
	thread = null;
      }
    }
  }
  
  public void start() {
    stop();
    // Must be reset before the new thread starts, or it would exit at once.
    shouldStop = false;
    thread = new Thread( this, getThreadName() );
    thread.start();
  }
}
