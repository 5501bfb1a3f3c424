package cytafen.world;

/**
 * A room seen from another one: its top-left sits at x, y of the other room.
 */
public class Neighbor {
	/**
	 * Room.eachNeighborAndSelf gives the room itself as a Neighbor at 0,0.
	 */
	public final String roomId;
	public final int x, y;

	public Neighbor( String roomId, int x, int y ) {
		this.roomId = roomId;
		this.x = x;
		this.y = y;
	}
}
