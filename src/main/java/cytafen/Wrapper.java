package cytafen;

/** An object that stands for another one. */
public interface Wrapper {
	/**
	 * WrapUtil.getWrapped follows this until it reaches the class it needs.
	 */
	public Object getWrapped();
}
