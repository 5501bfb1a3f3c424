package cytafen.math;

import static org.junit.Assert.*;

import org.junit.Test;

public class TransformTest {
	static void assertVec( float[] expected, float[] actual ) {
		for( int i=0; i<expected.length; ++i ) assertEquals(expected[i], actual[i], 1e-4);
	}

	@Test
	public void affineStepsAreLocal() {
		float q = (float)(Math.PI/2);
		// translate then rotate: the turn happens at the moved origin
		AffineTransform3D tr = new AffineTransform3D().translate(10,0,0).rotate(0,0,1,q);
		// apply() with no argument maps the origin.
		assertVec(new float[] {10,0,0,1}, tr.apply());
		// A 3-element vector is treated as a point: (1,0,0) turned 90° becomes (0,1,0), then moves
		// to (10,1,0).
		assertVec(new float[] {10,1,0}, tr.applyTo(new float[] {1,0,0}));
		// rotate then translate: the move goes along the turned axis
		AffineTransform3D rt = new AffineTransform3D().rotate(0,0,1,q).translate(10,0,0);
		// The move (10,0,0), turned 90°, becomes (0,10,0).
		assertVec(new float[] {0,10,0,1}, rt.apply());
		// a direction is turned and scaled but not moved
		assertVec(new float[] {0,2,0,0}, rt.scale(2).applyTo(new float[] {1,0,0,0}));
		// composition: this after other
		float[] p = {1,2,3,1};
		// Composing must equal applying rt first, then tr.
		assertVec(tr.applyTo(rt.applyTo(p)), tr.applyTo(rt).applyTo(p));
	}

	@Test
	public void perspectiveSpreadsNearPoints() {
		Transform3D inner = new AffineTransform3D().translate(10,0,0);
		PerspectiveTransform3D pt = new PerspectiveTransform3D(inner, new float[] {50,50,100,1});
		float[] d = new float[4];
		// Spread about (50,50) is 100/(100 - z): after the inner move (10,0,0), z = 0 keeps
		// offsets, z = 50 doubles (0,10) to (0,20), and z = -100 halves (10,10) to (5,5).
		pt.applyTo(d, new float[] {40,60,0,1});
		assertVec(new float[] {50,60,0}, d);
		pt.applyTo(d, new float[] {40,60,50,1});
		assertVec(new float[] {50,70,50}, d);
		pt.applyTo(d, new float[] {50,60,-100,1});
		assertVec(new float[] {55,55,-100}, d);
	}
}
