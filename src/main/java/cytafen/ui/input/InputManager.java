/*
 * Sits between AWT components and other listeners: bind() registers it on a component, and each
 * event it receives first updates its own record of held keys, held mouse buttons and the last
 * mouse position, then is passed on to every listener of the matching kind added to it. Key codes
 * and button numbers are stored wrapped by Util.integer in HashSets. getInputState() copies the
 * record into a snapshot so a caller can read all of it at once while later events keep changing
 * the manager's own sets.
 */
package cytafen.ui.input;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import cytafen.Util;

/**
 *  Bundles other input listeners such as KeyListener and MouseListener.
 *  In addition, it keeps track of some useful information about input,
 *  such as the mouse's current position.
 */
public class InputManager implements 
           KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    
    /**
     *  Contains pieces of information about the current input state.
     */
    public static class InputState {
        /**
         * In a snapshot these are copies, so events after getInputState() do not change them.
         */
        public Set keysDown;
        public Set buttonsDown;
        int mouseX, mouseY;
            
        public boolean isKeyDown( int keyCode ) {
            return keysDown.contains( Util.integer( keyCode ) );
        }
        public boolean isButtonDown( int button ) {
            return buttonsDown.contains( Util.integer( button ) );
        }
    }
    
    /**
     *  Returns the current state of all input managed by this manager.
     *  Should be used when an entire collection of input data must be
     *  available all at once.
     */
    public InputState getInputState() {
        InputState is = new InputState();
        // New HashSets are built from the live sets; the mouse position is copied by value.
        is.keysDown = new HashSet( keysDown );
        is.buttonsDown = new HashSet( buttonsDown );
        is.mouseX = mouseX;
        is.mouseY = mouseY;
        return is;
    }
    
    /**
     * Attaches this InputManager to a Component.
     */
    public void bind( Component c ) {
        // Binding to several components merges their input into one state, and mouse positions are
        // then relative to whichever component sent the last motion event.
        c.addKeyListener( this );
        c.addMouseListener( this );
        c.addMouseWheelListener( this );
        c.addMouseMotionListener( this );
    }
    
    public void unbind( Component c ) {
        // Removes all four registrations; the held keys and buttons remain in the sets.
        c.removeKeyListener( this );
        c.removeMouseListener( this );
        c.removeMouseWheelListener( this );
        c.removeMouseMotionListener( this );
    }
    
    /**
     * A HashSet: adding the same listener twice registers it once, and listeners are not called in
     * the order they were added.
     */
    Set keyListeners = new HashSet();
    public void addKeyListener( KeyListener l ) { keyListeners.add( l ); }
    public void removeKeyListener( KeyListener l ) { keyListeners.remove( l ); }
           
    Set keysDown = new HashSet();
    public boolean isKeyDown( int keyCode ) {
        return keysDown.contains( Util.integer( keyCode ) );
    }
    public void keyPressed( KeyEvent e ) {
        // Recorded before forwarding, so a listener that calls isKeyDown() here already sees the
        // key as down; keyReleased below removes it first in the same way.
        keysDown.add( Util.integer( e.getKeyCode() ) );
        
        Iterator i = keyListeners.iterator();
        while ( i.hasNext() ) {
            KeyListener l = (KeyListener) i.next();
            // A listener that adds or removes key listeners on this manager during this loop
            // changes the set being iterated, which makes the HashSet iterator throw
            // ConcurrentModificationException.
            l.keyPressed( e );
        }
    }
    public void keyReleased( KeyEvent e ) {
        keysDown.remove( Util.integer( e.getKeyCode() ) );
        
        Iterator i = keyListeners.iterator();
        while ( i.hasNext() ) {
            KeyListener l = (KeyListener) i.next();
            l.keyReleased( e );
        }
    }
    public void keyTyped( KeyEvent e ) {
        // Typed events only pass through; they change no held-key state.
        Iterator i = keyListeners.iterator();
        while ( i.hasNext() ) {
            KeyListener l = (KeyListener) i.next();
            l.keyTyped( e );
        }
    }    
    
    Set mouseListeners = new HashSet();
    public void addMouseListener( MouseListener l ) { mouseListeners.add( l ); }
    public void removeMouseListener( MouseListener l ) { mouseListeners.remove( l ); }
      
    Set buttonsDown = new HashSet();
    
    public boolean isButtonDown( int button ) {
        return buttonsDown.contains( Util.integer( button ) );
    }
    
    public void mouseClicked( MouseEvent e ) {
        // Clicks, enter and exit change no state and are only forwarded.
        Iterator i = mouseListeners.iterator();
        while ( i.hasNext() ) {
            MouseListener l = (MouseListener) i.next();
            l.mouseClicked( e );
        }
    }
    public void mouseEntered( MouseEvent e ) {
        Iterator i = mouseListeners.iterator();
        while ( i.hasNext() ) {
            MouseListener l = (MouseListener) i.next();
            l.mouseEntered( e );
        }
    }    
    public void mouseExited( MouseEvent e ) {
        Iterator i = mouseListeners.iterator();
        while ( i.hasNext() ) {
            MouseListener l = (MouseListener) i.next();
            l.mouseExited( e );
        }
    }
    public void mousePressed( MouseEvent e ) {
        // Keyed by getButton(), so the same number must arrive in mouseReleased to clear it.
        buttonsDown.add( Util.integer( e.getButton() ) );
        Iterator i = mouseListeners.iterator();
        while ( i.hasNext() ) {
            MouseListener l = (MouseListener) i.next();
            l.mousePressed( e );
        }
    }
    public void mouseReleased( MouseEvent e ) {
        buttonsDown.remove( Util.integer( e.getButton() ) );
        Iterator i = mouseListeners.iterator();
        while ( i.hasNext() ) {
            MouseListener l = (MouseListener) i.next();
            l.mouseReleased( e );
        }
    }
    
    Set mouseMotionListeners = new HashSet();
    public void addMouseMotionListener( MouseMotionListener l ) { mouseMotionListeners.add( l ); }
    public void removeMouseMotionListener( MouseMotionListener l ) { mouseMotionListeners.remove( l ); }
    
    int mouseX, mouseY;
    
    public int getMouseX() { return mouseX; }
    public int getMouseY() { return mouseY; }
    
    public void mouseDragged( MouseEvent e ) {
        // Drags as well as plain moves update the position, so it keeps tracking while a button is
        // held.
        mouseX = e.getX();
        mouseY = e.getY();
        Iterator i = mouseMotionListeners.iterator();
        while ( i.hasNext() ) {
            MouseMotionListener l = (MouseMotionListener) i.next();
            l.mouseDragged( e );
        }
    }
    public void mouseMoved( MouseEvent e ) {
        mouseX = e.getX();
        mouseY = e.getY();
        Iterator i = mouseMotionListeners.iterator();
        while ( i.hasNext() ) {
            MouseMotionListener l = (MouseMotionListener) i.next();
            l.mouseMoved( e );
        }
    }
    
    Set mouseWheelListeners = new HashSet();
    public void addMouseWheelListener( MouseWheelListener l ) { mouseWheelListeners.add( l ); }
    public void removeMouseWheelListener( MouseWheelListener l ) { mouseWheelListeners.remove( l ); }
    
    public void mouseWheelMoved( MouseWheelEvent e ) {
        // Wheel events are only forwarded; no wheel state is kept.
        Iterator i = mouseWheelListeners.iterator();
        while ( i.hasNext() ) {
            MouseWheelListener l = (MouseWheelListener) i.next();
            l.mouseWheelMoved( e );
        }
    }

}
