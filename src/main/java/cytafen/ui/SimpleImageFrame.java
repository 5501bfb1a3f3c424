/*
 * A top-level AWT window that wraps a SimpleImageApplet and passes the SimpleImageUI and
 * Centerable calls on to it. The same view can then run outside a browser. Showing the frame
 * starts the applet and hiding it stops the applet. Closing the window disposes the frame, which
 * destroys the applet. Static popupImage methods create, title and show a frame for one image in a
 * single call.
 */
package cytafen.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;

import cytafen.Centerable;
import cytafen.engine.Engine;
import cytafen.image.CImage;
import cytafen.image.ZImage;
import cytafen.world.Locatable;

public class SimpleImageFrame extends Frame implements SimpleImageUI, Centerable {
    /**
     * Width and height from the constructor, returned by getPreferredSize and so used by pack().
     */
    int psx, psy;

    protected SimpleImageApplet applet;

    /**
     * Calls the applet's init(engine) directly, since no browser does so here; a null engine gives
     * the image-only view. pack() then sizes the frame to w by h.
     */
    public SimpleImageFrame( int w, int h, Engine engine, String roomId ) {
        psx = w;
        psy = h;
        this.applet = new SimpleImageApplet();
        this.applet.init( engine );
        this.addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                dispose();
            }
        });
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        add(this.applet);
        pack();
    }

    public SimpleImageFrame( int w, int h ) {
        this( w, h, null, null );
    }

    /**
     * Sizes the frame to the image's width and height, then shows the image.
     */
    public SimpleImageFrame( CImage image ) {
        this( image.width, image.height );
        setImage( image );
    }

    /**
     * Visibility drives the applet's lifecycle: it is started before the frame appears and stopped
     * before the frame is hidden.
     */
    public void setVisible( boolean vis ) {
        if( vis ) {
            this.applet.start();
        } else {
            this.applet.stop();
        }
        super.setVisible( vis );
    }
    
    public void addSimpleUIListener( SimpleUIListener listener ) {
        this.applet.addSimpleUIListener( listener );
    }

    public void removeSimpleUIListener( SimpleUIListener listener ) {
        this.applet.removeSimpleUIListener( listener );
    }
    
    /**
     * Added to both the applet and the frame, so key events also reach the listener when the frame
     * itself has focus.
     */
    public void addKeyListener( KeyListener listener ) {
        this.applet.addKeyListener( listener );
        super.addKeyListener( listener );
    }
    
    public void removeKeyListener( KeyListener listener ) {
        this.applet.removeKeyListener( listener );
        super.removeKeyListener( listener );
    }
    
    public void addMouseListener( MouseListener listener ) {
        this.applet.addMouseListener( listener );
    }
    
    public void removeMouseListener( MouseListener listener ) {
        this.applet.removeMouseListener( listener );
    }
    
    public void addMouseMotionListener( MouseMotionListener listener ) {
        this.applet.addMouseMotionListener( listener );
    }

    public void removeMouseMotionListener( MouseMotionListener listener ) {
        this.applet.removeMouseMotionListener( listener );
    }

    public void addMouseWheelListener( MouseWheelListener listener ) {
        this.applet.addMouseWheelListener( listener );
    }

    public void removeMouseWheelListener( MouseWheelListener listener ) {
        this.applet.removeMouseWheelListener( listener );
    }
    
    /**
     * Reached from windowClosing as well as direct calls; destroying the applet first stops its
     * refreshers and sends uiClosed.
     */
    public void dispose() {
        applet.destroy();
        super.dispose();
    }

    public Dimension getPreferredSize() {
        return new Dimension( psx, psy );
    }
    
    public void setImage( CImage image ) {
        this.applet.setImage( image );
    }
    
    public void setText( String text ) {
        this.applet.setText( text );
    }
    
    public void center( Locatable loc ) {
        this.applet.center( loc );
    }

    public void refreshImage() {
        this.applet.refreshImage();
    }

    public void startImageRefreshThread( int interval ) {
        this.applet.startImageRefreshThread( interval );
    }

    public void stopImageRefreshThread() {
        this.applet.stopImageRefreshThread();
    }

    /**
     * -1 means no refresh thread is started.
     */
    public static void popupImage( String title, ZImage image ) {
        popupImage( title, image, -1 );
    }
    
    /**
     * Refresh starts only after the frame is shown, and only for a positive interval. The interval
     * is remembered, so hiding and reshowing the frame resumes refreshing.
     */
    public static void popupImage( String title, ZImage image, int refreshInterval ) {
        SimpleImageFrame frame = new SimpleImageFrame( image );
        frame.setTitle( title );
        frame.setVisible( true );
        if( refreshInterval > 0 ) frame.startImageRefreshThread( refreshInterval );
    }

    public Locatable getLocationAt( int x, int y ) {
        return this.applet.getLocationAt( x, y );
    }
}
