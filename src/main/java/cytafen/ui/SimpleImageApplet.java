/*
 * An AWT applet that stacks a text label over an image panel and, when an engine is supplied, a
 * scene panel, showing one panel at a time. init(Engine) builds the components and picks the mode;
 * after that, setImage switches to the image panel and center switches to the scene panel. Input
 * listeners added to the applet are passed on to the child panels. start, stop and destroy drive
 * the panels' refreshers and notify the registered SimpleUIListeners. refreshInterval is the
 * shared state that lets a paused refresh be restarted later at the same rate.
 */
package cytafen.ui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BoxLayout;

import cytafen.Centerable;
import cytafen.Util;
import cytafen.engine.Engine;
import cytafen.image.CImage;
import cytafen.ui.components.ImagePanel;
import cytafen.ui.components.ScenePanel;
import cytafen.ui.components.TBLabel;
import cytafen.world.Locatable;

public class SimpleImageApplet extends Applet implements SimpleImageUI, Centerable {
    protected TBLabel label;
    /**
     * Raw set of SimpleUIListener instances; adding the same listener object twice keeps one
     * entry, so it is notified once per event.
     */
    protected Set simpleUIListeners = new HashSet(); /* SimpleUIListener */

    protected ScenePanel scenePanel;
    protected Engine engine;
    protected ImagePanel imagePanel;
    /**
     * Refresh period handed to both panels; zero means start() and resumeImageRefreshThread()
     * restart nothing. Set by startImageRefreshThread, cleared by stopImageRefreshThread, kept by
     * pauseImageRefreshThread.
     */
    protected int refreshInterval;

    /**
     * setMode treats any value other than MODE_IMAGE as scene mode.
     */
    public static final int MODE_IMAGE = 0;
    public static final int MODE_SCENE = 1;

    public String title;

    // Without an engine there is no scene panel and only the image panel is shown.
    public void init( Engine newEngine ) {
        this.engine = newEngine;

        this.label = new TBLabel();
        this.label.setBackground( Color.BLACK );
        this.label.setForeground( Color.GREEN );

        this.imagePanel = new ImagePanel();
        this.imagePanel.setBackground( Color.DARK_GRAY );
        if( engine != null ) {
            scenePanel = new ScenePanel( engine );
        }

        // Both panels are added in the order label, image panel, scene panel, and setMode then
        // hides whichever is not in use.
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        add( label );
        if( imagePanel != null ) add( imagePanel );
        if( scenePanel != null ) add( scenePanel );

        // Scene mode when an engine exists; otherwise only the image panel can be shown.
        if( newEngine != null ) {
            setMode( MODE_SCENE );
        } else {
            setMode( MODE_IMAGE );
        }
    }

    /**
     * Returns null when there is no scene panel; otherwise the scene panel resolves the point,
     * with 0 as its third argument.
     */
    public Locatable getLocationAt( int x, int y ) {
        if( this.scenePanel == null ) return null;

        return this.scenePanel.getLocationAt( x, y, 0 );
    }

    /**
     * Registered on every child and on the applet itself, so the listener hears key events
     * whichever of these components has focus.
     */
    public void addKeyListener( KeyListener listener ) {
        imagePanel.addKeyListener( listener );
        if( scenePanel != null ) scenePanel.addKeyListener( listener );
        label.addKeyListener( listener );
        super.addKeyListener( listener );
    }

    public void removeKeyListener( KeyListener listener ) {
        imagePanel.removeKeyListener( listener );
        if( scenePanel != null ) scenePanel.removeKeyListener( listener );
        label.removeKeyListener( listener );
        super.removeKeyListener( listener );
    }

    /**
     * Mouse listeners go only to the panels, so clicks on the label are not reported.
     */
    public void addMouseListener( MouseListener listener ) {
        imagePanel.addMouseListener( listener );
        if( scenePanel != null ) scenePanel.addMouseListener( listener );
    }

    public void removeMouseListener( MouseListener listener ) {
        imagePanel.removeMouseListener( listener );
        if( scenePanel != null ) scenePanel.removeMouseListener( listener );
    }

    public void addMouseMotionListener( MouseMotionListener listener ) {
        imagePanel.addMouseMotionListener( listener );
        if( scenePanel != null ) scenePanel.addMouseMotionListener( listener );
    }

    public void removeMouseMotionListener( MouseMotionListener listener ) {
        imagePanel.removeMouseMotionListener( listener );
        if( scenePanel != null ) scenePanel.removeMouseMotionListener( listener );
    }

    public void addMouseWheelListener( MouseWheelListener listener ) {
        imagePanel.addMouseWheelListener( listener );
        if( scenePanel != null ) scenePanel.addMouseWheelListener( listener );
    }

    public void removeMouseWheelListener( MouseWheelListener listener ) {
        imagePanel.removeMouseWheelListener( listener );
        if( scenePanel != null ) scenePanel.removeMouseWheelListener( listener );
    }

    /**
     * validate() re-lays out the container after the visibility change. With no engine, scene mode
     * hides the image panel and shows no panel at all.
     */
    public void setMode( int mode ) {
        if( mode == MODE_IMAGE ) {
            if( imagePanel != null ) imagePanel.setVisible( true );
            if( scenePanel != null ) scenePanel.setVisible( false );
        } else {
            if( imagePanel != null ) imagePanel.setVisible( false );
            if( scenePanel != null ) scenePanel.setVisible( true );
        }
        this.validate();
    }

    /**
     * Browser entry point: any value for the use-engine parameter, even an empty one, creates an
     * Engine. Only a missing parameter gives the image-only view.
     */
    public void init() {
        if( getParameter( "use-engine" ) != null ) {
            init( new Engine() );
        } else {
            init( null );
        }
    }

    /**
     * The image refresher restarts only if an interval was remembered. The scene panel's
     * startRefresher is then called with 50 in every case, after any call made with the remembered
     * interval.
     */
    public void start() {
        if( refreshInterval > 0 ) _startImageRefreshThread( refreshInterval );
        if( scenePanel != null ) scenePanel.startRefresher( 50 );

        for( Iterator i = simpleUIListeners.iterator(); i.hasNext(); ) {
            SimpleUIListener listener = (SimpleUIListener)i.next();
            listener.uiStarted();
        }
    }

    /**
     * Counterpart of start(): a following start() resumes refreshing at the remembered interval,
     * then listeners are told uiStopped.
     */
    public void stop() {
        _stopImageRefreshThread(); // don't clear the refresh interval
        for( Iterator i = simpleUIListeners.iterator(); i.hasNext(); ) {
            SimpleUIListener listener = (SimpleUIListener)i.next();
            listener.uiStopped();
        }
        if( scenePanel != null ) scenePanel.stopRefresher();
    }

    /**
     * Unlike stop(), the remembered interval is cleared, and uiClosed is sent after
     * super.destroy() and after the refreshers have stopped.
     */
    public void destroy() {
        stopImageRefreshThread(); // Also clear out refresh interval in case restarted.
        super.destroy();
        if( scenePanel != null ) scenePanel.stopRefresher();
        for( Iterator i = simpleUIListeners.iterator(); i.hasNext(); ) {
            SimpleUIListener listener = (SimpleUIListener)i.next();
            listener.uiClosed();
        }
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setting an image always switches to image mode, even while the scene panel is showing.
     */
    public void setImage( CImage image ) {
        if( imagePanel != null ) imagePanel.setImage( image );
        setMode( MODE_IMAGE );
    }

    public void setText( String text ) {
        label.setText( text );
    }

    /**
     * Only the panel that is currently visible is refreshed or repainted.
     */
    public void refreshImage() {
        if( imagePanel != null && imagePanel.isVisible() ) imagePanel.refreshImage();
        if( scenePanel != null && scenePanel.isVisible() ) scenePanel.repaint();
    }
    /**
     * Starts refreshing and remembers the interval so start() and
     * resumeImageRefreshThread() can restart it later.
     */
    public void startImageRefreshThread( int interval ) {
        refreshInterval = interval;
        _startImageRefreshThread( interval );
    }
    /**
     * Leaves refreshInterval untouched so resumeImageRefreshThread can restart at the same rate.
     */
    public void pauseImageRefreshThread() {
        _stopImageRefreshThread();
    }
    /**
     * Zeroing the interval means neither start() nor resumeImageRefreshThread() will restart
     * refreshing.
     */
    public void stopImageRefreshThread() {
        refreshInterval = 0;
        _stopImageRefreshThread();
    }
    /**
     * When the interval is 0, this only prints the message.
     */
    public void resumeImageRefreshThread() {
        System.out.println( "Restarting image refresh thread "+refreshInterval );
        if( refreshInterval > 0 ) _startImageRefreshThread( refreshInterval );
    }

    /**
     * Starts both panels at the same interval without recording it; the public wrappers decide
     * whether refreshInterval changes.
     */
    public void _startImageRefreshThread( int interval ) {
        if( imagePanel != null ) imagePanel.startImageRefreshThread( interval );
        if( scenePanel != null ) scenePanel.startRefresher( interval );
    }
    public void _stopImageRefreshThread() {
        if( imagePanel != null ) imagePanel.stopImageRefreshThread();
        if( scenePanel != null ) scenePanel.stopRefresher();
    }

    /**
     * Switches panels directly rather than through setMode. The image panel is hidden whether or
     * not a scene panel exists.
     */
    public void center( final Locatable location ) {
        if( scenePanel != null ) {
            scenePanel.setVisible( true );
            // Center later, via Util.invokeLater.
            Util.invokeLater( new Runnable() {
                public void run() {
                    scenePanel.center( location );
                }
            });
        } else {
            System.err.println( "Cannot center - no scene panel!" );
        }
        if( imagePanel != null ) {
            imagePanel.setVisible( false );
        }
        this.validate();
    }

    /**
     * Listeners added here are notified by start(), stop() and destroy().
     */
    public void addSimpleUIListener( SimpleUIListener listener ) {
        simpleUIListeners.add( listener );
    }

    public void removeSimpleUIListener( SimpleUIListener listener ) {
        simpleUIListeners.remove( listener );
    }
}
