/*
 * Checks that Animator's output sink writes an image pushed with a file prefix to a PNG named
 * prefix plus name. The file reads back as plain colours, and through ZImageIO with its depth data
 * and context values. With a data queue, the push instead yields PNG bytes and an image/png format
 * in the metadata.
 */
package cytafen.gen;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cytafen.image.ImageContext;
import cytafen.image.SimpleImageContext;
import cytafen.image.ZImage;
import cytafen.io.IOUtil;
import cytafen.io.image.ZImageIO;

public class ImageOutputTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imagesGoToPngFilesAndTheQueue() throws Exception {
		ZImage img = new ZImage(3, 2);
		img.fill(0xff336699, ZImage.zdata(2, 40));
		Map md = new HashMap();
		md.put("role", "image");
		md.put("name", "0001");
		Animator a = new Animator();
		// The out directory does not exist yet, so the push has to create it.
		String prefix = tmp.getRoot().getPath()+"/out/frames-";
		a.setOutputImageFilePrefix(prefix);
		// The grab point (1,2) and z scale 0.5 are read back from the file below.
		a.outputSink.push(new SimpleImageContext(img, 1, 2, 0.5), md);
		assertTrue(a.isFrameSaved("0001"));
		File f = new File(prefix+"0001.png");
		BufferedImage bi = ImageIO.read(f);
		assertEquals(0xff336699, bi.getRGB(2, 1));
		FileInputStream in = new FileInputStream(f);
		ImageContext ic = ZImageIO.readImageContextFromPng(in);
		in.close();
		assertArrayEquals(img.data, ((ZImage)ic.getImage()).data);
		assertEquals(1, ic.getGrabX());
		assertEquals(2, ic.getGrabY());
		assertEquals(0.5, ic.getZScale(), 0);

		List q = a.useDataQueue();
		a.outputSink.push(img, md);
		Object[] om = (Object[])q.get(0);
		assertEquals("image/png", ((Map)om[1]).get("format"));
		byte[] png = (byte[])om[0];
		assertEquals(0xff336699, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0));
		assertTrue(IOUtil.bytesToDataUri(png, "image/png").startsWith("data:image/png;base64,iVBORw0KGgo"));
	}
}
