/*
 * Checks that JavaProcess.exec runs SpaceClient inside the test's own JVM, then finds that game
 * among the visible frames.
 */
import java.awt.Frame;

import org.junit.Test;

import static org.junit.Assert.*;

public class JavaProcessTest {

	/** The game keeps running in this JVM: shutDown would end it. */
	@Test
	public void startsTheGameInsideTheCallingProgram() throws Exception {
		StandIn.start();
		// exec is expected to return 1 and to leave a visible frame holding the game, with its
		// thread still alive.
		assertEquals(1, JavaProcess.exec(SpaceClient.class, "408"));
		SpaceClient game = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame.getComponentCount() > 0 && frame.getComponent(0) instanceof SpaceClient) {
				game = (SpaceClient)frame.getComponent(0);
			}
		}
		assertNotNull(game);
		assertEquals(1, game.status);
		assertTrue(game.appThread.isAlive());
		assertArrayEquals(game.testCat, game.categoryText);
	}
}
