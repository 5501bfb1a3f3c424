/*
 * Interface for anything that produces an object from a map of parameters.
 */
package cytafen;

import java.util.Map;

public interface ObjectSource {
	public Object get(Map params);
}
