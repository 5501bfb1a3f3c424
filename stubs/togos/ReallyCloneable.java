// Stands in for outside code: the togos library's ReallyCloneable interface.
package togos;

/**
 * Makes clone() public, so callers can copy an object without knowing its class.
 */
public interface ReallyCloneable
{
	public Object clone();
}
