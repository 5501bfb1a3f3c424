/*
 * Runs its expressions in order against one shared context and yields the last value. It stops at
 * the first error or return signal, an empty list yields null, and a thrown exception becomes a
 * VError.
 */
package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * Holds a list of Expressions
 */
public class ExpressionList extends BaseEvaluable
{
    public List expressions;

    public ExpressionList(String sl, List expressions) {
        super(sl);
        this.expressions = expressions;
    }

    public Object evaluate(Map context)
    {
        try {
            Object value = null;
            for(int i=0; i<expressions.size(); i++)
            {
                value = ((Evaluable) expressions.get(i)).evaluate(context);
                if(mustBreak(value)) {
                    return value;
                }
            }
            return value;
        } catch (Exception e) {
            return myError(e);
        }
    }
}
