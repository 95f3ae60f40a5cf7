/*
 * Calls private GameCanvas methods by reflection on the game started in the @BeforeClass setup,
 * and checks their results. The checks cover line scoring and bonus detection, how a win is banked
 * and a stake taken a quarter at a time each frame, and the size of a blurred symbol. Each check
 * runs on the event thread, so it does not race the game's own frames.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scoring of a spin, and the stake and win counters, on the running game (state 4 after a new game). */
public class SlotRulesTest
{
	@BeforeClass
	public static void newGame() throws Exception
	{
		Phone.boot();
		Phone.press(Phone.FIRE); // header item 1: new game
		Phone.state(4);
	}

	/**
	 * Matches a method by name and argument count only, and calls the first match on
	 * GameCanvas.instance. An unknown name throws NoSuchMethodException.
	 */
	private static Object call(String name, Object... args) throws Exception
	{
		for (Method m : GameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(GameCanvas.instance, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void evaluateSpinScoresActiveLinesAndBonusOnMiddleReel()
	{
		// lineCountIndex, strip index at the centre row of reels 0-4, result, symbolBit, line, its pay
		// (-1: not scored). Comments give the symbols the line reads.
		int[][] cases = {
			{ 1, 30, 53, 9, 34, 61, 1, 0, 0, 50000 }, // 0 0 0 0 0
			{ 1, 30, 53, 9, 34, 0, 1, 0, 0, 10000 }, // 0 0 0 0 5
			{ 1, 30, 53, 9, 0, 0, 1, 0, 0, 5000 }, // 0 0 0 1 5
			{ 1, 0, 0, 9, 0, 0, 1, 0, 0, 3 }, // 6 6 0 1 5
			{ 1, 0, 1, 44, 46, 28, 1, 0, 0, 20 }, // 6 7 7 7 7: 7 stands in for 6
			{ 1, 3, 1, 44, 46, 28, 1, 0, 0, 30 }, // 5 7 7 7 7: and for 5
			{ 1, 30, 1, 9, 34, 61, 0, 0, 0, 0 }, // 0 7 0 0 0: not for 0 (bit 64)
			{ 1, 29, 52, 8, 33, 60, 0, 0, 1, -1 }, // line 1 is 0 0 0 0 0 but inactive
			{ 2, 29, 52, 8, 33, 60, 1, 0, 1, 50000 },
			{ 3, 31, 53, 9, 34, 62, 1, 0, 8, -1 }, // line 8 is 0 0 0 0 0 but inactive
			{ 4, 31, 53, 9, 34, 62, 1, 0, 8, 50000 },
			// middle line 6 6 x 6 6 with reel 2 around index 3 (8), 16 (9), 62 (10)
			{ 1, 0, 0, 3, 1, 1, 1, 256, 0, -1 }, // bonus in the centre row
			{ 1, 0, 0, 17, 1, 1, 1, 512, 0, -1 }, // in the row below
			{ 1, 0, 0, 61, 1, 1, 1, 1024, 0, -1 }, // in the row above
			{ 1, 0, 0, 5, 1, 1, 1, 0, 0, 3 }, // 8 two rows away: not visible
			{ 1, 0, 0, 1, 1, 1, 1, 0, 0, 20 }, // 8 two rows away on the other side
		};
		int step = Phone.field("reelStep");
		assertEquals(21, step);
		for (int[] k : cases)
		{
			int[] got = Phone.onEventThread(() -> {
				Phone.put("lineCountIndex", k[0]);
				Phone.put("coinIndex", 1);
				int[] pos = (int[]) Phone.get(GameCanvas.instance, "reelPositions");
				for (int r = 5; r-- > 0;)
					pos[r] = k[1 + r] * step;
				int[] pays = (int[]) Phone.get(GameCanvas.instance, "linePayouts");
				// Every payout starts at -1, so a line that is not scored keeps -1, while a scored
				// line that wins nothing shows 0.
				Arrays.fill(pays, -1);
				boolean won = (Boolean) call("evaluateSpin");
				return new int[] { won ? 1 : 0, Phone.field("symbolBit"), pays[k[8]] };
			});
			assertArrayEquals(Arrays.toString(k), new int[] { k[6], k[7], k[9] }, got);
		}
	}

	@Test
	public void stakeAndWinMoveAQuarterPerFrame()
	{
		// bet button 3 (9 lines), coin button 8 (5 coins a line): the stake is 45
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		List<Integer> banked = new ArrayList<Integer>(), taken = new ArrayList<Integer>();
		int[] after = Phone.onEventThread(() -> {
			assertEquals(4, GameCanvas.instance.gameState);
			Graphics gr = Image.createImage(128, 160).getGraphics();
			GameCanvas.coins = 1000;
			Phone.put("roundWin", 100);
			Phone.put("winAnimStep", 0);
			// Each frame banks a quarter of what is left, rounded down, and everything left once
			// that quarter would be 0. From 100 that is 25, then 18 of 75, 14 of 57 and so on down
			// to 4, and the last 3 are banked at once.
			for (int i = 0; Phone.field("roundWin") > 0 && i < 100; i++)
			{
				int before = GameCanvas.coins;
				call("drawSymbolMeterFrame", gr);
				if (GameCanvas.coins != before)
					banked.add(GameCanvas.coins - before);
			}
			int coins = GameCanvas.coins;
			Phone.put("roundWin", 37);
			// 37 is banked at once, giving 1100 + 37 = 1137. pendingBet still holds the 45 stake
			// of the 9-line, 5-coin bet.
			GameCanvas.instance.setState(6); // leaving 4 banks all that is left
			int[] r = { coins, GameCanvas.coins, Phone.field("roundWin"), Phone.field("pendingBet"), 0, 0 };
			Phone.put("linesConfirmed", true); // the line and coin flashes are over
			Phone.put("stakeConfirmed", true);
			// The stake is taken the same way: 11 of 45, 8 of 34, and so on down to 4, then the
			// last 3. That leaves 1137 - 45 = 1092 coins.
			for (int i = 0; Phone.field("pendingBet") > 0 && i < 100; i++)
			{
				int before = GameCanvas.coins;
				call("drawSlots", gr);
				taken.add(before - GameCanvas.coins);
			}
			r[4] = GameCanvas.coins;
			// One more frame with nothing left to take moves the game to state 5.
			call("drawSlots", gr);
			r[5] = GameCanvas.instance.gameState;
			return r;
		});
		assertEquals(Arrays.asList(25, 18, 14, 10, 8, 6, 4, 3, 3, 2, 1, 1, 1, 1, 3), banked);
		assertArrayEquals(new int[] { 1100, 1137, 0, 45, 1092, 5 }, after);
		assertEquals(Arrays.asList(11, 8, 6, 5, 3, 3, 2, 1, 1, 1, 1, 3), taken);
	}

	/** Spinning reels show symbols blurred 4 and 8 pixels down; a symbol need not be square. */
	@Test
	public void blurKeepsASymbolsWidthAndHeight()
	{
		int[] got = Phone.onEventThread(() -> {
			Image symbol = Image.createRGBImage(new int[] { 0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff }, 2, 3, true);
			// A blur of 1 turns 3 rows into 5, and the width stays 2. Every source row is red then
			// blue, so row 2 keeps those colours.
			Image blurred = (Image) call("blurImage", symbol, 1);
			int[] middle = new int[2];
			blurred.getRGB(middle, 0, 2, 0, 2, 2, 1);
			return new int[] { blurred.getWidth(), blurred.getHeight(), middle[0], middle[1] };
		});
		assertArrayEquals(new int[] { 2, 5, 0xffff0000, 0xff0000ff }, got);
	}
}
