package Zenneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Pausing a race: the pause box, help, sound, leaving, and the host's pauses. */
public class PauseTest {
	private Game game;

	private void waitForPause(final boolean paused) throws Exception {
		game.waitFor(paused ? "the pause box" : "the race", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(game.screen.paused == paused && game.screen.menuEnabled == false);
			}
		});
		if (paused)
			return;
		// After a resume the game clears the keys before its next frame: wait for a race frame
		// timed after the resume, so the next key is not wiped.
		final long resumed = game.screen.elapsedMillis();
		game.waitFor("a race frame", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.lastCameraTime > resumed);
			}
		});
	}

	private void waitForSound(final boolean on) throws Exception {
		game.waitFor("sound " + on, 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MainPRG.soundEnabled == on);
			}
		});
	}

	@Test
	public void pauseInRace() throws Exception {
		game = Game.toMainMenu("memory");
		final MainPRG midlet = game.midlet;
		game.startFreeRace(1);
		Thread.sleep(5000);
		long startTime = game.screen.startTime;
		game.pressKey('*');
		waitForPause(true);
		Thread.sleep(1500);
		assertEquals(Arrays.asList(new String[] { "Pause", "1 - Help", "2 - Sound on", "3 - Exit" }), Arrays.asList(MainPRG.hudLines).subList(0, MainPRG.hudLineCount));
		assertTrue(game.screen.players[1].getState() != Player.STARTED);
		game.pressKey('2');
		waitForSound(false);
		game.pressKey('2');
		waitForSound(true);
		game.pressKey('*');
		waitForPause(false);
		assertTrue(game.screen.startTime - startTime >= 1500);
		assertEquals(Player.STARTED, game.screen.players[1].getState());

		// '1' in the pause box shows the help; select closes it and the race goes on.
		game.pressKey('*');
		waitForPause(true);
		game.pressKey('1');
		game.waitFor("the help", 5000, new Callable() {
			public Object call() {
				return Boolean.valueOf(game.screen.menuEnabled && !game.screen.paused);
			}
		});
		// Its lines are white on a black fill.
		game.waitFor("the help's lines", 5000, new Callable() {
			public Object call() throws Exception {
				int[] pixels = game.pixels();
				boolean white = false;
				for (int i = 0; i < pixels.length; i++)
					white |= pixels[i] == 0xFFFFFFFF;
				return Boolean.valueOf(pixels[0] == 0xFF000000 && white);
			}
		});
		game.press(Canvas.FIRE);
		waitForPause(false);

		// A soft key pauses and resumes; so does the host, through pauseApp and hideNotify.
		game.pressKey(-6);
		waitForPause(true);
		game.pressKey(-7);
		waitForPause(false);
		midlet.pauseApp();
		waitForPause(true);
		game.pressKey('*');
		waitForPause(false);
		game.screen.hideNotify();
		waitForPause(true);

		// '3' leaves the race with no prize.
		game.pressKey('3');
		game.waitForMainMenu();
		assertEquals(0, midlet.getRecordValue(0));
		assertTrue(MainPRG.playerCar.count < MainPRG.lapsToFinish);
	}
}
