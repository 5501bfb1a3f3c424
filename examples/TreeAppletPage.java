import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Paths;

import cytafen.ui.TreeApplet;

/**
 * Does the part of the applet's web page: puts a TreeApplet in a window, starts it, hands it a
 * config, prints what it outputs, then stops it.
 * Run: java -cp target/cytafen-1.0-SNAPSHOT.jar examples/TreeAppletPage.java examples/tree.conf
 */
public class TreeAppletPage {
	public static void main(String[] args) throws Exception {
		String config = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
		TreeApplet applet = new TreeApplet();
		Frame frame = new Frame("TreeApplet");
		frame.add(applet);
		// init, show, start, then startProcessing: the order a browser would use before a page
		// script hands the applet its config.
		applet.init();
		frame.setSize(600, 450);
		frame.setVisible(true);
		applet.start();
		applet.startProcessing(config);
		boolean gotImage = false;
		// Polls every half second, at most 120 times, so it gives up after about a minute.
		for( int i=0; i<120 && !gotImage; ++i ) {
			Thread.sleep(500);
			String json = applet.getNewOutputJSON();
			// Output of two characters or fewer is not printed.
			if( json.length() > 2 ) System.out.println(json);
			gotImage = json.indexOf("data:image/png;base64,") != -1;
		}
		// Lets processing go on for five more seconds before it is stopped.
		Thread.sleep(5000);
		applet.stopProcessing();
		frame.dispose();
		// Exits with 0 only when a base64 PNG data URL was seen in the output.
		System.exit(gotImage ? 0 : 1);
	}
}
