package zenririo.callable;

import zenririo.Util;

import java.util.List;
import java.util.Map;

/**
 * Like GetKeyed, but a name that gives nothing is an error instead of null.
 */
public class GetKeyedOrError extends GetKeyed
{
    public GetKeyedOrError(String sl, Evaluable funcSource, Evaluable keySource)
    {
        super(sl, funcSource, keySource);
    }

    public Object evaluate(Map context)
    {
        Object obj = objectSource.evaluate(context);
        if(mustBreak(obj)) {
            return obj;
        }
        Object key = keySource.evaluate(context);
        if(mustBreak(key)) {
            return myError(key);
        }
        if(!(key instanceof List)) {
            return argumentError("Key must be a list");
        }
        Object value = getKeyed(context, obj, (List) key, true);
        if(value == null) {
            return keyError("'" + Util.getPrintable((List) key) + "' is not defined");
        }
        return value;
    }
}
