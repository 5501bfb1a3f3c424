package cytafen.io.moc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cytafen.gen.AnimationConfig;
import cytafen.image.ImageContext;
import cytafen.image.SimpleImageContext;
import cytafen.image.ZImage;
import cytafen.io.image.ZImageIO;

/**
 * Turns an ImageContext or a ZImage into PNG bytes and pushes them on with metadata "format" set
 * to "image/png". The config's metadata entries, if any, go into the PNG as text.
 */
public class ZImageToPngFilter implements MetadatadObjectSink {
	protected MetadatadObjectSink next;
	public AnimationConfig config;
	
	public ZImageToPngFilter( MetadatadObjectSink next, AnimationConfig config ) {
		this.next = next;
		this.config = config;
	}
	
	public void push( Object obj, Map metadata ) {
		ImageContext ic;
		if( obj instanceof ImageContext ) {
			ic = (ImageContext)obj;
		} else if( obj instanceof ZImage ) {
			// A bare ZImage gets grab 0,0 and z scale 1.
			ic = new SimpleImageContext(obj, 0, 0, 1);
		} else {
			throw new RuntimeException("Don't know how to make a PNG from "+obj);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// Each config metadata entry becomes a tEXt chunk. A null config or null metadata
			// writes none.
			ZImageIO.writeImageContextAsPng(ic, (config == null ? null : config.metadata), os);
		} catch( IOException e ) {
			// Unchecked, since push declares no IOException.
			throw new RuntimeException(e);
		}
		// A copy, so the caller's map is left as it was.
		Map md = new HashMap(metadata);
		md.put("format", "image/png");
		// next gets a byte[], which SaveToFileSink can write.
		next.push(os.toByteArray(), md);
	}
}
