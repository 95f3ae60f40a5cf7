/*
 * Checks that a first boot ends with the canvas in state 23.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest
{
	@Test
	public void splashLanguageSoundLoadingThenHeaderMenu() throws Exception
	{
		Phone.boot();
		assertEquals(23, GameCanvas.instance.gameState);
	}
}
