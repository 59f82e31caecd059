package Zenneno;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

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
		return MainPRG.soundLevel + " " + MainPRG.simpleMode + " " + MainPRG.brakeAssist + " " + midlet.getRecordValue(3) + " " + midlet.isTrackUnlocked(1) + " "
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
}
