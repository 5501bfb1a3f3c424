/*
 * Runs a script in a TreeApplet placed in a frame and checks its queue of JSON outputs, pausing
 * and resuming, and the pixels drawn into its scene.
 */
package cytafen.ui;

import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.Test;

import cytafen.world.Scene;

public class TreeAppletTest {
	/**
	 * Appends new output every 50 ms until expected is found, for at most 200 tries, then asserts
	 * on the whole text.
	 */
	static String poll(TreeApplet applet, String json, String expected) throws Exception {
		for( int i=0; i<200 && !json.contains(expected); ++i ) {
			Thread.sleep(50);
			json += applet.getNewOutputJSON();
		}
		assertTrue(json, json.contains(expected));
		return json;
	}

	@Test
	public void rendersIntoSceneAndQueuesJsonOutputs() throws Exception {
		TreeApplet applet = new TreeApplet();
		Frame frame = new Frame();
		frame.add(applet);
		applet.init();
		frame.setSize(300, 300);
		frame.setVisible(true);
		applet.start();
		applet.startProcessing(
			"canvas-size = list 32 32\nframe-count = 3\n"+
			"main = { setcolor 1 0 0 ; call $plot ; output (str \"frame \" $frame) ; sleep 0.3 }\n");
		String json = poll(applet, "", "\"content\":\"frame 0\"");
		applet.pauseProcessing();
		// 700 ms spans more than two of the script's 0.3 s sleeps, so frame 1 would have been
		// output had processing gone on.
		Thread.sleep(700);
		json += applet.getNewOutputJSON();
		assertFalse(json, json.contains("frame 1"));
		applet.resumeProcessing();
		json = poll(applet, json, "\"content\":\"frame 2\"");
		assertTrue(json, json.contains("\"content-ref\":\"data:image/png;base64,iVBOR"));

		Scene scene = applet.engine.getScene("the-applet-room");
		// This is pixel (16,16) of the 32x32 canvas; the mask checks for full alpha and a red byte
		// of at least 0xF0.
		for( int i=0; i<40 && (scene.image.color[16*32+16] & 0xFFF00000) != 0xFFF00000; ++i ) Thread.sleep(50);
		assertEquals(0xFFF00000, scene.image.color[16*32+16] & 0xFFF00000);
		applet.stopProcessing();
		frame.dispose();
	}
}
