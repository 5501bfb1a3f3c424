package zenririo.callable;

import java.util.List;
import java.util.Map;

/**
 * A function belonging to an object. Globject calls it in a child context holding the object under
 * THIS_NAME, which getThis reads and which is also passed to _getKeyed as self.
 */
public abstract class Method extends Function
{
    public static final String THIS_NAME = "dtl:this";

    public Method(String name, int minArgs) {
        super(name, true, minArgs);
    }

    protected abstract Object _getKeyed(Map context, Object self, List args);

    protected Object _getKeyed(Map context, List args) {
        // self is read from the context on every call, so one Method serves whichever object was
        // put under THIS_NAME.
        return _getKeyed(context, getThis(context), args);
    }

    public Object getThis(Map context) {
        return context.get(THIS_NAME);
    }
}
