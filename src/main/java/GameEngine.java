/*
 * Runs the whole game on one full-screen canvas. run() repaints about every 83 ms, paint() turns
 * key events into pressed and released bit masks, and drawState() dispatches on the screen field,
 * a state machine that moves through loading, menus, race setup, racing, pause, penalties and
 * results. Nearly all state is static and shared between methods: the actor pools, sprite sheets,
 * text tables and the scratch ints counter, scratch, work and idx, which one method often leaves
 * for the next to read. Resources come from pak files through openPak, which leaves the shared
 * stream at an entry that loaders read in a fixed order and then close. Sound requests go through
 * an EventPump queue to audio/midi players, and progress is kept in one nine-byte record.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends FullCn implements Runnable {

	/**
	 * Scratch values shared across methods. updateGear returns its results in counter and scratch,
	 * and drawHud and the race loop reuse all four, so a value here is only valid until the next
	 * call that writes it.
	 */
	public static int counter;
	public static int scratch;
	public static int work;
	public static int idx;

	/**
	 * Raised once per frame on the stage-select screen, and set to the race earnings on the second
	 * results page.
	 */
	public static int points;
	/**
	 * Buffers used by loadText; textLengths holds the byte length of each string of the table
	 * being read.
	 */
	public static byte[] textBuffer;
	public static short[] textLengths;

	/**
	 * Parameter array handed to Actor constructors. Different steps reallocate it at sizes 5, 6
	 * and 10, and it is partly overwritten before each spawn.
	 */
	public static int[] params;
	/**
	 * Most recent actor created by a spawn step; the race frame clears it at its end.
	 */
	public static Actor lastSpawned;
	/**
	 * Overlay actor drawn last by renderPlay and dropped once its ended field reaches 1; screen 7
	 * creates one whenever it is null.
	 */
	public Actor popup = null;
	public static Random random;

	public static Graphics gfx;

	/**
	 * Input stream of the current pak entry. openPak sets it, and each loader closes and nulls it
	 * once it has read what it needs.
	 */
	public static InputStream stream;
	/**
	 * Incremented at the start of every drawState. A screen that sets it to 0 therefore sees 1 on
	 * its next frame, and one that sets -11 sees -10; many screens use these values to draw static
	 * parts once.
	 */
	public static int frameTick = 0;

	/**
	 * Forty sprite sheets loaded in order from the sprite pak; sheet 1 + fontSet is a font, and
	 * sheet 36 holds the race HUD frames.
	 */
	public static SpriteAnimation[] sprites;

	/**
	 * Pool of up to 1024 actors; after compactActors the live ones fill slots 0 to actorCount - 1.
	 */
	public static Actor[] actors;
	/**
	 * Actors chosen for drawing in the current race frame, sorted by distance; slots from
	 * visibleCount up are cleared each frame.
	 */
	public static Actor[] visibleActors;
	/**
	 * Ten slots for short-lived effect actors, drawn before or after the player by renderPlay.
	 */
	public static Actor[] effects;
	public static Actor player;
	public static Actor nearest;
	public static int actorCount;
	public static int visibleCount;
	public static TrackRenderer track;

	/**
	 * Saved money balance, written by saveLoadRecord and compared against prizeThresholds to
	 * unlock cars and stages.
	 */
	public static int money;
	public static String banner;
	public static int bonusCount;
	/**
	 * Money earned in the current race; it stays in money only after the second results page is
	 * left.
	 */
	public static int roundScore;
	/**
	 * Prize set by raceClass in gameMode 1: added on a win, negated and added on a loss.
	 */
	public static int bonusPrize;

	/**
	 * Builds up with each scored hit. drawHud derives speedLevel from it as targetSpeed / 200, so
	 * 450 gives level 2.
	 */
	public static int targetSpeed;
	public static int speedLevel;
	/**
	 * While positive, the HUD speed cells show empty on even values; drawHud counts it down.
	 */
	public static int shakeTimer;
	/**
	 * Frames left of doublePoints, or -1 when idle; doublePoints is cleared when it drops below 0.
	 */
	public static int slowmoTimer;
	public static boolean doublePoints;
	public int trapSpeed;
	/**
	 * Speed-trap bonus: it holds speed / 512 - 130 until screen 13 multiplies it by 70.
	 */
	public static int payout;

	/**
	 * Hit counts by kind for the results table in slots 0 to 6, with slot 7 holding the speed-trap
	 * payout.
	 */
	public static int[] tallies = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public static byte carCount;
	/**
	 * 65 bytes per car. Byte 0 is a string index, byte 1 the race sprite sheet, byte 3 the menu
	 * sprite and byte 4 the highest gear index, followed by 5-byte gear entries from byte 5. Bytes
	 * 53, 57 and 61 hold three little-endian colours.
	 */
	public static byte[] carData;
	public static int flashColor;
	/**
	 * Frames until the full-view flash in renderPlay; the flash fires when it reaches 0, and -1
	 * means idle.
	 */
	public static int flashTimer = -1;
	/**
	 * Frames during which another flash is held back, set to 10 after each flash; -1 when idle.
	 */
	public static int flashCooldown = -1;
	/**
	 * Which of the two results pages screen 19 shows.
	 */
	public int resultPhase;
	/**
	 * Selected row of the pause menu, 0 to 4.
	 */
	public int menuIndex = 0;
	/**
	 * Screen entered when the confirm dialog on screen 4 is accepted; -1 ends the run loop.
	 */
	public int returnTo;
	public byte[] confirmBytes;
	/**
	 * True when the confirm dialog was opened from the pause menu, so backing out returns there
	 * instead of to the menus.
	 */
	public boolean yesNoMode = true;
	public static boolean speedInKmh = true;
	/**
	 * Keeps the challenge menu closed; it is cleared once money plus earnings reaches 50000.
	 */
	public static boolean challengeLocked = true;
	/**
	 * Number of cars that can be picked: car indexes below it are usable. unlockedStages plays the
	 * same role for stages.
	 */
	public int unlockedCount = 2;
	public int unlockedStages = 2;
	/**
	 * Progress through the key sequence on screen 3. A value of 4 means the sequence was
	 * completed, which also stops screen 20 from relocking.
	 */
	public int cheatStep = 0;
	/**
	 * Scene chosen for screen 17: 1 and 2 are the two penalties, 3 the speed-trap award.
	 */
	public int awardKind = -1;
	/**
	 * Money taken by the last penalty.
	 */
	public int deduction;
	/**
	 * Single special actor spawned by speed level. While it exists no side traffic is spawned, and
	 * several events set its stage to 98.
	 */
	public static Actor bonusActor;
	/**
	 * Race frames counted while speedLevel is above 0, used to time special spawns.
	 */
	public static int spawnTimer;
	/**
	 * Penalties taken in the current race; in gameMode 0 the second one ends the race.
	 */
	public static int attempts;

	public SpriteAnimation activeSprite;
	public int pageIndex;
	public int opponentCount;

	/**
	 * Index in actors of the first opponent; the opponents fill opponentCount slots from here.
	 */
	public static int actorBase;
	/**
	 * Range of opponent indexes around the player's rank. Opponents above endIndex are held behind
	 * their predecessor, and far-ahead opponents are moved next to actors[startIndex].
	 */
	public int startIndex = -1;
	public int endIndex = -1;

	/**
	 * Actors marked removed but still in the pool, waiting for compactActors.
	 */
	public static int removedCount = 0;

	public static String hintText;
	/**
	 * Copy of TrackRenderer.timeLimit, kept or restored by setupStage depending on menuPath[1].
	 */
	public int savedLaps;

	/**
	 * Laps crossed, 0 to 3; the third crossing fixes finishPlace.
	 */
	public int lapsDone = 0;
	/**
	 * Player's place, 0 for first. It is swapped with an opponent's rank when one is passed or
	 * passes back.
	 */
	public static int rankPos = 0;
	/**
	 * Place fixed at the third lap crossing, or -1 while racing.
	 */
	public static int finishPlace = -1;
	public static int prizeWon = 0;
	/**
	 * Set when a lap line is passed and consumed by the next drawHud.
	 */
	public static boolean lapCrossed = false;

	/**
	 * Dirty flags for HUD areas; redrawAll repaints every area once and is cleared at the end of
	 * drawHud.
	 */
	public static boolean redrawAll = false;
	public static boolean redrawCoins = true;
	public static boolean redrawScore = true;
	public static boolean redrawSpeed = true;
	public static boolean redrawGauge = true;

	/**
	 * Frame counter for the text banner, counted down per frame; after the finish drawHud counts
	 * it up to time the exit.
	 */
	public static int bannerTimer;
	public static int loadTicks = 0;
	public Actor hudSpinner;
	/**
	 * Current combo: comboKind is a text image id, comboTimer the frames left and comboSize the
	 * repeats beyond the first.
	 */
	public static int comboKind;
	public static int comboTimer;
	public static int comboSize;
	/**
	 * Stage reached by loadStep; each stage runs on its own frame.
	 */
	public int introStep = 0;

	public static byte[][] tableBytes = new byte[2][];
	public static short[][] tableShorts = new short[2][];
	/**
	 * prizeThresholds[0] holds the money needed for each car and [1] for each stage, compared in
	 * index order when unlocks are recomputed.
	 */
	public static int[][] prizeThresholds = new int[2][];
	/**
	 * Filled from the first 256 bytes of byte table 0 and read by magnitude.
	 */
	public static int[] sqrtTable = new int[256];

	/**
	 * 0 is the normal race, which pays the top three places; 1 is the challenge, won only in first
	 * place, with bonusPrize at stake.
	 */
	public static int gameMode = 0;
	public static int raceClass = 0;
	public static int stageChoice = 0;
	public static int carIndex = 0;
	public static int paintIndex = 0;

	public SpriteAnimation[] menuSprites;
	public boolean menuReverse;
	public Actor cursorActor;
	public int[] menuCursor = { 0, 0, 0, 0, 0 };
	public int[] menuPath = { -1, 0, 0, 0, 0 };
	public int menuDepth = 0;
	public int[] menuItems;
	/**
	 * Menu rows indexed by the values kept in menuPath; entries are string ids and are also the
	 * ids menuSelect receives. Rows 2 and 3 are empty because stage and car select are drawn by
	 * their own code.
	 */
	public int[][] menuTable = {
			{ 14, 15, 16, 18, 17 },
			{ 19, 20 },
			new int[0],
			new int[0],
			{ 181, 182, 183 },
			{ 23, 188, 191 },
			{ 30, 30, 30, 30, 30 }
	};

	/**
	 * Path of the pak whose header is cached in the fields below.
	 */
	public static String pakName;
	public static int pakCount;
	public static int[] pakOffsets;
	public static int pakHeaderSize;
	public static int[] pakSizes;
	/**
	 * All six sounds concatenated; soundOffsets and soundLengths locate each slice.
	 */
	public static byte[] soundData;
	public static Player[] players;
	public static int[] soundOffsets;
	/**
	 * Sound whose player is active, or -1.
	 */
	public static int currentSound;
	private static EventPump eventPump;
	/**
	 * Time of the last accepted sound; requests within 50 ms of it are refused.
	 */
	public static long lastSoundTime;
	/**
	 * Song to request again in showNotify; stopMusic clears it.
	 */
	public static int pendingSound;
	public static int[] soundLengths;
	/**
	 * Partition state for sortActors, shared by all recursion levels.
	 */
	public static int pivotPos;
	public static int pivotDist;
	public static Actor swapTemp;
	public static boolean soundEnabled;
	public static int soundLevel;
	public static int gearIndex;
	/**
	 * Per font, maps a character byte to a glyph frame index.
	 */
	public static short[][] glyphMap;
	/**
	 * Per font: glyph spacing, line height and space width.
	 */
	public static short[][] glyphMetrics;
	public static int fontStyle;
	public static int fontSet;
	/**
	 * Current text table, switched between textTable[0], [1] and [2] by screen.
	 */
	public static byte[][] strings;
	public static byte[][][] textTable;
	/**
	 * Pre-rendered text images indexed by text id, filled by buildTextImages.
	 */
	public static Image[] textImages;
	// Triplets of text id, font set and font style pre-rendered into images
	public static final int[] textImageIds;
	public static int textWidth;
	/**
	 * Key bit masks. Key events update heldKeys, and paint derives pressedKeys and releasedKeys
	 * from it and prevKeys once per frame.
	 */
	public static int prevKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int difficulty;
	/**
	 * Releases that arrived before paint saw the press; they are removed from heldKeys at the end
	 * of the next paint.
	 */
	private static int queuedKeys;
	/**
	 * Current state for drawState; -1 ends run.
	 */
	public static int screen;
	public static long frameTime;
	/**
	 * Set while the canvas is hidden; paint then only updates the key masks.
	 */
	public static boolean hidden;
	/**
	 * Screen to return to from the pause menu.
	 */
	public static int savedScreen;
	public static int opponentLimit;
	public static int sideCount;
	public static int raceStep;
	public static int stepCounter;
	public static int introTicks;
	public static int bannerId;
	public static int lastFont;
	public static boolean resourcesPending;
	/**
	 * Preview sheets for the eight stages, loaded from the skyline pak.
	 */
	public static SpriteAnimation[] stageSprites;
	public static int statPage;
	public static boolean blinkFlag;
	public static String messageTop;
	public static String messageBottom;
	public static short[] prizeTable;

	static {
		soundData = null;
		players = null;
		soundOffsets = null;
		currentSound = -1;
		lastSoundTime = 0L;
		pendingSound = -1;
		soundLengths = new int[6];
		soundEnabled = true;
		// Sound level ranges 0 to 3; applyVolume turns sound off at 0.
		soundLevel = 2;
		textImages = null;
		textImageIds = new int[] { 20, 0, 3, 21, 0, 3, 22, 0, 3, 23, 0, 2, 24, 0, 2, 25, 0, 2, 26, 0, 2, 27, 0, 2, 30, 0,
				3, 31, 1, 3, 32, 0, 3, 34, 0, 3, 36, 0, 3, 38, 0, 3, 40, 0, 3, 42, 0, 3, 44, 0, 3, 45, 0, 3, 46, 0, 3, 47,
				0, 3, 48, 0, 3, 49, 0, 3, 50, 0, 3, 51, 0, 3, 52, 0, 2, 53, 0, 2, 54, 0, 2, 55, 0, 2, 33, 1, 3, 35, 1, 3,
				37, 1, 3, 39, 1, 3, 41, 1, 3, 43, 1, 3, 50, 0, 3, 51, 0, 3, 56, 0, 3 };
		screen = 0;
		hidden = false;
		statPage = 0;
		blinkFlag = false;
		messageTop = "";
		messageBottom = "";
		// Money for finish places 0 to 2 in gameMode 0, indexed by finishPlace in previewSave.
		prizeTable = new short[] { 5000, 3000, 1500 };
	}

	/**
	 * Stores the effect in the first empty one of the ten effect slots and drops it when all are
	 * taken. The slots exist only after registerActor has run once.
	 */
	public static void spawnActor(Actor effect) {
		for (int slot = 0; slot < 10; slot++) {
			if (effects[slot] == null) {
				effects[slot] = effect;
				break;
			}
		}
	}

	/**
	 * Lazily creates the pools, then returns the first empty slot at or after actorCount, or -1
	 * when the pool is full. Because compactActors keeps live actors packed below actorCount, the
	 * first slot tried is normally free.
	 */
	public static int registerActor(Actor actor) {
		if (actors == null) {
			actors = new Actor[1024];
			visibleActors = new Actor[1024];
			effects = new Actor[10];
		}
		if (actorCount == 1024) {
			return -1;
		}
		for (int slot = actorCount; slot < 1024; slot++) {
			if (actors[slot] == null) {
				actors[slot] = actor;
				actorCount++;
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Mixes each of the four 8-bit channels separately, with weight as the percentage taken from
	 * second. Example: red 0 and red 200 at weight 25 give (200 * 25 + 0 * 75) / 100 = 50.
	 */
	public static int blendColor(int first, int second, int weight) {
		int result = (((second >> 24) & 0xff) * weight + ((first >> 24) & 0xff) * (100 - weight)) / 100 << 24;
		result += (((second >> 16) & 0xff) * weight + ((first >> 16) & 0xff) * (100 - weight)) / 100 << 16;
		result += (((second >> 8) & 0xff) * weight + ((first >> 8) & 0xff) * (100 - weight)) / 100 << 8;
		return result + (((second & 0xff) * weight + (first & 0xff) * (100 - weight)) / 100);
	}

	/**
	 * Draws one race view: sky and ground bands, the track with the sorted visible actors, effects
	 * around the player, then HUD and popup, and finally counts down the flash timers. On a flash
	 * frame the scene is replaced by a flat fill.
	 */
	public void renderPlay() {
		if (flashTimer == 0 && flashCooldown <= 0) {
			gfx.setColor(flashColor);
			gfx.setClip(0, 23, 128, 77);
			gfx.fillRect(0, 23, 128, 77);
			// The cooldown blocks another flash for 10 frames even if flashTimer is set to 0
			// again.
			flashCooldown = 10;
		} else {
			gfx.setColor(TrackRenderer.defaultColor);
			gfx.setClip(0, 23, 128, 77);
			gfx.fillRect(0, 23, 128, 20);
			gfx.setColor(TrackRenderer.groundColor);
			gfx.fillRect(0, 43, 128, 116);
			track.render(gfx, visibleActors, visibleCount);

			// Effects with positive distance are drawn before the player and negative distance after
			// it. An effect at distance 0 is never drawn.
			for (int slot = 0; slot < 10; slot++) {
				if (effects[slot] != null && effects[slot].distance > 0) {
					if (effects[slot].ended <= 0) {
						effects[slot].draw();
						effects[slot].update();
					} else {
						effects[slot] = null;
					}
				}
			}

			player.updateWithTarget(null);

			for (int slot = 0; slot < 10; slot++) {
				if (effects[slot] != null && effects[slot].ended <= 0) {
					if (effects[slot].distance < 0) {
						effects[slot].draw();
						effects[slot].update();
					}
					if (effects[slot].ended > 0) {
						effects[slot] = null;
					}
				}
			}
		}

		// updateGear reports through gearIndex, counter and scratch, so counter is only reused
		// after the call.
		counter = player.speed / 512;
		updateGear(counter);
		counter = targetSpeed;
		if (counter > 1000) {
			counter = 1000;
		}

		drawHud();

		// The popup may draw over the HUD and the whole upper screen.
		gfx.setClip(0, 0, 128, 116);
		if (popup != null) {
			popup.update();
			if (popup.ended >= 1) {
				popup = null;
			} else {
				popup.draw();
			}
		}

		// Both timers stop at -1, which the checks above treat as idle.
		if (flashTimer >= 0) {
			flashTimer--;
		}
		if (flashCooldown >= 0) {
			flashCooldown--;
		}
	}

	/**
	 * Groups the decimal digits in threes from the right, separated by spaces, building the output
	 * backwards one character at a time. Example: 1234567 becomes "1 234 567".
	 */
	public static String formatNumber(int value) {
		String input = "".concat(String.valueOf(String.valueOf(value)));
		String output = "";
		for (int index = 0; index < input.length(); index++) {
			if (index > 0 && index % 3 == 0) {
				output = " ".concat(String.valueOf(String.valueOf(output)));
			}
			output = String
					.valueOf(String.valueOf(input.charAt(input.length() - index - 1))).concat(
							String.valueOf(String.valueOf(output)));
		}
		return output;
	}

	/**
	 * Paints one of the menu backgrounds; id 5 and any unknown id draw nothing. The striped ones
	 * tile four frames of a menu sheet vertically, 28 px apart for sheet 0 and 25 px apart for
	 * sheet 2.
	 */
	public void drawMenuScreen(int screenId) {
		switch (screenId) {
			case 0:
				menuSprites[0].setPalette(0);
				for (int stripe = 0; stripe < 4; stripe++) {
					menuSprites[0].drawFrame(stripe, 0, -10 + stripe * 28, 0, 0);
				}
				gfx.setColor(-16777216);
				gfx.fillRect(0, 0, 128, 30);
				gfx.fillRect(0, 102, 128, 14);
				gfx.setColor(-8059902);
				gfx.fillRect(0, 30, 128, 2);
				gfx.fillRect(0, 102, 128, 1);
				menuSprites[3].drawFrame(0, 64, 13, 0, 0);
				menuSprites[3].drawFrame(1, 1, 108, 0, 0);
				return;
			case 1:
				menuSprites[0].setPalette(0);
				for (int stripe = 0; stripe < 4; stripe++) {
					menuSprites[0].drawFrame(stripe, 0, 4 + stripe * 28, 0, 0);
				}
				gfx.setColor(4653056);
				gfx.fillRect(0, 0, 128, 14);
				gfx.setColor(16735744);
				gfx.fillRect(0, 14, 128, 2);
				return;
			case 2:
				menuSprites[0].setPalette(0);
				for (int stripe = 0; stripe < 4; stripe++) {
					menuSprites[0].drawFrame(stripe, 0, 4 + stripe * 28, 0, 0);
				}
				gfx.setColor(4653056);
				gfx.fillRect(0, 0, 128, 14);
				gfx.setColor(16735744);
				gfx.fillRect(0, 14, 128, 2);
				// The extra frame appears only at the top menu level.
				if (menuDepth == 0) {
					menuSprites[3].drawFrame(2, 76, 5, 0, 0);
				}
				return;
			case 3:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 116);
				menuSprites[2].setPalette(0);
				for (int stripe = 0; stripe < 4; stripe++) {
					menuSprites[2].drawFrame(stripe, 0, 8 + stripe * 25, 0, 0);
				}
				return;
			case 4:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 116);
				menuSprites[0].setPalette(0);
				for (int stripe = 0; stripe < 4; stripe++) {
					menuSprites[0].drawFrame(stripe, 0, 4 + stripe * 28, 0, 0);
				}
				return;
			case 5:
			default:
				return;
			case 6:
				gfx.setClip(0, 0, 128, 116);
				gfx.setColor(857900);
				gfx.fillRect(0, 0, 128, 116);
				gfx.setColor(4653056);
				gfx.fillRect(0, 0, 128, 13);
				gfx.setColor(16735744);
				gfx.fillRect(0, 13, 128, 2);
				return;
		}
	}

	/**
	 * A hit of the same kind grows the combo. A different kind replaces it when the old combo has
	 * run out, or at once for kinds 37 and 31; any other kind is ignored while a combo is showing.
	 * Example: two kind-33 hits in a row give comboSize 1, and the HUD shows "2 x".
	 */
	public static void setCombo(int kind, int timer) {
		if (kind == comboKind) {
			comboSize++;
		} else if (comboTimer == 0) {
			comboSize = 0;
		} else if (kind != 37 && kind != 31) {
			return;
		} else {
			comboSize = 0;
		}

		comboKind = kind;
		comboTimer = timer;
	}

	/**
	 * Redraws the race HUD by dirty areas: place and mode icon, lap count, speed cells, score,
	 * combo and banner, speedometer digits and the five-cell gauge. It also consumes lapCrossed.
	 * Once the finish is fixed and the player has slowed below 256, it shows the result and after
	 * about 30 frames switches to screen 2.
	 */
	public void drawHud() {
		SpriteAnimation hud = sprites[36];
		if (hudSpinner == null) {
			hudSpinner = new Actor(hud, -1, null, false);
		}

		// Runs every frame after the finish; prizeWon records whether the place earns a prize in
		// the current mode.
		if (finishPlace != -1 && player.speed < 256) {
			player.state[2] = 0;
			int glyph = hud.frameIndex(2, finishPlace);

			if (gameMode == 0) {
				if (finishPlace <= 2) {
					prizeWon = 1;
				} else {
					prizeWon = 0;
				}
			} else if (finishPlace != 0) {
				prizeWon = 0;
			} else {
				prizeWon = 1;
			}

			gfx.setColor(0);
			if (prizeWon == 1) {
				hud.drawFrame(glyph, 64, 35, 0, 0);
				if ((frameTick & 1) == 1) {
					bannerId = -1;
				}
				fontSet = 0;
				fontStyle = 0;
				gfx.setColor(-18158);
				gfx.fillRect(0, 44, 128, 19);
				drawTextBytes(strings[23], 64, 42, 17);

				if (gameMode == 0) {
					if (finishPlace == 0) {
						// Same amounts as prizeTable, used here only for display and for the
						// roundScore addition below.
						counter = 5000;
					} else if (finishPlace == 1) {
						counter = 3000;
					} else if (finishPlace == 2) {
						counter = 1500;
					}

					fontSet = 1;
					fontStyle = 0;
					if ((frameTick & 1) == 0) {
						drawText(String.valueOf(String.valueOf(new StringBuffer("s ")
								.append(counter).append(" s"))), 64, 64, 17);
					} else {
						drawText(String.valueOf(String.valueOf(new StringBuffer("$ ")
								.append(counter).append(" $"))), 64, 64, 17);
					}
					fontSet = 0;
				}
			} else {
				hud.drawFrame(glyph, 64, 39, 0, 0);
				gfx.setColor(0);
				gfx.fillRect(0, 50, 128, 16);
				drawTextBytes(strings[24], 64, 51, 17);
				bannerId = -1;
			}

			// bannerTimer counts up here from whatever the lap banner left, so the exit waits
			// until it passes 30.
			if (player.speed < 256 && bannerTimer++ > 30) {
				frameTick = 0;
				screen = 2;
				if (gameMode == 0 && prizeWon == 1) {
					// The place prize goes into roundScore once, on the frame that leaves for
					// screen 2; counter still holds it from above.
					roundScore += counter;
				}
				return;
			}
		}

		// Each lap crossing fills one gauge cell, up to five, and starts a lap banner. The third
		// crossing fixes finishPlace from rankPos and saves the outcome through previewSave before
		// any result screen.
		if (lapCrossed) {
			lapCrossed = false;
			lapsDone++;
			if (lapsDone > 3) {
				lapsDone = 3;
			}
			if (player.state[3] < 5) {
				player.state[3]++;
			}

			redrawAll = true;
			if (finishPlace == -1 && lapsDone <= 3) {
				banner = null;
				// Lap banners are text images 20, 21 and 22 for laps 1 to 3.
				bannerId = 20 + lapsDone - 1;
				bannerTimer = 20;

				if (lapsDone == 3) {
					if (bonusActor != null) {
						bonusActor.stage = 98;
					}
					finishPlace = rankPos;
					previewSave();
					if ((finishPlace <= 2 && gameMode == 0) || (finishPlace == 0 && gameMode == 1)) {
						playSound(0, 1, soundLevel, 10);
					} else {
						playSound(1, 1, soundLevel, 10);
					}
				}
			}
		}

		if (redrawAll) {
			gfx.setColor(0);
			gfx.setClip(0, 0, 128, 23);
			gfx.fillRect(0, 0, 128, 23);
		}

		if (redrawAll || redrawCoins) {
			gfx.setColor(0);
			gfx.setClip(0, 0, 28, 23);
			gfx.fillRect(0, 0, 28, 23);
			// Shows the fixed finish place after the race ends and the live rank before.
			hud.drawFrame(hud.frameIndex(1, (finishPlace != -1) ? finishPlace : rankPos), 0, 0, 0, 0);
			if (gameMode == 0) {
				int glyph = hud.frameIndex(15, 0);
				hud.drawFrame(glyph, 0, 0, 0, 0);
			} else {
				int glyph = hud.frameIndex(20, 0);
				hud.drawFrame(glyph, 0, 0, 0, 0);
			}
			redrawCoins = false;
		}

		if (redrawAll) {
			gfx.setColor(0);
			gfx.setClip(104, 0, 24, 21);
			gfx.fillRect(104, 0, 24, 21);
			hud.drawFrame(hud.frameIndex(12, 0), 128, 0, 0, 0);
			// The lap counter shows the lap being driven, lapsDone + 1, capped at 3.
			hud.drawFrame(hud.frameIndex(0, (lapsDone + 1 > 3) ? 3 : (lapsDone + 1)), 110, 23, 0, 0);
			hud.drawFrame(hud.frameIndex(17, 0), 128, -2, 0, 0);
		}

		// When nothing forces a redraw, speedLevel is recomputed from targetSpeed, and a change
		// only marks the cells dirty, so they are repainted on the next frame.
		if (redrawAll || redrawSpeed || shakeTimer > 0) {
			gfx.setColor(0);
			gfx.setClip(38, 2, 52, 8);
			gfx.fillRect(38, 2, 52, 8);

			// During a shake the cells alternate between empty and full from frame to frame.
			if (shakeTimer > 0 && (shakeTimer & 1) == 0) {
				counter = 0;
			} else {
				counter = speedLevel;
			}

			for (int slot = 0; slot < counter; slot++) {
				hud.drawFrame(hud.frameIndex(16, 0), 44 + slot * 10, 2, 0, 0);
			}
			for (int slot = counter; slot < 5; slot++) {
				hud.drawFrame(hud.frameIndex(16, 1), 44 + slot * 10, 2, 0, 0);
			}

			shakeTimer--;
			redrawSpeed = false;
		} else {
			counter = targetSpeed / 200;
			if (counter != speedLevel) {
				speedLevel = counter;
				redrawSpeed = true;
				if (bonusActor != null) {
					bonusActor.stage = 98;
				}
			}
		}

		if (redrawAll || redrawScore || comboTimer > 0) {
			gfx.setColor(0);
			gfx.setClip(29, 11, 74, 12);
			gfx.fillRect(29, 11, 74, 12);
			fontSet = 1;
			fontStyle = 0;
			// During a combo the score alternates between two prefix glyphs on odd and even
			// frames.
			if (comboTimer > 0 && (comboTimer & 1) != 0) {
				drawText(String.valueOf(String.valueOf(new StringBuffer("s ")
						.append(roundScore).append(" s"))), 64, 21, 33);
			} else {
				drawText(String.valueOf(String.valueOf(new StringBuffer("$ ")
						.append(roundScore).append(" $"))), 64, 21, 33);
			}
			fontSet = 0;
			redrawScore = false;
		}

		gfx.setClip(0, 0, 128, 116);
		// With a repeated combo, a count such as "3 x " is drawn to the left of the first text
		// image, using the width drawTextImage just stored in textWidth.
		if (comboTimer > 0) {
			comboTimer--;
			if (comboSize > 0) {
				drawTextImage(comboKind, 128, 35, 24);
				fontSet = 1;
				fontStyle = 0;
				drawText(String.valueOf(String.valueOf(new StringBuffer(String
						.valueOf(String.valueOf(comboSize + 1)))
						.append(" x "))), 128 - textWidth, 35, 24);
				fontSet = 0;
				fontStyle = 3;
				drawTextImage(comboKind + 1, 128, 25, 24);
				fontStyle = 2;
			} else {
				fontSet = 1;
				fontStyle = 0;
				drawTextImage(comboKind, 128, 35, 24);
				fontSet = 0;
				fontStyle = 3;
				drawTextImage(comboKind + 1, 128, 25, 24);
				fontStyle = 2;
			}

			if (comboTimer == 0) {
				comboKind = -1;
				comboSize = 0;
			}
		}

		// When the banner runs out it also ends any combo, so both disappear together.
		if (bannerId != -1) {
			if (--bannerTimer > 0) {
				drawTextImage(bannerId, 0, 25, 20);
			} else {
				banner = null;
				comboKind = -1;
				comboSize = 0;
				comboTimer = 0;
				bannerId = -1;
			}
		}

		if (redrawAll) {
			gfx.setColor(0);
			gfx.setClip(0, 100, 128, 16);
			gfx.fillRect(0, 100, 128, 16);
		}

		if (redrawAll) {
			hud.drawFrame(hud.frameIndex(19, 0), 128, 116, 0, 0);
		}

		if (redrawAll) {
			int glyph = speedInKmh ? hud.frameIndex(13, 0) : hud.frameIndex(14, 0);
			hud.drawFrame(glyph, 128, 116, 0, 0);
		}

		gfx.setColor(0);
		gfx.setClip(86, 100, 26, 16);
		gfx.fillRect(86, 100, 26, 16);

		// Speed in display units for the speedInKmh setting: speed / 512 when it is set, speed /
		// 824 otherwise.
		if (speedInKmh) {
			counter = player.speed / 512;
		} else {
			counter = player.speed / 824;
		}

		if (counter < 0) {
			counter = 0;
		}

		// Up to three digits are drawn right to left, 6 px apart from x 100. Example: speed 61440
		// with speedInKmh gives 120, drawn as 0 at 100, 2 at 94 and 1 at 88. A value of 1000 or
		// more shows only its last three digits.
		int digitBase = hud.frameIndex(0, 0);
		work = 100;

		hud.drawFrame(digitBase + (counter % 10), work, 114, 0, 0);
		counter /= 10;
		if (counter > 0) {
			work -= 6;
			hud.drawFrame(digitBase + (counter % 10), work, 114, 0, 0);
			counter /= 10;
			if (counter > 0) {
				work -= 6;
				hud.drawFrame(digitBase + (counter % 10), work, 114, 0, 0);
			}
		}

		if (redrawAll || redrawGauge) {
			gfx.setClip(0, 100, 128, 16);
			for (int slot = 0; slot < 5; slot++) {
				int glyph;
				// Cells below state[3] are full. The cell at state[3] blinks while state[2] is
				// nonzero.
				if (slot < player.state[3]) {
					glyph = hud.frameIndex(11, 1);
				} else if (slot == player.state[3] && player.state[2] != 0) {
					glyph = hud.frameIndex(11, 1 + (frameTick & 1));
				} else {
					glyph = hud.frameIndex(11, 0);
				}
				hud.drawFrame(glyph, slot * 11, 112, 0, 0);
			}
			redrawGauge = false;
		}

		redrawAll = false;
	}

	/**
	 * Performs one loading stage per call, chosen by introStep rather than the step argument, and
	 * returns true once stage 3 is reached. Stage 0 paints a splash frame, stage 1 loads the
	 * remaining sprites, the various tables and the stage previews, stage 2 the font metrics and
	 * stage 3 the sounds.
	 */
	public boolean loadStep(int step) {
		switch (introStep) {
			case 0:
				gfx.setClip(0, 0, 128, 116);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 116);
				setMessages("", "");
				// Random must exist before randomRange is used by the menus.
				random = new Random();
				// Sheet 0 opens the sprite pak. Stage 1 continues reading the same stream, so
				// sheets must load in index order.
				loadSprites(0);
				SpriteAnimation.setGraphics(gfx);
				sprites[0].drawFrame(0, 14, 44, 0, 0);
				introStep++;
				return false;
			case 1:
				for (int slot = 0; slot < 40; slot++) {
					if (slot != 0) {
						loadSprites(slot);
					}
				}
				loadVarious();
				stageSprites = new SpriteAnimation[8];
				// The eight preview sheets are read back to back from entry 0 of the skyline pak.
				openPak("/SKYLINE.pak", 0);
				for (int slot = 0; slot < 8; slot++) {
					stageSprites[slot] = new SpriteAnimation();
					stageSprites[slot].load(stream);
					stageSprites[slot].prepare();
					stageSprites[stageChoice].selectFrame(0);
				}
				try {
					stream.close();
					stream = null;
				} catch (Exception ignored) {
				}
				introStep++;
				System.gc();
				return false;
			case 2:
				loadCharMetrics();
				introStep++;
				return false;
			case 3:
				loadSounds();
		}
		return true;
	}

	/**
	 * Step 0 clears the previous race and pre-renders the race text images from textTable[1]. Each
	 * later step advances loadRaceStep, with counter as its step, until it reports completion.
	 * Then race money, speed and tallies are reset, and gameMode 1 starts at a speed level and
	 * prize set by raceClass.
	 */
	public boolean setupStage(int step) {
		params = new int[5];
		if (step == 0) {
			setMessages("", "");
			drawHeader();
			resetRace();
			strings = textTable[1];
			buildTextImages();
			return false;
		}

		if (loadRaceStep(stageChoice, counter++)) {
			if (menuPath[1] == 1) {
				savedLaps = TrackRenderer.timeLimit;
			} else {
				TrackRenderer.timeLimit = savedLaps;
			}

			prizeWon = 0;
			roundScore = 0;
			bonusCount = 0;
			attempts = 0;
			// In each challenge class targetSpeed / 200 equals speedLevel, for example 600 / 200 =
			// 3 for class 1, so drawHud sees no change on the first frame.
			if (gameMode != 1) {
				targetSpeed = 0;
				speedLevel = 0;
			} else if (raceClass == 0) {
				targetSpeed = 400;
				speedLevel = 2;
				bonusPrize = 5000;
			} else if (raceClass == 1) {
				targetSpeed = 600;
				speedLevel = 3;
				bonusPrize = 10000;
			} else if (raceClass == 2) {
				targetSpeed = 1000;
				speedLevel = 5;
				bonusPrize = 25000;
			}

			for (int slot = 0; slot < 8; slot++) {
				tallies[slot] = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * The file holds two byte tables, two short tables and two int tables. Each starts with a
	 * 16-bit little-endian count, and all values are little-endian. Table 0 must hold at least 256
	 * bytes for sqrtTable. Any exception leaves the tables partly filled.
	 */
	public void loadVarious() {
		openPak("/VARIOUS.pak", 0);

		int table = 0;
		try {
			for (; table < 2; table++) {
				// Two bytes form the little-endian count; for example 0x10 then 0x01 give 272.
				int total = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);

				tableBytes[table] = new byte[total];
				for (int slot = 0; slot < total; slot++) {
					tableBytes[table][slot] = (byte) (stream.read() & 0xFF);
				}
			}

			// Copied out so magnitude can read the values without masking.
			for (int slot = 0; slot < 256; slot++) {
				sqrtTable[slot] = tableBytes[0][slot] & 0xFF;
			}

			for (int shorts = 0; shorts < 2; shorts++) {
				int total = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);
				tableShorts[shorts] = new short[total];

				for (int slot = 0; slot < total; slot++) {
					tableShorts[shorts][slot] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
				}
			}

			for (int ints = 0; ints < 2; ints++) {
				int total = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);

				prizeThresholds[ints] = new int[total];
				for (int slot = 0; slot < total; slot++) {
					// Four bytes, lowest first.
					prizeThresholds[ints][slot] = (stream.read() & 0xFF)
							| ((stream.read() & 0xFF) << 8)
							| (((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 24));
				}
			}

			try {
				stream.close();
				stream = null;
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Runs one loading step per call, selected by raceStep, and returns true after step 5, which
	 * also resets raceStep to 0. Step 1 builds the track and player, step 2 adjusts speed factors
	 * and counts opponents, step 3 creates one opponent per call, step 4 prepares one side
	 * spawner's sheet per call and step 5 finishes the palettes.
	 */
	public boolean loadRaceStep(int stage, int step) {
		switch (raceStep) {
			case 0:
				resourcesPending = true;
				stepCounter = 0;
				raceStep = 1;
				break;
			case 1:
				track = new TrackRenderer(stage);

				params = new int[10];
				track.buildSpriteSet(TrackRenderer.trackType);
				params[1] = 14;

				// The player's sheet comes from byte 1 of its car's 65-byte record.
				player = new Actor(sprites[carData[carIndex * 65 + 1]], 1, params, true);
				player.palette = paintIndex;

				Actor.shadow = new Actor(sprites[37], 7, null, false);
				Actor.shadow.sheet.buildPalettes(6, 0, 255, TrackRenderer.palette);
				raceStep = 2;
				break;
			case 2:
				// Every speed factor but index 1 is lowered by 22; index 1 is saved and written
				// back.
				scratch = TrackRenderer.speedFactors[1];
				for (int slot = 0; slot < 5; slot++) {
					TrackRenderer.speedFactors[slot] = (byte) (TrackRenderer.speedFactors[slot] - 22);
				}
				TrackRenderer.speedFactors[1] = (byte) scratch;

				params = new int[10];
				if (gameMode == 0) {
					// In gameMode 0 each opponent takes seven bytes of opponentData; the challenge
					// has a single opponent.
					counter = TrackRenderer.opponentData.length / 7;
				}
				if (gameMode == 1) {
					counter = 1;
				}

				opponentCount = counter;
				opponentLimit = counter;
				sideCount = TrackRenderer.sideCount;
				stepCounter = 0;
				raceStep = 3;
				break;
			case 3:
				if (params.length != 6) {
					params = null;
					System.gc();
					params = new int[6];
				}

				loadTicks++;
				scratch = stepCounter;
				params[0] = scratch;
				// params[3] is the 16-bit little-endian value from bytes 0 and 1 of the opponent's
				// record, and params[4] is its byte 3.
				params[3] = (TrackRenderer.opponentData[(scratch * 7) + 0] & 0xFF)
						| ((TrackRenderer.opponentData[(scratch * 7) + 1] & 0xFF) << 8);
				params[4] = TrackRenderer.opponentData[(scratch * 7) + 3];
				params[5] = carIndex;

				lastSpawned = new Actor(sprites[carData[(params[5] * 65) + 1]], 4, params,
						true);

				// Palettes are built once per sheet: a sheet that already has subPal was prepared
				// for an earlier actor.
				if (lastSpawned.sheet.subPal == null) {
					if (carIndex != params[5]) {
						lastSpawned.palette = TrackRenderer.opponentData[(scratch * 7) + 6];
						lastSpawned.sheet.setPalette(lastSpawned.palette);
					}
					lastSpawned.sheet.buildPalettes(6, 0, 255, TrackRenderer.palette);
				}

				stepCounter++;
				// After the last opponent, rankPos equals opponentCount, so the player starts
				// behind all of them.
				if (stepCounter >= opponentLimit) {
					rankPos = opponentCount;
					startIndex = actorBase + opponentCount - 2;
					endIndex = actorBase + opponentCount;
					stepCounter = 0;
					raceStep = 4;
				}
				break;
			case 4:
				idx = stepCounter;
				if (sprites[TrackRenderer.spawners[idx][2]] != null) {
					if (TrackRenderer.spawners[idx][2] == 0) {
						for (int slot = 0; slot < sideCount; slot++) {
						}
					} else if (sprites[TrackRenderer.spawners[idx][2]].subPal == null) {
						try {
							sprites[TrackRenderer.spawners[idx][2]].buildPalettes(6, 0, 255, TrackRenderer.palette);
						} catch (Exception e) {
						}

						// The player's own sheet keeps its palette. Sheets 20 and 21 get palette
						// 0, and others take the palette in spawner entry 7.
						if (carData[(carIndex * 65) + 1] != TrackRenderer.spawners[idx][2]) {
							if (TrackRenderer.spawners[idx][2] != 20 && TrackRenderer.spawners[idx][2] != 21) {
								sprites[TrackRenderer.spawners[idx][2]].setPalette(TrackRenderer.spawners[idx][7]);
							} else {
								sprites[TrackRenderer.spawners[idx][2]].setPalette(0);
							}
						}
					}
				}

				stepCounter++;
				if (stepCounter >= sideCount) {
					stepCounter = 0;
					raceStep = 5;
				}
				break;
			case 5:
				sprites[32].buildPalettes(6, 0, 255, TrackRenderer.palette);
				sprites[38].buildPalettes(6, 0, 255, TrackRenderer.palette);
				sprites[39].buildPalettes(6, 0, 255, TrackRenderer.palette);
				System.gc();

				resourcesPending = false;
				raceStep = 0;
				return true;
		}

		return false;
	}

	/**
	 * Reads entry 3 of the various pak. For each of the two fonts it reads a glyph count, the
	 * highest character code (the map gets one more slot), three metrics, then one code per glyph
	 * in glyph order. Example: codes 65 then 66 set glyphMap[font][65] = 0 and [66] = 1; codes
	 * never listed map to glyph 0.
	 */
	public void loadCharMetrics() {
		glyphMap = new short[2][];
		glyphMetrics = new short[2][3];
		openPak("/VARIOUS.pak", 3);

		try {
			for (int font = 0; font < 2; font++) {
				short count = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
				glyphMap[font] = new short[((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8)) + 1];

				for (short slot = 0; slot < 3; slot++) {
					glyphMetrics[font][slot] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
				}

				for (short glyph = 0; glyph < count; glyph++) {
					glyphMap[font][(stream
							.read() & 0xFF) | ((stream.read() & 0xFF) << 8)] = glyph;
				}
			}
		} catch (Exception e) {
		}

		try {
			stream.close();
			stream = null;
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Loads the first six entries of the sound pak into one array and records each slice. Example:
	 * sizes 100 and 200 give offsets 0, 100 and 300. The event pump is started even when loading
	 * fails; run creates it, so run must have started first.
	 */
	public static void loadSounds() {
		try {
			System.gc();
			players = new Player[8];
			soundOffsets = new int[9];
			int total = 0;
			soundOffsets[0] = 0;

			openPak("/SOUNDS.pak", 0);
			for (int slot = 0; slot < 6; slot++) {
				total += pakSizes[slot];
				soundLengths[slot] = pakSizes[slot];
				soundOffsets[slot + 1] = total;
			}

			soundData = new byte[total];
			stream.read(soundData, 0, total);
			stream.close();
		} catch (Exception e) {
		}

		eventPump.start();
	}

	/**
	 * Index 0 must come first: it opens the sprite pak, and each later index reads the next sheet
	 * from the same stream. Index 39 closes the stream and returns true.
	 */
	public boolean loadSprites(int index) {
		if (index == 0) {
			if (sprites == null) {
				sprites = new SpriteAnimation[40];
			}
			openPak("/SPRITE.pak", 0);
		}

		sprites[index] = new SpriteAnimation();
		sprites[index].load(stream);
		if (resourcesPending) {
			sprites[index].frames = null;
		}
		sprites[index].prepare();

		if (index == 39) {
			try {
				stream.close();
				stream = null;
			} catch (Exception e) {
			}

			System.gc();
			return true;
		}
		return false;
	}

	/**
	 * Reads three text tables from the text pak. Each is a 16-bit count, that many 16-bit lengths
	 * and then the string bytes. A failure inside one table is caught, and the next table is still
	 * attempted.
	 */
	public void loadText() {
		openPak("/TEXT_EN.pak", 0);
		textTable = new byte[3][][];

		for (int language = 0; language < 3; language++) {
			try {
				counter = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
				textTable[language] = new byte[counter][];
				textLengths = new short[counter];

				for (int slot = 0; slot < counter; slot++) {
					textLengths[slot] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
				}
				for (int line = 0; line < counter; line++) {
					textBuffer = new byte[textLengths[line]];
					stream.read(textBuffer);
					textTable[language][line] = textBuffer;
				}
			} catch (Exception e) {
			}
		}

		try {
			stream.close();
			stream = null;
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Step 0 clears the screen and opens the menu pak. Steps 0 to 11 each load one menu sheet, and
	 * step 12 reads the car count and 65 bytes per car, closes the stream and returns true. The
	 * loading bar grows to 128 * step / 12 px, so step 6 draws 64 px.
	 */
	public boolean loadMenuStep(int step) {
		if (step == 0) {
			resetRace();
			gfx.setColor(0);
			gfx.fillRect(0, 0, 128, 116);
			strings = textTable[0];
			fontStyle = 0;
			drawTextBytes(strings[31], 124, 110, 40);
			gfx.setColor(12593);
			gfx.fillRect(0, 114, 128, 1);

			if (menuSprites == null) {
				menuSprites = new SpriteAnimation[13];
			}
			openPak("/MENU.pak", 0);
		}

		if (step == 12) {
			try {
				carCount = (byte) stream.read();
				carData = new byte[carCount * 65];
				stream.read(carData);
			} catch (Exception e) {
			}
		} else {
			menuSprites[step] = new SpriteAnimation();
			menuSprites[step].load(stream);
			menuSprites[step].prepare();
		}

		if (step == 12) {
			try {
				stream.close();
				stream = null;
			} catch (Exception e) {
			}

			System.gc();
			return true;
		}
		gfx.setColor(6521988);
		gfx.fillRect(0, 114, 128 * step / 12, 1);
		return false;
	}

	/**
	 * Horizontal offset of menu row row during the slide-in that starts when frameTick is set to
	 * -11. Forward, row 0 starts (0 - 5 + 11) * 20 = 120 px to the right and arrives at frameTick
	 * -5, with each lower row one frame later. In reverse the offset is negative, -220 for row 0
	 * at the start, so rows slide in from the left.
	 */
	public int rowOffset(int row) {
		if (menuReverse) {
			int offset;
			if ((offset = -row - frameTick) < 0) {
				offset = 0;
			}
			return -offset * 20;
		}
		int offset;
		if ((offset = row - 5 - frameTick) < 0) {
			offset = 0;
		}
		return offset * 20;
	}

	/**
	 * Acts on a chosen menu entry. Entry 14 starts a quick race with a random unlocked car and
	 * stage, 18 and 17 jump to screens 24 and 9, and any other entry pushes a menu level whose
	 * table row is stored in menuPath. While challengeLocked is set, entry 15 goes straight to
	 * stage select.
	 */
	public void menuSelect(int menuId) {
		if (menuId == 14) {
			// randomRange excludes its upper bound, so this picks the index of an unlocked car.
			carIndex = randomRange(0, unlockedCount);
			stageChoice = randomRange(0, unlockedStages);
			clearMenu();
			gameMode = 0;
			frameTick = 0;
			screen = 5;
			return;
		}

		if (menuId == 18) {
			screen = 24;
			return;
		}

		if (menuId == 17) {
			screen = 9;
			return;
		}

		menuDepth++;
		menuCursor[menuDepth] = 0;
		if (menuDepth == 1) {
			if (menuId == 15) {
				if (challengeLocked) {
					gameMode = 0;
					menuPath[menuDepth] = 2;
					playSound(5, -1, soundLevel, 10);
				} else {
					menuPath[menuDepth] = 1;
				}
			} else if (menuId == 16) {
				menuPath[menuDepth] = 5;
			}
		} else if (menuDepth == 2) {
			if (menuId == 19) {
				gameMode = 0;
				menuPath[menuDepth] = 2;
				playSound(5, -1, soundLevel, 10);
			} else if (menuId == 20) {
				gameMode = 1;
				menuPath[menuDepth] = 4;
			}
		} else if (menuDepth == 3 && menuPath[2] == 4) {
			stageChoice = randomRange(0, unlockedStages);
			// The class is the cursor position on the previous level.
			raceClass = menuCursor[(menuDepth - 1)];
			menuPath[menuDepth] = 3;
			playSound(2, -1, soundLevel, 10);
		}
		menuItems = menuTable[menuPath[menuDepth]];
	}

	/**
	 * Drops the menu sheets and cursor so their memory can be reclaimed before a race loads.
	 */
	public void clearMenu() {
		for (int slot = 0; slot < 13; slot++) {
			menuSprites[slot] = null;
		}
		cursorActor = null;
		popup = null;
		System.gc();
	}

	/**
	 * Clears every key mask so no key stays held while the canvas is hidden.
	 */
	public void hideNotify() {
		hidden = true;
		prevKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * On return, a race in progress draws one frame and opens the pause menu, and a confirm dialog
	 * goes back to the pause menu or the menus. A song remembered in pendingSound is requested
	 * again.
	 */
	public void showNotify() {
		prevKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		// -11 restarts menu slide-ins.
		frameTick = -11;
		hidden = false;
		redrawAll = true;

		if (screen != 1 && screen != 2 && screen != 17) {
			if (screen == 7 || screen == 8) {
				renderPlay();
				savedScreen = screen;
				menuIndex = 0;
				frameTick = 0;
				screen = 12;
			} else if (screen == 4) {
				if (yesNoMode) {
					frameTick = 1;
					menuIndex = 0;
					renderPlay();
					menuIndex = 0;
					frameTick = 0;
					screen = 12;
				} else {
					frameTick = 0;
					screen = 3;
				}

				clearKeys();
				setMessages("", "");
			}
		} else {
			frameTick = 0;
		}

		if (pendingSound != -1) {
			playSound(pendingSound, -1, soundLevel, 10);
		}
	}

	/**
	 * Opens a pak whose header is a 16-bit little-endian entry count followed by one 32-bit
	 * little-endian offset per entry; offsets count from the end of the header. Example: with 3
	 * entries the header is 2 + 12 = 14 bytes, so an entry at offset 500 starts at byte 514. The
	 * stream is left at the entry start.
	 */
	public static boolean openPak(String pakPath, int index) {
		if (pakPath == pakName) {
			if (stream != null) {
				try {
					stream.close();
					stream = null;
				} catch (Exception ignored) {
				}
			}
			try {
				stream = pakName.getClass().getResourceAsStream(pakName);
				// For a pak whose header is already cached, the stream is reopened from the start
				// and skips header and offset together.
				stream.skip(pakOffsets[index] + pakHeaderSize);
				return true;
			} catch (Exception e) {
				return true;
			}
		}

		pakName = pakPath;
		try {
			stream = pakName.getClass().getResourceAsStream(pakPath);
			pakCount = (stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8);
			pakHeaderSize = 2 + (pakCount << 2);
			pakOffsets = new int[pakCount];
			pakSizes = new int[pakCount];

			for (int slot = 0; slot < pakCount; slot++) {
				pakOffsets[slot] = (stream.read() & 0xFF)
						| ((stream.read() & 0xFF) << 8)
						| (((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 24));
				if (slot != 0) {
					// Sizes come from consecutive offsets, so the last entry's size stays 0.
					pakSizes[slot - 1] = pakOffsets[slot] - pakOffsets[slot - 1];
				}
			}

			// A negative index only parses the header and leaves stream null.
			if (index < 0) {
				try {
					stream.close();
					stream = null;
				} catch (Exception ignored) {
				}

				System.gc();
			} else if (index >= 0 || index < pakCount) {
				stream.skip(pakOffsets[index]);
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Level 0 stops music and disables sound. Otherwise sound is enabled, and with notify the
	 * volume of player 4 is set to (level + 1) * 25, which is 75 for level 2, and sound 4 is
	 * requested.
	 */
	public static void applyVolume(boolean notify) {
		if (players == null) {
			return;
		}

		try {
			if (soundLevel == 0) {
				stopMusic();
				soundEnabled = false;
				return;
			}

			soundEnabled = true;
			if (!notify) {
				return;
			}

			if (players[4] != null) {
				((VolumeControl) ((Controllable) players[4]).
						getControl("VolumeControl")).setLevel((soundLevel + 1) * 25);
			}

			playSound(4, -1, soundLevel, 10);
		} catch (Exception e) {
		}
	}

	/**
	 * Hands the request to the event pump with the volume scaled to (volume + 1) * 25. Nothing is
	 * sent when sound is off or the last sound started less than 50 ms ago. A loop count of -1 is
	 * passed on as 0.
	 */
	public static void playSound(int song, int loops, int volume, int fallback) {
		if (!soundEnabled) {
			return;
		}

		long now = System.currentTimeMillis();
		if (loops == -1) {
			loops = 0;
		}

		if (now - lastSoundTime >= 50L) {
			eventPump.enqueue(song, loops, (volume + 1) * 25);
		}
	}

	/**
	 * Plays one of the six sounds from its slice of soundData. Songs 0 and 1 stop whatever is
	 * playing; a song from 2 up stops a different current song and is remembered in pendingSound.
	 * Requests within 50 ms of the last one are refused, replaying the current song restarts its
	 * player, and an id outside 0 to 5 is only recorded as current.
	 */
	public boolean playMusic(int song, int loops, int volume) {
		if (song < 2 || (song >= 2 && song != currentSound)) {
			stopMusic();
			if (song >= 2) {
				pendingSound = song;
			}
		}

		// A loop count of 0 becomes -1, which Player.setLoopCount treats as looping indefinitely.
		if (loops == 0) {
			loops = -1;
		}

		long now = System.currentTimeMillis();
		int sameSong = 0;

		try {
			if (currentSound != -1 && currentSound < 6) {
				if (now - lastSoundTime < 50L) {
					return false;
				}

				if (currentSound == song) {
					sameSong = 1;
				}

				if (song < 6 && song >= 0) {
					synchronized (players) {
						if (sameSong == 0 && players[currentSound] != null && players[currentSound].getState() != Player.CLOSED) {
							players[currentSound].close();
						}
					}
					currentSound = -1;
				}
			}

			if (song >= 6 || song < 0) {
				currentSound = song;
				lastSoundTime = now;
				return true;
			}

			ByteArrayInputStream songStream;
			(songStream = new ByteArrayInputStream(soundData, soundOffsets[song], soundLengths[song])).reset();
			synchronized (players) {
				if (sameSong != 0) {
					if (players[song] != null) {
						// Replaying the current song restarts its existing player instead of creating
						// a new one.
						if (players[song].getState() == Player.STARTED) {
							try {
								players[song].stop();
							} catch (MediaException ignored) {
							}
							try {
								players[song].start();
							} catch (MediaException ignored) {
							}
						}

						if (players[song].getState() == Player.PREFETCHED) {
							try {
								players[song].start();
							} catch (MediaException ignored) {
							}
						}
					}
				} else {
					// A player is created once per song slot and reused until stopMusic closes and
					// clears it.
					if (players[song] == null) {
						players[song] = Manager.createPlayer(songStream, "audio/midi");
					}
					players[song].addPlayerListener(cMIDlet.instance);
					players[song].setLoopCount(loops);
					if (players[song].getState() != Player.CLOSED) {
						try {
							players[song].realize();
							VolumeControl control;
							if ((control = ((VolumeControl) ((Controllable) players[song])
									.getControl(
											"javax.microedition.media.control.VolumeControl")))
									!= null) {
								control.setLevel(volume);
							}
						} catch (MediaException ignored) {
						}
					}

					// A player still UNREALIZED after a failed realize is not started.
					if (players[song].getState() != Player.UNREALIZED) {
						try {
							players[song].start();
						} catch (MediaException ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			return true;
		}

		currentSound = song;
		lastSoundTime = now;
		return true;
	}

	/**
	 * Closes and forgets the current player so the next request builds a fresh one. lastSoundTime
	 * moves far into the past so that request is not refused by the 50 ms check.
	 */
	public static void stopMusic() {
		pendingSound = -1;

		try {
			if (currentSound != -1 && currentSound < 6) {
				synchronized (players) {
					if (players[currentSound] != null) {
						players[currentSound].close();
					}
					players[currentSound] = null;
				}
			}

			currentSound = -1;
			lastSoundTime = -1000000L;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Quicksort by ascending distance, with the last element as pivot. The pivot fields are shared
	 * statics, which works because each recursive call finishes before they are read again.
	 */
	public static void sortActors(int low, int high) {
		if (high <= low) {
			return;
		}

		int partition = low - 1;
		pivotPos = high;
		pivotDist = visibleActors[high].distance;

		while (true) {
			if (visibleActors[++partition].distance < pivotDist) {
				continue;
			}
			while (pivotDist < visibleActors[--pivotPos].distance && pivotPos != low) {
			}

			// Once the scans cross, the pivot is swapped into its final place at partition and
			// each side is sorted.
			if (partition >= pivotPos) {
				swapTemp = visibleActors[partition];
				visibleActors[partition] = visibleActors[high];
				visibleActors[high] = swapTemp;
				sortActors(low, partition - 1);
				sortActors(partition + 1, high);
				return;
			}

			swapTemp = visibleActors[partition];
			visibleActors[partition] = visibleActors[pivotPos];
			visibleActors[pivotPos] = swapTemp;
		}
	}

	/**
	 * Only marks the actor; compactActors removes it later, so indexes held by loops over actors
	 * stay valid during the frame.
	 */
	public static void retireActor(Actor actor) {
		actor.removed = true;
		removedCount++;
	}

	/**
	 * Fills each removed slot with the last live actor and checks the same slot again, stopping
	 * once removedCount reaches 0. Order is not kept: A, B (removed), C with actorCount 3 becomes
	 * A, C with actorCount 2.
	 */
	public void compactActors() {
		for (int slot = 0; slot < actorCount; slot++) {
			if (actors[slot].removed) {
				actorCount--;
				actors[slot] = actors[actorCount];
				actors[actorCount] = null;
				removedCount--;
				slot--;

				if (removedCount == 0) {
					break;
				}
			}
		}
	}

	/**
	 * The record is 9 bytes: sound level, challengeLocked, unlockedCount, unlockedStages, speedInKmh, then
	 * money as a big-endian 32-bit value. When saving, the first record found is overwritten, or a
	 * new one is added if the store is empty.
	 */
	public boolean saveLoadRecord(boolean saving) {
		RecordStore store = null;

		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Asphalt", true)).enumerateRecords(null, null, false);
			if (saving) {
				byte[] record;
				(record = new byte[9])[0] = (byte) soundLevel;
				record[(1)] = (byte) (challengeLocked ? 1 : 0);
				record[(2)] = (byte) unlockedCount;
				record[(3)] = (byte) unlockedStages;
				record[(4)] = (byte) (speedInKmh ? 1 : 0);
				// Example: 70000 is written as 0x00, 0x01, 0x11, 0x70.
				record[(5)] = ((byte) (money >>> 24));
				record[(6)] = ((byte) (money >>> 16));
				record[(7)] = ((byte) (money >>> 8));
				record[(8)] = ((byte) (money & 0xFF));

				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
				} else {
					store.addRecord(record, 0, record.length);
				}
			} else {
				try {
					byte[] data;
					// In an empty store nextRecordId throws InvalidRecordIDException, which is
					// handled below as nothing loaded.
					if ((data = store.getRecord(enumeration.nextRecordId())).length < 9) {
						store.closeRecordStore();
						return false;
					}

					soundLevel = data[0];
					challengeLocked = data[1] != 0;
					unlockedCount = data[2];
					unlockedStages = data[3];
					speedInKmh = data[4] != 0;
					money = (data[5] & 0xFF) << 24;
					money |= (data[6] & 0xFF) << 16;
					money |= (data[7] & 0xFF) << 8;
					money |= data[8] & 0xFF;
				} catch (InvalidRecordIDException e) {
					enumeration.reset();
					store.closeRecordStore();
					return false;
				}
			}
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			return false;
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ignored) {
		}

		System.gc();
		return true;
	}

	// Finds the current gear entry in the car data for the given speed
	public void updateGear(int value) {
		int base = carIndex * 65;
		int half = value / 2;

		scratch = carData[base + 4] & 255;
		// Stops at the first gear whose byte 1 is at least half the speed value. Gears run from 0
		// to the index in byte 4, each entry 5 bytes long from byte 5.
		for (gearIndex = 0; gearIndex <= scratch && half > (carData[base + 5 + gearIndex * 5 + 1] & 255); gearIndex++) {
		}

		// Past the last gear, counter and scratch keep their old values.
		if (gearIndex == scratch + 1) {
			gearIndex--;
			return;
		}

		// Bytes 2 and 3 are scaled from 0..255 to 0..33; for example 128 gives 16. Gear 0 borrows
		// byte 2 of gear 1 and uses 33 for scratch.
		if (gearIndex == 0) {
			counter = ((carData[(base + 5 + 5 + 2)] & 255) * 33) / 255;
			scratch = 33;
		} else {
			counter = ((carData[(base + 5 + gearIndex * 5 + 2)] & 255) * 33) / 255;
			scratch = ((carData[(base + 5 + gearIndex * 5 + 3)] & 255) * 33) / 255;
		}
	}

	/**
	 * Shifts value right by an even count chosen so the index fits the 256-entry sqrtTable, then
	 * shifts the entry by half that count minus 4. Example: 1 << 30 uses index (1 << 30) >> 24 =
	 * 64 and returns sqrtTable[64] << 8, while values below 256 return sqrtTable[value] >> 4.
	 * Negative values give 0.
	 */
	public static int magnitude(int value) {
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						return sqrtTable[value >> 24] << 8;
					}
					return sqrtTable[value >> 22] << 7;
				}
				if (value >= 67108864) {
					return sqrtTable[value >> 20] << 6;
				}
				return sqrtTable[value >> 18] << 5;
			}
			if (value >= 1048576) {
				if (value >= 4194304) {
					return sqrtTable[value >> 16] << 4;
				}
				return sqrtTable[value >> 14] << 3;
			}
			if (value >= 262144) {
				return sqrtTable[value >> 12] << 2;
			}
			return sqrtTable[value >> 10] << 1;
		}
		if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384) {
					return sqrtTable[value >> 8];
				}
				return sqrtTable[value >> 6] >> 1;
			}
			if (value >= 1024) {
				return sqrtTable[value >> 4] >> 2;
			}
			return sqrtTable[value >> 2] >> 3;
		}
		if (value >= 0) {
			return sqrtTable[value] >> 4;
		}
		return 0;
	}

	/**
	 * Keeps only the low byte of each char, so only codes up to 255 reach the glyph map.
	 */
	public static void drawText(String text, int x, int y, int anchor) {
		byte[] bytes = new byte[text.length()];
		for (int slot = 0; slot < text.length(); slot++) {
			bytes[slot] = (byte) text.charAt(slot);
		}
		drawTextBytes(bytes, x, y, anchor);
	}

	/**
	 * Draws with font sheet 1 + fontSet. For anchors with HCENTER, VCENTER, RIGHT or BOTTOM (mask
	 * 43), a first pass measures the first line's width and the block height from its line breaks,
	 * and each later line is measured again when its break is reached. Codes beyond the glyph map
	 * are skipped; a space advances by metric 2 and a newline moves down by metric 1.
	 */
	public static void drawTextBytes(byte[] text, int x, int y, int anchor) {
		if (fontSet >= 40) {
			fontSet = 39;
		}

		SpriteAnimation font = sprites[(1 + fontSet)];
		short[] map = glyphMap[fontSet];
		short[] metrics;
		int lineH = (metrics = glyphMetrics[fontSet])[1];
		int lineW = 0;
		int px = x;
		int py = y;

		// The palette changes only when fontStyle differs from lastFont, so lastFont must match
		// the palette actually set on the sheet.
		if (fontStyle != lastFont) {
			if (font.palIndexes.length > 1) {
				font.setPalette(fontStyle);
			} else {
				font.setPaletteColor(0, 1, fontStyle);
			}
			lastFont = fontStyle;
		}

		if ((anchor & 43) != 0) {
			// Only characters before the first newline count toward the width; each newline adds a
			// line height.
			for (int slot = 0; slot < text.length; slot++) {
				int c;
				if ((c = (text[slot] & 255)) < map.length) {
					if (c == 10) {
						lineH += metrics[1];
					} else if (lineH == metrics[1]) {
						if (c == 32) {
							lineW += metrics[2];
						} else {
							font.selectFrame(map[c]);
							lineW += SpriteAnimation.curWidth + metrics[0];
						}
					}
				}
			}

			if ((anchor & Graphics.RIGHT) != 0) {
				px -= lineW - 1;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				px -= lineW >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				py -= lineH;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				py -= lineH >> 1;
			}
		}

		for (int slot = 0; slot < text.length; slot++) {
			int c;
			if ((c = (text[slot] & 255)) < map.length) {
				if (c == 32) {
					px += metrics[2];
				} else if (c == 10) {
					px = x;
					lineW = 0;

					if ((anchor & 43) != 0) {
						int k;
						for (int j = slot + 1; j < text.length && (k = (text[j] & 255)) != 10; j++) {
							if (k == 32) {
								lineW += metrics[2];
							} else {
								font.selectFrame(map[k]);
								lineW += SpriteAnimation.curWidth + metrics[0];
							}
						}
						if ((anchor & Graphics.RIGHT) != 0) {
							px -= lineW - 1;
						} else if ((anchor & Graphics.HCENTER) != 0) {
							px -= lineW >> 1;
						}
					}

					py += metrics[1];
				} else {
					font.drawFrame(map[c], px, py, 0, 0);
					px += (SpriteAnimation.curWidth + metrics[0]);
				}
			}
		}
	}

	/**
	 * Width of text up to its first newline in font fontId, with the same per-glyph spacing as
	 * drawTextBytes.
	 */
	public static int measureText(byte[] text, int fontId) {
		int w = 0;
		SpriteAnimation font = sprites[(1 + fontId)];
		short[] map = glyphMap[fontId];
		short[] metrics = glyphMetrics[fontId];

		for (int slot = 0; slot < text.length; slot++) {
			int c;
			if ((c = (text[slot] & 255)) < map.length) {
				if (c == 10) {
					return w;
				}
				if (c != 32) {
					font.selectFrame(map[c]);
					w += (SpriteAnimation.curWidth + metrics[0]);
					continue;
				}
				w += metrics[2];
			}
		}

		return w;
	}

	/**
	 * Pre-renders every id in textImageIds. For each triplet it sets font and style, measures the
	 * first line's width and the total height, and draws the glyphs into a mutable image by
	 * pointing SpriteAnimation.graphics at it. That image is then replaced by an RGB copy with a
	 * transparent background. Text comes from strings, which setupStage points at textTable[1]
	 * first. At the end drawing goes back to gfx and the font is reset to 0.
	 */
	public static void buildTextImages() {
		if (textImages == null) {
			textImages = new Image[100];
		}

		for (int slot = 0; slot < textImageIds.length; slot += 3) {
			byte[] bytes = strings[(textImageIds[slot])];
			fontSet = textImageIds[slot + 1];
			fontStyle = textImageIds[slot + 2];
			SpriteAnimation font = sprites[(1 + fontSet)];
			short[] map = glyphMap[fontSet];
			short[] metrics;
			int lineH = (metrics = glyphMetrics[fontSet])[1];
			int lineW = 0;
			int px = 0;
			int py = 0;

			if (fontSet >= 40) {
				fontSet = 39;
			}

			if (font.palIndexes.length > 1) {
				font.setPalette(fontStyle);
			} else {
				font.setPaletteColor(0, 1, fontStyle);
			}

			for (int i = 0; i < bytes.length; i++) {
				int c;
				if ((c = (bytes[i] & 255)) < map.length) {
					if (c == 10) {
						lineH += metrics[1];
					} else if (lineH == metrics[1]) {
						if (c == 32) {
							lineW += metrics[2];
						} else {
							font.selectFrame(map[c]);
							lineW += (SpriteAnimation.curWidth + metrics[0]);
						}
					}
				}
			}

			textImages[(textImageIds[slot])] = Image.createImage(lineW, lineH);
			textImages[(textImageIds[slot])].getGraphics().
					setColor(0);
			textImages[(textImageIds[slot])].getGraphics().
					fillRect(0, 0, 128, lineH + 3);
			SpriteAnimation.graphics = textImages[(textImageIds[slot])].getGraphics();

			for (int i = 0; i < bytes.length; i++) {
				int c;
				if ((c = (bytes[i] & 255)) < map.length) {
					if (c == 32) {
						px += metrics[2];
					} else if (c == 10) {
						px = 0;
						int k;
						for (int j = i + 1; j < bytes.length && (k = (bytes[j] & 255)) != 10; j++) {
							if (k == 32) {
								continue;
							}
							font.selectFrame(map[k]);
						}
						py += metrics[1];
					} else {
						font.drawFrame(map[c], px, py, 0, 0);
						px += (SpriteAnimation.curWidth + metrics[0]);
					}
				}
			}

			textImages[(textImageIds[slot])] = Image.
					createRGBImage(imageToPixels(textImages[(textImageIds[slot])]),
							textImages[(textImageIds[slot])].getWidth(),
							textImages[(textImageIds[slot])].getHeight(), true);
		}

		SpriteAnimation.graphics = gfx;
		fontSet = 0;
		fontStyle = 0;
	}

	/**
	 * Reads the pixels and replaces each -16777216, which is how the fill with colour 0 reads back
	 * from an opaque mutable image, by 16711935. That value has an alpha byte of 0, so
	 * createRGBImage with processAlpha makes the background transparent.
	 */
	public static int[] imageToPixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());

		for (int slot = 0; slot < pixels.length; slot++) {
			if (pixels[slot] == -16777216) {
				pixels[slot] = 16711935;
			}
		}

		return pixels;
	}

	/**
	 * Draws a pre-rendered text image and stores its width in textWidth. textWidth stays -1 when
	 * the id has no image, and negative ids draw nothing.
	 */
	public static void drawTextImage(int id, int x, int y, int anchor) {
		if (id < 0) {
			return;
		}

		try {
			textWidth = -1;

			int i;
			for (i = 0; i < textImageIds.length && textImageIds[i] != id; i++) {
			}
			if (i <= -1 || i >= textImageIds.length ||
					textImages[(textImageIds[i])] == null) {
				return;
			}
			gfx.drawImage(textImages[(textImageIds[i])], x, y, anchor);
			textWidth = textImages[(textImageIds[i])].getWidth();
		} catch (Exception e) {
		}
	}

	/**
	 * Key events only set or clear bits in heldKeys; paint turns them into per-frame edges.
	 */
	public void keyPressed(int key) {
		heldKeys |= keyMask(key);
	}

	public void keyRepeated(int key) {
		heldKeys |= keyMask(key);
	}

	/**
	 * A release that paint has not yet seen as held is queued instead, so a press and release
	 * between two frames still gives one pressed frame.
	 */
	public void keyReleased(int key) {
		if ((prevKeys & keyMask(key)) != 0) {
			heldKeys &= ~keyMask(key);
		} else {
			queuedKeys |= keyMask(key);
		}
	}

	/**
	 * Maps key codes to single bits. Pairs of codes share the bits 1, 2, 4, 8, 0x400000 and
	 * 0x200000, and each number key, star and pound gets its own bit from 256 to 524288. Unknown
	 * codes give 0.
	 */
	private int keyMask(int key) {
		if (key == -1) {
			return 1;
		}
		if (key == -6) {
			return 2;
		}
		if (key == -2) {
			return 4;
		}
		if (key == -5) {
			return 8;
		}
		if (key == 1) {
			return 1;
		}
		if (key == 6) {
			return 2;
		}
		if (key == 2) {
			return 4;
		}
		if (key == 5) {
			return 8;
		}
		if (key == -20) {
			return 16;
		}
		if (key == -21) {
			return 4194304;
		}
		if (key == -22) {
			return 2097152;
		}
		if (key == 21) {
			return 4194304;
		}
		if (key == 22) {
			return 2097152;
		}
		if (key == -10) {
			return 64;
		}
		if (key == -11) {
			return 128;
		}
		if (key == KEY_NUM1) {
			return 256;
		}
		if (key == KEY_NUM2) {
			return 512;
		}
		if (key == KEY_NUM3) {
			return 1024;
		}
		if (key == KEY_NUM4) {
			return 2048;
		}
		if (key == KEY_NUM5) {
			return 4096;
		}
		if (key == KEY_NUM6) {
			return 8192;
		}
		if (key == KEY_NUM7) {
			return 16384;
		}
		if (key == KEY_NUM8) {
			return 32768;
		}
		if (key == KEY_NUM9) {
			return 65536;
		}
		if (key == KEY_NUM0) {
			return 131072;
		}
		if (key == KEY_STAR) {
			return 262144;
		}
		if (key == KEY_POUND) {
			return 524288;
		}
		return 0;
	}

	/**
	 * Creates the event pump, then repaints about every 83 ms until screen becomes -1. When a
	 * frame overruns, Thread.sleep gets a negative time and its IllegalArgumentException is
	 * caught, so the next frame starts at once. On exit the game saves and closes through
	 * cMIDlet.instance.
	 */
	public void run() {
		setFullScreenMode(true);
		eventPump = new EventPump(this);

		while (screen != -1) {
			frameTime = System.currentTimeMillis();
			if (!hidden) {
				repaint();
				serviceRepaints();
			}

			try {
				Thread.sleep((frameTime + 83) - System.currentTimeMillis());
			} catch (Exception ignored) {
			}
		}

		if (screen == -1) {
			shutdown();
			cMIDlet.instance.destroyApp(true);
		}
	}

	/**
	 * Computes the key edges once per frame: prevKeys 0101 and heldKeys 0110 give pressedKeys 0010
	 * and releasedKeys 0001. It then draws the current screen and the soft-key labels. Labels use
	 * menu sheet frames when menu sheet 1 is loaded and the screen is not 4; plain text is used on
	 * screen 4, and on screen 12 when the menu sheet is absent.
	 */
	public void paint(Graphics graphics) {
		pressedKeys = ~prevKeys & heldKeys;
		releasedKeys = prevKeys & ~heldKeys;
		prevKeys = heldKeys;

		if (hidden) {
			return;
		}

		drawState(graphics);
		graphics.setClip(0, 0, 128, 116);

		if (screen != 4 && menuSprites != null && menuSprites[1] != null) {
			SpriteAnimation hud = menuSprites[1];
			if (!messageTop.equals("")) {
				hud.drawFrame(hud.frameIndex(4, 0), 0, 116, 0, 0);
				fontStyle = 2;
				drawText(messageTop, 20, 104, 17);
			}
			if (!messageBottom.equals("")) {
				hud.drawFrame(hud.frameIndex(5, 0), 128, 116, 0, 0);
				fontStyle = 0;
				drawText(messageBottom, 108, 104, 17);
			}
		}

		if ((screen == 12 || screen == 4 ||
				(menuSprites != null && menuSprites[1] != null)) &&
				(screen == 4 || menuSprites == null || menuSprites[1] == null)) {

			if (!messageTop.equals("")) {
				fontStyle = 2;
				drawText(messageTop, 3, 104, 20);
			}
			if (!messageBottom.equals("")) {
				fontStyle = 0;
				drawText(messageBottom, 125, 104, 24);
			}
		}

		// Bits 0x200000 and 0x400000 are dropped from heldKeys at the end of every paint, so each
		// press of those keys gives one pressed frame followed by a release.
		queuedKeys |= 0x200000;
		queuedKeys |= 0x400000;
		heldKeys &= ~queuedKeys;
		queuedKeys = 0;
	}

	/**
	 * Frees the track and zeroes the track and actor statics and the race counters. It drops the
	 * actor pools so registerActor allocates new ones, and clears each sprite sheet's cached
	 * palette images and subPal so palettes are rebuilt for the next stage.
	 */
	public void resetRace() {
		if (track != null) {
			track.release();
		}

		track = null;
		Actor.spawnCount = 0;

		TrackRenderer.centerOffset = 0;
		TrackRenderer.cameraPosition = 0;
		TrackRenderer.heading = 0;
		TrackRenderer.segmentIndex = 0;
		TrackRenderer.visibleRowCount = 0;
		TrackRenderer.curveIndex = 0;
		TrackRenderer.cameraY = 0;
		TrackRenderer.viewStart = 0;
		TrackRenderer.cameraAngle = 0;
		TrackRenderer.timeLimit = 0;
		TrackRenderer.roadHalfWidth = 0;
		TrackRenderer.worldX = 0;
		TrackRenderer.sectionIndex = 0;

		Actor.steer = 0;
		Actor.momentum = 0;
		Actor.brakeLevel = 0;
		Actor.slideLevel = 0;
		Actor.accel = 0;
		Actor.maxSpeed = 0;

		savedLaps = 0;
		lapsDone = 0;
		rankPos = 0;
		finishPlace = -1;
		lapCrossed = false;
		redrawAll = false;
		redrawCoins = true;
		bannerTimer = 0;
		loadTicks = 0;

		comboKind = -1;
		comboTimer = 0;
		comboSize = 0;
		flashTimer = -1;
		flashCooldown = -1;
		doublePoints = false;
		slowmoTimer = -1;

		track = null;
		player = null;
		nearest = null;
		hudSpinner = null;
		popup = null;

		if (actors != null) {
			for (int slot = 0; slot < 1024; slot++) {
				if (actors[slot] != null) {
					actors[slot] = null;
				}
			}
			actors = null;
		}

		if (visibleActors != null) {
			for (int slot = 0; slot < 1024; slot++) {
				if (visibleActors[slot] != null) {
					visibleActors[slot] = null;
				}
			}
			visibleActors = null;
		}

		if (effects != null) {
			for (int slot = 0; slot < 10; slot++) {
				if (effects[slot] != null) {
					effects[slot] = null;
				}
			}
			effects = null;
		}

		finishPlace = -1;
		loadTicks = 0;
		actorCount = 0;

		if (sprites != null) {
			for (int slot = 0; slot < 40; slot++) {
				if (sprites[slot] != null) {
					if (sprites[slot].pal_lastImage != null) {
						sprites[slot].clearImageCache();
						sprites[slot].prepare();
					}
					sprites[slot].subPal = null;
				}
			}
		}

		System.gc();
	}

	/**
	 * Draws one frame of the current screen and advances the state machine. A collection runs when
	 * less than 80000 bytes are free.
	 */
	public void drawState(Graphics graphics) {
		gfx = graphics;
		SpriteAnimation.setGraphics(gfx);
		frameTick++;

		if (Runtime.getRuntime().freeMemory() < 80000L) {
			System.gc();
		}

		switch (screen) {
			// First frame: loads the save record, then moves to the loading screen.
			case 0: {
				gfx.setClip(0, 0, 128, 116);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 116);
				frameTick = 0;
				screen = 1;
				saveLoadRecord(false);
				bannerId = -1;
				lastFont = -1;
				resourcesPending = false;
				break;
			}
			// loadStep receives frameTick - 1, and loading ends at the text screen 28.
			case 1:
				if (loadStep(frameTick - 1)) {
					menuPath[0] = -1;
					frameTick = 0;
					screen = 28;
				}
				System.gc();
				break;
			// Loads one menu step per frame, with frameTick - 1 running 0 to 12. After a race
			// (menuPath[0] is 0) it goes to results 19 on a prize, to the challenge loss screen 20
			// in gameMode 1, to the race menu when menuPath[1] is 1, or else to the title screen
			// 14. Without a race it goes to the title screen.
			case 2:
				stopMusic();
				if (frameTick < 1) {
					frameTick = 1;
				}
				fontStyle = 2;
				if (loadMenuStep(frameTick - 1)) {
					if (menuPath[0] == 0) {
						if (prizeWon == 1) {
							resultPhase = 0;
							screen = 19;
							frameTick = 0;
						} else if (gameMode == 1) {
							screen = 20;
							frameTick = 0;
						} else {
							roundScore = 0;
							targetSpeed = 0;
							speedLevel = 0;
							if (menuPath[0] == 0 && menuPath[1] == 1) {
								if (challengeLocked) {
									playSound(5, -1, soundLevel, 10);
									menuItems = menuTable[2];
									menuCursor[2] = 0;
									menuDepth = 2;
									menuReverse = false;
								} else {
									menuItems = menuTable[1];
									menuCursor[1] = 0;
									menuDepth = 1;
									menuReverse = false;
								}
								frameTick = -11;
								screen = 3;
							} else {
								playSound(4, -1, soundLevel, 10);
								screen = 14;
							}
						}
					} else {
						playSound(4, -1, soundLevel, 10);
						screen = 14;
					}
				}
				System.gc();
				break;
			// The menu screen, drawn by table: stage select for row 2, car select for row 3,
			// options for path value 5 and a generic list for the rest. Key masks combine a low
			// bit with number-key bits; for example 0x804 is bit 4 or KEY_NUM4, and 0x201010 is
			// bit 16, KEY_NUM5 or bit 0x200000.
			case 3: {
				clearKeys();
				// Pressing the keys whose bits are KEY_NUM2, KEY_NUM3, KEY_NUM1 and KEY_NUM9, in
				// that order, unlocks nine cars and eight stages and opens the challenge. Any
				// other key in between starts the sequence over.
				if (pressedKeys != 0) {
					if (cheatStep == 0) {
						if ((pressedKeys & 0x200) != 0) {
							cheatStep++;
						}
					} else if (cheatStep == 1) {
						if ((pressedKeys & 0x400) != 0) {
							cheatStep++;
						} else {
							cheatStep = 0;
						}
					} else if (cheatStep == 2) {
						if ((pressedKeys & 0x100) != 0) {
							cheatStep++;
						} else {
							cheatStep = 0;
						}
					} else if (cheatStep == 3) {
						if ((pressedKeys & 0x10000) != 0) {
							cheatStep++;
							unlockedCount = 9;
							unlockedStages = 8;
							challengeLocked = false;
						} else {
							cheatStep = 0;
						}
					}
				}

				int rowY = 27;
				SpriteAnimation hud = menuSprites[1];
				gfx.setClip(0, 0, 128, 116);
				clearKeys();

				// Stage select: the static parts are painted on the first frame of a slide
				// (frameTick -10), the title on every frame.
				if (menuItems == menuTable[2]) {
					if (frameTick == -17 || frameTick == -10) {
						drawMenuScreen(6);
						gfx.setColor(4653056);
						gfx.fillRect(0, 72, 128, 30);
						gfx.setColor(6521988);
						gfx.fillRect(0, 71, 128, 1);
						gfx.fillRect(0, 102, 128, 1);

						setPrizeText();
					}

					// Adding 8 keeps the modulo results non-negative. For stage 0 the neighbours
					// are 6, 7, 0 and 1, and scratch holds the current stage.
					counter = stageChoice + 8;
					if (frameTick < -10 && menuReverse) {
						counter++;
					}

					idx = (counter - 2) % 8;
					work = (counter - 1) % 8;
					scratch = counter % 8;
					counter = (counter + 1) % 8;
					points++;

					fontStyle = 1;
					drawTextBytes(strings[38], 3, 0, 0);

					if (frameTick == -10) {
						gfx.setColor(16735744);
						gfx.fillRect(0, 17, 128, 10);
						gfx.setColor(6521988);
						gfx.fillRect(0, 16, 128, 1);
						gfx.fillRect(0, 27, 128, 1);
						gfx.setColor(4653056);
						gfx.drawRect(33, 30, 61, 26);
						gfx.setColor(12965333);
						gfx.drawRect(32, 29, 63, 28);
						hud.drawFrame(hud.frameIndex(12, 0), 10, 19, 0, 0);
						hud.drawFrame(hud.frameIndex(13, 0), 116, 19, 0, 0);

						// Each stage owns five strings from 44 + stage * 5: its title, its preview
						// caption and three values shown against labels 39 to 41.
						String s = new String(strings[(44 + stageChoice * 5 + 1)]);

						drawText(s, 64, 59, 17);
						SpriteAnimation.graphics = gfx;
						gfx.setClip(34, 31, 60, 25);
						stageSprites[stageChoice].
								drawFrame(0, 34, 31 + stageSprites[stageChoice].frames_height[0] - 1, 0, 0);
						gfx.setClip(0, 0, 128, 116);

						// A locked stage shows the lock frame and, below, the money held against
						// the stage's threshold.
						if (stageChoice >= unlockedStages) {
							menuSprites[1].drawFrame(menuSprites[1].frameIndex(22, 0), 64, 46, 0, 1);
						}

						if (stageChoice < unlockedStages) {
							fontStyle = 1;
							drawTextBytes(strings[39], 4, 71, 20);
							drawTextBytes(strings[40], 4, 80, 20);
							drawTextBytes(strings[41], 4, 89, 20);
							fontStyle = 0;
							drawTextBytes(strings[(44 + stageChoice * 5 + 2)], 123, 71, 24);
							drawTextBytes(strings[(44 + stageChoice * 5 + 3)], 123, 80, 24);
							drawTextBytes(strings[(44 + stageChoice * 5 + 4)], 123, 89, 24);
						} else {
							fontStyle = 3;
							drawTextBytes(strings[42], 4, 76, 20);
							drawTextBytes(strings[43], 4, 88, 20);

							fontSet = 1;
							fontStyle = 0;
							drawText(String.valueOf(String.valueOf(money)).concat(" $"), 126, 76, 24);
							drawText(String.valueOf(String.valueOf(prizeThresholds[1][stageChoice])).concat(" $"), 126, 89, 24);
							fontSet = 0;
						}
					}

					if (stageChoice >= unlockedStages) {
						fontStyle = 3;
					} else {
						fontStyle = 2;
					}

					drawTextBytes(strings[(44 + scratch * 5 + 0)], 64, 16, 17);
					gfx.setClip(26, 30, 82, 33);

					// Left and right wrap the stage index over 0 to 7 and restart the slide,
					// backwards for left.
					if ((pressedKeys & 0x804) != 0) {
						stageChoice--;
						if (stageChoice < 0) {
							stageChoice = 7;
						}
						menuReverse = true;
						frameTick = -11;
					}

					if ((pressedKeys & 0x2008) != 0) {
						stageChoice++;
						if (stageChoice > 7) {
							stageChoice = 0;
						}
						menuReverse = false;
						frameTick = -11;
					}

					// Only an unlocked stage can be confirmed; confirming opens car select.
					if ((pressedKeys & 0x201010) != 0 && stageChoice < unlockedStages) {
						playSound(2, -1, soundLevel, 10);
						menuDepth++;
						menuPath[menuDepth] = 3;
						menuItems = menuTable[3];
						frameTick = -11;
						menuReverse = false;
						clearKeys();
					}

					if ((pressedKeys & 0x400000) != 0) {
						menuDepth--;
						menuItems = menuTable[menuPath[menuDepth]];
						frameTick = -11;
						menuReverse = true;
						playSound(4, -1, soundLevel, 10);
						clearKeys();
					}
					return;
				}

				// Car select: paint swatches, car preview, rotating stats and unlock status.
				if (menuItems == menuTable[3]) {
					if (frameTick == -17 || frameTick == -10) {
						drawMenuScreen(6);
						drawResultHeader();
					}

					fontStyle = 1;
					drawTextBytes(strings[84], 3, 0, 0);
					gfx.setColor(16735744);
					gfx.fillRect(0, 17, 128, 10);
					gfx.setColor(6521988);
					gfx.fillRect(0, 16, 128, 1);
					gfx.fillRect(0, 27, 128, 1);
					gfx.setColor(4653056);
					gfx.fillRect(0, 81, 128, 22);
					gfx.setColor(6521988);
					gfx.fillRect(0, 80, 128, 1);
					gfx.fillRect(0, 103, 128, 1);
					gfx.setColor(12593);
					gfx.fillRect(36, 31, 66, 28);
					gfx.setColor(12965333);
					gfx.drawRect(36, 31, 66, 28);
					gfx.setColor(12965333);
					gfx.drawRect(26, 31, 10, 28);
					gfx.setColor(16735744);
					gfx.fillRect(27, 32, 9, 27);
					gfx.setColor(4653056);
					gfx.fillRect(27, 38, 9, 15);

					if (carIndex < unlockedCount) {
						hud.drawFrame(hud.frameIndex(17, 0), 28, 33, 0, 0);
						hud.drawFrame(hud.frameIndex(17, 0), 28, 58, SpriteAnimation.MIRROR_VER, 0);
						// The three paint colours are little-endian ints at bytes 53, 57 and 61 of
						// the car's record, and the white outline marks paintIndex.
						gfx.setColor(carData[(carIndex * 65 + 53)] & 255 |
								(carData[(carIndex * 65 + 53 + 1)] & 255) << 8 |
								(carData[(carIndex * 65 + 53 + 2)] & 255) << 16 |
								(carData[(carIndex * 65 + 53 + 3)] & 255) << 24);
						gfx.fillRect(27, 38, 9, 5);
						gfx.setColor(carData[(carIndex * 65 + 57)] & 255 |
								(carData[(carIndex * 65 + 57 + 1)] & 255) << 8 |
								(carData[(carIndex * 65 + 57 + 2)] & 255) << 16 |
								(carData[(carIndex * 65 + 57 + 3)] & 255) << 24);
						gfx.fillRect(27, 43, 9, 5);
						gfx.setColor(carData[(carIndex * 65 + 61)] & 255 |
								(carData[(carIndex * 65 + 61 + 1)] & 255) << 8 |
								(carData[(carIndex * 65 + 61 + 2)] & 255) << 16 |
								(carData[(carIndex * 65 + 61 + 3)] & 255) << 24);
						gfx.fillRect(27, 48, 9, 5);
						gfx.setColor(-1);
						gfx.drawRect(27, 38 + 5 * paintIndex, 8, 4);
					}

					hud.drawFrame(hud.frameIndex(12, 0), 10, 19, 0, 0);
					hud.drawFrame(hud.frameIndex(13, 0), 116, 19, 0, 0);

					counter = (carData[(carIndex * 65 + 3)] & 255);
					menuSprites[counter].
							drawFrame(0, (128 - menuSprites[counter].animWidth) / 2, 63, 0, 128);
					SpriteAnimation carSprite;
					(carSprite = sprites[carData[(carIndex * 65 + 1)]]).
							drawFrame(carSprite.frameIndex(16, 4), 71, 54, 0, 0);

					// Stat pages rotate every 50 frames: blinkFlag is set at a multiple of 50, and
					// the page advances 6 frames later.
					counter = (carData[(carIndex * 65 + 0)] & 255);
					if (frameTick % 50 == 0) {
						blinkFlag = true;
					} else if (frameTick % 50 == 6) {
						blinkFlag = false;
						statPage = statPage == 2 ? 0 : (statPage + 1);
					}

					if (carIndex < unlockedCount) {
						int labelTop = 0;
						int labelBottom = 0;
						int valueTop = 0;
						int valueBottom = 0;
						// Each page shows two of the strings at car byte 0 plus 2, 4 and 5, beside
						// labels 86, 88 and 89.
						switch (statPage) {
							case 0:
								labelTop = 86;
								labelBottom = 88;
								valueTop = counter + 2;
								valueBottom = counter + 4;
								break;
							case 1:
								labelTop = 88;
								labelBottom = 89;
								valueTop = counter + 4;
								valueBottom = counter + 5;
								break;
							case 2:
								labelTop = 89;
								labelBottom = 86;
								valueTop = counter + 5;
								valueBottom = counter + 2;
								break;
							default:
								break;
						}

						fontStyle = 1;
						drawTextBytes(strings[labelTop], 4, 80, 20);
						drawTextBytes(strings[labelBottom], 4, 90, 20);
						fontStyle = 0;
						drawTextBytes(strings[valueTop], 124, 80, 24);
						drawTextBytes(strings[valueBottom], 124, 90, 24);
					} else {
						menuSprites[1].drawFrame(menuSprites[1].frameIndex(22, 0), 64, 47, 0, 1);
						fontStyle = 3;
						drawTextBytes(strings[42], 4, 80, 20);
						drawTextBytes(strings[43], 4, 90, 20);

						fontSet = 1;
						fontStyle = 0;
						drawText(String.valueOf(String.valueOf(money)).concat(" $"), 124, 80, 24);
						drawText(String.valueOf(String.valueOf(prizeThresholds[0][carIndex])).concat(" $"), 124, 90, 24);
						fontSet = 0;
					}

					work = (carIndex + 9 + 1) % 9;
					scratch = (carIndex + 9) % 9;
					counter = (carIndex + 9 - 1) % 9;

					if (carIndex < unlockedCount) {
						fontStyle = 2;
					} else {
						fontStyle = 3;
					}

					drawTextBytes(strings[((carData[(carIndex * 65 + 0)] & 255) + 0)], 64, 16, 17);

					// Up and down cycle paintIndex over 0 to 2 and apply it to the car sheet at
					// once.
					if ((pressedKeys & 0x201) != 0) {
						paintIndex--;
						if (paintIndex < 0) {
							paintIndex = 2;
						}
						frameTick = -11;
						sprites[carData[(carIndex * 65 + 1)]].setPalette(paintIndex);
						return;
					}

					if ((pressedKeys & 0x8002) != 0) {
						paintIndex++;
						if (paintIndex > 2) {
							paintIndex = 0;
						}
						frameTick = -11;
						sprites[carData[(carIndex * 65 + 1)]].setPalette(paintIndex);
						return;
					}

					// The car index wraps over 0 to 8 and resets paint and stats page.
					if ((pressedKeys & 0x2008) != 0) {
						carIndex++;
						if (carIndex > 8) {
							carIndex = 0;
						}
						menuReverse = false;
						statPage = 0;
						blinkFlag = false;
						frameTick = -11;
						paintIndex = 0;
						sprites[carData[(carIndex * 65 + 1)]].setPalette(paintIndex);
						return;
					}

					if ((pressedKeys & 0x804) != 0) {
						carIndex--;
						if (carIndex < 0) {
							carIndex = 8;
						}
						frameTick = -11;
						menuReverse = true;
						statPage = 0;
						blinkFlag = false;
						paintIndex = 0;
						sprites[carData[(carIndex * 65 + 1)]].setPalette(paintIndex);
						return;
					}

					// Confirming an unlocked car starts the race load through screen 5.
					if ((pressedKeys & 0x201010) != 0 && carIndex < unlockedCount) {
						drawHeader();
						drawProgress(1, 24);
						frameTick = 0;
						screen = 5;
						clearMenu();
						return;
					}

					if ((pressedKeys & 0x400000) != 0) {
						menuDepth--;
						menuItems = menuTable[menuPath[menuDepth]];
						frameTick = -11;
						menuReverse = true;
						if (gameMode == 0) {
							playSound(5, -1, soundLevel, 10);
						} else {
							playSound(4, -1, soundLevel, 10);
						}
						clearKeys();
					}
					return;
				}

				// Options: row 0 cycles soundLevel over 0 to 3 and saves it at once, row 1 toggles
				// speedInKmh, and row 2 opens the help pages on screen 21. All rows are redrawn
				// while frameTick is at most 1, and the highlight is drawn at 1.
				if (menuPath[menuDepth] == 5) {
					if (frameTick <= 1) {
						gfx.setClip(0, 0, 128, 116);
						drawMenuScreen(2);

						int pick = menuCursor[(menuDepth - 1)];
						int parent = menuPath[(menuDepth - 1)];
						fontStyle = 1;
						drawTextBytes(strings[menuTable[parent][pick]], 3 + rowOffset(0) * 2, 0, 0);

						setBytesMessages(strings[3], strings[2]);

						fontStyle = 2;
						for (int i = 0; i < menuItems.length; i++) {
							pick = 21 + rowOffset(i) - 5;
							hud.drawFrame(hud.frameIndex(6, 0), pick, rowY, 0, 0);
							graphics.setColor(12593);
							graphics.fillRect(pick + 40, rowY + 1, 128 - pick - 40, 11);
							graphics.setColor(6521988);
							graphics.fillRect(pick + 40, rowY, 128 - pick - 40, 1);
							graphics.fillRect(pick + 40, rowY + 15 - 4, 128 - pick - 40, 1);
							drawTextBytes(strings[menuItems[i]], 7 + pick, rowY, 0);
							if (i != 2) {
								hud.drawFrame(hud.frameIndex(18, 0), pick + 63 - -5, rowY + 3, 0, 0);
								hud.drawFrame(hud.frameIndex(19, 0), pick + 104 - -5, rowY + 3, 0, 0);
							}
							rowY += 15;
						}
						drawTextBytes(strings[26 + soundLevel], 90 + pick, 27, 17);
						drawTextBytes(strings[speedInKmh ? 190 : 189], 90 + pick, 42, 17);
					}

					if (frameTick == 1) {
						int pick = menuCursor[menuDepth];
						int rowTop = 27 + 15 * menuCursor[menuDepth];

						hud.drawFrame(hud.frameIndex(7, 0), 16, rowTop, 0, 0);
						graphics.setColor(6521988);
						graphics.fillRect(56, rowTop + 1, 72, 11);
						graphics.setColor(6521988);
						graphics.fillRect(56, rowTop, 72, 1);
						graphics.fillRect(56, rowTop + 15 - 4, 72, 1);

						if (pick != 2) {
							hud.drawFrame(hud.frameIndex(12, 0), 84, rowTop + 3, 0, 0);
							hud.drawFrame(hud.frameIndex(13, 0), 125, rowTop + 3, 0, 0);
						}

						fontStyle = 0;
						drawTextBytes(strings[menuItems[pick]], 23, rowTop, 0);

						if (pick == 0) {
							drawTextBytes(strings[26 + soundLevel], 106, 27, 17);
						}
						if (pick == 1) {
							drawTextBytes(strings[speedInKmh ? 190 : 189], 106, 42, 17);
						}
					}

					if ((pressedKeys & 0x201) != 0) {
						menuCursor[menuDepth]--;
						if (menuCursor[menuDepth] < 0) {
							menuCursor[menuDepth] = 2;
						}
						frameTick = 0;
					}

					if ((pressedKeys & 0x8002) != 0) {
						menuCursor[menuDepth]++;
						if (menuCursor[menuDepth] > 2) {
							menuCursor[menuDepth] = 0;
						}
						frameTick = 0;
					}

					int pick = menuCursor[menuDepth];
					if ((pressedKeys & 0x804) != 0) {
						if (pick == 0) {
							soundLevel--;
							if (soundLevel < 0) {
								soundLevel = 3;
							}
							applyVolume(true);
							saveLoadRecord(true);
						}

						if (pick == 1) {
							speedInKmh = !speedInKmh;
						}

						frameTick = 0;
					}

					if ((pressedKeys & 0x201010) != 0 || (pressedKeys & 0x2008) != 0) {
						if (pick == 0) {
							soundLevel++;
							if (soundLevel > 3) {
								soundLevel = 0;
							}
							applyVolume(true);
							saveLoadRecord(true);
						}

						if (pick == 1) {
							speedInKmh = !speedInKmh;
						}

						if ((pressedKeys & 0x201010) != 0 && pick == 2) {
							screen = 21;
						}

						frameTick = 0;
						clearKeys();
					}

					if ((pressedKeys & 0x400000) != 0) {
						menuDepth--;
						menuItems = menuTable[menuPath[menuDepth]];
						frameTick = -11;
						menuReverse = true;
						clearKeys();
					}
					return;
				}

				// menuPath -1 marks the root before it is first shown.
				if (menuPath[menuDepth] == -1) {
					menuPath[menuDepth] = 0;
					menuItems = menuTable[0];
					frameTick = -10;
				}

				// Table 4 starts one row lower to leave room for the heading drawn from
				// strings[21].
				if (menuItems == menuTable[4]) {
					rowY += 15;
				}

				// The whole list is redrawn on the first frames after a slide or cursor move; row
				// positions come from rowOffset.
				if (frameTick <= 2) {
					gfx.setClip(0, 0, 128, 116);
					if (menuDepth == 0) {
						drawMenuScreen(2);
					} else {
						if (!menuReverse && frameTick < -5) {
							drawMenuScreen(1);
						} else {
							drawMenuScreen(2);
						}
						int pick = menuCursor[(menuDepth - 1)];
						int parent = menuPath[(menuDepth - 1)];
						fontStyle = 1;
						drawTextBytes(strings[menuTable[parent][pick]], 3 + rowOffset(0) * 2, 0, 0);
					}

					drawSelectionHeader();
					fontStyle = 2;

					for (int i = 0; i < menuItems.length; i++) {
						int x = 21 + rowOffset(i);
						hud.drawFrame(hud.frameIndex(6, 0), x, rowY, 0, 0);
						drawTextBytes(strings[menuItems[i]], x + 18, rowY, 0);

						rowY += 15;
					}
				}

				int pick = menuCursor[menuDepth];
				int y = 27 + pick * 15;
				int x = 21 + rowOffset(pick);
				if (menuItems == menuTable[4]) {
					y += 15;
				}

				if (frameTick >= 0 && menuItems == menuTable[1]) {
					gfx.setClip(0, y - 2, 128, 15);
					drawMenuScreen(1);
					gfx.setClip(0, 0, 128, 116);
				}

				hud.drawFrame(hud.frameIndex(7, 0), x, y, 0, 0);
				fontStyle = 0;
				drawTextBytes(strings[menuItems[pick]], x + 18, y, 0);

				if (frameTick >= 0 && menuItems == menuTable[4]) {
					fontStyle = 0;
					drawTextBytes(strings[21], 64, 37, 33);
				}

				if (frameTick >= 0 && menuItems == menuTable[1]) {
					if (menuCursor[menuDepth] != 0) {
						hud.drawFrame(hud.frameIndex(0, 0), 99, 27, 0, 0);
					} else {
						x = 99;
						y = 25;
					}
					if (menuCursor[menuDepth] != 1) {
						hud.drawFrame(hud.frameIndex(2, 0), 99, 42, 0, 0);
					} else {
						x = 99;
						y = 40;
					}
					if (cursorActor == null) {
						cursorActor = new Actor(hud, -1, null, true);
					}
					// Animation 1 + cursor * 2 of the menu sheet marks the chosen row.
					cursorActor.setAnimIndex(1 + menuCursor[menuDepth] * 2);
					cursorActor.update();
					cursorActor.sheet.drawFrame(cursorActor.frame, x, y, 0, 0);
				}

				if ((pressedKeys & 0x201) != 0) {
					menuCursor[menuDepth]--;
					if (menuCursor[menuDepth] < 0) {
						menuCursor[menuDepth] = menuItems.length - 1;
					}
					// Setting frameTick to 1 makes the next frame 2, which still redraws the list
					// and so clears the old highlight.
					if (frameTick > 1) {
						frameTick = 1;
					}
				}

				if ((pressedKeys & 0x8002) != 0) {
					menuCursor[menuDepth]++;
					if (menuCursor[menuDepth] >= menuItems.length) {
						menuCursor[menuDepth] = 0;
					}
					if (frameTick > 1) {
						frameTick = 1;
					}
				}

				if ((pressedKeys & 0x201010) != 0) {
					menuSelect(menuItems[menuCursor[menuDepth]]);
					frameTick = -11;
					menuReverse = false;
					clearKeys();
				}

				// Back pops one level and plays the music for the level reached; at the root it
				// opens the exit confirm dialog with returnTo -1.
				if ((pressedKeys & 0x400000) != 0) {
					if (menuPath[menuDepth] != 0) {
						menuDepth--;
						menuItems = menuTable[menuPath[menuDepth]];
						if (menuItems == menuTable[3]) {
							playSound(2, -1, soundLevel, 10);
						} else if (menuItems == menuTable[2]) {
							playSound(5, -1, soundLevel, 10);
						} else if (currentSound != 4) {
							playSound(4, -1, soundLevel, 10);
						}
						frameTick = -11;
						menuReverse = true;
					} else {
						frameTick = 0;
						yesNoMode = false;
						confirmBytes = strings[6];
						returnTo = -1;
						screen = 4;
					}
					clearKeys();
				}
				break;
			}
			// Confirm dialog, drawn once at frameTick 1 with confirmBytes. Accepting goes to
			// returnTo; backing out returns to the pause menu in yesNoMode, otherwise to the
			// menus.
			case 4:
				clearKeys();
				if (frameTick == 1) {
					gfx.setClip(0, 0, 128, 116);
					if (yesNoMode) {
						gfx.setColor(4653056);
						gfx.fillRect(0, 17, 128, 71);
					}
					gfx.setColor(12965333);
					gfx.fillRect(0, 47, 128, 1);
					gfx.fillRect(0, 72, 128, 1);
					gfx.setColor(4653056);
					gfx.fillRect(0, 48, 128, 24);
					gfx.setColor(16735744);
					gfx.fillRect(0, 103, 128, 1);
					gfx.setColor(4653056);
					gfx.fillRect(0, 104, 128, 12);
					fontStyle = 0;
					drawTextBytes(confirmBytes, 64, 58, 3);
					setBytesMessages(strings[yesNoMode ? 5 : 1],
							strings[yesNoMode ? 4 : 0]);
				}

				if ((pressedKeys & 0x201010) != 0) {
					frameTick = 0;
					screen = returnTo;

					// Quitting a challenge saves it as a loss by previewing with finishPlace 1,
					// then restores the real place.
					if (screen == 2 && gameMode == 1) {
						int previous = finishPlace;
						finishPlace = 1;
						previewSave();
						finishPlace = previous;
					}

					clearKeys();
					setMessages("", "");
				}

				if ((pressedKeys & 0x400000) != 0) {
					if (yesNoMode) {
						frameTick = 1;
						menuIndex = 0;
						screen = 12;
					} else {
						frameTick = 0;
						screen = 3;
					}
					clearKeys();
					setMessages("", "");
				}
				break;
			// Falls through to 27 with frameTick 1, so setupStage gets step 0 on this same frame
			// and a load step on each later one. The progress bar is scaled to 18 steps.
			case 5:
				stopMusic();
				frameTick = 1;
				screen = 27;
			case 27:
				stopMusic();
				if (setupStage(frameTick - 1)) {
					attempts = 0;
					frameTick = 0;
					screen = 7;
					introTicks++;
					drawProgress(introTicks, 18);
					introTicks = 0;
					raceStep = 0;
				} else {
					introTicks++;
					drawProgress(introTicks, 18);
				}
				break;
			// Race intro. The first popup (animation 3) is created along with one recursive draw
			// of screen 8 so the scene is on screen. When renderPlay drops it, the second popup
			// (animation 4) starts and the race runs on screen 8. The player is held at speed 0
			// meanwhile, and bits 0x600000 open the pause menu.
			case 7:
				if ((pressedKeys & 0x600000) != 0) {
					frameTick = 0;
					savedScreen = screen;
					menuIndex = 0;
					screen = 12;
				}

				if (popup == null) {
					popup = new Actor(sprites[36], -1, null, false);
					popup.setAnimIndex(3);
					popup.lateral = 64;
					popup.altitude = 58;
					screen = 8;
					drawState(gfx);
					screen = 7;
					redrawAll = true;
				}

				player.speed = 0;
				renderPlay();

				if (popup == null) {
					popup = new Actor(sprites[36], -1, null, false);
					popup.setAnimIndex(4);
					popup.lateral = 64;
					popup.altitude = 58;
					frameTick = 0;
					screen = 8;
					player.speed = 0;
					setMessages("", "");
				}
				break;
			// One race frame, in this order: pickups ahead, pause, opponent order and ranking,
			// player update, track events and section changes, side traffic, speed-level spawns,
			// visibility and sorting, collisions, actor updates, drawing, the gauge bonus, then
			// compaction of retired actors.
			case 8: {
				if (flashTimer == 0) {
					renderPlay();
					return;
				}

				// The next pickup is spawned once the player is within viewDistance << 11 of it;
				// pickups of type 2 are marked taken only when hit.
				if (TrackRenderer.pickupIndex < TrackRenderer.pickupPositions.length
						&& !TrackRenderer.pickupTaken[TrackRenderer.pickupIndex]
						&& player.distance + (TrackRenderer.viewDistance << 11) > TrackRenderer.pickupPositions[TrackRenderer.pickupIndex]) {
					if (TrackRenderer.pickupData[(TrackRenderer.pickupIndex * 5 + 0)] != 2) {
						TrackRenderer.pickupTaken[TrackRenderer.pickupIndex] = true;
					}
					if (params == null) {
						params = new int[10];
					}

					System.arraycopy(TrackRenderer.pickupData, TrackRenderer.pickupIndex * 5, params, 0, 5);
					lastSpawned = new Actor(
							sprites[TrackRenderer.pickupData[(TrackRenderer.pickupIndex * 5 + 1)]], 12, params, true);
					lastSpawned.distance = TrackRenderer.pickupPositions[TrackRenderer.pickupIndex];
					lastSpawned.state[1] = TrackRenderer.pickupIndex;

					TrackRenderer.pickupIndex++;
					// A kind-0 pickup spawned on the second lap announces itself with banner 49.
					if (lastSpawned.state[0] == 0 && lapsDone + 1 == 2) {
						banner = null;
						bannerId = 49;
						bannerTimer = 10;
					}
				}

				if ((pressedKeys & 0x600000) != 0 && finishPlace == -1) {
					frameTick = 0;
					savedScreen = screen;
					menuIndex = 0;
					screen = 12;
					compactActors();
				}

				scratch = 0;
				nearest = null;

				player.flags &= ~0x400000;
				// Opponents sit in actors[actorBase .. actorBase + opponentCount). This loop finds
				// the nearest one ahead of the player and sets 0x400000 on the player while one
				// exists.
				for (counter = actorBase; counter < actorBase + opponentCount; counter++) {
					if (actors[counter].distance > player.distance && (nearest == null ||
							(actors[counter].distance - player.distance < nearest.distance - player.distance))) {
						nearest = actors[counter];
						player.flags |= 0x400000;
					}

					// An opponent that has fallen behind the next one is pushed ahead of it by
					// that one's speed plus 2048000, so the block keeps descending distance order.
					if (counter + 1 < actorBase + opponentCount && actors[counter].distance < actors[(counter + 1)].distance) {
						actors[counter].distance = actors[(counter + 1)].distance + actors[(counter + 1)].speed +
								2048000;
					}

					if (counter > actorBase && counter > endIndex) {
						actors[counter].distance = actors[(counter - 1)].distance - 1280000;
					}

					if (finishPlace == -1) {
						// Passing: an opponent closer than 12800 + 27392 = 40192 ahead with a
						// better rank swaps ranks with the player. It takes the rank back only
						// once more than 67840 ahead, and the gap between the two limits keeps the
						// rank from switching back and forth.
						if (actors[counter].distance < player.distance + 12800 + 27392) {
							if (rankPos > actors[counter].rank) {
								scratch = actors[counter].rank;
								actors[counter].rank = rankPos;
								rankPos = scratch;
								startIndex = counter - 2;
								if (startIndex < actorBase) {
									startIndex = actorBase;
								}
								endIndex = counter;
								redrawCoins = true;
							}
						} else if (actors[counter].distance > player.distance + 12800 + 55040 &&
								rankPos < actors[counter].rank) {
							scratch = actors[counter].rank;
							actors[counter].rank = rankPos;
							rankPos = scratch;
							redrawCoins = true;
							startIndex = counter - 1;
							if (startIndex < actorBase) {
								startIndex = actorBase;
							}
							if (counter + 1 < actorBase + opponentCount) {
								endIndex = counter + 1;
							} else {
								endIndex = actorBase + opponentCount;
							}
						}
					}
				}

				player.update();
				player.tick(0);
				track.stepRacer(player);

				// Track events fire when their offset, in distance >> 11 units, comes within a
				// quarter of viewDistance ahead; each shows a popup with its flag as the
				// animation.
				if (track.stageOffsets != null && track.stageOffsets.length > 0
						&& track.eventIndex < track.stageOffsets.length
						&& track.stageOffsets[track.eventIndex] < (player.distance >> 11) + (TrackRenderer.viewDistance >> 2)) {
					popup = new Actor(sprites[36], -1, null, false);
					popup.setAnimIndex(track.stageFlags[track.eventIndex]);
					popup.lateral = 64;
					popup.altitude = 33;
					track.eventIndex++;
				}

				// Entering a new section rewrites the side spawners from defGrid, one column per
				// side. -1 keeps a spawner; other values copy an 8-byte tile whose byte 0 is
				// remapped through tileMap.
				if (TrackRenderer.sectionIndex < TrackRenderer.defOffsets.length &&
						TrackRenderer.defOffsets[TrackRenderer.sectionIndex] < player.distance >> 11) {
					counter = 0;
					while (counter < TrackRenderer.sideCount) {
						scratch = TrackRenderer.defGrid[counter + TrackRenderer.sectionIndex * TrackRenderer.sideCount];
						if (scratch != -1) {
							System.arraycopy(TrackRenderer.tileData, (scratch & 255) * 8,
									TrackRenderer.spawners[counter], 0, 8);
							TrackRenderer.spawners[counter][0] =
									TrackRenderer.tileMap[TrackRenderer.spawners[counter][0]];
						}
						counter++;
					}
					TrackRenderer.sectionIndex++;
				}

				// Side traffic spawns only while no bonusActor exists. spawnerTimers holds three
				// ints per side: accumulator, lower bound and upper bound.
				if (bonusActor == null) {
					params[0] = 0;
					params[1] = 30;

					idx = 0;
					while (idx < TrackRenderer.sideCount) {
						if (TrackRenderer.spawners[idx][1] != -1) {
							counter = idx * 3;
							// The accumulator rises by speed >> 8 minus twice spawner byte 5, and
							// by less for kinds 2 and 3. At speed 25600 with byte 5 equal to 10 it
							// gains 100 - 20 = 80 per frame.
							TrackRenderer.spawnerTimers[counter] +=
									(player.speed >> 8) - (TrackRenderer.spawners[idx][5] << 1);
							if (TrackRenderer.spawners[idx][1] == 2) {
								TrackRenderer.spawnerTimers[counter] -= player.speed >> 9;
							} else if (TrackRenderer.spawners[idx][1] == 3) {
								TrackRenderer.spawnerTimers[counter] -= player.speed >> 10;
							}

							// Passing the upper bound spawns traffic at the far edge of the view,
							// and passing the lower bound spawns it at the player's distance. Either
							// way the bounds are reset to plus and minus (byte 6 << 8) around the
							// accumulator, so one crossing gives one spawn.
							if (TrackRenderer.spawnerTimers[counter] > TrackRenderer.spawnerTimers[counter + 2]) {
								TrackRenderer.spawnerTimers[(counter + 2)] = TrackRenderer.spawnerTimers[counter] +
										((TrackRenderer.spawners[idx][6] & 0xFF) << 8);
								TrackRenderer.spawnerTimers[(counter + 1)] = TrackRenderer.spawnerTimers[counter] -
										((TrackRenderer.spawners[idx][6] & 0xFF) << 8);
								params[1] = TrackRenderer.spawners[idx][4];
								params[2] = TrackRenderer.spawners[idx][5] << 9;
								lastSpawned = new Actor(
										sprites[TrackRenderer.spawners[idx][2]],
										TrackRenderer.spawners[idx][1], params, true);
								lastSpawned.palette = 0;
								lastSpawned.setAnimIndex(TrackRenderer.spawners[idx][3]);
								lastSpawned.lateral = TrackRenderer.spawners[idx][0] << 2;
								lastSpawned.distance = player.distance - player.speed +
										(TrackRenderer.viewDistance << 11) -
										Math.abs(TrackRenderer.spawners[idx][5] << 10);
							}

							if (TrackRenderer.spawnerTimers[counter] < TrackRenderer.spawnerTimers[(counter + 1)]) {
								TrackRenderer.spawnerTimers[(counter + 2)] = TrackRenderer.spawnerTimers[counter] +
										((TrackRenderer.spawners[idx][6] & 0xFF) << 8);
								TrackRenderer.spawnerTimers[(counter + 1)] = TrackRenderer.spawnerTimers[counter] -
										((TrackRenderer.spawners[idx][6] & 0xFF) << 8);
								params[1] = TrackRenderer.spawners[idx][4];
								params[2] = TrackRenderer.spawners[idx][5] << 9;
								lastSpawned = new Actor(
										sprites[TrackRenderer.spawners[idx][2]],
										TrackRenderer.spawners[idx][1], params, true);
								lastSpawned.palette = 0;
								lastSpawned.setAnimIndex(TrackRenderer.spawners[idx][3]);
								lastSpawned.lateral = TrackRenderer.spawners[idx][0] << 2;
								lastSpawned.distance = player.distance;
							}
						}
						idx++;
					}
				}

				if (speedLevel > 0) {
					spawnTimer++;
				}

				// Speed levels add specials until the finish. Level 2 brings a kind-5 bonusActor
				// after 150 frames, level 3 two kind-11 actors on each side every 200 frames,
				// level 4 a kind-10 bonusActor away from obstacles, and level 5 both the level-4
				// actor and a pair of kind-11 actors.
				if (finishPlace == -1) {
					switch (speedLevel) {
						case 2:
							if (bonusActor == null && spawnTimer > 150) {
								bonusActor = new Actor(sprites[22], 5, null, true);
							}
							break;
						case 3:
							if (spawnTimer > 200) {
								spawnTimer = 0;
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 11);
								lastSpawned.lateral = lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 11) + 200000;
								lastSpawned.lateral = lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 12);
								lastSpawned.lateral = -lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 12) + 200000;
								lastSpawned.lateral = -lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
							}
							break;
						case 4:
							if (bonusActor == null && spawnTimer > 150 && !TrackRenderer.nearObstacle) {
								bonusActor = new Actor(sprites[23], 10, null, true);
							}
							break;
						case 5:
							if (bonusActor == null && spawnTimer > 150 && !TrackRenderer.nearObstacle) {
								bonusActor = new Actor(sprites[23], 10, null, true);
							}
							if (spawnTimer > 200) {
								spawnTimer = 0;
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 11);
								lastSpawned.lateral = lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
								lastSpawned = new Actor(sprites[39], 11, null, true);
								lastSpawned.distance = player.distance + (TrackRenderer.viewDistance << 11) + 40000;
								lastSpawned.lateral = -lastSpawned.halfWidth * 13 / 10;
								lastSpawned.setAnimIndex(0);
							}
							break;
						default:
							break;
					}
				}

				int previousVisible = visibleCount;
				visibleCount = 0;
				scratch = player.distance >> 8;
				counter = 0;

				while (counter < actorCount) {
					if (!actors[counter].removed) {
						// Kind-11 actors are retired as soon as the speed level leaves 3 and 5 or
						// the race ends.
						if (actors[counter].kind == 11 && (speedLevel != 3 && speedLevel != 5 ||
								finishPlace != -1)) {
							retireActor(actors[counter]);
						} else if (actors[counter] != null && actors[counter] != player) {
							actors[counter].tick(counter);
							work = actors[counter].distance >> 8;

							if (actors[counter].kind == 4) {
								// An opponent more than two places ahead is moved to just ahead of
								// actors[startIndex], (speed + viewDistance) << 3 beyond it, and
								// no opponent may run more than 2048000 ahead of the player.
								if (startIndex >= actorBase && rankPos - actors[counter].rank > 2) {
									int chasePos = actors[startIndex].distance +
											(actors[startIndex].speed + TrackRenderer.viewDistance << 3);
									actors[counter].distance = chasePos;
								}

								if (actors[counter].distance > player.distance + 2048000) {
									actors[counter].distance = player.distance + 2048000;
								}

								// Visibility is tested in distance >> 8 units, from 100 behind the
								// player up to viewDistance * 8 ahead. Kinds 5 and 10 are always
								// listed.
								if (work > scratch - 100 && work < scratch + (TrackRenderer.viewDistance << 3)) {
									visibleActors[(visibleCount++)] = actors[counter];
								}
							} else if (actors[counter].kind != 5 && actors[counter].kind != 10) {
								if (work > scratch - 100 && work < scratch + (TrackRenderer.viewDistance << 3)) {
									visibleActors[(visibleCount++)] = actors[counter];
								}
							} else {
								visibleActors[(visibleCount++)] = actors[counter];
							}
						}
					}
					counter++;
				}

				for (counter = visibleCount; counter < previousVisible; counter++) {
					visibleActors[counter] = null;
				}

				sortActors(0, visibleCount - 1);

				// Collisions are checked only while the player has flag 0x40000 and no placement
				// has been picked. scratch is the player's front, at (distance >> 8) + 50.
				if ((player.flags & 0x40000) != 0 && finishPlace == -1) {
					scratch = (player.distance >> 8) + 50;

					for (counter = 0; counter < visibleCount; counter++) {
						if (visibleActors[counter].kind != 9) {
							// Lateral overlap uses the player's half width widened by the current
							// steer.
							work = player.halfWidth + Math.abs(Actor.steer);
							if ((visibleActors[counter].flags & 1) == 0
									&& player.lateral - work < visibleActors[counter].lateral + visibleActors[counter].halfWidth
									&& player.lateral + work > visibleActors[counter].lateral - visibleActors[counter].halfWidth) {
								work = visibleActors[counter].distance >> 8;

								// A hit needs the object ahead of the player's front and either
								// within 256 units or about to be passed on this frame, judged by
								// both speeds.
								if (scratch < work && ((work - scratch < 256) ||
										(scratch + (player.speed >> 8) + 50 >
												work + (visibleActors[counter].speed >> 8)))) {
									boolean hitSide;
									boolean hitRear;

									// Beyond a gap of 200, with centres closer than the player's
									// half width, the hit counts as hitSide; otherwise a gap above
									// 100 counts as hitRear, and at 100 or less nothing happens.
									// Example: gap 250, centres 5 apart and half width 10 give
									// hitSide.
									if (work - scratch > 200) {
										hitSide = Math.abs(player.lateral - visibleActors[counter].lateral) < player.halfWidth;
									} else {
										hitSide = false;
									}
									hitRear = !hitSide && (work - scratch > 100);

									if (hitSide || hitRear) {
										if (visibleActors[counter].kind != 12 && visibleActors[counter].kind != 11) {
											// Kind 6 is knocked away and scores 300, or 600 with
											// doublePoints, plus 25 targetSpeed.
											if (visibleActors[counter].kind == 6) {
												tallies[6]++;
												roundScore += doublePoints ? 600 : 300;
												targetSpeed += 25;
												redrawScore = true;
												setCombo(43, 12);
												flashColor = 11527664;
												flashTimer = 1;
												if (hitSide && visibleActors[counter].animIndex == 0 &&
														player.speed > Actor.maxSpeed * 3 / 4) {
													player.speed -= player.speed >> 5;
												}

												visibleActors[counter].flags |= 1;
												visibleActors[counter].state[1] += player.speed * 4 / 3;
												visibleActors[counter].verticalSpeed = 255 + (random.nextInt() & 0xFF);
												visibleActors[counter].flags |= 0x20000;
												if (player.lateral > visibleActors[counter].lateral) {
													visibleActors[counter].state[0] += random.nextInt() & 0xF;
												} else {
													visibleActors[counter].state[0] -= random.nextInt() & 0xF;
												}
											} else {
												if (hitSide) {
													player.flags |= 0x1800;
												}

												// Opponents score 500 (1000 doubled). Kind 5 scores
												// only on a hitSide contact, and kind 2, or any
												// other kind on a hitRear contact, scores 200.
												if (visibleActors[counter].kind == 4) {
													if (hitRear) {
														visibleActors[counter].state[3] = visibleActors[counter].distance + 65535;
														visibleActors[counter].flags |= 0x40000;
													}
													tallies[3]++;
													roundScore += doublePoints ? 1000 : 500;
													targetSpeed += 20;
													redrawScore = true;
													setCombo(33, 12);
													flashColor = 15780015;
													flashTimer = 1;
												} else if (visibleActors[counter].kind == 5) {
													if (hitRear) {
														visibleActors[counter].flags |= 0x40000;
													} else {
														tallies[3]++;
														roundScore += doublePoints ? 1000 : 500;
														targetSpeed += 20;
														redrawScore = true;
														setCombo(33, 12);
														flashColor = 15780015;
														flashTimer = 1;
													}
												} else if (visibleActors[counter].kind == 2 || hitRear) {
													tallies[2]++;
													roundScore += doublePoints ? 400 : 200;
													targetSpeed += 15;
													redrawScore = true;
													setCombo(35, 12);
												}

												if (hitSide) {
													player.flags |= 0x200000;
													player.flags &= ~0x800000;

													// A side hit on a moving object slows the player by
													// a quarter. On an object with negative speed the
													// player stops dead and, without flag 0x4000000,
													// starts animation 30 and has Actor.fuel set to 0.
													if (visibleActors[counter].speed > 0) {
														player.tension += TrackRenderer.thresholds[3];
														visibleActors[counter].state[1] += player.speed - visibleActors[counter].speed;
														visibleActors[counter].flags |= 0x40000;
														player.speed -= player.speed >> 2;
													} else if (visibleActors[counter].speed < 0) {
														visibleActors[counter].speed = -1;
														player.tension += TrackRenderer.thresholds[4];

														player.speed = 0;
														player.state[1] = 0;

														if ((player.flags & 0x4000000) == 0) {
															player.setAnimIndex(30);
															player.crashTimer = 3;
															Actor.fuel = 0;
														}
													}
												} else if (hitRear) {
													scratch = player.lateral - visibleActors[counter].lateral;
													// Both are pushed apart by half the overlap each.
													// Example: half widths 10 and 10 with centres 6
													// apart give (20 - 6) >> 1 = 7, so each moves 7 away
													// from the other.
													work = player.halfWidth + visibleActors[counter].halfWidth - Math.abs(scratch) >> 1;
													if (work > 0) {
														player.lateral += (scratch > 0 ? 1 : scratch < 0 ? -1 : 0) * work;
														visibleActors[counter].lateral -= (scratch > 0 ? 1 : scratch < 0 ? -1 : 0) * work;
													}

													if (scratch < 0) {
														player.flags |= 0x800;
													} else {
														player.flags |= 0x1000;
													}

													// Actor.weight must be nonzero here.
													Actor.momentum += 48 * (scratch > 0 ? 1 : scratch < 0 ? -1 : 0) * 600 / Actor.weight;
													visibleActors[counter].state[0] -= 48 * (scratch > 0 ? 1 : scratch < 0 ? -1 : 0) >> 1;
													player.flags |= 0x2000;
													if (visibleActors[counter].kind == 5) {
														visibleActors[counter].state[0] = -Actor.momentum;
													}
												}
											}
										} else {
											// Pickups act by state[0]. Type 0 on lap 2 is a speed
											// trap: at speed / 512 of 180 or more it flashes and
											// pays speed / 512 - 130 through screen 13, so 200
											// gives 70 and then 4900. Type 4 doubles points for
											// 120 frames, type 2 clears targetSpeed, type 3 fills
											// a gauge cell, and types 1 and 11 cut state[1] by a
											// quarter and a half.
											if (visibleActors[counter].state[0] == 0 && lapsDone + 1 == 2) {
												idx = player.speed / 512;
												if (speedInKmh) {
													this.trapSpeed = player.speed / 512;
												} else {
													this.trapSpeed = player.speed / 824;
												}
												if (idx >= 180) {
													screen = 13;
													payout = idx - 130;
													flashColor = 16777215;
													flashTimer = 0;
												}
											} else if (visibleActors[counter].state[0] == 4) {
												banner = null;
												slowmoTimer = 120;
												doublePoints = true;
												bannerId = 48;
												bannerTimer = 10;
											} else if (visibleActors[counter].state[0] == 2) {
												TrackRenderer.pickupTaken[visibleActors[counter].state[1]] = true;
												redrawSpeed = true;
												shakeTimer = 10;
												targetSpeed = 0;
												banner = null;
												bannerId = 47;
												bannerTimer = 10;
												if (bonusActor != null) {
													bonusActor.stage = 98;
												}
											} else if (visibleActors[counter].state[0] == 3) {
												player.state[3]++;
												if (player.state[3] >= 5) {
													player.state[3] = 5;
												}
												banner = null;
												redrawGauge = true;
												bannerId = 46;
												bannerTimer = 10;
											} else if (visibleActors[counter].state[0] == 1) {
												player.tension += 65535;
												player.state[1] -= player.state[1] / 4;
												banner = null;
												bannerId = 45;
												bannerTimer = 10;
											} else if (visibleActors[counter].state[0] == 11) {
												player.state[1] -= player.state[1] / 2;
												if ((player.flags & 0x4000000) == 0) {
													Actor.fuel -= 48;
												}
											}
											// Every pickup touched is retired, whatever its type.
											retireActor(visibleActors[counter]);
										}
									}
								}
							}
						}
					}
				}

				for (counter = 0; counter < visibleCount; counter++) {
					visibleActors[counter].update();
				}

				renderPlay();

				// Each 5000 of roundScore adds one gauge cell up to five. bonusCount records the
				// thresholds passed, so each pays once; a roundScore of 10500 means two cells.
				if (roundScore / 5000 > bonusCount) {
					bonusCount++;
					if (player.state[3] < 5) {
						player.state[3]++;
						redrawGauge = true;
						bannerId = 56;
						bannerTimer = 10;
						banner = new String(String.valueOf(String.valueOf(bonusCount)).concat(" x 5000 $"));
						measureText(banner.getBytes(), 1);
					}
				}

				if (slowmoTimer >= 0) {
					slowmoTimer--;
					if (slowmoTimer < 0) {
						doublePoints = false;
					}
				}

				lastSpawned = null;
				if (removedCount > 0) {
					compactActors();
				}
				break;
			}
			// Credits: sets the labels and switches strings to textTable[2] for screen 10.
			case 9:
				setMenuTexts();
				screen = 10;
				frameTick = 0;
				strings = textTable[2];
				break;
			case 10: {
				if (pressedKeys != 0) {
					screen = 11;
				}

				gfx.setClip(0, 0, 128, 116);
				drawMenuScreen(3);
				gfx.setClip(0, 15, 128, 86);
				int line = 0;
				int y = 101 - frameTick * 2 + 15;
				while (line < 51 && y <= 101) {
					fontStyle = 1;

					switch (line) {
						case 0:
						case 1:
						case 49:
						case 50:
							fontStyle = 3;
							break;
						case 4:
						case 7:
						case 9:
						case 13:
						case 19:
						case 21:
						case 23:
						case 27:
						case 29:
						case 30:
						case 32:
						case 35:
						case 38:
						case 40:
						case 43:
							y += 15;
							fontStyle = 0;
							break;
						default:
							break;
					}

					if (y > 0) {
						if (line == 2) {
							drawText(hintText, 64, y, 1);
						} else {
							drawTextBytes(strings[line], 64, y, 1);
						}
					}

					y += 15;
					line++;
				}

				if (y < 0) {
					frameTick = 0;
				}
				break;
			}
			// Back to the root menu with a reverse slide.
			case 11:
				strings = textTable[0];
				menuDepth = 0;
				menuCursor[menuDepth] = 0;
				menuPath[menuDepth] = 0;
				menuItems = menuTable[menuPath[menuDepth]];
				screen = 3;
				frameTick = -11;
				menuReverse = true;
				break;
			// Pause menu with rows from strings 8 to 12; scratch holds the selected string id. Row
			// 10 shows and changes soundLevel without a test sound. Selecting 8 resumes, and 9, 11
			// and 12 open confirm dialogs that lead to screen 5 (race reload), 2 (menus) or -1
			// (exit).
			case 12: {
				stopMusic();
				SpriteAnimation hud = sprites[1];
				fontSet = 0;

				if (redrawAll) {
					screen = 8;
					renderPlay();
					screen = 12;
					redrawAll = false;
				}

				gfx.setClip(0, 0, 128, 116);
				gfx.setColor(4653056);
				gfx.fillRect(0, 0, 128, 116);
				gfx.setColor(16735744);
				gfx.fillRect(0, 103, 128, 1);
				gfx.setColor(4653056);
				gfx.fillRect(0, 104, 128, 12);
				gfx.setColor(16735744);
				gfx.fillRect(0, 20 + menuIndex * 13, 128, 13);

				scratch = 8 + menuIndex;
				work = 20;
				hud.setPalette(4);

				for (int entry = 8; entry <= 12; entry++) {
					hud.setPalette(0);
					String line = new String(strings[entry]);

					if (entry == 10) {
						line = String.valueOf(String.valueOf(line)).concat(
								String.valueOf(String.valueOf(" ".concat(
										String.valueOf(String.valueOf(new String(
												strings[13 + soundLevel])))))));
					}

					drawText(line, 64, work, 17);
					work += 13;
				}

				System.gc();
				clearKeys();
				setEndTexts();

				if (frameTick == 1) {
					menuIndex = 0;
				}

				if ((pressedKeys & 0x200000) != 0) {
					redrawAll = true;
					screen = 8;
					clearKeys();
				}

				if ((pressedKeys & 0x201) != 0) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 4;
					}
				}

				if ((pressedKeys & 0x8002) != 0) {
					menuIndex++;
					if (menuIndex > 4) {
						menuIndex = 0;
					}
				}

				if (scratch == 10) {
					if ((pressedKeys & 0x804) != 0) {
						soundLevel--;
						if (soundLevel < 0) {
							soundLevel = 3;
						}
						applyVolume(false);
					}

					if ((pressedKeys & 0x203018) != 0) {
						soundLevel++;
						if (soundLevel > 3) {
							soundLevel = 0;
						}
						clearKeys();
						applyVolume(false);
					}
				}

				if ((pressedKeys & 0x201010) != 0) {
					if (scratch == 8) {
						redrawAll = true;
						screen = savedScreen;
						setMessages("", "");
					} else if (scratch == 9) {
						frameTick = 0;
						yesNoMode = true;
						returnTo = 5;
						screen = 4;
						confirmBytes = strings[1];
					} else if (scratch == 11) {
						frameTick = 0;
						confirmBytes = strings[3];
						yesNoMode = true;
						returnTo = 2;
						screen = 4;
					} else if (scratch == 12) {
						frameTick = 0;
						confirmBytes = strings[2];
						yesNoMode = true;
						returnTo = -1;
						screen = 4;
					}
					clearKeys();
				}

				if ((pressedKeys & 0x400000) != 0) {
					redrawAll = true;
					screen = savedScreen;
					setMessages("", "");
					clearKeys();
				}
				break;
			}
			// Speed-trap award: pays payout * 70 into roundScore and tallies[7], then shows the
			// award scene.
			case 13:
				payout *= 70;
				tallies[7] = payout;
				roundScore += payout;
				frameTick = 0;
				awardKind = 3;
				screen = 17;
				break;
			case 14:
				drawMenuScreen(0);
				gfx.setColor(16735744);
				gfx.drawLine(0, 98, 128, 98);
				gfx.drawLine(0, 100, 128, 100);
				gfx.drawLine(0, 102, 128, 102);
				lastFont = 3;

				if ((frameTick / 4 & 1) != 0) {
					fontSet = 0;
					fontStyle = 4;
					drawTextBytes(strings[213], 112, 104, 40);
					fontSet = 1;
					drawText("5", 122, 104, 40);
					fontSet = 0;
				}

				if (pressedKeys == 4096) {
					menuItems = menuTable[0];
					menuCursor[0] = 0;
					menuPath[0] = -1;
					menuDepth = 0;
					menuReverse = false;
					frameTick = -10;
					screen = 3;
					clearKeys();
				}
				break;
			// Penalty: half of roundScore, rounded down to tens, is taken. Example: 1234 gives 50
			// * 1234 / 100 = 617, then 610, leaving 624. The speed cells reset and the scene shows
			// with awardKind 1; screen 16 does the same with awardKind 2.
			case 15:
				attempts++;
				deduction = 50 * roundScore / 100 / 10 * 10;
				roundScore -= deduction;
				frameTick = 0;
				shakeTimer = 10;
				targetSpeed = 0;
				awardKind = 1;
				player.flags &= ~0x7f00;
				screen = 17;
				break;
			case 16:
				attempts++;
				deduction = 50 * roundScore / 100 / 10 * 10;
				roundScore -= deduction;
				frameTick = 0;
				shakeTimer = 10;
				targetSpeed = 0;
				awardKind = 2;
				screen = 17;
				break;
			// Award or penalty scene for 30 frames; after frame 10 any key skips ahead. In
			// gameMode 0 the first penalty shows the deduction, while later ones and challenge
			// penalties blink strings[26].
			case 17: {
				gfx.setColor(2697513);
				gfx.setClip(0, 0, 128, 116);
				gfx.fillRect(0, 0, 128, 116);
				gfx.setColor(TrackRenderer.groundColor);
				gfx.setClip(0, 29, 128, 58);
				gfx.fillRect(0, 29, 128, 58);
				activeSprite = TrackRenderer.spriteSet;
				activeSprite.selectFrame(0);
				activeSprite.drawFrame(0, 0, 29 + SpriteAnimation.curHeight, 0, 0);
				if (awardKind == 1) {
					activeSprite = sprites[23];
					int num = activeSprite.frameIndex(0, frameTick % activeSprite.frameCount);
					activeSprite.selectFrame(num);
					activeSprite.drawFrame(num, 34 - frameTick / 2, 47 - frameTick / 2, 0, 255);
				} else if (awardKind == 2) {
					activeSprite = sprites[22];
					int num = activeSprite.frameIndex(0, frameTick % activeSprite.frameCount);
					activeSprite.selectFrame(num);
					activeSprite.drawFrame(num, 34, 67, 0, 255);
				}
				activeSprite = player.sheet;
				int num = activeSprite.frameIndex(29, 0);
				activeSprite.selectFrame(num);
				activeSprite.drawFrame(num, 64, 77, 0, 255);
				if (awardKind == 1) {
					activeSprite = sprites[35];
					int effectFrame = activeSprite.frameIndex(frameTick % 5, 0);
					activeSprite.selectFrame(effectFrame);
					activeSprite.drawFrame(effectFrame, 64, 77, 0, 255);
				}
				gfx.setColor(16777215);
				gfx.drawRect(0, 29, 127, 57);
				gfx.drawRect(1, 30, 125, 55);
				gfx.setClip(0, 0, 128, 116);
				if (awardKind == 3) {
					fontSet = 0;
					drawTextBytes(strings[50], 64, 14, 17);

					fontSet = 1;
					fontStyle = 0;
					drawText(String.valueOf(String.valueOf(new StringBuffer("$ +").append(
							formatNumber(payout)).append(" $"))),
							64, 101, 33);

					fontSet = 0;
					gfx.setColor(16777215);
					gfx.fillRect(87, 67, 41, 20);
					gfx.setColor(0);
					gfx.fillRect(89, 69, 37, 16);
					activeSprite = sprites[36];

					int speedDigits = this.trapSpeed;
					int digitBase = activeSprite.frameIndex(0, 0);
					work = 100;

					activeSprite.drawFrame(digitBase + (speedDigits % 10), work, 85, 0, 0);
					speedDigits /= 10;
					if (speedDigits > 0) {
						work -= 6;
						activeSprite.drawFrame(digitBase + (speedDigits % 10), work, 85, 0, 0);
						speedDigits /= 10;
						if (speedDigits > 0) {
							work -= 6;
							activeSprite.drawFrame(digitBase + (speedDigits % 10), work, 85, 0, 0);
						}
					}

					int glyph = speedInKmh ? activeSprite.frameIndex(13, 0)
							: activeSprite.frameIndex(14, 0);
					activeSprite.drawFrame(glyph, 128, 85, 0, 0);
					gfx.setClip(0, 0, 128, 116);
				} else if (attempts < 2 && gameMode != 1) {
					drawTextBytes(strings[51], 64, 14, 17);
					if (deduction > 0) {
						fontSet = 1;
						fontStyle = 0;
						drawText(String.valueOf(String.valueOf(new StringBuffer(
								"$ -").append(formatNumber(deduction)).append(" $"))),
								64, 101, 33);
						fontSet = 0;
					}
				} else {
					drawTextBytes(strings[51], 64, 14, 17);
					if ((frameTick & 1) == 0) {
						drawTextBytes(strings[26], 64, 101, 17);
					}
				}
				if (frameTick > 10 && pressedKeys != 0) {
					frameTick = 31;
				}
				if (frameTick > 30) {
					screen = 18;
					activeSprite = null;
					System.gc();
				}
				break;
			}
			// Back to the race after the scene. A challenge penalty ends the race as a loss
			// (finishPlace 1), and a second penalty in gameMode 0 ends it in place 7, both saved
			// at once. bonusCount is recomputed from the reduced roundScore, so the next gauge
			// bonus needs that score to pass its next 5000.
			case 18:
				player.flags &= 0xfdffffff;
				if (awardKind != 3) {
					if (gameMode == 1) {
						finishPlace = 1;
						previewSave();
					} else if (attempts >= 2) {
						finishPlace = 7;
						previewSave();
					}
				}
				if (awardKind != 3) {
					player.lateral = 0;
					Actor.cooldown = 20;
					player.flags &= 0xfbffffff;
				}
				if (awardKind != 3) {
					bonusCount = roundScore / 5000;
				}
				screen = 8;
				redrawAll = true;
				break;
			// Results: page 0 lists tallies 0 to 6 with their labels, the trap payout and the
			// totals, with bonusPrize included in gameMode 1. Each page waits 72 frames or a key.
			case 19:
				if (resultPhase == 0) {
					if (frameTick == 1) {
						playSound(3, 1, soundLevel, 10);
						drawMenuScreen(3);
						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[157], 64, -2, 17);
						counter = 0;
						while (counter < 7) {
							fontSet = 0;
							fontStyle = 3;
							drawTextBytes(strings[158 + 2 * counter], 2, 8 + counter * 10, 20);
							fontSet = 1;
							fontStyle = 0;
							drawText(new String("".concat(String.valueOf(String.valueOf(tallies[counter])))), 70,
									8 + counter * 10, 24);
							drawText(new String("x"), 72, 8 + counter * 10, 20);
							drawTextBytes(strings[158 + 2 * counter + 1], 126, 8 + counter * 10, 24);
							counter++;
						}
						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[172], 2, 78, 20);
						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("").append(tallies[7])
								.append(" $")))), 126, 8 + counter * 10, 24);
						if (gameMode == 0) {
							fontSet = 0;
							fontStyle = 3;
							drawTextBytes(strings[174], 2, 111, 6);
							fontSet = 1;
							fontStyle = 0;
							drawText(new String(String.valueOf(String.valueOf(new StringBuffer("")
									.append(formatNumber(roundScore)).append(" $")))), 126, 111, 10);
							break;
						}
						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[173], 2, 101, 6);
						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("")
								.append(formatNumber(bonusPrize)).append(" $")))), 126, 103, 10);
						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[174], 2, 111, 6);
						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("")
								.append(formatNumber(roundScore + bonusPrize)).append(" $")))), 126, 111, 10);
						break;
					}
					if (frameTick <= 72 && pressedKeys == 0) {
						break;
					}
					resultPhase = 1;
					frameTick = 0;
					clearKeys();
					break;
				}
				if (resultPhase == 1) {
					if (frameTick == 1) {
						drawMenuScreen(3);
						fontSet = 0;
						fontStyle = 3;
						// The old unlock counts are kept in counter and scratch so the page can
						// report how many cars and stages the new total opens.
						counter = unlockedCount;
						scratch = unlockedStages;

						if (gameMode == 0) {
							work = money + roundScore;
						} else {
							work = money + roundScore + bonusPrize;
						}

						idx = 0;
						while (idx < 9 && work >= prizeThresholds[0][idx]) {
							idx++;
						}
						unlockedCount = idx;

						idx = 0;
						while (idx < 8 && work >= prizeThresholds[1][idx]) {
							idx++;
						}
						unlockedStages = idx;

						// Completion percent counts unlocks beyond the starting two cars and two
						// stages, out of 13: 2 + 2 gives 0 % and 9 + 8 gives 100 %.
						idx = unlockedStages + unlockedCount - 4;
						idx = idx * 100 / 13;

						if (gameMode == 0) {
							points = roundScore;
						} else {
							points = roundScore + bonusPrize;
						}

						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[175], 2, -2, 20);
						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("")
								.append(formatNumber(idx)).append(" %")))), 126, -2, 24);

						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[176], 4, 27, 20);
						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("+ ")
								.append(formatNumber(points)).append(" $")))), 126, 27, 24);

						fontSet = 0;
						fontStyle = 3;
						drawTextBytes(strings[177], 4, 111, 6);

						fontSet = 1;
						fontStyle = 0;
						drawText(new String(String.valueOf(String.valueOf(new StringBuffer("")
								.append(formatNumber(work)).append(" $")))), 126, 111, 10);

						fontSet = 0;
						fontStyle = 3;

						// challengeLocked is cleared once the total reaches 50000.
						if (work >= 50000 && challengeLocked) {
							challengeLocked = false;
							drawTextBytes(strings[180], 64, 45, 17);
						}

						counter = unlockedCount - counter;
						if (counter > 0) {
							drawText(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(counter)))
									.append(" x ").append(new String(strings[178])))), 64, 63, 17);
						}

						scratch = unlockedStages - scratch;
						if (scratch > 0) {
							drawText(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(scratch)))
									.append(" x ").append(new String(strings[179])))), 64, 81, 17);
						}
						break;
					}
					if (frameTick <= 72 && pressedKeys == 0) {
						break;
					}
					fontSet = 0;
					fontStyle = 0;
					frameTick = 0;

					// From here the earnings stay in money, floored at 0; previewSave undoes its
					// own changes.
					if (gameMode == 0) {
						money += roundScore;
					} else {
						money += roundScore + bonusPrize;
					}

					if (money < 0) {
						money = 0;
					}

					roundScore = 0;
					targetSpeed = 0;
					speedLevel = 0;

					for (int i = 0; i < 8; i++) {
						tallies[i] = 0;
					}

					menuSprites[2].releaseCurrentImages();
					if (menuPath[0] == 0 && menuPath[1] == 1) {
						if (challengeLocked) {
							playSound(5, -1, soundLevel, 10);
							menuItems = menuTable[2];
							menuCursor[2] = 0;
							menuDepth = 2;
							menuReverse = false;
						} else {
							playSound(4, -1, soundLevel, 10);
							menuItems = menuTable[1];
							menuCursor[1] = 0;
							menuDepth = 1;
							menuReverse = false;
						}
						frameTick = -11;
						screen = 3;
					} else {
						playSound(4, -1, soundLevel, 10);
						screen = 14;
					}

					setMessages("", "");
					clearKeys();
				}
				break;
			// Challenge loss: bonusPrize is negated and added, so money drops by the prize,
			// floored at 0. Unless the key sequence was completed, unlocks are recomputed from the
			// new balance and the challenge relocks below 50000.
			case 20:
				if (frameTick == 1) {
					drawMenuScreen(4);
					fontSet = 0;
					fontStyle = 3;
					bonusPrize *= -1;
					money += bonusPrize;

					if (money < 0) {
						money = 0;
					}

					if (cheatStep != 4) {
						if (money < 50000) {
							challengeLocked = true;
						}

						idx = 0;
						while (idx < 9 && money >= prizeThresholds[0][idx]) {
							idx++;
						}
						unlockedCount = idx;

						idx = 0;
						while (idx < 8 && money >= prizeThresholds[1][idx]) {
							idx++;
						}
						unlockedStages = idx;
					}

					fontSet = 0;
					fontStyle = 0;
					drawTextBytes(strings[184], 64, 25, 3);
					drawTextBytes(strings[185], 64, 35, 3);

					fontSet = 0;
					fontStyle = 0;
					drawTextBytes(strings[186], 10, 45, 6);

					fontSet = 1;
					fontStyle = 0;
					drawText(String.valueOf(String.valueOf(new StringBuffer("").append(
							bonusPrize).append(" $"))), 118, 45, 10);

					fontSet = 0;
					fontStyle = 0;
					drawTextBytes(strings[187], 10, 55, 6);

					fontSet = 1;
					fontStyle = 0;
					drawText(String.valueOf(String.valueOf(new StringBuffer("").append(
							money).append(" $"))), 118, 55, 10);
					break;
				}
				if (frameTick <= 72 && pressedKeys == 0) {
					break;
				}
				fontSet = 0;
				fontStyle = 0;
				frameTick = 0;
				roundScore = 0;
				targetSpeed = 0;
				speedLevel = 0;

				counter = 0;
				while (counter < 8) {
					tallies[counter] = 0;
					counter++;
				}

				// The menus resume at the challenge menu only when it was chosen from the root and
				// is still open.
				if (menuPath[0] == 0 && menuCursor[0] == 1) {
					if (challengeLocked) {
						playSound(4, -1, soundLevel, 10);
						screen = 14;
						break;
					}
					menuDepth = 1;
					menuPath[1] = 1;
					menuItems = menuTable[1];
					menuCursor[1] = 0;
					menuReverse = false;
					frameTick = -11;
					screen = 3;
					playSound(4, -1, soundLevel, 10);
					break;
				}
				playSound(4, -1, soundLevel, 10);
				screen = 14;
				break;
			// Help pages: 21 sets up, 22 shows pages 0 to 8 from strings 192 + 2 * page, and 23
			// returns to the menu.
			case 21:
				setStageTexts();
				screen = 22;
				pageIndex = 0;
				pressedKeys = 0;
				System.gc();
				break;
			case 22: {
				if ((pressedKeys & 0x201010) != 0) {
					if (pageIndex < 8) {
						pageIndex++;
					} else {
						screen = 23;
					}
				} else if ((pressedKeys & 0x400000) != 0) {
					screen = 23;
				}

				gfx.setClip(0, 0, 128, 116);
				drawMenuScreen(3);
				fontStyle = 3;
				drawTextBytes(strings[(192 + pageIndex * 2)], 64, 5, 3);
				fontStyle = 1;
				drawTextBytes(strings[(193 + pageIndex * 2)], 64, 58, 3);
				break;
			}
			case 23:
				System.gc();
				screen = 3;
				frameTick = -11;
				break;
			// Second page set: pages 0 to 4 from strings 145 + page, then back to the root menu
			// through 26.
			case 24:
				setStageTexts();
				screen = 25;
				pageIndex = 0;
				frameTick = 0;
				System.gc();
				pressedKeys = 0;
				break;
			case 25: {
				if ((pressedKeys & 0x201010) != 0) {
					if (pageIndex < 4) {
						pageIndex++;
					} else {
						screen = 26;
					}
				} else if ((pressedKeys & 0x400000) != 0) {
					screen = 26;
				}

				gfx.setClip(0, 0, 128, 116);
				drawMenuScreen(3);
				fontStyle = 0;
				drawTextBytes(strings[(145 + pageIndex)], 64, 58, 3);
				break;
			}
			case 26:
				System.gc();
				menuDepth = 0;
				menuCursor[menuDepth] = 0;
				menuPath[menuDepth] = 0;
				menuItems = menuTable[menuPath[menuDepth]];
				screen = 3;
				frameTick = -11;
				menuReverse = true;
				break;
			// Loads the text tables, then falls through to the sound prompt: select turns sound on
			// at level 2, back turns it off, and both continue to the menu load.
			case 28:
				loadText();
				strings = textTable[0];
				screen = 29;
			case 29:
				gfx.setClip(0, 0, 128, 116);
				gfx.setColor(-16777216);
				gfx.fillRect(0, 0, 128, 116);
				fontStyle = 2;
				drawTextBytes(strings[214], 64, 58, 3);
				fontStyle = 0;
				drawTextBytes(strings[0], 126, 114, 40);
				drawTextBytes(strings[1], 2, 114, 36);
				if ((pressedKeys & 0x201010) != 0) {
					soundEnabled = true;
					soundLevel = 2;
					frameTick = 0;
					screen = 2;
					break;
				}
				if ((pressedKeys & 0x400000) != 0) {
					soundEnabled = false;
					soundLevel = 0;
					frameTick = 0;
					screen = 2;
				}
				break;
			default:
				break;
		}
		clearKeys();
	}

	/**
	 * Stops the event pump and writes the save record.
	 */
	public void shutdown() {
		eventPump.stop();
		saveLoadRecord(true);
	}

	/**
	 * Returns a value from lo up to hi - 1, for example 0 or 1 for (0, 2), using the absolute
	 * value of a random int modulo the span; equal bounds return hi.
	 */
	public static int randomRange(int lo, int hi) {
		if (hi != lo) {
			int r;
			if ((r = random.nextInt()) < 0) {
				r *= -1;
			}
			return lo + r % (hi - lo);
		}
		return hi;
	}

	/**
	 * Paints a 1 px progress bar: value 9 of 18 fills 64 px.
	 */
	public void drawProgress(int value, int total) {
		gfx.setColor(12593);
		gfx.fillRect(0, 114, 128, 1);
		gfx.setColor(6521988);
		gfx.fillRect(0, 114, 128 * value / total, 1);
	}

	/**
	 * Clears the screen and draws the loading footer, string 31 of table 0.
	 */
	public void drawHeader() {
		gfx.setClip(0, 0, 128, 116);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, 116);
		lastFont = 3;
		fontStyle = 2;
		drawTextBytes(textTable[0][31], 124, 110, 40);
		gfx.setColor(12593);
		gfx.fillRect(0, 114, 128, 1);
		fontStyle = 3;
	}

	/**
	 * Releases the two keys mapped to bits 0x400000 and 0x200000, so a press just handled is not
	 * seen again.
	 */
	public void clearKeys() {
		keyReleased(-21);
		keyReleased(-22);
	}

	/**
	 * A null side becomes an empty label.
	 */
	public void setMessages(byte[] top, byte[] bottom) {
		if (top != null && bottom != null) {
			setMessages(new String(top), new String(bottom));
		} else if (top != null && bottom == null) {
			setMessages(new String(top), "");
		} else if (top == null && bottom != null) {
			setMessages("", new String(bottom));
		} else if (top == null && bottom == null) {
			setMessages("", "");
		}
	}

	public void setMessages(String top, String bottom) {
		if (top == null) {
			top = "";
		}
		if (bottom == null) {
			bottom = "";
		}
		messageTop = top;
		messageBottom = bottom;
		if (messageTop == null) {
			messageTop = "";
		}
		if (messageBottom == null) {
			messageBottom = "";
		}
	}

	public void setBytesMessages(byte[] top, byte[] bottom) {
		setMessages(new String(top), new String(bottom));
	}

	/**
	 * The root menu uses strings[5] as the left label, deeper levels strings[3].
	 */
	public void drawSelectionHeader() {
		setMessages(strings[(menuPath[menuDepth] != 0 ? 3 : 5)], strings[2]);
	}

	/**
	 * A locked car gets no right-hand label because it cannot be confirmed.
	 */
	public void drawResultHeader() {
		if (carIndex < unlockedCount) {
			setBytesMessages(strings[3], strings[2]);
			return;
		}
		setMessages(strings[3], null);
	}

	/**
	 * A locked stage whose threshold is above money gets no right-hand label.
	 */
	public void setPrizeText() {
		if (stageChoice >= unlockedStages && money < prizeThresholds[1][stageChoice]) {
			setMessages(strings[3], null);
			return;
		}
		setMessages(strings[3], strings[2]);
	}

	public void setStageTexts() {
		setMessages(new String(strings[3]), new String(strings[210]));
	}

	public void setMenuTexts() {
		setMessages(new String(strings[3]), "");
	}

	public void setEndTexts() {
		setMessages(new String(strings[8]), new String(strings[0]));
	}

	/**
	 * Writes to the save record the money and unlocks this race would give for the current
	 * finishPlace, then restores every field in memory. The outcome is therefore already
	 * saved even if the game is quit before the results screen.
	 */
	public void previewSave() {
		int savedMoney = money;
		boolean savedMusic = challengeLocked;
		int savedPrize = bonusPrize;
		int savedUnlockedCount = this.unlockedCount;
		int savedUnlockedStages = unlockedStages;
		boolean earnsPrize = false;
		// Example: gameMode 0, place 1, money 10000 and roundScore 2000 are saved as 10000 + 2000
		// + 3000 = 15000.
		if ((gameMode == 0 && finishPlace <= 2) ||
				(gameMode == 1 && finishPlace == 0)) {
			earnsPrize = true;
		}
		if (earnsPrize) {
			money += roundScore;
			if (gameMode == 0) {
				money += prizeTable[finishPlace];
			} else {
				money += bonusPrize;
			}
			challengeLocked = money < 50000;
		} else if (gameMode == 1) {
			// A lost challenge saves the balance with bonusPrize taken away instead, floored at 0;
			// a mode-0 place below third leaves money unchanged and only recomputes unlocks.
			bonusPrize *= -1;
			money += roundScore + bonusPrize;
			if (money < 0) {
				money = 0;
			}
			challengeLocked = money < 50000;
		}
		this.unlockedCount = 0;
		while (this.unlockedCount < 9 &&
				money >= prizeThresholds[0][this.unlockedCount]) {
			this.unlockedCount++;
		}
		unlockedStages = 0;
		while (unlockedStages < 8 &&
				money >= prizeThresholds[1][unlockedStages]) {
			unlockedStages++;
		}
		saveLoadRecord(true);
		money = savedMoney;
		challengeLocked = savedMusic;
		bonusPrize = savedPrize;
		this.unlockedCount = savedUnlockedCount;
		unlockedStages = savedUnlockedStages;
	}
}
