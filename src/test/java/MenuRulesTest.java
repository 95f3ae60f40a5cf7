/*
 * Runs the menu rules on the game's real screens after one boot that all the tests share, and
 * checks PackReader's skip against plain reads and Util.greyPalette on a real pack image. Changes
 * to the menus run on the event thread through Phone.between, and each press waits two frames
 * before the asserts.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu engine on the game's own screens, the pack reader and the locked thumbnail, after a first
 * start (header menu; item 0 is greyed before a game is started, item 5 without a link property).
 * Each menu test starts on the header menu.
 */
public class MenuRulesTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	/** Shows the header menu (a test may have left another screen) with the focus on item index. */
	private static Vector focusHeader(int index)
	{
		Vector header = MenuData.screens[MenuData.HEADER_MENU];
		// show runs only when the header is not already up, so its other state is kept.
		Phone.between(() -> {
			if (Phone.current() != header)
				MenuRenderer.show(header);
			MenuRenderer.setFocus(header, index);
		});
		return header;
	}

	private static void assertShown(String name, Vector screen)
	{
		assertTrue(name + " is shown", Phone.current() == screen);
	}

	// (UP over the greyed item 0 from 1, FIRE on toggles, the slider inside its range, the soft key
	// back from settings and FIRE on help are NewGameTest's and MenuTest's.)
	@Test
	public void upDownSkipGreyedItemsAndWrap()
	{
		// Item 5 is greyed, so DOWN from 4 lands on 6; from 7, DOWN wraps past the greyed 0 to 1.
		focusHeader(4);
		Phone.press(Phone.DOWN);
		assertEquals(6, MenuRenderer.focusIndex);
		Phone.press(Phone.UP);
		assertEquals(4, MenuRenderer.focusIndex);
		focusHeader(7);
		Phone.press(Phone.DOWN);
		assertEquals(1, MenuRenderer.focusIndex);
	}

	@Test
	public void leftRightFlipATogglesAndClampTheSlider()
	{
		focusHeader(3);
		Phone.press(Phone.FIRE);
		Vector settings = MenuData.screens[MenuData.SETTINGS];
		assertShown("settings", settings);
		boolean sound = SoundPlayer.soundEnabled;
		// The toggle flips and SoundPlayer follows, which shows the event reached MenuData.
		Phone.press(Phone.RIGHT);
		assertEquals(!sound, MenuRenderer.isOn(settings, 0));
		assertEquals(!sound, SoundPlayer.soundEnabled);
		Phone.press(Phone.LEFT);
		assertEquals(sound, MenuRenderer.isOn(settings, 0));
		assertEquals(sound, SoundPlayer.soundEnabled);

		Phone.press(Phone.DOWN, 2);
		assertEquals(2, MenuRenderer.focusIndex);
		// LEFT steps 1 to 0 and then holds; RIGHT steps 8 to 9 and then holds, so the slider's
		// range is 10.
		Phone.between(() -> MenuRenderer.setValue(settings, 2, 1));
		Phone.press(Phone.LEFT);
		assertEquals(0, MenuRenderer.getValue(settings, 2));
		Phone.press(Phone.LEFT);
		assertEquals(0, MenuRenderer.getValue(settings, 2));
		Phone.between(() -> MenuRenderer.setValue(settings, 2, 8));
		Phone.press(Phone.RIGHT);
		assertEquals(9, MenuRenderer.getValue(settings, 2));
		Phone.press(Phone.RIGHT);
		assertEquals(9, MenuRenderer.getValue(settings, 2));
	}

	@Test
	public void softKeyOpensQuitOnHeaderAndGoesBackElsewhere()
	{
		Vector header = focusHeader(1);
		Phone.press(Phone.SOFT_RIGHT);
		assertShown("quit panel", MenuData.screens[MenuData.QUIT]);
		Phone.press(Phone.SOFT_RIGHT);
		assertShown("header", header);
	}

	@Test
	public void packReaderSkipsBlocksAndKeepsSharedImages() throws Exception
	{
		java.lang.reflect.Field in = PackReader.class.getDeclaredField("in");
		in.setAccessible(true);
		// The private stream is read by reflection; null means loading closed the pack.
		assertNull("the pack is closed after loading", in.get(null));
		// This runs on the event thread because the game uses the same static stream.
		byte[][][] got = Phone.onEventThread(() -> {
			byte[][] blocks = new byte[9][];
			PackReader.open("/1");
			for (int i = 0; i < blocks.length; i++)
				blocks[i] = PackReader.readBytes();
			PackReader.close();
			byte[][] skipped = new byte[6][];
			for (int i = 0; i < 3; i++)
			{
				PackReader.open("/1");
				// Skipping 0, 1 or 5 blocks, then reading, then skipping 2 and reading gives
				// blocks 0 and 3, 1 and 4, 5 and 8, as want lists.
				PackReader.skip(new int[] { 0, 1, 5 }[i]);
				skipped[2 * i] = PackReader.readBytes();
				PackReader.skip(2);
				skipped[2 * i + 1] = PackReader.readBytes();
				PackReader.close();
			}
			return new byte[][][] { blocks, skipped };
		});
		byte[][] blocks = got[0], skipped = got[1];
		int[] want = { 0, 3, 1, 4, 5, 8 };
		for (int i = 0; i < want.length; i++)
			assertArrayEquals("block " + want[i], blocks[want[i]], skipped[i]);

		for (int id = 0; id < 7; id++)
			assertNotNull("shared image " + id, PackReader.getShared(id));
		assertEquals(128, PackReader.getShared(0).getWidth());
		assertEquals(160, PackReader.getShared(0).getHeight());
	}

	@Test
	public void lockedThumbnailIsGreyAndStillDecodes()
	{
		byte[] png = Phone.onEventThread(() -> {
			PackReader.open("/4");
			byte[] first = PackReader.readBytes();
			PackReader.close();
			return first;
		});
		byte[] locked = png.clone();
		// Greys only the palette entries within the file's first 128 bytes.
		Util.greyPalette(locked, 0, 128);
		assertFalse(Arrays.equals(png, locked));
		for (int pos = 8; pos < locked.length; pos += 12 + readInt(locked, pos))
		{
			CRC32 crc = new CRC32();
			// Every chunk's CRC is checked again with java.util.zip.CRC32, the PLTE chunk
			// included.
			crc.update(locked, pos + 4, 4 + readInt(locked, pos));
			// getValue returns the CRC as an unsigned long, so it is cast to int for the compare.
			assertEquals("CRC at " + pos, (int) crc.getValue(), readInt(locked, pos + 8 + readInt(locked, pos)));
		}
		assertTrue("the original is coloured", coloured(png) > 0);
		assertEquals("every pixel grey", 0, coloured(locked));
	}

	private static int readInt(byte[] data, int pos)
	{
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
	}

	/** Decodes the PNG and counts its pixels whose r, g and b are not all equal. */
	private static int coloured(byte[] png)
	{
		Image image = Image.createImage(png, 0, png.length);
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int coloured = 0;
		for (int p : rgb)
			if ((p >> 16 & 0xff) != (p >> 8 & 0xff) || (p >> 8 & 0xff) != (p & 0xff))
				coloured++;
		return coloured;
	}
}
