package cytafen.math;

/**
 * An immutable affine transform, kept as the top three rows of a 4x4 matrix (row-major). Each
 * step (translate, scale, rotate) returns a new transform with the step applied in local
 * coordinates, that is before this transform, turtle style.
 */
public class AffineTransform3D implements Transform3D {
	/**
	 * m[0..3], m[4..7] and m[8..11] are the x, y and z rows. m[3], m[7] and m[11] hold the
	 * translation; the bottom row 0 0 0 1 is implied.
	 */
	protected final float[] m;

	public AffineTransform3D() {
		this(new float[] {
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 1, 0
		});
	}
	protected AffineTransform3D( float[] m ) {
		this.m = m;
	}

	/** a * b */
	protected static float[] multiply( float[] a, float[] b ) {
		float[] r = new float[12];
		for( int row=0; row<3; ++row ) {
			for( int col=0; col<4; ++col ) {
				// b's implied bottom row 0 0 0 1 adds only to column 3, as a's translation term.
				float v = a[row*4+0]*b[col] + a[row*4+1]*b[4+col] + a[row*4+2]*b[8+col];
				if( col == 3 ) v += a[row*4+3];
				r[row*4+col] = v;
			}
		}
		return r;
	}

	public AffineTransform3D translate( float x, float y, float z ) {
		// The step is on the right, so it acts on points first. new
		// AffineTransform3D().scale(2).translate(1,0,0) sends the origin to 2,0,0.
		return new AffineTransform3D(multiply(m, new float[] {
			1, 0, 0, x,
			0, 1, 0, y,
			0, 0, 1, z
		}));
	}

	public AffineTransform3D scale( float x, float y, float z ) {
		return new AffineTransform3D(multiply(m, new float[] {
			x, 0, 0, 0,
			0, y, 0, 0,
			0, 0, z, 0
		}));
	}

	public AffineTransform3D scale( float s ) {
		return scale(s, s, s);
	}

	/**
	 * Turns by radians about the axis (right hand rule); the axis need not be of unit length.
	 */
	public AffineTransform3D rotate( float ax, float ay, float az, float radians ) {
		// A zero axis makes the rotation part NaN; the translation is kept.
		double len = Math.sqrt(ax*ax + ay*ay + az*az);
		// For example, axis 0,0,2 with pi/2 gives z=1, c=0, s=1, so 1,0,0 goes to 0,1,0.
		double x = ax/len, y = ay/len, z = az/len;
		double c = Math.cos(radians), s = Math.sin(radians), t = 1 - c;
		return new AffineTransform3D(multiply(m, new float[] {
			(float)(t*x*x + c),   (float)(t*x*y - s*z), (float)(t*x*z + s*y), 0,
			(float)(t*x*y + s*z), (float)(t*y*y + c),   (float)(t*y*z - s*x), 0,
			(float)(t*x*z - s*y), (float)(t*y*z + s*x), (float)(t*z*z + c),   0
		}));
	}

	/**
	 * Where the origin goes: {x, y, z, 1}.
	 */
	public float[] apply() {
		return new float[] { m[3], m[7], m[11], 1 };
	}

	/**
	 * dest may be src. A w of 0 (a direction) skips the translation.
	 */
	public void applyTo( float[] dest, float[] src ) {
		// Reading src into locals first lets dest be src. Both need at least three entries.
		float x = src[0], y = src[1], z = src[2];
		float w = src.length > 3 ? src[3] : 1;
		dest[0] = m[0]*x + m[1]*y + m[2] *z + m[3] *w;
		dest[1] = m[4]*x + m[5]*y + m[6] *z + m[7] *w;
		dest[2] = m[8]*x + m[9]*y + m[10]*z + m[11]*w;
		// A three-entry dest drops w.
		if( dest.length > 3 ) dest[3] = w;
	}

	public float[] applyTo( float[] v ) {
		float[] r = new float[v.length];
		applyTo(r, v);
		return r;
	}

	/**
	 * The transform that does other first and then this.
	 */
	public AffineTransform3D applyTo( AffineTransform3D other ) {
		// other is on the right, so points go through other first.
		return new AffineTransform3D(multiply(m, other.m));
	}

	/**
	 * w=0, so applyTo rotates and scales it but never translates it. Any v[3] is dropped.
	 */
	public static float[] getAffineVector( float[] v ) {
		return new float[] { v[0], v[1], v[2], 0 };
	}
}
