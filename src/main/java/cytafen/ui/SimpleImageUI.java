/*
 * Operations shared by SimpleImageApplet and SimpleImageFrame: showing an image, setting the title
 * and text, and registering lifecycle and input listeners. They also map a screen point to a
 * Locatable.
 */
package cytafen.ui;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import cytafen.image.CImage;
import cytafen.world.Locatable;

public interface SimpleImageUI {
    public void setImage( CImage image );
    public void setTitle( String s );
    public void setText( String s );
    /**
     * In the implementations shown, these listeners receive uiStarted, uiStopped and uiClosed from
     * the applet's lifecycle.
     */
    public void addSimpleUIListener( SimpleUIListener listener );
    public void removeSimpleUIListener( SimpleUIListener listener );
    public void addKeyListener( KeyListener listener );
    public void removeKeyListener( KeyListener listener );
    public void addMouseListener( MouseListener listener );
    public void removeMouseListener( MouseListener listener );
    public void addMouseMotionListener( MouseMotionListener listener );
    public void removeMouseMotionListener( MouseMotionListener listener );
    public void addMouseWheelListener( MouseWheelListener listener );
    public void removeMouseWheelListener( MouseWheelListener listener );
    /** Might return null! */
    public Locatable getLocationAt( int x, int y );
}
