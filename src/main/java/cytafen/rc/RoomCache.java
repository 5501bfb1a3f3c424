/*
 * Write only rejects a null base directory and read always returns null, so get always falls
 * through to create.
 */
package cytafen.rc;

public class RoomCache extends BasicResourceCache {
	protected String baseDir = null;

	public void write(String id, Object o) {
		if( baseDir == null ) {
			throw new RuntimeException("No base directory specified");
		}
	}
	public Object read(String id) {
		return null;
	}
	public RoomCache(String baseDir) {
		this.baseDir = baseDir;
	}
}
