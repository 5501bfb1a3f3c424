package cytafen.world;

/** A point in some room. */
public interface Locatable {
	public String getRoomId();
	public int getX();
	public int getY();
	/**
	 * For locations from Room.getLocationAt, this is the layer.
	 */
	public int getZ();
}
