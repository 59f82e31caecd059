/*
 * Runs a four-car racing game as a MIDlet whose one worker thread drives everything: splash
 * screens, menus, league bookkeeping and the races themselves. The constructor starts that thread
 * on run, which calls MainLoop; it loads the save record, builds the menu scene, asks for language
 * and sound, then stays in runMenuState(1) until the quit question is answered yes. Menu actions
 * call playStage, which swaps the menu scene for a race scene, runs runRace's frame loop and
 * rebuilds the menu afterwards. The blocking loops repaint and poll input through UpdateIMC, which
 * is where pausing takes effect and where a RaceAbortException can begin unwinding a race. State
 * is shared through many static fields used by race physics, HUD drawing and the save routines;
 * progress lives in saveData, one decimal digit per byte, addressed through getSaveOffset and
 * stored as a single record.
 */
package Zenneno;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Node2;
import unnamed.LineResource;
import unnamed.RaceAbortException;
import unnamed.SpriteNode;
import unnamed.GameScreen;

public class MainPRG extends MIDlet implements Runnable {
	private Display display;
	public GameScreen Cx;
	/**
	 * Localised text looked up by line number throughout; it is null until chooseLanguage loads
	 * it, which drawLoadingProgress and positionMenuCamera test for.
	 */
	public static LineResource languageStrings = null;
	/**
	 * 1-based number of the chosen language file, set by chooseLanguage and used to name the help
	 * and about files; -1 until then.
	 */
	public int languageIndex = -1;
	/**
	 * Worker thread that runs run(); the constructor starts it once.
	 */
	public Thread th = new Thread(this);
	public Class appClass = getClass();
	public String recordStoreName = "ZenneNoData";
	/**
	 * updateFps measures in blocks of 20 frames: fpsTimestamp marks the block start and
	 * frameCounter counts frames within it.
	 */
	public long fpsTimestamp = 0L;
	public float fps = 0.0F;
	public int frameCounter = 0;
	/**
	 * Sound level is 0..4 in quarters of full volume and is kept in save digit 0; level 0 goes
	 * together with sound being off.
	 */
	public static boolean soundEnabled = true;
	public static int soundLevel = 1;
	/**
	 * When set, the track accessory meshes are not loaded and the stage-1 prop animation is
	 * skipped; kept in save digit 1.
	 */
	public static boolean simpleMode = true;
	public static boolean smallScreen;
	public static boolean wideScreen;
	/**
	 * When set, the player's car accelerates unless the brake key is held; when clear, it coasts
	 * down at a quarter of the brake rate unless up is held. Kept in save digit 2.
	 */
	public static boolean brakeAssist = true;
	/**
	 * Three strips, each width × 32 pixels, of white at three alpha levels; built in initGame and
	 * tiled by drawFadeOut.
	 */
	public static int[][] fadeBuffers;
	/**
	 * Menu appearances are created lazily by loadMenuScene; unloadMenuScene nulls them, so the
	 * next menu load builds them again.
	 */
	public Appearance menuAppearance;
	public Appearance iconAppearance;
	public Appearance thumbAppearance;
	public Appearance trackIconAppearance;
	public Appearance optionAppearance;
	/**
	 * Carousel entries: itemCount of them are live, selectedItem is current, and previousItem is
	 * where the rotation animation starts from.
	 */
	public String[] menuItems = new String[16];
	public int selectedItem = 0;
	public int previousItem = 0;
	public int itemCount = 0;
	/**
	 * Vertical list shown by runSubMenu on top of the carousel.
	 */
	public String[] subMenuItems = new String[16];
	public int selectedSubItem = 0;
	public int subItemCount = 0;
	/**
	 * Lines drawn by drawHudBox; when there is more than one, the first becomes a framed heading.
	 */
	public static String[] hudLines = new String[8];
	public static int hudLineCount = 0;
	/**
	 * Set by the navigate methods on fire or the right soft key; the menu loops act on it and then
	 * clear it.
	 */
	public static boolean actionPressed = false;
	public static int pendingAction = 0;
	/**
	 * Save record with the ASCII '0' already subtracted, so each byte holds one digit;
	 * getSaveOffset defines the layout.
	 */
	public static byte[] saveData;
	/**
	 * League number 1..3 in league play and 0 for a single race; shifted into the 65536 << n bit
	 * that getSaveOffset uses to pick a league block.
	 */
	public static byte difficulty;
	/**
	 * Sixteen names; the index is the character id used in the save record, in characterStats and
	 * in the thumbnail sheet cells.
	 */
	public static final String[] characterNames = { "Luther", "Elise", "John", "Ash", "Mei", "Karl", "Kaede", "Ronk", "Kuko", "Hellen", "Hawk", "Devil Ash", "Lin Yao", "Higa", "Musashi", "Jusca" };
	/**
	 * Four entries per character id: setupCars turns them into top speed, acceleration, turn rate
	 * and health, and drawMenuDetails shows each one as a letter through getRankLabel.
	 */
	public static final byte[] characterStats = { 7, 5, 3, 6, 5, 6, 4, 5, 6, 6, 4, 4, 5, 5, 5, 5, 3, 7, 7, 5, 4, 7, 3, 8, 5, 7, 6, 3, 5, 5, 4, 6, 8, 6, 6, 10, 7, 10, 7, 6, 8, 8, 9, 4, 7, 8, 8, 7, 8, 8, 8, 6, 10, 6, 5, 9, 9, 10, 10, 3, 9, 9, 9, 9 };
	/**
	 * Camera angles in radians, set by updateCamera; lastCameraYaw carries the previous frame's
	 * yaw for easing and for picking car sprite frames.
	 */
	public static float cameraRoll;
	public static float cameraTilt;
	public static float cameraYaw;
	public static float lastCameraYaw;
	public static Group menuGroup;
	/**
	 * Texture-coordinate arrays of the sixteen menu icon quads; rewriting one changes which atlas
	 * cell that icon shows.
	 */
	public static VertexArray[] thumbVertices = new VertexArray[16];
	public static VertexArray backgroundVertices;
	public static Group trackGroup;
	/**
	 * Number of track meshes loaded from mesh slot 51 on; updateVisibility treats each one as a
	 * segment of three waypoints.
	 */
	public static int trackNodeCount;
	public static int pathLength;
	public static int accNodeCount;
	/**
	 * Waypoint data from the .pth file. Entry i of heading, yaw, pitch, distance and both line
	 * equations describes the segment that arrives at waypoint i from i - 1.
	 */
	public static float[] pathX;
	public static float[] pathY;
	public static float[] pathZ;
	public static float[] pathDistance;
	public static float[] pathYaw;
	public static float[] pathHeading;
	public static float[] pathPitch;
	public static float[] pathSlope;
	/**
	 * Centre line of each segment as z = slope·x + intercept, with a slope of 1E06 marking a
	 * segment parallel to Z; the perp arrays hold the line through the waypoint at right angles to
	 * it.
	 */
	public static float[] pathIntercept;
	public static float[] pathPerpSlope;
	public static float[] pathPerpIntercept;
	/**
	 * sqrt(1 + slope²) for each line, dividing a line residual to turn it into a distance.
	 */
	public static float[] pathSlopeLength;
	public static float[] pathPerpLength;
	/**
	 * Track widths used by updateCar: beyond half of minTrackOffset from the centre line a car
	 * slows and lifts, and beyond half of maxTrackOffset less 5 the player is pushed back along
	 * the track.
	 */
	public static float maxTrackOffset;
	public static float minTrackOffset;
	/**
	 * Set to 3 by loadTrack; drawStageResult sets it to 100 so that assignRanks does not return
	 * early.
	 */
	public static int lapsToFinish;
	/**
	 * 1..4 selects the track files, music and tuning; league play increments it, and a value above
	 * 4 means the league's four races are done.
	 */
	public static int stage;
	public static long raceStartTime;
	/**
	 * Current lap time in hundredths of a second, as drawn by drawTimer.
	 */
	public static int raceTime;
	/**
	 * Value handed to drawLoadingProgress through showLoadingProgress; -1 when no loading screen
	 * is being drawn.
	 */
	public static int fadePercent = -1;
	/**
	 * Class 1..3 from the class submenu, or -1 on cancel; updateFps uses it to scale the
	 * opponents' speed cap.
	 */
	public static int selectedClass;
	public static SpriteNode playerCar;
	/**
	 * cars[0] is the player's car throughout (see initGame).
	 */
	public static SpriteNode[] cars = new SpriteNode[4];
	/**
	 * Ten Node2 objects created in initGame and reset at the start of each race.
	 */
	public static Node2[] effects = new Node2[10];
	/**
	 * Used on stage 3 only: the scene is rendered into this image so that drawHeatWaves can copy
	 * it back in wavy strips.
	 */
	public static Graphics offscreenGraphics;
	private int pauseSoundId;
	private long pauseTime;
	public long messageStartTime;
	/**
	 * Fixed-width HUD texts that are edited in place with setCharAt each frame; initGame writes
	 * their templates.
	 */
	public StringBuffer timeText = new StringBuffer(9);
	public StringBuffer positionText = new StringBuffer(3);
	public StringBuffer speedText = new StringBuffer(6);
	public StringBuffer healthText = new StringBuffer(2);
	public String messageText = "";
	public int messageX;
	public int messageY;
	public int messageElapsed;
	/**
	 * Milliseconds the message frame takes to open in drawMessage.
	 */
	public int messageDuration = 300;
	public static long lastPhysicsTime;
	public float speedFactor = 1.0F;
	public static long lastCameraTime;
	/**
	 * Identity matrix in which updateCarMesh overwrites two entries to shear and shift the
	 * player's shadow.
	 */
	public Transform steerTransform;
	public float[] steerMatrix;
	public float lastCropY;
	public boolean needsCropReset;
	/**
	 * Start of the stage-1 prop slide; -1 while no slide is running.
	 */
	public long introStartTime;
	public boolean introDirection;
	/**
	 * Segment for which visibility was last computed; -1 forces a recompute.
	 */
	public int lastSegment;
	public boolean[] accVisible;
	public int backgroundWidth;
	/**
	 * Shared time reference: in races, when the player finished the last lap; in menus, the start
	 * of drawScrollingText's scroll cycle, which callers reset.
	 */
	public long finishTime;
	/**
	 * Cached width of the widest stat label; -1 until drawMenuDetails first measures it.
	 */
	public int labelWidth = -1;
	public String menuTitle;
	/**
	 * When the selection last changed; animateSelection sets it to -1 once the rotation has
	 * played.
	 */
	public long selectionTime;
	public boolean transitionFlag = false;
	/**
	 * -1 while the title splash is up, 1 after unloadSplash.
	 */
	public int splashState;
	public long splashStartTime;
	/**
	 * Yes/no result: 1 for the line-26 entry, 0 otherwise, -1 while unanswered.
	 */
	public int optionResult;
	public int languageResult;
	public int rmsRecordId = -1;

	/**
	 * A RaceAbortException that escapes MainLoop ends the application; during a race playStage
	 * catches it before it gets here.
	 */
	public void run() {
		try {
			MainLoop();
		} catch (RaceAbortException abort) {
			destroyApp(true);
		}
	}

	/**
	 * Builds the screen and starts the worker thread only on the first construction, guarded by
	 * the null check; all loading then happens on that thread.
	 */
	public MainPRG() {
		System.out.println("abc");
		if (Cx == null) {
			Cx = new GameScreen(this);
			display = Display.getDisplay(this);
			th.start();
		}
	}

	/**
	 * Any failure of the short tone is swallowed so the canvas is still shown; startApp can run
	 * again after a pause.
	 */
	public void startApp() {
		try {
			Manager.playTone(1, 1, 1);
		} catch (Exception exception) {
		}
		display.setCurrent(Cx);
	}

	public void pauseApp() {
		Cx.pauseGame();
		notifyPaused();
	}

	/**
	 * Closes the record store before notifying; the unconditional flag is not consulted.
	 */
	public void destroyApp(boolean unconditional) {
		closeRecordStore();
		notifyDestroyed();
	}

	/**
	 * Volume is soundLevel × 100 / 4, so level 1 gives 25 and level 4 gives 100; nothing plays
	 * while sound is off.
	 */
	public void PlaySound(int soundId, int loops) {
		if (soundEnabled)
			Cx.playSound(soundId, loops, soundLevel * 100 / 4);
	}

	/**
	 * Records when the pause began and which sound to restart when play resumes.
	 */
	public void CheckPause_ActivatePause() {
		pauseTime = Cx.elapsedMillis();
		pauseSoundId = 1;
		Cx.stopSound(Cx.currentSound);
	}

	/**
	 * Restarts the remembered sound with -1 as loops, the value used for music throughout.
	 */
	public void CheckPause_DeActivatePause() {
		PlaySound(pauseSoundId, -1);
	}

	/**
	 * While paused, '*' or a soft key resumes. During play the same keys pause, but only
	 * while menuEnabled is off, so they do nothing in menus and typeText.
	 */
	private boolean pollInput() throws RaceAbortException {
		if (Cx.paused) {
			if (isLeftSoftPressed() || isRightSoftPressed() || Cx.getKeyState(Canvas.KEY_STAR)) {
				Cx.setKeyState(Canvas.KEY_STAR, false);
				Cx.resumeGame();
			}
		} else if (!Cx.menuEnabled) {
			if (isLeftSoftPressed() || isRightSoftPressed() || Cx.getKeyState(Canvas.KEY_STAR)) {
				Cx.setKeyState(Canvas.KEY_STAR, false);
				Cx.pauseGame();
			}
		}

		// The number keys only act while paused during play: 1 opens help, 2 toggles sound, 3
		// abandons the race.
		if (Cx.paused && !Cx.menuEnabled) {
			if (Cx.getKeyState(Canvas.KEY_NUM1)) {
				Cx.setKeyState(Canvas.KEY_NUM1, false);
				// Help runs with paused cleared and menuEnabled set, so its own UpdateIMC calls
				// take neither pause branch; because paused stays false, leaving help also ends
				// the waiting loop in UpdateIMC and play resumes.
				Cx.paused = false;
				Cx.menuEnabled = true;
				Cx.pauseStart = pauseTime;
				showHelp();
				// Moves startTime on by the time elapsed since the pause began, so the paused span
				// is left out.
				Cx.startTime += Cx.elapsedMillis() - Cx.pauseStart;
				Cx.menuEnabled = false;
				Cx.fillRectRgb(0, 0, Cx.width, Cx.height, 0, 0, 0);
				CheckPause_DeActivatePause();
			}

			// Turning sound on while the level is 0 sets level 1 so something is audible; the
			// nested UpdateIMC repaints at once.
			if (Cx.getKeyState(Canvas.KEY_NUM2) && GameScreen.soundLoaded) {
				Cx.setKeyState(Canvas.KEY_NUM2, false);
				soundEnabled = !soundEnabled;
				if (soundEnabled && soundLevel == 0)
					soundLevel = 1;
				UpdateIMC();
			}
			// Resumes before throwing so the paused state is not left set; the exception unwinds
			// out of runRace into playStage's catch.
			if (Cx.getKeyState(Canvas.KEY_NUM3)) {
				Cx.setKeyState(Canvas.KEY_NUM3, false);
				Cx.resumeGame();
				throw new RaceAbortException();
			}
		}
		return Cx.paused;
	}

	/**
	 * When screenReady is true, input is polled before the region is redrawn. If the game is then
	 * paused, this blocks, polling every 200 ms until pollInput reports play again, and clears all
	 * keys so the resume key does not also act in play.
	 */
	public void UpdateIMC(int x, int y, int width, int height, boolean screenReady) throws RaceAbortException {
		Cx.pauseScreenReady = screenReady;
		if (Cx.pauseScreenReady)
			pollInput();
		Cx.repaintRegion(x, y, width, height);
		if (Cx.paused && Cx.pauseScreenReady) {
			while (pollInput()) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException interruptedexception) {
				}
			}

			Cx.clearKeys();
		}
	}

	/**
	 * Full-screen form used by every loop in this class, with input polling enabled.
	 */
	public void UpdateIMC() throws RaceAbortException {
		UpdateIMC(0, 0, Cx.width, Cx.height, true);
	}

	/**
	 * Actions map to keys: 1 left or 4, 2 right or 6, 3 up or 2, 4 down or 8, 5 fire or 5 (or key
	 * -21 on small screens), 6 game A or 7 (or -20 on small screens), 8 key -12 on larger screens
	 * only. Any other value is false. With consume set, a hit clears every key so a press counts
	 * once; steering passes false so held keys keep acting.
	 */
	private boolean checkKeyAction(int action, boolean consume) {
		if (GameScreen.rotated) {
			// Directions are turned by a quarter when the screen is rotated
			switch (action) {
			case 1:
				action = 4;
				break;

			case 2:
				action = 3;
				break;

			case 3:
				action = 1;
				break;

			case 4:
				action = 2;
				break;

			default:
				break;
			}
		}
		// Example: with the screen rotated, action 1 arrives here as 4, so the down key or 8
		// steers left.
		boolean keyPressed = false;
		if (action == 1 && (Cx.gameActionHeld[Canvas.LEFT] || Cx.getKeyState(Canvas.KEY_NUM4)))
			keyPressed = true;
		if (action == 2 && (Cx.gameActionHeld[Canvas.RIGHT] || Cx.getKeyState(Canvas.KEY_NUM6)))
			keyPressed = true;
		if (action == 3 && (Cx.gameActionHeld[Canvas.UP] || Cx.getKeyState(Canvas.KEY_NUM2)))
			keyPressed = true;
		if (action == 4 && (Cx.gameActionHeld[Canvas.DOWN] || Cx.getKeyState(Canvas.KEY_NUM8)))
			keyPressed = true;
		if (action == 5 && (Cx.gameActionHeld[Canvas.FIRE] || Cx.getKeyState(Canvas.KEY_NUM5) || Cx.getKeyState(-21) && GameScreen.smallScreen))
			keyPressed = true;
		if (action == 6 && (Cx.gameActionHeld[Canvas.GAME_A] || Cx.getKeyState(Canvas.KEY_NUM7) || Cx.getKeyState(-20) && GameScreen.smallScreen))
			keyPressed = true;
		if (action == 8 && Cx.getKeyState(-12) && !GameScreen.smallScreen)
			keyPressed = true;
		if (keyPressed && consume)
			Cx.clearKeys();
		return keyPressed;
	}

	/**
	 * Fills the screen grey and draws two sliding labels driven by fadePercent. A negative value
	 * means fading in, where the grey is (100 − |p|) % of white; a positive one uses |p| %, so 40
	 * gives grey 40 × 255 / 100 = 102. Nothing is drawn until the back buffer and label frame bob
	 * 1 exist.
	 */
	public final void drawLoadingProgress() {
		boolean fadingIn = fadePercent < 0;
		int percent = fadePercent;
		if (percent > 100)
			percent = 100;
		if (percent < -100)
			percent = -100;
		int abs = Math.abs(percent);
		if (Cx.backGraphics != null && Cx.bobs[1] != null) {
			Cx.setGrey((fadingIn ? 100 - abs : abs) * 255 / 100);
			Cx.backGraphics.fillRect(0, 0, Cx.width, Cx.height);
			String title = languageStrings != null ? languageStrings.getLine(42) : "";
			// Flag 4 is always set; flag 1 (slide from the left) when fading in, otherwise 2.
			int align = 4 | (fadingIn ? 1 : 2);
			drawMenuText(2, title, Cx.height - 50, 100.0F, align);
			// The percentage label slides from 50 to 100 as the percentage rises.
			drawMenuText(3, new StringBuffer().append(abs).append("%").toString(), Cx.height - 30, 50 + abs / 2, align, 40);
		}
	}

	/**
	 * Sets fadePercent just long enough for drawLoadingProgress to read it, redraws at once and
	 * restores -1. Input is not polled here, so loading cannot be paused.
	 */
	public final void showLoadingProgress(int percent) {
		fadePercent = percent;
		if (Cx.backGraphics != null)
			drawLoadingProgress();
		Cx.repaintRegion(0, 0, Cx.width, Cx.height);
		fadePercent = -1;
	}

	private void loadTitleImage() throws RaceAbortException {
		Cx.loadBob(9, "/pics/title.png");
	}

	/**
	 * Releases what loadMenuScene built: every bob, sound 1, the menu group with icon meshes
	 * 12..27, background mesh 1 and its image, and the cached appearances, which loadMenuScene
	 * therefore rebuilds. The group is emptied before it is detached.
	 */
	private void unloadMenuScene() {
		System.gc();
		for (int i = 0; i < Cx.bobs.length; i++)
			Cx.freeBob(i);

		Cx.releaseSound(1);
		System.gc();
		Cx.clearGroup(menuGroup);
		Cx.overlayGroup.removeChild(menuGroup);
		for (int i = 0; i < 16; i++) {
			Cx.meshes[12 + i] = null;
			thumbVertices[i] = null;
		}

		Cx.images2D[1] = null;
		Cx.meshes[1] = null;
		backgroundVertices = null;
		menuAppearance = null;
		iconAppearance = null;
		trackIconAppearance = null;
		thumbAppearance = null;
		optionAppearance = null;
		menuGroup = null;
	}

	/**
	 * HUD images for the race: bob 1 is the label frame, bob 5 the message box, and bob 4 the
	 * thumbnail sheet read in 32-pixel cells by drawThumbnail.
	 */
	private void loadRaceImages() throws RaceAbortException {
		Cx.loadBobWithAlpha(1, "/pics/game_item_frame.png", 192);
		showLoadingProgress(10);
		Cx.loadBob(5, "/pics/info_message.png");
		Cx.loadBobWithAlpha(4, "/pics/chara_thumbs.png", 192);
		showLoadingProgress(20);
	}

	/**
	 * Drops each car's texture-coordinate array, the background image, every child of the sprite
	 * and overlay groups, all Image2D and mesh slots, the heat-wave target and every bob.
	 */
	private void unloadRaceScene() {
		for (int i = 0; i < cars.length; i++) {
			SpriteNode car = cars[i];
			car.vertices = null;
		}

		Cx.clearBackground.setImage(null);
		Cx.clearGroup(Cx.spriteGroup);
		Cx.clearGroup(Cx.overlayGroup);
		for (int i = 0; i < Cx.images2D.length; i++)
			Cx.images2D[i] = null;

		for (int i = 0; i < Cx.meshes.length; i++)
			Cx.meshes[i] = null;

		offscreenGraphics = null;
		System.gc();
		for (int i = 0; i < Cx.bobs.length; i++)
			Cx.freeBob(i);

		System.gc();
	}

	/**
	 * Builds car i's body and shadow quads in mesh slots 30 + 2i and 31 + 2i under the overlay
	 * group. The body keeps its own texture-coordinate array so updateCarMesh can switch sprite
	 * frames; setupCars gives it a recoloured texture later. The shadow gets the shadow image at
	 * half alpha.
	 */
	private void createCarMeshes(int i) {
		SpriteNode car = cars[i];
		car.posX = 0.0F;
		car.posY = 0.0F;
		car.posZ = 0.0F;
		car.angleZ = 3.1415927F / 2.0F;
		car.index = 30 + i * 2;
		Cx.overlayGroup.setAlphaFactor(1.0F);
		// Needs as many entries as quadOffsets has coordinate pairs, because createQuadMesh and
		// updateCarMesh copy the whole array into it.
		car.vertices = new VertexArray(GameScreen.quadOffsets.length / 2, 2, 2);
		Cx.meshes[car.index] = createQuadMesh(-5.0F, 6.0F, 1.0F, 10.0F, -5.0F, 0.75F, true, car.vertices);
		Node node = Cx.meshes[car.index];
		node.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
		Cx.overlayGroup.addChild(node);
		node.setAlphaFactor(0.6F);
		Appearance appearance = loadAppearance("/mesh/shadow.png", CompositingMode.ALPHA, -1);
		// Same width as the body, shifted down and behind (depth -1), using a texture array of its
		// own.
		Cx.meshes[car.index + 1] = createQuadMesh(-5.0F, 4.0F, -1.0F, 10.0F, -5.0F, 0.5F, true, null);
		Mesh shadow = Cx.meshes[car.index + 1];
		shadow.setAppearance(0, appearance);
		shadow.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
		shadow.setAlphaFactor(0.5F);
		Cx.overlayGroup.addChild(shadow);
	}

	/**
	 * One-time setup after the save record is read: screen, scene, fonts, resource index, effect
	 * and car objects (cars[0] becomes the player), HUD templates, the identity steer matrix and
	 * the fade strips. The clip leaves a 25-pixel band free at the bottom.
	 */
	private void initGame() throws RaceAbortException {
		Cx.initSinTable();
		Cx.initScreen(true, this);
		Cx.initScene();
		Cx.loadFontList();
		Cx.setFont(1);
		Cx.loadResourceIndex("/images");
		Cx.clearScreen();
		Cx.clipLeft = 0;
		Cx.clipTop = 0;
		Cx.clipRight = Cx.width;
		Cx.clipBottom = Cx.height - 25;
		long now = Cx.elapsedMillis();
		for (int i = 0; i < 10; i++)
			effects[i] = new Node2(now);

		for (int i = 0; i < 4; i++)
			cars[i] = new SpriteNode(now);

		playerCar = cars[0];
		timeText.insert(0, "00:00:00");
		positionText.insert(0, "0/0");
		speedText.insert(0, "   000");
		healthText.insert(0, "00");
		steerTransform = new Transform();
		steerMatrix = new float[16];
		// 16 floats form a 4×4 row-major matrix; indices 0, 5, 10 and 15 are its diagonal, so the
		// second loop makes the identity.
		for (int i = 0; i < 16; i++)
			steerMatrix[i] = 0.0F;

		for (int i = 0; i < 16; i += 5)
			steerMatrix[i] = 1.0F;

		// Screens narrower than 176 pixels, or at most 176 tall, count as small.
		smallScreen = Cx.width < 176 || Cx.height <= 176;
		wideScreen = Cx.width > 176 && Cx.height > 176;
		wideScreen = false;
		// Each strip holds white with alpha (i + 1) × 255 / 4: 63, 127 and 191.
		fadeBuffers = new int[3][Cx.width * 32];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < Cx.width * 32; j++)
				fadeBuffers[i][j] = (i + 1) * 255 / 4 << 24 | 0xffffff;
		}

		menuAppearance = null;
		iconAppearance = null;
		thumbAppearance = null;
		trackIconAppearance = null;
		optionAppearance = null;
	}

	public void UpdateFreeMem() {
	}

	/**
	 * Keeps the message for 5 s after messageStartTime, tracking elapsed time for the opening
	 * animation, and then clears the text so drawRaceHud stops drawing it.
	 */
	public final void updateMessageTimer(long now) {
		if (now - messageStartTime < 5000L) {
			messageElapsed = (int) (now - messageStartTime);
			return;
		}
		messageText = "";
	}

	/**
	 * raceTime is in hundredths of a second, written into "00:00:00" as minutes, seconds and
	 * hundredths. Example: 12345 gives 12345/60000 = 0, 12345/6000 = 2, 12345/1000 % 6 = 0, then
	 * 3, 4 and 5, so "02:03:45".
	 */
	public final void drawTimer() {
		timeText.setCharAt(0, (char) (raceTime / 60000 % 10 + 48));
		timeText.setCharAt(1, (char) (raceTime / 6000 % 10 + 48));
		timeText.setCharAt(3, (char) (raceTime / 1000 % 6 + 48));
		timeText.setCharAt(4, (char) (raceTime / 100 % 10 + 48));
		timeText.setCharAt(6, (char) (raceTime / 10 % 10 + 48));
		timeText.setCharAt(7, (char) (raceTime % 10 + 48));
		drawMenuText(2, timeText.toString(), smallScreen ? 5 : 55, 100.0F, 5, 30);
	}

	/**
	 * Laps done and laps to go are written as single characters, so both must stay below 10 to
	 * show as digits; example "1/3".
	 */
	public final void drawLapCounter() {
		if (!smallScreen)
			drawMenuText(2, languageStrings.getLine(22), 5, 100.0F, 5);
		positionText.setCharAt(0, (char) (playerCar.count + 48));
		positionText.setCharAt(2, (char) (lapsToFinish + 48));
		drawMenuText(smallScreen ? 2 : 3, positionText.toString(), 24, 100.0F, 5);
	}

	/**
	 * The shown speed is twice the internal speed in three digits, so 150 shows as 300. The label
	 * slides from 50 to 100 at top speed, or only to 60 on small screens.
	 */
	public final void drawSpeed() {
		int y = Cx.height - 45;
		int speed = (int) (playerCar.speed * 2.0F);
		if (!smallScreen)
			drawMenuText(2, languageStrings.getLine(44), y, 100.0F, 1);
		speedText.setCharAt(3, (char) (speed / 100 + 48));
		speedText.setCharAt(4, (char) (speed / 10 % 10 + 48));
		speedText.setCharAt(5, (char) (speed % 10 + 48));
		drawMenuText(3, speedText.toString(), y + 19, 50.0F * (1.0F + playerCar.speed / playerCar.maxSpeed * (smallScreen ? 0.2F : 1.0F)), 5, 40);
	}

	/**
	 * At zero health the number blinks on getPulse at half the stage rate, and below 10 at a
	 * quarter of it; at 10 or more highlight flag 4 stays on. Two digits are written, so health
	 * must stay below 100.
	 */
	public final void drawHealth(long now) {
		int health = (int) playerCar.health;
		if (!smallScreen)
			drawMenuText(2, languageStrings.getLine(47), Cx.height - 45, 100.0F, 2);
		boolean highlight;
		if (health == 0)
			highlight = getPulse(getSpeedLimit() / 2.0F) < 0.0F;
		else if (health < 10)
			highlight = getPulse(getSpeedLimit() / 4.0F) < 0.7F;
		else
			highlight = true;
		healthText.setCharAt(0, (char) (health / 10 + 48));
		healthText.setCharAt(1, (char) (health % 10 + 48));
		drawMenuText(smallScreen ? 2 : 3, healthText.toString(), Cx.height - (smallScreen ? 20 : 28), 100.0F, (highlight ? 4 : 0) | 2);
	}

	/**
	 * Despite its name this is used only as a rate: getPulse callers divide it for blink speeds
	 * and drawHeatWaves turns it into the wave frequency. Stages other than 1..4 get 120.
	 */
	public final float getSpeedLimit() {
		switch (stage) {
		case 1:
			return 144.0F;

		case 2:
			return 160.0F;

		case 3:
			return 140.0F;

		case 4:
			return 132.0F;

		default:
			return 120.0F;
		}
	}

	/**
	 * Linear search of the four cars; -1 when no car holds that rank.
	 */
	public final int findCarIdByRank(int rank) {
		for (int i = 0; i < 4; i++)
			if (cars[i].rank == rank)
				return cars[i].characterId;

		return -1;
	}

	/**
	 * Draws one 32×32 cell of the thumbnail sheet (bob 4, four cells a row) by clipping to the
	 * cell and offsetting the sheet. Example: id 6 draws the sheet at (−64, −32), showing column 2
	 * of row 1. An id of -1 places the sheet 32 pixels to the right, outside the clip, so nothing
	 * shows.
	 */
	public final void drawThumbnail(int x, int y, int id) {
		Cx.backGraphics.translate(x, y);
		Cx.backGraphics.setClip(0, 0, 32, 32);
		Cx.backGraphics.drawImage(Cx.bobs[4], -32 * (id % 4), -32 * (id / 4), Graphics.TOP | Graphics.LEFT);
		// Only the X translation is undone, so each call leaves the origin y pixels lower;
		// drawRankings relies on this to stack its rows.
		Cx.backGraphics.translate(-Cx.backGraphics.getTranslateX(), 0);
	}

	/**
	 * Lists the four places from first down. Small screens draw names 12 pixels apart; larger ones
	 * draw thumbnails at the right edge, each call leaving the origin 34 lower, so after the
	 * 29-pixel lift rows land at y 5, 39, 73 and 107.
	 */
	public final void drawRankings(long now) {
		float period = 4.0F;
		if (!smallScreen)
			Cx.backGraphics.translate(0, -29);
		for (int rank = 0; rank < 4; rank++) {
			int health = 0;
			for (int i = 0; i < 4; i++)
				if (cars[i].rank == rank)
					health = (int) cars[i].health;

			// A car is hidden only when its health is 0 and the pulse is at or above 0.7, so a
			// wrecked car blinks.
			boolean visible = !(health == 0 && !(getPulse(getSpeedLimit() / 4.0F) < 0.7F));
			int id = findCarIdByRank(rank);
			if (smallScreen) {
				if (visible)
					drawMenuText(2, characterNames[id], 5 + 12 * rank, 100.0F, (id == playerCar.characterId ? 4 : 0) | 2);
			} else {
				// The player's thumbnail swings left by up to 8 pixels; period doubles each row,
				// so how fast it swings depends on the player's place.
				float offset = id != playerCar.characterId ? 0.0F : Math.abs(getPulse(getSpeedLimit() / period)) * 8.0F;
				if (!visible)
					id = -1;
				drawThumbnail(Cx.width - 34 - (int) offset, 34, id);
				period *= 2.0F;
			}
		}
		Cx.backGraphics.translate(-Cx.backGraphics.getTranslateX(), -Cx.backGraphics.getTranslateY());
	}

	public final void drawCountdown(long now) {
		int elapsed = (int) (now - raceStartTime);
		String text = elapsed < 3000 ? new StringBuffer().append("   ").append(Integer.toString((4000 - elapsed) / 1000)).toString() : languageStrings.getLine(17);
		int ms = elapsed - elapsed / 1000 * 1000;
		int alpha;
		if (ms < 250)
			alpha = ms * 2 / 5;
		else if (ms > 750)
			alpha = (1000 - ms) * 2 / 5;
		else
			alpha = 100;
		Cx.setFont(3);
		drawMenuText(3, text, Cx.halfHeight - 20, alpha, 5, Cx.stringWidth(languageStrings.getLine(17)));
	}

	/**
	 * 50 doubled (4 − rank) times: rank 1 gives 400, 2 gives 200, 3 gives 100, 4 gives 50.
	 */
	public final int getPrizeForRank(int rank) {
		int prize = 50;
		for (int i = 0; i < 4 - rank; i++)
			prize *= 2;

		return prize;
	}

	/**
	 * The product of the three opponents' multipliers times 10, 5, 2 or 1 for the player's rank
	 * 0..3. Example: opponents with ids 2, 9 and 15 give 1 × 1.2 × 1.5 = 1.8, so a win pays 18.
	 */
	public final int computePrize() {
		float opponents = 1.0F;
		for (int i = 0; i < 4; i++)
			if (cars[i] != playerCar)
				opponents *= getDifficultyMultiplier(cars[i].characterId);

		float placeFactor = 1.0F;
		switch (playerCar.rank) {
		case 0:
			placeFactor = 10.0F;
			break;

		case 1:
			placeFactor = 5.0F;
			break;

		case 2:
			placeFactor = 2.0F;
			break;

		default:
			break;
		}
		return (int) (placeFactor * opponents);
	}

	/**
	 * Drawn once 6 s have passed since the player's final lap; t counts from that moment. Rows
	 * slide in over the first second and out between 15 and 16 s (16000 − t, capped at 100). A
	 * single race shows place and name; a league shows the points 3 − rank.
	 */
	public final void drawResults(long now) {
		float t = now - playerCar.lapStartTime - 6000L;
		float slide = (t < 12000.0F ? t : 16000.0F - t) / 10.0F;
		if (slide > 100.0F)
			slide = 100.0F;
		int spacing = smallScreen ? 12 : 34;
		for (int rank = 0; rank < 4; rank++) {
			int id = findCarIdByRank(rank);
			int align = (playerCar.rank == rank ? 4 : 0) | 1;
			String line;
			if (difficulty == 0) {
				line = smallScreen ? new StringBuffer().append("  ").append(rank + 1).toString() : new StringBuffer().append(rank + 1).append(" )  ").append(characterNames[id]).toString();
			} else {
				int points = reverseIndex(rank);
				line = new StringBuffer().append(" +").append(points).append(" ").append(languageStrings.getLine(21)).toString();
			}
			drawMenuText(wideScreen ? 3 : 2, line, 5 + spacing * rank, slide, align);
		}

		// The prize line trails the rows by 2 s and rises 20 pixels as it slides in.
		float prizeSlide = (t < 12000.0F ? t - 2000.0F : 16000.0F - t) / 10.0F;
		if (prizeSlide > 100.0F)
			prizeSlide = 100.0F;
		drawScrollingText(2, new StringBuffer().append(computePrize()).append(" ").append(languageStrings.getLine(50)).toString(), (int) (Cx.height - prizeSlide * 0.2F), now, true);
	}

	/**
	 * Quantises percent into quarters: below 25 nothing is drawn, 100 or more fills white,
	 * otherwise the matching strip is tiled down the screen in 32-row bands. Example: 60 % gives
	 * level 2 and fadeBuffers[1] (alpha 127).
	 */
	public final void drawFadeOut(int percent) {
		int level = percent * 4 / 100;
		Cx.resetClip();
		if (level <= 0)
			return;
		if (level >= 4) {
			Cx.fillRectGrey(0, 0, Cx.width, Cx.height, 255);
			return;
		}
		// The last strip is cut at the screen's bottom: the host's drawRGB does not clip.
		for (int y = 0; y < Cx.height; y += 32)
			Cx.backGraphics.drawRGB(fadeBuffers[level - 1], 0, Cx.width, 0, y, Cx.width, Cx.min(32, Cx.height - y), true);
	}

	/**
	 * Copies the stage-3 scene from bob 7 back in 6-pixel strips, each shifted sideways by a
	 * cosine of time and row. Amplitude is (3 + speed / top speed) × |y − height/4 − height| /
	 * height, so 1.25 times that at the top and 0.25 at the bottom.
	 */
	public final void drawHeatWaves() {
		float frequency = 3.1415927F * getSpeedLimit() / 56000.0F;
		for (int y = 0; y < Cx.height; y += 6) {
			float amplitude = (3.0F + 1.0F * (playerCar.speed / playerCar.maxSpeed)) * Math.abs(y - Cx.halfHeight / 2 - Cx.height) / Cx.height;
			int dx = (int) (Math.cos((Cx.elapsedMillis() % 60000L + y * 20) * frequency) * amplitude);
			Cx.backGraphics.setClip(0, y, Cx.width, 6);
			Cx.drawBob(7, dx, 0, 20);
		}

		Cx.resetClip();
	}

	/**
	 * Per frame the 3D scene is rendered first (into the offscreen image on stage 3, so heat waves
	 * can be applied), then the HUD on top. The countdown runs for 4 s, then the running HUD until
	 * 6 s after the finish, then the results table, with a fade to white from 15 s after the last
	 * lap.
	 */
	public final void drawRaceHud(int unused, long now) {
		if (stage == 3) {
			Cx.renderScene(offscreenGraphics);
			drawHeatWaves();
		} else {
			Cx.renderScene(Cx.backGraphics);
		}
		updateFps();
		if (now - raceStartTime > 4000L) {
			if (now - playerCar.lapStartTime >= 6000L && playerCar.count >= lapsToFinish) {
				drawResults(now);
			} else {
				drawLapCounter();
				drawTimer();
				drawSpeed();
				drawHealth(now);
				if (playerCar.count >= lapsToFinish) {
					// The finish banner moves down 1 pixel per 10 ms from finishTime and stops at
					// halfWidth.
					int y = Cx.min(Cx.halfWidth, (int) (now - finishTime) / 10);
					drawScrollingText(3, languageStrings.getLine(18), y, now, true);
				}
			}
			drawRankings(now);
			// Percent is (t − 15000) / 10 with t the time since the last lap: 0 at 15 s and 100 at
			// 16 s, before isRaceFinished ends the loop at 16.5 s.
			if (now - playerCar.lapStartTime > 15000L && playerCar.count >= lapsToFinish)
				drawFadeOut((int) (now - playerCar.lapStartTime - 16000L + 1000L) / 10);
		} else {
			drawCountdown(now);
		}
		// Messages are pinned to the horizontal centre, a quarter of the way down.
		if (messageText != "") {
			messageX = Cx.halfWidth;
			messageY = Cx.halfHeight / 2;
			updateMessageTimer(now);
			drawMessage();
		}
	}

	/**
	 * Opens the message frame (bob 5) from the centre outward over messageDuration, then draws it
	 * whole. Example: half-width 40 and elapsed 150 of 300 give open 20, showing the frame's
	 * leftmost 20 columns just left of centre and its rightmost 20 just right of it.
	 */
	public final void drawMessage() {
		// On screens 130 pixels high or less, the message is hidden in alternate 200 ms windows,
		// so it blinks.
		if (Cx.height <= 130 && messageElapsed / 200 % 2 == 0)
			return;
		Cx.setFont(1);
		int half = Cx.bobs[5].getWidth() / 2;
		if (messageElapsed < messageDuration) {
			int open = half * messageElapsed / messageDuration;
			if (open > half)
				open = half;
			// Three clips: the left half window, the right half window, and both together for the
			// text.
			Cx.backGraphics.setClip(messageX - open, 0, open, Cx.height + 1);
			Cx.drawBob(5, messageX - open, messageY, 0);
			Cx.backGraphics.setClip(messageX, 0, open, Cx.height + 1);
			Cx.drawBob(5, messageX - half * 2 + open, messageY, 0);
			Cx.backGraphics.setClip(messageX - open, 0, open * 2, Cx.height + 1);
			Cx.setGrey(0);
			Cx.drawFontText(0, messageX, messageY + 6, messageText);
			Cx.resetClip();
			return;
		}
		Cx.drawBob(5, messageX - half, messageY, 0);
		Cx.setGrey(0);
		Cx.drawFontText(0, messageX, messageY + 6, messageText);
	}

	/**
	 * Blocks while the message shows, its box centred on (x, y), for duration ms after the frame
	 * has opened. Unless noSkip is set, fire or game A after the opening ends it early and returns
	 * true. The text is cleared before returning.
	 */
	public final boolean showTimedMessage(String text, int x, int y, int duration, boolean noSkip) throws RaceAbortException {
		boolean skipped = false;
		System.out.println(text);
		messageText = text;
		messageX = x;
		messageY = y - Cx.bobs[5].getHeight() / 2;
		long start = Cx.elapsedMillis();
		do {
			messageElapsed = (int) (Cx.elapsedMillis() - start);
			if (Cx.backGraphics != null)
				drawMessage();
			UpdateIMC();
			// Keys only count once the frame is fully open.
			if (!noSkip && messageElapsed > messageDuration) {
				if (checkKeyAction(5, true))
					skipped = true;
				if (checkKeyAction(6, true))
					skipped = true;
			}
		} while (!skipped && messageElapsed < duration + messageDuration);
		messageText = "";
		return skipped;
	}

	public final boolean showMessage(String text, int x, int y, int duration) throws RaceAbortException {
		return showTimedMessage(text, x, y, duration, false);
	}

	/**
	 * Remembers the old item and the time so renderMenu can rotate from previousItem; runMenuState
	 * plays that rotation when selectionTime is under 500 ms old.
	 */
	public final void setSelectedIndex(int index, long time) {
		previousItem = selectedItem;
		selectedItem = index;
		selectionTime = time;
	}

	/**
	 * Down or right steps forward and up or left back, wrapping at both ends. Fire or the right
	 * soft key sets actionPressed; game A or the left soft key returns false. Each checkKeyAction
	 * hit clears all keys, so a later check in the same poll sees nothing.
	 */
	public final boolean navigateMenuTimed(long now) {
		Thread.yield();
		if (checkKeyAction(4, true) || checkKeyAction(2, true)) {
			if (selectedItem + 1 < itemCount)
				setSelectedIndex(selectedItem + 1, now);
			else
				setSelectedIndex(0, now);
		}
		if (checkKeyAction(3, true) || checkKeyAction(1, true)) {
			if (selectedItem > 0)
				setSelectedIndex(selectedItem - 1, now);
			else
				setSelectedIndex(itemCount - 1, now);
		}
		if (checkKeyAction(5, true) || isRightSoftPressed())
			actionPressed = true;
		if (checkKeyAction(6, true) || isLeftSoftPressed())
			return false;
		else
			return true;
	}

	/**
	 * Same handling as navigateMenuTimed, but over the sub-menu rows and without recording a
	 * selection time.
	 */
	public final boolean navigateMenu() {
		Thread.yield();
		if (checkKeyAction(4, true) || checkKeyAction(2, true)) {
			selectedSubItem++;
			if (selectedSubItem >= subItemCount)
				selectedSubItem = 0;
		}
		if (checkKeyAction(3, true) || checkKeyAction(1, true)) {
			selectedSubItem--;
			if (selectedSubItem < 0)
				selectedSubItem = subItemCount - 1;
		}
		if (checkKeyAction(5, true) || isRightSoftPressed())
			actionPressed = true;
		if (checkKeyAction(6, true) || isLeftSoftPressed())
			return false;
		else
			return true;
	}

	public final float multiply(float a, float b) {
		return a * b;
	}

	/**
	 * percent runs 0..100 and values outside it extrapolate; example lerp(10, 20, 25) = 12.5.
	 */
	private float lerp(float from, float to, float percent) {
		return (from * (100.0F - percent) + to * percent) / 100.0F;
	}

	/** Next index along the path, wrapping around to 0. */
	private int nextPathIndex(int i) {
		i++;
		if (i >= pathLength)
			return 0;
		return i;
	}

	/** Previous index along the path, wrapping around to the end. */
	private int previousPathIndex(int i) {
		if (--i < 0)
			return pathLength - 1;
		return i;
	}

	/**
	 * Rotate "from" toward "toward" by at most delta * rate radians, taking the
	 * shortest arc. Both angles are first wrapped into the canonical range.
	 */
	private float steerTowards(float from, float toward, float delta, float rate) {
		float current = Cx.wrapAngle(from);
		float target = Cx.wrapAngle(toward);
		float diff = Cx.angleDiff(current, target);
		float result;
		// Within 0.01 rad it snaps to the target; otherwise it moves against the sign of angleDiff
		// by at most delta × rate, never more than the remaining difference.
		if (Math.abs(diff) < 0.01F)
			result = target;
		else
			result = current - Cx.sign(diff) * Math.min(Math.abs(diff), delta * rate);
		return result;
	}

	/**
	 * Per-frame AI / player steering. Advances the path index once the car has
	 * crossed a waypoint, steers toward a look-ahead waypoint, accelerates or
	 * brakes depending on how far off course the target is, and clamps speed.
	 */
	private void updateCarSteering(SpriteNode car, float dt, long now) {
		// Flag 0x200 marks a recent hit set with a time by setFlagsAndTime; it lapses after one
		// second. While it is set an AI car does not accelerate and collisions involving it are
		// skipped.
		if ((car.flags & 0x200) != 0 && now - car.flagTime > 1000L)
			car.flags &= ~0x200;
		// Moves pathIndex on while the current and previous positions lie on opposite sides of the
		// perpendicular line at the waypoint, so a fast car can pass several waypoints in one
		// step.
		while (Cx.sign(getPathOffset(car.posX, car.posZ, car.pathIndex)) == -Cx.sign(getPathOffset(car.prevPosX, car.prevPosZ, car.pathIndex)))
			car.pathIndex = nextPathIndex(car.pathIndex);
		// The player steers by keys until the race is finished; after that the player's car drives
		// itself like the opponents.
		if (car == playerCar && playerCar.count < lapsToFinish) {
			updatePlayerControls(now);
		} else {
			// Look-ahead skips waypoints closer than 60 + 40 × scale by Manhattan distance, so a
			// car of scale 2 aims at the first waypoint at least 140 away.
			int target = car.pathIndex;
			float dx = pathX[target] - car.posX;
			float dz;
			for (dz = pathZ[target] - car.posZ; Cx.manhattan(dx, dz) < 60.0F + car.scale * 40.0F; dz = pathZ[target] - car.posZ, dx = pathX[target] - car.posX)
				target = nextPathIndex(target);
			float heading = Cx.atan2(dz, dx);
			car.angleZ = steerTowards(car.angleZ, heading, dt, car.turnRate);
			float error = Math.abs(Cx.angleDiff(car.angleZ, heading));
			// Accelerates only when within 0.4 rad of the target and not recently hit, brakes
			// beyond 0.7 rad, and between the two holds speed.
			if (error < 0.4F && (car.flags & 0x200) == 0)
				car.speed += multiply(dt, car.accel);
			if (error > 0.7F)
				car.speed -= multiply(dt, car.brake);
		}
		// Nobody moves during the first 3.25 s, the countdown.
		if (now - raceStartTime < 3250L)
			car.speed = 0.0F;
		// The factor shrinks as the player falls behind: 0.95, 0.9 and 0.8 for ranks 1..3.
		float rankFactor;
		switch (playerCar.rank) {
		case 1:
			rankFactor = 0.95F;
			break;

		case 2:
			rankFactor = 0.9F;
			break;

		case 3:
			rankFactor = 0.8F;
			break;

		default:
			rankFactor = 1.0F;
			break;
		}
		// Every cap derives from the player's top speed. Example: player in rank 2 and speedFactor
		// 0.92 give opponents 0.9 × 0.92 = 0.828 of it.
		float speedCap = playerCar.maxSpeed * (car == playerCar ? 1.0F : rankFactor * speedFactor);
		// Below 10 health the cap drops 1 % per missing point; health 4 gives 0.94.
		if (car.health < 10.0F)
			speedCap *= 1.0F - (10.0F - car.health) * 0.01F;
		else if (car.health == 0.0F)
			speedCap *= 0.9F;
		if (car.speed > speedCap)
			car.speed = speedCap;
		if (car.speed < 0.0F)
			car.speed = 0.0F;
	}

	/**
	 * Works out how far the car has advanced along the current path segment,
	 * follows the ground height with a simple fall model and tilts the car to
	 * the slope of the track.
	 */
	private void updateCarPathProgress(SpriteNode car, float dt, float lift, long now) {
		// Walks back from pathIndex until the car's position along the segment ending at index is
		// not negative. along is the remaining distance to that waypoint projected on the segment
		// heading, and alpha = 1 − along / length: 0 at the segment start and 1 at its end.
		// Example: length 50 with 10 left gives 0.8.
		int index = car.pathIndex;
		int previous;
		do {
			float dx = pathX[index] - car.posX;
			float dz = pathZ[index] - car.posZ;
			float angle = Cx.atan2(dz, dx) - pathHeading[index];
			float along = (float) (Math.cos(angle) * Math.sqrt(dx * dx + dz * dz));
			previous = previousPathIndex(index);
			// loadTrack's last pass writes the full lap length into pathDistance[0], so a segment
			// starting at waypoint 0 is measured from 0.
			float startDistance = previous == 0 ? 0.0F : pathDistance[previous];
			car.alpha = 1.0F - along / (pathDistance[index] - startDistance);
			index = previous;
		} while (car.alpha < 0.0F);
		// After the loop, previous is the start waypoint of the car's segment and next its end.
		car.prevPosY = car.posY;
		int next = nextPathIndex(previous);
		float groundY;
		// Height is interpolated only when the ends differ by more than 3, otherwise the start
		// height is used flat. Past the end (alpha ≥ 1) it interpolates along the following
		// segment and clamps alpha to 1.
		if (car.alpha < 1.0F) {
			float y0 = pathY[previous];
			float y1 = pathY[next];
			groundY = (Math.abs(y0 - y1) > 3.0F ? lerp(y0, y1, car.alpha * 100.0F) : y0) + lift;
		} else {
			float y0 = pathY[nextPathIndex(previous)];
			float y1 = pathY[nextPathIndex(next)];
			groundY = (Math.abs(y0 - y1) > 3.0F ? lerp(y0, y1, (car.alpha - 1.0F) * 100.0F) : y0) + lift;
			car.alpha = 1.0F;
		}
		// A car rests 3 above the ground; landing clears airborne flag 0x100 and the fall speed.
		float floorY = groundY + 3.0F;
		car.offset = 0.0F;
		if (car.posY <= floorY) {
			car.posY = floorY;
			car.flags &= ~0x100;
			car.fallSpeed = 0.0F;
		} else {
			if ((car.flags & 0x100) == 0) {
				car.flags |= 0x100;
				car.fallSpeed = 0.0F;
			}
			// In the air fall speed grows by 120 per second, the car never sinks below the floor,
			// and offset keeps its height above the floor for the shadow in updateCarMesh.
			car.fallSpeed += multiply(dt, 120.0F);
			car.posY -= multiply(dt, car.fallSpeed);
			if (car.posY < floorY)
				car.posY = floorY;
			car.offset = car.posY - floorY;
		}
		// Pitch eases toward the slope of the segment ending at next, at a quarter of the turn
		// rate.
		car.pitch = steerTowards(car.pitch, pathPitch[next], dt, car.turnRate / 4.0F);
	}

	/**
	 * One physics step for a racer: steer, move forward, slow down and push
	 * back when drifting off the track, and count laps.
	 */
	private void updateCar(SpriteNode car, long now) {
		// Each car keeps its own update time, so dt is the interval since this car last moved.
		float dt = (now - car.lastUpdateTime) / 1000.0F;
		car.lastUpdateTime = now;
		int startIndex = car.pathIndex;
		updateCarSteering(car, dt, now);
		float step = multiply(dt, car.speed);
		car.prevPosX = car.posX;
		car.prevPosZ = car.posZ;
		car.posX += (float) Math.cos(car.angleZ) * step;
		car.posZ += (float) Math.sin(car.angleZ) * step;
		int index = car.pathIndex;
		// Distance from the segment's centre line: |z − slope·x − intercept| / sqrt(1 + slope²),
		// or the X difference when the slope holds the 1E06 marker.
		float offset = Math.abs(pathSlope[index] == 1E06F ? pathX[index] - car.posX : (car.posZ - pathSlope[index] * car.posX - pathIntercept[index]) / pathSlopeLength[index]);
		float lift = 0.0F;
		// On the verge, cars above half their top speed lose brake-rate speed, and the ground
		// lifts them.
		if (offset > minTrackOffset * 0.5F) {
			if (car.speed > car.maxSpeed * 0.5)
				car.speed -= multiply(dt, car.brake);
			// edge is 0 at half the min width and 1 at half the max width. Example, stage 1 (60
			// and 92): offset 38 gives (76 − 60) / 32 = 0.5, so lift 5.
			float edge = (offset * 2.0F - minTrackOffset) / (maxTrackOffset - minTrackOffset);
			lift = edge * 10.0F;
			if (car == playerCar)
				Cx.startShake(1000, (int) (car.speed / car.maxSpeed * (Cx.height / 32)));
		}
		// Near the outer edge the player's car loses speed, but keeps at least 10 % of its top
		// speed.
		if (car == playerCar && offset > maxTrackOffset * 0.5F - 5.0F && car.angleZ != pathHeading[index]) {
			car.speed -= multiply(dt, car.brake);
			if (car.speed < car.maxSpeed * 0.1F)
				car.speed = car.maxSpeed * 0.1F;
			// Only the forward part of this step along the track heading is kept, so the car
			// slides along the wall while its heading is turned back.
			float slide = multiply(dt, car.speed) * (float) Math.cos(Cx.angleDiff(car.angleZ, pathHeading[index]));
			car.posX = car.prevPosX + (float) Math.cos(pathHeading[index]) * slide;
			car.posZ = car.prevPosZ + (float) Math.sin(pathHeading[index]) * slide;
			car.angleZ = steerTowards(car.angleZ, pathHeading[index], dt, car.turnRate);
			// Ending more than 0.3π off the track heading flags a hit for a second, which also
			// blocks the player's input in updatePlayerControls.
			if (Math.abs(Cx.angleDiff(car.angleZ, pathHeading[index])) > 3.1415927F * 0.3F)
				car.setFlagsAndTime(512, now);
		}
		updateCarPathProgress(car, dt, lift, now);
		// A lap counts when pathIndex has wrapped to a lower number during this step. Lap times
		// are stored while the times array has room; on the final lap finishTime is recorded and
		// the bank reset.
		if (startIndex > car.pathIndex) {
			if (car.count < car.times.length)
				car.times[car.count] = now - car.lapStartTime;
			car.count++;
			car.lapStartTime = now;
			if (car.count == lapsToFinish && car == playerCar) {
				finishTime = now;
				playerCar.roll = 0.0F;
			}
		}
	}

	/**
	 * Pairwise car-car collision: racers that touch swap directions and
	 * speeds, lose half their speed and some health, and are moved back to
	 * their previous positions.
	 */
	private boolean resolveCarCollisions(long now) {
		for (int i = 0; i < 4; i++) {
			SpriteNode first = cars[i];
			for (int j = i + 1; j < 4; j++) {
				SpriteNode second = cars[j];
				float dx = first.posX - second.posX;
				float dz = first.posZ - second.posZ;
				// Touching means a Manhattan distance under 5 across the ground, a height
				// difference under 5, and neither car flagged as recently hit.
				if (Cx.manhattan(dx, dz) < 5.0F && ((first.flags | second.flags) & 0x200) == 0 && Math.abs(first.posY - second.posY) < 5.0F) {
					float impact = Math.abs(first.speed - second.speed);
					// Slot 0 is the player, who is not flagged and keeps control; the screen
					// shakes instead, scaled by the speed difference against both top speeds.
					if (i != 0 && first != playerCar)
						first.setFlagsAndTime(512, now);
					else
						Cx.startShake(1000, (int) (impact / (first.maxSpeed + second.maxSpeed) * Cx.halfHeight));
					second.setFlagsAndTime(512, now);
					// Both cars trade heading and speed, then halve their speeds.
					float angle = first.angleZ;
					first.angleZ = second.angleZ;
					second.angleZ = angle;
					float speed = first.speed;
					first.speed = second.speed;
					second.speed = speed;
					first.speed /= 2.0F;
					second.speed /= 2.0F;
					// Both return to their previous positions so they no longer overlap.
					first.posX = first.prevPosX;
					first.posY = first.prevPosY;
					first.posZ = first.prevPosZ;
					second.posX = second.prevPosX;
					second.posY = second.prevPosY;
					second.posZ = second.prevPosZ;
					// Each loses a tenth of the speed difference in health, floored at 0.
					first.health -= impact / 10.0F;
					second.health -= impact / 10.0F;
					if (first.health < 0.0F)
						first.health = 0.0F;
					if (second.health < 0.0F)
						second.health = 0.0F;
					// If the swap leaves them heading almost the same way, they are turned 0.1π
					// apart; the player's heading is left alone.
					if (Cx.angleDiff(first.angleZ, second.angleZ) < 3.1415927F * 0.1F) {
						if (i != 0) {
							first.angleZ += 3.1415927F * 0.1F;
							first.angleZ = Cx.wrapAngle(first.angleZ);
						}
						second.angleZ -= 3.1415927F * 0.1F;
						second.angleZ = Cx.wrapAngle(second.angleZ);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Player input: steering with banking, braking and accelerating, keeping
	 * the heading within a limited angle of the track direction.
	 */
	private void updatePlayerControls(long now) {
		// Uses lastPhysicsTime, which only this method advances, rather than the car's own update
		// time.
		float dt = (now - lastPhysicsTime) / 1000.0F;
		float bankStep = dt * (playerCar.turnRate * 2.0F);
		// The bank relaxes toward 0 by half of bankStep per frame without crossing it; a held turn
		// key therefore nets half of bankStep per frame.
		if (playerCar.roll < 0.0F) {
			playerCar.roll += bankStep * 0.5F;
			if (playerCar.roll > 0.0F)
				playerCar.roll = 0.0F;
		}
		if (playerCar.roll > 0.0F) {
			playerCar.roll -= bankStep * 0.5F;
			if (playerCar.roll < 0.0F)
				playerCar.roll = 0.0F;
		}
		// Input is ignored while flag 0x200 (recent hit) or 0x80 is set.
		if ((playerCar.flags & 0x280) == 0) {
			if (checkKeyAction(1, false)) {
				playerCar.angleZ -= dt * playerCar.turnRate;
				playerCar.roll -= bankStep;
			}
			if (checkKeyAction(2, false)) {
				playerCar.angleZ += dt * playerCar.turnRate;
				playerCar.roll += bankStep;
			}
			// Down brakes at the full rate. Otherwise the car accelerates when up is held or brake
			// assist is on, and coasts down at a quarter of the brake rate when neither applies.
			if (checkKeyAction(4, false))
				playerCar.speed -= dt * playerCar.brake;
			else if (!checkKeyAction(3, false) && !brakeAssist)
				playerCar.speed -= dt * playerCar.brake / 4.0F;
			else
				playerCar.speed += dt * playerCar.accel;
			playerCar.angleZ = Cx.wrapAngle(playerCar.angleZ);
			// The heading is held within 0.4π (72°) of the track direction.
			float diff = Cx.angleDiff(playerCar.angleZ, pathHeading[playerCar.pathIndex]);
			if (diff < -1.2566371F)
				playerCar.angleZ = Cx.wrapAngle(pathHeading[playerCar.pathIndex] - 1.2566371F);
			if (diff > 1.2566371F)
				playerCar.angleZ = Cx.wrapAngle(pathHeading[playerCar.pathIndex] + 1.2566371F);
			// The bank is clamped to ±0.3π (54°).
			if (playerCar.roll < -0.9424779F)
				playerCar.roll = -0.9424779F;
			if (playerCar.roll > 0.9424779F)
				playerCar.roll = 0.9424779F;
		}
		// updateCamera recomputes both angles later in the same frame.
		cameraTilt = 0.0F;
		cameraRoll = 0.0F;
		lastPhysicsTime = now;
	}

	/**
	 * Every 20 frames, fps = 20000 / elapsed ms; example 20 frames in 1600 ms gives 12.5 fps.
	 * speedFactor is rebuilt from 1 at the same time.
	 */
	public final void updateFps() {
		int elapsed = (int) (Cx.elapsedMillis() - fpsTimestamp);
		frameCounter++;
		if (frameCounter == 20) {
			frameCounter = 0;
			if (elapsed != 0)
				fps = 20000.0F / elapsed;
			else
				fps = 0.0F;
			fpsTimestamp = Cx.elapsedMillis();
			speedFactor = 1.0F;
			// Below 15 fps the opponents' cap drops 1 % per missing frame, then scales by 0.78 +
			// 0.07 × selectedClass. Example: 10 fps in class 2 gives 0.95 × 0.92 = 0.874.
			if (fps < 15.0F)
				speedFactor += (fps - 15.0F) * 0.01F;
			speedFactor *= 0.78F + 0.07F * selectedClass;
		}
	}

	/**
	 * Draws one 24-pixel column of the frame from bob 5 at x + clipOffset: image rows 0–7 as the
	 * top, rows 8–15 repeated down the middle, rows 16–23 as the bottom. sourceOffset shifts which
	 * image columns fall inside the clip.
	 */
	private void drawBarSegments(int x, int y, int width, int height, int sourceOffset, int clipOffset) {
		Cx.backGraphics.setClip(x + clipOffset, y, 24, 8);
		Cx.drawBob(5, x + sourceOffset, y, 0);
		// Middle bands draw the image 8 rows higher than their clip, so the clip shows image rows
		// 8–15.
		for (int row = 1; row < height / 8 - 1; row++) {
			Cx.backGraphics.setClip(x + clipOffset, y + row * 8, 24, 8);
			Cx.drawBob(5, x + sourceOffset, y + (row - 1) * 8, 0);
		}

		// The bottom clip sits 16 rows below the image's drawn origin, showing rows 16–23.
		Cx.backGraphics.setClip(x + clipOffset, y + height - 8, 24, 8);
		Cx.drawBob(5, x + sourceOffset, y + height - 24, 0);
	}

	/**
	 * Shows text two lines at a time in a frame built from bob 5, typing one character per frame,
	 * then blinks a marker until fire is pressed and turns the page. menuEnabled stays on
	 * throughout, so pollInput never pauses here; afterwards the screen is filled black.
	 */
	private void typeText(int x, int y, int width, int height, String text) throws RaceAbortException {
		// The 8×8 marker sits 24 from the right and 16 from the bottom; lines wrap at width − 10.
		int markerX = x + width - 24;
		int markerY = y + height - 16;
		int maxWidth = width - 10;
		int start = 0;
		int firstBreak = findLineBreak(text, 0, maxWidth);
		int secondBreak = findLineBreak(text, firstBreak, maxWidth);
		Cx.menuEnabled = true;
		Cx.backGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		do {
			// The frame is stitched from 24-pixel columns: the left edge, middle columns every 24,
			// and the right edge; each column is drawn twice, one pixel apart.
			drawBarSegments(x, y, width, height, 0, 0);
			drawBarSegments(x, y, width, height, 1, 1);
			for (int offset = 0; offset < width - 48; offset += 24) {
				drawBarSegments(x, y, width, height, offset, offset + 24);
				drawBarSegments(x, y, width, height, offset + 1, offset + 25);
			}

			drawBarSegments(x, y, width, height, width - 120, width - 24);
			drawBarSegments(x, y, width, height, width - 121, width - 25);
			Cx.resetClip();
			Cx.setGrey(0);
			// Each repaint shows one more character of the first line; drawing always restarts
			// from the first character.
			for (int end = start + 1; end <= firstBreak; end++) {
				Cx.backGraphics.drawSubstring(text, start, end - start, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
				UpdateIMC();
			}

			// The second line is typed only when text remains beyond the first break.
			if (firstBreak + 1 < text.length()) {
				for (int end = firstBreak + 1; end <= secondBreak; end++) {
					Cx.backGraphics.drawSubstring(text, firstBreak, end - firstBreak, x + 6, y + 18, Graphics.TOP | Graphics.LEFT);
					UpdateIMC();
				}
			}
			// Blinking "more" marker until the player continues
			do {
				// Every third second shows a plain square; the other seconds show a small line
				// glyph inside it.
				if (Cx.elapsedMillis() / 1000L % 3L == 0L) {
					Cx.setGrey(255);
					Cx.backGraphics.setColor(-12461844);
					Cx.backGraphics.fillRect(markerX, markerY, 8, 8);
				} else {
					Cx.setGrey(0);
					Cx.backGraphics.translate(markerX, markerY);
					Cx.backGraphics.fillRect(0, 0, 8, 8);
					Cx.backGraphics.setColor(-12461844);
					Cx.backGraphics.drawLine(2, 1, 5, 1);
					Cx.backGraphics.drawLine(2, 2, 2, 2);
					Cx.backGraphics.drawLine(2, 3, 5, 3);
					Cx.backGraphics.drawLine(5, 4, 5, 4);
					Cx.backGraphics.drawLine(2, 5, 5, 5);
					Cx.backGraphics.translate(-markerX, -markerY);
				}
				Cx.setGrey(0);
				UpdateIMC();
			} while (!checkKeyAction(5, true));
			// The next page starts where this page's second line ended.
			start = secondBreak;
			firstBreak = findLineBreak(text, start, maxWidth);
			secondBreak = findLineBreak(text, firstBreak, maxWidth);
		} while (start < text.length());
		Cx.resetClip();
		Cx.fillRectGrey(0, 0, Cx.width, Cx.height, 0);
		Cx.menuEnabled = false;
	}

	/**
	 * The frame spans the screen width minus 10, is 48 tall and sits 2 pixels above the bottom.
	 */
	private void showTypedMessage(String text) throws RaceAbortException {
		int width = Cx.width - 10;
		typeText(Cx.halfWidth - width / 2, Cx.height - 48 - 2, width, 48, text);
	}

	/**
	 * Builds a 4-vertex triangle strip: (x, y), (x, y + h), (x + w, y), (x + w, y + h), at depth
	 * depth when upright is set, or in the XZ plane at height depth otherwise. Coordinates are cut
	 * to shorts and scaled by scale. Texture coordinates are thousandths with a 0.0005 offset, so
	 * 0..1000 spans the texture.
	 */
	private Mesh createQuadMesh(float x, float y, float depth, float w, float h, float scale, boolean upright, VertexArray texCoords) {
		VertexArray positions;
		VertexBuffer vertexBuffer;
		TriangleStripArray strip;
		short coords[];
		// Coordinates are cut to shorts, so fractions are dropped before scaling; createCarMeshes'
		// 0.75 and 0.5 scales act on whole numbers.
		if (upright)
			coords = (new short[] { (short) x, (short) y, (short) depth, (short) x, (short) (y + h), (short) depth, (short) (x + w), (short) y, (short) depth, (short) (x + w), (short) (y + h), (short) depth });
		else
			coords = (new short[] { (short) x, (short) depth, (short) y, (short) x, (short) depth, (short) (y + h), (short) (x + w), (short) depth, (short) y, (short) (x + w), (short) depth, (short) (y + h) });
		positions = new VertexArray(coords.length / 3, 3, 2);
		positions.set(0, coords.length / 3, coords);
		// Resets the shared quadOffsets to the full 0..1000 range before copying it; updateCarMesh
		// and the menu code overwrite it later for their own cells.
		putQuadIndices((short) 0, (short) 0, (short) 1000, (short) 1000, GameScreen.quadOffsets, 0);
		if (texCoords == null)
			texCoords = new VertexArray(GameScreen.quadOffsets.length / 2, 2, 2);
		texCoords.set(0, GameScreen.quadOffsets.length / 2, GameScreen.quadOffsets);
		int[] indices = { 0, 1, 2, 3 };
		int[] stripLengths = { 4 };
		strip = new TriangleStripArray(indices, stripLengths);
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positions, scale, null);
		vertexBuffer.setTexCoords(0, texCoords, 0.001F, new float[] { 0.0005F, 0.0005F });
		// No appearance is attached; callers set one with setAppearance(0, …).
		return new Mesh(vertexBuffer, strip, null);
	}

	/**
	 * Builds the appearance for the textured quads. With an image it adds a clamped,
	 * nearest-filtered texture modulated by the vertex colour, with perspective correction off.
	 */
	private Appearance createAppearance(Image image, int blending, int ambient) {
		// ALPHA surfaces skip depth writes. REPLACE writes depth, and the 0.1 alpha threshold drops
		// nearly transparent texels.
		boolean depthWrite = blending != CompositingMode.ALPHA;
		Appearance appearance = new Appearance();
		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(blending);
		compositingMode.setAlphaThreshold(0.1F);
		compositingMode.setDepthWriteEnable(depthWrite);
		appearance.setCompositingMode(compositingMode);
		if (image != null) {
			Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, image));
			texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
			texture.setBlending(Texture2D.FUNC_MODULATE);
			texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
			appearance.setTexture(0, texture);
			PolygonMode polygonMode = new PolygonMode();
			polygonMode.setPerspectiveCorrectionEnable(false);
			appearance.setPolygonMode(polygonMode);
		}
		// ambient = -1 means no material.
		if (ambient != -1) {
			Material material = new Material();
			material.setColor(Material.AMBIENT, ambient);
			appearance.setMaterial(material);
		}
		return appearance;
	}

	/**
	 * A missing image is swallowed and the appearance is built without a texture.
	 */
	private Appearance loadAppearance(String path, int blending, int ambient) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException ioexception) {
		}
		return createAppearance(image, blending, ambient);
	}

	/**
	 * Signed distance of (x, z) from the line through waypoint i at right angles to its segment;
	 * updateCarSteering watches the sign flip to detect crossing. For a segment along X that line
	 * is parallel to Z, so the X difference is used.
	 */
	private float getPathOffset(float x, float z, int i) {
		if (pathPerpSlope[i] == 1E06F)
			return pathX[i] - x;
		return (z - pathPerpSlope[i] * x - pathPerpIntercept[i]) / pathPerpLength[i];
	}

	/**
	 * Loads one stage: track, goal and optional accessory meshes, waypoint file and derived line
	 * data, stage-3 heat buffer, track widths and background, advancing the loading bar 40→90.
	 */
	private void loadTrack() throws RaceAbortException {
		Fog fog = null;
		// Stage 3 gets linear fog from 10 to about 1857, passed to each mesh file.
		if (stage == 3) {
			fog = new Fog();
			fog.setLinear(10.0F, 13000.0F / 7.0F);
			fog.setColor(-12870771);
		}
		// Two-digit stage suffix for every file name; stage 3 gives "03".
		String suffix = new StringBuffer().append(stage < 10 ? "0" : "").append(stage).toString();
		showLoadingProgress(40);
		lapsToFinish = 3;
		trackGroup = null;
		trackGroup = new Group();
		trackGroup.setRenderingEnable(true);
		Cx.spriteGroup.addChild(trackGroup);
		trackNodeCount = Cx.loadM3G(51, new StringBuffer().append("/mesh/track_").append(suffix).append(".m3g").toString(), new StringBuffer().append("/mesh/track_").append(suffix).append(".png").toString(), false, true, fog);
		for (int i = 0; i < trackNodeCount; i++)
			trackGroup.addChild(Cx.meshes[51 + i]);

		// Three waypoints per track mesh plus three more, unless the last mesh's user ID is 50 or
		// above. Example: 12 meshes give 39 waypoints, or 36.
		pathLength = (trackNodeCount + 1) * 3;
		if (Cx.meshes[51 + trackNodeCount - 1].getUserID() >= 50)
			pathLength -= 3;
		showLoadingProgress(50);
		Cx.loadM3G(50, "/mesh/goal.m3g", "/mesh/goal.png", false, false, fog);
		trackGroup.addChild(Cx.meshes[50]);
		showLoadingProgress(60);
		// The accessory flags are sized to the loaded count; updateVisibility fills them.
		if (!simpleMode) {
			accNodeCount = Cx.loadM3G(75, new StringBuffer().append("/mesh/acc_").append(suffix).append(".m3g").toString(), new StringBuffer().append("/mesh/acc_").append(suffix).append(".png").toString(), false, true, fog);
			for (int i = 0; i < accNodeCount; i++)
				trackGroup.addChild(Cx.meshes[75 + i]);

			accVisible = null;
			accVisible = new boolean[accNodeCount];
		}
		showLoadingProgress(70);
		pathX = new float[pathLength];
		pathY = new float[pathLength];
		pathZ = new float[pathLength];
		pathPitch = new float[pathLength];
		pathYaw = new float[pathLength];
		pathHeading = new float[pathLength];
		pathDistance = new float[pathLength];
		pathSlope = new float[pathLength];
		pathIntercept = new float[pathLength];
		pathPerpSlope = new float[pathLength];
		pathPerpIntercept = new float[pathLength];
		pathSlopeLength = new float[pathLength];
		pathPerpLength = new float[pathLength];
		Cx.openTextResource(new StringBuffer().append("/mesh/path_").append(suffix).append(".pth").toString());
		showLoadingProgress(75);
		// Each line is split on tabs; fields 1, 3 and 2 give X, height and Z, with Z negated.
		for (int i = 0; i < pathLength; i++) {
			String line = Cx.readLine();
			pathX[i] = Float.parseFloat(Cx.splitField(line, 1, '\t'));
			pathY[i] = Float.parseFloat(Cx.splitField(line, 3, '\t'));
			pathZ[i] = -Float.parseFloat(Cx.splitField(line, 2, '\t'));
		}

		Cx.closeResource();
		// Distances accumulate along the lap; the last pass wraps to index 0 and overwrites it
		// with the full lap length.
		pathDistance[0] = 0.0F;
		// Precompute headings, distances and the line equations of each segment
		for (int i = 0; i < pathLength; i++) {
			int next = nextPathIndex(i);
			float dx = pathX[next] - pathX[i];
			float dy = pathY[next] - pathY[i];
			float dz = pathZ[next] - pathZ[i];
			float distance = (float) Math.sqrt(dx * dx + dz * dz);
			// Heading uses the ground plane; yaw takes height against X, and pitch takes height
			// against horizontal length.
			pathHeading[next] = Cx.atan2(dz, dx);
			pathYaw[next] = Cx.atan2(dy, dx);
			pathPitch[next] = Cx.atan2(dy, distance);
			pathDistance[next] = pathDistance[i] + distance;
			float x1 = pathX[next];
			float z1 = pathZ[next];
			float x0 = pathX[i];
			float z0 = pathZ[i];
			float slope;
			float intercept;
			float length;
			// Line through both waypoints as z = slope·x + intercept. A segment parallel to Z
			// stores 1E06 as slope and length, and getPathOffset and updateCar branch on that
			// value.
			if (x0 != x1) {
				slope = (z0 - z1) / (x0 - x1);
				intercept = z1 - slope * x1;
				length = (float) Math.sqrt(1.0F + slope * slope);
			} else {
				slope = 1E06F;
				intercept = 0.0F;
				length = slope;
			}
			pathSlope[next] = slope;
			pathIntercept[next] = intercept;
			pathSlopeLength[next] = length;
			float perpSlope;
			float perpIntercept;
			float perpLength;
			// Line through the arriving waypoint (x1, z1) at right angles, slope −1/slope; a
			// segment along X stores the 1E06 marker instead. A 1E06 slope yields −1E-06, nearly
			// flat.
			if (pathSlope[next] != 0.0F) {
				perpSlope = -1.0F / pathSlope[next];
				perpIntercept = z1 - perpSlope * x1;
				perpLength = (float) Math.sqrt(1.0F + perpSlope * perpSlope);
			} else {
				perpSlope = 1E06F;
				perpIntercept = 0.0F;
				perpLength = perpSlope;
			}
			pathPerpSlope[next] = perpSlope;
			pathPerpIntercept[next] = perpIntercept;
			pathPerpLength[next] = perpLength;
		}

		// Stage 3 renders into a screen-sized image so drawHeatWaves can redraw it distorted.
		if (stage == 3) {
			Cx.bobs[7] = Image.createImage(Cx.width, Cx.height);
			offscreenGraphics = Cx.bobs[7].getGraphics();
		}
		switch (stage) {
		case 1:
			maxTrackOffset = 92.0F;
			minTrackOffset = 60.0F;
			break;

		default:
			maxTrackOffset = 100.0F;
			minTrackOffset = 60.0F;
			break;
		}
		showLoadingProgress(85);
		// Forces updateVisibility to recompute on the first frame.
		lastSegment = -1;
		Cx.loadImage2D(1, new StringBuffer().append("/mesh/bk_").append(suffix).append(".png").toString());
		Cx.clearBackground.setImage(Cx.images2D[1]);
		Cx.clearBackground.setImageMode(Background.REPEAT, Background.BORDER);
		// Makes the first updateBackground jump straight to its crop instead of easing.
		needsCropReset = true;
		showLoadingProgress(90);
	}

	/**
	 * Clears speed and all flags and restarts the car's own clock so the first dt is small.
	 */
	public final void resetPlayer(long now) {
		playerCar.speed = 0.0F;
		playerCar.flags = 0;
		playerCar.lastUpdateTime = now;
		Cx.clearKeys();
	}

	/**
	 * Frozen while flag 0x80 is set. During the 4 s countdown lapStartTime keeps moving so the
	 * first lap is timed from the start signal.
	 */
	private void updateRaceTime(long now) {
		if ((playerCar.flags & 0x80) != 0)
			return;
		if (now - raceStartTime < 4000L) {
			playerCar.lapStartTime = now;
			raceTime = 0;
			return;
		}
		int time = (int) ((now - playerCar.lapStartTime) / 10L);
		if (time < 0)
			time = 0;
		// After the first lap the display only follows the new lap once it passes 6 s (600
		// hundredths); until then the previous lap's final time stays on screen.
		if (time > 600 || playerCar.count == 0)
			raceTime = time;
	}

	private void setStageAndClass(int newStage, int newClass) {
		stage = newStage;
		selectedClass = newClass;
	}

	/**
	 * Turns rank 0..3 into points 3..0.
	 */
	public final int reverseIndex(int i) {
		return 3 - i;
	}

	/**
	 * Adds the prize to the character's 4-digit points record, capped at 9999, and saves at once.
	 */
	private void saveRaceReward() throws RaceAbortException {
		int total = getRecordValue(playerCar.characterId) + computePrize();
		if (total > 9999)
			total = 9999;
		writeBits(total, 4, getSaveOffset(0x100 | playerCar.characterId));
		writeSaveData();
	}

	/**
	 * In league play, records one finished race: other groups get simulated results, the four
	 * racers get 3 − rank points, and the league's next-stage digit stores the stage just run. The
	 * save is written in every mode, then stage advances.
	 */
	private void advanceStage() throws RaceAbortException {
		int league = 65536 << difficulty;
		if (difficulty > 0) {
			int[] ranking = getSortedRanking();
			// Group digits hold 1..4; subtracting 1 gives the group index that the 16-entry
			// ranking is laid out in, four per group.
			int playerGroup = readBits(1, getSaveOffset(0x4000 | league | playerCar.characterId)) - 1;
			// Other groups race among themselves with random results
			for (int i = 0; i < 16; i += 4) {
				System.out.println(new StringBuffer().append(i).append("/4)!=").append(playerGroup).toString());
				if (i / 4 != playerGroup) {
					// A random rotation hands each member of a simulated group a distinct 0..3
					// points.
					int shift = Cx.nextRandom(4);
					for (int j = 0; j < 4; j++) {
						int offset = getSaveOffset(0x2000 | league | ranking[i + j] % 100);
						writeBits(readBits(2, offset) + (j + shift) % 4, 2, offset);
					}
				}
			}

			// Readings past 99 in the 2-digit field lose their hundreds (see writeBits).
			for (int i = 0; i < 4; i++) {
				int offset = getSaveOffset(0x2000 | league | cars[i].characterId);
				writeBits(readBits(2, offset) + reverseIndex(cars[i].rank), 2, offset);
			}

			// applySelectedCar resumes at this digit + 1, the next stage.
			writeBits(stage, 1, getSaveOffset(0x800 | league));
		}
		writeSaveData();
		stage++;
	}

	/**
	 * Places the camera behind the car along an eased yaw, with roll following pitch and tilt at
	 * 0.4 of the bank. Angles are radians, converted with 57.2958 per radian; the wobble path is
	 * not used by updateGameplay.
	 */
	private void updateCamera(SpriteNode car, long now, boolean wobble) {
		float height = -10.0F;
		// Distance back grows from 20 to 25 at top speed.
		float distance = 20.0F + (car.maxSpeed != 0.0F ? 5.0F * (car.speed / car.maxSpeed) : 0.0F);
		float t = (now - lastCameraTime) / 300.0F;
		if (t > 1.0F)
			t = 1.0F;
		// The blend weight t is the time since the last call / 300, capped at 1.
		cameraYaw = Cx.lerpAngle(car.angleZ, lastCameraYaw, t);
		cameraTilt = car.roll * 0.4F;
		cameraRoll = car.pitch;
		lastCameraYaw = cameraYaw;
		float dx = (float) Math.cos(cameraYaw) * distance;
		// Height offset is −10 + 19 × sin(pitch), so the camera height follows the slope.
		float dy = height - (float) Math.sin(cameraRoll) * height * 1.9F;
		float dz = (float) Math.sin(cameraYaw) * distance;
		Cx.camera.setTranslation(car.posX - dx, car.posY - dy, car.posZ - dz);
		lastCameraTime = now;
		// 270° minus the yaw in degrees turns the camera to face along the car's heading.
		Cx.camera.setOrientation(270.0F - cameraYaw * 57.295776F, 0.0F, 1.0F, 0.0F);
		Cx.camera.postRotate(cameraRoll * 57.295776F, 1.0F, 0.0F, 0.0F);
		Cx.camera.postRotate(cameraTilt * 57.295776F, 0.0F, 0.0F, 1.0F);
		if (wobble) {
			float angle = (float) Math.sin(now % 3000L / 3000.0F * 3.1415927F * 2.0F) * 3.1415927F;
			Cx.camera.postRotate(angle, 0.0F, 0.0F, 1.0F);
		}
	}

	/**
	 * Writes texture coordinates in createQuadMesh's vertex order: (left, top), (left, bottom),
	 * (right, top), (right, bottom). Passing left greater than right mirrors the image.
	 */
	private void putQuadIndices(short left, short top, short right, short bottom, short offsets[], int idx) {
		offsets[idx++] = left;
		offsets[idx++] = top;
		offsets[idx++] = left;
		offsets[idx++] = bottom;

		offsets[idx++] = right;
		offsets[idx++] = top;
		offsets[idx++] = right;
		offsets[idx] = bottom;
	}

	/**
	 * Per frame: picks the sprite cell from the angle between camera and car, places body and
	 * shadow, and turns both toward the camera.
	 */
	private void updateCarMesh(SpriteNode car, long now) {
		float yawDiff = Cx.angleDiff(lastCameraYaw, car.angleZ);
		// Pick the sprite frame for the viewing angle; the right half is mirrored
		int frame = (int) (yawDiff / 0.04363F) + 7;
		// Cells are 0.04363 rad (2.5°) apart with 7 facing the camera. Example: yawDiff 0.1 gives
		// 2 + 7 = 9, mirrored to cell 5, which sits at (652, 295).
		if (frame < 0)
			frame = 0;
		if (frame > 14)
			frame = 14;
		boolean mirrored = frame > 7;
		if (mirrored)
			frame = 14 - frame;
		// Eight cells, three per row, each 326 × 295 units of the 0..1000 texture range.
		int u = 326 * (frame % 3);
		int v = 295 * (frame / 3);
		putQuadIndices((short) (u + (mirrored ? 326 : 0)), (short) v, (short) (u + (mirrored ? 0 : 326)), (short) (v + 295), GameScreen.quadOffsets, 0);
		car.vertices.set(0, GameScreen.quadOffsets.length / 2, GameScreen.quadOffsets);
		Mesh body = Cx.meshes[car.index];
		body.setTranslation(car.posX, car.posY, car.posZ);
		// The body is a billboard: createCarMeshes ties its Z and Y axes to the reference passed
		// here, the camera.
		body.align(Cx.camera);
		body.postRotate(-car.roll * 57.295776F, 0.0F, 0.0F, 1.0F);
		Mesh shadow = Cx.meshes[car.index + 1];
		shadow.setTranslation(car.posX, car.posY - car.offset - 2.0F, car.posZ);
		shadow.align(Cx.camera);
		// Only the player's shadow is sheared: matrix entry 1 by −4 × yawDiff and entry 3, row 0's
		// translation, by 2.9 × bank.
		if (shadow == Cx.meshes[playerCar.index + 1]) {
			steerMatrix[1] = -yawDiff * 4.0F;
			steerMatrix[3] = car.roll * 2.9F;
			steerTransform.set(steerMatrix);
			shadow.setTransform(steerTransform);
		}
		shadow.postRotate(-car.roll * 0.5F * 57.295776F, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Scrolls the sky image with the camera and picks the colour shown outside it for each stage,
	 * depending on whether the crop sits above or below 0.
	 */
	private void updateBackground() {
		int color = 0;
		float blend = 0.2F;
		if (needsCropReset) {
			blend = 1.0F;
			needsCropReset = false;
		}
		// 128 texels per 60° of yaw, wrapped to 128.
		float cropX = cameraYaw * 128.0F / (60.0F * 0.017453292F);
		// Eases toward −100 × sin(pitch) by 20 % per frame, or jumps there after a track load.
		float cropY = (float) -Math.sin(cameraRoll) * 100.0F * blend + lastCropY * (1.0F - blend);
		Cx.clearBackground.setCrop((int) cropX % 128, (int) cropY, 128, 128);
		lastCropY = cropY;
		switch (stage) {
		case 1:
			color = cropY > 0.0F ? -16382716 : -460039;
			break;

		case 2:
			color = cropY > 0.0F ? -16314856 : -9974037;
			break;

		case 3:
			color = cropY > 0.0F ? -16777216 : -11162983;
			break;

		case 4:
			color = cropY > 0.0F ? -16777216 : -15922169;
			break;

		default:
			break;
		}
		Cx.clearBackground.setColor(color);
	}

	/**
	 * Stage 1 only: when the player is past waypoint 28 and no slide is running, mesh 88 starts
	 * moving between Z −300 and −2700, reversing direction each time. t reaches 100 after 12 s and
	 * the slide then ends.
	 */
	private void animateTrackProps(long now) {
		switch (stage) {
		case 1: {
			if (playerCar.pathIndex > 28 && introStartTime == -1L) {
				introDirection = !introDirection;
				introStartTime = now;
			}
			float t;
			if (introStartTime != -1L)
				t = (now - introStartTime) / 120.0F;
			else
				t = 100.0F;
			if (t > 100.0F) {
				t = 100.0F;
				introStartTime = -1L;
			}
			float from = introDirection ? -300.0F : -2700.0F;
			float to = introDirection ? -2700.0F : -300.0F;
			Cx.meshes[88].setTranslation(182.0F, 8.0F, lerp(from, to, t));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fewest waypoints between i and j around the closed lap. Example: 36 waypoints, i 34, j 1
	 * give min(33, 3) = 3.
	 */
	private int pathDistanceBetween(int i, int j) {
		if (i > j)
			return Cx.min(i - j, j + pathLength - i);
		return Cx.min(j - i, i + pathLength - j);
	}

	private void showAccessory(int i) {
		accVisible[i] = true;
	}

	/**
	 * Opponents render only within 3 waypoints of the player. Track meshes are culled by segments
	 * of three waypoints; the rest is skipped while the segment is unchanged.
	 */
	private void updateVisibility() {
		for (int i = 1; i < 4; i++) {
			boolean near = pathDistanceBetween(playerCar.pathIndex, cars[i].pathIndex) < 3;
			Cx.meshes[30 + i * 2].setRenderingEnable(near);
			Cx.meshes[30 + i * 2 + 1].setRenderingEnable(near);
		}

		int segment = playerCar.pathIndex / 3;
		if (lastSegment == segment)
			return;
		lastSegment = segment;
		// Only meshes segment − 1 through segment + 1 render.
		for (int i = 0; i < trackNodeCount; i++)
			Cx.meshes[51 + i].setRenderingEnable(i > segment - 2 && i < segment + 2);

		// Near the end of the lap the first track mesh stays on, and the goal shows then and in
		// segment 0.
		Cx.meshes[51].setRenderingEnable(Cx.meshes[51].isRenderingEnabled() | segment > trackNodeCount - 3);
		Cx.meshes[50].setRenderingEnable(segment < 1 || segment > trackNodeCount - 3);
		// Each stage turns on a fixed set of accessory indices around the current segment, mostly
		// taken modulo that stage's accessory count.
		if (!simpleMode && accVisible != null) {
			for (int i = 0; i < accNodeCount; i++)
				accVisible[i] = false;

			switch (stage) {
			case 1:
				showAccessory((segment + 1) % 12);
				showAccessory((segment + 2) % 12);
				showAccessory((segment + 3) % 12);
				if (segment > 9 || segment < 2)
					showAccessory((segment + 4) % 12);
				if (segment >= 3 && segment <= 8)
					break;
				showAccessory(12);
				showAccessory(13);
				break;

			case 2:
				showAccessory((segment + 17) % 18);
				showAccessory(segment % 18);
				showAccessory((segment + 1) % 18);
				showAccessory((segment + (segment < 9 ? 2 : 16)) % 18);
				if (segment == 14)
					showAccessory(11);
				if (segment == 6)
					showAccessory(9);
				if (segment >= 5 && segment <= 9)
					break;
				showAccessory(18);
				showAccessory(19);
				break;

			case 3:
				if (segment >= 0 && segment < 9) {
					showAccessory((segment + 12) % 13);
					showAccessory(segment % 13);
					showAccessory((segment + 1) % 13);
				}
				if (segment >= 7 && segment < 19) {
					showAccessory((segment - 5 + 12) % 13);
					showAccessory((segment - 5) % 13);
					showAccessory((segment - 5 + 1) % 13);
				}
				break;

			case 4:
				showAccessory((segment + 21) % 22);
				showAccessory(segment);
				showAccessory((segment + 1) % 22);
				showAccessory((segment + 2) % 22);
				break;

			default:
				break;
			}
			for (int i = 0; i < accNodeCount; i++)
				Cx.meshes[75 + i].setRenderingEnable(accVisible[i]);
		}
	}

	/**
	 * Collisions run first and can roll cars back to last frame's positions; cars then move, the
	 * camera follows the moved player, and sprite frames use the new camera yaw.
	 */
	private void updateGameplay(long now, boolean unused) {
		resolveCarCollisions(now);
		for (int i = 0; i < 4; i++)
			updateCar(cars[i], now);

		updateCamera(playerCar, now, false);
		for (int i = 0; i < 4; i++)
			updateCarMesh(cars[i], now);

		updateBackground();
		if (!simpleMode)
			animateTrackProps(now);
		updateVisibility();
	}

	/**
	 * Empties the track group and drops the path arrays before loadTrack allocates new ones.
	 */
	private void unloadTrack() {
		Cx.clearGroup(trackGroup);
		trackGroup = null;
		Cx.images2D[1] = null;
		pathX = null;
		pathY = null;
		pathZ = null;
		pathPitch = null;
		pathYaw = null;
		pathHeading = null;
		pathDistance = null;
		pathSlope = null;
		pathIntercept = null;
		pathSlopeLength = null;
	}

	/**
	 * Ends 16.5 s after the player's last lap: results from 6 s, fade from 15 to 16 s.
	 */
	private boolean isRaceFinished(long now) {
		if (playerCar.count >= lapsToFinish && now - playerCar.lapStartTime > 16500L)
			return true;
		return false;
	}

	/**
	 * Sort key: laps × 1000 + waypoint + fraction along the segment; lap 2, waypoint 17, alpha 0.4
	 * give 2017.4.
	 */
	private float getCarProgress(SpriteNode car) {
		return car.count * 1000.0F + car.pathIndex + car.alpha;
	}

	/**
	 * Selection sort on progress: each pass gives the next rank to the unranked car with the
	 * largest key.
	 */
	private void assignRanks() {
		int leader = -1;
		// Ranks freeze once the player finishes, so the results table keeps the finishing order.
		if (playerCar.count >= lapsToFinish)
			return;
		for (int i = 0; i < 4; i++)
			cars[i].rank = -1;

		for (int rank = 0; rank < 4; rank++) {
			float best = -1.0F;
			for (int i = 0; i < 4; i++) {
				if (cars[i].rank == -1) {
					float progress = getCarProgress(cars[i]);
					if (progress > best) {
						leader = i;
						best = progress;
					}
				}
			}

			if (leader >= 0)
				cars[leader].rank = rank;
		}
	}

	/**
	 * Writes RGB entries first..last, blending from toward to in whole percents; first == last
	 * writes to. Example: over entries 0..7, entry 3 gets 42 %.
	 */
	private void fillGradient(int from, int to, int first, int last, byte palette[]) {
		int fromChannels[] = new int[3];
		int toChannels[] = new int[3];
		int shift = 16;
		// Splits each colour into red, green and blue by shifting 16, 8 and 0.
		for (int c = 0; c < 3; c++) {
			fromChannels[c] = (from >> shift) & 0xff;
			toChannels[c] = (to >> shift) & 0xff;
			shift -= 8;
		}

		for (int entry = first; entry <= last; entry++) {
			int percent = last != first ? ((entry - first) * 100) / (last - first) : 100;
			for (int c = 0; c < 3; c++)
				palette[entry * 3 + c] = (byte) lerp(fromChannels[c], toChannels[c], percent);
		}
	}

	/**
	 * Builds a 16-entry RGB palette (48 bytes) per character id to recolour the vehicle image.
	 * Entries 0–7 are a base gradient, 8–10 a trim gradient, 11 copies entry 2, 12 is a lightened
	 * base colour, and 13–15 stay 0.
	 */
	public final byte[] buildPalette(int style) {
		byte[] palette = new byte[48];
		int gradientStart;
		int gradientEnd;
		int trimStart;
		int trimEnd;
		switch (style) {
		case 0:
			gradientStart = -53760;
			gradientEnd = -16777216;
			trimStart = -3386070;
			trimEnd = -1052537;
			break;

		case 1:
			gradientStart = -7743250;
			gradientEnd = -16777216;
			trimStart = -6270896;
			trimEnd = -65536;
			break;

		case 2:
			gradientStart = -1719398;
			gradientEnd = -16777216;
			trimStart = -6250336;
			trimEnd = -1;
			break;

		case 3:
			gradientStart = -7627081;
			gradientEnd = -16777216;
			trimStart = -6447693;
			trimEnd = -1;
			break;

		case 4:
			gradientStart = -11943354;
			gradientEnd = -16770802;
			trimStart = -6270896;
			trimEnd = -65536;
			break;

		case 5:
			gradientStart = -6372;
			gradientEnd = -13623039;
			trimStart = -30621;
			trimEnd = -40141;
			break;

		case 6:
			gradientStart = -5667073;
			gradientEnd = -15002575;
			trimStart = -7300651;
			trimEnd = -2039553;
			break;

		case 7:
			gradientStart = -12553985;
			gradientEnd = -16777216;
			trimStart = -9002813;
			trimEnd = -1052537;
			break;

		case 8:
			gradientStart = -4643328;
			gradientEnd = -16777216;
			trimStart = -5031150;
			trimEnd = -40141;
			break;

		case 9:
			gradientStart = -26986;
			gradientEnd = -16777216;
			trimStart = -4504508;
			trimEnd = -16777216;
			break;

		case 10:
			gradientStart = -958938;
			gradientEnd = -16777216;
			trimStart = -3577522;
			trimEnd = -1;
			break;

		case 11:
			gradientStart = -1184275;
			gradientEnd = -16777216;
			trimStart = -6447693;
			trimEnd = -12895173;
			break;

		case 12:
			gradientStart = -1470792;
			gradientEnd = -16777216;
			trimStart = -3965542;
			trimEnd = -65408;
			break;

		case 13:
			gradientStart = -13426918;
			gradientEnd = -3455709;
			trimStart = -8965342;
			trimEnd = -13426918;
			break;

		case 14:
			gradientStart = -16777216;
			gradientEnd = -8355712;
			trimStart = -10461088;
			trimEnd = -1;
			break;

		case 15:
			gradientStart = -263001;
			gradientEnd = -9950720;
			trimStart = -2173784;
			trimEnd = -1;
			break;

		default:
			gradientStart = -2039584;
			gradientEnd = -16777216;
			trimStart = -6727335;
			trimEnd = -1048576;
			break;
		}
		// Each channel becomes half its value plus 80 for red, 85 for green and 64 for blue;
		// example red 0x40 gives 32 + 80 = 112.
		if (stage == 3) {
			// Brighten and tint every color for the fogged night track
			int r0 = gradientStart & ~0xff0000 | (gradientStart >> 16 & 0xff) / 2 + 80 << 16;
			int r1 = gradientEnd & ~0xff0000 | (gradientEnd >> 16 & 0xff) / 2 + 80 << 16;
			int r2 = trimStart & ~0xff0000 | (trimStart >> 16 & 0xff) / 2 + 80 << 16;
			int r3 = trimEnd & ~0xff0000 | (trimEnd >> 16 & 0xff) / 2 + 80 << 16;
			int g0 = r0 & ~0xff00 | (r0 >> 8 & 0xff) / 2 + 85 << 8;
			int g1 = r1 & ~0xff00 | (r1 >> 8 & 0xff) / 2 + 85 << 8;
			int g2 = r2 & ~0xff00 | (r2 >> 8 & 0xff) / 2 + 85 << 8;
			int g3 = r3 & ~0xff00 | (r3 >> 8 & 0xff) / 2 + 85 << 8;
			gradientStart = g0 & ~0xff | (g0 & 0xff) / 2 + 64;
			gradientEnd = g1 & ~0xff | (g1 & 0xff) / 2 + 64;
			trimStart = g2 & ~0xff | (g2 & 0xff) / 2 + 64;
			trimEnd = g3 & ~0xff | (g3 & 0xff) / 2 + 64;
		}
		fillGradient(gradientStart, gradientEnd, 0, 7, palette);
		fillGradient(trimStart, trimEnd, 8, 10, palette);
		for (int i = 0; i < 3; i++)
			palette[33 + i] = palette[6 + i];

		// The highlight lifts each channel of the gradient start to half plus 120; example 200
		// gives 220.
		int red = gradientStart & ~0xff0000 | (gradientStart >> 16 & 0xff) / 2 + 120 << 16;
		int green = red & ~0xff00 | (red >> 8 & 0xff) / 2 + 120 << 8;
		int highlight = green & ~0xff | (green & 0xff) / 2 + 120;
		fillGradient(highlight, highlight, 12, 12, palette);
		return palette;
	}

	/**
	 * Resets the four cars for a race: stats, recoloured textures, grid places behind waypoint 1,
	 * look-ahead scales and start times.
	 */
	private void setupCars() {
		int fastest = -1;
		for (int i = 0; i < 4; i++) {
			SpriteNode car = cars[i];
			car.reset(0L);
			int stat = car.characterId * 4;
			// Example stats 8, 4, 6, 3 give top speed 188, acceleration 18, turn rate 1.0 and
			// health 20.
			car.maxSpeed = 140.0F + characterStats[stat] * 6.0F;
			car.accel = 6.0F + characterStats[stat + 1] * 3.0F;
			car.turnRate = 0.7F + characterStats[stat + 2] * 0.05F;
			car.health = (characterStats[stat + 3] - 1.0F) * 5.0F + 10.0F;
			car.brake = 50.0F;
			Image image = Cx.loadPaletteImage("/mesh/vehicle.png", buildPalette(car.characterId));
			Cx.meshes[car.index].setAppearance(0, createAppearance(image, CompositingMode.REPLACE, -1));
			car.pathIndex = 1;
			car.alpha = 0.0F;
			car.angleZ = pathHeading[car.pathIndex];
		}

		for (int i = 1; i < 4; i++)
			cars[i].rank = -1;

		// The player starts last, the opponents are ordered by top speed
		cars[0].rank = 3;
		// Opponents take ranks 0..2 by falling top speed.
		for (int rank = 0; rank < 3; rank++) {
			float best = -1.0F;
			for (int i = 1; i < 4; i++)
				if (cars[i].rank == -1 && cars[i].maxSpeed > best) {
					fastest = i;
					best = cars[i].maxSpeed;
				}

			if (fastest >= 0)
				cars[fastest].rank = rank;
		}

		for (int i = 0; i < 4; i++) {
			SpriteNode car = cars[i];
			// Each car sits (rank + 1) × 20 % of the way back from waypoint 1 toward waypoint 0,
			// shifted (rank − 2) × 10 in X; the player at rank 3 sits 80 % back and 10 over.
			car.posX = lerp(pathX[car.pathIndex], pathX[car.pathIndex - 1], (car.rank + 1) * 20) + (car.rank - 2) * 10;
			car.posY = lerp(pathY[car.pathIndex], pathY[car.pathIndex - 1], (car.rank + 1) * 20);
			car.posZ = lerp(pathZ[car.pathIndex], pathZ[car.pathIndex - 1], (car.rank + 1) * 20);
			car.prevPosX = car.posX;
			car.prevPosY = car.posY;
			car.prevPosZ = car.posZ;
			// Look-ahead scale 2.0, 1.4 or 0.8 for opponent ranks 0..2; the player gets 0.5 below.
			car.scale = 2.0F - car.rank * 0.6F;
		}

		long now = Cx.elapsedMillis();
		for (int i = 0; i < 4; i++) {
			SpriteNode car = cars[i];
			car.lastUpdateTime = now;
			car.lapStartTime = now;
		}

		playerCar.scale = 0.5F;
	}

	/**
	 * Loads the stage and runs one race to its end. Each frame: lap timer, scene and HUD, repaint
	 * and input (where pause and abort happen), then physics, camera, visibility and ranks. Action
	 * 8 leaves at once without saving the prize; both returns give false.
	 */
	private boolean runRace() throws RaceAbortException {
		long now = Cx.elapsedMillis();
		for (int i = 0; i < 10; i++)
			effects[i].reset(now);

		// Frees the previous stage's arrays and meshes before the new ones are loaded.
		unloadTrack();
		loadTrack();
		finishTime = -1L;
		Cx.replaceSound(1, new StringBuffer().append("/sound/track0").append(stage).toString());
		showLoadingProgress(95);
		long loaded = Cx.elapsedMillis();
		// On stage 1 the prop slide starts as soon as loading ends.
		if (stage == 1) {
			introStartTime = loaded;
			introDirection = true;
		}
		Cx.menuEnabled = false;
		UpdateIMC();
		PlaySound(1, -1);
		setupCars();
		long start = Cx.elapsedMillis();
		resetPlayer(start);
		lastCameraTime = start;
		lastPhysicsTime = start;
		cameraYaw = playerCar.angleZ;
		lastCameraYaw = cameraYaw;
		raceStartTime = start;
		long frameTime;
		do {
			frameTime = Cx.elapsedMillis();
			updateRaceTime(frameTime);
			drawRaceHud(0, frameTime);
			UpdateIMC();
			Thread.yield();
			updateGameplay(frameTime, true);
			assignRanks();
			if (checkKeyAction(8, true))
				return false;
		} while (!isRaceFinished(frameTime));
		// Sets menuEnabled first, so the save that follows happens with the pause keys out of
		// play.
		Cx.menuEnabled = true;
		saveRaceReward();
		return false;
	}

	/**
	 * Swaps the menu scene for a race scene, runs the race and rebuilds the menu. Returns false
	 * only when the race was abandoned with RaceAbortException; the league loop in
	 * processMenuAction then stops without advancing.
	 */
	private boolean playStage() throws RaceAbortException {
		boolean completed = true;
		Cx.stopSound(1);
		Cx.resetView();
		Cx.initScene();
		unloadMenuScene();
		loadRaceImages();
		for (int i = 0; i < 4; i++)
			createCarMeshes(i);

		showLoadingProgress(30);
		Cx.menuEnabled = false;
		resetPlayer(Cx.elapsedMillis());
		try {
			while (runRace())
				;
		} catch (RaceAbortException abort) {
			completed = false;
		}
		unloadRaceScene();
		Cx.initScreen(false, this);
		Cx.menuEnabled = true;
		unloadRaceScene();
		// Saves whether or not the race finished.
		writeSaveData();
		Cx.resetView();
		Cx.initScene();
		loadMenuScene();
		PlaySound(1, -1);
		return completed;
	}

	/**
	 * Draws hudLines centred in a box nearly the screen width (its height when rotated). With more
	 * than one line, the first gets its own framed header row.
	 */
	public final void drawHudBox(Graphics graphics) {
		if (!GameScreen.smallScreen)
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int lineHeight = graphics.getFont().getHeight();
		int boxWidth = (GameScreen.rotated ? Cx.height : Cx.width) - 6;
		int boxHeight = lineHeight * (hudLineCount - 1) + 24;
		int centerX = GameScreen.rotated ? Cx.halfHeight : Cx.halfWidth;
		int centerY = GameScreen.rotated ? Cx.halfWidth : Cx.halfHeight;
		int left = centerX - boxWidth / 2;
		int top = centerY - boxHeight / 2;
		if (Cx.backGraphics != null && !GameScreen.rotated) {
			// Lighten the screen behind the box
			int[] pixels = new int[boxWidth * boxHeight];
			Cx.backBuffer.getRGB(pixels, 0, boxWidth, left, top, boxWidth, boxHeight);
			for (int i = 0; i < boxWidth * boxHeight; i++) {
				int pixel = pixels[i];
				// Lightens each pixel to (c + 1020) / 5: black becomes 204, white stays 255.
				int red = (Cx.redOf(pixel) + 1020) / 5;
				int green = (Cx.greenOf(pixel) + 1020) / 5;
				int blue = (Cx.blueOf(pixel) + 1020) / 5;
				pixels[i] = Cx.argb(255, red, green, blue);
			}

			graphics.drawImage(Image.createRGBImage(pixels, boxWidth, boxHeight, false), left, top, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(left, top, boxWidth, boxHeight);
			graphics.setColor(0, 0, 0);
		}
		graphics.drawRect(left + 1, top + 1, boxWidth - 3, boxHeight - 3);
		// A single line is centred vertically with no header.
		if (hudLineCount == 1) {
			graphics.drawString(hudLines[0], centerX, centerY - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		top++;
		graphics.drawRect(left + 1, top, boxWidth - 3, lineHeight + 2);
		top += 2;
		graphics.drawString(hudLines[0], centerX, top, Graphics.TOP | Graphics.HCENTER);
		int y = top + (lineHeight + 3);
		for (int i = 1; i < hudLineCount; i++)
			graphics.drawString(hudLines[i], centerX, y + lineHeight * (i - 1), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Turns the menu background's texture by rotating its corners about (500, 500), the centre of
	 * the 0..1000 range. The radius 700 is about the half diagonal of that square.
	 */
	public final void updateBackgroundMesh(float angle) {
		short[] offsets = GameScreen.quadOffsets;
		float centerX = 500.0F;
		float centerY = 500.0F;
		float ax = (float) (Math.cos(-angle + 0.7853982F) * 700.0);
		float ay = (float) (Math.sin(-angle + 0.7853982F) * 700.0);
		float bx = (float) (Math.cos(-angle - 0.7853982F) * 700.0);
		float by = (float) (Math.sin(-angle - 0.7853982F) * 700.0);
		offsets[0] = (short) (centerX + bx);
		offsets[1] = (short) (centerY + by);
		offsets[2] = (short) (centerX - ax);
		offsets[3] = (short) (centerY - ay);
		offsets[4] = (short) (centerX + ax);
		offsets[5] = (short) (centerY + ay);
		offsets[6] = (short) (centerX - bx);
		offsets[7] = (short) (centerY - by);
		backgroundVertices.set(0, offsets.length / 2, offsets);
	}

	/**
	 * Cosine whose phase advances π × scale every 30 s, so a cycle lasts 60 / scale s; 144 / 4 =
	 * 36 gives 1.67 s. Time is taken modulo 60 s.
	 */
	public final float getPulse(float scale) {
		return (float) Math.cos(Cx.elapsedMillis() % 60000L / 30000.0F * 3.1415927F * scale);
	}

	/**
	 * Places the menu group, sliding it from 200 × aspect toward the left as slide grows, and
	 * spreads the icons on a circle of radius 100 starting at 0.75π. Each step is 2π / itemCount.
	 */
	public final void positionMenuCamera(float angle, long now, float slide, boolean compact) {
		float x = Cx.aspect * (200.0F - (compact ? 52.0F : 96.0F) * slide * 0.01F);
		float y = compact ? -130.0F : -96.0F;
		menuGroup.setTranslation(x, y, 0.0F);
		float step = 2.0F * 3.1415927F / itemCount;
		float scale = getPulse(60.0F) / 10.0F + 1.1F;
		float base = 2.3561945F;
		float wobble = getPulse(120.0F) * 20.0F;
		// The selected icon sits in front at z −20; the others step back by their index.
		for (int i = 0; i < itemCount; i++) {
			Transformable item = Cx.meshes[12 + i];
			item.setTranslation((float) Math.cos(angle + base) * 100.0F, (float) Math.sin(angle + base) * 100.0F, i == selectedItem ? -20.0F : -i);
			item.setScale(1.0F, 1.0F, 1.0F);
			item.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
			if ((angle -= step) < 0.0F)
				angle += 2.0F * 3.1415927F;
		}

		Transformable selected = Cx.meshes[12 + selectedItem];
		// The line-12 entry (a locked character) wobbles instead of pulsing.
		if (languageStrings != null && languageStrings.indexOf(menuItems[selectedItem]) == 12) {
			selected.setOrientation(wobble, 0.0F, 0.0F, 1.0F);
			return;
		}
		selected.setScale(scale, scale, 1.0F);
	}

	/**
	 * Draws a label on a plate tiled from bob 1 that slides in from the left when flag 1 is set,
	 * otherwise from the right, as slide goes 0..100. Flag 4 picks frame set 0 instead of 3 and is
	 * used for highlighted rows. A width of -1 measures the text.
	 */
	public final void drawMenuText(int font, String text, int y, float slide, int flags, int width) {
		int frame = (flags & 4) != 0 ? 0 : 3;
		Cx.setFont(font);
		// Example: slide 50, from the left, text 60 wide, margin 3 gives x = lerp(−60, 3, 50) =
		// −28.
		int margin = smallScreen && Cx.lineHeight < 10 ? 2 : 3;
		int textWidth = width == -1 ? Cx.stringWidth(text) : width;
		int x = (flags & 1) != 0 ? (int) lerp(-textWidth, margin, slide) : (int) lerp(Cx.width, Cx.width - margin - textWidth, slide);
		int tileX = 0;
		Cx.clipTop = 0;
		Cx.clipBottom = y + Cx.lineHeight + margin * 2 - 1;
		Cx.clipLeft = x - margin;
		Cx.clipRight = x + textWidth + margin;
		// Tiles the plate every 21 pixels up to the clip's right edge.
		for (; tileX <= Cx.clipRight; tileX += 21)
			Cx.drawBobTiled(1, tileX, y, frame + 1, 21, 1);

		// Adds a 21-pixel end cap beyond the text on the side it slid in from.
		if ((flags & 1) != 0) {
			Cx.clipLeft = Cx.clipRight + 1;
			Cx.clipRight += 21;
		} else {
			Cx.clipRight = Cx.clipLeft;
			Cx.clipLeft -= 21;
		}
		Cx.drawBobTiled(1, Cx.clipLeft, y, frame + ((flags & 1) != 0 ? 2 : 0), 21, 1);
		Cx.clipLeft = 0;
		Cx.clipTop = 0;
		Cx.clipRight = Cx.width;
		Cx.clipBottom = Cx.height;
		Cx.resetClip();
		int textX = (flags & 1) != 0 ? (int) lerp(-textWidth, margin, slide) : (int) lerp(Cx.width, Cx.width - margin - textWidth, slide);
		Cx.drawText(text, textX, y + margin, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawMenuText(int font, String text, int y, float slide, int flags) {
		drawMenuText(font, text, y, slide, flags, -1);
	}

	/**
	 * Each menu frame, zooms the background crop with getPulse and rotates the three option layers
	 * (meshes 2–4).
	 */
	public final void updateIndicator(long now) {
		int size = backgroundWidth;
		// zoom runs from 0.1 to 0.35, trimming that fraction of half the image from each side.
		float zoom = (getPulse(15.0F) + 1.8F) / 4.0F / 2.0F;
		int inset = (int) (zoom * (size / 2));
		Cx.clearBackground.setCrop(inset, inset, size - inset * 2, size - inset * 2);
		// 10800° per minute (180°/s), divided by 1, 2 and 4 for the three layers, the middle one
		// reversed.
		float rotation = now % 60000L / 60000.0F * 10800.0F;
		float divisor = 1.0F;
		for (int i = 0; i < 3; i++) {
			Cx.meshes[2 + i].setOrientation((i != 1 ? 1.0F : -1.0F) * rotation / divisor - 45.0F + 90 * i, 0.0F, 0.0F, 1.0F);
			divisor *= 2.0F;
		}
	}

	/**
	 * Stat values 4..10 become D..SSS; anything else, including below 4, gives E.
	 */
	public final String getRankLabel(int value) {
		switch (value) {
		case 4:
			return "D";
		case 5:
			return "C";
		case 6:
			return "B";
		case 7:
			return "A";
		case 8:
			return "S";
		case 9:
			return "SS";
		case 10:
			return "SSS";
		default:
			return "E";
		}
	}

	/**
	 * Draws a full-width band from bob 1 and the text on it. Text that would overflow is left
	 * aligned and scrolls, timed from finishTime. Example: 40 pixels over gives a 10 s cycle: hold
	 * 3 s, scroll 2 s at 50 ms a pixel, hold 3 s, scroll back 2 s.
	 */
	public final void drawScrollingText(int font, String text, int y, long now, boolean centered) {
		Cx.setFont(font);
		for (int x = 0; x < Cx.width; x += 21) {
			Cx.backGraphics.setClip(x, y, 21, Cx.lineHeight + 5);
			Cx.drawBob(1, x - 21, y, 20);
		}

		Cx.resetClip();
		// overflow counts the 10 pixels of margin, so text within width − 10 stays centred when
		// centered is set.
		int overflow = Cx.stringWidth(text) - Cx.width + 10;
		if (overflow > 0 && centered)
			centered = false;
		int scroll;
		// Text wider than the screen pauses, scrolls to its end, pauses and scrolls back
		int period = overflow * 50 * 2 + 6000;
		int phase = period != 0 ? (int) (now - finishTime) % period : 0;
		if (phase >= 3000 && overflow >= 0) {
			if (phase < overflow * 50 + 3000)
				scroll = (phase - 3000) / 50;
			else if (phase < overflow * 50 + 6000)
				scroll = overflow;
			else
				scroll = overflow - (phase - 6000 - overflow * 50) / 50;
		} else {
			scroll = 0;
		}
		Cx.drawText(text, centered ? Cx.halfWidth : 5 - scroll, y + 3, centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Ids 0–7 give 1, 8–13 give 1.2, 14–15 give 1.5.
	 */
	public final float getDifficultyMultiplier(int id) {
		if (id < 8)
			return 1.0F;
		if (id < 14)
			return 1.2F;
		return 1.5F;
	}

	public final int parseLevel(String s) {
		if (s.startsWith(languageStrings.getLine(13)))
			return Integer.parseInt(s.substring(languageStrings.getLine(13).length() + 1));
		return 0;
	}

	/**
	 * League overview for the highlighted league: preview picture, group letter and class, next
	 * track, and the player's group with each member's points in ranked order.
	 */
	public final void drawStageResult(int y, float slide, long now) {
		int level = parseLevel(menuItems[selectedItem]);
		if (level == 0)
			return;
		// The 0x10000 << level bit picks the league's save block.
		int league = 65536 << level;
		if (Cx.bobs[2] != null) {
			Cx.resetClip();
			Cx.drawBob(2, Cx.width - 128, Cx.height - 128, 20);
		}
		int playerId = readBits(2, getSaveOffset(0x1000 | league));
		int group = readBits(1, getSaveOffset(0x4000 | league | playerId));
		String className = languageStrings.getLine(35 + readBits(1, getSaveOffset(0x400 | league)));
		// Group 1..4 becomes the letter 64 + group, so group 1 shows as A.
		drawMenuText(wideScreen ? 3 : 2, new StringBuffer().append(languageStrings.getLine(23)).append(" ").append((char) (64 + group)).append(" - ").append(className).toString(), 5, slide, 5);
		int trackLine = 60 + readBits(1, getSaveOffset(0x800 | league));
		drawMenuText(2, new StringBuffer().append(languageStrings.getLine(30)).append(": ").append(languageStrings.getLine(trackLine)).toString(), smallScreen ? 16 : 30, slide, 5);
		int count = 0;
		// Reuses the race cars as rows: count holds the points and pathIndex the id for
		// assignRanks. handleSelection and applyRaceResults keep four ids per group, so at most
		// four match.
		for (int id = 0; id < characterNames.length; id++) {
			if (readBits(1, getSaveOffset(0x4000 | league | id)) == group) {
				SpriteNode car = cars[count];
				car.count = readBits(2, getSaveOffset(0x2000 | league | id));
				car.pathIndex = id;
				car.characterId = id;
				count++;
			}
		}

		// 100 keeps assignRanks from returning early, since points stay below it.
		lapsToFinish = 100;
		assignRanks();
		for (int i = 0; i < 4; i++) {
			SpriteNode car = cars[i];
			int align = 1;
			// The player's row stays highlighted; others flash with the pulse and are highlighted
			// while sliding.
			if (playerId == car.characterId || getPulse(getSpeedLimit() / 2.0F) < 0.7F || slide < 100.0F)
				align = 5;
			int rowY = smallScreen ? car.rank * 12 + 32 : car.rank * 16 + 64;
			drawMenuText(2, new StringBuffer().append(car.count).append(" - ").append(characterNames[car.characterId]).toString(), rowY, slide, align);
		}
	}

	public final void drawTitleText(String s) {
		drawMenuText(wideScreen ? 3 : 2, s, 5, 100.0F, 5);
	}

	/**
	 * Character card: preview picture, title, four stats as letters (or ? when locked), and below
	 * either the player's points or unlock hint, or an opponent's prize multiplier.
	 */
	public final void drawMenuDetails(int y, float slide, long now) {
		int id = indexOfCharacter(menuItems[selectedItem]);
		boolean unlocked = isCarUnlocked(id);
		if (labelWidth == -1) {
			Cx.setFont(2);
			for (int i = 0; i < 4; i++) {
				int width = Cx.stringWidth(new StringBuffer().append(languageStrings.getLine(44 + i)).append("    ").toString()) + 5;
				if (width > labelWidth)
					labelWidth = width;
			}
		}
		if (Cx.bobs[2] != null) {
			Cx.resetClip();
			Cx.drawBob(2, Cx.width - 128, Cx.height - 128, 20);
		}
		drawTitleText(menuTitle);
		int width = labelWidth;
		for (int i = 0; i < 4; i++) {
			int rowY = smallScreen ? i * 12 + 32 : i * 16 + 64;
			drawMenuText(2, languageStrings.getLine(44 + i), rowY, slide, 5, width);
			String rank = unlocked ? getRankLabel(characterStats[id * 4 + i]) : "?";
			Cx.drawText(rank, (int) (slide * (width - 5) / 100.0F) - 3 * (rank.length() - 1), rowY + (smallScreen ? 1 : 3), Graphics.TOP | Graphics.LEFT);
		}

		if (menuTitle.equals(languageStrings.getLine(19))) {
			if (unlocked) {
				drawMenuText(2, new StringBuffer().append(languageStrings.getLine(48)).append(": ").append(getRecordValue(id)).toString(), y + 18, slide, 5);
				return;
			}
			// During the player's pick no ids are taken, so menu position equals id and
			// selectedItem − 8 is the partner whose points unlock this one (see isCarUnlocked).
			String text = new StringBuffer().append(languageStrings.getLine(52)).append(" ").append(1000).append(" ").append(languageStrings.getLine(53)).append(" ").append(characterNames[selectedItem - 8].toUpperCase()).append(" ").append(languageStrings.getLine(54)).toString();
			// Keeps restarting the scroll timing while the row is still sliding in.
			if (slide < 100.0F)
				finishTime = now;
			drawScrollingText(2, text, y + 18, now, false);
			return;
		}
		// Opponent picks show the multiplier computePrize will apply, when it is not 1.
		float multiplier = getDifficultyMultiplier(id);
		if (multiplier != 1.0F) {
			String text = new StringBuffer().append(languageStrings.getLine(39)).append(": X ").append(Float.toString(multiplier)).toString();
			if (smallScreen) {
				if (slide < 100.0F)
					finishTime = now;
				drawScrollingText(2, text, y + 18, now, false);
				return;
			}
			drawMenuText(2, text, y + 18, slide, 5);
		}
	}

	/**
	 * Maps value linearly onto 0..100 between from and to, clamped; 25..35 with 30 gives 50.
	 */
	public final float percentInRange(float from, float to, float value) {
		if (value < from)
			return 0.0F;
		if (value > to)
			return 100.0F;
		return (value - from) * 100.0F / (to - from);
	}

	/**
	 * Title splash timeline, with t in tenths of a second capped at 100: the centre image rises
	 * during 0.2–3 s, the left slides in during 2.5–3.5 s, the right during 3–4 s, and the prompt
	 * at 8.5–9.5 s, blinking afterwards.
	 */
	public final void drawIntroAnimation(long now) {
		Image left = Cx.bobs[10];
		Image center = Cx.bobs[11];
		Image right = Cx.bobs[12];
		float t = (now - splashStartTime) / 100.0F;
		if (t > 100.0F)
			t = 100.0F;
		Cx.resetClip();
		float centerIn = percentInRange(2.0F, 30.0F, t);
		Cx.backGraphics.drawImage(center, Cx.halfWidth, Cx.height + (int) lerp(center.getHeight(), 0.0F, centerIn), Graphics.BOTTOM | Graphics.HCENTER);
		float leftIn = percentInRange(25.0F, 35.0F, t);
		Cx.backGraphics.drawImage(left, (int) lerp(-left.getWidth(), 0.0F, leftIn), Cx.height, Graphics.BOTTOM | Graphics.LEFT);
		float rightIn = percentInRange(30.0F, 40.0F, t);
		Cx.backGraphics.drawImage(right, Cx.width + (int) lerp(right.getWidth(), 0.0F, rightIn), Cx.height, Graphics.BOTTOM | Graphics.RIGHT);
		float textIn = percentInRange(85.0F, 95.0F, t);
		// finishTime is stamped when the prompt first appears, starting its scroll timing.
		if (finishTime == -1L) {
			if (textIn > 0.0F)
				finishTime = now;
		} else if (textIn < 100.0F || getPulse(getSpeedLimit() / 4.0F) < 0.7F) {
			drawScrollingText(wideScreen ? 3 : 2, languageStrings.getLine(41), (int) (Cx.height - textIn * 0.25F), now, false);
		}
		Cx.resetClip();
	}

	/**
	 * Draws one menu frame for a mode bitmask and a progress of 0..100. Modes: 1 main, 2 and 4
	 * yes/no, 8 character, 16 class, 32 track, 64 options, 256 language, 512 league, 1024 delete,
	 * 2048 splash; the masks below pick each overlay.
	 */
	public final void renderMenu(int mode, float progress) {
		long now = Cx.elapsedMillis();
		int textY = Cx.halfHeight + (Cx.height > 128 ? 40 : 20);
		int font = Cx.width > 132 ? 3 : 2;
		// League and delete screens use the smaller font unless wideScreen is set.
		if ((mode & 0x600) != 0)
			font = wideScreen ? 3 : 2;
		float target = selectedItem * 2.0F * 3.1415927F / itemCount;
		float from = previousItem * 2.0F * 3.1415927F / itemCount;
		float to = target;
		// Wrapping between last and first rotates one step the short way instead of spinning back;
		// with 5 items, going from 4 to 0 ends at 2π.
		if (previousItem == itemCount - 1 && selectedItem == 0)
			to = 2.0F * 3.1415927F;
		if (previousItem == 0 && selectedItem == itemCount - 1)
			to = -2.0F * 3.1415927F / itemCount;
		float angle = lerp(from, to, progress);
		float slide;
		String label;
		// Labels slide out with the old item for the first half and in with the new one for the
		// second; progress 25 and 75 both give slide 50.
		if (progress < 50.0F) {
			slide = (50.0F - progress) * 2.0F;
			label = menuItems[previousItem];
		} else {
			slide = (progress - 50.0F) * 2.0F;
			label = menuItems[selectedItem];
		}
		updateIndicator(now);
		updateBackgroundMesh(angle);
		// Character, league and delete screens use the compact layout.
		positionMenuCamera(angle, now, transitionFlag ? slide : 100.0F, (mode & 0x608) != 0);
		Cx.renderScene(Cx.backGraphics);
		if ((mode & 0x800) != 0)
			drawIntroAnimation(now);
		// The title image is skipped on class, character, league and delete screens, and placed
		// lower on screens 160 or more tall.
		if ((mode & 0x618) == 0)
			drawFooter(Cx.height >= 160 ? Cx.height / 16 : 0);
		if ((mode & 0x600) != 0)
			drawStageResult(textY, slide, now);
		// Splash, language, options, class and yes/no screens hide the carousel label.
		if ((mode & 0x952) == 0)
			drawMenuText(font, label, textY, slide, 5);
		if ((mode & 0x10) != 0)
			drawTitleText(languageStrings.getLine(35));
		if ((mode & 8) != 0)
			drawMenuDetails(textY, slide, now);
		if ((mode & 0x400) != 0 && (now / 400L % 3L != 0L || slide < 100.0F))
			drawMenuText(font, languageStrings.getLine(15), textY + 5 * font, slide, 2);
		drawBottomLabels((mode & 0x904) != 0 ? null : languageStrings.getLine(mode == 1 ? 11 : 31), languageStrings != null ? languageStrings.getLine(16) : null);
		if ((mode & 0x100) != 0)
			drawBottomLabels(null, "Ok");
	}

	public final void drawFooter(int y) {
		Cx.drawBob(9, Cx.halfWidth - Cx.bobs[9].getWidth() / 2, y, 0);
	}

	/**
	 * Sub-menu frame: the settled carousel, then subItemCount rows sliding in from the left, the
	 * selected row with flag 4.
	 */
	public final void drawMenuList(int mode, float slide) {
		renderMenu(mode, 100.0F);
		int y;
		int spacing;
		if (smallScreen) {
			y = Cx.height - 75;
			spacing = 15;
		} else {
			y = Cx.halfHeight;
			spacing = 20;
		}
		// Rows start mid-screen 20 apart (on small screens 75 from the bottom, 15 apart) and move
		// up if they would run off the bottom.
		if (y + spacing * subItemCount > Cx.height)
			y = Cx.height - spacing * subItemCount;
		for (int i = 0; i < subItemCount; i++) {
			int highlight = selectedSubItem == i ? 4 : 0;
			drawMenuText(2, subMenuItems[i], y, slide, 1 | highlight);
			y += spacing;
		}
	}

	/**
	 * Returns where the line starting at start should end to fit maxWidth, or the text length when
	 * the rest fits. The first 15 characters are taken without measuring.
	 */
	private int findLineBreak(String s, int start, int maxWidth) {
		int length = s.length();
		int pos = start + 15;
		int lastSpace = -1;
		String part;
		do {
			if (pos >= length)
				return length;
			// A space is remembered as the break point just after it, so the next line starts past
			// the space.
			if (s.charAt(pos) == ' ' && pos != start) {
				lastSpace = pos;
				if (pos < s.length() - 2)
					lastSpace++;
			}
			pos++;
			part = s.substring(start, pos);
		} while (Cx.stringWidth(part) < maxWidth);
		// Without a space the line is cut after the last character that still fits.
		if (lastSpace >= 0)
			return lastSpace;
		// No space found: break inside the word
		int end = start;
		int previous;
		String chunk;
		do {
			previous = end;
			end++;
			chunk = s.substring(start, end);
		} while (Cx.stringWidth(chunk) < maxWidth);
		return previous;
	}

	/**
	 * Shows a text file wrapped to the screen. The about text scrolls on its own at one line per
	 * 800 ms and stops at the end; help stays still and jumps a page on down or up. Fire or either
	 * soft key ends it.
	 */
	public final void showScrollingText(String path, boolean scrollable, boolean withVersion) throws RaceAbortException {
		if (!Cx.resourceExists(path)) {
			System.out.println(new StringBuffer().append("Error: ").append(path).toString());
			return;
		}
		// Duration 0: the loading notice returns once its frame has opened.
		showMessage(languageStrings.getLine(42), Cx.halfWidth, Cx.halfHeight, 0);
		Cx.setFont(2);
		// With withVersion set, paragraph 7 gets the MIDlet-Version property appended.
		String[] paragraphs = languageStrings.readLines(path);
		if (withVersion)
			paragraphs[7] = new StringBuffer().append(paragraphs[7]).append(" ").append(getAppProperty("MIDlet-Version")).toString();
		// First pass counts the wrapped lines, second pass fills them in
		String[] lines = new String[1];
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int p = 0; p < paragraphs.length; p++) {
				int start = 0;
				do {
					int end = findLineBreak(paragraphs[p], start, Cx.width - 10);
					if (pass > 0)
						lines[count] = paragraphs[p].substring(start, end);
					start = end;
					count++;
				} while (start < paragraphs[p].length());
			}

			if (pass == 0)
				lines = new String[count];
		}

		int lineHeight = Cx.lineHeight;
		// A page is the number of whole lines that fit, in pixels.
		int page = Cx.height / lineHeight * lineHeight;
		long anchorTime = Cx.elapsedMillis();
		// Content height minus the screen plus 30 pixels of margin.
		int maxScroll = lines.length * lineHeight - Cx.height + 30;
		int anchorScroll = 0;
		int direction;
		if (!scrollable)
			direction = 1;
		else
			direction = 0;
		int scroll = -1;
		do {
			long now = Cx.elapsedMillis();
			int lastScroll = scroll;
			scroll = (int) (direction * (now - anchorTime) * lineHeight / 800) + anchorScroll;
			// Hitting either end clamps and stops the automatic scroll.
			if (scroll < 0 || scroll > maxScroll) {
				if (scroll > maxScroll)
					scroll = maxScroll;
				if (scroll < 0)
					scroll = 0;
				direction = 0;
				anchorTime = now;
				anchorScroll = scroll;
			}
			if (scrollable) {
				if (checkKeyAction(4, true)) {
					anchorTime = now;
					anchorScroll = scroll + page;
				}
				if (checkKeyAction(3, true)) {
					anchorTime = now;
					anchorScroll = scroll - page;
				}
			}
			// Redraws only when the scroll changed, except over the menu scene, which animates
			// every frame.
			if (lastScroll != scroll || menuGroup != null) {
				if (menuGroup == null) {
					Cx.resetClip();
					Cx.fillRectRgb(0, 0, Cx.width, Cx.height, 0, 0, 0);
				} else {
					menuGroup.setRenderingEnable(false);
					updateIndicator(now);
					Cx.renderScene(Cx.backGraphics);
				}
				Cx.setGrey(255);
				for (int i = 0; i < lines.length; i++) {
					int y = i * lineHeight - scroll;
					// Lines fully inside the screen, with the last line slot left free; larger
					// screens also draw lines cut at either edge.
					if (y >= 0 && y < Cx.height - lineHeight || !GameScreen.smallScreen && y > -lineHeight && y < Cx.height)
						Cx.drawText(lines[i], 5, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			UpdateIMC();
			Thread.yield();
		} while (!checkKeyAction(5, true) && !isLeftSoftPressed() && !isRightSoftPressed());
		if (menuGroup != null)
			menuGroup.setRenderingEnable(true);
		System.gc();
	}

	/**
	 * Language 2 reads "/about02.txt".
	 */
	public final void showAbout() throws RaceAbortException {
		showScrollingText("/about" + twoDigits(languageIndex) + ".txt", false, true);
	}

	public final void showHelp() throws RaceAbortException {
		showScrollingText("/help" + twoDigits(languageIndex) + ".txt", true, false);
	}

	/**
	 * Soft-key labels: the left slides in with flags 5, the right with 6 from the right edge.
	 * Rotated screens prefix "* - " and "# - ".
	 */
	public final void drawBottomLabels(String left, String right) {
		if (left != null)
			drawMenuText(2, GameScreen.rotated ? new StringBuffer().append("* - ").append(left).toString() : left, Cx.height - 11, 100.0F, 5);
		if (right != null)
			drawMenuText(2, GameScreen.rotated ? new StringBuffer().append("# - ").append(right).toString() : right, Cx.height - 11, 100.0F, 6);
	}

	public final boolean isLeftSoftPressed() {
		return Cx.consumeKey(-6);
	}

	public final boolean isRightSoftPressed() {
		return Cx.consumeKey(-7);
	}

	/**
	 * Points each main or league icon at its cell in a 4-column atlas of 249-unit cells: sound off
	 * uses cell 4, sound levels 4 + level, league entries 13, and others their line number, minus
	 * 2 below 6. Icons past itemCount are hidden.
	 */
	public final void rebuildMenuIcons() {
		for (int i = 0; i < itemCount; i++) {
			int icon;
			if (menuItems[i].equals(languageStrings.getLine(6))) {
				icon = 4;
			} else if (menuItems[i].startsWith(languageStrings.getLine(7))) {
				icon = 4 + soundLevel;
			} else if (parseLevel(menuItems[i]) != 0) {
				icon = 13;
			} else {
				icon = languageStrings.indexOf(menuItems[i]);
				if (icon < 6)
					icon -= 2;
			}
			int u = 249 * (icon % 4);
			int v = 249 * (icon / 4);
			putQuadIndices((short) u, (short) v, (short) (u + 249 - 5), (short) (v + 249 - 5), GameScreen.quadOffsets, 0);
			thumbVertices[i].set(0, GameScreen.quadOffsets.length / 2, GameScreen.quadOffsets);
		}

		for (int i = 0; i < 16; i++)
			Cx.meshes[12 + i].setRenderingEnable(i < itemCount);
	}

	public final void rebuildMainMenu() {
		int action = languageStrings.indexOf(menuItems[selectedItem]);
		// Selection returns to the first entry unless the sound entry is selected, so cycling the
		// volume keeps focus there.
		if ((action < 6 || action > 8) && !menuItems[selectedItem].startsWith(languageStrings.getLine(7))) {
			selectedItem = 0;
			previousItem = 0;
		}
		int count = 0;
		menuItems[0] = languageStrings.getLine(2);
		count++;
		menuItems[1] = languageStrings.getLine(3);
		count++;
		if (GameScreen.soundLoaded) {
			if (!soundEnabled)
				menuItems[2] = languageStrings.getLine(6);
			else if (soundLevel == 4)
				menuItems[2] = languageStrings.getLine(8);
			else
				menuItems[2] = new StringBuffer().append(languageStrings.getLine(7)).append(" ").append(soundLevel * 100 / 4).append(" %").toString();
			count++;
		}
		menuItems[count] = languageStrings.getLine(5);
		count++;
		menuItems[count] = languageStrings.getLine(9);
		count++;
		menuItems[count] = languageStrings.getLine(10);
		count++;
		menuItems[count] = languageStrings.getLine(11);
		count++;
		itemCount = count;
		for (int i = 0; i < itemCount; i++)
			Cx.meshes[12 + i].setAppearance(0, iconAppearance);

		rebuildMenuIcons();
	}

	/**
	 * Builds the menu scene: sixteen icon quads (slots 12–27), the background quad (slot 1), three
	 * option layers (slots 2–4) in the sprite group, the parallel camera, images and menu music.
	 */
	public final void loadMenuScene() throws RaceAbortException {
		menuGroup = new Group();
		Cx.overlayGroup.addChild(menuGroup);
		for (int i = 0; i < 16; i++) {
			thumbVertices[i] = new VertexArray(GameScreen.quadOffsets.length / 2, 2, 2);
			Cx.meshes[12 + i] = createQuadMesh(-30.0F, -30.0F, 0.0F, 60.0F, 60.0F, 1.0F, true, thumbVertices[i]);
			Mesh mesh = Cx.meshes[12 + i];
			menuGroup.addChild(mesh);
		}

		// Appearances are created only when null, so they survive between calls until
		// unloadMenuScene drops them.
		if (menuAppearance == null)
			menuAppearance = loadAppearance("/mesh/menu.png", CompositingMode.REPLACE, -1);
		backgroundVertices = new VertexArray(GameScreen.quadOffsets.length / 2, 2, 2);
		Cx.meshes[1] = createQuadMesh(-100.0F, -100.0F, 1.0F, 200.0F, 200.0F, 1.0F, true, backgroundVertices);
		showLoadingProgress(50);
		Mesh background = Cx.meshes[1];
		background.setAppearance(0, menuAppearance);
		menuGroup.addChild(background);
		if (thumbAppearance == null)
			thumbAppearance = loadAppearance("/pics/chara_thumbs.png", CompositingMode.REPLACE, -1);
		showLoadingProgress(55);
		if (iconAppearance == null)
			iconAppearance = loadAppearance("/mesh/menu_icons.png", CompositingMode.REPLACE, -1);
		if (trackIconAppearance == null)
			trackIconAppearance = loadAppearance("/mesh/track_icons.png", CompositingMode.REPLACE, -1);
		showLoadingProgress(60);
		menuGroup.setTranslation(96.0F * Cx.aspect, -96.0F, 0.0F);
		showLoadingProgress(70);
		Cx.replaceSound(1, "/sound/start");
		raceTime = 0;
		cameraRoll = 0.0F;
		cameraTilt = 0.0F;
		// The menu uses the parallel camera, with a white clear colour until the background image
		// is set.
		Cx.world.setActiveCamera(Cx.parallelCamera);
		Cx.clearBackground.setColor(-1);
		Cx.clearBackground.setImage(null);
		showLoadingProgress(80);
		loadTitleImage();
		Cx.loadBob(1, "/pics/menu_item_frame.png");
		Cx.loadBob(5, "/pics/info_message.png");
		Cx.loadImage2D(1, "/mesh/menu_background.png");
		backgroundWidth = Cx.images2D[1].getWidth();
		Cx.clearBackground.setImage(Cx.images2D[1]);
		Cx.clearBackground.setImageMode(Background.REPEAT, Background.BORDER);
		if (optionAppearance == null)
			optionAppearance = loadAppearance("/mesh/menu_background_opt.png", CompositingMode.REPLACE, -1);
		// Layers shrink by 20 per side each step and sit at different corners.
		for (int i = 0; i < 3; i++) {
			float inset = i * 20.0F;
			Cx.meshes[2 + i] = createQuadMesh(-80.0F + inset, -80.0F + inset, i + 1, 160.0F - inset * 2.0F, 160.0F - inset * 2.0F, 1.0F, true, null);
			Mesh layer = Cx.meshes[2 + i];
			layer.setAppearance(0, optionAppearance);
			layer.setTranslation(Cx.sign(i - 1.5F) * 96.0F * Cx.aspect, Cx.sign(i - 0.5F) * 96.0F, 0.0F);
			Cx.spriteGroup.addChild(layer);
		}

		showLoadingProgress(90);
	}

	public final String getOnOffLabel(boolean on) {
		return languageStrings.getLine(on ? 28 : 29);
	}

	/**
	 * Acts on the selected options row; the line-31 row returns false, which closes the menu.
	 * Other rows toggle their setting, and the labels are rebuilt.
	 */
	public final boolean toggleOption() throws RaceAbortException {
		String item = subMenuItems[selectedSubItem];
		if (item.equals(languageStrings.getLine(31)))
			return false;
		if (item.startsWith(languageStrings.getLine(32))) {
			saveData[7] = saveData[7] == 0 ? (byte) 1 : (byte) 0;
			showTypedMessage(languageStrings.getLine(51));
		}
		if (item.startsWith(languageStrings.getLine(33)))
			simpleMode = !simpleMode;
		if (item.startsWith(languageStrings.getLine(34)))
			brakeAssist = !brakeAssist;
		refreshOptionLabels();
		return true;
	}

	/**
	 * Rows: simple mode, brake assist, and the line-31 row that closes the menu.
	 */
	public final void refreshOptionLabels() {
		subMenuItems[0] = new StringBuffer().append(languageStrings.getLine(33)).append(" ").append(getOnOffLabel(simpleMode)).toString();
		subMenuItems[1] = new StringBuffer().append(languageStrings.getLine(34)).append(" ").append(getOnOffLabel(brakeAssist)).toString();
		subMenuItems[2] = languageStrings.getLine(31);
		subItemCount = 3;
	}

	/**
	 * Sets up the title splash as a one-item menu with the carousel hidden; splashState −1 keeps
	 * runSplash looping until unloadSplash sets 1.
	 */
	public final void loadSplash() {
		Cx.loadBob(10, "/pics/splash_lx.png");
		Cx.loadBob(11, "/pics/splash_cx.png");
		Cx.loadBob(12, "/pics/splash_rx.png");
		menuItems[0] = "";
		selectedItem = 0;
		itemCount = 1;
		splashStartTime = Cx.elapsedMillis();
		finishTime = -1L;
		splashState = -1;
		menuGroup.setRenderingEnable(false);
	}

	public final void unloadSplash() {
		Cx.freeBob(10);
		Cx.freeBob(11);
		Cx.freeBob(12);
		splashState = 1;
		menuGroup.setRenderingEnable(true);
	}

	/**
	 * 4-digit points at 8 + 4 × id.
	 */
	public final int getRecordValue(int id) {
		return readBits(4, getSaveOffset(0x100 | id));
	}

	public final boolean isCarUnlocked(int id) {
		if (id < 0)
			return false;
		if (id < 8)
			return true;
		// The last eight characters need 1000 points with their partner
		if (getRecordValue(id - 8) > 999)
			return true;
		return false;
	}

	public final void populateCharacterMenu() {
		int count = 0;
		for (int id = 0; id < characterNames.length; id++) {
			boolean taken = false;
			for (int i = 0; i < 4; i++)
				if (cars[i].characterId == id)
					taken = true;

			if (!taken) {
				boolean unlocked = isCarUnlocked(id);
				menuItems[count] = unlocked ? characterNames[id] : languageStrings.getLine(12);
				int icon = unlocked ? id : 12;
				Cx.meshes[12 + count].setAppearance(0, unlocked ? thumbAppearance : iconAppearance);
				// Cells of 250 units, four per row; id 5 gives (250, 250).
				int u = 250 * (icon % 4);
				int v = 250 * (icon / 4);
				putQuadIndices((short) u, (short) v, (short) (u + 248), (short) (v + 248), GameScreen.quadOffsets, 0);
				thumbVertices[count].set(0, GameScreen.quadOffsets.length / 2, GameScreen.quadOffsets);
				Cx.meshes[12 + count].setRenderingEnable(true);
				count++;
			}
		}

		itemCount = count;
		for (int i = itemCount; i < 16; i++)
			Cx.meshes[12 + i].setRenderingEnable(false);

		// Drops the preview picture so runMenuState reloads it for the new list.
		Cx.freeBob(2);
	}

	/**
	 * -1 for the locked label or any non-name, which selectCharacter treats as "pick again".
	 */
	public final int indexOfCharacter(String s) {
		for (int i = 0; i < characterNames.length; i++)
			if (s.equals(characterNames[i]))
				return i;
		return -1;
	}

	/**
	 * Eight entries, the four tracks twice; chooseRace turns selectedItem % 4 + 1 into the stage.
	 */
	public final void populateTrackMenu() {
		itemCount = 8;
		for (int i = 0; i < itemCount; i++) {
			int track = i % 4;
			menuItems[i] = languageStrings.getLine(60 + track);
			Cx.meshes[12 + i].setAppearance(0, trackIconAppearance);
			// Track icons are a 2×2 grid of 500-unit cells; track 1 gives (0, 500).
			int u = 500 * (track / 2);
			int v = 500 * (track % 2);
			putQuadIndices((short) u, (short) v, (short) (u + 496), (short) (v + 496), GameScreen.quadOffsets, 0);
			thumbVertices[i].set(0, GameScreen.quadOffsets.length / 2, GameScreen.quadOffsets);
			Cx.meshes[12 + i].setRenderingEnable(true);
		}

		for (int i = itemCount; i < 16; i++)
			Cx.meshes[12 + i].setRenderingEnable(false);

		selectedItem = 0;
	}

	/**
	 * Repeats the character menu until an unlocked name is picked; -1 when backed out.
	 */
	public final int selectCharacter() throws RaceAbortException {
		int id;
		do {
			if (!runMenuState(8))
				return -1;
		} while ((id = indexOfCharacter(menuItems[selectedItem])) == -1);
		return id;
	}

	/**
	 * Single race: class, the player's character, three opponents in turn (each taken id drops
	 * from later lists), then the track.
	 */
	public final boolean chooseRace() throws RaceAbortException {
		if (runSubMenu(16) && selectedClass >= 0) {
			for (int i = 0; i < 4; i++)
				cars[i].characterId = -1;

			menuTitle = languageStrings.getLine(19);
			playerCar.characterId = selectCharacter();
			if (playerCar.characterId == -1)
				return false;
			for (int i = 1; i < 4; i++) {
				menuTitle = new StringBuffer().append(languageStrings.getLine(20)).append(" ").append(i).toString();
				setSelectedIndex(0, Cx.elapsedMillis());
				cars[i].characterId = selectCharacter();
				if (cars[i].characterId == -1)
					return false;
			}

			// difficulty 0 marks a single race for the results table and getSaveOffset.
			if (runMenuState(32)) {
				setStageAndClass(selectedItem % 4 + 1, selectedClass);
				difficulty = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps only the group part (ten-thousands) of two ranking codes, keeping points and id, so
	 * the two characters trade groups.
	 */
	public final void swapRank(int ranking[], int i, int j) {
		int group = ranking[i] / 10000;
		ranking[i] = (ranking[j] / 10000) * 10000 + ranking[i] % 10000;
		ranking[j] = group * 10000 + ranking[j] % 10000;
	}

	/**
	 * Runs when a league's four stages are done: pays the player a group prize, promotes and
	 * relegates across group borders, resets all points and the stage counter, and ends the league
	 * if the player tops group 1.
	 */
	public final void applyRaceResults() {
		int league = 65536 << difficulty;
		int[] ranking = getSortedRanking();
		int playerId = readBits(2, getSaveOffset(0x1000 | league));
		int playerGroup = -1;
		// The player is found only at positions 0, 4, 8 or 12, so a prize is paid only to a group
		// winner: 400 for the top group down to 50.
		for (int i = 0; i < 16; i += 4) {
			if (ranking[i] % 100 == playerId)
				playerGroup = i / 4;
		}

		if (playerGroup >= 0) {
			int prize = getPrizeForRank(playerGroup + 1);
			int total = getRecordValue(playerId) + prize;
			if (total > 9999)
				total = 9999;
			writeBits(total, 4, getSaveOffset(0x100 | playerId));
		}
		// Group winners move up and group losers move down
		swapRank(ranking, 3, 4);
		swapRank(ranking, 7, 8);
		swapRank(ranking, 11, 12);
		for (int i = 0; i < 16; i++) {
			int id = ranking[i] % 100;
			writeBits(0, 2, getSaveOffset(0x2000 | league | id));
			// 4 − code / 10000 turns the code back into group 1..4.
			writeBits(4 - ranking[i] / 10000, 1, getSaveOffset(0x4000 | league | id));
		}

		writeBits(0, 1, getSaveOffset(0x800 | league));
		stage = 0;
		// A player in first place overall finishes the league.
		if (ranking[0] % 100 == playerId)
			endLeague(difficulty);
		writeSaveData();
	}

	public final int[] getSortedRanking() {
		int[] ranking = new int[16];
		int league = 65536 << difficulty;
		// Encoded as group * 10000 + points * 100 + character id
		for (int i = 0; i < 16; i++)
			ranking[i] = 10000 * (4 - readBits(1, getSaveOffset(0x4000 | league | i))) + 100 * readBits(2, getSaveOffset(0x2000 | league | i)) + i;

		// Bubble sort, highest first: group 1 first (code 3), then more points, then higher id on
		// ties. Example: group 2, 5 points, id 7 gives 20507.
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 15 - i; j++) {
				if (ranking[j + 1] > ranking[j]) {
					int swap = ranking[j];
					ranking[j] = ranking[j + 1];
					ranking[j + 1] = swap;
				}
			}
		}
		return ranking;
	}

	/**
	 * League standings between races: scrolls the sixteen characters, four groups under headers,
	 * until the player's group is in view. Fire loads the league's next race through
	 * applySelectedCar and returns true; back returns false. A finished league (stage > 4) shows
	 * the outcome, holds keys for 2 s and applies the results on exit.
	 */
	public final boolean runResultScreen() throws RaceAbortException {
		int bonus = 0;
		boolean leagueFinished = stage > 4;
		// Only a finished league starts at −1 and gets its reveal stamped when scrolling stops;
		// otherwise it stays 0 and the outcome block is skipped.
		long revealTime = leagueFinished ? -1L : 0L;
		int league = 65536 << difficulty;
		Cx.loadBob(4, "/pics/chara_thumbs.png");
		long startTime = Cx.elapsedMillis();
		subItemCount = 0;
		actionPressed = false;
		menuGroup.setRenderingEnable(false);
		int[] ranking = getSortedRanking();
		int rowHeight = wideScreen ? 32 : 24;
		int playerId = readBits(2, getSaveOffset(0x1000 | league));
		int playerRow = 0;
		for (int i = 0; i < 16; i++)
			if (ranking[i] % 100 == playerId)
				playerRow = i;

		// Scroll target in pixels; example rowHeight 24, playerRow 6 and height 160 or more give
		// 144 + 60 = 204, reached at 1 pixel per 30 ms.
		int scrollTarget = playerRow / 4 * (rowHeight * 6) + rowHeight * (Cx.height >= 160 ? 5 : 6) / 2;
		// Only a group winner is shown a prize, matching applyRaceResults.
		if (playerRow % 4 == 0)
			bonus = getPrizeForRank(playerRow / 4 + 1);
		try {
			while (true) {
				long now = Cx.elapsedMillis();
				boolean blink = now / 500L % 3L == 0L;
				updateIndicator(now);
				Cx.renderScene(Cx.backGraphics);
				int elapsed = (int) (now - startTime);
				int y;
				if (scrollTarget < elapsed / 30) {
					y = rowHeight - scrollTarget;
					if (revealTime == -1L) {
						revealTime = now;
						finishTime = now;
					}
				} else {
					y = rowHeight - elapsed / 30;
				}
				for (int row = 0; row < 16; row++) {
					boolean leftSide = row % 2 == 0;
					int headerAlign = 4 | (leftSide ? 2 : 1);
					// A group header takes two rows before every fourth entry; y advances only
					// then.
					if (row % 4 == 0 && (y += rowHeight * 2) > -32 && y < Cx.height) {
						int headerAlpha = Cx.min(100, (Cx.height - y) * 3);
						drawMenuText(smallScreen ? 2 : 3, new StringBuffer().append(languageStrings.getLine(23)).append(" ").append((char) (65 + row / 4)).toString(), y, headerAlpha, headerAlign);
					}
					y += rowHeight;
					int align = leftSide ? 1 : 2;
					if (row != playerRow || !blink)
						align |= 4;
					// Rows alternate left and right, with the text set 32 pixels in from the
					// thumbnail side.
					Cx.backGraphics.translate(leftSide ? 32 : -33, 0);
					int rowAlpha = Cx.min(100, (Cx.height - y) * 3);
					if (y > -32 && y < Cx.height)
						drawMenuText(wideScreen ? 3 : 2, new StringBuffer().append(languageStrings.getLine(21)).append(" ").append(ranking[row] / 100 % 100).toString(), y + 8, rowAlpha, align);
					Cx.backGraphics.translate(-Cx.backGraphics.getTranslateX(), 0);
					if (y > -32 && y < Cx.height)
						drawThumbnail(leftSide ? 0 : Cx.width - 32, y, ranking[row] % 100);
					Cx.backGraphics.translate(0, -Cx.backGraphics.getTranslateY());
				}

				Cx.backGraphics.translate(-Cx.backGraphics.getTranslateX(), -Cx.backGraphics.getTranslateY());
				if (revealTime > 0L) {
					int rise = Cx.min(25, (int) (now - revealTime) / 100);
					if (bonus > 0 && !blink)
						drawScrollingText(2, new StringBuffer().append(bonus).append(" ").append(languageStrings.getLine(50)).toString(), Cx.height - rise, now, false);
					int position = playerRow % 4 + 1;
					String result;
					if (position == 4 && playerRow < 15)
						result = new StringBuffer().append(languageStrings.getLine(55)).append(" ").append((char) (66 + playerRow / 4)).toString();
					else if (position == 1)
						result = playerRow == 0 ? languageStrings.getLine(59) : new StringBuffer().append(languageStrings.getLine(57)).append(" ").append((char) (64 + playerRow / 4)).toString();
					else
						result = new StringBuffer().append(languageStrings.getLine(56)).append(" ").append((char) (65 + playerRow / 4)).toString();
					drawScrollingText(smallScreen ? 2 : 3, result, Cx.height - rise * 2, now, false);
				}
				if ((!leagueFinished || now - revealTime > 2000L) && (!blink || Cx.height >= 160))
					drawBottomLabels(languageStrings.getLine(31), languageStrings.getLine(leagueFinished ? 16 : 30));
				UpdateIMC();
				// Keys are ignored until 2 s after the reveal of a finished league.
				if (leagueFinished && now - revealTime <= 2000L)
					continue;
				if (!navigateMenu())
					return false;
				if (actionPressed) {
					applySelectedCar();
					return true;
				}
			}
		} finally {
			// Runs whether the screen ends by key or by exception, so a finished league's results
			// are applied either way.
			menuGroup.setRenderingEnable(true);
			Cx.freeBob(4);
			if (leagueFinished)
				applyRaceResults();
		}
	}

	public final boolean processMenuAction() throws RaceAbortException {
		int action = languageStrings.indexOf(menuItems[selectedItem]);
		if (action == 2) {
			if (chooseRace())
				playStage();
			rebuildMainMenu();
		}
		if (action == 3) {
			runMenuState(512);
			// League loop: league menu, then per stage the standings and a race; backing out, an
			// abandoned race or an inactive league stops it. After stage 4 the final standings run
			// and apply the results.
			while (isLeagueActive(difficulty) && runResultScreen() && playStage()) {
				advanceStage();
				if (stage > 4)
					runResultScreen();
			}
			actionPressed = false;
			rebuildMainMenu();
		}
		if (action == 5)
			runSubMenu(64);
		// The level cycles 1, 2, 3, 4, 0, with 0 meaning off; the change is saved at once.
		if (action == 6 || action == 8 || menuItems[selectedItem].startsWith(languageStrings.getLine(7))) {
			soundLevel++;
			if (soundLevel > 4)
				soundLevel = 0;
			soundEnabled = soundLevel != 0;
			if (soundEnabled)
				PlaySound(1, -1);
			else
				Cx.stopSound(1);
			writeSaveData();
			rebuildMainMenu();
		}
		if (action == 9) {
			showHelp();
			setSelectedIndex(0, Cx.elapsedMillis());
		}
		if (action == 10) {
			showAbout();
			setSelectedIndex(0, Cx.elapsedMillis());
		}
		if (action == 11) {
			runSubMenu(2);
			if (optionResult == 1)
				return true;
		}
		return false;
	}

	/**
	 * Loads the portrait of the highlighted character (mode 8) or of the player's character in the
	 * highlighted league. Locked characters and entries without a league load nothing.
	 */
	public final void loadPreviewPicture(int mode) {
		String item = menuItems[selectedItem];
		int id;
		if (mode == 8) {
			id = indexOfCharacter(item);
			if (!isCarUnlocked(id))
				return;
		} else {
			int level = parseLevel(item);
			if (level == 0)
				return;
			id = readBits(2, getSaveOffset(0x1000 | 65536 << level));
		}
		// File name is the id + 1 in two digits; id 8 loads "/pics/09.png".
		Cx.loadBob(2, new StringBuffer().append("/pics/").append(id + 1 < 10 ? "0" : "").append(id + 1).append(".png").toString());
	}

	/**
	 * Plays the second half of renderMenu's animation (progress 50→100) over 250 ms;
	 * transitionFlag also slides the carousel group.
	 */
	public final void animateTransition(int mode, boolean slideIn) throws RaceAbortException {
		long start = Cx.elapsedMillis();
		float progress = 0.0F;
		transitionFlag = slideIn;
		do {
			renderMenu(mode, progress + 50.0F);
			UpdateIMC();
		} while ((progress = (Cx.elapsedMillis() - start) * 100.0F / 500.0F) < 50.0F);
		renderMenu(mode, 100.0F);
		transitionFlag = false;
		UpdateIMC();
	}

	/**
	 * Rotates from previousItem to selectedItem over 500 ms, timed from selectionTime, with
	 * rendering capped at 100; duration 2 holds the end frame another 500 ms.
	 */
	public final void animateSelection(int mode, float duration) throws RaceAbortException {
		float progress = 0.0F;
		do {
			renderMenu(mode, progress < 100.0F ? progress : 100.0F);
			UpdateIMC();
		} while ((progress = (Cx.elapsedMillis() - selectionTime) * 100.0F / 500.0F) < 100.0F * duration);
		renderMenu(mode, 100.0F);
		UpdateIMC();
		// Prevents runMenuState from replaying the rotation.
		selectionTime = -1L;
	}

	/**
	 * Carousel loop for a mode: fills the entries, slides in, then each frame renders, polls keys,
	 * plays a changed selection and, on action, slides labels out and runs the mode's handler.
	 * Returns false on back outside the main menu and true once the handler reports done.
	 */
	public final boolean runMenuState(int mode) throws RaceAbortException {
		boolean done = false;
		switch (mode) {
		case 1:
			rebuildMainMenu();
			break;

		case 8:
			populateCharacterMenu();
			break;

		case 32:
			populateTrackMenu();
			break;

		case 512:
			populateLeagueMenu();
			break;

		case 1024:
			populateDeleteMenu();
			break;

		case 2048:
			loadSplash();
			break;

		default:
			break;
		}
		animateTransition(mode, true);
		selectionTime = -1L;
		long idleStart = Cx.elapsedMillis();
		while (!done) {
			renderMenu(mode, 100.0F);
			UpdateIMC();
			long now = Cx.elapsedMillis();
			if (!navigateMenuTimed(now)) {
				if (mode != 1)
					return false;
				// Back in the main menu jumps to the last entry and selects it
				if (selectedItem != itemCount - 1) {
					setSelectedIndex(itemCount - 1, now);
					animateSelection(mode, 2.0F);
				}
				actionPressed = true;
			}
			// A selection changed within the last 500 ms: drop the preview and play the rotation.
			if (now - selectionTime < 500L) {
				Cx.freeBob(2);
				animateSelection(mode, 1.0F);
				if ((mode & 0x608) != 0)
					Cx.freeBob(2);
				idleStart = Cx.elapsedMillis();
			}
			// Labels slide out over 250 ms before the handler runs; if the mode continues, they
			// slide back in.
			if (actionPressed) {
				float progress = 0.0F;
				previousItem = selectedItem;
				long start = Cx.elapsedMillis();
				do {
					renderMenu(mode, progress);
					UpdateIMC();
				} while ((progress = (Cx.elapsedMillis() - start) * 100.0F / 500.0F) < 50.0F);
				renderMenu(mode, 50.0F);
				UpdateIMC();
				actionPressed = false;
				switch (mode) {
				case 1:
					done = processMenuAction();
					break;

				case 8:
					done = true;
					break;

				case 32:
					done = true;
					break;

				case 512:
					done = handleSelection();
					break;

				case 1024:
					deleteLeague();
					done = true;
					break;

				case 2048:
					unloadSplash();
					done = true;
					break;

				default:
					break;
				}
				if (!done)
					animateTransition(mode, false);
				idleStart = Cx.elapsedMillis();
			}
			// Character, league and delete screens on larger displays load the preview after 600
			// ms of no action.
			if ((mode & 0x608) != 0 && !smallScreen && now - idleStart > 600L && Cx.bobs[2] == null)
				loadPreviewPicture(mode);
		}
		return true;
	}

	public final void populateLeagueMenu() {
		int count = 0;
		boolean anyUnlocked = false;
		// Builds the same block four times: leagues 1..3 (line 14 where isLeagueActive is false),
		// plus line 15 once any league passes that check.
		for (int i = 0; i < 4; i++) {
			int j;
			for (j = 0; j < 3; j++) {
				if (isLeagueActive(j + 1)) {
					anyUnlocked = true;
					menuItems[j + count] = new StringBuffer().append(languageStrings.getLine(13)).append(" ").append(j + 1).toString();
				} else {
					menuItems[j + count] = languageStrings.getLine(14);
				}
			}

			if (anyUnlocked) {
				menuItems[j + count] = languageStrings.getLine(15);
				j++;
			}
			count += j;
		}

		itemCount = count;
		selectedItem = 0;
		// difficulty goes back to 0 until handleSelection picks a league.
		difficulty = 0;
		for (int i = 0; i < itemCount; i++)
			Cx.meshes[12 + i].setAppearance(0, iconAppearance);

		rebuildMenuIcons();
	}

	/**
	 * Lists the active leagues, repeated three times; parseLevel reads the league from the label,
	 * so every copy deletes the same league.
	 */
	public final void populateDeleteMenu() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			int added = 0;
			for (int j = 0; j < 3; j++) {
				if (isLeagueActive(j + 1)) {
					menuItems[added + count] = new StringBuffer().append(languageStrings.getLine(13)).append(" ").append(j + 1).toString();
					added++;
				}
			}
			count += added;
		}

		itemCount = count;
		selectedItem = 0;
		rebuildMenuIcons();
	}

	/**
	 * Loads the active league into the race setup: the player's character, the other three ids of
	 * that group in id order as opponents, stage = next-stage digit + 1, and the saved class.
	 */
	public final void applySelectedCar() {
		int league = 65536 << difficulty;
		playerCar.characterId = readBits(2, getSaveOffset(0x1000 | league));
		int group = readBits(1, getSaveOffset(0x4000 | league | playerCar.characterId));
		int next = 1;
		for (int i = 0; i < 16; i++) {
			if (group == readBits(1, getSaveOffset(0x4000 | league | i)) && i != playerCar.characterId) {
				cars[next].characterId = i;
				next++;
			}
		}
		setStageAndClass(readBits(1, getSaveOffset(0x800 | league)) + 1, readBits(1, getSaveOffset(0x400 | league)));
	}

	/**
	 * League menu action: the line-15 row opens the delete menu and stays; a line-14 row starts a
	 * new league after class and character are picked; an active league resumes. Returns true once
	 * a league is loaded.
	 */
	public final boolean handleSelection() throws RaceAbortException {
		String item = menuItems[selectedItem];
		if (item.equals(languageStrings.getLine(15))) {
			runMenuState(1024);
			populateLeagueMenu();
			return false;
		}
		// populateLeagueMenu repeats one block of 3 or 4 entries four times, so itemCount / 4 is the
		// block size and the remainder picks league 1..3. Example: block size 4 and selectedItem 9
		// give league 2.
		difficulty = (byte) (selectedItem % (itemCount / 4) + 1);
		int league = 65536 << difficulty;
		if (item.equals(languageStrings.getLine(14))) {
			for (int i = 0; i < 4; i++)
				cars[i].characterId = -1;
			selectedItem = 0;
			if (!runSubMenu(16) || selectedClass < 0) {
				populateLeagueMenu();
				return false;
			}
			menuTitle = languageStrings.getLine(19);
			playerCar.characterId = selectCharacter();
			if (playerCar.characterId == -1) {
				populateLeagueMenu();
				return false;
			}
			// Writing the class (1..3) into the state digit also makes isLeagueActive true for
			// this league.
			writeBits(selectedClass, 1, getSaveOffset(0x400 | league));
			// A new league starts at stage 1 with the player's 2-digit id and every total at 0.
			writeBits(0, 1, getSaveOffset(0x800 | league));
			writeBits(playerCar.characterId, 2, getSaveOffset(0x1000 | league));
			for (int i = 0; i < 16; i++)
				writeBits(0, 2, getSaveOffset(0x2000 | league | i));

			// The player starts in the lowest group, the others fill groups of four
			int group = 4;
			writeBits(4, 1, getSaveOffset(0x4000 | league | playerCar.characterId));
			int remaining = 3;
			// The other ids fill three more places in group 4, then four each in groups 3, 2 and
			// 1, in id order.
			for (int i = 0; i < 16; i++) {
				if (i != playerCar.characterId) {
					writeBits(group, 1, getSaveOffset(0x4000 | league | i));
					if (--remaining == 0) {
						remaining = 4;
						group--;
					}
				}
			}
			writeSaveData();
		}
		applySelectedCar();
		return true;
	}

	/**
	 * Setting the state digit back to 9 makes the league inactive; labels other than a league do
	 * nothing.
	 */
	public final void deleteLeague() {
		int level = parseLevel(menuItems[selectedItem]);
		if (level != 0) {
			endLeague(level);
			writeSaveData();
			Cx.freeBob(2);
		}
	}

	/**
	 * Returns false only for a line-14 row, which sets the class to -1.
	 */
	public final boolean handleClassChoice() {
		int action = languageStrings.indexOf(subMenuItems[selectedSubItem]);
		if (action == 14) {
			selectedClass = -1;
			return false;
		}
		// Entries 0..2 become class 1..3.
		selectedClass = selectedSubItem + 1;
		return true;
	}

	public final void setClassMenu() {
		int i;
		for (i = 0; i < 3; i++)
			subMenuItems[i] = languageStrings.getLine(36 + i);

		subItemCount = i;
	}

	public final void setYesNoMenu() {
		optionResult = -1;
		int i;
		for (i = 0; i < 2; i++)
			subMenuItems[i] = languageStrings.getLine(26 + i);

		subItemCount = i;
	}

	/**
	 * 1 when the line-26 row was chosen, else 0.
	 */
	public final void readYesNoChoice() {
		optionResult = languageStrings.indexOf(subMenuItems[selectedSubItem]) == 26 ? 1 : 0;
	}

	public final void resetLanguageChoice() {
		languageResult = -1;
	}

	public final void readLanguageChoice() {
		languageResult = selectedSubItem;
	}

	/**
	 * Slides the rows in over 500 ms.
	 */
	public final void animateMenuRefresh(int mode) throws RaceAbortException {
		long start = Cx.elapsedMillis();
		float progress = 0.0F;
		do {
			drawMenuList(mode, progress);
			UpdateIMC();
		} while ((progress = (Cx.elapsedMillis() - start) * 100.0F / 500.0F) < 100.0F);
		drawMenuList(mode, 100.0F);
		UpdateIMC();
	}

	/**
	 * List loop for a mode; on action the rows slide out over 500 ms and the choice is applied.
	 * Options stay open after each toggle, saved each time, until the closing row; other modes
	 * finish after one choice.
	 */
	public final boolean runSubMenu(int mode) throws RaceAbortException {
		boolean done = false;
		switch (mode) {
		case 2:
		case 4:
			setYesNoMenu();
			break;

		case 16:
			setClassMenu();
			break;

		case 64:
			refreshOptionLabels();
			break;

		case 256:
			resetLanguageChoice();
			break;

		default:
			break;
		}
		actionPressed = false;
		selectedSubItem = 0;
		animateMenuRefresh(mode);
		while (!done) {
			drawMenuList(mode, 100.0F);
			UpdateIMC();
			// Returns false on back and leaves the result at −1, so askSound and chooseLanguage
			// ask again.
			if (!actionPressed && !navigateMenu())
				return false;
			if (actionPressed) {
				long start = Cx.elapsedMillis();
				float progress = 100.0F;
				do {
					drawMenuList(mode, progress);
					UpdateIMC();
				} while ((progress = 100.0F - (Cx.elapsedMillis() - start) * 100.0F / 500.0F) > 0.0F);
				drawMenuList(mode, 0.0F);
				UpdateIMC();
				switch (mode) {
				case 2:
				case 4:
					readYesNoChoice();
					done = true;
					break;

				case 16:
					handleClassChoice();
					done = true;
					break;

				case 64:
					done = !toggleOption();
					writeSaveData();
					break;

				case 256:
					readLanguageChoice();
					done = true;
					break;

				default:
					break;
				}
				if (!done)
					animateMenuRefresh(mode);
				actionPressed = false;
			}
		}
		return true;
	}

	/**
	 * Backing out of the splash returns with splashState still −1, so it runs again.
	 */
	public final void runSplash() throws RaceAbortException {
		do
			runMenuState(2048);
		while (splashState == -1);
	}

	/** Stores value as the given number of decimal digits, one per byte. */
	public final void writeBits(int value, int digits, int offset) {
		// Example: 1234 in 4 digits stores 1, 2, 3, 4; higher digits are dropped, so 12345 stores
		// 2345.
		int divisor = 1;
		for (int i = 0; i < digits - 1; i++)
			divisor *= 10;

		for (int i = 0; i < digits; i++) {
			saveData[i + offset] = (byte) (value % (divisor * 10) / divisor);
			divisor /= 10;
		}
	}

	/** Reads a number stored as decimal digits, one per byte. */
	private int readBits(int digits, int offset) {
		// Example: digits 0, 7 at offset read with 2 digits give 7.
		int value = 0;
		int multiplier = 1;
		for (int i = 0; i < digits - 1; i++)
			multiplier *= 10;

		for (int i = 0; i < digits; i++) {
			value += saveData[i + offset] * multiplier;
			multiplier /= 10;
		}
		return value;
	}

	/**
	 * Maps a field code to a saveData position. 0x100 | id gives 4-digit points at 8 + 4 × id
	 * (bytes 8–71); 0x200 | i gives 8-digit slots from 72.
	 */
	public final int getSaveOffset(int field) {
		if ((field & 0x100) != 0)
			return 8 + (field & 0xff) * 4;
		if ((field & 0x200) != 0)
			return 72 + (field & 0xff) * 8;
		// League bit 0x20000 (league 1) starts at 104, 0x40000 (league 2) at 176, and any other
		// code at 248. Within it: 0x400 the state/class digit, 0x800 the next-stage digit at +2,
		// 0x1000 the 2-digit player id at +4.
		int base;
		if ((field & 0x20000) != 0)
			base = 104;
		else if ((field & 0x40000) != 0)
			base = 176;
		else
			base = 248;
		if ((field & 0x400) != 0)
			return base;
		if ((field & 0x800) != 0)
			return base + 2;
		if ((field & 0x1000) != 0)
			return base + 4;
		// Per character, four bytes from base + 8: the group digit, then 2-digit points. Example:
		// league 2, group of id 5 is at 176 + 8 + 20 = 204.
		if ((field & 0x4000) != 0)
			return base + 8 + (field & 0xff) * 4;
		if ((field & 0x2000) != 0)
			return base + 9 + (field & 0xff) * 4;
		return 0;
	}

	public final boolean isLeagueActive(int level) {
		// True when the league's state digit holds anything but 9. The default record and
		// endLeague store 9 there; handleSelection stores the chosen class (1..3) when a
		// league starts. Level 0 is always false.
		if (level != 0 && readBits(1, getSaveOffset(65536 << level | 0x400)) != 9)
			return true;
		return false;
	}

	/**
	 * 9 is the inactive value isLeagueActive checks for.
	 */
	public final void endLeague(int level) {
		writeBits(9, 1, getSaveOffset(65536 << level | 0x400));
	}

	/**
	 * Builds a default 320-character record, stores it as the first record when the store is
	 * empty, then reads record 1 over it. The text becomes bytes with '0' subtracted, and settings
	 * are copied from digits 0, 1, 2 and 7.
	 */
	public final void loadSaveData() {
		StringBuffer buffer = new StringBuffer(320);
		buffer.setLength(320);
		for (int i = 0; i < 320; i++)
			buffer.setCharAt(i, ' ');

		// Defaults: sound level 1, simple mode off, brake assist as currently set, no rotation.
		buffer.setCharAt(0, '1');
		buffer.setCharAt(1, '0');
		buffer.setCharAt(2, brakeAssist ? '1' : '0');
		buffer.setCharAt(7, '0');
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 4; j++)
				buffer.setCharAt(getSaveOffset(0x100 | i) + j, '0');
		}

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++)
				buffer.setCharAt(getSaveOffset(0x200 | i) + j, '9');
		}

		// 132096, 263168 and 525312 are 0x20400, 0x40400 and 0x80400: the state digits of leagues
		// 1–3, set to 9 (inactive).
		buffer.setCharAt(getSaveOffset(132096), '9');
		buffer.setCharAt(getSaveOffset(263168), '9');
		buffer.setCharAt(getSaveOffset(525312), '9');
		// If the store cannot be opened, or reading fails, the defaults are used.
		if (Cx.openRecordStore(recordStoreName)) {
			int records = Cx.recordCount();
			System.out.println(new StringBuffer().append("RMS NumRecord: ").append(records).toString());
			if (records == 0)
				Cx.addRecord("", buffer.toString());
			try {
				rmsRecordId = 1;
				String stored = Cx.readRecord(rmsRecordId);
				buffer = null;
				buffer = new StringBuffer(stored);
				System.out.println(new StringBuffer().append("Load saved data: ").append((Object) buffer).toString());
			} catch (Exception exception) {
			}
		}
		closeRecordStore();
		// Any place left as a space becomes −16 after the subtraction.
		saveData = buffer.toString().getBytes();
		for (int i = 0; i < saveData.length; i++)
			saveData[i] -= 48;

		soundLevel = saveData[0];
		soundEnabled = soundLevel != 0;
		simpleMode = saveData[1] == 1;
		brakeAssist = saveData[2] == 1;
		GameScreen.rotated = saveData[7] != 0;
	}

	/**
	 * Copies settings into digits 0–2, turns the digits back into characters for setRecord, then
	 * back into digits.
	 */
	public final void writeSaveData() {
		saveData[0] = (byte) soundLevel;
		saveData[1] = simpleMode ? (byte) 1 : (byte) 0;
		saveData[2] = brakeAssist ? (byte) 1 : (byte) 0;
		if (Cx.openRecordStore(recordStoreName)) {
			try {
				for (int i = 0; i < saveData.length; i++)
					saveData[i] += 48;
				System.out.println(new StringBuffer().append("RMS size ").append(Cx.recordStore.getRecordSize(rmsRecordId)).toString());
				System.out.println(new StringBuffer().append("saved_data_bytes lenght=").append(saveData.length).toString());
				Cx.recordStore.setRecord(rmsRecordId, saveData, 0, saveData.length);
				System.out.println(new StringBuffer().append("RMS size ").append(Cx.recordStore.getRecordSize(rmsRecordId)).toString());
			} catch (RecordStoreNotOpenException recordstorenotopenexception) {
			} catch (InvalidRecordIDException invalidrecordidexception) {
			} catch (RecordStoreException recordstoreexception) {
			}
			// This sits after the try so saveData is in digit form again even when writing failed.
			for (int i = 0; i < saveData.length; i++)
				saveData[i] -= 48;
			closeRecordStore();
		}
	}

	/**
	 * Errors, including a store that is not open, are swallowed.
	 */
	public final void closeRecordStore() {
		try {
			Cx.recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Shows an image centred for duration ms, starting with a sine wave in both directions that
	 * settles over the first duration − 2000 ms; 8000 settles after 6 s. A missing image returns
	 * at once.
	 */
	public final void showSplashImage(String path, int duration) throws RaceAbortException {
		int waveTime = duration - 2000;
		Image image;
		try {
			image = Image.createImage(path);
		} catch (IOException ioexception) {
			System.out.println(new StringBuffer().append("Error: ").append(path).toString());
			return;
		}
		long start = Cx.elapsedMillis();
		int height = image.getHeight();
		int width = image.getWidth();
		int x = Cx.halfWidth - width / 2;
		int y = Cx.halfHeight - height / 2;
		Image buffer = Image.createImage(width, height + 40);
		Graphics graphics = buffer.getGraphics();
		Cx.setGrey(0);
		Cx.backGraphics.fillRect(0, 0, Cx.width, Cx.height);
		// The logo settles from a wave distortion in both directions
		do {
			int elapsed = (int) (Cx.elapsedMillis() - start);
			// Progress runs 0..1000; the wave amplitude scales with 1000 − progress.
			int progress = elapsed * 1000 / waveTime;
			if (progress > 1000)
				progress = 1000;
			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 0, width, height + 40);
			graphics.fillRect(0, 0, width, height + 40);
			// 8-pixel columns are shifted vertically into a buffer 40 taller than the image.
			for (int column = 0; column < width; column += 8) {
				graphics.setClip(column, 0, 8, Cx.height);
				graphics.drawImage(image, 0, 20 + (1000 - progress) * Cx.sinLookup((progress * 720 / 1000 + column * 4) % 360) / 5000, Graphics.TOP | Graphics.LEFT);
			}

			Cx.backGraphics.fillRect(0, 0, Cx.width, Cx.height);
			// 4-pixel rows of that buffer are shifted horizontally onto the screen.
			for (int row = 0; row < height + 20; row += 4) {
				Cx.backGraphics.setClip(0, Cx.halfHeight - height / 2 + row - 20, Cx.width, 4);
				Cx.backGraphics.drawImage(buffer, x + (1000 - progress) * Cx.sinLookup((progress * 720 / 1000 + row * 4) % 360) / 2000, y - 20, Graphics.TOP | Graphics.LEFT);
			}

			Cx.resetClip();
			UpdateIMC();
		} while (Cx.elapsedMillis() - start < duration);
		System.gc();
	}

	public final void askSound() throws RaceAbortException {
		menuItems[0] = languageStrings.getLine(25);
		itemCount = 1;
		setSelectedIndex(0, Cx.elapsedMillis());
		do
			runSubMenu(4);
		while (optionResult == -1);
		soundEnabled = optionResult == 1;
		if (soundEnabled && soundLevel == 0)
			soundLevel = 1;
	}

	/**
	 * Pads numbers below 100 to two digits: 3 gives "03", 12 gives "12".
	 */
	public final String twoDigits(int i) {
		return new StringBuffer().append(i < 10 ? "0" : Integer.toString(i / 10)).append(i % 10).toString();
	}

	/**
	 * Reads the first 60 bytes and returns the first line in upper case, dropping the character
	 * just before the newline. Gives "NULL" when the resource is missing, is shorter than 60
	 * bytes, or has no newline in them.
	 */
	public final String readFirstLine(String path) {
		byte[] bytes = new byte[60];
		DataInputStream stream = new DataInputStream(appClass.getResourceAsStream(path));
		int i;
		try {
			stream.readFully(bytes);
			stream.close();
			i = 0;
		} catch (Exception exception) {
			return "NULL";
		}
		for (; i < bytes.length; i++) {
			if (bytes[i] == 10)
				return new String(bytes, 0, i - 1).toUpperCase();
		}
		return "NULL";
	}

	/**
	 * Probes /lang01.txt, /lang02.txt and so on until one reads as "NULL", using each first line
	 * as its label. It asks only when two or more exist, otherwise taking language 1.
	 */
	public final void chooseLanguage() throws RaceAbortException {
		int i = -1;
		do {
			i++;
			subMenuItems[i] = readFirstLine(new StringBuffer().append("/lang").append(twoDigits(i + 1)).append(".txt").toString());
		} while (!subMenuItems[i].equals("NULL"));
		subItemCount = i;
		if (i > 1) {
			menuItems[0] = "";
			itemCount = 1;
			setSelectedIndex(0, Cx.elapsedMillis());
			do
				runSubMenu(256);
			while (languageResult == -1);
			languageIndex = languageResult + 1;
		} else {
			languageIndex = 1;
		}
		languageStrings = new LineResource(Cx, new StringBuffer().append("/lang").append(twoDigits(languageIndex)).append(".txt").toString());
	}

	/**
	 * Startup on the worker thread: full screen and a 1 s wait in ten 100 ms sleeps, then save
	 * data, scene setup and an 8 s logo. Next the menu scene, language and sound questions, music,
	 * the title splash and the main menu until quit, after which settings are saved and the MIDlet
	 * exits.
	 */
	public void MainLoop() throws RaceAbortException {
		Cx.setFullScreenMode(true);
		for (int i = 0; i < 10; i++) {
			Thread.yield();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception) {
			}
		}

		// Save data comes first so the settings it restores are in place before the screen and
		// scene are set up.
		loadSaveData();
		initGame();
		Cx.resumeGame();
		showSplashImage("/microforum_logo.png", 8000);
		// The menu scene must exist before chooseLanguage, because its sub-menu renders over the
		// carousel.
		loadMenuScene();
		chooseLanguage();
		askSound();
		PlaySound(1, -1);
		runSplash();
		runMenuState(1);
		writeSaveData();
		closeRecordStore();
		unloadMenuScene();
		notifyDestroyed();
	}
}
