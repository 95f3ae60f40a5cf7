/*
 * Checks that header item 5 shows greyed while the phone has no link, and that answering yes on
 * the quit screen ends the MIDlet without opening a link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
	@Test
	public void moreGamesGreyedWithoutTheLinkAndQuitsYesEndsTheMidlet() throws Exception
	{
		Phone.boot();
		// Bit 0 of element 2 of the item state is 0 here, which the test takes as the item being
		// greyed.
		assertEquals(0, MenuRenderer.getState(MenuData.screens[MenuData.HEADER_MENU], 5)[2] & 1);
		Phone.select(7);
		assertSame(MenuData.screens[MenuData.QUIT], Phone.current());
		assertTrue(Phone.running());
		Phone.select(1);
		Phone.until("the MIDlet ends", () -> !Phone.running());
		assertTrue(Phone.links.isEmpty());
	}
}
