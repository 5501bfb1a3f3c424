/*
 * Compiles a statement's CodeFragment tokens into a tree of evaluable nodes on first evaluation
 * and caches the tree. compile scans for the first assignment or infix operator after the first
 * fragment, splits the tokens there and recurses on both sides. When no operator is found, the
 * first fragment is the target and the rest become its key list. An operator becomes a key path on
 * the context, starting at the operator name and followed by both operands. An assignment becomes
 * a PutKeyed or a GetKeyedDefault, and evaluate turns exceptions and bad compile results into
 * VErrors at this statement.
 */
package zenririo.callable;

import zenririo.CodeFragment;
import zenririo.Parser;
import zenririo.Util;
import zenririo.value.VError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a sequence of code fragments (here called a "statement").
 * Compilation of the statement happens lazily (the first time the statement is evaluated).
 */
public class Expression extends BaseEvaluable
{
    /**
     * The statement's tokens; each element is a CodeFragment.
     */
    List fragments;
    /**
     * Result of compile: null until the first successful compile, then an Evaluable or a VError
     * that is reused on every later evaluation.
     */
    Object compiled;
    public Expression(String sl, List fragments) {
        super(sl);
        this.fragments = fragments;
    }
    public Expression(List fragments) {
        // The location comes from the first fragment; an empty list gets a null location.
        this((fragments.size() > 0 ? ((CodeFragment) fragments.get(0)).location.toString() : null), fragments);
    }

    protected boolean isNumberLiteral(String code) {
        // Optional sign, digits, optional fraction and optional unsigned e exponent: "-3", "2.5"
        // and "1e10" match, while ".5" and "1e-3" do not.
        return code.matches("^[\\+\\-]?\\d+(\\.\\d+)?(e\\d+)?$");
    }

    /**
     * An untyped fragment that is neither a number literal nor $-prefixed; untyped empty code also
     * counts.
     */
    protected boolean isBareword(Object o) {
        if(!(o instanceof CodeFragment)) {
            return false;
        }
        CodeFragment f = (CodeFragment) o;
        if(!"".equals(f.type)) {
            return false;
        }

        char fc = (f.code.length() > 0 ? f.code.charAt(0) : 0);

        if(isNumberLiteral(f.code)) {
            return false;
        }
        if(fc == '$') {
            return false;
        }

        return true;
    }
    /**
     * Name to assign to: "$x" gives x and a bareword gives itself, while typed fragments, empty
     * code and numbers give null, meaning the target is not a variable.
     */
    protected String getVarName(Object o) {
        if(!(o instanceof CodeFragment)) {
            return null;
        }
        CodeFragment f = (CodeFragment) o;
        if(f == null || !"".equals(f.type)) {
            return null;
        }
        if(f.code.length() == 0) {
            return null;
        }
        if(isNumberLiteral(f.code)) {
            return null;
        }
        if(f.code.charAt(0) == '$') {
            return f.code.substring(1);
        }
        return f.code;
    }

    /**
     * A bareword in target position is looked up in the context by name through GetKeyedOrError;
     * any other fragment compiles like an argument.
     */
    protected Evaluable compileName(CodeFragment f) {
        if(isBareword(f)) {
            // should record that it was a bareword
            final String loc = "";
            return new GetKeyedOrError(loc, GetContext.INSTANCE,
                    MakeList.single(loc, new Value(f)) );
        } else {
            return compileArg(f);
        }
    }

    /**
     * A "()" fragment is parsed as a nested expression list, and "$name" reads name from the
     * context. A number literal becomes a Double, and anything else, barewords included, stays a
     * literal CodeFragment value.
     */
    protected Evaluable compileArg(CodeFragment cf) {
        if("()".equals(cf.type))
        {
            try {
                return (new Parser(cf)).readExpressionList();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else if("".equals(cf.type) && cf.toString().startsWith("$"))
        {
            return new GetKeyed(cf.location.toString(), GetContext.INSTANCE,
                    MakeList.single(cf.location.toString(), new Value(cf.code.substring(1))) );
        }
        else if(isNumberLiteral(cf.code) ) {
            // Every numeric literal becomes a Double, so 3 evaluates as 3.0.
            return new Value(new Double(Util.getDouble(cf.code)));
        }
        // TODO: parse dictionary and list literals
        else {
            return new Value(cf);
        }
    }

    /**
     * Prepends the variable name as the first key part, so "$x a = v" stores into context[x][a].
     */
    protected Evaluable compileExpressions(String varname, List fragments) {
        List expressions = Util.singleItemList(new Value(varname));
        for(int i=0; i<fragments.size(); i++)
        {
            expressions.add(compileArg((CodeFragment) fragments.get(i)));
        }
        return new MakeList(expressions);
    }
    protected Evaluable compileExpressions(List fragments)
    {
        List expressions = new ArrayList();
        for(int i=0; i<fragments.size(); i++)
        {
            expressions.add(compileArg((CodeFragment) fragments.get(i)));
        }
        return new MakeList(expressions);
    }

    /**
     * Operators whose compiled left and right operands are each wrapped in a Lazinator before
     * being keyed.
     */
    protected static final Set lazyOps = new HashSet();
    static
    {
        lazyOps.add("//");
        lazyOps.add("&&");
        lazyOps.add("||");
        lazyOps.add("and");
        lazyOps.add("or");
    }

    /**
     * Untyped words treated as infix operators when they appear after the first fragment.
     */
    protected static final Set infixOps = new HashSet();
    static
    {
        infixOps.add("//");
        infixOps.add("and");
        infixOps.add("&&");
        infixOps.add("&");
        infixOps.add("or");
        infixOps.add("||");
        infixOps.add("|");
        infixOps.add("^");
        infixOps.add("+");  // sum
        infixOps.add("-"); // difference
        infixOps.add("*");  // product
        infixOps.add("**");  // exponentiate
        infixOps.add("/"); // division
        infixOps.add("%");
        infixOps.add("<"); // less than
        infixOps.add("<=");
        infixOps.add("=="); // equal to
        infixOps.add("!=");
        infixOps.add(">=");
        infixOps.add(">"); // greater than
        infixOps.add("_");
        infixOps.add("."); // field access
        infixOps.add("eq");
        infixOps.add("ne");
    }

    /**
     * Only fragments from index 1 on are scanned, and the first match wins, with everything after
     * it compiled as the right side. So "a - b - c" becomes a - (b - c), and "a * b + c" becomes a
     * * (b + c). op is 0 for "=", 1 for "//=" and 2 for an infix operator.
     */
    protected Object compile(List fragments)
    {
        if(fragments.size() == 0) {
            return myError("dtl:compile-error", "Expression has no fragments!");
        }
        CodeFragment firstFrag = (CodeFragment) fragments.get(0);
        int opIdx = -1;
        int op = 0;
        String opstr = null;
        for(int i=1; i<fragments.size(); i++)
        {
            CodeFragment f = (CodeFragment) fragments.get(i);
            // A fragment with a non-empty type is never an operator.
            if(!"".equals(f.type))
            {
                // not bareword
            }
            else if("=".equals(f.code))
            {
                opIdx = i;
                op = 0;
                break;
            }
            else if("//=".equals(f.code)) // assign only if no value yet
            {
                opIdx = i;
                op = 1;
                break;
            }
            else if(infixOps.contains(f.code)) // infix operator
            {
                opIdx = i;
                op = 2;
                opstr = f.code;
                break;
            }
        }

        // No operator: a single fragment is a plain value. Otherwise the first fragment is looked
        // up and keyed by the rest, so "f x 2" finds f in the context and keys it with [x, 2.0].
        if(opIdx == -1) {
            if(fragments.size() == 1) {
                return compileArg(firstFrag);
            } else {
                return new GetKeyed(location,
                        compileName(firstFrag),
                        compileExpressions(fragments.subList(1, fragments.size())));
            }
        }

        if(op == 2) {
            // An error from either side is returned before anything is built.
            Object lExp = compile(fragments.subList(0, opIdx));
            if(mustBreak(lExp)) {
                return lExp;
            }
            Object rExp = compile(fragments.subList(opIdx+1, fragments.size()));
            if(mustBreak(rExp)) {
                return rExp;
            }

            if(lazyOps.contains(opstr)) {
                rExp = new Lazinator((Evaluable) rExp);
                lExp = new Lazinator((Evaluable) lExp);
            }

            // Key [operator name, left, right] on the context: the first part finds the operator's
            // context entry, and the operands follow as the remaining key.
            List key = new ArrayList();
            key.add(new Value(opstr));
            key.add(lExp);
            key.add(rExp);

            return new GetKeyed(location,
                    GetContext.INSTANCE,
                    (new MakeList(key)));
        }

        // Assignment: the right side compiles as its own expression. A variable name makes the
        // path start at the context; otherwise the first fragment is a value and the fragments
        // before the operator key into it.
        Object rvSourceo = compile(fragments.subList(opIdx+1, fragments.size()));
        if(mustBreak(rvSourceo)) {
            return rvSourceo;
        } else {
            Evaluable rvSource = (Evaluable) rvSourceo;
            String varName = getVarName(firstFrag);
            Evaluable rObjSource, rKeySource;
            if(varName == null) {
                rObjSource = compileArg(firstFrag);
                rKeySource = compileExpressions(fragments.subList(1, opIdx));
            } else {
                rObjSource = GetContext.INSTANCE;
                rKeySource = compileExpressions(varName, fragments.subList(1, opIdx));
            }
            // "//=" stores only when the path currently reads null; otherwise the existing value
            // is returned.
            if(op == 1) {
                return new GetKeyedDefault(location, rObjSource, rKeySource, rvSource);
            } else {
                return new PutKeyed(location, rObjSource, rKeySource, rvSource);
            }
        }
    }

    protected Object compile() {
        return compile(fragments);
    }

    public String myLocStr() {
        return location.toString();
    }

    /**
     * A compile that throws leaves compiled null, so the next evaluation tries again; exceptions
     * while running are turned into VErrors as well.
     */
    public Object evaluate(Map context)
    {
        try {
            if(compiled == null) {
                compiled = compile();
            }
        } catch (Exception e) {
            return myError("dtl:internal-compile-error", "Internal error while compiling statement", e);
        }
        // The cached compile error is wrapped in a new VError on every evaluation.
        if(compiled instanceof VError) {
            return myError("dtl:compile-error", "Statement#compile returned error", compiled);
        }
        try {
            if(compiled instanceof Evaluable) {
                // myError relocates an error result to this statement, while ordinary values and
                // return signals pass through unchanged.
                return myError(((Evaluable) compiled).evaluate(context));
            } else if (mustBreak(compiled)) {
                return myError(compiled);
            } else {
                return myError("dtl:compile-error", "Statment#compile returned non-callable " + Util.getDebugString(compiled));
            }
        } catch(Exception e) {
            return myError("dtl:call-error", "Internal error while calling statement", e);
        }
    }
}
