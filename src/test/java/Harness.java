/*
 * Runs the emulator's headless host on a daemon thread, then finds the MIDlet's canvas, its menu
 * scene and the thread running GameCanvas.run, which tests share through static fields. start must
 * come first, since every other method reads canvas, menu or loop. Keys are timed against that
 * thread: one is handed over only while the loop sleeps between frames, and counts as taken once
 * the canvas's pendingKey is back to 0. The get, set and call helpers reach private fields and
 * methods by reflection, on an instance or, given a Class, statically.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and presses keys on its
 * GameCanvas the way the emulator's key handler does.
 */
public final class Harness {
	/**
	 * Arrow, fire and soft-key codes as keyPressed takes them; digit keys are sent as their
	 * characters instead.
	 */
	public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	public static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
	public static GameCanvas canvas;
	public static MenuScreen menu;
	/**
	 * Found by start; while it is null loopSleeps answers true and loopEnded false, so presses
	 * rest on the pendingKey check alone.
	 */
	private static Thread loop;

	private Harness() {
	}

	public static GameCanvas start() throws Exception {
		// The system class loader makes GMIDlet and the other game classes the tests touch
		// directly the very classes the emulator runs; the record store lives in memory, and the
		// device is 128 by 128.
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", "games.jad", "--resizableDevice", "128", "128",
				"GMIDlet" }));
		// A daemon, so the test JVM can exit while the emulator still runs.
		host.setDaemon(true);
		host.start();
		// Display.getDisplay is asked only once the menu runs: asked while the MIDlet starts, it
		// can set up a second display that the canvas never reaches.
		waitFor("the MIDlet", () -> get(GMIDlet.class, "gameCanvas") != null, 20000);
		canvas = (GameCanvas) get(GMIDlet.class, "gameCanvas");
		// A key sent before the scene is ready and not busy, with the loop running, could reach a
		// menu still being set up.
		waitFor("the menu", () -> get(canvas, "scene") != null && ((Boolean) get(canvas, "running")).booleanValue()
				&& ((MenuScreen) get(canvas, "scene")).ready && !((MenuScreen) get(canvas, "scene")).busy, 20000);
		menu = (MenuScreen) get(canvas, "scene");
		if (Display.getDisplay(GMIDlet.instance).getCurrent() != canvas)
			throw new AssertionError("the canvas is not shown");
		// Takes the thread whose stack shows GameCanvas.run; with several, the last in the map's
		// order wins, and with none loop stays null.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))
					loop = e.getKey();
		return canvas;
	}

	/**
	 * Waits until the frame loop sleeps between frames, hands it one key and lets three more
	 * frames run, so that two presses never count as a double press.
	 */
	public static void press(int... keys) {
		for (int key : keys) {
			pressWhen(key, () -> true);
			// Without this gap, two keys could fall in back-to-back frames and count as a double
			// press, which SolitaireTest brings about on purpose through pressWhen.
			sleep(220);
		}
	}

	/** Hands the loop one key in the next frame after the condition holds, and returns after that frame. */
	public static void pressWhen(int key, BooleanSupplier condition) {
		waitFor("the frame loop to sleep", () -> loopSleeps() && condition.getAsBoolean(), 10000);
		canvas.keyPressed(key);
		waitFor("the key's frame to end", () -> ((Integer) get(canvas, "pendingKey")).intValue() == 0 && loopSleeps(),
				10000);
	}

	/** Presses the digit keys of a code such as "*65*#". */
	public static void type(String code) {
		// Each char widens to int; MIDP's number keys, KEY_STAR and KEY_POUND equal the codes of
		// '0' to '9', '*' and '#'.
		for (int i = 0; i < code.length(); i++)
			press(code.charAt(i));
	}

	private static boolean loopSleeps() {
		if (loop == null)
			return true;
		StackTraceElement[] st = loop.getStackTrace();
		// Asleep means a timed wait whose top frame is sleep with a GameCanvas frame right below
		// it; any other wait of the loop does not count, and the length check guards stacks with
		// fewer than two frames.
		return loop.getState() == Thread.State.TIMED_WAITING && st.length > 1 && st[0].getMethodName().equals("sleep")
				&& st[1].getClassName().equals("GameCanvas");
	}

	public static boolean loopEnded() {
		return loop != null && !loop.isAlive();
	}

	public static SudokuView screen() {
		return (SudokuView) get(canvas, "screen");
	}

	/** Waits for the game screen to start and reach play. */
	public static SudokuView playing() {
		waitFor("the game screen", () -> screen() != null && screen().getState() == 4 && screen().isInteractive(), 20000);
		return screen();
	}

	/** Opens the in-game menu, so the game screen stands still while a test sets its state. */
	public static void pause() {
		press(SOFT1);
		if (!canvas.paused)
			throw new AssertionError("the game did not pause");
	}

	/** Resume, the in-game menu's first entry. */
	public static void resume() {
		press(FIRE);
		if (canvas.paused)
			throw new AssertionError("the game did not resume");
	}

	/** Quit, the in-game menu's second entry: back to the game's submenu. */
	public static void quit() {
		press(RIGHT, FIRE);
		if (screen() != null)
			throw new AssertionError("the game did not quit");
	}

	/** Continue, the submenu's first entry after a quit; returns the restored game, paused. */
	public static SudokuView continueGame() {
		if (item() != 0)
			throw new AssertionError("the cursor is not on Continue");
		press(FIRE);
		SudokuView game = playing();
		pause();
		return game;
	}

	/**
	 * Waits for the game's page flag and the page text, then closes the page with fire once the
	 * five frames the game ignores have passed.
	 */
	public static void closePage(Object game, String flag, String text, long millis) {
		// the flag is set a moment before the page text
		waitFor("the page " + text, () -> (Boolean) get(game, flag) && text.equals(page()), millis);
		sleep(600);
		press(FIRE);
		if ((Boolean) get(game, flag))
			throw new AssertionError("fire did not close the page");
	}

	public static String[] texts(int key) {
		return GMIDlet.texts[key];
	}

	/** The lines of the page the menu shows now. */
	public static String page() {
		String[][] pages = (String[][]) get(MenuScreen.class, "pageLines");
		if (pages == null)
			return null;
		StringBuffer sb = new StringBuffer();
		// Joins the lines of the page at pageIndex with single spaces, so lines "a" and "b" read
		// "a b"; tests compare this with text entries or their starts.
		for (String line : pages[((Integer) get(MenuScreen.class, "pageIndex")).intValue()])
			sb.append(sb.length() > 0 ? " " : "").append(line);
		return sb.toString();
	}

	/** Steps right through the submenu to the entry and opens it with fire. */
	public static void choose(int item) {
		// Steps right only, so the entry must be one the cursor reaches; the loop has no step
		// limit.
		while (item() != item)
			press(RIGHT);
		press(FIRE);
	}

	/** The entry the submenu cursor is on. */
	public static int item() {
		return ((Integer) get(menu, "itemIndex")).intValue();
	}

	public static int menuIndex() {
		return ((Integer) get(menu, "menuIndex")).intValue();
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the clock, so one already true returns at once; a timeout
		// shows only after the deadline has passed by up to one 20 ms poll.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// getDeclaredField looks only at that class, not its superclasses, so the field must be
		// declared by the target's own runtime class.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Reads a field, static when target is a Class. */
	public static Object get(Object target, String name) {
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			return field(c, name).get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			field(c, name).set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method by name; the first one of that name and argument count. */
	public static Object call(Object target, String name, Object... args) {
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			// Matches name and argument count only, not types; getDeclaredMethods has no fixed
			// order, so with overloads of equal count the pick is not fixed. An exception thrown
			// by the method arrives wrapped in InvocationTargetException.
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
