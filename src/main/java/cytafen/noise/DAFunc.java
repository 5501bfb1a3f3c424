package cytafen.noise;

import java.util.Map;

/**
 * A function over images: each channel is an array of dim values, one per pixel.
 */
public interface DAFunc {
	// Reads channels from the input map and puts the resulting channels into the output map.
	public void getValues(Map output, Map input, int dim);
}
