/*
 * Reports an object's size, which FatResourceCache sums against maxFatness to choose what to
 * unload.
 */
package cytafen.rc;

public interface FatObject {
	public long getFatness();
}
