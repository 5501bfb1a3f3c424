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
        Object value = super.evaluate(context);
        // A name bound to null is also reported as not defined. The cast assumes the key source
        // gives a List.
        if(value == null) {
            // The key is evaluated again only to name it in the error.
            return keyError("'" + Util.getPrintable((List) keySource.evaluate(context)) + "' is not defined");
        }
        return value;
    }
}
