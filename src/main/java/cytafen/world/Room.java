package cytafen.world;

import java.util.ArrayList;
import java.util.List;

import cytafen.Visitor;

public class Room {
	public final String id;
	/**
	 * A Scene sizes its final image from these when built; later changes do not resize it.
	 */
	public int width, height;
	/** Drawn first, under the sprites; may be null. */
	public Sprite background;
	/**
	 * Scene casts each entry to Sprite, so anything else fails with ClassCastException on redraw.
	 */
	public List sprites = new ArrayList(); /* Sprite */
	public List neighbors = new ArrayList(); /* Neighbor */

	public Room( String id, int width, int height ) {
		this.id = id;
		this.width = width;
		this.height = height;
	}

	/** Visits a Neighbor for this room at 0,0 first, then each neighbour. */
	public void eachNeighborAndSelf( Visitor v ) {
		// The room itself always comes first.
		v.visit(new Neighbor(id, 0, 0));
		for( int i=0; i<neighbors.size(); ++i ) {
			v.visit(neighbors.get(i));
		}
	}

	/**
	 * The layer becomes the location's z.
	 */
	public Location getLocationAt( int x, int y, int layer ) {
		return new Location(id, x, y, layer);
	}
}
