package zenririo.value;

import zenririo.callable.Evaluable;

import java.util.Map;

/**
 * An operand not evaluated yet; the function receiving it decides whether to run it.
 */
public class VLazy
{
    private Evaluable expression;

    public VLazy(Evaluable expression) {
        this.expression = expression;
    }

    /**
     * The expression runs again on every call; no result is kept.
     */
    public Object evaluate(Map context) {
        return expression.evaluate(context);
    }
}
