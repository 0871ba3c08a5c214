/*
 * Base of every test. It starts the MIDlet once per JVM under MicroEmulator, reads and sets
 * GameView's static fields by reflection, and plays keys and soft-key commands. Every key goes
 * through input(), which waits for the game thread's sleep between frames, runs the keys, then
 * waits for frameStartTime to change and the thread to sleep again. Because of this each key is
 * read by exactly one frame before the next helper step runs. The higher helpers (moveUnit,
 * option, menu, records, cursorTo) build on press, select and back, and waitFor polls for the
 * state they lead to.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet as the host does (MicroEmulator, headless, records in memory) once a JVM,
 * reads and sets GameView's static state, and plays the device's keys.
 */
public abstract class GameTest {

	/**
	 * Negative key codes as passed to keyPressed; SELECT is used on dialogs, while select() and
	 * back() go through soft-key commands.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -10;

	static GameView game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// In-memory records start every JVM empty. With the system class loader, the test's
		// GameView is the running game's class, so reflection reaches live state.
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "FallOfQin"});
		// Startup runs on other threads, so the title is polled for rather than assumed.
		waitFor("the title", () -> GameView.mode == 3);
		game = FallOfQin.game;
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Polls every 10 ms for at most 30 s; a timeout reports mode and battleState to show where
		// play stopped.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (mode " + GameView.mode + ", battleState " + get("battleState") + ")");
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		try {
			// Every field read here is static, so no instance is passed.
			return field(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		// Goes through Number so byte, short and int fields all read as int.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			field(name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		// Only fields declared on GameView itself are found.
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a GameView method, static or on the running game, by its name. */
	static Object call(String name, Object... args) {
		// The first method with the name and argument count is taken; the order of
		// getDeclaredMethods is not fixed, so overloads of equal count are ambiguous. Boxed
		// arguments must match the parameter types for invoke to unwrap them, and a thrown
		// exception arrives wrapped.
		for (Method m : GameView.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(game, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		throw new IllegalArgumentException(name);
	}

	static Sprite[] units() {
		return (Sprite[]) get("units");
	}

	static Thread gameThread() {
		// The game loop is the thread whose stack passes through GameView.run; null once the loop
		// has ended.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().equals("GameView") && s.getMethodName().equals("run"))
					return e.getKey();
		return null;
	}

	/** Waits until the game thread sleeps between two frames, so that a key lands before a step. */
	static void waitIdle() {
		long end = System.currentTimeMillis() + 3000;
		// TIMED_WAITING is taken as the sleep between frames; after 3 s it returns anyway.
		for (Thread t; System.currentTimeMillis() < end; sleep(2))
			if ((t = gameThread()) != null && t.getState() == Thread.State.TIMED_WAITING)
				return;
	}

	/** Runs the input between two frames, then waits for the frame that reads it. */
	static void input(Runnable keys) {
		waitIdle();
		// frameStartTime changes each frame, so a change after the keys means a frame has read
		// them; it gives up after 5 s.
		long frame = (Long) get("frameStartTime"), end = System.currentTimeMillis() + 5000;
		keys.run();
		while ((Long) get("frameStartTime") == frame && System.currentTimeMillis() < end)
			sleep(2);
		waitIdle();
	}

	static void press(int key) {
		input(() -> {
			// Press and release fall in the same gap between frames.
			game.keyPressed(key);
			game.keyReleased(key);
		});
	}

	static void soft(String command) {
		// The command object is read from GameView's own field, as the device would deliver it.
		input(() -> game.commandAction((Command) get(command), game));
	}

	/** The right soft key: select. */
	static void select() {
		soft("softRightCommand");
	}

	/** The left soft key: menu, back or skip. */
	static void back() {
		soft("softLeftCommand");
	}

	/** Waits for a dialog (mode 18) that has armed itself for a key. */
	static void waitForDialog(String what) {
		// pendingContinue is set when the dialog accepts a key; a key pressed earlier would be
		// lost.
		waitFor(what, () -> GameView.mode == 18 && (Boolean) get("pendingContinue"));
	}

	/** Waits for done, skipping each dialog and text page that comes first with the keys. */
	static void playUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing until " + what + " (mode " + GameView.mode + ", battleState " + get("battleState") + ")");
			// Text pages (mode 16) are skipped with the left soft key. Dialogs (modes 18 and 19)
			// get SELECT only once armed and while dialogTimer is below 0 or above 3.
			int timer = num("dialogTimer");
			if (GameView.mode == 16)
				back();
			else if ((GameView.mode == 18 || GameView.mode == 19) && (Boolean) get("pendingContinue") && (timer < 0 || timer > 3))
				press(SELECT);
			else
				sleep(10);
		}
	}

	/** A new campaign from the title to the first step of level 0's day 1, the squad as written. */
	static void newCampaignToBattle() {
		toMainMenu();
		select();
		// Intro, level title and rules are skipped on the way.
		playUntil("the squad", () -> GameView.mode == 11);
		press(LEFT);
		select();
		playUntil("day 1", () -> GameView.mode == 40 && num("battleState") == 0);
	}

	/** The lines on screen, joined. */
	static String text() {
		StringBuilder b = new StringBuilder();
		// Lines are appended with no separator, so a line break in the source text does not show.
		for (Object line : (java.util.Vector) get("textLines"))
			b.append(line);
		return b.toString();
	}

	static byte[][] unitMap() {
		return (byte[][]) get("unitMap");
	}

	/** Takes a unit off the field, as a fall does. */
	static void remove(int unit) {
		Sprite s = units()[unit];
		s.health = 0;
		// Only health and the unit map change; acted and position stay as they were.
		unitMap()[s.row][s.column] = -1;
	}

	/** Picks the own unit on its tile and moves it to the destination: the option menu opens. */
	static void moveUnit(int unit, int col, int row) {
		cursorTo(units()[unit].column, units()[unit].row);
		select();
		// Select on the unit gives state 1 with its move area, and select on the destination gives
		// state 2 with the option menu.
		waitFor("a move area", () -> num("battleState") == 1);
		cursorTo(col, row);
		select();
		waitFor("the option menu", () -> num("battleState") == 2);
	}

	/** Runs the option with the given code (0 attack, 1 defend, skill + 1 the skill). */
	static void option(int code) {
		byte[] options = (byte[]) get("optionCodes");
		int index = 0;
		// Throws ArrayIndexOutOfBoundsException if the code is not offered.
		while (options[index] != code)
			index++;
		// DOWN is pressed until selectedOption matches the code's index.
		while (num("selectedOption") != index)
			press(DOWN);
		select();
	}

	/** Moves the unit next to the enemy general of level 0 and attacks it. */
	static void attackGeneral(int unit) {
		// (6, 4) is beside the general's tile (7, 4).
		moveUnit(unit, 6, 4);
		option(0);
		waitFor("the target step", () -> num("battleState") == 3);
		cursorTo(7, 4);
		select();
	}

	/** Opens the battle menu with the left soft key and runs an entry. */
	static void menu(int entry) {
		back();
		waitFor("the battle menu", () -> GameView.mode == 25);
		choose(entry);
	}

	/** Moves a menu or list cursor down to the entry and selects it. */
	static void choose(int entry) {
		// Only DOWN is pressed, so an entry above the cursor is reached by wrapping.
		while (num("listCursor") != entry)
			press(DOWN);
		select();
	}

	/** Battle menu, records (史册), then an entry of the records menu. */
	static void records(int entry) {
		menu(3);
		waitFor("the records menu", () -> GameView.mode == 24);
		choose(entry);
	}

	/** Moves the battle cursor with the arrows. */
	static void cursorTo(int col, int row) {
		// Columns first, then rows; each press waits for its frame.
		while (num("cursorCol") != col)
			press(num("cursorCol") < col ? RIGHT : LEFT);
		while (num("cursorRow") != row)
			press(num("cursorRow") < row ? DOWN : UP);
	}

	/** From the title screen to the main menu. */
	static void toMainMenu() {
		waitFor("the title", () -> GameView.mode == 3);
		press(SELECT);
		waitFor("the main menu", () -> GameView.mode == 20);
	}
}
