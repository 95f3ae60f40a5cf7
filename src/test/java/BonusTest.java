/*
 * Spins the middle reel onto each bonus symbol, waits out the bonus game and checks that its round
 * win is added to coins once the slot screen is back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest
{
	/**
	 * Bonus symbols 8, 9 and 10 sit at strip indexes 3, 16 and 62 of the middle reel; a spin that
	 * stops there goes through state 11 to the doors (14), targets (16) or catching (18).
	 */
	@Test
	public void eachBonusGameBanksItsWinAndReturnsToTheSlotScreen() throws Exception
	{
		Phone.boot();
		// Each row gives the strip index, the bonus state and that bonus's end state.
		int[][] games = { { 3, 14, 15 }, { 16, 16, 17 }, { 62, 18, 19 } };
		for (int[] game : games)
		{
			Phone.play();
			Phone.spin(0, 0, game[0], 0, 0);
			Phone.state(11);
			Phone.later(3000);
			Phone.state(game[1]);
			int before = GameCanvas.coins;
			// State 14 ends on FIRE; the others get roundWin set to 35 and 31 s of clock time.
			if (game[1] == 14)
			{
				Phone.later(600);
				Phone.press(Phone.FIRE);
			}
			else
			{
				Phone.set("roundWin", 35);
				Phone.later(31000);
			}
			Phone.state(game[2]);
			int win = Phone.field("roundWin");
			assertTrue("state " + game[1] + " won " + win, win >= (game[1] == 14 ? 5 : 35));
			Phone.later(3100);
			Phone.state(4);
			Phone.until("the win banked", () -> Phone.field("roundWin") == 0);
			assertEquals(before + win, GameCanvas.coins);
		}
	}
}
