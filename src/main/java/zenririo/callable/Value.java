package zenririo.callable;

import java.util.Map;

/**
 * Evaluates to the value it holds.
 */
public class Value extends BaseEvaluable
{
    Object value;

    public Value(Object value) {
        super(null);
        this.value = value;
    }

    public Object evaluate(Map context) {
        // The same object comes back every time, so a mutable value is shared by all evaluations.
        return value;
    }
}
