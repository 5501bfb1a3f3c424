/*
 * Runs scripts through StandardFunctions.eval on the safe function set and checks the variables
 * they leave in the shared context map. Other tests check the file:line:column in errors, how the
 * parser treats brackets, quotes and line breaks, and Globject getters, setters and methods. The
 * last test covers the scoping and key rules of NestedMap and StringKeyedMap.
 */
package zenririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import cytafen.noise.D5_2Perlin;
import zenririo.callable.Globject;
import zenririo.callable.Method;
import zenririo.value.VError;

public class StandardFunctionsTest
{
	Map context;
	
	@Before
	public void setUp() {
		// Each test gets a new context, so variables do not carry over between tests.
		context = StandardFunctions.getSafeFunctions();
	}
	
	Object eval( String code ) {
		// "test" is the source name that error positions start with, as in test:2:3.
		return StandardFunctions.eval( context, code, "test" );
	}
	
	Object run( String code ) {
		Object r = eval( code );
		if( r instanceof VError ) fail( r.toString() );
		return r;
	}
	
	Object var( String name ) {
		return context.get( name );
	}
	
	void assertErrorAt( String where, Object r ) {
		assertTrue( "not an error: "+r, r instanceof VError );
		assertTrue( r.toString(), r.toString().contains(where) );
	}
	
	/** A script through eval on the safe functions. */
	@Test
	public void runsAScript() {
		run(
			"a = 2 + 3 * 4\n" +
			"b = (10 - 4) / 2; either = ($a > 100) || ($b == 3); both = ($a > 100) && (nosuch 1)\n" +
			"x = 2\n" +
			"if {$x > 3} {size = big} elsif {$x > 1} {size = mid} else {size = small}\n" +
			"k = 0; while {$k < 5} {k = $k + 1}; decr k\n" +
			"sum = 0; for {i = 0} {$i < 4} {incr i} {sum = $sum + $i}\n" +
			"l = list 1 2 3; total = 0; foreach v $l {total = $total + $v}\n" +
			"doubled = collect v $l {v = $v * 2}\n" +
			"func sq {n} {return ($n * $n); nosuch}; squared = sq 5\n" +
			"ufunc setg {val} {g = $val}; setg 7\n" +
			"m = map {q = \"t\\\"wo\"}; o = obj {w = 3}; c = clone $o; $c w = 4; ow = $o w; cw = $c w\n" +
			"s = str \"n=\" (count $l); j = json (list $m 1)\n" +
			"r1 = create-rand 42; r2 = create-rand 42; n1 = $r1 10; n2 = $r2 10\n" +
			"p = call $create-perlin; noise = $p 0.3 0.7\n" +
			"said = puts \"sum is\" $sum"
		);
		assertEquals( 14.0, var("a") );
		assertEquals( 3.0, var("b") );
		assertEquals( Boolean.TRUE, var("either") );
		// The result is false with no error, so the right side holding nosuch was never called.
		assertEquals( Boolean.FALSE, var("both") );
		assertEquals( "mid", var("size").toString() );
		assertEquals( 4.0, var("k") );
		assertEquals( 6.0, var("sum") );
		assertEquals( 6.0, var("total") );
		assertEquals( Arrays.asList(new Double[] { 2.0, 4.0, 6.0 }), var("doubled") );
		assertEquals( 25.0, var("squared") );
		// The parameter n of sq is not left in the context, and the nosuch after return never ran.
		assertNull( var("n") );
		// ufunc's write to g lands in the calling context, unlike func's writes, which
		// scopesWriteLocallyAndKeysAreStrings shows stay local.
		assertEquals( 7.0, var("g") );
		assertEquals( 3.0, var("ow") );
		assertEquals( 4.0, var("cw") );
		assertEquals( "n=3", var("s") );
		assertEquals( "[{\"q\":\"t\\\"wo\"},1.0]", var("j") );
		// create-rand 42 matches java.util.Random seeded with 42, and calling the result with 10
		// scales nextDouble by 10.
		assertEquals( new Double(new Random(42).nextDouble() * 10), var("n1") );
		assertEquals( var("n1"), var("n2") );
		assertEquals( new Double(new D5_2Perlin().get(0.3, 0.7, 0)), var("noise") );
		assertEquals( "sum is 6.0", var("said") );
	}
	
	@Test
	public void errorsSayWhere() {
		assertErrorAt( "test:2:3", eval("x = 1\n  nosuch 1 2") );
		assertTrue( eval("nosuch 1").toString().contains("nosuch") );
		// Inside a function body the position is still that in the whole text.
		assertErrorAt( "test:2:10", eval("func f {} {\n  x = 1; nope 2\n}; f 0") );
		// An unclosed bracket or quote is reported at its opening, at column 6 after "puts ".
		assertErrorAt( "test:1:6", eval("puts (1 + 2\nputs 3") );
		assertErrorAt( "test:2:6", eval("puts ok\nputs \"abc") );
		// Column 9 is the ) that has no partner inside the braces.
		assertErrorAt( "test:1:9", eval("puts {a )}") );
		assertErrorAt( "test:1:17", eval("m = map {a = 1; nosuch 2}") );
		// A text that does not parse runs none of its expressions.
		context.remove( "x" );
		eval( "x = 1; puts {" );
		assertNull( var("x") );
	}
	
	@Test
	public void parserKeepsNestedBracketsAndQuotes() {
		// Braces keep their text as it is, quotes and semicolons included, while parentheses are
		// evaluated. Inside quotes a backslash escapes a quote or a backslash, and the leading
		// line break and the ;; make empty expressions.
		assertEquals( "a {b} \"}\" ;c" + "x)y" + "q\"r\\",
			run("\n;; s = str {a {b} \"}\" ;c} (value \"x)y\") \"q\\\"r\\\\\"") );
		// A bracketed fragment spans lines as one expression; a line break ends an expression.
		run( "t = str {1\n2}\nu = 3" );
		assertEquals( "1\n2", var("t") );
		assertEquals( 3.0, var("u") );
	}
	
	@Test
	public void globjectDispatchesGettersSettersAndMethods() {
		Globject box = new Globject("box");
		// Assigning $box w = 3 calls this setter, which stores the value as width, so no w
		// property exists and reading it gives null.
		box.setProp( "set:w", new Method("box#set:w", 1) {
			protected Object _getKeyed( Map ctx, Object self, List args ) {
				((Globject)self).setProp( "width", args.get(0) );
				return null;
			}
		});
		box.setProp( "get:area", new Method("box#get:area", 0) {
			protected Object _getKeyed( Map ctx, Object self, List args ) {
				// getThis gives the object the getter was reached through, so on the clone b2 the
				// area is 3 times its own h of 1.
				Globject b = (Globject)getThis(ctx);
				return new Double( Util.getDouble(b.getProp(ctx, "width")) * Util.getDouble(b.getProp(ctx, "h")) );
			}
		});
		box.setProp( "grow", new Method("box#grow", 1) {
			protected Object _getKeyed( Map ctx, Object self, List args ) {
				return new Double( Util.getDouble(((Globject)self).getProp(ctx, "h")) + Util.getDouble(args.get(0)) );
			}
		});
		box.setProp( "me", new Method("box#me", 0) {
			protected Object _getKeyed( Map ctx, Object self, List args ) {
				return self;
			}
		});
		context.put( "box", box );
		run( "$box w = 3; $box h = 5; w = $box w; area = $box area; grown = $box grow 1; me = $box me\n" +
			"b2 = clone $box; $b2 h = 1; area2 = $b2 area; me2 = $b2 me" );
		assertNull( var("w") );
		assertEquals( 15.0, var("area") );
		assertEquals( 15.0, box.getProp(context, "area") );
		assertEquals( 6.0, var("grown") );
		assertEquals( box, var("me") );
		assertEquals( 3.0, var("area2") );
		assertEquals( var("b2"), var("me2") );
		assertTrue( eval("$box grow") instanceof VError );
	}
	
	@Test
	public void scopesWriteLocallyAndKeysAreStrings() {
		Map parent = new HashMap();
		parent.put( "a", "parent" );
		// Writes and removes act on n's own layer, while reads fall back to parent.
		NestedMap n = new NestedMap( parent );
		n.put( "a", "local" );
		assertEquals( "local", n.get("a") );
		assertEquals( "parent", parent.get("a") );
		n.remove( "a" );
		assertEquals( "parent", n.get("a") );
		
		run( "outer = 1; m = map {inner = $outer + 1}; func f {} {local = 5; outer = 9}; f 0" );
		assertEquals( 1.0, var("outer") );
		assertFalse( context.containsKey("inner") );
		assertFalse( context.containsKey("local") );
		Map m = (Map)var("m");
		// The map's key is the code fragment for inner, not a string.
		assertEquals( 2.0, m.get(new CodeFragment("inner", null)) );
		assertEquals( 1, m.size() );
		
		Map backing = new HashMap();
		// StringKeyedMap turns the fragment key into its text, k.
		new StringKeyedMap( backing ).put( new CodeFragment("k", null), "v" );
		assertEquals( "v", backing.get("k") );
	}
}
