/*
 * Runs two threadables in a ThreadableGroup: one checks its status on each turn and can be paused
 * and resumed, and the other never checks. Stopping the group must still end both threads.
 */
package cytafen.thread;

import static org.junit.Assert.*;

import org.junit.Test;

public class ThreadableTest {
	static class Counter extends NiceAbstractThreadable {
		volatile int count;
		protected String getThreadName() { return "counter"; }
		public void run() {
			while( !checkStatus() ) {
				++count;
				try { Thread.sleep(1); } catch( InterruptedException e ) {}
			}
		}
	}

	static class Stubborn extends AbstractThreadable {
		volatile boolean running;
		protected String getThreadName() { return "stubborn"; }
		public void run() {
			running = true;
			while( true ) Thread.yield();
		}
	}

	@Test
	public void startPauseResumeStopAndGroupStop() throws Exception {
		Counter c = new Counter();
		Stubborn s = new Stubborn();
		ThreadableGroup g = new ThreadableGroup("group");
		g.addAndStartThreadable(c);
		g.addAndStartThreadable(s);
		Thread.sleep(100);
		assertTrue(c.count > 0);

		c.pause();
		// The wait lets a turn that is already past checkStatus finish before the count is
		// sampled.
		Thread.sleep(50);
		int paused = c.count;
		Thread.sleep(100);
		assertEquals(paused, c.count);
		c.resume();
		Thread.sleep(100);
		assertTrue(c.count > paused);

		// The threads are taken first because stopping sets c.thread to null.
		Thread ct = c.thread, st = s.thread;
		assertTrue(s.running);
		g.stop();
		assertFalse(ct.isAlive());
		assertFalse(st.isAlive());
		assertNull(c.thread);
	}
}
