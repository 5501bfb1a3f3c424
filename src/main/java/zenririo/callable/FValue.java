/*
 * Yields the first element of the context's "dtl:params" entry after forcing it if it is lazy;
 * params that are not a list are returned whole.
 */
package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * Function that returns its first parameter as a value
 */
public class FValue extends BaseEvaluable
{
    public FValue() {
        super(null);
    }
    public Object evaluate(Map context)
    {
        Object params = context.get("dtl:params");

        params = delaze(context, params);

        if(params instanceof List) {
            return ((List) params).get(0);
        } else {
            return params;
        }
    }
}
