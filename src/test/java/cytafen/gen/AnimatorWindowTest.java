/*
 * Starts an Animator with a popup window and checks, through the window's ScenePanel and Label,
 * that the scene shows the brush and the moved sprite, that key handlers update the label, and
 * that the script sets the title. It also checks that closing the window ends the Animator thread
 * and disposes the frame. Each check polls with sleeps because the script runs on its own thread.
 */
package cytafen.gen;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import cytafen.Util;
import cytafen.ui.components.ScenePanel;

/** The Animator window shows the frame and the script's sprites through the engine. */
public class AnimatorWindowTest {
	/**
	 * The script reports key presses with the state of keys a and b. It moves a red sprite to
	 * (10,10) and then to (-10,-10), setting the title from the sprite's x in between.
	 */
	static final String CONFIG =
		"canvas-size = (list 64 64)\n"+
		"auto-output = false\n"+
		"main = {\n"+
		"	ui keydown = ufunc {k s} { ui text = (str \"key \" $k (keydown? a) (keydown? b)) }\n"+
		"	ui keytyped = ufunc {c s} { ui text = (str \"typed \" $c) }\n"+
		"	sleep 0.5\n"+
		"	call $plot\n"+
		"	s = sprite (list 8 8) { set-color 1 0 0; call $plot }\n"+
		"	move-sprite-to $s 10 10 100\n"+
		"	sleep 1\n"+
		"	ui title = (str \"Tree window \" ($s x))\n"+
		"	move-sprite-to $s -10 -10 100\n"+
		"	sleep 60\n"+
		"}\n";

	/**
	 * Searches the component tree depth first and gives the first component of class k, or null.
	 */
	static Component find(Component c, Class k) {
		if( k.isInstance(c) ) return c;
		if( c instanceof Container ) {
			Component[] cs = ((Container)c).getComponents();
			for( int i=0; i<cs.length; ++i ) {
				Component p = find(cs[i], k);
				if( p != null ) return p;
			}
		}
		return null;
	}

	static Thread findThread(String name) {
		for( Thread t : Thread.getAllStackTraces().keySet() ) {
			if( name.equals(t.getName()) && t.isAlive() ) return t;
		}
		return null;
	}

	/** Room pixels as the scene panel paints them: [brush at centre, sprite's new place, its old place] */
	static int[] shown(final ScenePanel p) {
		final int[] r = new int[3];
		// Painting runs on the event thread, and invokeAndWait returns only once r is filled.
		Util.invokeAndWait(new Runnable() { public void run() {
			BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.getGraphics();
			// The 64-pixel margin keeps a panel whose left or top is negative inside the image; ox
			// and oy then map a room point to its image pixel.
			g.translate(64, 64);
			p.paint(g);
			int ox = 64 - p.getLeft(), oy = 64 - p.getTop();
			r[0] = bi.getRGB(ox+32, oy+32);
			// With y pointing up and (32,32) as origin, (22,42) is room point (-10,-10) and
			// (42,22) is (10,10).
			r[1] = bi.getRGB(ox+22, oy+42);
			r[2] = bi.getRGB(ox+42, oy+22);
		}});
		return r;
	}

	static boolean red(int c) { return (c>>16&0xff) > 200 && (c>>8&0xff) < 60; }
	static boolean grey(int c) { return (c>>16&0xff) > 40 && (c>>16&0xff) == (c>>8&0xff); }

	@Test(timeout=60000)
	public void windowShowsFrameAndMovedSpriteAndClosingStops() throws Exception {
		Animator a = new Animator();
		a.popup = true;
		a.loadConfig(CONFIG);
		a.start();
		while( !(a.imageUI instanceof Frame) ) Thread.sleep(20);
		Frame f = (Frame)a.imageUI;
		final ScenePanel p = (ScenePanel)find(f, ScenePanel.class);
		int[] px = shown(p);
		// Waits up to 300 × 50 ms = 15 s for all three pixels to settle.
		for( int i=0; i<300 && !(grey(px[0]) && red(px[1]) && grey(px[2])); ++i ) {
			Thread.sleep(50);
			px = shown(p);
		}
		assertTrue("brush drawn: "+Integer.toHexString(px[0]), grey(px[0]));
		assertTrue("sprite at its new place: "+Integer.toHexString(px[1]), red(px[1]));
		assertTrue("old place redrawn: "+Integer.toHexString(px[2]), grey(px[2]));

		Util.invokeAndWait(new Runnable() { public void run() {
			// Pressing A (code 65) while the handler reads a as down and b as up gives "key
			// 65truefalse".
			p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		}});
		Label label = (Label)find(f, Label.class);
		for( int i=0; i<100 && !"key 65truefalse".equals(label.getText()); ++i ) Thread.sleep(50);
		assertEquals("key 65truefalse", label.getText());
		Util.invokeAndWait(new Runnable() { public void run() {
			p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
		}});
		for( int i=0; i<100 && !"typed 97".equals(label.getText()); ++i ) Thread.sleep(50);
		assertEquals("typed 97", label.getText());
		// The title was set between the moves, when the sprite was at x 42.
		assertEquals("Tree window 42", f.getTitle());

		Thread t = findThread("Animator");
		assertNotNull(t);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		t.join(10000);
		assertFalse(t.isAlive());
		Util.invokeAndWait(new Runnable() { public void run() {} }); // the close has been handled
		assertFalse(f.isDisplayable());
	}
}
