package zenririo.callable;

import zenririo.value.VLazy;

import java.util.Map;

/**
 * Evaluates to a VLazy holding its expression, leaving the evaluation to whoever receives it.
 */
public class Lazinator extends BaseEvaluable
{
    Evaluable expression;

    public Lazinator(Evaluable expression) {
        super(null);
        this.expression = expression;
    }

    public Object evaluate(Map context) {
        // A new VLazy each time; it runs in whatever context its receiver passes, not this one.
        return new VLazy(expression);
    }
}
