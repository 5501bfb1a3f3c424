/*
 * Builds a Scene for each id from the engine's room of that id, capped at 18 MB of fatness, and
 * drops a cached scene whenever the engine's room cache discards the room with the same id.
 */
package cytafen.rc;

import cytafen.engine.Engine;
import cytafen.world.Scene;

public class SceneCache extends FatResourceCache {
	protected final Engine engine;

	public int bgcolor = 0;

	public SceneCache( Engine e ) {
		engine = e;
		engine.getRoomCache().addRCEventListener(
			new RCEventListener() {
				public void resourceDiscarded(Object cache, String resourceName, Object resource) {
					SceneCache.this.discard(resourceName);
				}
			});
		setMaxFatnessMB(18);
	}

	public Object create(String id) {
		Scene s = new Scene(engine,engine.getRoom(id));
		s.bgcolor = bgcolor;
		s.updateAll();
		return s;
	}
}
