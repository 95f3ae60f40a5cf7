import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the MIDlet App on MicroEmulator in this JVM with no window, as the emulator's
 * own headless start does, presses keys through the emulator's event queue, and reads the game's
 * fields. The game draws its own frames, so the helpers wait for conditions.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35, ZERO = 48, ONE = 49, THREE = 51;

	// Links the MIDlet handed to platformRequest.
	static final List<String> links = new Vector<String>();

	static Common emulator;

	/** Starts App; each line of jad becomes a JAD property ("Name: value"). */
	static void start(String... jad) throws Exception
	{
		EmulatorContext context = new EmulatorContext()
		{
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return App.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { links.add(url); return false; }
		};
		List<String> args = new ArrayList<String>();
		for (String word : new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "160", "App" })
			args.add(word);
		if (jad.length > 0)
		{
			File file = File.createTempFile("game", ".jad");
			file.deleteOnExit();
			FileWriter out = new FileWriter(file);
			for (String line : jad)
				out.write(line + "\n");
			out.close();
			args.add("--propertiesjad");
			args.add(file.getPath());
		}
		emulator = new Common(context);
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		until("the canvas is shown", () -> GameCanvas.instance != null && GameCanvas.instance.isShown());
	}

	/** A press and its release, as a phone sends them, then two frames. */
	static void press(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		frames(2);
	}

	static void press(int key, int times)
	{
		while (times-- > 0)
			press(key);
	}

	/** Waits until the game has drawn n more frames. */
	static void frames(int n)
	{
		int[] counts = (int[]) get(GameCanvas.instance, "frameCount");
		int target = counts[3] + n;
		until(n + " frames", () -> counts[3] >= target || !running());
	}

	static void until(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	static void state(int state)
	{
		until("state " + state + " (now " + GameCanvas.instance.gameState + ")", () -> GameCanvas.instance.gameState == state);
	}

	/** True while the game's canvas is the current screen of the running MIDlet. */
	static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet() instanceof App
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == GameCanvas.instance;
	}

	/** Runs r on the event thread between two frames, as the game's own code runs. */
	static void between(Runnable r)
	{
		boolean[] done = { false };
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> { r.run(); done[0] = true; });
		until("the event thread", () -> done[0]);
	}

	/** Moves the game's clocks back by ms, as if that much time had passed in this state. */
	static void later(int ms)
	{
		between(() -> {
			long[] start = (long[]) get(GameCanvas.instance, "frameStart");
			for (int i = start.length; i-- > 0;)
				start[i] -= ms;
		});
	}

	static Object get(Object owner, String name)
	{
		try
		{
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int field(String name)
	{
		return (Integer) get(GameCanvas.instance, name);
	}

	static void set(String name, Object value)
	{
		between(() -> {
			try
			{
				Field field = GameCanvas.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(GameCanvas.instance, value);
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
		});
	}

	/** From a new start to the header menu: splash, language, sound on, loading. */
	static void boot(String... jad) throws Exception
	{
		start(jad);
		until("the language list", () -> c.screens != null && c.screens[c.MAIN_MENU] != null && a.Z_2 >= 0 && current() == c.screens[c.MAIN_MENU]);
		press(FIRE);
		until("the sound choice", () -> current() == c.screens[c.SCREEN_MODE]);
		press(FIRE);
		until("the header menu", () -> GameCanvas.assetsLoaded && c.screens != null && current() == c.screens[c.HEADER_MENU]);
	}

	/** The screen a shows now. */
	static Vector current()
	{
		try
		{
			Field field = a.class.getDeclaredField("top");
			field.setAccessible(true);
			return (Vector) field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
