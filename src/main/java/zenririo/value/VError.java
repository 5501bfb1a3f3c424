package zenririo.value;

/**
 * An error as a script value. Each layer says where (at), what kind (tag) and what happened
 * (message); cause is the error or exception it came from.
 */
public class VError
{
    public String at;
    public String tag;
    public String message;
    public Object cause;

    public VError(String at, String tag, String message, Object cause) {
        this.at = at;
        this.tag = tag;
        this.message = message;
        this.cause = cause;
    }

    public VError(String at, Object cause) {
        this(at, null, null, cause);
    }

    public VError(String at, String tag, String message) {
        this(at, tag, message, null);
    }

    protected String describe() {
        String s = "";
        // An empty location is skipped like a null one, so no bare "at " is written.
        if(at != null && at.length() > 0) {
            s += "at " + at;
        }
        if(tag != null) {
            // A space goes in only when something came before. For example, at "f:3", tag "Arg"
            // and message "bad" give "at f:3 [Arg] bad".
            s += (s.length() > 0 ? " " : "") + "[" + tag + "]";
        }
        if(message != null) {
            s += (s.length() > 0 ? " " : "") + message;
        }
        return s;
    }

    /**
     * One line per layer, outermost first, followed by the exceptions at the bottom of the chain.
     */
    public String toString() {
        String s = "Error " + describe();
        Object c = cause;
        while(c != null) {
            if(c instanceof VError) {
                s += "\n  caused by: " + ((VError) c).describe();
                c = ((VError) c).cause;
            } else if(c instanceof Throwable) {
                s += "\n  caused by: " + c;
                // The Throwable's own cause chain is followed until getCause gives null.
                c = ((Throwable) c).getCause();
            } else {
                s += "\n  caused by: " + c;
                // Any other cause is printed once and ends the chain.
                c = null;
            }
        }
        return s;
    }
}
