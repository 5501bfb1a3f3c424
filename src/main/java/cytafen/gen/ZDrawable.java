/*
 * Implemented by things that draw themselves through a ZDrawer, placed by the given transform.
 */
package cytafen.gen;

import java.util.Map;

import cytafen.math.AffineTransform3D;

public interface ZDrawable {
	public void draw(ZDrawer zd, AffineTransform3D t, Map context);
}
