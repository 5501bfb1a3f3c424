/*
 * Drives the image classes by what they leave in their public color and data arrays: CImage fill
 * and blit clipping, and the three ZImage blit modes judged by depth and opacity. It also covers
 * depth scaling and back clearing, a PNG round trip that keeps depth data, reading a plain PNG,
 * and a crop that moves the grab point.
 */
package cytafen.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ZImageTest {
	@Test
	public void fillAndBlitWithDepthTest() {
		CImage c = new CImage(4, 4);
		c.fill(-1, -1, 3, 3, 0xff0000ff); // clipped to the 2x2 top-left
		CImage c2 = new CImage(4, 4);
		// Drawn one pixel to the left, c2 pixel 0 takes c's pixel (1,0), which lies inside the
		// filled 2x2. Pixel 1 takes c's untouched pixel (2,0).
		c2.blit(-1, 0, c, 0, 0, 4, 4);
		assertEquals(0xff0000ff, c2.color[0]);
		assertEquals(0, c2.color[1]);

		ZImage dst = new ZImage(3, 1);
		dst.clear();
		dst.fill(1, 0, 1, 1, 0xff00ff00, ZImage.zdata(2, 10));
		ZImage src = new ZImage(3, 1);
		src.fill(0xffff0000, ZImage.zdata(5, 0));
		src.color[2] = 0x80ff0000; // not fully opaque: never drawn
		// The z argument 5 is added to the source depth 0, which gives the zdata(5,5) checked at
		// pixel 0.
		dst.blit(0, 0, 5, src, 0, 0, ZImage.BACK_DEPTH+1, 3, 1, ZImage.BLIT_MODE_BUILD);
		assertEquals(0xffff0000, dst.color[0]);
		assertEquals(ZImage.zdata(5, 5), dst.data[0]);
		assertEquals(0xff00ff00, dst.color[1]); // 5 is behind 10
		assertEquals(ZImage.EMPTY, dst.data[2]);
		dst.blit(0, 0, 0, src, 0, 0, ZImage.BACK_DEPTH+1, 3, 1, ZImage.BLIT_MODE_DIG);
		assertEquals(ZImage.zdata(5, 0), dst.data[0]);
		assertEquals(0xffff0000, dst.color[1]);
		// Erase clears the colour and writes the BACK_DEPTH+1 passed here as the depth.
		dst.blit(0, 0, 0, src, 0, 0, ZImage.BACK_DEPTH+1, 3, 1, ZImage.BLIT_MODE_ERASE);
		assertEquals(0, dst.color[0]);
		assertEquals(ZImage.zdata(0, ZImage.BACK_DEPTH+1), dst.data[1]);
	}

	@Test
	public void scaleClearBackPngAndCrop() throws Exception {
		ZImage z = new ZImage(2, 1);
		z.fill(0xff123456, ZImage.zdata(1, 1000));
		z.fillDepth(ZImage.BACK_DEPTH);
		z.data[0] = ZImage.zdata(1, 1000);
		// 0x8000 halves depth 1000 to 500, while the pixel at BACK_DEPTH keeps its depth.
		z.scaleZ(0x8000);
		assertEquals(ZImage.zdata(1, 500), z.data[0]);
		assertEquals(ZImage.zdata(1, ZImage.BACK_DEPTH), z.data[1]);
		z.clearBack();
		assertEquals(0xff123456, z.color[0]);
		assertEquals(0x00123456, z.color[1]);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		z.writeTo(os);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(os.toByteArray())));
		ZImage r = ZImage.readFrom(new ByteArrayInputStream(os.toByteArray()));
		assertArrayEquals(z.color, r.color);
		assertArrayEquals(z.data, r.data);

		// A PNG from elsewhere has no data: depth comes from opacity.
		BufferedImage bi = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, 0xff808080);
		os = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", os);
		r = ZImage.readFrom(new ByteArrayInputStream(os.toByteArray()));
		assertEquals(0xff808080, r.color[0]);
		assertEquals(ZImage.zdata(0, 0), r.data[0]);
		assertEquals(ZImage.EMPTY, r.data[1]);

		ZImage img = new ZImage(5, 4);
		img.clear();
		img.fill(1, 2, 2, 1, 0xffffffff, ZImage.zdata(0, 3));
		img.fill(0, 0, 1, 1, 0xff0000ff, ZImage.EMPTY); // opaque but at the back: not counted
		// Only the white pixels at (1,2) and (2,2) count, so the crop is 2x1 from origin (1,2),
		// and grab point (3,3) becomes (2,1).
		ImageContext ic = new ZImageCropper().crop(new SimpleImageContext(img, 3, 3, 2.0));
		ZImage cropped = (ZImage)ic.getImage();
		assertEquals(2, cropped.width);
		assertEquals(1, cropped.height);
		assertEquals(ZImage.zdata(0, 3), cropped.data[1]);
		assertEquals(2, ic.getGrabX());
		assertEquals(1, ic.getGrabY());
		assertEquals(2.0, ic.getZScale(), 0);
	}
}
