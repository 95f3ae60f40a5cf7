/*
 * Tests settings, help, about, key ZERO and the SoundPlayer's players after one boot. Before each
 * test, SOFT_RIGHT goes back to the header menu if the last test left another screen up.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	@Before
	public void onTheHeaderMenu()
	{
		if (Phone.current() != header())
			Phone.press(Phone.SOFT_RIGHT);
	}

	static Vector header()
	{
		return MenuData.screens[MenuData.HEADER_MENU];
	}

	@Test
	public void settingsReachTheSoundPlayer()
	{
		Phone.select(3);
		assertSame(MenuData.screens[MenuData.SETTINGS], Phone.current());
		// The boot picked sound on, so sound and music both start enabled.
		assertTrue(SoundPlayer.soundEnabled && SoundPlayer.musicEnabled);
		Phone.press(Phone.FIRE);
		assertFalse(SoundPlayer.soundEnabled);
		assertTrue(SoundPlayer.musicEnabled);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(SoundPlayer.musicEnabled);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT, 2);
		// The volume moves in tens: 50 plus two steps gives 70 once item 3 leaves settings, and 70
		// less three gives 40 after SOFT_RIGHT.
		assertEquals("the slider applies on leaving", 50, SoundPlayer.volume);
		Phone.select(3);
		assertSame(header(), Phone.current());
		assertEquals(70, SoundPlayer.volume);

		Phone.select(3);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.LEFT, 3);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(header(), Phone.current());
		assertEquals(40, SoundPlayer.volume);
		assertFalse(SoundPlayer.soundEnabled || SoundPlayer.musicEnabled);
	}

	@Test
	public void helpAndAboutOpenAndClose()
	{
		// Items 4 and 6 each open a screen that FIRE closes, and the canvas stays in state 23.
		for (int item : new int[] { 4, 6 })
		{
			Phone.select(item);
			assertNotSame(header(), Phone.current());
			assertEquals(23, GameCanvas.instance.gameState);
			Phone.press(Phone.FIRE);
			assertSame(header(), Phone.current());
		}
	}

	@Test
	public void keyZeroTogglesAllSound()
	{
		Phone.press(Phone.ZERO);
		// The first press may turn sound on, so a second press makes the start state off.
		if (SoundPlayer.soundEnabled)
			Phone.press(Phone.ZERO);
		assertFalse(SoundPlayer.soundEnabled || SoundPlayer.musicEnabled);
		Phone.press(Phone.ZERO);
		assertTrue(SoundPlayer.soundEnabled && SoundPlayer.musicEnabled);
		Phone.press(Phone.ZERO);
		assertFalse(SoundPlayer.soundEnabled || SoundPlayer.musicEnabled);
	}

	static Object[] sounds(String name) throws Exception
	{
		// Reads SoundPlayer's private static arrays by reflection so the test can swap entries.
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Object[]) field.get(null);
	}

	/** A sound whose player failed to build is skipped; the looping sound 0 closes the player it replaces. */
	@Test
	public void soundPlayerSkipsAFailedPlayerAndClosesTheOldLoop() throws Exception
	{
		Object[] players = sounds("players"), volumes = sounds("volumes");
		Object[] got = Phone.onEventThread(() -> {
			SoundPlayer.soundEnabled = SoundPlayer.musicEnabled = true;
			Object player = players[5], volume = volumes[5];
			players[5] = volumes[5] = null; // as load leaves a sound whose player failed
			try
			{
				SoundPlayer.play(5);
				SoundPlayer.stop();
			}
			finally
			{
				players[5] = player;
				volumes[5] = volume;
			}
			// Playing sound 0 again must build a new player and close the one held in loop.
			SoundPlayer.play(0);
			Player loop = (Player) players[0];
			SoundPlayer.stop();
			SoundPlayer.play(0);
			SoundPlayer.stop();
			return new Object[] { loop.getState(), players[0] != loop };
		});
		assertArrayEquals(new Object[] { Player.CLOSED, true }, got);
	}
}
