package zenririo;

/**
 * Where a piece of code starts: a source name, a line and a column (both from 1).
 */
public class SourceLoc
{
	public String name;
	public int line, column;
	
	public SourceLoc( String name, int line, int column ) {
		this.name = name;
		this.line = line;
		this.column = column;
	}
	
	/** A copy of a SourceLoc, or the start of the source named by anything else. */
	public SourceLoc( Object source ) {
		if( source instanceof SourceLoc ) {
			SourceLoc sl = (SourceLoc)source;
			this.name = sl.name;
			this.line = sl.line;
			this.column = sl.column;
		} else {
			// A null source gives the name "(unknown)".
			this.name = (source == null ? "(unknown)" : source.toString());
			this.line = 1;
			this.column = 1;
		}
	}
	
	/** The location of a code fragment; never null. */
	public static SourceLoc from( Object code ) {
		if( code instanceof CodeFragment && ((CodeFragment)code).location != null ) {
			// The fragment's own object, not a copy; changing it moves the fragment's location
			// too.
			return ((CodeFragment)code).location;
		}
		// A new "(unknown):1:1" location.
		return new SourceLoc( null );
	}
	
	public String toString() {
		// For example "main:3:7".
		return name+":"+line+":"+column;
	}
}
