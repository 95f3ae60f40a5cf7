/*
 * Starts App under MicroEmulator in this JVM with no window, a resizable 128 x 160 device, an
 * in-memory record store and the system class loader. After that it drives the game only by key
 * events and by reflection on GameCanvas and MenuRenderer. Every wait polls its condition every 10
 * ms for up to 20 s. Code that touches game state runs through callSerially on the event thread,
 * so it never runs in the middle of a frame. boot, select, play and spin are built from press and
 * these waits.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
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
	/**
	 * The negative codes are the device's arrow, fire and soft keys; the others are the character
	 * codes that MIDP sends for *, #, 0, 1 and 3.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35, ZERO = 48, ONE = 49, THREE = 51;

	// Links the MIDlet handed to platformRequest.
	static final List<String> links = new Vector<String>();

	static Common emulator;

	/** Starts App; each line of jad becomes a JAD property ("Name: value"). */
	static void start(String... jad) throws Exception
	{
		// Gives the emulator a display with no window, J2SE input and fonts, and resources from
		// App's class loader; platformRequest records the URL and returns false, so the MIDlet
		// does not have to exit for it.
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
			// The JAD lines go into a temp file that is deleted when the JVM exits.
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
		// initMIDlet may return before the canvas is up, so this waits until it is shown.
		until("the canvas is shown", () -> GameCanvas.instance != null && GameCanvas.instance.isShown());
	}

	/** A press and its release, as a phone sends them, then two frames. */
	static void press(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		}
		catch (NullPointerException ended) // '#' ends the MIDlet within its press
		{
		}
		// Two frames give the game time to handle the key and draw the result.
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
		// counts is the game's live array, so the wait sees it change; it also ends if the MIDlet
		// stops.
		int target = counts[3] + n;
		until(n + " frames", () -> counts[3] >= target || !running());
	}

	static void until(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state "
						+ (GameCanvas.instance == null ? -1 : GameCanvas.instance.gameState) + ", running " + running() + ")");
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
		until("state " + state, () -> GameCanvas.instance.gameState == state);
	}

	/** True while the game's canvas is the current screen of the running MIDlet. */
	static boolean running()
	{
		try
		{
			return MIDletBridge.getCurrentMIDlet() instanceof App
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == GameCanvas.instance;
		}
		catch (RuntimeException ending) // the MIDlet is being destroyed on the event thread
		{
			return false;
		}
	}

	/** Runs r on the event thread between two frames, as the game's own code runs. */
	static void between(Runnable r)
	{
		boolean[] done = { false };
		// callSerially runs r between frames; done is a one-slot array so the lambda can set it.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> { r.run(); done[0] = true; });
		until("the event thread", () -> done[0]);
	}

	/** Runs job on the event thread between two frames; returns its result, throws what it throws. */
	@SuppressWarnings("unchecked")
	static <T> T onEventThread(Callable<T> job)
	{
		Object[] out = new Object[2];
		between(() -> {
			// A failure is carried back and rethrown on the test thread as an AssertionError.
			try { out[0] = job.call(); } catch (Throwable t) { out[1] = t; }
		});
		if (out[1] != null)
			throw new AssertionError(out[1]);
		return (T) out[0];
	}

	/** Moves the game's clocks back by ms, as if that much time had passed in this state. */
	static void later(int ms)
	{
		between(() -> {
			long[] start = (long[]) get(GameCanvas.instance, "frameStart");
			// Every clock is moved back, so each timer measured from frameStart sees ms more time
			// pass.
			for (int i = start.length; i-- > 0;)
				start[i] -= ms;
		});
	}

	static Object get(Object owner, String name)
	{
		try
		{
			// Fields are looked up on GameCanvas whatever owner is passed, and owner is null for
			// static fields.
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
		// Goes through the event thread; put sets the field at once and is meant for use inside
		// between.
		between(() -> put(name, value));
	}

	/** Sets a field of the current GameCanvas on the calling thread. */
	static void put(String name, Object value)
	{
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
	}

	/** From a new start to the header menu: splash, language, sound on, loading. */
	static void boot(String... jad) throws Exception
	{
		start(jad);
		// Waits for the language list and a focus index before FIRE picks the focused language;
		// FIRE on SCREEN_MODE takes the focused choice, and then loading must finish.
		until("the language list", () -> MenuData.screens != null && MenuData.screens[MenuData.MAIN_MENU] != null && MenuRenderer.focusIndex >= 0 && current() == MenuData.screens[MenuData.MAIN_MENU]);
		press(FIRE);
		until("the sound choice", () -> current() == MenuData.screens[MenuData.SCREEN_MODE]);
		press(FIRE);
		until("the header menu", () -> GameCanvas.assetsLoaded && MenuData.screens != null && current() == MenuData.screens[MenuData.HEADER_MENU]);
	}

	/** Id of the focused item of the screen MenuRenderer shows now (its Vector layout). */
	static int focusedId()
	{
		Vector screen = current();
		// Reads the layout directly: header slot 3 is the focus index into the items Vector.
		Vector item = (Vector) ((Vector) screen.elementAt(1)).elementAt(((int[]) screen.elementAt(0))[3]);
		return ((int[]) item.elementAt(0))[1];
	}

	/** Moves the focus to item id (DOWN on a list, RIGHT on a panel) and presses FIRE. */
	static void select(int id)
	{
		// Kind 2 is FREE, which moves the focus with RIGHT; after ten presses without reaching id
		// the call fails.
		int key = ((int[]) current().elementAt(0))[0] == 2 ? RIGHT : DOWN;
		for (int i = 0; i < 10 && focusedId() != id; i++)
			press(key);
		if (focusedId() != id)
			throw new AssertionError("no enabled item " + id);
		press(FIRE);
	}

	/** From play or the header menu to the slot screen (state 4): Continue, or New game before any. */
	static void play()
	{
		if (GameCanvas.instance.gameState != 23)
			press(SOFT_RIGHT);
		until("the header menu", () -> current() == MenuData.screens[MenuData.HEADER_MENU]);
		// Continue is item 0 once enabled, and New game is item 1.
		select(MenuData.continueEnabled ? 0 : 1);
		state(4);
	}

	/** Spins from state 4; with stops given, the reels are made to stop on those strip indexes. */
	static void spin(int... stops)
	{
		while (field("selectedButton") != 4)
			press(LEFT);
		// Ages the game's clocks by 600 ms before FIRE.
		later(600);
		press(FIRE);
		until("the spin", () -> GameCanvas.instance.gameState != 4);
		while (GameCanvas.instance.gameState == 6)
			later(1000);
		state(5);
		if (stops.length > 0)
			between(() -> {
				int[] targets = (int[]) get(GameCanvas.instance, "reelTargets");
				for (int r = 0; r < 5; r++)
					targets[r] = stops[r] * field("reelStep");
			});
		press(FIRE);
		until("the reels stop", () -> GameCanvas.instance.gameState != 5);
	}

	/** The screen MenuRenderer shows now. */
	static Vector current()
	{
		try
		{
			// top is private, so it is read by reflection.
			Field field = MenuRenderer.class.getDeclaredField("top");
			field.setAccessible(true);
			return (Vector) field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
