/*
 * Boots with a more-games JAD property, opens item 5, confirms, and checks that the link went to
 * platformRequest once and that the MIDlet ended.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MoreGamesTest
{
	@Test
	public void moreGamesYesHandsTheLinkToThePhoneAndEnds() throws Exception
	{
		Phone.boot("More-Games-URL: http://localhost/more");
		Phone.select(5);
		assertSame(MenuData.screens[MenuData.BACK_GAME], Phone.current());
		Phone.select(1);
		Phone.until("the MIDlet ends", () -> !Phone.running());
		assertEquals(Arrays.asList("http://localhost/more"), Phone.links);
	}
}
