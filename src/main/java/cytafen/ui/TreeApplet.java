/*
 * Applet that runs an Animator from a configuration string and hands its outputs to the page as
 * JSON. startProcessing builds the animator and its data queue, and getNewOutputJSON drains that
 * queue. The pause, resume and stop methods act on the animator and the image refresh thread
 * together.
 */
package cytafen.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cytafen.engine.Engine;
import cytafen.gen.Animator;
import cytafen.io.IOUtil;

import togos.io.json.JSON;

public class TreeApplet extends SimpleImageApplet {
	protected List dataQueue;
	protected Animator animator;
	
	String roomId = "the-applet-room";
	
	public void init() {
		super.init(new Engine());
		setText("Nothing loaded yet");
	}
	
	public void stopAnimation() {
		if( animator != null ) {
			animator.stop();
			animator = null;
		}
	}
	public void pauseAnimation() {
		if( animator != null ) animator.pause();
	}
	public void resumeAnimation() {
		if( animator != null ) animator.resume();
	}
	
	public void startProcessing( String config ) {
		// Stops any earlier animator first, so only one runs. If loading the config fails, the new
		// animator is kept but never started and no refresh thread begins.
		stopAnimation();
		
		animator = new Animator();
		if( engine != null ) {
			animator.useEngineZDrawerSource( engine, roomId, this );
		}
		animator.imageUI = this;
		animator.popup = false;
		dataQueue = animator.useDataQueue();
		animator.lockOutputs();
		try {
			animator.loadConfig( config );
		} catch( Exception e ) {
			this.setText("Error while attempting to load config - see stderr for details");
			System.err.println("Error while attempting to load config");
			e.printStackTrace();
			return;
		}
		animator.start();
		startImageRefreshThread(scenePanel == null ? 500 : 50);
	}
	
	public void pauseProcessing() {
		pauseAnimation();
		pauseImageRefreshThread();
	}
	
	public void resumeProcessing() {
		resumeAnimation();
		resumeImageRefreshThread();
	}
	
	public void stopProcessing() {
		stopAnimation();
		stopImageRefreshThread();
	}
	
	public String getNewOutputJSON() {
		Object[] om;
		Map o;
		List info = new ArrayList();
		// Each entry is {content, metadata}. Image content must be a byte array and becomes a data
		// URI in the given format; other roles need a CharSequence. A mismatched entry is logged
		// but still listed with its role and title, without content. A missing or empty queue
		// encodes an empty list.
		while( dataQueue != null && dataQueue.size() > 0 ) {
			om = (Object[])dataQueue.remove(0);
			Map metadata = (Map)om[1];
			o = new HashMap();
			String role = metadata.get("role").toString(); 
			if( "image".equals(role) ) {
				if( om[0] instanceof byte[] ) {
					byte[] data = (byte[])om[0];
					o.put("content-ref", IOUtil.bytesToDataUri( data, metadata.get("format").toString() ));
				} else {
					System.err.println("Output of role 'image' expected to be byte array, but is "+ (om[0] == null ? "null" : om[0].getClass().getName()));
				}
			} else {
				if( om[0] instanceof CharSequence ) {
					o.put("content", om[0]);
				} else {
					System.err.println("Output of role '"+role+"' expected to be CharSequence, but is "+ (om[0] == null ? "null" : om[0].getClass().getName()));
				}
			}
			o.put("role", role);
			o.put("title", metadata.get("title"));
			info.add(o);
		}
		return JSON.encodeObject(info);
	}
}
