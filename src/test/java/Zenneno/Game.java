package Zenneno;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameScreen;
import unnamed.SpriteNode;

/**
 * Runs MainPRG in MicroEmulator's Headless host inside the test's JVM and plays it through the
 * canvas' key events, waiting on the game's own state.
 */
public class Game {
	public MainPRG midlet;
	public GameScreen screen;

	/** Boots the MIDlet; rms is "memory" or "file" (the store then lives under user.home). */
	public static Game start(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--propertiesjad", System.getProperty("racer.jad"), "Zenneno.MainPRG" });
		final Game game = new Game();
		game.waitFor("the MIDlet", 20000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
			}
		});
		game.midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
		game.screen = game.midlet.Cx;
		return game;
	}

	/** Boots and answers the start's questions (language list, sound question, intro). */
	public static Game toMainMenu(String rms) throws Exception {
		final Game game = start(rms);
		game.waitFor("the language list", 30000, new Callable() {
			public Object call() {
				return Boolean.valueOf(game.midlet.subItemCount == 2 && "ITALIANO".equals(game.midlet.subMenuItems[1]));
			}
		});
		game.press(Canvas.FIRE);
		game.waitFor("the sound question", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.languageStrings != null && game.line(26).equals(game.midlet.subMenuItems[0]));
			}
		});
		game.press(Canvas.FIRE);
		game.waitFor("the intro", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(game.midlet.splashState == -1);
			}
		});
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
		return game;
	}

	/**
	 * The game restarted in a JVM of its own: boots it with the record store on disk (under this
	 * JVM's user.home), to the main menu, then prints what the named static method of the test
	 * class returns.
	 */
	public static void main(String[] args) {
		try {
			Game game = toMainMenu("file");
			System.out.println("RESULT " + Class.forName(args[0]).getMethod(args[1], new Class[] { Game.class }).invoke(null, new Object[] { game }));
			System.exit(0);
		} catch (Throwable failure) {
			failure.printStackTrace();
			System.exit(1);
		}
	}

	/** Runs main in a child JVM with the same record store and returns what it printed. */
	public static String restart(Class test, String method) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Duser.home=" + System.getProperty("user.home"), "-Dracer.jad=" + System.getProperty("racer.jad"), Game.class.getName(), test.getName(), method });
		builder.redirectErrorStream(true);
		Process process = builder.start();
		java.io.BufferedReader output = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
		String result = null;
		for (String text; (text = output.readLine()) != null;)
			if (text.startsWith("RESULT "))
				result = text.substring(7);
		if (process.waitFor() != 0 || result == null)
			throw new AssertionError("the restarted game failed");
		return result;
	}

	public String line(int index) {
		return MainPRG.languageStrings.getLine(index);
	}

	public void waitForMainMenu() throws Exception {
		waitFor("the main menu", 20000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.splashState == 1 && line(2).equals(midlet.menuItems[0]) && line(11).equals(midlet.menuItems[midlet.itemCount - 1]));
			}
		});
	}

	/** Selects the main menu's entry whose label starts with the given language line. */
	public void selectMainEntry(int languageLine) throws Exception {
		waitForMainMenu();
		for (int i = 0; !midlet.menuItems[midlet.selectedItem].startsWith(line(languageLine)); i++) {
			if (i == midlet.itemCount)
				throw new AssertionError("no main menu entry " + line(languageLine));
			press(Canvas.RIGHT);
		}
		press(Canvas.FIRE);
	}

	/** Presses the key of a game action and holds it until the game has taken it. */
	public void press(int action) throws Exception {
		int code = screen.getKeyCode(action);
		screen.keyPressed(code);
		long end = System.currentTimeMillis() + 5000;
		while (screen.gameActionHeld[action] && System.currentTimeMillis() < end)
			Thread.sleep(10);
		screen.keyReleased(code);
	}

	/** Presses a key by its code ('*', '1', a soft key) and holds it until the game has taken it. */
	public void pressKey(int code) throws Exception {
		screen.keyPressed(code);
		long end = System.currentTimeMillis() + 5000;
		while (screen.getKeyState(code) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		screen.setKeyState(code, false);
	}

	/**
	 * A finished frame, as the screen shows it: on the event thread, so paint cannot run meanwhile,
	 * waits until the game has drawn a whole frame and waits for its paint, then copies the back
	 * buffer.
	 */
	public int[] pixels() throws Exception {
		final int[] pixels = new int[screen.width * screen.height];
		final boolean[] copied = { false };
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				for (long end = System.currentTimeMillis() + 5000; !copied[0] && System.currentTimeMillis() < end; Thread.yield())
					if (GameScreen.repaintPending) {
						screen.backBuffer.getRGB(pixels, 0, screen.width, 0, 0, screen.width, screen.height);
						copied[0] = true;
					}
			}
		});
		waitFor("a finished frame", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(copied[0]);
			}
		});
		return pixels;
	}

	public void hold(int action, boolean down) {
		int code = screen.getKeyCode(action);
		if (down)
			screen.keyPressed(code);
		else
			screen.keyReleased(code);
	}

	/** From the main menu: Free race, the first class, the first free driver for each car, a track. */
	public void startFreeRace(int track) throws Exception {
		selectMainEntry(2);
		waitFor("the class list", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.subItemCount == 3 && line(36).equals(midlet.subMenuItems[0]));
			}
		});
		press(Canvas.FIRE);
		for (int car = 0; car < 4; car++) {
			final String title = car == 0 ? line(19) : line(20) + " " + car;
			waitFor(title, 10000, new Callable() {
				public Object call() {
					return Boolean.valueOf(title.equals(midlet.menuTitle));
				}
			});
			press(Canvas.FIRE);
		}
		waitFor("the track list", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.itemCount == 8 && line(60).equals(midlet.menuItems[0]));
			}
		});
		for (int i = 1; i < track; i++)
			press(Canvas.RIGHT);
		long before = screen.elapsedMillis();
		press(Canvas.FIRE);
		waitForRace(before);
	}

	/** Waits for a race's start after the game time given. */
	public void waitForRace(final long after) throws Exception {
		waitFor("the race", 20000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.raceStartTime > after);
			}
		});
	}

	/** Steers the player towards its next waypoint until its last lap is done. */
	public void drive(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		SpriteNode car = MainPRG.playerCar;
		while (car.count < MainPRG.lapsToFinish && System.currentTimeMillis() < end) {
			float[] x = MainPRG.pathX;
			float[] z = MainPRG.pathZ;
			if (x != null && !screen.paused) {
				int target = car.pathIndex;
				float diff = screen.angleDiff(car.angleZ, (float) Math.atan2(z[target] - car.posZ, x[target] - car.posX));
				hold(Canvas.LEFT, diff > 0.05F);
				hold(Canvas.RIGHT, diff < -0.05F);
			}
			Thread.sleep(15);
		}
		hold(Canvas.LEFT, false);
		hold(Canvas.RIGHT, false);
		if (car.count < MainPRG.lapsToFinish)
			throw new AssertionError("the player did not finish in time, lap " + car.count);
	}

	public void waitFor(String what, long millis, Callable condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
