package zenririo;

import zenririo.value.VError;

/**
 * An unchecked exception whose message is the given text, a line break, then the VError's text.
 */
public class ScriptException extends RuntimeException
{
	public ScriptException( String message, VError error ) {
		super( message+"\n"+error );
	}
}
