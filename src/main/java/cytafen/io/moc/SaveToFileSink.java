/*
 * push turns the object into bytes, picks the target file, creates any missing parent directories
 * and then overwrites the file, wrapping write failures in a RuntimeException.
 */
package cytafen.io.moc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes each byte[] (or the text of a CharSequence) to a file: either always the same file, or
 * prefix + metadata "name" + suffix.
 */
public class SaveToFileSink implements MetadatadObjectSink {
	protected String fileName, prefix, suffix;
	
	public SaveToFileSink( String fileName ) {
		this.fileName = fileName;
	}
	public SaveToFileSink( String prefix, String suffix ) {
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	public void push( Object obj, Map metadata ) {
		byte[] data;
		if( obj instanceof byte[] ) {
			data = (byte[])obj;
		} else if( obj instanceof CharSequence ) {
			data = obj.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			throw new RuntimeException("Don't know how to write "+obj+" to a file");
		}
		// With the prefix constructor fileName is null, so prefix "out/", name "a" and suffix
		// ".png" give out/a.png; a missing "name" entry puts "null" in the path.
		File file = new File( fileName != null ? fileName : prefix + metadata.get("name") + suffix );
		File dir = file.getParentFile();
		if( dir != null ) dir.mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				// Closing in finally releases the file even when the write fails.
				fos.close();
			}
		} catch( IOException e ) {
			throw new RuntimeException("Couldn't write to '"+file+"'", e);
		}
	}
}
