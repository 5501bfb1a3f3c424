package zenririo;

import java.io.IOException;

import zenririo.value.VError;

/**
 * A piece of script text as the Parser read it. type is "{}" or "()" for bracketed code (code is
 * the text inside), "\"" for quoted text and "" for a bare word.
 */
public class CodeFragment implements CharSequence
{
	public String code;
	public String type;
	public SourceLoc location;
	/**
	 * Null means not yet parsed.
	 */
	protected Object callable;
	
	public CodeFragment( String code, SourceLoc location ) {
		// Without a type, the fragment counts as "{}".
		this( code, "{}", location );
	}
	
	public CodeFragment( String code, String type, SourceLoc location ) {
		this.code = code;
		this.type = type;
		this.location = location;
	}
	
	/** Parsed on first use and kept: the ExpressionList, or a VError if the code does not parse. */
	public Object getCallable() {
		if( callable == null ) {
			try {
				callable = new Parser(this).readExpressionList();
			} catch( IOException e ) {
				// The error is kept rather than thrown, so later calls return the same VError
				// without parsing again.
				callable = new VError( SourceLoc.from(this).toString(), "dtl:parse-error", e.getMessage() );
			}
		}
		return callable;
	}
	
	/**
	 * The CharSequence methods all read code.
	 */
	public int length() {
		return code.length();
	}
	
	public char charAt( int i ) {
		return code.charAt(i);
	}
	
	public CharSequence subSequence( int start, int end ) {
		return code.subSequence( start, end );
	}
	
	public String toString() {
		return code;
	}
}
