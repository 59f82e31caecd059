/*
 * Checks the Free race driver list, a car's palette, one full race on each of the four tracks and
 * a race an opponent leads by laps. Every test uses one game booted once with an in-memory record
 * store and stays in its menus, so the tests run in name order. Each test starts from the main
 * menu and returns to it. a_drivers and race set Luther's saved record back to zero when they end,
 * so each race starts from a zero record and its prize can be read straight from record 0.
 */
package Zenneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.SpriteNode;

/** The drivers' list, then a free race on each track, props shown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeRaceTest {
	private static Game game;
	private static MainPRG midlet;

	@BeforeClass
	public static void boot() throws Exception {
		game = Game.toMainMenu("memory");
		midlet = game.midlet;
	}

	private void openDrivers() throws Exception {
		game.selectMainEntry(2);
		game.press(Canvas.FIRE);
		game.waitFor("the drivers", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(game.line(19).equals(midlet.menuTitle) && midlet.itemCount == 16 && midlet.selectedItem == 0);
			}
		});
	}

	/**
	 * The one-second sleep lets the preview catch up with the last key before the wait starts.
	 * bobs[2] is non-null exactly when a preview is drawn.
	 */
	private void waitForPreview(final boolean shown) throws Exception {
		Thread.sleep(1000);
		game.waitFor("the preview", 2000, new Callable() {
			public Object call() {
				return Boolean.valueOf((game.screen.bobs[2] != null) == shown);
			}
		});
	}

	@Test
	public void a_drivers() throws Exception {
		openDrivers();
		for (int i = 0; i < 16; i++)
			assertEquals(i < 8 ? MainPRG.characterNames[i] : "Locked", midlet.menuItems[i]);
		assertEquals("A", midlet.getRankLabel(MainPRG.characterStats[0]));
		assertEquals("E", midlet.getRankLabel(MainPRG.characterStats[2]));
		waitForPreview(true);
		// Eight RIGHT presses from entry 0 land on entry 8, the first locked driver, so the
		// preview must go away.
		for (int i = 0; i < 8; i++)
			game.press(Canvas.RIGHT);
		waitForPreview(false);
		// A locked driver cannot be picked.
		game.press(Canvas.FIRE);
		Thread.sleep(1500);
		assertEquals(game.line(19), midlet.menuTitle);
		assertEquals(-1, MainPRG.playerCar.characterId);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();

		// Kuko (8) unlocks once Luther's (0) record passes 999.
		midlet.writeBits(999, 4, midlet.getSaveOffset(0x100));
		assertFalse(midlet.isCarUnlocked(8));
		// 1000 is the first value past the threshold. openDrivers rebuilds the list, so entry 8
		// now shows Kuko and entry 9 stays locked.
		midlet.writeBits(1000, 4, midlet.getSaveOffset(0x100));
		openDrivers();
		assertEquals("Kuko", midlet.menuItems[8]);
		assertEquals("Locked", midlet.menuItems[9]);
		for (int i = 0; i < 8; i++)
			game.press(Canvas.RIGHT);
		game.press(Canvas.FIRE);
		game.waitFor("the first opponent", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf((game.line(20) + " 1").equals(midlet.menuTitle));
			}
		});
		assertEquals(8, MainPRG.playerCar.characterId);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
		// Clears the record again so that race() can compare record 0 with the prize alone.
		midlet.writeBits(0, 4, midlet.getSaveOffset(0x100));
	}

	/** A car's colours go into its picture's palette, however many colours the picture has. */
	@Test
	public void a_carPalette() throws Exception {
		byte[] palette = midlet.buildPalette(0);
		// Its PLTE chunk holds 64 colours (192 bytes), and every pixel is colour 0.
		Image image = game.screen.loadPaletteImage("/palette64.png", palette);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Packs the palette's first three bytes into 0xRRGGBB. The & 0xFF stops the sign bit of a
		// byte such as (byte) 0xC0 from spreading into the higher bits.
		assertEquals((palette[0] & 0xFF) << 16 | (palette[1] & 0xFF) << 8 | palette[2] & 0xFF, pixel[0] & 0xFFFFFF);
	}

	private void race(int track) throws Exception {
		game.startFreeRace(track);
		assertEquals(track, MainPRG.stage);
		assertEquals(3, MainPRG.lapsToFinish);
		assertEquals(0, MainPRG.difficulty);
		// Expected node counts per track: 1 → 14, 2 → 20, 3 → 13, and 4 → 22 (any other value).
		assertEquals(track == 1 ? 14 : track == 2 ? 20 : track == 3 ? 13 : 22, MainPRG.accNodeCount);
		game.drive(200000);
		// The prize is read before the game goes back to the menu, because the save it makes
		// should hold exactly this value.
		int prize = midlet.computePrize();
		int[] ranks = new int[4];
		// Builds a histogram of the four cars' ranks. [1, 1, 1, 1] means ranks 0 to 3 are each
		// held by exactly one car, and every car has at least one lap counted.
		for (int i = 0; i < 4; i++) {
			SpriteNode car = MainPRG.cars[i];
			ranks[car.rank]++;
			assertTrue(car.count >= 1);
		}
		assertEquals("[1, 1, 1, 1]", java.util.Arrays.toString(ranks));
		game.waitForMainMenu();
		assertEquals(prize, midlet.getRecordValue(0));
		midlet.writeBits(0, 4, midlet.getSaveOffset(0x100));
	}

	@Test
	public void b_track1() throws Exception {
		race(1);
	}

	@Test
	public void c_track2() throws Exception {
		race(2);
	}

	@Test
	public void d_track3() throws Exception {
		race(3);
	}

	@Test
	public void e_track4() throws Exception {
		race(4);
	}

	/** An opponent that crosses the start line with five laps counted does not stop the race. */
	@Test
	public void f_opponentFarAhead() throws Exception {
		game.startFreeRace(1);
		final SpriteNode opponent = MainPRG.cars[1];
		// With five laps already counted, the opponent's next start-line crossing makes six, which
		// is more than lapsToFinish.
		opponent.count = 5;
		game.waitFor("the opponent's sixth lap", 120000, new Callable() {
			public Object call() {
				return Boolean.valueOf(opponent.count == 6);
			}
		});
		// Notes the camera time when the crossing is seen. A later camera time shows that the race
		// loop is still drawing frames.
		final long crossed = MainPRG.lastCameraTime;
		game.waitFor("a race frame", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.lastCameraTime > crossed);
			}
		});
	}
}
