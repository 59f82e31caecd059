/*
 * Plays a league in slot 1 from its creation through two stages to the season's end, then creates
 * a league in slot 2 and deletes it. The tests share one in-memory game and run in name order: b
 * resumes the league a left at stage 2, and c edits that league's saved groups and stage counter
 * before finishing it. The saved league is read directly, as decimal digits in saveData at offsets
 * the game computes from field keys. Simple graphics are turned on first so that races load no
 * track props.
 */
package Zenneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A league from its start to its champion, and a league deleted from the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {
	/**
	 * Part of every field key this test reads: it is OR-ed with 0x4000 for groups, 0x2000 for
	 * points, 0x1000 and 0x800.
	 */
	private static final int LEAGUE = 65536 << 1;
	private static Game game;
	private static MainPRG midlet;

	@BeforeClass
	public static void boot() throws Exception {
		game = Game.toMainMenu("memory");
		midlet = game.midlet;
		// Simple graphics on: the league's races load no track props.
		game.selectMainEntry(5);
		// FIRE toggles the options list's first entry, and the two DOWN presses reach its third
		// entry, which FIRE uses to leave.
		game.press(Canvas.FIRE);
		game.press(Canvas.DOWN);
		game.press(Canvas.DOWN);
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
		assertTrue(MainPRG.simpleMode);
	}

	/**
	 * Reads count bytes, one decimal digit each, most significant first. For example, bytes 1 and
	 * 2 give 12.
	 */
	private int digits(int count, int field) {
		int value = 0;
		for (int i = 0; i < count; i++)
			value = value * 10 + MainPRG.saveData[midlet.getSaveOffset(field) + i];
		return value;
	}

	private int group(int id) {
		return digits(1, 0x4000 | LEAGUE | id);
	}

	private int points(int id) {
		return digits(2, 0x2000 | LEAGUE | id);
	}

	private void waitForTable(final int stage) throws Exception {
		// The table is the screen where menuGroup exists but is not rendering. The wait is long
		// because it can follow a whole race.
		game.waitFor("the league table of stage " + stage, 200000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.menuGroup != null && !MainPRG.menuGroup.isRenderingEnabled() && MainPRG.stage == stage);
			}
		});
	}

	/** From the main menu, runs the league list's entry at the given place. */
	private void openLeagueEntry(int index) throws Exception {
		game.selectMainEntry(3);
		game.waitFor("the league list", 10000, new Callable() {
			public Object call() {
				// The league list is recognised when it has at least 12 entries and the last one
				// ends with the entry a quarter of the count before it. With 12 entries, entry 11
				// must end with entry 8.
				return Boolean.valueOf(midlet.itemCount >= 12 && midlet.menuItems[midlet.itemCount - 1].endsWith(midlet.menuItems[midlet.itemCount - 1 - midlet.itemCount / 4]));
			}
		});
		for (int i = 0; i < index; i++)
			game.press(Canvas.RIGHT);
		game.press(Canvas.FIRE);
	}

	/** Plays the stage the table shows and waits for the next table. */
	private void raceStage(int stage) throws Exception {
		// The game time is taken before FIRE so that waitForRace accepts only a start that this
		// press caused.
		long before = game.screen.elapsedMillis();
		game.press(Canvas.FIRE);
		game.waitForRace(before);
		assertEquals(stage, MainPRG.stage);
		game.drive(200000);
		waitForTable(stage + 1);
	}

	@Test
	public void a_newLeagueAndStage() throws Exception {
		openLeagueEntry(0);
		// Takes the first class and then the first driver, which creates league 1.
		game.press(Canvas.FIRE);
		game.press(Canvas.FIRE);
		waitForTable(1);
		assertTrue(midlet.isLeagueActive(1));
		assertEquals(0, digits(2, 0x1000 | LEAGUE));
		int[] members = new int[5];
		// Counts members per group. All 16 ids fall into groups 1 to 4, four per group, and none
		// into group 0.
		for (int id = 0; id < 16; id++)
			members[group(id)]++;
		assertEquals("[0, 4, 4, 4, 4]", java.util.Arrays.toString(members));
		assertEquals(4, group(0));
		for (int i = 1; i < 4; i++)
			assertEquals(4, group(MainPRG.cars[i].characterId));
		raceStage(1);
		assertEquals(1, digits(1, 0x800 | LEAGUE));
		// The player's points are 3 minus its rank, so a win (rank 0) gives 3.
		assertEquals(3 - MainPRG.playerCar.rank, points(0));
		// Each group's four results are 3, 2, 1 and 0 points.
		int[] sums = new int[5];
		for (int id = 0; id < 16; id++)
			sums[group(id)] += points(id);
		assertEquals("[0, 6, 6, 6, 6]", java.util.Arrays.toString(sums));
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
	}

	@Test
	public void b_resumeAtNextStage() throws Exception {
		openLeagueEntry(0);
		waitForTable(2);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
	}

	@Test
	public void c_seasonEndAndChampion() throws Exception {
		// The player (id 0) swaps groups with id 12 of group 1, and the league goes on at stage 4.
		midlet.writeBits(1, 1, midlet.getSaveOffset(0x4000 | LEAGUE));
		midlet.writeBits(4, 1, midlet.getSaveOffset(0x4000 | LEAGUE | 12));
		midlet.writeBits(3, 1, midlet.getSaveOffset(0x800 | LEAGUE));
		openLeagueEntry(0);
		waitForTable(4);
		raceStage(4);
		// The ranking is read before the season is closed. Each entry's value modulo 100 is a
		// driver id, and row 0 must be the player.
		int[] ranking = midlet.getSortedRanking();
		int record = midlet.getRecordValue(0);
		assertEquals(0, ranking[0] % 100);
		// The pause gives the champion screen time to accept the key.
		Thread.sleep(2500);
		game.press(Canvas.FIRE);
		game.waitForMainMenu();
		// Group winners move up and last places move down; points start again; the champion's
		// prize is 400 and the league closes.
		int[] moved = { 1, 1, 1, 2, 1, 2, 2, 3, 2, 3, 3, 4, 3, 4, 4, 4 };
		for (int row = 0; row < 16; row++) {
			assertEquals(moved[row], group(ranking[row] % 100));
			assertEquals(0, points(ranking[row] % 100));
		}
		assertEquals(record + 400, midlet.getRecordValue(0));
		assertFalse(midlet.isLeagueActive(1));
	}

	@Test
	public void d_deleteLeague() throws Exception {
		// Entry 1 starts a league in slot 2 with the same two choices.
		openLeagueEntry(1);
		game.press(Canvas.FIRE);
		game.press(Canvas.FIRE);
		waitForTable(1);
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
		assertTrue(midlet.isLeagueActive(2));
		// Entry 3 opens the deletion list, which shows three entries with "League 2" first.
		// Choosing it brings the league list back with 12 entries, and slot 2 is no longer active.
		openLeagueEntry(3);
		game.waitFor("the list of leagues to delete", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.itemCount == 3 && "League 2".equals(midlet.menuItems[0]));
			}
		});
		game.press(Canvas.FIRE);
		game.waitFor("the league list without league 2", 10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.itemCount == 12);
			}
		});
		assertFalse(midlet.isLeagueActive(2));
		game.press(Canvas.GAME_A);
		game.waitForMainMenu();
	}
}
