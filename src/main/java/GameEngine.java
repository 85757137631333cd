import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that draws one frame per state and collects key and touch input. All game
 * state is static, so the fields are shared by every instance.
 *
 * Screen math throughout assumes a 240 by 260 view.
 *
 * Game canvas and loop holding all game state in static fields. It manages actor slots, save
 * buffers and level loading in steps.
 */
final class GameEngine extends Canvas implements Runnable {
	static Sprite textRenderer;
	private static Sprite backgroundSprite;
	private static Sprite layer2Sprite;
	private static Sprite layer1Sprite;
	private static Sprite overlaySprite;
	public static Sprite[] sprites;
	private static Image menuImage;
	private static Image levelSelectImage;
	private static Image newIcon;
	public static Random random;
	public static Graphics graphics;
	public static boolean painted;
	static int frameSteps;
	static int frameScale;
	static int frameDelta;
	public static int[] palette;
	public static Image backBuffer;
	long lastPaintTime;
	static boolean landscape = false;
	public static int pointerX = 0;
	public static int pointerY = 0;
	/**
	 * -256 means no key is held. releasePointer puts this value back after it releases a key.
	 */
	public static int pressedKey = -256;
	public static boolean pointerDown = false;
	static boolean touchAttack = false;
	/**
	 * The negative values are colors with the top (alpha) byte set.
	 */
	public static final int[] ringColors = {-16711936, -16733696, -16261377, -16759862};
	public static int[] ringLines = {73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120,
			146, 74, 100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100};
	public static int[] slotPositions = {64, 100, 120, 44, 176, 100, 120, 156};
	public static boolean hudVisible = false;
	public static int hudOffset = -41;
	public static int hudIdleTime;
	public static int gridStep = 5;
	public static int health = 60;
	public static int maxHealth = 60;
	public static int healthPieces = 0;
	public static int energy = 60;
	public static int maxEnergy = 60;
	public static int energyPieces = 0;
	public static int score = 0;
	public static long markerTime = 0L;
	private static int pieceFrame;
	private static int collectedPiece;
	private static boolean animating;
	private static int slideStep = 0;
	private static int slidePhase = 0;
	private static int slideOffset = 5;
	// Game state / navigation
	public static int state;
	public static int previousState;
	public static final int[] quietZone = {636, 420, 660, 480};
	public static int frameCount;
	public static long frameDuration;
	public static long frameStart;
	public static long lastFrameTime;
	public static int frameTime;
	public static boolean censorEnabled = false;
	public static boolean stopped;
	static int currentIndex = -1;
	static int anchorX;
	static int anchorY;
	public static int wipeX;
	public static int wipeY;
	public static int wipeRadius;
	static final int[] curtainColors;
	static final int[] curtainEdgeColors;
	public static int slideInStep;
	public static int fadeFrame;
	static final int[] ringGlowColors;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int boundLeft;
	public static int boundRight;
	public static int boundTop;
	public static int boundBottom;
	public static int scrollStep;
	public static int cameraLockMode;
	public static int followState;
	public static int previousFollowState;
	public static boolean cameraFrozen;
	public static int[] cameraBounds;
	public static boolean scriptRunning;
	public static boolean atEdge;
	public static boolean atLeft;
	public static boolean atRight;
	public static boolean atTop;
	public static boolean atBottom;
	public static boolean edgeLocked;
	public static boolean stageCrossing;
	public static boolean targetLocked;
	public static int actorState;
	public static boolean fadeDone;
	public static int activeId;
	public static int cursorY;
	public static boolean holdHorizontal;
	public static int deadZoneTop;
	public static int deadZoneSide;
	public static int pendingCameraMode;
	public static int cameraEase;
	public static final int[] snapSteps;
	public static Actor focusActor;
	public static Actor currentActor;
	static int[] undoBuffer;
	static int undoCount;
	static int shakeY;
	static int shakeX;
	private static boolean submenuOpen;
	private static boolean singleItemView;
	private static Image logoImage;
	private static Sprite backdrop;
	public static boolean backPressed;
	public static boolean leftSoftkeyDone;
	public static boolean exitRequested;
	public static boolean leftSoftkeyAnim;
	static boolean actionLatched;
	public static int menuIndex;
	public static int selectedUpgradeRow;
	public static int selectedUpgradeColumn;
	public static int animTick;
	public static int[] upgradePaid;
	public static int transferPoints;
	public static final int[] upgradeCosts;
	public static boolean dialogVisible;
	public static final int[] barFillColors;
	public static final int[] barEdgeColors;
	private static boolean upgradeFromGame;
	static final int[] modeFlags;
	public static int levelIndex;
	public static int maxLevel;
	public static boolean levelCompleted;
	public static boolean itemUsed;
	public static int[] sparkData;
	public static int[] trailData;
	static boolean buttonAnimating;
	static byte buttonIndex;
	static boolean buttonReady;
	public static int hiddenLayer;
	public static final int[] colorTable;
	private static int loadingHint;
	public static boolean loadFinished;
	public static int transitionStep;
	public static int transitionEnd;
	public static int animState;
	public static boolean hudRequested;
	public static boolean itemBehind;
	public static boolean forceBehind;
	public static boolean overlayShown;
	public static int menuType;
	public static String dialogText;
	public static String speakerName;
	public static int bannerY;
	public static int dialogOriginX;
	public static int dialogOriginY;
	public static int bannerHeight;
	public static int portraitIndex;
	public static int portraitSide;
	public static int textScroll;
	public static int textRemaining;
	public static int cutsceneStep;
	public static Actor transitionActor;
	public static int[] itemVisible;
	public static int[] itemRects;
	public static int actorCount;
	public static int[] lineBreaks;
	public static int countBK;
	public static Actor[] effects;
	public static final int[] barColorsLow;
	public static final int[] barColorsMid;
	public static final int[] barColorsHigh;
	public static final int[] barColorsFull;
	private static int[] stepFactors;
	private static int[] damageColors;
	private static Image backgroundImage;
	static byte[] levelSpriteIds;
	static byte[] levelFrameIds;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static boolean bufferDirty;
	private static int cachedX0;
	private static int cachedY0;
	private static int cachedX1;
	private static int cachedY1;
	public static Actor player;
	public static Actor bossActor;
	public static Actor helperActor;
	public static Actor companion;
	public static Actor followerActor;
	public static int maxActors;
	public static int paintCapacity;
	public static int updateCapacity;
	public static Actor[] actors;
	public static int actorSlotsUsed;
	public static Actor[] paintList;
	public static int paintCount;
	public static Actor[] updateList;
	public static int updateCount;
	/**
     * Stack of freed actor indexes; freeSlotCount is its top.
     */
	public static int[] freeSlots;
	public static int freeSlotCount;
	public static int maxCineActors;
	public static Actor[] cineActors;
	public static int cineCount;
	/**
     * One entry per script spawn slot. -99 marks a removed spawn.
     */
	public static byte[] spawnStates;
	static short[] actorRecord;
	public static byte[] levelRecords;
	private static String[] levelFiles;
	private static int[] spriteNeeded;
	public static short[][] levelTable;
	/**
     * Points at the current level's row of levelTable, so ids appended by removeActor land
     * directly in that table and are later written out with saveData.
     */
	public static short[] levelIds;
	public static int levelIdCount;
	public static short[] levelCounts;
	private static boolean resumeLevel;
	public static boolean freshStart;
	private static boolean resumeCheckpoint;
	public static int mapWidth;
	public static int mapHeight;
	public static int levWidth;
	public static int levHeight;
	private static byte[] backMap;
	private static byte[] backData;
	private static byte[] tileMap;
	private static byte[] frontMap;
	private static byte[] frontData;
	private static byte[] layerMap;
	private static byte[] layerData;
	private static byte[] overlayMap;
	private static byte[] overlayData;
	public static int mapColumns;
	public static int midWidth;
	public static int mapRows;
	public static int midHeight;
	private static final String[] sceneryFiles;
	static int[] sineTable;
	public static int[][] extraTables;
	private static String[][] menuText;
	public static final int[] keyTextIds;
	private static String resourcePath;
	private static InputStream resourceStream;
	private static int streamPosition;
	private static short chunkCount;
	private static int[] chunkOffsets;
	private static short indexCount;
	private static short[] indexOffsets;
	private static int currentPart;
	private static byte[] skipBuffer;
	static byte[] rcInput;
	static int rcInputLength;
	static long rcRange;
	static long rcCode;
	static byte[] outputBuffer;
	static int rcPosition;
	private static short[] probTable;
	private static int currentMenu;
	public static int selectedIndex;
	private static byte[][] menuItems;
	public static int cursorOffsetY;
	public static boolean cursorAnimating;
	public static boolean confirmFinished;
	public static boolean softkeyReady;
	static int menuFocusTick;
	public static byte[][][] scriptData;
	public static short[] scriptIds;
	public static short[] scriptStates;
	public static int[][] scriptOffsets;
	public static boolean scriptsHalted;
	public static boolean skipEvent;
	public static boolean skipAllowed;
	public static boolean curtainActive;
	public static int curtainStage;
	public static int effectTimer;
	public static int queuedCount;
	public static int[] queuedIds;
	public static byte[] queuedModes;
	public static boolean controlsEnabled;
	static final int[] opArgSizes;
	static int promptIndex;
	static boolean promptActive;
	static boolean promptKeyHit;
	static int promptHitTable;
	static int promptMissTable;
	static final int[] promptKeys;
	static final int[] promptSprites;
	static boolean scriptJump;
	static final int seedSize;
	static byte[] saveData;
	public static boolean seedLoaded;
	public static int statusByte;
	static int keysPressed;
	static int pendingPressed;
	static int keysHeldRaw;
	static int keysHeld;
	static int holdFrames;
	static int keysReleased;
	static int pendingReleased;
	static int lastPressed;
	static int pressAge;
	static int cheatPos;
	static boolean godMode;
	static final int[] cheatKeys;
	static short[] particleX;
	static byte[] particleColor;
	static byte[] particleFrame;
	static byte[] particleVariant;
	static short[] particleY;
	static byte[] particleSpeedY;
	static byte[] particleSpeedX;
	static byte[] particleNextSpeedX;
	static boolean particlesReady;
	static int sparkCount;
	static boolean sparksEnabled;
	static boolean flashActive;
	static int flashFrame;
	static boolean flashLong;
	static final int[] flashColors;
	public static final int[] mistColors;
	/**arc parameter - width*/
	public static int arcWidth;
	/**arc parameter - height*/
	public static int arcHeight;
	/**arc parameter - phase of the horizontal arc animation*/
	public static int arcAngleH;
	/**arc parameter - phase of the vertical arc animation*/
	public static int arcAngleV;
	/**the 3 colours used for the arcs*/
	public static int[] arcColors;
	public static int mapTicks;
	public static int transitionState;
	public static int menuTimer;
	private static int savedMaxLevel;
	private static boolean allLevelsUnlocked;
	public static int stageIndex;
	public static final int[] stageStartMap;
	public static int mapIndex;
	public static final byte[] mapMarkers;
	public static final byte[][] stagePaths;
	private static final byte[][] stagePoints;
	private static int cursorPoint;
	private static int targetPoint;
	private static int moveState;
	private static boolean movingBack;
	private static int scrollY;
	// y coord for the scrolling text
	private static Player musicPlayer;
	public static boolean soundEnabled;
	private static int currentTrack;
	private static int resumeTrack;
	private static int resumeDelay;
	private static int midiTrackCount;
	// tracks below this index are MIDI, the rest WAV
	/**all the sounds loaded at start up*/
	private static byte[][] soundData;
	public static Image[] shadowImages;

    static final int MSG_X = 237;
    static final int MSG_Y = 20;

	static {
		wipeX = 120;
		wipeY = 160;
		wipeRadius = 0;
		curtainColors = new int[]{16744192, 255, 65280};
		curtainEdgeColors = new int[]{16760187, 8355839, 8388479};
		slideInStep = 0;
		ringGlowColors = new int[]{-297151236, -297479947, -582956048, -868497173, -1153907488};
		cameraLockMode = 0;
		followState = 0;
		previousFollowState = 0;
		cameraBounds = new int[4];
		scriptRunning = false;
		activeId = -1;
		cursorY = -1;
		holdHorizontal = true;
		deadZoneSide = -1;
		pendingCameraMode = -1;
		snapSteps = new int[]{4, 12, 12, 1, 4, 4};
		undoBuffer = new int[500];
		undoCount = -1;
		singleItemView = false;
		backPressed = false;
		leftSoftkeyDone = false;
		exitRequested = false;
		leftSoftkeyAnim = false;
		animTick = 0;
		upgradePaid = new int[8];
		upgradeCosts = new int[]{500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500,
				500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000};
		barFillColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
		barEdgeColors = new int[]{12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
		modeFlags = new int[]{0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0};
		maxLevel = 0;
		sparkData = new int[12];
		trailData = new int[12];
		buttonAnimating = false;
		buttonReady = true;
		hiddenLayer = 0;
		colorTable = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
		animState = 2;
		hudRequested = false;
		itemBehind = false;
		forceBehind = false;
		overlayShown = false;
		itemVisible = new int[80];
		itemRects = new int[400];
		lineBreaks = new int[60];
		effects = new Actor[40];
		barColorsLow = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
		barColorsMid = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
		barColorsHigh = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
		barColorsFull = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
		stepFactors = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
		damageColors = new int[]{16711680, 16777215, 11010064};
		levelSpriteIds = new byte[]{1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15,
				16, 9, 10, 11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16,
				9, 10, 11, 12, -1, -1, 19, 20, 5, 6, 7, 8};
		levelFrameIds = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, 1, 1, 1};
		maxActors = 550;
		paintCapacity = 150;
		updateCapacity = 200;
		// These arrays get their sizes once, from the limits above. Changing maxActors, paintCapacity
		// or updateCapacity later does not resize them: actors, freeSlots and spawnStates stay at 550,
		// paintList at 150 and updateList at 200.
		actors = new Actor[maxActors];
		paintList = new Actor[paintCapacity];
		updateList = new Actor[updateCapacity];
		freeSlots = new int[maxActors];
		freeSlotCount = 0;
		maxCineActors = 20;
		cineActors = new Actor[maxCineActors];
		spawnStates = new byte[maxActors];
		actorRecord = new short[20];
		levelFiles = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15",
				"/16", "/17", "/18", "/19"};
		spriteNeeded = new int[52];
		// 11 layers of up to 30 tiles each. levelCounts has one entry per layer, so its length must
		// match the first dimension here.
		levelTable = new short[11][30];
		levelCounts = new short[11];
		sceneryFiles = new String[]{"/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14",
				"/15", "/14", "/17", "/18", "/19"};
		menuText = new String[13][];
		keyTextIds = new int[]{107, 57, 69, 109, 73, 71};
		currentMenu = 0;
		menuItems = new byte[][]{{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
		cursorOffsetY = 110;
		cursorAnimating = false;
		confirmFinished = false;
		softkeyReady = true;
		menuFocusTick = 0;
		skipAllowed = true;
		curtainActive = false;
		curtainStage = -1;
		effectTimer = 0;
		queuedIds = new int[3];
		queuedModes = new byte[3];
		controlsEnabled = true;
		opArgSizes = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
		promptIndex = 0;
		promptActive = false;
		promptKeyHit = false;
		promptHitTable = 0;
		promptMissTable = 0;
		promptKeys = new int[]{327712, 4112, 8256, 16388, 33024};
		promptSprites = new int[]{25, 22, 28, 31, 19};
		// Depends on maxActors, so it must run after maxActors is set. With 550 actors this is
		// 1127 + 550 + 64 = 1741 bytes.
		seedSize = 1127 + maxActors + 64;
		saveData = new byte[seedSize];
		seedLoaded = false;
		cheatPos = 0;
		godMode = false;
		cheatKeys = new int[]{2, 1, 1, 32};
		particleX = new short[30];
		particleColor = new byte[30];
		particleFrame = new byte[20];
		particleVariant = new byte[20];
		particleY = new short[30];
		particleSpeedY = new byte[30];
		particleSpeedX = new byte[30];
		particleNextSpeedX = new byte[30];
		particlesReady = false;
		sparkCount = 20;
		sparksEnabled = false;
		flashActive = false;
		flashLong = false;
		flashColors = new int[]{-1996488705, -1426063361};
		mistColors = new int[]{-1428431909, -1145324613, 2004318071};
		arcWidth = 70;
		arcHeight = 70;
		arcAngleH = 0;
		arcAngleV = 180;
		arcColors = new int[]{872414976, 1728052992, -1711276288};
		mapTicks = 0;
		transitionState = 0;
		menuTimer = 0;
		savedMaxLevel = 0;
		allLevelsUnlocked = false;
		stageIndex = 11;
		stageStartMap = new int[]{0, 2, 5, 7, 10, 11, 14};
		mapMarkers = new byte[]{-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2,
				-16, -13};
		stagePaths = new byte[][]{{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}, {8, 18}};
		stagePoints = new byte[][]{{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14,
				-9, -3, -2, 10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
				{-118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
						-1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
				{-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24,
						-4, 37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
				{-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22,
						4, 33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6},
				{-118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
						-1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5}};
		cursorPoint = 0;
		targetPoint = 0;
		moveState = 2;
		soundEnabled = true;
		resumeTrack = -1;
		midiTrackCount = 18;
		soundData = new byte[18][];
	}

	/**
	 * State 0 makes the first paint draw the splash screen.
	 */
	GameEngine() {
		// Full-screen mode is set first so that getWidth and getHeight in paint report the whole
		// display, which the landscape check relies on.
		this.setFullScreenMode(true);
		stopped = false;
		// Seeded from the clock, so random sequences differ on every run.
		random = new Random(System.currentTimeMillis());
		state = 0;
		previousState = -1;
		frameCount = 0;
	}

	/**
	 * Draws one frame for the current state. The frame timing below is worked out from frameTime,
	 * which is capped at 50 ms.
	 */
	public final void paint(Graphics g) {
		// A display wider than tall shows only a notice and no game frame.
		if (this.getWidth() > this.getHeight()) {
			landscape = true;
			g.setColor(0);
			g.setClip(0, 0, 260, 240);
			g.fillRect(0, 0, 260, 240);
			g.setColor(16777215);
			// System face, plain style, large size. Anchor 17 (HCENTER | TOP) makes x the
			// horizontal center of each line.
			g.setFont(Font.getFont(0, 0, 16));
			g.drawString("This game cannot run in", 135, 80, 17);
			g.drawString("landscape mode.", 135, 100, 17);
			g.drawString("Please switch your screen", 135, 120, 17);
			g.drawString("back to portrait mode.", 135, 140, 17);
			// While stopped, the notice is drawn and nothing else happens.
			if (stopped) {
				return;
			}
			stopTrack();
			this.pauseGame();
			return;
		}

		// Back in portrait after a landscape frame: pause once, clear the flag so this runs only
		// on that first frame, and restore the 240 by 260 portrait clip.
		if (landscape) {
			this.resumeGame();
			landscape = false;
			g.setClip(0, 0, 240, 260);
		}

		try {
			// a long gap since the last frame means the app was suspended
			if (System.currentTimeMillis() - lastPaintTime > 3000L) {
				// hide is called before show, so the suspend handling runs before the resume
				// handling, just as after a real interruption.
				this.hideNotify();
				this.showNotify();
			}

			// Stored after the gap check, so the check measures the time between two paints and
			// not the time within one.
			lastPaintTime = System.currentTimeMillis();
			// Static so the draw methods can reach it. It is set to null after drawing so nothing
			// keeps using this frame's Graphics once paint returns.
			graphics = g;
			frameCount++;
			// Worked example: a 30 ms frame gives frameSteps (30 + 12) / 50 = 0 and frameScale 30
			// * 256 / 50 = 153. A 50 ms frame gives 1 and 256. frameSteps is always 0 or 1, and it
			// is 1 only from 38 ms up.
			frameDelta = Math.min(frameTime, 50);
			frameSteps = (frameDelta + 12) / 50;
			frameSteps = Math.min(frameSteps, 1);
			// 8.8 fixed-point fraction of a 50 ms frame, where 256 means a full frame.
			frameScale = (frameDelta << 8) / 50;
			// States not listed here draw nothing, but updateKeys still runs, along with the next
			// frame request.
			switch (state) {
				case 0:
					initSprites();
					break;

				case 1:
					loadIntroScreen();
					break;

				case 2:
					this.drawMainScreen();
					break;

				case 5:
					updateHelpScreen();
					break;

				// States 6 and 20 share the world view. Only state 6 draws the wipe, and it draws
				// it after the world so the wipe lies on top.
				case 6:
				case 20:
					drawScrollingText();
					if (state == 6)
						drawWipe();
					break;

				case 7:
					updateOptionsMenu();
					break;

				case 8:
					// Actor keeps its own graphics reference. It is set to this frame's
					// context before tickGame and is not cleared afterwards.
					Actor.graphics = graphics;
					tickGame();
					break;

				case 9:
					updateLoading();
					break;

				case 12:
					updateGameOver();
					break;

				case 14:
					updatePauseMenu();
					break;

				case 15:
					drawWipe();
					// Exact equality: the transition finishes only on a frame where transitionStep
					// equals transitionEnd.
					if (transitionStep == transitionEnd)
						this.updateLevelComplete();
					break;

				case 18:
					drawTitleScreen();
					break;

				case 19:
					updateLevelSelect();
					break;

				case 23:
					updateConfirmDialog();
					break;

				case 27:
					break;

				case 30:
					updateTitleMenu();
					break;

				case 31:
					updateUpgradeMenu();
					break;

				case 32:
					drawMenuPanel(collectedPiece);
					break;

				default:
					break;
			}

			graphics = null;
			updateKeys();
		} catch (Exception e) {
			e.printStackTrace();
		}

		painted = true;
		// Each paint requests the next frame, so painting keeps itself going.
		this.handleTouch();
	}

	protected final void pointerDragged(int x, int y) {
		// Dragging updates the position only. pointerDown changes only on press and release.
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDown = true;
	}

	protected final void pointerReleased(int x, int y) {
		// The release position is kept, so the soft key check can test where the touch ended.
		pointerX = x;
		pointerY = y;
		pointerDown = false;
	}

	// maps a touch on the soft key areas to the matching soft key press
	private boolean handleSoftKeyTouch() {
		if (pointerDown) {
			return false;
		}
		if (state == 8 && !overlayShown) {
			if (pointerX > 0 && pointerX < 31 && pointerY > 226 && pointerY < 252) {
				keyPressed(-6);
				return true;
			}
			if (pointerX > 209 && pointerX < 240 && pointerY > 226 && pointerY < 252) {
				// In battle, menuIndex 4 is reset to 0 before the right key is sent.
				if (menuIndex == 4) {
					menuIndex = 0;
				}
				keyPressed(-7);
				return true;
			}
		} else {
			if (pointerX > 0 && pointerY > 237 && pointerX < 65 && pointerY < 260) {
				keyPressed(-6);
				return true;
			}
			if (pointerX > 175 && pointerY > 237 && pointerX < 240 && pointerY < 260) {
				keyPressed(-7);
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases the held key only when the pointer is up and pointerY is above 0. The pointer is
	 * then moved to -1000, -1000, so no touch area matches and a repeat call skips the release. A
	 * real touch at y 0 also skips the release.
	 */
	public final void releasePointer() {
		if (!pointerDown && pointerY > 0) {
			keyReleased(pressedKey);
			pressedKey = -256;
		}
		pointerX = -1000;
		pointerY = -1000;
	}

    // Maps the touch position to the key code of the current screen.
    public final void handleTouch() {
        // A soft-key hit consumes the touch entirely.
        if (handleSoftKeyTouch()) {
            releasePointer();
            return;
        }
        switch(state) {
        case 2:
            if (!submenuOpen && !pointerDown) {
                // pointerX is compared as the horizontal and pointerY as the vertical touch
                // position. 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes.
                if (pointerX > 0 && pointerX < 46 && pointerY > 182 && pointerY < 207) keyPressed(52);
                if (pointerX > 192 && pointerX < 240 && pointerY > 182 && pointerY < 207) keyPressed(54);
                if (pointerX > 52 && pointerX < 186 && pointerY > 180 && pointerY < 210) keyPressed(53);
            }
            break;
        case 6:
        case 20:
            if (pointerY > 0 && pointerY < 273) keyPressed(53);
            break;
        case 7:
            CheckMarker.handlePointer(pointerX, pointerY, pointerDown);
            break;
        case 9:
            if (!pointerDown && pointerX > 0 && pointerY > 0) keyPressed(53);
            break;
        case 18:
            if (!pointerDown && pointerX > 0 && pointerY > 0) keyPressed(53);
            break;
        case 14:
            if (!submenuOpen) {
                int[] rowTops = new int[] { 26, 61, 96, 131, 166, 201 };
                // Rows are 30 pixels tall and 35 apart. The first tap on a row moves the cursor
                // and a second tap, not a drag, confirms it.
                for (int row = 0; row < rowTops.length; row++) if (pointerX > 52 && pointerX < 186 && pointerY > rowTops[row] && pointerY < rowTops[row] + 30) {
                    if (selectedIndex != row) selectedIndex = row; else if (!pointerDown) keyPressed(53);
                    break;
                }
            }
            break;
        case 19:
            if (pointerY > 194 && pointerY < 232) {
                if (mapIndex < 2) {
                    // Only the row holding the current selection is hit-tested. The edge arrays
                    // are padded so edges[slot] is the left border of that slot. A tap selects an
                    // unlocked slot, and tapping the selected slot confirms it.
                    int[] edges = new int[] { 0, 106, 206 };
                    for (int slot = 0; slot < 2; slot++) if (pointerX > edges[slot] && pointerX < edges[slot + 1]) {
                        if (mapIndex == slot && !pointerDown) keyPressed(53);
                        else if (slot < maxLevel) mapIndex = slot;
                        break;
                    }
                }
                if (1 < mapIndex && mapIndex < 5) {
                    int[] edges = new int[] { 0, 0, 0, 72, 136, 220 };
                    for (int slot = 2; slot < 5; slot++) if (pointerX > edges[slot] && pointerX < edges[slot + 1]) {
                        if (mapIndex == slot && !pointerDown) keyPressed(53);
                        else if (slot < maxLevel) mapIndex = slot;
                        break;
                    }
                }
                if (4 < mapIndex && mapIndex < 7) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 106, 209 };
                    for (int slot = 5; slot < 7; slot++) if (pointerX > edges[slot] && pointerX < edges[slot + 1]) {
                        if (mapIndex == slot && !pointerDown) keyPressed(53);
                        else if (slot < maxLevel) mapIndex = slot;
                        break;
                    }
                }
                if (6 < mapIndex && mapIndex < 10) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 90, 156, 220 };
                    for (int slot = 7; slot < 10; slot++) if (pointerX > edges[slot] && pointerX < edges[slot + 1]) {
                        if (mapIndex == slot && !pointerDown) keyPressed(53);
                        else if (slot < maxLevel) mapIndex = slot;
                        break;
                    }
                }
                if (9 < mapIndex) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 84, 121 };
                    for (int slot = 10; slot < 11; slot++) if (pointerX > edges[slot] && pointerX < edges[slot + 1]) {
                        if (mapIndex == slot && !pointerDown) keyPressed(53);
                        else if (slot < maxLevel) mapIndex = slot;
                        break;
                    }
                }
            }
            if (pointerX > 0 && pointerX < 65 && pointerY > 203 && pointerY < 235 && !pointerDown) keyPressed(52);
            if (pointerX > 172 && pointerX < 240 && pointerY > 203 && pointerY < 235 && !pointerDown) keyPressed(54);
            if (pointerX > 65 && pointerX < 172 && pointerY > 203 && pointerY < 235 && !pointerDown) keyPressed(53);
            break;
        case 8:
            int x = player.posX - cameraX, y = player.posY - cameraY;
            if (overlayShown) {
                if (pointerDown) return;
                if (cutsceneStep == 1) {
                    if (pointerX > 55 && pointerX < 95 && pointerY > 140 && pointerY < 190) keyPressed(52);
                    if (pointerX > 147 && pointerX < 210 && pointerY > 140 && pointerY < 190) keyPressed(54);
                }
                if (cutsceneStep == 14 || cutsceneStep == 5) if (pointerX > 0 && pointerY < 243) keyPressed(-6);
                break;
            }
            if (pointerX > 45 && pointerX < 85 && pointerY > 234 && pointerY < 260) keyPressed(53); else if (pointerX > 100 && pointerX < 140 && pointerY > 234 && pointerY < 260) keyPressed(48); else if (pointerX > 158 && pointerX < 198 && pointerY > 234 && pointerY < 260) keyPressed(57); else if (player.controlMode == 1) {
                if (pointerX < x + 15 && pointerX > x - 15 && pointerY > y && pointerY < y - 30) keyPressed(53); else if (pointerX > x + 15 && pointerY < y + 50 && pointerY > y - 50) {
                    if (touchAttack) keyPressed(53); else keyPressed(54);
                } else if (pointerX > x - 15 && pointerX < x + 15 && pointerY < y && pointerY > y - 15) keyPressed(-5); else if (pointerX < x - 15 && pointerX > 0 && pointerY < y + 50 && pointerY > y - 50) {
                    if (touchAttack) keyPressed(53); else keyPressed(52);
                } else if (pointerX < x + 15 && pointerX > x - 15 && pointerY > y) keyPressed(56); else if (pointerX < x + 15 && pointerX > x - 15 && pointerY < y - 15) keyPressed(50); else if (pointerX > 0 && pointerX < x - 15 && pointerY < y - 15) keyPressed(49); else if (pointerX > x + 15 && pointerY < y - 15) keyPressed(51);
            } else if (pointerX > x + 20 && pointerY < y + 75 && pointerY > y - 60) {
                if (touchAttack) keyPressed(53); else keyPressed(54);
            } else if (pointerX < x - 20 && pointerX > 0 && pointerY < y + 75 && pointerY > y - 60) {
                if (touchAttack) keyPressed(53); else keyPressed(52);
            } else if (pointerX > x - 20 && pointerX < x + 20 && pointerY < y + 5 && pointerY > y - 60) keyPressed(-5); else if (pointerX > x + 20 && pointerY < y - 60) keyPressed(51); else if (pointerX > 0 && pointerX < x - 20 && pointerY < y - 60) keyPressed(49); else if (pointerX < x + 20 && pointerX > x - 20 && pointerY > y) keyPressed(56); else if (pointerX < x + 20 && pointerX > x - 20 && pointerY < y - 60) keyPressed(50);
            break;
        case 31:
            if (menuIndex != 4) {
                int option = 0;
                for (option = 0; option < 4; option++) {
                    int top = 0;
                    if (!Actor.allowSpecialB) {
                        if (option == 3) continue;
                    }
                    // Rows start at 73 + 30 * option and are about 31 pixels tall. Option 3 is not
                    // hit-tested without the special.
                    top = 85 + 30 * option - 12;
                    if (pointerX > 45 && pointerX < 195 && pointerY > top && pointerY < top + 7 + 24) if (selectedUpgradeColumn != option) {
                        selectedUpgradeColumn = option;
                        // Changing the selection releases any held key so it does not act on the
                        // new option.
                        keyReleased(pressedKey);
                        pressedKey = -256;
                        break;
                    } else keyPressed(53);
                }
            }
            break;
        case 32:
            if (pointerX > 0 && pointerY > 0) keyPressed(53);
            break;
        }
        releasePointer();
    }

    private static void updateScroll() {
        if (player.action == 11 || player.action >= 16 && player.action <= 33 || player.action >= 38 && player.action <= 51 || hudRequested) {
            hudVisible = true;
            hudIdleTime = 0;
            hudRequested = false;
        } else hudVisible = false;
        // The HUD slides 5 pixels per frame between offset -41 (hidden) and 0 (shown), and is
        // clamped at both ends.
        if (hudVisible && hudOffset < 0) {
            hudOffset += 5;
            if (hudOffset > 0) hudOffset = 0;
        }
        if (!hudVisible && hudOffset > -41) {
            // Once no trigger action is active, the HUD stays in for 4000 ms of accumulated ticks
            // before sliding out. The idle time resets only while a trigger is active.
            hudIdleTime += frameDelta;
            if (hudIdleTime >= 4000) hudOffset -= 5; else {
                if (hudOffset < 0) {
                    hudOffset += 5;
                    if (hudOffset > 0) hudOffset = 0;
                }
            }
            if (hudOffset < -41) hudOffset = -41;
        }
    }

    /**
     * Each digit is a 6-pixel frame numbered 2 + digit. For example, 1234 takes 24 pixels and
     * returns 24. When leftAligned is false, x is the right edge.
     */
    private static int drawNumber(int num, int x, int y, boolean leftAligned) {
        String digits = new StringBuffer().append(num).append("").toString();
        int i = 0;
        int j = 0;
        if (!leftAligned) x -= 6 * digits.length();
        j = digits.length();
        for (i = 0; i < j; i++) {
            int digit = digits.charAt(i) - 48;
            sprites[33].drawAnchor(graphics, 2 + digit, i * 6 + x, y, 0, 0, 0);
        }

        return j * 6;
    }

    /**
     * Note that height comes before width. The width is the bar value in pixels.
     */
    public static final void drawBevelBox(int fill, int light, int x, int y, int height, int width) {
        setColor(fill);
        fillRect(x, y, width * 60 / 60, height);
        setColor(light);
        fillRect(x + 1, 1 + y, width * 60 / 60 - 2, height - 2);
        setColor(fill);
        // Draws a vertical line every gridStep pixels across the bar. A width of 60 gives (60 - 2)
        // / 5 = 11, so 12 lines. A zero or negative width draws none.
        if (width > 0) {
            for (int i = 0; i <= (width * 60 / 60 - 2) / gridStep; i++) drawLine(x + i * gridStep, y, x + i * gridStep, y + height - 1);
        }
    }

    private static void drawHud() {
        sprites[33].drawAnchor(graphics, 0, 0, hudOffset, 0, 0, 0);
        setColor(15773760);
        drawRectangle(51, 8 + hudOffset, 14 + maxHealth * 60 / 60, 8);
        setColor(0);
        fillRect(65, 9 + hudOffset, maxHealth * 60 / 60, 7);
        drawBevelBox(1611800, 63488, 65, 10 + hudOffset, 5, health);
        setColor(8402944);
        drawRectangle(65, 17 + hudOffset, maxHealth * 60 / 60, 1);
        setColor(15773760);
        drawRectangle(51, 18 + hudOffset, 14 + maxEnergy * 60 / 60, 8);
        setColor(0);
        fillRect(65, 19 + hudOffset, maxEnergy * 60 / 60, 7);
        setColor(2132128);
        fillRect(65, 20 + hudOffset, energy * 60 / 60, 5);
        setColor(3725552);
        fillRect(66, 21 + hudOffset, energy * 60 / 60 - 2, 3);
        drawBevelBox(2132128, 3725552, 65, 20 + hudOffset, 5, energy);
        sprites[33].drawAnchor(graphics, 1, 0, hudOffset, 0, 0, 0);
        drawNumber(score, 67, 29 + hudOffset, true);
        sprites[33].drawAnchor(graphics, 20 + Actor.activeSide, -1, hudOffset, 0, 0, 0);
        if (markerTime > 0L) {
            // The marker counts down by the clamped tick. Input is cleared on the frame it
            // expires, and it blinks every two frames 70 pixels above the player.
            markerTime -= frameDelta;
            if (markerTime <= 0L) clearKeys();
            sprites[33].drawAllParts(graphics, 4, frameCount % 4 < 2 ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 70, 0, 0, 0);
        }
    }

    public static final void drawStatusIcons() {
        if (Actor.shopHintStep == 2) sprites[16].drawAllParts(graphics, 13, (frameCount % 4) >> 1, 170, 190, 1, 0, 0);
        if (Actor.shopHintStep != 2) if (cursorAnimating) sprites[33].drawAnchor(graphics, 35, 10, 239, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 36, 230, 239, 0, 0, 0);
        if (hasAffordableUpgrade() || Actor.shopHintStep == 2) drawRings(frameCount % 8, 213, 229, 20, 20);
    }

    private static void drawMenuPanel(int pieceKind) {
        renderScene();
        setColor(-587202560);
        setClipRect(18 + 1, 10, 202, 252);
        fillRect(18 + 1, 10, 202, 252);
        sprites[33].drawAnchor(graphics, 25, 119, 146, 0, 0, 0);
        setColor(15692292);
        drawLine(20, 20 + 10, 20, 242);
        drawLine(18 + 201, 11, 18 + 201, 242);
        int pieceCount = pieceKind == 0 ? healthPieces : energyPieces;
        // While the completion animation runs, all four slots are drawn filled.
        if (animating) pieceCount = 4;
        // The reward is applied only on the call where pieceFrame reaches exactly 5. Other calls
        // just redraw the panel.
        if (++pieceFrame == 5 && !animating) {
            if (pieceKind == 0) {
                // Four pieces raise the maximum by 10, capped at 120, refill it and reset the
                // piece count. Otherwise only the current value gains 10, up to the maximum.
                if (pieceCount == 4) {
                    healthPieces = 0;

                    maxHealth += 10;
                    if (maxHealth > 120) {
                        maxHealth = 120;
                        if (maxLevel == 11) findUpgradableRow();
                    }
                    health = maxHealth;
                    animating = true;
                } else {
                    health += 10;
                    if (health > maxHealth) health = maxHealth;
                }
            } else if (pieceKind == 1) {
                if (pieceCount == 4) {
                    energyPieces = 0;
                    maxEnergy += 10;
                    if (maxEnergy > 120) maxEnergy = 120;
                    energy = maxEnergy;
                    animating = true;
                } else {
                    // Energy is refilled only when Actor.allowSpecialB is set.
                    if (Actor.allowSpecialB) energy += 10;
                    if (energy > maxEnergy) energy = maxEnergy;
                }
            }
        }
        for (int level = -1; level <= 1; level++) {
            // The centre level uses the even colour of the pair and the outer levels the odd one.
            // pieceKind selects which pair.
            setColor(ringColors[(level == 0 ? 0 : 1) + (pieceKind << 1)]);
            // The shift binds after the subtraction, so level 0 gives a diameter of (65 - 0) << 1
            // = 130.
            drawArc(55 + level, 35 + level, 65 - level << 1, 65 - level << 1, 0, 360);
            drawRectangle(74 + level, 54 + level, 46 - level << 1, 46 - level << 1);
            drawArc(74 + level, 54 + level, 46 - level << 1, 46 - level << 1, 0, 360);
            for (int i = 0; i < 4; i++) {
                // Each ring level uses 10 ints of ringLines, which are 5 points chained into 4
                // segments. The first and last points are equal, so the outline closes. Level -1
                // starts at index 0, level 0 at 10 and level 1 at 20.
                drawLine(ringLines[i * 2 + (level + 1) * 10], ringLines[i * 2 + 1 + (level + 1) * 10], ringLines[i * 2 + 2 + (level + 1) * 10], ringLines[i * 2 + 3 + (level + 1) * 10]);
                sprites[33].drawAnchor(graphics, 50, slotPositions[i * 2], slotPositions[i * 2 + 1], 0, 0, 0);
                if (i < pieceCount) {
                    sprites[31].currentPalette = 0;
                    sprites[31].drawAllParts(graphics, pieceKind == 0 ? 1 : 3, 0, slotPositions[i * 2], slotPositions[i * 2 + 1], 0, 0, 0);
                }
            }
        }
        String message;
        textRenderer.currentPalette = 5;
        if (pieceCount < 4) {
            String template = getString(0, 60 + pieceKind);
            // 52 is the character '4', so the placeholder shows the pieces still missing. For
            // example, one piece collected gives '3'.
            message = template.replace('#', (char) (52 - pieceCount));
        } else message = getString(0, 62 + pieceKind);
        textRenderer.drawWrappedText(graphics, message, 240 / 2, 350 / 2, 17, 360 / 2, 0, -1);
        // After ten calls a blinking prompt appears (5 frames on, 5 off). Any held key then
        // returns to state 8 and restarts the level music.
        if (pieceFrame > 10) {
            if (frameCount % 10 < 5) textRenderer.drawWrappedText(graphics, getString(0, 106), 480 / 4, 970 / 4, 17, 800 / 4, 0, -1);
            if (anyKeyNewlyPressed()) {
                state = 8;
                animating = false;
                cursorAnimating = true;
                playCurrentTrack();
            }
        }
    }

    protected final void hideNotify() {
        // 400 is the MMAPI Player.STARTED state. Only a track that was actually playing is
        // remembered for resuming.
        if (currentTrack >= 0 && musicPlayer != null && musicPlayer.getState() == 400) resumeTrack = currentTrack;
        stopTrack();
        stopped = true;
    }

    protected final void showNotify() {
        stopped = false;
        if (state != 0 && state != 1 && state != 9 && state != 15) frameCount = 0;
        if (state == 8 && !overlayShown && !hasUnqueuedLoaded()) {
            stopTrack();
            selectedIndex = 0;
            setState(14);
        }
        // The remembered track is replayed three qualifying frames later, counted down in run().
        if (resumeTrack >= 0 && state != 14) resumeDelay = 3;
        clearKeys();
    }

    private void updateLevelComplete() {
        renderScene();
        drawFramedPanel(0, 0, 240, 260);
        showMessage("", getString(0, 17));
        setClipRect(0, 5, 240, 285);
        switch(slidePhase) {
        case 0:
            slidePhase = 1;
            break;
        case 1:
            sprites[37].drawAnchor(graphics, 5, 240 / 2, slideOffset, 0, 0, 0);
            sprites[37].drawAnchor(graphics, 6, 240 / 2, 260 - slideOffset, 0, 0, 0);
            slideStep++;
            // slideStep grows by one each frame and the offset by slideStep * 5. The offset runs
            // 5, 10, 20, 35, 55, 80, 110, 145, so the seventh frame passes 130 and the next
            // switches to the wobble phase.
            if (slideOffset >= 65 * 2) {
                slidePhase = 2;
                slideStep = 15;
            } else slideOffset += slideStep * 5;
            break;
        case 2:
            if (slideStep == 0) slidePhase = 3;
            // The wobble amplitude is slideStep / 2 with alternating sign, so it shrinks from 7
            // pixels to 0 over 16 frames.
            sprites[37].drawAnchor(graphics, 5, 240 / 2, 65 * 2 + (slideStep / 2) * (slideStep % 2 == 0 ? -1 : 1), 0, 0, 0);
            sprites[37].drawAnchor(graphics, 6, 240 / 2, 65 * 2 + (slideStep / 2) * (slideStep % 2 == 0 ? -1 : 1), 0, 0, 0);
            slideStep--;
            break;
        default:
            sprites[37].drawAnchor(graphics, 5, 240 / 2, 65 * 2, 0, 0, 0);
            sprites[37].drawAnchor(graphics, 6, 240 / 2, 65 * 2, 0, 0, 0);
            break;
        }
        // Input is accepted only after the wobble settles. The slide fields are reset so the next
        // splash starts from offset 5.
        if (isKeyNewlyPressed(327712) && slidePhase == 3) {
            slideStep = 0;
            slidePhase = 0;
            slideOffset = 5;
            transitionEnd = 0;
            transitionStep = 0;
            if (findUpgradableRow()) {
                setState(31);
                upgradeFromGame = true;
                return;
            }
            startLevel(true);
        }
    }

    /**
     * A true flag advances one level. Reaching level 11 wraps selection to 0 with group 11.
     * Otherwise stageIndex only moves forward, while stageStartMap[stageIndex - 10] <=
     * mapIndex, so it must already be at least 11.
     */
    public static final void updateLevelProgress(boolean advance) {
        mapIndex = levelIndex + (advance ? 1 : 0);
        if (levelIndex + (advance ? 1 : 0) == 11) {
            mapIndex = 0;
            stageIndex = 11;
            return;
        }
        while (stageStartMap[stageIndex - 11 + 1] <= mapIndex) stageIndex++;
    }

    public static final void setState(int newState) {
        if (newState == 9) {
            stopTrack();
            if (levelIndex == 0) loadingHint = 0; else loadingHint = randomRange(0, 7);
            resumeDelay = 0;
        } else if (newState == 12) {
            stopTrack();
            startTrack(5);
        } else if (newState == 15) {
            stopTrack();
            startTrack(6);
            transitionEnd = 1;
            transitionStep = 130;
        } else if (newState == 8 && state == 9) {
            resumeDelay = 0;
            if (levelIndex != 4 && levelIndex != 9 && levelIndex != 0 && levelIndex != 15 || resumeLevel) playCurrentTrack();
            resumeLevel = false;
            // Level 16, the ending, is not a place to come back to.
            if (levelIndex != 16) saveCheckpoint();
        }
        if (newState == 20) {
            mapIndex = 0;
            arcWidth = 0;
            scrollY = 240;
            stageIndex = 12;
            wipeRadius = 12;
        }
        if (newState == 19 || newState == 20) {
            currentMenu = 0;
            transitionState = 2;
            menuTimer = 0;
            wipeRadius = 12;
            createBuffer();
        }
        if (newState == 6) {
            scrollY = 220;
            String aboutText = getString(0, 28);
            startTrack(7);
            // A missing MIDlet-Version property falls back to "0.0.0". The five-character "X.X.X"
            // placeholder is replaced by a space and the version, and the text after it is kept.
            String version = GloftSOFD.instance.getAppProperty("MIDlet-Version");
            if (version == null) version = "0.0.0";
            int index = aboutText.indexOf("X.X.X");
            if (index != -1) menuText[0][28] = new StringBuffer().append(aboutText.substring(0, index)).append(" ").append(version).append(aboutText.substring(index + 5)).toString();
            transitionState = 0;
        }
        if (newState == 2) {
            selectedIndex = 0;
            if (readShort(saveData, 16) == 0) currentMenu = 0; else {
                currentMenu = 2;
                selectedIndex = 1;
            }
            switch (state) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 18:
            case 19:
            case 20:
            case 30:
                break;
            default:
                stopTrack();
                break;
            }
            startTrack(0);
        }
        // The /new.png image is held only while in state 2. It is loaded on entry and dropped on
        // exit, and a load failure is only logged.
        if (state == 2 && newState != 2) newIcon = null; else if (newState == 2 && state != 2) try {
            if (newIcon == null) newIcon = Image.createImage("/new.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newState == 14) currentMenu = 1;
        if (newState == 14 || newState == 7) stopTrack();
        if (newState == 9) menuImage = null;
        levelCompleted = false;
        if (newState == 13 || newState == 12 || newState == 14 || newState == 31 || newState == 15 || newState == 32) levelCompleted = true;
        if (newState == 8 && (state == 14 || state == 12)) {
            player.computeBox();
            // In level 9 the music is not restarted while the player's box overlaps quietZone.
            if (levelIndex != 9 || !Actor.intersects(player.bounds, quietZone)) playCurrentTrack();
        }
        if (newState == 31) selectedUpgradeRow = Actor.activeSide;
        frameCount = 0;
        // previousState must be taken before state is overwritten. run() reads it to tell state 5
        // entered from 14.
        previousState = state;
        state = newState;
        clearKeys();
    }

    public final void run() {
        // State 11 ends the loop, and the MIDlet is destroyed after it.
        while (state != 11) {
            frameStart = System.currentTimeMillis();
            frameTime = (int)(frameStart - lastFrameTime);
            // Caps the step at 1000 ms so a long stall does not advance game time by more than one
            // second.
            if (frameTime > 1000) frameTime = 1000;
            lastFrameTime = frameStart;
            if (!stopped) {
                // The track is not resumed in states 14, 8 or 9, except state 8 with a dialog
                // open. It is also not resumed in state 5 when that was entered from 14.
                if ((state != 14 && state != 8 && state != 9 || state == 8 && overlayShown) && (state != 5 || previousState != 14) && resumeDelay > 0) {
                    // Counts resumeDelay down once per qualifying frame and restarts the
                    // remembered track when it reaches zero. The loop body runs at most once,
                    // because the next decrement leaves the counter at -1. From the value 3 that
                    // showNotify sets, the track restarts on the third qualifying frame.
                    while (--resumeDelay == 0) {
                        playTrack(resumeTrack, -1);
                    }
                }
                // repaint() only queues a paint, so the loop polls every 10 ms until painted becomes
                // true again.
                painted = false;
                repaint();
                while (!painted) try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
            // Taking the minimum keeps frameDuration from going negative if the clock reads
            // earlier than frameStart.
            frameStart = Math.min(frameStart, System.currentTimeMillis());
            frameDuration = System.currentTimeMillis() - frameStart;
            boolean useFastRender = hasUnqueuedLoaded();
            try {
                // The frame budget is 1000/15 = 66 ms when hasUnqueuedLoaded() is true and 1000/20
                // = 50 ms otherwise. The sleep is at least 1 ms, so an overrun frame still yields.
                Thread.sleep(Math.max(1L, (useFastRender ? 1000 / 15 : 1000 / 20) - frameDuration));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GloftSOFD.instance.destroyApp(true);
    }

    public final void resumeGame() {
        if (stopped) stopped = false;
    }

    public final void pauseGame() {
        stopped = true;
    }

    private static void applyClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void setColor(int color) {
        graphics.setColor(color);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRectangle(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Thin wrappers over the shared graphics field, which must be set before any drawing.
     */
    public static final void drawImage(final Image image, int x, int y, final int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void fillArc(final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public static final void drawArc(final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public static final void drawTransition(final int style, final int cx, final int cy, final int radiusStep) {
        // wipeRadius below 0 means no transition is running; the end branch sets it to -1, so each
        // style's action fires once.
        if (GameEngine.wipeRadius < 0) {
            return;
        }
        if (GameEngine.wipeRadius <= 240) {
            GameEngine.wipeRadius += radiusStep;
            final int radius = 240 - GameEngine.wipeRadius;
            // Shift binds looser than subtraction, so (60928 - 54 * wipeRadius) is shifted and
            // only its top byte survives, with the low 24 bits zero. Worked: wipeRadius 0 gives
            // 238 (0xEE) in the top byte, 240 gives 187 (0xBB).
            final int color = 60928 - 54 * GameEngine.wipeRadius << 16 & 0xFF000000;
            setColor(color);
            final int left = cx - radius;
            final int top = cy - radius;
            final int width = 2 * radius;
            final int height = 2 * radius;
            // Styles 3 and 4 draw only the rays, not the filled disc.
            if (style >= 0 && style <= 2) {
                GameEngine.graphics.fillArc(left, top, width, height, 0, 360);
            }
            final int rayBase = radius >> 2;
            if (style == 4 || style == 1) {
                setColor(5882111);
            } else {
                setColor(16768066);
            }
            setClipRect(0, 0, 240, 260);
            // 20 rays, each 2 degrees wide and spaced 18 apart from 9: ray 0 starts at 9, ray 19
            // at 351. rayBase is a quarter of the radius.
            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 1);
                GameEngine.graphics.fillArc(cx - ray, cy - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
            setClipRect(0, 0, 240, 260);
            return;
        }
        if (style == 0) {
            if (GameEngine.player.action == 38) {
                GameEngine.player.spawn(39, 17, 9, GameEngine.player.facingLeft ? -30 : 30, -20, 302, false);
            }
            endState();
        } else if (style == 1) {
            if (GameEngine.player.action == 44) {
                if (Actor.playerShots == null) {
                    Actor.playerShots = new Actor[4];
                }
                // The previous slot-0 actor moves to slot 3 before slot 0 is replaced; if its
                // action is 18, 19 or 20 it is switched to animation 21.
                if (Actor.playerShots[0] != null) {
                    Actor.playerShots[3] = Actor.playerShots[0];
                    Actor.playerShots[0] = null;
                    if (Actor.playerShots[3].action == 18 || Actor.playerShots[3].action == 19 || Actor.playerShots[3].action == 20) {
                        Actor.playerShots[3].changeAnim(21);
                    }
                }
                Actor.playerShots[0] = GameEngine.player.spawn(39, 17, 17, GameEngine.player.facingLeft ? -10 : 10, -48, 302, false);
                // Horizontal speed follows the spawned actor's facing: -2560 or 2560.
                Actor.playerShots[0].velX = Actor.playerShots[0].facingLeft ? -2560 : 2560;
                Actor.playerShots[0].updateBoost();
            }
            endState();
        } else if (style == 2) {
            GameEngine.player.spawn(39, 17, 67, GameEngine.player.facingLeft ? -30 : 30, -30, 302, false);
            endState();
        } else if (style == 3) {
            // Nothing spawns unless spendEnergy succeeds; the cost is looked up by the active
            // side's upgradeLevels3.
            if (Actor.spendEnergy(Actor.specialCosts[Actor.upgradeLevels3[Actor.activeSide]])) {
                Actor.shotType = 0;
                Actor.graceFrames = 2;
                GameEngine.player.forceAnim(24);
                Actor.poolSize = Actor.poolSizes[Actor.upgradeLevels3[0]];
                // The pool size comes from poolSizes at upgradeLevels3[0]; each member gets its own
                // index as direction.
                Actor.pool = new Actor[Actor.poolSize];
                for (int j = 0; j < Actor.poolSize; ++j) {
                    Actor.pool[j] = GameEngine.player.spawn(39, 17, 35, 0, -22, 302, false);
                    Actor.pool[j].flags |= 0x1000;
                    Actor.pool[j].direction = j;
                    Actor.pool[j].timer = 600;
                    Actor.pool[j].angle = 0;
                    Actor.pool[j].ammo = Actor.upgradeLevels3[Actor.activeSide];
                    Actor.pool[j].speed = 0;
                    Actor.pool[j].updateBoost();
                }
            }
            // In scene state 14 the state is not ended here.
            if (GameEngine.cutsceneStep != 14) {
                endState();
            }
        } else if (style == 4) {
            Actor.shotType = 1;
            Actor.graceFrames = 2;
            if (Actor.spendEnergy(Actor.specialCosts[Actor.upgradeLevels3[Actor.activeSide]])) {
                GameEngine.player.forceAnim(32);
                if (Actor.playerShots == null) {
                    Actor.playerShots = new Actor[4];
                }
                if (Actor.playerShots[0] != null) {
                    Actor.playerShots[3] = Actor.playerShots[0];
                    if (Actor.playerShots[3].action == 18 || Actor.playerShots[3].action == 19 || Actor.playerShots[3].action == 20) {
                        Actor.playerShots[3].changeAnim(21);
                    }
                }
                // A count of 1 spawns three actors in slots 0 to 2, the last two with mirrored x
                // offset; otherwise one, kind 17 when the count is 2 and 16 otherwise.
                if (Actor.upgradeLevels3[Actor.activeSide] == 1) {
                    final int x = GameEngine.player.facingLeft ? -10 : 10;
                    Actor.playerShots[0] = GameEngine.player.spawn(39, 17, 16, x, -50, 302, false);
                    Actor.playerShots[1] = GameEngine.player.spawn(39, 17, 16, -x, -70, 302, false);
                    Actor.playerShots[2] = GameEngine.player.spawn(39, 17, 16, -x, -30, 302, false);
                    for (int k = 0; k < 3; ++k) {
                        Actor.playerShots[k].flags |= 0x10;
                        Actor.playerShots[k].velX = (Actor.playerShots[k].facingLeft ? -2560 : 2560);
                        Actor.playerShots[k].updateBoost();
                    }
                } else {
                    Actor.playerShots[0] = GameEngine.player.spawn(39, 17, (Actor.upgradeLevels3[Actor.activeSide] == 2) ? 17 : 16, GameEngine.player.facingLeft ? -10 : 10, -50, 302, false);
                    Actor.playerShots[0].flags |= 0x10;
                    Actor.playerShots[0].velX = (Actor.playerShots[0].facingLeft ? -2560 : 2560);
                    Actor.playerShots[0].updateBoost();
                }
            }
            endState();
        }
        GameEngine.wipeRadius = -1;
    }

    public static final void drawPulse(final int style, final int cx, final int cy) {
        // radius falls linearly from 100 at pulseTimer 0 to 0 at 450; 225 gives 50.
        final int radius = 100 * (450 - Actor.pulseTimer) / 450;
        GameEngine.graphics.setColor((style == 1) ? 5882111 : 16768066);
        for (int i = 0; i < 20; ++i) {
            final int ray = radius + randomRange(0, radius >> 1);
            fillArc(cx - ray, cy - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
        }
    }

    public static final void drawResultPanel(final int startFrame) {
        int elapsed;
        // Grows out of (120, 130) for 8 frames; elapsed 8 gives x 0, y 2, 240 by 32, after which
        // the full 240 by 70 panel is drawn.
        if ((elapsed = currentIndex - startFrame) <= 8) {
            drawPanel(120 - 15 * elapsed, 130 - 16 * elapsed, 15 * elapsed * 2, 4 * elapsed);
        } else {
            drawPanel(0, 0, 240, 70);
            sprites[33].drawAnchor(graphics, 23, 0, 0, 0, 0, 0);
            sprites[33].drawAnchor(graphics, 23, 240, 0, 1, 0, 0);
            sprites[33].drawAnchor(graphics, 24, 39, 0, 0, 0, 0);
            sprites[33].drawAnchor(graphics, 24, 201, 0, 1, 0, 0);
            textRenderer.currentPalette = 5;
            textRenderer.drawWrappedText(graphics, dialogText, 25, 10, 20, 180, textScroll, 3);
            sprites[33].drawAllParts(graphics, 6, frameCount % 6 >> 1, 232, 55, 0, 0, 0);
            // Each held frame advances the text by 3; once 3 or fewer remain the dialog closes,
            // except when Actor.shopHintStep is 2, which tickDialog handles.
            if (isKeyNewlyPressed(327712)) {
                if (textRemaining > 3) {
                    textRemaining -= 3;
                    textScroll += 3;
                } else if (Actor.shopHintStep != 2) {
                    dialogText = null;
                    clearKeys();
                }
            }
        }
        if (Actor.shopHintStep != 2) {
            showMessage("", getString(0, 17));
        }
    }

    static final void tickDialog() {
        if (dialogText != null) {
            // startFrame 0 makes currentIndex itself the elapsed count, so the grow-in plays only
            // if currentIndex starts near 0.
            drawResultPanel(0);
            ++currentIndex;
            // shopHintStep 1 shows message 57 and moves to 2; in 2 the key closes the dialog and
            // switches to state 31, returning so nothing else runs this frame.
            if (Actor.shopHintStep == 2 && isKeyNewlyPressed(131072)) {
                Actor.shopHintStep = 0;
                dialogText = null;
                endState();
                setState(31);
                return;
            }
        } else {
            endState();
            if (Actor.shopHintStep == 1) {
                Actor.showMessage(0, 57, true);
                Actor.shopHintStep = 2;
            }
        }
    }

    public static final void drawSlideIn() {
        final int step = slideInStep;
        applyClip(0, 0, 240, 260);
        int targetLeft = 0;
        int targetTop = 0;
        if (step <= 4) {
            targetTop = 35;
            targetLeft = 120;
            // Moves from (dialogOriginX, dialogOriginY) toward (120, 35) in fifths while the
            // panel grows 48 by 14 per step; step 4 is 192 by 56, and step 5 would match the full
            // 240 by 70 panel.
            final int x = dialogOriginX + (targetLeft - dialogOriginX) * step / 5;
            final int y = dialogOriginY + (targetTop - dialogOriginY) * step / 5;
            final int halfWidth = 24 * step;
            final int halfHeight = 7 * step;
            drawPanel(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2);
        } else {
            // A portrait is drawn only for indices 0 to 2; -1 means none. With one, left-side text
            // starts at x 55 and wraps at 175 instead of 180.
            final int hasPortrait = (portraitIndex != -1 && portraitIndex <= 2) ? 1 : 0;
            drawPanel(0, 0, 240, 70);
            sprites[33].drawAnchor(graphics, 24, 0, 0, 0, 0, 0);
            sprites[33].drawAnchor(graphics, 23, 240, 3, 1, 0, 0);
            sprites[33].drawAnchor(graphics, 24, 240, 0, 1, 0, 0);
            if (portraitSide == 0) {
                if (hasPortrait != 0) {
                    sprites[42].drawAnchor(graphics, portraitIndex, 3, 10, 0, 0, 0);
                }
                textRenderer.drawText(graphics, speakerName, (hasPortrait != 0) ? 55 : 5, 10, 20);
                textRenderer.currentPalette = 5;
                textRenderer.drawWrappedText(graphics, dialogText, (hasPortrait != 0) ? 55 : 5, 23, 20, (hasPortrait != 0) ? 175 : 180, textScroll, 2);
            } else {
                if (hasPortrait != 0) {
                    sprites[42].drawAnchor(graphics, portraitIndex, 237, 10, 1, 0, 0);
                }
                textRenderer.drawText(graphics, speakerName, 15, 10, 20);
                textRenderer.currentPalette = 5;
                textRenderer.drawWrappedText(graphics, dialogText, 15, 23, 20, (hasPortrait != 0) ? 175 : 180, textScroll, 2);
            }
            sprites[33].drawAllParts(graphics, 6, frameCount % 6 >> 1, (portraitSide == 0) ? 230 : 190, 55, 0, 0, 0);
        }
        ++slideInStep;
        // In game state 14 input neither advances nor closes the text.
        if (state != 14) {
            if (isKeyNewlyPressed(327712)) {
                if (textRemaining > 2) {
                    textRemaining -= 2;
                    textScroll += 2;
                } else {
                    dialogText = null;
                    endState();
                    clearKeys();
                }
            }
        }
    }

    private static void resetCamera() {
        // Leaves the camera alone in the same cases where updateCamera skips recentring.
        if (activeId != -1 && modeFlags[levelIndex] == 2) {
            return;
        }
        if (activeId != -1 && levelIndex == 9) {
            return;
        }
        GameEngine.cameraY = 0;
        GameEngine.cameraX = 0;
        GameEngine.targetY = 0;
        GameEngine.targetX = 0;
        GameEngine.scrollSpeedY = 0;
        GameEngine.scrollSpeedX = 0;
        cameraFrozen = false;
        GameEngine.scrollStep = 0;
        updateCamera(1);
    }

    public static final void updateCamera(final int mode) {
        int loading = 0;
        // While loading is set, edge checks and retargeting are skipped and the method leaves
        // after centring without clamping or storing, so cameraBounds keeps the previous view.
        if (hasUnqueuedLoaded()) {
            loading = 1;
        }
        if (player != null && cutsceneStep != 18 && cutsceneStep != 17) {
            atEdge = false;
            atLeft = false;
            atRight = false;
            atBottom = false;
            atTop = false;
            if (activeId == -1 && loading == 0 && focusActor != null) {
                // focusActor.bounds is read as left, top, right, bottom, the same order
                // storeViewport writes.
                if (GameEngine.cameraX + 240 > focusActor.bounds[2]) {
                    atRight = true;
                    atEdge = true;
                }
                if (GameEngine.cameraX < focusActor.bounds[0]) {
                    atLeft = true;
                    atEdge = true;
                }
                if (GameEngine.cameraY + 260 > focusActor.bounds[3]) {
                    atBottom = true;
                    atEdge = true;
                }
                if (GameEngine.cameraY < focusActor.bounds[1]) {
                    atTop = true;
                    atEdge = true;
                }
            }
            if (atEdge) {
                if (stageCrossing) {
                    // Places the player 183 px down the 260-high view.
                    GameEngine.targetY = player.posY - 183;
                    if (!atTop && !atBottom) {
                        if (player.velX >= 0 && (player.velX != 0 || !player.facingLeft)) {
                            // Moving right, or standing still facing right, snaps to boundLeft;
                            // otherwise to boundRight - 240.
                            GameEngine.targetX = GameEngine.boundLeft;
                        } else {
                            GameEngine.targetX = GameEngine.boundRight - 240;
                        }
                    } else if (atTop) {
                        GameEngine.targetY = GameEngine.boundTop;
                    } else {
                        GameEngine.targetY = GameEngine.boundBottom - 260;
                    }
                    edgeLocked = true;
                } else if (GameEngine.shakeY == 0) {
                    GameEngine.targetY = player.posY - 183;
                }
                // deadZoneTop is the top of a vertical dead zone 85 px below the view top; its
                // bottom is 88 px further down. Worked: targetY 400 gives a band from 485 to 573.
                deadZoneTop = GameEngine.targetY + 85;
                // Only the crossed axis jumps to its target; the other keeps easing.
                if (atLeft || atRight) {
                    GameEngine.cameraX = GameEngine.targetX;
                }
                if (atTop || atBottom) {
                    GameEngine.cameraY = GameEngine.targetY;
                }
                if (GameEngine.shakeY <= 0 && GameEngine.shakeX <= 0) {
                    updateCamera();
                }
            } else {
                edgeLocked = false;
            }
            if (!cameraFrozen && loading == 0) {
                // 1 keeps the horizontal / vertical target where it is this frame
                int holdX = 0;
                int holdY = 0;
                if (edgeLocked) {
                    holdX = 1;
                    holdY = 1;
                }
                // With activeId set the vertical target is held; the horizontal one only in the
                // listed actorState cases.
                if (activeId != -1) {
                    if (actorState == 0 || actorState == 3 || (actorState >= 4 && holdHorizontal)) {
                        holdX = 1;
                    }
                    holdY = 1;
                }
                // Level 9 overrides this: with holdHorizontal set only horizontal is held; when holdHorizontal is
                // clear or fadeDone is set both are held and fadeDone is consumed.
                if (levelIndex == 9) {
                    if (activeId != -1 && actorState >= 4 && holdHorizontal) {
                        holdX = 1;
                        holdY = 0;
                    }
                    if (activeId != -1 && actorState >= 4 && (!holdHorizontal || fadeDone)) {
                        holdX = 1;
                        holdY = 1;
                        fadeDone = false;
                    }
                }
                if (holdX == 0) {
                    // Facing left puts the player 160 px into the 240-wide view, facing right 80
                    // px, so 160 px of view lie ahead either way.
                    GameEngine.targetX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80));
                    // followState is 1 when the camera already sits exactly on the target unless it
                    // was 2 last frame, 2 while distance remains, and 0 when blocked or a focus
                    // exists.
                    GameEngine.previousFollowState = GameEngine.followState;
                    GameEngine.followState = 0;
                    if (!player.blocked2 && Actor.focus == null) {
                        if (Math.abs(GameEngine.targetX - GameEngine.cameraX) <= 0) {
                            if (GameEngine.previousFollowState != 2) {
                                GameEngine.followState = 1;
                            } else {
                                GameEngine.followState = 2;
                            }
                        } else {
                            GameEngine.followState = 2;
                        }
                    }
                }
                if (holdY == 0) {
                    // deadZoneSide -1 means the player is inside the band, 0 that the box top is at or
                    // above deadZoneTop, 1 that posY is at least deadZoneTop + 88.
                    deadZoneSide = -1;
                    player.computeBox();
                    if (player.bounds[1] <= GameEngine.deadZoneTop) {
                        deadZoneSide = 0;
                    }
                    if (player.posY >= GameEngine.deadZoneTop + 88) {
                        deadZoneSide = 1;
                    }
                    // The view is re-aimed only when the player moves toward the edge it crossed,
                    // or a focus or target is active; leaving the band while moving away leaves
                    // the target where it is.
                    if (((player.velY < 0 || player.wantsTurn(true) || Actor.focus != null || player.hasTarget) && deadZoneSide == 0) || ((player.velY > 0 || player.wantsTurn(false) || Actor.focus != null || player.hasTarget) && deadZoneSide == 1)) {
                        if (deadZoneSide == 0) {
                            GameEngine.deadZoneTop = player.bounds[1];
                        } else {
                            GameEngine.deadZoneTop = player.bounds[3] - 88;
                        }
                        // Keeps the 85 px gap between targetY and deadZoneTop.
                        GameEngine.targetY = GameEngine.deadZoneTop - 85;
                    }
                }
                GameEngine.scrollStep = 14;
                // Mode bit 0x1 recentres at once, except while activeId is set in a mode-2 level
                // or level 9. Bit 0x4 keeps horizontal scrolling going for a standing player.
                if ((mode & 0x1) != 0x0 && (activeId == -1 || modeFlags[levelIndex] != 2) && (activeId == -1 || levelIndex != 9)) {
                    GameEngine.targetX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80));
                    if (GameEngine.targetX < 0) {
                        GameEngine.targetX = 0;
                    }
                    if (modeFlags[levelIndex] == 3 && levelIndex != 9) {
                        GameEngine.targetY = 0;
                    } else {
                        GameEngine.targetY = player.posY - 183;
                    }
                    // The top clamp runs after the bottom clamp, so a level shorter than 260 px
                    // ends with targetY 0.
                    if (GameEngine.targetY + 260 > GameEngine.levHeight) {
                        GameEngine.targetY = GameEngine.levHeight - 260;
                    }
                    if (GameEngine.targetY < 0) {
                        GameEngine.targetY = 0;
                    }
                    // cameraEase 0 jumps straight to the target; any other value eases speed with
                    // approachStep.
                    if (GameEngine.cameraEase == 0) {
                        GameEngine.cameraY = GameEngine.targetY;
                        GameEngine.cameraX = GameEngine.targetX;
                        GameEngine.scrollSpeedX = 0;
                        GameEngine.scrollSpeedY = 0;
                    } else {
                        GameEngine.scrollSpeedX = approachStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX, GameEngine.scrollStep, 2);
                        GameEngine.scrollSpeedY = approachStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 32, 2);
                    }
                    deadZoneTop = GameEngine.targetY + 85;
                } else {
                    // Step 1 settles on the facing target when within 40 px, otherwise first
                    // centres the player until within 2 px; step 3 returns to the facing target,
                    // then ends. Any other step, including the 2 reached after step 1, ends the
                    // sequence. snapMode 0 to 2 picks snapSteps[snapMode] and snapSteps[snapMode +
                    // 3], so snapSteps needs six entries.
                    if (Actor.snapPending && GameEngine.cameraLockMode != 1 && activeId == -1) {
                        if (Actor.snapStep == 1) {
                            int snapX;
                            if (Math.abs((snapX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80))) - GameEngine.cameraX) < 40) {
                                if (GameEngine.targetX != snapX) {
                                    GameEngine.targetX = snapX;
                                    Actor.snapMode = 0;
                                } else {
                                    ++Actor.snapStep;
                                    Actor.snapPending = false;
                                }
                            } else if (Math.abs(GameEngine.cameraX - player.posX + 120) > 2) {
                                GameEngine.targetX = player.posX - 120;
                                Actor.snapMode = 1;
                            } else {
                                ++Actor.snapStep;
                                Actor.snapPending = false;
                            }
                        } else if (Actor.snapStep == 3) {
                            final int snapX = player.facingLeft ? (player.posX - 160) : (player.posX - 80);
                            if (Math.abs(GameEngine.cameraX - snapX) > 2) {
                                GameEngine.targetX = snapX;
                                Actor.snapMode = 2;
                            } else {
                                Actor.snapStep = 0;
                                Actor.snapPending = false;
                            }
                        } else {
                            Actor.snapStep = 0;
                            Actor.snapPending = false;
                        }
                    }
                    if (player.velX == 0 && (mode & 0x4) == 0x0 && Actor.focus == null && !player.hasTarget && activeId == -1 && !scriptRunning && !Actor.snapPending && (player.state != 1 || Actor.bonusCount != 2 || Actor.frameCounterA != 70)) {
                        GameEngine.scrollSpeedX = 0;
                    } else if (Actor.snapPending && activeId == -1) {
                        GameEngine.scrollSpeedX = approachStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX, snapSteps[Actor.snapMode], snapSteps[Actor.snapMode + 3]);
                    } else if (GameEngine.followState == 2) {
                        GameEngine.scrollSpeedX = approachStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX, 12, 2);
                    } else {
                        GameEngine.scrollSpeedX = approachStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX, GameEngine.scrollStep, 2);
                    }
                    // Stops horizontal movement while the camera rests on target, and for one
                    // frame after.
                    if (GameEngine.followState == 1 || (GameEngine.followState == 0 && GameEngine.previousFollowState == 1)) {
                        GameEngine.scrollSpeedX = 0;
                    }
                    GameEngine.scrollSpeedY = approachStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 32, 2);
                    if (activeId != -1 && actorState == 1) {
                        // Recomputed from the speed just set, replacing it for this case.
                        GameEngine.scrollSpeedY = approachStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 40, 15);
                    }
                    // edgeLocked or Actor.freezeScrollX freezes horizontal movement only; vertical speed
                    // is still applied.
                    if (!edgeLocked && !Actor.freezeScrollX) {
                        GameEngine.cameraX += GameEngine.scrollSpeedX;
                    }
                    GameEngine.cameraY += GameEngine.scrollSpeedY;
                    if (activeId != -1 && actorState >= 4) {
                        if (holdHorizontal) {
                            GameEngine.cameraX = GameEngine.targetX;
                        } else {
                            GameEngine.cameraY = GameEngine.targetY;
                        }
                    }
                }
            }
            // Centres the player in the 240 by 260 view, overriding all targeting above.
            if (Actor.godMode && Actor.flyMode) {
                GameEngine.cameraX = player.posX - 120;
                GameEngine.cameraY = player.posY - 130;
            }
            if (loading != 0) {
                return;
            }
            // cameraEase 1 forces the clamp and is then reset to 0.
            if ((mode & 0x1) == 0x0 || GameEngine.cameraEase == 1 || stageCrossing) {
                updateCamera();
                GameEngine.cameraEase = 0;
            }
            storeViewport();
        }
    }

    public static final void storeViewport() {
        cameraBounds[0] = GameEngine.cameraX;
        cameraBounds[1] = GameEngine.cameraY;
        cameraBounds[2] = GameEngine.cameraX + 240;
        cameraBounds[3] = GameEngine.cameraY + 260;
    }

    public static final void clampViewport() {
        // A bound of 0 or less counts as unset. Left and top win over right and bottom when the
        // bounds are narrower than the view.
        if (GameEngine.boundLeft > 0 && GameEngine.cameraX < GameEngine.boundLeft) {
            GameEngine.cameraX = GameEngine.boundLeft;
        } else if (GameEngine.boundRight > 0 && GameEngine.cameraX > GameEngine.boundRight - 240) {
            GameEngine.cameraX = GameEngine.boundRight - 240;
        }
        if (GameEngine.boundTop > 0 && GameEngine.cameraY < GameEngine.boundTop) {
            GameEngine.cameraY = GameEngine.boundTop;
        } else if (GameEngine.boundBottom > 0 && GameEngine.cameraY > GameEngine.boundBottom - 260) {
            GameEngine.cameraY = GameEngine.boundBottom - 260;
        }
    }

    public static final void drawBottomBar() {
        // The panel sits 2 px above the bottom of the 260-high screen.
        final int top = 260 - bannerHeight - 2;
        drawPanel(0, top, 240, bannerHeight);
        sprites[33].drawAnchor(graphics, 23, 0, top, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 23, 240, top, 1, 0, 0);
        sprites[33].drawAnchor(graphics, 24, 39, top, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 24, 201, top, 1, 0, 0);
        textRenderer.currentPalette = 5;
        textRenderer.drawWrappedText(graphics, dialogText, 120, bannerY, 3, 200, 0, -1);
    }

    static final void drawCurtain(final int colorIndex, final boolean finish, final int delay) {
        setColor(-2013265920);
        final int baseX = anchorX - cameraX;
        final int baseY = anchorY - cameraY;
        // With forceBehind set and finish false the index is not advanced, which holds the curtain on
        // its current frame.
        if (finish || !GameEngine.forceBehind) {
            ++GameEngine.currentIndex;
        }
        if (GameEngine.currentIndex <= 8) {
            // Fixed point with 8 fractional bits: step is baseY / 8 in 1/256 units, so height
            // reaches baseY at index 8 without losing the fraction. Worked: baseY 100 gives step
            // 3200, and index 3 gives 9600 >> 8 = 37.
            final int step = (baseY << 8) / 8;
            final int height = step * GameEngine.currentIndex >> 8;
            setColor(curtainColors[colorIndex]);
            fillRect(baseX - 15, baseY - height, 30, height);
            setColor(curtainEdgeColors[colorIndex]);
            fillRect(baseX - 15 - 16, baseY - height, 16, height);
            fillRect(baseX + 15, baseY - height, 16, height);
        } else {
            if (GameEngine.currentIndex <= 32 + delay) {
                // phase walks 0..7 and is folded to 0,1,2,3,3,2,1,0 so the bars swell and return;
                // with delay 0 the first frame of this stage, index 9, gives phase 0.
                int phase = GameEngine.currentIndex - 8 + delay - 1;
                if ((phase %= 8) > 3) {
                    phase = 7 - phase;
                }
                // Here shrink and edgeShrink never exceed 1: phase 3 gives 480 >> 8 and 256 >> 8.
                final int shrink = 3840 * phase / 24 >> 8;
                final int edgeShrink = 2048 * phase / 24 >> 8;
                setColor(curtainColors[colorIndex]);
                fillRect(baseX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
                setColor(curtainEdgeColors[colorIndex]);
                fillRect(baseX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
                fillRect(baseX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
                return;
            }
            if (GameEngine.currentIndex <= 56 + delay * 2) {
                // Same scaling with a growing progress: 3840 / 24 and 2048 / 24 mean progress 24
                // would reach shrink 15 and edgeShrink 8, zero width for every bar. Worked:
                // progress 12 gives shrink 7 and a centre bar 16 wide.
                final int progress = GameEngine.currentIndex - 32 - 1 + delay * 2;
                final int shrink = 3840 * progress / 24 >> 8;
                final int edgeShrink = 2048 * progress / 24 >> 8;
                setColor(curtainColors[colorIndex]);
                fillRect(baseX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
                setColor(curtainEdgeColors[colorIndex]);
                fillRect(baseX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
                fillRect(baseX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
            } else if (GameEngine.currentIndex <= 64 + delay * 2) {
                // lift grows by baseY / 8 per frame, so the remaining 2 px line is gone after
                // about 8 frames.
                final int lift = (GameEngine.currentIndex - 56 + delay * 2) * ((baseY << 8) / 8) >> 8;
                setColor(curtainColors[colorIndex]);
                fillRect(baseX - 1, 0, 2, baseY - lift);
            } else {
                playCurrentTrack();
                if (finish) {
                    if (dialogText != null) {
                        GameEngine.forceBehind = false;
                        // Clears bit 0x1000 of the player's flags before state 14 begins.
                        GameEngine.player.flags &= 0xFFFFEFFF;
                        beginState(14);
                    } else {
                        endState();
                    }
                } else {
                    // A curtain drawn with finish false only clears the effect slot and leaves the
                    // scene state alone.
                    curtainActive = false;
                    curtainStage = -1;
                    effectTimer = 0;
                }
            }
        }
    }

    public static final void drawPanel(final int x, final int y, final int width, final int height) {
        setColor(-587202560);
        fillRect(x, y, width, height);
        setColor(15700800);
        drawRectangle(x + 1, y, width - 3, height);
        setColor(9781250);
        drawLine(x, y + 1, x + width - 1, y + 1);
        setColor(4196354);
        drawLine(x, y + 3, x + width - 1, y + 3);
    }

    static final void drawFadeIn() {
        int alpha = 0;
        if (GameEngine.fadeFrame <= 10) {
            // The top byte scales with fadeFrame: fadeFrame 5 gives 0x7F, fadeFrame 10 gives 0xFF; the low
            // 24 bits are cut off by the mask.
            final int color = 1677721 * GameEngine.fadeFrame << 8 & 0xFF000000;
            setColor(color);
            fillRect(0, 0, 240, 260);
        } else if (GameEngine.fadeFrame <= 100) {
            setColor(0);
            fillRect(0, 0, 240, 260);
            if (GameEngine.fadeFrame <= 30) {
                // 838860 is about 12.8 in 16.16 fixed point, so alpha climbs about 12.8 per frame:
                // fadeFrame 11 gives 12, fadeFrame 30 gives 255.
                alpha = 838860 * (GameEngine.fadeFrame - 10) >> 16;
            } else if (GameEngine.fadeFrame > 80) {
                // Mirror of the rise: fadeFrame 81 gives 244, fadeFrame 100 gives 1.
                alpha = 256 - (838860 * (GameEngine.fadeFrame - 80) >> 16);
            }
            if (GameEngine.fadeFrame <= 30 || GameEngine.fadeFrame > 80) {
                textRenderer.translucent = true;
                textRenderer.tintColor = alpha;
            }
            textRenderer.currentPalette = 5;
            textRenderer.drawWrappedText(graphics, menuText[12][15], 120, 120, 17, 175, 0, -1);
            // Translucency is reset every frame, so it applies only during the two ramps; from 31
            // to 80 the text is drawn with it off.
            textRenderer.translucent = false;
        } else {
            setColor(0);
            fillRect(0, 0, 240, 260);
            // After frame 100 the level is unloaded and state 6 begins with transitionEnd 130.
            endState();
            unloadLevel();
            setState(6);
            transitionEnd = 130;
            transitionStep = 0;
        }
        ++GameEngine.fadeFrame;
    }

    static final void drawFadeOut() {
        // The top byte grows by about 12.8 per frame while the low 24 bits stay all ones: fadeFrame 0
        // gives 0x00FFFFFF, fadeFrame 19 gives 0xF3FFFFFF.
        final int color = 3276 * GameEngine.fadeFrame << 16 | 0xFFFFFF;
        setColor(color);
        fillRect(0, 0, 240, 260);
        ++GameEngine.fadeFrame;
        // The check follows the increment, so the last frame drawn uses fadeFrame 19 and the level
        // restarts when it reaches 20.
        if (GameEngine.fadeFrame == 20) {
            endState();
            startLevel(false);
            curtainActive = false;
            curtainStage = -1;
            effectTimer = 0;
        }
    }

    static final void drawRings(final int count, final int x, final int y, final int width, final int height) {
        for (int i = 0; i < count; ++i) {
            // Each pair of rings shares one ringGlowColors colour, so count may be at most twice its
            // length; ring i extends i px beyond the rectangle on every side.
            setColor(ringGlowColors[i >> 1]);
            graphics.drawArc(x - i, y - i, width + 2 * i, height + 2 * i, 0, 360);
        }
    }

    static final void drawBurst() {
        if (GameEngine.wipeRadius < 240) {
            // Grows 30 per frame, so from 0 the wipe passes 240 in 8 frames; the colour uses the
            // same top-byte formula as drawTransition.
            GameEngine.wipeRadius += 30;
            final int color = 60928 - 54 * GameEngine.wipeRadius << 16 & 0xFF000000;
            setColor(color);
            graphics.fillArc(GameEngine.wipeX - GameEngine.wipeRadius, GameEngine.wipeY - GameEngine.wipeRadius, 2 * GameEngine.wipeRadius, 2 * GameEngine.wipeRadius, 0, 360);
            GameEngine.player.draw();
            // Rays here are a third of the radius plus randomRange(0, rayBase >> 2).
            final int rayBase = GameEngine.wipeRadius / 3;
            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 2);
                setColor(-9150);
                graphics.fillArc(GameEngine.wipeX - ray, GameEngine.wipeY - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
        } else {
            GameEngine.player.showSelection();
        }
    }

    public static final void updateCamera() {
        clampViewport();
        applyCameraShake();
        // Near either end of the camera range, while the player moves away from that end, the view
        // is pinned to the range edge. This overrides the map clamp done just above, and only
        // happens when activeId is -1 and no vertical shake is running.
        if (player.posX - 80 <= boundLeft && player.velX > 0 && activeId == -1 && shakeY <= 0) {
            cameraX = boundLeft;
            return;
        }
        if (player.posX + 80 > boundRight && player.velX < 0 && activeId == -1 && shakeY <= 0) {
            // Subtracting the 240 pixel view width puts the right edge of the view at boundRight.
            cameraX = boundRight - 240;
        }
    }

    private static void applyCameraShake() {
        // Each step moves the view by about half the remaining count, with the sign alternating on
        // odd and even counts: shakeX 4 gives +2, then 3 gives -2, then 2 gives +1.
        if (shakeX > 0) {
            int half = shakeX / 2;
            int offset = half + shakeX % 2;
            if ((shakeX & 1) != 0) {
                offset = -offset;
            }
            cameraX += offset;
            shakeX--;
        }
        if (shakeY > 0) {
            int half = shakeY / 2;
            // The vertical amplitude is capped at 10 pixels however large shakeY starts.
            if (half > 10) {
                half = 10;
            }
            int offset = half + shakeY % 2;
            if ((shakeY & 1) != 0) {
                offset = -offset;
            }
            cameraY += offset;
            shakeY--;
        }
        // keep the view inside the map
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levWidth - 240) {
            cameraX = levWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > levHeight - 260) {
            cameraY = levHeight - 260;
        }
    }

    /**
     * Returns half of delta, but never more in size than the offset-adjusted value, and clamped to
     * plus or minus limit. Example: value 10, delta 20, offset 4, limit 6 gives next 14, step 10,
     * clamped to 6.
     */
    private static int approachStep(int value, int delta, int limit, int offset) {
        int next;
        if (delta < 0) {
            next = value - offset;
        } else {
            next = value + offset;
        }
        int step = delta / 2;
        if (Math.abs(next) < Math.abs(step)) {
            step = next;
        }
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static final void setFocusActor(Actor actor) {
        // Cleared on every call, so it reads true only right after a call that actually changed
        // the focus. The actor must not be null: its type is read after focusActor has already
        // been replaced.
        stageCrossing = false;
        if (focusActor == actor) {
            return;
        }
        transitionEnd = 130;
        transitionStep = 0;
        // The previous focus is kept in currentActor.
        currentActor = focusActor;
        focusActor = actor;
        stageCrossing = true;
        sparksEnabled = focusActor.type == 4;
        hiddenLayer = actor.layer;
        pendingCameraMode = 1;
        actor.onFocus();
    }

    // undoes recorded map changes; the buffer holds value/index pairs
    static final void restoreMapChanges() {
        while (undoCount > 0) {
            int index = undoBuffer[undoCount--];
            tileMap[index] = (byte) undoBuffer[undoCount--];
        }
    }

    static final void shakeVertical(int amount) {
        if (shakeY <= 0) {
            if (amount > 0) {
                shakeY = amount;
                return;
            }
            shakeY = -amount;
        }
    }

    /**
     * The X amount is rounded down to an even count so the alternating offsets cancel out; 7
     * becomes 6 and gives +3, -3, +2, -2, +1, -1, a net move of zero. An odd count such as 5 gives
     * -3, +2, -2, +1, -1 and leaves the view 3 pixels off. A shake already running is never
     * restarted or extended.
     */
    static final void shake(int amountX, int amountY) {
        int evenX = amountX >> 1 << 1;
        if (shakeX <= 0) {
            if (evenX > 0) {
                shakeX = evenX;
            } else {
                shakeX = -evenX;
            }
        }
        if (shakeY <= 0) {
            if (amountY > 0) {
                shakeY = amountY;
                return;
            }
            shakeY = -amountY;
        }
    }

    /**
     * The right label comes first. An empty or null label draws no key.
     */
    static final void showMessage(String rightLabel, String leftLabel) {
        showMessage(rightLabel, leftLabel, false);
    }

    static final void showMessage(String rightLabel, String leftLabel, boolean solid) {
        String left = leftLabel;
        String right = rightLabel;
        if (!solid) {
            setClipRect(0, 240, 240, 20);
            if (!singleItemView) {
                setColor(0);
            }
            setColor(15692292);
        } else {
            setClipRect(0, 240, 240, 20);
            setColor(0);
            fillRect(0, 240, 240, 20);
        }
        textRenderer.currentPalette = 0;
        if (left != null && left != "") {
            sprites[33].drawAnchor(graphics, 72, 71, 240, 1, 0, 0);
            // While the press animation plays, softkeyReady is false so callers ignore new
            // presses. On frame 3 of the 4-frame cycle it ends and raises leftSoftkeyDone, which
            // the caller acts on in a later call.
            if (leftSoftkeyAnim) {
                sprites[33].drawAllParts(graphics, 8, frameCount % 4, 1, 240, 0, 0, 0);
                if (frameCount % 4 == 3) {
                    leftSoftkeyAnim = false;
                    leftSoftkeyDone = true;
                    softkeyReady = true;
                } else {
                    softkeyReady = false;
                }
            }
            textRenderer.drawText(graphics, left, 18, 245, 20);
        }
        if (right != null && right != "") {
            sprites[33].drawAnchor(graphics, 65, 240, 240, 1, 0, 0);
            // The right label follows the same pattern, ending in backPressed.
            if (exitRequested) {
                sprites[33].drawAllParts(graphics, 8, frameCount % 4, 172, 240, 0, 0, 0);
                if (frameCount % 4 == 3) {
                    exitRequested = false;
                    backPressed = true;
                    softkeyReady = true;
                } else {
                    softkeyReady = false;
                }
            }
            textRenderer.drawText(graphics, right, 222, 245, 24);
        }
    }

    private static void drawPurchaseDialog() {
        setColor(-2013265920);
        setClipRect(0, 0, 240, 260);
        fillRect(0, 0, 240, 260);
        drawPanel(0, 100, 240, 100);
        sprites[33].drawAnchor(graphics, 23, 0, 100, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 23, 242, 100, 1, 0, 0);
        sprites[33].drawAnchor(graphics, 24, 0, 100, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 24, 242, 100, 1, 0, 0);
        textRenderer.currentPalette = 5;
        // menuIndex selects the dialog text. Values 0 to 3 are the level-up message for that upgrade
        // column, and 4 to 7 are fixed messages.
        switch (menuIndex) {
            case 0:
            case 1:
            case 2:
            case 3: {
                String str = getString(0, 87 + menuIndex);
                int level = getUpgradeLevel(selectedUpgradeColumn, selectedUpgradeRow);
                if (menuIndex == 0) {
                    str = new StringBuffer().append(" ").append(getString(0, 87)).toString();
                }
                if (menuIndex == 1) {
                    str = new StringBuffer().append(" ").append(getString(0, 113)).toString();
                }
                if (menuIndex == 2) {
                    str = new StringBuffer().append(" ").append(getString(0, 89)).toString();
                }
                if (menuIndex == 3) {
                    str = new StringBuffer().append(" ").append(getString(0, 112)).toString();
                }
                // '#' stands for the new level digit
                String text = str.replace('#', (char) (level + 1 + 48));
                textRenderer.drawWrappedText(graphics, text, 120, 150, 3, 210, 0, -1);
                break;
            }
            case 4: {
                textRenderer.drawWrappedText(graphics, getString(0, 86), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 5: {
                textRenderer.drawWrappedText(graphics, getString(0, 95), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 6: {
                textRenderer.drawWrappedText(graphics, getString(0, 14), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 7: {
                textRenderer.drawWrappedText(graphics, getString(0, 37), 120, 150, 3, 210, 0, -1);
                break;
            }
            default:
                break;
        }
        // Dialog 4 offers only the right key.
        if (menuIndex == 4) {
            showMessage(getString(0, 18), "");
            return;
        }
        showMessage(getString(0, 16), getString(0, 15));
    }

    private static void loadIntroScreen() throws Exception {
        setClipRect(0, 0, 240, 260);
        setColor(16777215);
        fillRect(0, 0, 240, 260);
        try {
            if (frameCount == 1 && logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        drawImage(logoImage, 120, 130, 3);
        drawProgressBar(frameCount, 47);
        // loading is spread over several frames
        if (frameCount == 2) {
            loadMainSprite();
            return;
        }
        if (frameCount == 7) {
            loadSounds();
            return;
        }
        if (frameCount == 12) {
            loadGameSprites();
            return;
        }
        if (frameCount == 17) {
            loadExtraSprite();
            CheckMarker.init(GloftSOFD.instance, GloftSOFD.display, 240, 260);
            // GL-Censored takes precedence. When it is present, BLOOD is not read. When neither is
            // set, censorEnabled keeps its earlier value.
            final String censoredProperty = GloftSOFD.instance.getAppProperty("GL-Censored");
            if (censoredProperty != null) {
                final String censoredValue = censoredProperty.trim().toLowerCase();
                // Only "true", ignoring case and surrounding spaces, turns censoring on here.
                censorEnabled = (censoredValue.compareTo("true") == 0);
                return;
            }
            final String bloodProperty = GloftSOFD.instance.getAppProperty("BLOOD");
            if (bloodProperty != null) {
                final String bloodValue = bloodProperty.trim().toLowerCase();
                // Here a BLOOD value of "0" turns censoring on.
                censorEnabled = (bloodValue.compareTo("0") == 0);
                return;
            }
        }
        else {
            if (frameCount == 22) {
                saveGame(false);
                return;
            }
            if (frameCount == 27) {
                loadStrings(0);
                return;
            }
            if (frameCount == 32) {
                loadTrigTable();
                return;
            }
            if (frameCount == 37) {
                loadIndexTable();
                return;
            }
            if (frameCount == 42) {
                return;
            }
            // The logo reference is dropped once loading ends, so the image can be reclaimed.
            if (frameCount >= 47) {
                logoImage = null;
                setState(23);
                soundEnabled = false;
                return;
            }
            System.gc();
        }
    }

    private static void loadSplashImage(final int menuFrame, final boolean forMenu) {
        try {
            openResource("/1");
            // forMenu loads frame set 1 and keeps frame menuFrame as the menu image. Otherwise frame set 2 is
            // loaded for levelSelectImage.
            if (forMenu) {
                backdrop = loadFrame(1);
                backdrop.drawFrame(menuFrame, 0, -1, -1);
                menuImage = backdrop.images[menuFrame][0];
            }
            else {
                backdrop = loadFrame(2);
                backdrop.drawFrame(0, 0, -1, -1);
                levelSelectImage = backdrop.images[0][0];
            }
            backdrop.images[0][0] = null;
            closeResource();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateConfirmDialog() {
        setClipRect(0, 0, 240, 260);
        setColor(0);
        fillRect(0, 0, 240, 260);
        textRenderer.drawText(graphics, getString(0, 22), 120, 130, 3);
        showMessage(getString(0, 16), getString(0, 15));
        // The press only starts the key animation. The choice is applied on a later call once the
        // done flag is raised, and both choices lead to state 18, with sound off or on.
        if (isKeyNewlyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                frameCount = -1;
                return;
            }
        }
        else {
            if (backPressed) {
                backPressed = false;
                soundEnabled = false;
                setState(18);
                return;
            }
            if (isKeyNewlyPressed(262144)) {
                if (softkeyReady) {
                    leftSoftkeyAnim = true;
                    frameCount = -1;
                    return;
                }
            }
            else if (leftSoftkeyDone) {
                leftSoftkeyDone = false;
                soundEnabled = true;
                setState(18);
                startTrack(0);
            }
        }
    }

    private static void resetNewGame() {
        mapIndex = 0;
        stageIndex = 11;
        levelIndex = 0;
        maxLevel = 0;
        setState(20);
        // Every save byte is zeroed before the fields are written. The timer fields are written
        // after resetStats, so the save holds the values it leaves. saveData must be at least 76
        // bytes long.
        for (int i = 0; i < saveData.length; ++i) {
            writeByte(saveData, i, 0);
        }
        resetStats();
        writeShort(saveData, 36, (short) 1);
        writeGauges();
        // The new save is written before restoreState runs.
        saveGame(true);
        restoreState();
        Actor.canFlee = false;
        Actor.keyRight = false;
        Actor.keyUp = false;
    }

    private static void updateGameOver() {
        renderScene();
        setClipRect(0, 0, 240, 260);
        drawFramedPanel(20, 5, 200, 230);
        textRenderer.currentPalette = 2;
        if (state == 12) {
            sprites[37].drawAllParts(graphics, 2, 0, 120, 110, 0, 0, 0);
        }
        textRenderer.currentPalette = 0;
        textRenderer.drawWrappedText(graphics, getString(0, 27), 120, 156, 3, 200, 0, -1);
        showMessage(getString(0, 16), getString(0, 15));
        if (isKeyNewlyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                frameCount = -1;
                return;
            }
        }
        else {
            // Back unloads the level and saves before leaving for state 19.
            if (backPressed) {
                backPressed = false;
                unloadLevel();
                // the gauges as the save holds them: the game over left no health
                readConfig();
                saveGame(true);
                updateLevelProgress(false);
                setState(19);
                return;
            }
            if (isKeyNewlyPressed(262144)) {
                if (softkeyReady) {
                    leftSoftkeyAnim = true;
                    frameCount = -1;
                    return;
                }
            }
            else if (leftSoftkeyDone) {
                leftSoftkeyDone = false;
                startTrack(-1);
                initGame();
            }
        }
    }

    private static void updateHelpScreen() {
        setClipRect(0, 0, 240, 260);
        drawFramedPanel(0, 0, 240, 260);
        textRenderer.currentPalette = 1;
        textRenderer.drawText(graphics, getString(0, 7), 120, 5, 17);
        textRenderer.drawText(graphics, getString(0, 7), 120, 5, 17);
        textRenderer.currentPalette = 0;
        // the first text is split over two pages
        if (selectedIndex == 0) {
            textRenderer.drawWrappedText(graphics, getString(0, 107), 120, 50, 17, 200, 0, 10);
        }
        else if (selectedIndex == 1) {
            textRenderer.drawWrappedText(graphics, getString(0, 107), 120, 50, 17, 200, 10, 20);
        }
        else {
            textRenderer.drawWrappedText(graphics, getString(0, 31 + selectedIndex - 1), 120, 130, 3, 200, 0, -1);
        }
        showMessage(getString(0, 18), getString(0, 17));
        textRenderer.drawWrappedText(graphics, new StringBuffer().append(selectedIndex + 1).append("/").append(4).toString(), 120, 245, 17, 200, 0, -1);
        if (isKeyNewlyPressed(262144)) {
            if (softkeyReady) {
                leftSoftkeyAnim = true;
                frameCount = -1;
            }
        }
        else if (leftSoftkeyDone || isKeyNewlyPressed(8256)) {
            leftSoftkeyDone = false;
            // The page count is fixed at 4 and wraps both ways: page 0 stepping back goes to page
            // 3.
            selectedIndex = ++selectedIndex % 4;
            startTrack(-1);
        }
        if (isKeyNewlyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                frameCount = -1;
            }
        }
        else if (backPressed) {
            backPressed = false;
            // Back returns to whatever state opened the help, and the next visit starts at page 0.
            setState(previousState);
            selectedIndex = 0;
        }
        if (isKeyNewlyPressed(4112)) {
            selectedIndex = (--selectedIndex + 4) % 4;
            startTrack(-1);
        }
    }

    public static final void updateTitleMenu() {
        setClipRect(0, 0, 240, 260);
        setColor(0);
        fillRect(0, 0, 240, 260);
        textRenderer.drawWrappedText(graphics, getString(0, 36), 120, 130, 3, 200, 0, -1);
        showMessage("", getString(0, 17));
        // State 7 is used only when CheckMarker reports it is available. Otherwise the game goes
        // straight to state 2.
        if (isKeyNewlyPressed(327712)) {
            startTrack(-1);
            if (CheckMarker.isAvailable()) {
                setState(7);
                CheckMarker.start(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
                return;
            }
            setState(2);
        }
    }

    private static void updateOptionsMenu() {
        CheckMarker.paint(graphics);
        // n stays 0 when no key is pressed. actionLatched is kept from frame to frame, so the
        // state changes only after a handled key other than the one that latches it.
        int n = 0;
        if (isKeyNewlyPressed(16388)) {
            n = 21;
            actionLatched = false;
        }
        else if (isKeyNewlyPressed(33024)) {
            n = 32;
            actionLatched = false;
        }
        else if (isKeyNewlyPressed(4112)) {
            n = 23;
            actionLatched = false;
        }
        else if (isKeyNewlyPressed(8256)) {
            n = 24;
            actionLatched = false;
        }
        else if (isKeyNewlyPressed(131072)) {
            n = 26;
            actionLatched = false;
        }
        else if (isKeyNewlyPressed(327712)) {
            n = 25;
            actionLatched = true;
        }
        if (CheckMarker.handleKey(n) && !actionLatched) {
            setState(2);
        }
    }

    /**
     * Maps a running counter to an animation frame. Mode 0 uses a 5-tick cycle (0,0,1,2,2). Mode 1
     * holds frame 0 for 10 of 14 ticks and then steps through 1 to 4. Mode 2 shows four frames for
     * 4 ticks each. Negative counters and other modes give 0.
     */
    public static final int getCycleFrame(final int counter, final int mode) {
        if (mode == 0) {
            final int tick = counter % 5;
            if (tick <= 1) {
                return 0;
            }
            if (tick <= 2) {
                return 1;
            }
            return 2;
        }
        if (mode == 1) {
            final int tick = counter % 14;
            if (tick <= 9) {
                return 0;
            }
            if (tick <= 10) {
                return 1;
            }
            if (tick <= 11) {
                return 2;
            }
            if (tick <= 12) {
                return 3;
            }
            return 4;
        }
        if (mode == 2) {
            final int tick = counter % 16;
            if (tick <= 3) {
                return 0;
            }
            if (tick > 3 && tick < 8) {
                return 1;
            }
            if (tick >= 8 && tick < 12) {
                return 2;
            }
            if (tick >= 12 && tick < 17) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Column 1 of side 0 is stored one higher than its level, which is why canUpgrade allows it to
     * 4 while the others stop at 3. Every column therefore tops out at level 3, except column 3,
     * which tops out at 2.
     */
    public static final int getUpgradeLevel(final int column, final int side) {
        int level = 0;
        switch (column) {
            case 0: {
                level = Actor.upgradeLevels0[side];
                break;
            }
            case 1: {
                if (side == 0) {
                    level = Actor.upgradeLevels1[side] - 1;
                    break;
                }
                level = Actor.upgradeLevels1[side];
                break;
            }
            case 2: {
                level = Actor.upgradeLevels2[side];
                break;
            }
            case 3: {
                level = Actor.upgradeLevels3[side];
                break;
            }
            default:
                break;
        }
        return level;
    }

    public static final boolean canUpgrade(final int column, final int side) {
        switch (column) {
            case 0: {
                if (Actor.upgradeLevels0[side] < 3) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (side == 0) {
                    if (Actor.upgradeLevels1[side] < 4) {
                        return true;
                    }
                    return false;
                }
                if (Actor.upgradeLevels1[side] < 3) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (Actor.upgradeLevels2[side] < 3) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (Actor.upgradeLevels3[side] < 2) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The side is taken from selectedUpgradeRow, so that must already be set.
     */
    public static final void incrementUpgradeLevel(final int column) {
        switch (column) {
            case 0: {
                Actor.upgradeLevels0[selectedUpgradeRow]++;
                return;
            }
            case 1: {
                Actor.upgradeLevels1[selectedUpgradeRow]++;
                return;
            }
            case 2: {
                Actor.upgradeLevels2[selectedUpgradeRow]++;
                return;
            }
            case 3: {
                Actor.upgradeLevels3[selectedUpgradeRow]++;
                break;
            }
            default:
                break;
        }
    }

    public static final void drawUpgradeHeader(final int side) {
        if (!upgradeFromGame) {
            renderScene();
        }
        setColor(-587202560);
        fillRect(19, 2, 203, 240);
        if (Actor.allowSpecialA) {
            sprites[33].drawAllParts(graphics, 0, getCycleFrame(animTick, 0), 120, 137, 0, 0, 0);
        }
        else {
            sprites[33].drawAnchor(graphics, 28, 120, 137, 0, 0, 0);
        }
        if (side == 0) {
            sprites[33].drawAnchor(graphics, 20, 92, 25, 0, 0, 0);
        }
        else {
            sprites[33].drawAnchor(graphics, 21, 92, 25, 0, 0, 0);
        }
        setColor(15692292);
        drawLine(19, 20, 19, 235);
        drawLine(219, 20, 219, 235);
    }

    public static final void drawUpgradeMenu() {
        drawUpgradeHeader(selectedUpgradeRow);
        for (int i = 0; i < 4; ++i) {
            if (Actor.allowSpecialB || i != 3) {
                final boolean maxed = !canUpgrade(i, selectedUpgradeRow);
                final int upgradeLevel = getUpgradeLevel(i, selectedUpgradeRow);
                // upgradeCosts holds 3 costs per column and 12 per side. Side 1, column 2, level 1
                // is entry 12 + 6 + 1 = 19. A maxed column would index one past its block, so it
                // shows the last cost instead.
                final int costIndex = selectedUpgradeRow * 12 + i * 3 + upgradeLevel;
                drawUpgradeRow(getString(0, 80 + i), getUpgradeLevel(i, selectedUpgradeRow), upgradePaid[i + selectedUpgradeRow * 4], upgradeCosts[costIndex + (maxed ? -1 : 0)], 45, 85 + 30 * i, 150, barFillColors, barEdgeColors, maxed);
                if (selectedUpgradeColumn == i) {
                    sprites[33].drawAllParts(graphics, 1, getCycleFrame(frameCount, 1), 32, 89 + i * 30, 0, 0, 0);
                    sprites[33].drawAllParts(graphics, 1, getCycleFrame(frameCount, 1), 208, 89 + i * 30, 1, 0, 0);
                }
            }
        }
        sprites[31].drawAllParts(graphics, 9, 0, 190, 227, 0, 0, 0);
        drawNumber(score, 170, 214, false);
        textRenderer.currentPalette = 5;
        if (animTick % 9 <= 5 && !dialogVisible) {
            textRenderer.drawWrappedText(graphics, getString(0, 111), 120, 205, 3, 200, 0, -1);
        }
        ++animTick;
        if (dialogVisible) {
            drawPurchaseDialog();
            return;
        }
        showMessage(getString(0, 18), "");
    }

    public static final void drawUpgradeRow(final String label, final int level, final int paidPoints, final int upgradeCost, final int x, final int y, final int barWidth, final int[] backColors, final int[] fillColors, final boolean maxed) {
        textRenderer.currentPalette = 5;
        textRenderer.drawText(graphics, new StringBuffer().append(label).append(" ").append(getString(0, 84)).append(level + 1).toString(), x - 1, y - 14, 20);
        int numberWidth = drawNumber(upgradeCost, x + barWidth, y - 12, false);
        numberWidth += 6;
        sprites[33].drawAnchor(graphics, 22, x + barWidth - numberWidth, y - 12, 0, 0, 0);
        drawNumber(paidPoints, x + barWidth - numberWidth, y - 12, false);
        // The gauge length is width times paid divided by cost, for example 150 * 30 / 120 = 37
        // pixels. The cost must not be 0.
        drawGauge(x, y, barWidth, barWidth * paidPoints / upgradeCost, backColors, fillColors);
    }

    private static boolean hasAffordableUpgrade() {
        for (int i = 0; i < 4; ++i) {
            if (canUpgrade(i, Actor.activeSide)) {
                final int upgradeLevel = getUpgradeLevel(i, Actor.activeSide);
                final int costIndex = Actor.activeSide * 12 + i * 3 + upgradeLevel;
                final int upgradeCost = upgradeCosts[costIndex];
                // upgradePaid holds points already paid toward the next level, so only the remaining
                // cost has to be covered.
                if (score >= upgradeCost - upgradePaid[Actor.activeSide * 4 + i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateUpgradeMenu() {
        if (upgradeFromGame) {
            graphics.setColor(0);
            fillRect(0, 0, 240, 260);
        }
        drawUpgradeMenu();
        if (!dialogVisible) {
            if (Actor.allowSpecialA && isKeyNewlyPressed(12368)) {
                if (selectedUpgradeRow == 0) {
                    selectedUpgradeRow = 1;
                }
                else {
                    selectedUpgradeRow = 0;
                }
            }
            if (isKeyNewlyPressed(16388)) {
                --selectedUpgradeColumn;
                if (selectedUpgradeColumn < 0) {
                    selectedUpgradeColumn = 3;
                    if (!Actor.allowSpecialB) {
                        --selectedUpgradeColumn;
                    }
                }
            }
            else if (isKeyNewlyPressed(33024)) {
                ++selectedUpgradeColumn;
                // Column 3 can only be selected when allowSpecialB is set, and selection wraps at
                // both ends.
                if (selectedUpgradeColumn > (Actor.allowSpecialB ? 3 : 2)) {
                    selectedUpgradeColumn = 0;
                }
            }
        }
        if (!isKeyDown(65568) && (!Actor.godMode || !isKeyTapped(65568)) || dialogVisible) {
            transferPoints = 0;
        }
        else {
            // A maxed column opens dialog 5 instead of taking points.
            if (!canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                dialogVisible = true;
                menuIndex = 5;
                clearKeys();
                return;
            }
            if (score > 0) {
                boolean levelRaised = false;
                final int costIndex = getUpgradeLevel(selectedUpgradeColumn, selectedUpgradeRow) + selectedUpgradeRow * 12 + selectedUpgradeColumn * 3;
                // With godMode and the key held, the whole remaining cost is paid at once, if
                // enough points are available.
                if (Actor.godMode && isKeyTapped(65568) && upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] + score >= upgradeCosts[costIndex]) {
                    transferPoints = upgradeCosts[costIndex] - upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn];
                    incrementUpgradeLevel(selectedUpgradeColumn);
                    dialogVisible = true;
                    menuIndex = selectedUpgradeColumn;
                    score -= transferPoints;
                    if (!canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                        // A maxed column keeps its paid amount equal to the full cost, so its
                        // gauge is drawn full. Otherwise paid restarts at 0 for the next level.
                        upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] = upgradeCosts[costIndex];
                        return;
                    }
                    upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] = 0;
                    return;
                }
                // points are transferred a little more each frame while the key is held
                if (animTick % 5 == 0) {
                    ++transferPoints;
                }
                // The transfer is limited to the remaining points and to the remaining cost.
                // Running out opens dialog 4, and completing the cost raises the level and opens
                // that column's dialog.
                if (score - transferPoints <= 0) {
                    transferPoints = score;
                    dialogVisible = true;
                    menuIndex = 4;
                }
                if (upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] + transferPoints >= upgradeCosts[costIndex]) {
                    transferPoints = upgradeCosts[costIndex] - upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn];
                    incrementUpgradeLevel(selectedUpgradeColumn);
                    levelRaised = true;
                    dialogVisible = true;
                    menuIndex = selectedUpgradeColumn;
                }
                score -= transferPoints;
                upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] += transferPoints;
                if (levelRaised && canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                    upgradePaid[selectedUpgradeRow * 4 + selectedUpgradeColumn] = 0;
                }
                sprites[17].currentPalette = 2;
                applyClip(0, 0, 240, 260);
                sprites[17].drawAllParts(graphics, 26, animTick % 7, 35, 108 + selectedUpgradeColumn * 30, 0, 0, 0);
                sprites[17].drawAllParts(graphics, 26, animTick % 7, 205, 108 + selectedUpgradeColumn * 30, 0, 0, 0);
            }
            else {
                transferPoints = 0;
                dialogVisible = true;
                menuIndex = 4;
                clearKeys();
            }
        }
        if (isKeyNewlyPressed(327712) && dialogVisible) {
            dialogVisible = false;
            clearKeys();
        }
        if (isKeyNewlyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                frameCount = -1;
                return;
            }
        }
        else if (backPressed) {
            backPressed = false;
            // Leaving the menu from the game resumes the level. From the menu flow, the side that
            // was being viewed becomes the active side.
            if (upgradeFromGame) {
                startLevel(true);
                upgradeFromGame = false;
                return;
            }
            setState(8);
            Actor.activeSide = selectedUpgradeRow;
            Actor.setSideSprite(Actor.activeSide);
            dialogVisible = false;
            clearKeys();
        }
    }

    /**
     * Side 0 is preferred. The result is false only when every column on both sides is maxed.
     */
    private static boolean findUpgradableRow() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (canUpgrade(j, i)) {
                    selectedUpgradeRow = i;
                    return true;
                }
            }
        }
        return false;
    }

    private static void updatePauseMenu() {
        renderScene();
        drawMenuItems(1, 120, 40);
        // While locked, dialog 6 covers the menu and the selection cannot move, but
        // handleSelection still runs.
        if (submenuOpen) {
            menuIndex = 6;
            drawPurchaseDialog();
        }
        handleSelection(1);
        if (!submenuOpen) {
            moveSelection(menuItems[1].length, false);
        }
    }

    // Framed gauge: background rows from backColors, filled part from fillColors
    public static final void drawGauge(int x, int y, int width, int fill, int[] backColors, int[] fillColors) {
        setColor(0);
        fillRect(x, y + 1, width + 1, 9);
        setColor(9794829);
        drawLine(x, y, x + width, y);
        drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
        drawLine(x + width + 1, y + 1, x + width + 1, y + 7 + 1);
        drawLine(x, y + 7 + 2, x + width, y + 7 + 2);
        drawGradient(x + 1, y + 2, width - 2, backColors);
        // The filled part is drawn only for fill above 2, since its width is fill - 2; width 50
        // gives a 48 wide background, fill 10 an 8 wide bar.
        if (fill > 2) {
            drawGradient(x + 1, y + 2, fill - 2, fillColors);
        }
    }

    // One horizontal line per color, stacked downwards
    public static final void drawGradient(int x, int y, int width, int[] colors) {
        // Draws one row per color, so the bar's height equals colors.length; an empty array draws
        // nothing.
        for (int row = 0 ; row < colors.length ; row++) {
            setColor(colors[row]);
            drawLine(x, y + row, x + width, y + row);
        }
    }

    private static void startLevel(boolean advance) {
        Actor.assistOn = false;
        // Assist is cleared and written to save byte 772 before saveGame, so the save holds the
        // cleared value.
        writeByte(saveData, 772, (byte) (Actor.assistOn ? 1 : 0));

        // maxLevel only rises, never falls.
        if (maxLevel < levelIndex + 1) {
            maxLevel = levelIndex + 1;
        }

        Actor.keyFlags[0] = Actor.keyFlags[1] = Actor.keyFlags[2] = 0;
        levelCompleted = true;
        Actor.resetAll();
        // Saved while the level is still loaded; unloading comes after.
        saveCheckpoint();
        unloadLevel();
        if (advance) updateLevelProgress(true);
        if (advance) {
            setState(19);
        } else {
            // Without the flag levelIndex is forced to 16 before entering state 9.
            levelIndex = 16;
            setState(9);
        }
    }

    private static void renderActors() {
        setClipRect(0, 0, 240, 260);
        paintCount = 0;
        itemBehind = false;
        for (int idx = 0 ; idx < actorSlotsUsed ; idx++) {
            if (actors[idx] != null && (actors[idx].flags & 0x400) == 0) {
                Actor actor = actors[idx];
                if (actor.isOnScreen()) {
                    // Items are marked visible here and drawn by drawItem in renderScene, never by
                    // the actor draw passes.
                    if (actor.type == 41) {
                        itemVisible[actor.itemSlot] = 1;
                        // An item flagged 0x1000 moves player and follower into the late draw pass
                        // in renderScene, which runs after items are drawn.
                        if ((actor.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            if (followerActor != null) {
                                followerActor.flags |= 0x1000;
                            }
                            itemBehind = true;
                        }
                    }
                    if (actor.type != 22 && actor.type != 49 && actor.type != 20 && (actor.flags & 0x8000) == 0
                            && actor.type != 40 && actor.type != 23 && actor.type != 59) {
                        addToPaintList(actor);
                    }
                }
                else if (actor.type == 41) {
                    itemVisible[actor.itemSlot] = 0;
                }
                else if (actor.updatedThisFrame) {
                    actor.offscreenTick(frameSteps);
                }
            }
        }
        // 0x1000 is cleared from the player only when no visible item set it this frame and
        // forceBehind is off.
        if (!itemBehind && !forceBehind) {
            player.flags &= ~0x1000;
            if (followerActor != null) {
                followerActor.flags &= ~0x1000;
            }
        }
        if (hasUnqueuedLoaded()) {
            for (int idx = 0 ; idx < cineCount ; idx++) {
                Actor actor;
                if (cineActors[idx] != null && ((actor = cineActors[idx]).flags & 0x80) == 0) {
                    addToPaintList(actor);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            addToPaintList(player);
        }
        if (3 == modeFlags[levelIndex]) {
            if (helperActor != null && (helperActor.flags & 0x80) == 0) {
                addToPaintList(helperActor);
            }
            if (companion != null && (companion.flags & 0x80) == 0) {
                addToPaintList(companion);
            }
        }
        // Actors with 0x1000 are skipped here and drawn in the second pass in renderScene.
        for (int idx = 0 ; idx < paintCount ; idx++) {
            Actor actor = paintList[idx];
            if (actor != null && (actor.flags & 0x1000) == 0 && actor.type != 41) {
                actor.draw();
            }
        }
    }

    // Inserts the actor into the paint list, sorted by depth
    private static void addToPaintList(Actor actor) {
        int idx = 0;
        for (; idx < paintCount ; idx++) {
            // Breaks only on strictly greater depth, so an actor goes after others of equal depth;
            // depths 1,3,3,5 plus a new 3 places it at index 3.
            if (paintList[idx].depth > actor.depth) {
                break;
            }
        }
        if (paintCount >= paintCapacity) {
            for (int i = 0 ; i < paintCapacity ; i++) {
                System.out.println("paint out of bound: " + paintList[i].type);
            }
        }
        for (int i = paintCount ; i > idx ; i--) {
            paintList[i] = paintList[i - 1];
        }
        paintList[idx] = actor;
        paintCount++;
    }

    private static void addToUpdateList(Actor actor) {
        if (updateCount >= updateCapacity) {
            for (int i = 0 ; i < updateCapacity ; i++) {
                System.out.println("update out of bound: " + updateList[i].type);
            }
        }
        updateList[updateCount++] = actor;
    }

    private static boolean isActorActive(Actor actor) {
        int distanceLimit = 2;
        // Flag 0x20 is tested first, so it excludes an actor even when 0x10, player or follower
        // status would otherwise keep it active.
        if ((actor.flags & 0x20) != 0) {
            return false;
        }
        if ((actor.flags & 0x10) != 0 ||
            actor == player || actor == player.attached) {
            return true;
        }
        if (actor == followerActor) {
            return true;
        }

        // Actor outside the focused actor's area
        if (focusActor != null && actor.area != null && !Actor.intersects(focusActor.area, actor.area)) {
            // Outside the focused actor's area only these exceptions stay active; distance is not
            // checked for them.
            if ((actor.type == 2 && (actor.getVariant() == 3 || actor.getVariant() == 13))
                || (actor.type == 39 && actor.action == 58)
              ) {
              return true;
            }
            return false;
        }
        else if (focusActor == null && actor.type == 22) {
            return true;
        }
        else if (actor.type == 81 && (actor.mode == 101 || (actor.pathNodes != null && actor.pathNodes[actor.pathCount - 1] > 0 && actor.pathNodes[actor.pathCount - 1] <= 7))) {
            return true;
        }

        // Maximum screen distance at which the actor is still updated
        if (actor.type == 40 || actor.type == 49) {
            distanceLimit = 7;
            if (actor.type == 49 && Actor.sameArea(actor.area, player.area)) {
                return true;
            }
        }
        else if (actor.type == 33) {
            distanceLimit = 4;
        }
        else if (actor.type == 41) {
            distanceLimit = 3;
        }
        else if (actor.type == 42) {
            distanceLimit = 14;
        }
        else if (actor.type == 78) {
            distanceLimit = 14;
        }
        else if (actor.type == 72) {
            distanceLimit = 6;
        }
        else if (actor.type == 74) {
            distanceLimit = 3;
        }
        else if (actor.type == 45) {
            distanceLimit = 4;
        }
        else if (actor.leftLink != null || actor.rightLink != null) {
            distanceLimit = 6;
        }
        else if (actor.type == 14) {
            distanceLimit = 4;
        }
        else if (actor.type == 10) {
            distanceLimit = 4;
        }
        else if (actor.type == 89) {
            distanceLimit = 3;
        }
        else if (actor.type == 50) {
            distanceLimit = 3;
        }
        else if (actor.type == 95) {
            distanceLimit = 3;
        }
        else if (actor.type == 79) {
            distanceLimit = 3;
        }
        // An actor is updated only while its screenDistance is strictly below the limit for its
        // type; with the default 2, distances 0 and 1 qualify, and type 33 (limit 4) qualifies at
        // 0 to 3.
        if (actor.screenDistance < distanceLimit) {
           return true;
        }
        return false;
    }

    public static final void tickSpecialActors() {
        for (int idx = 0 ; idx < actorSlotsUsed ; idx++) {
            Actor actor = actors[idx];
            if (actor == null) {
                continue;
            }
            else if (actor.type == 22 && focusActor != actor) {
                actor.update();
                // An update that starts a stage crossing stops the loop at once; later type 22
                // actors wait for the next call.
                if (stageCrossing) {
                    return;
                }
            }
        }
    }

    private static void updateWorld() {
        player.update();
        // In this player state nothing else updates this tick, including stage crossing and the
        // countdown.
        if (player.mode == 0 && player.action == 12) {
            return;
        }

        if (Actor.activeSwitch != null && Actor.activeSwitch.type == 33 && player.onGround) {
            Actor.activeSwitch.timer = 0;
        }

        // When in stage crossing
        if (stageCrossing) {
            for (int idx = 0 ; idx < actorSlotsUsed ; idx++) {
                Actor actor = actors[idx];
                if (actor == null) continue;
                if (actor.type == 74) {
                    if (actor.target == null && actor.targetId != -1) {
                        actor.target = findActorById(actor.targetId);
                    }
                    if (actor.target != null) {
                        // The linked actor is enabled (0x10 set, 0x20 cleared, action 0) only when
                        // its target is the focused actor; otherwise it is disabled.
                        if (actor.target == focusActor) {
                            actor.flags |= 0x10;
                            actor.flags &= ~0x20;
                            actor.setAction(0);
                        }
                        else {
                            actor.flags &= ~0x10;
                            actor.flags |= 0x20;
                        }
                    }
                }
                // removeActor or remove may empty the slot, so the slot is read again before
                // clearing the link.
                if (actor.isCrossStage()) {
                    if (focusActor != null && Actor.sameArea(actor.area, focusActor.area)) {
                        actor.flags &= ~0x400;
                        if (actor.type == 5) {
                            actor.activate();
                        }
                    }
                    else if (currentActor != null && Actor.sameArea(actor.area, currentActor.area)) {
                        actor.remove(false);
                    }
                    if (actors[idx] != null) {
                        actors[idx].setLink(null);
                    }
                }
                else if (actor.isCarried()) {
                    // Carried actors are dropped at a crossing unless they are type 11 variant 1
                    // or in mode 0.
                    if ((actors[idx].type != 11 || actors[idx].getVariant() != 1) && actor.mode != 0) {
                        actor.remove(false);
                    }
                }
                else if (bossActor == actor) {
                    actor.update();
                }
                else if (actor != null && actor.parentId == -1 &&
                    actor.type != 8 && actor.type != 84 && actor.type != 85 && actor.type != -103 && !(actor.type == 39 && actor.action == 29)) {
                    if (actor.type == 73) {
                        removeObject(actor);
                    }
                    removeActor(actor);
                }
            }
            // Cleared only after the whole pass, so the update pass below still sees it for this
            // tick.
            stageCrossing = false;
        }

        // Reset update flag
        for (int idx = 0 ; idx < actorSlotsUsed ; idx++) {
            Actor actor = actors[idx];
            if (actor == null) continue;
            actor.updatedThisFrame = false;
        }

        // Collect the actors to update
        updateCount = 0;
        for (int idx = 0 ; idx < actorSlotsUsed ; idx++) {
            Actor actor = actors[idx];
            if (actor == null || actor.type == 0) continue;
            if (!isActorActive(actor)) continue;
            // Type 23 runs during collection, before any listed actor, and never enters the update
            // list.
            if (actor.type == 23) {
                actor.update();
            }
            else {
                addToUpdateList(actor);
            }
        }

        for (int idx = 0 ; idx < updateCount ; idx++) {
            Actor actor = updateList[idx];
            // Group members are skipped here; the group block below updates them once its shared
            // speed is settled.
            if (actor == null || Actor.groupMembers[0] == actor || Actor.groupMembers[1] == actor || Actor.groupMembers[2] == actor) continue;
            if ((!stageCrossing || actor.type != 22)) {
                actor.update();
                // Update the partner if it was not updated yet
                if (actor != null && actor.partner != null) {
                    if (!actor.partner.updatedThisFrame) {
                        actor.partner.update();
                    }
                }
            }
        }

        if (3 == modeFlags[levelIndex] && helperActor != null && companion != null) {
            helperActor.update();
            companion.update();
        }
        else if (2 == modeFlags[levelIndex] && !overlayShown) {
            // groupSpeed restarts at -512 each tick and members adjust it in computeGroupMotion;
            // groupAccel persists across ticks.
            Actor.groupSpeed = -512;
            Actor.groupContacts = 0;
            for (int idx = 0 ; idx < 3 ; idx++) {
                if (Actor.groupMembers[idx] != null) Actor.groupMembers[idx].computeGroupMotion();
            }
            // Clamped so the shared speed is never positive.
            if (Actor.groupSpeed >= 0) {
                Actor.groupSpeed = 0;
            }
            if (Actor.groupContacts == 0) {
                if (Actor.groupCanRise()) {
                    if (Actor.groupSpeed > -768) {
                        if (Actor.groupAccel == 0) {
                            Actor.groupAccel++;
                        }
                        // With groupAccel 1 a speed still at -512 becomes -640; once it reaches
                        // -768 or beyond it is pinned there and groupAccel resets to 0.
                        Actor.groupSpeed += (-128 * Actor.groupAccel);
                    }
                    else {
                        Actor.groupSpeed = -768;
                        Actor.groupAccel = 0;
                    }
                }
                else if (Actor.groupSpeed != 0) {
                    Actor.groupSpeed = -512;
                }
            }
            for (int idx = 0 ; idx < 3 ; idx++) {
                if (Actor.groupMembers[idx] != null) Actor.groupMembers[idx].update();
            }
        }
        if (Actor.countdownActive && Actor.countdownId != -1) {
            Actor.countdownTicks++;
            // The test is >=, so countdownExpired is called again on every tick while the
            // countdown stays active past its limit.
            if (Actor.countdownTicks >= Actor.countdownLimit) {
                Actor.countdownExpired();
            }
        }
    }

    private static void tickGame() {
        // God mode toggle
        if (isKeyNewlyPressed(2048) && godMode) {
            if (!Actor.godMode) {
                Actor.godMode = Actor.noDamage = true;
                score = 50000;
            }
            else Actor.godMode = Actor.noDamage = false;
            if (!Actor.godMode) Actor.flyMode = false;
        }
        if (Actor.godMode && isKeyNewlyPressed(1024)) Actor.flyMode = !Actor.flyMode;

        if (cutsceneStep == 5) {
            cursorAnimating = true;
        }

        // While an event runs, the world is not updated; only pending tables and the event actor
        // advance.
        if (hasUnqueuedLoaded()) {
            runPendingTables();
            if (Actor.eventActor != null) Actor.eventActor.update();
        } else {
            if (queuedCount > 0) {
                runQueuedTables();
            }

            {
                updateWorld();
            }
        }

        if (skipEvent) {
            // Skipping drains all remaining event steps in one tick.
            while (hasUnqueuedLoaded()) {
                runPendingTables();
            }
            skipEvent = false;
        }

        // The frame is rendered before the menu keys are checked, so a state change still shows
        // this tick's scene.
        renderScene();

        if (isKeyNewlyPressed(0x40000) && !overlayShown && !hasUnqueuedLoaded()) {
            selectedIndex = 0;
            stopTrack();
            setState(14);
            return;
        }
        if (isKeyNewlyPressed(0x20000) && !overlayShown && !hasUnqueuedLoaded()) {
            setState(31);
            return;
        }

        if (Actor.godMode && dialogText == null) {
            textRenderer.currentPalette = 0;
            String s = "is GOD MODULE!";
            textRenderer.drawText(graphics, s, MSG_X, MSG_Y, 9);
        }

        // A pending mode drives the camera for one tick only, then the default is used again.
        if (pendingCameraMode != -1) {
            updateCamera(pendingCameraMode);
            pendingCameraMode = -1;
        }
        else {
            updateCamera(2);
        }
    }

    private static int scaleIndex(int idx) {
        // Division by 1, so the slot index is returned unchanged.
        int scale = idx / 1;
        return scale;
    }

    // Each entry uses four ints: x (8-bit fixed point), y, frame (-1 = free), x speed
    private static void spawnSparks(boolean initial) {
        for (int idx = 0 ; idx < 3 ; idx++) {
            // Slot layout per spark: x in 1/256 pixels, y, frame (negative means free), x speed;
            // positions are screen-relative, unlike trails.
            if (sparkData[idx * 4 + 2] < 0) {
                int scale = scaleIndex(idx);
                // Band top per slot: 40, 60 and 80 for slots 0 to 2, with y drawn between band top
                // and band top plus 20.
                int y_base = ( (40) + scale * ((60) / (3)) );
                sparkData[idx * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    sparkData[idx * 4 + 0] = (randomRange(-60, 300)) << 8;
                } else {
                    // Respawned sparks start past the right edge, between 300 and 480.
                    sparkData[idx * 4 + 0] = (240 + randomRange(60, 240)) << 8;
                }
                sparkData[idx * 4 + 1] = randomRange(y_base, y_base + 20);
                // Speed doubles per slot: -16, -32 and -64 in 1/256 pixels per tick, so lower
                // bands drift left faster.
                sparkData[idx * 4 + 3] = -(16 << scale);
            }
        }
    }

    private static void resetSparks() {
        for (int idx = 0 ; idx < 3 ; idx++) {
            // spawnSparks fills every free slot, so by the end all three slots are respawned.
            sparkData[idx * 4 + 2] = -1;
            spawnSparks(true);
        }
    }

    private static void drawTrails() {
        if (!isTrailLevel()) {
            return;
        }

        for (int idx = 0 ; idx < 3 ; idx++) {
            if (trailData[idx * 4 + 2] >= 0) {
                sprites[Actor.typeSprites[24]].currentPalette = 0;
                sprites[Actor.typeSprites[24]].drawAnchor(graphics, trailData[idx * 4 + 2], (trailData[idx * 4 + 0] >> 8) - cameraX, trailData[idx * 4 + 1] - cameraY, 0, 0, 0);

                // Trails freeze in states 14 and 31 but are still drawn.
                if (state != 14 && state != 31) {
                    trailData[idx * 4 + 0] += trailData[idx * 4 + 3];
                    // A trail is freed once it leaves the screen range -60..480 horizontally or
                    // -65..305 vertically.
                    if (((trailData[idx * 4 + 0] >> 8) - cameraX < (-60)) || ((trailData[idx * 4 + 0] >> 8) - cameraX > 480) || (trailData[idx * 4 + 1] - cameraY < (-65)) || (trailData[idx * 4 + 1] - cameraY > 305)) {
                        trailData[idx * 4 + 2] = -1;
                    }
                }
            }
            else {
                spawnTrails(false);
            }
        }
    }

    private static void spawnTrails(boolean initial) {
        for (int idx = 0 ; idx < 3 ; idx++) {
            if (trailData[idx * 4 + 2] < 0) {
                trailData[idx * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    // Trail positions are world coordinates, offset by the camera when spawned and
                    // subtracted again when drawn.
                    trailData[idx * 4 + 0] = (randomRange(-60, 300) + cameraX) << 8;
                } else {
                    trailData[idx * 4 + 0] = (240 + randomRange(60, 240) + cameraX) << 8;
                }
                trailData[idx * 4 + 1] = randomRange(240, 290) + cameraY;

                // Trail speed is -64 to -256 in 1/256 pixels per tick.
                trailData[idx * 4 + 3] = -(randomRange(64, 256));
            }
        }
    }

    private static void renderScene() {
        if (Actor.autoScroll) {
            scrollTo((cameraX + Actor.scrollOffset) >> 6, 20, true);
            // Parallax: the back layer moves at 1/64 and the mid layer at 1/8 of the camera, the
            // mid one wrapped to midWidth*20; cameraX 640 gives back 10, mid 80.
            drawMap(((cameraX + Actor.scrollOffset) >> 3) % (midWidth * 20), 20, 2);
            drawMap(cameraX + Actor.scrollOffset % 240, cameraY, 1);
        }
        else if (modeFlags[levelIndex] == 3) {
            if (hiddenLayer != -2) {
                scrollTo(cameraX >> 6, 20, true);
            }
            if (hiddenLayer != -1) {
                drawMap((cameraX >> 3) % (midWidth * 20), 20, 2);
            }
            if (levelIndex == 9) {
                setClipRect(0, 0, 240, 260);
                drawObjects();
                drawMap(cameraX, (cameraY < 0) ? 0 : cameraY, 1);
            } else{
            drawMap(cameraX, (cameraY < 0) ? 0 : cameraY, 1);
            }
        }
        else {
            // Layers hidden by hiddenLayer are skipped
            if (hiddenLayer != -3 && hiddenLayer != -2) {
                // Back layer offset scales camera position to layer size; mapWidth must differ
                // from 13 and mapHeight from 14.
                scrollTo(cameraX * (mapColumns - 13) / (mapWidth - 13), (cameraY) * (mapRows - 14) / (mapHeight - 14), true);
            } else {
                setColor(0);
                fillRect(0, 0, 240, 260);
            }
            if (hiddenLayer != -1 && hiddenLayer != -3) {
                drawMap(((cameraX >> 3) % (midWidth * 20)), ((cameraY + hiddenLayer) * (midHeight - 13) / (mapHeight - 13)), 2);
            }
            drawObjects();
            drawMap(cameraX, (cameraY < 0) ? 0 : cameraY, 1);
        }

        // Curtain stages 0 and 1 are drawn behind the actors; later stages show the boss entrance
        // in front of them.
        if (curtainActive && curtainStage <= 1) {
            drawCurtain(2 - curtainStage, false, effectTimer);
        }

        // Paint of an actor
        renderActors();

        if (curtainActive && curtainStage > 1) {
            Actor.activeBoss.drawEntrance();
        }

        // Items currently on screen
        for (int idx = 0 ; idx < actorCount ; idx++) {
            if (itemVisible[idx] == 1) {
                drawItem(idx, cameraX, cameraY);
            }
        }

        setClipRect(0, 0, 240, 260);
        if (overlayShown && (cutsceneStep == 9 || cutsceneStep == 12)) {
            drawFade(Actor.stripTiles, cutsceneStep, ((Actor.stripLeft + Actor.stripRight) >> 1) - cameraX, 120 + Actor.stripTop - cameraY);
        }

        if (!hasUnqueuedLoaded() && !Actor.hideEffects && !Actor.inTransition && (Actor.activeBoss == null || Actor.activeBoss.mode != 3)) {
            if (player.action == 25) {
                drawTransition(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            }
            else if (player.action == 33) {
                drawTransition(4, player.posX - cameraX + (player.facingLeft ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }

        if (overlayShown) {
            if (cutsceneStep >= 6 && cutsceneStep <= 8) {
                drawTransition(cutsceneStep - 6, player.posX - cameraX + (player.facingLeft ? -20 : 20), player.posY - cameraY - 55, 40);
            }
            else if (cutsceneStep == 13) {
                Actor.activeBoss.drawEntrance();
            }
            else if (cutsceneStep == 3) {
                drawCurtain(menuType, true, 0);
            }
            else if (cutsceneStep == 1) {
                Actor.drawBossMarker();
            }
            else if (cutsceneStep == 2) {
                drawBurst();
            }
            else if (cutsceneStep == 10) {
                drawCurtain(2, true, 0);
            }
            else if (cutsceneStep == 11) {
                drawCurtain(1, true, 0);
            }
        }

        if (Actor.pulseTimer > 0) {
            drawPulse(Actor.shotType, player.posX - cameraX, player.posY - cameraY - 80);
        }

        // Late pass: actors flagged 0x1000 are drawn after items and effects so they overlap them.
        for (int idx = 0 ; idx < paintCount ; idx++) {
            Actor actor = paintList[idx];
            if (actor == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.draw();
            }

            if (actor.attached != null) {
                actor.attached.isOnScreen();
            }
        }

        drawTrails();
        drawSparks();
        drawSnow();

        // Status display
        if (!hasUnqueuedLoaded() && cutsceneStep != 14 && state != 14 && state != 12 && state != 31 && state != 15 && !overlayShown && state != 32) {
            graphics.setColor(0);
            fillRect(0, 293, 320, 28);

            setColor(15692292);
            drawRectangle(0, 294, 239, 26);
            sprites[16].drawAnchor(graphics, 98, 45, 234, 0, 0, 0);
            if (Actor.actionEnabled == true) {
                sprites[16].drawAnchor(graphics, 82, 100, 234, 0, 0, 0);
            } else {
                sprites[16].drawAnchor(graphics, 117, 100, 234, 0, 0, 0);
            }

            if (isKeyDown(65568) && buttonReady == true) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    frameCount = 0;
                }
                buttonIndex = 0;
            }

            if (isKeyNewlyPressed(1) && Actor.actionEnabled == true && buttonReady == true) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    frameCount = 0;
                }
                buttonIndex = 1;
            }

            if (isKeyNewlyPressed(512) && Actor.specialEnabled == true && buttonReady == true && player.mode != 1) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    frameCount = 0;
                }
                buttonIndex = 2;
            } else {
                if (Actor.shotType == 1 && buttonReady == true && Actor.specialEnabled == true) {
                    sprites[16].drawAnchor(graphics, 120, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 0 && buttonReady == true && Actor.specialEnabled == true) {
                    sprites[16].drawAnchor(graphics, 100, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 1 && buttonReady == true) {
                    sprites[16].drawAnchor(graphics, 120, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 0 && buttonReady == true) {
                    sprites[16].drawAnchor(graphics, 119, 158, 234, 0, 0, 0);
                }
            }
            int buttonFrame = 0;

            // Buttons 0 and 1 play three frames and stop on frame 2; button 2 plays seven frames
            // and keeps buttonReady false until frame 6.
            if (buttonAnimating == true) {
                switch (buttonIndex) {
                case 0:
                    buttonFrame = frameCount % 3;
                    sprites[16].drawAllParts(graphics, 35, buttonFrame, 45, 234, 0, 0, 0);
                    if (buttonFrame == 2) {
                        buttonAnimating = false;
                    }
                    break;
                case 1:
                    buttonFrame = frameCount % 3;
                    sprites[16].drawAllParts(graphics, 36, buttonFrame, 100, 234, 0, 0, 0);
                    if (buttonFrame == 2) {
                        buttonAnimating = false;
                    }
                    break;
                case 2:
                    if (Actor.shotType == 1) {
                        buttonFrame = frameCount % 7;
                        sprites[16].drawAllParts(graphics, 37, buttonFrame, 158, 234, 0, 0, 0);
                    } else if (Actor.shotType == 0) {
                        buttonFrame = frameCount % 7;
                        sprites[16].drawAllParts(graphics, 38, buttonFrame, 158, 234, 0, 0, 0);
                    }
                    if (buttonFrame == 6) {
                        buttonAnimating = false;
                        buttonReady = true;
                    } else {
                        buttonReady = false;
                    }
                    break;
                }
            }

        }

        if (overlayShown && cutsceneStep == 14) {
            setClipRect(0, 0, 240, 260);
            tickDialog();
        }

        drawWipe();
        if (cutsceneStep == 5 && overlayShown) {
            drawSlideIn();
        }
        if (overlayShown) {
            if (cutsceneStep == 17) {
                drawFadeOut();
            }
            else if (cutsceneStep == 18) {
                drawFadeIn();
            }
        }
        if (hasUnqueuedLoaded()) {
            showMessage(
                cutsceneStep != 17 && skipAllowed ? getString(0, 20) : "",
                cutsceneStep == 5 ? getString(0, 17) : "",
            true);
        }

        if (player != null && player.mode == 1 && state != 15 && !overlayShown && state == 8) {
            player.drawStatus();
        }
        // Because && binds tighter than ||, bannerMode 2 alone is enough to draw the banner,
        // whatever the event, level name, cutscene or state; the record is saved and announced
        // only outside bannerMode 2.
        if (!hasUnqueuedLoaded() && dialogText == null && (transitionEnd <= 0 && !overlayShown && state == 8) || Actor.bannerMode == 2) {
            if (Actor.bannerMode != 2 && controlsEnabled) {
                updateScroll();
                drawStatusIcons();
            }
            drawHud();
        }
        if (Actor.activeBoss != null && (Actor.activeBoss.flags & 0x80) == 0 && (Actor.activeBoss.flags & 0x20) == 0 && !hasUnqueuedLoaded()) {
            drawBar(Actor.activeBoss.health, Actor.bossMaxHp);
        }

    }

    static final void drawFramedPanel(int x, int y, int width, int height) {
        // The body is drawn one row shorter than the frame. Frame 23 corners are mirrored on the
        // right, and frame 24 pieces sit 39 pixels inside each corner.
        drawPanel(x, y, width, height - 1);
        sprites[33].drawAnchor(graphics, 23, x, y, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 23, x + width, y, 1, 0, 0);
        sprites[33].drawAnchor(graphics, 24, 39 + x, y, 0, 0, 0);
        sprites[33].drawAnchor(graphics, 24, x + width - 39, y, 1, 0, 0);
    }

    public static final void drawBar(int value, int max) {
        // Nothing is drawn while the wipe bars still cover the screen.
        if (transitionEnd > 0) {
            return;
        }
        // 11141120 is 170 in 16.16 fixed point: the full bar width
        int step = (11141120 / max);
        // Worked example: with max 3, step is 3713706, and 3 * 3713706 >> 16 gives 169. The result
        // is truncated, so a full value can land one short of 170.
        int width = (value * step) >> 16;
        // A full value is forced to exactly 170 so the bar always closes.
        if (value == max) {
            width = 170;
        }
        // The colour set is chosen by thirds of the 170-wide bar: 113 and up, 56 to 112, or below
        // 56.
        int[] arr = barColorsFull;
        if (width >= 113) {
            arr = barColorsMid;
        } else if (width >= 56) {
            arr = barColorsHigh;
        }
        drawGauge(35, 225, 170, width, barColorsLow, arr);
    }

    static final void drawProgressBar(int value, int max) {
        // max must be positive. Worked example: value 30 of max 79 gives a 45-pixel fill and
        // "37%".
        drawGauge(60, 230, 120, (value * 120) / max, barColorsLow, colorTable);
        if (textRenderer != null) {
            textRenderer.drawText(graphics, "" + (value * 100 / max) + "%", 120, 245, 17);
        }
    }

    private static void drawLoading(boolean blink, int max) {
        setClipRect(0, 0, 240, 260);
        drawFramedPanel(0, 0, 240, 260);

        Actor.drawWheel(120, 130, 120, 130, 60, 50, frameCount * 5, true);
        textRenderer.currentPalette = 5;
        String result;
        // Level 16 shows no result line. Other levels use string 71 plus loadingHint, except reasons
        // 0 and 6, which have their own strings.
        if (levelIndex != 16) {
            result = getString(0, 71 + loadingHint);
            if (loadingHint == 0) {
                result = getString(0, 114);
            }
            if (loadingHint == 6) {
                result = getString(0, 110);
            }
            textRenderer.drawWrappedText(graphics, result, 120, 20, 17, 200, 0, -1);
        }

        // Until frameCount passes max, the progress bar is shown and loadFinished is cleared every
        // frame, so no key can end this screen early.
        if (frameCount <= max) {
            drawProgressBar(frameCount, max);
            loadFinished = false;
            return;
        } else {
            // The prompt blinks with a 10-frame period: 5 frames shown, 5 hidden.
            if (frameCount % 10 < 5 && blink) {
                textRenderer.drawText(graphics, getString(0, 106), 120, 230, 17);
            }
        }
    }

    private static void updateLoading() {
        drawLoading(true, 79);
        // processLoadStep is not called again once it has reported completion.
        if (!loadFinished && processLoadStep(frameCount)) {
            loadFinished = true;
        }
        if (loadFinished && anyKeyNewlyPressed()) {
            resetCamera();
            // A value of 130 closes both wipe bars: 130 rows from the top plus 130 from the bottom
            // cover the 260-row view. transitionStep 0 then opens them again.
            transitionEnd = 130;
            transitionStep = 0;
            setState(8);
            animState = 2;
        }
        System.gc();
    }

    private static void handleSelection(int index) {
        if (submenuOpen) {
            // Held-key masks are checked before the back and confirm flags. A held key takes
            // priority, but only while softkeyReady.
            if (isKeyNewlyPressed(131072)) {
                if (softkeyReady) {
                    exitRequested = true;
                    frameCount = -1;
                    return;
                }
            } else {
                if (backPressed) {
                    backPressed = false;
                    submenuOpen = false;
                    menuIndex = 0;
                    clearKeys();
                    return;
                }
                if (isKeyNewlyPressed(262144)) {
                    if (softkeyReady) {
                        leftSoftkeyAnim = true;
                        frameCount = -1;
                        return;
                    }
                } else if (leftSoftkeyDone) {
                    leftSoftkeyDone = false;
                    // Item 13 restarts the game and keeps the current track playing. Every other
                    // confirmed item stops it first.
                    if (menuItems[index][selectedIndex] != 13) {
                        startTrack(-1);
                    }
                    submenuOpen = false;
                    if (menuItems[index][selectedIndex] == 9) {
                        state = 11;
                    } else if (menuItems[index][selectedIndex] == 13) {
                        initGame();
                    } else if (menuItems[index][selectedIndex] == 0) {
                        unloadLevel();
                        menuImage = null;
                        backdrop = null;
                        setState(2);
                    } else if (menuItems[index][selectedIndex] == 1) {
                        resetNewGame();
                    }
                    clearKeys();
                    return;
                }
            }
        } else {
            if (isKeyNewlyPressed(131072)) {
                if (softkeyReady) {
                    exitRequested = true;
                    frameCount = -1;
                    return;
                }
            } else {
                if (backPressed) {
                    backPressed = false;
                    if (index == 1) {
                        setState(8);
                    }
                    clearKeys();
                    return;
                }
                if (isKeyNewlyPressed(327712)) {
                    if (softkeyReady) {
                        cursorAnimating = true;
                        frameCount = -1;
                        return;
                    }
                } else if (confirmFinished) {
                    confirmFinished = false;
                    switch (menuItems[index][selectedIndex]) {
                        case 0:
                            submenuOpen = true;
                            break;
                        case 1:
                            // saveData layout used here: byte 10 status, byte 14 level, byte 15
                            // highest level, short 16 gates the submenu and config, short 24 is 1
                            // when the level was completed.
                            if (readShort(saveData, 16) > 0) {
                                submenuOpen = true;
                                menuIndex = 7;
                                break;
                            } else {
                                setState(20);
                                break;
                            }
                        case 2:
                            menuImage = null;
                            levelIndex = readByte(saveData, 14);
                            maxLevel = readByte(saveData, 15);
                            levelCompleted = readShort(saveData, 24) == 1;
                            resumeLevel = true;
                            resumeCheckpoint = true;
                            // A completed level below 10 resumes at the next level. Both resume
                            // flags are cleared so that level starts from its beginning.
                            if (levelCompleted && levelIndex < 10) {
                                levelIndex++;
                                resumeLevel = false;
                                resumeCheckpoint = false;
                            }
                            if (readShort(saveData, 16) > 0) {
                                readConfig();
                            } else {
                                resetStats();
                            }
                            setState(9);
                            break;
                        case 3:
                            levelIndex = readByte(saveData, 14);
                            for (int i = 0; i < 3; i++) {
                                Actor.keyFlags[i] = 0;
                            }
                            if (readShort(saveData, 16) > 0) {
                                readConfig();
                                freshStart = true;
                            } else {
                                resetStats();
                                freshStart = true;
                            }
                            stageIndex = 11;
                            updateLevelProgress(levelCompleted);
                            if (allLevelsUnlocked) {
                                maxLevel = 11;
                            } else {
                                maxLevel = readByte(saveData, 15);
                            }
                            setState(19);
                            break;
                        case 4:
                            if (CheckMarker.isPrimaryAvailable()) {
                                addUnlockFlags(16);
                                // The status byte is written into saveData before saveGame, so the
                                // saved copy already carries the new key mask.
                                writeByte(saveData, 10, (byte) statusByte);
                                saveGame(true);
                                setState(7);
                                int pos = 0;
                                CheckMarker.startPrimary(getString(0, 25) + "...", pos);
                            }
                            break;
                        case 5:
                            if (CheckMarker.isSecondaryAvailable()) {
                                addUnlockFlags(32);
                                writeByte(saveData, 10, (byte) statusByte);
                                saveGame(true);
                                setState(7);
                                int pos = 0;
                                CheckMarker.startSecondary(getString(0, 25) + "...", pos);
                            }
                            break;
                        case 6:
                            soundEnabled = !soundEnabled;
                            frameCount = 0;
                            if (!soundEnabled) {
                                stopTrack();
                                break;
                            } else if (soundEnabled) {
                                if (index == 1) {
                                    startTrack(9);
                                    break;
                                } else {
                                    playTrack(0, -1);
                                    break;
                                }
                            }
                            break;
                        case 7:
                            selectedIndex = 0;
                            startTrack(-1);
                            setState(5);
                            break;
                        case 8:
                            setState(6);
                            break;
                        case 9:
                            submenuOpen = true;
                            menuIndex = 6;
                            break;
                        case 12:
                            setState(8);
                            break;
                        case 13:
                            submenuOpen = true;
                            break;
                    }
                    // Items 6 and 12 skip the track stop. Otherwise the music just toggled on, or
                    // the music of the screen being returned to, would be cut off.
                    if (menuItems[index][selectedIndex] != 12 && menuItems[index][selectedIndex] != 6) {
                        startTrack(-1);
                    }
                    clearKeys();
                }
            }
        }
    }

    private static void initSprites() throws Exception {
        sprites = new Sprite[52];
        setState(1);
    }

    private static void drawWipe() {
        // The wipe moves 20 rows per frame toward transitionStep and snaps once within 20. Worked
        // example: from 130 it goes 110, 90, ... 10, then 0, which takes 7 frames.
        if ((animState < 0 || overlayShown) && transitionStep != transitionEnd) {
            int delta;
            if ((delta = transitionStep - transitionEnd) > -20 && delta < 20) {
                transitionEnd = transitionStep;
            } else {
                transitionEnd += delta > 0 ? 20 : -20;
            }
        }

        if (transitionEnd > 0) {
            // animState counts down from 2 while the bars are drawn. The bars only start moving
            // once it goes negative, unless a transition is active, so a closed wipe holds for a
            // few frames.
            animState--;
            applyClip(0, 0, 240, 260);
            setColor(-587202560);
            fillRect(0, 0, 240, transitionEnd);
            fillRect(0, 260 - transitionEnd, 240, transitionEnd);
        } else {
            animState = 2;
        }
    }

    public static final void beginState(int kind) {
        // Controls are disabled even when the call is ignored because a transition is already
        // running.
        controlsEnabled = false;
        if (overlayShown) {
            return;
        }
        overlayShown = true;
        cutsceneStep = kind;
        if (!skipEvent) {
            currentIndex = 0;
        }
        if (transitionActor != null) {
            transitionActor.flags |= 4096;
        }
        if (kind == 13 || kind == 16) {
            // Each of the 10 ring colours is drawn from its own 36-wide band starting at i * 36,
            // so together they span 0 to 360.
            for (int i = 0; i < 10; i++) {
                Actor.ringColors[i] = randomRange(i * 36, i * 36 + 18);
                Actor.ringAngles[i] = randomRange(5, 15);
            }
            player.flags |= 4096;
            followerActor.flags |= 4096;
            forceBehind = true;
        }
    }

    public static final void endState() {
        overlayShown = false;
        if (cutsceneStep != 5) {
            controlsEnabled = true;
        }
        // Kinds 10 and 11 hand over to state 32. healthPieces counts kind 10 endings, energyPieces counts
        // kind 11 endings, and collectedPiece records which one it was.
        if (cutsceneStep == 10 || cutsceneStep == 11) {
            state = 32;
            if (cutsceneStep == 10) {
                healthPieces++;
                collectedPiece = 0;
            } else {
                energyPieces++;
                collectedPiece = 1;
            }
            pieceFrame = 0;
            animating = false;
            controlsEnabled = false;
        }
        if (transitionActor != null) {
            removeActor(transitionActor);
            transitionActor = null;
        }
        if (cutsceneStep != 5) {
            player.flags &= -4097;
            forceBehind = false;
        }
        cutsceneStep = -1;
        dialogText = null;
        scriptsHalted = false;
    }

    public static final void setItemVisible(int index, boolean visible) {
        // itemRects holds 5 ints per item: x, y, width, height, mode. Mode 0 is a filled
        // rectangle, and the other modes draw sprites.
        itemRects[index * 5 + 4] = visible ? 1 : 0;
    }

    public static final void clearItemFlags() {
        // Covers items 0 to 79, so itemRects must hold at least 400 entries.
        for (int i = 0; i < 80; i++) {
            itemRects[i * 5 + 4] = 0;
        }
    }

    public static final void drawItem(int index, int offsetX, int offsetY) {
        setColor(-33554432);
        int x = itemRects[index * 5];
        int y = itemRects[index * 5 + 1];
        int w = itemRects[index * 5 + 2];
        int h = itemRects[index * 5 + 3];
        int mode = itemRects[index * 5 + 4];
        // Items wholly outside the 240 by 260 view are skipped.
        if (x + w < offsetX || y + h < offsetY || x > offsetX + 240
                || y > offsetY + 260) {
            return;
        }
        int dx;
        // Only mode 0 rectangles are trimmed at the left and top edges. Sprites keep their
        // negative offsets and are clipped by drawing.
        if ((dx = x - offsetX) < 0 && mode == 0) {
            dx = 0;
            w = w + x - offsetX;
        }
        int dy;
        if ((dy = y - offsetY) < 0 && mode == 0) {
            dy = 0;
            h = h + y - offsetY;
        }
        if (mode == 0) {
            fillRect(dx, dy, w, h);
        } else if (mode == 1) {
            sprites[29].drawAnchor(graphics, 0, dx + 70, dy + 70, 0, 0, 0);
        } else if (mode == 2) {
            sprites[36].drawAnchor(graphics, 0, dx, dy, 0, 0, 0);
        } else {
            sprites[36].drawAnchor(graphics, 0, dx + 40, dy, 1, 0, 0);
        }
    }

    public static final void drawObjects() {
        for (int i = 0; i < actorCount; i++) {
            if (effects[i] != null && effects[i].isOnScreen()) {
                effects[i].draw();
                // A parent is updated only while it is visible and its 0x80 flag is clear. A
                // parent with several children is updated once per child.
                if (effects[i].parent != null
                        && effects[i].parent.isOnScreen()
                        && (effects[i].parent.flags & 0x80) == 0) {
                    effects[i].parent.draw();
                }
            }
        }
    }

    public static final void addObject(Actor obj) {
        // Flag 32768 marks list membership and is cleared by removeObject.
        obj.flags |= 32768;
        int i;
        // keep the list sorted by depth
        for (i = 0; i < actorCount && effects[i] != null && effects[i].depth < obj.depth; i++) {
        }
        for (int j = actorCount; j > i; j--) {
            effects[j] = effects[j - 1];
        }
        effects[i] = obj;
        actorCount++;
    }

    public static final void removeObject(Actor obj) {
        obj.flags &= -32769;
        for (int i = 0; i < actorCount; i++) {
            if (effects[i] == obj) {
                actorCount--;
                for (int j = i; j < actorCount; j++) {
                    effects[j] = effects[j + 1];
                }
                effects[actorCount] = null;
                return;
            }
        }
    }

    public static final void clearObjects() {
        for (int i = 0; i < actorCount; i++) {
            effects[i] = null;
        }
        actorCount = 0;
    }

    public static final void drawFade(int side, int kind, int x, int y) {
        int alpha;
        int size;
        currentIndex++;
        // currentIndex advances once per call. Kind 9 grows the circle, other kinds shrink it over
        // 25 steps, and endState runs at step 25.
        int step = kind == 9 ? currentIndex : 25 - currentIndex;
        if (kind == 9 && side == 1 || kind == 12 && side == 1) {
            x += Actor.shakeX;
            y += Actor.shakeY;
        }

        boolean isPlayer = kind == 9 && side == 0 || kind == 12 && side == 1;

        // The first call after beginState draws nothing.
        if (currentIndex == 1) {
            return;
        }
        if (currentIndex < 25) {
            // Worked example: step 12 gives a 336-pixel circle with alpha 106. The low bits pick
            // blue for the player side and red for the other.
            size = step * 700 / 25;
            alpha = step * 221 / 25;
            setColor(alpha << 24 | (isPlayer ? 255 : 16711680));
            fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        } else {
            endState();
        }
    }

    public static final void drawStripes(int startX, int startY, int endX, int endY, int angle, int mode, int threshold) {
        int cos = 6 * cos(angle);
        int sin = 6 * sin(angle);
        // positions are stepped in 8-bit fixed point
        int nx = startX << 8;
        int ny = startY << 8;
        boolean drawLast = false;
        // Each pass advances by 6 times the cos and sin values. The loop ends only if y keeps
        // increasing.
        while (ny < endY << 8) {
            int mx = nx + cos;
            int my = ny + sin;
            int x1 = nx >> 8;
            int y1 = ny >> 8;
            int x2 = x1;
            int y2 = y1 + 4;
            boolean faceLeft = false;
            if (mode == 0 && ny >= threshold && !drawLast) {
                faceLeft = true;
            }
            if (faceLeft) {
                int flip;
                // The sprite shows frame 0 for 10 of every 14 frames, then frames 1 to 4.
                if ((flip = frameCount % 14) <= 9) {
                    sprites[24].drawAllParts(graphics, 14, 0, x1, y1 + 3, 0, 0, 0);
                } else {
                    sprites[24].drawAllParts(graphics, 14, flip - 9, x1, y1 + 3, 0, 0, 0);
                }
                drawLast = true;
                // In mode 0 the sprite is drawn once, at the first step past threshold. Stripes
                // are drawn before and after it.
                my++;
            } else {
                setColor(16777215);
                drawLine(x1, y1, x2, y2);
                setColor(13027014);
                drawLine(x1 - 2, y1 + 2, x2 - 2, y2 + 2);
                drawLine(x1 + 1, y1 + 2, x2 + 1, y2 + 2);
                setColor(7631988);
                drawLine(x1 - 1, y1, x2 - 1, y2);
                setColor(6579300);
                drawLine(x1 - 3, y1 + 2, x2 - 3, y2 + 2);
                drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            }
            nx = mx;
            ny = my;
        }
    }

    public static final void drawWaves(int startY, int bandHeight, int centerX) {
        int endY = startY + bandHeight;
        // Bands entirely off the 260-row view, or centres outside 1 to 240, are skipped. The rest
        // are clamped to the view.
        if (startY > 260 || endY < 0 || centerX <= 0 || centerX > 240) {
            return;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endY > 260) {
            endY = 260;
        }

        for (int line = 0; line < 3; line++) {
            setColor(damageColors[randomRange(0, 3)]);
            int type = randomRange(0, 2);
            int maxSpread = randomRange(5, 7);
            int stepY = randomRange(2, 4);

            int y0 = startY;
            int x0 = centerX - randomRange(0, 3);

            int y1 = y0;
            int nextY = startY;

            // zigzag down the column, alternating sides of centerX
            if (type == 0) {
                // Drawing stops once both zigzag endpoints are within 5 rows of endY.
                while (y1 < endY - 5 || nextY < endY - 5) {
                    // stepFactors are per-mille multipliers of maxSpread, so each segment's height
                    // varies randomly.
                    nextY = y1 + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    int x1 = centerX - stepY + randomRange(-1, 2);
                    drawLine(x0, y1, x1, nextY);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x1, nextY, x1, nextY + 1);
                        nextY++;
                    }
                    y1 = nextY + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    x0 = centerX + stepY + randomRange(-1, 2);
                    drawLine(x1, nextY, x0, y1);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x0, y1, x0, y1 + 1);
                        y1++;
                    }
                }
            } else {
                while (y1 < endY - 5 || nextY < endY - 5) {
                    nextY = y1 + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    int x1 = centerX + stepY + randomRange(-1, 2);
                    drawLine(x0, y1, x1, nextY);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x1, nextY, x1, nextY + 1);
                        nextY++;
                    }
                    y1 = nextY + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    x0 = centerX - stepY + randomRange(-1, 2);
                    drawLine(x1, nextY, x0, y1);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x0, y1, x0, y1 + 1);
                        y1++;
                    }
                }
            }
        }
    }

    private static void loadSprite(int slot, int index) throws Exception {
        // Slots are meant to run in order 0 to 8, one per call. Resource "/21" stays open from
        // slot 0 until slot 4 closes it. levelSpriteIds and levelFrameIds hold 4 entries per
        // level: body, layer 2, layer 1, arm.
        if (slot == 0) {
            openResource("/21");
            if (!isSpecialId(index)) {
                backgroundSprite = loadFrame(levelSpriteIds[index * 4]);
            }
        } else if (slot == 1) {
            if (!isSpecialId(index)) {
                layer2Sprite = loadFrame(levelSpriteIds[index * 4 + 1]);
            }
        } else if (slot == 2) {
            layer1Sprite = loadFrame(levelSpriteIds[index * 4 + 2]);
        } else if (slot == 3) {
            overlaySprite = loadFrame(levelSpriteIds[index * 4 + 3]);
        } else if (slot == 4) {
            bufferDirty = true;
            closeResource();
        } else if (slot == 5) {
            if (!isSpecialId(index)) {
                byte frameId = levelFrameIds[index * 4];
                // In state 20, level 12 always uses frame 1.
                if (state == 20 && index == 12) {
                    frameId = 1;
                }
                backgroundSprite.currentPalette = frameId;
                backgroundSprite.drawFrame(frameId, 0, -1, -1);
                backgroundSprite.releaseBuffers();
                // Only the prepared background image is kept. The body sprite is dropped right
                // after to free memory.
                backgroundImage = backgroundSprite.images[frameId][0];
                backgroundSprite = null;
            }
        } else if (slot == 6) {
            if (!isSpecialId(index)) {
                byte frameId = levelFrameIds[index * 4 + 1];
                if (state == 20 && index == 12) {
                    frameId = 1;
                }
                layer2Sprite.currentPalette = frameId;
                layer2Sprite.drawFrame(frameId, 0, -1, -1);
                layer2Sprite.releaseBuffers();
            }
        } else if (slot == 7) {
            byte frameId = levelFrameIds[index * 4 + 2];
            if (state == 20 && index == 12) {
                frameId = 1;
            }
            layer1Sprite.currentPalette = frameId;
            layer1Sprite.drawFrame(frameId, 0, -1, -1);
            layer1Sprite.releaseBuffers();
        } else if (slot == 8) {
            byte frameId = levelFrameIds[index * 4 + 3];
            if (state == 20 && index == 12) {
                frameId = 1;
            }
            overlaySprite.currentPalette = frameId;
            overlaySprite.drawFrame(frameId, 0, -1, -1);
            overlaySprite.releaseBuffers();
        }
        System.gc();
    }

    private static void releaseImage() {
        backgroundImage = null;
        System.gc();
    }

    private static void createBuffer() {
        if (bufferImage == null) {
            // 260 by 280 is 13 by 14 tiles of 20 pixels, one tile wider and taller than the 240 by
            // 260 view. Tiles are placed modulo 13 and 14, so the buffer wraps instead of being
            // shifted.
            bufferImage = Image.createImage(260, 280);
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferDirty = true;
    }

    private static void scrollTo(int x, int y, boolean force) {
        // Shifting negative y by one tile makes the division round down. Worked example: y = -5
        // gives tile row -1, not 0. y is restored afterwards.
        if (y < 0) {
            y -= 20;
        }
        int left;
        int right = left = x / 20;
        int rightEnd;
        int bottomEnd = rightEnd = (x + 240 - 1) / 20;
        int top = y / 20;
        int bottom = (y + 260 - 1) / 20;
        if (y < 0) {
            y += 20;
        }
        if (left < 0) {
            left = 0;
            right = 0;
        } else {
            if (left > mapColumns - 1 && !force) {
                left = mapColumns - 1;
            }
        }
        if (top < 0) {
            top = 0;
        } else {
            if (top > mapRows - 1) {
                top = mapRows - 1;
            }
        }
        // redraw only the tile columns and rows that scrolled into view
        if (!bufferDirty) {
            // Only columns or rows newly in view are redrawn. If the new range does not overlap
            // the cached one, the whole buffer is redrawn.
            if (left != cachedX0 || rightEnd != cachedX1) {
                if (rightEnd >= cachedX0 && left <= cachedX1) {
                    if (left < cachedX0) {
                        // right and bottomEnd are narrowed so the row pass below does not redraw
                        // columns just drawn.
                        right = cachedX0;
                        redrawTiles(left, top, cachedX0 - 1, bottom);
                    } else if (rightEnd > cachedX1) {
                        bottomEnd = cachedX1;
                        redrawTiles(cachedX1 + 1, top, rightEnd, bottom);
                    }
                } else {
                    bufferDirty = true;
                }
            }
        }
        if (!bufferDirty && (top != cachedY0 || bottom != cachedY1)) {
            if (bottom >= cachedY0 && top <= cachedY1) {
                if (top < cachedY0) {
                    redrawTiles(right, top, bottomEnd, cachedY0 - 1);
                } else if (bottom > cachedY1) {
                    redrawTiles(right, cachedY1 + 1, bottomEnd, bottom);
                }
            } else {
                bufferDirty = true;
            }
        }
        if (bufferDirty) {
            bufferDirty = false;
            redrawTiles(left, top, rightEnd, bottom);
        }
        // The cached range must match what the buffer holds, or later scrolls will skip tiles.
        cachedX0 = left;
        cachedY0 = top;
        cachedX1 = rightEnd;
        cachedY1 = bottom;
        drawWrapped(x, y);
    }

    private static void redrawTiles(int x0, int y0, int x1, int y1) {
        for (int ty = y0; ty <= y1; ty++) {
            int row = ty % 14;
            int rowIndex = ty;
            for (int tx = x0; tx <= x1; tx++) {
                int col = tx % 13;
                // The tile index wraps on mapColumns, so the map repeats horizontally.
                drawIcon(bufferGraphics, col * 20, row * 20, tx % mapColumns + rowIndex * mapColumns);
            }
        }
    }

    private static void drawMap(int x, int y, int layer) {
        if (y < 0) {
            y -= 20;
        }
        int left = x / 20;
        int top = y / 20;
        int right = (x + 240 - 1) / 20;
        int bottom = (y + 260 - 1) / 20;
        applyClip(0, 0, 240, 260);
        if (y < 0) {
            y += 20;
        }
        int startX = left * 20 - x;
        for (int tx = left; tx <= right; tx++) {
            int startY = top * 20 - y;
            int col = tx;
            // Layers narrower than the map repeat horizontally. Layer 0 draws nothing.
            if (layer == 2 && tx >= midWidth) {
                col = tx % midWidth;
            } else if (layer == 1 && tx >= mapWidth) {
                col = tx % mapWidth;
            }
            for (int ty = top; ty <= bottom; ty++) {
                if (layer != 0) {
                    if (layer == 1) {
                        drawMapTile(graphics, layerMap, layerData, layer1Sprite, startX, startY, col + ty * mapWidth);
                        // The overlay tiles share layer 1's index and are drawn after it, with
                        // overlaySprite on top.
                        drawMapTile(graphics, overlayMap, overlayData, overlaySprite, startX, startY, col + ty * mapWidth);
                    } else {
                        drawMapTile(graphics, backMap, backData, layer2Sprite, startX, startY, col + ty * midWidth);
                    }
                }
                startY += 20;
            }
            startX += 20;
        }
    }

    // Draws the wrapping 260x280 buffer image into the 240x260 view, split into up to four pieces.
    private static void drawWrapped(final int x, int y) {
        if (y < 0) {
            // Java's % keeps the sign, so a negative y is moved into 0..279. For example, y = -30
            // gives -30 + 280 = 250.
            y = y % 280 + 280;
        }
        final int startX = x % 260;
        final int startY = y % 280;
        // The end edge wraps when the view crosses the buffer's right edge. For x = 100, startX =
        // 100 and endX = 340 % 260 = 80, so two pieces are drawn, 160 and 80 pixels wide.
        final int endX = (x + 240) % 260;
        final int endY = (y + 260) % 280;
        if (endX > startX) {
            if (endY > startY) {
                drawTileRegion(startX, startY, 240, 260, 0, 0);
            }
            else {
                drawTileRegion(startX, startY, 240, 260 - endY, 0, 0);
                drawTileRegion(startX, 0, 240, endY, 0, 260 - endY);
            }
        }
        else if (endY > startY) {
            drawTileRegion(startX, startY, 240 - endX, 260, 0, 0);
            drawTileRegion(0, startY, endX, 260, 240 - endX, 0);
        }
        else {
            drawTileRegion(startX, startY, 240 - endX, 260 - endY, 0, 0);
            drawTileRegion(startX, 0, 240 - endX, endY, 0, 260 - endY);
            drawTileRegion(0, startY, endX, 260 - endY, 240 - endX, 0);
            drawTileRegion(0, 0, endX, endY, 240 - endX, 260 - endY);
        }
    }
    
    private static void drawTileRegion(final int sx, final int sy, final int width, final int height, final int dx, final int dy) {
        // The clip selects the destination rectangle. The whole buffer is then drawn shifted so
        // that source point (sx, sy) lands at (dx, dy).
        applyClip(dx, dy, width, height);
        drawImage(bufferImage, dx - sx, dy - sy, 0);
    }
    
    private static void drawIcon(final Graphics graphics, final int dx, final int dy, final int tileIndex) {
        // An entry of 0xFF means no icon is drawn in this cell.
        if ((GameEngine.frontMap[tileIndex] & 0xFF) != 0xFF) {
            int transform = 0;
            final int iconIndex = GameEngine.frontMap[tileIndex] & 0xFF;
            final int flipByte = GameEngine.frontData[tileIndex >> 2] & 0xFF;
            // two flip bits per tile, four tiles packed into each byte
            final int flip = flipByte >> (3 - (tileIndex & 0x3) << 1) & 0x3;
            if (flip != 0) {
                // Bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 adds TRANS_MIRROR_ROT180 (1).
                // Both bits together give 3, which is TRANS_ROT180.
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            final int width = backgroundImage.getWidth();
            // The icon sheet is a grid of 20x20 cells filled row by row. With a 200-pixel-wide
            // sheet, icon 13 is at x = 60, y = 20. Anchor 20 is TOP | LEFT.
            graphics.drawRegion(backgroundImage, iconIndex * 20 % width, iconIndex * 20 / width * 20, 20, 20, transform, dx, dy, 20);
        }
    }
    
    private static void drawMapTile(final Graphics graphics, final byte[] tileIds, final byte[] flipData, final Sprite sprite, final int x, final int y, final int tileIndex) {
        if (tileIndex < 0 || tileIndex >= tileIds.length) {
            System.out.println("invalid bottom map index : " + tileIndex);
            GameEngine.state = 11;
        }
        if ((tileIds[tileIndex] & 0xFF) != 0xFF) {
            int transform = 0;
            final int tileFrame = tileIds[tileIndex] & 0xFF;
            final int flipByte = flipData[tileIndex >> 2] & 0xFF;
            // two flip bits per tile, four tiles packed into each byte
            final int flip = flipByte >> (3 - (tileIndex & 0x3) << 1) & 0x3;
            if (flip != 0) {
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            // Unlike drawIcon, each tile index selects a whole frame of the sprite's current set
            // instead of a cell in one sheet.
            graphics.drawRegion(sprite.images[sprite.currentPalette][tileFrame], 0, 0, 20, 20, transform, x, y, 20);
        }
    }
    
    public static final void addActor(final Actor actorToAdd) {
        // -98 means "not spawned from the script". Script loading overwrites it after the add.
        actorToAdd.spawnIndex = -98;
        if (GameEngine.freeSlotCount > 0) {
            // Freed slots are reused last-in first-out before the array grows. When the array is
            // full and no slot is free, the actor is dropped after the list is printed.
            GameEngine.actors[GameEngine.freeSlots[--GameEngine.freeSlotCount]] = actorToAdd;
            return;
        }
        if (GameEngine.actorSlotsUsed >= GameEngine.maxActors) {
            System.out.println("s_actors_num exceed maxnum" + GameEngine.maxActors);
            for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
                System.out.println(i + " actor == " + GameEngine.actors[i].type + "   anim: " + GameEngine.actors[i].anim);
            }
            return;
        }
        GameEngine.actors[GameEngine.actorSlotsUsed++] = actorToAdd;
    }
    
    public static final void removeActor(final Actor actorToRemove) {
        if (actorToRemove == null) {
            return;
        }
        actorToRemove.setTarget(null);
        actorToRemove.holder = null;
        actorToRemove.held = null;
        actorToRemove.attacker = null;
        actorToRemove.victim = null;
        actorToRemove.leader = null;
        actorToRemove.follower = null;
        actorToRemove.rider = null;
        actorToRemove.mount = null;
        // An actor with flag 0x2000 is only marked with 0x400 and keeps its slot. Its links are
        // still cleared above, so it holds no references while it waits.
        if ((actorToRemove.flags & 0x2000) != 0x0) {
            actorToRemove.flags |= 0x400;
            return;
        }
        if (Actor.focus == actorToRemove) {
            Actor.focus = null;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] == actorToRemove) {
                if (actorToRemove.spawnIndex != -98) {
                    // -99 marks this script spawn as removed. loadActorsFromScript reads this mark
                    // on reload.
                    GameEngine.spawnStates[actorToRemove.spawnIndex] = -99;
                }
                // The id is appended to the current level's id list, which makes
                // loadActorsFromScript skip this record on later loads. Replay mode does not
                // record it.
                if ((GameEngine.actors[i].flags & 0x200) != 0x0 && !Actor.replayMode) {
                    GameEngine.levelIds[GameEngine.levelIdCount++] = (short)GameEngine.actors[i].id;
                }
                GameEngine.actors[i].release();
                GameEngine.actors[i] = null;
                // The freed index is pushed on the stack that addActor pops. actorSlotsUsed is not
                // lowered, so loops over actors must skip null entries.
                GameEngine.freeSlots[GameEngine.freeSlotCount++] = i;
                break;
            }
        }
        for (int j = 0; j < GameEngine.updateCount; ++j) {
            if (GameEngine.updateList[j] == actorToRemove) {
                GameEngine.updateList[j] = null;
                break;
            }
        }
        if (Actor.playerShots != null) {
            for (int k = 0; k < Actor.playerShots.length; ++k) {
                if (Actor.playerShots[k] == actorToRemove) {
                    Actor.playerShots[k] = null;
                    break;
                }
            }
        }
        if (Actor.pool != null) {
            for (int l = 0; l < Actor.pool.length; ++l) {
                if (Actor.pool[l] == actorToRemove) {
                    Actor.pool[l] = null;
                    break;
                }
            }
        }
        if (Actor.comboChain != null) {
            for (int n = 0; n < Actor.comboChain.length; ++n) {
                if (Actor.comboChain[n] == actorToRemove) {
                    Actor.comboChain[n] = null;
                    break;
                }
            }
        }
        if (Actor.activeBoss == actorToRemove) {
            Actor.activeBoss = null;
        }
    }
    
    public static final Actor findActorByPartner(final Actor actor) {
        if (actor == null) {
            return null;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null && GameEngine.actors[i].partner == actor) {
                return GameEngine.actors[i];
            }
        }
        return null;
    }
    
    public static final Actor findActorById(final int wantedId) {
        // The player, helper and companion are kept outside the actors array, so each is checked
        // separately.
        if (GameEngine.player != null && GameEngine.player.id == wantedId) {
            return GameEngine.player;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null && GameEngine.actors[i].id == wantedId) {
                return GameEngine.actors[i];
            }
        }
        if (GameEngine.helperActor != null && wantedId == GameEngine.helperActor.id) {
            return GameEngine.helperActor;
        }
        if (GameEngine.companion != null && wantedId == GameEngine.companion.id) {
            return GameEngine.companion;
        }
        return null;
    }

    public static final void removeActorById(final int wantedId) {
        final Actor actor = findActorById(wantedId);
        if (actor != null) {
            removeActor(actor);
        }
    }
    
    public static final void addCineActor(final Actor actorToAdd) {
        // Past the capacity, the actor is printed and not stored.
        if (GameEngine.cineCount >= GameEngine.maxCineActors) {
            System.out.print("s_cine_actors_num exceed maxnum" + GameEngine.maxCineActors);
            return;
        }
        GameEngine.cineActors[GameEngine.cineCount++] = actorToAdd;
    }
    
    public static final void clearCineActors() {
        for (int i = 0; i < GameEngine.cineCount; ++i) {
            GameEngine.cineActors[i] = null;
        }
        GameEngine.cineCount = 0;
    }
    
    public static final Actor findCineActorById(final int wantedId) {
        for (int i = 0; i < GameEngine.cineCount; ++i) {
            if (GameEngine.cineActors[i] != null && GameEngine.cineActors[i].id == wantedId) {
                return GameEngine.cineActors[i];
            }
        }
        return null;
    }
    
    public static final void saveActorToBuffer(final Actor actor, final int slot) {
        // Each record is 18 bytes at slot * 18: anim (1), animFrame (1), posX (2), posY (2), state (4),
        // flags (4) and stateTime (4). Anim and animFrame are cut to a signed byte, so values above
        // 127 read back as negative.
        Actor.groupMemberRecords[slot * 18] = (byte)actor.anim;
        Actor.groupMemberRecords[slot * 18 + 1] = (byte)actor.animFrame;
        writeShort(Actor.groupMemberRecords, slot * 18 + 2, (short)actor.posX);
        writeShort(Actor.groupMemberRecords, slot * 18 + 4, (short)actor.posY);
        writeInt(Actor.groupMemberRecords, slot * 18 + 6, actor.state);
        writeInt(Actor.groupMemberRecords, slot * 18 + 10, actor.flags);
        writeInt(Actor.groupMemberRecords, slot * 18 + 14, actor.stateTime);
    }
    
    public static final void loadActorFromBuffer(final Actor actor, final int slot) {
        actor.anim = Actor.groupMemberRecords[slot * 18];
        actor.animFrame = Actor.groupMemberRecords[slot * 18 + 1];
        actor.posX = readShort(Actor.groupMemberRecords, slot * 18 + 2);
        actor.posY = readShort(Actor.groupMemberRecords, slot * 18 + 4);
        actor.state = readInt(Actor.groupMemberRecords, slot * 18 + 6);
        actor.flags = readInt(Actor.groupMemberRecords, slot * 18 + 10);
        actor.stateTime = readInt(Actor.groupMemberRecords, slot * 18 + 14);
    }
    
    public static final void saveActorState(final Actor actor) {
        // These are 14 fixed 16-bit fields in bytes 0..27. Every value is cut to the short range,
        // and the facing flag is stored as 1 or 0.
        writeShort(Actor.chainHeadState, 0, (short)actor.lives);
        writeShort(Actor.chainHeadState, 2, (short)actor.score);
        writeShort(Actor.chainHeadState, 4, (short)actor.combo);
        writeShort(Actor.chainHeadState, 6, (short)actor.health);
        writeShort(Actor.chainHeadState, 8, (short)actor.maxHealth);
        writeShort(Actor.chainHeadState, 10, (short)actor.weapon);
        writeShort(Actor.chainHeadState, 12, (short)actor.ammo);
        writeShort(Actor.chainHeadState, 14, (short)Actor.projectileX);
        writeShort(Actor.chainHeadState, 16, (short)Actor.projectileY);
        writeShort(Actor.chainHeadState, 18, (short)Actor.hitsRemaining);
        writeShort(Actor.chainHeadState, 20, (short)Actor.projectileSpeed);
        writeShort(Actor.chainHeadState, 22, (short)Actor.projectileAngle);
        writeShort(Actor.chainHeadState, 24, (short)(Actor.projectileFacingRight ? 1 : 0));
        writeShort(Actor.chainHeadState, 26, (short)Actor.facingAngle);
    }
    
    public static final void loadActorState(final Actor actor) {
        actor.lives = readShort(Actor.chainHeadState, 0);
        actor.score = readShort(Actor.chainHeadState, 2);
        actor.combo = readShort(Actor.chainHeadState, 4);
        actor.health = readShort(Actor.chainHeadState, 6);
        actor.maxHealth = readShort(Actor.chainHeadState, 8);
        actor.weapon = readShort(Actor.chainHeadState, 10);
        actor.ammo = readShort(Actor.chainHeadState, 12);
        Actor.projectileX = readShort(Actor.chainHeadState, 14);
        Actor.projectileY = readShort(Actor.chainHeadState, 16);
        Actor.hitsRemaining = readShort(Actor.chainHeadState, 18);
        Actor.projectileSpeed = readShort(Actor.chainHeadState, 20);
        Actor.projectileAngle = readShort(Actor.chainHeadState, 22);
        Actor.projectileFacingRight = (readShort(Actor.chainHeadState, 24) == 1);
        Actor.facingAngle = readShort(Actor.chainHeadState, 26);
    }
    
    public static final void saveActorRecord(final Actor actor, final int slot) {
        // Each record is 20 bytes at slot * 20: posX (2), posY (2), velX (4), velY (4), state (4)
        // and flags (4).
        writeShort(Actor.chainRecords, slot * 20 + 0, (short)actor.posX);
        writeShort(Actor.chainRecords, slot * 20 + 2, (short)actor.posY);
        // The speed is cast to short before being written as an int, so only values in the 16-bit
        // range survive a save and load.
        writeInt(Actor.chainRecords, slot * 20 + 4, (short)actor.velX);
        writeInt(Actor.chainRecords, slot * 20 + 8, (short)actor.velY);
        writeInt(Actor.chainRecords, slot * 20 + 12, actor.state);
        writeInt(Actor.chainRecords, slot * 20 + 16, actor.flags);
    }
    
    public static final void loadActorRecord(final Actor actor, final int slot) {
        actor.posX = readShort(Actor.chainRecords, slot * 20 + 0);
        actor.posY = readShort(Actor.chainRecords, slot * 20 + 2);
        actor.velX = readInt(Actor.chainRecords, slot * 20 + 4);
        actor.velY = readInt(Actor.chainRecords, slot * 20 + 8);
        actor.state = readInt(Actor.chainRecords, slot * 20 + 12);
        actor.flags = readInt(Actor.chainRecords, slot * 20 + 16);
    }
    
    private static boolean isTypeBlocked(final int type) {
        // Types that are not spawned again on reload once their spawn slot holds -99.
        return type == 35 || type == 23 || type == 48 || type == 82;
    }
    
    private static void loadActorsFromScript(final boolean reload) {
        int i = 0;
        if (!reload) {
            for (int m = 0; m < GameEngine.maxActors; ++m) {
                GameEngine.spawnStates[m] = 0;
            }
        }
        int slot = 0;
        while (i < GameEngine.levelRecords.length) {
            final int wordCount = GameEngine.levelRecords[i++];
            final int scriptPos = i;
            for (int j = 0; j < wordCount; ++j) {
                // A record is a count byte followed by that many little-endian shorts; the low
                // byte is masked to unsigned and the high byte keeps its sign. Word 0 is the actor
                // type and word 1 its id.
                GameEngine.actorRecord[j] = (short)((GameEngine.levelRecords[i++] & 0xFF) + (GameEngine.levelRecords[i++] << 8));
            }
            boolean removed = false;
            if (GameEngine.levelIndex != 16) {
                for (int k = 0; k < GameEngine.levelIdCount; ++k) {
                    if (GameEngine.levelIds[k] == GameEngine.actorRecord[1]) {
                        removed = true;
                        break;
                    }
                }
            }
            // A record skipped because its id was already removed still uses a spawn slot, so
            // spawnStates indexes stay aligned with record order in the script.
            if (removed) {
                ++slot;
            }
            else {
                Actor actor = null;
                final short actorType = GameEngine.actorRecord[0];
                if (actorType != 0) {
                    final int index = slot++;
                    if (!reload) {
                        (actor = new Actor(GameEngine.actorRecord, scriptPos, wordCount)).spawnIndex = index;
                    }
                    else {
                        // On reload, a record whose slot was marked -99 by removeActor is skipped
                        // only for the blocked types. Its slot was already counted above, so later
                        // records keep their indexes.
                        if (GameEngine.spawnStates[slot - 1] == -99 && isTypeBlocked(actorType)) {
                            continue;
                        }
                        GameEngine.spawnStates[slot - 1] = 0;
                        (actor = new Actor(GameEngine.actorRecord, scriptPos, wordCount)).spawnIndex = index;
                    }
                }
                if (actorType == 0) {
                    if (GameEngine.player == null) {
                        GameEngine.player = new Actor(GameEngine.actorRecord, scriptPos, wordCount);
                    }
                }
                else if (actorType == 69) {
                    if (GameEngine.helperActor == null) {
                        GameEngine.helperActor = new Actor(GameEngine.actorRecord, scriptPos, wordCount);
                    }
                    else if (GameEngine.companion == null) {
                        GameEngine.companion = new Actor(GameEngine.actorRecord, scriptPos, wordCount);
                    }
                }
                else {
                    addActor(actor);
                    if (actor.type == 28 && GameEngine.followerActor == null) {
                        GameEngine.followerActor = actor;
                    }
                    // addActor resets spawnIndex to -98, so the script slot index is written again
                    // after adding.
                    GameEngine.actors[GameEngine.actorSlotsUsed - 1].spawnIndex = slot - 1;
                    actor.initFromRecord(GameEngine.actorRecord);
                }
            }
        }
        tickSpecialActors();
    }
    
    public static final void resetGameState() {
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null) {
                GameEngine.actors[i].release();
                GameEngine.actors[i] = null;
            }
        }
        clearActorLists();
        clearObjects();
        Actor.actorsBySlot = null;
        Actor.actorPool = null;
        GameEngine.actorSlotsUsed = 0;
        GameEngine.freeSlotCount = 0;
        GameEngine.actorCount = 0;
        GameEngine.player = null;
        GameEngine.helperActor = null;
        GameEngine.companion = null;
        GameEngine.bossActor = null;
        GameEngine.focusActor = null;
        GameEngine.followerActor = null;
        Actor.comboChain = null;
        Actor.pool = null;
        Actor.playerShots = null;
        // -1 means no active id.
        GameEngine.activeId = -1;
        GameEngine.targetLocked = false;
        restoreMapChanges();
    }
    
    private static void loadMainSprite() throws Exception {
        openResource("/1");
        GameEngine.textRenderer = loadFrame(0);
        closeResource();
    }
    
    private static void loadGameSprites() throws Exception {
        // "/2" stays open after this method; loadExtraSprite reads from it and closes it, so the
        // two must run in this order.
        openResource("/2");
        GameEngine.sprites[16] = loadFrame(16);
        GameEngine.sprites[33] = loadFrame(33);
        GameEngine.sprites[31] = loadFrame(31);
        // Drawing the frame once and then releasing the buffers leaves only the rendered images in
        // memory.
        GameEngine.sprites[31].drawFrame(0, 0, -1, -1);
        GameEngine.sprites[31].releaseBuffers();
    }
    
    private static void loadExtraSprite() throws Exception {
        GameEngine.sprites[17] = loadFrame(17);
        closeResource();
    }
    
    private static void loadLevelData(final int level) throws Exception {
        openResource(GameEngine.levelFiles[level]);
        final byte[] chunk = readChunk(0);
        final byte[] tableChunk = readChunk(1);
        closeResource();
        GameEngine.levelRecords = chunk;
        parseTables(tableChunk);
    }
    
    private static void scanScriptResources() {
        for (int i = 0; i < 52; ++i) {
            GameEngine.spriteNeeded[i] = 0;
        }
        // Records longer than 20 words do not fit this buffer. The parsing matches
        // loadActorsFromScript.
        final short[] record = new short[20];
        int pos = 0;
        while (pos < GameEngine.levelRecords.length) {
            final int wordCount = GameEngine.levelRecords[pos++];
            for (int j = 0; j < wordCount; ++j) {
                record[j] = (short)((GameEngine.levelRecords[pos++] & 0xFF) + (GameEngine.levelRecords[pos++] << 8));
            }
            // Marks the sprite each scripted actor type needs. An entry of -1 in typeSprites means
            // the type needs none.
            if (record[0] < Actor.typeSprites.length && Actor.typeSprites[record[0]] != -1) {
                GameEngine.spriteNeeded[Actor.typeSprites[record[0]]] = 1;
            }
            if (record[0] == 42 || record[0] == 78) {
                markResource(18);
                if (record[0] == 78) {
                    markResource(44);
                }
            }
            else if (record[0] == 41) {
                markResource(29);
                markResource(30);
                markResource(36);
            }
            else if (record[0] == 38) {
                markResource(20);
            }
        }
        // Sprites loaded for every level, whatever the script contains.
        markResource(17);
        markResource(50);
        if (GameEngine.levelIndex <= 1) {
            markResource(22);
        }
        markResource(31);
        markResource(37);
        markResource(16);
        markResource(38);
        markResource(51);
        markResource(42);
        if (GameEngine.levelIndex <= 1) {
            markResource(23);
        }
        if (GameEngine.levelIndex == 0) {
            markResource(35);
            markResource(49);
            markResource(13);
        }
        else if (GameEngine.levelIndex == 6) {
            markResource(48);
            markResource(49);
            markResource(13);
            markResource(14);
            markResource(11);
        }
        else if (GameEngine.levelIndex == 8) {
            markResource(48);
            markResource(49);
            markResource(13);
        }
        else if (GameEngine.levelIndex == 9) {
            markResource(48);
            markResource(49);
        }
        else if (GameEngine.levelIndex == 4) {
            markResource(49);
        }
        else if (GameEngine.levelIndex == 16) {
            markResource(39);
            markResource(49);
        }
        else if (GameEngine.levelIndex == 10) {
            markResource(44);
            markResource(26);
            markResource(48);
        }
        markResource(38);
        // Some sprites are needed only when another sprite is already marked, so these checks must
        // follow the script scan.
        if (GameEngine.spriteNeeded[Actor.typeSprites[14]] == 1) {
            markResource(25);
        }
        if (GameEngine.spriteNeeded[Actor.typeSprites[73]] == 1 || GameEngine.spriteNeeded[Actor.typeSprites[83]] == 1 || (GameEngine.levelIndex != 4 && GameEngine.levelIndex != 6)) {
            markResource(19);
        }
        if (GameEngine.spriteNeeded[Actor.typeSprites[13]] == 1) {
            markResource(11);
        }
        if (GameEngine.spriteNeeded[Actor.typeSprites[90]] == 1) {
            markResource(14);
        }
        if (GameEngine.spriteNeeded[Actor.typeSprites[90]] == 1 || GameEngine.spriteNeeded[Actor.typeSprites[92]] == 1) {
            markResource(15);
        }
        if (GameEngine.spriteNeeded[Actor.typeSprites[83]] == 1) {
            markResource(19);
            markResource(44);
        }
        markResource(3);
    }
    
    public static final void markResource(final int spriteIndex) {
        if (spriteIndex >= 0) {
            GameEngine.spriteNeeded[spriteIndex] = 1;
        }
    }
    
    // Runs one step of level loading; returns true once the last step is done.
    private static boolean processLoadStep(final int loadStep) {
        try {
            if (loadStep == 1) {
                GameEngine.menuImage = null;
                GameEngine.levelCompleted = false;
                // Level 16 uses string bank 12. The other levels use bank levelIndex + 1, matching
                // the banks 1..12 that unloadLevel frees.
                loadStrings(1 + ((GameEngine.levelIndex == 16) ? 11 : GameEngine.levelIndex));
                if (GameEngine.levelIndex == 8 || GameEngine.levelIndex == 9) {
                    GameEngine.hiddenLayer = -1;
                }
                return false;
            }
            if (loadStep == 3) {
                createBuffer();
                return false;
            }
            if (loadStep < 14) {
                loadSprite(loadStep - 4, GameEngine.levelIndex);
            }
            else if (loadStep < 15) {
                loadTileSet(GameEngine.levelIndex, true);
                // 15600 = 120 * 130 pixels, all set to one ARGB value with alpha, for the 120x130
                // back buffer.
                GameEngine.palette = new int[15600];
                for (int i = 0; i < 15600; ++i) {
                    GameEngine.palette[i] = 1712008019;
                }
                GameEngine.backBuffer = Image.createRGBImage(GameEngine.palette, 120, 130, true);
            }
            else if (loadStep == 15) {
                loadLevelData(GameEngine.levelIndex);
            }
            else if (loadStep == 17) {
                // "/2" stays open through the per-sprite steps and is closed at step 70.
                openResource("/2");
                scanScriptResources();
            }
            else if (loadStep < 70 && loadStep > 17) {
                // Steps 18..69 load sprites 0..51, one per step. Sprites not marked by
                // scanScriptResources cost nothing.
                final int spriteIndex = loadStep - 18;
                if (GameEngine.spriteNeeded[spriteIndex] != 1) {
                    return false;
                }
                // Sprites 31 and 17 were loaded by loadGameSprites and loadExtraSprite and survive
                // unloadLevel, so they are not loaded again here.
                if (31 != spriteIndex && 17 != spriteIndex) {
                    GameEngine.sprites[spriteIndex] = loadFrame(spriteIndex);
                }
                if (spriteIndex == 20) {
                    Sprite.setAlpha(GameEngine.sprites[spriteIndex], 0, 16768066);
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
                else if (spriteIndex == 30) {
                    // Sprite 30 is drawn into sprite 29 and then dropped. This works because
                    // sprite 29 loads on an earlier step and is marked together with 30.
                    GameEngine.sprites[29].renderFrame(GameEngine.sprites[spriteIndex], 0, 0, -1, -1);
                    GameEngine.sprites[29].releaseBuffers();
                    GameEngine.sprites[spriteIndex] = null;
                }
                else if (spriteIndex == 36) {
                    Sprite.setAlpha(GameEngine.sprites[spriteIndex], 0, 0);
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
                else if (spriteIndex == 22) {
                    Sprite.setAlpha(GameEngine.sprites[spriteIndex], 0, 16777215);
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
                else if (spriteIndex == 38) {
                    Sprite.scaleAlpha(GameEngine.sprites[spriteIndex], 0, 221);
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
                else if (spriteIndex == 50) {
                    Sprite.setAlpha(GameEngine.sprites[spriteIndex], 0, -16736257);
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
                else if (spriteIndex == 6 && GameEngine.levelIndex == 0) {
                    GameEngine.sprites[spriteIndex].scaleDen = 10;
                    GameEngine.sprites[spriteIndex].buildScaledImages();
                }
                else if (spriteIndex == 24 || spriteIndex == 28 || spriteIndex == 27 || spriteIndex == 25) {
                    GameEngine.sprites[spriteIndex].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[spriteIndex].releaseBuffers();
                }
            }
            else if (loadStep == 70) {
                closeResource();
                createShadowImages();
            }
            else if (loadStep == 75) {}
            else if (loadStep == 76) {
                System.gc();
            }
            else if (loadStep == 77) {}
            else if (loadStep == 78) {
                loadLevelTables();
                // A pending resume rebuilds the level from saved state. Otherwise actors come
                // fresh from the level script.
                if (GameEngine.resumeLevel) {
                    loadLevel(true);
                    restoreState();
                    GameEngine.resumeLevel = false;
                }
                else {
                    loadActorsFromScript(false);
                }
            }
            else if (loadStep > 78) {
                Actor.setSideSprite(Actor.activeSide);
                return true;
            }
            else {
                System.gc();
            }
        }
        catch (Exception ex) {
            // A failing step is printed and reported as not finished, so the loader moves on to
            // the next step.
            ex.printStackTrace();
        }
        return false;
    }

    private static void unloadLevel() {
        resetGameState();
        GameEngine.levelRecords = null;
        GameEngine.particlesReady = false;
        Actor.resetGame();
        releaseTables();
        releaseBuffers();
        resetSparks();
        releaseImage();
        GameEngine.layer2Sprite = null;
        GameEngine.layer1Sprite = null;
        GameEngine.overlaySprite = null;
        GameEngine.backgroundSprite = null;
        GameEngine.palette = null;
        GameEngine.backBuffer = null;
        for (int i = 0; i < 52; ++i) {
            // Sprites 16, 17, 31 and 33 come from loadGameSprites and loadExtraSprite and are kept
            // across levels.
            if (i != 33 && i != 31 && i != 17 && i != 16) {
                GameEngine.sprites[i] = null;
            }
        }
        if (Sprite.scaledImages != null) {
            for (int j = 0; j < Sprite.scaledImages.length; ++j) {
                Sprite.scaledImages[j] = null;
            }
            Sprite.scaledImages = null;
        }
        for (int k = 1; k < 13; ++k) {
            unloadStrings(k);
        }
        System.gc();
    }

    public static final void clearActorLists() {
        for (int i = 0; i < GameEngine.paintCapacity; ++i) {
            if (GameEngine.paintList[i] != null) {
                // The animation reference is dropped as well, so a list entry held elsewhere does
                // not keep its frames alive.
                GameEngine.paintList[i].animation = null;
                GameEngine.paintList[i] = null;
            }
        }
        GameEngine.paintCount = 0;
        GameEngine.updateCount = 0;
        for (int j = 0; j < GameEngine.updateCapacity; ++j) {
            if (GameEngine.updateList[j] != null) {
                GameEngine.updateList[j].animation = null;
                GameEngine.updateList[j] = null;
            }
        }
        GameEngine.cineCount = 0;
        for (int k = 0; k < GameEngine.maxCineActors; ++k) {
            if (GameEngine.cineActors[k] != null) {
                GameEngine.cineActors[k].animation = null;
                GameEngine.cineActors[k] = null;
            }
        }
    }

    public static final void loadLevelTables() {
        // Level 16 has no saved table, so the previously set tables are kept.
        if (GameEngine.levelIndex == 16) {
            return;
        }
        for (int i = 0; i < 11; ++i) {
            // saveData layout: 11 per-level counts as shorts from byte 90, then 11 rows of 30
            // shorts from byte 112. For example, level 3's row starts at byte 292. Spawn states
            // follow as bytes from 1127.
            GameEngine.levelCounts[i] = readShort(GameEngine.saveData, 90 + 2 * i);
        }
        GameEngine.levelIdCount = GameEngine.levelCounts[GameEngine.levelIndex];
        for (int j = 0; j < 11; ++j) {
            for (int k = 0; k < 30; ++k) {
                GameEngine.levelTable[j][k] = readShort(GameEngine.saveData, 112 + j * 30 * 2 + k * 2);
            }
        }
        GameEngine.levelIds = GameEngine.levelTable[GameEngine.levelIndex];
        for (int l = 0; l < GameEngine.maxActors; ++l) {
            GameEngine.spawnStates[l] = readByte(GameEngine.saveData, 1127 + l);
        }
    }

    private static void resetStats() {
        GameEngine.health = 60;
        GameEngine.maxHealth = 60;
        GameEngine.energy = 60;
        GameEngine.maxEnergy = 60;
        GameEngine.healthPieces = 0;
        GameEngine.energyPieces = 0;
        GameEngine.score = 0;
    }


    /**
     * Save layout: player at 18..29, the level-4 companion at 772..780, key flags at 802..804.
     */
    private static void restoreState() {
        if (levelIndex == 4) {
            Actor.assistOn = readByte(saveData, 772) == 1;
            if (helperActor != null && Actor.assistOn) {
                companion.posX = helperActor.posX = readShort(saveData, 773);
                companion.posY = helperActor.posY = readShort(saveData, 775);
                companion.state = helperActor.state = readInt(saveData, 777);
            }
        }
        if (player != null && !GameEngine.freshStart) {
            player.posX = readShort(saveData, 18);
            player.posY = readShort(saveData, 20);
            player.facingLeft = (readShort(saveData, 22) == 1);
            GameEngine.levelCompleted = (readShort(saveData, 24) == 1);
            // Levels 6 and 9 place the player 20 pixels above the saved position.
            if (levelIndex == 6) {
                player.posY -= 20;
            }
            if (levelIndex == 9) {
                player.posY -= 20;
            }
        }
        readConfig();
        Actor.frameCounterA = readShort(saveData, 28);
        // The saved state at offset 26 is applied only after readConfig has run.
        if (player != null && !GameEngine.freshStart) {
            final short b2 = readShort(saveData, 26);
            player.setState(b2);
        }
        for (int index = 0; index < 3; ++index) {
            Actor.keyFlags[index] = readByte(saveData, 802 + index);
        }
    }

    /**
     * Offsets: 30 side, 32..47 four pairs of shorts, 48..63 button map, 64..75 timers, 76..79 best
     * score, 781..791 one byte per flag, where 1 means true.
     */
    public static final void readConfig() {
        Actor.activeSide = readShort(saveData, 30);
        for (int index = 0; index < 2; ++index) {
            Actor.upgradeLevels0[index] = readShort(saveData, 32 + 2 * index);
            Actor.upgradeLevels1[index] = readShort(saveData, 36 + 2 * index);
            Actor.upgradeLevels3[index] = readShort(saveData, 40 + 2 * index);
            Actor.upgradeLevels2[index] = readShort(saveData, 44 + 2 * index);
        }
        GameEngine.maxHealth = readShort(saveData, 64);
        health = readShort(saveData, 66);
        GameEngine.healthPieces = readShort(saveData, 68);
        GameEngine.maxEnergy = readShort(saveData, 70);
        GameEngine.energy = readShort(saveData, 72);
        GameEngine.energyPieces = readShort(saveData, 74);
        score = readInt(saveData, 76);
        for (int index = 0; index < 8; ++index) {
            upgradePaid[index] = readShort(saveData, 48 + index * 2);
        }
        Actor.canFlee = (readByte(saveData, 781) == 1);
        Actor.keyRight = (readByte(saveData, 782) == 1);
        Actor.keyUp = (readByte(saveData, 783) == 1);
        Actor.cameraLocked2 = (readByte(saveData, 784) == 1);
        Actor.hasKey = (readByte(saveData, 785) == 1);
        Actor.alive = (readByte(saveData, 786) == 1);
        Actor.hasKeyA = (readByte(saveData, 787) == 1);
        Actor.allowSpecialA = (readByte(saveData, 788) == 1);
        Actor.deathPlayed = (readByte(saveData, 789) == 1);
        Actor.allowSpecialB = (readByte(saveData, 790) == 1);
        Actor.hasKeyF = (readByte(saveData, 791) == 1);
    }

    private static void loadLevel(final boolean fromSave) {
        if (levelIndex == 6 && fromSave) {
            for (int index = 0; index < 3; ++index) {
                Actor.groupMemberIds[index] = readShort(saveData, 792 + index * 2);
            }
            // Level 6 keeps 3 shorts at 792..797 and 54 bytes at 805..858.
            for (int i = 0; i < 54; ++i) {
                Actor.groupMemberRecords[i] = readByte(saveData, 805 + i);
            }
        }
        if (levelIndex == 9 && fromSave) {
            Actor.chainHeadId = readShort(saveData, 865);
            Actor.removedActorId = readShort(saveData, 867);
            Actor.companionId = readShort(saveData, 869);
            Actor.chainHeadMode = readShort(saveData, 871);
            // Zero leaves the camera alone. Otherwise the camera snaps to the saved target with a
            // 240 x 260 view.
            if (Actor.chainHeadId != 0) {
                targetX = readShort(saveData, 873);
                targetY = readShort(saveData, 875);
                cameraX = targetX;
                cameraY = targetY;
                cameraBounds[0] = cameraX;
                cameraBounds[2] = cameraX + 240;
                cameraBounds[1] = cameraY;
                cameraBounds[3] = cameraY + 260;
                GameEngine.deadZoneTop = readShort(saveData, 877);
            }
            for (int j = 0; j < 220; ++j) {
                Actor.chainRecords[j] = readByte(saveData, 907 + j);
            }
            // chainHeadState starts at 879 and stays clear of chainRecords at 907 only with at most 28
            // entries. chainRecords ends at 1126, so saveData needs at least 1127 bytes.
            for (int k = 0; k < Actor.chainHeadState.length; ++k) {
                Actor.chainHeadState[k] = readByte(saveData, 879 + k);
            }
        }
        for (int l = 0; l < 3; ++l) {
            Actor.keyFlags[l] = readByte(saveData, 802 + l);
        }
        if (GameEngine.resumeLevel) {
            loadActorsFromScript(false);
        }
        else {
            loadActorsFromScript(fromSave);
        }
        if (levelIndex == 6 && fromSave) {
            GameEngine.activeId = readShort(saveData, 859);
            for (int index = 0; index < GameEngine.actorSlotsUsed; ++index) {
                final Actor actor = GameEngine.actors[index];
                for (int sub = 0; sub < 3; ++sub) {
                    if (Actor.groupMemberIds[sub] != -1 && Actor.groupMemberIds[sub] == actor.id) {
                        Actor.groupMembers[sub] = actor;
                        loadActorFromBuffer(Actor.groupMembers[sub], sub);
                    }
                }
                if (GameEngine.activeId != -1) {
                    if (GameEngine.activeId == actor.id) {
                        // Sets flag 0x10 and clears 0x20, since 0xFFFFFFDF is ~0x20.
                        actor.flags |= 0x10;
                        actor.flags &= 0xFFFFFFDF;
                    }
                    if (actor.linkId == GameEngine.activeId) {
                        // The view top is two above the saved top. The linked actor moves to top
                        // plus the offset at 863, and baseY records how far it moved.
                        final short top = readShort(saveData, 861);
                        final int linkedY = top + readShort(saveData, 863);
                        final int viewTop = top - 2;
                        cameraY = viewTop;
                        targetY = viewTop;
                        GameEngine.cameraBounds[1] = viewTop;
                        actor.baseY = actor.posY - linkedY;
                        actor.posY = linkedY;
                        GameEngine.cameraBounds[3] = cameraY + 260;
                        actor.flags |= 0x10;
                        actor.flags &= 0xFFFFFFDF;
                        GameEngine.actorState = 4;
                    }
                }
            }
            // Slots with a saved id of -1 are cleared only after the whole actor list has been
            // matched.
            for (int index = 0; index < 3; ++index) {
                if (Actor.groupMemberIds[index] == -1) {
                    Actor.groupMembers[index] = null;
                }
            }
        }
        if (levelIndex == 9 && fromSave) {
            GameEngine.activeId = readShort(saveData, 859);
            for (int index = 0; index < GameEngine.actorSlotsUsed; ++index) {
                final Actor actor = GameEngine.actors[index];
                if (Actor.chainHeadId == actor.id) {
                    Actor.clearAll();
                    Actor.chainActors[0] = actor;
                    loadActorRecord(Actor.chainActors[0], 0);
                }
                if (GameEngine.activeId != -1 && GameEngine.activeId == actor.id) {
                    actor.flags |= 0x10;
                    actor.flags &= 0xFFFFFFDF;
                }
            }
            // Actor.chainActors[0] is set only when some id equals chainHeadId, but it is read either way.
            loadActorState(Actor.chainActors[0]);
            if (Actor.chainActors != null) {
                Actor.chainActors[0].mode = Actor.chainHeadMode;
                Actor.chainActors[0].initActors();
                // Actor.chainActors needs at least 11 entries. Records 1..10 are loaded, then each of
                // the first ten records the position of the one after it.
                for (int i = 1; i < 11; ++i) {
                    loadActorRecord(Actor.chainActors[i], i);
                }
                for (int j = 0; j < 10; ++j) {
                    Actor.chainActors[j].recordPosition(Actor.chainActors[j + 1].posX, Actor.chainActors[j + 1].posY, Actor.chainActors[j + 1].turnDir);
                }
                // A chainHeadMode of 1 links the companion found by companionId. Any other value
                // removes the actor with id Actor.removedActorId.
                if (Actor.chainHeadMode == 1) {
                    Actor.chainActors[0].companion = findActorById(Actor.companionId);
                } else {
                    removeActor(findActorById(Actor.removedActorId));
                }
                if (Actor.chainActors[0].companion != null) {
                    Actor.chainActors[0].companion.flags |= 0x10;
                    Actor.chainActors[0].companion.flags &= 0xFFFFFFDF;
                }
            }
        }
    }


    private static void initGame() {
        resetGameState();
        // before the level loads, so its camera zone sets the layer as on a fresh load
        hiddenLayer = 0;
        Actor.resetGame();
        Actor.clearSlots();
        clearItemFlags();
        clearObjects();
        loadLevelTables();
        // Actors load before restoreState, so saved positions and settings are applied on top of
        // them.
        loadLevel(true);
        restoreState();
        // Depends on activeSide, which readConfig loaded during restoreState.
        Actor.setSideSprite(Actor.activeSide);
        // Replaces the health value just read from the save with maxHealth.
        health = maxHealth;
        resetTables();
        resetCamera();
        transitionStep = 0;
        setState(8);
    }

    // Reads a chunk and then the map width and height stored in the next chunk.
    private static byte[] readSection(final int index) throws Exception {
        final byte[] sectionData = readChunk(index);
        // seekChunk also skips this chunk's leading byte, so the two shorts are its first data.
        seekChunk(index + 1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return sectionData;
    }

    private static byte[] readRaw(final int index) throws Exception {
        final byte[] byteArray = readChunk(index);
        return byteArray;
    }

    private static boolean isSpecialId(final int level) {
        if (level != 10) {
            if (level != 15) {
                return false;
            }
        }
        return true;
    }

    private static void loadTileSet(final int index, final boolean withTiles) throws Exception {
        // Ids 10 and 15 read no scenery, so their back and front arrays keep whatever they held
        // before.
        if (!isSpecialId(index)) {
            openResource(sceneryFiles[index]);
            // A section spans three chunks: the map, its width and height, then its data. With
            // tiles, every index sits 5 chunks later.
            backMap = readSection(withTiles ? 11 : 6);
            backData = readRaw(withTiles ? 13 : 8);
            // Each readSection overwrites mapWidth and mapHeight, so each layer's size is copied
            // out right after its read.
            GameEngine.midWidth = GameEngine.mapWidth;
            GameEngine.midHeight = GameEngine.mapHeight;
            frontMap = readSection(withTiles ? 14 : 9);
            frontData = readRaw(withTiles ? 16 : 11);
            GameEngine.mapColumns = GameEngine.mapWidth;
            GameEngine.mapRows = GameEngine.mapHeight;
            closeResource();
        }
        openResource(levelFiles[index]);
        if (withTiles) {
            tileMap = readSection(2);
        }
        layerMap = readSection(withTiles ? 5 : 0);
        layerData = readRaw(withTiles ? 7 : 2);
        overlayMap = readSection(withTiles ? 8 : 3);
        overlayData = readRaw(withTiles ? 10 : 5);
        // Tiles are 20 pixels square, and the size used is the one read with the overlay map.
        GameEngine.levWidth = GameEngine.mapWidth * 20;
        GameEngine.levHeight = GameEngine.mapHeight * 20;
        closeResource();
        if (withTiles) {
            for (int sub = 0; sub < tileMap.length; ++sub) {
                // -1 entries become tile 0.
                if (tileMap[sub] == -1) {
                    tileMap[sub] = 0;
                }
            }
        }
        GameEngine.undoCount = -1;
    }

    private static void releaseBuffers() {
        // After this, getTile and setTile fail until loadTileSet runs again.
        backMap = (backData = (layerMap = (layerData = (overlayMap = (overlayData = (tileMap = (frontMap = (frontData = null))))))));
    }

    public static final int getTile(final int x, final int y) {
        // Left, right and below the map, mode flag 2 gives tile 0 and any other mode gives 24.
        // Above the map, only mode 3 gives 0.
        if (x < 0 || x >= GameEngine.mapWidth || y >= GameEngine.mapHeight) {
            if (GameEngine.modeFlags[GameEngine.levelIndex] == 2) {
                return 0;
            }
            return 24;
        } else {
            if (GameEngine.modeFlags[GameEngine.levelIndex] == 3) {
                if (y < 0) {
                    return 0;
                }
            } else if (y < 0) {
                return 24;
            }
            // The map is row-major with mapWidth, which holds the size of the last section read.
            // tileMap must have the same width as the overlay map.
            return tileMap[x + y * GameEngine.mapWidth];
        }
    }

    public static final void setTile(final int x, final int y, final int value) {
        // Out-of-range writes are dropped, and the value is cut to a byte.
        if (x >= 0 && y >= 0 && x < GameEngine.mapWidth && y < GameEngine.mapHeight) {
            tileMap[x + y * GameEngine.mapWidth] = (byte)value;
        }
    }

    private static void loadTrigTable() throws Exception {
        openResource("/22");
        seekChunk(0);
        // The table holds 256 little-endian ints, indexed by angle * 256 / 360.
        GameEngine.sineTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            GameEngine.sineTable[i] = readInt32();
        }
        closeResource();
    }


    private static void loadIndexTable() throws Exception {
        openResource("/23");
        final byte[] tableData = readChunk(0);
        closeResource();
        // DataInputStream reads big-endian, unlike the other readers. The layout is a table count,
        // then for each table a length and that many ints.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(tableData));
        GameEngine.extraTables = new int[dataInputStream.readInt()][];
        for (int index = 0; index < GameEngine.extraTables.length; ++index) {
            final int tableLength = dataInputStream.readInt();
            GameEngine.extraTables[index] = new int[tableLength];
            for (int sub = 0; sub < tableLength; ++sub) {
                GameEngine.extraTables[index][sub] = dataInputStream.readInt();
            }
        }
    }

    // Integer approximation of the length of the vector (dx, dy).
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // Uses 1007/1024 of the larger component plus 441/1024 of the smaller. When the two are
        // within a factor of 16, 40/1024 of the larger is taken off, and +512 rounds. (3, 4) gives
        // 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5. The sum overflows int once
        // components pass about 1.48 million.
        int num = max * 1007 + min * 441;
        if (max < min << 4) {
            num -= max * 40;
        }
        return num + 512 >> 10;
    }

    public static final int sin(int i) {
        while (i < 0) {
            i += 360;
        }
        // Degrees map onto 256 steps, e.g. 90 to 64 and 180 to 128. Negative angles are raised one
        // full turn per loop pass.
        return sineTable[i % 360 * 256 / 360];
    }

    /**
     * For i above 90 the argument is negative and is normalized inside sin.
     */
    public static final int cos(final int i) {
        return sin(90 - i);
    }

    public static final int randomRange(final int i, final int j) {
        if (j != i) {
            int nextInt;
            if ((nextInt = GameEngine.random.nextInt()) < 0) {
                nextInt *= -1;
            }
            // For i < j the result is in i..j-1, so (2, 5) gives 2, 3 or 4. Equal bounds return j.
            return i + nextInt % (j - i);
        }
        return j;
    }

    // Cheaper approximation of the vector length based on the smaller component.
    public static final int approxLength(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int min = dx > dy ? dy : dx;
        // The result is roughly max plus 3/8 of min: (3, 4) gives 7 - 1 = 6 against a true length
        // of 5.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    private static Sprite loadFrame(final int index) throws Exception {
        final Sprite sprite = new Sprite();
        sprite.load(readChunk(index), 0);
        return sprite;
    }

    public static final Sprite getFrame(int index) {
        return GameEngine.sprites[index];
    }

    private static void loadStrings(final int table) throws Exception {
        openResource("/20");
        final byte[] stringData = readChunk(table);
        closeResource();
        parseStrings(table, stringData);
        // Entry 29 of table 0 replaces "#SK" in the entries listed by keyTextIds, so table 0 must
        // already be loaded. For table = 0, that is the table just parsed.
        final String softkeyText = GameEngine.menuText[0][29];
        for (int sub = 0; sub < GameEngine.keyTextIds.length; ++sub) {
            final int i = GameEngine.keyTextIds[sub];
            GameEngine.menuText[0][i] = replaceAll(GameEngine.menuText[0][i], "#SK", softkeyText);
        }
        // Cleared after substitution, so a later call for another table finds it null.
        GameEngine.menuText[0][29] = null;
    }

    private static void unloadStrings(final int table) {
        clearStrings(table);
    }

    static final void parseStrings(final int table, final byte[] data) {
        if (data == null) {
            return;
        }
        try {
            final InputStream in = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(in);
            // Six header bytes come before a big-endian entry count. Each entry is a
            // modified-UTF-8 string, stored uppercased and trimmed.
            dataInputStream.skip(6L);
            final short entryCount = dataInputStream.readShort();
            GameEngine.menuText[table] = new String[entryCount];
            for (int sub = 0; sub < entryCount; ++sub) {
                GameEngine.menuText[table][sub] = dataInputStream.readUTF().toUpperCase().trim();
            }
            dataInputStream.close();
            in.close();
        }
        catch (Exception ex) {}
    }

    static final void clearStrings(final int table) {
        GameEngine.menuText[table] = null;
    }

    static final String getString(final int table, final int index) {
        return GameEngine.menuText[table][index];
    }

    static final int writeByte(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte)value;
        return offset;
    }

    /**
     * Returns the offset after the written bytes, so writes can be chained.
     */
    static final int writeShort(final byte[] buffer, int offset, final short value) {
        buffer[offset++] = (byte)(value & 0xFF);
        buffer[offset++] = (byte)(value >>> 8 & 0xFF);
        return offset;
    }

    static final int writeInt(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte)(value & 0xFF);
        buffer[offset++] = (byte)(value >>> 8 & 0xFF);
        buffer[offset++] = (byte)(value >>> 16 & 0xFF);
        buffer[offset++] = (byte)(value >>> 24 & 0xFF);
        return offset;
    }

    static final byte readByte(final byte[] buffer, final int offset) {
        return buffer[offset];
    }

    /**
     * The result is signed, so stored values above 32767 come back negative.
     */
    static final short readShort(final byte[] buffer, int offset) {
        return (short)((buffer[offset++] & 0xFF) | (buffer[offset] & 0xFF) << 8);
    }

    static final int readInt(final byte[] buffer, int offset) {
        return ((buffer[offset++] & 0xFF) | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 |
                (buffer[offset] & 0xFF) << 24);
    }

    // Opens a packed resource; its header holds the chunk count and the first chunk of each part file.
    static final void openResource(final String resourcePath) throws Exception {
        // Opening the path that is already open does nothing, and part and position stay as they
        // are.
        if (GameEngine.resourcePath != null && resourcePath.compareTo(GameEngine.resourcePath) == 0) {
            return;
        }
        if (GameEngine.resourceStream != null) {
            closeResource();
        }
        GameEngine.resourcePath = resourcePath;
        GameEngine.resourceStream = openCompressed(GameEngine.resourcePath);
        GameEngine.chunkCount = (short)readUnsignedShort();
        GameEngine.indexCount = (short)readUnsignedShort();
        GameEngine.indexOffsets = new short[GameEngine.indexCount];
        for (int index = 0; index < GameEngine.indexCount; ++index) {
            GameEngine.indexOffsets[index] = (short)readUnsignedShort();
        }
        // The stream now sits right after part 0's header, which is where its chunk table starts.
        GameEngine.currentPart = 0;
        loadChunkTable();
    }


    private static void loadChunkTable() throws Exception {
        int partChunkCount;
        // The last part runs up to chunkCount, and every other part ends where the next one
        // begins. With part starts {0, 40} and chunkCount 70, part 0 has 40 chunks and part 1 has
        // 30.
        if (GameEngine.currentPart == GameEngine.indexCount - 1) {
            partChunkCount = GameEngine.chunkCount - GameEngine.indexOffsets[GameEngine.currentPart];
        } else {
            partChunkCount = GameEngine.indexOffsets[GameEngine.currentPart + 1] - GameEngine.indexOffsets[GameEngine.currentPart];
        }
        // Holds one offset more than the chunk count, so the end of the last chunk is known.
        GameEngine.chunkOffsets = new int[partChunkCount + 1];
        for (int sub = 0; sub < partChunkCount + 1; ++sub) {
            chunkOffsets[sub] = readInt32();
        }
    }

    static final void closeResource() throws Exception {
        if (GameEngine.resourceStream != null) {
            GameEngine.resourceStream.close();
            GameEngine.resourceStream = null;
        }
        streamPosition = 0;
    }

    /**
     * Picks the last part whose first chunk index is at most chunkIndex and switches files if needed.
     * Returns the chunk length without its leading byte, with the stream left at the first data
     * byte.
     */
    static final int seekChunk(int chunkIndex) throws Exception {
        int partIndex;
        for (partIndex = GameEngine.indexCount - 1; partIndex >= 0 && GameEngine.indexOffsets[partIndex] > chunkIndex; --partIndex) {}
        if (GameEngine.currentPart != partIndex) {
            GameEngine.currentPart = partIndex;
            closeResource();
            // Part 0 is the base file, whose header (two counts and one short per part) must be
            // skipped before its chunk table. Part k is read from path + "." + k.
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < GameEngine.indexCount; ++i) {
                    readUnsignedShort();
                }
            } else {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
            loadChunkTable();
        } else if (GameEngine.resourceStream == null) {
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath);
            } else {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
        }
        chunkIndex -= GameEngine.indexOffsets[GameEngine.currentPart];
        final int offset = GameEngine.chunkOffsets[chunkIndex];
        // Offsets are file positions, and each chunk starts with one skipped byte, so offsets 100
        // and 150 give 49 data bytes.
        final int dataLength = GameEngine.chunkOffsets[chunkIndex + 1] - GameEngine.chunkOffsets[chunkIndex] - 1;
        skipTo(offset);
        readUnsignedByte();
        return dataLength;
    }

    static final byte[] readChunk(final int chunkIndex) throws Exception {
        final int chunkLength;
        if ((chunkLength = seekChunk(chunkIndex)) < 0) {
            return null;
        }
        final byte[] data = new byte[chunkLength];
        readFully(data, 0, data.length);
        return data;
    }

    static final void skipTo(int targetPos) throws Exception {
        if (GameEngine.streamPosition == targetPos) {
            return;
        }
        // An InputStream cannot go back, so a backward seek reopens the current file and skips
        // from 0, since closeResource reset the position. A forward seek skips only the
        // difference.
        if (GameEngine.streamPosition > targetPos) {
            closeResource();
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath);
            } else {
                GameEngine.resourceStream = openCompressed(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
        } else {
            targetPos -= GameEngine.streamPosition;
        }
        skipBytes(targetPos);
    }

    /**
     * Discarded bytes go through readFully, which keeps streamPosition in step with what was
     * consumed.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (GameEngine.skipBuffer == null) {
            GameEngine.skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(GameEngine.skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(GameEngine.skipBuffer, 0, count);
        }
    }

    /**
     * At end of stream this returns -1 and streamPosition does not move.
     */
    static final int readUnsignedByte() throws Exception {
        final int read;
        if ((read = GameEngine.resourceStream.read()) >= 0) {
            ++GameEngine.streamPosition;
        }
        return read;
    }

    /**
     * Resource values are little-endian, as are readInt32 and the save helpers.
     */
    static final int readUnsignedShort() throws Exception {
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
    }

    static final int readInt32() throws Exception {
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 |
                ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
    }

    static final int readFully(final byte[] buffer, int offset, final int length) throws Exception {
        int remaining;
        final int requestedCount = remaining = length;
        int read = 0;
        while (remaining > 0) {
            read = GameEngine.resourceStream.read(buffer, offset, remaining);
            remaining -= read;
            offset += read;
        }
        // Adds the requested count to streamPosition.
        GameEngine.streamPosition += requestedCount;
        return requestedCount;
    }

    // Range decoder for LZMA-compressed data.
    static final int rcNextByte() {
        // Past the given length the decoder is fed 0xFF bytes, so reading beyond the input never
        // throws here.
        if (GameEngine.rcPosition == GameEngine.rcInputLength) {
            return 255;
        }
        return GameEngine.rcInput[GameEngine.rcPosition++] & 0xFF;
    }

    static final void initRangeDecoder(final byte[] input, final int length) {
        GameEngine.rcInput = input;
        GameEngine.rcInputLength = length;
        GameEngine.rcPosition = 0;
        GameEngine.rcCode = 0L;
        GameEngine.rcRange = 4294967295L;
        // The range starts at 2^32 - 1, and five bytes are shifted in to prime the code.
        for (int i = 0; i < 5; ++i) {
            GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
        }
    }

    static final int decodeBit(final int index) {
        // The probability is an 11-bit value out of 2048, and the bound splits the range in
        // proportion to it. A 0 keeps the range below the bound and moves the probability 1/32 of
        // the way toward 2048. A 1 takes the remainder and moves it 1/32 toward 0.
        final long bound = (GameEngine.rcRange >> 11) * GameEngine.probTable[index];
        if (GameEngine.rcCode < bound) {
            GameEngine.rcRange = bound;
            GameEngine.probTable[index] += (2048 - GameEngine.probTable[index] >> 5);
            // Once the range drops below 2^24, one more input byte is shifted in; the 1 branch
            // below does the same.
            if (GameEngine.rcRange < 16777216L) {
                GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
                GameEngine.rcRange <<= 8;
            }
            return 0;
        }
        GameEngine.rcRange -= bound;
        GameEngine.rcCode -= bound;
        GameEngine.probTable[index] -= GameEngine.probTable[index] >> 5;
        if (GameEngine.rcRange < 16777216L) {
            GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
            GameEngine.rcRange <<= 8;
        }
        return 1;
    }

    static final int decodeSymbol(final int base, final byte matchByte) {
        int symbol = 1;
        int matchBits = matchByte;
        do {
            final int matchBit = matchBits >> 7 & 0x1;
            matchBits <<= 1;
            final int bit;
            // While decoded bits equal the bits of match byte matchByte, probabilities come from offset
            // 0x100 (match bit 0) or 0x200 (match bit 1) above base. From the first mismatch on, the
            // rest of the byte uses the plain block base + symbol.
            if (matchBit != (bit = decodeBit(base + ((1 + matchBit << 8) + symbol)))) {
                for (symbol = (symbol << 1 | bit); symbol < 256; symbol = (symbol << 1 | decodeBit(base + symbol))) {}
                break;
            }
            symbol = (symbol << 1 | bit);
        } while (symbol < 256);
        // The result still carries the leading 1, so it lies in 256..511 and the low 8 bits are
        // the byte.
        return symbol;
    }

    static final int decodeTree8(final int base) {
        int symbol = 1;
        // Gives the same 256..511 result as decodeSymbol: eight bits under a leading 1.
        while ((symbol = (symbol << 1 | decodeBit(base + symbol))) < 256) {}
        return symbol;
    }

    static final int decodeBitTree(final int base, final int numBits) {
        int symbol = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Subtracting 1 << numBits strips the leading marker bit, so numBits = 3 gives 0..7.
        return symbol - (1 << numBits);
    }

    /**
     * The choice bit is at base and the second choice at base + 1. Per-posState 3-bit trees lie 8 entries
     * apart from base + 2 and from base + 130, and one shared 8-bit tree sits at base + 258. Results are
     * 0..7, 8..15 or 16..271.
     */
    static final int decodeLength(final int base, final int posState) {
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Bits come out least significant first, while the tree index treeIndex still grows most significant
     * first.
     */
    static final int decodeReverseBits(final int base, final int numBits) {
        int treeIndex = 1;
        int result = 0;
        for (int i = 0; i < numBits; ++i) {
            final int bit = decodeBit(base + treeIndex);
            treeIndex = (treeIndex << 1) + bit;
            result |= bit << i;
        }
        return result;
    }


    /**
     * These bits have fixed even odds and update no probability. The loop works on local copies of
     * range and code and writes both back at the end.
     */
    static final int decodeDirectBits(final int numBits) {
        long rcRange = GameEngine.rcRange;
        long rcCode = GameEngine.rcCode;
        int result = 0;
        for (int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            rcRange >>= 1;
            result <<= 1;
            if (rcCode >= rcRange) {
                rcCode -= rcRange;
                result |= 0x1;
            }
            if (rcRange < 16777216L) {
                rcRange <<= 8;
                rcCode = (rcCode << 8 | rcNextByte());
            }
        }
        GameEngine.rcRange = rcRange;
        GameEngine.rcCode = rcCode;
        return result;
    }

    // LZMA decoder; the decoded bytes go into outputBuffer
    static final void decodeLzma(int probBytes, int lc, int lp, int pb, byte[] inBytes, int outSize) {
        int inLength = inBytes.length;
        // Each literal coder needs 768 probabilities, and there are 2^(lc+lp) of them after the
        // 1846 fixed ones. With lc=3 and lp=0 this is 1846 + 6144 = 7990 entries.
        int probCount = 1846 + (768 << lc + lp);

        short[] probs = probTable;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;

        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;

        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;

        int len;

        if (probBytes < probCount * 2) {
            return;
        }

        for (int p = 0; p < probCount; p++) {
            // 1024 is half of the 11-bit probability range, so every bit starts out equally
            // likely.
            probs[p] = 1024;
        }

        initRangeDecoder(inBytes, inLength);
        while (outPos < outSize) {
            int posState = outPos & posMask;

            // The probability array is one flat table. The constants passed to decodeBit,
            // decodeLength and the tree decoders are start offsets of its sections, so they must
            // stay consistent with the 1846 used for literals.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // Chooses the literal coder from the low lp bits of the position and the top lc
                // bits of the previous byte. With lc=3, lp=0 and a previous byte of 0xA5, this is
                // 1846 + 768*5 = 5686.
                int litIndex = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal, states 0-3 fall to 0, 4-9 drop by 3 and 10-11 drop by 6. This
                // keeps the state within 0..11, which the per-state tables at 192 to 240 depend
                // on.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }

                // The first literal after a match is decoded against the byte at distance rep0,
                // which must already be in outputBuffer.
                if (prevMatch != 0) {
                    prevByte = decodeSymbol(litIndex, outputBuffer[outPos - rep0]) & 0xFF;
                    prevMatch = 0;
                } else {
                    prevByte = decodeTree8(litIndex) & 0xFF;
                }

                outputBuffer[outPos++] = (byte) prevByte;
                continue;
            }

            prevMatch = 1;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // A one-byte repeat of rep0 with no length field.
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuffer[outPos - rep0] & 0xFF;
                        outputBuffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // The chosen distance moves to the front and the ones before it shift back one
                    // slot; the ones behind it keep their place.
                    int rep;
                    if (decodeBit(216 + state) == 0) {
                        rep = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            rep = rep2;
                        } else {
                            rep = rep3;
                            rep3 = rep2;
                        }

                        rep2 = rep1;
                    }

                    rep1 = rep0;
                    rep0 = rep;
                }

                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match pushes every stored distance back one slot, and rep3 is dropped.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // len is still 0-based here, so match lengths 2, 3, 4 and 5 or more each get their
                // own slot coder.
                int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                if (posSlot >= 4) {
                    // For posSlot 9, bits is 3 and distBase is 3 << 3 = 24, so the reverse bits
                    // add 0..7 for a value of 24..31.
                    int bits = (posSlot >> 1) - 1;
                    int distBase = (2 | posSlot & 1) << bits;
                    if (posSlot < 14) {
                        rep0 = distBase + decodeReverseBits(688 + distBase - posSlot - 1, bits);
                    } else {
                        // Slots 14 and up read the middle bits directly and only the low 4 bits
                        // through the coder at 802.
                        rep0 = distBase + (decodeDirectBits(bits - 4) << 4) + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }

                // The stream codes the distance minus one; after this, rep0 is the number of bytes
                // to step back.
                rep0++;
            }

            // Lengths are coded minus the minimum match of 2.
            len += 2;
            // The copy stops at outSize even in the middle of a match, so the last match may be
            // cut short.
            do {
                prevByte = outputBuffer[outPos - rep0] & 0xFF;
                outputBuffer[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    // 13-byte header: properties byte, dictionary size, uncompressed size
    public static final void decompress(byte[] data) throws Exception {
        byte[] header = new byte[13];
        // The body is everything after the 13 header bytes; data shorter than that gives a
        // negative array size and throws.
        byte[] body = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, body, 0, body.length);
        int props[] = new int[5];

        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        int outLength = 0;
        for (int i = 0; i < 4; i++) {
            // Only the low four bytes of the size field are read, little-endian: bytes 00 10 00 00
            // give 4096.
            outLength += (header[i + 5] & 0xFF) << (i << 3);
        }

        int code = props[0];
        int pb = 0;
        // The properties byte packs pb*45 + lp*9 + lc; a value of 93 gives pb=2, lp=0, lc=3.
        while (code >= 45) {
            pb++;
            code -= 45;
        }

        int lp = 0;
        while (code >= 9) {
            lp++;
            code -= 9;
        }

        int lc = code;
        int probCount = 1846 + (768 << lc + lp);

        outputBuffer = new byte[outLength];
        probTable = new short[probCount];
        decodeLzma(probCount * 2, lc, lp, pb, body, outLength);
        // The probability table and rcInput are dropped straight after decoding; outputBuffer
        // stays for the caller to take.
        probTable = null;
        rcInput = null;

        System.gc();
    }

    /**
     * Reads a resource laid out as a 4-byte big-endian length followed by that many compressed
     * bytes. Any failure, including a missing resource, returns null.
     */
    public static final InputStream openCompressed(String path) {
        try {
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(GameEngine.class.getResourceAsStream(path))).readInt()];
            stream.readFully(data);
            stream.close();

            decompress(data);

            ByteArrayInputStream byteStream = new ByteArrayInputStream(outputBuffer);
            // The stream keeps its own reference to the array, so clearing the field here does not
            // affect what the caller reads.
            outputBuffer = null;

            return byteStream;

        } catch (Exception ex) {
            return null;
        }
    }

    private void drawMainScreen() {
        checkCheatCode();

        setClipRect(0, 0, 240, 260);

        if (menuImage == null) {
            loadSplashImage(0, true);
        }

        backdrop.drawAnchor(graphics, 0, 120, 120, 0, 0, 0);

        if (godMode) {
            textRenderer.currentPalette = 0;
            textRenderer.drawText(graphics, "is GOD MODULE!", MSG_X, MSG_Y, 9);
        }

        if (godMode) {
            graphics.setColor(16777215);
            graphics.drawString("level :" + levelIndex, 0, 10, 0);
            // In god mode each held key press advances the level, wrapping from 10 back to 0.
            if (isKeyNewlyPressed(1)) {
                ++levelIndex;
            }
            if (levelIndex > 10) {
                levelIndex = 0;
            }

            if (isKeyNewlyPressed(2048)) {
                // Clearing menuImage makes the next pass through the main screen reload the splash
                // image.
                menuImage = null;
                setState(9);
            }
        }

        textRenderer.currentPalette = 0;
        drawSelectedItem(currentMenu, 120, 195);
        textRenderer.currentPalette = 0;

        // While the purchase dialog is open, it takes the input instead of the menu.
        if (submenuOpen) {
            drawPurchaseDialog();
        } else {
            moveSelection(menuItems[currentMenu].length, true);
        }
        handleSelection(currentMenu);
    }

    private static String getItemLabel(int menu, int index) {
        return getString(0, menuItems[menu][index]);
    }

    private static void drawMenuItems(int menu, int left, int top) {
        if (menu == 1) {
            // Rows are 35 pixels apart from 26, so the cursor drawn at 52 + cursorOffsetY lands on
            // the selected row: index 2 gives 44, then 96.
            cursorOffsetY = 35 * selectedIndex - 26;

            for (int slot = 0; slot < 6; slot++) {
                sprites[33].drawAnchor(graphics, 66, 52, 26 + slot * 35, 0, 0, 0);
            }
        }

        int animFn;
        int frame;

        if (cursorAnimating) {
            // The cursor animation runs frames 0 to 3 and ends itself on frame 3, leaving
            // confirmFinished set.
            frame = frameCount % 4;
            animFn = 14;
            sprites[33].drawAllParts(graphics, animFn, frame, 52, 52 + cursorOffsetY, 0, 0, 0);
            if (frame == 3) {
                cursorAnimating = false;
                confirmFinished = true;
                softkeyReady = true;
            } else {
                softkeyReady = false;
            }
        }

        int offsetY = 0;
        for (int item = 0; item < menuItems[menu].length; item++) {
            // items 4 and 5 of menus 0 and 2 are shown only when the options allow them
            if (!((menu == 0 || menu == 2) && ((!CheckMarker.isPrimaryAvailable() && (menuItems[menu][item] == 4 || menuItems[menu][item] == 5)) || (CheckMarker.isPrimaryAvailable() && !CheckMarker.isSecondaryAvailable() && menuItems[menu][item] == 5)))) {
                String label;

                label = getItemLabel(menu, item);
                if ((menu == 0 || menu == 2) && CheckMarker.isPrimaryAvailable() && menuItems[menu][item] == 4) {
                    textRenderer.currentPalette = (selectedIndex == item) ? 4 : 2;
                } else if ((menu == 0 || menu == 2) && CheckMarker.isPrimaryAvailable() && CheckMarker.isSecondaryAvailable() && menuItems[menu][item] == 5) {
                    textRenderer.currentPalette = (selectedIndex == item) ? 4 : 2;
                } else if (menu == 1) {
                    textRenderer.currentPalette = (selectedIndex == item) ? 2 : 5;
                } else {
                    textRenderer.currentPalette = (selectedIndex == item) ? 4 : 5;
                }
                if (menuItems[menu][item] == 6) {
                    textRenderer.drawText(graphics, label + ": " + (soundEnabled ? getString(0, 23) : getString(0, 24)), left, top + offsetY * 35, 3);
                } else {
                    textRenderer.drawText(graphics, label, left, top + offsetY * 35, 3);
                }
                if (menuItems[menu][item] == 4) {
                    CheckMarker.drawPrimaryIcon(graphics, newIcon, left + Sprite.textWidth / 2 + 5, top + offsetY * 35, 6);
                } else if (menuItems[menu][item] == 5) {
                    CheckMarker.drawSecondaryIcon(graphics, newIcon, left + Sprite.textWidth / 2 + 5, top + offsetY * 35, 6);
                }
                // Hidden items do not advance offsetY, so the visible rows stay packed without
                // gaps.
                offsetY++;

            }

        }

        animTick++;

        showMessage(menu == 1 ? getString(0, 18) : "", getString(0, 21));
    }

    private static void drawSelectedItem(int menu, int left, int top) {
        String label;
        int frame;
        int animFn;

        setColor(0);
        fillRect(0, 240, 240, 20);
        sprites[33].drawAnchor(graphics, 66, 52, 180, 0, 0, 0);

        if (cursorAnimating) {
            frame = frameCount % 4;
            animFn = 14;
            sprites[33].drawAllParts(graphics, animFn, frame, 52, 180, 0, 0, 0);
            if (frame == 3) {
                cursorAnimating = false;
                confirmFinished = true;
                softkeyReady = true;
            } else {
                softkeyReady = false;
            }
        }

        label = getItemLabel(menu, selectedIndex);
        if (menuItems[menu][selectedIndex] == 6) {
            label += ": " + (soundEnabled ? getString(0, 23) : getString(0, 24));
        }
        if (menuItems[menu][selectedIndex] != 5 && menuItems[menu][selectedIndex] != 4) {
            textRenderer.currentPalette = 0;
        } else {
            textRenderer.currentPalette = 2;
        }
        textRenderer.drawText(graphics, label, left, top, 3);
        if (menuItems[menu][selectedIndex] == 4) {
            CheckMarker.drawPrimaryIcon(graphics, newIcon, left + 5, top + 20, 3);
        } else if (menuItems[menu][selectedIndex] == 5) {
            CheckMarker.drawSecondaryIcon(graphics, newIcon, left + 5, top + 20, 3);
        }

        textRenderer.measureText(label);

        animFn = 16;
        // menuFocusTick is clamped at 1, so after the first frame the arrow shows frame 1 while
        // its key is held and frame 0 otherwise.
        frame = menuFocusTick % (isKeyNewlyPressed(4112) ? 2 : 1);
        sprites[33].drawAllParts(graphics, animFn, frame, 50, 182, 0, 0, 0);

        animFn = 12;
        frame = menuFocusTick % (isKeyNewlyPressed(8256) ? 2 : 1);
        sprites[33].drawAllParts(graphics, animFn, frame, 192, 182, 0, 0, 0);

        if (++menuFocusTick > 1) {
            menuFocusTick = 1;
        }
        animTick++;

        // singleItemView is true only during this showMessage call.
        singleItemView = true;
        showMessage(menu == 1 ? getString(0, 18) : "", getString(0, 21));
        singleItemView = false;
    }

    // Moves the selection back or forward, skipping items 4 and 5 when they are hidden
    private static void moveSelection(int count, boolean horizontal) {
        // Guards the modulo below against a zero count.
        if (count <= 0) {
            return;
        }
        if (isKeyNewlyPressed(horizontal ? 4112 : 16388)) {
            startTrack(-1);
            // Adding count-1 and taking the remainder steps back one with wrap: index 0 of 6
            // becomes 5.
            selectedIndex += count - 1;
            selectedIndex %= count;
            if (currentMenu == 0 || currentMenu == 2) {
                if (horizontal) {
                    animTick = 0;
                }
                if (menuItems[currentMenu][selectedIndex] == 5) {
                    if (!CheckMarker.isPrimaryAvailable()) {
                        // Landing on item 5 with options off steps back two more, passing item 4.
                        // This assumes item 4 sits directly before item 5.
                        selectedIndex += count - 2;
                        selectedIndex %= count;
                        return;
                    }
                    if (CheckMarker.isPrimaryAvailable() && !CheckMarker.isSecondaryAvailable()) {
                        selectedIndex += count - 1;
                        selectedIndex %= count;
                        return;
                    }
                }
            }
        } else if (isKeyNewlyPressed(horizontal ? 8256 : 33024)) {
            if (horizontal) {
                animTick = 0;
            }
            startTrack(-1);
            selectedIndex++;
            selectedIndex %= count;
            if (currentMenu == 0 || currentMenu == 2) {
                if (menuItems[currentMenu][selectedIndex] == 4) {
                    if (!CheckMarker.isPrimaryAvailable()) {
                        // Moving forward onto a hidden item 4 jumps two, which also skips item 5
                        // only when it directly follows 4.
                        selectedIndex += 2;
                        selectedIndex %= count;
                        return;
                    }
                } else if (menuItems[currentMenu][selectedIndex] == 5 && CheckMarker.isPrimaryAvailable() && !CheckMarker.isSecondaryAvailable()) {
                    selectedIndex++;
                    selectedIndex %= count;
                }
            }
        }
    }

    /**
     * Layout: a count byte, then per table a little-endian 2-byte id, an entry-count byte and two
     * skipped bytes. Each entry holds a kind byte, one skipped byte, two more for kinds 2 and 3,
     * and a little-endian script count. Each script then holds two bytes, an op count and its ops.
     * This pass only measures each entry.
     */
    public static final void parseTables(byte[] data) {
        int pos = 0;
        int tableCount = (short) data[pos++];

        scriptData = new byte[tableCount][][];
        scriptIds = new short[tableCount];
        scriptOffsets = new int[tableCount][];

        for (int table = 0; table < tableCount; table++) {
            scriptIds[table] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;

            byte entryCount = data[pos++];
            pos += 2;
            scriptData[table] = new byte[entryCount][];
            scriptOffsets[table] = new int[entryCount];

            for (int entry = 0; entry < entryCount; entry++) {
                int entryStart = pos;
                byte kind = data[pos++];
                pos++;

                switch (kind) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                }

                int scriptCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                int codeStart = pos;

                for (int script = 0; script < scriptCount; script++) {
                    pos += 2;
                    byte opCount = data[pos++];

                    for (int opIndex = 0; opIndex < opCount; opIndex++) {
                        byte op;
                        // Bytes are signed, so opcodes above 127 read as negative. Like any
                        // unlisted opcode below 100, they take no argument bytes.
                        if ((op = data[pos++]) >= 100) {
                            pos += argCount(op);
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Ops 34, 35 and 36 take 4, 6 and 8 argument bytes.
                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Ops 37, 38 and 39 take 2, 4 and 6 argument bytes.
                                    pos += (op - 34) % 3 + 1 << 1;
                                    break;
                            }
                        }
                    }
                }

                // the code offset is appended as two bytes after the entry
                int length = pos - entryStart;
                scriptData[table][entry] = new byte[length + 2];
                // Example: a kind-2 entry has 6 header bytes before its scripts, so its offset is
                // 6.
                scriptOffsets[table][entry] = codeStart - entryStart;
                System.arraycopy(data, entryStart, scriptData[table][entry], 0, length);
                scriptData[table][entry][length] = (byte) (scriptOffsets[table][entry] & 255);
                scriptData[table][entry][length + 1] = (byte) (scriptOffsets[table][entry] >> 8 & 255);
            }
        }

        scriptStates = new short[tableCount];
        resetTables();
    }

    /**
     * State -1 is unset, 0 marks a table running and -2 finished; hasUnqueuedLoaded counts any
     * state of 0 or more.
     */
    public static final void resetTables() {
        scriptsHalted = false;

        for (int table = 0; table < scriptStates.length; table++) {
            scriptStates[table] = -1;
        }

        for (int table = 0; table < scriptIds.length; table++) {
            byte[][] entries = scriptData[table];

            for (int entry = 0; entry < entries.length; entry++) {
                byte[] code = entries[entry];
                // Reloads each entry's position from the two trailer bytes written by parseTables.
                scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
            }
        }

    }

    public static final void releaseTables() {
        scriptData = null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = null;
    }

    public static final void activateTable(int table) {
        controlsEnabled = false;
        scriptRunning = true;
        scriptStates[table] = 0;
        transitionStep = 35;
        // Keys are cleared so the press that started the script is not read by it.
        clearKeys();
        Actor.scriptStep = 0;
        Actor.enterScript(bossActor);

    }

    /**
     * Unlike setTableActive, this leaves the entry offsets where they are.
     */
    public static final void setTableReady(int table) {
        scriptStates[table] = 0;
    }

    /**
     * Differs from setTableActive only in the state written; both rewind the offsets from the
     * trailers.
     */
    public static final void setTableIdle(int table) {
        scriptStates[table] = -2;
        byte[][] entries = scriptData[table];

        for (int entry = 0; entry < entries.length; entry++) {
            byte[] code = entries[entry];
            scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
        }

    }

    public static final void setTableActive(int table) {
        scriptStates[table] = 0;
        byte[][] entries = scriptData[table];

        for (int entry = 0; entry < entries.length; entry++) {
            byte[] code = entries[entry];
            scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
        }

    }

    /**
     * Marks the table finished (-2) and stops the running script.
     */
    public static final void endTable(int table) {

        controlsEnabled = true;
        scriptRunning = false;
        scriptStates[table] = -2;

        if (state != 15) {
            transitionStep = 0;
        }

        // pendingCameraMode is set only for tables not in the queue; cameraEase is set for every level except 1, 4
        // and 9.
        if (!isQueued(table)) {
            pendingCameraMode = 1;
        }
        if (levelIndex != 9 && levelIndex != 4 && levelIndex != 1) {
            cameraEase = 1;
        }

        skipAllowed = true;
        curtainActive = false;
        curtainStage = -1;
        clearCineActors();
        // Stage types 17 and 18 keep the current state after the table ends.
        if (cutsceneStep != 17 && cutsceneStep != 18) {
            endState();
        }
        Actor.resetFighter(bossActor);

    }

    public static final int indexOfTable(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        // Returns -1 when no table has the id.
        return -1;
    }

    public static final void runPendingTables() {
        // The skip key only works while skipAllowed. It also lifts a halt so the loop below still
        // runs this frame.
        if (isKeyNewlyPressed(131072) && skipAllowed) {
            skipEvent = true;
            scriptsHalted = false;
            clearKeys();
        }

        if (scriptsHalted) {
            return;
        }

        // Queued tables are skipped here and run by runQueuedTables with their own mode; all
        // others run with mode 1.
        for (int table = 0; table < scriptIds.length; table++) {
            boolean found = false;

            for (int slot = 0; slot < queuedCount; slot++) {
                if (table == queuedIds[slot]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                runScripts(table, found, 1);
            }
        }
    }

    public static final void runQueuedTables() {
        for (int slot = 0; slot < queuedCount; slot++) {
            runScripts(queuedIds[slot], true, queuedModes[slot]);
        }
    }

    public static final boolean isQueued(int table) {
        boolean found = false;
        for (int slot = 0; slot < queuedCount; slot++) {
            if (table == queuedIds[slot]) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static final boolean hasUnqueuedLoaded() {
        if (scriptStates != null) {
            for (int table = 0; table < scriptStates.length; table++) {
                if (scriptStates[table] >= 0) {
                    int queued = 0;
                    for (int slot = 0; slot < queuedCount; slot++) {
                        if (table == queuedIds[slot]) {
                            queued = 1;
                            break;
                        }
                    }
                    if (0 == queued) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final void runScripts(int tableIndex, boolean queued, int mode) {
        Actor target = null;
        if(scriptStates[tableIndex] < 0) {
            return;
        } else {
            if(Actor.disabled) {
                Actor.frameSkip++;
                // During a forced level the first new key press removes the prompt actor. Only the
                // key in promptKeys[promptIndex] sets promptKeyHit. The removal happens once because
                // parent is nulled.
                if(promptActive && anyKeyNewlyPressed()) {
                    if(!promptKeyHit && player.parent != null) {
                        if(isKeyNewlyPressed(promptKeys[promptIndex])) {
                            promptKeyHit = true;
                        }

                        removeActor(player.parent);
                        player.parent = null;
                    }

                    Actor.stopTracking();
                }

                // While actors are disabled the table advances only on some frames. With
                // frameSkipRate 3 it continues when frameSkip is 3, 6 or 9 and returns otherwise.
                if((Actor.frameSkip + 1) % Actor.frameSkipRate != 1) {
                    return;
                }
            }

            boolean more = true;
            byte[][] scripts = scriptData[tableIndex];
            // currentStep is this table's step counter read before the increment, so the first call runs
            // step 0. Every block below compares its own step blockStep against it.
            int currentStep = scriptStates[tableIndex]++;

            // for each script in the table
            for(int i = 0; i < scripts.length; i++) {
                Actor scriptActor = null;
                byte[] script = scripts[i];

                // if some data remains
                if(scriptOffsets[tableIndex][i] < script.length - 2) {
                    byte type = script[0];

                    switch(type) {
                        case 2: {
                            int otid = (script[2] & 255) + ((script[3] & 255) << 8);
                            scriptActor = findActorById(otid);
                            break;
                        }

                        case 3: {
                            short otid = (short)((script[2] & 255) + ((script[3] & 255) << 8));
                            // Packs the actor type, table and script slot into one id, so each
                            // script gets its own cutscene actor. Example: otid 5, tableIndex 2, i 1 gives
                            // 327680 + 512 + 1 = 328193.
                            int cineId = (otid << 16) + (tableIndex << 8) + i;
                            scriptActor = findCineActorById(cineId);

                            // spawn a cutscene actor the first time this script runs
                            if(scriptActor == null) {
                                player.spawn(-2, otid, 0, 0, 0, 200, false);
                                scriptActor = Actor.lastSpawned;
                                if(otid == 31) {
                                    scriptActor.flags |= 4096;
                                }

                                scriptActor.id = cineId;
                                scriptActor.facingLeft = false;
                                // Clears bit 0, the bit that facingLeft mirrors elsewhere in this
                                // method.
                                scriptActor.flags &= -2;
                                addCineActor(scriptActor);
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    int readPos = scriptOffsets[tableIndex][i];
                    int keyX = 0;
                    int keyY = 0;
                    int keyStep = -1;
                    // Steps are little-endian signed 16-bit values. Bytes 0x2C 0x01 give 300.
                    int blockStep = (short)((script[readPos] & 255) + ((script[readPos + 1] & 255) << 8));
                    readPos += 2;
                    // nOps is read as a signed byte, so a count of 128 or more runs no ops.
                    int nOps = script[readPos++];
                    for(int op = 0; op < nOps; op++) {
                        int opByte;
                        if((opByte = script[readPos++]) >= 100) { // opcodes from 100 up read their own arguments
                            // runOp returns the argument size even on steps where it does nothing,
                            // so readPos stays aligned with the next opcode.
                            readPos += runOp(opByte, script, readPos, currentStep, blockStep, scriptActor);
                        }
                        // position keyframes for the camera or the actor
                        else if(opByte == 11 || opByte == 12 || opByte == 21 || opByte == 31 || opByte == 41) {
                            int nX = (short)((script[readPos] & 255) + ((script[readPos + 1] & 255) << 8));
                            readPos += 2;
                            int nY = (short)((script[readPos] & 255) + ((script[readPos + 1] & 255) << 8));
                            readPos += 2;
                            if(currentStep <= blockStep) {
                                keyStep = blockStep;
                                keyX = nX;
                                keyY = nY;
                                if(opByte == 12) {
                                    // Subtracts half of the 240 by 260 view, so the point ends up
                                    // in the middle of the screen.
                                    keyX -= 240 / 2;
                                    keyY -= 260 / 2;
                                }

                                // Camera targets are clamped so the view stays inside the level.
                                // Example: levWidth 1000 keeps keyX within 0 to 760.
                                if(opByte == 11 || opByte == 12) {
                                    if(keyX < 0) {
                                        keyX = 0;
                                    } else if(keyX > levWidth - 240) {
                                        keyX = levWidth - 240;
                                    }

                                    if(keyY < 0) {
                                        keyY = 0;
                                    } else if(keyY > levHeight - 260) {
                                        keyY = levHeight - 260;
                                    }
                                }
                            }

                            // A type 3 actor on step 0 snaps to its first keyframe instead of
                            // sliding there from its spawn point.
                            if(type == 3 && currentStep == 0 && blockStep == 0) {
                                scriptActor.posX = nX;
                                scriptActor.posY = nY;
                            }
                        }
                        // Animation actions
                        else if(opByte == 22 || opByte == 32 || opByte == 42) {
                            if(blockStep <= currentStep) {
                                int anim = script[readPos];
                                if(anim < 0) {
                                    anim += 256;
                                }

                                scriptActor.forceAnim(anim);
                            }

                            readPos++;
                        }
                        // Flag actions
                        else if(opByte == 23 || opByte == 24 || opByte == 43 || opByte == 44) {
                            int flagBits = script[readPos] & 0xFF;
                            int flagByte = script[readPos + 1] & 0xFF;
                            flagBits = flagBits | flagByte << 8;
                            flagByte = script[readPos + 2] & 0xFF;
                            flagBits = flagBits | flagByte << 16;
                            flagByte = script[readPos + 3] & 0xFF;
                            flagBits = flagBits | flagByte << 24;
                            if(blockStep <= currentStep) {
                                if(opByte == 23 || opByte == 43) { // apply actions
                                    if((flagBits & 1) != 0) {
                                        // Bit 0 of the low half is copied to bit 16, so after the
                                        // shift it reaches flags bit 0, the facing bit. Only the
                                        // upper 16 bits of the value reach flags.
                                        flagBits |= 65536;
                                    }

                                    scriptActor.flags |= flagBits >> 16;
                                    scriptActor.facingLeft = (scriptActor.flags & 1) != 0;
                                } else { // remove actions
                                    if((flagBits & 1) != 0) {
                                        flagBits |= 65536;
                                    }

                                    scriptActor.flags &= ~(flagBits >> 16);
                                }
                            }

                            // 24 and 44 resync facingLeft from the flags on every pass, even
                            // before their step.
                            if(opByte == 24 || opByte == 44) {
                                scriptActor.facingLeft = (scriptActor.flags & 1) != 0;
                            }

                            readPos += 4;
                        }
                        // script events with one to three arguments
                        else if(opByte >= 34 && opByte <= 39) {
                            if(opByte <= 36) {
                                int id = (script[readPos] & 255) + ((script[readPos + 1] & 255) << 8);
                                readPos += 2;
                                target = findActorById(id);
                            }

                            // 34 and 37 take one argument, 35 and 38 take two, and 36 and 39 take
                            // three. 34 to 36 also carry an actor id first.
                            int count = (opByte - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            if(count >= 1) {
                                arg1 = (script[readPos] & 255) + ((script[readPos + 1] & 255) << 8);
                                readPos += 2;
                            }

                            if(count >= 2) {
                                arg2 = (script[readPos] & 255) + ((script[readPos + 1] & 255) << 8);
                                readPos += 2;
                            }

                            if(count >= 3) {
                                arg3 = (script[readPos] & 255) + ((script[readPos + 1] & 255) << 8);
                                readPos += 2;
                            }

                            // An event with an actor id reaches applyScriptEvent only when
                            // findActorById returned null for it. Events 37 to 39 always reach it
                            // on their step.
                            if(target != null) {
                                target = null;
                            } else if(blockStep == currentStep) {
                                applyScriptEvent(arg1, arg2, arg3, count);
                            }
                        }
                    }

                    // The read position moves past a block only once its step has been reached. A
                    // block for a later step is parsed again on every call, which lets its
                    // keyframe steer the interpolation below.
                    if(blockStep == currentStep) {
                        scriptOffsets[tableIndex][i] = readPos;
                    } else if(blockStep < currentStep) {
                        scriptOffsets[tableIndex][i] = readPos;
                    }

                    // more stays true only when every script in the table has run out of data. A
                    // finished type 3 script also removes its actor.
                    if(scriptOffsets[tableIndex][i] < script.length - 2) { // more data
                        more = false;
                    } else if(type == 3) {
                        removeActor(scriptActor);
                    }

                    // move toward the current keyframe
                    if(keyStep >= 0) {
                        if(type == 1) {
                            cameraX += (keyX - cameraX) / (keyStep - currentStep + 1);
                            cameraY += (keyY - cameraY) / (keyStep - currentStep + 1);
                            storeViewport();
                        } else {
                            scriptActor.posX += (keyX - scriptActor.posX) / (keyStep - currentStep + 1);
                            scriptActor.posY += (keyY - scriptActor.posY) / (keyStep - currentStep + 1);
                            scriptActor.isOnScreen();
                            // For kind2 8 the parent is moved onto the actor, with its last and
                            // current positions made equal.
                            if(scriptActor.kind2 == '\b' && scriptActor.parent != null) {
                                scriptActor.parent.lastX = scriptActor.posX;
                                scriptActor.parent.lastY = scriptActor.posY;
                                scriptActor.parent.posX = scriptActor.posX;
                                scriptActor.parent.posY = scriptActor.posY;
                            }
                        }
                    }
                }
            }

            if(more || scriptJump) {
                scriptJump = false;
                // mode 0 only stops the table. The forced-level outcome is resolved only on the
                // endTable path.
                if(mode == 0) {
                    setTableIdle(tableIndex);
                    return;
                }

                endTable(tableIndex);
                if(promptActive) {
                    promptActive = false;
                    scriptsHalted = false;
                    Actor.stopTracking();
                    removeActor(player.parent);
                    player.parent = null;
                    // With the continue key the player loses a fifth of hp, rounded down, and
                    // never drops below 1. For example, 50 becomes 40 and 4 stays 4. Without it
                    // promptMissTable is loaded and the health loses a third, so 60 becomes 40.
                    if(promptKeyHit) {
                        setTableActive(indexOfTable(promptHitTable));
                        Actor.promptActor.health -= Actor.promptActor.health / 5;
                        if(Actor.promptActor.health <= 0) {
                            Actor.promptActor.health = 1;
                            return;
                        }
                    } else {
                        setTableActive(indexOfTable(promptMissTable));
                        health -= health / 3;
                    }
                }
            }
        }
    }

    static final void applyScriptEvent(int event, int second, int third, int count) {
        // Only two-argument events act here. One- and three-argument events are ignored.
        if(count == 1) {
            return;
        }

        if(count == 2) {
            switch(event) {
                case 0:
                    transitionEnd = 130;
                    transitionStep = 35;
                    return;

                case 1:
                    transitionStep = 35;
                    return;

                case 2:
                    transitionStep = 0;
                    return;

                case 3:
                    setState(15);
                    break;

                default:
                    break;
            }
        }
    }

    // number of argument bytes that follow an opcode
    static final int argCount(int opcode) {
        // opcode must lie from 100 up to 100 + opArgSizes.length - 1.
        return opArgSizes[opcode - 100];
    }

    // runs the opcode only on its own step; returns the size of its arguments
    static final int runOp(int opcode, byte[] script, int pc, int currentStep, int blockStep, Actor scriptActor) {
        int argSize = argCount(opcode);
        // Opcodes act only on the step that equals their block's step. On every other step their
        // bytes are just skipped.
        if(currentStep == blockStep) {
            switch(opcode) {
            case 100:
                short targetId = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8)); // actor index
                short action = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                short flag = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                Actor target = findActorById(targetId);
                target.applyAction(action, flag);
                break;

            case 101:
                short tableId = (short)((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                // scriptJump makes runScripts end this table after the current pass.
                scriptJump = true;
                setTableActive(indexOfTable(tableId));
                break;

            case 114:
                promptIndex = randomRange(0, 5);
                // The prompt is placed at the centre of the 240 by 260 view. promptIndex also picks the
                // continue key checked in runScripts, so promptSprites and promptKeys need an
                // entry for every value randomRange returns here.
                player.spawnPrompt(promptSprites[promptIndex], cameraX + 120, cameraY + 130);
                promptHitTable = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                promptMissTable = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                promptActive = true;
                promptKeyHit = false;
                break;

            case 106:
                int operand = script[pc++] & 0xFF;
                if(scriptActor.isPickup()) {
                    scriptActor.setState(operand);
                    break;
                }

                scriptActor.state = operand;
                break;

            case 115:
                scriptsHalted = false;
                break;

            case 104:
                short removeId = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                removeActorById(removeId);
                break;

            case 103:
                stopTrack();
                break;

            case 102:
                short trackId = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                byte repeat = script[pc++];
                // A repeat byte of 0 is passed to playTrack as -1.
                if(repeat == 0) {
                    repeat = -1;
                }

                playTrack(trackId, repeat);
                break;

            case 105:
                int id = script[pc++] & 0xFF;
                // Id 0 stops tracking instead of starting it.
                if(id == 0) {
                    Actor.stopTracking();
                    break;
                }

                Actor.startTracking(id, 0);
                break;

            case 109:
                scriptActor.animation.translucent = true;
                scriptActor.animation.tintColor = 17 * 8;
                break;

            case 110:
                scriptActor.animation.translucent = false;
                break;

            case 107:
            case 108:
                operand = script[pc++] & 0xFF;
                int nextByte = script[pc++] & 0xFF;
                operand = operand | nextByte << 8;
                nextByte = script[pc++] & 0xFF;
                operand = operand | nextByte << 16;
                nextByte = script[pc++] & 0xFF;
                operand = operand | nextByte << 24;

                if(opcode == 107) {
                    scriptActor.flags |= operand;
                    // forceBehind is set only when the mask is exactly 4096, not when 4096 is one of
                    // several bits.
                    if(operand == 4096) {
                        forceBehind = true;
                    }
                } else {
                    scriptActor.flags &= ~operand;
                }

                break;

            case 111:
            case 116:
                int textTable = script[pc++] & 0xFF;
                // This local textIndex and textTable pick the string shown in the text box opened below.
                int textIndex = script[pc++] & 0xFF;
                int speakerId = script[pc++] & 0xFF;
                int side = script[pc++] & 0xFF;
                int levelX;
                int levelY;
                if(opcode == 111) {
                    levelX = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                    levelY = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                } else {
                    // Opcode 116 anchors the box at the actor's x and bounds[1], after computeBox
                    // refreshes them.
                    scriptActor.computeBox();
                    levelX = scriptActor.posX;
                    levelY = scriptActor.bounds[1];
                }

                // Only one text box can be open at a time. A request while dialogText is set is
                // dropped, and its bytes are still skipped by the caller.
                if(dialogText == null) {
                    dialogText = getString(textTable, textIndex);
                    speakerName = getString(0, 96 + speakerId);
                    slideInStep = 0;
                    portraitIndex = speakerId;
                    portraitSide = side;
                    // Ids 0 to 2 get a 175 pixel wrap width instead of 180.
                    int hasPortrait = portraitIndex != -1 && portraitIndex <= 2 ? 1 : 0;
                    textRenderer.currentPalette = 5;
                    textRenderer.wrapText('}' + dialogText, hasPortrait != 0 ? 175 : 180);
                    textScroll = 0;
                    // Stored relative to the camera, so the box position is in screen pixels.
                    dialogOriginX = levelX - cameraX;
                    dialogOriginY = levelY - cameraY;
                    beginState(5);
                }
                break;

            case 113:
                removeActor(scriptActor);
                break;

            case 112:
                int scale = script[pc++] & 0xFF;
                // 255 restores the default scale. Any other byte is passed to setScale.
                if(scale == 255) {
                    scriptActor.animation.resetScale();
                } else {
                    scriptActor.animation.setScale(scale, 10);
                }
                break;

            case 117:
                int stage = script[pc] & 0xFF;
                curtainActive = true;
                curtainStage = stage;
                anchorX = scriptActor.posX;
                anchorY = scriptActor.posY;
                currentIndex = 0;
                pc++;
                int delay = script[pc] & 0xFF;
                effectTimer = delay;
                break;

            case 114+6: // 120:
                scriptActor.variant = script[pc++] & 0xFF;
                break;

            case 114 + 7: // 121:
                beginState(18);
                fadeFrame = 0;
                break;

            case 119:
                beginState(17);
                fadeFrame = 0;
                Sprite.useAltCodec = false;
                break;

            default:
                break;
            }
        }

        return argSize;
    }

    // true writes the seed record, false reads it
    public static final void saveGame(boolean save) {
        RecordStore rs = null;
        try {
            // Record 1 is the first record added to an empty store, so it is the only record read
            // or overwritten.
            if((rs = RecordStore.openRecordStore("/dvseed.sav", true)).getNumRecords() <= 0) {
                // Loading from an empty store returns with seedLoaded unchanged.
                if(!save) {
                    rs.closeRecordStore();
                    return;
                }

                rs.addRecord(saveData, 0, seedSize);
            } else if(save) {
                rs.setRecord(1, saveData, 0, seedSize);
            } else {
                rs.getRecord(1, saveData, 0);
                seedLoaded = true;
            }

            rs.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
            // A failed read or write still closes the store it opened.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch(Exception closeError) {
            }
        }
    }

    /** The health and energy gauges and pieces, at save bytes 64 to 75. */
    private static void writeGauges() {
        writeShort(saveData, 64, (short) maxHealth);
        writeShort(saveData, 66, (short) health);
        writeShort(saveData, 68, (short) healthPieces);
        writeShort(saveData, 70, (short) maxEnergy);
        writeShort(saveData, 72, (short) energy);
        writeShort(saveData, 74, (short) energyPieces);
    }

    /**
     * Writes the checkpoint that the main menu's Continue, restoreState and readConfig read back
     * (level, progress, player, upgrades, gauges, score and flags) and saves it.
     */
    static final void saveCheckpoint() {
        writeByte(saveData, 14, (byte) levelIndex);
        writeByte(saveData, 15, (byte) maxLevel);
        writeShort(saveData, 16, (short) 1);
        writeShort(saveData, 18, (short) player.posX);
        writeShort(saveData, 20, (short) player.posY);
        writeShort(saveData, 22, (short) (player.facingLeft ? 1 : 0));
        writeShort(saveData, 24, (short) (levelCompleted ? 1 : 0));
        writeShort(saveData, 26, (short) player.state);
        writeShort(saveData, 28, (short) Actor.frameCounterA);
        writeShort(saveData, 30, (short) Actor.activeSide);
        for (int i = 0; i < 2; ++i) {
            writeShort(saveData, 32 + 2 * i, (short) Actor.upgradeLevels0[i]);
            writeShort(saveData, 36 + 2 * i, (short) Actor.upgradeLevels1[i]);
            writeShort(saveData, 40 + 2 * i, (short) Actor.upgradeLevels3[i]);
            writeShort(saveData, 44 + 2 * i, (short) Actor.upgradeLevels2[i]);
        }
        for (int i = 0; i < 8; ++i) {
            writeShort(saveData, 48 + 2 * i, (short) upgradePaid[i]);
        }
        writeGauges();
        writeInt(saveData, 76, score);
        // the ids of the actors taken out of this level for good, as loadLevelTables reads them
        if (levelIndex < 11) {
            writeShort(saveData, 90 + 2 * levelIndex, (short) levelIdCount);
            for (int i = 0; i < 30; ++i) {
                writeShort(saveData, 112 + levelIndex * 60 + 2 * i, levelIds[i]);
            }
        }
        boolean[] flags = {Actor.canFlee, Actor.keyRight, Actor.keyUp, Actor.cameraLocked2, Actor.hasKey, Actor.alive,
                Actor.hasKeyA, Actor.allowSpecialA, Actor.deathPlayed, Actor.allowSpecialB, Actor.hasKeyF};
        for (int i = 0; i < flags.length; ++i) {
            writeByte(saveData, 781 + i, flags[i] ? 1 : 0);
        }
        for (int i = 0; i < 3; ++i) {
            writeByte(saveData, 802 + i, Actor.keyFlags[i]);
        }
        // level 6's group and level 9's chain, as loadLevel reads them back; -1 is none
        if (levelIndex == 6) {
            for (int i = 0; i < 3; ++i) {
                Actor member = Actor.groupMembers[i];
                writeShort(saveData, 792 + 2 * i, (short) (member == null ? -1 : member.id));
                if (member != null) {
                    saveActorToBuffer(member, i);
                }
            }
            System.arraycopy(Actor.groupMemberRecords, 0, saveData, 805, 54);
        }
        writeShort(saveData, 859, (short) activeId);
        writeShort(saveData, 861, (short) (cameraY + 2));
        for (int i = 0; i < actorSlotsUsed; ++i) {
            if (actors[i] != null && actors[i].linkId == activeId) {
                writeShort(saveData, 863, (short) (actors[i].posY - cameraY - 2));
            }
        }
        // a completed level has had its chain emptied by resetAll
        Actor head = Actor.chainActors[0];
        if (levelIndex == 9 && head != null) {
            writeShort(saveData, 865, (short) head.id);
            writeShort(saveData, 867, (short) Actor.removedActorId);
            writeShort(saveData, 869, (short) Actor.companionId);
            writeShort(saveData, 871, (short) head.mode);
            writeShort(saveData, 873, (short) targetX);
            writeShort(saveData, 875, (short) targetY);
            writeShort(saveData, 877, (short) deadZoneTop);
            saveActorState(head);
            for (int i = 0; i < 11; ++i) {
                saveActorRecord(Actor.chainActors[i], i);
            }
            System.arraycopy(Actor.chainHeadState, 0, saveData, 879, 28);
            System.arraycopy(Actor.chainRecords, 0, saveData, 907, 220);
        }
        saveGame(true);
    }

    public static final void addUnlockFlags(int flags) {
        // Only the low 8 bits are kept, so 0x1FF adds 0xFF.
        statusByte |= flags & 0xff;
    }

    private static void drawTitleScreen() {
        setClipRect(0, 0, 240, 260);
        if(menuImage == null) {
            loadSplashImage(0, true);
        }

        backdrop.drawAnchor(graphics, 0, 120, 120, 0, 0, 0);
        textRenderer.currentPalette = 0;
        textRenderer.drawText(graphics, "\u00a9 2008 NORTHWIND GAMES", 120, 240, 17);
        // The prompt blinks, shown on frames 6 to 9 of every 10.
        if(frameCount % 10 > 5) {
            textRenderer.drawText(graphics, getString(0, 106), 120, 210, 17);
        }

        // Any newly pressed key leaves the splash for state 2.
        if(anyKeyNewlyPressed()) {
            setState(2);
        }

    }

    /**
     * Gives each key code one bit. Digits '0' to '9' (48 to 57) map to bits 0 to 9, '#' to 1024,
     * '*' to 2048, and the negative device keys to higher bits. Any other code gives 0 and is
     * ignored.
     */
    private static int keyToMask(int keyCode) {
        switch(keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }

        return 0;
    }

    // advances through the cheat key sequence; a wrong key restarts it
    private static boolean checkCheatCode() {
        // Reads keys newly pressed this frame. Frames with no new press keep the position. A wrong
        // key restarts from 0 without counting as the first key.
        if(isKeyNewlyPressed(cheatKeys[cheatPos])) {
            ++cheatPos;
            if(cheatPos == cheatKeys.length) {
                cheatPos = 0;
                startTrack(-1);
                // Clearing the keys keeps the last key of the sequence from also acting in the
                // game.
                clearKeys();
                godMode = true;
                return true;
            }
        } else if(anyKeyNewlyPressed()) {
            cheatPos = 0;
        }

        return false;
    }

    /**
     * Runs once per frame. It moves the keys gathered by keyPressed and keyReleased into
     * keysPressed and keysReleased. lastPressed and pressAge are taken from the previous frame's
     * values before those are replaced.
     */
    public static final void updateKeys() {
        if(keysPressed != 0) {
            lastPressed = keysPressed;
            pressAge = 0;
        }

        if(keysReleased != 0) {
            holdFrames = -1;
        }

        ++pressAge;
        // A change in the held set, or no key held, ends the current hold. During player actions 5
        // and 6 a hold of 2 frames or fewer sets Actor.shortPress, and a longer hold clears it.
        if(keysHeld != keysHeldRaw || keysHeld == 0) {
            if(player != null && (player.action == 5 || player.action == 6) && holdFrames >= 0) {
                if(holdFrames <= 2) {
                    Actor.shortPress = true;
                } else {
                    Actor.shortPress = false;
                }
            }

            holdFrames = -1;
        }

        if(keysHeld != 0) {
            ++holdFrames;
        }

        keysHeld = keysHeldRaw;
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * Presses go into the pending masks and are seen as new after the next updateKeys. In
     * pointerDown the new key replaces every other key.
     */
    protected final void keyPressed(int keyCode) {
        if(pointerDown) {
            pressedKey = keyCode;
            pendingPressed = keyToMask(keyCode);
            keysHeld = pendingPressed;
            keysHeldRaw = pendingPressed;
        } else {
            pendingPressed |= keyToMask(keyCode);
            keysHeld |= pendingPressed;
            keysHeldRaw |= pendingPressed;
        }
    }

    protected final void keyReleased(int keyCode) {
        // The released key's bit is cleared. Only outside pointerDown, when the released key is
        // the one stored in pressedKey, are all keys cleared.
        if(pointerDown || pressedKey != keyCode) {
            pendingReleased |= keyToMask(keyCode);
            keysHeldRaw &= ~pendingReleased;
            keysHeld &= ~pendingReleased;
        } else {
            pendingReleased = keyToMask(keyCode);
            keysHeldRaw = 0;
            keysHeld = 0;
        }

    }

    /**
     * Tests keysHeld, the keys currently down.
     */
    public static final boolean isKeyDown(int mask) {
        if((keysHeld & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tests keysPressed, the keys that went down since the previous update.
     */
    public static final boolean isKeyNewlyPressed(int mask) {
        if((keysPressed & mask) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isKeyTapped(int mask) {
        // True when the same set of new presses repeats fewer than 5 updates after the previous
        // one, i.e. a quick double press.
        if(((keysPressed & mask) != 0) && keysPressed == lastPressed && pressAge < 5) {
            return true;
        }

        return false;
    }

    public static final boolean anyKeyNewlyPressed() {
        if(keysPressed != 0) {
            return true;
        }

        return false;
    }

    /**
     * Also drops pending presses and releases so none reach the next updateKeys. holdFrames and
     * lastPressed are kept.
     */
    public static final void clearKeys() {
        keysHeld = keysHeldRaw = 0;
        keysReleased = keysPressed = 0;
        pendingReleased = pendingPressed = 0;
    }

    public static final void drawSnow() {
        if(isSnowLevel()) {
            // The particle arrays and particlesReady are shared with drawSparks, so whichever
            // effect runs first fills them.
            if(!particlesReady) {
                for(int j = 0; j < 20; ++j) {
                    particleX[j] = (short)(j * 16);
                    particleY[j] = (short)((randomRange(0, 100)) * 260 / 100);
                    particleFrame[j] = (byte)randomRange(0, 5);
                    particleVariant[j] = (byte)randomRange(0, 5);
                    particleSpeedY[j] = (byte)(1 + randomRange(0, 4));
                    particleSpeedX[j] = (byte)randomRange(0, 5);
                    // Each particle switches between its own sideways speed and 0 or 4 on the rare
                    // random swap below.
                    if(particleSpeedX[j] > 2) {
                        particleNextSpeedX[j] = 0;
                    } else {
                        particleNextSpeedX[j] = 4;
                    }

                    if(randomRange(0, 2) == 0) {
                        particleSpeedX[j] = (byte)(-particleSpeedX[j]);
                    }
                }

                particlesReady = true;
            }

            byte i = 0;
            // Levels 7 and 9 with hiddenLayer -2 use the frames starting at 12 instead of 7.
            if((levelIndex == 7 || levelIndex == 9) && hiddenLayer == -2) {
                i = 1;
            }

            sprites[44].currentPalette = 0;

            for(int l = 0; l < 20; ++l) {
                // In states 14 and 31 the particles stay still but are still drawn.
                if(state != 14 && state != 31) {
                    particleY[l] -= particleSpeedY[l];
                    particleX[l] += particleSpeedX[l];
                    if(randomRange(0, 300) == 0) {
                        byte h = particleSpeedX[l];
                        particleSpeedX[l] = particleNextSpeedX[l];
                        particleNextSpeedX[l] = h;
                    }

                    while(particleY[l] < 0) {
                        particleY[l] += 260;
                    }

                    while(particleY[l] > 260) {
                        particleY[l] -= 260;
                    }

                    while(particleX[l] > 240) {
                        particleX[l] -= 240;
                    }

                    while(particleX[l] < 0) {
                        particleX[l] += 240;
                    }
                }

                sprites[44].drawAllParts(graphics, (i == 1 ? 12 : 7) + particleFrame[l], 0, particleX[l], particleY[l], 0, 0, 0);
            }

        }
    }

    public static final void drawSparks() {
        if(isSparkLevel() && countBK != 1) {
            if(!sparksEnabled) {
                return;
            }

            if(!particlesReady) {
                for(int l = 0; l < 30; ++l) {
                    particleX[l] = (short)(l * 8);
                    particleY[l] = (short)((randomRange(0, 100)) * 260 / 100);
                    particleSpeedY[l] = (byte)(10 + randomRange(0, 8));
                    particleSpeedX[l] = (byte)(7 + randomRange(0, 6));
                    particleColor[l] = (byte)randomRange(0, 3);
                }

                particlesReady = true;
            }

            setColor(-1428431909);

            // sparkCount must not exceed 30, the number of particles set up above.
            for(int h = 0; h < sparkCount; ++h) {
                if(state != 14 && state != 31) {
                    particleY[h] += particleSpeedY[h];
                    particleX[h] -= particleSpeedX[h];

                    while(particleY[h] < 0) {
                        particleY[h] += 260;
                    }

                    while(particleY[h] > 260) {
                        particleY[h] -= 260;
                    }

                    while(particleX[h] > 240) {
                        int spts = particleX[h];
                        particleX[h] = (short)(spts - 240);
                    }

                    while(particleX[h] < 0) {
                        int spts = particleX[h];
                        particleX[h] = (short)(spts + 240);
                    }
                }

                setColor(arcColors[particleColor[h]]);
                // Each spark is a line from its point to 7 left and 13 down, the direction it
                // moves.
                drawLine(particleX[h], particleY[h], particleX[h] - 7, particleY[h] + 13);
            }

            // occasional full-screen flash
            int spts;
            if((spts = randomRange(0, 500)) == 40 && !flashActive) {
                flashActive = true;
                flashFrame = 0;
                flashLong = randomRange(0, 3) == 0;
            }

            // A normal flash draws flashColors[0] and then flashColors[1] on two frames. With
            // flashLong only flashColors[0] is drawn, for one frame. State 14 holds the flash
            // without advancing it.
            if(flashActive && state != 14) {
                int i = flashFrame++;
                if(flashLong) {
                    setColor(flashColors[0]);
                    fillRect(0, 0, 240, 260);
                    flashActive = false;
                } else if(i <= 1) {
                    setColor(flashColors[i]);
                    fillRect(0, 0, 240, 260);
                } else {
                    flashActive = false;
                }
            }

        }
    }


    /**
     * Draws three arcs spaced 15 degrees of phase apart around the player, each growing and
     * shrinking with its phase. For phase 95 the size is 85 * 70 / 90 = 66, and the drawn half
     * flips at 90.
     */
    public static final void drawArcs(boolean reverse, int type )
    {
        setColor( 0x33FFFF00 );// translucent yellow
        int angle= 0, angleStart= 0;
        if(type==0)//horizontal arcs
        {
            for( int i=0; i<3; i++)
            {
                angle= ( arcAngleH + i*15 ) % 180;

                if(reverse)
                {
                    if(angle<90)
                    {
                        arcWidth= angle*70/90;
                        angleStart= 270;
                    }
                    else
                    {
                        arcWidth= (180-angle)*70/90;
                        angleStart= 90;
                    }
                }
                else
                {
                    if(angle<90)
                    {
                        arcWidth= angle*70/90;
                        angleStart= 90;
                    }
                    else
                    {
                        arcWidth= (180-angle)*70/90;
                        angleStart= 270;
                    }
                }
                setColor( arcColors[ i ] );//cycle through all three colours
                // Each arc is drawn twice, one pixel apart, for a thicker line.
                drawArc( player.posX-arcWidth/2-cameraX , player.posY-30-35-cameraY , arcWidth, 70,  angleStart, 180 );
                drawArc( player.posX-arcWidth/2+1-cameraX , player.posY-30-35-cameraY , arcWidth, 70,  angleStart, 180 );
            }
            arcAngleH= ( arcAngleH+3 ) % 180;

        }
        else if(type==1)//vertical arcs
        {
            for( int i=0; i<3; i++)
            {
                angle= ( arcAngleV + i*15 ) % 180;

                if(reverse)
                {
                    if( angle<90 )
                    {
                        arcHeight= angle*70/90;
                        angleStart= 180;
                    }
                    else
                    {
                        arcHeight= (180-angle)*70/90;
                        angleStart= 0;
                    }
                }
                else
                {
                    if(angle<90)
                    {
                        arcHeight= angle*70/90;
                        angleStart= 0;
                    }
                    else
                    {
                        arcHeight= (180-angle)*70/90;
                        angleStart= 180;
                    }
                }
                setColor( arcColors[ i ] );
                drawArc( player.posX-35-cameraX, player.posY-30-arcHeight/2-cameraY, 70, arcHeight,  angleStart, 180 );
                drawArc( player.posX-35-cameraX, player.posY-30-arcHeight/2+1-cameraY, 70, arcHeight,  angleStart, 180 );
            }
            arcAngleV= ( arcAngleV+4 ) % 180;
        }
        else if(type==888)
        {
            // Skips the drawing, but still advances the phase, whenever the divisor below would be
            // zero.
            if(arcAngleV==0 || arcAngleV== 180 || cos(arcAngleV)==0)
            {
                arcAngleV= (arcAngleV+1)%45;
                return;
            }
            int r2 = 8960 / cos(arcAngleV);

            int r3 = 35 * sin(arcAngleV) * cos(45) / cos(arcAngleV) >> 8;
            System.out.println("r2  "+r2);
            System.out.println("r3  "+r3);
            if(reverse)
                drawArc( player.posX+r3-r2-cameraX, player.posY-30+r3-r2  -cameraY
                    , r2*2, r2*2,  135-arcAngleV  , arcAngleV*2);
            else
                drawArc( player.posX-r3-r2-cameraX, player.posY-30-r3-r2  -cameraY
                    , r2*2, r2*2,  315-arcAngleV  , arcAngleV*2);
            // This type wraps arcAngleV at 45, while type 1 wraps the same field at 180.
            arcAngleV= (arcAngleV+1)%45;

        }
    }



    public static final boolean isSnowLevel()
    {
        return (levelIndex == 6 || levelIndex == 9 || levelIndex == 8 || levelIndex == 7);
    }


    public static final boolean isTrailLevel()
    {
        return (levelIndex == 0 || levelIndex == 1);
    }


    public static final boolean isSparkLevel()
    {
        return (levelIndex == 2 || levelIndex == 3);
    }


    /**
     * Passes the map id first to loadSprite. Any failure is dropped, so loading goes on without
     * that map.
     */
    private static void loadSpriteSafely( int stageID, int mapID )
    {
        try
        {
            loadSprite( mapID, stageID );
        }
        catch( Exception exception )
        {
        }
    }


    /**
     * The stripe length is stripeHeight times 24, capped at 10 so it never exceeds the 240-pixel
     * width. For example, 5 gives 120 pixels.
     */
    private static void drawStripes( int lineCount, int stripeHeight, int yTopOffset )
    {
        if( stripeHeight > 10 )
            stripeHeight = 10;
        for( int line = 0; line < lineCount; line++ )
        {
            // even lines grow from the left, odd lines from the right
            if( line % 2 == 0 )
                drawLine( 0, line + yTopOffset, stripeHeight * 24, line + yTopOffset );
            else
                drawLine( 240 - stripeHeight * 24, line + yTopOffset, 240, line + yTopOffset );
        }
    }


    /**
     * When fill is set, paints a (width+1) by (height+2) block in blockColor. It then draws the
     * sides in lineColor: the top over the block's first row, the other three just outside it. The
     * corners are left open.
     */
    private static void drawFramedRect( int x, int y, int width, int height, boolean fill, int lineColor, int blockColor )
    {
        if( fill )
        {
            setColor( blockColor );
            fillRect( x, y, width + 1, height + 2 );
        }
        setColor( lineColor );
        drawLine( x, y, x + width, y );
        drawLine( x - 1, y + 1, x - 1, y + 1 + height );
        drawLine( x, y + height + 2, x + width, y + height + 2 );
        drawLine( x + width + 1, y + 1, x + width + 1, y + 1 + height );
    }


    private static void drawLevelSelect( boolean mapSelectMode )
    {
        String caption;
        if( transitionState != 2 )
        {
            if( mapIndex >= 7 && mapIndex <= 9 )
            {
                if( backMap != null )
                {
                    scrollTo( mapTicks, 0, true );
                    drawMap( mapTicks, 0, 2 );
                }
                drawMap( mapTicks, 0, 1 );
            }
            else
            {
                if( mapIndex != 10 && backMap != null )
                    scrollTo( mapTicks >> 3, 0, true );
                if( mapIndex != 10 && backMap != null )
                    drawMap( mapTicks >> 2, 0, 2 );
                drawMap( mapTicks, 0, 1 );
            }
            // The saved maxLevel is put back when the toggle is turned off.
            if( isKeyNewlyPressed( 2048 ) && mapSelectMode && godMode )
            {
                // toggles all levels unlocked
                allLevelsUnlocked = !allLevelsUnlocked;
                if( allLevelsUnlocked )
                {
                    savedMaxLevel=  maxLevel;
                    maxLevel= 11;
                }
                else
                    maxLevel= savedMaxLevel;
            }
        }
        if( !mapSelectMode && transitionState < 2 )
        {
            setColor( 0x55000000 );
            fillRect( 0, 0, 240, 260 );
        }
        setColor( 0 );
        fillRect( 0, 0, 240, 62 );
        if( !mapSelectMode )
            fillRect( 0, 213, 240, 90 );
        else
            fillRect( 0, 178, 240, 125 );
        if( levelSelectImage == null )
            loadSplashImage( 0, false );
        drawImage( levelSelectImage, 115, 2, 17 );
        sprites[33].drawAnchor( graphics, !mapSelectMode ? 38 : 37, 120, 130, 0, 0, 0 );
        if( mapSelectMode )
        {
            if( maxLevel !=0 )
            {
                // left and right arrow selectors
                int leftFrames = isKeyNewlyPressed( 4112 ) ? 2 : 1;
                sprites[33].drawAllParts( graphics, 16, menuFocusTick % leftFrames, 65, 210, 0, 0, 0 );
                int rightFrames = isKeyNewlyPressed( 8256 ) ? 2 : 1;
                sprites[33].drawAllParts( graphics, 12, menuFocusTick % rightFrames, 173, 210, 0, 0, 0 );
            }
            sprites[33].drawAnchor( graphics, 69, 70, 205, 0, 0, 0 );
            if( cursorAnimating )
            {
                sprites[33].drawAllParts( graphics, 9, frameCount % 4, 70, 205, 0, 0, 0 );
                // The confirm animation ends on its fourth frame and only then accepts input
                // again.
                if( frameCount % 4 == 3 )
                {
                    cursorAnimating = false;
                    confirmFinished = true;
                    softkeyReady = true;
                    frameCount=0;
                }
                else
                    softkeyReady = false;
            }
            textRenderer.currentPalette = 5;
            String label= getString( 0, 43 );

            textRenderer.drawText( graphics, ( label + " " + ( mapIndex + 1 ) ), 120, 220, 0x3 );
        }
        if( !mapSelectMode )
            caption = getString( 0, 41 );
        else
            caption= getString( 0, 44+mapIndex);
        textRenderer.drawText( graphics, caption, 120, ( !mapSelectMode ? 227 : 242 ), 3 );
        // Transition states: 1 opens the stripes, 2 loads the stage, 3 closes them, and 0 is idle.
        if( transitionState == 1 )
        {
            drawStripes( mapSelectMode?198: 162, wipeRadius, 62 );
            wipeRadius++;
            // wipeRadius is left at 12, so the first closing frame draws with 11, which drawStripes
            // caps at 10.
            if( wipeRadius >= 11 )
            {
                wipeRadius = 12;
                transitionState = 2;
                menuTimer=0;
            }
        }
        else if( transitionState == 3 )
        {
            wipeRadius--;
            drawStripes( mapSelectMode?198: 162, wipeRadius, 62 );
            if( wipeRadius <= 0 )
                transitionState = 0;
        }
        else if( transitionState == 2 || transitionState == 1 && wipeRadius >= 9 )
        {
            // Also drawn in the last opening frames, once wipeRadius reaches 9.
            fillRect( 0, 62, 240, 198+(mapSelectMode?0:35) );
            Actor.drawWheel( 120, mapSelectMode?120: 145,120, ( mapSelectMode?120: 145), 40,35,  3* frameCount, true );
            textRenderer.currentPalette = 5;
            textRenderer.drawText( graphics, ( getString( 0, 26 ) ), 120, 180+(mapSelectMode?0:25), 0x11 );
        }
        if( mapSelectMode )
        {

            int lastPoint= -1;
            int rowID;
            // stageIndex runs from 11 to 15, so rowID runs from 0 to 4, and stageStartMap needs an
            // entry for rowID + 1.
            rowID= stageIndex-11;
            byte[] mapPoints =stagePaths[rowID];
            byte[]pointCoords=stagePoints[rowID];

            // Index of the last map in this stage; when maxLevel is at or before it, only the
            // points up to the reached map are drawn.
            int stageLastMap = stageStartMap[rowID+1]-1;

            // limit the drawn points when the last reached map lies in this stage
            if( stageLastMap >= maxLevel )
                lastPoint = mapPoints[maxLevel - stageStartMap[rowID]];
            int pointIndex = 0;
            // On the first stage, the first four points are skipped unless every map is reached.
            if( maxLevel != 11&&rowID==0 )
                pointIndex=4;
            // draw the stage's points
            for( ; pointIndex < pointCoords.length>> 1 && ( lastPoint <= 0 || pointIndex < lastPoint ); pointIndex++ )
            {
                // Point coordinates are stored as x, y pairs relative to 120, 200.
                int iX = 120 + pointCoords[ pointIndex << 1 ]  ;
                int iY=  200 + pointCoords[ ( pointIndex << 1 ) + 1 ];
                if( moveState != 2 && cursorPoint == pointIndex )
                    drawFramedRect( iX-2, iY-2, 4, 4, true,0xEAEAEA,0xEC3800);
                else
                    drawFramedRect(iX-1,iY-1,2,2,true,0xC79344,0x400802);
            }
            // draw the map icons along the path
            for( int index = 0; index < mapPoints.length-1; index++ )
                sprites[33].drawAnchor( graphics, 40, 120 + pointCoords[mapPoints[ index ] << 1], 200 + pointCoords[( mapPoints[ index ]<<1) + 1 ],  0, 0, 0);
            if( moveState == 2 )
                // marker on the selected map
                sprites[33].drawAllParts( graphics, 2, mapTicks%8, 120 + mapMarkers[(mapIndex<<1)], 204 + mapMarkers[( (mapIndex<<1)+1 )] - 4, 0, 0, 0 );
        }
        // In map select, the map animation pauses during a transition.
        if( transitionState == 0 || !mapSelectMode )
            mapTicks++;
    }


    /**
     * Finds the cursor's path point and the next target from mapIndex. Stages 0 and 2 hold two
     * maps and the rest three. For stageIndex 13, the first 5 maps belong to earlier stages, so
     * mapIndex 6 is local map 1.
     */
    private static void computeSelection()
    {
        int mapsBefore = 0;
        int stageRow = stageIndex-11;
        // count the maps of the preceding stages
        for( int index = 0; index < stageRow; index++ )
        {
            if( index == 0 || index == 2 )
                mapsBefore += 2;
            else
                mapsBefore += 3;
        }
        int map = mapIndex-mapsBefore;
        cursorPoint = stagePaths[stageRow][map];
        // Leaving a stage's first map backwards heads for point 0.
        if( map == 0 && movingBack )
            targetPoint = 0;
        else if( movingBack )
            targetPoint = stagePaths[stageRow][map-1];
        else
            targetPoint = stagePaths[stageRow][map+1];
    }


    /**
     * Steps mapIndex by one and wraps stageIndex within 11 to 15. A stage change starts a
     * transition.
     */
    private static void moveCursor( boolean negative )
    {
        if( negative )
        {
            mapIndex--;
            if( mapIndex < stageStartMap[stageIndex-11] )
            {
                stageIndex--;
                if( stageIndex < 11 )
                    stageIndex = 15;
                transitionState = 1;
                // Below map 0, the index wraps to 10 only when all 11 maps are reached. Otherwise
                // it stays at 0 with no transition.
                if( mapIndex < 0 )
                {
                    if( maxLevel == 11 )
                    {
                        mapIndex = 10;
                        return;
                    }
                    stageIndex= 11;
                    mapIndex= 0;
                    transitionState= 0;
                    return;
                }
            }
        }
        
        else
        {
            mapIndex++;
            if( mapIndex >= stageStartMap[stageIndex-11+1] )
            {
                stageIndex ++;
                if( stageIndex > 15 )
                    stageIndex = 11;
                transitionState = 1;

                // Past map 10, the index wraps to 0 only when all 11 maps are reached. Otherwise
                // it stays at 10 with no transition.
                if( mapIndex >= 11 )
                {
                    if( maxLevel == 11 )
                    {
                        mapIndex = 0;
                        return;
                    }
                    stageIndex= 15;
                    mapIndex= 10;
                    transitionState= 0;
                }
            }
        }
    }


    /**
     * One frame of map selection. moveState 0 means the cursor walks along the path, 1 means it
     * reached a target, and 2 means it rests on a map and takes input.
     */
    private static void updateLevelSelect()
    {
        drawLevelSelect( true );
        if( transitionState != 2 )
        {
            String rightLabel = getString(0,18);
            String leftLabel = getString( 0, 17 );
            showMessage( rightLabel , leftLabel );
        }
        // The cursor moves one path point per frame and stops only on an exact match with
        // targetPoint.
        if( moveState != 2 )
        {
            if( movingBack )
                cursorPoint--;
            else
                cursorPoint++;
            if( cursorPoint == targetPoint )
            {
                moveState++;
                if( moveState == 1 )
                {
                    if( movingBack )
                        moveCursor( true );
                    else
                        moveCursor( false );
                    // The move crossed into another stage, so the walk continues on that stage's
                    // path. Going back it starts at its last point; going forward it starts at
                    // point 0.
                    if( transitionState == 1 )
                    {
                        if( movingBack )
                        {
                            int size = stagePaths[stageIndex-11].length;
                            targetPoint = stagePaths[stageIndex-11][size-2];
                            cursorPoint = stagePaths[stageIndex-11][size-1];
                        }
                        else
                        {
                            cursorPoint= 0;
                            targetPoint= stagePaths[stageIndex-11][ 0];
                        }
                    }
                    else
                        moveState = 2;
                }
            }
        }
        // Keys are read only after the cursor has stopped, and only while no stage transition
        // runs.
        if( moveState != 0 )
        {
            if( transitionState == 0 )
            {
                if( isKeyNewlyPressed( 0x2040 ) )// right
                {
                    // Maps beyond maxLevel cannot be entered.
                    if( maxLevel <= mapIndex )
                        return;
                    moveState= 0;
                    movingBack= false;
                    computeSelection();
                }
                else if( isKeyNewlyPressed( 0x1010 ) )// left
                {
                    // Map 0 only wraps backwards when all 11 maps are reached.
                    if( mapIndex == 0&&maxLevel!=11  )
                        return;
                    movingBack = true;
                    moveState= 0;
                    computeSelection();
                }
                if( isKeyNewlyPressed( 0x50020 ) )
                {
                    startTrack( -1 );
                    if( softkeyReady )
                    {
                        cursorAnimating = true;
                        frameCount = -1;
                    }
                }
                else if( confirmFinished )
                {
                    // Reached only on a frame when the confirm key is not held, after the
                    // four-frame confirm animation has ended.
                    confirmFinished = false;
                    levelIndex = mapIndex;
                    setState( 9 );
                    Actor.assistOn =  false;
                    // Entering a map always clears the assist flag and stores it at offset 772 of
                    // saveData.
                    writeByte( saveData,772, Actor.assistOn ? ((byte) 1):((byte) 0) );
                }
                else if( isKeyNewlyPressed( 0x00020000 ) )
                {
                    if( softkeyReady )
                    {
                      exitRequested = true;
                      frameCount= -1;
                    }
                }
                else if( backPressed )
                {
                    backPressed = false;
                    menuImage = null;
                    backdrop = null;
                    setState( 2 );
                }
            }
            advanceTransition();
        }
    }


    /**
     * While transitionState is 2, does one loading step per frame, so the loading wheel keeps
     * being drawn between steps.
     */
    private static void advanceTransition()
    {

        if( transitionState == 2 )
        {
            try
            {
                // Steps 3 to 12 load map ids 0 to 9 for the stage. Step 11 also loads its tile
                // set.
                if( menuTimer >= 3 )
                    loadSpriteSafely( stageIndex, menuTimer-3 );

                if(menuTimer == 11 )
                    loadTileSet( stageIndex, false );
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
            }
            // After step 12 the stripes close again (state 3), and the map animation restarts from
            // tick 0.
            if( menuTimer == 12 )
            {
                mapTicks = 0;
                transitionState= 3;
                menuTimer=0;
                return;
            }
            menuTimer++;
        }
    }


    private static void drawScrollingText()
    {
        setClipRect( 0, 0, 240, 260 );
        if( state == 6 )
            drawFramedPanel( 0, 0, 240, 260 );
        else
        {
            drawLevelSelect( false );
            advanceTransition();
        }
        if( state == 6 )
            setClipRect( 0, 10, 240, 220);
        else
            setClipRect( 0, 80, 240, 105 );
        String scrollText = null;
        scrollText= getString(0,state==20? 42: 28);
        textRenderer.currentPalette = ( state == 6 ? 5 : 0 );
        if( transitionState == 0 )
        {
            // A negative result restarts the text below the view; otherwise it rises one pixel per
            // frame.
            int textBottom = textRenderer.drawWrappedText( graphics, scrollText, 120, scrollY, 17, ( state == 20 ? 180 : 200 ), 0, -1 );
            // restart the scroll once the text has left the view
            if( textBottom < 0 )
                scrollY = ( state == 20 ? 240 : 220);
            else
                scrollY--;
        }
        if( previousState == 8 )
            showMessage( getString(0,20), "" );
        else
            showMessage( getString(0,18),( state == 6 ? "": getString(0,17)) );

        if (isKeyNewlyPressed(262144)&& softkeyReady)
        {
            leftSoftkeyAnim = true;
            frameCount=-1;
        }
        if( leftSoftkeyDone && state == 20 )
        {
            leftSoftkeyDone = false;
            setState( 19 );
            stageIndex= 11;
        }
        // Holding these keys raises the text 5 pixels per frame instead of 1.
        if(  isKeyDown(0x10020)||    isKeyDown(0x8100) )
            scrollY -= 4;
        if( isKeyNewlyPressed(0x00020000) )
        {
            if( softkeyReady )
            {
                exitRequested = true;
                frameCount= -1;
                return;
            }
        }
        else if( backPressed )
        {
            backPressed = false;
            menuImage = null;
            backdrop = null;
            setState( 2 );
            stageIndex= 11;
        }
    }


    /**
     * Reads 18 chunks from "/24". A missing chunk leaves its slot unchanged, and soundData must
     * already hold 18 slots.
     */
    private static void loadSounds()
    {
        try
        {
            openResource( "/24" );
            for( int index = 0; index < 18; index++ )
            {
                byte[] data;
                if ( ( data= readChunk(index) ) != null )
                    soundData[ index ] = data;
            }
            closeResource();

        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }
    }


    /**
     * loopCount is the Player loop count, where -1 loops without end. A trackID of -1 plays
     * nothing.
     */
    public static final void playTrack( int trackID, int loopCount )
    {
        if( trackID == -1 )
            return;
        if(soundEnabled && soundData[trackID]!=null)
        {
            // already playing this track
            if( trackID == currentTrack && musicPlayer !=null && musicPlayer.getState()==400)
                return;


            // Only these ids are remembered as currentTrack, which playCurrentTrack resumes.
            switch(trackID )
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                    currentTrack= trackID;
            }
            // Only one Player exists at a time; any new track stops the current one.
            stopTrack();
            try
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( soundData[ trackID ] );
                byteArrayInputStream.reset(); //rewind
                if( trackID < midiTrackCount )
                    musicPlayer = Manager.createPlayer( byteArrayInputStream, "audio/midi" );
                else
                    musicPlayer = Manager.createPlayer( byteArrayInputStream, "audio/x-wav" );
                musicPlayer.realize();
                byteArrayInputStream.close();
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
            }
            Player trackPlayer= musicPlayer;
            if( trackPlayer == null )
                return;
            try
            {
                trackPlayer.setLoopCount( loopCount );
                trackPlayer.start();
                resumeTrack= -1;

            }
            catch( Exception exception )
            {
                ErrorReporter.report(exception, "play");
                exception.printStackTrace();
            }
       }
    }

    /**
     * Track 0 loops; others play once. In state 14 only track 9 may play, and any other id stops
     * the sound.
     */
    public static final void startTrack( int trackID)
    {
        if (state==14)
        {
            if (trackID != 9)
            {
                stopTrack();
                return;
            }
        }
        playTrack( trackID, (trackID==0?-1: 1) );
    }

    /**
     * A started Player (400) is stopped and a prefetched one (300) deallocated before close.
     * Errors are ignored.
     */
    public static final void stopTrack()
    {
        try
        {
            if( musicPlayer == null )
                return;
            if( musicPlayer.getState() == 400 )
                musicPlayer.stop();
            if( musicPlayer.getState() == 300 )
                musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch( Exception exception )
        {
        }
    }

    /**
     * Maps a level to a track id, always 7 while Actor.activeBoss is set. Unknown levels give -1,
     * which plays nothing.
     */
    public static final int trackCategory( int level )
    {
        if ( Actor.activeBoss!=null)
            return 7;
        switch(level)
        {
            case -1:
                return 0;
            case 0:
            case 1:
            case 5:
            case 6:
                return 1;
            case 2:
            case 3:
            case 4:
            case 16:
                return 2;
            case 9:
            case 8:
            case 7:
                return 3;
            case 10:
                return 7;
        }
        return -1;
    }

    public static final void playCurrentTrack()
    {
        if( currentTrack == 7 )
        {
            playTrack(7,-1 );
            return;
        }
        playTrack( trackCategory(levelIndex), -1 );
    }

    /**
     * Slots 0 to 3 are built for levels 0, 1, 5 and 6, and slots 4 to 10 for levels 2, 3 and 5 to
     * 8. Slots not built stay null.
     */
    static final void createShadowImages()
    {
        shadowImages = new Image[ 11 ];
        if( levelIndex <= 1||( levelIndex <= 6 && levelIndex >= 5 ) )
        {
            int[] is = new int[ 34 * 121 ];
            fillGradient( 0, 0, 34, 74, 0x80, 6, 0x26, 0x35, is, 0x22, 0x9fff );
            GameEngine.shadowImages[ 0 ] = Image.createRGBImage( is, 0x22, 0x79, true );
            fillGradient( 0, 0, 34, 74, 0x80, 6, 0x26, 0x35, is, 0x22, 0x32BEF7 );
            GameEngine.shadowImages[ 2 ] = Image.createRGBImage( is, 0x22, 0x79, true );
            int[] is2 = new int[ 21 * 73 ];
            fillGradient( 0, 0, 21, 49, 0x51, 3, 0x1a, 0x1e, is2, 0x15, 0x9fff );
            GameEngine.shadowImages[ 1 ] = Image.createRGBImage( is2, 0x15, 0x49, true );
            fillGradient( 0, 0, 21, 49, 0x51, 3, 0x1a, 0x1e, is2, 0x15, 0x32BEF7 );
            GameEngine.shadowImages[ 3 ] = Image.createRGBImage( is2, 0x15, 0x49, true );
        }
        if( levelIndex > 1 && levelIndex < 4 || levelIndex >= 5 && levelIndex < 9)
        {
            int[] is = new int[ 20 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 20, 0, is, 20, 0x1F3F9 );
            GameEngine.shadowImages[ 4 ] = Image.createRGBImage( is, 20, 102, true );
            int[] is2 = new int[ 16 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 16, 0, is2, 16, 0x1F3F9 );
            GameEngine.shadowImages[ 5 ] = Image.createRGBImage( is2, 16, 102, true );
            int[] is3 = new int[ 12 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 12, 0, is3, 12, 0x1F3F9 );
            GameEngine.shadowImages[ 6 ] = Image.createRGBImage( is3, 12, 102, true );
            int[] is4 = new int[ 9 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 9, 0, is4, 9, 0x1F3F9 );
            GameEngine.shadowImages[ 7 ] = Image.createRGBImage( is4, 9, 102, true );
            int[] is5 = new int[ 6 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 6, 0, is5, 6, 0x1F3F9 );
            GameEngine.shadowImages[ 8 ] = Image.createRGBImage( is5, 6, 102, true );
            int[] is6 = new int[ 4 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 4, 0, is6, 4, 0x1F3F9 );
            GameEngine.shadowImages[ 9 ] = Image.createRGBImage( is6, 4, 102, true );
            int[] is7 = new int[ 2 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 2, 0, is7, 2, 0x1F3F9 );
            GameEngine.shadowImages[ 10 ] = Image.createRGBImage( is7, 2, 102, true );
        }
    }


    /**
     * Writes ARGB pixels into data, whose row length is stride. When startX equals endX it paints
     * rows of hSize pixels, changing alpha per row. Otherwise it paints columns, changing alpha
     * per column. colourLong is ORed under the alpha byte, so its top byte must be zero or it
     * mixes into the alpha.
     */
    static final void fillGradient( int startX, int startY, int endX, int endY, int startValue, int endValue, int hSize, int eSize, int[] data, int stride, int colourLong )
    {
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int deltaS = eSize - hSize;
        if( deltaX == 0 )
        {
            // vertical run: alpha changes per row, edges fade in and out
            int rowOffset = startY * stride + startX;
            // Alpha is kept in 8.8 fixed point; shifting left by 16 and masking moves the whole
            // part into the top byte.
            int value = startValue << 0x8;
            int endFixed = endValue << 0x8;
            // Step per row; for start 0x80, end 6 over 74 rows it is (-122 << 8) / 74 = -422,
            // about -1.65 alpha per row.
            int rate = ( endFixed - value )  /deltaY;
            for( int row = 0; row < deltaY; row++ )
            {
                int writePos = rowOffset;
                int index;
                // The first and last four pixels of a row ramp in fifths. At value 0x8000 the ramp
                // alphas are 25, 51, 76 and 102 against 128 in the middle. With hSize under 8 the
                // ramps meet, and the first ramp still writes four pixels.
                for( index = 0; index < 4; index++ )
                    data[ writePos++ ] = (value  / 5 * ( index + 1 ) & 0xff00) << 16 | colourLong;

                int result = (value & 0xff00) << 16 | colourLong;
                for( ; index < hSize - 4; index++ )
                    data[ writePos++ ] = result;
                for( ; index < hSize; index++ )
                    data[ writePos++ ] = (value  / 5 * ( hSize - index ) & 0xff00) << 16 | colourLong;
                // After two thirds of the rows the change reverses at twice the step, so alpha
                // heads back the other way.
                if( row > deltaY * 2 / 3 )
                    value -= rate * 2;
                else
                    value += rate;
                rowOffset += stride;
            }
        }
        else
        {
            // column run: alpha changes per column
            int rate = ( deltaY << 8 ) / deltaX;
            // Column height grows by heightStep per column in 8.8 fixed point. Each next column's
            // top follows the slope deltaY / deltaX.
            int heightStep = ( deltaS << 8 ) / deltaX;
            int offset = startY * stride + startX;
            int value = startValue << 8;
            int endFixed = endValue << 8;
            int deltaZ = ( endFixed - value ) / deltaX;
            for ( int column =  0 ; column <  deltaX  ;  column++ )
            {
                int alpha = value;
                if( column == 0 )
                    alpha = endFixed;
                int pos = offset;
                int result= (alpha << 16) & 0xff000000 | colourLong;
                int length = (hSize << 8) + heightStep * column >> 8;
                for( int k = 0; k < length; k++ )
                {
                    data[ pos ] = result;
                    pos+= stride;
                }
                value += deltaZ;
                offset = startX + column + ( (startY << 8) + rate * column >> 8 ) * stride;
            }
        }
    }


    /**
     * Multiplies two 8.8 fixed-point values, rounding half up. The long product keeps large inputs
     * from overflowing: 384 (1.5) times 640 (2.5) gives 960 (3.75).
     */
    static final int mulFixed( int a, int b)
    {
        long result = (long)a*b;
        return (int) (result + 128L  >> 8);
    }


    /**
     * Removes every match first and records where each was in the shortened text. It then inserts
     * the replacements. With no match it returns the given string itself.
     */
    public static final String replaceAll( String string, String search,String replacement)
    {
        StringBuffer stringbuffer = new StringBuffer( string );
        int length = search.length();
        // Holds at most 14 matches, because the slot after the last match must keep the -1 that
        // stops the second loop. A 15th match indexes past the array.
        int[] positions = new int[ 15 ];
        int count = 0;
        // remove every occurrence, remembering where each one was
        while( ( positions[ count ] = stringbuffer.toString().indexOf( search ) ) != -1 )
        {
            for( int k = 0; k < length; k++ )
                stringbuffer.deleteCharAt( positions[count ] );
            count++;
        }
        // insert the replacement at the remembered positions
        int index = 0;
        while( positions[ index ] != -1 )
        {
            stringbuffer.insert( positions[ index++ ], replacement ).toString();
            // Later positions move right by one replacement length per insertion already made. For
            // "a-b-c" with "-" to "++", the positions are 1 and 2; the second becomes 2 + 2 = 4,
            // giving "a++b++c".
            if( positions[ index ] != -1 )
                positions[ index ] += replacement.length() * index;
        }
        if( positions[ 0 ] != -1 )
            return stringbuffer.toString();
        return string;
    }
}
