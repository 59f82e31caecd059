package Zenneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeRaceTest {
	private static Game game;

	@BeforeClass
	public static void boot() throws Exception {
		game = Game.toMainMenu("memory");
	}

	private void race(int track) throws Exception {
		game.startFreeRace(track);
		MainPRG midlet = game.midlet;
		assertEquals(track, MainPRG.stage);
		assertEquals(3, MainPRG.lapsToFinish);
		assertEquals(0, MainPRG.difficulty);
		int before = midlet.getRecordValue(MainPRG.playerCar.mode);
		game.drive(200000);
		int prize = midlet.computePrize();
		game.waitForMainMenu();
		assertEquals(before + prize, midlet.getRecordValue(MainPRG.playerCar.mode));
	}

	@Test
	public void track1() throws Exception {
		race(1);
	}
}
