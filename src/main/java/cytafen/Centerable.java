package cytafen;

import cytafen.world.Locatable;

/** Something that can show the view centred on a location. */
public interface Centerable {
	/**
	 * Called with the location the view should be centred on.
	 */
	public void center(Locatable l);
}
