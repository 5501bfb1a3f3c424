package zenririo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zenririo.callable.Expression;
import zenririo.callable.ExpressionList;

/**
 * Reads script text: expressions separated by ';' or line breaks, each a list of fragments
 * separated by white space. A fragment is {...} or (...) (brackets nested and balanced, quoted
 * text inside skipped whole), "..." (backslash escapes the next character, \n and \t give a line
 * break and a tab), or a bare word.
 */
public class Parser
{
	protected String text;
	protected int pos = 0;
	protected String name;
	protected int line, column;
	
	public Parser( String text, SourceLoc start ) {
		this.text = text;
		if( start == null ) start = new SourceLoc( null );
		this.name = start.name;
		this.line = start.line;
		this.column = start.column;
	}
	
	public Parser( CodeFragment cf ) {
		this( cf.code, cf.location );
	}
	
	protected SourceLoc here() {
		return new SourceLoc( name, line, column );
	}
	
	protected char next() {
		// Every read goes through here, so line and column keep up with pos.
		char c = text.charAt(pos++);
		if( c == '\n' ) {
			++line;
			// here() reports the next character's position, so the one after a line break is
			// column 1.
			column = 1;
		} else {
			++column;
		}
		return c;
	}
	
	protected static boolean endsBareword( char c ) {
		// For example, "abc{x}" gives "abc" and then a "{}" fragment.
		return Character.isWhitespace(c) || c == ';' || c == '{' || c == '}' || c == '(' || c == ')' || c == '"';
	}
	
	public ExpressionList readExpressionList() throws IOException {
		String startLoc = here().toString();
		List expressions = new ArrayList();
		List fragments = new ArrayList();
		while( pos < text.length() ) {
			char c = text.charAt(pos);
			// Empty expressions, from ";;" or blank lines, are never added.
			if( c == ';' || c == '\n' ) {
				next();
				if( fragments.size() > 0 ) {
					expressions.add( new Expression(fragments) );
					fragments = new ArrayList();
				}
			} else if( Character.isWhitespace(c) ) {
				next();
			} else {
				// readFragment always reads at least one character, so the loop moves on.
				fragments.add( readFragment() );
			}
		}
		if( fragments.size() > 0 ) expressions.add( new Expression(fragments) );
		return new ExpressionList( startLoc, expressions );
	}
	
	protected CodeFragment readFragment() throws IOException {
		SourceLoc loc = here();
		char c = next();
		if( c == '{' || c == '(' ) {
			// The fragment's location is that of its first inner character, so code parsed from
			// it later reports positions in the whole text.
			SourceLoc inner = here();
			int start = pos;
			skipGroup( c == '{' ? '}' : ')', loc );
			// pos-1 leaves out the closer: "{a b}" gives code "a b".
			return new CodeFragment( text.substring(start, pos-1), c == '{' ? "{}" : "()", inner );
		} else if( c == '"' ) {
			SourceLoc inner = here();
			return new CodeFragment( readQuoted(loc), "\"", inner );
		} else if( c == '}' || c == ')' ) {
			throw new IOException( "Unexpected '"+c+"' at "+loc );
		} else {
			// Starts one back to include the character next() already took.
			int start = pos-1;
			while( pos < text.length() && !endsBareword(text.charAt(pos)) ) next();
			return new CodeFragment( text.substring(start, pos), "", loc );
		}
	}
	
	/** Reads up to and past closer; the opening bracket is already read. */
	protected void skipGroup( char closer, SourceLoc openedAt ) throws IOException {
		while( pos < text.length() ) {
			SourceLoc loc = here();
			char c = next();
			// The closer is checked first. A different closer, as in "{ ) }", throws.
			if( c == closer ) return;
			// Nested groups and quoted text are skipped whole, so brackets inside quotes do not
			// count. Escapes stay raw in the fragment.
			if( c == '{' ) skipGroup( '}', loc );
			else if( c == '(' ) skipGroup( ')', loc );
			else if( c == '"' ) readQuoted( loc );
			else if( c == '}' || c == ')' ) throw new IOException( "Unexpected '"+c+"' at "+loc );
		}
		throw new IOException( "Unclosed '"+(closer == '}' ? '{' : '(')+"' opened at "+openedAt );
	}
	
	/** Reads up to and past the closing quote; the opening quote is already read. */
	protected String readQuoted( SourceLoc openedAt ) throws IOException {
		StringBuffer sb = new StringBuffer();
		while( pos < text.length() ) {
			char c = next();
			if( c == '"' ) return sb.toString();
			// A backslash as the last character is kept, then the unclosed-quote error follows.
			if( c == '\\' && pos < text.length() ) {
				c = next();
				// Any other escaped character stands for itself, so \" gives a quote and \\ a
				// backslash.
				if( c == 'n' ) c = '\n';
				else if( c == 't' ) c = '\t';
			}
			sb.append(c);
		}
		throw new IOException( "Unclosed '\"' opened at "+openedAt );
	}
}
