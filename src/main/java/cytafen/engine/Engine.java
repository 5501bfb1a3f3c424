package cytafen.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cytafen.Visitor;
import cytafen.rc.RoomCache;
import cytafen.rc.SceneCache;
import cytafen.rc.SceneRendererCache;
import cytafen.ui.SceneRenderer;
import cytafen.world.Neighbor;
import cytafen.world.Room;
import cytafen.world.Scene;
import cytafen.world.Sprite;

/**
 * Holds the rooms, their scenes and the scenes' renderers, and keeps the scenes up to date as
 * sprites move. Like the windows showing it, it is used on the AWT thread.
 */
public class Engine {
	protected RoomCache roomCache;
	protected SceneCache sceneCache;
	protected SceneRendererCache sceneRendererCache;

	/** Which room each sprite was last moved into */
	protected Map spriteRooms = new HashMap();

	/**
	 * Made in this order because the scene cache is handed this engine and the renderer cache the
	 * scene cache.
	 */
	public Engine() {
		// Rooms are not saved anywhere.
		roomCache = new RoomCache(null);
		sceneCache = new SceneCache(this);
		sceneRendererCache = new SceneRendererCache(sceneCache);
	}

	public RoomCache getRoomCache() {
		return roomCache;
	}

	public Room getRoom(String id) {
		return (Room)roomCache.get(id);
	}

	/** Null when there is no such room. */
	public Scene getScene(String id) {
		// Checking the room first means no scene is asked for under an id with no room.
		if( getRoom(id) == null ) return null;
		return (Scene)sceneCache.get(id);
	}

	public SceneRenderer getSceneRenderer(String id) {
		if( getRoom(id) == null ) return null;
		return (SceneRenderer)sceneRendererCache.get(id);
	}

	/** The room and its neighbours are kept loaded in preference to others. */
	public void setActiveCenter(String roomId) {
		// The centre id is kept active even when no such room exists; all three caches get the
		// same set.
		final Set ids = new HashSet();
		ids.add(roomId);
		Room r = getRoom(roomId);
		if( r != null ) {
			// A set, so a room reached more than once is counted once.
			r.eachNeighborAndSelf(new Visitor() {
				public Object visit(Object target) {
					ids.add(((Neighbor)target).roomId);
					return null;
				}
			});
		}
		roomCache.setActiveIds(ids);
		sceneCache.setActiveIds(ids);
		sceneRendererCache.setActiveIds(ids);
	}

	/**
	 * Marks a rectangle of a room to be redrawn on its scene's next update. When the scene is
	 * not loaded nothing needs doing, since a new scene is drawn whole.
	 */
	public void addUpdateRegion(String roomId, int x, int y, int w, int h) {
		// Checked before get so marking a region never asks the cache for a scene it does not
		// hold.
		if( roomId == null || !sceneCache.isLoaded(roomId) ) return;
		Scene s = (Scene)sceneCache.get(roomId);
		if( s != null ) s.addUpdateRegion(x, y, w, h);
	}

	/** Marks the area the sprite covers now in its room to be redrawn. */
	public void addUpdateRegion(Sprite s) {
		// A sprite never placed by moveSpriteTo has no room here, and nothing is marked.
		String roomId = (String)spriteRooms.get(s);
		if( roomId == null ) return;
		// Example: x 10, imageX -4 and imageWidth 8 mark columns 6 to 13.
		addUpdateRegion(roomId,
			s.x + s.imageX, s.y + s.imageY,
			s.imageWidth, s.imageHeight);
	}

	public void moveSprite(Sprite s, int dx, int dy, int dz) {
		// Marked before and after the move so both the old and the new area are redrawn.
		addUpdateRegion(s);
		s.x += dx;
		s.y += dy;
		s.z += dz;
		addUpdateRegion(s);
	}

	/**
	 * Takes the sprite out of the room it was in and puts it into the given room at x, y, z.
	 * The area it left and the area it now covers are both redrawn.
	 */
	public void moveSpriteTo(Sprite s, String roomId, int x, int y, int z) {
		// Must run before spriteRooms changes, so the area left is marked in the old room.
		addUpdateRegion(s);
		String oldRoomId = (String)spriteRooms.get(s);
		if( oldRoomId != null ) {
			Room old = getRoom(oldRoomId);
			if( old != null ) old.sprites.remove(s);
		}
		s.x = x;
		s.y = y;
		s.z = z;
		// Recorded even when getRoom finds no room; the sprite is then in no room's list.
		spriteRooms.put(s, roomId);
		Room r = getRoom(roomId);
		if( r != null ) r.sprites.add(s);
		addUpdateRegion(s);
	}
}
