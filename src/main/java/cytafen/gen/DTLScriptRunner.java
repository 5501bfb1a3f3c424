package cytafen.gen;

import java.util.Map;

import zenririo.callable.BaseEvaluable;
import zenririo.value.VError;

import cytafen.thread.NiceAbstractThreadable;
import cytafen.thread.ThreadableGroup;

/**
 * Runs a piece of script in the given context on a thread of its own.
 */
public class DTLScriptRunner extends NiceAbstractThreadable {
	protected Map context;
	protected Object code;
	protected String name;

	public DTLScriptRunner(Map context, Object code, String name) {
		this.context = context;
		this.code = code;
		this.name = name;
	}

	protected String getThreadName() {
		return name;
	}

	/** The script cannot poll for a pause, so its thread is suspended until resumed. */
	public void pause() {
		// Not suspended when called from the script's own thread: that thread would stop inside
		// this call.
		super.pause();
		Thread t = thread;
		if( t != null && t != Thread.currentThread() ) t.suspend();
	}
	public void resume() {
		super.resume();
		Thread t = thread;
		// Resumed whether or not pause suspended it.
		if( t != null ) t.resume();
	}

	public void run() {
		try {
			Object rv = BaseEvaluable.getEvaluable(context, code).evaluate(context);
			if( rv instanceof VError ) {
				System.err.println("Script error in thread '"+name+"': "+rv);
			}
		} finally {
			ThreadableGroup g = Animator.getThreadGroup(context);
			if( g != null ) g.removeThreadable(this);
		}
	}
}
