/*
 * Checks that Engine composes a room's scene from its background and sprites by depth, moves
 * sprites between rooms, redraws only the regions it is told about, and keeps the active room and
 * its neighbours in the scene cache. Each room is an 8x8 red background at depth 10, registered in
 * the engine's room cache.
 */
package cytafen.engine;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

import cytafen.image.ZImage;
import cytafen.ui.SceneRenderer;
import cytafen.world.Neighbor;
import cytafen.world.Room;
import cytafen.world.Scene;
import cytafen.world.Sprite;

public class EngineTest {
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	static Sprite block(int w, int h, int color, int depth) {
		ZImage img = new ZImage(w, h);
		img.fill(color, ZImage.zdata(0, depth));
		return new Sprite(img, 0, 0, 0, 0, 0, w, h);
	}

	/** A room whose background is red at depth 10, with its right column left clear. */
	static Room room(Engine e, String id) {
		Room r = new Room(id, 8, 8);
		r.background = block(8, 8, RED, 10);
		// Colour 0 and EMPTY data in column 7 leave those pixels to the scene's background colour.
		r.background.image.fill(7, 0, 1, 8, 0, ZImage.EMPTY);
		e.getRoomCache().put(id, r);
		return r;
	}

	static void pause() {
		try { Thread.sleep(5); } catch( InterruptedException ex ) { throw new RuntimeException(ex); }
	}

	/**
	 * Colours are stored row by row, so pixel (x,y) sits at y*width+x.
	 */
	static int px(Scene s, int x, int y) { return s.image.color[y*s.image.width + x]; }

	@Test
	public void sceneComposesWithDepthTestAndMovesBetweenRooms() {
		Engine e = new Engine();
		Room a = room(e, "a"), b = room(e, "b");
		Sprite front = block(2, 2, GREEN, 0), behind = block(2, 2, BLUE, 0);
		// At depth 20 this sprite covers pixels (1..2,1..2) above the depth-10 background; the one
		// at depth 5 covers (4..5,4..5) but stays hidden.
		e.moveSpriteTo(front, "a", 1, 1, 20);
		e.moveSpriteTo(behind, "a", 4, 4, 5);
		Scene sa = e.getScene("a"), sb = e.getScene("b");
		assertEquals(GREEN, px(sa, 2, 2));
		assertEquals(RED, px(sa, 4, 4)); // nearer background hides it
		assertEquals(0, px(sa, 7, 3)); // nothing there: the scene's bgcolor

		e.moveSpriteTo(front, "b", 5, 5, 20);
		assertFalse(a.sprites.contains(front));
		assertTrue(b.sprites.contains(front));
		// After the move, update shows a's old spot red again and b's new one green.
		sa.update();
		sb.update();
		assertEquals(RED, px(sa, 2, 2));
		assertEquals(GREEN, px(sb, 6, 6));

		// The move is relative: (5,5) plus (-5,-5) puts the sprite at (0,0), over pixels
		// (0..1,0..1).
		e.moveSprite(front, -5, -5, 0);
		sb.update();
		assertEquals(GREEN, px(sb, 1, 1));
		assertEquals(RED, px(sb, 6, 6));
	}

	@Test
	public void updateRedrawsOnlyAddedRegionsAndMarksRenderer() {
		Engine e = new Engine();
		Room r = room(e, "a");
		Scene s = e.getScene("a");
		SceneRenderer ren = e.getSceneRenderer("a");
		BufferedImage out = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics g = out.getGraphics();
		ren.draw(g, 0, 0);
		assertFalse(ren.updated);
		assertEquals(0xff110000, out.getRGB(7, 0)); // clear pixels drawn in the renderer's bgcolor
		assertEquals(RED, out.getRGB(0, 0));

		// The background changes without the engine being told, so update alone neither redraws it
		// nor marks the renderer.
		r.background.image.fill(0, 0, 8, 8, BLUE, ZImage.zdata(0, 10));
		s.update();
		assertFalse(ren.updated);
		assertEquals(RED, px(s, 1, 1));

		// The region (0,0,2,2) covers pixels (0..1,0..1), so (1,1) turns blue while (2,2) stays
		// red.
		e.addUpdateRegion("a", 0, 0, 2, 2);
		s.update();
		assertTrue(ren.updated);
		assertEquals(BLUE, px(s, 1, 1));
		assertEquals(RED, px(s, 2, 2));
		ren.draw(g, 0, 0);
		assertEquals(BLUE, out.getRGB(1, 1));
		assertEquals(RED, out.getRGB(2, 2));
	}

	@Test
	public void activeCenterKeepsRoomAndNeighboursLoaded() {
		Engine e = new Engine();
		Room a = room(e, "a");
		room(e, "b"); room(e, "c"); room(e, "d");
		a.neighbors.add(new Neighbor("b", 8, 0));
		// 2*8*8*8 = 1024 is low enough that loading d forces an eviction.
		e.sceneCache.setMaxFatness(2*8*8*8);
		e.getScene("a");
		e.getScene("b");
		// a and its neighbour b stay loaded even though c and d are used after them.
		e.setActiveCenter("a");
		pause();
		e.getScene("c"); // the most recently used, yet not active
		pause();
		e.getScene("d");
		assertTrue(e.sceneCache.isLoaded("a"));
		assertTrue(e.sceneCache.isLoaded("b"));
		assertFalse(e.sceneCache.isLoaded("c"));
	}
}
