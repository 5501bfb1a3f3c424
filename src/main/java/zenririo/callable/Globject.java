package zenririo.callable;

import zenririo.StringKeyedMap;
import zenririo.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import togos.ReallyCloneable;

/**
 * A script object: a map of props read and written with the usual key rules (a "get:name" prop is
 * called as a getter, a "set:name" prop as a setter), and a Method prop is called with the rest of
 * the key as its arguments; all of them run in a child context that holds the object under
 * Method.THIS_NAME.
 */
public class Globject implements KeyedGettable, KeyedPuttable, ReallyCloneable, Cloneable
{
    protected String name;
    protected Map props;

    public Globject(String name) {
        this(name, new HashMap());
    }

    public Globject(String name, Map props) {
        this.name = name;
        // Keys given as CodeFragments reach the same props as String keys, and writes go through
        // to the given map.
        this.props = new StringKeyedMap(props);
    }

    protected Map createThisContext(Map context) {
        Map thisContext = BaseEvaluable.createContext(context);
        // Only the child context holds the object, so the caller's context never gains THIS_NAME.
        thisContext.put(Method.THIS_NAME, this);
        return thisContext;
    }

    public Object getKeyed(Map context, List key) {
        if(key.size() == 0) {
            // An empty key names the object itself.
            return this;
        }
        Map thisContext = createThisContext(context);
        // A Method is called even when no key parts are left for its arguments, unless a getter
        // for the same name takes precedence.
        String first = Util.getString(key.get(0), "");
        Object prop = props.get(first);
        if(prop instanceof Method && props.get("get:" + first) == null) {
            return ((Method) prop).getKeyed(thisContext, key.subList(1, key.size()));
        }
        // Getters and plain props follow the general key rules, read from props in the context
        // holding this object.
        return new GetKeyed(name, new Value(props), new Value(key)).evaluate(thisContext);
    }

    public Object putKeyed(Map context, List key, Object value) {
        // Setter props are honoured the same way. The result is the stored value or the error.
        return new PutKeyed(name, new Value(props), new Value(key), new Value(value)).evaluate(createThisContext(context));
    }

    public Object getProp(Map context, String propName) {
        return getKeyed(context, Util.singleItemList(propName));
    }

    public void setProp(String propName, Object value) {
        props.put(propName, value);
    }

    /**
     * The copy shares the values but has its own props map.
     */
    public Object clone() {
        try {
            Globject copy = (Globject) super.clone();
            // Only the map is new; name and the values are shared with the original.
            copy.props = new StringKeyedMap(new HashMap(props));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return name;
    }
}
