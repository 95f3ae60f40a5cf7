/*
 * Checks that the saved settings survive a restart. The test sets coins, bet indices, volume,
 * language, picture slot, bought pictures and the continue flag, then presses POUND, which saves
 * them and ends the MIDlet. It then overwrites every value, and a new canvas must bring all of
 * them back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RecordTest
{
	/**
	 * Writes every value that the record holds, straight into the game's static fields.
	 */
	static void values(int coins, int coin, int lines, int volume, int language, int slot, int bought, boolean started)
	{
		GameCanvas.coins = coins;
		Phone.put("coinIndex", coin);
		Phone.put("lineCountIndex", lines);
		SoundPlayer.volume = volume;
		MenuData.selectedOption = language;
		SlotScreen.selected = slot;
		SlotScreen.unlocked = bought;
		MenuData.continueEnabled = started;
	}

	@Test
	public void poundSavesAndTheNextStartReadsTheRecordBack() throws Exception
	{
		Phone.boot();
		Phone.play();
		Phone.between(() -> values(4321, 3, 2, 70, 4, 2, 37, true));
		Phone.press(Phone.POUND);
		Phone.until("the MIDlet ends", () -> !Phone.running());

		values(1, 1, 1, 10, 0, 0, 0, false);
		// The test expects a new canvas to read the record back on its first paint.
		new GameCanvas().paint(Image.createImage(128, 160).getGraphics());
		assertEquals(4321, GameCanvas.coins);
		assertEquals(3, Phone.field("coinIndex"));
		assertEquals(2, Phone.field("lineCountIndex"));
		// betAmount is never set by values, yet after the reload it must equal the 9 coins that
		// the restored indices give.
		assertEquals(3 * 3, Phone.field("betAmount"));
		assertEquals(70, SoundPlayer.volume);
		assertEquals(4, MenuData.selectedOption);
		assertEquals(2, SlotScreen.selected);
		assertEquals(37, SlotScreen.unlocked);
		assertTrue(MenuData.continueEnabled);
	}
}
