package cytafen.gen;

import java.util.ArrayList;
import java.util.List;

import cytafen.Util;
import cytafen.engine.Engine;
import cytafen.image.ZImage;
import cytafen.world.Sprite;

/**
 * Draws into a room's background sprite and hands the regions it changes on to the engine, so
 * the room's scene shows the drawing as it grows. Drawing happens on the drawing thread; the
 * regions are held here and handed on from the AWT thread, where the engine is used.
 */
public class CachingEngineBackedZDrawer extends BaseZDrawer {
	protected final Engine engine;
	protected final String roomId;
	protected Sprite background;

	/** Changed regions (x, y, w, h in room coordinates) not yet handed on */
	protected List heldRegions = new ArrayList();

	/**
	 * The list is swapped under the lock and the engine called outside it, so the drawing thread
	 * is not held while the engine works.
	 */
	protected Runnable handOn = new Runnable() {
		public void run() {
			List regions;
			synchronized( CachingEngineBackedZDrawer.this ) {
				regions = heldRegions;
				heldRegions = new ArrayList();
			}
			for( int i=0; i<regions.size(); ++i ) {
				int[] r = (int[])regions.get(i);
				engine.addUpdateRegion(roomId, r[0], r[1], r[2], r[3]);
			}
		}
	};

	public CachingEngineBackedZDrawer(final Engine engine, final String roomId) {
		this.engine = engine;
		this.roomId = roomId;
		// The room is read on the AWT thread, where the engine is used.
		Util.invokeAndWait(new Runnable() {
			public void run() {
				background = engine.getRoom(roomId).background;
			}
		});
	}

	public ZImage getZImage() {
		return background.image;
	}

	/**
	 * Holds the region, in room coordinates; the first region held since the last hand-on
	 * schedules the next one.
	 */
	public void imageUpdated(int x, int y, int w, int h) {
		// Empty regions are dropped so they never schedule a hand-on.
		if( w < 1 || h < 1 ) return;
		Sprite s = background;
		boolean schedule;
		synchronized( this ) {
			// One pending hand-on takes every region held before it runs, so only the first region
			// schedules one.
			schedule = heldRegions.size() == 0;
			// From image to room coordinates: sprite x 50, imageX 0, imageOffsetX 10 puts image
			// column 12 at room column 52.
			heldRegions.add(new int[] {
				s.x + s.imageX + x - s.imageOffsetX, s.y + s.imageY + y - s.imageOffsetY, w, h
			});
		}
		if( schedule ) Util.invokeLater(handOn);
	}

	/** Hands on what is held and waits until the engine has it. */
	public void flush() {
		// On the AWT thread itself it runs at once.
		Util.invokeAndWait(handOn);
	}
}
