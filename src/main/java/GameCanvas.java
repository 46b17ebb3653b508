import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every GameCanvas instance shares it and it outlives any one
 * instance within the same VM. Only backBuffer, menuSlots, releaseX and releaseY belong to an
 * instance. As both a Canvas and a Runnable, the class can have this state touched from the event
 * thread and from the thread that runs run().
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean needsRedraw = false;
    static int choice1Count;
    static int choice2Count;
    static int choice3Count;
    static int choice4Count;
    static int choice5Count;
    static int frameCount2;
    static int choice7Count;
    static int choice8Count;
    static boolean selectPressed = false;
    static boolean paused = false;
    static int counter = 0;
    static boolean musicOn = true;
    static boolean advanceRequested = false;
    static boolean exitPending = false;
    static boolean dirty3 = false;
    static boolean exitRequested2 = false;
    static int stage = 1;

    /**
     * final fixes only the array reference: the elements of this and the following final tables
     * can still be written.
     */
    static final int[] levelIds = {22, 24, 25, 27};
    static final int[] levelOrder = {1, 4, 3, 2, 5, 6};
    static final int[] bonusIndexes = {9, 11, 12};
    static final int[] levelCounts2 = {266, 267, 268, 269, 270};
    /**
     * Five rows of twelve values. The first value in each row equals the row's index, and only row
     * 3 has different values in its second and third columns.
     */
    static final int[][] entryStats = {
            {0, 215, 215, 52, 116, 46, 80000, 110, 2, 226, -1, 261},
            {1, 216, 216, 30, 32, 36, 50000, 122, 1, 222, -1, 257},
            {2, 217, 217, 45, 187, 16, 60000, 128, 4, 224, -1, 260},
            {3, 218, 219, 0, 66, 92, 0, 134, 5, 226, -1, 259},
            {4, 213, 213, 60, 206, 50, 90000, 140, 3, 228, -1, 258}
    };
    /**
     * Rows differ in length (4, 4, 3, 4 and 2). Reading index 2 of the last row or index 3 of the
     * third throws ArrayIndexOutOfBoundsException.
     */
    static final int[][] mapData = {
            {279, 1, 1, 6}, {285, 1, 2, 6}, {273, 0, 1}, {291, 1, 3, 6}, {271, 2}
    };
    static final int[][] mapLayout = {
            {59, 3, 3, 1, 0, 0, 62},
            {60, 4, 4, 3, 2, 2, 63},
            {61, 2, 0, 3, 1, 2, 64}
    };

    static {
        int[][] screenLayouts = {{11, 255, 188, 7, 3, 9, 10, 11, 13}, {22, 190, 188}, {11, 190, 188, -1},
                {17, 190, 188, 4}, {21, 190, 188, 12}, {25, 190, 188, 6, 1, 2}, {34}, {32}, {0}, {13, 190, 188},
                {14, 190, 255}, {15, 190, 255}, {20, 190, 188, 5}, {20, 255, 188, -1, 8},
                {11, 255, 188, 7, 3, 15, 9, 10, 11, 13}, {11}};
        int[] stepOrder = {4, 2, 0, 3, 1};
    }

    static final int[][] hintTable = {{0, 81, 0}, {1, 273, 0}};
    /**
     * Every row starts with 12. The last row has seven entries where the others have five, so
     * column loops must use the row's own length.
     */
    static final int[][] patternTable = {
            {12, 10, 9, 8, 7}, {12, 7, 8, 9, 10}, {12, 6, 7, 3, 9}, {12, 7, 7, 8, 8},
            {12, 10, 3, 7, 1}, {12, 1, 9, 1, 9},
            {12, 9, 1, 7, 9, 1, 7}
    };
    /**
     * Unlike the tables above, this one is not final and starts as seven zeros.
     */
    static int[] cameraTable = {0, 0, 0, 0, 0, 0, 0};

    static boolean dirty = true;
    /**
     * Stays null until a Graphics is assigned; any call through it before then throws
     * NullPointerException.
     */
    static Graphics screenGraphics = null;
    static long lastFrameTime;
    static long frameStartTime = -1;
    static byte[] keyStates;
    static byte[] dataBufferB;
    static boolean busy = false;
    static long currentTime;
    static boolean started = false;
    static int blinkTimer = 0;
    static int elapsedScale = 0;
    private static long lastTickTime = 0;
    static long frameTime = 0;
    public Image backBuffer;
    public static String statusText = "";
    static int gameState;
    static int rowIndex;
    static int colOffset;
    static int lastPressedKey;
    static byte menuState;
    static int stateTimer;
    static boolean championshipReady;
    static boolean pauseRequested;
    static boolean hasPending;
    static boolean firstEntry;
    static boolean clearPending;
    static boolean finished;
    static int frameStep;
    static long startTime;
    static long lastTimeB;
    static long bestTime;
    static long[] timers;
    static int bonusTimer;
    static String statusText2;
    static int dialogType;
    static int dialogResult;
    static byte[] dialogText;
    static int animFrame;
    static int selectedOption;
    static int dialogStyle;
    static boolean exitRequested;
    static int fadeTimer;
    static int spareCounter;
    static int animStep;
    static boolean busy2;
    static Image backgroundImage;
    static Image logoImage;
    static Image iconImage;
    static Image background;
    static Image[] spriteImages;
    static byte[] dataBytes;
    static int[] menuCursor;
    static boolean menuDirty;
    static boolean[] unlocked;
    static int selectedIndex;
    static int firstIndex;
    static int[] cursorState;
    static byte[] saveData;
    static boolean bonusPending;
    static boolean buttonHeld;
    static boolean cleared;
    static boolean infiniteBoost;
    static int gameMode;
    static int spawnIndex;
    static int rankIndex;
    static int scrollY;
    static int loadStage;
    static int fadeCounter;
    static boolean goalReached;
    static boolean trackReady;
    static boolean forceFinish;
    static int[] highScores;
    static byte[] bitmapData;
    static boolean canContinue;
    static boolean bonusMode;
    static boolean bonusActive;
    static int randomValue;
    static int eventIndex;
    static int maxBarValue;
    static int scrollCount = 2;
    static boolean demoMode;
    static int downPressed;
    static int extraOptionCount;
    static int checkpointIndex;
    static int backgroundIndex;
    static int[] iconIds;
    static byte[] levelCounts;
    static int[][] itemIcons;
    static int[][] costs;
    static byte[][][] deltas;
    static int[] rowCounts;

    static boolean allowBack;
    static byte[] bitFlags;

    static byte[] bonusCounts;
    static byte[] carSetup;
    static short[][] frameData2;
    static int[][] frameDelays;
    static int[] bestScores2;
    static int[][] palettes;
    static byte[] flags;
    static byte[] unlockFlags;
    static byte[] unlockFlags2;
    static byte[] laneTimers;
    static byte[][][] frameData;
    static int[][][] frameIndex;
    static int[] frameOffsets;

    static boolean altThirdLabel;
    static boolean altStartLabel;
    static boolean resultPending;
    static boolean altSecondLabel;
    static int difficulty;
    static int speed;
    static int score;

    static byte mode;
    static boolean bonusCollected;
    static boolean bonusAwarded;
    static boolean finished2;
    static int[] bestScores;
    static byte[] cellStamps;
    static byte[] keyStates2;
    static boolean hadPrize;

    static byte[] codes;
    static short[] bestTimes;

    static int baseX;
    static int rowCount;
    static long holdTimer;
    static int flashCounter;
    static int comboCount;
    static boolean bumpFlag;
    static Sprite[] frontSprites;
    static Sprite[] backSprites;
    static int[] hintLine;
    static byte[][] textLabel;
    static Image[][] digitSlots;
    static int[][] menuRow;

    static int progressTarget;
    static int progressValue;
    static Sprite[] sprites;
    static Sprite currentSprite;
    static int spriteCount;
    static int spriteIndex;
    static boolean spritesLoaded;
    static long[] spriteTimes;
    static int[] spriteStates;
    static int stateCount;
    static boolean optionEnabled;
    static boolean optionChanged;
    static int optionIndex;
    static boolean optionsLoaded;
    static byte[][] textLines;
    static short[][] textOffsets;
    static byte[] nameBytes;
    static byte[] titleBytes;
    static byte[] labelBytes;
    static byte[] messageBytes;
    static byte[] promptBytes;
    static byte[] footerBytes;
    /**
     * Ten slots hold every decimal digit of a non-negative int, whose largest value, 2147483647,
     * has ten digits.
     */
    static int[] digitBuffer = new int[10];

    static int loadIndex;
    static int cameraScale;
    static int cameraHeight;
    static int hitBonus;
    static int lifeLost;
    static int distance;
    static int bonusPoints;
    static int spawnCount;
    static int comboTimer;

    static int raceLap;
    static int boostTimer;
    static int cursorX;
    static int anchorX;
    static int pathX;
    static int pathOffset;
    static int lateralSpeed;
    static int lockX;
    static int lockY;
    static int fireCooldown;
    static int lastSegment;
    static int hitFlash;
    static int stepCount;
    static int dodgeCount;
    static int missCount;
    static int baseY;
    static int trackLength;
    static int trackWidth;
    static int[] levelInfo;

    static Image tempImage;

    static int[][][] animTable;
    static int animCount;
    static Image background2;
    static int activeSprite;
    static int animPhase;
    static int layerY0;
    static int layerY1;
    static int layerY2;
    static int odometer;
    static int distance2;
    static int baseY2;
    static int groundY;
    static int startX;
    static int periodLength;
    static int cameraZ;
    static int skyColor;
    static int colorB;

    static int[] palette;
    static boolean[] paletteFlags;
    static int colorC;
    static int colorD;
    static int fogStart;

    static Image[][] tileImages;
    static Image backBuffer2;
    static int[] scaleSizes;
    static int arenaWidth;
    static int tileHeight;

    static int highlightColor;
    static int shadowColor;
    static int borderColor;

    static byte layerCount;
    static short[] tileWidths;
    static int stripHeight;

    static int activeLayers;
    static int layerMask;
    static int segmentCount;
    static int[] dirX;
    static int[] dirY;

    static byte[] frameIndex2;
    static byte[] frameType;
    static byte[] flipFlags;
    static int transparentIndex;

    static int carCount;
    static int unitsPerRow;
    static int difficulty2;

    static int entityCount;
    static short[] entityPartCount;
    static short[][][] entityParts;
    static short[][] entityXs;
    static short[][] entityYs;
    static short[][] entitySizes;

    static int regionCount;
    static int[][] regionColorA;
    static int[][] regionColorB;
    static int[][] regionColorC;
    static int[] regionColorD;
    static int[] regionFlags;
    static int[][] regionPos;
    static int[][] regionLinks;

    static short[][] mapShortsA;
    static short[][] mapShortsB;

    static int[] idsA;

    static int[] idsB;

    static byte[] objectKind;
    static int itemCount;
    static byte[] byteSetB;
    static short[] objectWidths;
    static short[] itemIds;
    static short[] objectHeights;

    static int[] groupFlags;
    static int[] columnOf;

    static int[] atkTable;
    static int[] defTable;

    static int[] quadZ;
    static int[] expTable;
    static int[] costTable;
    static int[] quadShadowRight;
    static int[] quadScale;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;

    static short[] quadAlphaA;

    static Actor[][] skillActors;
    static short[] blockCount;

    static Actor[][] blockCars;

    static int clipBottom2;
    static int[] goldTable;
    static int[] levelTable;
    static int[] bonusTable;
    static int[] laneWidth;

    static int paletteCount;
    static int[] paletteColors;
    static short[] paletteXs;
    static short[] paletteYs;

    static int colorInner;
    static int colorLeftB;
    static int colorEdge;
    static int colorRightB;
    static int colorHighlight;
    static int horizonY;
    static int mapWidth;
    static int mapHeight;
    static int[] cameraXTable;
    static int[] cameraYTable;
    static int[] cameraZTable;

    static int playerIndex;
    static int enemyIndex;
    static Actor player;
    static int paletteValue;
    static Actor[] actors;
    static int aliveUnitCount;

    static Actor[] effects;

    static int currentLevel;

    static int phaseTimer;
    static int phaseIndex;
    static boolean bannerShown;
    static boolean deathFlag;
    static int deathTimer;
    static int finishDistance;
    static int[][] hudTargets = new int[5][2];
    static int hudCarOffset = 0;
    static int fadeTimer2;
    static int fadeMode;
    static int fadeHeight;
    static int hitTimerB;
    static int fadeLimit;
    static boolean canRestart;
    static boolean hintShown;
    static byte[][] dataA;
    static byte[][] cellMaps;
    static byte[][] dataC;
    static byte[][] dialogD;
    static byte loadStep;
    static int[][] dialogIds;
    static int elapsedA;
    static long elapsedB;
    static boolean bossMode = false;
    static boolean fadeOut;
    static int savedKeyState = -1;
    static boolean warnShown;
    static int logoY;
    /**
     * Ten weights summing to 17 (1+2+3+2+2+1+1+1+2+2). Unlike the tables marked final, both the
     * reference and the entries can be replaced at run time.
     */
    static int[] rowWeights = {1, 2, 3, 2, 2, 1, 1, 1, 2, 2};
    /**
     * final fixes the capacity at 30 bytes; blobStart and blobEnd both begin at 0.
     */
    static final byte[] dataBlob = new byte[30];
    static int blobStart = 0;
    static int blobEnd = 0;

    static boolean[] dirtyFlags = null;
    static boolean[] tileFlagsA = null;
    static boolean[] tileFlagsB = null;
    static boolean allLoaded;
    static Image fadeImage;
    public static boolean introSkipped;
    public static long freeMemory = 0;
    static int gcTicks;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static int shakeSign = 1;
    static int shakeDecay;
    static int camX = 0;
    static int camY = 0;
    public static int hudDirty;
    /**
     * These HUD fields start at -1, a value no non-negative number can equal.
     */
    public static int hudScene = -1;
    public static int hudLevelCache = -1;
    public static long elapsedTotal = -1;
    public static int hudMode = -1;
    public static int hudFlags = -1;
    public static int hudCamera = -1;
    public static int hudStage = -1;
    public static int hudScore = -1;

    public static boolean bonusFlag;
    public static int lastScene;

    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    static int hudTimer = 0;
    /**
     * Twenty-seven values that group into nine triples, from -15, -20, 15 first to 14, -20, 15
     * last. Keep the length a multiple of three so the grouping holds.
     */
    static int[] labelOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
            -13, -20, 5, 14, -20, 15};
    /**
     * Eight rows of different lengths, each ascending, with every entry between 0 and 8. A loop
     * over a row has to use that row's own length.
     */
    static int[][] groupTable = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};

    public static int clipA;
    public static int clipB;

    public static int triX1;
    public static int triX2;
    public static int triY1;
    public static int triY2;
    public static int triColor;

    public static int lineX1;
    public static int lineX2;
    public static int lineX3;
    public static int lineX4;
    public static int lineY1;
    public static int lineY2;
    public static int lineColor;

    /**
     * lineX and lineY pair up entry by entry, fourteen each, and must keep the same length.
     */
    static int[] lineX = new int[14];
    static int[] lineY = new int[14];
    static int cursorMinX = 0;
    static int cursorMinY = 0;
    static long roundStartMillis;
    static boolean menuLocked = true;
    public static int highlightY;
    static int scrollShift;
    static int animationTick;
    static int highlightIndex;
    static int previousIndex = 0;
    static int savedState = 0;
    public static int imageIndex;
    static boolean levelLost;
    static int turnDirection = 0;
    static boolean cellSelected;
    public static int pendingValue = 0;
    public static byte[] decodeKeys;
    static int textY;
    static boolean dialogOpen = false;
    static int itemCount2;
    static int visibleCount;
    public static int confirmTop = -1;
    public static int confirmBottom = -1;
    public static int confirmX = -1;
    static int levelScore;
    static int bonusScore;
    static int totalLevelScore;
    static boolean repeatPlay;
    static int lastRow;
    static int lastCol;
    static boolean dirty2;
    static boolean isBoss;
    static boolean bonusUnlocked;
    static int queueHead;
    static int[] effectX;
    static int[] effectY;
    static int[] effectFrame;
    static int[] effectLength;
    static int[] effectSprite;
    static boolean[] effectActive;
    static int sparkHead;
    static int[] sparkX;
    static int[] sparkVx;
    static int[] sparkY;
    static int[] sparkFrame;
    static int[] sparkType;
    static int[] sparkLife;
    static boolean[] sparkActive;
    static boolean tutorialSeen = true;
    static boolean retryFlag = false;
    static boolean exitFlag = true;
    static final int[] palette1 = {16777215, 13434879, 10092543};
    static final int[] palette2 = {13619151, 9408399, 12566463};
    /**
     * The five particle arrays run in parallel with room for 150 entries. Color, horizontal
     * direction and fade are bytes, so a value such as 200 stored there reads back as -56.
     */
    static int[] particleX = new int[150];
    static int[] particleY = new int[150];
    static byte[] particleColor = new byte[150];
    static byte[] particleDirX = new byte[150];
    static byte[] particleFade = new byte[150];
    static int curSeed;
    static int prevSeed;
    static int burstIndex;
    static int effectMode;
    static int burstCount;
    static long burstDelay;
    static long burstStart;
    /**
     * The eight spark arrays run in parallel with 200 entries each, so one index names one spark
     * in all of them. Resizing one without the others throws ArrayIndexOutOfBoundsException.
     * Coordinates are shorts, so values must stay within -32768..32767 or they wrap. Age, life,
     * size and drift are bytes, limited to -128..127.
     */
    static boolean[] sparkActive2 = new boolean[200];
    static byte[] sparkAge = new byte[200];
    static byte[] sparkLife2 = new byte[200];
    static short[] sparkX2 = new short[200];
    static short[] sparkY2 = new short[200];
    static byte[] sparkSize = new byte[200];
    static byte[] sparkDriftX = new byte[200];
    static byte[] sparkDriftY = new byte[200];
    static long stateElapsed;
    static int currentTrack;
    static int prevTrack;
    static int pendingTrack;
    static int streak;
    static int bonusMult;
    static int bonusPool;
    static int bonusTimer2;
    static int pendingScore;
    static int delayA;
    static int delayB;
    static int comboScore;
    static int comboLevel;
    static int depth;
    static boolean hasDangerBit;
    static int activeMode;
    static int animTimer;
    static int cooldown;
    static int animY;
    static int animHeight;
    static int animIndex;
    static int rewardValue;
    static int lastReward;
    static int flashIndex;
    static int flashCycle;
    static int flashTimer;
    static int flashStep;
    static boolean newRecord;
    static boolean specialFlag;
    int[] menuSlots = new int[9];
    public int releaseX = 0;
    public int releaseY = 0;
    /**
     * The Vector starts with room for ten widgets and grows on demand. Its methods are
     * synchronized, which matters when more than one thread touches it.
     */
    static Vector widgets = new Vector(10);
    static MenuWidget activeWidget = null;
    static int pointerX;
    static int pointerY;
    static boolean zoneFlag5 = false;
    static boolean zoneFlag2 = false;
    static boolean zoneFlag1 = false;
    static boolean zoneFlag3 = false;
    static boolean zoneFlag4 = false;
    static boolean zoneFlag9 = false;
    static boolean zoneFlag10 = false;
    static boolean zoneFlag7 = false;
    static boolean zoneFlag8 = false;
    static boolean zoneFlag6 = false;
    static int tapCount;
    static boolean rightHeld = false;
    static boolean leftHeld = false;
    static boolean dragEnabled = true;
    static boolean dragging = false;
    static long pressStartTime = 0;
    static MenuWidget pressedWidget = null;
}
