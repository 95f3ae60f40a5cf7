/*
 * Checks the picture room (state 21), where coins buy picture slots. SlotScreen.unlocked holds one
 * bit per bought slot, and buying all five sets bit 32 as well, so slot 5 opens. viewing waits
 * until a picture of the given slot is loaded and shown, and board returns to the slot grid.
 * Number keys jump between bought pictures, and the soft key leaves to play or to the header menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoomTest
{
	static void viewing(int slot)
	{
		Phone.until("picture " + slot, () -> SlotScreen.state == 3 && SlotScreen.picture != null && SlotScreen.selected == slot);
	}

	static void board()
	{
		Phone.press(Phone.FIRE);
		Phone.until("the board", () -> SlotScreen.state == 0);
	}

	@Test
	public void buyViewSwitchFireworksAndBack() throws Exception
	{
		Phone.boot();
		Phone.play();
		Phone.press(Phone.STAR);
		Phone.state(21);
		Phone.press(Phone.FIRE);
		assertEquals("too few coins: nothing bought", 0, SlotScreen.unlocked);
		// 100 is the coin count at the start of a new game.
		assertEquals(100, GameCanvas.coins);
		assertEquals(0, SlotScreen.state);

		Phone.between(() -> GameCanvas.coins = 30000);
		Phone.press(Phone.FIRE);
		// The first purchase costs 1000 coins and sets bit 1, for slot 0.
		assertEquals(29000, GameCanvas.coins);
		assertEquals(1, SlotScreen.unlocked);
		viewing(0);
		Phone.between(() -> SlotScreen.unlocked |= 4); // slot 2 as if bought: '3' skips slot 1
		Phone.press(Phone.THREE);
		viewing(2);
		Phone.press(Phone.ONE);
		viewing(0);
		board();

		Phone.between(() -> SlotScreen.unlocked = 15); // all but slot 4 bought
		Phone.press(Phone.DOWN); // slot 3
		Phone.press(Phone.RIGHT); // slot 4
		Phone.press(Phone.FIRE);
		// With 15 already owned, buying slot 4 adds 16. That makes 31, and the extra bit 32 gives
		// 63; coins fall from 29000 to 20000.
		assertEquals(20000, GameCanvas.coins);
		assertEquals("all five bought opens slot 5", 63, SlotScreen.unlocked);
		viewing(4);
		board();
		Phone.press(Phone.RIGHT); // slot 5
		Phone.press(Phone.FIRE);
		// Choosing the opened slot 5 leads to state 24. FIRE returns to the room.
		Phone.state(24);
		Phone.press(Phone.FIRE);
		Phone.state(21);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.state(4);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.select(2);
		Phone.state(21);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(MenuData.screens[MenuData.HEADER_MENU], Phone.current());
		assertEquals(23, GameCanvas.instance.gameState);
	}
}
