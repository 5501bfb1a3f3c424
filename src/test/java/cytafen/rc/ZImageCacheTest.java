/*
 * Checks that ZImageCache saves images as PNG files named by id under its directory. It also
 * checks that the cache unloads images by least recent use to stay within a size limit.
 */
package cytafen.rc;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cytafen.image.ZImage;

public class ZImageCacheTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	ZImage image(int depth) {
		ZImage img = new ZImage(2, 2);
		img.fill(0xff00ff00, ZImage.zdata(1, depth));
		return img;
	}

	@Test
	public void savesAndReadsById() {
		String dir = tmp.getRoot().getPath();
		ZImageCache c = new ZImageCache(dir);
		ZImage img = image(7);
		c.put("room/bg", img);
		c.flushChanges();
		assertTrue(new File(dir, "room/bg.png").exists());
		ZImage back = (ZImage)new ZImageCache(dir).get("room/bg");
		assertArrayEquals(img.color, back.color);
		assertArrayEquals(img.data, back.data);
	}

	@Test
	public void unloadsLeastRecentlyUsedKeepingActive() throws Exception {
		String dir = tmp.getRoot().getPath();
		ZImageCache c = new ZImageCache(dir);
		// The limit leaves room for two of the three equal images.
		c.setMaxFatness(2 * image(0).getFatness());
		String[] ids = { "a", "b", "c" };
		for( int i=0; i<ids.length; ++i ) {
			c.put(ids[i], image(i));
			// The pause gives each put its own time, so a is the oldest and b comes next.
			Thread.sleep(5);
		}
		// Although a is the oldest, being active keeps it loaded, so b is the image that gets
		// unloaded.
		c.setActiveIds(Collections.singleton("a"));
		assertNull(c.get("missing")); // a miss runs the cleanup
		assertTrue(c.isLoaded("a"));
		assertFalse(c.isLoaded("b"));
		assertTrue(c.isLoaded("c"));
		assertTrue(new File(dir, "b.png").exists()); // unloading wrote its change
	}
}
