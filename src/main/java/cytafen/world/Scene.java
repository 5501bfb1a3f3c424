package cytafen.world;

import java.util.ArrayList;
import java.util.List;

import cytafen.engine.Engine;
import cytafen.image.ZImage;
import cytafen.rc.FatObject;
import cytafen.ui.SceneRenderer;

/**
 * A room's background and sprites composed into one image, redrawn a region at a time.
 */
public class Scene implements FatObject {
	protected final Engine engine;
	protected final Room room;
	public final ZImage image;
	/** Color of the pixels no sprite covers */
	public int bgcolor = 0;

	/** Regions (x, y, w, h) to redraw on the next update; added from any thread */
	protected List updateRegions = new ArrayList();

	public Scene( Engine engine, Room room ) {
		this.engine = engine;
		this.room = room;
		this.image = new ZImage(room.width, room.height);
	}

	/**
	 * updateRegions is only touched while holding this lock.
	 */
	public synchronized void addUpdateRegion( int x, int y, int w, int h ) {
		// Empty or negative sizes are dropped. Parts off the image are clipped later, in redraw.
		if( w < 1 || h < 1 ) return;
		updateRegions.add(new int[] { x, y, w, h });
	}

	protected void drawSprite( Sprite s, int x, int y, int w, int h ) {
		if( s == null || s.image == null ) return;
		// Room rectangle of the part of the image shown
		int sx = s.x + s.imageX;
		int sy = s.y + s.imageY;
		int sw = s.imageWidth;
		int sh = s.imageHeight;
		// Clip it to the region being redrawn
		int cx = Math.max(x, sx);
		int cy = Math.max(y, sy);
		// For example, region x=0, w=10 and sprite sx=5, sw=20 give cx=5, cw=5.
		int cw = Math.min(x+w, sx+sw) - cx;
		int ch = Math.min(y+h, sy+sh) - cy;
		if( cw < 1 || ch < 1 ) return;
		// The source point moves by as much as the clip moved the target, cx-sx and cy-sy.
		image.blit( cx, cy, s.z + s.imageZ,
			s.image, s.imageOffsetX + cx - sx, s.imageOffsetY + cy - sy, ZImage.BACK_DEPTH,
			cw, ch, s.blitFlags );
	}

	/** Redraws one rectangle of the scene from scratch. */
	protected void redraw( int x, int y, int w, int h ) {
		// For example, x=-3, w=10 becomes x=0, w=7.
		if( x < 0 ) { w += x; x = 0; }
		if( y < 0 ) { h += y; y = 0; }
		if( x+w > image.width ) w = image.width - x;
		if( y+h > image.height ) h = image.height - y;
		if( w < 1 || h < 1 ) return;
		// Cleared first so no earlier pixels remain. Then the background, then the sprites in list
		// order.
		image.fill(x, y, w, h, bgcolor, ZImage.EMPTY);
		drawSprite(room.background, x, y, w, h);
		for( int i=0; i<room.sprites.size(); ++i ) {
			drawSprite((Sprite)room.sprites.get(i), x, y, w, h);
		}
	}

	/** Redraws the whole scene and forgets the pending regions. */
	public void updateAll() {
		synchronized( this ) {
			// Regions added while the redraw runs stay pending for the next update.
			updateRegions.clear();
		}
		redraw(0, 0, image.width, image.height);
	}

	/**
	 * Redraws the regions added since the last update; if there were any, the room's
	 * renderer is then marked updated.
	 */
	public void update() {
		List regions;
		synchronized( this ) {
			if( updateRegions.size() == 0 ) return;
			// Swapped under the lock and drawn outside it, so adders never wait for drawing.
			// Regions added meanwhile go to the new list.
			regions = updateRegions;
			updateRegions = new ArrayList();
		}
		for( int i=0; i<regions.size(); ++i ) {
			int[] r = (int[])regions.get(i);
			redraw(r[0], r[1], r[2], r[3]);
		}
		SceneRenderer ren = engine.getSceneRenderer(room.id);
		// A room may have no renderer.
		if( ren != null ) ren.updated = true;
	}

	public long getFatness() {
		return image.getFatness();
	}
}
