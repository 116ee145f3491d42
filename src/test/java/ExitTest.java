/*
 * Checks that the main menu's exit entry asks first: the second soft key cancels it with the frame
 * loop still running, while fire in the dialog ends the loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
		Harness.press(Harness.FIRE);
	}

	@Test
	public void exitAsksFirstThenStopsTheMidlet() {
		Harness.press(Harness.LEFT);
		assertEquals(6, Harness.menuIndex());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.confirmDialog);
		assertEquals(Harness.texts(18)[0], Harness.page());
		Harness.press(Harness.SOFT2);
		assertFalse(Harness.menu.confirmDialog);
		assertFalse(Harness.loopEnded());

		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.confirmDialog);
		// Sent directly: press would wait for a key's frame that never comes once the loop has
		// ended.
		Harness.canvas.keyPressed(Harness.FIRE);
		Harness.waitFor("the MIDlet to stop", Harness::loopEnded, 10000);
	}
}
