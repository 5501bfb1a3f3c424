/*
 * Builds the built-in library of a small scripting language as maps from script names to callable
 * Function objects, with each getXxxFunctions method returning a fresh HashMap for one group.
 * getSafeFunctions merges most groups and then runs three script sources through eval to define
 * for, incr and decr inside the merged map. Each Function overrides _getKeyed(context, args),
 * where context is the mutable variable map shared with the caller. Control functions such as if,
 * while, foreach and collect take blocks and run them through _call against that same context.
 * Failures are returned as values from myError or argumentError rather than thrown, and results
 * for which mustBreak is true are passed back unchanged.
 */
package zenririo;

import zenririo.callable.Evaluable;
import zenririo.callable.Function;
import zenririo.callable.GetContext;
import zenririo.callable.Globject;
import zenririo.value.VError;
import zenririo.value.VReturn;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cytafen.noise.D5_2Perlin;

import togos.ReallyCloneable;
import togos.io.json.JSON;

public class StandardFunctions
{
	/**
	 * Gives "(null)" for null so callers can print any value without a null check.
	 */
	public static String toString( Object v ) {
		if( v == null ) return "(null)";
		return v.toString();
	}
	
	/** Simple function implementation: it's just a list of argument names,
	 * and an evaluable to call. */
	static class BasicFunc extends Function
	{
		/**
		 * Parameter names: the keys under which call arguments are bound in the context, in
		 * positional order.
		 */
		List paramList;
		Evaluable el;
		public BasicFunc(String description, Object paramList, Evaluable e) {
			super(description);
			this.paramList = Util.getList(paramList);
			this.el = e;
		}
			
		/**
		 * Binds each parameter name to the argument at the same position, saving the name's
		 * previous context value first. After the body runs, putAll writes the saved values back.
		 * A parameter absent before the call is put back with a null value rather than removed.
		 */
		protected Object _getKeyed(Map context, List args) {
			if( el == null ) { return myError( "dtl:function-error", "Function has no body defined" ); }
			
			final int paramCount = paramList.size();
			Object val;
			// With no parameters the body runs directly in the given context, so nothing is saved
			// or restored.
			if( paramCount > 0 ) {
				// Set up parameters with appropriate values:
				Map savedValues = new HashMap();
				for( int i=0; i<paramCount; ++i ) {
					Object p = paramList.get(i);
					savedValues.put( p, context.get(p) );
					context.put( p, _getKeyed(args,i) );
				}
				val = el.evaluate(context);
				// restore old parameter values
				context.putAll( savedValues );
			} else {
				// Don't muck with context if there are no parameters
				val = el.evaluate(context);
			}
			// A VError from the body is wrapped through myError. A VReturn produced by 'return' is
			// unwrapped to its value, so it stops at this function boundary instead of reaching
			// the caller.
			if( val instanceof VError ) return myError(val);
			if( val instanceof VReturn ) return ((VReturn)val).getValue();
			return val;
		}
	}

	/** Function implementation that creates a new scope */
	static class ScopedFunc extends BasicFunc {
		public ScopedFunc(String description, Object paramList, Evaluable e) {
			super(description, paramList,e);
		}
		public Object getKeyed(Map context, List args) {
			return super.getKeyed( createContext(context), args );
		}
	}
	
	/**
	 * Accepts three argument forms: one argument (body only), two (parameter list, body) and three
	 * (name, parameter list, body). The description is the body's SourceLoc plus ":name" when a
	 * name is given. A named function is also stored under that name in the calling context. The
	 * resulting BasicFunc runs in the caller's context, so assignments made in its body stay
	 * visible after the call.
	 */
	static Evaluable UFunc = new Function("ufunc",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			String name = null;
			Object paramList;
			Object code;
			if( args.size() == 1 ) {
				paramList = Collections.EMPTY_LIST;
				code = args.get(0);
			} else if( args.size() == 2 ) {
				paramList = args.get(0);
				code = args.get(1);
			} else if( args.size() == 3 ) {
				name = args.get(0).toString();
				paramList = args.get(1);
				code = args.get(2);
			} else {
				return myError( "dtl:argument-error", "ufunc requires 1 (code only) or 2 (params, code) arguments" );
			}
			// The body is turned into an Evaluable once, when the function is defined, and each
			// later call reuses that Evaluable.
			Evaluable el = getEvaluable(context,code);
			Object func = new BasicFunc(SourceLoc.from(code).toString()+(name==null ? "" : ":"+name), paramList, el);
			if( name != null ) context.put( name, func );
			return func;
		}
	};
	/** new function function - like ufunc but creates new scope */
	static Evaluable Func = new Function("func",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			String name = null;
			Object paramList;
			Object code;
			if( args.size() == 1 ) {
				paramList = Collections.EMPTY_LIST;
				code = args.get(0);
			} else if( args.size() == 2 ) {
				paramList = args.get(0);
				code = args.get(1);
			} else if( args.size() == 3 ) {
				name = args.get(0).toString();
				paramList = args.get(1);
				code = args.get(2);
			} else {
				return myError( "dtl:argument-error", "func requires args [[<name>] <arglist>] <body>" );
			}
			Evaluable el = getEvaluable(context,code);
			Object func = new ScopedFunc(SourceLoc.from(code).toString()+(name==null ? "" : ":"+name), paramList, el);
			if( name != null ) context.put( name, func );
			return func;
		}
	};

	/**
	 * Returns its first argument exactly as received.
	 */
	static Evaluable Value = new Function("value",true,1) {
		protected Object _getKeyed(Map context, List args) {
			return args.get(0);
		}
	};
	
	/**
	 * Checks run in this order: Collection size, array length through reflection, CharSequence
	 * length, and finally the length of toString. For example, the Integer 12345 falls through to
	 * toString and counts as 5.
	 */
	static Evaluable Count = new Function("count",true,1) {
		protected Object _getKeyed(Map context, List args) {
			Object o = args.get(0);
			if( o == null ) return argumentError("Cannot count null");
			if( o instanceof Collection ) return Util.getIntegerInst( ((Collection)o).size() );
			if( o.getClass().isArray() ) return Util.getIntegerInst( Array.getLength(o) );
			if( o instanceof CharSequence ) return Util.getIntegerInst( ((CharSequence)o).length() );
			return Util.getIntegerInst( o.toString().length() );
		}
	};
	
	/**
	 * Writes the joined arguments with no line break and returns the same string, so the call can
	 * also be used as a value.
	 */
	public static final Evaluable Print = new Function("print",true) {
		protected Object _getKeyed(Map context, List args) {
			String printThis = Util.getPrintable(args);
			System.out.print( printThis );
			return printThis;
		}
	};
	
	/**
	 * Like print, except println adds a line separator after the text; the returned string does
	 * not include that separator.
	 */
	public static final Evaluable Puts = new Function("puts",true) {
		protected Object _getKeyed(Map context, List args) {
			String printThis = Util.getPrintable(args);
			System.out.println( printThis );
			return printThis;
		}
	};
	
	/**
	 * Returns the argument list object itself as the new list.
	 */
	public static final Function CreateList = new Function("create-list",true) {
		protected Object _getKeyed( final Map context,List args ) {
			return args;
		}
	};

	public static final Function CreateMap = new Function("create-map",true) {
		protected Object _getKeyed( final Map context,List args ) {
			return mapFromArgs( context, args );
		}
	};
	/**
	 * If mapFromArgs yields a value for which mustBreak is true, that value is returned as is.
	 * Otherwise the map becomes the property map of a new Globject.
	 */
	public static final Function CreateObject = new Function("create-object",true) {
		protected Object _getKeyed( final Map context,List args ) {
			Object props = mapFromArgs( context, args );
			if( mustBreak(props) ) return props;
			return new Globject("User-defined object", (Map)props);
		}
	};

	/**
	 * Joins Util.getString of every argument in order. Called with no arguments, it returns an
	 * empty string.
	 */
	public static final Function CreateString = new Function("create-string",true) {
		protected Object _getKeyed( final Map context, List argList ) {
			String s = "";
			for( int i=0; i<argList.size(); ++i ) {
				s += Util.getString(argList.get(i));
			}
			return s;
		}
	};
	
	/**
	 * Encodes only the first argument; any further arguments are ignored.
	 */
	public static final Function JsonEncode = new Function("json-encode",true,1) {
		protected Object _getKeyed( final Map context, List argList ) {
			return JSON.encodeObject(argList.get(0));
		}
	};
	
	/**
	 * Shared argument parsing for foreach and collect. Two arguments mean (collection, block).
	 * Three mean (value variable, collection, block). Any other count reads the first four as (key
	 * variable, value variable, collection, block). Subclasses supply collect, which walks the
	 * collection and calls applyTo for each element.
	 */
	abstract static class CollectFunction extends Function {
		protected boolean collects = false;
		public CollectFunction(String name, boolean collects) {
			super(name,true,2);
			this.collects = collects;
		}
		protected Object _getKeyed( final Map context, final List args ) {
			String keyVar = null, valVar = null;
			Object collection = null;
			Object block = null;
			
			if( args.size() == 2 ) {
				collection = args.get(0);
				block = args.get(1);
			} else if( args.size() == 3 ) {
				if( args.get(0) == null ) return argumentError("Value iterator variable is null");
				valVar = args.get(0).toString();
				collection = args.get(1);
				block = args.get(2);
			} else {
				if( args.get(0) == null ) return argumentError("Key iterator variable is null");
				if( args.get(1) == null ) return argumentError("Value iterator variable is null");
				keyVar = args.get(0).toString();
				valVar = args.get(1).toString();
				collection = args.get(2);
				block = args.get(3);
			}
			
			// A null block is rejected before any iteration begins.
			if( block == null ) return argumentError("Block required, but given null");
			
			return collect( context, keyVar, valVar, collection, block );
		}
		
		/**
		 * Writes the current key and value into the context under the given variable names. These
		 * variables are not cleared afterwards, so they keep the last element's values after the
		 * loop ends. When there is no value variable, the block is called with (value, key) as
		 * arguments, so a one-parameter function receives the value.
		 */
		protected Object applyTo(Map context,String keyVar, String valVar,Object k, Object v, Object block) {
			if( keyVar != null ) context.put(keyVar,k);
			if( valVar != null ) context.put(valVar,v);
			Object result;
			if( valVar == null ) {
				List args = new ArrayList();
				args.add(v);
				args.add(k);
				result = _call(context,block, args);
			} else {
				result = _call(context,block);
			}
			return result;
		}
		protected abstract Object collect( final Map context, String keyVar, String valVar, Object collection, Object block );
	}
	
	/** Foreach sets the iterator variables in the context and returns the last evaluation of the block */
	public static final Function Foreach = new CollectFunction("foreach",false) {
		// For a Map, each entry's key and value are passed in. For a List, the key is the
		// element's index as an Integer, starting at 0. The result is the last block result, or
		// null for an empty collection.
		protected Object collect( final Map context, String keyVar, String valVar, Object col, Object block ) {
			Object value = null;
			if( col instanceof Map ) {
				Iterator i = ((Map)col).entrySet().iterator();
				while( i.hasNext() ) {
					Map.Entry e = (Map.Entry)i.next();
					value = applyTo(context,keyVar,valVar,e.getKey(), e.getValue(), block);
				}
				return value;
			} else if( col instanceof List ) {
				int k=0;
				Iterator i = ((List)col).iterator();
				while( i.hasNext() ) {
					value = applyTo(context,keyVar,valVar,new Integer(k), i.next(), block);
					++k;
				}
				return value;
			} else {
				return argumentError( "Foreach requires a map or list, given "+Util.getDebugString(col) );
			}
		}
	};
	
	/** Collect - sets the iterator variables in the context, returns a map or list of the collected results */
	public static final Function Collect = new CollectFunction("collect",false) {
		// The output mirrors the input type: a StringKeyedMap input yields a StringKeyedMap, while
		// other maps yield a HashMap. Which value gets stored depends on the variables given: the
		// block's result when there are none, or the variables' values as the block left them.
		protected Object collect( final Map context, String keyVar, String valVar, Object col, Object block ) {
			if( col instanceof Map ) {
				Map result = null;
				if( col instanceof StringKeyedMap ) {
					result = new StringKeyedMap();
				} else {
					result = new HashMap();
				}

				Iterator i = ((Map)col).entrySet().iterator();
				while( i.hasNext() ) {
					Map.Entry e = (Map.Entry)i.next();
					Object value = applyTo(context,keyVar,valVar,e.getKey(), e.getValue(), block);
					// With a key variable, the entry is stored under whatever key the block left
					// in that variable, and skipped if it left null. This lets the block rename
					// keys or drop entries.
					if( keyVar != null ) {
						Object newKey;
						if( (newKey = context.get(keyVar)) != null ) {
							result.put( newKey, context.get(valVar) );
						}
					} else if( valVar != null ) {
						result.put( e.getKey(), context.get(valVar) );
					} else {
						result.put( e.getKey(), value );
					}
				}
				return result;
			} else if( col instanceof List ) {
				List result = new ArrayList();

				int k=0;
				Iterator i = ((List)col).iterator();
				while( i.hasNext() ) {
					Object value = applyTo(context,keyVar,valVar,new Integer(k), i.next(), block);
					// For lists, a key variable works only as a filter. An element is kept when
					// the block leaves the key variable non-null, and only the value variable's
					// contents are appended; the new key itself is ignored.
					if( keyVar != null ) {
						if( context.get(keyVar) != null ) result.add(context.get(valVar));
					} else if( valVar != null ) {
						result.add(context.get(valVar));
					} else {
						result.add(value);
					}
					++k;
				}
				return result;
			} else {
				return argumentError( "Collect requires a map or list, given "+Util.getDebugString(col) );
			}
		}
	};
	
	/**
	 * Arguments follow the layout cond, then, token, cond, then, token, and so on, ending with an
	 * optional else branch. Tracing [c1, t1, elsif, c2, t2, else, t3] with both conditions false:
	 * token 2 is elsif, so atArg becomes 3 and c2 is tested. Token 5 is else, so atArg becomes 6
	 * and args[6] runs. The condition and every branch run in the caller's context.
	 */
	public static final Function If = new Function("if",true) {
		protected Object _getKeyed(Map context, List args) {
			Object cond, then;
			int atArg = 0;
			cond = _getKeyed(args,atArg);
			Object condVal;
			Object elseToken;
			Map callContext = context;
			while( true ) {
				// A null condition, as when elsif has nothing after it, ends the if with null.
				if( cond == null ) return null;
				condVal = _call(callContext,cond);

				// A breaking condition value, such as an error, is returned without any branch
				// being chosen.
				if( mustBreak(condVal) ) return condVal;
				if( Util.getBool(condVal) ) {
					then = _getKeyed( args, atArg+1 );
					if( then == null ) {
						return myError( "dtl:synax-error", "No 'then' clause follwed an if or elsif" );
					}
					return _call(callContext,then);
				}

				elseToken = _getKeyed( args, atArg+2 );
				// A CodeFragment token is compared by its code text, so a quoted else or elsif is
				// matched the same way as a bare string.
				if( elseToken instanceof CodeFragment ) {
					elseToken = ((CodeFragment)elseToken).code;
				}
				atArg += 3;
				// If a false condition has no token after its branch, the if yields null.
				if( elseToken == null ) {
					return null;
				} else if( "elsif".equals(elseToken) ) {
					cond = _getKeyed( args, atArg );
				} else {
					break;
				}
			}
			if( "else".equals(elseToken) ) {
				then = _getKeyed(args, atArg);
				if( then == null ) {
					return myError("dtl:synax-error","No 'then' clause follwed an else");
				}
				return _call(callContext,then);
			} else {
				return myError( "dtl:syntax-error", "Found '"+elseToken+"' instead of 'else' or 'elsif'" );
			}
		}
	};
	
	/**
	 * Wraps the first argument, or null when there are none, in a VReturn. BasicFunc unwraps it at
	 * the function boundary.
	 */
	public static final Function Return = new Function("return",true) {
		protected Object _getKeyed(final Map context,List args) {
			return new VReturn(args.size() > 0 ? args.get(0) : null);
		}
	};
	
	/** While - the condition may optionally be followed by a 'do' token before the block */
	public static final Function While = new Function("while",true) {
		protected Object _getKeyed(final Map context,List args) {
			Map callContext = context;
			Object cond = _getKeyed(args,0);
			if( cond == null ) {
				return myError("dtl:synax-error","No condition followed a 'while'");
			}
			Object then = null;
			Object doToken = _getKeyed(args,1);
			if( doToken != null &&
				doToken instanceof CodeFragment &&
				"".equals(((CodeFragment)doToken).type) &&
				"do".equals(((CodeFragment)doToken).code))
			{
				then = _getKeyed(args,2);
				if( then == null ) {
					return myError("dtl:syntax-error","No code block followed a 'do'");
				}
			} else {
				then = doToken;
			}

			// When there is a block, the result is the block's last value, or null if the
			// condition was false from the start. With no block, the condition simply runs until
			// it turns false, and that final condition value is returned. Any breaking value from
			// the condition or the block ends the loop immediately.
			Object condValue = _call(callContext,cond);
			Object loopValue = null;
			if( mustBreak(condValue) ) return condValue;
			while( true ) {
				if( !Util.getBool(condValue) ) {
					return then == null ? condValue : loopValue;
				}
				if( mustBreak(condValue) ) return condValue;
				if( then != null ) {
					loopValue = _call(callContext,then);
					if( mustBreak(loopValue) ) return loopValue;
				}
				condValue = _call(callContext,cond);
				if( mustBreak(condValue) ) return condValue;
			}
		}
	};
	
	/**
	 * The first argument is the callee. The remaining arguments are passed to it as a subList view
	 * of the original list.
	 */
	public static final Function Call = new Function("call",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			return _call( context, args.get(0), args.subList(1,args.size()) );
		}
	};
	
	/**
	 * With two or more arguments, the first is compiled together with the second, as the static
	 * eval helper does with its location, and then run. Otherwise the first argument is called as
	 * it is.
	 */
	public static final Function Eval = new Function("eval",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			if( args.size() >= 2 ) {
				return _call(context, _compile(args.get(0),args.get(1)) );
			} else {
				return _call( context, args.get(0) );
			}
		}
	};
	
	/**
	 * Only the first argument is used. It is called with getParentContext(context) as its context
	 * and receives no call arguments.
	 */
	public static final Function CallWithParentContextAndArgs = new Function("call-with-parent-context+args",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			Object callable = args.get(0);
			return _call( getParentContext(context), callable );
		}
	};
	
	/**
	 * Compiles with a null location; compilefrom passes its second argument as the location
	 * instead.
	 */
	public static final Function Compile = new Function("compile",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			return _compile(args.get(0),null);
		}
	};
	
	public static final Function CompileFrom = new Function("compilefrom",true,2) {
		protected Object _getKeyed(final Map context, final List args) {
			return _compile(args.get(0), args.get(1));
		}
	};
	
	/**
	 * Runs the block in a map made by createContext(context) rather than in the caller's map.
	 */
	public static final Function NewContext = new Function("newctx",true,1) {
		protected Object _getKeyed(final Map context, final List args) {
			return _call( createContext(context), args.get(0) );
		}
	};
	
	public static final Function Not = new Function("not ('!')",true,1) {
		protected Object _getKeyed(Map context, List args) {
			return Util.getBool(args.get(0)) ? false : true;
		}
	};
	
	/**
	 * Arguments are resolved through delaze in order, and the first truthy value is returned as is
	 * rather than as a Boolean. Later arguments are never passed to delaze. Returns null if no
	 * argument is truthy.
	 */
	public static final Function Or = new Function("or ('||')",true,2) {
		protected Object _getKeyed(Map context, List args) {
			Object v;
			for( int i=0; i<args.size(); ++i ) {
				v = delaze(context,args.get(i));
				if( Util.getBool(v) ) return v;
			}
			return null;
		}
	};
	
	/**
	 * Returns the first non-null argument, even a false one, and stops delazing at that point.
	 * Returns null if every argument is null.
	 */
	public static final Function NullOr = new Function("null-or ('//')",true,2) {
		protected Object _getKeyed(Map context, List args) {
			Object v;
			for( int i=0; i<args.size(); ++i ) {
				v = delaze(context,args.get(i));
				if( v != null ) return v;
			}
			return null;
		}
	};
	
	/**
	 * Returns the first falsy value without delazing the rest. If all are truthy, it returns the
	 * last value, and with no arguments it returns null.
	 */
	public static final Function And = new Function("and ('&&')",true,2) {
		protected Object _getKeyed(Map context, List args) {
			Object v = null;
			for( int i=0; i<args.size(); ++i ) {
				v = delaze(context,args.get(i));
				if( !Util.getBool(v) ) return v;
			}
			return v;
		}
	};

	/**
	 * Both operands are converted to double, so every result is a Double; for example, + 2 3 gives
	 * 5.0. The bitwise subclasses cast each operand to int, which truncates: 5.9 | 2 becomes 5 | 2
	 * = 7, returned as 7.0.
	 */
	public static abstract class ArithmeticFunc extends Function {
		public ArithmeticFunc(String symbol) {
			super(symbol,true,2);
		}
		abstract double getVal( double a, double b );
		protected Object _getKeyed( final Map context, final List args ) {
			double a = Util.getDouble(args.get(0));
			double b = Util.getDouble(args.get(1));
			return new Double( getVal(a,b) );
		}
	}
	public static abstract class TrigFunc extends Function {
		public TrigFunc(String symbol) {
			super(symbol,true,1);
		}
		abstract double getVal( double x );
		protected Object _getKeyed( final Map context, final List args ) {
			double x = Util.getDouble(args.get(0));
			return new Double( getVal(x) );
		}
	}
	/**
	 * Overrides evaluate itself and reads its arguments through getArgList and getArg. A single
	 * argument selects getVal(x); otherwise the first two go to getVal(a, b). For atan, one
	 * argument 1 gives pi/4, while (1, -1) goes to atan2 and gives 3pi/4.
	 */
	public static abstract class TrigFunc2 extends TrigFunc {
		public TrigFunc2(String symbol) { super(symbol); }
		abstract double getVal( double a, double b );
		public Object evaluate( final Map context ) {
			// one argument uses the single-argument form, otherwise the two-argument form
			if( getArgList(context).size() == 1 ) {
				double a = Util.getDouble( getArg(context,0) );
				return new Double( getVal(a) );
			} else {
				double a = Util.getDouble( getArg(context,0) );
				double b = Util.getDouble( getArg(context,1) );
				return new Double( getVal(a,b) );
			}
		}
	}
	/**
	 * Compares numerically after Util.getDouble and returns the shared Boolean constants. The eq
	 * and ne functions compare toString text instead, so Integer 2 and Double 2.0 are equal under
	 * == but not under eq.
	 */
	public static abstract class ArithmeticComparisonFunc extends Function {
		public ArithmeticComparisonFunc(String symbol) {
			super(symbol,true,2);
		}
		abstract boolean getVal( double a, double b );
		protected Object _getKeyed( final Map context, final List args ) {
			double a = Util.getDouble(args.get(0));
			double b = Util.getDouble(args.get(1));
			return getVal(a,b) ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	public static Map getValueFunctions() {
		HashMap context = new HashMap();
		// A null value is stored under the name "null" so scripts can refer to null by name.
		// Aliases share a single instance.
		context.put("null", null);
		context.put("list", CreateList);
		context.put("create-list", CreateList);
		context.put("map", CreateMap);
		context.put("create-map", CreateMap);
		context.put("str", CreateString);
		context.put("string", CreateString);
		context.put("create-string", CreateString);
		context.put("json", JsonEncode);
		context.put("json-encode", JsonEncode);
		context.put("_", CreateString);
		context.put("value", Value);
		context.put("count", Count);
		return context;
	}
	
	public static Map getReflectiveFunctions() {
		HashMap context = new HashMap();
		context.put("get:dtl:context", GetContext.INSTANCE);
		context.put("getcontext", GetContext.INSTANCE);
		return context;
	}
	
	public static Map getConsoleFunctions() {
		HashMap context = new HashMap();
		context.put("print", Print);
		context.put("puts", Puts);
		return context;
	}
	
	/**
	 * Given arbitrary source, returns a VError object if something went wrong or
	 * evaluates it and returns the result.
	 */
	public static Object eval( Map context, Object code, Object loc ) {
		if( ! (context instanceof StringKeyedMap) ) {
			context = new StringKeyedMap(context);
		}
		List args = new ArrayList();
		args.add(code);
		args.add(loc);
		return Eval.getKeyed( context, args );
	}
	
	public static Map getControlFunctions() {
		HashMap context = new HashMap();
		context.put("if", If);
		context.put("return", Return);
		context.put("while", While);
		context.put("foreach", Foreach);
		context.put("collect", Collect);
		context.put("newctx", NewContext);
		context.put("call", Call);
		context.put("eval", Eval);
		context.put("call-with-parent-context+args", CallWithParentContextAndArgs);
		context.put("compile", Compile);
		context.put("compilefrom", CompileFrom);
		return context;
	}
	
	public static class DTLRand extends Function {
		Random rand;
		public DTLRand(Random gen) { super("Random number generator"); rand = gen; }
		protected Object _getKeyed(final Map context,List args) {
			// Arguments are scanned in order. "-r" selects a symmetric range, "-i" selects integer
			// output, the first other argument becomes lower, and any later one becomes upper,
			// with the last one winning.
			boolean lowerSpecified = false, upperSpecified = false;
			int mode = 'd';
			double lower = 0, upper = 0;
			int rangeMode = 'z';
			for( int i=0; i<args.size(); ++i ) {
				Object arg = args.get(i);
				if( "-r".equals(Util.getString(arg)) ) rangeMode = 'r';
				else if( "-i".equals(Util.getString(arg)) ) mode = 'i';
				else if( lowerSpecified ) {
					upper = Util.getDouble(arg);
					upperSpecified = true;
				} else {
					lower = Util.getDouble(arg);
					lowerSpecified = true;
				}
			}
			// A single number n means the range [0, n): for example, rand 10 draws from [0, 10).
			if( lowerSpecified && !upperSpecified ) {
				upper = lower;
				lower = 0;
				upperSpecified = true;
			}
			// With no numbers, double mode uses [0, 1) and integer mode uses [0,
			// Integer.MAX_VALUE).
			if( !upperSpecified ) {
				if( mode == 'd' ) upper = 1;
				else upper = Integer.MAX_VALUE;
			}
			double val;
			// Symmetric mode spreads upper on both sides of lower: rand -r 10 2 draws from (8,
			// 12), and rand -r 3 draws from (-3, 3).
			if( rangeMode == 'r' ) {
				val = lower + (rand.nextDouble() - 0.5d) * 2 * upper;
			} else {
				val = lower + rand.nextDouble() * (upper - lower);
			}
			// The int cast truncates toward zero. For example, rand -i 5 yields 0 to 4, and in
			// symmetric mode -0.7 becomes 0.
			if( mode == 'i' ) {
				return new Integer((int)val);
			} else {
				return new Double(val);
			}
		}
	}
	
	/**
	 * The create-perlin function: each call gives a new function of x y [z] (z defaults to 0)
	 * returning the Perlin noise value there.
	 */
	public static class CreatePerlinFunc extends Function {
		String name;
		/**
		 * The name is used both in the factory's "create-" description and as the name of each
		 * returned function. Each returned function owns its own D5_2Perlin instance.
		 */
		public CreatePerlinFunc(String name) { super("create-"+name, true); this.name = name; }
		protected Object _getKeyed(Map context, List args) {
			final D5_2Perlin perlin = new D5_2Perlin();
			return new Function(name,true,2) {
				protected Object _getKeyed(Map context, List args) {
					double x = Util.getDouble(args.get(0));
					double y = Util.getDouble(args.get(1));
					double z = args.size() > 2 ? Util.getDouble(args.get(2)) : 0;
					return new Double( perlin.get(x,y,z) );
				}
			};
		}
	}
	
	public static Map getNoiseFunctions() {
		HashMap context = new HashMap();
		context.put("create-rand", new Function("create-rand", true) {
			protected Object _getKeyed(Map context, List args) {
				Object seedObj = args.size() >= 1 ? args.get(0) : null;
				// A missing or null seed gives an unseeded Random. A seed strictly between 0 and 1
				// is scaled by Integer.MAX_VALUE, so 0.5 becomes 1073741823. Any other seed is
				// truncated to long, so 3.9 becomes 3.
				if( seedObj == null ) {
					return new DTLRand(new Random());
				} else {
					double seed = Util.getDouble(seedObj);
					if( seed > 0 && seed < 1 ) {
						return new DTLRand(new Random( (int)(Integer.MAX_VALUE * seed) ));
					} else {
						return new DTLRand(new Random( (long)seed ));
					}
				}
			}
		});
		// newrand is stored as the same function instance as create-rand.
		context.put("newrand", context.get("create-rand"));
		context.put("create-perlin", new CreatePerlinFunc("perlin"));
		return context;
	}
	
	public static Map getObjectFunctions() {
		HashMap context = new HashMap();
		context.put("obj", CreateObject);
		context.put("create-object", CreateObject);
		context.put("clone", new Function("clone",true,1) {
			protected Object _getKeyed(Map context, List args) {
				Object o = args.get(0);
				// Only objects implementing ReallyCloneable can be cloned; anything else gives an
				// argument error.
				if( o instanceof ReallyCloneable ) {
					return ((ReallyCloneable)o).clone();
				} else {
					return argumentError("Object does not implement ReallyCloneable: "+Util.getDebugString(o));
				}
			}
		});
		return context;
	}
	
	public static Map getFunctionFunctions() {
		HashMap context = new HashMap();
		context.put("ufunc", UFunc);
		context.put("func", Func);
		return context;
	}
	
	public static Map getSystemFunctions() {
		HashMap context = new HashMap();
		context.put("exit", SystemExit);
		return context;
	}
	
	/**
	 * Ends the JVM with the status code Util.getInt of the first argument. The return after it is
	 * not reached when exit succeeds.
	 */
	public static final Function SystemExit = new Function("system-exit",true) {
		protected Object _getKeyed(Map context, List args) {
			System.exit(Util.getInt(_getKeyed(args,0)));
			return null;
		}
	};
	
	public static Map getLogicFunctions() {
		HashMap context = new HashMap();
		context.put("&&", And);
		context.put("and", And);
		context.put("||", Or);
		context.put("or", Or);
		context.put("//", NullOr);
		context.put("not", Not);
		context.put("!", Not);
		return context;
	}
	
	public static Map getTrigFunctions() {
		HashMap context = new HashMap();
		
		context.put("pi", new Double(Math.PI));
		
		context.put("sin", new TrigFunc("sin") {
			double getVal( double x ) { return Math.sin(x); }
		});
		context.put("cos", new TrigFunc("cos") {
			double getVal( double x ) { return Math.cos(x); }
		});
		context.put("tan", new TrigFunc("tan") {
			double getVal( double x ) { return Math.tan(x); }
		});
		// In double arithmetic the reciprocal forms give Infinity where the sine or cosine is
		// zero; for example, csc 0 and cot 0 are both Infinity.
		context.put("csc", new TrigFunc("csc") {
			double getVal( double x ) { return 1d / Math.sin(x); }
		});
		context.put("sec", new TrigFunc("sec") {
			double getVal( double x ) { return 1d / Math.cos(x); }
		});
		context.put("cot", new TrigFunc("cot") {
			double getVal( double x ) { return Math.cos(x) / Math.sin(x); }
		});
		context.put("asin", new TrigFunc("asin") {
			double getVal( double x ) { return Math.asin(x); }
		});
		context.put("acos", new TrigFunc("acos") {
			double getVal( double x ) { return Math.acos(x); }
		});
		context.put("atan", new TrigFunc2("atan") {
			double getVal( double x ) { return Math.atan(x); }
			double getVal( double y, double x ) { return Math.atan2(y,x); }
		});
		
		// Rounds v down to a multiple of s using floor. For example, step 7.5 2 gives
		// 2*floor(3.75) = 6, and step -1 2 gives 2*floor(-0.5) = -2.
		context.put("step", new Function("step", true, 2) {
			protected Object _getKeyed( Map context, List args ) {
				double v = Util.getDouble(args.get(0));
				double s = Util.getDouble(args.get(1));
				return new Double( s * Math.floor( v / s ) );
			}
		});
		
		return context;
	}
	
	public static Map getArithmeticFunctions() {
		HashMap context = new HashMap();
	
		context.put("+", new ArithmeticFunc("+") {
			double getVal( double a, double b ) { return a+b; }
		});
		context.put("-", new ArithmeticFunc("-") {
			double getVal( double a, double b ) { return a-b; }
		});
		context.put("*", new ArithmeticFunc("*") {
			double getVal( double a, double b ) { return a*b; }
		});
		context.put("**", new ArithmeticFunc("**") {
			double getVal( double a, double b ) { return Math.pow(a,b); }
		});
		context.put("/", new ArithmeticFunc("/") {
			double getVal( double a, double b ) { return a/b; }
		});
		context.put("%", new ArithmeticFunc("%") {
			double getVal( double a, double b ) { return a % b; }
		});
		context.put("|", new ArithmeticFunc("|") {
			double getVal( double a, double b ) { return ((int)a) | ((int)b); }
		});
		context.put("&", new ArithmeticFunc("&") {
			double getVal( double a, double b ) { return ((int)a) & ((int)b); }
		});
		context.put("^", new ArithmeticFunc("^") {
			double getVal( double a, double b ) { return ((int)a) ^ ((int)b); }
		});
		
		return context;
	}
	
	public static Map getComparisonFunctions() {
		HashMap context = new HashMap();
		
		context.put("<", new ArithmeticComparisonFunc("<") {
			boolean getVal( double a, double b ) { return a < b ? true : false; }
		});
		context.put("<=", new ArithmeticComparisonFunc("<=") {
			boolean getVal( double a, double b ) { return a <= b ? true : false; }
		});
		context.put("==", new ArithmeticComparisonFunc("==") {
			boolean getVal( double a, double b ) { return a == b ? true : false; }
		});
		context.put("!=", new ArithmeticComparisonFunc("!=") {
			boolean getVal( double a, double b ) { return a != b ? true : false; }
		});
		context.put(">=", new ArithmeticComparisonFunc(">=") {
			boolean getVal( double a, double b ) { return a >= b ? true : false; }
		});
		context.put(">", new ArithmeticComparisonFunc(">") {
			boolean getVal( double a, double b ) { return a > b ? true : false; }
		});
		
		// Two nulls are equal and a single null is unequal. Otherwise the two values are compared
		// by their toString text.
		context.put("eq", new Function("eq",true,2) {
			protected Object _getKeyed( final Map context, List args ) {
				return
					(( args.get(0) == null && args.get(1) == null ) ||
					 ( args.get(0) != null && args.get(1) != null && args.get(0).toString().equals(args.get(1).toString()) )
					) ? Boolean.TRUE : Boolean.FALSE;
			}
		});
		// True when exactly one argument is null, which the XOR checks, or when both are non-null
		// and their toString texts differ.
		context.put("ne", new Function("ne",true,2) {
			protected Object _getKeyed( final Map context, List args ) {
				return
					(( args.get(0) == null ^ args.get(1) == null ) ||
					 ( args.get(0) != null && args.get(1) != null && !args.get(0).toString().equals(args.get(1).toString()) )
					) ? Boolean.TRUE : Boolean.FALSE;
			}
		});
		
		return context;
	}
	
	/**
	 * Merges every group except getSystemFunctions, so exit is not included here.
	 */
	public static Map getSafeFunctions() {
		Map context = new HashMap();
		context.putAll(getValueFunctions());
		context.putAll(getObjectFunctions());
		context.putAll(getReflectiveFunctions());
		context.putAll(getFunctionFunctions());
		context.putAll(getControlFunctions());
		context.putAll(getLogicFunctions());
		context.putAll(getTrigFunctions());
		context.putAll(getArithmeticFunctions());
		context.putAll(getComparisonFunctions());
		context.putAll(getNoiseFunctions());
		context.putAll(getConsoleFunctions());

		// These definitions rely on ufunc, eval, while, + and - already being in the context, so
		// they must follow the putAll calls. Because for is a ufunc, its init and next blocks run
		// in the caller's variables.
		eval( context,  "for = ufunc {init cond next do} {eval $init ; while $cond { eval $do ; eval $next } }", "built-in 'for'" );
		// incr and decr use the context value to read and write a variable chosen by its name at
		// run time, adding or subtracting 1.
		eval( context, "incr = ufunc {varname} {$dtl:context $varname = $dtl:context $varname + 1}", "built-in 'incr'" );
		eval( context, "decr = ufunc {varname} {$dtl:context $varname = $dtl:context $varname - 1}", "built-in 'decr'" );
		
		return context;
	}
}
