/*
 * Contract for anything that computes a value from a context map.
 */
package zenririo.callable;

import java.util.Map;

public interface Evaluable {
    public Object evaluate(Map context);
}
