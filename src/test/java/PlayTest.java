/*
 * Drives the slot game through the Phone helper and checks it against its own tables, all read by
 * reflection. betSetUpAndSpin picks the lines and coin value with the bet buttons, then spins
 * until one wins. For each spin it works out every line's pay from the pay table, reel strips,
 * line row offsets and symbol bits, and compares that with the game's payouts and next state.
 * offer brings a won spin up to the collect-or-gamble choice, and the other tests build on it to
 * collect, gamble or leave that win. The game is booted once per class, so the tests share its
 * static state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	/**
	 * Passing a null target reads a static field of that name.
	 */
	static int[][] table(String name)
	{
		return (int[][]) Phone.get(null, name);
	}

	/** Buttons 0-3 set the lines, 5-8 the coin value; each spin takes the stake and scores as the pay table says. */
	@Test
	public void betSetUpAndSpin()
	{
		Phone.play();
		// Before each press of FIRE the cursor moves right once, so each pass presses the next
		// line button and lineCountIndex counts 1 to 4.
		Phone.press(Phone.RIGHT);
		for (int button = 0; button < 4; button++, Phone.press(Phone.RIGHT))
		{
			Phone.press(Phone.FIRE);
			assertEquals(button + 1, Phone.field("lineCountIndex"));
		}
		Phone.press(Phone.LEFT, 4);
		Phone.press(Phone.DOWN);
		for (int button = 5; button < 9; button++, Phone.press(Phone.RIGHT))
		{
			Phone.press(Phone.FIRE);
			assertEquals(button - 4, Phone.field("coinIndex"));
		}
		// The last line button and the last coin button were pressed last, so the bet is 9 lines
		// times 5 coins, 45.
		assertEquals(9 * 5, Phone.field("betAmount"));
		Phone.between(() -> GameCanvas.coins = 1000);

		int[][] pay = table("payTable"), strips = table("reelStrips"), rows = table("lineRowOffsets");
		int[] bits = (int[]) Phone.get(null, "symbolBits");
		// State 9 is reached only after a winning spin, so the loop stops at the first win.
		for (int spins = 0; GameCanvas.instance.gameState != 9; spins++)
		{
			assertTrue("no won spin in 30", spins < 30);
			if (spins > 0)
				Phone.play();
			int before = GameCanvas.coins;
			Phone.spin();
			assertEquals(before - 45, GameCanvas.coins);
			// The clone keeps this spin's stop positions while the game runs on, and matching
			// reelTargets shows that the reels have fully stopped.
			int[] at = ((int[]) Phone.get(GameCanvas.instance, "reelPositions")).clone();
			assertArrayEquals(at, (int[]) Phone.get(GameCanvas.instance, "reelTargets"));
			int[] payouts = (int[]) Phone.get(GameCanvas.instance, "linePayouts");
			// Dividing a position by reelStep gives the strip index at the centre row. Adding 64
			// before the modulo wraps the 64-symbol strip, so position 0 with row -1 reads index
			// 63.
			int step = Phone.field("reelStep"), won = 0, bonus = 0;
			for (int row = -1; row <= 1; row++)
				bonus |= bits[strips[2][(at[2] / step + row + 64) % 64]] & 0x700;
			for (int line = 0; line < 9 && bonus == 0; line++)
			{
				int best = 0;
				// A pay entry matches when each of its first five masks shares a bit with the
				// symbol on that reel's row; p[5] is its pay, and the line keeps the highest
				// match.
				for (int[] p : pay)
				{
					boolean match = true;
					for (int r = 0; r < 5; r++)
						match &= (p[r] & bits[strips[r][(at[r] / step + rows[line][r] + 64) % 64]]) != 0;
					if (match)
						best = Math.max(best, p[5]);
				}
				assertEquals("line " + line, best, payouts[line]);
				won += best;
			}
			// A bonus leads to state 11, a plain win to 9, and a loss to 10.
			assertEquals(bonus != 0 ? 11 : won > 0 ? 9 : 10, GameCanvas.instance.gameState);
		}
	}

	/** A won spin (the reels stopped at strip index 0) on to the collect-or-gamble offer; returns the win. */
	static int offer()
	{
		Phone.play();
		Phone.spin(0, 0, 0, 0, 0);
		Phone.state(9);
		Phone.later(1100);
		Phone.state(11);
		Phone.later(3000);
		Phone.state(12);
		Phone.frames(2);
		return Phone.field("roundWin");
	}

	@Test
	public void winCollected()
	{
		// coins is read after offer returns, so it leaves out the win that is still to be banked.
		int win = offer(), before = GameCanvas.coins;
		assertTrue(win > 0);
		Phone.later(200);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.state(4);
		// The win is counted into coins over several frames, so the test waits until roundWin
		// reaches 0 before it compares.
		Phone.until("the win banked", () -> Phone.field("roundWin") == 0);
		assertEquals(4, GameCanvas.instance.gameState);
		assertEquals(before + win, GameCanvas.coins);
	}

	static void gamble(int light)
	{
		Phone.later(200);
		Phone.press(Phone.FIRE);
		Phone.state(13);
		Phone.later(200);
		// far from 0, so the light stays on this side until the key is read
		Phone.set("gambleSide", light);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void winGambled()
	{
		// A light of 50 loses the gamble, which ends the round in state 10 and clears the win.
		offer();
		gamble(50);
		Phone.state(10);
		assertEquals(0, Phone.field("roundWin"));

		int win = offer();
		for (int doubling = 1; doubling <= 5; doubling++)
		{
			// A light of -50 wins each gamble, doubling the win: a win of 10 grows to 20, 40, 80,
			// 160, 320. The fifth win leads to state 20 in place of another offer.
			gamble(-50);
			Phone.state(11);
			assertEquals(win << doubling, Phone.field("roundWin"));
			Phone.later(3000);
			Phone.state(doubling < 5 ? 12 : 20);
		}
		assertEquals(5, Phone.field("doublings"));
	}

	@Test
	public void softKeyInPlayBanksTheWinAndOpensTheHeaderMenu()
	{
		// The soft key is pressed while the offer is showing; the assertions expect the win
		// banked, roundWin cleared and the header menu open in state 23.
		int win = offer(), before = GameCanvas.coins;
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(MenuData.screens[MenuData.HEADER_MENU], Phone.current());
		assertEquals(23, GameCanvas.instance.gameState);
		assertEquals(before + win, GameCanvas.coins);
		assertEquals(0, Phone.field("roundWin"));
	}
}
