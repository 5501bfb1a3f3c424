package cytafen.ui.components;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import cytafen.image.CImage;
import cytafen.image.ZImage;

/** This class can be configured to display a certain image, centered.
 *  A CImage is shown through a MemoryImageSource whose pixels are
 *  updated by refreshImage() when the framebuffer changes.                   */
public class ImagePanel extends Canvas {
    /** Constructs a new ImagePanel, set to displaying a certain image. */
    public ImagePanel(ZImage image ) {
        setBackground( Color.BLACK );
        setImage( image );
    }
    
    /** Constructs a new ImagePanel but doesn't immediately pick an image
     *  to display. */
    public ImagePanel() {
        this( (ZImage) null );
    }
    
    /**
     * Null until an image is set; paint() draws nothing and getPreferredSize() falls back to
     * 1000x1000 while it is null.
     */
    public Image image;
    
    public void paint( Graphics g ) {
        if ( image == null ) return;
        
        int mw = getWidth();
        int mh = getHeight();
        
        int iw = image.getWidth( null );
        int ih = image.getHeight( null );
        
        // Centers the image, so a panel smaller than the image gives a negative offset and crops
        // both sides evenly, e.g. 100 wide panel, 300 wide image gives x = -100.
        int x = mw/2 - iw/2;
        int y = mh/2 - ih/2;
        
        g.drawImage( image, x, y, null );
    }
    
    /** Makes the next update clear the background before painting. */
    public void repaintClear() {
        needClear = true;
        repaint();
    }
    
    protected boolean needClear;
    
    /**
     * Overriding update() skips the default background clear, which avoids flicker on frequent
     * refreshes but leaves old pixels when the image shrinks or moves; repaintClear() covers that
     * case.
     */
    public void update( Graphics g ) {
        /// Only clear the background when requested, otherwise just paint over it
        if ( needClear ) {
            needClear = false;
            super.update( g );
        } else paint( g );
    }

    
    public Dimension getMinimumSize() {
        return new Dimension( 0, 0 );
    }
    public Dimension getMaximumSize() {
        return new Dimension( 6000, 6000 );
    }
    public Dimension getPreferredSize() {
        if ( image == null ) return new Dimension( 1000, 1000 );
        return new Dimension( image.getWidth(null), image.getHeight(null) );
    }
    
    public void setImage( Image i ) {
        this.image = i;
        validate();
        repaint();
    }
    
    public synchronized void refreshImage() {
        // Does nothing until a CImage is bound, so the refresh thread can run before
        // setImage(CImage) is called.
        if ( cimage == null || imageSource == null || backBuffer == null ) return;
        /// Opaque pixels are copied, all others get the background color
        int[] c = cimage.color;
        // Assumes cimage.color holds at least width*height entries; the back buffer is sized from
        // the same width and height.
        for ( int i=cimage.width*cimage.height-1; i >= 0; i-- ) {
            // Any pixel with alpha below 0xFF, even partly transparent, is replaced outright by
            // bgcolor rather than blended.
            backBuffer[ i ] = (c[i] & 0xFF000000) == 0xFF000000? c[ i ] : bgcolor;
        }
        // Tells consumers of the animated source to reread backBuffer; without it the displayed
        // image stays stale.
        imageSource.newPixels();
        repaint();
    }
    int bgcolor = 0xFF330000;
        
    MemoryImageSource imageSource;
    protected CImage cimage;
    int[] backBuffer;
    public synchronized void setImage( CImage ci ) {
        // Setting the same CImage again keeps the existing buffer and source and does not repaint.
        if ( cimage == ci ) return;
        cimage = ci;
        if ( ci != null ) {
            cimage = ci;
            // A fresh buffer per CImage, sized to its dimensions; the MemoryImageSource reads this
            // array directly, so it must not be reassigned while the source is in use.
            backBuffer = new int[ ci.width*ci.height ];
            imageSource = new MemoryImageSource( ci.width, ci.height, backBuffer, 0, ci.width );
            // Animated mode is needed for newPixels() to push later changes; without it the image
            // shows only the first frame.
            imageSource.setAnimated( true );
            imageSource.setFullBufferUpdates( false );

            image = Toolkit.getDefaultToolkit().createImage( imageSource );
            refreshImage();
        } else {
            backBuffer = null;
            imageSource = null;
            setImage( (Image)null );
        }
        // A new image may be smaller than the old one, so the background is cleared once.
        repaintClear();
    }
    
    /// -- Auto updater -----------------------------------------------------
    
    public synchronized void stopImageRefreshThread() {
        if ( updaterThread == null ) return;
        // The interrupt ends the thread in its sleep, after any refreshImage() in progress.
        updaterThread.interrupt();
        updaterThread = null;
    }
    
    Thread updaterThread;
    
    public synchronized void startImageRefreshThread( final int refreshInterval ) {
        // Only one refresh thread at a time; a second start is ignored with a warning.
        if ( updaterThread != null ) {
            System.err.println( "Warning: tried to start image refresh thread, but it is already non-null" );
            return;
        }
        updaterThread = new Thread( new Runnable() {
            public void run() {
                try {
                    while ( true ) {
                        // Runs on this thread, not the event thread, so backBuffer can be
                        // rewritten while AWT reads it.
                        refreshImage();
                        Thread.sleep( refreshInterval );
                    }
                } catch ( InterruptedException e ) {
                    System.err.println( "Refresh thread interrupted" );
                }
            }
        }, "Image panel updater" );
        updaterThread.start();
    }
}
