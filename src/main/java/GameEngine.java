import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that draws one frame per state and collects key and touch input. All game
 * state is static, so the fields are shared by every instance.
 */
final class GameEngine extends Canvas implements Runnable {
	static Sprite sprite;
	private static Sprite backSprite;
	private static Sprite frontSprite;
	private static Sprite panelSprite;
	private static Sprite iconSprite;
	public static Sprite[] sprites;
	private static Image panelImage;
	private static Image frameImage;
	private static Image iconImage;
	public static Random random;
	public static Graphics graphics;
	public static boolean painted;
	static int frameSteps;
	static int frameScale;
	static int frameDelta;
	public static int[] pixelBuffer;
	public static Image screenImage;
	long lastPaintTime;
	static boolean landscape = false;
	public static int pointerX = 0;
	public static int pointerY = 0;
	/**
	 * -256 means no key is held. releasePointer puts this value back after it releases a key.
	 */
	public static int pressedKey = -256;
	public static boolean pointerDown = false;
	static boolean halted = false;
	/**
	 * The negative values are colors with the top (alpha) byte set.
	 */
	public static final int[] highlightColors = {-16711936, -16733696, -16261377, -16759862};
	public static int[] layoutPoints = {73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120,
			146, 74, 100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100};
	public static int[] menuPoints = {64, 100, 120, 44, 176, 100, 120, 156};
	public static boolean menuVisible = false;
	public static int scrollOffset = -41;
	public static int scrollTarget;
	public static int scrollSpeed = 5;
	public static int energy = 60;
	public static int maxEnergy = 60;
	public static int bonus = 0;
	public static int mana = 60;
	public static int maxMana = 60;
	public static int gold = 0;
	public static int experience = 0;
	public static long startTime = 0L;
	private static int timerValue;
	private static int dialogId;
	private static boolean dialogActive;
	private static int dialogLine = 0;
	private static int dialogScroll = 0;
	private static int dialogSpeed = 5;
	public static int state;
	public static int nextState;
	public static final int[] screenBounds = {636, 420, 660, 480};
	public static int frameCount;
	public static long lastTime;
	public static long sleepTime;
	public static long totalTime;
	public static int frameTime;
	public static boolean soundOff = false;
	public static boolean stopped;
	static int selectedItem = -1;
	static int selectedRow;
	static int selectedColumn;
	public static int centerX;
	public static int centerY;
	public static int shakeOffset;
	static final int[] effectColors;
	static final int[] lightEffectColors;
	public static int effectTimer;
	public static int effectFrame;
	static final int[] fadeColors;
	public static int mapX;
	public static int mapY;
	public static int mapWidth;
	public static int mapHeight;
	public static int focusX;
	public static int focusY;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static int cursorTimer;
	public static int cursorLimit;
	public static int scrollX;
	public static int scrollY;
	public static int scrollStep;
	public static boolean mapLoaded;
	public static int[] keyBuffer;
	public static boolean showHud;
	public static boolean showMap;
	public static boolean showStatus;
	public static boolean showItems;
	public static boolean showSkills;
	public static boolean showParty;
	public static boolean showQuest;
	public static boolean showTips;
	public static boolean showHints;
	public static int hintTimer;
	public static boolean hintVisible;
	public static int lastItem;
	public static int lastSkill;
	public static boolean firstRun;
	public static int comboCount;
	public static int comboTarget;
	public static int comboSource;
	public static int comboTimer;
	public static final int[] stepCounts;
	public static ActorImpl heroActor;
	public static ActorImpl targetActor;
	static int[] eventQueue;
	static int eventIndex;
	static int eventCount;
	static int eventTimer;
	private static boolean eventsRunning;
	private static boolean eventsPaused;
	private static Image eventImage;
	private static Sprite eventSprite;
	public static boolean questDone;
	public static boolean bossDefeated;
	public static boolean shopUnlocked;
	public static boolean arenaUnlocked;
	static boolean tutorialShown;
	public static int menuIndex;
	public static int menuOffset;
	public static int menuCount;
	public static int menuTimer;
	public static int[] menuItems;
	public static int menuPage;
	public static final int[] itemPrices;
	public static boolean priceShown;
	public static final int[] shadeColors;
	public static final int[] glowColors;
	private static boolean glowActive;
	static final int[] itemTypes;
	public static int itemCount;
	public static int itemIndex;
	public static boolean itemSelected;
	public static boolean itemUsed;
	public static int[] slotItems;
	public static int[] slotCounts;
	static boolean saving;
	static byte saveSlot;
	static boolean saveEnabled;
	public static int saveTimer;
	public static final int[] fireColors;
	private static int fireFrame;
	public static boolean fireActive;
	public static int transitionStep;
	public static int transitionEnd;
	public static int transitionSpeed;
	public static boolean textShown;
	public static boolean textScrolling;
	public static boolean textWaiting;
	public static boolean overlayShown;
	public static int textLength;
	public static String titleText;
	public static String messageText;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int textLine;
	public static int textLines;
	public static int textColor;
	public static int textTimer;
	public static int textSpeed;
	public static ActorImpl speaker;
	public static int[] textOffsets;
	public static int[] textChars;
	public static int textCount;
	public static int[] lineBreaks;
	public static int lineCount;
	public static ActorImpl[] effects;
	public static final int[] stoneColors;
	public static final int[] leafColors;
	public static final int[] flameColors;
	public static final int[] bloodColors;
	private static int[] levelThresholds;
	private static int[] damageColors;
	private static Image damageImage;
	static byte[] frameIndices;
	static byte[] frameFlips;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static boolean backBufferDirty;
	private static int backBufferX;
	private static int backBufferY;
	private static int backBufferWidth;
	private static int backBufferHeight;
	public static ActorImpl leaderActor;
	public static ActorImpl partnerActor;
	public static ActorImpl enemyActor;
	public static ActorImpl bossActor;
	public static ActorImpl petActor;
	public static int maxActors;
	public static int maxItems;
	public static int maxShots;
	public static ActorImpl[] actors;
	public static int actorCount;
	public static ActorImpl[] items;
	public static int itemActorCount;
	public static ActorImpl[] shots;
	public static int shotCount;
	public static int[] actorOrder;
	public static int orderCount;
	public static int maxEffects;
	public static ActorImpl[] effectActors;
	public static int effectActorCount;
	public static byte[] actorFlags;
	static short[] triggerIds;
	public static byte[] triggerStates;
	private static String[] imagePaths;
	private static int[] imageIds;
	public static short[][] layerTiles;
	public static short[] layerData;
	public static int layerCount;
	public static short[] layerSizes;
	private static boolean tilesLoaded;
	public static boolean mapReady;
	private static boolean mapChanged;
	public static int tileX;
	public static int tileY;
	public static int tileWidth;
	public static int tileHeight;
	private static byte[] mapLayer;
	private static byte[] collisionMap;
	private static byte[] objectMap;
	private static byte[] eventMap;
	private static byte[] heightMap;
	private static byte[] shadowMap;
	private static byte[] lightMap;
	private static byte[] flagMap;
	private static byte[] doorMap;
	public static int mapColumns;
	public static int mapRows;
	public static int mapOffsetX;
	public static int mapOffsetY;
	private static final String[] paletteImagePaths;
	static int[] palette;
	public static int[][] palettes;
	private static String[][] textPages;
	public static final int[] soundIds;
	private static String resourceName;
	private static InputStream resourceStream;
	private static int resourceOffset;
	private static short resourceId;
	private static int[] resourceTable;
	private static short chunkId;
	private static short[] chunkTable;
	private static int chunkCount;
	private static byte[] chunkData;
	static byte[] decodeBuffer;
	static int decodeLength;
	static long decodeStart;
	static long decodeEnd;
	static byte[] scriptData;
	static int scriptPosition;
	private static short[] scriptStack;
	private static int scriptDepth;
	public static int scriptResult;
	private static byte[][] menuLayouts;
	public static int textBoxY;
	public static boolean textBoxOpen;
	public static boolean textBoxFull;
	public static boolean textBoxEnabled;
	static int textBoxTimer;
	public static byte[][][] animations;
	public static short[] animationFrames;
	public static short[] animationDelays;
	public static int[][] animationRects;
	public static boolean animationLoop;
	public static boolean animationDone;
	public static boolean autoSave;
	public static boolean saveDirty;
	public static int saveIndex;
	public static int saveProgress;
	public static int saveSize;
	public static int[] saveChecksums;
	public static byte[] saveFlags;
	public static boolean saveValid;
	static final int[] questRewards;
	static int questIndex;
	static boolean questStarted;
	static boolean questFinished;
	static int questStage;
	static int questTimer;
	static final int[] keyMasks;
	static final int[] keyCodes;
	static boolean keyRepeat;
	static final int recordSize;
	static byte[] recordData;
	public static boolean recordLoaded;
	public static int recordVersion;
	static int bossX;
	static int bossY;
	static int bossHealth;
	static int bossMaxHealth;
	static int bossPhase;
	static int bossTimer;
	static int bossAttack;
	static int bossTarget;
	static int bossFrame;
	static int bossState;
	static boolean bossActive;
	static final int[] bossSteps;
	static short[] enemyIds;
	static byte[] enemyTypes;
	static byte[] spawnX;
	static byte[] spawnY;
	static short[] dropIds;
	static byte[] dropCounts;
	static byte[] dropChances;
	static byte[] dropFlags;
	static boolean spawning;
	static int spawnLimit;
	static boolean spawnPaused;
	static boolean spawnDone;
	static int spawnTimer;
	static boolean flashing;
	static final int[] flashColors;
	public static final int[] mistColors;
	public static int fogLevel;
	public static int fogTarget;
	public static int fogOffset;
	public static int fogLimit;
	public static int[] fadeAlphas;
	public static int quakeX;
	public static int quakeY;
	public static int quakeTimer;
	private static int quakePower;
	private static boolean quakeActive;
	public static int weatherType;
	public static final int[] weatherFrames;
	public static int weatherFrame;
	public static final byte[] rainOffsets;
	public static final byte[][] lightningSteps;
	private static final byte[][] lightningPaths;
	private static int lightningIndex;
	private static int lightningTimer;
	private static int lightningWidth;
	private static boolean lightningActive;
	private static int soundId;
	private static Player musicPlayer;
	public static boolean musicEnabled;
	private static int musicTrack;
	private static int pendingTrack;
	private static int musicVolume;
	private static int soundCount;
	private static byte[][] soundData;
	public static Image[] iconImages;

	static {
		int[] hudColors = {16724804, 3453695};
		centerX = 120;
		centerY = 160;
		shakeOffset = 0;
		effectColors = new int[]{16744192, 255, 65280};
		lightEffectColors = new int[]{16760187, 8355839, 8388479};
		effectTimer = 0;
		fadeColors = new int[]{-297151236, -297479947, -582956048, -868497173, -1153907488};
		scrollX = 0;
		scrollY = 0;
		scrollStep = 0;
		keyBuffer = new int[4];
		showHud = false;
		lastItem = -1;
		lastSkill = -1;
		firstRun = true;
		comboTarget = -1;
		comboSource = -1;
		stepCounts = new int[]{4, 12, 12, 1, 4, 4};
		eventQueue = new int[500];
		eventIndex = -1;
		eventsPaused = false;
		questDone = false;
		bossDefeated = false;
		shopUnlocked = false;
		arenaUnlocked = false;
		menuTimer = 0;
		String[] bonusNames = {"Power", "COMBO", "CRITICAL", "MAGIC"};
		menuItems = new int[8];
		itemPrices = new int[]{500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500,
				500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000};
		shadeColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
		glowColors = new int[]{12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
		itemTypes = new int[]{0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0};
		int[] frameMap = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29, 32, -1,
				-1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1, -1, -1,
				-1};
		itemIndex = 0;
		slotItems = new int[12];
		slotCounts = new int[12];
		saving = false;
		saveEnabled = true;
		saveTimer = 0;
		fireColors = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
		transitionSpeed = 2;
		textShown = false;
		textScrolling = false;
		textWaiting = false;
		overlayShown = false;
		textOffsets = new int[80];
		textChars = new int[400];
		lineBreaks = new int[60];
		effects = new ActorImpl[40];
		int[] alphaColors = {-1441722095, -1155390942, -869059789, -582728636};
		stoneColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
		leafColors = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
		flameColors = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
		bloodColors = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
		levelThresholds = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
		damageColors = new int[]{16711680, 16777215, 11010064};
		frameIndices = new byte[]{1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15,
				16, 9, 10, 11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16,
				9, 10, 11, 12, -1, -1, 19, 20, 5, 6, 7, 8};
		frameFlips = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, 1, 1, 1};
		maxActors = 550;
		maxItems = 150;
		maxShots = 200;
		// These arrays get their sizes once, from the limits above. Changing maxActors, maxItems
		// or maxShots later does not resize them: actors, actorOrder and actorFlags stay at 550,
		// items at 150 and shots at 200.
		actors = new ActorImpl[maxActors];
		items = new ActorImpl[maxItems];
		shots = new ActorImpl[maxShots];
		actorOrder = new int[maxActors];
		orderCount = 0;
		maxEffects = 20;
		effectActors = new ActorImpl[maxEffects];
		actorFlags = new byte[maxActors];
		triggerIds = new short[20];
		imagePaths = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15",
				"/16", "/17", "/18", "/19"};
		imageIds = new int[52];
		// 11 layers of up to 30 tiles each. layerSizes has one entry per layer, so its length must
		// match the first dimension here.
		layerTiles = new short[11][30];
		layerSizes = new short[11];
		paletteImagePaths = new String[]{"/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10", "/3", "/14",
				"/15", "/14", "/17", "/18", "/19"};
		textPages = new String[13][];
		soundIds = new int[]{107, 57, 69, 109, 73, 71};
		scriptDepth = 0;
		menuLayouts = new byte[][]{{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
		textBoxY = 110;
		textBoxOpen = false;
		textBoxFull = false;
		textBoxEnabled = true;
		textBoxTimer = 0;
		autoSave = true;
		saveDirty = false;
		saveIndex = -1;
		saveProgress = 0;
		saveChecksums = new int[3];
		saveFlags = new byte[3];
		saveValid = true;
		questRewards = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
		questIndex = 0;
		questStarted = false;
		questFinished = false;
		questStage = 0;
		questTimer = 0;
		keyMasks = new int[]{327712, 4112, 8256, 16388, 33024};
		keyCodes = new int[]{25, 22, 28, 31, 19};
		// Depends on maxActors, so it must run after maxActors is set. With 550 actors this is
		// 1127 + 550 + 64 = 1741 bytes.
		recordSize = 1127 + maxActors + 64;
		recordData = new byte[recordSize];
		recordLoaded = false;
		bossState = 0;
		bossActive = false;
		bossSteps = new int[]{2, 1, 1, 32};
		enemyIds = new short[30];
		enemyTypes = new byte[30];
		spawnX = new byte[20];
		spawnY = new byte[20];
		dropIds = new short[30];
		dropCounts = new byte[30];
		dropChances = new byte[30];
		dropFlags = new byte[30];
		spawning = false;
		spawnLimit = 20;
		spawnPaused = false;
		spawnDone = false;
		flashing = false;
		flashColors = new int[]{-1996488705, -1426063361};
		int[] sparkColors = {16317688, 16317688, 16317504, 16294936, 16252928};
		mistColors = new int[]{-1428431909, -1145324613, 2004318071};
		fogLevel = 70;
		fogTarget = 70;
		fogOffset = 0;
		fogLimit = 180;
		fadeAlphas = new int[]{872414976, 1728052992, -1711276288};
		int[] stepOffsets = {0, 4, 8, 13};
		short[] frameStarts = {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
		short[] framePoints = {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208,
				156, 48, 300, 135, 273};
		quakeX = 0;
		quakeY = 0;
		quakeTimer = 0;
		quakePower = 0;
		quakeActive = false;
		weatherType = 11;
		weatherFrames = new int[]{0, 2, 5, 7, 10, 11, 14};
		byte[] waveSteps = {40, 4, 40, 4, 40, 4, 40, 4};
		(new String[1])[0] = "/3";
		rainOffsets = new byte[]{-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2,
				-16, -13};
		lightningSteps = new byte[][]{{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}, {8, 18}};
		lightningPaths = new byte[][]{{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14,
				-9, -3, -2, 10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
				{-118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
						-1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
				{-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24,
						-4, 37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
				{-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22,
						4, 33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6},
				{-118, 1, -105, -6, -91, -9, -79, -7, -64, -1, -52, 3, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
						-1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5}};
		byte[] rainLengths = {3, 5, 7, 8, 10};
		lightningIndex = 0;
		lightningTimer = 0;
		lightningWidth = 2;
		musicEnabled = true;
		pendingTrack = -1;
		soundCount = 18;
		soundData = new byte[18][];
		byte[][] buttonRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
	}

	/**
	 * State 0 makes the first paint draw the splash screen.
	 */
	GameEngine() {
		int[] modes = {0, 1};
		// Full-screen mode is set first so that getWidth and getHeight in paint report the whole
		// display, which the landscape check relies on.
		this.setFullScreenMode(true);
		stopped = false;
		// Seeded from the clock, so random sequences differ on every run.
		random = new Random(System.currentTimeMillis());
		state = 0;
		nextState = -1;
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
			freeMemory();
			this.resumeGame();
			return;
		}

		// Back in portrait after a landscape frame: pause once, clear the flag so this runs only
		// on that first frame, and restore the 240 by 260 portrait clip.
		if (landscape) {
			this.pauseGame();
			landscape = false;
			g.setClip(0, 0, 240, 260);
		}

		try {
			// a long gap since the last frame means the app was suspended
			if (System.currentTimeMillis() - lastPaintTime > 3000L) {
				System.currentTimeMillis();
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
			int min;
			// Worked example: a 30 ms frame gives frameSteps (30 + 12) / 50 = 0 and frameScale 30
			// * 256 / 50 = 153. A 50 ms frame gives 1 and 256. frameSteps is always 0 or 1, and it
			// is 1 only from 38 ms up.
			frameDelta = min = Math.min(frameTime, 50);
			frameSteps = (frameDelta + 12) / 50;
			frameSteps = Math.min(frameSteps, 1);
			// 8.8 fixed-point fraction of a 50 ms frame, where 256 means a full frame.
			frameScale = (frameDelta << 8) / 50;
			// States not listed here draw nothing, but endFrame still runs, along with the next
			// frame request.
			switch (state) {
				case 0:
					drawSplash();
					break;

				case 1:
					drawLoading();
					break;

				case 2:
					this.drawMainScreen();
					break;

				case 5:
					drawMenu();
					break;

				// States 6 and 20 share the world view. Only state 6 draws the wipe, and it draws
				// it after the world so the wipe lies on top.
				case 6:
				case 20:
					drawWorld();
					if (state == 6)
						drawWipe();
					break;

				case 7:
					drawHelp();
					break;

				case 8:
					// ActorImpl keeps its own graphics reference. It is set to this frame's
					// context before drawBattle and is not cleared afterwards.
					ActorImpl.graphics = graphics;
					drawBattle();
					break;

				case 9:
					drawResult();
					break;

				case 12:
					drawStory();
					break;

				case 14:
					drawShop();
					break;

				case 15:
					drawWipe();
					// Exact equality: the transition finishes only on a frame where transitionStep
					// equals transitionEnd.
					if (transitionStep == transitionEnd)
						this.finishTransition();
					break;

				case 18:
					drawGameOver();
					break;

				case 19:
					drawVictory();
					break;

				case 23:
					drawSettings();
					break;

				case 27:
					drawCredits();
					break;

				case 30:
					drawRecords();
					break;

				case 31:
					drawInventory();
					break;

				case 32:
					drawDialog(dialogId);
					break;

				default:
					break;
			}

			graphics = null;
			endFrame();
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		painted = true;
		// Each paint requests the next frame, so painting keeps itself going.
		this.requestFrame();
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
}
