/*
 * Builds an animation configuration by evaluating a config script once with only the safe standard
 * functions. It then copies every variable the script defined into objects and reads well-known
 * names such as canvas-size, frame-count and light-vector into typed fields; each field keeps its
 * default when its name is unset. A main that is a code fragment is replaced by its callable.
 * Script errors surface as ScriptException.
 */
package cytafen.gen;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zenririo.CodeFragment;
import zenririo.ScriptException;
import zenririo.StandardFunctions;
import zenririo.StringKeyedMap;
import zenririo.Util;
import zenririo.callable.BaseEvaluable;
import zenririo.value.VError;

/**
 * A config is a script: it is run once with the standard functions, and every name it sets is
 * kept in objects; the names below also fill the fields.
 */
public class AnimationConfig {
	public Map objects = new HashMap();
	public int[] imageSize = new int[] { 320, 240 };
	public int[] imageOrigin = new int[] { 160, 120 };
	public int frameCount = 1;
	public boolean rotation = false;
	public long seed = 0;
	public float zScale = 1;
	public float shininess = 0;
	public boolean perspective = false;
	public float[] lightVector = new float[] { -1, 1, 1 };
	public boolean autoShade = false;
	public boolean autoShadow = false;
	public boolean autoOutput = true;
	public String outputImageFilePrefix = null;
	public Map metadata = new HashMap();

	public static AnimationConfig read(BufferedReader reader, String name) throws IOException {
		StringBuffer text = new StringBuffer();
		String line;
		while( (line = reader.readLine()) != null ) {
			text.append(line).append("\n");
		}

		Map vars = new HashMap();
		Map context = BaseEvaluable.createContext(new StringKeyedMap(StandardFunctions.getSafeFunctions()), vars);
		Object rv = StandardFunctions.eval(context, text.toString(), name);
		if( rv instanceof VError ) throw new ScriptException("Error in config "+name, (VError)rv);
		// The context's parent link is taken out so it is not copied into objects.
		vars.remove(BaseEvaluable.PARENT_CONTEXT_NAME);

		AnimationConfig c = new AnimationConfig();
		c.objects.putAll(vars);
		Object main = vars.get("main");
		if( main instanceof CodeFragment ) {
			main = ((CodeFragment)main).getCallable();
			if( main instanceof VError ) throw new ScriptException("Error in 'main' of config "+name, (VError)main);
			c.objects.put("main", main);
		}

		Object v;
		// parseInts pads a one-number size with 0, so "640" gives {640, 0}.
		if( (v = vars.get("canvas-size")) != null ) c.imageSize = cytafen.Util.parseInts(v, 2);
		if( (v = vars.get("canvas-origin")) != null ) {
			c.imageOrigin = cytafen.Util.parseInts(v, 2);
		} else {
			// Without canvas-origin the origin is the canvas centre: the default 320 by 240 gives
			// 160,120, and a set size of 101 by 51 gives 50,25 by integer division.
			c.imageOrigin = new int[] { c.imageSize[0]/2, c.imageSize[1]/2 };
		}
		if( (v = vars.get("frame-count")) != null ) c.frameCount = Util.getInt(v);
		if( (v = vars.get("rotation")) != null ) c.rotation = cytafen.Util.parseBool(v);
		if( (v = vars.get("seed")) != null ) {
			// A Number is cut to a long; text must be a plain integer, so "1.5" throws
			// NumberFormatException.
			c.seed = (v instanceof Number) ? ((Number)v).longValue() : Long.parseLong(v.toString().trim());
		}
		if( (v = vars.get("z-scale")) != null ) c.zScale = Util.getFloat(v);
		if( (v = vars.get("shininess")) != null ) c.shininess = Util.getFloat(v);
		if( (v = vars.get("perspective")) != null ) c.perspective = cytafen.Util.parseBool(v);
		if( (v = vars.get("light-vector")) != null ) c.lightVector = cytafen.Util.parseFloats(v, 3);
		if( (v = vars.get("auto-shade")) != null ) c.autoShade = cytafen.Util.parseBool(v);
		if( (v = vars.get("auto-shadow")) != null ) c.autoShadow = cytafen.Util.parseBool(v);
		if( (v = vars.get("auto-output")) != null ) c.autoOutput = cytafen.Util.parseBool(v);
		if( (v = vars.get("output-prefix")) != null ) c.outputImageFilePrefix = v.toString();
		// A metadata value that is not a Map is ignored and the empty default stays.
		if( (v = vars.get("metadata")) instanceof Map ) c.metadata = (Map)v;
		return c;
	}
}
