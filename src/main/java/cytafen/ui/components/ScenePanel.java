/*
 * Shows part of an engine's world on an AWT canvas, centered on a point in one room. The center()
 * methods store the room and point and tell the engine which room is the active center. paint()
 * then draws that room and its neighbors through their scene renderers, shifted so the center
 * point lands in the middle of the canvas, and getLocationAt() maps canvas coordinates back into
 * the centered room. Redraws come from repaint(), from a timed background refresher, or from the
 * ticker the engine can run; the last two draw only renderers marked updated.
 */
package cytafen.ui.components;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import cytafen.Util;
import cytafen.Visitor;
import cytafen.engine.Engine;
import cytafen.engine.EngineRunnable;
import cytafen.thread.AbstractThreadable;
import cytafen.thread.NiceAbstractThreadable;
import cytafen.ui.SceneRenderer;
import cytafen.world.Locatable;
import cytafen.world.Location;
import cytafen.world.Neighbor;
import cytafen.world.Room;
import cytafen.world.Scene;

public class ScenePanel extends Canvas {
    Engine engine;
    /**
     * View center: a room id plus a point in that room's coordinates; while roomId is null, paint
     * draws nothing and getLocationAt returns null.
     */
    String roomId;
    int x, y;
    
    /**
     * The getters return these objects as they are, and the setters store the Dimension passed in.
     */
    protected Dimension minimumSize = new Dimension( 0, 0 );
    protected Dimension maximumSize = new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
    protected Dimension preferredSize = new Dimension( 512, 384 );

    public Dimension getMinimumSize() { return minimumSize; }
    public void setMinimumSize( Dimension ms ) { this.minimumSize = ms; }

    public Dimension getMaximumSize() { return maximumSize; }
    public void setMaximumSize( Dimension ms ) { this.maximumSize = ms; }

    public Dimension getPreferredSize() { return preferredSize; }
    public void setPreferredSize( Dimension ms ) { this.preferredSize = ms; }

    public ScenePanel() {
        setBackground( new Color( 48, 32, 16 ) );
    }
    
    public ScenePanel( Engine e ) {
        this();
        setEngine( e );
    }
       
    public void setEngine( Engine e ) {
        engine = e;
        repaint();
    }
    
    /** Centers the view on the given point of the given room. */
    public void center( String roomId, Integer x, Integer y ) {
        // Unboxes the arguments, so a null Integer throws NullPointerException.
        center( roomId, x.intValue(), y.intValue() );
    }
    
    /** Centers the view in the midpoint of the given room. This requires an
     *  engine to figure out how big the room is... */
    public void center( String roomId ) {
        Room r = engine.getRoom( roomId );
        // An unknown room leaves the view with a null room, so nothing is painted; the point
        // becomes the canvas midpoint, e.g. (256, 192) on a 512x384 canvas.
        if ( r == null ) center( null, getWidth()/2, getHeight()/2 );
        else center( roomId, r.width/2, r.height/2 );
    }
       
    public void center( String roomId, int x, int y ) {
        this.roomId = roomId;
        this.x = x;
        this.y = y;
        // The engine is told of the new center only when both are known; clearing the view with a
        // null room leaves the engine's active center as it was.
        if ( engine != null && roomId != null ) {
            engine.setActiveCenter( roomId );
        }
        repaint();
    }
    
    public void center( Locatable l ) {
        // A null locatable clears the room, so the panel goes blank.
        if ( l == null ) center( null, 0, 0 );
        else center( l.getRoomId(), l.getX(), l.getY() );
    }
    
    /**
     * With center x = 300 and a width of 512, left is 300 - 256 = 44, so canvas column 0 shows
     * room column 44.
     */
    public int getLeft() {	return x - getWidth()/2; }
    public int getTop() {	return y - getHeight()/2; }
    
    /**
     * Normal AWT painting redraws every renderer, updated or not.
     */
    public void paint( final Graphics g ) {
        paint( g, true );
    }

    /**
     * With all false, renderers whose updated flag is false are skipped; the refresher and the
     * ticker use this to redraw only what changed.
     */
    public void paint( final Graphics g, final boolean all ) {            
        if ( roomId == null ) return;
        if ( engine == null ) return;
        
        Room r = engine.getRoom( roomId );
        if ( r == null ) return;
        
        // Adding tx turns room coordinates into canvas ones: with left = 44, room x 44 lands at
        // canvas x 0.
        final int tx = -getLeft();
        final int ty = -getTop();
        
        r.eachNeighborAndSelf( new Visitor() {
            public Object visit( Object target ) {                 
                Neighbor n = (Neighbor) target;
                Scene s = engine.getScene( n.roomId );
                if ( s == null ) return null;
                // The scene is updated before the renderer checks, so this happens even when its
                // renderer is missing or skipped.
                s.update();
                SceneRenderer ren = engine.getSceneRenderer( n.roomId );
                if ( ren == null ) return null;
                if ( !(all || ren.updated) ) return null;              
                // Each neighbor's x, y is added to the shift, placing its scene at that offset
                // from the centered room.
                ren.draw( g, tx + n.x, ty + n.y );
                
                return null;
            }
        });
    }
    
    public Location getLocationAt( int x, int y, int layer ) {
        if ( roomId == null ) return null;
        if ( engine == null ) return null;
        Room r = engine.getRoom( roomId );
        if ( r == null ) return null;
        
        // Inverse of the shift in paint: with left = 44, canvas x 10 maps to room x 54; the layer
        // is passed through unchanged.
        int ox = getLeft() + x;
        int oy = getTop() + y;
        
        return r.getLocationAt( ox, oy, layer );
    }
    
    /// -- Manual/automatic refreshes ---- ---- ---- ---- ---- ---- ---- ---- --
    
    protected int refreshInterval = 100;
    
    /**
     * Sleeps first and then paints, so the first redraw comes one interval after start;
     * refreshInterval is read on each pass, and an interrupt during the sleep is rethrown as
     * RuntimeException, ending the loop.
     */
    protected AbstractThreadable refresher = new NiceAbstractThreadable() {
        protected String getThreadName() {
            return "Scene panel refresh thread";
        }

        public void run() {
            while (!shouldStop) {
                try {
                    Thread.sleep( refreshInterval );
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                Util.invokeAndWait( new Runnable() {
                    public void run() {
                        Graphics g = getGraphics();
                        // getGraphics() returns null while the canvas is not displayable, so that
                        // pass is skipped; the context is disposed because it was obtained here
                        // rather than handed in by AWT.
                        if ( g != null ) { ScenePanel.this.paint( g, false ); g.dispose(); }
                    }
                });
            }
        }
    };
    
    public void startRefresher( int interval ) {        
        // Set before start so the first sleep already uses the new interval.
        refreshInterval = interval;
        refresher.start();
    }
    
    public void stopRefresher() {
        refresher.stop();
    }
    
    public EngineRunnable getTicker() {
        return new EngineRunnable() {
            // The engine passed in is not used; painting goes through this panel's own engine.
            public void run( Engine e ) {
                Graphics g = getGraphics();
                if ( g != null ) { ScenePanel.this.paint( g, false ); g.dispose(); }
            }
        };
    }
}
