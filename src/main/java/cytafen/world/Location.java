/*
 * A Locatable that returns the room id and coordinates given to its constructor.
 */
package cytafen.world;

public class Location implements Locatable {
	protected String roomId;
	protected int x, y, z;

	/**
	 * Room.getLocationAt passes its layer as z.
	 */
	public Location( String roomId, int x, int y, int z ) {
		this.roomId = roomId;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public String getRoomId() { return roomId; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
}
