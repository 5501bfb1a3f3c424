/*
 * Works like GetKeyed but reads through getKeyedDefault. When the key path reads null, the default
 * source is evaluated, stored at that path and returned, which is how "//=" assigns only into
 * empty slots. An empty key returns a non-null object unchanged.
 */
package zenririo.callable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetKeyedDefault extends BaseEvaluable
{
    Evaluable objectSource;
    Evaluable keySource;
    Evaluable defaultValueSource;

    public GetKeyedDefault(String sl, Evaluable funcSource, Evaluable keySource, Evaluable defaultValueSource)
    {
        super(sl);
        this.objectSource = funcSource;
        this.keySource = keySource;
        this.defaultValueSource = defaultValueSource;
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

        return getKeyedDefault(context, func, (List) key, defaultValueSource);
    }
}
