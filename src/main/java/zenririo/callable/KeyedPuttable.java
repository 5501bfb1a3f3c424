package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * Handles a whole key itself when values are stored through it.
 */
public interface KeyedPuttable {
    /**
     * Globject gives PutKeyed's result here: the value, or an error value.
     */
    public Object putKeyed(Map context, List key, Object value);
}
