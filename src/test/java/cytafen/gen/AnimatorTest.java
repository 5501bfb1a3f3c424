/*
 * Runs Animator scripts and checks what they give: frames and logs collected in a data queue, PNG
 * files written by the command-line entry point in a separate JVM, brushes with shading and
 * shadows, rotation frames, image functions and script threads. Each queue entry is an Object[] of
 * the payload and a metadata map whose role tells images from logs.
 */
package cytafen.gen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cytafen.image.ZImage;
import cytafen.io.image.ZImageIO;

public class AnimatorTest {
	/**
	 * Every test config starts with a 64x64 canvas whose origin is at its centre.
	 */
	static final String HEAD = "canvas-size = list 64 64\ncanvas-origin = list 32 32\n";

	static Animator animator(String config) {
		Animator a = new Animator();
		a.loadConfig(HEAD+config);
		return a;
	}

	static List outputs(Animator a, String role) {
		// The queue is taken before drawing, so it receives what drawFrames outputs.
		List q = a.useDataQueue();
		a.drawFrames();
		List r = new ArrayList();
		for( int i=0; i<q.size(); ++i ) {
			Object[] om = (Object[])q.get(i);
			if( role.equals(((Map)om[1]).get("role")) ) r.add(om);
		}
		return r;
	}

	static ZImage image(Object[] om) throws Exception {
		return (ZImage)ZImageIO.readImageContextFromPng(new ByteArrayInputStream((byte[])om[0])).getImage();
	}

	static int pixel(ZImage img, int x, int y) { return img.color[y*img.width+x]; }
	/**
	 * The shade status sits in the data word from bit 16 up.
	 */
	static int shade(ZImage img, int x, int y) { return (img.data[y*img.width+x]>>16) & ZImage.SHADESTAT_MASK; }

	@Test
	public void commandLineSavesNamedFrames() throws Exception {
		File dir = Files.createTempDirectory("anim").toFile();
		File conf = new File(dir, "a.conf");
		Files.write(conf.toPath(), (HEAD+"seed = 1\nframe-count = 4\noutput-prefix = \""+dir+"/c/\"\nmain = { puts $frame ($args k) ($argv 0) }\n").getBytes());
		String java = System.getProperty("java.home")+"/bin/java", cp = System.getProperty("java.class.path");
		// With four frames, "-skip-frames 2+1" leaves frames 1 and 3, "k=v" feeds $args k, and "w"
		// after "--" is $argv 0; the seed 42 replaces the config's 1.
		Process p = new ProcessBuilder(java, "-cp", cp, "cytafen.gen.Animator", "-headless", "-op", dir+"/f/",
			"-seed", "42", "-skip-frames", "2+1", "k=v", conf.getPath(), "x", "--", "w").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The process output is the failure message, so a crash shows its trace.
		assertEquals(out, 0, p.waitFor());
		assertEquals("1 v w\n3 v w\n", out);
		String[] names = new File(dir, "f").list();
		Arrays.sort(names);
		// Each name is the seed padded to 20 digits, a dash, and the frame padded to 4.
		assertArrayEquals(new String[] { "00000000000000000042-0001.png", "00000000000000000042-0003.png" }, names);

		// -random must choose a seed other than the config's 1, and -frame 0 draws only frame 0.
		p = new ProcessBuilder(java, "-cp", cp, "cytafen.gen.Animator", "-headless", "-random", "-op", dir+"/r/",
			"-frame", "0", conf.getPath()).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		names = new File(dir, "r").list();
		assertTrue(names[0], names.length == 1 && names[0].endsWith("-0000.png") && !names[0].startsWith("00000000000000000001-"));

		// Without -o or -op, frames go to the config's output-prefix.
		p = new ProcessBuilder(java, "-cp", cp, "cytafen.gen.Animator", "-headless", "-frame", "2", conf.getPath()).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertArrayEquals(new String[] { "00000000000000000001-0002.png" }, new File(dir, "c").list());

		// An unknown option ends with status 1 and prints the usage text.
		p = new ProcessBuilder(java, "-cp", cp, "cytafen.gen.Animator", "-bogus").redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("Usage: Animator"));
	}

	@Test
	public void drawsBrushesSkySpritesAndShading() throws Exception {
		Animator a = animator(
			"auto-output = 0\n"+
			"main = {\n"+
			" draw (call $create-sky)\n"+
			" setcolor 0.6 0.6 0.6 ; brush:width = 60 ; brush:height = 30 ; brush:depth = 1\n"+
			" move 0 -16 0 ; call $plot\n"+
			" setcolor 1 0 0 ; brush:width = 12 ; brush:height = 12 ; brush:depth = 20\n"+
			" move -12 0 0 ; call $plot\n"+
			" s = sprite (list 8 8) { setcolor 0 0 1 ; brush:width = 8 ; brush:height = 8 ; call $plot }\n"+
			" g = sprite (list 8 8) { setcolor 0 1 0 ; call $plot } ; $g look-like $s\n"+
			" move 24 0 0 ; rotate 0 0 1 3.14159 ; scale 2 ; move 0 -4 4 ; draw $g\n"+
			" call $apply-shading ; call $apply-shadows\n"+
			" call $save-background\n"+
			"}\n");
		ZImage img = image((Object[])outputs(a, "image").get(0));
		// Moves add up, so the red brush sits at (-12,-16), which is pixel (20,48) with y pointing
		// up. The mask keeps alpha, the top four bits of red and the top two of green and blue,
		// which leaves room for shading.
		assertEquals(0xFFF00000, pixel(img, 20, 48) & 0xFFF0C0C0);
		assertEquals(ZImage.SHADESTAT_SHADED, shade(img, 20, 48));
		int sprite = pixel(img, 44, 40);
		// $g looks like the blue $s, so the drawn sprite is strongly blue with no red or green.
		assertTrue(Integer.toHexString(sprite), (sprite & 0xFF) > 0x80 && (sprite & 0xFFFF00) == 0);
		boolean shadowed = false;
		// Scans row 52 from x=24 for any pixel that apply-shadows left shadowed.
		for( int x=24; x<64; ++x ) shadowed |= shade(img, x, 52) == ZImage.SHADESTAT_SHADOWED;
		assertTrue(shadowed);
		int sky = pixel(img, 2, 2);
		// The sky is bluer than it is red and keeps shade status 0.
		assertTrue(Integer.toHexString(sky), (sky & 0xFF) > ((sky >> 16) & 0xFF) && shade(img, 2, 2) == 0);
	}

	@Test
	public void rotationFramesAndImageFunctions() throws Exception {
		Animator a = animator(
			"frame-count = 4 ; rotation = 1 ; perspective = 1 ; seed = 3\n"+
			"main = {\n"+
			" move 10 0 0 ; call $plot ; output (list ($raw-position 0) $raw-image-size)\n"+
			" if {$frame == 3} {\n"+
			"  fill-flag shadowed ; fill-depth 5 ; fill-alpha 128 ; output (call $get-background) {name = filled}\n"+
			"  call $clear\n"+
			" }\n"+
			"}\n");
		List images = outputs(a, "image");
		// The four rotation frames are named by angle in degrees, and frame 3 outputs "filled"
		// before its own frame.
		String[] names = { "-0000", "-0090", "-0180", "filled", "-0270" };
		assertEquals(names.length, images.size());
		for( int i=0; i<names.length; ++i ) {
			String name = ((Map)((Object[])images.get(i))[1]).get("name").toString();
			// Only the automatic frames carry the seed-3 prefix; "filled" keeps the name it was
			// given.
			assertTrue(name, name.endsWith(names[i]) && (i == 3 || name.startsWith("00000000000000000003")));
		}
		ZImage filled = image((Object[])images.get(3)), cleared = image((Object[])images.get(4));
		assertEquals(0x80, pixel(filled, 0, 0) >>> 24);
		assertEquals(ZImage.zdata(ZImage.SHADESTAT_SHADOWED, 5), filled.data[100]);
		// The brush plotted at (10,0) lands on (42,32), and clear leaves colour 0 and EMPTY data
		// there in frame -0270.
		assertEquals(0, pixel(cleared, 42, 32));
		assertEquals(ZImage.EMPTY, cleared.data[32*64+42]);

		// Without rotation, raw position 0 is the plain x of 10 and the image size is the canvas
		// size.
		List logs = outputs(animator("main = { move 10 0 0 ; output (list ($raw-position 0) $raw-image-size) }"), "log");
		assertEquals("[10.0, [64, 64]]", ((Object[])logs.get(0))[0].toString());
	}

	@Test
	public void scriptThreadsPauseResumeStopAndExit() throws Exception {
		Animator a = animator(
			"auto-output = 0\n"+
			"main = {\n"+
			" cache n = 0\n"+
			" g = threadgroup { cache t = thread { while {1 == 1} { cache n = ($cache n) + 1 ; sleep 0.002 } } }\n"+
			" sleep 0.2 ; $cache t pause ; sleep 0.05 ; a = $cache n ; sleep 0.2 ; b = $cache n\n"+
			" $cache t resume ; sleep 0.2 ; c = $cache n\n"+
			" $g stop ; d = $cache n ; sleep 0.2\n"+
			" output (list $a $b $c $d ($cache n))\n"+
			"}\n");
		// The thread adds to n every 2 ms. The count grows before the pause, holds while paused,
		// grows again after resume, and stops once the group is stopped.
		List n = (List)((Object[])outputs(a, "log").get(0))[0];
		assertTrue(n.toString(), ((Number)n.get(0)).intValue() > 0);
		assertEquals(n.get(0), n.get(1));
		assertTrue(n.toString(), ((Number)n.get(2)).doubleValue() > ((Number)n.get(1)).doubleValue());
		assertEquals(n.get(3), n.get(4));

		a = animator("frame-count = 5\nmain = { output $cache ; if {$frame == 1} { thread { sleep 0.5 ; cache late = 1 } ; call $exit } }\n");
		List q = a.useDataQueue();
		// start draws in the background, so the test waits 1.5 s for the frames.
		a.start();
		Thread.sleep(1500);
		// Frame 0 gives a log and an image, frame 1 only its log before exit, and frames 2 to 4
		// never run.
		assertEquals(3, q.size());
		assertEquals("image", ((Map)((Object[])q.get(1))[1]).get("role"));
		// The thread would set late half a second after starting; it is absent from frame 1's
		// cache output.
		assertNull(((Map)((Object[])q.get(2))[0]).get("late"));
	}
}
