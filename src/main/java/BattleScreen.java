/*
 * Runs one battle level of a tile-based build-and-defend game. load reads the level's settings
 * from the shared systemInfo table and builds the map, the wave schedule, the quests and the
 * starting stock. start then puts the screen in its intro state. Each frame, update advances a
 * millisecond battle clock, steps buildings, enemies and units, spawns wave attackers and, every
 * 12 half-second ticks, collects resources. The integer state field chooses which input handler
 * runs and which overlay is drawn; menus set paused and state together, and resumePlay returns to
 * state 1. unload releases images and entity lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends Screen {
	private static BattleScreen instance;

	/**
	 * Lazily creates the single instance. Because the object is reused between battles, every
	 * per-battle field must be reset by load or unload, or it carries over from the last battle.
	 */
	public static BattleScreen getInstance() {
		if (instance == null) {
			instance = new BattleScreen();
		}
		return instance;
	}

	public Vector args;
	public boolean isCampaign;
	public int episode;
	public int level;
	public int mapId;
	public TileMap tileMap;
	public int mapOffsetX;
	public int mapOffsetY;
	public int totalWorkers;
	public int foodMax;
	public int populationDelta;
	public int food;
	public int foodLast;
	public int water;
	/**
	 * Indexed by LevelInfo parameter. recalcTotals reads 0 and 1 for food capacity, 3, 4 and 14
	 * for income, 6 and 7 for food, 10 and 11 for water, and collectIncome reads 8 and 9 for wood
	 * and stone.
	 */
	public int[] totals;	//所有房屋加成总和
	private CachedImage cupTextImage;
	private int popupTextX;
	private int popupIconX;
	public int tickCount;

	/**
	 * Static, and set in load. Build and building menu icons are laid out from here, 33 pixels
	 * apart once iconStep has settled, and the menu cursor aims 24 pixels inside each icon.
	 */
	private static int buttonX;//修改按钮起始位置
	private static int buttonY;//修改按钮起始位置
	/**
	 * openBuildMenu and category changes reset this to 0, and updateFlicker then eases it toward
	 * 33 by 2 per frame, so the icons slide apart from a stacked start.
	 */
	private int iconStep;			//图标步长 从0 到33
	private CachedImage buildCategoryIcon;
	private int buildCategoryCount;
	private CachedImage[] buildIcons;
	private CachedImage sellIcon;
	private CachedImage repairIcon;
	private int[] buildIconCounts;
	private int selectedCategory;
	private int selectedIndex;
	private int buildMenuState;	//0--建筑类型，1--建筑列表
	private AnimatedSprite cursorIn;		//内箭头
	private AnimatedSprite cursorOut;		//外箭头
	private int cursorTileX;			//格子坐标
	private int cursorTileY;
	private int cursorPixelX;		//像素坐标
	private int cursorPixelY;
	private int targetPixelX;//目标地点
	private int targetPixelY;
	public CachedImage uiUpImage;
	public CachedImage numBattle;
	private CachedImage coverInfoImage;
	private int waveAnimLimit;
	private int waveAnimOffset;
	private int animFrame;
	public boolean paused;//暂停游戏
	public boolean placingMode;
	private int repairCost;
	/**
	 * Grows only while not paused. Subtracting pausedTime gives the effective time that drives
	 * wave timing and half-second ticks.
	 */
	public long battleTime;
	public long lastFrameTime;
	/**
	 * Time spent in placingMode; tickTime adds to it so that waves and ticks freeze while a
	 * tutorial building is being placed.
	 */
	public long pausedTime;
	public long pauseStart;
	private CachedImage numTimer;

	private int waveTotal;
	/**
	 * 0 intro, 1 play, 2 build menu, 3 building menu, 4 talk banner, 5 help, 6 and 7 win, 8 and 9
	 * lose, 10 option menu, 11 pause animation, 12 debug, 13 surrender, 14 task dialog.
	 */
	public int state;
	/**
	 * In the task dialog, 0 shows the task request and lets the player pay, and 1 shows the report
	 * and dismisses the task.
	 */
	private int talkState;
	private static final String[] cheatCodes = { "pass",
		"rebirth", 
		"money", 
		"kestrel", 
		"sideWinder", 
		"harbormaster" 
	};
	
	private CachedImage backBuildingPrice;
	private CachedImage iconPrice;
	private CachedImage iconSellMoney;
	public Vector buildings;
	public Vector enemies;
	public Vector units;
	/**
	 * Holds Task objects. The task dialog and the read prompt always act on element 0.
	 */
	private Vector popups;
	private AnimatedSprite iconReadTask;
	private int taskRate;
	private AnimatedSprite pauseSprite;
	public int cursorSpeed;
	public AnimatedSprite explodeSprite;
	public AnimatedSprite iceExplodeSprite;
	public Settlement selectedBuilding;
	private CachedImage numPrice;
	private int repairMenuSel;
	private int scrollY;

	public MessageLog messageLog;
	
	public int money;
	public int income;
	public int woodStock;
	public int stone;
	public int workerCap;
	public int workers;
	public int gemCap;
	public int gems;
	public int healthBonus;
	public int damageBonus;
	public int foodBonus;
	/**
	 * Counts effective half seconds. drawTimer shows it modulo 12 as a clock frame and divided by
	 * 12 as the day number, and the win medal is looked up from it.
	 */
	public int halfSecondCount;
	private long lastTickTime;
	public CachedImage timerImage;
	private MidiPlayer battleMusic;	
	private int bannerY;
	private int bannerX;
	private AnimatedSprite talkIncomeSprite;
	private int incomeX;
	private int talkId;
	private boolean running;
	private AnimatedSprite battleStartSprite;
	private SpriteLayer spriteLayer;
	private AnimatedSprite winSprite;
	private AnimatedSprite loseSprite;
	private int tutorialStep;
	public int pendingActions;
	
	private CachedImage dayImage;
	public Vector quests;
	private boolean[] unlockedCategories;
	/**
	 * Per category and type: 0 means locked. Otherwise a building can be upgraded only while its
	 * zero-based level is below this value minus 1, so a value of 3 allows levels 0 to 2.
	 */
	private int[][] defenderLevels;
	/**
	 * Holds x, y and the sprite sequence of the tutorial arrow; an x of 0 hides it.
	 */
	private int[] arrowPos;
	private int[] arrowData;
	private StringTable tutorialInfo;
	/**
	 * Element 0 is the talk id started once every spot is built. Tile coordinates sit at 2+3i and
	 * 3+3i for each i below length/3. A null value, or -1 in element 0, means no placement is
	 * pending.
	 */
	private int[] pendingBuild;
	private AnimatedSprite buildPosSprite;
	private AnimatedSprite tutArrowSprite;
	private long waveStartBase;
	private long prepareTime;
	private int[] attackerTypes;
	private String[] attackerNames;
	private AnimatedSprite explodeAnim;
	private CachedImage waveIconNum;
	private CachedImage waveIconType;
	/**
	 * waveInterval separates the start times of consecutive waves; waveGap separates the attackers
	 * within one wave.
	 */
	private long waveInterval;
	private long waveGap;
	private int baseAttackers;
	public int wavesStarted;
	private Vector waves;

	private BattleScreen() {
		arrowPos = new int[3];
		arrowData = new int[3];
	}

	/**
	 * Spawn side 0 is the top edge and 1 the bottom, each at a random x in the middle third of the
	 * map. Side 3 is the left edge and any other value the right, each 20 pixels off the map. For
	 * a 480-pixel-wide map, sides 0 and 1 give an x between 160 and 320.
	 */
	private int spawnX(int i) {
		switch (i) {
		case 0:
			return TextRenderer.randomBetween(tileMap.pixelWidth / 3, tileMap.pixelWidth * 2 / 3);
		case 1:
			return TextRenderer.randomBetween(tileMap.pixelWidth / 3, tileMap.pixelWidth * 2 / 3);
		case 3:
			return -20;
		}
		return tileMap.pixelWidth + 20;
	}

	/**
	 * Pairs with spawnX: the top and bottom edges sit 20 pixels outside the map, and the left and
	 * right edges use a random y in the middle third of the map height.
	 */
	private int spawnY(int i) {
		switch (i) {
		case 0:
			return -20;
		case 1:
			return tileMap.pixelHeight + 20;
		case 3:
			return TextRenderer.randomBetween(tileMap.pixelHeight / 3, tileMap.pixelHeight * 2 / 3);
		}
		return TextRenderer.randomBetween(tileMap.pixelHeight / 3, tileMap.pixelHeight * 2 / 3);
	}

	/**
	 * Resets per-battle fields, then loads in dependency order. waveTotal is read before
	 * loadAttackers because loadWaveConfig sizes the wave list with it. The entity vectors are
	 * created before placePreBuilt adds buildings, and tileMap exists before the map effects use
	 * it. In endless mode, episode and level are not set here, so they keep the values unload
	 * left, which are 0.
	 */
	public void load(Vector args) {
		running = false;
		placingMode = false;
		bannerY = GameConstants.screenHeight;
		bannerX = GameConstants.screenWidth + 128;
		incomeX = -64;
		pendingActions = 0;
		wavesStarted = 0;
		totalWorkers = 0;
		foodMax = 0;
		populationDelta = 0;
		food = 0;
		water = 0;
		halfSecondCount = 0;
		tutorialStep = 0;
		arrowPos[0] = 0;
		tickCount = 0;
		Cursor.getInstance().snapToHome();
		explodeSprite = new AnimatedSprite("/explode0.sprite", "/explode0.png", false);
		CachedImage.load("/iceExplode.png", true);
		iceExplodeSprite = new AnimatedSprite("/iceExplode.sprite", "/iceExplode.png", false);
		explodeAnim = new AnimatedSprite(explodeSprite.getData(), false);
		explodeAnim.setLooping(false);
		pauseSprite = new AnimatedSprite("/pause.sprite", "/pause.png", false);

		buildCategoryIcon = CachedImage.load("iconBuildCategory.png", false);
		// Icon strips hold 32-pixel cells side by side, so a strip 128 pixels wide gives 4
		// categories, and each category's own strip gives its type count.
		buildCategoryCount = buildCategoryIcon.getImage().getWidth() / 32;
		buildIcons = new CachedImage[buildCategoryCount];
		buildIconCounts = new int[buildCategoryCount];
		for (int i = 0; i < buildCategoryCount; i++) {
			buildIcons[i] = CachedImage.load("iconBuild" + i + ".png", false);
			buildIconCounts[i] = buildIcons[i].getImage().getWidth() / 32;
		}
		sellIcon = CachedImage.load("iconSell.png", false);
		repairIcon = CachedImage.load("iconRepair.png", false);
		// Places the message log above the bottom panel: 48 and 50 pixels of interface, two text
		// lines and a 2-pixel margin up from the screen bottom.
		int logY = GameConstants.screenHeight - 48 - 50 - GameConstants.lineHeight * 2 - 2;
		messageLog = new MessageLog(5, 2, logY, 120, 10, GameCanvas.getInstance().font, 
				GameConstants.lineHeight, 16777215, 0,
				2000L, true, 0);
		buttonX = 21;
		buttonY = GameConstants.screenHeight - 107;//修改按钮起始位置
		this.args = args;
		// args element 0 is a Boolean campaign flag. A campaign passes episode and level as
		// elements 1 and 2; endless passes the map id as element 1.
		isCampaign = ((Boolean) args.elementAt(0)).booleanValue();
		if (isCampaign) {
			episode = ((Integer) args.elementAt(1)).intValue();
			level = ((Integer) args.elementAt(2)).intValue();
			mapId = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".map");
		} else {
			mapId = ((Integer) args.elementAt(1)).intValue();
		}
		// A waveSum of -1 makes loadWaveConfig build 6 waves, and updateWaveSpawns then appends a
		// new wave each time one finishes.
		waveTotal = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" + level + ".waveSum");
		System.out.println("waveSum is " + waveTotal);
		loadAttackers();
		loadMoney();
		loadMap();
		createSpriteLayer();
		createBuildings();
		createEnemies();
		createUnits();
		initTasks();
		// Endless mode gets an empty quest list, so drawInfoPanel can still iterate it; the win
		// check in updateBattle runs only in campaigns.
		if (isCampaign) loadQuests(episode, level); else quests = new Vector();
		applyDefenderOpen(GameCanvas.getInstance().systemInfo.getIntArray("e"
				+ episode + ".l" + level + ".defenderOpen"));
		loadResources();
		tutorialInfo = new StringTable("/tut.info");
		if (winSprite == null) {
			winSprite = new AnimatedSprite("/win.sprite", "/win.png", false);
		}
		if (loseSprite == null) {
			loseSprite = new AnimatedSprite("/lose.sprite", "/lose.png", false);
		}
		battleStartSprite = new AnimatedSprite("/battleStart.sprite", "/battleStart.png", false);
		battleStartSprite.setLooping(false);
		battleStartSprite.setFrame(0);
		// Starts a map-specific ambient effect for map ids 0 to 2; other maps start none.
		switch (mapId) {
		case 0:
			BattleEffects.startEvent(10, tileMap, 60, true, true, 0, 0, tileMap.pixelWidth * 3 / 2, 0, 0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
			break;
		case 1:
			BattleEffects.startEvent(5, tileMap, 180, true, true, 0, 0, tileMap.pixelWidth * 3 / 2, 0, 0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
			break;
		case 2:
			BattleEffects.startEvent(6, tileMap, 180, false, false, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			break;
		}
		loadImages();
		// Pre-built structures are placed last, after the building list and images exist, and
		// placePreBuilt ends with recalcTotals, so the first frame shows real totals.
		placePreBuilt();
		healthBonus = 0;
		damageBonus = 0;
		// Resets every defender definition so that effects from the previous battle don't carry
		// over.
		for (int i = 0; i < GameCanvas.getInstance().defenders.length; i++) {
			for (int j = 0; j < 
				GameCanvas.getInstance().defenders[i].length; j++) {
				GameCanvas.getInstance().defenders[i][j].reset();
			}
		}
		foodBonus = 0;
		playMusic();
		loaded = true;
	}

	/**
	 * A level-specific taskRate of -1 falls back to the global value.
	 */
	private void initTasks() {
		popups = new Vector(3);
		taskRate = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" + level + ".taskRate");
		if (taskRate == -1) {
			taskRate = GameCanvas.getInstance().systemInfo.getInt("taskRate");
		}
	}

	/**
	 * Element 0 of the resource array is not read here; money comes from loadMoney. Workers and
	 * gems start full, equal to their caps.
	 */
	private void loadResources() {
		int[] resources = GameCanvas.getInstance().systemInfo.getIntArray("e" + episode + ".l" + level + ".resource");
		woodStock = resources[1];
		stone = resources[2];
		workerCap = resources[3];
		workers = workerCap;
		gemCap = resources[4];
		gems = gemCap;
	}

	/**
	 * The flat array is read in category-major order, with k walking it once, so it needs one
	 * entry per defender type across all 4 categories. A category is unlocked if any of its types
	 * has a value of 1 or more. For example, if category 0 has two types and the array starts 0,2,
	 * type 1 gets level limit 2 and category 0 opens.
	 */
	private void applyDefenderOpen(int[] defenderOpen) {
		unlockedCategories = new boolean[4];
		defenderLevels = new int[4][];
		int k = 0;
		for (int i = 0; i < defenderLevels.length; i++) {
			unlockedCategories[i] = false;
			defenderLevels[i] = new int[GameCanvas.getInstance().defenders[i].length];
			for (int j = 0; j < defenderLevels[i].length; j++) {
				if (defenderOpen[k] >= 1) {
					defenderLevels[i][j] = defenderOpen[k];
					unlockedCategories[i] = true;
				} else {
					defenderLevels[i][j] = 0;
				}
				k++;
			}
		}
		System.out.println("farm: " + defenderLevels[1][0]);
	}

	/**
	 * Reads quest0, quest1 and so on until an entry whose first value is -1; that terminator is
	 * not added. The do-while makes at least one lookup.
	 */
	public void loadQuests(int ep, int lv) {
		quests = new Vector();
		int i = 0;
		int[] qs;
		do {
			qs = GameCanvas.getInstance().systemInfo.getIntArray("e" + ep + ".l" + lv + ".quest" + i);
			if (qs[0] != -1) {
				quests.addElement(new Quest(qs));
			}
			i++;
		} while (qs[0] != -1);
	}

	/**
	 * Records are 5 ints each: category, type, one-based level, x and y. The level is passed
	 * zero-based, and buildings are placed free and finished at once. A one-element array means
	 * there is nothing to pre-build.
	 */
	private void placePreBuilt() {
		int[] preBuild = GameCanvas.getInstance().systemInfo.getIntArray("e" + episode + ".l" + level + ".preBuild");
		if (preBuild.length > 1) {
			for (int i = 0; i < preBuild.length; i += 5) {
				placeBuilding(GameCanvas.getInstance().defenders[preBuild[i]][preBuild[i + 1]], preBuild[i + 3], preBuild[i + 4], true, true, preBuild[i + 2] - 1);
			}
		}
		recalcTotals();
	}

	/**
	 * The player is created once and kept until stopMusic nulls it, so a repeat call only restarts
	 * playback when sound is on.
	 */
	public void playMusic() {
		if (battleMusic == null) {
			battleMusic = new MidiPlayer("/battle.mid", "audio/midi", true, true);
		}
		if (GameCanvas.getInstance().soundOn) {
			battleMusic.play();
		}
		super.playMusic();
	}

	public void stopMusic() {
		if (battleMusic != null) {
			battleMusic.stop();
			battleMusic = null;
		}
		super.stopMusic();
	}

	/**
	 * The first three images are reloaded on every call. The rest load only when null and survive
	 * between battles, since unload releases only some of them.
	 */
	private void loadImages() {
		backBuildingPrice = CachedImage.load("backBuildingPrice.png", false);
		iconPrice = CachedImage.load("iconBuildingPrice.png", false);
		iconSellMoney = CachedImage.load("iconBuildingSellMoney.png", false);
		if (waveIconType == null) {
			waveIconType = CachedImage.load("waveIconType.png", false);
		}
		if (waveIconNum == null) {
			waveIconNum = CachedImage.load("waveIconNum.png", false);
		}
		if (numPrice == null) {
			numPrice = CachedImage.load("numPrice.png", false);
		}
		if (uiUpImage == null) {
			uiUpImage = CachedImage.load("uiUp.png", false);
		}
		if (numBattle == null) {
			numBattle = CachedImage.load("numBattle.png", false);
		}
		if (talkIncomeSprite == null) {
			talkIncomeSprite = new AnimatedSprite("/talkIncome.sprite", "/talkIncome.png", false);
		}
		if (cursorIn == null) {
			cursorIn = new AnimatedSprite("/cursorIn.sprite", CachedImage.load("/cursorIn.png", false), false);
		}
		if (timerImage == null) {
			timerImage = CachedImage.load("timer.png", false);
		}
		if (numTimer == null) {
			numTimer = CachedImage.load("numTimer.png", false);
		}
		if (coverInfoImage == null) {
			coverInfoImage = CachedImage.load("coverInfo.png", false);
		}
		if (dayImage == null) {
			dayImage = CachedImage.load("day.png", false);
		}
		if (cupTextImage == null) {
			cupTextImage = CachedImage.load("txtCup.png", false);
		}
		if (iconReadTask == null) {
			iconReadTask = new AnimatedSprite("/iconReadTask.sprite", "/iconReadTask.png", false);
		}
	}

	/**
	 * Sets lastFrameTime to now, so the first tickTime delta measures only the time since start.
	 */
	public void start() {
		running = true;
		battleTime = 0L;
		lastFrameTime = System.currentTimeMillis();
		lastTickTime = 0L;
		pausedTime = 0L;
		pauseStart = 0L;
		enterStartState();
	}

	/**
	 * The intro runs paused. updateStartAnim plays the battle-start sprite and then calls
	 * resumePlay(true).
	 */
	private void enterStartState() {
		paused = true;
		state = 0;
	}

	/**
	 * Callers must make sure popups is not empty, because drawing and input in state 14 use
	 * element 0.
	 */
	public void openTaskDialog(boolean showInfo) {
		paused = true;
		state = 14;
		if (showInfo) {
			talkState = 0;
		} else {
			talkState = 1;
		}
	}

	private void loadAttackers() {
		if (isCampaign) {
			loadAttackerConfig("e" + episode + ".l" + level);
		} else {
			loadAttackerConfig("endless");
		}
	}

	/**
	 * A one-element array means no attacker list is configured, and the fallback depends on
	 * progress. Before episode 1 level 12 only the thief appears. From there up to episode 2 level
	 * 7 the soldier is added, and from then on the knight too, each available from wave 0.
	 * Otherwise the strings are pairs of first wave and attacker name.
	 */
	private void loadAttackerConfig(String prefix) {
		int i;
		String[] strArray = GameCanvas.getInstance().systemInfo.getStringArray(prefix + ".newAttacker");
		if (strArray.length == 1) {
			if (episode >= 1 && (episode != 1 || level >= 12)) {
				if (episode >= 2 && (episode != 2 || level >= 7)) {
					attackerTypes = new int[3];
					attackerNames = new String[3];
					attackerTypes[0] = 0;
					attackerNames[0] = "attackerThief";
					attackerTypes[1] = 0;
					attackerNames[1] = "attackerSoldier";
					attackerTypes[2] = 0;
					attackerNames[2] = "attackerKnight";
				} else {
					attackerTypes = new int[2];
					attackerNames = new String[2];
					attackerTypes[0] = 0;
					attackerNames[0] = "attackerThief";
					attackerTypes[1] = 0;
					attackerNames[1] = "attackerSoldier";
				}
			} else {
				attackerTypes = new int[1];
				attackerNames = new String[1];
				attackerTypes[0] = 0;
				attackerNames[0] = "attackerThief";
			}
		} else {
			attackerTypes = new int[strArray.length / 2];
			attackerNames = new String[strArray.length / 2];
			for (i = 0; i < attackerNames.length; i++) {
				attackerTypes[i] = Integer.parseInt(strArray[i * 2]);
				attackerNames[i] = strArray[i * 2 + 1];
			}
		}
		// A prepareTime of -1 means unset, and defaults to 60000 ms before the first wave.
		prepareTime = GameCanvas.getInstance().systemInfo.getInt(prefix + ".prepareTime");
		if (prepareTime == -1L) {
			prepareTime = 60000L;
		}
		loadWaveConfig(prefix);
	}

	/**
	 * The defaults are 6 attackers, 30000 ms between waves and 3000 ms between spawns. The loop
	 * fills the vector up to its initial capacity, so waveTotal or 6 waves exist. With a 60000 ms
	 * prepare time and a 30000 ms interval, the waves start at base+60000, base+90000, base+120000
	 * and so on.
	 */
	private void loadWaveConfig(String prefix) {
		baseAttackers = GameCanvas.getInstance().systemInfo.getInt(prefix + ".baseAttackerNum");
		if (baseAttackers == -1) {
			baseAttackers = 6;
		}
		int[] waveTimings = GameCanvas.getInstance().systemInfo.getIntArray(prefix + ".waveIntervalTime");
		if (waveTimings.length == 1) {
			waveTimings = new int[] {30000, 3000};
		}
		waveInterval = waveTimings[0];
		waveGap = waveTimings[1];
		wavesStarted = 0;
		if (waveTotal == -1) {
			waves = new Vector(6);
		} else {
			waves = new Vector(waveTotal);
		}
		long lastWaveTime = waveStartBase;
		for (int i = 0; i < waves.capacity(); i++) {
			if (i == 0) {
				lastWaveTime += prepareTime;
			} else {
				lastWaveTime += waveInterval;
			}
			waves.addElement(new Wave(lastWaveTime, i));
		}
	}

	/**
	 * One attack wave: the sides attackers may enter from, how many attack, their type indices,
	 * and an optional talk and scripted build tied to its start time.
	 */
	private class Wave {
		public int waveNumber;
		public int spawnRate;
		public long startTime;
		public int[] attackerIndices;
		public int spawnedCount;
		public boolean[] allowedTypes;
		public int talkId;
		public int talkDelay;
		public boolean talkStarted;
		public int[][] buildActions;
		public int buildDelay;
		public boolean buildDone;

		public Wave(long startTime, int waveNumber) {
			this.startTime = startTime;
			this.waveNumber = waveNumber;
			spawnedCount = 0;
			Vector typeNames = new Vector();
			boolean hasConfig = true;
			String[] subConfig;
			if (isCampaign) {
				subConfig = GameCanvas.getInstance().systemInfo.getStringArray("e" + episode + ".l" + level + ".wave" + waveNumber);
			} else {
				subConfig = GameCanvas.getInstance().systemInfo.getStringArray("endless.wave" + waveNumber);
			}
			// A configured wave is four "false"/other flags for the allowed sides, then a count (0
			// means baseAttackers), then a spawn rate (0 means derived), then attacker names.
			if (subConfig[0].equals("-1")) {
				hasConfig = false;
			}
			int count;
			if (hasConfig) {
				allowedTypes = new boolean[4];
				int index = 0;
				for (int i = 0; i < allowedTypes.length; i++) {
					if (subConfig[index].equals("false")) {
						allowedTypes[i] = false;
					} else {
						allowedTypes[i] = true;
					}
					index++;
				}
				count = Integer.parseInt(subConfig[index]);
				if (count == 0) {
					count = baseAttackers;
				}
				index++;
				spawnRate = Integer.parseInt(subConfig[index]);
				if (spawnRate == 0) {
					if (isCampaign) {
						// A derived campaign rate is episode*5+level, so episode 1 level 3 gives
						// 8. In endless mode it is wave+wave/2, so wave 4 gives 6.
						spawnRate = episode * 5 + level;
					} else {
						spawnRate = waveNumber + waveNumber / 2;
					}
				}
				index++;
				for (int i = index; i < subConfig.length; i++) {
					typeNames.addElement(subConfig[i]);
				}
			} else {
				// Without a configuration, all sides are allowed, the spawn rate equals the wave
				// number, and each attacker whose first-wave value is at most this wave number can
				// appear.
				allowedTypes = new boolean[] {true, true, true, true};
				count = baseAttackers;
				spawnRate = waveNumber;
				for (int i = 0; i < attackerNames.length; i++) {
					if (attackerTypes[i] <= waveNumber) {
						typeNames.addElement(attackerNames[i]);
					}
				}
			}
			// 类型编号加1存放，0 表示尚未匹配
			int[] typeIds = new int[typeNames.size()];
			// Matches each name to the first attacker definition with that name and stores its
			// cellX. The stored +1 offset lets 0 mean still unmatched, so later duplicates don't
			// overwrite it.
			for (int i = 0; i < GameCanvas.getInstance().attackers.length; i++) {
				for (int j = 0; j < typeIds.length; j++) {
					if (typeIds[j] == 0 && ((String) typeNames.elementAt(j)).equals(GameCanvas.getInstance().attackers[i].name)) {
						typeIds[j] = GameCanvas.getInstance().attackers[i].cellX + 1;
					}
				}
			}
			// Every slot in the wave draws a random attacker from the matched names, so the mix
			// varies between runs.
			attackerIndices = new int[count];
			for (int i = 0; i < attackerIndices.length; i++) {
				int index2 = TextRenderer.randomBetween(0, typeIds.length - 1);
				attackerIndices[i] = typeIds[index2] - 1;
			}
			int[] talks;
			if (isCampaign) {
				talks = GameCanvas.getInstance().systemInfo.getIntArray("e" + episode + ".l" + level + ".wave" + waveNumber + "Talk");
			} else {
				talks = GameCanvas.getInstance().systemInfo.getIntArray("endless.wave" + waveNumber + "Talk");
			}
			// Talk configuration is the talk id and a delay in ms after the wave start. A
			// one-element array leaves talkId at 0, which updateWaveSpawns treats as no talk.
			if (talks.length > 1) {
				talkId = talks[0];
				talkDelay = talks[1];
			}
			talkStarted = false;
			int[] buildInst;
			if (isCampaign) {
				buildInst = GameCanvas.getInstance().systemInfo.getIntArray("e" + episode + ".l" + level + ".wave" + waveNumber + "Build");
			} else {
				buildInst = GameCanvas.getInstance().systemInfo.getIntArray("endless.wave" + waveNumber + "Build");
			}
			// Build configuration is a delay, then groups of 4 ints: category, type, tile x and
			// tile y. Trailing values that don't fill a group are ignored.
			if (buildInst.length > 1) {
				buildDelay = buildInst[0];
				buildActions = new int[(buildInst.length - 1) / 4][4];
				int index = 1;
				for (int i = 0; i < buildActions.length; i++) {
					for (int j = 0; j < buildActions[i].length; j++) {
						buildActions[i][j] = buildInst[index];
						index++;
					}
				}
				buildDone = false;
			}
		}

		/**
		 * spawnedCount 1 marks the wave as started and is the one-based index of the next
		 * attacker. The shared explosion animation restarts for the new wave.
		 */
		public void start() {
			wavesStarted++;
			spawnedCount = 1;
			explodeAnim.setLooping(true);
			explodeAnim.setFrame(0);
		}

		/**
		 * Advances the shared explosion animation, then spawns at most one attacker per call once
		 * effective time reaches startTime+(spawnedCount-1)*waveGap. With startTime 60000 and a
		 * gap of 3000, the third attacker appears at 66000. After the last one, spawnedCount is
		 * length+1, which marks the wave as finished.
		 */
		public void update() {
			if (spawnedCount > 0 && explodeAnim.getFrame() < explodeAnim.getFrameCount() - 1) {
				explodeAnim.update();
			} else if (explodeAnim.getFrame() >= explodeAnim.getFrameCount() - 1) {
				explodeAnim.setLooping(false);
			}
			if (spawnedCount <= 0 || spawnedCount > attackerIndices.length ||
					battleTime - pausedTime < startTime + (spawnedCount - 1) * waveGap) {
				return;
			}
			int type;
			// Draws random sides until an allowed one comes up, so at least one flag must be true.
			do {
				type = TextRenderer.randomBetween(0, 3);
			} while (!allowedTypes[type]);
			int spawnPixelX = spawnX(type);
			int spawnPixelY = spawnY(type);
			enemies.addElement(new LevelNode(
				0, 0, GameCanvas.getInstance().attackers[attackerIndices[spawnedCount - 1]],
				spawnRate, spawnPixelX, spawnPixelY));
			spawnedCount++;
		}
	}

	private void createSpriteLayer() {
		spriteLayer = new SpriteLayer();
	}

	/**
	 * m is 100, so the scaling leaves the configured money unchanged. Campaign levels after level
	 * 0 also add GameCanvas's currentSlot value.
	 */
	private void loadMoney() {
		int m = 100;
		if (isCampaign) {
			if (level == 0) {
				money = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" +
						level + ".money") * m / 100;
			} else {
				money = GameCanvas.getInstance().currentSlot +
					GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" + level + ".money") * m / 100;
			}
		} else {
			money = GameCanvas.getInstance().systemInfo.getInt("endless.money") * m / 100;
		}
	}

	private void createUnits() {
		units = new Vector();
	}

	private void createEnemies() {
		enemies = new Vector();
	}

	private void createBuildings() {
		buildings = new Vector();
	}

	/**
	 * Returns to play state 1, creates the cursor sprites on first use and reselects the building
	 * under the cursor. Passing true also resets waveStartBase to the current battle time.
	 */
	public void resumePlay(boolean resumeTimer) {
		paused = false;
		state = 1;
		if (cursorIn == null) {
			cursorIn = new AnimatedSprite("/cursorIn.sprite", CachedImage.load("/cursorIn.png", false), false);
		}
		if (cursorOut == null) {
			cursorOut = new AnimatedSprite("/cursorOut.sprite", CachedImage.load("/cursorOut.png", false), false);
		}
		selectedBuilding = buildingAtTile(cursorTileX, cursorTileY);
		Cursor.getInstance().setTargetToHome();
		if (resumeTimer) {
			waveStartBase = battleTime;
		}
	}

	private void openOptionMenu() {
		paused = true;
		state = 10;
		BattleOptionMenu.getInstance().open();
	}

	/**
	 * Shows the talk banner in state 4. updateIncome slides it in from -64, and handleTalkInput
	 * opens the help text only once it is centred.
	 */
	private void startTalk(byte talkParam) {
		paused = true;
		talkId = talkParam;
		incomeX = -64;
		state = 4;
	}

	private void showWin() {
		paused = true;
		winSprite.setSequence(0);
		popupIconX = GameConstants.screenWidth;
		popupTextX = 0;
		state = 6;
	}

	private void showWinConfirm() {
		winSprite.setSequence(1);
		state = 7;
	}

	public void showLose() {
		loseSprite.setSequence(0);
		state = 8;
	}

	private void showLoseConfirm() {
		loseSprite.setSequence(1);
		state = 9;
	}

	/**
	 * Help 29 tops money up to 500 when the player has less.
	 */
	private void showHelp(byte helpType) {
		paused = true;
		state = 5;
		if (helpType == 29 && money < 500) {
			money = 500;
		}
		HelpScreen.getInstance().start(helpType, GameConstants.charWidth, GameConstants.lineHeight, 296, 53, true, true);
	}

	private void openBuildMenu() {
		paused = true;
		state = 2;
		iconStep = 0;
		selectedCategory = 0;
		selectedIndex = 0;
		buildMenuState = 0;
		Cursor.getInstance().setTarget(buttonX + 24, buttonY + 24);
	}

	/**
	 * repairCost is the sale value over 5, scaled by the fraction of health missing. With a value
	 * of 200, maxHealth 100 and health 40: 200/5 = 40, then 40*60/100 = 24.
	 */
	private void openBuildingMenu() {
		paused = true;
		state = 3;
		repairMenuSel = 0;
		repairCost = selectedBuilding.info.levelStats[selectedBuilding.level][2] / 5
				* (selectedBuilding.maxHealth - selectedBuilding.health) / selectedBuilding.maxHealth;
		Cursor.getInstance().setTarget(buttonX + 24, buttonY + 24);
	}

	/**
	 * The map file comes from episode and level, and the tile set from the map id. The viewport is
	 * 48 pixels shorter than the screen for the bottom panel, and is centred on the cursor tile
	 * snapped down to a multiple of 16. With a width of 240 and cursor x 300: (300+48-120)/16*16 =
	 * 224.
	 */
	private void loadMap() {
		String[] tileArgs = GameCanvas.getInstance().systemInfo.getStringArray("tile"
				+ GameCanvas.getInstance().systemInfo.get("map" + mapId + ".tile") + ".file");
		tileMap = new TileMap(new String[] { "e" + episode + "l" + level + ".map" }, 
				tileArgs[0], tileArgs[1], 8, true);
		int[] cursorPos = GameCanvas.getInstance()
				.systemInfo.getIntArray("e" + episode + ".l" + level + ".cursor");
		cursorTileX = cursorPos[0];
		cursorTileY = cursorPos[1];
		TilePoint pixelPos = tileMap.pixelOf(cursorTileX, cursorTileY);
		cursorPixelX = pixelPos.pixelX;
		cursorPixelY = pixelPos.pixelY;
		targetPixelX = cursorPixelX;
		targetPixelY = cursorPixelY;
		int vw = GameConstants.screenWidth;
		int vh = GameConstants.screenHeight - 48;
		int vx = (cursorPixelX + 48 - vw / 2) / 16 * 16;
		int vy = (cursorPixelY - vh / 2) / 16 * 16;
		tileMap.setViewport(vx, vy, vw, vh);
		mapOffsetX = (GameConstants.screenWidth - tileMap.viewWidth) / 2;
		mapOffsetY = 0;
		cursorSpeed = 2;
	}

	/**
	 * Draws back to front: ground colour, map, special sprites, the inner cursor, units in state 2
	 * with visible owners, then row by row the sprites, buildings and enemy back parts. Remaining
	 * units, the outer cursor, building status, enemy bodies, effects and the interface follow.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0x698C20);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		tileMap.draw(g, mapOffsetX, mapOffsetY);
		for (int layer = 0; layer < tileMap.layerCount; layer++) {
			spriteLayer.renderSpecialSprites(g, layer);
		}
		drawCursorIn(g);
		for (int i = 0; i < units.size(); i++) {
			CharacterUnit unit = (CharacterUnit) units.elementAt(i);
			if (unit.state == 2 && unit.owner.info.isVisible) {
				unit.paint(g);
			}
		}
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int lastIsoRow = -1;
		for (int layer = 0; layer < tileMap.layerCount; layer++) {
			spriteLayer.renderSprites(g, layer);
			// The layer index doubles as the tile row, so buildings and enemies are drawn in the
			// pass of their own row and nearer rows overlap farther ones.
			int isoRow = layer;
			if (isoRow != lastIsoRow) {
				for (int i = 0; i < buildings.size(); i++) {
					Settlement s = (Settlement) buildings.elementAt(i);
					if (s.y == isoRow) {
						s.drawSettlement(g);
						s.drawProgress(g);
					}
				}
				for (int i = 0; i < enemies.size(); i++) {
					LevelNode node = (LevelNode) enemies.elementAt(i);
					if (tileMap.tileAt(node.position.x, node.position.y).pixelY == isoRow) {
						node.drawBack(g);
					}
				}
				lastIsoRow = isoRow;
			}
		}
		for (int i = 0; i < units.size(); i++) {
			CharacterUnit unit = (CharacterUnit) units.elementAt(i);
			boolean drawUnit = true;
			// Units with no next target are skipped unless their owner is a base, as are state-2
			// units of hidden owners.
			if (unit.next == null && !unit.owner.info.isBase) {
				drawUnit = false;
			}
			if (unit.state == 2 && !unit.owner.info.isVisible) {
				drawUnit = false;
			}
			if (drawUnit) {
				unit.paint(g);
			}
		}
		if (cursorOut != null) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			cursorOut.draw(g, mapOffsetX + cursorPixelX - tileMap.viewX, mapOffsetY + cursorPixelY - tileMap.viewY);
		}
		for (int i = 0; i < buildings.size(); i++) {
			((Settlement) buildings.elementAt(i)).drawStatus(g);
		}
		for (int i = 0; i < enemies.size(); i++) {
			LevelNode node = (LevelNode) enemies.elementAt(i);
			node.drawBody(g);
			node.drawFront(g);
		}
		BattleEffects.drawEffects(g);
		drawInterface(g);
		drawOverlayAt(g, GameConstants.screenWidth - 40, 20);
	}

	private void drawOverlayAt(Graphics g, int x, int y) {
	}

	private void drawCursorIn(Graphics g) {
		if (cursorIn != null) {
			g.setClip(mapOffsetX, mapOffsetY, tileMap.viewWidth, tileMap.viewHeight);
			cursorIn.draw(g, mapOffsetX + cursorPixelX - tileMap.viewX, mapOffsetY + cursorPixelY - tileMap.viewY);
		}
	}

	/**
	 * Each icon is cut from its strip by offsetting the image i*32 pixels left. The image is
	 * raised 32 pixels to show the greyed lower row when a category or type is locked. The price
	 * and info appear only for an unlocked type.
	 */
	private void drawBuildMenu(Graphics g) {
		if (state == 2) {
			switch (buildMenuState) {
			case 0:
				for (int i = 0; i < buildCategoryCount; i++) {
					buildCategoryIcon.drawRegion(g, buttonX + iconStep * i - i * 32, buttonY - (unlockedCategories[i] ? 0 : 32), 0, 0, buttonX + iconStep * i, buttonY, 32, 32);
				}
				break;
			case 1:
				for (int i = 0; i < buildIconCounts[selectedCategory]; i++) {
					buildIcons[selectedCategory].drawRegion(g, buttonX + iconStep * i - i * 32, buttonY - (defenderLevels[selectedCategory][i] > 0 ? 0 : 32), 0, 0, buttonX + iconStep * i, buttonY, 32, 32);
				}
				if (defenderLevels[selectedCategory][selectedIndex] > 0) {
					drawPrice(g, buttonX + iconStep * selectedIndex, buttonY - 26, GameCanvas.getInstance().defenders[selectedCategory][selectedIndex].upgradeCosts[0]);
					drawBuildingInfo(g, GameCanvas.getInstance().defenders[selectedCategory][selectedIndex], 0, null);
				}
				break;
			}
			GameCanvas.getInstance().drawMiddleKey(g);
		}
	}

	/**
	 * Clamps x so the 109-pixel panel stays on screen. Three values are wood, stone and worker
	 * costs, and each icon shifts 17 pixels up to its shortage row when stock is too low. One
	 * value is a money amount in a narrower panel, and a negative value shows the sell icon.
	 */
	public void drawPrice(Graphics g, int x, int y, int[] values) {
		if (x + 109 + 1 > GameConstants.screenWidth) {
			x = GameConstants.screenWidth - 1 - 109;
		}
		if (values.length == 3) {
			backBuildingPrice.drawRegion(g, x, y, 0, 0, x, y, 109, 25);
			int[] offsets = new int[3];
			if (woodStock < values[0]) {
				offsets[0] = -17;
			}
			if (stone < values[1]) {
				offsets[1] = -17;
			}
			if (workers < values[2]) {
				offsets[2] = -17;
			}
			for (int i = 0; i < 3; i++) {
				iconPrice.drawRegion(g, x + 4 + i * 38 - (i + 1) * 17, y + 4 + offsets[i], 0, 0, x + 4 + i * 38, y + 4, 17, 17);
			}
			for (int i = 0; i < 3; i++) {
				TextRenderer.drawNumber(g, numBattle.getImage(), values[i], 0, x + 22 + i * 38, y + 11, -1, 3, 0, false, null, 0);
			}
		} else if (values.length == 1) {
			backBuildingPrice.drawRegion(g, x - 109, y, 0, 0, x, y, 53, 25);
			if (values[0] < 0) {
				iconSellMoney.drawRegion(g, x + 4, y + 4, 0, 0, x + 4, y + 4, 17, 17);
			} else {
				iconPrice.drawRegion(g, x + 4, y + 4 - (money >= values[0] ? 0 : 17), 0, 0, x + 4, y + 4, 17, 17);
			}
			TextRenderer.drawNumber(g, numBattle.getImage(), values[0], 0, x + 22, y + 11, -1, 3, 0, false, null, 0);
		}
	}

	/**
	 * Overlays are drawn after the map in a fixed order, so later menus, the cursor, the pause
	 * sprite and the message log sit on top of earlier ones.
	 */
	private void drawInterface(Graphics g) {
		drawBuildPositions(g);
		for (int i = 0; i < buildings.size(); i++) {
			((Settlement) buildings.elementAt(i)).drawGrowthIcon(g);
		}
		drawTopBar(g);
		drawInfoPanel(g);
		if (state == 1) {
			GameCanvas.getInstance().drawRightKey(g);
			if (placingMode) {
				GameCanvas.getInstance().drawHud(g, true);
			} else {
				GameCanvas.getInstance().drawOverlay(g, true);
			}
		}
		drawBuildMenu(g);
		drawUpgradeMenu(g);
		drawHelp(g);
		drawTalkIncome(g);
		drawTutArrow(g);
		drawTasks(g);
		drawBattleStart(g);
		drawWin(g);
		drawWinConfirm(g);
		drawLose(g);
		drawLoseConfirm(g);
		BattleOptionMenu.getInstance().paint(g);
		Cursor.getInstance().paint(g);
		drawPause(g);
		if (state == 12) {
			drawDebugPanel(g);
		}
		if (state == 13) {
			drawSurrenderConfirm(g);
		}
		if (state == 14) {
			drawTaskDialog(g);
		}
		messageLog.draw(g, false, 0, 0);
	}

	/**
	 * Relies on popups having at least one task, which openTaskDialog's callers check.
	 */
	private void drawTaskDialog(Graphics g) {
		switch (talkState) {
		case 0:
			((Task) popups.elementAt(0)).drawInfo(g);
			break;
		case 1:
			((Task) popups.elementAt(0)).drawReport(g);
			break;
		}
	}

	/**
	 * Task icons stack upward from the bottom-left, 38 pixels apart. The read prompt shows only
	 * when the first task has not been accepted yet.
	 */
	private void drawTasks(Graphics g) {
		boolean hasTask = false;
		for (int i = 0; i < popups.size(); i++) {
			((Task) popups.elementAt(i)).drawIcon(g, 4, GameConstants.screenHeight - 91 - i * 38);
			hasTask = true;
		}
		if (hasTask && !((Task) popups.elementAt(0)).active) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			iconReadTask.draw(g, 1, GameConstants.screenHeight - 1);
		}
	}

	private void drawTutArrow(Graphics g) {
		if (arrowPos[0] != 0) {
			if (tutArrowSprite == null) {
				tutArrowSprite = new AnimatedSprite("/tutArrow.sprite", "/tutArrow.png", false);
			}
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			tutArrowSprite.setSequence(arrowPos[2]);
			tutArrowSprite.draw(g, arrowPos[0], arrowPos[1]);
		}
	}

	private void drawBuildPositions(Graphics g) {
		if (pendingBuild != null && pendingBuild[0] != -1) {
			if (buildPosSprite == null) {
				buildPosSprite = new AnimatedSprite("/buildPos.sprite", "/buildPos.png", false);
			}
			for (int i = 0; i < pendingBuild.length / 3; i++) {
				int tx = pendingBuild[2 + i * 3];
				int ty = pendingBuild[3 + i * 3];
				Settlement s = buildingAtTile(tx, ty);
				TilePoint pixelPos = tileMap.pixelOf(tx, ty);
				if (s == null) {
					g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					buildPosSprite.draw(g, mapOffsetX + pixelPos.pixelX - tileMap.viewX + 48, mapOffsetY + pixelPos.pixelY - tileMap.viewY);
				}
			}
		}
	}

	private void drawSurrenderConfirm(Graphics g) {
	}

	private void drawDebugPanel(Graphics g) {
	}

	private void drawPause(Graphics g) {
		if (state == 11) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			pauseSprite.draw(g, 8, 42);
		}
	}

	private void drawWin(Graphics g) {
		if (state == 6) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			winSprite.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight / 2);
			int medal = GameCanvas.getInstance().getMedal(episode, level, halfSecondCount);
			GameCanvas.getInstance().cups.drawRegion(g, popupIconX - (medal - 1) * 39, 108, 0, 0, popupIconX, 108, 39, 44);
			cupTextImage.drawRegion(g, popupTextX, 132 - (medal - 1) * 13, Graphics.TOP | Graphics.RIGHT, 0, popupTextX - 86, 132, 86, 13);
		}
	}

	private void drawWinConfirm(Graphics g) {
		if (state == 7) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			winSprite.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight / 2);
			int medal = GameCanvas.getInstance().getMedal(episode, level, halfSecondCount);
			GameCanvas.getInstance().cups.drawRegion(g, popupIconX - (medal - 1) * 39, 108, 0, 0, popupIconX, 108, 39, 44);
			cupTextImage.drawRegion(g, popupTextX, 132 - (medal - 1) * 13, Graphics.TOP | Graphics.RIGHT, 0, popupTextX - 86, 132, 86, 13);
			String winConfirmMessage = "确认键返回选关界面";
			TextRenderer.drawText(g, winConfirmMessage.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth, GameConstants.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(winConfirmMessage) / 2, GameConstants.screenHeight / 2 + 40, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0xA3E1C3, true, true, 0);
		}
	}

	private void drawLose(Graphics g) {
		if (state == 8) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			loseSprite.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight / 2);
		}
	}

	private void drawLoseConfirm(Graphics g) {
		if (state == 9) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			loseSprite.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight / 2);
			String loseConfirmMessage = "确认键返回基地";
			TextRenderer.drawText(g, loseConfirmMessage.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth, GameConstants.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(loseConfirmMessage) / 2, GameConstants.screenHeight / 2 + 24, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0xE4B3C2, true, true, 0);
		}
	}

	private void drawBattleStart(Graphics g) {
		if (state == 0) {
			if (battleStartSprite.isReady()) {
				g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
				battleStartSprite.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight / 2);
			}
		}
	}

	private void drawTalkIncome(Graphics g) {
		if (state == 4 || incomeX > -64) {
			if (talkIncomeSprite == null) {
				talkIncomeSprite = new AnimatedSprite("/talkIncome.sprite", "/talkIncome.png", false);
			}
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			talkIncomeSprite.draw(g, incomeX, GameConstants.screenHeight / 2);
		}
	}

	private void drawHelp(Graphics g) {
		if (state == 5 || bannerY < GameConstants.screenHeight) {
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			HelpScreen.getInstance().paintPortrait(g, bannerX, GameConstants.portraitY);
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			GameCanvas.getInstance().uiDown.draw(g, 0, bannerY, 0);
			HelpScreen.getInstance().paint(g, 13, bannerY + 27, GameCanvas.getInstance().font, 0x492C12, false, 0);
		}
	}

	/**
	 * The clock face is one of 12 frames in a 4-by-3 grid of 39-pixel cells, chosen by
	 * halfTurns%12. For 17 half turns the frame is 5, at column 1 and row 1, and the day shown is
	 * 17/12 = 1.
	 */
	public void drawTimer(Graphics g, int halfTurns, int x, int y, boolean showDay) {
		timerImage.drawRegion(g, x - halfTurns % 12 % 4 * 39, y - halfTurns % 12 / 4 * 39, 0, 0, x, y, 39, 39);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int timerIconX = 25;
		int timerIconY = 25;
		if (showDay) {
			dayImage.draw(g, x + timerIconX, y + timerIconY, 0);
			TextRenderer.drawNumber(g, numTimer.getImage(), halfTurns / 12, Graphics.TOP | Graphics.RIGHT, x + timerIconX, y + timerIconY + 2, -1, 1, 0, false, null, 0);
		}
	}

	/**
	 * The lower number row shows money, wood, stone and the worker and gem caps. The upper row
	 * shows income (digit row 2 with sign icons when negative), free workers and free gems.
	 */
	private void drawTopBar(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int cx = GameConstants.screenWidth / 2 - uiUpImage.getImage().getWidth() / 2;
		uiUpImage.draw(g, cx, 0, 0);
		drawTimer(g, halfSecondCount, 1, 1, true);

		int moneyX = 57;
		int woodX = 98;
		int stoneX = 137;
		int workerX = 187;
		int gemX = 222;
		TextRenderer.drawNumber(g, numBattle.getImage(), money, 0, cx + moneyX, 10, -1, 3, 0, false, null, 0);
		TextRenderer.drawNumber(g, numBattle.getImage(), woodStock, 0, cx + woodX, 10, -1, 3, 0, false, null, 0);
		TextRenderer.drawNumber(g, numBattle.getImage(), stone, 0, cx + stoneX, 10, -1, 3, 0, false, null, 0);
		TextRenderer.drawNumber(g, numBattle.getImage(), workerCap, 0, cx + workerX, 10, -1, 3, 0, false, null, 0);
		TextRenderer.drawNumber(g, numBattle.getImage(), gemCap, 0, cx + gemX, 10, -1, 3, 0, false, null, 0);

		int incomeRow = 1;
		if (income < 0) {
			incomeRow = 2;
		}
		TextRenderer.drawNumber(g, numBattle.getImage(), income, 0, cx + moneyX, 1, -1, 3, incomeRow, false, null, 0, GameCanvas.getInstance().plusIcon.getImage(), GameCanvas.getInstance().minusIcon.getImage(), null);
		TextRenderer.drawNumber(g, numBattle.getImage(), workers, 0, cx + workerX, 1, -1, 3, 1, false, null, 0);
		TextRenderer.drawNumber(g, numBattle.getImage(), gems, 0, cx + gemX, 1, -1, 3, 1, false, null, 0);
	}

	private void drawInfoPanel(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		GameCanvas.getInstance().uiDown.drawRegion(g, 0, GameConstants.screenHeight, Graphics.BOTTOM | Graphics.LEFT, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		coverInfoImage.draw(g, 11, GameConstants.screenHeight - 7, Graphics.BOTTOM | Graphics.LEFT);
		int yStart = GameConstants.screenHeight - 56;
		int workerFlag;
		if (populationDelta >= 0) {
			workerFlag = 1;
		} else {
			workerFlag = 2;
		}
		TextRenderer.drawNumber(g, numBattle.getImage(), totalWorkers, Graphics.TOP | Graphics.RIGHT, 55, yStart, -1, 3, workerFlag, false, null, 0);
		yStart += 11;
		TextRenderer.drawNumber(g, numBattle.getImage(), foodMax, Graphics.TOP | Graphics.RIGHT, 55, yStart, -1, 3, 0, false, null, 0);
		yStart += 11;
		int foodFlag;
		if (food >= foodMax) {
			foodFlag = 1;
		} else {
			foodFlag = 2;
		}
		TextRenderer.drawNumber(g, numBattle.getImage(), food, Graphics.TOP | Graphics.RIGHT, 55, yStart, -1, 3, foodFlag, false, null, 0);
		yStart += 11;
		int waterFlag;
		if (water >= foodMax) {
			waterFlag = 1;
		} else {
			waterFlag = 2;
		}
		TextRenderer.drawNumber(g, numBattle.getImage(), water, Graphics.TOP | Graphics.RIGHT, 55, yStart, -1, 3, waterFlag, false, null, 0);
		if (selectedBuilding != null) {
			int lvl = selectedBuilding.level;
			Settlement tempSettlement = selectedBuilding;
			// In the building menu, with upgrade highlighted and the level below 2, the panel
			// previews the next level's stats without a settlement.
			if (state == 3 && lvl < 2 && repairMenuSel == 0) {
				lvl++;
				tempSettlement = null;
			}
			drawBuildingInfo(g, selectedBuilding.info, lvl, tempSettlement);
		} else if (state != 2) {
			for (int i = 0; i < quests.size(); i++) {
				((Quest) quests.elementAt(i)).drawLine(g, 60, GameConstants.screenHeight - 64 + i * (GameConstants.lineHeight - 3), true);
			}
		}
	}

	private void drawBuildingInfo(Graphics g, LevelInfo tile, int level, Settlement b) {
	}

	/**
	 * Shows upgrade, repair and sell icons 33 pixels apart once settled, each greyed when it can't
	 * be used. Upgrade is greyed at the unlocked level limit or in state 8, and repair at full
	 * health. The price panel follows the highlighted option, and for sell shows the refund as a
	 * negative amount.
	 */
	private void drawUpgradeMenu(Graphics g) {
		if (state == 3) {
			int xOffset = buttonX;
			int iconSize = 32;
			boolean upgradeable = true;
			if (defenderLevels[selectedBuilding.info.cellX][selectedBuilding.info.cellY] - 1 <= selectedBuilding.level || selectedBuilding.state == 8) {
				upgradeable = false;
			}
			buildIcons[selectedBuilding.info.cellX].drawRegion(g, xOffset - selectedBuilding.info.cellY * iconSize, buttonY - (upgradeable ? 0 : 32), 0, 0, xOffset, buttonY, iconSize, iconSize);
			xOffset += iconStep;
			boolean repairable = false;
			if (selectedBuilding.health < selectedBuilding.maxHealth) {
				repairable = true;
			}
			repairIcon.drawRegion(g, xOffset, buttonY - (repairable ? 0 : 32), 0, 0, xOffset, buttonY, iconSize, iconSize);
			xOffset += iconStep;
			boolean sellable = false;
			if (selectedBuilding.state != 0) {
				sellable = true;
			}
			sellIcon.drawRegion(g, xOffset, buttonY - (sellable ? 0 : 32), 0, 0, xOffset, buttonY, iconSize, iconSize);
			int[] priceInfo;
			if (repairMenuSel == 0 && selectedBuilding.level < 2) {
				priceInfo = GameCanvas.getInstance().defenders[selectedBuilding.info.cellX][selectedBuilding.info.cellY].upgradeCosts[selectedBuilding.level + 1];
			} else if (repairMenuSel == 1) {
				priceInfo = new int[] {repairCost};
			} else {
				priceInfo = new int[] {-selectedBuilding.info.levelStats[selectedBuilding.level][2]};
			}
			drawPrice(g, buttonX + repairMenuSel * 33, buttonY - 26, priceInfo);
		}
	}

	/**
	 * Sums each bonus table over buildings not in state 0 or 5, then applies percentage bonuses.
	 * With totals[0] of 50 and totals[1] of 20, food capacity is 50*120/100 = 60. foodLast keeps
	 * food before foodBonus is applied.
	 */
	public void recalcTotals() {
		computeStats();
		totals = new int[LevelInfo.paramCount];
		for (int j = 0; j < buildings.size(); j++) {
			Settlement b = (Settlement) buildings.elementAt(j);
			if (b.state != 0 && b.state != 5) {
				for (int i = 0; i < LevelInfo.paramCount; i++) {
					totals[i] += b.populationTable[i];
				}
			}
		}
		System.out.print("parasAll = ");
		for (int i = 0; i < LevelInfo.paramCount; i++) {
			System.out.print(totals[i] + ",");
		}
		System.out.print("\n");
		foodMax = totals[0];
		foodMax = foodMax * (100 + totals[1]) / 100;
		food = totals[6];
		food = food * (100 + totals[7]) / 100;
		foodLast = food;
		food = food * (100 + foodBonus) / 100;
		System.out.println("our food = " + food);
		water = totals[10];
		water = water * (100 + totals[11]) / 100;

		income = totals[3];
		// Income is the base scaled by its percentage, plus a flat amount: 30 with 10% and 5 gives
		// 33+5 = 38.
		income = totals[3] * (100 + totals[4]) / 100;
		income = income + totals[14];
	}

	/**
	 * Recounts workers in buildings not in state 0 or 5. populationDelta keeps the change since
	 * the last count, and drawInfoPanel colours it.
	 */
	private void computeStats() {
		int i = totalWorkers;
		totalWorkers = 0;
		for (int m = 0; m < buildings.size(); m++) {
			Settlement b = (Settlement) buildings.elementAt(m);
			if (b.state != 0 && b.state != 5) {
				totalWorkers += b.population;
			}
		}
		populationDelta = totalWorkers - i;
	}

	/**
	 * Does nothing until recalcTotals has built totals once.
	 */
	public void collectIncome() {
		if (totals != null) {
			money += income;
			woodStock += totals[8];
			stone += totals[9];
		}
	}

	/**
	 * Does nothing before start. Battle logic is skipped while placing a tutorial building, so no
	 * waves spawn and no quest win fires then, but buildings, animations and menus keep running.
	 */
	public void update() {
		if (!running) {
			return;
		}
		messageLog.update();
		tickTime();
		tileMap.update();
		updateCursor();
		updateTutorialSteps();
		updateFlicker();
		updateBuildings();
		updateEnemies();
		updateUnits();
		updateTasks();
		updateScroll();
		updateAnimFrame();
		if (!placingMode) {
			updateBattle();
		}
		updateIncome();
		updateHelp();
		updateStartAnim();
		updateWinAnim();
		updateWinConfirmAnim();
		updateLoseAnim();
		updatePlacement();
		updateLoseConfirmAnim();
		if (!paused && !placingMode) {
			BattleEffects.updateEffects(tileMap);
		}
		if (cursorIn != null) {
			cursorIn.update();
		}
		if (cursorOut != null) {
			cursorOut.update();
		}
		if (iconReadTask != null) {
			iconReadTask.update();
		}
		updatePauseAnim();
		BattleOptionMenu.getInstance().update();
		if (state == 12) {
			updateDebugPanel();
		}
	}

	/**
	 * Only in play state. Removes completed tasks, and unaccepted tasks older than 18
	 * half-seconds. The i-- keeps the index on the element that moved into the gap.
	 */
	private void updateTasks() {
		if (state == 1) {
			for (int i = 0; i < popups.size(); i++) {
				Task t = (Task) popups.elementAt(i);
				t.tryComplete();
				if (t.completed || (!t.active && halfSecondCount - t.createdTurn > 18)) {
					popups.removeElementAt(i);
					i--;
				}
			}
		}
	}

	/**
	 * Advances at most one tutorial step per frame. The next step can unlock defenders and start a
	 * talk from configuration, and a talk id below 0 means no talk.
	 */
	private void updateTutorialSteps() {
		if (state == 1) {
			if (isTutorialStepDone()) {
				tutorialStep++;
				int[] tutDefenderOpen = GameCanvas.getInstance().systemInfo.getIntArray("e" + episode + ".l" + level + ".step" + tutorialStep + "DefenderOpen");
				if (tutDefenderOpen.length > 1) {
					applyDefenderOpen(tutDefenderOpen);
				}
				int tutTalkId = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" + level + ".step" + tutorialStep + "Talk");
				if (tutTalkId >= 0) {
					startTalk((byte) tutTalkId);
				}
			}
		}
	}

	/**
	 * Tutorial goals exist only for episode 0, levels 2 to 6; every other level returns false and
	 * never advances. Level 5 also creates a Task(0) so the player has one to accept.
	 */
	private boolean isTutorialStepDone() {
		switch (episode) {
		case 0:
			switch (level) {
			case 2:
				switch (tutorialStep) {
				case 0:
					if (workerCap >= 2) {
						return true;
					}
					break;
				}
				break;
			case 3:
				switch (tutorialStep) {
				case 0:
					if (woodStock >= 60) {
						return true;
					}
					break;
				}
				break;
			case 4:
				switch (tutorialStep) {
				case 0:
					if (workerCap >= 3) {
						return true;
					}
					break;
				case 1:
					if (findBuildings(3, 0, 0, false).size() >= 1) {
						return true;
					}
					break;
				case 2:
					if (findBuildings(1, 0, 0, false).size() >= 1) {
						return true;
					}
					break;
				case 3:
					if (findBuildings(0, 0, 2, false).size() >= 2) {
						return true;
					}
					break;
				case 4:
					if (findBuildings(1, 0, 2, false).size() >= 1) {
						return true;
					}
					break;
				}
				break;
			case 5:
				switch (tutorialStep) {
				case 0:
					if (gemCap >= 1) {
						popups.addElement(new Task(0));
						return true;
					}
					break;
				case 1:
					if (popups.size() == 0) {
						popups.addElement(new Task(0));
					}
					if (((Task) popups.elementAt(0)).active) {
						return true;
					}
					break;
				}
				break;
			case 6:
				switch (tutorialStep) {
				case 0:
					if (wavesStarted == 1) {
						return true;
					}
					break;
				case 1:
					if (wavesStarted == 2) {
						return true;
					}
					break;
				case 2:
					if (findBuildings(3, 1, 0, false).size() >= 1) {
						return true;
					}
					break;
				}
				break;
			}
			break;
		}
		return false;
	}

	//category,type 为 -1 时表示任意种类，从0开始；minLevel 为 0 时表示任意等级
	public Vector findBuildings(int category, int type, int minLevel, boolean includeRepairing) {
		// minLevel is one-based and level zero-based, so minLevel 2 matches level 1 and up.
		// Buildings in states 0, 5 and 6 never match, and state 8 matches only with
		// includeRepairing.
		Vector houses = new Vector();
		for (int i = 0; i < buildings.size(); i++) {
			Settlement s = (Settlement) buildings.elementAt(i);
			if ((category == -1 || s.info.cellX == category) 
			&& (type == -1 || s.info.cellY == type)
			&& (minLevel == 0 || s.level >= minLevel - 1) &&
					s.state != 0 && s.state != 6 && s.state != 5 && (includeRepairing || s.state != 8)) {
				houses.addElement(s);
			}
		}
		return houses;
	}

	/**
	 * Ends placement once every listed spot holds a building past state 0, then starts the talk in
	 * element 0 and clears the list.
	 */
	private void updatePlacement() {
		if (pendingBuild != null && pendingBuild[0] != -1) {
			if (buildPosSprite != null) {
				buildPosSprite.update();
			}
			if (tutArrowSprite != null) {
				tutArrowSprite.update();
			}
			boolean finishedBuild = true;
			for (int i = 0; i < pendingBuild.length / 3; i++) {
				Settlement s = buildingAtTile(pendingBuild[2 + i * 3], pendingBuild[3 + i * 3]);
				if (s == null || s.state == 0) {
					finishedBuild = false;
					break;
				}
			}
			if (finishedBuild) {
				placingMode = false;
				startTalk((byte) pendingBuild[0]);
				pendingBuild = null;
			}
		}
	}

	/**
	 * After the pause animation's last frame, play resumes without moving waveStartBase.
	 */
	private void updatePauseAnim() {
		if (state == 11) {
			pauseSprite.update();
			if (pauseSprite.getFrame() >= pauseSprite.getFrameCount() - 1) {
				resumePlay(false);
			}
		}
	}

	/**
	 * Waits until this screen is current. After the intro's last frame, the sprite is disposed and
	 * nulled, and resumePlay(true) moves the wave schedule base to now.
	 */
	private void updateStartAnim() {
		if (state == 0 && GameCanvas.getInstance().currentScreen == this) {
			if (!battleStartSprite.isReady()) {
				battleStartSprite.setLooping(true);
			} else {
				battleStartSprite.update();
				if (battleStartSprite.getFrame() >= battleStartSprite.getFrameCount() - 1) {
					battleStartSprite.dispose();
					battleStartSprite = null;
					resumePlay(true);
				}
			}
		}
	}

	/**
	 * The medal and text slide 3 pixels per frame toward x 160 and 156. The confirm state starts
	 * when the win sprite ends.
	 */
	private void updateWinAnim() {
		if (state == 6) {
			winSprite.update();
			if (winSprite.getFrame() >= winSprite.getFrameCount() - 1) {
				showWinConfirm();
			}
			final int iconTargetX = 160;
			final int textTargetX = 156;
			popupIconX = TextRenderer.approach(popupIconX, iconTargetX, 3);
			popupTextX = TextRenderer.approach(popupTextX, textTargetX, 3);
		}
	}

	private void updateWinConfirmAnim() {
		if (state == 7) {
			winSprite.update();
			final int iconTargetX = 160;
			final int textTargetX = 156;
			popupIconX = TextRenderer.approach(popupIconX, iconTargetX, 3);
			popupTextX = TextRenderer.approach(popupTextX, textTargetX, 3);
		}
	}

	private void updateLoseAnim() {
		if (state == 8) {
			loseSprite.update();
			if (loseSprite.getFrame() >= loseSprite.getFrameCount() - 1) {
				showLoseConfirm();
			}
		}
	}

	private void updateLoseConfirmAnim() {
		if (state == 9) {
			loseSprite.update();
		}
	}

	/**
	 * The banner slides to the screen centre in state 4 and back to -64 otherwise. drawTalkIncome
	 * keeps drawing it until it is fully out.
	 */
	private void updateIncome() {
		if (state == 4) {
			if (talkIncomeSprite != null) {
				talkIncomeSprite.update();
			}
			incomeX = TextRenderer.approach(incomeX, GameConstants.screenWidth / 2, 3);
		} else {
			incomeX = TextRenderer.approach(incomeX, -64, 3);
		}
	}

	/**
	 * The tutorial arrow comes from the help page's "arrow2" entry, and -1 hides it. On talk 1
	 * pages 1 to 3 and talk 2 pages 0 to 1, the text banner rises to y 85 so that it doesn't cover
	 * the map.
	 */
	private void updateHelpArrow() {
		int page = HelpScreen.getInstance().currentIndex;
		int[] tutArrow = tutorialInfo.getIntArray("t" + talkId + ".s" + page + ".arrow2");
		if (tutArrow[0] != -1) {
			arrowData = tutArrow;
		} else {
			arrowData = new int[] {0, 0, 0};
		}
		arrowPos[0] = arrowData[0];
		arrowPos[1] = arrowData[1];
		arrowPos[2] = arrowData[2];
		if (tutArrowSprite != null) {
			tutArrowSprite.update();
		}
		boolean closeSidePanel = false;
		if (talkId == 1 && (HelpScreen.getInstance().currentIndex == 1 || HelpScreen.getInstance().currentIndex == 2 || HelpScreen.getInstance().currentIndex == 3)) {
			closeSidePanel = true;
		}
		if (talkId == 2 && (HelpScreen.getInstance().currentIndex == 0 || HelpScreen.getInstance().currentIndex == 1)) {
			closeSidePanel = true;
		}
		if (closeSidePanel) {
			bannerY = TextRenderer.approach(bannerY, 85, 3);
		} else {
			bannerY = TextRenderer.approach(bannerY, GameConstants.bannerOpenY, 3);
		}
	}

	/**
	 * When help finishes, any tutorial placement for the talk is loaded before the pause
	 * animation. Outside state 5 the banner slides away, and HelpScreen is released only once it
	 * is fully off screen.
	 */
	private void updateHelp() {
		if (state == 5) {
			bannerX = TextRenderer.approach(bannerX, GameConstants.screenWidth, 3);
			updateHelpArrow();
			HelpScreen.getInstance().scroll();
			if (HelpScreen.getInstance().isFinished()) {
				loadTutorialBuild();
				showPause();
			}
		} else {
			bannerY = TextRenderer.approach(bannerY, GameConstants.screenHeight, 3);
			bannerX = TextRenderer.approach(bannerX, GameConstants.screenWidth + 128, 3);
			if (bannerY >= GameConstants.screenHeight) {
				HelpScreen.getInstance().release(true);
			}
		}
	}

	/**
	 * A first value of -1 means the talk asks for no placement.
	 */
	private void loadTutorialBuild() {
		pendingBuild = tutorialInfo.getIntArray("t" + talkId + ".build");
		if (pendingBuild[0] != -1) {
			placingMode = true;
		} else {
			pendingBuild = null;
		}
	}

	private void showPause() {
		paused = true;
		state = 11;
		pauseSprite.setFrame(0);
	}

	/**
	 * A campaign is won when every quest is complete, which with an empty quest list is true on
	 * the first check.
	 */
	private void updateBattle() {
		updateWaveSpawns();
		if (isCampaign && state == 1) {
			boolean allDone = true;
			for (int i = 0; i < quests.size(); i++) {
				if (!((Quest) quests.elementAt(i)).isComplete()) {
					allDone = false;
					break;
				}
			}
			if (allDone) {
				showWin();
			}
		}
	}

	/**
	 * For each wave, spawns the next attacker, runs the scripted build once after its delay and
	 * starts its talk once after its delay. The wave starts at its start time and is dropped once
	 * all attackers have spawned. In endless mode each dropped wave adds a new one at the last
	 * wave's start plus waveInterval.
	 */
	private void updateWaveSpawns() {
		if (state == 1) {
			for (int i = 0; i < waves.size(); i++) {
				Wave w = (Wave) waves.elementAt(i);
				w.update();
				if (w.buildActions != null && battleTime - pausedTime >= w.startTime + w.buildDelay && !w.buildDone) {
					for (int m = 0; m < w.buildActions.length; m++) {
						int tx = w.buildActions[m][2];
						int ty = w.buildActions[m][3];
						placeBuilding(GameCanvas.getInstance().defenders[w.buildActions[m][0]][w.buildActions[m][1]], tx, ty, true, false, 0);
					}
					w.buildDone = true;
				}
				if (battleTime - pausedTime >= w.startTime + w.talkDelay 
						&& w.talkId > 0  && !w.talkStarted) {
					System.out.println("start wave talk");
					startTalk((byte) w.talkId);
					w.talkStarted = true;
				}
				if (w.spawnedCount == 0 
						&& battleTime - pausedTime >= w.startTime) {
					w.start();
				}
				if (w.spawnedCount > w.attackerIndices.length) {
					waves.removeElement(w);
					if (waveTotal == -1) {
						Wave last = (Wave) waves.lastElement();
						final long nextStart = last.startTime + waveInterval;
						final int nextWave = last.waveNumber + 1;
						waves.addElement(new Wave(nextStart, nextWave));
						System.out.println("create " + nextWave + "th" + " wave.");
					}
				}
			}
		}
	}

	/**
	 * Cycles animFrame through 0 to 111.
	 */
	private void updateAnimFrame() {
		animFrame++;
		if (animFrame > 111) {
			animFrame = 0;
		}
	}

	/**
	 * Scrolls 8 pixels per frame and wraps at the map height.
	 */
	private void updateScroll() {
		scrollY += 8;
		if (scrollY >= tileMap.pixelHeight) {
			scrollY = 0;
		}
	}

	/**
	 * Adds wall-clock frame time to battleTime while not paused. Time in placing mode also goes to
	 * pausedTime, so effective time stands still. At most one half-second tick is counted per
	 * frame, and lastTickTime jumps to now, so a long frame counts once. Every 12th tick, at 6
	 * seconds of effective time, runs tickResources.
	 */
	private void tickTime() {
		long accumulated = System.currentTimeMillis() - lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		if (!paused) {
			battleTime += accumulated;
		}
		if (placingMode && !paused) {
			if (pauseStart == 0L) {
				pauseStart = System.currentTimeMillis();
			}
			final long deltaFrameTime = System.currentTimeMillis() - pauseStart;
			pauseStart = System.currentTimeMillis();
			pausedTime += deltaFrameTime;
		} else {
			pauseStart = 0L;
		}
		if (battleTime - pausedTime - lastTickTime >= 500L) {
			lastTickTime = battleTime - pausedTime;
			halfSecondCount += 1;
			if (halfSecondCount % 12 == 0) {
				tickResources();
			}
		}
	}

	/**
	 * Each building's grow receives the running total returned by the earlier ones. Totals,
	 * income, worker counts and a possible new task then follow in that order.
	 */
	private void tickResources() {
		int moved = 0;
		for (int i = 0; i < buildings.size(); i++) {
			final Settlement b = (Settlement) buildings.elementAt(i);
			moved += b.grow(moved, false);
		}
		recalcTotals();
		collectIncome();
		computeStats();
		updateTaskPopup();
	}

	/**
	 * Tasks appear only from episode 0 level 6 onward, when none is showing, on a random draw from
	 * 1 to 100 below taskRate.
	 */
	private void updateTaskPopup() {
		if ((episode > 0 || level > 5) 
				&& TextRenderer.randomBetween(1, 100) < taskRate 
				&& popups.size() == 0) {
			popups.addElement(new Task(-1));
		}
	}

	/**
	 * Units and enemies in state 5 are removed in place, with i-- so that the next element is not
	 * skipped.
	 */
	private void updateUnits() {
		if (!paused && !placingMode) {
			for (int i = 0; i < units.size(); i++) {
				CharacterUnit u = (CharacterUnit) units.elementAt(i);
				u.updateLogic();
				if (u.state == 5) {
					units.removeElementAt(i);
					i--;
				}
			}
		}
	}

	private void updateEnemies() {
		if (!paused && !placingMode) {
			for (int i = 0; i < enemies.size(); i++) {
				LevelNode node = (LevelNode) enemies.elementAt(i);
				node.updateLogic();
				if (node.state == 5) {
					enemies.removeElementAt(i);
					i--;
				}
			}
		}
	}

	/**
	 * Buildings update while not paused even in placing mode, so tutorial buildings can finish
	 * construction.
	 */
	private void updateBuildings() {
		if (!paused) {
			for (int i = 0; i < buildings.size(); i++) {
				Settlement b = (Settlement) buildings.elementAt(i);
				b.updateLogic();
				b.updateAnimation();
				removeIfDestroyed(b);
			}
		}
	}

	private void removeIfDestroyed(Settlement b) {
		if (b.state == 5) {
			buildings.removeElement(b);
		}
	}

	/**
	 * Besides cycling waveAnimOffset, eases the menu icon spacing toward 33.
	 */
	private void updateFlicker() {
		waveAnimOffset += 2;
		if (waveAnimOffset > 64 + waveAnimLimit) {
			waveAnimOffset = -waveAnimLimit;
		}
		iconStep = TextRenderer.approach(iconStep, 33, 2);
	}

	/**
	 * Moves the cursor toward its tile's pixel position by 16 pixels horizontally and 8 vertically
	 * per frame. The view scrolls with it, within the map bounds, when the cursor comes within 112
	 * pixels of the right edge, 16 of the left, 48 of the bottom or 88 of the top.
	 */
	private void updateCursor() {
		TilePoint pixelPos = tileMap.pixelOf(cursorTileX, cursorTileY);
		targetPixelX = pixelPos.pixelX;
		targetPixelY = pixelPos.pixelY;
		int step = 16;
		int stepY = 8;
		if (cursorPixelX < targetPixelX) {
			cursorPixelX += step;
			if (tileMap.viewX < tileMap.pixelWidth - tileMap.viewWidth) {
				if (cursorPixelX - tileMap.viewX > tileMap.viewWidth - 112) {
					tileMap.viewX += step;
					tileMap.scrollTargetX += step;
				}
			}
		}
		if (cursorPixelX > targetPixelX) {
			cursorPixelX -= step;
			if (tileMap.viewX > 0) {
				if (cursorPixelX - tileMap.viewX < 16) {
					tileMap.viewX -= step;
					tileMap.scrollTargetX -= step;
				}
			}
		}
		if (cursorPixelY < targetPixelY) {
			cursorPixelY += stepY;
			if (tileMap.viewY < tileMap.pixelHeight - tileMap.viewHeight) {
				if (cursorPixelY - tileMap.viewY > tileMap.viewHeight - 48) {
					tileMap.viewY += stepY;
					tileMap.scrollTargetY += stepY;
				}
			}
		}
		if (cursorPixelY > targetPixelY) {
			cursorPixelY -= stepY;
			if (tileMap.viewY > 0) {
				if (cursorPixelY - tileMap.viewY < 88) {
					tileMap.viewY -= stepY;
					tileMap.scrollTargetY -= stepY;
				}
			}
		}
	}

	/**
	 * States 0, 6, 8 and 11 take no input and wait for their animations.
	 */
	public void handleInput(InputState ctx) {
		switch (state) {
		case 1:
			handlePlayInput(ctx);
			break;
		case 2:
			handleBuildMenuInput(ctx);
			break;
		case 3:
			handleBuildingMenuInput(ctx);
			break;
		case 4:
			handleTalkInput(ctx);
			break;
		case 5:
			handleHelpInput(ctx);
			break;
		case 7:
			handleWinInput(ctx);
			break;
		case 9:
			handleLoseInput(ctx);
			break;
		case 10:
			handleMenuInput(ctx);
			break;
		case 12:
			handleDebugInput(ctx);
			break;
		case 13:
			handleSurrenderInput(ctx);
			break;
		case 14:
			handleTaskInput(ctx);
			break;
		}
	}

	/**
	 * Accepting checks each requested amount against money, wood, stone, workers, gems and total
	 * workers in that index order. Every shortfall is logged, and payment happens only if nothing
	 * is short.
	 */
	private void handleTaskInput(InputState ctx) {
		switch (talkState) {
		case 0:
			if (ctx.isPressed(0)) {
				Task t = (Task) popups.elementAt(0);
				boolean completable = true;
				int[] available = new int[] { money, woodStock, stone, workers, gems, totalWorkers };
				for (int i = 0; i < t.requestCosts.length; i++) {
					if (available[i] < t.requestCosts[i]) {
						completable = false;
						messageLog.add(Task.requestNames[i] + "不足");
					}
				}
				if (completable) {
					t.payRequest();
					resumePlay(false);
				}
			} else if (ctx.isPressed(1)) {
				resumePlay(false);
			}
			break;
		case 1:
			if (ctx.isPressed(0)) {
				popups.removeElementAt(0);
				resumePlay(false);
			}
			break;
		}
	}

	/**
	 * A positive input fills buildings in list order up to each capacity; a negative one drains
	 * them. With input 5 and a first building at 2 of 4, that building fills to 4 and 3 remain for
	 * the next. Totals are recomputed afterwards.
	 */
	public void distributeWorkers(int input) {
		for (int i = 0; i < buildings.size(); i++) {
			Settlement s = (Settlement) buildings.elementAt(i);
			int population = s.population;
			int capacity = s.info.levelStats[s.level][0];
			if (input > 0 && population < capacity) {
				if (input > capacity - population) {
					input -= capacity - population;
					s.population = capacity;
				} else {
					s.population += input;
					input = 0;
				}
				s.grow(totalWorkers, true);
			} else if (input < 0 && population > 0) {
				if (input < -population) {
					input += population;
					s.population = 0;
				} else {
					s.population += input;
					input = 0;
				}
				s.grow(totalWorkers, true);
			}
		}
		recalcTotals();
	}

	private void handleSurrenderInput(InputState ctx) {
		if (ctx.isPressed(0)) {
			resumePlay(false);
		} else if (ctx.isPressed(1)) {
			showLose();
		}
	}

	private void handleDebugInput(InputState ctx) {
	}

	private void updateDebugPanel() {
	}

	/**
	 * A campaign win records the result and, if a winTalk is configured, passes its id to the
	 * level chooser.
	 */
	private void handleWinInput(InputState ctx) {
		if (ctx.isPressed(2)) {
			Vector args = null;
			if (isCampaign) {
				GameCanvas.getInstance().recordResult();
				int nextTalk = GameCanvas.getInstance().systemInfo.getInt("e" + episode + ".l" + level + ".winTalk");
				if (nextTalk != -1) {
					args = new Vector();
					args.addElement(new Integer(nextTalk));
				}
			}
			GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), args);
		}
	}

	public void handleWaveRequest() {
		peekFirstWave();
	}

	public void peekFirstWave() {
		if (!isCampaign && waves.firstElement() != null) {
		}
	}

	private void handleLoseInput(InputState ctx) {
		if (ctx.isPressed(2)) {
			GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), null);
		}
	}

	private void handleMenuInput(InputState ctx) {
		BattleOptionMenu.getInstance().handleKey(ctx);
	}

	private void handleTalkInput(InputState ctx) {
		if (incomeX == GameConstants.screenWidth / 2 && ctx.isPressed(2)) {
			showHelp((byte) talkId);
		}
	}

	private void handleHelpInput(InputState ctx) {
		HelpScreen.getInstance().onKey(ctx, 4, 2);
	}

	//返回查找到的第一个(x,y)位置的建筑物
	public Settlement buildingAtTile(int ux, int uy) {
		for (int k = 0; k < buildings.size(); k++) {
			Settlement s = (Settlement) buildings.elementAt(k);
			if (s.x == ux && s.y == uy) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A building can go only on a tile that holds a special sprite entry of the sprite layer.
	 */
	private boolean hasBuildingSpot(int ux, int uy) {
		boolean canBuild = true;
		boolean foundSpot = false;
		for (int i = 0; 
		i < spriteLayer.specialSprites.size(); i++) {
			SpriteLayer.SpriteEntry item = (SpriteLayer.SpriteEntry) spriteLayer.specialSprites.elementAt(i);
			if (ux == item.tileCol && uy == item.tileRow) {
				foundSpot = true;
				break;
			}
		}
		if (!foundSpot) {
			canBuild = false;
		}
		return canBuild;
	}

	/**
	 * Keys 5 and 6 move the selection, 1 backs out and 2 confirms. Backing out of a type list
	 * returns to the category row with that category selected. Confirming a type logs every
	 * missing requirement, and builds at the cursor only if none is missing.
	 */
	private void handleBuildMenuInput(InputState ctx) {
		boolean moveCursor = false;
		if (ctx.isPressed(5)) {
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			moveCursor = true;
		} else if (ctx.isPressed(6)) {
			int i = 0;
			switch (buildMenuState) {
			case 0:
				i = buildCategoryCount;
				break;
			case 1:
				i = buildIconCounts[selectedCategory];
				break;
			}
			if (selectedIndex < i - 1) {
				selectedIndex++;
			}
			moveCursor = true;
		} else if (ctx.isPressed(1)) {
			switch (buildMenuState) {
			case 0:
				Cursor.getInstance().setTargetToHome();
				resumePlay(false);
				break;
			case 1:
				selectedIndex = selectedCategory;
				iconStep = 0;
				moveCursor = true;
				buildMenuState = 0;
				break;
			}
		} else if (ctx.isPressed(2)) {
			switch (buildMenuState) {
			case 0:
				if (unlockedCategories[selectedIndex]) {
					selectedCategory = selectedIndex;
					selectedIndex = 0;
					iconStep = 0;
					moveCursor = true;
					buildMenuState = 1;
				} else {
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.locked"));
				}
				break;
			case 1:
				boolean canBuild = true;
				if (defenderLevels[selectedCategory][selectedIndex] == 0) {
					canBuild = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.locked"));
				}
				LevelInfo tile = GameCanvas.getInstance().defenders[selectedCategory][selectedIndex];
				if (woodStock < tile.upgradeCosts[0][0]) {
					canBuild = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noWood"));
				}
				if (stone < tile.upgradeCosts[0][1]) {
					canBuild = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noStone"));
				}
				if (workers < tile.upgradeCosts[0][2]) {
					canBuild = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noWorker"));
				}
				if (canBuild) {
					placeBuilding(tile, cursorTileX, cursorTileY, false, false, 0);
					Cursor.getInstance().setTargetToHome();
					resumePlay(false);
				}
				break;
			}
		}
		if (moveCursor) {
			Cursor.getInstance().setTarget(buttonX + 24 + 33 * selectedIndex, buttonY + 24);
		}
	}

	/**
	 * Option 0 upgrades, paying the next level's cost, and is refused at the unlock limit or in
	 * state 8. Option 1 repairs for money to full health, rebuilding a state-8 building. Option 2
	 * sells for levelStats[level][2], marks the building state 5 so it is removed at once, and
	 * reselects the cursor tile.
	 */
	private void handleBuildingMenuInput(InputState ctx) {
		boolean moveCursor = false;
		if (ctx.isPressed(5)) {
			if (repairMenuSel > 0) {
				repairMenuSel--;
			}
			moveCursor = true;
		} else if (ctx.isPressed(6)) {
			if (repairMenuSel < 2) {
				repairMenuSel++;
			}
			moveCursor = true;
		} else if (ctx.isPressed(1)) {
			Cursor.getInstance().setTargetToHome();
			resumePlay(false);
		} else if (ctx.isPressed(2)) {
			switch (repairMenuSel) {
			case 0:
				LevelInfo tile = GameCanvas.getInstance().defenders[selectedBuilding.info.cellX][selectedBuilding.info.cellY];
				boolean canPurchase = true;
				if (defenderLevels[selectedBuilding.info.cellX][selectedBuilding.info.cellY] - 1 <= selectedBuilding.level) {
					canPurchase = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.locked"));
				} else if (selectedBuilding.state == 8) {
					canPurchase = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.broken"));
				} else {
					if (woodStock < tile.upgradeCosts[selectedBuilding.level + 1][0]) {
						canPurchase = false;
						messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noWood"));
					}
					if (stone < tile.upgradeCosts[selectedBuilding.level + 1][1]) {
						canPurchase = false;
						messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noStone"));
					}
					if (workers < tile.upgradeCosts[selectedBuilding.level + 1][2]) {
						canPurchase = false;
						messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noWorker"));
					}
				}
				if (canPurchase) {
					woodStock -= tile.upgradeCosts[selectedBuilding.level + 1][0];
					stone -= tile.upgradeCosts[selectedBuilding.level + 1][1];
					workers -= tile.upgradeCosts[selectedBuilding.level + 1][2];
					selectedBuilding.upgrade();
					resumePlay(false);
				}
				break;
			case 1:
				boolean canRepair = true;
				if (selectedBuilding.health >= selectedBuilding.maxHealth) {
					canRepair = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noNeedRepair"));
				}
				if (money < repairCost) {
					canRepair = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noMoney"));
				}
				if (canRepair) {
					money -= repairCost;
					System.out.println("money used " + repairCost);
					selectedBuilding.health = selectedBuilding.maxHealth;
					if (selectedBuilding.state == 8) {
						selectedBuilding.rebuild();
					}
					resumePlay(false);
				}
				break;
			case 2:
				boolean canSell = true;
				if (canSell) {
					money += selectedBuilding.info.levelStats[selectedBuilding.level][2];
					selectedBuilding.health = 0;
					selectedBuilding.state = 5;
					removeIfDestroyed(selectedBuilding);
					resumePlay(false);
					selectedBuilding = buildingAtTile(cursorTileX, cursorTileY);
				}
				break;
			}
		}
		if (moveCursor) {
			Cursor.getInstance().setTarget(buttonX + 24 + 33 * repairMenuSel, buttonY + 24);
		}
	}

	/**
	 * Unless free, charges the level-0 wood, stone and worker costs. The list size becomes the new
	 * building's id, and the level is set before levelUp when instant. Level 3 additionally calls
	 * reset.
	 */
	public Settlement placeBuilding(LevelInfo info, int buildX, int buildY, boolean free, boolean instant, int level) {
		if (!free) {
			woodStock -= info.upgradeCosts[0][0];
			stone -= info.upgradeCosts[0][1];
			workers -= info.upgradeCosts[0][2];
		}
		Settlement s = new Settlement(buildings.size(), 0, info, buildX, buildY);
		buildings.addElement(s);
		s.setLevel(level);
		if (instant) {
			s.levelUp();
		}
		if (level == 3) {
			s.reset();
		}
		return s;
	}

	/**
	 * Keys 3 to 6 step the cursor through TileNavigator by 5 in one axis and accept only valid
	 * tiles. Key 2 on a building opens its menu unless it is in state 0 or 6. On an empty tile,
	 * key 2 needs a building spot and, during a tutorial placement, one of the pending spots.
	 */
	private void handlePlayInput(InputState ctx) {
		boolean moveCursor = false;
		if (ctx.isPressed(3)) {
			TilePoint next = TileNavigator.step(0, -5, cursorTileX, cursorTileY);
			if (tileMap.isValidTile(next.pixelX, next.pixelY)) {
				cursorTileX = next.pixelX;
				cursorTileY = next.pixelY;
				moveCursor = true;
			}
		} else if (ctx.isPressed(4)) {
			TilePoint next = TileNavigator.step(0, 5, cursorTileX, cursorTileY);
			if (tileMap.isValidTile(next.pixelX, next.pixelY)) {
				cursorTileX = next.pixelX;
				cursorTileY = next.pixelY;
				moveCursor = true;
			}
		} else if (ctx.isPressed(5)) {
			TilePoint next = TileNavigator.step(-5, 0, cursorTileX, cursorTileY);
			if (tileMap.isValidTile(next.pixelX, next.pixelY)) {
				cursorTileX = next.pixelX;
				cursorTileY = next.pixelY;
				moveCursor = true;
			}
		} else if (ctx.isPressed(6)) {
			TilePoint next = TileNavigator.step(5, 0, cursorTileX, cursorTileY);
			if (tileMap.isValidTile(next.pixelX, next.pixelY)) {
				cursorTileX = next.pixelX;
				cursorTileY = next.pixelY;
				moveCursor = true;
			}
		} else if (ctx.isPressed(2)) {
			if (selectedBuilding != null) {
				boolean canOpen = true;
				if (selectedBuilding.state == 0) {
					canOpen = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.building"));
				}
				if (selectedBuilding.state == 6) {
					canOpen = false;
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.updating"));
				}
				if (canOpen) {
					openBuildingMenu();
				}
			} else {
				boolean canBuild = false;
				if (hasBuildingSpot(cursorTileX, cursorTileY)) {
					canBuild = true;
				} else {
					messageLog.add(GameCanvas.getInstance().systemInfo.get("log.noBuild"));
				}
				if (pendingBuild != null && pendingBuild[0] != -1) {
					canBuild = false;
					for (int i = 0; i < pendingBuild.length / 3; i++) {
						if (cursorTileX == pendingBuild[2 + i * 3] && cursorTileY == pendingBuild[3 + i * 3]) {
							canBuild = true;
							break;
						}
					}
					if (!canBuild) {
						messageLog.add(tutorialInfo.get("log.wrongPlace"));
					}
				}
				if (canBuild) {
					openBuildMenu();
				}
			}
		} else if (ctx.isPressed(1)) {
			openOptionMenu();
		} else if (ctx.isPressed(0)) {
			if (popups.size() > 0) {
				if (!((Task) popups.elementAt(0)).active) {
					openTaskDialog(true);
				}
			}
		}
		// Reselects the building only after a move, so selectedBuilding always matches the cursor
		// tile in play.
		if (moveCursor) {
			selectedBuilding = buildingAtTile(cursorTileX, cursorTileY);
		}
	}

	public void handleRelease(InputState ctx) {
	}

	/**
	 * Disposes entity animations through their Building base type, then nulls the lists. Campaign
	 * flag, episode and level go back to defaults, which endless-mode loads rely on.
	 */
	public void unload() {
		tileMap.release();
		pendingBuild = null;
		selectedBuilding = null;
		coverInfoImage = CachedImage.release(coverInfoImage);
		backBuildingPrice = CachedImage.release(backBuildingPrice);
		iconPrice = CachedImage.release(iconPrice);
		iconSellMoney = CachedImage.release(iconSellMoney);
		dayImage = CachedImage.release(dayImage);
		cupTextImage = CachedImage.release(cupTextImage);
		sellIcon = CachedImage.release(sellIcon);
		repairIcon = CachedImage.release(repairIcon);
		for (int id = 0; id < enemies.size(); id++) {
			Building s = (Building) enemies.elementAt(id);
			if (s.animation != null) {
				s.animation.dispose();
				s.animation = null;
			}
		}
		enemies.removeAllElements();
		enemies = null;
		for (int id = 0; id < buildings.size(); id++) {
			Building s = (Building) buildings.elementAt(id);
			if (s.animation != null) {
				s.animation.dispose();
				s.animation = null;
			}
		}
		buildings.removeAllElements();
		buildings = null;
		for (int id = 0; id < units.size(); id++) {
			Building s = (Building) units.elementAt(id);
			if (s.animation != null) {
				s.animation.dispose();
				s.animation = null;
			}
		}
		units.removeAllElements();
		units = null;
		GameCanvas.getInstance().updateSprites();
		Cleanup.collect();
		stopMusic();
		isCampaign = false;
		episode = 0;
		level = 0;
		loaded = false;
		GameCanvas.getInstance().onBattleReleased();
	}
}
