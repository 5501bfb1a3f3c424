/*
 * Base for callable functions. A call either arrives as keyed access, with the argument list as
 * the key, or through evaluate, which reads the args that _call stored in the context. Both paths
 * check minArgs before the subclass's _getKeyed runs, and too few arguments give an argument
 * error.
 */
package zenririo.callable;

import java.util.List;
import java.util.Map;

public abstract class Function extends BaseEvaluable implements KeyedGettable
{
    protected int minArgs = 0;
    public Function(String loc) {
        super(loc);
    }
    public Function(String loc, boolean builtin) {
        // A built-in gets its name wrapped for error locations, so "+" becomes "Built-in '+'".
        this( (builtin ? ("Built-in '" + loc + "'") : loc) );
    }
    public Function(String loc, boolean builtin, int minArgs)
    {
        this(loc, builtin);
        this.minArgs = minArgs;
    }

    /**
     * Called to evaluate functions with lazy objects that should be delaze()d ONLY when needed
     */
    protected abstract Object _getKeyed(Map context, List args);

    public Object getKeyed(Map context, List args) {
        if(minArgs > args.size()) {
            return myError("dtl:argument-error", "Expected at least " + minArgs + " arguments, got " + args.size());
        } else {
            return _getKeyed(context, args);
        }
    }

    public Object evaluate(Map context) {
        List args = getArgList(context);
        try {
            return getKeyed(context, args);
        } catch (Exception e) {
            return myError(e);
        }
    }
}
