package Zenneno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;

/** Settings, a driver's record and a league survive a restart of the game. */
public class SavedStateTest {
	private static Game game;

	@BeforeClass
	public static void boot() throws Exception {
		File home = File.createTempFile("racer", "home");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		game = Game.toMainMenu("file");
	}

	/** What the restarted game reads back; Game.restart calls it in the new JVM. */
	public static String state(Game game) {
		MainPRG midlet = game.midlet;
		int league = 65536 << 1;
		return MainPRG.soundLevel + " " + MainPRG.simpleMode + " " + MainPRG.brakeAssist + " " + midlet.getRecordValue(3) + " " + midlet.isLeagueActive(1) + " "
				+ MainPRG.saveData[midlet.getSaveOffset(0x1000 | league) + 1] + " " + MainPRG.saveData[midlet.getSaveOffset(0x4000 | league)];
	}

	@Test
	public void survivesRestart() throws Exception {
		final MainPRG midlet = game.midlet;
		game.selectMainEntry(7);
		game.waitFor("sound 50 %", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf("Sound 50 %".equals(midlet.menuItems[2]));
			}
		});
		game.selectMainEntry(5);
		game.press(Canvas.FIRE);
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
		// A race's prize is saved this way (saveRaceReward).
		midlet.writeBits(1234, 4, midlet.getSaveOffset(0x100 | 3));
		midlet.writeSaveData();
		// A new league in slot 1: the first class, the first driver; then back from its table.
		game.selectMainEntry(3);
		game.press(Canvas.FIRE);
		game.press(Canvas.FIRE);
		game.press(Canvas.FIRE);
		game.waitFor("the league table", 20000, new Callable() {
			public Object call() {
				return Boolean.valueOf(!MainPRG.menuGroup.isRenderingEnabled());
			}
		});
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
		String state = state(game);
		assertEquals("2 true false 1234 true 0 4", state);
		assertEquals(state, Game.restart(SavedStateTest.class, "state"));
	}

	/** A save that cannot be written, here to a record ID with no record, keeps the values in memory. */
	@Test
	public void failedSave() throws Exception {
		MainPRG midlet = game.midlet;
		byte[] before = (byte[]) MainPRG.saveData.clone();
		int id = midlet.rmsRecordId;
		midlet.rmsRecordId = id + 1;
		try {
			midlet.writeSaveData();
		} finally {
			midlet.rmsRecordId = id;
		}
		assertArrayEquals(before, MainPRG.saveData);
	}

	/** In the restarted game: the screen's paint, four frames of a shake, as paint shows them. */
	public static String shake(final Game game) throws Exception {
		final Image frame = Image.createImage(game.screen.getWidth(), game.screen.getHeight());
		final String[] result = { null };
		game.screen.startShake(60000, 8);
		Display.getDisplay(game.midlet).callSerially(new Runnable() {
			public void run() {
				try {
					// The shake moves the frame by -7, 0, 7 and 0 pixels in turn.
					for (int i = 0; i < 4; i++) {
						GameScreen.repaintPending = true;
						game.screen.paint(frame.getGraphics());
					}
					result[0] = "painted";
				} catch (RuntimeException failure) {
					result[0] = failure.toString();
				}
			}
		});
		game.waitFor("the frames", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(result[0] != null);
			}
		});
		return GameScreen.rotated + " " + result[0];
	}

	/** A saved rotated display comes back rotated, and the screen still paints when it shakes. */
	@Test
	public void rotatedDisplay() throws Exception {
		MainPRG.saveData[7] = 1;
		game.midlet.writeSaveData();
		try {
			assertEquals("true painted", Game.restart(SavedStateTest.class, "shake"));
		} finally {
			MainPRG.saveData[7] = 0;
			game.midlet.writeSaveData();
		}
	}
}
