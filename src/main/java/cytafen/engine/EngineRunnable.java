package cytafen.engine;

/** Something to be run with the engine at hand. */
public interface EngineRunnable {
	/**
	 * Handed the engine to work with instead of holding it.
	 */
	public void run(Engine e);
}
