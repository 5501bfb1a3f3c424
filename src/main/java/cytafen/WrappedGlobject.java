package cytafen;

import zenririo.callable.Globject;

/**
 * A script object that carries a Java object, so scripts can call methods on it and the
 * functions it is handed back to can unwrap it.
 */
public class WrappedGlobject extends Globject implements Wrapper {
	protected Object wrapped;

	public WrappedGlobject(Object wrapped) {
		// The name is taken from the wrapped object's text when made and is not updated later.
		super("Wrapped "+wrapped);
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}
}
