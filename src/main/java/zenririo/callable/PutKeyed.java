/*
 * Evaluates the object, the key and the value in that order and stops at the first that must
 * break; breaks after the object go through myError. The value is evaluated only once the key is
 * known to be a List, and evaluate gives the assigned value, not putKeyed's result.
 */
package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * Stores a value under a key of an object (what "=" compiles to); gives the value, or the error.
 */
public class PutKeyed extends BaseEvaluable
{
    Evaluable objectSource;
    Evaluable keySource;
    Evaluable valueSource;

    public PutKeyed(String sl, Evaluable objectSource, Evaluable keySource, Evaluable valueSource)
    {
        super(sl);
        this.objectSource = objectSource;
        this.keySource = keySource;
        this.valueSource = valueSource;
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
        Object value = valueSource.evaluate(context);
        if(mustBreak(value)) {
            return myError(value);
        }
        Object r = putKeyed(context, obj, (List) key, value);
        if(mustBreak(r)) {
            return myError(r);
        }
        return value;
    }
}
