/*
 * Renders frames of a scripted animation. main turns command-line options into an Animator, loads
 * an AnimationConfig and starts the threadable. Its run can open a window, then calls drawFrames.
 * For each selected frame, drawFrames builds a fresh script context from the standard functions,
 * the drawing functions from getScriptableFunctions, the config objects and per-frame values, and
 * attaches a new ZDrawer. It then evaluates or draws the config's "main" object and can shade,
 * shadow and output the image. Script functions share state through the context keys
 * "current-zdrawer", "current-transform" and "current-threadgroup". Output is routed by
 * MultiOutput, and window input is forwarded to handlers found in the script's "ui" map.
 */
package cytafen.gen;

import zenririo.ScriptException;
import zenririo.StandardFunctions;
import zenririo.StringKeyedMap;
import zenririo.callable.BaseEvaluable;
import zenririo.callable.Evaluable;
import zenririo.callable.Function;
import zenririo.callable.Globject;
import zenririo.callable.KeyedGettable;
import zenririo.callable.Method;
import zenririo.value.VError;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cytafen.Centerable;
import cytafen.ObjectSource;
import cytafen.Util;
import cytafen.WrapUtil;
import cytafen.WrappedGlobject;
import cytafen.Wrapper;
import cytafen.engine.Engine;
import cytafen.image.ZImage;
import cytafen.io.moc.MetadatadObjectEnqueuer;
import cytafen.io.moc.MetadatadObjectSink;
import cytafen.io.moc.SaveToFileSink;
import cytafen.io.moc.ZImageToPngFilter;
import cytafen.math.AffineTransform3D;
import cytafen.math.PerspectiveTransform3D;
import cytafen.math.Transform3D;
import cytafen.math.Vector3DUtil;
import cytafen.thread.AbstractThreadable;
import cytafen.thread.NiceAbstractThreadable;
import cytafen.thread.Threadable;
import cytafen.thread.ThreadableGroup;
import cytafen.ui.SimpleImageFrame;
import cytafen.ui.SimpleImageUI;
import cytafen.ui.SimpleUIListener;
import cytafen.ui.SkyRenderer;
import cytafen.ui.input.InputManager;
import cytafen.world.Locatable;
import cytafen.world.Location;
import cytafen.world.Room;
import cytafen.world.Sprite;

/**
 * Runs as a threadable and listens to the image UI, so starting, stopping and closing the window
 * map to resume, pause and stop.
 */
public class Animator extends NiceAbstractThreadable implements SimpleUIListener {
	/**
	 * Window that shows frames and supplies input. It is null in headless runs, and several script
	 * functions check for that before touching it.
	 */
	public SimpleImageUI imageUI;
	/**
	 * Writes each pushed text object to the wrapped writer, followed by postMessage. It flushes
	 * every time, so each message appears at once. Anything that is not a CharSequence is rejected
	 * with a RuntimeException, and IO failures are rethrown unchecked.
	 */
	static class WriterMessageSink implements MetadatadObjectSink {
		Writer w;
		String postMessage = "\n";
		public WriterMessageSink(Writer w) { this.w = w; }
		public void push(Object obj, Map metadata ) {
			if( obj instanceof CharSequence ) {
				try {
					w.write(obj.toString());
					w.write(postMessage);
					w.flush();
				} catch( IOException e ) {
					throw new RuntimeException(e);
				}
			} else {
				throw new RuntimeException("Don't know how to write "+obj+" to a writer");
			}
		}
	}
	/**
	 * Routes each pushed object to one of three sinks by its "role" metadata entry: "log", "err"
	 * or "image". Once lock is called the setters throw, so sinks chosen before that cannot be
	 * replaced.
	 */
	static class MultiOutput implements MetadatadObjectSink {
		protected MetadatadObjectSink imageSink, logSink, errSink;
		protected boolean locked;
		public MultiOutput() {
		}
		public void push( Object obj, Map metadata ) {
			// metadata must be non-null. A missing role falls back to "log", so plain output lands
			// in the log sink.
			Object c = metadata.get("role");
			if( c == null ) c = "log";
			String ch = c.toString();
			if( "log".equals(ch) && logSink != null ) {
				logSink.push(obj,metadata);
			} else if( "err".equals(ch) && errSink != null ) {
				errSink.push(obj,metadata);
			} else if( "image".equals(ch) && imageSink != null ) {
				imageSink.push(obj,metadata);
			} else {
				// Also reached when the role is known but its sink was never set, for example
				// "image" before any output file is configured; the object is then dropped.
				System.err.println("Unknown or unspecified output channel: "+ch);
			}
		}
		/**
		 * Only the three setters check this flag; setConfig writes into the current image filter
		 * directly and is not affected.
		 */
		public void lock() {
			locked = true;
		}
		public void setImageSink( MetadatadObjectSink s ) {
			if( locked ) throw new RuntimeException("ImageSink is locked - cannot override");
			imageSink = s;
		}
		public void setLogSink( MetadatadObjectSink s ) {
			if( locked ) throw new RuntimeException("LogSink is locked - cannot override");
			logSink = s;
		}
		public void setErrSink( MetadatadObjectSink s ) {
			if( locked ) throw new RuntimeException("ErrSink is locked - cannot override");
			errSink = s;
		}
	}
	/**
	 * Inclusive range of frame indices walked by drawFrames. An endFrame of -1 means no bound
	 * beyond the config's frame count.
	 */
	public int startFrame = 0, endFrame = -1;
	/**
	 * drawFrames keeps only frames where i % skipFramesCount == skipFramesOffset. With the
	 * defaults 1 and 0 every frame passes; with 3 and 1, frames 1, 4, 7 and so on are kept.
	 */
	public int skipFramesCount = 1;
	public int skipFramesOffset = 0;
	/**
	 * When set, frames whose PNG already exists under outputImageFilePrefix are skipped (see
	 * isFrameSaved).
	 */
	public boolean renderOnlyNewFrames = false;
	/**
	 * The two setters keep at most one of these non-null, and each setter rebuilds the image sink.
	 */
	public String outputImageFile = null, outputImageFilePrefix = null;
	public boolean popup = false;
	/**
	 * In a popup, chooses whether frames are drawn into an Engine room through
	 * useEngineZDrawerSource or straight into a DirectZDrawer image.
	 */
	public boolean useEngineInPopup = true;
	public boolean closeOnFinish;
	/**
	 * When non-null, replaces config.seed for every frame.
	 */
	public Long seedOverride = null;
	public MultiOutput outputSink = new MultiOutput();
	protected Engine engine;
	/**
	 * Room used by the engine-backed drawer and by moveSpriteTo and moveSpriteToRaw.
	 */
	protected String roomId = "ruhm";
	/**
	 * Receives AWT events once connectUI runs. The listeners registered in the constructor forward
	 * them to script handlers.
	 */
	protected InputManager inputManager = new InputManager();
	/**
	 * Root group for script-started threads. stop stops it, and each frame's context gets it as
	 * the current thread group.
	 */
	protected ThreadableGroup threadableGroup = new ThreadableGroup("Script threads");
	/**
	 * Context of the frame being drawn, replaced on each frame by drawFrames. UI event handlers
	 * read the "ui" map and the thread group from it.
	 */
	protected Map scriptContext;
	/**
	 * Positional and key=value command-line arguments, given to scripts as "argv" and "args".
	 */
	protected List scriptArgv = new ArrayList();
	protected Map scriptArgs = createContext();
	
	public AnimationConfig config;
	
	/**
	 * Looks up a handler named eventName in the current script's "ui" map. If that handler is
	 * keyed-callable, it runs on a new threadable in the script's current thread group, with the
	 * event argument and the input state as its two arguments. The handler context is a child of
	 * the script context with "mouse-location", "keydown?" and "input-state" added. When there is
	 * no script context or no callable handler, the event is dropped.
	 */
	protected void triggerScriptUIEvent( final String eventName, final Object arg ) {
		// The state is captured on the event thread before the handler starts. ContextKeyDown
		// inside the handler therefore answers for the keys as they were at the event.
		final InputManager.InputState state = inputManager.getInputState();
		final Map scriptUIContext = getScriptUIContext();
		final Map handlerContext = BaseEvaluable.createContext(scriptContext);
		handlerContext.put("mouse-location", getMouseLocationAsList());
		handlerContext.put("keydown?", ContextKeyDown);
		handlerContext.put("input-state", state);
		if( scriptUIContext != null ) {
			final Object handler = scriptUIContext.get(eventName);
			if( handler instanceof KeyedGettable ) {
				Threadable t = new AbstractThreadable() {
					protected String getThreadName() {
						return "Scripted handler for '"+eventName+"' event";
					}
					
					@SuppressWarnings("unchecked")
					public void run() {
						List args = new ArrayList();
						args.add(arg);
						args.add(state);
						Object res = ((KeyedGettable)handler).getKeyed(handlerContext, args);
						// A VError result becomes a ScriptException, thrown inside the handler's
						// own threadable rather than on the event thread.
						if( res instanceof VError ) {
							throw new ScriptException("Error in event handler '"+eventName+"'", (VError)res);
						}
					}
				};
				getThreadGroup(scriptContext).addAndStartThreadable(t);
			}
		}
	}
	
	/**
	 * Builds the drawer's screen transform from the "canvas-origin", "canvas-size" and
	 * "perspective" params: translate to the origin, then flip y. With perspective, the affine is
	 * wrapped in a PerspectiveTransform3D with half width, half height, the height and 1; a
	 * 640x480 canvas gives 320, 240, 480, 1.
	 */
	protected Transform3D getZDrawerTransform(Map params) {
		int[] origin = Util.parseInts(params.get("canvas-origin"), 2);
		int[] size = Util.parseInts(params.get("canvas-size"), 2);
		Transform3D affine =
			new AffineTransform3D()
			.translate(origin[0], origin[1], 0)
			.scale(1,-1,1);
		if( Util.parseBool(params.get("perspective")) ) {
			return new PerspectiveTransform3D(affine, new float[] {
				size[0]/2f, size[1]/2f, size[1], 1
			});
		} else {
			return affine;
		}
	}
	
	/**
	 * Default drawer factory. It makes a DirectZDrawer of "canvas-size" with z-scale and transform
	 * taken from params, and shows its image in imageUI when a window exists.
	 * useEngineZDrawerSource replaces it.
	 */
	public ObjectSource newZDrawerSource = new ObjectSource() {
		public Object get(Map params) {
			int[] size = Util.parseInts(params.get("canvas-size"), 2);
			DirectZDrawer zdz = new DirectZDrawer(size[0], size[1]);
			zdz.zScale = getZScale(params);
			zdz.transform = getZDrawerTransform(params);
			if( imageUI != null ) imageUI.setImage(zdz.getZImage());
			return zdz;
		}
	};
	/**
	 * Switches drawing to an engine room. Each call of the new factory builds a Room of canvas
	 * size with a cleared background sprite. Inside Util.invokeAndWait, it stores the room in the
	 * engine's room cache under roomId and centres the UI on the room's middle. It then returns a
	 * CachingEngineBackedZDrawer for that room. drawFrames asks for a drawer on every frame, so
	 * every frame stores a new room under the same id.
	 */
	public void useEngineZDrawerSource( Engine engine, String roomId, Centerable ui ) {
		if( engine == null ) throw new NullPointerException("Cannot use null engine!");
		this.roomId = roomId;
		this.engine = engine;
		newZDrawerSource = new ObjectSource() {
			public Object get(Map params) {
				int[] size = Util.parseInts(params.get("canvas-size"), 2);
				final Room r = new Room(roomId, size[0], size[1]);
				ZImage bg = new ZImage(size[0], size[1]);
				bg.clear();
				r.background = new Sprite( bg, 0, 0, 0, 0, 0, size[0], size[1] );
				Util.invokeAndWait( new Runnable() { public void run() {
					engine.getRoomCache().put( roomId, r );
					ui.center( new Location(roomId, size[0]/2, size[1]/2, 0) );
				}});
				CachingEngineBackedZDrawer zdz = new CachingEngineBackedZDrawer(engine, roomId);
				zdz.zScale = getZScale(params);
				zdz.transform = getZDrawerTransform(params);
				return zdz;
			}
		};
	}
	
	/**
	 * Casts whatever the current factory returns, so any replacement factory must produce a
	 * ZDrawer.
	 */
	protected ZDrawer getNewZDrawer(Map params) {
		return (ZDrawer)newZDrawerSource.get(params);
	}
	
	/**
	 * Chooses the image sink from the output fields: one fixed file name, or a prefix passed with
	 * ".png" to SaveToFileSink; with neither, the sink is cleared. It goes through setImageSink,
	 * so it throws once outputs are locked.
	 */
	protected void updateImageSink() {
		if( outputImageFile != null ) {
			// The PNG filter takes the config current at this moment, which may still be null;
			// setConfig updates it later.
			outputSink.setImageSink(new ZImageToPngFilter(new SaveToFileSink(outputImageFile), config));
		} else if( outputImageFilePrefix != null ) {
			outputSink.setImageSink(new ZImageToPngFilter(new SaveToFileSink(outputImageFilePrefix, ".png"), config));
		} else {
			outputSink.setImageSink(null);
		}
	}
	public void setOutputImageFile(String filename) {
		outputImageFile = filename;
		outputImageFilePrefix = null;
		updateImageSink();
	}
	public void setOutputImageFilePrefix(String prefix) {
		outputImageFile = null;
		outputImageFilePrefix = prefix;
		updateImageSink();
	}
	
	/**
	 * Sends log, error and image output into one in-memory queue and returns that queue, with
	 * images passing through the PNG filter first. It must run before lockOutputs, because each
	 * setter throws once outputs are locked.
	 */
	public List useDataQueue() {
		MetadatadObjectEnqueuer eq = new MetadatadObjectEnqueuer();
		outputSink.setErrSink(eq);
		outputSink.setLogSink(eq);
		outputSink.setImageSink(new ZImageToPngFilter(eq,config));
		return eq.getQueue();
	}
	
	/**
	 * Only prefix output can be checked: with a single file or no output it returns false, so
	 * -new-frames redraws every frame. With prefix "out/" and name "00000000000000000042-0003", it
	 * checks "out/00000000000000000042-0003.png".
	 */
	public boolean isFrameSaved( String name ) {
		if(
			outputImageFilePrefix != null &&
			new File(outputImageFilePrefix+name+".png").exists()
		) return true;
		return false;
	}
	
	public void lockOutputs() {
		outputSink.lock();
	}
	
	/**
	 * Scripts supply UI event handlers by storing a map under "ui" in their context. This returns
	 * null before the first frame has built a context.
	 */
	protected Map getScriptUIContext() {
		if( scriptContext == null ) return null;
		return (Map)scriptContext.get("ui");
	}
	
	/**
	 * Named keys that isKeyDown accepts as strings, mapped to AWT virtual key codes. Single
	 * characters and "mouseN" names are handled separately.
	 */
	static Map keyCodes = new HashMap();
	static {
		keyCodes.put("right", new Integer(KeyEvent.VK_RIGHT));
		keyCodes.put("left", new Integer(KeyEvent.VK_LEFT));
		keyCodes.put("up", new Integer(KeyEvent.VK_UP));
		keyCodes.put("down", new Integer(KeyEvent.VK_DOWN));
		keyCodes.put("shift", new Integer(KeyEvent.VK_SHIFT));
		keyCodes.put("control", new Integer(KeyEvent.VK_CONTROL));
		keyCodes.put("alt", new Integer(KeyEvent.VK_ALT));
		keyCodes.put("space", new Integer(KeyEvent.VK_SPACE));
		keyCodes.put("pagedown", new Integer(KeyEvent.VK_PAGE_DOWN));
		keyCodes.put("pageup", new Integer(KeyEvent.VK_PAGE_UP));
		keyCodes.put("home", new Integer(KeyEvent.VK_HOME));
		keyCodes.put("end", new Integer(KeyEvent.VK_END));
		keyCodes.put("escape", new Integer(KeyEvent.VK_ESCAPE));
	}
	
	/**
	 * Registers one listener of each kind on the input manager. Every AWT event fires two script
	 * events. The first is specific and carries the button, key code, key character or wheel
	 * rotation. The second is "guievent" and carries the first event's name, so one handler can
	 * cover all input.
	 */
	public Animator() {
		inputManager.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				triggerScriptUIEvent("mousewheelmoved", new Integer(e.getWheelRotation()));
				triggerScriptUIEvent("guievent", "mousewheelmoved");
			}
		});
		inputManager.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				triggerScriptUIEvent("mouseclicked", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mouseclicked");
			}
			public void mouseEntered(MouseEvent e) {
				triggerScriptUIEvent("mouseentered", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mouseentered");
			}
			public void mouseExited(MouseEvent e) {
				triggerScriptUIEvent("mouseexited", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mouseexited");
			}
			public void mousePressed(MouseEvent e) {
				triggerScriptUIEvent("mousepressed", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mousepressed");
			}
			public void mouseReleased(MouseEvent e) {
				triggerScriptUIEvent("mousereleased", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mousereleased");
			}
		});
		inputManager.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				triggerScriptUIEvent("mousedragged", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mousedragged");
			}
			public void mouseMoved(MouseEvent e) {
				triggerScriptUIEvent("mousemoved", new Integer(e.getButton()));
				triggerScriptUIEvent("guievent", "mousemoved");
			}
		});
		inputManager.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				triggerScriptUIEvent("keydown", new Integer(e.getKeyCode()));
				triggerScriptUIEvent("guievent", "keydown");
			}
			public void keyReleased(KeyEvent e) {
				triggerScriptUIEvent("keyup", new Integer(e.getKeyCode()));
				triggerScriptUIEvent("guievent", "keyup");
				
			}
			// keyTyped passes the typed character's code, not a virtual key code.
			public void keyTyped(KeyEvent e) {
				triggerScriptUIEvent("keytyped", new Integer(e.getKeyChar()));
				triggerScriptUIEvent("guievent", "keytyped");
			}
		});
	}

	/**
	 * Negates the y component of a copy of the light vector, leaving the value in the context
	 * unchanged. It is the same axis getZDrawerTransform flips; a y of 2 becomes -2.
	 */
	protected float[] getFlippedLightVector(Map params) {
		float[] v = Vector3DUtil.copy(getLightVector(params));
		v[1] = -v[1];
		return v;
	}
	/**
	 * Returns the value of the first listed name whose value is non-null, so "brush:red" wins over
	 * "red". Returns null when none is set.
	 */
	protected Object getAny( Map context, String[] vars ) {
		for( int i=0; i<vars.length; ++i ) {
			if( context.get(vars[i]) != null ) return context.get(vars[i]);
		}
		return null;
	}
	/**
	 * Reads three floats from "light-vector" and turns them into an affine vector.
	 */
	protected float[] getLightVector(Map params) {
		return AffineTransform3D.getAffineVector(Util.parseFloats(params.get("light-vector"), 3));
	}
	protected float getZScale(Map params) {
		return zenririo.Util.getFloat(params.get("z-scale"));
	}
	protected float getShininess(Map params) {
		return zenririo.Util.getFloat(params.get("shininess"));
	}
	/**
	 * The lighter is built with a null first argument; "use-shadow-cache" switches its cache on or
	 * off.
	 */
	protected ShadowLighter getShadowLighter(Map params) {
		ShadowLighter sl = new ShadowLighter(null, getFlippedLightVector(params), getZScale(params));
		sl.useCache = Util.parseBool(params.get("use-shadow-cache"));
		return sl;
	}
	protected Lighter getLighter(Map params) {
		Lighter l = new Lighter(null, getFlippedLightVector(params), getZScale(params));
		// Shininess in the context is a fraction, scaled by 256 and truncated; 0.5 gives 128.
		l.shininess = (int)(256*getShininess(params));
		return l;
	}
	/**
	 * Casts to BaseZDrawer so callers such as clear-transform can reach its transform field.
	 * Returns null when no drawer is set.
	 */
	protected static BaseZDrawer getZDrawer(Map context) {
		return (BaseZDrawer)context.get("current-zdrawer");
	}
	protected static void setZDrawer(Map context, ZDrawer zdrawer) {
		context.put("current-zdrawer", zdrawer);
	}
	/**
	 * Every drawing call depends on this value, so a missing transform is reported here with a
	 * named message.
	 */
	protected static AffineTransform3D getTransform(Map context) {
		AffineTransform3D transform = (AffineTransform3D)context.get("current-transform");
		if( transform == null ) throw new RuntimeException("current-transform is null");
		return transform;
	}
	protected static void setTransform(Map context, AffineTransform3D transform) {
		context.put("current-transform", transform);
	}
	/**
	 * The stored value is normally a wrapped globject, so it is unwrapped to the ThreadableGroup.
	 */
	protected static ThreadableGroup getThreadGroup(Map context) {
		Object o = context.get("current-threadgroup");
		return (ThreadableGroup)WrapUtil.getWrapped(o, ThreadableGroup.class);
	}
	/**
	 * Groups are stored wrapped, so scripts can call stop, pause and resume on them.
	 */
	protected static void setThreadGroup(Map context, ThreadableGroup g) {
		setThreadGroup(context, wrapThreadable(g));
	}
	protected static void setThreadGroup(Map context, WrappedGlobject g) {
		context.put("current-threadgroup", g);
	}
	
	/**
	 * Exposes a threadable to scripts as a globject with stop, resume and pause methods. Each
	 * method finds its target through getThis on the call context, not through t. A value that
	 * mustBreak flags is returned instead of making the call.
	 */
	public static WrappedGlobject wrapThreadable( Threadable t ) {
		WrappedGlobject wt = new WrappedGlobject(t);
		wt.setProp("stop", new Method("Threadable#stop", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Object to = WrapUtil.getWrapped(o, Threadable.class);
			if( mustBreak(to) ) return to;
			((Threadable)to).stop(); return null;
		}});
		wt.setProp("resume", new Method("Threadable#stop", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Object to = WrapUtil.getWrapped(o, Threadable.class);
			if( mustBreak(to) ) return to;
			((Threadable)to).resume(); return null;
		}});
		wt.setProp("pause", new Method("Threadable#stop", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Object to = WrapUtil.getWrapped(o, Threadable.class);
			if( mustBreak(to) ) return to;
			((Threadable)to).pause(); return null;
		}});
		return wt;
	}
	
	/**
	 * Script-drawable sky with the property defaults set in its constructor. draw reads each
	 * property through getProp with the draw context, renders over the drawer's whole image with a
	 * new SkyRenderer, and marks the whole image as updated.
	 */
	class Sky extends Globject implements ZDrawable {
		public Sky() {
			super("Sky");
			setProp("seed", new Integer(0));
			setProp("sky-ratio", new Double(0.6));
			setProp("cloud-count", new Integer(80));
			setProp("cloud-phase", new Double(0));
			setProp("cloud-scale", new Double(1.0));
			setProp("pole-x", new Double(0));
			setProp("pole-y", new Double(0));
			setProp("celestial-rotation", new Double(Math.PI/2));
			setProp("sun-angle", new Double(90));
			setProp("star-density", new Double(0.005));
		}
		public void draw(ZDrawer zd, AffineTransform3D trans, Map ctx) {
			// The transform is not applied; the sky fills the whole image.
			SkyRenderer sr = new SkyRenderer(zd.getZImage());
			sr.seed      = zenririo.Util.getInt(getProp(ctx, "seed"));
			sr.skyRatio     =  zenririo.Util.getDouble(getProp(ctx, "sky-ratio"));
			sr.cloudCount   =  zenririo.Util.getInt(getProp(ctx, "cloud-count"));
			sr.cloudPhase   =  zenririo.Util.getDouble(getProp(ctx, "cloud-phase"));
			sr.cloudScale   =  zenririo.Util.getDouble(getProp(ctx, "cloud-scale"));
			sr.poleX        = zenririo.Util.getDouble(getProp(ctx, "pole-x"));
			sr.poleY        = zenririo.Util.getDouble(getProp(ctx, "pole-y"));
			sr.celestialRotation = zenririo.Util.getDouble(getProp(ctx, "celestial-rotation"));
			sr.sunAngle      = zenririo.Util.getDouble(getProp(ctx, "sun-angle"));
			sr.starDensity   = zenririo.Util.getDouble(getProp(ctx, "star-density"));
			// The renderer is created fresh on every draw, so ocean initialisation and rendering
			// repeat every frame.
			sr.initOcean();
			sr.render();
			imageUpdated(zd);
		}
	}
	
	/**
	 * Wraps a sprite as a script object. draw draws it in the caller's context, get:x, get:y and
	 * get:z return its position as integers, and the move methods pass changes to the engine. Most
	 * methods find the sprite through getThis(context); look-like uses self.
	 */
	public WrappedGlobject wrapSprite( Sprite sprite ) {
		WrappedGlobject wglo = new WrappedGlobject(sprite);
		wglo.setProp("draw", new Method("Sprite#draw", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			return draw( context, self );
		}});
		wglo.setProp("get:x", new Method("Sprite#get:x", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			return Util.integer(s.x);
		}});
		wglo.setProp("get:y", new Method("Sprite#get:y", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			return Util.integer(s.y);
		}});
		wglo.setProp("get:z", new Method("Sprite#get:z", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			return Util.integer(s.z);
		}});
		// Moves the sprite by a relative offset in engine coordinates; it does nothing without an
		// engine.
		wglo.setProp("move-raw", new Method("Sprite#move-raw", 3) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			final Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			int dx = zenririo.Util.getInt(args.get(0));
			int dy = zenririo.Util.getInt(args.get(1));
			int dz = zenririo.Util.getInt(args.get(2));
			moveSpriteRaw( context, s, dx, dy, dz );
			return null;
		}});
		// The target is in script space and goes through both transforms (see moveSpriteTo).
		wglo.setProp("move-to", new Method("Sprite#move-to", 3) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			int x = zenririo.Util.getInt(args.get(0));
			int y = zenririo.Util.getInt(args.get(1));
			int z = zenririo.Util.getInt(args.get(2));
			moveSpriteTo( context, s, x, y, z );
			return null;
		}});
		wglo.setProp("move-to-raw", new Method("Sprite#move-to-raw", 0) { protected Object _getKeyed(Map context, Object self, List args) {
			Object o = getThis(context);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			int x = zenririo.Util.getInt(args.get(0));
			int y = zenririo.Util.getInt(args.get(1));
			int z = zenririo.Util.getInt(args.get(2));
			moveSpriteToRaw( context, s, x, y, z );
			return null;
		}});
		// Copies the other sprite's image and all its image placement fields onto this sprite, on
		// the UI thread. The sprite's region is marked for update before and after the copy, so
		// both the old and the new footprint get redrawn.
		wglo.setProp("look-like", new Method("Sprite#look-like", 1) { protected Object _getKeyed(Map context, Object self, List args) {
			final Sprite thisSprite = (Sprite)WrapUtil.getWrapped(self, Sprite.class);
			Object o = args.get(0);
			final Sprite thatSprite = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			Util.invokeAndWait( new Runnable() { public void run() {
				if( engine != null ) engine.addUpdateRegion(thisSprite);
				thisSprite.image = thatSprite.image;
				thisSprite.imageId = thatSprite.imageId;
				thisSprite.imageX = thatSprite.imageX;
				thisSprite.imageY = thatSprite.imageY;
				thisSprite.imageZ = thatSprite.imageZ;
				thisSprite.imageOffsetX = thatSprite.imageOffsetX;
				thisSprite.imageOffsetY = thatSprite.imageOffsetY;
				thisSprite.imageWidth = thatSprite.imageWidth;
				thisSprite.imageHeight = thatSprite.imageHeight;
				thisSprite.blitFlags = thatSprite.blitFlags;
				if( engine != null ) engine.addUpdateRegion(thisSprite);
			}});
			return null;
		}});
		return wglo;
	}
	
	/**
	 * Queued with invokeLater, so the engine is touched only on the UI thread and the call returns
	 * before the move happens.
	 */
	public void moveSpriteRaw( Map context, final Sprite s, final int dx, final int dy, final int dz ) {
		if( engine == null ) return;
		Util.invokeLater( new Runnable() { public void run() {
			engine.moveSprite(s, dx, dy, dz);
		}});
	}
	
	/**
	 * Maps a script-space point to engine coordinates. The current affine transform is applied
	 * first, then the drawer's transform, with tpos and pos as the two buffers. The final pos
	 * gives screen x and y, and its z is multiplied by the drawer's z-scale at tpos. The values
	 * are truncated to ints before the move is queued on the UI thread.
	 */
	public void moveSpriteTo( Map context, final Sprite s, final float x, float y, final float z ) {
		if( engine == null ) return;
		ZDrawer zd = getZDrawer(context);
		float[] pos = new float[] { x, y, z, 1 };
		float[] tpos = new float[4];
		getTransform(context).applyTo(tpos, pos);
		zd.transform(pos, tpos);
		final int npx = (int)pos[0];
		final int npy = (int)pos[1];
		final int npz = (int)(pos[2]*zd.getZScaleAt(tpos));
		Util.invokeLater( new Runnable() { public void run() {
			engine.moveSpriteTo(s, roomId, npx, npy, npz);
		}});
	}
	
	/**
	 * Moves the sprite to absolute engine coordinates in roomId, bypassing every transform; the
	 * move is queued on the UI thread.
	 */
	public void moveSpriteToRaw( Map context, final Sprite s, final int x, final int y, final int z ) {
		if( engine == null ) return;
		Util.invokeLater( new Runnable() { public void run() {
			engine.moveSpriteTo(s, roomId, x, y, z);
		}});
	}

	/**
	 * Builds a brush from the context, preferring "brush:"-prefixed names and falling back to
	 * short names. getScriptableFunctions seeds the prefixed defaults, so a frame context always
	 * has a value for each field.
	 */
	protected Object createBrush( Map context ) {
		BrushMaker bm = new BrushMaker();
		bm.r = zenririo.Util.getFloat(getAny(context, new String[] { "brush:red", "red" }));
		bm.g = zenririo.Util.getFloat(getAny(context, new String[] { "brush:green", "green" }));
		bm.b = zenririo.Util.getFloat(getAny(context, new String[] { "brush:blue", "blue" }));
		bm.rNoise = zenririo.Util.getFloat(getAny(context, new String[] { "brush:red-noise", "rednoise" }));
		bm.gNoise = zenririo.Util.getFloat(getAny(context, new String[] { "brush:green-noise", "greennoise" }));
		bm.bNoise = zenririo.Util.getFloat(getAny(context, new String[] { "brush:blue-noise", "bluenoise" }));
		bm.uNoise = zenririo.Util.getFloat(getAny(context, new String[] { "brush:unified-noise", "unifiednoise" }));
		bm.width = zenririo.Util.getFloat(getAny(context, new String[] { "brush:width", "width" }));
		bm.height = zenririo.Util.getFloat(getAny(context, new String[] { "brush:height", "height" }));
		bm.depth = zenririo.Util.getFloat(getAny(context, new String[] { "brush:depth", "depth" }));
		bm.scale = zenririo.Util.getFloat(getAny(context, new String[] { "brush:scale", "scale" }));
		return bm.getBrush();
	}

	/**
	 * Dispatches on the value's type. ZDrawables draw themselves with the current transform.
	 * Brushes and sprites are blitted in build mode at the point the transform's apply() returns.
	 * Wrappers are unwrapped and retried, and evaluables run in the same context so they can draw
	 * too. Returns a VError when there is no drawer or the value cannot be drawn, and null
	 * otherwise.
	 */
	protected Object draw(Map context, Object thing) {
		ZDrawer zdrawer = getZDrawer(context);
		if( zdrawer == null ) return new VError("scriptedDraw", "dtl:argument-error", "no current zdrawer");
		if( thing instanceof ZDrawable ) {
			((ZDrawable)thing).draw(zdrawer, getTransform(context), context);
		} else if( thing instanceof Brush ) {
			float[] pos = getTransform(context).apply();
			zdrawer.blit(pos, (Brush)thing, ZImage.BLIT_MODE_BUILD);
		} else if( thing instanceof Sprite ) {
			float[] pos = getTransform(context).apply();
			zdrawer.blit(pos, (Sprite)thing, ZImage.BLIT_MODE_BUILD);
		} else if( thing instanceof Wrapper ) {
			return draw(context, ((Wrapper)thing).getWrapped());
		} else if( thing instanceof Evaluable ) {
			((Evaluable)thing).evaluate(context);
		} else {
			return new VError("scriptedDraw", "invalid-drawable", "The object given ("+zenririo.Util.getDebugString(thing)+") is not drawable or callable");
		}
		return null;
	}

	/**
	 * The public forms work on any image. The ZDrawer forms also mark the whole image as updated,
	 * so displays refresh.
	 */
	public void light(Map context, ZImage img) {
		RenderUtil.render( getLighter(context), img );
	}
	protected void light( Map context, ZDrawer zd ) {
		light(context, zd.getZImage());
		imageUpdated(zd);
	}

	public void shadow(Map context, ZImage img) {
		RenderUtil.render( getShadowLighter(context), img );
	}
	protected void shadow( Map context, ZDrawer zd ) {
		shadow(context, zd.getZImage());
		imageUpdated(zd);
	}
	
	/**
	 * Reports the whole image as changed, from (0,0) to its width and height.
	 */
	protected void imageUpdated( ZDrawer zd ) {
		zd.imageUpdated(0, 0, zd.getZImage().width, zd.getZImage().height);
	}
	
	/**
	 * Pushes the current drawer's image context as "image" output, with title and name taken from
	 * "frame-title" and "frame-name". MultiOutput sends it to the image sink, or only prints a
	 * warning when no image sink is set.
	 */
	public void saveBackground( Map ctx ) {
		if( outputSink != null ) {
			Map metadata = new HashMap();
			metadata.put("role", "image");
			metadata.put("title", ctx.get("frame-title"));
			metadata.put("name", ctx.get("frame-name"));
			outputSink.push(getZDrawer(ctx).getImageContext(), metadata);
		}
	}
	
	/**
	 * Version of keydown? used inside event handlers. It reads the state that triggerScriptUIEvent
	 * captured in "input-state". A bad key name comes back as a script error from myError instead
	 * of a thrown exception.
	 */
	static final protected Function ContextKeyDown = new Function("keydown?", true, 1) {
		protected Object _getKeyed(Map context, List args) {
			try {
				InputManager.InputState is = (InputManager.InputState)context.get("input-state");
				return isKeyDown(is, args.get(0));
			} catch( RuntimeException e ) { return myError(e); }
		}
		
	};
	
	/**
	 * Converts the mouse position through the UI into a world location and returns room id, x, y
	 * and z. Returns null when headless or when the UI finds no location there.
	 */
	protected List getMouseLocationAsList() {
		if( imageUI == null ) return null;
		Locatable l = imageUI.getLocationAt(inputManager.getMouseX(), inputManager.getMouseY());
		if( l == null ) return null;
		List res = new ArrayList();
		res.add(l.getRoomId());
		res.add(new Integer(l.getX()));
		res.add(new Integer(l.getY()));
		res.add(new Integer(l.getZ()));
		return res;
	}
	
	/**
	 * Accepts a numeric key code, a single character, a name from keyCodes, or "mouseN" for button
	 * N, such as "mouse1". Anything else throws, and both keydown? functions turn that into a
	 * script error.
	 */
	protected static boolean isKeyDown( InputManager.InputState state, Object k ) {
		if( k instanceof Double || k instanceof Integer ) {
			return state.isKeyDown(Util.parseInt(k));
		} else if( k instanceof CharSequence ) {
			if( ((CharSequence)k).length() == 1 ) {
				// Letters are upper-cased because AWT letter key codes equal the upper-case
				// character, so "a" and "A" both check code 65.
				return state.isKeyDown(k.toString().toUpperCase().charAt(0));
			} else if( keyCodes.containsKey(k.toString()) ) {
				return state.isKeyDown(((Integer)keyCodes.get(k.toString())).intValue());
			} else if( k.toString().startsWith("mouse") ) {
				return state.isButtonDown(Integer.parseInt(k.toString().substring("mouse".length())));
			} else {
				throw new RuntimeException("Unrecognised keycode '"+k.toString()+"'");
			}
		} else {
			throw new RuntimeException("Argument to keydown must be a number or string "+1);
		}
	}
	
	/**
	 * Builds the "ui" map that scripts see. set:text and set:title update the window, store the
	 * text in the calling context, and return it only when a window exists. keydown? reads live
	 * input, and get:mouse-location returns the current world position. Each function reads
	 * imageUI when called, so it follows a window attached later.
	 */
	public Map getUIFunctions( SimpleImageUI ui ) {
		Map context = BaseEvaluable.createContext();
		
		context.put("set:text", new Function("ui set:text", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				// The text is getPrintable of the whole argument list.
				String text = zenririo.Util.getPrintable(args);
				context.put("text", text);
				if( imageUI != null ) {
					imageUI.setText(text);
					return text;
				} else {
					return null;
				}
			}
		});
		context.put("set:title", new Function("ui set:title", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				String text = zenririo.Util.getPrintable(args);
				context.put("title", text);
				if( imageUI != null ) {
					imageUI.setTitle(text);
					return text;
				} else {
					return null;
				}
			}
		});
		context.put("keydown?", new Function("ui keydown?", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				try {
					return isKeyDown(inputManager.getInputState(), args.get(0));
				} catch( RuntimeException e ) { return myError(e); }
			}
		});
		context.put("get:mouse-location", new Function("ui get:mouse-position-raw", true, 0) {
			protected Object _getKeyed( Map context, List args ) {
				return getMouseLocationAsList();
			}
		});
		
		return context;
	}
	
	/**
	 * Returns a fresh map of drawing, transform, sprite, thread and output functions plus brush
	 * defaults. drawFrames merges it into each frame's context. Each function works on the context
	 * it is called with, mainly through the current drawer and current transform keys.
	 */
	public Map getScriptableFunctions() {
		Map context = BaseEvaluable.createContext();
		context.put("ui", getUIFunctions(imageUI));
		context.put("draw", new Function("draw", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				Object thing = args.get(0);
				return draw(context, thing);
			}
		});
		// Defaults read by createBrush: mid-grey colour, 32-unit width, height and depth, scale 1
		// and no noise.
		context.put("brush:red-noise",     new Float(0));
		context.put("brush:blue-noise",    new Float(0));
		context.put("brush:green-noise",   new Float(0));
		context.put("brush:unified-noise", new Float(0));
		context.put("brush:red",           new Float(0.5f));
		context.put("brush:green",         new Float(0.5f));
		context.put("brush:blue",          new Float(0.5f));
		context.put("brush:width",         new Float(32f));
		context.put("brush:height",        new Float(32f));
		context.put("brush:depth",         new Float(32f));
		context.put("brush:scale",         new Float(1f));
		context.put("get:raw-image-size", new Function("get:raw-image-size", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				ZImage img = getZDrawer(context).getZImage();
				List rss = new ArrayList(2);
				rss.add(zenririo.Util.getIntegerInst(img.width));
				rss.add(zenririo.Util.getIntegerInst(img.height));
				return rss;
			}
		});
		context.put("get:raw-position", new Function("get:raw-image-size", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				return getTransform(context).apply();
			}
		});
		// Registered under three names. It stores the arguments unconverted, and createBrush
		// converts them to floats when plotting.
		Function setBrushColor = new Function("set-brush-color", true, 3) {
			protected Object _getKeyed(Map context, List args) {
				context.put("brush:red", args.get(0));
				context.put("brush:green", args.get(1));
				context.put("brush:blue", args.get(2));
				return null;
			}
		};
		context.put("set-brush-color", setBrushColor);
		context.put("set-color", setBrushColor);
		context.put("setcolor", setBrushColor);
		// Stores the result of translating the current transform as the new current transform, so
		// later draws and moves use it.
		context.put("move", new Function("move", true, 3) {
			protected Object _getKeyed(Map context, List args) {
				AffineTransform3D trans = getTransform(context).translate(
					zenririo.Util.getFloat(args.get(0)),
					zenririo.Util.getFloat(args.get(1)),
					zenririo.Util.getFloat(args.get(2))
				);
				setTransform(context, trans);
				return null;
			}
		});
		context.put("rotate", new Function("rotate", true, 4) {
			protected Object _getKeyed(Map context, List args) {
				AffineTransform3D trans = getTransform(context).rotate(
					zenririo.Util.getFloat(args.get(0)),
					zenririo.Util.getFloat(args.get(1)),
					zenririo.Util.getFloat(args.get(2)),
					zenririo.Util.getFloat(args.get(3))
				);
				setTransform(context, trans);
				return null;
			}
		});
		// Resets both levels: the drawer's own transform is set to null, and the script transform
		// becomes identity.
		context.put("clear-transform", new Function("clear-transform", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				getZDrawer(context).transform = null;
				setTransform(context, new AffineTransform3D());
				return null;
			}
		});
		// With three arguments it scales per axis and multiplies "brush:scale" by the x factor
		// only. With one argument it scales uniformly and multiplies "brush:scale" by that factor.
		// From a brush scale of 1, "scale 2" gives 2, and then "scale 0.5 0.5 0.5" returns it to
		// 1.
		context.put("scale", new Function("scale", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				if( args.size() == 3 ) {
					float dScaleX = zenririo.Util.getFloat(args.get(0));
					float dScaleY = zenririo.Util.getFloat(args.get(1));
					float dScaleZ = zenririo.Util.getFloat(args.get(2));
					AffineTransform3D trans =
						getTransform(context).scale(dScaleX, dScaleY, dScaleZ );
					setTransform(context, trans);
					context.put("brush:scale",
						new Float(dScaleX*zenririo.Util.getFloat(context.get("brush:scale")))
					);
				} else {
					float dScale = zenririo.Util.getFloat(args.get(0));
					context.put("brush:scale",
						new Float(dScale*zenririo.Util.getFloat(context.get("brush:scale")))
					);
					AffineTransform3D trans =
						getTransform(context).scale(dScale);
					setTransform(context, trans);
				}
				return null;
			}
		});
		// Scales only the transform; "brush:scale" is left as it was.
		context.put("oscale", new Function("oscale", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				if( args.size() == 3 ) {
					float dScaleX = zenririo.Util.getFloat(args.get(0));
					float dScaleY = zenririo.Util.getFloat(args.get(1));
					float dScaleZ = zenririo.Util.getFloat(args.get(2));
					AffineTransform3D trans =
						getTransform(context).scale(dScaleX, dScaleY, dScaleZ );
					setTransform(context, trans);
				} else {
					float dScale = zenririo.Util.getFloat(args.get(0));
					AffineTransform3D trans =
						getTransform(context).scale(dScale);
					setTransform(context, trans);
				}
				return null;
			}
		});
		// Scales only "brush:scale", leaving the transform untouched; scaling by 2 and then by 3
		// gives 6.
		context.put("iscale", new Function("iscale", true, 1) {
			protected Object _getKeyed(Map context, List args) {
				float dScale = zenririo.Util.getFloat(args.get(0));
				Float newScale =
					new Float(dScale*zenririo.Util.getFloat(context.get("brush:scale")));
				context.put("brush:scale", newScale);
				return null;
			}
		});
		// Builds a brush from the current colour, size and noise settings and draws it at the
		// current position.
		context.put("plot", new Function("plot", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				return draw(context, createBrush(context));
			}
		});
		context.put("flush", new Function("flush", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				getZDrawer(context).flush();
				return null;
			}
		});
		// Clears the image, then marks all of it as updated.
		context.put("clear", new Function("clear", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				ZDrawer zd = getZDrawer(context);
				zd.getZImage().clear();
				zd.imageUpdated(0, 0, zd.getZImage().width, zd.getZImage().height);
				return null;
			}
		});
		context.put("apply-shading", new Function("apply-shading", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				light(context, getZDrawer(context));
				return null;
			}
		});
		context.put("apply-shadows", new Function("apply-shadows", true, 0) {
			protected Object _getKeyed(Map context, List args) {
				shadow(context, getZDrawer(context));
				return null;
			}
		});
		// Draws a sprite off-screen. The first argument holds width and height, plus an optional
		// origin x and y. The second argument is code run in a child context whose drawer is a new
		// DirectZDrawer and whose transform moves script (0,0) to the origin and flips y. The
		// finished image becomes a wrapped Sprite. For dims (64, 32), the bounds are -32, -16, 64,
		// 32, so script point (0,0) lands at pixel (32,16).
		context.put("create-sprite", new Function("create-sprite", true, 2) {
			protected Object _getKeyed(Map context, List args) {
				List dims = zenririo.Util.getList(args.get(0));
				int[] bounds = new int[4];
				if( dims.size() == 2 ) {
					// width, height.
					// Do centre-origin images
					bounds[2] = zenririo.Util.getInt(dims.get(0));
					bounds[3] = zenririo.Util.getInt(dims.get(1));
					// Integer division truncates, so a width of 5 gives bounds[0] = -2.
					bounds[0] = -bounds[2]/2;
					bounds[1] = -bounds[3]/2;
				} else if( dims.size() == 4 ) {
					// width, height, origin x, origin y
					bounds[2] = zenririo.Util.getInt(dims.get(0));
					bounds[3] = zenririo.Util.getInt(dims.get(1));
					// The origin values are negated, so bounds[0] and bounds[1] follow the same
					// layout as in the two-value case.
					bounds[0] = -zenririo.Util.getInt(dims.get(2));
					bounds[1] = -zenririo.Util.getInt(dims.get(3));
				} else {
					return argumentError("Bounds should have 2 or 4 coordinates, given "+dims.size());
				}
				Map nuctx = createContext(context);
				ZDrawer nuzd = new DirectZDrawer(bounds[2], bounds[3]);
				setZDrawer( nuctx, nuzd );
				setTransform( nuctx,
					new AffineTransform3D()
						.translate(-bounds[0], -bounds[1], 0)
						.scale(1, -1, 1)
				);
				// If the drawing code returns a value that mustBreak flags, that value is returned
				// instead of a sprite.
				Object k = _call(nuctx, args.get(1));
				if( mustBreak(k) ) return k;
				return wrapSprite(new Sprite( nuzd.getZImage(),
					bounds[0], bounds[1], 0,
					0, 0,
					bounds[2], bounds[3]
				));
			}
		});
		// Alias, so scripts can call "sprite" for create-sprite.
		context.put("sprite", context.get("create-sprite"));
		// Takes seconds, fractions allowed: 0.25 sleeps 250 ms. An interrupt prints its stack
		// trace and the call returns early.
		context.put("sleep", new Function("sleep", true, 1) { protected Object _getKeyed(Map context, List args) {
			try {
				Thread.sleep((long)(zenririo.Util.getDouble(args.get(0))*1000));
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			return null;
		}});
		// Suspends the calling thread; the call does not return unless that thread is resumed.
		context.put("sleep-forever", new Function("sleep-forever", true, 0) { protected Object _getKeyed(Map context, List args) {
			Thread.currentThread().suspend();
			return null;
		}});
		// Takes the sprite and absolute engine coordinates, truncated to ints, with no transform
		// applied.
		context.put("move-sprite-to-raw", new Function("move-sprite-to", true, 4) { protected Object _getKeyed(Map context, List args) {
			Object o = args.get(0);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			int x = zenririo.Util.getInt(args.get(1));
			int y = zenririo.Util.getInt(args.get(2));
			int z = zenririo.Util.getInt(args.get(3));
			moveSpriteToRaw( context, s, x, y, z );
			return null;
		}});
		// Takes float script coordinates that go through both transforms, unlike the raw variant.
		context.put("move-sprite-to", new Function("move-sprite-to", true, 4) { protected Object _getKeyed(Map context, List args) {
			Object o = args.get(0);
			Sprite s = (Sprite)WrapUtil.getWrapped(o, Sprite.class);
			float x = zenririo.Util.getFloat(args.get(1));
			float y = zenririo.Util.getFloat(args.get(2));
			final float z = zenririo.Util.getFloat(args.get(3));
			moveSpriteTo( context, s, x, y, z );
			return null;
		}});
		// Relative engine move, with offsets truncated to ints and queued on the UI thread.
		context.put("move-sprite", new Function("move-sprite-to", true, 4) { protected Object _getKeyed(Map context, List args) {
			final Object spriteObject = args.get(0);
			final Sprite s = (Sprite)WrapUtil.getWrapped(spriteObject, Sprite.class);
			final int x = zenririo.Util.getInt(args.get(1));
			final int y = zenririo.Util.getInt(args.get(2));
			final int z = zenririo.Util.getInt(args.get(3));
			Util.invokeLater( new Runnable() { public void run() {
				engine.moveSprite(s,x,y,z);
			}});
			return null;
		}});
		// Returns the drawer's ZImage itself, so "output" sends it with the "image" role by
		// default.
		context.put("get-background", new Function("get-background", true, 0) {
			protected Object _getKeyed( Map context, List args ) {
				return getZDrawer(context).getZImage();
			}
		});
		context.put("save-background", new Function("save-background", true, 0) {
			protected Object _getKeyed( Map context, List args ) {
				saveBackground(context);
				return null;
			}
		});
		// Pushes one object to outputSink. Any extra arguments become a metadata map through
		// mapFromArgs, and a breaking result from that is returned. Images default to the "image"
		// role. Anything else defaults to role "log" and format "text/plain". Explicit entries are
		// kept.
		context.put("output", new Function("output", true, 1) {
			protected Object _getKeyed( Map context, List args ) {
				Object obj = args.get(0);
				Map metadata = null;
				if( args.size() >= 2 ) {
					Object rMap = mapFromArgs(context, args.subList(1, args.size()) );
					if( mustBreak(rMap) ) return rMap;
					metadata = (Map)rMap;
				} else {
					metadata = new HashMap();
				}
				if( obj instanceof ZImage ) {
					if( !metadata.containsKey("role") ) metadata.put("role", "image");
				} else {
					if( !metadata.containsKey("format") ) metadata.put("format", "text/plain");
					if( !metadata.containsKey("role") ) metadata.put("role", "log");
				}
				if( outputSink != null ) outputSink.push(obj, metadata);
				return null;
			}
		});
		// Stops the whole animator, including script threads and the UI connection. The window
		// text shows progress before and after the stop call.
		context.put("exit", new Function("exit", true, 0) { protected Object _getKeyed( Map context, List args ) {
			if( imageUI != null ) {
				imageUI.setText("Stopping...");
			}
			stop();
			if( imageUI != null ) {
				imageUI.setText("Stopped");
			}
			return null;
		}});
		// Creates a named group inside the current group, then runs the code in a child context
		// where the new group is current. It returns the wrapped group, so the script can stop,
		// pause or resume everything started inside it. With a single argument the name defaults.
		context.put("threadgroup", new Function("threadgroup", true, 1) {
			protected Object _getKeyed( Map context, List args ) {
				String name;
				Object code;
				if( args.size() == 1 ) {
					name = "scripted thread group";
					code = args.get(0);
				} else {
					name = args.get(0).toString();
					code = args.get(1);
				}
				ThreadableGroup oldThreadGroup = getThreadGroup(context);
				ThreadableGroup newThreadGroup = new ThreadableGroup(name);
				oldThreadGroup.addThreadable(newThreadGroup);
				// The child context keeps the new group out of the caller's context.
				context = createContext(context);
				WrappedGlobject wrapped = wrapThreadable(newThreadGroup);
				setThreadGroup(context, wrapped);
				Object ret =  _call(context, code);
				if( mustBreak(ret) ) return ret;
				return wrapped;
			}
		});
		// Starts the code on a DTLScriptRunner in the current thread group and returns it wrapped.
		// The runner gets the caller's context as it is, not a child of it.
		context.put("thread", new Function("thread", true, 1) {
			protected Object _getKeyed( Map context, List args ) {
				String name;
				Object code;
				if( args.size() == 1 ) {
					name = "scripted thread";
					code = args.get(0);
				} else {
					name = args.get(0).toString();
					code = args.get(1);
				}
				Threadable newThread = new DTLScriptRunner(context, code, name);
				getThreadGroup(context).addAndStartThreadable(newThread);
				return wrapThreadable(newThread);
			}
		});
		// Combines the named flags into a value and a mask, then applies them to the whole image
		// with fillTypeMasked. Every shading state adds the same SHADESTAT_MASK, so naming two of
		// them ORs their values together. "clear" adds the low 16 bits to the mask and no value
		// bits. Unknown names are ignored.
		context.put("fill-flag", new Function("fill-flag", true, 0) { protected Object _getKeyed( Map context, List args ) {
			int mask = 0;
			int flags = 0;
			for( int i=0; i<args.size(); ++i ) {
				String flagName = args.get(i).toString();
				if( "clear".equals(flagName) ) {
					mask |= 0xFFFF;
					flags |= 0;
				} else if( "unshaded".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_UNSHADED;
				} else if( "shaded".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_SHADED;
				} else if( "shadowed".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_SHADOWED;
				} else if( "fogged".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_FOGGED;
				}
			}
			getZDrawer(context).getZImage().fillTypeMasked(flags, mask);
			imageUpdated(getZDrawer(context));
			return null;
		}});
		// Parses flags the same way as fill-flag, but applies them with fillTypeMaskedWhereLesser.
		context.put("fill-flag-where-lesser", new Function("fill-flag", true, 0) { protected Object _getKeyed( Map context, List args ) {
			int mask = 0;
			int flags = 0;
			for( int i=0; i<args.size(); ++i ) {
				String flagName = args.get(i).toString();
				if( "clear".equals(flagName) ) {
					mask |= 0xFFFF;
					flags |= 0;
				} else if( "unshaded".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_UNSHADED;
				} else if( "shaded".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_SHADED;
				} else if( "shadowed".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_SHADOWED;
				} else if( "fogged".equals(flagName) ) {
					mask |= ZImage.SHADESTAT_MASK;
					flags |= ZImage.SHADESTAT_FOGGED;
				}
			}
			getZDrawer(context).getZImage().fillTypeMaskedWhereLesser(flags, mask);
			imageUpdated(getZDrawer(context));
			return null;
		}});
		// Fills the whole depth buffer: "back" is Short.MIN_VALUE, "far" is one above it, and
		// anything else is read as an int.
		context.put("fill-depth", new Function("fill-depth", true, 0) { protected Object _getKeyed( Map context, List args ) {
			Object k = args.get(0);
			int depth=0;
			if( "back".equals(k.toString()) ) {
				depth = Short.MIN_VALUE;
			} else if( "far".equals(k.toString()) ) {
				depth = Short.MIN_VALUE+1;
			} else {
				depth = zenririo.Util.getInt(k);
			}
			getZDrawer(context).getZImage().fillDepth(depth);
			imageUpdated( getZDrawer(context) );
			return null;
		}});
		// Writes only the alpha byte of every pixel. The value is cut to 8 bits and shifted into
		// the top byte, so 128 becomes 0x80000000 under mask 0xFF000000. "opaque" means 255 and
		// "transparent" means 0.
		context.put("fill-alpha", new Function("fill-alpha", true, 0) { protected Object _getKeyed( Map context, List args ) {
			Object k = args.get(0);
			int alpha=0;
			if( "opaque".equals(k.toString()) ) {
				alpha = 255;
			} else if( "transparent".equals(k.toString()) ) {
				alpha = 0;
			} else {
				alpha = zenririo.Util.getInt(k);
			}
			getZDrawer(context).getZImage().fillColorMasked((alpha&0xFF)<<24, 0xFF000000);
			imageUpdated( getZDrawer(context) );
			return null;
		}});
		// The new sky takes its seed from the caller's context, replacing its default of 0.
		context.put("create-sky", new Function("create-sky", true, 0) { protected Object _getKeyed( Map context, List args ) {
			Sky s = new Sky();
			s.setProp("seed", context.get("seed"));
			return s;
		}});
		return context;
	}
	
	/**
	 * Parses config text held in memory, labelled "tree config" for AnimationConfig.read. IO
	 * errors are rethrown unchecked.
	 */
	public void loadConfig(String s) {
		try { loadConfig(new BufferedReader(new StringReader(s)), "tree config"); } catch( IOException e ) {
			throw new RuntimeException(e);
		}
	}
	
	public void loadConfig(BufferedReader reader, String filename) throws IOException {
		this.setConfig(AnimationConfig.read(reader, filename));
	}
	
	public void setConfig( AnimationConfig config ) {
		this.config = config;
		// The PNG filter was built with whatever config existed at that time. In main this is
		// null when -o or -op comes before the config file is loaded, so the new
		// config is pushed into the existing filter here. This bypasses the output lock because it
		// changes no sink.
		if( outputSink.imageSink instanceof ZImageToPngFilter ) {
			((ZImageToPngFilter)outputSink.imageSink).config = config;
		}
	}
	
	/**
	 * String-keyed map used for script contexts, the cache and the args map.
	 */
	protected Map createContext() {
		return new StringKeyedMap(new HashMap());
	}
	
	/**
	 * Renders the selected frames in order. The read-only config view and the "cache" map are
	 * built once and shared by every frame, so scripts can keep data across frames in "cache". The
	 * rest of scriptContext is rebuilt for each frame. When checkStatus returns true, the method
	 * returns at once.
	 */
	public void drawFrames() {
		Map scriptCache = createContext();
		Map scriptConfigObject = createContext();
		scriptConfigObject.put("objects", Collections.unmodifiableMap(config.objects));
		scriptConfigObject.put("metadata", Collections.unmodifiableMap(config.metadata));
		// Scripts see the config objects and metadata through unmodifiable views.
		scriptConfigObject = Collections.unmodifiableMap(scriptConfigObject);

		int frameCount = config.frameCount;
		// Rotating configs are capped at 360 frames, and an unlimited count of -1 also becomes
		// 360.
		if( config.rotation && (frameCount > 360 || frameCount == -1) ) frameCount = 360;
		long seed = (seedOverride == null ? config.seed : seedOverride.longValue());
		int drawnFrames = 0;
		// The loop stops at frameCount unless it is -1, and after endFrame unless that is -1. With
		// -frame 5, start and end are both 5, so only frame 5 is tried.
		for( int i=startFrame; (frameCount == -1 || i < frameCount) && (endFrame == -1 || i <= endFrame); ++i ) {
			if( (i%skipFramesCount) != skipFramesOffset ) continue;
			// Integer arithmetic: frame 3 of 120 gives 3*360/120 = 9 degrees.
			int angle = i*360/frameCount;
			DecimalFormat seedFmt = new DecimalFormat("00000000000000000000");
			DecimalFormat rotFmt = new DecimalFormat("0000");
			// The name is the seed padded to 20 digits, a dash, then the angle (for rotating
			// configs) or the frame index (otherwise) padded to 4 digits. Seed 42 at frame 7
			// without rotation gives 00000000000000000042-0007.
			String frameName = seedFmt.format(seed)+"-"+rotFmt.format(config.rotation ? angle : i);
			String frameTitle = "Frame "+frameName;
			// Checked before any drawing, so a skipped frame builds no context or drawer.
			if( renderOnlyNewFrames && isFrameSaved(frameName) ) continue;
			AffineTransform3D rot;
			if( config.rotation ) {
				// Rotates about the y axis by i/frameCount of a full turn. The same rot also turns
				// the light vector below, so the light turns with the scene.
				rot = new AffineTransform3D().rotate(0,1,0,(float)(i*Math.PI*2/frameCount));
			} else {
				rot = new AffineTransform3D();
			}
			AffineTransform3D pos = new AffineTransform3D();
			// Each frame gets a fresh context. Later putAll calls win, so a config object
			// overrides a built-in function with the same name.
			scriptContext = createContext();
			scriptContext.putAll(StandardFunctions.getSafeFunctions());
			scriptContext.putAll(getScriptableFunctions());
			scriptContext.putAll(config.objects);
			scriptContext.put("canvas-size", config.imageSize);
			scriptContext.put("canvas-origin", config.imageOrigin);
			scriptContext.put("z-scale", new Float(config.zScale));
			scriptContext.put("shininess", new Float(config.shininess));
			scriptContext.put("perspective", config.perspective);
			scriptContext.put("seed", new Long(seed));
			scriptContext.put("headless", (imageUI == null));
			scriptContext.put("frame", Util.integer(i));
			// The starting transform is the frame rotation combined with an identity position.
			setTransform(scriptContext, pos.applyTo(rot));
			setThreadGroup(scriptContext, threadableGroup);
			scriptContext.put("frame-name", frameName);
			scriptContext.put("frame-title", frameTitle);
			scriptContext.put("light-vector", rot.applyTo(config.lightVector));
			scriptContext.put("config", scriptConfigObject);
			scriptContext.put("cache", scriptCache);
			scriptContext.put("args", scriptArgs);
			scriptContext.put("argv", scriptArgv);
			// The drawer factory reads canvas-size, canvas-origin, perspective and z-scale from
			// the context, so it must be called after those are set.
			ZDrawer zdrawer = getNewZDrawer(scriptContext);
			setZDrawer(scriptContext, zdrawer);
			
			if( imageUI != null ) {
				imageUI.setText(frameTitle);
				imageUI.setTitle(frameTitle);
			}
			
			// A true result abandons the loop, so the finishing message is not shown either.
			if( checkStatus() ) return;
			
			// main may be evaluable code, run in the frame context, or a ZDrawable, drawn with the
			// frame transform. Any other type draws nothing but still counts as a drawn frame.
			Object main = config.objects.get("main");
			if( main == null ) {
				throw new RuntimeException("No 'main' object specified");
			} else if( main instanceof Evaluable ) {
				Object rv = ((Evaluable)main).evaluate(scriptContext);
				if( rv instanceof VError ) {
					throw new ScriptException("Script error", (VError)rv);
				}
			} else if( main instanceof ZDrawable ) {
				((ZDrawable)main).draw(zdrawer, pos.applyTo(rot), scriptContext);
			}
			
			// Shading runs before shadows, both on the finished image and each after a status
			// check.
			if( config.autoShade ) {
				if( checkStatus() ) return;
				light(scriptContext, zdrawer);
			}
			if( config.autoShadow ) {
				if( checkStatus() ) return;
				shadow(scriptContext, zdrawer);
			}
			// Without autoOutput, a frame is written only if the script calls save-background or
			// output.
			if( config.autoOutput ) {
				saveBackground(scriptContext);
			}
			
			++drawnFrames;
		}
		if( imageUI != null ) {
			String title = "Finished drawing "+drawnFrames+" frames";
			imageUI.setText(title);
			imageUI.setTitle(title);
		}
	}
	
	/**
	 * Stops script threads first, then detaches from the UI, then stops this threadable.
	 */
	public void stop() {
		threadableGroup.stop();
		if( imageUI != null ) disconnectUI(imageUI);
		super.stop();
	}
	
	/**
	 * UI start and stop become resume and pause of the render thread; closing the window stops
	 * everything.
	 */
	public void uiStarted() {
		resume();
	}
	public void uiStopped() {
		pause();
	}
	public void uiClosed() {
		stop();
	}

	protected String getThreadName() { return "Animator"; }
	
	/**
	 * With popup set, creates the window first and makes it imageUI. The window is engine-backed,
	 * or plain and refreshed every 500 ms. Then it connects input, draws all frames and
	 * disconnects. config must be loaded before run, because the window size comes from it.
	 */
	public void run() {
		if( popup ) {
			int[] imageSize = config.imageSize;
			final SimpleImageFrame sif;
			if( useEngineInPopup ) {
				Engine e = new Engine();
				sif = new SimpleImageFrame(imageSize[0], imageSize[1], e, roomId);
				useEngineZDrawerSource(e, roomId, sif);
			} else {
				sif = new SimpleImageFrame(imageSize[0], imageSize[1]);
			}
			sif.addSimpleUIListener(this);
			sif.setVisible(true);
			if( !useEngineInPopup ) sif.startImageRefreshThread(500);
			imageUI = sif;
		}

		if( imageUI != null ) {
			imageUI.setTitle("Animating");
			connectUI(imageUI);
		}
		drawFrames();
		if( imageUI != null ) disconnectUI(imageUI);
	}
	
	/**
	 * Feeds the window's key, mouse and wheel events into inputManager, whose listeners pass them
	 * on to script handlers.
	 */
	protected void connectUI( SimpleImageUI ui ) {
		ui.addSimpleUIListener(this);

		ui.addKeyListener(inputManager);
		ui.addMouseListener(inputManager);
		ui.addMouseMotionListener(inputManager);
		ui.addMouseWheelListener(inputManager);
	}
	
	/**
	 * Reverses connectUI; afterwards no window input reaches scripts.
	 */
	protected void disconnectUI( SimpleImageUI ui ) {
		ui.removeSimpleUIListener(this);

		ui.removeKeyListener(inputManager);
		ui.removeMouseListener(inputManager);
		ui.removeMouseMotionListener(inputManager);
		ui.removeMouseWheelListener(inputManager);
	}
	
	public static final String USAGE = (
	 "Usage: Animator [options] [arg=value ...] <config-file> [script args]\n"+
	 "Options:\n"+
	 "  -headless            ; do not pop up an interactive window\n"+
	 "  -frame <x>           ; render a single frame, x\n"+
	 "  -new-frames          ; skip frames that are already rendered\n"+
	 "  -o < file>            ; specify output file for a single frame\n"+
	 "  -op <prefix>         ; specify prefix for multiple output files\n"+
	 "  -random              ; pick a random seed\n"+
	 "  -seed <integer>      ; specify seed (default is configged or 0)\n"+
	 "  -skip-frames <x>+<y> ; only render frames where framenum % x = y\n"+
	 "  -start-frame <x>     ; start rendering at frame x\n").trim();
	
	/**
	 * Parses arguments in order, so position matters. -o and -op build the image sink with
	 * whatever config is loaded at that point, and setConfig later updates it. The first argument
	 * that neither starts with '-' nor contains '=' names the config file. Arguments after it, up
	 * to "--", become script argv. A later "--" replaces argv with everything after it.
	 */
	public static void main(String[] args) {
		Animator ta = new Animator();
		ta.popup = true;
		// Error and log output go to the process's standard streams, one line per message.
		ta.outputSink.setErrSink(
			new WriterMessageSink(new OutputStreamWriter(System.err))
		);
		ta.outputSink.setLogSink(
			new WriterMessageSink(new OutputStreamWriter(System.out))
		);
		if( args.length >= 1 ) {
			for( int i=0; i<args.length; ++i ) {
				if( "-headless".equals(args[i]) ) {
					ta.popup = false;
				} else if( "-o".equals(args[i]) ) {
					// The option's value is the next argument, and the loop index moves past it.
					ta.setOutputImageFile(args[++i]);
				} else if( "-op".equals(args[i]) ) {
					ta.setOutputImageFilePrefix(args[++i]);
				} else if( "-seed".equals(args[i]) || "-random".equals(args[i]) ) {
					// "-random" or "-seed random" draws a fresh seed; anything else must parse as a long.
					String v = "-random".equals(args[i]) ? "random" : args[++i];
					if( "random".equals(v) ) {
						Random r = new Random();
						r.nextLong(); // Discard one
						long seed = r.nextLong();
						ta.seedOverride = new Long(Math.abs(seed));
					} else {
						ta.seedOverride = Long.valueOf(v);
					}
				} else if( "-frame".equals(args[i]) ) {
					// Sets start and end to the same frame, so drawFrames tries only that frame.
					int frame = Util.parseInt(args[++i]);
					ta.startFrame = frame;
					ta.endFrame = frame;
				} else if( "-start-frame".equals(args[i]) ) {
					ta.startFrame = Util.parseInt(args[++i]);
				} else if( "-new-frames".equals(args[i]) ) {
					ta.renderOnlyNewFrames = true;
				} else if( "-skip-frames".equals(args[i]) ) {
					// "-skip-frames 3+1" splits on '+' into count 3 and offset 1.
					String[] dd = args[++i].split("\\+");
					ta.skipFramesCount = Util.parseInt(dd[0]);
					ta.skipFramesOffset = Util.parseInt(dd[1]);
				} else if( "--".equals(args[i]) ) {
					ta.scriptArgv = new ArrayList();
					for( ++i; i<args.length; ++i ) {
						ta.scriptArgv.add(args[i]);
					}
					break;
				} else if(
					"-h".equals(args[i]) ||
					"-?".equals(args[i]) ||
					"--help".equals(args[i])
				) {
					System.out.println(USAGE);
					System.exit(0);
				} else if( args[i].indexOf('=') != -1 ) {
					String k = args[i].substring(0,args[i].indexOf('='));
					String v = args[i].substring(args[i].indexOf('=')+1);
					ta.scriptArgs.put(k,v);
				} else if( args[i].charAt(0) != '-' ) {
					// End of options - config file follows
					String configPath = args[i];
					try {
						BufferedReader r = new BufferedReader(new FileReader(configPath));
						try {
							ta.loadConfig(r, configPath);
						} finally {
							r.close();
						}
					} catch( IOException e ) {
						throw new RuntimeException(e);
					}
					// Script args follow, up to a "--", which the next pass handles.
					for( ++i; i<args.length && !"--".equals(args[i]); ++i ) {
						ta.scriptArgv.add(args[i]);
					}
					// Steps back so the outer loop's increment lands on the "--" or past the end.
					--i;
				} else {
					System.err.println("Animator: Unrecognised option: "+args[i]);
					System.err.println(USAGE);
					System.exit(1);
				}
			}
		} else {
			System.err.println(USAGE);
			System.exit(1);
		}
		
		if( ta.config == null ) {
			System.err.println("Animator: No config specified");
			System.err.println(USAGE);
			System.exit(1);
		}
		
		// Without -o or -op, images go to the config's output-prefix, else to a default prefix.
		if( ta.outputSink.imageSink == null ) {
			ta.setOutputImageFilePrefix(ta.config.outputImageFilePrefix != null ? ta.config.outputImageFilePrefix : "output/default/");
		}
		// Starts the Animator threadable, whose run does the rendering.
		ta.start();
	}
}
