/*
 * Interface for anything that hands back an object for a given name.
 */
package cytafen;

public interface NamedObjectSource {
	public Object get(String name);
}
