/*
 * Walks through the start-up state and each main menu entry in one game session: selection
 * wrapping, the back key, options, the sound levels, the help and about pages, and finally Exit.
 * The tests run in name order and depend on each other: d_sound leaves the sound at level 1, and
 * g_exit checks that level in the stored record after the MIDlet thread has ended. Saved settings
 * are checked twice: in MainPRG's fields, and by reading record 1 of the game's record store
 * directly.
 */
package Zenneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameScreen;

/** The start and the main menu's jobs, in one run of the game that Exit ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static Game game;
	private static MainPRG midlet;

	@BeforeClass
	public static void boot() throws Exception {
		game = Game.toMainMenu("memory");
		midlet = game.midlet;
	}

	private static byte[] savedRecord() throws Exception {
		// Opens the game's store without creating it and closes it even if reading the record
		// fails.
		RecordStore store = RecordStore.openRecordStore(midlet.recordStoreName, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private void waitForSubMenu(final int firstLine) throws Exception {
		game.waitFor("the list of line " + firstLine, 10000, new Callable() {
			public Object call() {
				// The first sub-menu item can be null while a list is being built, so it is
				// checked before startsWith.
				return Boolean.valueOf(midlet.subMenuItems[0] != null && midlet.subMenuItems[0].startsWith(game.line(firstLine)));
			}
		});
	}

	private void waitForText(final boolean shown) throws Exception {
		game.waitFor("the text screen", 10000, new Callable() {
			public Object call() {
				// A text page is shown when menuGroup stops rendering and the message text is
				// empty, and it has closed when menuGroup renders again.
				return Boolean.valueOf(MainPRG.menuGroup.isRenderingEnabled() != shown && "".equals(midlet.messageText));
			}
		});
	}

	/** Waits for the screen to show the page given, or to leave it. */
	private void waitForPage(final int[] page, final boolean shown) throws Exception {
		game.waitFor(shown ? "the page again" : "another page", 5000, new Callable() {
			public Object call() throws Exception {
				// Each call takes a new finished frame from Game.pixels. The wait ends once the
				// frame's match with the saved page equals shown.
				return Boolean.valueOf(Arrays.equals(page, game.pixels()) == shown);
			}
		});
	}

	/** A text file's lines as the game reads them, each read of its stream giving at most most bytes, as a jar's may. */
	private static List readLines(String path, final int most) {
		GameScreen reader = new GameScreen(midlet);
		reader.openTextResource(path);
		// Caps each read(byte[]) at most bytes. This lets e_help check that lines split across
		// short reads come out the same as with large reads.
		reader.resourceStream = new FilterInputStream(reader.resourceStream) {
			public int read(byte[] buffer) throws IOException {
				return super.read(buffer, 0, Math.min(buffer.length, most));
			}
		};
		List lines = new ArrayList();
		while (!reader.endOfStream)
			lines.add(reader.readLine());
		reader.closeResource();
		return lines;
	}

	@Test
	public void a_start() throws Exception {
		assertEquals(320, MainPRG.saveData.length);
		// The stored record is 320 bytes, the same length as the saveData array in memory.
		assertEquals(320, savedRecord().length);
		assertEquals(1, midlet.languageIndex);
		assertTrue(GameScreen.soundLoaded);
		assertTrue(MainPRG.soundEnabled);
		assertEquals(Player.STARTED, game.screen.players[1].getState());
		assertEquals(Arrays.asList(new String[] { "Free race", "Championship", "Sound 25 %", "Options", "Help", "About", "Exit" }), Arrays.asList(midlet.menuItems).subList(0, midlet.itemCount));
	}

	@Test
	public void b_ring() throws Exception {
		int[] keys = { Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.UP, Canvas.UP, Canvas.RIGHT };
		// Expected selection after each key: RIGHT → 1, LEFT → 0, DOWN → 1, UP → 0; UP again wraps
		// to 6 (Exit), and RIGHT wraps from 6 back to 0.
		int[] selected = { 1, 0, 1, 0, 6, 0 };
		for (int i = 0; i < keys.length; i++) {
			game.press(keys[i]);
			assertEquals(selected[i], midlet.selectedItem);
		}
		game.press(Canvas.FIRE);
		waitForSubMenu(36);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
		// Back jumps to Exit and asks; back again leaves the question.
		game.press(Canvas.GAME_A);
		waitForSubMenu(26);
		assertEquals(6, midlet.selectedItem);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
		// Backing out of the Exit question must leave the game thread running.
		assertTrue(midlet.th.isAlive());
	}

	@Test
	public void c_options() throws Exception {
		game.selectMainEntry(5);
		waitForSubMenu(33);
		assertEquals("Simple graphics off", midlet.subMenuItems[0]);
		assertEquals("Auto accelerate on", midlet.subMenuItems[1]);
		game.press(Canvas.FIRE);
		waitForSubMenu(33);
		game.waitFor("simple graphics on", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf("Simple graphics on".equals(midlet.subMenuItems[0]));
			}
		});
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.waitFor("auto accelerate off", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf("Auto accelerate off".equals(midlet.subMenuItems[1]));
			}
		});
		assertTrue(MainPRG.simpleMode);
		assertFalse(MainPRG.brakeAssist);
		byte[] saved = savedRecord();
		// Byte 1 holds the simple-graphics flag and byte 2 holds auto accelerate, each stored as
		// the character '0' or '1'.
		assertEquals('1', saved[1]);
		assertEquals('0', saved[2]);
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
	}

	@Test
	public void d_sound() throws Exception {
		String[] labels = { "Sound 50 %", "Sound 75 %", "Sound 100 %", "Sound off", "Sound 25 %" };
		game.selectMainEntry(7);
		for (int i = 0; i < labels.length; i++) {
			final String label = labels[i];
			game.waitFor(label, 5000, new Callable() {
				public Object call() {
					return Boolean.valueOf(label.equals(midlet.menuItems[2]));
				}
			});
			// The run starts at level 1 (25 %), and each FIRE steps the level up, wrapping from 4
			// to 0. So i = 0 gives level 2, i = 3 gives 0 (off) and i = 4 gives 1 again. The byte
			// at record offset 0 stores the level as a digit character.
			int level = (i + 2) % 5;
			assertEquals(level, MainPRG.soundLevel);
			assertEquals(level != 0, MainPRG.soundEnabled);
			assertEquals(level != 0, game.screen.players[1].getState() == Player.STARTED);
			assertEquals('0' + level, savedRecord()[0]);
			assertEquals(2, midlet.selectedItem);
			// The last step presses no key, which leaves the sound at 25 % for g_exit.
			if (i < labels.length - 1)
				game.press(Canvas.FIRE);
		}
	}

	@Test
	public void e_help() throws Exception {
		game.selectMainEntry(9);
		waitForText(true);
		int[] first = game.pixels();
		game.press(Canvas.DOWN);
		// DOWN must change the page and UP must bring back exactly the first frame.
		waitForPage(first, false);
		game.press(Canvas.UP);
		waitForPage(first, true);
		game.press(Canvas.FIRE);
		waitForText(false);
		game.waitFor("the first entry", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.selectedItem == 0);
			}
		});
		// The lines read with 1024-byte reads must equal those read with 100-byte reads.
		assertEquals(readLines("/help01.txt", 1024), readLines("/help01.txt", 100));
	}

	@Test
	public void f_about() throws Exception {
		game.selectMainEntry(10);
		waitForText(true);
		// No key is pressed here, so the about page has to change on its own.
		waitForPage(game.pixels(), false);
		assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
		game.press(Canvas.FIRE);
		waitForText(false);
	}

	@Test
	public void g_exit() throws Exception {
		game.selectMainEntry(11);
		waitForSubMenu(26);
		// DOWN picks the question's second answer, which returns to the menu with the thread still
		// alive. The first answer, confirmed with FIRE, ends the thread.
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
		assertTrue(midlet.th.isAlive());
		game.selectMainEntry(11);
		waitForSubMenu(26);
		game.press(Canvas.FIRE);
		midlet.th.join(10000);
		assertFalse(midlet.th.isAlive());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// '1' is the sound level that d_sound left, which the stored record still holds after
		// exit.
		assertEquals('1', savedRecord()[0]);
	}
}
