/*
 * Holds ZImages under an 18 MB fatness cap, reading each id from baseDir/id.png on a miss and
 * writing changed images back to that path when they are flushed or unloaded.
 */
package cytafen.rc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import cytafen.image.ZImage;

/**
 * A cache for ZImages.  Loads them from and saves them to PNGs.
 *
 */
public class ZImageCache extends FatResourceCache {
	public String baseDir;
	
	public ZImageCache( String baseDir ) {
		this.baseDir = baseDir;
		setMaxFatnessMB( 18 );
	}
	
	public Object read(String id) {
		if( baseDir == null ) return null;
		// Frees room before the new image is loaded; get already ran cleanup before calling read,
		// so a get miss runs it twice.
		cleanup();
		
		File file = new File(baseDir + "/" + id + ".png");
		if( file.canRead() ) {
			try {
				FileInputStream rafis =
					new FileInputStream(file);
				try {
					return ZImage.readFrom(rafis);
				} finally {
					rafis.close();
				}
			} catch( IOException e ) {
				// An unreadable file is reported and treated as missing, so get falls through to
				// create.
				System.err.println(
					"Couln't read ZImage from '" +
					file.getName() + "'");
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	public void write(String id, Object value) {
		if( baseDir == null ) {
			throw new RuntimeException("No base directory specified");
		}

		File file = new File(baseDir + "/" + id + ".png");
		try {
			// Creates missing folders, so an id such as a/b is written to baseDir/a/b.png.
			file.getParentFile().mkdirs();
			FileOutputStream s =
				new FileOutputStream(file);
			try {
				((ZImage)value).writeTo(s);
			} finally {
				s.close();
			}
		} catch( IOException e ) {
			System.err.println(
				"Couln't write ZImage to '" +
				file.getName() + "'");
			e.printStackTrace();
			// Thrown on so the changes stay marked and loaded rather than being discarded.
			throw new RuntimeException(e);
		}
	}
}
