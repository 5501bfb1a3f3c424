package zenririo.callable;

import zenririo.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluates each expression in turn into a new list; the first error or return is given instead.
 */
public class MakeList extends BaseEvaluable
{
    List expressions;

    public MakeList(List expressions) {
        super(null);
        this.expressions = expressions;
    }

    public static MakeList single(String sl, Evaluable e) {
        MakeList ml = new MakeList(Util.singleItemList(e));
        // Set afterwards, since the constructor gives no source location.
        ml.location = sl;
        return ml;
    }

    public Object evaluate(Map context)
    {
        List values = new ArrayList();
        for(int i=0; i<expressions.size(); i++)
        {
            Object v = ((Evaluable) expressions.get(i)).evaluate(context);
            // The remaining expressions are never evaluated, and the values gathered so far are
            // dropped.
            if(mustBreak(v)) {
                return v;
            }
            values.add(v);
        }
        return values;
    }
}
