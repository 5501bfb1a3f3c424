/*
 * Calls density functions through BaseDAFunc.callFunc, which builds one output channel of the
 * asked length from named input channels. It also checks that getValues throws
 * InvalidInputException for a bad y channel.
 */
package cytafen.noise;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NoiseTest {
	@Test
	public void fillOutputChannel() {
		Map in = new HashMap();
		in.put("x", new double[] { 0, 0.5, 3 });
		in.put("y", new double[] { 0, 0.25, 2 });
		double[] s = BaseDAFunc.callFunc(new DASphere(new double[] { 0, 0, 0 }, 2, 3), "v", in, 3);
		assertEquals(3.0, s[0], 1e-9); // missing z is 0
		// At (3,2,0) the distance sqrt(13) is divided by 2, taken from 1 and multiplied by 3.
		assertEquals((1 - Math.sqrt(13)/2)*3, s[2], 1e-9);

		D5_2Perlin p = new D5_2Perlin();
		double[] v = BaseDAFunc.callFunc(p, "v", in, 3);
		assertEquals(0.0, v[0], 1e-9); // zero on lattice points
		assertEquals(0.0, v[2], 1e-9);
		assertEquals(p.get(0.5, 0.25, 0), v[1], 0);
		assertTrue(v[1] != 0);

		in.put("z", new Double(0.5)); // a number stands for a whole channel
		DARoundedCuboid cub = new DARoundedCuboid(0, 0, 0, 4, 4, 4, 1, 1, 1, 1, 1, 1);
		double[] r = BaseDAFunc.callFunc(cub, "v", in, 3);
		// The point (0,0,0.5) is 1.5 from the point (1,1,1), which lies one rounding radius in
		// from the corner.
		assertEquals(1 - Math.sqrt(2.25), r[0], 1e-9); // corner sphere
		assertEquals(1 - Math.sqrt(1.0625), r[1], 1e-9);
		assertEquals(0.5, r[2], 1e-9); // right edge cylinder

		// Arithmetic combines the input channels' data, numbers included
		DAArithmetic sum = new DAArithmetic("v") {
			protected void applyLater(double[] oldv, double[] newv, int dim) {
				for( int i=0; i<dim; ++i ) oldv[i] += newv[i];
			}
		};
		// Each output sums x, y and z: 0.5+0.25+0.5 is 1.25, and 3+2+0.5 is 5.5.
		double[] t = BaseDAFunc.callFunc(sum, "v", in, 3);
		assertEquals(1.25, t[1], 1e-9);
		assertEquals(5.5, t[2], 1e-9);
	}

	@Test
	public void badChannelsThrow() {
		// The bad values are null, a string, and a one-element array, which is shorter than the
		// two values asked for.
		Object[] bad = { null, "text", new double[1] };
		DAFunc[] funcs = { new D5_2Perlin(), new DASphere(new double[3], 1, 1),
			new DARoundedCuboid(0, 0, 0, 1, 1, 1, .5, .5, .5, .5, .5, .5) };
		for( int f=0; f<funcs.length; ++f ) for( int b=0; b<bad.length; ++b ) {
			Map in = new HashMap();
			in.put("x", new double[2]);
			in.put("y", bad[b]);
			in.put("z", new double[2]);
			try {
				funcs[f].getValues(new HashMap(), in, 2);
				fail("no exception for y="+bad[b]+" in "+funcs[f]);
			} catch( InvalidInputException e ) {
			}
		}
	}
}
