package cytafen.thread;

/** An object with the lifecycle of a runnable.
 * Or something.
 */
public interface Threadable extends Runnable {
	/**
	 * The shown implementations stop any running thread before starting a new one.
	 */
	public void start();
	public void pause();
	public void resume();
	public void stop();
}
