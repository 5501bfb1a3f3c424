package zenririo;

import java.util.List;
import java.util.Map;

import cytafen.noise.D5_2Perlin;
import zenririo.callable.Function;

/**
 * The create-perlin function: each call gives a new function of x y [z] (z defaults to 0)
 * returning the Perlin noise value there.
 */
public class StandardFunctionsClosure29 extends Function
{
	String name;
	
	public StandardFunctionsClosure29( String name ) {
		super( "create-"+name, true );
		this.name = name;
	}
	
	protected Object _getKeyed( Map context, List args ) {
		final D5_2Perlin perlin = new D5_2Perlin();
		return new Function(name,true,2) {
			protected Object _getKeyed( Map context, List args ) {
				double x = Util.getDouble(args.get(0));
				double y = Util.getDouble(args.get(1));
				double z = args.size() > 2 ? Util.getDouble(args.get(2)) : 0;
				return new Double( perlin.get(x,y,z) );
			}
		};
	}
}
