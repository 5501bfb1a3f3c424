package cytafen.io.moc;

import java.util.Map;

/**
 * Receives output objects together with a map describing them (role, title, name, format...).
 */
public interface MetadatadObjectSink {
	/**
	 * Keys read or set by the sinks here include "name" and "format".
	 */
	public void push( Object obj, Map metadata );
}
