/*
 * Shared machinery for evaluable nodes. It builds context maps that chain to a parent, and it
 * calls things that may be evaluables, code fragments or strings. It also does keyed get and put
 * by walking a list of key parts through maps, lists, strings and primitive arrays. Failures come
 * back as VError values rather than being thrown, and mustBreak lets callers stop early on an
 * error or a return signal. A call parks its arguments in the context under ARGS_NAME while the
 * callee runs, and maps can intercept keyed access through "get:" and "set:" entries.
 */
package zenririo.callable;

import zenririo.CodeFragment;
import zenririo.NestedMap;
import zenririo.Parser;
import zenririo.SourceLoc;
import zenririo.StringKeyedMap;
import zenririo.Util;
import zenririo.value.VError;
import zenririo.value.VLazy;
import zenririo.value.VReturn;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseEvaluable implements Evaluable
{
    /**
     * Context key under which _call stores the current argument list while a callee runs; getArgs
     * reads it back.
     */
    public static final String ARGS_NAME = "dtl:args";
    /**
     * Context key holding the parent context; both parented createContext variants set it on the
     * child.
     */
    public static final String PARENT_CONTEXT_NAME = "dtl:parent";
    /**
     * Source location string given to VErrors created here through myLocStr; may be null.
     */
    public String location;
    public BaseEvaluable(String sl) {
        location = sl;
    }
    /**
     * True for values that must stop evaluation and be handed straight upward (errors and return
     * signals); callers test it after every sub-evaluation.
     */
    public static boolean mustBreak(Object value) {
        if(value instanceof VError || value instanceof VReturn)
        {
            return true;
        }
        return false;
    }

    protected static Map getParentContext(Map context) {
        return (Map) context.get(PARENT_CONTEXT_NAME);
    }
    /**
     * Fresh context with no parent entry.
     */
    public static Map createContext() {
        return new StringKeyedMap(new HashMap());
    }

    /**
     * Child context that reads through to parent via NestedMap, while writes land in nestedValues,
     * as mapFromArgs relies on; the parent is also stored under PARENT_CONTEXT_NAME so it can be
     * fetched explicitly.
     */
    public static Map createContext(Map parent, Map nestedValues)
    {
        Map nuctx = new StringKeyedMap(new NestedMap(parent, nestedValues));
        nuctx.put(PARENT_CONTEXT_NAME, parent);
        return nuctx;
    }

    public static Map createContext(Map parent)
    {
        Map nuctx = new StringKeyedMap(new NestedMap(parent));
        nuctx.put(PARENT_CONTEXT_NAME, parent);
        return nuctx;
    }

    protected String myLocStr() {
        if(location == null) {
            return null;
        }
        return location;
    }

    /**
     * Calls a function with the given arguments, restoring the previous arguments afterwards.
     * @param args A List.
     */
    protected Object _call(Map ctx, Object func, Object args)
    {
        // put returns the caller's previous args (or null), which are put back afterwards so a
        // nested call does not leave its args visible to the caller.
        Object oldargs = ctx.put(ARGS_NAME, args);
        Object ret = _call(ctx, func);
        ctx.put(ARGS_NAME, oldargs);
        return ret;
    }

    /**
     * Calls a function.
     * If func is an Evaluable, simply evaluates it.
     * If func is a CodeFragment, compiles it to an Evaluable and calls it.
     * If func is a string, wraps that string in a CodeFragment, then proceeds as above.
     */
    protected Object _call(Map ctx, Object func)
    {
        // A string is wrapped with no location and then compiled through the CodeFragment branch;
        // anything else yields a dtl:call-error VError instead of throwing.
        if(func instanceof Evaluable) {
            return ((Evaluable) func).evaluate(ctx);
        } else if(func instanceof CodeFragment) {
            return _call(ctx, ((CodeFragment) func).getCallable());
        } else if(func instanceof CharSequence) {
            return _call(ctx, new CodeFragment(func.toString(), null));
        } else {
            return myError("dtl:call-error", "Don't know how to call " + Util.getDebugString(func));
        }
    }

    /**
     * @param str The CodeFragment or CharSequence to compile
     * @param sl The source location
     * @return The CodeFragment's callable, or a VError if str cannot be compiled.
     */
    protected Object _compile(Object str, Object sl) 
    {
        // A null sl gives the compiled code no source location.
        SourceLoc location = (sl == null ? null : new SourceLoc(sl));
        String code = null;

        if(str instanceof CodeFragment) {
            code = ((CodeFragment) str).code;
        } else if(str instanceof CharSequence) {
            code = str.toString();
        } else {
            return myError("dtl:compile-error", "Don't know how to compile " + Util.getDebugString(str));
        }

        return new CodeFragment(code, location).getCallable();
    }

    /**
     * Stores value under a single key part. For a map, an entry at "set:" plus the key text acts
     * as a setter: it is invoked through getKeyed with the one-element list [value] as its key, so
     * a Function setter receives value as its only argument. With no setter, the value is stored
     * directly by _putKeyed.
     */
    protected Object putKeyedPart(Map ctx, Object obj, Object keyPart, Object value) 
    {
        String keyStr = Util.getString(keyPart, "");
        if(obj instanceof Map)
        {
            Object setter = _getKeyed(obj, "set:" + keyStr);
            if(mustBreak(setter)) {
                return keyError("Error while finding setter for " + Util.getDebugString(keyPart), setter);
            }
            if(setter != null) {
                return getKeyed(ctx, setter, Util.singleItemList(value), true);
            }
        }
        return _putKeyed(obj, keyPart, value);
    }

    /**
     * Walks key parts left to right, recursing on the remainder, so key [a, b] on obj reads
     * obj[a][b], and an empty key returns obj itself. At each step, a map's "get:" plus part entry
     * is called with empty args in preference to a stored value. A KeyedGettable or Evaluable
     * receives the whole remaining key at once and ends the walk.
     */
    protected Object getKeyed(Map ctx, Object obj, List key, boolean errorOnKeyNull)
    {
        if(key.size() == 0) {
            return obj;
        }

        // Reaching null with key parts left gives an error or null depending on errorOnKeyNull;
        // getKeyedDefault passes false so that a missing value can be filled in.
        if(obj == null && key.size() > 0) {
            if(errorOnKeyNull) {
                return keyError("Attempt to get keyed from null object");
            } else {
                return null;
            }
        }

        Object getter = null;
        if(obj instanceof Map)
        {
            Object keyPart = key.get(0);
            String nextKeyStr = Util.getString(keyPart, "");
            getter = _getKeyed(obj, "get:" + nextKeyStr);
            if(mustBreak(getter)) {
                return keyError("Error while finding getter for " + Util.getDebugString(keyPart), getter);
            }
        }

        Object nextObjPart;
        if(getter != null) {
            // A getter must be an Evaluable; anything else throws a RuntimeException rather than
            // returning a VError.
            if(!(getter instanceof Evaluable)) {
                throw new RuntimeException("getter should be an evaluable, but is " + getter.getClass());
            }
            // The getter runs with empty args, and its result becomes the object for the remaining
            // key parts.
            nextObjPart = _call(ctx, getter, Collections.EMPTY_LIST);
        } else if(obj instanceof KeyedGettable) {
            return ((KeyedGettable) obj).getKeyed(ctx, key);
        } else if(obj instanceof Evaluable) {
            // Functions must override getKeyed.
            // If we get this point, we just dump everything into the args section.
            return _call(ctx, obj, key);
        } else if(obj == null) {
            nextObjPart = null;
        } else {
            Object keyPart = key.get(0);

            // Plain lookup of the first part; an index out of range gives null.
            nextObjPart = _getKeyed(obj, keyPart);
        }
        if(mustBreak(nextObjPart)) {
            return myError(nextObjPart);
        }
        List keyRest = key.subList(1, key.size());
        return getKeyed(ctx, nextObjPart, keyRest, errorOnKeyNull);
    }

    /**
     * Only a null read triggers the default: defaultValueSource is called in ctx, the value is
     * stored at key through putKeyed, and that value is returned. A present value such as false or
     * zero, or a VError from the read, is returned unchanged.
     */
    protected Object getKeyedDefault(Map ctx, Object obj, List key, Evaluable defaultValueSource) 
    {
        Object v = getKeyed(ctx, obj, key, false);
        if(v == null) {
            v = _call(ctx, defaultValueSource);
            if(mustBreak(v)) {
                return keyError("Error generating default value from " + Util.getDebugString(defaultValueSource), v);
            }
            Object r = putKeyed(ctx, obj, key, v);
            if(mustBreak(r)) {
                return keyError("Error putting default value for " + Util.getDebugString(key), r);
            }
        }
        return v;
    }
    /**
     * Default source used by putKeyed to create a missing intermediate container as a new map.
     */
    protected static final Evaluable MAP_MAKER = new Evaluable() {
        public Object evaluate(Map context) {
            return new StringKeyedMap();
        }
    };

    /**
     * Stores value at a multi-part key, creating missing intermediate maps. A KeyedPuttable
     * handles the whole key itself. With one part left, putKeyedPart does the store. With more
     * parts, the first part is read or filled with a new map through getKeyedDefault, and the rest
     * is put into that map. Example: key [a, b] on an empty map makes m[a] = {} and then sets
     * m[a][b] = value.
     */
    protected Object putKeyed(Map ctx, Object obj, List key, Object value) 
    {
        if(obj instanceof KeyedPuttable) {
            return ((KeyedPuttable) obj).putKeyed(ctx, key, value);
        }
        // Reached only with an empty key on an object that is not KeyedPuttable.
        if(key.size() == 0) {
            return keyError("No parts left in key " + key);
        }
        Object nextKeyPart = key.get(0);
        if(key.size() == 1) {
            return putKeyedPart(ctx, obj, nextKeyPart, value);
        } else {
            // Use default value for now.
            // TODO: keep track of what the next key part is, and use the
            // appropriate default value!
            Object nextObjPart = getKeyedDefault(ctx, obj, key.subList(0, 1), MAP_MAKER);
            if(mustBreak(nextObjPart)) {
                return nextObjPart;
            }
            return putKeyed(ctx, nextObjPart, key.subList(1, key.size()), value);
        }
    }

    /**
     * Returns the previous value at the key (from Map.put or List.set), or null when appending.
     * For a list, an index past the end is padded with nulls first: a list of size 2 with index 4
     * gains two nulls, and the value is then appended at index 4.
     */
    protected Object _putKeyed(Object obj, Object key, Object value) 
    {
        if(obj instanceof Map) {
            return ((Map) obj).put(key, value);
        } else if(obj instanceof List) {
            int idx = Util.getInt(key);
            while(((List) obj).size() < idx) {
                ((List) obj).add(null);
            }
            if(((List) obj).size() == idx) {
                ((List) obj).add(value);
                return null;
            } else {
                return ((List) obj).set(idx, value);
            }
        }
        return keyError("Don't know how to put keyed into " + Util.getDebugString(obj));
    }

    /**
     * Raw lookup with no getter handling. Lists and strings convert the key to an int and use the
     * int overload, and primitive array elements are boxed. Any index out of range, including
     * array bounds, gives null instead of an exception.
     */
    protected Object _getKeyed(Object obj, Object key)
    {
        try {
            if(obj instanceof Map) {
                return ((Map) obj).get(key);
            } else if(obj instanceof List || obj instanceof CharSequence) {
                return _getKeyed(obj, Util.getInt(key));
            } else if(obj instanceof int[]) {
                return Util.getIntegerInst(((int[]) obj)[Util.getInt(key)]);
            } else if(obj instanceof long[]) {
                return new Long(((long[]) obj)[Util.getInt(key)]);
            } else if(obj instanceof float[]) {
                return new Float(((float[]) obj)[Util.getInt(key)]);
            } else if(obj instanceof double[]) {
                return new Double(((double[]) obj)[Util.getInt(key)]);
            } else {
                return keyError("Don't know how to get keyed from " + obj);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A map is looked up by the boxed Integer, and a string yields the character at idx as a
     * one-character String.
     */
    protected Object _getKeyed(Object obj, int idx)
    {
        try {
            if(obj instanceof Map) {
                return ((Map) obj).get(Util.getIntegerInst(idx));
            } else if(obj instanceof List) {
                return ((List) obj).get(idx);
            } else if(obj instanceof CharSequence) {
                CharSequence cs = (CharSequence) obj;
                return new StringBuffer().append(cs.charAt(idx)).toString();
            } else {
                return keyError("Don't know how to get (int)-keyed from " + obj);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns the args stored by _call under ARGS_NAME, or a dtl:no-args VError when none are set.
     */
    protected Object getArgs(Map ctx) {

            Object args = ctx.get(ARGS_NAME);
            if(args == null) {
                return myError("dtl:no-args", "There are no args");
            } else {
                return args;
            }
    }

    /**
     * Callers must already know that the args are a List.
     */
    protected List getArgList(Map ctx) {
            return (List) getArgs(ctx);
    }

    /**
     * Boxed size of the args collection; a missing-args error is passed through, and args that are
     * not a collection give dtl:invalid-args.
     */
    protected Object getArgCount(Map ctx)
    {
            Object args = getArgs(ctx);
            if(mustBreak(args)) {
                return args;
            }
            if(!(args instanceof Collection)) {
                return myError("dtl:invalid-args", "Args is not a collection");
            }
            return Util.getIntegerInst(((Collection) args).size());
    }

    /**
     * Element idx of the args through the int _getKeyed overload, so an index out of range gives
     * null.
     */
    protected Object getArg(Map ctx, int idx)
    {
            Object args = getArgs(ctx);
            if(mustBreak(args)) {
                return args;
            }
            return _getKeyed(args, idx);
    }

    /**
     * Forces a VLazy by evaluating it in context; any other value is returned as is.
     */
    public static Object delaze(Map context, Object value)
    {
        if(value instanceof VLazy) {
            return ((VLazy) value).evaluate(context);
        } else {
            return value;
        }
    }

    /**
     * An Evaluable is returned as is; anything else is parsed from its string form into an
     * expression list, keeping a CodeFragment's location, and a parser IOException is rethrown
     * unchecked.
     */
    public static Evaluable getEvaluable(Map context, Object code) {
        try {
            if(code instanceof Evaluable) {
                return (Evaluable) code;
            } else if(code instanceof CodeFragment) {
                return new Parser(code.toString(), ((CodeFragment) code).location).readExpressionList();
            } else {
                return new Parser(code.toString(), null).readExpressionList();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges every argument into one new map, with later arguments overwriting earlier keys. A map
     * contributes its entries. A list is read as alternating key and value pairs, ignoring a
     * trailing odd element ([a, 1, b] gives a=1). A string or Evaluable is run in a child context,
     * and the bindings it makes are collected. Any other argument gives an argument error.
     */
    protected Object mapFromArgs(Map context, List args)
    {
        Map m = new StringKeyedMap(new HashMap());

        for(int i=0; i<args.size(); i++)
        {
            Object a = args.get(i);
            if(a instanceof Map) {
                Map ma = (Map) a;
                for(Iterator valsi = ma.entrySet().iterator(); valsi.hasNext(); )
                {
                    Map.Entry e = (Map.Entry) valsi.next();
                    m.put(e.getKey(), e.getValue());
                }
            } else if(a instanceof List) {
                List l = (List) a;
                for(int j=0; j<l.size()-1; j+=2) {
                    m.put(l.get(j), l.get(j+1));
                }
            } else if(a instanceof CharSequence || a instanceof Evaluable) {
                Map vals = new HashMap();
                // The child context reads through to context, but assignments made while running
                // land in vals, which become the map's entries.
                Map mctx = createContext(context, vals);
                Object r = _call(mctx, a);
                // Only a VError stops the merge; any other result, including a VReturn, is
                // discarded.
                if(r instanceof VError) return r;
                // The parent link is stored in vals as well, so it is removed before copying to
                // keep it out of the resulting map.
                mctx.remove(PARENT_CONTEXT_NAME);
                for(Iterator valsi = vals.entrySet().iterator(); valsi.hasNext(); )
                {
                    Map.Entry e = (Map.Entry) valsi.next();
                    m.put(e.getKey(), e.getValue());
                }
            } else {
                return argumentError("Don't know how to process " + a + " into map");
            }
        }

        return m;
    }

    /**
     * Attaches this node's location to failures. An exception becomes a new VError. A VError from
     * another location is wrapped in a new one here, so the chain records each statement it passed
     * through. A VError already at this location, a VReturn or any ordinary value is returned
     * unchanged.
     */
    protected Object myError(Object cause) {
        if(cause instanceof Exception) {
            return new VError(myLocStr(), null, null, cause);
        } if(cause instanceof VReturn) {
            return cause;
        } else if(cause instanceof VError) {
            String myLoc = myLocStr();
            if(((VError) cause).at == null || !((VError) cause).at.equals(myLoc)) {
                // Cause is from a different statement
                return new VError(myLoc, cause);
            } else {
                return cause;
            }
        } else {
            return cause;
        }
    }
    protected VError myError(String tag, String message) {
        return new VError(myLocStr(), tag, message);
    }
    protected VError myError(String tag, String message, Object cause) {
        return new VError(myLocStr(), tag, message, cause);
    }

    /**
     * All keyed-access failures share one tag; cause carries the underlying error value when there
     * is one.
     */
    protected Object keyError(String message, Object cause) {
        return myError("dtl:keyed-access-error", message, cause);
    }
    protected Object keyError(String message) {
        return keyError(message, null);
    }
    protected Object argumentError(String message) {
        return myError("dtl:argument-error", message);
    }
}
