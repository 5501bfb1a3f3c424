package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * Handles a whole key itself when values are read through it.
 */
public interface KeyedGettable {
    /**
     * Key parts come as one list; Globject gives itself for an empty one.
     */
    public Object getKeyed(Map context, List key);
}
