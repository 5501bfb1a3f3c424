/*
 * Evaluates the object source, then the key source, which defaults to an empty key that returns
 * the object. It then walks the object with that key list through getKeyed, with null reads
 * reported as errors. An error from either source stops evaluation, and a key that is not a list
 * gives an argument error.
 */
package zenririo.callable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Gets a specific key from a map, or an element of a list.
 */
public class GetKeyed extends BaseEvaluable
{
    Evaluable objectSource;
    Evaluable keySource;

    public GetKeyed(String sl, Evaluable funcSource, Evaluable keySource)
    {
        super(sl);
        this.objectSource = funcSource;
        this.keySource = keySource;
    }
    public Object evaluate(Map context)
    {
        Object func = objectSource.evaluate(context);
        if(mustBreak(func)) {
            return func;
        }

        Object key;

        if(keySource != null) {
            key = keySource.evaluate(context);
            if(mustBreak(key)) {
                return myError(key);
            }
        } else {
            key = Collections.EMPTY_LIST;
        }

        if(!(key instanceof List)) {
            return argumentError("Key must be a list");
        }

        return getKeyed(context, func, (List) key, true);
    }
}
