/*
 * A Label whose size limits live in fields with setters, so layouts can be given fixed bounds; by
 * default it is held at 32 pixels high while free to stretch to any width, preferring 6000.
 */
package cytafen.ui.components;

import java.awt.Dimension;
import java.awt.Label;

/** Label which behaves nicely in flexible layouts. */
public class TBLabel extends Label {
    protected Dimension minimumSize = new Dimension( 0, 32 );
    protected Dimension maximumSize = new Dimension( Integer.MAX_VALUE, 32 );
    protected Dimension preferredSize = new Dimension( 6000, 32 );

    public Dimension getMinimumSize() { return minimumSize; }
    public void setMinimumSize( Dimension ms ) { this.minimumSize = ms; }

    public Dimension getMaximumSize() { return maximumSize; }
    public void setMaximumSize( Dimension ms ) { this.maximumSize = ms; }

    public Dimension getPreferredSize() { return preferredSize; }
    public void setPreferredSize( Dimension ms ) { this.preferredSize = ms; }
}
