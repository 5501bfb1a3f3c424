/*
 * Builds a SceneRenderer for each id from the scene fetched through the given scene cache, capped
 * at 9 MB, and discards a renderer whenever that cache discards the scene with the same id.
 */
package cytafen.rc;

import cytafen.NamedObjectSource;
import cytafen.ui.SceneRenderer;
import cytafen.world.Scene;

public class SceneRendererCache extends FatResourceCache {
	protected final NamedObjectSource sceneSource;

	/**
	 * Read only inside create, so a change affects only renderers built afterwards.
	 */
	public int bgcolor = 0xFF110000;

	public SceneRendererCache( ResourceCache sceneCache ) {
		sceneSource = sceneCache;
		setMaxFatnessMB(9);

		sceneCache.addRCEventListener( new RCEventListener() {
			public void resourceDiscarded(Object source, String rid, Object r) {
				SceneRendererCache.this.discard(rid);
			}
		});
	}

	public Object create(String id) {
		return new SceneRenderer(
			(Scene)sceneSource.get(id),bgcolor);
	}
}
