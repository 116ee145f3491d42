/*
 * Checks that once English is chosen, the main menu's More games entry, two steps left of the
 * first, opens its page, and that fire there and then in the confirm dialog stops the frame loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoreGamesTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
		Harness.press(Harness.FIRE);
	}

	@Test
	public void moreGamesIsReachableOnceALanguageIsSetAndItsConfirmStopsTheMidlet() {
		assertEquals("en", GMIDlet.langCode);
		Harness.press(Harness.LEFT, Harness.LEFT);
		assertEquals(5, Harness.menuIndex());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.moreGamesOpen);
		assertEquals(Harness.texts(6)[0], Harness.page());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.confirmDialog);
		Harness.canvas.keyPressed(Harness.FIRE);
		Harness.waitFor("the MIDlet to stop", Harness::loopEnded, 10000);
	}
}
