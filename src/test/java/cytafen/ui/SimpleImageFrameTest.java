/*
 * Shows ZImages in a real window and reads the screen with Robot, to see that a popup shows its
 * image and redraws it when the same image's pixels change. It also checks the order in which the
 * frame tells listeners about hiding, showing, a key press on the panel and closing. Finally it
 * checks that an ImagePanel's refresh thread throws nothing while its image is swapped and
 * cleared.
 */
package cytafen.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cytafen.image.CImage;
import cytafen.image.ZImage;
import cytafen.ui.components.ImagePanel;

/** A popped up image is shown and refreshed; UI and input listeners are told. */
public class SimpleImageFrameTest {
	final List heard = new ArrayList();

	static Frame findFrame(String title) {
		Frame[] fs = Frame.getFrames();
		for( int i=0; i<fs.length; ++i ) {
			// Only displayable frames match, so a disposed frame with the same title is passed
			// over.
			if( title.equals(fs[i].getTitle()) && fs[i].isDisplayable() ) return fs[i];
		}
		return null;
	}

	static ImagePanel findImagePanel(Component c) {
		if( c instanceof ImagePanel ) return (ImagePanel)c;
		if( c instanceof Container ) {
			Component[] cs = ((Container)c).getComponents();
			for( int i=0; i<cs.length; ++i ) {
				ImagePanel p = findImagePanel(cs[i]);
				if( p != null ) return p;
			}
		}
		return null;
	}

	/** The screen colour at the middle of the panel, once it is c (or after 5 seconds). */
	static int screenAt(Component p, int c) throws Exception {
		Robot r = new Robot();
		Point o = p.getLocationOnScreen();
		int rgb = 0;
		for( int i=0; i<100; ++i ) {
			rgb = r.getPixelColor(o.x + p.getWidth()/2, o.y + p.getHeight()/2).getRGB();
			if( rgb == c ) break;
			Thread.sleep(50);
		}
		return rgb;
	}

	/**
	 * invokeAndWait runs the step on the event thread and returns after it, so any listener calls
	 * the step causes come before the next step.
	 */
	void onAwt(Runnable r) throws Exception { EventQueue.invokeAndWait(r); }

	@Test(timeout=60000)
	public void popupShowsAndRefreshesImageAndTellsListeners() throws Exception {
		final ZImage img = new ZImage(40, 40);
		img.fill(0xff00ff00, ZImage.zdata(0, 0));
		SimpleImageFrame.popupImage("popped up", img, 50);
		final SimpleImageFrame f = (SimpleImageFrame)findFrame("popped up");
		ImagePanel p = findImagePanel(f);
		assertEquals(0xff00ff00, screenAt(p, 0xff00ff00));
		// The same image object is refilled without a new setImage, so red can appear only through
		// refreshing.
		img.fill(0xffff0000, ZImage.zdata(0, 0));
		assertEquals(0xffff0000, screenAt(p, 0xffff0000));

		f.addSimpleUIListener(new SimpleUIListener() {
			public void uiClosed() { heard.add("closed"); }
			public void uiStarted() { heard.add("started"); }
			public void uiStopped() { heard.add("stopped"); }
		});
		f.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { heard.add("key "+e.getKeyCode()); }
		});
		// Hiding and then showing the frame is heard as stopped and then started.
		onAwt(new Runnable() { public void run() { f.setVisible(false); } });
		onAwt(new Runnable() { public void run() { f.setVisible(true); } });
		// The key event is sent to the panel, yet the listener was added to the frame.
		p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		onAwt(new Runnable() { public void run() {
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		}});
		assertEquals("[stopped, started, key "+KeyEvent.VK_A+", closed]", heard.toString());
		assertFalse(f.isDisplayable());
	}

	@Test(timeout=60000)
	public void refreshSurvivesImageChanges() throws Exception {
		final List died = new ArrayList();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on the refresh thread reach no test code, so this handler collects
		// them; the old handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) { died.add(e); }
		});
		try {
			ImagePanel p = new ImagePanel();
			p.startImageRefreshThread(0);
			// Swapping many times between two sizes and null gives the refresh many chances to run
			// between these calls.
			for( int i=0; i<2000; ++i ) {
				p.setImage(new CImage(60, 60));
				p.setImage(new CImage(10, 10));
				p.setImage((CImage)null);
			}
			p.stopImageRefreshThread();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals("[]", died.toString());
	}
}
