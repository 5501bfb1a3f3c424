/*
 * Encodes bytes as a base64 data URI with the given MIME type.
 */
package cytafen.io;

import java.util.Base64;

public class IOUtil {
	public static String bytesToDataUri( byte[] data, String mimeType ) {
		return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data);
	}
}
