/*
 * Evaluates to the context map itself; compiled code uses INSTANCE as the root for variable and
 * operator lookups.
 */
package zenririo.callable;

import java.util.Map;

/**
 * Returns the current context
 */
public class GetContext extends BaseEvaluable
{
    public static final GetContext INSTANCE = new GetContext("built-in GetContext");

    public GetContext(String sl) {
        super(sl);
    }

    public Object evaluate(Map context) {
        return context;
    }
}
