/*
 * Follows Continue from greyed at the first start to enabled after a game has started, then checks
 * that Continue keeps the coins and that a confirmed New game resets them to 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void continueGreyedUntilAGameThenNewGameAsksAndRestarts() throws Exception
	{
		Phone.boot();
		assertEquals(1, Phone.focusedId());
		Phone.press(Phone.UP);
		assertEquals("UP skips the greyed Continue", 7, Phone.focusedId());
		Phone.select(1);
		Phone.state(4);
		// 37 marks the coins: Continue keeps them, and declining New game at item 0 keeps them
		// too.
		Phone.between(() -> GameCanvas.coins = 37);

		Phone.press(Phone.SOFT_RIGHT);
		assertSame(MenuData.screens[MenuData.HEADER_MENU], Phone.current());
		assertEquals("Continue is enabled and focused", 0, Phone.focusedId());
		Phone.press(Phone.FIRE);
		Phone.state(4);
		assertEquals(37, GameCanvas.coins);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.select(1);
		assertSame(MenuData.screens[MenuData.BACK_MAIN], Phone.current());
		Phone.select(0);
		assertSame(MenuData.screens[MenuData.HEADER_MENU], Phone.current());
		assertEquals(37, GameCanvas.coins);
		Phone.select(1);
		Phone.select(1);
		Phone.state(4);
		assertEquals(100, GameCanvas.coins);
	}
}
