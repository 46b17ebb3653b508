import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: the game's screen and a state machine. gameState picks the screen. menuState
 * counts steps inside a screen. firstEntry, justResumed and fullRedraw request one-off setup or a
 * full redraw.
 * <p>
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
    static int choice6Count;
    static int choice7Count;
    static int choice8Count;
    static boolean selectPressed = false;
    static boolean paused = false;
    static int touchHoldCount = 0;
    static boolean touchHoldIdle = true;
    static boolean advanceRequested = false;
    static boolean exitPending = false;
    static boolean touchYes = false;
    static boolean touchNo = false;
    static int tutorialPage = 1;

    /**
     * final fixes only the array reference: the elements of this and the following final tables
     * can still be written.
     */
    static final int[] optionsMenuTextIds = {22, 24, 25, 27};
    static final int[] pauseMenuTextIds = {1, 4, 3, 2, 5, 6};
    static final int[] pauseOptionTextIds = {9, 11, 12};
    static final int[] eventModeTextIds = {266, 267, 268, 269, 270};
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
    static final int[][] unlockRewards = {
            {279, 1, 1, 6}, {285, 1, 2, 6}, {273, 0, 1}, {291, 1, 3, 6}, {271, 2}
    };
    static final int[][] cupTable = {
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

    static final int[][] bikeTable = {{0, 81, 0}, {1, 273, 0}};
    /**
     * Every row starts with 12. The last row has seven entries where the others have five, so
     * column loops must use the row's own length.
     */
    static final int[][] cheatCodes = {
            {12, 10, 9, 8, 7}, {12, 7, 8, 9, 10}, {12, 6, 7, 3, 9}, {12, 7, 7, 8, 8},
            {12, 10, 3, 7, 1}, {12, 1, 9, 1, 9},
            {12, 9, 1, 7, 9, 1, 7}
    };
    /**
     * Unlike the tables above, this one is not final and starts as seven zeros.
     */
    static int[] cheatProgress = {0, 0, 0, 0, 0, 0, 0};

    static boolean dirty = true;
    /**
     * Stays null until a Graphics is assigned; any call through it before then throws
     * NullPointerException.
     */
    static Graphics screenGraphics = null;
    static long lastFrameTime;
    static long frameStartTime = -1;
    static byte[] keyStates;
    static byte[] pendingKeyStates;
    // volatile: run() spins on it while paused, and hideNotify/showNotify set it from another thread.
    static volatile boolean suspended = false;
    static long currentTime;
    static boolean started = false;
    static int blinkTimer = 0;
    static int elapsedMillis = 0;
    private static long lastTickTime = 0;
    static long frameTime = 0;
    public Image backBuffer;
    public static String statusText = "";
    static int gameState;
    static int previousState;
    static int nextState;
    static int pauseReturnState;
    static byte menuState;
    static int stateTimer;
    static boolean fullRedraw;
    static boolean resumePending;
    static boolean justResumed;
    static boolean firstEntry;
    static boolean clearPending;
    static boolean finished;
    static int frameStep;
    static long raceTime;
    static long lapTime;
    static long bestTime;
    static long[] lapTimes;
    static int lapMessageTimer;
    static String lapTimeText;
    static int dialogType;
    static int dialogResult;
    static byte[] dialogText;
    static int animFrame;
    static int selectedOption;
    static int dialogStyle;
    static boolean exitRequested;
    static int languageIndex;
    static int splashTime;
    static int splashFrame;
    static boolean moreGamesSeen;
    static Image backgroundImage;
    static Image logoImage;
    static Image iconImage;
    static Image background;
    static Image[] spriteImages;
    static byte[] dataBytes;
    static int[] menuCursor;
    static boolean menuDirty;
    static boolean[] menuCursorMoved;
    static int selectedIndex;
    static int firstIndex;
    static int[] cursorState;
    static byte[] saveData;
    static boolean moneyCheatOn;
    static boolean unlockCheatOn;
    static boolean cleared;
    static boolean infiniteBoost;
    static int gameMode;
    static int firstPlaceTarget;
    static int secondPlaceTarget;
    static int thirdPlaceTarget;
    static int raceMusicId;
    static int fadeCounter;
    static boolean goalReached;
    static boolean raceFinished;
    static boolean forceFinish;
    static int[] raceStats;
    static byte[] versionBytes;
    static boolean quickRace;
    static boolean championshipRace;
    static boolean rivalsActive;
    static int quickRaceArea;
    static int eventIndex;
    static int maxBarValue;
    static int jumpHeightFactor = 2;
    static boolean noRivals;
    static int debugRow;
    static int extraOptionCount;
    static int checkpointIndex;
    static int raceArea;
    static int[] upgradeNameIds;
    static byte[] levelCounts;
    static int[][] upgradeLevelNameIds;
    static int[][] costs;
    static byte[][][] deltas;
    static int[] rowCounts;

    static boolean allowBack;
    static byte[] ownedLevels;

    static byte[] equippedSetup;
    static byte[] carSetup;
    static short[][] bikeStats;
    static int[][] frameDelays;
    static int[] upgradeWeights;
    static int[][] palettes;
    static byte[] championshipState;
    static byte[] unlockFlags;
    static byte[] bikeUnlockFlags;
    static byte[] areaNoticeShown;
    static byte[][][] eventProfiles;
    static int[][][] eventRecords;
    static int[] frameOffsets;

    static boolean metricUnits;
    static boolean soundOn;
    static boolean resultPending;
    static boolean vibrationOn;
    static int difficulty;
    static int speed;
    static int money;

    static byte mode;
    static boolean bonusCollected;
    static boolean bonusAwarded;
    static boolean premiumMessagePending;
    static int[] bestScores;
    static byte[] cellStamps;
    static byte[] areaOfferStates;
    static boolean hadPrize;

    static byte[] cupNoticeShown;
    static short[] racedUpgradeLevels;

    static int baseX;
    static int rowCount;
    static long holdTimer;
    static int flashCounter;
    static int comboCount;
    static boolean bumpFlag;
    static Sprite[] frontSprites;
    static Sprite[] backSprites;
    static byte[] hintLine;
    static byte[] textLabel;
    static Image[][] digitSlots;
    static int loaderStep;

    static int progressTarget;
    static int progressValue;
    static Sprite[] sprites;
    static Sprite currentSprite;
    static int knockdowns;
    static int spriteIndex;
    static boolean spritesLoaded;
    static long[] spriteTimes;
    static int[] finishOrder;
    static int finishedCount;
    static boolean autoDrive;
    static boolean optionChanged;
    static int slowMotionTimer;
    static boolean optionsLoaded;
    static byte[][] fontGlyphMaps;
    static short[][] fontMetrics;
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
    /** The three fonts (fontSprites[0..2]). */
    static Sprite[] fontSprites;
    /** Shared pixel scratch buffer (Sprite.sharedPixels). */
    static int[] pixelBuffer;
    /** Per slot width, height, left, top; and per slot direct RGB data. */
    static byte[][] bounds;
    static int[][] frameRefs;
    /** Race frame counter. */
    static int frameCount;

    static int loadIndex;
    static int cameraScale;
    static int cameraHeight;
    static int hitBonus;
    static int baseYOffset;
    static int distance;
    static int bonusPoints;
    static int spawnCount;
    static int comboTimer;

    static int raceLap;
    static int boostPullBack;
    static int cameraHeading;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraSegmentPos;
    static int cameraLateralPos;
    static int lockX;
    static int lockY;
    static int cameraFollowHeight;
    static int lastSegment;
    static int hitFlash;
    static int stepCount;
    static int cameraEaseTimer;
    static int cameraSpeed;
    static int baseY;
    static int trackWidth;
    static int[] levelInfo;

    static Image tempImage;

    static int[][][] surfaceTextures;
    static int surfaceTextureCount;
    static Image backdropImage;
    static int backdropSprite;
    static int animPhase;
    static int backdropFrame0;
    static int backdropFrame1;
    static int backdropFrame2;
    static int odometer;
    static int backdropScrollX;
    static int backdropBaseY;
    static int backdropY;
    static int startX;
    static int periodLength;
    static int cameraZ;
    static int skyColor;
    static int groundColor;

    static int[] palette;
    static boolean[] surfaceRough;
    static int colorC;
    static int fogColor;
    static int fogStart;

    static Image[][] tileImages;
    static Image roadRowsImage;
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

    static byte[] segmentThemes;
    static byte[] segmentSurfaces;
    static byte[] flipFlags;
    static int transparentIndex;

    static int carCount;
    static int unitsPerRow;
    static int eventDifficulty;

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

    static short[][] itemKindSprites;
    static short[][] itemKindLinkedSprites;

    static int[] itemKindHeights;

    static int[] itemKindWidths;

    static byte[] objectKind;
    static int itemCount;
    static byte[] itemKinds;
    static short[] objectWidths;
    static short[] itemOffsets;
    static short[] segmentObjects;

    static int[] groupFlags;
    static int[] sliceSegments;

    static int[] sliceRoadX;
    static int[] sliceDepth;

    static int[] quadZ;
    static int[] sliceStepX;
    static int[] sliceStepDepth;
    static int[] sliceStepZ;
    static int[] quadScale;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;

    static short[] rowActorCounts;

    static Actor[][] rowActors;
    static short[] shadowCounts;

    static Actor[][] shadowActors;

    static int coveredTopY;
    static int[] sliceHeading;
    static int[] sliceScreenLeft;
    static int[] sliceScreenY;
    static int[] sliceScreenWidth;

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
    static int[] gearCameraHeights;
    static int[] gearCameraScales;
    static int[] cameraZTable;

    static int playerIndex;
    static int enemyIndex;
    static Actor player;
    static int paletteValue;
    static Actor[] actors;
    static int onRoadCount;

    static Actor[] effects;

    static int playerPlace;

    static int phaseTimer;
    static int phaseIndex;
    static boolean bannerShown;
    static boolean deathFlag;
    static int deathTimer;
    static int lapCount;
    static int[][] speedLines = new int[5][2];
    static int speedLineShift = 0;
    static int panelProgress;
    static int panelDirection;
    static int panelInset;
    static int panelOffset;
    static int fadeLimit;
    static boolean canRestart;
    static boolean panelOpen;
    static byte[][] slotPixels;
    static byte[][] slotPaletteIds;
    static byte[][] spritePaletteIds;
    static byte[][] backSpritePaletteIds;
    static byte sharedPaletteCount;
    static int[][] sharedPalettes;
    static int elapsedA;
    static long idleTime;
    static boolean urlIgeEnabled = false;
    static boolean fadeOut;
    static int savedSound = -1;
    static boolean warnShown;
    static int logoHeight;
    /**
     * Ten weights summing to 17 (1+2+3+2+2+1+1+1+2+2). Unlike the tables marked final, both the
     * reference and the entries can be replaced at run time.
     */
    static int[] rowWeights = {1, 2, 3, 2, 2, 1, 1, 1, 2, 2};
    /**
     * final fixes the capacity at 30 bytes; numberStart and numberEnd both begin at 0.
     */
    static final byte[] numberText = new byte[30];
    static int numberStart = 0;
    static int numberEnd = 0;

    static boolean[] neededSprites = null;
    static boolean[] tileFlagsA = null;
    static boolean[] tileFlagsB = null;
    static boolean promoDataNeeded;
    static Image fadeImage;
    public static boolean grayCopyNeeded;
    public static long freeMemory = 0;
    static int shakeDuration;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static int shakeSign = 1;
    static int shakeForce;
    static int camX = 0;
    static int camY = 0;
    public static int hudDirty;
    /**
     * These HUD fields start at -1, a value no non-negative number can equal.
     */
    public static int hudPlace = -1;
    public static int hudLap = -1;
    public static long hudRaceTime = -1;
    public static int hudSpeed = -1;
    public static int hudFlags = -1;
    public static int hudBoostGauge = -1;
    public static int hudKnockdowns = -1;
    public static int hudScore = -1;

    public static boolean footerDirty;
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
    static long loadStartMillis;
    static boolean menuLocked = true;
    public static int highlightY;
    static int scrollShift;
    static int animationTick;
    static int highlightIndex;
    static int previousIndex = 0;
    static int savedState = 0;
    public static int imageIndex;
    static boolean goingBack;
    static int turnDirection = 0;
    static boolean cellSelected;
    public static int listTop = 0;
    public static byte[] tabListTops;
    static int textY;
    static boolean dialogOpen = false;
    static int helpPageCount;
    static int textPageCount;
    public static int confirmTop = -1;
    public static int confirmBottom = -1;
    public static int confirmX = -1;
    static int levelScore;
    static int bonusScore;
    static int totalLevelScore;
    static boolean repeatPlay;
    static int lastRow;
    static int lastCol;
    static boolean rewardUnlocked;
    static boolean bossBonusEarned;
    static boolean bonusUnlocked;
    static int queueHead;
    static int[] effectX;
    static int[] effectY;
    static int[] effectFrame;
    static int[] effectAnim;
    static int[] effectPalette;
    static boolean[] effectActive;
    static int sparkHead;
    static int[] sparkX;
    static int[] sparkVx;
    static int[] sparkY;
    static int[] sparkFrame;
    static int[] sparkType;
    static int[] sparkLife;
    static boolean[] sparkActive;
    static boolean rowsDrawn = true;
    static boolean countdownBeepPlayed = false;
    static boolean tutorialPending = true;
    static final int[] snowColors = {16777215, 13434879, 10092543};
    static final int[] rainColors = {13619151, 9408399, 12566463};
    /**
     * The five particle arrays run in parallel with room for 150 entries. Color, horizontal
     * direction and fall speed are bytes, so a value such as 200 stored there reads back as -56.
     */
    static int[] particleX = new int[150];
    static int[] particleY = new int[150];
    static byte[] particleColor = new byte[150];
    static byte[] particleDirX = new byte[150];
    static byte[] particleFall = new byte[150];
    static int weatherSegment;
    static int weatherLastSegment;
    static int weatherShift;
    static int weatherType;
    static int weatherIntensity;
    static long weatherDuration;
    static long weatherChangeTime;
    /**
     * The eight spark arrays run in parallel with 200 entries each, so one index names one spark
     * in all of them. Resizing one without the others throws ArrayIndexOutOfBoundsException.
     * Coordinates are shorts, so values must stay within -32768..32767 or they wrap. Age, life,
     * size and drift are bytes, limited to -128..127.
     */
    static boolean[] raceSparkActive = new boolean[200];
    static byte[] raceSparkAge = new byte[200];
    static byte[] raceSparkLife = new byte[200];
    static short[] raceSparkX = new short[200];
    static short[] raceSparkY = new short[200];
    static byte[] raceSparkSize = new byte[200];
    static byte[] raceSparkDriftX = new byte[200];
    static byte[] raceSparkDriftY = new byte[200];
    static long stateElapsed;
    static int currentTrick;
    static int lastTrick;
    static int shownTrick;
    static int streak;
    static int bonusMult;
    static int bonusPool;
    static int bonusBankTimer;
    static int pendingScore;
    static int roundPoints;
    static int totalPoints;
    static int comboScore;
    static int comboLevel;
    static int scoreState;
    static boolean markerAhead;
    static int popupPhase;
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
    static boolean cupPointsPending;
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
    static boolean touchReleased = false;
    static boolean fireZoneHeld = false;
    static boolean downZoneHeld = false;
    static boolean upZoneHeld = false;
    static boolean leftZoneHeld = false;
    static boolean rightZoneHeld = false;
    static boolean key7ZoneHeld = false;
    static boolean key9ZoneHeld = false;
    static boolean key1ZoneHeld = false;
    static boolean key3ZoneHeld = false;
    static int tapCount;
    static boolean rightHeld = false;
    static boolean leftHeld = false;
    static boolean dragEnabled = true;
    static boolean dragging = false;
    static long pressStartTime = 0;
    static MenuWidget pressedWidget = null;

    // State handling for menus, dialogs and touch zones: a state sets up its widgets when it is
    // entered, reads the chosen widget each frame and moves between options.

    /*
     * needsRedraw:
     * When set, the next call for the current state runs its setup once: it clears the widgets,
     * adds new ones and resets the counts.
     */
    /*
     * choice1Count to choice8Count, with choice6Count as the sixth, count taps per option of the
     * current state. Each state decides whether a count of 1 or 2 confirms, and it zeroes the
     * counters after confirming so the next state starts clean.
     */
    /*
     * selectPressed:
     * This is set once a state has its answer, and handleTouchInput then does nothing until it is
     * cleared.
     */
    /*
     * tutorialPage: Tutorial pages run from 1 to 8.
     */

    // Handles the touch widgets of the given state; rebuild forces the widgets to be rebuilt.
    private static void handleTouchInput(int state, boolean rebuild) {
        // While selectPressed is set, nothing below runs. That includes the setup blocks that
        // clear it, so selectPressed has to be cleared outside this method before any state reacts
        // to taps again. A true rebuild is ignored in that case too.
        if (selectPressed) {
            return;
        }

        // A false rebuild never cancels a rebuild that is already pending.
        if (rebuild) {
            needsRedraw = true;
        }

        if (state == 19 && menuState == 1) {
            System.out.println("STATE_ASK_CHAMPIONSHIP");

            if (needsRedraw) {
                // Each setup block runs once per entry. needsRedraw is cleared here, so later
                // calls only read taps.
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearTouchComponents();
                addTouchComponent(0, 87, 200, 19, 84);
                addTouchComponent(0, 107, 200, 19, 85);
                addTouchComponent(0, 127, 200, 19, 86);
                addTouchComponent(5, 54, 59, 30, 87);
                addTouchComponent(5, 149, 76, 24, 88);
                // The first option starts at 1, so a single tap on 84 already confirms it.
                choice1Count = 1;
                choice2Count = 0;
                finished = true;
            }

            // Options 84 to 86 need two taps. A tap raises that option's count and zeroes the
            // others, and a second tap on the same option brings it to 2, which ends the state.
            int wid;
            if ((wid = takeTouchedId()) == 84) {
                selectedIndex = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 85) {
                selectedIndex = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 86) {
                selectedIndex = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice2Count = 0;
                choice1Count = 0;
            } else if (wid == 87) {
                // Arrows 87 and 88 cycle selectedIndex over every row of cupTable, wrapping at both ends.
                // Example: with 5 rows, stepping back from 0 gives 4. They leave the counts alone,
                // so they never end the state.
                selectedIndex--;

                if (selectedIndex < 0) {
                    selectedIndex = cupTable.length - 1;
                }
            } else if (wid == 88) {
                selectedIndex++;

                if (selectedIndex > cupTable.length - 1) {
                    selectedIndex = 0;
                }
            }
            // needsRedraw is set here so that whichever state runs next rebuilds its widgets.
            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2)) {
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                selectPressed = true;
                return;
            }

        } else if (state == 19 && menuState == 5) {
            System.out.println("MENU_CHAMPIONSHIP_SELECT_BIKE");

            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearTouchComponents();
                addTouchComponent(204, 124, 24, 47, 89);
                addTouchComponent(0, 124, 24, 47, 90);
                addTouchComponent(48, 99, 137, 126, 91);
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            if ((wid = takeTouchedId()) == 89) {
                // saveData[0] toggles between 0 and 1 in either direction, so bikeUnlockFlags needs
                // at least two entries.
                saveData[0]++;
                if (saveData[0] > 1) {
                    saveData[0] = 0;
                }
            } else if (wid == 90) {
                saveData[0]--;
                if (saveData[0] < 0) {
                    saveData[0] = 1;
                }
            } else if (wid == 91) {
                // choice1Count rises whether or not the entry is unlocked, so the reset below runs
                // either way. selectPressed stays false, so after the message the widgets are
                // rebuilt on the next call.
                choice1Count++;

                if (bikeUnlockFlags[saveData[0]] == 1) {
                    // The image references are dropped before the screen changes, so this class no
                    // longer holds them.
                    background = null;
                    spriteImages = null;
                    setScreen(33);
                } else {
                    showMessage(234, 1, -1);
                }
            }

            if (choice1Count == 1) {
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                return;
            }

        } else if ((menuState == 10) && (state == 17)) {
            System.out.println("STATE_MENU_DESTINATION");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                // The first destination starts preselected, so one tap on 38 confirms it; the
                // other destinations need two taps.
                choice1Count = 1;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                clearTouchComponents();

                addTouchComponent(21, 70, 38, 42, 38);
                addTouchComponent(72, 70, 38, 42, 39);
                addTouchComponent(122, 70, 38, 42, 40);
                addTouchComponent(170, 70, 38, 42, 41);
                addTouchComponent(0, 75, 19, 41, 44);
                addTouchComponent(221, 75, 19, 41, 43);
            }

            int wid;
            if ((wid = takeTouchedId()) == 38) {
                selectedIndex = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 39) {
                selectedIndex = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 40) {
                selectedIndex = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice2Count = 0;
                choice1Count = 0;
            } else if (wid == 41) {
                selectedIndex = 3;
                choice4Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice2Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 43) {
                // The arrows move selectedIndex by one with wrap over 0 to 3 and set that destination's
                // count to 1, so the next tap on it confirms. Example: selectedIndex 3 and arrow 43 give
                // selectedIndex 0 with choice1Count at 1.
                selectedIndex++;
                selectedIndex = selectedIndex % 4;
                if (selectedIndex == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (selectedIndex == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (selectedIndex == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                } else if (selectedIndex == 3) {
                    choice4Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice2Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 44) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 3;
                }
                if (selectedIndex == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (selectedIndex == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (selectedIndex == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                } else if (selectedIndex == 3) {
                    choice4Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice2Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                }
            }
            // Counts five to eight are already zero here, because every branch above zeroes them.
            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2) || (choice4Count == 2)) {
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (menuState != 5 && state == 20) {
            System.out.println("STATE_MENU_CAR1111111");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                choice1Count = 0;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                clearTouchComponents();

                // In this state one tap on 50, 51 or 52 confirms, because the setup leaves every
                // count at 0 and the check below fires at 1.
                addTouchComponent(0, 110, 40, 50, 45);
                addTouchComponent(200, 110, 40, 50, 46);
                addTouchComponent(68, 94, 110, 100, 49);
                addTouchComponent(150, 38, 90, 20, 50);

                addTouchComponent(150, 59, 90, 18, 51);

                addTouchComponent(150, 77, 90, 13, 52);
            }

            int wid;
            if ((wid = takeTouchedId()) == 45) {
                cursorState[0]--;
                // Arrows 45 and 46 switch menuState to 1 and restart stateTimer without ending the
                // state. This branch still matches on the next call, since it only requires
                // menuState != 5.
                menuState = 1;
                stateTimer = 0;
            } else if (wid == 46) {
                cursorState[0]++;
                menuState = 1;
                stateTimer = 0;
            } else if (wid == 47) {
                cursorState[1]--;

                // Going down, option 0 is reached only when allowBack is set; otherwise the lowest
                // value is 1. Example: allowBack false and cursorState[1] at 1 gives 0, which is
                // below 1 and so becomes 2.
                if (cursorState[1] < (allowBack ? 0 : 1)) {
                    cursorState[1] = 2;
                }

                // Setting a count to 1 here already meets the check below, so a step also ends the
                // state.
                if (cursorState[1] == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (cursorState[1] == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (cursorState[1] == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 48) {
                cursorState[1]++;

                if (cursorState[1] > 2) {
                    cursorState[1] = 0;
                }
                if (cursorState[1] == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (cursorState[1] == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (cursorState[1] == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 50) {
                cursorState[1] = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 51) {
                cursorState[1] = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 52) {
                cursorState[1] = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice1Count = 0;
                choice2Count = 0;
            } else if (wid == 49) {
                // Widget 49 ends the state directly, without the counters.
                selectPressed = true;
            }

            if ((choice1Count == 1) || (choice2Count == 1) || (choice3Count == 1)) {
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (menuState == 5 && state == 20) {
            // Setup puts every count at 1, so the first tap on any of rows 61 to 65 brings one
            // count to 2 and confirms. The rows reset the other counts to 1, not 0, which keeps
            // that true.
            if (needsRedraw) {
                needsRedraw = false;
                selectPressed = false;
                System.gc();
                choice1Count = 1;
                choice8Count = 1;
                choice7Count = 1;
                choice6Count = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice2Count = 1;
                clearTouchComponents();

                addTouchComponent(6, 22, 25, 37, 53);
                addTouchComponent(46, 22, 25, 37, 54);
                addTouchComponent(85, 22, 25, 37, 55);
                addTouchComponent(124, 22, 25, 37, 56);
                addTouchComponent(163, 22, 25, 37, 57);
                addTouchComponent(202, 22, 25, 37, 58);

                addTouchComponent(10, 72, 37, 23, 59);
                addTouchComponent(10, 182, 37, 23, 60);

                addTouchComponent(2, 98, 115, 14, 61);
                addTouchComponent(2, 112, 115, 14, 62);
                addTouchComponent(2, 131, 115, 14, 63);
                addTouchComponent(2, 149, 115, 14, 64);
                addTouchComponent(2, 167, 115, 14, 65);
            }

            int wid;
            // Widgets 53 to 58 set cursorState[2] to 0 to 5 and end the state at once, without going
            // through the counters.
            if ((wid = takeTouchedId()) == 53) {
                cursorState[2] = 0;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 54) {
                cursorState[2] = 1;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 55) {
                cursorState[2] = 2;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 56) {
                cursorState[2] = 3;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 57) {
                cursorState[2] = 4;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 58) {
                cursorState[2] = 5;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 59) {
                // Widgets 59 and 60 write -1 into key slots and leave selectPressed alone, so the
                // screen keeps taking taps.
                keyStates[1] = -1;
            } else if (wid == 60) {
                keyStates[2] = -1;
            } else if (wid == 61) {
                // The stored part is the row index plus listTop. Example: listTop 10 and
                // row 63 store 12 in carSetup[cursorState[2]]. The (byte) cast keeps only the low 8
                // bits, so sums above 127 come out negative.
                cursorState[3] = 0 + listTop;
                cellSelected = false;
                carSetup[cursorState[2]] = (byte) cursorState[3];
                choice1Count++;
                choice8Count = 1;
                choice7Count = 1;
                choice6Count = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice2Count = 1;
            } else if (wid == 62) {
                cursorState[3] = 1 + listTop;
                cellSelected = false;
                carSetup[cursorState[2]] = (byte) cursorState[3];
                choice3Count++;
                choice8Count = 1;
                choice7Count = 1;
                choice6Count = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice2Count = 1;
                choice1Count = 1;
            } else if (wid == 63) {
                cursorState[3] = 2 + listTop;
                cellSelected = false;
                carSetup[cursorState[2]] = (byte) cursorState[3];
                choice4Count++;
                choice8Count = 1;
                choice7Count = 1;
                choice6Count = 1;
                choice5Count = 1;
                choice2Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            } else if (wid == 64) {
                cursorState[3] = 3 + listTop;
                cellSelected = false;
                carSetup[cursorState[2]] = (byte) cursorState[3];
                choice5Count++;
                choice8Count = 1;
                choice7Count = 1;
                choice6Count = 1;
                choice2Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            } else if (wid == 65) {
                cursorState[3] = 4 + listTop;
                cellSelected = false;
                carSetup[cursorState[2]] = (byte) cursorState[3];
                choice6Count++;
                choice8Count = 1;
                choice7Count = 1;
                choice2Count = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            }

            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2) || (choice4Count == 2) || (choice5Count == 2) || (choice6Count == 2) || (choice7Count == 2) || (choice8Count == 2)) {
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (state == 44) {
            // Each touch zone counts how long it is held and writes that into its key state;
            // when the touch ends, the held keys get the negated count.
            if (((pointerX > 100) && (pointerX < 180) && (pointerY > 180) && (pointerY < 274)) && (!touchReleased)
                    || ((pointerX > 182) && (pointerX < 240) && (pointerY > 377) && (pointerY < 432)) && (!touchReleased)) {

                // In this state touchHoldIdle marks that no hold is in progress. The first call of a
                // touch clears touchHoldIdle and restarts touchHoldCount at zero, and every later call of the
                // same touch adds one. touchHoldCount is shared by all zones, so sliding into another
                // zone without lifting keeps counting from the current value.
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;

                // Only counts below 100 are stored, so the byte stays positive at most 99. touchHoldCount
                // itself keeps rising, so keyStates[5] holds 99 for the rest of a long hold.
                if (touchHoldCount < 100) {
                    System.out.println("");
                    keyStates[5] = (byte) touchHoldCount;
                }
                // Setting one zone's flag clears the others, so normally only the zone touched
                // most recently is released as a hold.
                fireZoneHeld = true;
                key9ZoneHeld = false;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                key3ZoneHeld = false;
                key1ZoneHeld = false;
            }
            if (((pointerX > 100) && (pointerX < 150) && (pointerY > 273) && (pointerY < 320)) && (!touchReleased)
                    || ((pointerX > 60) && (pointerX < 120) && (pointerY > 375) && (pointerY < 432)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                // This slot and keyStates[3] and [4] take counts up to 69. The last four zones
                // below take counts up to 24.
                if (touchHoldCount < 70) {
                    keyStates[2] = (byte) touchHoldCount;
                    System.out.println("");
                }
                downZoneHeld = true;
                key9ZoneHeld = false;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                fireZoneHeld = false;
                key3ZoneHeld = false;
                key1ZoneHeld = false;
            }
            // This zone does not use touchHoldCount or touchHoldIdle. It writes a fixed 1 into keyStates[1] and
            // clears paused on every call while it is held.
            if (((pointerX > 100) && (pointerX < 160) && (pointerY > 44) && (pointerY < 173)) && (!touchReleased)
                    || ((pointerX > 60) && (pointerX < 120) && (pointerY > 320) && (pointerY < 375)) && (!touchReleased)) {
                upZoneHeld = true;
                paused = false;
                key9ZoneHeld = false;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                key3ZoneHeld = false;
                key1ZoneHeld = false;
                keyStates[1] = 1;
            }
            // Unlike the other zones, this one sets its flag without clearing the rest. A flag
            // from a zone held earlier in the same touch stays set beside it, and both are
            // released.
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 134) && (pointerY < 201)) && (!touchReleased)
                    || ((pointerX > 0) && (pointerX < 59) && (pointerY > 377) && (pointerY < 432)) && (!touchReleased)) {
                System.out.println("ddddddddddddddddddddddddd");
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 70) {
                    keyStates[3] = (byte) touchHoldCount;
                }
                leftZoneHeld = true;
            }
            if (((pointerX > 160) && (pointerX < 240) && (pointerY > 136) && (pointerY < 202)) && (!touchReleased)
                    || ((pointerX > 120) && (pointerX < 180) && (pointerY > 375) && (pointerY < 432)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 70) {
                    keyStates[4] = (byte) touchHoldCount;
                }
            }
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 218) && (pointerY < 284)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 25) {
                    keyStates[9] = (byte) touchHoldCount;
                }
                key7ZoneHeld = true;
                key9ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                key3ZoneHeld = false;
                key1ZoneHeld = false;
            }
            if (((pointerX > 150) && (pointerX < 240) && (pointerY > 218) && (pointerY < 284)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 25) {
                    keyStates[10] = (byte) touchHoldCount;
                }
                key9ZoneHeld = true;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                key3ZoneHeld = false;
                key1ZoneHeld = false;
            }
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 45) && (pointerY < 130)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 25) {
                    keyStates[7] = (byte) touchHoldCount;
                }
                key1ZoneHeld = true;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                key3ZoneHeld = false;
                key9ZoneHeld = false;
            }
            if (((pointerX > 150) && (pointerX < 240) && (pointerY > 45) && (pointerY < 130)) && (!touchReleased)) {
                if (touchHoldIdle) {
                    touchHoldIdle = false;
                    touchHoldCount = 0;
                }
                touchHoldCount++;
                if (touchHoldCount < 25) {
                    keyStates[8] = (byte) touchHoldCount;
                }
                key3ZoneHeld = true;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                key1ZoneHeld = false;
                key9ZoneHeld = false;
            }
            // Here touchReleased ends the hold. touchHoldIdle is set back so the next touch restarts touchHoldCount.
            // Each zone flagged during the hold then gets its key slot set to the negated count,
            // with touchHoldCount raised by one per flagged zone. Example: touchHoldCount 12 with only
            // key1ZoneHeld set stores -13 in keyStates[7].
            if (touchReleased) {
                touchHoldIdle = true;

                if (leftZoneHeld) {
                    touchHoldCount++;
                    leftZoneHeld = false;
                    // The cast keeps the low 8 bits, so the stored value equals the negated count
                    // only while touchHoldCount stays at 128 or less.
                    keyStates[3] = (byte) -touchHoldCount;
                }
                if (rightZoneHeld) {
                    touchHoldCount++;
                    rightZoneHeld = false;
                    keyStates[4] = (byte) -touchHoldCount;
                }
                if (key1ZoneHeld) {
                    touchHoldCount++;
                    key1ZoneHeld = false;
                    keyStates[7] = (byte) -touchHoldCount;
                }
                if (key3ZoneHeld) {
                    touchHoldCount++;
                    key3ZoneHeld = false;
                    keyStates[8] = (byte) -touchHoldCount;
                }
                if (downZoneHeld) {
                    touchHoldCount++;
                    downZoneHeld = false;
                    keyStates[2] = (byte) -touchHoldCount;
                }
                if (key7ZoneHeld) {
                    touchHoldCount++;
                    key7ZoneHeld = false;
                    keyStates[9] = (byte) -touchHoldCount;
                }
                if (key9ZoneHeld) {
                    touchHoldCount++;
                    key9ZoneHeld = false;
                    keyStates[10] = (byte) -touchHoldCount;
                }
                if (fireZoneHeld) {
                    touchHoldCount++;
                    fireZoneHeld = false;
                    // The left-move release value is offset by 30 before negating. Example:
                    // touchHoldCount 40 at release becomes 41, and keyStates[5] gets -(41 - 30) = -11. A
                    // hold that ends with touchHoldCount at 29 or less stores zero or a positive value.
                    keyStates[5] = (byte) -(touchHoldCount - 30);
                }
                // Together with the clears above, every zone flag is false after a release, so the
                // next touch starts with no zone flagged.
                key9ZoneHeld = false;
                key7ZoneHeld = false;
                rightZoneHeld = false;
                leftZoneHeld = false;
                upZoneHeld = false;
                downZoneHeld = false;
                fireZoneHeld = false;
                return;
            }
        } else if ((state == 19) && (menuState == 0)) {
            // One tap answers this prompt, because the check fires at 1. Yes sets touchYes
            // and clears touchNo; No does the reverse. needsRedraw is set but selectPressed is
            // not, so this method keeps reading taps.
            System.out.println("MENU_CHAMPIONSHIP_ASK_RESUME");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearTouchComponents();
                addTouchComponent(29, 199, 181, 17, 2); // yes
                addTouchComponent(29, 216, 181, 17, 3); // no
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            if ((wid = takeTouchedId()) == 2) {
                selectedOption = 0;
                choice1Count++;
                choice2Count = 0;
            } else if (wid == 3) {
                selectedOption = 1;
                choice1Count = 0;
                choice2Count++;
                System.out.println("SoundNo");
            }
            if ((choice1Count == 1) || (choice2Count == 1)) {
                if (choice1Count == 1) {
                    touchYes = true;
                    touchNo = false;
                } else {
                    touchYes = false;
                    touchNo = true;
                }
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                return;
            }

        } else if (state == 8) {
            System.out.println("STATE_ASK_SOUND");

            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearTouchComponents();
                addTouchComponent(80, 110, 88, 74, 2);
                addTouchComponent(80, 185, 88, 74, 3);
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            // Widget 2 raises choice2Count and widget 3 raises choice1Count. Both end the state at
            // 1, so only selectedOption tells the answers apart: 0 for widget 2 and 1 for widget 3.
            if ((wid = takeTouchedId()) == 2) {
                selectedOption = 0;
                choice1Count = 0;
                choice2Count++;
            } else if (wid == 3) {
                selectedOption = 1;
                choice1Count++;
                choice2Count = 0;
            }

            if ((choice1Count == 1) || (choice2Count == 1)) {
                choice8Count = 0;
                choice7Count = 0;
                choice6Count = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }
        } else {
            // State 41, and state 11 with menuState 4, do no touch handling here and leave any
            // registered widgets as they are.
            if (state == 41) {
                return;
            }
            if (state == 9) {
                System.out.println("STATE_Menu_Exit");
                if (needsRedraw) {
                    System.gc();
                    needsRedraw = false;
                    selectPressed = false;
                    exitPending = false;
                    // Resources are released as soon as the prompt is built, whatever answer
                    // follows.
                    ResourceLoader.releaseAll();
                    clearTouchComponents();
                    addTouchComponent(80, 135, 80, 53, 2); // yes
                    addTouchComponent(90, 190, 80, 53, 3); // no

                    choice1Count = 0;
                    choice2Count = 0;
                }

                int wid;
                if ((wid = takeTouchedId()) == 2) {
                    selectedOption = 0;
                    choice1Count = 0;
                    choice2Count++;
                } else if (wid == 3) {
                    selectedOption = 1;
                    choice1Count++;
                    choice2Count = 0;
                }

                if ((choice1Count == 1) || (choice2Count == 1)) {
                    // Yes, which is widget 2, ends the app through destroyApp(true).
                    if (choice2Count == 1) {
                        GloftORDM.instance.destroyApp(true);
                    } else if (choice1Count == 1 && exitPending) {
                        exitPending = false;
                    }

                    choice8Count = 0;
                    choice7Count = 0;
                    choice6Count = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                    selectPressed = true;
                    needsRedraw = true;
                    return;
                }

            } else {
                if (state == 11 && menuState == 4) {
                    return;
                }
                if (state == 14) {
                    System.out.println("STATE_MENU_HELP");

                    if (needsRedraw) {
                        System.gc();
                        // Entering the help always restarts it at page 0.
                        selectedIndex = 0;
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 1;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearTouchComponents();
                        addTouchComponent(190, 226, 48, 74, 20); // right
                        addTouchComponent(0, 226, 48, 74, 19); // left
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 20) { // right
                        // selectedIndex moves forward only while it is below helpPageCount - 1. Example: from
                        // page 2 it goes through 3 and 4 to 5 and returns.
                        if (selectedIndex < helpPageCount - 1) {
                            selectedIndex++;
                            stateTimer = 0;

                            // pages 3 and 4 are skipped
                            if (selectedIndex == 3) {
                                selectedIndex++;
                            }
                            if (selectedIndex == 4) {
                                selectedIndex++;
                                return;
                            }
                        }

                    } else if (wid == 19 && selectedIndex > 0) { // left
                        // Back from page 5 goes through 4 and 3 to 2 and returns.
                        selectedIndex--;
                        stateTimer = 0;

                        if (selectedIndex == 4) {
                            selectedIndex--;
                        }
                        if (selectedIndex == 3) {
                            selectedIndex--;
                            return;
                        }
                    }
                } else if (state == 101) {
                    System.out.println("STATE_TOUCHSCREEN_TUTORIAL");

                    if (needsRedraw) {
                        System.gc();
                        // Entry resets selectedIndex but not tutorialPage, so the tutorial reopens on the
                        // page last shown.
                        selectedIndex = 0;
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 1;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearTouchComponents();
                        addTouchComponent(159, 135, 80, 67, 61);
                        addTouchComponent(0, 136, 101, 65, 62);
                        addTouchComponent(161, 46, 80, 85, 63);
                        addTouchComponent(0, 47, 100, 84, 64);

                        addTouchComponent(159, 218, 81, 67, 65);
                        addTouchComponent(0, 217, 100, 67, 66);

                        addTouchComponent(100, 45, 50, 129, 67);
                        addTouchComponent(103, 247, 52, 37, 53); // done

                        addTouchComponent(207, 145, 32, 32, 20); // right
                        addTouchComponent(0, 144, 32, 32, 19); // left
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 20) { // right
                        if (tutorialPage < 8) {
                            tutorialPage++;
                            return;
                        }

                    } else if (wid == 19) { // left
                        if (tutorialPage > 1) {
                            tutorialPage--;
                            return;
                        }
                    } else if (wid == 61) {
                        // Each page also advances by a tap on its own zone, from 61 on page 1 to
                        // 67 on page 7. Taps on another page's zone are ignored.
                        if (tutorialPage == 1) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 62) {
                        if (tutorialPage == 2) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 63) {
                        if (tutorialPage == 3) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 64) {
                        if (tutorialPage == 4) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 65) {
                        if (tutorialPage == 5) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 66) {
                        if (tutorialPage == 6) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 67) {
                        if (tutorialPage == 7) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 53 && tutorialPage == 8) {
                        // Done only works on page 8, the last page.
                        setScreen(47);
                        return;
                    }

                } else if (state == 39) { // STATE_GAME_PAUSE_CONFIRM
                    System.out.println("STATE_GAME_PAUSE_CONFIRM");
                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        clearTouchComponents();

                        // Yes and No widgets are added only when menuCursor[0] is 1, 4 or 5. For
                        // any other value the dialog has no widgets, and no answer can be picked
                        // here.
                        switch (menuCursor[0]) {
                            case 1:
                                addTouchComponent(90, 130, 64, 60, 2);
                                addTouchComponent(90, 191, 64, 60, 3);
                                break;
                            case 4:
                                addTouchComponent(90, 130, 64, 60, 2);
                                addTouchComponent(90, 191, 64, 60, 3);
                                break;
                            case 5:
                                addTouchComponent(90, 130, 64, 60, 2);
                                addTouchComponent(90, 191, 64, 60, 3);
                                break;
                            default:
                                break;
                        }

                        choice1Count = 0;
                        choice2Count = 0;
                    }

                    int wid;
                    // Yes gives selectedOption 0 and No gives 1. One tap answers, because the check
                    // fires at 1.
                    if ((wid = takeTouchedId()) == 2) {
                        selectedOption = 0;
                        choice1Count = 0;
                        choice2Count++;
                    } else if (wid == 3) {
                        selectedOption = 1;
                        choice1Count++;
                        choice2Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (state == 38) {
                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearTouchComponents();
                        // The six rows set menuCursor[0] to 0 to 5, and the check below fires at
                        // 1, so one tap picks a row.
                        addTouchComponent(9, 84, 220, 27, 21);
                        addTouchComponent(9, 112, 220, 26, 22);
                        addTouchComponent(9, 139, 220, 23, 23);
                        addTouchComponent(9, 162, 220, 22, 24);
                        addTouchComponent(9, 185, 220, 22, 25);
                        addTouchComponent(9, 208, 220, 25, 26);
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 21) {
                        menuCursor[0] = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 22) {
                        menuCursor[0] = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 23) {
                        menuCursor[0] = 2;
                        choice3Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                    } else if (wid == 24) {
                        menuCursor[0] = 3;
                        choice4Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice2Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 25) {
                        menuCursor[0] = 4;
                        choice5Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice2Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 26) {
                        menuCursor[0] = 5;
                        choice6Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice2Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1) || (choice3Count == 1) || (choice4Count == 1) || (choice5Count == 1) || (choice6Count == 1) || (choice7Count == 1) || (choice8Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        System.out.println("fired***************************");
                        return;
                    }
                } else if (state == 40) {
                    if (needsRedraw) {
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearTouchComponents();

                        addTouchComponent(10, 124, 219, 17, 27);
                        addTouchComponent(10, 145, 219, 17, 29);
                        addTouchComponent(10, 166, 219, 17, 30);
                    }

                    int wid;
                    // Each row sets menuCursor[0] and ends the state at once; the counters play no
                    // part in confirming.
                    if ((wid = takeTouchedId()) == 27) {
                        menuCursor[0] = 0;
                        selectPressed = true;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        return;
                    }
                    if (wid == 29) {
                        menuCursor[0] = 1;
                        selectPressed = true;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        return;
                    }
                    if (wid == 30) {
                        menuCursor[0] = 2;
                        selectPressed = true;
                        choice3Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                        return;
                    }
                } else if (state == 39) { // STATE_GAME_PAUSE_RESTART
                    System.out.println("STATE_GAME_PAUSE_RESTART");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearTouchComponents();

                        addTouchComponent(80, 140, 75, 49, 32); // yes
                        addTouchComponent(80, 190, 75, 49, 31); // no
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 32) {
                        selectedOption = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 31) {
                        selectedOption = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (state == 27) { // STATE_GAME_MENU_RESET
                    System.out.println("STATE_GAME_MENU_RESET");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearTouchComponents();

                        addTouchComponent(80, 140, 75, 49, 32); // yes
                        addTouchComponent(80, 190, 75, 49, 31); // no
                    }

                    int wid;
                    // Yes, which is widget 32, gives selectedOption 0, and No, which is widget 31,
                    // gives 1. One tap answers.
                    if ((wid = takeTouchedId()) == 32) {
                        selectedOption = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 31) {
                        selectedOption = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (state == 42) { // STATE_GAME_PAUSE_HELP
                    // The banner is drawn on every call in this state, before the rebuild check.
                    drawBanner(27, true);

                    System.out.println("STATE_GAME_PAUSE_HELP");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearTouchComponents();
                        addTouchComponent(190, 226, 48, 74, 34); // right
                        addTouchComponent(0, 226, 48, 74, 33); // left
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 33) { // left
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            stateTimer = 0;
                        }
                        // Pages 3 and 4 are skipped both ways: back from 5 lands on 2, and forward
                        // from 2 lands on 5.
                        if (selectedIndex == 4) {
                            selectedIndex--;
                        }
                        if (selectedIndex == 3) {
                            selectedIndex--;
                        }

                    } else if (wid == 34) { // right
                        if (selectedIndex < helpPageCount - 1) {
                            selectedIndex++;
                            stateTimer = 0;
                        }
                        if (selectedIndex == 3) {
                            selectedIndex++;
                        }
                        if (selectedIndex == 4) {
                            selectedIndex++;
                        }

                    } else if (wid == 35) {
                        returnToPreviousScreen();
                    }
                    if ((choice1Count == 2) || (choice2Count == 2)) {
                        selectPressed = true;
                        return;
                    }
                } else if ((confirmTop > -1) && (confirmBottom > -1)) {
                    System.out.println("confirmation");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        clearTouchComponents();
                        addTouchComponent(confirmX, confirmTop, 80, 12, 2);
                        addTouchComponent(confirmX, confirmBottom, 80, 12, 3);

                        choice1Count = 0;
                        choice2Count = 0;
                    }

                    int wid;
                    if ((wid = takeTouchedId()) == 2) {
                        selectedOption = 0;
                        choice1Count++;
                        choice2Count = 0;
                    } else if (wid == 3) {
                        selectedOption = 1;
                        choice1Count = 0;
                        choice2Count++;
                    }

                    // One tap answers. This prompt sets needsRedraw and selectPressed together.
                    if (choice1Count == 1 || choice2Count == 1) {
                        if (choice1Count == 1) {
                            selectedOption = 0;
                        } else {
                            selectedOption = 1;
                        }
                        choice8Count = 0;
                        choice7Count = 0;
                        choice6Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        needsRedraw = true;
                        selectPressed = true;
                    }
                }
            }
        }
    }


  /*
   * pixelBuffer: the pixel buffer that all sprites share (Sprite.sharedPixels), new int[14000] in initGame.
   * fontSprites: the three font sprites, new Sprite[3] in initGame.
   */
  /* selectPressed: Trava a troca de páginas do tutorial */
  /* tutorialPage: Página atual do tutorial (1 a 8) */
  /*
   * cheatCodes:
   * Sequências de teclas dos códigos secretos.
   */
  /* cheatProgress: Posição atual em cada sequência de cheatCodes */
  /*
   * keyStates, pendingKeyStates:
   * Utilizados para capturar os valores do teclado.
   */
  /*
   * suspended:
   * Indica que o jogo está suspenso.
   */
  /*
   * frameTime:
   * Esta variável recebe o tempo para verificar algumas coisas que precisam ser sicronizadas.
   */
  /* menuState: Estado de controle */

  /**
   * Desenha uma página de texto (linhas 130 a 157).
   * @param page página (1 a 3)
   */
  private static void drawMenuHelpPage(int page) {
    // Page numbers outside 1 to 3 draw nothing.
    fontSprites[0].palette = 0;
    switch (page) {
      case 1:
        drawText(130, 0, 120, 105, 17);
        drawText(131, 0, 120, 120, 17);
        drawText(132, 0, 120, 135, 17);
        drawText(133, 0, 120, 157, 17);
        drawText(134, 0, 120, 172, 17);
        drawText(135, 0, 120, 200, 17);
        drawText(136, 0, 120, 215, 17);
        break;
      case 2:
        drawText(139, 0, 120, 102, 17);
        drawText(140, 0, 120, 115, 17);
        drawText(141, 0, 120, 129, 17);
        drawText(137, 0, 120, 151, 17);
        drawText(138, 0, 120, 165, 17);
        drawText(142, 0, 120, 179, 17);
        drawText(143, 0, 120, 193, 17);
        drawText(144, 0, 120, 207, 17);
        drawText(145, 0, 120, 221, 17);
        drawText(146, 0, 120, 235, 17);
        drawText(147, 0, 120, 249, 17);
        break;
      case 3:
        drawText(148, 0, 120, 102, 17);
        drawText(149, 0, 120, 115, 17);
        drawText(150, 0, 120, 128, 17);
        drawText(151, 0, 120, 140, 17);
        drawText(152, 0, 120, 155, 17);
        drawText(153, 0, 120, 172, 17);
        drawText(154, 0, 120, 188, 17);
        drawText(155, 0, 120, 204, 17);
        drawText(156, 0, 120, 229, 17);
        drawText(157, 0, 120, 249, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Desenha uma página de texto (linhas 53 a 80).
   * @param page página (1 a 3)
   */
  private static void drawRaceHelpPage(int page) {
    // Page numbers outside 1 to 3 draw nothing.
    fontSprites[0].palette = 0;
    switch (page) {
      case 1:
        drawText(53, 0, 120, 72, 17);
        drawText(54, 0, 120, 85, 17);
        drawText(55, 0, 120, 98, 17);
        drawText(56, 0, 120, 110, 17);
        drawText(57, 0, 120, 125, 17);
        drawText(58, 0, 120, 142, 17);
        drawText(59, 0, 120, 158, 17);
        break;
      case 2:
        drawText(62, 0, 120, 72, 17);
        drawText(63, 0, 120, 85, 17);
        drawText(64, 0, 120, 98, 17);
        drawText(60, 0, 120, 110, 17);
        drawText(61, 0, 120, 125, 17);
        drawText(65, 0, 120, 142, 17);
        drawText(66, 0, 120, 158, 17);
        drawText(67, 0, 120, 171, 17);
        drawText(68, 0, 120, 184, 17);
        drawText(69, 0, 120, 197, 17);
        drawText(70, 0, 120, 210, 17);
        break;
      case 3:
        drawText(71, 0, 120, 72, 17);
        drawText(72, 0, 120, 85, 17);
        drawText(73, 0, 120, 98, 17);
        drawText(74, 0, 120, 110, 17);
        drawText(75, 0, 120, 125, 17);
        drawText(76, 0, 120, 142, 17);
        drawText(77, 0, 120, 158, 17);
        drawText(78, 0, 120, 171, 17);
        drawText(79, 0, 120, 184, 17);
        drawText(80, 0, 120, 197, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Desenha uma página do tutorial de controles, com as setas de navegação.
   * @param page página (1 a 8)
   */
  private static void drawTutorialPage(int page) {
    // The clip is reset to the full 240x320 screen. Anchor 20 is TOP|LEFT for images, and 17 is
    // TOP|HCENTER, so text centres at x 120.
    screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    switch (page) {
      case 1:
        // Images are loaded on every draw; if either fails, this page's caption is skipped as
        // well.
        try {
          Image image = Image.createImage("/rightTurn.png");
          Image mask = Image.createImage("/maskTurn.png");
          screenGraphics.drawImage(image, 100, 202, 20);
          screenGraphics.drawImage(mask, 160, 137, 20);
          drawText(44, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 2:
        try {
          Image image = Image.createImage("/leftTurn.png");
          Image mask = Image.createImage("/maskTurn.png");
          screenGraphics.drawImage(image, 90, 202, 20);
          screenGraphics.drawImage(mask, 0, 137, 20);
          drawText(45, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 3:
        try {
          Image image = Image.createImage("/rightDrift.png");
          Image mask = Image.createImage("/maskDrift.png");
          screenGraphics.drawImage(image, 100, 219, 20);
          screenGraphics.drawImage(mask, 160, 47, 20);
          drawText(46, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 4:
        try {
          Image image = Image.createImage("/leftDrift.png");
          Image mask = Image.createImage("/maskDrift.png");
          screenGraphics.drawImage(image, 85, 219, 20);
          screenGraphics.drawImage(mask, 0, 47, 20);
          drawText(47, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 5:
        try {
          Image image = Image.createImage("/rightKick.png");
          Image mask = Image.createImage("/maskKick.png");
          screenGraphics.drawImage(image, 100, 187, 20);
          screenGraphics.drawImage(mask, 160, 219, 20);
          drawText(48, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 6:
        try {
          Image image = Image.createImage("/leftKick.png");
          Image mask = Image.createImage("/maskKick.png");
          screenGraphics.drawImage(image, 101, 192, 20);
          screenGraphics.drawImage(mask, 0, 219, 20);
          drawText(49, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 7:
        try {
          Image image = Image.createImage("/boost.png");
          Image mask = Image.createImage("/maskBoost.png");
          screenGraphics.drawImage(image, 110, 182, 20);
          screenGraphics.drawImage(mask, 110, 46, 20);
          drawText(50, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 8:
        try {
          Image image = Image.createImage("/brake.png");
          Image mask = Image.createImage("/maskBrake.png");
          screenGraphics.drawImage(image, 100, 172, 20);
          screenGraphics.drawImage(mask, 105, 248, 20);
          drawText(51, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      default:
        break;
    }
    // The left arrow shows only after page 1, the right arrow only before page 8.
    if (page > 1) {
      drawIconAt(2, 160, true, 1);
    }
    if (page < 8) {
      drawIconAt(238, 160, true, 0);
    }
  }

  /**
   * Trata as teclas na tela do tutorial.
   */
  private static void updateTutorial() {
    // Page keys are ignored while fire or the left soft key reports a release, or while selectPressed
    // is set. Fire advances only on its first held frame; left and right act on release. The page
    // stays within 1 to 8.
    if (keyStates[5] >= 0 && keyStates[13] >= 0 && !selectPressed) {
      if (keyStates[14] < 0) {
        setScreen(47);
      }
      else if (keyStates[3] < 0) {
        if (tutorialPage > 1) {
          tutorialPage--;
        }
      }
      else if (keyStates[5] == 1) {
        if (tutorialPage < 8) {
          tutorialPage++;
        }
      }
      else if (keyStates[4] < 0 && tutorialPage < 8) {
        tutorialPage++;
      }
    }
    if (keyStates[13] < 0) {
      System.out.println("SoftOk()");
    }
  }

  static void vibrate(int duration) {
    // Runs only when vibration is enabled; the duration is in milliseconds.
    if (vibrationOn) {
      try {
        Display.getDisplay(GloftORDM.instance).vibrate(duration);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  GameCanvas() {
    try {
      this.backBuffer = Image.createImage("/keys_dpad.png");
    }
    catch (Exception e) {
      System.out.println("  ------ " + e);
    }
    try {
      initGame();
      ResourceLoader.open("/6");
      // Sounds 0 to 9 are loaded. Any failure here or in initGame is ignored and startup
      // continues.
      for (int i = 0; i < 10; i++) {
        ResourceLoader.loadSound(i);
      }
      ResourceLoader.close();
    }
    catch (Exception e) {
    }
    // Both 15-slot tables are indexed by the values mapKeyCode returns.
    keyStates = new byte[15];
    pendingKeyStates = new byte[15];
    // setScreen stores the old state as previous, so previousState is reset to -1 right after.
    setScreen(1);
    previousState = -1;
    nextState = -1;
    pauseReturnState = -1;
    menuState = 0;
    fullRedraw = true;
    setFullScreenMode(true);
    finished = true;
  }

  public final void hideNotify() {
    pauseGame();
  }

  public final void showNotify() {
    resumeGame();
  }

  private static void pauseGame() {
    // A second hide, or one arriving before renderFrame has consumed the pending resume, is
    // ignored.
    if (suspended || resumePending) {
      return;
    }
    suspended = true;
    fullRedraw = true;

    clearKeyStates();
    try {
      // The playing sound is remembered so resumeGame can restart it.
      savedSound = ResourceLoader.getPlayingSound();
      ResourceLoader.stopSound();
    }
    catch (Exception exception) {
    }
  }

  private static void resumeGame() {
    if (!suspended) {
      return;
    }

    fullRedraw = true;
    resumePending = true;
    clearKeyStates();

    // The tick clock restarts so the first frame after resume measures from now, not from the
    // pause.
    lastTickTime = System.currentTimeMillis();
    lastFrameTime = lastTickTime;

    // dialogStyle 1 defaults the selection to option 0; any other style defaults to option 1.
    selectedOption = (dialogStyle == 1) ? 0 : 1;

    try {
      // Below state 40 the saved sound restarts unless it is sound 9. From 44 up, sound stays
      // stopped, and 40 to 43 leave it as is. savedSound is cleared only in the first branch.
      if (gameState < 40) {
        if (savedSound >= 0 && savedSound != 9) {
          ResourceLoader.playSound(savedSound, 1);
        }
        savedSound = -1;
      }
      else if (gameState >= 44) {
        ResourceLoader.stopSound();
      }
    }
    catch (Exception exception) {}
    suspended = false;
  }

  static void stopGame() {
    // A negative state ends the loop in run, which then shuts the MIDlet down.
    gameState = -1;
  }

  public final void run() {
    try {
      setCommandListener(null);
      started = true;
      while (gameState >= 0) {
        System.currentTimeMillis();

        // If more than 2 s passed since the last loop start in one of the listed play states, a
        // pause and resume cycle restarts timing and clears keys. A frameStartTime of -1 skips
        // this.
        if ( (System.currentTimeMillis() - frameStartTime) > 2000) {
          selectedOption = (dialogStyle == 1) ? 0 : 1;

          if (frameStartTime != -1 && ( (gameState >= 10 && gameState <= 34) || (gameState >= 37 && gameState <= 48) || gameState == 50)) {
            pauseGame();
            resumeGame();
          }
        }

        frameStartTime = System.currentTimeMillis();

        if (suspended) {
        }
        else {
          lastFrameTime = System.currentTimeMillis();
          repaint();

          // Sleeps in 100 ms steps until at least 50 ms have passed since the repaint request.
          while (System.currentTimeMillis() - lastFrameTime < 50) {
            System.out.println("robin here");
            Thread.sleep(100);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Reached once gameState is negative or the loop threw; the MIDlet is then shut down.
    GloftORDM.instance.destroyApp(true);
    GloftORDM.instance.notifyDestroyed();
    GloftORDM.instance = null;
    try {
      setCommandListener(null);
      started = true;
      if (gameState < 0) {
        GloftORDM.instance.destroyApp(true);
        GloftORDM.instance.notifyDestroyed();
        GloftORDM.instance = null;
        return;
      }
      if (suspended) {
      }
      else {
        lastFrameTime = System.currentTimeMillis();
        repaint();
        GloftORDM.display.callSerially(this);
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics graphics) {
    renderFrame(graphics);
    // Status text longer than 30 characters is cleared.
    if (statusText.length() > 30) {
      statusText = "";
    }
    graphics.setColor(0xffffff);
    graphics.drawString("" + statusText, 1, 0, Graphics.TOP | Graphics.LEFT);
    try {
      // The key image is drawn at y 320, below the 240x320 area; a draw failure is ignored.
      graphics.drawImage(backBuffer, 0, 320, Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception e) {}
  }

  /**
   * Executa e desenha o estado atual do jogo.
   * @param graphics Gráficos para carregar na tela.
   */
  private static void renderFrame(Graphics graphics) {
    if (!GameCanvas.started)
      return;

    if (GameCanvas.suspended)
      return;

    // A resume is seen as justResumed for exactly one frame, then cleared.
    GameCanvas.justResumed = GameCanvas.resumePending;
    GameCanvas.resumePending = false;

    GameCanvas.currentTime = System.currentTimeMillis();
    GameCanvas.elapsedMillis = (int) (GameCanvas.currentTime - GameCanvas.lastTickTime);
    GameCanvas.lastTickTime = GameCanvas.currentTime;

    // The step is capped at 819 ms so a long stall does not advance timers in one huge jump.
    if (GameCanvas.elapsedMillis > 819) {
      GameCanvas.elapsedMillis = 819;
    }

    frameTime = frameTime + GameCanvas.elapsedMillis;
    GameCanvas.blinkTimer++;
    try {
      GameCanvas.screenGraphics = graphics;
      // Exceptions from the current state are swallowed so the frame task, key aging and
      // first-entry flag below still run every frame.
      runCurrentState();
    }
    catch (Exception exception) {
    }
    System.currentTimeMillis();
    Runtime.getRuntime().freeMemory();

    FrameTask.update();

    // Key aging runs after the state logic, so a state sees each press or release on the following
    // frame.
    updateKeyStates();

    // firstEntry is true for the whole frame after a setScreen call, letting a state run its setup
    // once.
    GameCanvas.firstEntry = GameCanvas.clearPending;
    GameCanvas.clearPending = false;

  }

  /**
   * Esta rotina captura o valor do teclado.
   * @param keyCode O valor do keycode para especificar qual foi a tecla pressionada.
   */
  protected final synchronized void keyPressed(int keyCode) {
    System.out.println("keyCode" + keyCode);
    byte key = mapKeyCode(keyCode);

    // Each code keeps its own position in cheatProgress. A matching key advances it, and completing
    // the sequence resets it to 0 and applies the code. Any other key resets it to 0 without
    // checking whether that key starts the sequence again.
    for (int i = 0; i < cheatCodes.length; i++) {
      if (cheatCodes[i][ (GameCanvas.cheatProgress[i])] == key) {
        GameCanvas.cheatProgress[i] = GameCanvas.cheatProgress[i] + 1;
        if (GameCanvas.cheatProgress[i] == cheatCodes[i].length) {
          GameCanvas.cheatProgress[i] = 0;
          switch (i) {
            case 0:
              System.out.println("zzzzzzzzzzzzzzzzzzzzz");
              GameCanvas.moneyCheatOn = !GameCanvas.moneyCheatOn;
              System.out.println("");
              break;
            case 1:
              System.out.println("zzzzzzzzzzzzzzzzzz");
              for (int j = 0; j < 5; j++) {
                GameCanvas.unlockFlags[j] = 1;
                GameCanvas.areaNoticeShown[j] = 1;
                for (int k = 0; k < 4; k++) {
                  GameCanvas.cellStamps[j * 4 + k] = 1;
                }
              }
              for (int j = 0; j < 5; j++) {
                GameCanvas.ownedLevels[j] = -1;
              }
              GameCanvas.bikeUnlockFlags[0] = 1;
              GameCanvas.bikeUnlockFlags[1] = 1;
              GameCanvas.mode = 1;
              break;
            case 2:
              System.out.println("zzzzzzzzzzzzzzzzzzzz");
              GameCanvas.cleared = !GameCanvas.cleared;
              GameCanvas.infiniteBoost = false;
              break;
            case 3:
              System.out.println("zzzzzzzzzzzzzzzzzzz");
              GameCanvas.infiniteBoost = !GameCanvas.infiniteBoost;
              GameCanvas.cleared = false;
              break;
            case 4:
              System.out.println("zzzzzzzzzzzzzzzzzzz");
              for (int j = 0; j < 5; j++) {
                GameCanvas.cellStamps[j] = 1;
              }
              break;
            case 5:
              System.out.println("zzzzzzzzzzzzzzzzzz");
              GameCanvas.player.lap = GameCanvas.lapCount + 1;
              break;
            case 6:
              GameCanvas.unlockCheatOn = !GameCanvas.unlockCheatOn;
              break;
            default:
              break;
          }
        }
      }
      else {
        GameCanvas.cheatProgress[i] = 0;
      }
    }

    // A press for a key already held is ignored so its frame count keeps running.
    if (GameCanvas.pendingKeyStates[key] > 0) {
      return;
    }

    // Only one key counts as held: every other held key is turned into a release before this one
    // starts at 1.
    for (int i = 0; i < 15; i++) {
      if (GameCanvas.pendingKeyStates[i] > 0) {
        if (key != i) {
          GameCanvas.pendingKeyStates[i] = (byte) (GameCanvas.pendingKeyStates[i] * -1);
        }
      }
    }
    GameCanvas.pendingKeyStates[key] = 1;
  }

  protected final void keyRepeated(int keyCode) {
  }

  protected final synchronized void keyReleased(int keyCode) {
    byte key = mapKeyCode(keyCode);
    // Only a held (positive) key is flipped; releasing a key that is idle or already marked
    // released changes nothing.
    if (GameCanvas.pendingKeyStates[key] > 0) {
      GameCanvas.pendingKeyStates[key] = (byte) (GameCanvas.pendingKeyStates[key] * -1);
    }
  }

  /**
   * Returns a slot in the 15-entry key tables: 13 and 14 for the soft keys, 1 to 5 for directions
   * and fire, 6 to 12 for the other keypad keys, and 0 for anything unmapped. Explicit codes win
   * over game actions, and the digit table is only reached when no game action matched.
   */
  private static byte mapKeyCode(int keyCode) {
    switch (keyCode) {
      case -6:
        return 13;
      case -7:
        return 14;
      case 11:
        return 14;
    }
    try {
      // getGameAction throws IllegalArgumentException for an invalid key code; the catch lets the
      // fallback table below still run.
      int action = GloftORDM.canvas.getGameAction(keyCode);
      switch (action) {
        case GameCanvas.UP:
          return 1;
        case GameCanvas.LEFT:
          return 3;
        case GameCanvas.RIGHT:
          return 4;
        case GameCanvas.DOWN:
          return 2;
        case GameCanvas.FIRE:
          return 5;

      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    switch (keyCode) {
      case 1:
        return 1;
      case 2:
        return 3;
      case 5:
        return 4;
      case 6:
        return 2;
      case '#':
        return 12;
      case '*':
        return 11;
      case '0':
        return 6;
      case '1':
        return 7;
      case '2':
        return 1;
      case '3':
        return 8;
      case '4':
        return 3;
      case '5':
        return 5;
      case '6':
        return 4;
      case '7':
        return 9;
      case '8':
        return 2;
      case '9':
        return 10;
      default:
        break;
    }
    return 0;
  }

  /**
   * Atualiza a tabela de estados do teclado.
   */
  private static void updateKeyStates() {
    for (int i = 0; i < 15; i++) {
      GameCanvas.keyStates[i] = GameCanvas.pendingKeyStates[i];
      if (GameCanvas.pendingKeyStates[i] == 0) {
        continue;
      }
      if (GameCanvas.pendingKeyStates[i] < 0) {
        GameCanvas.pendingKeyStates[i] = 0;
        continue;
      }
      // The count stops at 126 so a long hold never overflows the byte. Buffer values: 0 is idle,
      // a positive value counts frames held (1 on the first frame), and a negative value reports a
      // release for exactly one frame before it is cleared.
      if (GameCanvas.pendingKeyStates[i] < 126) {
        GameCanvas.pendingKeyStates[i]++;
        // transferir a tecla pressionada para teclas soltas
        if (i >= 13) {
          // Soft keys 13 and 14 are negated right after counting, so they show 1 for one frame and
          // a release on the next, even while still held. Example: pressing key 13 stores 1; the
          // next pass reports 1 and stores -2; the pass after reports -2 and stores 0.
          GameCanvas.pendingKeyStates[i] = (byte) (GameCanvas.pendingKeyStates[i] * -1);
        }
      }
    }
  }

  private static void clearKeyStates() {
    // Dropping pending presses keeps a key held across a pause from acting after it.
    for (int i = 0; i < 15; i++) {
      GameCanvas.keyStates[i] = 0;
      GameCanvas.pendingKeyStates[i] = 0;
    }
  }

  /**
   * Slot 0 holds unmapped keys and is skipped. Returns true when any other key reports a release
   * (negative) this frame.
   */
  private static boolean anyKeyHeld() {
    for (int i = 1; i < 15; i++) {
      if (GameCanvas.keyStates[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the gamestate to screen.
   *  @param screen id
   */
  private static void setScreen(int screen) {
    // Only one level of history is kept, so returning twice swaps between the last two screens.
    previousState = gameState;
    gameState = screen;

    menuState = 0;
    selectedIndex = 0;

    // Moves to the first selectable entry, wrapping past GameData.optionCount - 1 to 0. At least one
    // entry must be selectable or this scan never ends.
    if (screen == 11) {
      while (!isOptionVisible(selectedIndex)) {
        selectedIndex++;
        if (selectedIndex > (GameData.optionCount - 1)) {
          selectedIndex = 0;
        }
      }
    }

    if (screen == 11) {
      firstIndex = selectedIndex;
    }

    stateTimer = 0;
    fullRedraw = true;
    clearPending = true;

    if (screen == 49) {
      flashCounter = 0;
      fadeOut = true;

    }

  }

  /**
   * Sets the screen and stores the screen to go to next.
   * @param screen screen
   * @param next next screen
   */
  static void setScreenDelayed(int screen, int next) {
    setScreen(screen);
    // Read back by applyNextScreen; -1 until first set.
    nextState = next;
  }

  private static void applyNextScreen() {
    setScreen(nextState);
  }

  /**
   * Returns to previous screen.
   */
  private static void returnToPreviousScreen() {
    setScreen(previousState);
  }

  private static void initGame() throws Exception {

    comboTimer = 0;
    slowMotionTimer = 0;
    raceTime = 0;
    lapTime = 0;
    bestTime = 0;
    lapTimes = new long[3];
    lapMessageTimer = 0;
    Actor.count = 0;
    goalReached = false;
    optionsLoaded = false;
    raceFinished = true;
    popupPhase = -1;
    sprites = new Sprite[23];
    backSprites = new Sprite[0];
    fontSprites = new Sprite[3];
    pixelBuffer = new int[14000];
    // All sprites share this pixel buffer.
    Sprite.sharedPixels = pixelBuffer;
    cupNoticeShown = new byte[3];
    unlockFlags = new byte[5];
    areaNoticeShown = new byte[5];
    bikeUnlockFlags = new byte[2];
    racedUpgradeLevels = new short[5];
    championshipState = new byte[13];
    saveData = new byte[5];
    ownedLevels = new byte[5];
    equippedSetup = new byte[5];
    tabListTops = new byte[5];
    cellStamps = new byte[20];
    bestScores = new int[20];
    areaOfferStates = new byte[5];
    raceStats = new int[22];
    spriteTimes = new long[7];
    finishOrder = new int[7];
    initMenuState();
    upgradeWeights = new int[4];
    languageIndex = -1;
    ResourceLoader.init();
    soundOn = false;
    resultPending = false;
    // resetState writes into the arrays allocated above, so it must stay after them.
    resetState();
    raceMusicId = 0;
    Settings.init(GloftORDM.instance);
    String url = GloftORDM.instance.getAppProperty("URL-IGE");
    // urlIgeEnabled is set when the URL-IGE property exists and is not "0" after trimming.
    urlIgeEnabled = url != null && url.trim().compareTo("0") != 0;

  }

  private static void resetState() {

    GameCanvas.money = 1000;
    saveData[1] = 3;
    saveData[2] = 0;
    saveData[0] = 0;
    saveData[3] = 0;
    saveData[4] = 0;
    hadPrize = false;
    premiumMessagePending = false;
    for (int i = 0; i < 5; i++) {
      GameCanvas.equippedSetup[i] = 0;

      if (i != 0) {
        GameCanvas.ownedLevels[i] = 1;
      }
      else {
        GameCanvas.ownedLevels[i] = -1;
      }
    }

    for (int i = 0; i < GameCanvas.cellStamps.length; i++) {
      GameCanvas.cellStamps[i] = 0;
    }

    for (int i = 0; i < championshipState.length; i++) {
      GameCanvas.championshipState[i] = 0;
    }

    GameCanvas.championshipState[0] = -1;
    GameCanvas.championshipState[1] = -1;

    for (int i = 0; i < bestScores.length; i++) {
      GameCanvas.bestScores[i] = 0;
    }

    for (int i = 0; i < 3; i++) {
      GameCanvas.cupNoticeShown[i] = 0;
    }

    for (int i = 0; i < 5; i++) {
      GameCanvas.racedUpgradeLevels[i] = 1;
    }

    metricUnits = true;

    for (int i = 0; i < GameCanvas.unlockFlags.length; i++) {
      // An entry starts unlocked only when its fourth stat is 0.
      GameCanvas.unlockFlags[i] = (byte) (entryStats[i][3] == 0 ? 1 : 0);
      GameCanvas.areaNoticeShown[i] = (byte) 0;
    }

    GameCanvas.bikeUnlockFlags[0] = 1;
    GameCanvas.bikeUnlockFlags[1] = 0;
    extraOptionCount = 0;
    checkpointIndex = 0;
    GameCanvas.mode = 0;
    GameCanvas.bonusCollected = false;
    GameCanvas.bonusAwarded = false;

  }

  private static void loadTracks() throws Exception {
    int i, j;
    ResourceLoader.open("/0");
    ResourceLoader.openEntry(5);
    rowCounts = new int[4];
    for (i = 0; i < rowCounts.length; i++) {
      // Each stored byte is scaled by 10, so 5 becomes 50.
      rowCounts[i] = 10 * ResourceLoader.readByte();
    }
    upgradeNameIds = new int[5];
    levelCounts = new byte[5];
    upgradeLevelNameIds = new int[upgradeNameIds.length][];
    costs = new int[upgradeNameIds.length][];
    deltas = new byte[upgradeNameIds.length][][];
    // Per item the record is a short id and a byte level count (at least 1), then a short icon for
    // level 0. Each higher level adds a short whose low 12 bits are the icon, an int cost, and a
    // short of four 4-bit magnitudes. Level 0 keeps cost and deltas of 0.
    for (i = 0; i < upgradeNameIds.length; i++) {
      upgradeNameIds[i] = ResourceLoader.readShort();
      levelCounts[i] = (byte) ResourceLoader.readByte();
      upgradeLevelNameIds[i] = new int[levelCounts[i]];
      deltas[i] = new byte[levelCounts[i]][4];
      costs[i] = new int[levelCounts[i]];
      upgradeLevelNameIds[i][0] = ResourceLoader.readShort();
      for (j = 1; j < levelCounts[i]; j++) {
        int v = ResourceLoader.readShort();
        upgradeLevelNameIds[i][j] = v & 0xfff;
        costs[i][j] = ResourceLoader.readInt();
        // os 4 bits altos indicam o sinal de cada valor
        int neg = v >> 12;
        v = ResourceLoader.readShort();
        for (int k = 0; k < 4; k++) {
          // Example: mask 2 with magnitudes 0x0312 gives deltas {2, -1, 3, 0}; each magnitude is 0
          // to 15.
          deltas[i][j][k] = (byte) (v >> k * 4 & 0xf);
          if ( (neg >> k & 1) != 0) {
            deltas[i][j][k] = (byte) -deltas[i][j][k];
          }
        }
      }
    }
    ResourceLoader.close();
  }

  /**
   * After this, computeTotals cannot run until loadTracks runs again.
   */
  private static void unloadTracks() {
    rowCounts = null;
    upgradeNameIds = null;
    levelCounts = null;
    upgradeLevelNameIds = null;
    costs = null;
    deltas = null;
  }

  private static int getCarType(int i) {
    // Returns 35 for a value below 30 or exactly 999, 36 for 30 to 49, and 37 otherwise.
    return entryStats[i][3] < 30 || entryStats[i][3] == 999 ? 35 : entryStats[i][3] < 50 ? 36 : 37;
  }

  /**
   * Sums the four deltas of each of the 5 items at its chosen level, then scales each total to
   * (total * rowCounts) << 12, divided by 10000. Example: total 3 with rowCount 50 gives 614400,
   * then 61. Needs loadTracks first and levels[i] below levelCounts[i].
   */
  private static void computeTotals(int[] totals, byte[] levels) {
    for (int k = 0; k < 4; k++) {
      totals[k] = 0;
    }
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 4; j++) {
        totals[j] += deltas[i][levels[i]][j];
      }
    }
    for (int l = 0; l < 4; l++) {
      totals[l] = totals[l] * rowCounts[l] << 12;
      totals[l] /= 10000;
    }
  }


	// pixelBuffer: the pixel buffer all sprites share (Sprite.sharedPixels, new int[14000] in initGame).
	// bounds: per slot width, height, left, top; frameRefs: per slot direct RGB data (slot 27).

	// Sums the largest delta of each group per axis and scales the totals to 12-bit fixed point.
	private static void computeWeights(int[] weights)
	{
		for(int axis = 0; axis < 4; axis++)
			weights[axis] = 0;
		for(int axis = 0; axis < 4; axis++) {
			for(int group = 0; group < 5; group++) {
				int best = 0;
				for(int level = 0; level < levelCounts[group]; level++) {
					int delta = deltas[group][level][axis];
					// Because best starts at 0, negative deltas never lower the total.
					best = Math.max(best, delta);
				}
				weights[axis] += best;
			}
		}
		for(int axis = 0; axis < 4; axis++) {
			int rowCount = rowCounts[axis];
			int weight = weights[axis];
			weight = weight * rowCount;
			weight <<= 12;
			// Example: best deltas summing to 50 with rowCount 20 give 1000 << 12 / 10000 = 409,
			// about 0.1 where 4096 is 1.0. The product before the divide must stay below 2^31, so
			// weight * rowCount must stay under 524288.
			weight = weight / 10000;
			weights[axis] = weight;
		}
	}

	// Axes 1 and 2 work against the value, the others in its favour.
	private static int applyWeight(int value, int axis, int[] weights)
	{
		int weight = weights[axis];
		if(axis == 1 || axis == 2)
			weight *= -1;
		// Example: value 1000 and weight 409 add 99 on the favourable axes. On axes 1 and 2 they
		// give 900, since the arithmetic shift of -409000 rounds down to -100.
		weight = value * weight >> 12;
		value += weight;
		return value;
	}

	private static void setTrendColor(boolean invert, int delta)
	{
		if(invert)
			delta = -delta;
		// A positive delta is green and a negative one red. Zero leaves the colour as it was, and
		// invert swaps the two.
		if(delta > 0)
			screenGraphics.setColor('\uff00');
		else if(delta < 0)
			screenGraphics.setColor(16711680);
	}

	private static void snapshotState()
	{
		for(int i = 0; i < 5; i++)
			equippedSetup[i] = carSetup[i];
		// The pending value is stored as one byte, at the entry selected by cursorState[2].
		tabListTops[cursorState[2]] = (byte)listTop;
		persist(true);
	}

	private static void restoreState()
	{
		int i = 0;
		if(i < 5) {
			for(;;) {
				// This copies entries 0..4 back, undoing snapshotState's copy of carSetup.
				carSetup[i] = equippedSetup[i];
				if(i >= 4)
					break;
				i++;
			}
		}
	}

	private static boolean isFlagSet(int group, int bit)
	{
		// bit is meant to be 0..7, one per bit of the byte.
		if((ownedLevels[group] & (1 << bit)) != 0)
			return true;
		return false;
	}

	private static void spendItem(int group, int item)
	{
		setFlag(group, item);
		// money is reduced here without checking it against the cost.
		money -= costs[group][item];
	}

	private static void setFlag(int group, int bit)
	{
		ownedLevels[group] |= 1 << bit;
	}

	// A cost of 1 marks an item that cannot be bought.
	private static boolean canAfford(int group, int item)
	{
		// Cost is also checked against money, so an item costing more than the current money is
		// refused.
		if(costs[group][item] <= money && 1 != costs[group][item])
			return true;
		return false;
	}

	private static boolean isFreeUnset(int group, int item)
	{
		if(1 == costs[group][item] && !isFlagSet(group, item))
			return true;
		return false;
	}

	private static void transformModel(Actor actor, int[] weights)
	{
		for(int i = 0; i < 5; i++)
			actor.gearSpeeds[i] = applyWeight(actor.gearSpeeds[i], 0, weights);
		actor.zOffset = applyWeight(actor.zOffset, 2, weights);
		actor.yOffset = applyWeight(actor.yOffset, 1, weights);
	}

	private static void clearBuffers()
	{
		slotPixels = null;
		sharedPalettes = null;
		slotPaletteIds = null;
		spritePaletteIds = null;
		backSpritePaletteIds = null;
		sharedPaletteCount = (byte)0;
	}

	private static void buildSpriteSlot(int slot, int spriteIndex, int frame)
	{
		buildSpriteSlot(slot, spriteIndex, frame, false);
	}

	private static void buildSpriteSlot(int slot, int spriteIndex, int frame, boolean alt)
	{
		// A one-element array of zero links only palette 0. Passing null would link every palette
		// up to layerCount.
		int[] paletteIndices = new int[1];
		buildSprite(slot, spriteIndex, frame, paletteIndices, alt);
	}

	// Composes the frame's cells into one indexed image and records its size and origin.
	private static void buildSprite(int slot, int spriteIndex, int frame, int[] paletteIndices, boolean alt)
	{
		Sprite sprite = alt ? backSprites[spriteIndex] : sprites[spriteIndex];
		int[] box = new int[4];
		sprite.measure(box, frame, 0, 0, 0);
		int left = box[0];
		int top = box[1];
		int width = box[2] - box[0];
		int height = box[3] - box[1];
		int[] pixels = new int[width * height];
		byte partCount = sprite.frameCounts[frame];
		// Each part takes four shorts in parts: cell, x, y, flags. That is why the frame start is
		// multiplied by 4.
		int partOffset = sprite.frameStarts[frame] << 2;
		for(int part = 0; part < partCount; part++) {
			short cell = sprite.parts[partOffset++];
			int cellX = sprite.parts[partOffset++] - left;
			int cellY = sprite.parts[partOffset++] - top;
			short cellFlags = sprite.parts[partOffset++];
			byte cellWidth = sprite.widths[cell];
			byte cellHeight = sprite.heights[cell];
			boolean flipX = (cellFlags & 0x1) != 0;
			boolean flipY = (cellFlags & 0x2) != 0;
			if(sprite.imageData != null)
				sprite.prepare(cell, 0);
			int src = 0;
			int row = flipY ? cellHeight - 1 : 0;
			byte rowEnd = flipY ? (byte) -1 : cellHeight;
			int rowStep = flipY ? -1 : 1;
			while(row != rowEnd) {
				int dst = (cellY + row) * width + cellX;
				if(!flipX) {
					for(int n = cellWidth; n-- > 0; src++) {
						// colour 0 of the first palette is transparent
						if(sprite.palettes[0][pixelBuffer[src]] != sprite.palettes[0][0])
							pixels[dst] = pixelBuffer[src];
						dst++;
					}
				} else {
					// For a mirrored row, src jumps to the row's last pixel and is read backwards.
					// The src++ below then moves it to the next row's first pixel.
					src += cellWidth - 1;
					for(int n = 0; n < cellWidth; n++) {
						if(sprite.palettes[0][pixelBuffer[src - n]] != sprite.palettes[0][0])
							pixels[dst] = pixelBuffer[src - n];
						dst++;
					}
					src++;
				}
				row += rowStep;
			}
		}
		int index = 0;
		slotPixels[slot] = new byte[pixels.length];
		for(int i = 0; i < pixels.length; i++) {
			slotPixels[slot][i] = (byte)pixels[index];
			index++;
		}
		if(paletteIndices == null) {
			for(int i = 0; i < sprite.paletteCount; i++)
				linkSpritePalette(slot, spriteIndex, i, alt);
		} else {
			for(int i = 0; i < paletteIndices.length; i++)
				linkSpritePalette(slot, spriteIndex, paletteIndices[i], alt);
		}
		bounds[slot] = new byte[4];
		// Width and height are read back with & 255, so up to 255 fits. Left and top are kept
		// signed, in -128..127.
		bounds[slot][0] = (byte) width;
		bounds[slot][1] = (byte) height;
		bounds[slot][2] = (byte) left;
		bounds[slot][3] = (byte) top;
	}

	// Shares one copy of each sprite palette between all slots that use it.
	private static void linkSpritePalette(int slot, int spriteIndex, int palette, boolean alt)
	{
		Sprite sprite = alt ? backSprites[spriteIndex] : sprites[spriteIndex];
		if(!alt && spritePaletteIds[spriteIndex] == null || alt && backSpritePaletteIds[spriteIndex] == null) {
			if(alt)
				backSpritePaletteIds[spriteIndex] = new byte[sprite.paletteCount];
			else
				spritePaletteIds[spriteIndex] = new byte[sprite.paletteCount];
			slotPaletteIds[slot] = new byte[sprite.paletteCount];
			for(int k = 0; k < sprite.paletteCount; k++) {
				if(alt)
					backSpritePaletteIds[spriteIndex][k] = (byte)-1;
				else
					spritePaletteIds[spriteIndex][k] = (byte)-1;
			}
		}
		if(alt && (backSpritePaletteIds[spriteIndex][palette] != (byte)-1) || !alt && (spritePaletteIds[spriteIndex][palette] != (byte)-1)) {
			if(slotPaletteIds[slot] == null)
				slotPaletteIds[slot] = new byte[sprite.paletteCount];
			// The palette has already been copied for this sprite, so the slot reuses that entry
			// in sharedPalettes instead of taking a new one.
			slotPaletteIds[slot][palette] = !alt ? spritePaletteIds[spriteIndex][palette] : backSpritePaletteIds[spriteIndex][palette];
		} else {
			sharedPalettes[sharedPaletteCount] = new int[sprite.palettes[palette].length];
			System.arraycopy(sprite.palettes[palette], 0, sharedPalettes[sharedPaletteCount], 0, sprite.palettes[palette].length);
			if(alt)
				backSpritePaletteIds[spriteIndex][palette] = sharedPaletteCount;
			else
				spritePaletteIds[spriteIndex][palette] = sharedPaletteCount;
			slotPaletteIds[slot][palette] = !alt ? spritePaletteIds[spriteIndex][palette] : backSpritePaletteIds[spriteIndex][palette];
			// sharedPaletteCount is a byte and is only reset by clearBuffers, so the palette slots handed
			// out here go past 127 only by wrapping negative.
			sharedPaletteCount++;
		}
	}

	static void drawTile(int slot, int scale, int x, int y, int flags)
	{
		drawTileWithModel(slot, scale, x, y, flags, 0);
	}

	// Draws a slot scaled by a 12-bit fixed-point factor, clipped to the 240x320 screen; slot 27 holds direct RGB data.
	private static void drawTileWithModel(int slot, int scale, int x, int y, int flags, int palette)
	{
		int[] colors = null;
		byte[] indices = null;
		int[] rgb = null;
		if(slot != 27) {
			colors = sharedPalettes[slotPaletteIds[slot][palette]];
			indices = slotPixels[slot];
		} else
			rgb = frameRefs[slot];
		int srcWidth = bounds[slot][0] & 255;
		int srcHeight = bounds[slot][1] & 255;
		byte originX = bounds[slot][2];
		int clipLeft = 0;
		int clipTop = 0;
		int clipRight = 0;
		int clipBottom = 0;
		// A scale of 4096 draws at full size. For example, width 40 at scale 2048 gives 20.
		int dstWidth = srcWidth * scale >> 12;
		int dstHeight = srcHeight * scale >> 12;
		if(dstWidth == 0 || dstHeight == 0)
			return;
		int offsetX = originX * scale >> 12;
		int startCol;
		int colStep;
		int drawX;
		if((flags & 0x1) == 0) {
			if(240 < x + dstWidth + offsetX)
				clipRight = x + dstWidth + offsetX - 240;
			if(x + offsetX < 0) {
				clipLeft = -(x + offsetX);
				x = -offsetX;
			}
			startCol = 0;
			colStep = 1;
			drawX = x + offsetX;
		} else {
			if(x - offsetX > 240)
				clipLeft = x - offsetX - 240;
			if(x - dstWidth - offsetX < 0) {
				clipRight = -(x - dstWidth - offsetX);
				x += clipRight;
			}
			startCol = dstWidth - 1 - clipLeft - clipRight;
			colStep = -1;
			drawX = x - (offsetX + dstWidth);
		}
		int startRow;
		int rowStep;
		int drawY;
		if((flags & 0x2) == 0) {
			if(y > 320)
				clipBottom = y - 320;
			if(y - dstHeight < 0) {
				clipTop = -(y - dstHeight);
				// y is the bottom edge of the image; drawY is placed dstHeight above it.
				y = dstHeight;
			}
			startRow = 0;
			rowStep = 1;
			drawY = y - dstHeight;
		} else {
			startRow = dstHeight - 1;
			rowStep = -1;
			drawY = y - dstHeight;
		}
		// Nothing is drawn when the clipped area is 14000 pixels or more.
		if((dstWidth - clipLeft - clipRight) * (dstHeight - clipTop - clipBottom) < 14000) {
			if(dstWidth - clipLeft - clipRight > 0 && dstHeight - clipTop - clipBottom > 0) {
				int uStep = (srcWidth << 12) / dstWidth;
				int uStart = clipLeft * uStep;
				// The vertical step reuses the horizontal ratio, so the image keeps its aspect.
				int vStep = uStep;
				int v = clipTop * vStep;
				// pixelBuffer rows are as wide as the clipped width, not the full scaled width.
				int dst = startCol + startRow * (dstWidth - clipLeft - clipRight);
				int rowAdvance = rowStep * (dstWidth - clipLeft - clipRight);
				int skippedRows = 0;
				for(int row = clipTop; row < dstHeight - clipBottom; row++) {
					int srcRow = v >> 12;
					int u = uStart;
					int rowBase = srcRow * srcWidth;
					int rowDst = dst;
					// Destination rows that map past the source height are left out, and the drawn
					// height is reduced by their count.
					if(srcRow < 0 || srcRow >= srcHeight) {
						if(srcRow >= 0)
							skippedRows++;
					} else {
						for(int col = clipLeft; col < dstWidth - clipRight; col++) {
							int srcCol = u >> 12;
							if(srcCol < 0)
								srcCol = 0;
							if(srcCol >= srcWidth)
								srcCol = srcWidth - 1;
							if(slot != 27)
								pixelBuffer[dst] = colors[indices[srcCol + rowBase] & 255];
							else
								pixelBuffer[dst] = rgb[srcCol + rowBase];
							dst += colStep;
							u += uStep;
						}
					}
					dst = rowDst + rowAdvance;
					v += vStep;
				}
				drawRgb(screenGraphics, pixelBuffer, 0, dstWidth - clipLeft - clipRight, drawX, drawY, dstWidth - clipLeft - clipRight, dstHeight - clipTop - clipBottom - skippedRows, true);
			}
		}
	}

	static int drawModelTile(int actorIndex, int slot, int scale, int x, int y, int flags)
	{
		int palette = actors[actorIndex].paletteIndex;
		drawTileWithModel(slot, scale, x, y, flags, palette);
		return slot;
	}

	// Fills the rows topY..bottomY with a texture stretched between a left and a right edge; a negative texture picks an animation frame.
	private static void drawTexturedTriangle(int texture, int leftBottomX, int bottomY, int leftTopX, int topY, int rightTopX, int rightBottomX, int flags, int palette)
	{
		int[] colors = null;
		byte[] indices = null;
		int[] rgb = null;
		int texWidth;
		int texHeight;
		if(texture < 0) {
			// A negative texture packs two surfaceTextures indices, the last digit giving the first and
			// the tens giving the second. For example -11 selects [0][0] and -23 selects [2][1],
			// because -23 % 10 is -3 and -23 / 10 is -2. Such frames are always read as 64x16 RGB.
			rgb = surfaceTextures[-((texture % 10) + 1)][-((texture / 10) + 1)];
			texWidth = 64;
			texHeight = 16;
		} else {
			colors = sharedPalettes[slotPaletteIds[texture][palette]];
			indices = slotPixels[texture];
			texWidth = bounds[texture][0] & 255;
			texHeight = bounds[texture][1] & 255;
		}
		if(bottomY - topY == 0)
			return;
		int skipRows = 0;
		if(topY < 0)
			skipRows = -topY;
		if(bottomY >= 320) {
			int overflow = bottomY - 320;
			skipRows += overflow + 1;
		}
		int minX = Math.min(leftBottomX, leftTopX);
		if(minX < 0)
			minX = 0;
		int maxX = Math.max(rightTopX, rightBottomX);
		if(maxX > 240)
			maxX = 240;
		int span = maxX - minX;
		int rows = bottomY - topY;
		if((rows - skipRows) * span < 14000) {
			if(span <= 0 || rows <= 0)
				return;
			// The area is zeroed first, so pixels outside the edges hold 0.
			for(int k = 0; k < (rows - skipRows) * span; k++)
				pixelBuffer[k] = 0;
			// Edge x positions and v are kept in 12-bit fixed point and stepped once per row.
			int left = leftTopX << 12;
			int right = rightTopX << 12;
			int leftStep = ((leftBottomX - leftTopX) << 12) / rows;
			int rightStep = ((rightBottomX - rightTopX) << 12) / rows;
			int vStep = (texHeight << 12) / rows;
			int v = 0;
			int vFixed = 0;
			if((flags & 0x2) != 0) {
				v = texHeight - 1;
				vFixed = texHeight - 1 << 12;
				vStep = -vStep;
			}
			// For rows above the screen, the edges and v are advanced by the -topY rows that are
			// skipped.
			if(topY < 0) {
				left -= leftStep * topY;
				right -= rightStep * topY;
				vFixed -= vStep * topY;
				v = vFixed >> 12;
				rows += topY;
				topY = 0;
			}
			if(bottomY >= 320) {
				int overflow = bottomY - 320;
				rows -= overflow + 1;
				bottomY = 319;
			}
			for(int row = topY; row < bottomY; row++) {
				// The loop stops once the span between the edges is under one pixel, before that
				// width is used as a divisor.
				if((right - left >> 12) == 0)
					break;
				int uStep = (texWidth << 12) / (right - left >> 12);
				if(v >= texHeight)
					v = texHeight - 1;
				if(v < 0)
					v = 0;
				int dst;
				int startX;
				int u;
				if(left >> 12 > 0) {
					dst = (left >> 12) - minX + (row - topY) * span;
					startX = left;
					if((flags & 0x1) != 0) {
						u = texWidth << 12;
						uStep = -uStep;
					} else
						u = 0;
				} else {
					dst = (row - topY) * span;
					startX = 0;
					if((flags & 0x1) != 0) {
						// When the left edge is off screen, u starts as far into the texture as
						// the hidden -left pixels would have used.
						u = (texWidth << 12) - (uStep * -left >> 12);
						uStep = -uStep;
					} else
						u = uStep * -left >> 12;
				}
				for(int px = startX >> 12; px < (right >> 12) && px < 240; px++) {
					if(u >> 12 >= texWidth)
						u = (texWidth - 1) << 12;
					if(u >> 12 < 0)
						u = 0;
					if(texture >= 0)
						pixelBuffer[dst] = colors[indices[(u >> 12) + v * texWidth] & 255];
					else
						pixelBuffer[dst] = rgb[(u >> 12) + v * texWidth];
					dst++;
					u += uStep;
				}
				left += leftStep;
				right += rightStep;
				vFixed += vStep;
				v = vFixed >> 12;
			}
			if(bottomY - topY > 0)
				drawRgb(screenGraphics, pixelBuffer, 0, span, minX, topY, span, rows, true);
		}
	}

	private static void fillClippedRect(int x, int y, int width, int height)
	{
		int clipX = screenGraphics.getClipX();
		int clipRight = clipX + screenGraphics.getClipWidth();
		int clipY = screenGraphics.getClipY();
		int clipBottom = clipY + screenGraphics.getClipHeight();
		// Only rectangles that overlap the current clip are drawn, and they are first trimmed to
		// it.
		if(x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
			if(x < clipX) {
				width -= clipX - x;
				x = clipX;
			}
			if(x + width >= clipRight)
				width -= x + width - clipRight;
			if(y < clipY) {
				height -= clipY - y;
				y = clipY;
			}
			if(y + height >= clipBottom)
				height -= y + height - clipBottom;
			screenGraphics.fillRect(x, y, width, height);
		}
	}

	private static void fillTriangleSafe(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// A triangle is skipped only when all three points lie beyond the same screen side.
		if(x1 > 240 && x2 > 240 && x3 > 240 || y1 > 320 && y2 > 320 && y3 > 320
				|| y1 < 0 && y2 < 0 && y3 < 0 || x1 < 0 && x2 < 0 && x3 < 0)
			return;
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Splits a triangle that crosses the left or right screen edge into parts inside 0..239.
	private static void drawTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if(x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < 240 && x2 < 240 && x3 < 240) {
			drawLineTriangle(x1, y1, x2, y2, x3, y3);
			return;
		}
		int slopeA = 0;
		int slopeB = 0;
		int slopeC = 0;
		int midX = 0;
		int minY = 0;
		int midY = 0;
		int farX = 0;
		int farY = 0;
		int edgeA = 0;
		int edgeB = 0;
		int edgeC = 0;
		// The points are ordered by x into min, mid and far.
		int minX = x1 < x2 ? x1 : x2;
		minX = x3 < minX ? x3 : minX;
		if(minX == x1) {
			minY = y1;
			if(x2 < x3) {
				midX = x2;
				midY = y2;
				farX = x3;
				farY = y3;
			} else {
				midX = x3;
				midY = y3;
				farX = x2;
				farY = y2;
			}
		} else if(minX == x2) {
			minY = y2;
			if(x1 < x3) {
				midX = x1;
				midY = y1;
				farX = x3;
				farY = y3;
			} else {
				midX = x3;
				midY = y3;
				farX = x1;
				farY = y1;
			}
		} else if(minX == x3) {
			minY = y3;
			if(x1 < x2) {
				midX = x1;
				midY = y1;
				farX = x2;
				farY = y2;
			} else {
				midX = x2;
				midY = y2;
				farX = x1;
				farY = y1;
			}
		}
		// Slopes are in 10-bit fixed point, where 1024 means one y per x. A vertical edge keeps
		// a slope of 0.
		if(midX != minX)
			slopeA = ((minY - midY << 10) / (midX - minX));
		if(minX != farX)
			slopeB = ((farY - minY << 10) / (minX - farX));
		if(midX != farX)
			slopeC = ((farY - midY << 10) / (midX - farX));
		// The edge heights are taken where the edges cross x = 0, or x = 239 when the far point is
		// past the right side.
		if(farX < 240) {
			edgeB = (slopeB * farX >> 10) + farY;
			edgeA = (slopeA * midX >> 10) + midY;
			edgeC = (slopeC * farX >> 10) + farY;
		} else {
			edgeB = farY - (slopeB * (239 - farX) >> 10);
			edgeA = midY - (slopeA * (239 - midX) >> 10);
			edgeC = midY - (slopeC * (239 - midX) >> 10);
		}
		// One point off the left edge leaves a quadrilateral, drawn as two triangles. Two points
		// off that edge leave a single triangle. The right edge is handled the same way.
		if(minX < 0 && midX >= 0 && farX >= 0) {
			drawLineTriangle(0, edgeB, midX, midY, farX, farY);
			drawLineTriangle(0, edgeB, 0, edgeA, midX, midY);
		} else if(minX < 0 && midX < 0 && farX >= 0)
			drawLineTriangle(0, edgeB, 0, edgeC, farX, farY);
		else if(minX < 240 && midX < 240 && farX >= 240) {
			drawLineTriangle(minX, minY, midX, midY, 239, edgeC);
			drawLineTriangle(minX, minY, 239, edgeB, 239, edgeC);
		} else if(minX < 240 && midX >= 240 && farX >= 240)
			drawLineTriangle(minX, minY, 239, edgeB, 239, edgeA);
	}

	// Fills a triangle by drawing lines from each point of its first edge to the tip.
	private static void drawLineTriangle(int x1, int y1, int x2, int y2, int tipX, int tipY)
	{
		int dx = x1 > x2?x1 - x2:x2 - x1;
		int dy = y1 > y2?y1 - y2:y2 - y1;
		// Stepping along the longer axis of the first edge leaves no gaps between the lines drawn
		// to the tip.
		if(dx >= dy) {
			if(dx == 0)
				return;
			for(int step = 0; step <= dx; step++) {
				screenGraphics.drawLine(x1 + (x1 < x2?step:-step), y1 + (x1 < x2?step * (y1 - y2) / (x1 - x2):-step * (y1 - y2) / (x1 - x2)), tipX, tipY);
				screenGraphics.drawLine(x2 + (x1 > x2?step:-step), y2 + (x1 > x2?step * (y1 - y2) / (x1 - x2):-step * (y1 - y2) / (x1 - x2)), tipX, tipY);
			}
		} else {
			if(dy == 0)
				return;
			for(int step = 0; step <= dy; step++) {
				screenGraphics.drawLine(x1 + (y1 < y2?step * (x1 - x2) / (y1 - y2):-step * (x1 - x2) / (y1 - y2)), y1 + (y1 < y2?step:-step), tipX, tipY);
				screenGraphics.drawLine(x2 + (y1 > y2?step * (x1 - x2) / (y1 - y2):-step * (x1 - x2) / (y1 - y2)), y2 + (y1 > y2?step:-step), tipX, tipY);
			}
		}
	}

	private static void drawWireTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if(x1 > 240 && x2 > 240 && x3 > 240 || y1 > 320 && y2 > 320 && y3 > 320
				|| y1 < 0 && y2 < 0 && y3 < 0 || x1 < 0 && x2 < 0 && x3 < 0)
			return;
		screenGraphics.drawLine(x1, y1, x2, y2);
		screenGraphics.drawLine(x2, y2, x3, y3);
		screenGraphics.drawLine(x3, y3, x1, y1);
	}

	private static int countLines(byte[] text)
	{
		int lines = 1;
		for(int i = 0; i < text.length; i++) {
			// A byte of 10 is a newline. Empty text counts as one line, and a trailing newline
			// adds another.
			if(text[i] == 10)
				lines++;
		}
		return lines;
	}

	// Copies the range numberStart..numberEnd selected by the call into a new array.
	private static byte[] formatNumberBytes(int value, int textId)
	{
		// formatNumber sets numberStart and numberEnd before the copy.
		formatNumber(value, textId, 0);
		byte[] result = new byte[numberEnd - numberStart];
		System.arraycopy(numberText, numberStart, result, 0, result.length);
		Sprite.rangeStart = -1;
		Sprite.rangeEnd = -1;
		return result;
	}

    // Writes the number right-aligned into numberText, with optional label, decimal point and thousands separators.
    private static void formatNumber(int v, int textId, int decimal) {
        int j = 0;
        boolean neg = false;
        int pos;
        if (v < 0) {
            neg = true;
            v = -v;
        }
        pos = numberText.length - 1;
        if (textId >= 0) {
            // A text id other than 86 is placed after the number with a space between. Id 86 is
            // handled after the digits and becomes a prefix instead.
            if (textId != 86 && textId != 86) {
                byte[] text = ResourceLoader.getText(textId);
                int len = text.length;
                pos -= len;
                System.arraycopy(text, 0, numberText, pos + 1, len);
                numberText[pos--] = 32;
            }
        }
        // Digits are written from the end of numberText backwards. With decimal 2, the value 12345
        // gives "123.45". With no text and decimal 0, the value 1234567 gives "1,234,567".
        do {
            j++;
            numberText[pos--] = (byte) ('0' + (v % 10));
            v /= 10;
            if (decimal == j) {
                numberText[pos--] = 46;
            }
            // Thousands separators appear only with the prefix text or with no text, and only when
            // more digits follow.
            if (v > 0 && ((textId == 86) || textId < 0) && j % 3 == 0) {
                numberText[pos--] = 44;
            }
        } while (pos >= 0 && v > 0);
        if (textId == 86 || textId == 86) {
            byte[] text = ResourceLoader.getText(textId);
            int len = text.length;
            pos -= len;
            System.arraycopy(text, 0, numberText, pos + 1, len);
        }
        if (neg && pos >= 0) {
            numberText[pos--] = 45;
        }
        // The result is numberText[numberStart..numberEnd), and the next call overwrites it.
        numberStart = pos + 1;
        numberEnd = numberText.length;
    }

    private static int drawNumber(int value, int textId, int decimal, int spriteIdx, int x, int y, int anchor) {
        formatNumber(value, textId, decimal);
        // The range makes the sprite draw only the formatted slice of the shared buffer. It is
        // reset to -1 afterwards so that later drawBytes calls draw whole arrays.
        Sprite.rangeStart = numberStart;
        Sprite.rangeEnd = numberEnd;
        drawBytes(numberText, spriteIdx, x, y, anchor);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.lastWidth;
    }

    // Returns the index at which the line starting at pos must break to stay within maxWidth.
    private static int findLineEnd(byte[] data, int spriteIdx, int pos, int maxWidth) {
        int end = data.length;
        boolean inWord = true;
        int width = 0;
        int lineStart = pos;
        int wordStart = pos;
        while (width < maxWidth) {
            if (pos != end && data[pos] != 10) {
                if (inWord) {
                    if (data[pos] == 32) {
                        fontSprites[spriteIdx].measure(data, wordStart, pos);
                        width += Sprite.lastWidth;
                        if (width >= maxWidth) {
                            return lineStart;
                        }
                        lineStart = pos;
                        inWord = false;
                    } else {
                        pos++;
                    }
                } else if (data[pos] == 32) {
                    // Each space between words adds metrics[3] to the width.
                    width += fontSprites[spriteIdx].metrics[3];
                    pos++;
                } else {
                    wordStart = pos;
                    inWord = true;
                }
                continue;
            }
            if (inWord) {
                fontSprites[spriteIdx].measure(data, wordStart, pos);
                width += Sprite.lastWidth;
            }
            if (width < maxWidth) {
                return pos;
            }
            return lineStart;
        }
        return lineStart;
    }

    /**
     * Wrapping is done by overwriting break positions with newline (10) in a same-length copy, so
     * no bytes are added or removed.
     */
    private static byte[] wrapText(byte[] data, int spriteIdx, int maxWidth) {
        int pos = 0;
        int length = data.length;
        byte[] wrapped = new byte[length];
        System.arraycopy(data, 0, wrapped, 0, length);
        for (; pos < length; pos++) {
            int lineEnd = findLineEnd(data, spriteIdx, pos, maxWidth);
            // If findLineEnd makes no progress on anything but a blank line, wrapping ends for the
            // rest of the text, so a word wider than maxWidth is left unbroken.
            if (lineEnd != pos || data[pos] == 10) {
                pos = lineEnd;
            } else {
                pos = length;
            }
            if (pos < length) {
                wrapped[pos] = 10;
            }
        }
        return wrapped;
    }

    final static void drawText(int textId, int spriteIdx, int x, int y, int anchor) {
        byte[] text = ResourceLoader.getText(textId);
        drawBytes(text, spriteIdx, x, y, anchor);
    }

    private static void drawString(String text, int spriteIdx, int x, int y, int anchor) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Each char is narrowed to its low 8 bits.
            bytes[i] = (byte) text.charAt(i);
        }
        drawBytes(bytes, spriteIdx, x, y, anchor);
    }

    private static void drawBytes(byte[] text, int spriteIdx, int x, int y, int anchor) {
        fontSprites[spriteIdx].draw(screenGraphics, text, x, y, anchor);
    }

    private static void drawTextLines(byte[] data, int spriteIdx, int x, int y, int anchor) {
        fontSprites[spriteIdx].drawLines(screenGraphics, data, x, y, anchor);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static byte[] concatString(byte[] data, String text) {
        return concat(data, text.getBytes());
    }

    /**
     * The result has the form m:ss, so 125000 ms gives "2:05".
     */
    private static String formatTime(long millis) {
        String sec = new StringBuffer().append("").append(millis / 1000L % 60L).toString();
        String min = new StringBuffer().append("").append(millis / 1000L / 60L).toString();
        if (sec.length() == 1) {
            sec = new StringBuffer().append("0").append(sec).toString();
        }
        return new StringBuffer().append("").append(min).append(":").append(sec).toString();
    }

    // Saves or loads the 180-byte settings and progress record.
    private static boolean persist(boolean save) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            final byte[] data = new byte[180];
            store = RecordStore.openRecordStore("Moto", true);
            records = store.enumerateRecords(null, null, false);
            if (save) {
                // 33 marks a valid record. On load, a record without it leaves the state untouched
                // and still returns true.
                data[0] = 33;
                data[1] = (byte) languageIndex;
                data[2] = (byte) (metricUnits ? 1 : 0);
                data[5] = (byte) difficulty;
                data[6] = (byte) speed;
                data[3] = (byte) (soundOn ? 1 : 0);
                data[4] = (byte) (resultPending ? 1 : 0);
                data[7] = (byte) (vibrationOn ? 1 : 0);
                data[8] = (byte) (moreGamesSeen ? 1 : 0);
                data[9] = mode;
                data[10] = (byte) (bonusCollected ? 1 : 0);
                data[12] = (byte) (bonusAwarded ? 1 : 0);
                data[11] = (byte) (premiumMessagePending ? 1 : 0);
                // Offsets 49-51 are never written and stay zero.
                System.arraycopy(saveData, 0, data, 13, 5);
                System.arraycopy(championshipState, 0, data, 18, 13);
                System.arraycopy(cupNoticeShown, 0, data, 31, 3);
                System.arraycopy(areaOfferStates, 0, data, 34, 5);
                System.arraycopy(unlockFlags, 0, data, 39, 5);
                System.arraycopy(areaNoticeShown, 0, data, 44, 5);
                for (int i = 0; i < 5; i++) {
                    // The raced upgrade levels are stored big-endian in two bytes each at 52-61,
                    // and the money in four bytes at 62-65.
                    data[52 + 2 * i] = (byte) (racedUpgradeLevels[i] >>> 8);
                    data[52 + 2 * i + 1] = (byte) (racedUpgradeLevels[i] & 255);
                }
                data[62] = (byte) (money >>> 24);
                data[63] = (byte) (money >>> 16);
                data[64] = (byte) (money >>> 8);
                data[65] = (byte) (money & 255);
                System.arraycopy(equippedSetup, 0, data, 66, 5);
                System.arraycopy(ownedLevels, 0, data, 71, 5);
                // Saving also updates tabListTops: a bonus count of 4 or more yields a key of count
                // - 4, so 6 gives 2.
                for (int i = 0; i < equippedSetup.length; i++) {
                    if (equippedSetup[i] >= 4) {
                        tabListTops[i] = (byte) (equippedSetup[i] - 4);
                    }
                }
                for (int i = 0; i < 20; i++) {
                    // The twenty best scores take four big-endian bytes each, covering offsets
                    // 76-155.
                    data[76 + (i << 2)] = (byte) (bestScores[i] >>> 24);
                    data[76 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
                    data[76 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
                    data[76 + (i << 2) + 3] = (byte) (bestScores[i] & 255);
                }
                System.arraycopy(cellStamps, 0, data, 156, 20);
                System.arraycopy(bikeUnlockFlags, 0, data, 176, 2);
                data[178] = (byte) extraOptionCount;
                data[179] = (byte) checkpointIndex;
                // Only the first record is ever used. It is overwritten if present, otherwise
                // added.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                    return true;
                }
                store.addRecord(data, 0, data.length);
                return true;
            }
            try {
                // When the store is empty this throws InvalidRecordIDException, and the method
                // returns false.
                byte[] stored = store.getRecord(records.nextRecordId());
                if (stored[0] == 33) {
                    languageIndex = stored[1];
                    metricUnits = stored[2] != 0;
                    soundOn = stored[3] != 0;
                    resultPending = stored[4] != 0;
                    difficulty = stored[5];
                    speed = stored[6];
                    moreGamesSeen = stored[8] != 0;
                    mode = stored[9];
                    bonusCollected = stored[10] != 0;
                    bonusAwarded = stored[12] != 0;
                    premiumMessagePending = stored[11] != 0;
                    vibrationOn = stored[7] != 0;
                    System.arraycopy(stored, 13, saveData, 0, 5);
                    System.arraycopy(stored, 18, championshipState, 0, 13);
                    System.arraycopy(stored, 31, cupNoticeShown, 0, 3);
                    System.arraycopy(stored, 34, areaOfferStates, 0, 5);
                    System.arraycopy(stored, 39, unlockFlags, 0, 5);
                    System.arraycopy(stored, 44, areaNoticeShown, 0, 5);
                    for (int i = 0; i < 5; i++) {
                        // Masking with 0xFF keeps the low byte from sign-extending into the high
                        // bits.
                        racedUpgradeLevels[i] = (short) (((stored[52 + 2 * i] & 0xFF) << 8) | (stored[52 + 2 * i + 1] & 0xFF));
                    }
                    money = ((stored[62] & 0xFF) << 24) | ((stored[63] & 0xFF) << 16) | ((stored[64] & 0xFF) << 8)
                            | (stored[65] & 0xFF);
                    for (int i = 0; i < 5; i++) {
                        equippedSetup[i] = stored[66 + i];
                    }
                    for (int i = 0; i < 5; i++) {
                        ownedLevels[i] = stored[71 + i];
                    }
                    for (int i = 0; i < 20; i++) {
                        bestScores[i] = ((stored[76 + (i << 2)] & 0xFF) << 24) | ((stored[76 + (i << 2) + 1] & 0xFF) << 16)
                                | ((stored[76 + (i << 2) + 2] & 0xFF) << 8) | (stored[76 + (i << 2) + 3] & 0xFF);
                    }
                    System.arraycopy(stored, 156, cellStamps, 0, 20);
                    System.arraycopy(stored, 176, bikeUnlockFlags, 0, 2);
                    extraOptionCount = stored[178];
                    checkpointIndex = stored[179];
                }
                return true;
            } catch (InvalidRecordIDException ex2) {
                ex2.printStackTrace();
                records.reset();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // The enumeration and store are released on every path, including the early returns.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads must follow the entry's field order exactly. Any exception is only printed, so the
     * actor may be left partly filled, and the result stays -1 if the first byte was not reached.
     */
    private static int loadConfig(int id, Actor actor) {
        int result = -1;
        try {
            ResourceLoader.open("/8");
            ResourceLoader.openEntry(id);
            actor.setBox(0, 0, 0, 0);
            result = ResourceLoader.readByte();
            enemyIndex = ResourceLoader.readByte();
            actor.reversed = ResourceLoader.readByte() != 0;
            actor.gravity = ResourceLoader.readShort() << 12;
            actor.radius = ResourceLoader.readBits(ResourceLoader.readShort(), 8);
            for (int i = 0; i < 5; i++) {
                int kmh = ResourceLoader.readShort();
                // km/h is converted to m/s in 12-bit fixed point: 36 km/h gives (36 << 12) * 10 /
                // 36 = 40960, which is 10.0.
                actor.gearSpeeds[i] = (kmh << 12) * 10 / 36;
            }
            Actor.maxSpeed = actor.gearSpeeds[2];
            Actor.turnRate = actor.gearSpeeds[1];
            int count = ResourceLoader.readByte();
            // Slot 0 is always 0, so there are count + 1 thresholds.
            actor.thresholds = new int[count + 1];
            actor.thresholds[0] = 0;
            for (int i = 0; i < count; i++) {
                int m = ResourceLoader.readShort();
                actor.thresholds[i + 1] = (m << 12) * 10 / 36;
            }
            actor.params = new short[16];
            // Multiplication binds before the shift, so the byte becomes hundredths in 12-bit
            // fixed point: 50 gives (500 << 12) / 1000 = 2048, which is 0.5.
            actor.params[0] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            actor.params[1] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            actor.params[2] = (short) (ResourceLoader.readByte() * 100);
            actor.maxParam = actor.params[2];
            actor.params[4] = (short) ResourceLoader.readByte();
            actor.params[5] = (short) ResourceLoader.readByte();
            actor.params[6] = (short) ResourceLoader.readByte();
            actor.params[7] = (short) ResourceLoader.readByte();
            actor.params[8] = (short) ResourceLoader.readByte();
            actor.params[9] = (short) ResourceLoader.readByte();
            actor.params[10] = (short) ResourceLoader.readByte();
            actor.params[11] = (short) ResourceLoader.readByte();
            actor.params[12] = (short) ResourceLoader.readByte();
            actor.params[13] = (short) (ResourceLoader.readByte() * 10);
            actor.params[14] = (short) ResourceLoader.readByte();
            actor.params[15] = (short) ResourceLoader.readByte();
            // Only a kind 0 actor keeps the track patterns. Other kinds skip the same n * 3 bytes
            // so the lives byte stays aligned.
            if (actor.kind == 0) {
                Actor.trackPatterns = new byte[10][];
                for (int i = 0; i < 10; i++) {
                    int n = ResourceLoader.readByte();
                    Actor.trackPatterns[i] = new byte[n * 3];
                    if (n > 0) {
                        ResourceLoader.readBytes(Actor.trackPatterns[i], 0, n * 3);
                    }
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    int n = ResourceLoader.readByte();
                    ResourceLoader.skip(n * 3);
                }
            }
            actor.lives = (byte) ResourceLoader.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static void loadBikes() throws Exception {
        ResourceLoader.open("/8");
        frameDelays = new int[2][5];
        palettes = new int[2][];
        bikeStats = new short[2][6];
        carSetup = new byte[5];
        frameOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
            loadBikeData(i);
        }
        ResourceLoader.close();
    }

    private static void loadBikeData(int set) throws Exception {
        // The skipped sizes mirror the fields loadConfig reads, through the ten track patterns.
        ResourceLoader.openEntry(bikeTable[set][0]);
        frameOffsets[set] = ResourceLoader.readByte();
        ResourceLoader.skip(1);
        ResourceLoader.skip(15);
        ResourceLoader.skip(2 * ResourceLoader.readByte() + 15);
        for (int i = 0; i < 10; i++) {
            int n = ResourceLoader.readByte();
            ResourceLoader.skip(n * 3);
        }
        int count = ResourceLoader.readByte();
        palettes[set] = new int[count];
        for (int i = 0; i < count; i++) {
            // The top byte 0xFF makes every palette colour opaque ARGB.
            palettes[set][i] = 0xFF000000 | (ResourceLoader.readByte() << 16) | ((ResourceLoader.readByte() & 0xFF) << 8)
                    | (ResourceLoader.readByte() & 0xFF);
        }
        bikeStats[set][0] = (short) ResourceLoader.readShort();
        bikeStats[set][1] = (short) ResourceLoader.readByte();
        bikeStats[set][2] = (short) ResourceLoader.readByte();
        bikeStats[set][3] = (short) (ResourceLoader.readByte() * 10);
        bikeStats[set][4] = (short) ResourceLoader.readShort();
        bikeStats[set][5] = (short) ResourceLoader.readShort();
        int delayCount = ResourceLoader.readByte();
        for (int i = 0; i < delayCount; i++) {
            int idx = ResourceLoader.readByte();
            // Only listed indexes are set, and each index must be below 5.
            frameDelays[set][idx] = ResourceLoader.readShort();
        }
        for (int i = 0; i < 5; i++) {
            // Forcing the low bit makes every delay odd and never zero, so 40 becomes 41 and an
            // unset 0 becomes 1.
            frameDelays[set][i] |= 1;
        }
    }

    /**
     * Entries 2..4 become the lookup tables for layers 0..2. An exception is only printed, and it
     * leaves later layers null.
     */
    private static void loadFontTables() {
        fontGlyphMaps = new byte[3][];
        fontMetrics = new short[3][4];
        int layer = 0;
        try {
            while (layer < 3) {
                ResourceLoader.openEntry(2 + layer);
                int used = ResourceLoader.readShort();
                // The table is sized by the largest code + 1, as read from the entry.
                fontGlyphMaps[layer] = new byte[ResourceLoader.readShort() + 1];
                for (int i = 0; i < 4; i++) {
                    fontMetrics[layer][i] = (short) ResourceLoader.readShort();
                }
                for (int i = 0; i < fontGlyphMaps[layer].length; i++) {
                    fontGlyphMaps[layer][i] = 0;
                }
                for (int i = 0; i < used; i++) {
                    // Each code maps to its glyph index. Unlisted codes stay 0, which is the same
                    // as glyph 0.
                    fontGlyphMaps[layer][ResourceLoader.readShort()] = (byte) i;
                }
                layer++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * fontGlyphMaps and fontMetrics must already be loaded for this layer.
     */
    private static void loadFont(int sourceId, int layer) throws Exception {
        fontSprites[layer] = new Sprite();
        fontSprites[layer].load(ResourceLoader.loadEntry(sourceId), 0, 0, -1);
        fontSprites[layer].glyphMap = fontGlyphMaps[layer];
        fontSprites[layer].metrics = fontMetrics[layer];
    }

    /**
     * Layer 0 keeps row 1 of its layers. Layer 1 keeps row 0 and then drops row 2. Any other value
     * does nothing.
     */
    private static void releaseFontImages(int layer) {
        Sprite s;
        if (layer == 0) {
            s = fontSprites[0];
            if (s.paletteImages != null) {
                for (int i = 0; i < s.paletteCount; i++) {
                    if (i != 1) {
                        if (s.paletteImages[i] != null) {
                            for (int j = 0; j < s.paletteImages[i].length; j++) {
                                s.paletteImages[i][j] = null;
                            }
                            s.paletteImages[i] = null;
                        }
                    }
                }
            }
            s.release();
        } else {
            if (layer == 1) {
                s = fontSprites[1];
                if (s.paletteImages != null) {
                    for (int i = 0; i < s.paletteCount; i++) {
                        if (i != 0) {
                            if (s.paletteImages[i] != null) {
                                for (int j = 0; j < s.paletteImages[i].length; j++) {
                                    s.paletteImages[i][j] = null;
                                }
                            }
                        }
                    }
                }
                s.paletteImages[2] = null;
                s.release();
            }
        }
    }

    private static void loadAreaEvents() throws Exception {
        eventProfiles = new byte[5][][];
        eventRecords = new int[5][][];
        ResourceLoader.open("/1");
        for (int i = 0; i < 5; i++) {
            // Each of the five sets is read from the entry named by entryStats[i][0] in "/1".
            ResourceLoader.openEntry(entryStats[i][0]);
            int count = ResourceLoader.readByte();
            eventProfiles[i] = new byte[count][32];
            eventRecords[i] = new int[count][11];
            for (int j = 0; j < count; j++) {
                // The read order differs from the slot order, so slots and reads must be changed
                // together.
                eventRecords[i][j][0] = ResourceLoader.readByte();
                eventRecords[i][j][7] = ResourceLoader.readShort();
                eventRecords[i][j][6] = ResourceLoader.readShort();
                eventRecords[i][j][5] = ResourceLoader.readShort();
                eventRecords[i][j][1] = ResourceLoader.readByte();
                eventRecords[i][j][2] = ResourceLoader.readShort();
                eventRecords[i][j][3] = ResourceLoader.readByte();
                eventRecords[i][j][4] = ResourceLoader.readByte();
                eventRecords[i][j][8] = ResourceLoader.readByte();
                eventRecords[i][j][9] = ResourceLoader.readByte();
                eventRecords[i][j][10] = ResourceLoader.readByte();
                ResourceLoader.readBytes(eventProfiles[i][j], 0, 32);
                // One trailing byte per frame is read and discarded to keep the stream aligned.
                ResourceLoader.readByte();
            }
        }
        ResourceLoader.close();
    }






	static int fixedCount;
	
	private static void loadLevel(int level, int recordIndex) {
		levelInfo = new int[12];

		try {
			ResourceLoader.open("/1");
			ResourceLoader.openEntry(level);
			// The level table holds this many 48-byte records. The loop skips the records before
			// index recordIndex, the next reads (7+1+39+1 bytes) consume record recordIndex, and the following
			// loop skips the rest.
			int recordCount = ResourceLoader.readByte();

			for (int i = 0; i < recordIndex; i++) {
				ResourceLoader.skip(48);
			}

			ResourceLoader.skip(7);
			int sceneIndex = ResourceLoader.readByte();
			ResourceLoader.skip(39);
			levelInfo[11] = ResourceLoader.readByte();
			
			for (int i = 0; i < recordCount - recordIndex - 1; i++)
			ResourceLoader.skip(48);

			levelInfo[0] = ResourceLoader.readByte(); // levelInfo[0]
			levelInfo[1] = ResourceLoader.readByte(); // levelInfo[1]
			backdropSprite = ResourceLoader.readByte(); // backdropSprite
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			backdropBaseY = 86+(ResourceLoader.readByte());
			startX = ResourceLoader.readByte(); // startX
			periodLength = ResourceLoader.readByte(); // periodLength
			ResourceLoader.readByte();// Unknown data

			// Red is not masked, so these packings rely on readByte returning 0..255, as the 255
			// checks below also do.
			skyColor = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			groundColor = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			colorC = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			fogColor = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			
			fogStart = ResourceLoader.readShort();
			
			palette = new int[3];
			surfaceRough = new boolean[3];
									
			palette[0] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			surfaceRough[0] = ResourceLoader.readByte() == 1;
			levelInfo[2] = ResourceLoader.readByte(); // levelInfo[2]
			levelInfo[3] = ResourceLoader.readByte(); // levelInfo[3]

			palette[1] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			surfaceRough[1] = ResourceLoader.readByte() == 1;
			levelInfo[4] = ResourceLoader.readByte(); // levelInfo[4]
			levelInfo[5] = ResourceLoader.readByte(); // levelInfo[5]

			palette[2] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			surfaceRough[2] = ResourceLoader.readByte() == 1;
			levelInfo[6] = ResourceLoader.readByte(); // levelInfo[6]
			levelInfo[7] = ResourceLoader.readByte(); // levelInfo[7]

			// Count the pairs that are not 0xff
			surfaceTextureCount = 0;
			// 0xff in either byte of a pair marks it unused, so surfaceTextureCount ends between 0 and 3.
			if (levelInfo[2] != 0xff && levelInfo[3] != 0xff) {
				surfaceTextureCount++;
			}

			if (levelInfo[4] != 0xff && levelInfo[5] != 0xff) {
				surfaceTextureCount++;
			}

			if (levelInfo[6] != 0xff && levelInfo[7] != 0xff) {
				surfaceTextureCount++;
			}

			levelInfo[8] = ResourceLoader.readShort();
			levelInfo[9] = ResourceLoader.readShort();
			levelInfo[10] = ResourceLoader.readShort();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			arenaWidth = (((ResourceLoader.readShort()))); 
			tileHeight = (((ResourceLoader.readShort())));
			highlightColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			shadowColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));

			byte layerByte;
			// Bits 4-6 give the layer count (0..7) and bits 0-3 the layer mask. For example, 0x35
			// gives 3 layers with mask 5, so activeLayers is 2. An arenaWidth of 120 then gives a
			// stripHeight of 80. A count of 0 throws, which ends the load in the catch.
			layerCount = (byte) (((layerByte = (byte) ResourceLoader.readByte()) & 112) >> 4);
			layerMask = (byte) (layerByte & 15); 
			ResourceLoader.readByte();
			stripHeight = (2 * arenaWidth) / layerCount;
			activeLayers = 0;

			// Mask bits at or above layerCount are ignored.
			for (int l0 = 0; l0 < layerCount; l0++) {
				if (((layerMask >> l0) & 1) == 1) {
					activeLayers++;
				}
			}

			borderColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			borderColor=0;
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			
			transparentIndex = (ResourceLoader.readByte());

			// 255 means no transparent index, which is stored as -1.
			if (transparentIndex == 255) {
				transparentIndex = -1;
			}

			colorInner = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorLeftB = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorEdge = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorRightB = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff)
			);
			colorHighlight = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff)
			);

			mapHeight = (((ResourceLoader.readShort())));
			mapWidth = (((ResourceLoader.readShort())));
			horizonY = (((ResourceLoader.readShort())));

			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();

			weatherType = ResourceLoader.readShort();
			ResourceLoader.readShort();
			
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			paletteCount = ResourceLoader.readByte();
						
			// With no palette entries the three arrays are null, and readers must check before
			// indexing.
			if (paletteCount != 0) {
				paletteColors = new int[paletteCount];
				paletteXs = new short[paletteCount];
				paletteYs = new short[paletteCount];

				for (int i = 0; i < paletteCount; i++) {
										
					paletteColors[i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					paletteXs[i] = ((short)ResourceLoader.readShort());
					paletteYs[i] = ((short)ResourceLoader.readShort());
					
				}

			} else {
				paletteColors = null;
				paletteXs = null;
				paletteYs = null;
			}
			
			int spriteRecordCount = ResourceLoader.readShort();
			
			fixedCount = 139;
			if (spriteRecordCount > 0) {
				itemKindHeights = new int[spriteRecordCount];
				itemKindWidths = new int[spriteRecordCount];
								
				itemKindSprites = new short[spriteRecordCount][];
				itemKindLinkedSprites = new short[spriteRecordCount][];
				
				objectKind = new byte[spriteRecordCount];

				for (int i = 0; i < spriteRecordCount; i++) {
					
					int h0;
					// A byte of 255 means absent. itemKindSprites[i] or itemKindLinkedSprites[i] is built only
					// when both of its bytes are present, otherwise it stays null.
					int spriteId = (h0 = ResourceLoader.readByte()) == 255 ? -1
					: h0;
					
					int s1;
					int spriteFrame = (s1 = ResourceLoader.readByte()) == 255 ? -1
					: s1;

					int g0;
					int linkedId = (g0 = ResourceLoader.readByte()) == 255 ? -1
					: g0;
					int g2;
					int g3 = (g2 = ResourceLoader.readByte()) == 255 ? -1
					: g2;

					if (spriteId >= 0 && spriteFrame >= 0) {
						itemKindSprites[i] = new short[2];
						itemKindSprites[i][0] = (short)spriteId;
						itemKindSprites[i][1] = (short)spriteFrame;
						
					}

					if (linkedId >= 0 && g3 >= 0) {
						itemKindLinkedSprites[i] = new short[3];
						itemKindLinkedSprites[i][0] = (short)linkedId;
						itemKindLinkedSprites[i][1] = (short)g3;
						itemKindLinkedSprites[i][2] = (short)0;

					}

					itemKindHeights[i] = ResourceLoader.readShort();
					itemKindWidths[i] = ResourceLoader.readShort();
					objectKind[i] = (byte) (ResourceLoader.readByte());
				}

			}

			int actionCount = ResourceLoader.readByte();
						
			if (actionCount > 0) {
				
				for (int i = 0; i < actionCount; i++) {
					
					markTile(ResourceLoader.readByte());
					
				}
				
			}

			entityCount = ResourceLoader.readShort();
						
			if (entityCount > 0) {
				entityPartCount = new short[entityCount];
				entityParts = new short[entityCount][][];
				entityXs = new short[entityCount][];
				entityYs = new short[entityCount][];
				entitySizes = new short[entityCount][];

				for (int i = 0; i < entityCount; i++) {
					// Each part contributes two x and two y values and one size. All xs are stored
					// first, then all ys, then all sizes.
					int partCount = ResourceLoader.readByte();
					if (partCount > 0) {
						
						entityXs[i] = new short[partCount * 2];
						entityYs[i] = new short[partCount * 2];
						entitySizes[i] = new short[partCount];

						for (int j = 0; j < entityXs[i].length; j++) {
							entityXs[i][j] = (short)ResourceLoader.readShort();
						}

						for (int j = 0; j < entityYs[i].length; j++) {
							entityYs[i][j] = (short)ResourceLoader.readShort();
						}

						for (int j = 0; j < entitySizes[i].length; j++) {
							entitySizes[i][j] = (short)ResourceLoader.readShort();
						}

					}

					entityPartCount[i] = (short)(ResourceLoader.readShort());
					entityParts[i] = new short[entityPartCount[i]][];
					// count set by a type 8 part, used by later type 4 and 5 parts
					short pointCount = 0;
					// Slot 0 of each part holds its type. A type not listed leaves the slot null
					// and reads no payload. Unread slots, such as 8-10 of type 2, 2 and 5 of types
					// 6 and 7, and 2-3 of type 8, stay 0.
					for (int j = 0; j < entityPartCount[i]; j++) {
						byte type; //PARTTYPE
						if ((type = (byte) (ResourceLoader.readByte())) == 0) {
							entityParts[i][j] = new short[4];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();
							entityParts[i][j][2] = (short)ResourceLoader.readByte();
							entityParts[i][j][3] = (short)ResourceLoader.readByte();
						}  else if (type == 1) {
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();

						}
						else if (type == 2) {
							entityParts[i][j] =
								new short[11];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
							entityParts[i][j][7] = (short)ResourceLoader.readShort();

						}
						else if (type == 4) {
							// Holds the six shorts for each point from the last type 8 part of
							// this entity. If none came first, pointCount is 0 and no payload is
							// read.
							entityParts[i][j] =
								new short[1 + 1 + pointCount * 6];
							entityParts[i][j][0] = type;
							for (int u = 0; u < pointCount ; u++) {
								entityParts[i][j][1 + u * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][2 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][3 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][4 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][5 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][6 + u
								                  * 6] = (short)ResourceLoader.readShort();
							}

						}
						else if (type == 13) {
							entityParts[i][j] =
								new short[6];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
						}
						else if (type == 14 || type == 15) {

							entityParts[i][j] =
								new short[10];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
							entityParts[i][j][7] = (short)ResourceLoader.readShort();
							entityParts[i][j][8] = (short)ResourceLoader.readShort();
							entityParts[i][j][9] = (short)ResourceLoader.readShort();
						}
						else if (type == 12) {
							entityParts[i][j] = new short[2];

							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
						}
						else if (type == 5) {
							entityParts[i][j] = new short[1 + 1 + pointCount * 3];
							entityParts[i][j][0] = type;

							for (int u = 0; u < pointCount; u++) {
								entityParts[i][j][1 + u * 3] = (short)ResourceLoader.readByte();
								entityParts[i][j][2 + u
								                  * 3] = (short)ResourceLoader.readByte();
								entityParts[i][j][3 + u
								                  * 3] = (short)ResourceLoader.readByte();
								
							}
						}
						else if (type == 8) {
							
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();
							pointCount=((entityParts[i][j][1]));
							entityParts[i][j][4] = (short)ResourceLoader.readByte();

						}
						else if (type == 9) {
							entityParts[i][j] = new short[2];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();

						}
						else if (type == 6) {
							entityParts[i][j] = new short[7];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();

						}
						else if (type == 7) {
							
							entityParts[i][j] = new short[7];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
														
						}
						else if (type == 10) {
							entityParts[i][j] = new short[2];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();

						}
						else if (type == 3) {
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();

						}
					}
					
				}
				
			}

			regionCount = ResourceLoader.readShort();
			byte[] regionBytes = null;
			
			if (regionCount > 0) {
				regionColorC =
					new int[regionCount][2];
				regionColorA =
					new int[regionCount][2];
				regionColorB =
					new int[regionCount][2];
				regionPos = new int[regionCount][2];
				regionColorD = new int[regionCount];
				regionFlags = new int[regionCount];
				regionLinks = new int[regionCount][];
				regionBytes = new byte[regionCount];

				for (int j = 0; j < regionCount; j++) {
					
					// Position bytes are signed offsets, so 200 becomes -56.
					regionPos[j][0] = ResourceLoader.readByte();
					if (regionPos[j][0] > 127)
						regionPos[j][0] -= 256;

					regionPos[j][1] = ResourceLoader.readByte();

					if (regionPos[j][1] > 127)
						regionPos[j][1] -= 256;

					for (int i = 0; i < 2; i++) {
						regionColorA[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					for (int i = 0; i < 2; i++) {
						regionColorB[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					for (int i = 0; i < 2; i++) {
						regionColorC[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					regionColorD[j] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					regionFlags[j] = (ResourceLoader.readShort());
					regionBytes[j] = (byte) (ResourceLoader.readByte());
					int linkedCount = ResourceLoader.readByte();
					// Slot 0 holds the link count and the linked ids follow in slots 1 to count.
					regionLinks[j] =
						new int[linkedCount + 1];
					regionLinks[j][0] = linkedCount;

					for (int i = 1; i <= linkedCount; i++) {
						regionLinks[j][i] = (((ResourceLoader
								.readShort())));
					}

				}

			}
			
			itemCount = ResourceLoader.readShort();
				
			if (itemCount > 0) {
				itemKinds = new byte[itemCount];
				itemOffsets = new short[itemCount];

				for (int i = 0; i < itemCount; i++) {
					itemKinds[i] = (byte) (ResourceLoader.readByte());
					itemOffsets[i] = (short)ResourceLoader.readShort();
				}

			}

			ResourceLoader.readByte();

			// Other scenes are skipped. Each scene stores a short count and then 9 bytes per
			// segment, the same 3+4+2 bytes read below as the direction word and frame byte, the
			// width and height, and the group word. segmentCount is scratch here until it is read
			// again for this scene.
			for (int i = 0; i < sceneIndex; i++) {
				segmentCount = ((ResourceLoader.readShort()));
				ResourceLoader.skip(segmentCount * 9);
			}
			

			segmentCount = ((ResourceLoader.readShort()));
			dirX = new int[segmentCount];
			dirY = new int[segmentCount];

			segmentThemes = new byte[segmentCount];
			segmentSurfaces = new byte[segmentCount];
			flipFlags = new byte[segmentCount];
									
			for (int i = 0; i < segmentCount; i++) {
				// The word packs a signed 5-bit x in bits 11-15, a signed 5-bit y in bits 6-10 and
				// the frame index in bits 0-5. A raw x of 20 becomes -12, then (-12<<11)/360 =
				// -68, truncated toward zero.
				int z = ResourceLoader.readShort();
				int x = (z >> 11) & 31;
				if (x > 15)
					x -= 32;
				dirX[i] = (x << 11) / 360;
				int y = (z >> 6) & 31;
				
				if (y > 15)
					y -= 32;
				dirY[i] = (y << 11) / 360;
				
				{
					dirY[i] *= 2;
				}
				
				segmentThemes[i] = (byte) (z & 63);
				
				segmentSurfaces[i] = (byte) ResourceLoader.readByte();
				
			}

			objectWidths = new short[segmentCount];
			segmentObjects = new short[segmentCount];
			
			for (int i = 0; i < segmentCount; i++) {
				objectWidths[i] = (short)ResourceLoader.readShort();
				segmentObjects[i] = (short)ResourceLoader.readShort();
			}
				
			groupFlags = new int[segmentCount];

			int cyclePos = 0;
			int currGrp = 0;
			int cycleExtra = 0;
			int currOffsetLane = 0;
			int groupMode = 0;
			
			// The low 4 bits of each group word index regionBytes, so every segment needs a value below
			// regionCount. Bit 0x10 starts a new group from that region byte: low 4 bits are the
			// group, bits 4-5 add to the cycle length, and bits 6-7 are the mode, where mode 2
			// starts on lane 1. A zero region byte leaves the segment's flipFlags at 0.
			for (int i = 0; i < segmentCount; i++) {
				groupFlags[i] = (ResourceLoader.readShort());
				byte regionByte = regionBytes[groupFlags[i] & 15];
								
				if (regionByte != 0) {
					if ((groupFlags[i] & 16) == 16) {
						cyclePos = 0;
						currGrp = regionByte & 15;
						cycleExtra = (regionByte >> 4) & 3;
						groupMode = ((regionByte >> 6) & 3);

						if (((regionByte >> 6) & 3) == 2)
							currOffsetLane = 1;
						else
							currOffsetLane = 0;
					}
								
					flipFlags[i] = (byte) currOffsetLane;
					// The compound assignment narrows to byte, so only the low byte 0x80 survives:
					// bit 7 is always set for grouped segments. Bit 0 is the lane, bits 1-4 the
					// group, 0x40 the second position and 0x20 the third.
					flipFlags[i] |= 4294967168L;
										
					if (cyclePos == 0) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
					} else if (cyclePos == 1) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
						flipFlags[i] |= 0x40;
					} else if (cyclePos == 2) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
						flipFlags[i] |= 0x20;
					}

					// The cycle length is 3 plus the extra count. For example, with extra 1 the
					// positions run 0,1,2,3,0 and position 3 gets no position bit. Only mode 3
					// flips the lane each time the cycle wraps.
					cyclePos = (cyclePos + 1) % (3 + cycleExtra);
					if (cyclePos == 0) {
						if ((groupMode) == 3)
							currOffsetLane = (currOffsetLane + 1) & 1;												
					}
					

				}
								

			}
								
				// Sprite record i owns slot 43+i, as setSpritesActive draws it. The fixedCount
				// slots follow after the sprite records.
				frameRefs = new int[43+spriteRecordCount+fixedCount][];
				bounds = new byte[43+spriteRecordCount+fixedCount][];
				slotPixels = new byte[43+spriteRecordCount+fixedCount][];
				sharedPalettes = new int[43+spriteRecordCount+fixedCount][];
				slotPaletteIds = new byte[43+spriteRecordCount+fixedCount][];
				
									spritePaletteIds = new byte[23][];
									backSpritePaletteIds = new byte[0][];

				sharedPaletteCount = 0;
								gearCameraHeights = new int[5];
				gearCameraHeights[0] = 250;
				gearCameraHeights[1] = 250;
				gearCameraHeights[2] = 230;
				gearCameraHeights[3] = 220;
				gearCameraHeights[4] = 220;
								
				gearCameraScales = new int[5];
				gearCameraScales[0] = 220;
				gearCameraScales[1] = 220;
				gearCameraScales[2] = 220;
				gearCameraScales[3] = 220;
				gearCameraScales[4] = 220;
				
				cameraZTable = new int[5];
				cameraZTable[0] = 0;
				cameraZTable[1] = 0;
				cameraZTable[2] = 10;
				cameraZTable[3] = 20;
				cameraZTable[4] = 20;
				// Reached only when every read succeeds. Any exception is printed and leaves the
				// fields read so far in place.
				ResourceLoader.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}
	
	/**
	 * Requires itemKindSprites and itemKindLinkedSprites, which exist only after a level with at least one sprite
	 * record. True draws each sprite and then rebuilds frame 0 of its linked sprite, while false
	 * only marks both map values dirty.
	 */
	private static void setSpritesActive(boolean active) {
	
		for (int i = 0; i < itemKindSprites.length; i++) {
		
			if (itemKindSprites[i] != null) {
		
				int spriteId = itemKindSprites[i][0];
				int _y = itemKindSprites[i][1];
				
				if (active) {
					buildSpriteSlot(43+i, spriteId, _y);
				} else {
					markSpriteNeeded(spriteId);

				}

				int linkedId;
				if (itemKindLinkedSprites[i] != null
						&& ((linkedId = itemKindLinkedSprites[i][0]) >= 0) && !active) {
						
					markSpriteNeeded(linkedId);
					
				}
							
			}

		}

		// Runs after the drawing loop, so every sprite is drawn before any slot is cleared.
		if (active) {		
			
			for (int i = 0; i < itemKindSprites.length; i++) {
				Sprite linkedSprite;
				if (itemKindSprites[i] != null) {
					unloadSprite(itemKindSprites[i][0]);
					
				}

				if (itemKindLinkedSprites[i] != null) {
					if ((linkedSprite = sprites[itemKindLinkedSprites[i][0]]).imageData != null) {
												
						linkedSprite.loadPalette(0, 0, -1, -1);
						
						linkedSprite.finishLoading();						
					}
				}

			}
						
		}
	}
	private static void loadScene(int index) throws Exception {
		drawFadeBars(surfaceTextures[0][index], 22, (800), levelInfo[8], index);
	}
		
	private static void drawFadeBars(int[] image, int min, int max, int range, int id) {

		int y = 0;
		Graphics bufferGraphics = roadRowsImage
				.getGraphics();
				
		int width = roadRowsImage.getWidth();
		int height = roadRowsImage.getHeight();
		
		// With the values loadScene passes, rowWidth runs 22, 26, ... 798, giving 195 rows, so
		// scaleSizes and roadRowsImage need at least that many. The shade row is
		// ((256000/rowWidth)*15/range)%16. For example, rowWidth=200 and range=1000 give 19%16 = 3. A range of
		// zero throws.
		for (int rowWidth = min; rowWidth <= max; rowWidth += 4) {
			int y5 = 256000 / rowWidth;
			int i2 = (y5 * 15) / range;
			int shadeRow = i2 % 16;
			
			
			blendRows(image, pixelBuffer, rowWidth, shadeRow, 1, 0, 0);
			

			// blendRows fills rowWidth pixels, but only the left half is copied. id 0 stacks rows down
			// from the top-left, and any other id stacks them up from the bottom-right.
			if (id == 0) {
				drawRgb(bufferGraphics, pixelBuffer, 0,
						rowWidth, 0, y,
						rowWidth >> 1, 1, false);
			}

			else {
				drawRgb(bufferGraphics,
						pixelBuffer, 0,
						rowWidth, width
								- (rowWidth >> 1),
						height - y - 1,
						rowWidth >> 1, 1, false);
			}

			scaleSizes[y] = rowWidth;
			y++;

		}

	}

	private static void blendRows(int[] image, int[] colors, int width,
			int y, int y2, int c, int c2) {
		// Steps through the texture in 8.8 fixed point. Half the width times the step always
		// covers the 64 texels of a row: a width of 128 gives a step of 256, one texel per column.
		// A width of zero throws.
		int step = 32768 / width;

		for (int row = 0; row < y2; row++) {
			int tileRow;

			// wrap the source row into the 16 rows of the texture
			for (tileRow = y + row; tileRow >= 16; tileRow -= 16) {
			}

			int currPos = (tileRow * 64) << 8;

			// Only the left half is sampled and then mirrored, so each output row is symmetric.
			// The last texel of a texture row is never blended with the next row's first.
			for (int col = 0; col < (width >> 1); col++) {
				int color = image[currPos >> 8];

				// The colors buffer must hold y2*width entries.
				if (((currPos >> 8) + 1) % 64 != 0) {
					int next = image[(currPos >> 8) + 1];

					color = blendColor(next, color, currPos & 0xff);
				}

				// With c2 of 0, blendColor returns the texture colour unchanged.
				color = blendColor(c, color, c2);
				colors[row * width + col] = color;
				colors[row * width + (width - col - 1)] = color;

				currPos += step;
			}

		}

	}

	/**
	 * Mixes over onto base by weight out of 256, and the alpha is always forced to 0xff. Weights at or
	 * below 0 return base unchanged and weights of 256 or more return over. For example, weight=128 gives
	 * each channel the truncated mean.
	 */
	private static int blendColor(int over, int base, int weight) {
		int channelMask = 16711680;
		int result = -16777216;

		if (weight <= 0) {
			return base;
		}

		if (weight >= 256) {
			return over;
		}

		while (channelMask > 0) {
			// The red product can pass Integer.MAX_VALUE and turn negative. The arithmetic shift
			// then fills the top bits with ones and the mask drops them, so every channel still
			// comes out as (over*weight + base*(256-weight))/256.
			result |= (over & channelMask) * weight + (base & channelMask) * (256 - weight) >> 8
					& channelMask;

			channelMask >>= 8;
		}

		return result;
	}

	private static void markSpriteNeeded(int spriteId) {
		neededSprites[spriteId] = true;
	}
	
	private static Sprite loadSprite(int entry, boolean build, int x,
			int y) throws Exception {
		Sprite sprite;
		(sprite = new Sprite()).load(
				ResourceLoader.loadEntry(entry), 0, x, y);

		// Without build the frames are left unbuilt and finishLoading is not called.
		if (build) {
			for (int paletteIndex = 0; paletteIndex < sprite.paletteCount; paletteIndex++) {
				
				sprite.loadPalette(paletteIndex, x, y, -1);
				

			}

			sprite
					.finishLoading();
		}

		return sprite;
	}

	private static void loadSpriteSlot(int slot, boolean build) throws Exception {
		
		sprites[slot] = loadSprite(slot, build, 0, -1);
				
	}

	private static void unloadSprite(int slot) {
		sprites[slot] = null;
		
	}


    static Image iconSheets[][];



    /**
     * Indexes 250 to 252 map in reverse onto tileFlagsB, so 250 sets slot 2 and 252 sets slot 0.
     * They also set promoDataNeeded, which makes step 26 of loadRaceStep read "/dataIGP".
     */
    private static void markTile(int index) {
        if (index >= 250 && index <= 252) {
            promoDataNeeded = true;
            tileFlagsB[252 - index] = true;
            return;
        }
        tileFlagsA[index] = true;
    }

    // Runs one menu loading step per call; returns true once all steps are done.
    private static boolean loadMenu() {
        System.out.println("Menu_loadMenu_load");
        try {

            switch (loaderStep) {
                case 1:
                    clearThumbnails();
                    break;
                case 18:
                    return true;
                case 2:
                    // The pixel buffer is allocated once and shared with Sprite. Later menu loads
                    // reuse it.
                    if (null == pixelBuffer) {
                        pixelBuffer = new int[14000];
                        Sprite.sharedPixels = pixelBuffer;
                    }
                    // "/4" stays open across steps 3 to 5 and is closed at the end of step 5.
                    ResourceLoader.open("/4");
                    break;
                case 3:
                    // The layer is skipped when it already has image 2 loaded, so reentering the
                    // menu does not reload it.
                    if (null != fontSprites[1] && fontSprites[1].paletteImages[2] != null) {
                        break;
                    }

                    loadFont(0, 1);
                    fontSprites[1].loadPalette(0, 0, -1, -1);
                    fontSprites[1].loadPalette(1, 0, -1, -1);
                    fontSprites[1].loadPalette(2, 0, -1, -1);
                    fontSprites[1].finishLoading();

                    break;

                case 4:
                    if (null == fontSprites[0]) {
                        loadFont(1, 0);
                        fontSprites[0].loadPalette(1, 0, -1, -1);
                        fontSprites[0].loadPalette(2, 0, -1, -1);
                        fontSprites[0].loadPalette(0, 0, -1, -1);
                        fontSprites[0].loadPalette(3, 0, -1, -1);
                        fontSprites[0].finishLoading();
                    }
                    break;

                case 6:
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(0, languageIndex);
                    ResourceLoader.close();
                    break;
                case 5:
                    loadSpriteSlot(4, true);
                    sprites[4].finishLoading();
                    ResourceLoader.close();
                    break;
                case 8:
                    loadBikes();
                    break;
                case 7:
                    persist(true);
                    break;
                case 9:
                    // "/7" stays open into step 10, which closes it.
                    ResourceLoader.open("/7");

                    iconImage = ResourceLoader.loadImage(17);
                    break;
                case 10: // background
                    grayCopyNeeded = false;
                    // If the background already exists, grayCopyNeeded stays false and step 11
                    // creates no fadeImage.
                    if (backgroundImage == null)
                    {
                        backgroundImage = Image.createImage(SCREEN_W, SCREEN_H);
                        backgroundImage.getGraphics().drawImage(ResourceLoader.loadImage(16), 0, 0, 0);
                        // The grayscale is applied in place only in this one state. In every other
                        // case grayCopyNeeded makes step 11 build a separate gray copy, so
                        // backgroundImage itself keeps its colours.
                        if (!finished && nextState == 11 && menuState != 1) {
                            tintImage(backgroundImage, 2048);
                        } else {
                            grayCopyNeeded = true;
                        }
                    }

                    logoImage = ResourceLoader.loadImage(0);
                    logoHeight = logoImage.getHeight();

                    ResourceLoader.close();
                    break;
                case 11: // background gray
                    if (grayCopyNeeded) {
                        fadeImage = Image.createImage(SCREEN_W, SCREEN_H);
                        fadeImage.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                        tintImage(fadeImage, 2048);
                    }
                    break;
                case 13:
                    loadTracks();
                    break;
                case 14:
                    loadAreaEvents();
                    break;
            }
            loaderStep++;
        } catch (Exception ex) {
            return false;
        }

        return false;

    }

    private static void unloadLevel()
            throws Exception {
        for (int i = 0; i < 23; i++) {
            if (i != 5) {
                unloadSprite(i);
            }
        }
        backgroundImage = fadeImage = logoImage = null;
        ResourceLoader.clearCache();
        unloadTracks();
        frameDelays = null;
        carSetup = null;
        eventProfiles = null;
        eventRecords = null;
        frameOffsets = null;
        logoImage = null;
        iconImage = null;
        versionBytes = null;
    }

    // Runs one level loading step per call; returns true once all steps are done.
    private static boolean loadRaceStep() {
        try {
            if (freeMemory == 0L) {
            }
            freeMemory = Runtime.getRuntime().freeMemory();
            switch (loaderStep) {
                case 1:
                    ResourceLoader.clearCache();
                    
                    for (int i = 0; i < 5; i++) {
                        // Each of the first five racedUpgradeLevels entries gets the bit numbered by the
                        // matching equippedSetup value. For example, a count of 3 sets bit 3 (value
                        // 8).
                        racedUpgradeLevels[i] |= 1 << equippedSetup[i];
                    }
                    
                    persist(true);
                    // There is one flag per sprite slot (23). Steps 11 to 13 set the flags and
                    // step 14 loads only flagged slots, then drops the array.
                    neededSprites = new boolean[23];
                    tileFlagsA = new boolean[0];
                    tileFlagsB = new boolean[3];
                    promoDataNeeded = false;
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(1, languageIndex);
                    break;

                case 2: // init level variables

                    raceMusicId = saveData[1] + 1;

                    sliceSegments = new int[14];
                    sliceRoadX = new int[15];
                    sliceDepth = new int[15];
                    quadZ = new int[15];
                    sliceStepX = new int[14];
                    sliceHeading = new int[14];
                    sliceStepDepth = new int[14];
                    sliceStepZ = new int[14];
                    quadScale = new int[15];
                    clipBottom = new int[14];
                    clipLeft = new int[15];
                    clipWidth = new int[15];
                    rowActorCounts = new short[14];

                    rowActors = new Actor[14][10];
                    shadowCounts = new short[14];
                    shadowActors = new Actor[14][10];

                    sliceScreenLeft = new int[15];
                    sliceScreenY = new int[15];
                    sliceScreenWidth = new int[15];
                    break;

                case 3:

                    // When continuing, the level comes from quickRaceArea and eventIndex. Otherwise
                    // it comes from the saved track saveData[1] and saveData[2]. Step 15 picks the
                    // track palette the same way.
                    if (quickRace) {
                        loadLevel(entryStats[quickRaceArea][0], eventIndex);
                    } else {
                        loadLevel(entryStats[saveData[1]][0], saveData[2]);
                    }
                    break;
                case 4:
                    ResourceLoader.open("/7");
                    backdropImage = ResourceLoader.loadImage(levelInfo[1]);
                    break;
                case 5:
                    // Each entry holds two 64x16 row sets, which is 64 * 16 = 1024 ints each.
                    surfaceTextures = new int[surfaceTextureCount][2][1024];
                    roadRowsImage = Image.createImage(411, 195);
                    scaleSizes = new int[195];
                    loadIndex = 0;
                    break;
                case 6:
                    // Images sit in pairs after the first two levelInfo entries. For example,
                    // loadIndex 1 reads levelInfo[4] and levelInfo[5]. The step repeats until
                    // surfaceTextureCount pairs are read.
                    tempImage = ResourceLoader.loadImage(levelInfo[2 + loadIndex * 2]);
                    shiftRgb(tempImage, surfaceTextures[loadIndex][0], 0, 64, 0, 0, 64, 16);
                    tempImage = ResourceLoader.loadImage(levelInfo[3 + loadIndex * 2]);
                    shiftRgb(tempImage, surfaceTextures[loadIndex][1], 0, 64, 0, 0, 64, 16);
                    loadIndex++;
                    if (loadIndex < surfaceTextureCount) {
                        loaderStep--;
                    } else {
                        loadIndex = 0;
                    }
                    break;
                case 7:
                    // This runs for scenes 0 and 1. surfaceTextures is released only after both are
                    // loaded, so this step must follow step 6.
                    loadScene(loadIndex++);
                    if (loadIndex < 2) {
                        loaderStep--;
                    } else {
                        surfaceTextures = null;
                    }

                    break;
                case 8:
                    tileWidths = new short[195];
                    if (tileImages != null) {
                        for (int i = 0; i < 195; i++) {
                            if (tileImages[0][i] == null) {
                                continue;
                            }
                            // Each stored width is one layer's share of the strip. For example, a
                            // 96-pixel image with layerCount 3 gives 32. Missing tiles keep width
                            // 0.
                            tileWidths[i] = (short) (tileImages[0][i].getWidth() / layerCount);
                        }
                    }
                    tempImage = null;
                    break;
                case 9:
                    ResourceLoader.close();
                    break;

                case 10:
                    // Sprites stay inactive while slots are loaded and are switched back on in
                    // step 25.
                    setSpritesActive(false);
                    break;
                case 11:
                    markSpriteNeeded(17);
                    markSpriteNeeded(21);
                    markSpriteNeeded(20);
                    markSpriteNeeded(19);
                    markSpriteNeeded(22);
                    break;
                case 12:
                    markSpriteNeeded(16);
                    markSpriteNeeded(15);

                    if (backdropSprite > 0) {
                        markSpriteNeeded(backdropSprite);
                    }

                    break;
                case 13:

                    // The player must exist before step 14 because its config decides playerIndex,
                    // and that slot has to be flagged here to be loaded.
                    player = new Actor(0);
                    playerIndex = loadConfig(bikeTable[saveData[0]][0], player);

                    markSpriteNeeded(playerIndex);
                    markSpriteNeeded(enemyIndex);

                    effects = new Actor[5];
                    for (int k = 0; k < 5; k++) {
                        effects[k] = new Actor(4);
                    }
                    actors = new Actor[7];
                    for (int k = 0; k < 7; k++) {
                        actors[k] = new Actor(1);
                        actors[k].copyFrom(player);
                        // Integer halving, so an odd value such as 7 becomes 3.
                        actors[k].params[13] /= 2;
                    }

                    loadIndex = 0;
                    // "/4" stays open through step 14, which closes it once no flagged slot
                    // remains.
                    ResourceLoader.open("/4");

                    if (gameMode == 1)
                    {
                        rewardValue = offsetByFlag(entryStats[saveData[1]][10], true);
                    }

                    loadFont(2, 2);
                    fontSprites[2].loadPalette(0, 0, -1, -1);
                    fontSprites[2].finishLoading();
                    loadIndex = 0;
                    break;

                case 14:

                    // Each call loads one flagged slot and repeats the step. This spreads slot
                    // loading over several frames.
                    while (loadIndex < 23 && !neededSprites[loadIndex]) {
                        loadIndex++;
                    }
                    if (loadIndex < 23) {
                        loadSpriteSlot(loadIndex, false);
                        loadIndex++;
                        loaderStep--;
                    } else {
                        loadIndex = 0;
                        ResourceLoader.close();
                        neededSprites = null;
                    }
                    break;

                case 15:
                    sprites[21].loadPalette(0, 0, -1, -1);
                    sprites[21].finishLoading();
                    sprites[20].loadPalette(0, 0, -1, -1);
                    sprites[20].finishLoading();
                    sprites[17].loadPalette(0, 0, -1, -1);
                    sprites[17].finishLoading();
                    sprites[19].loadPalette(0, 0, -1, -1);
                    sprites[19].finishLoading();
                    int trackID = quickRace ? quickRaceArea : saveData[1];

                    System.out.println("TrackID: " + trackID);

                    sprites[22].loadPalette(trackID, 0, -1, -1);
                    sprites[22].finishLoading();
                    // Sprite 22 keeps the track ID as its palette, for example palette 2 for track
                    // 2.
                    sprites[22].palette = trackID;
                    sprites[enemyIndex].loadPalette(0, 0, -1, -1);
                    sprites[enemyIndex].finishLoading();
                    break;
                case 16:
                    sprites[16].loadPalette(0, 0, -1, -1);
                    sprites[16].finishLoading();

                    if (backdropSprite > 0) {
                        sprites[backdropSprite].loadPalette(0, 0, -1, -1);
                        sprites[backdropSprite].finishLoading();
                    }
                    break;

                case 17:
                    // These shared references assume steps 14 to 16 have loaded slots 15, 16, 21
                    // and the player slot.
                    currentSprite = sprites[16];
                    Actor.effectsSprite = sprites[15];
                    Actor.carSprite = sprites[playerIndex];
                    Actor.panelSprite = sprites[21];
                    break;
                case 18:

                    // Step 20 applies this palette to the player sprite, so it depends on this
                    // step running first.
                    paletteValue = equippedSetup[0];
                    System.out.println("PALETTE" + paletteValue);
                    
                    int anim = 8;
                    // Four player frames are built into slots 0 to 3 from frame keys 8 and 7
                    // (variant 0) and 52 and 23 (variant 3). 23 comes from spriteIndex 3 plus 20.
                    int tidp = sprites[playerIndex].lookupFrame(anim, 0);
                    buildSprite(0, playerIndex, tidp, null, false);
                    anim = 7;
                    tidp = sprites[playerIndex].lookupFrame(anim, 0);
                    buildSprite(1, playerIndex, tidp, null, false);
                    anim = 52;
                    tidp = sprites[playerIndex].lookupFrame(anim, 3);
                    buildSprite(2, playerIndex, tidp, null, false);

                    spriteIndex = 3;
                    anim = spriteIndex + 20;

                    tidp = sprites[playerIndex].lookupFrame(anim, 3);
                    buildSprite(3, playerIndex, tidp, null, false);

                    break;
                case 20:
                    Sprite s;
                    (s = sprites[playerIndex]).palette = paletteValue;
                    s.loadPalette(paletteValue, 0, -1, -1);
                    s.finishLoading();
                    break;
                
                case 24:
                    sprites[15].loadPalette(0, 0, -1, -1);
                    sprites[15].finishLoading();
                    break;
                case 25:
                    setSpritesActive(true);
                    transformModel(player, upgradeWeights);
                    break;
                case 26:
                    initLevel();
                    if (promoDataNeeded) {
                        // Extra data is read only when markTile has seen an index from 250 to 252.
                        Settings.loadData("/dataIGP", true);
                    }
                    loadIndex = 0;
                    break;
                    
                case 31:
                    return true;
            }
            loaderStep++;
        } catch (Exception ex) {
            return false;
        }
        return false;

    }

    /**
     * Level resources go first, then the ten loader slots, then HUD layers 1 and 0. Layer 2 is
     * dropped inside releaseResources.
     */
    private static void unloadAll()
            throws Exception {
        
        releaseResources();
        for (int i = 0; i < 10; i++) {
            ResourceLoader.release(i);
        }
        releaseFontImages(1);
        releaseFontImages(0);
        
    }

    private static void releaseResources()
            throws Exception {

        levelInfo = null;
        ResourceLoader.clearCache();
        sliceSegments =
                sliceRoadX =
                sliceDepth =
                quadZ =
                sliceStepX =
                sliceHeading =
                sliceStepDepth =
                sliceStepZ =
                quadScale =
                clipBottom =
                clipLeft =
                clipWidth = null;
        rowActorCounts = null;
        shadowCounts = null;
        if (rowActors != null) {
            for (int i = 0; i < rowActors.length; i++) {
                rowActors[i] = null;
            }
            rowActors = null;
        }
        if (shadowActors != null) {
            for (int i = 0; i < shadowActors.length; i++) {
                shadowActors[i] = null;
            }
            shadowActors = null;
        }

        sliceScreenLeft = null;
        sliceScreenY = null;
        sliceScreenWidth = null;
        backdropImage = null;

        dirX = dirY = null;

        segmentThemes = segmentSurfaces = flipFlags = null;
        paletteColors = null;
        paletteXs = paletteYs = null;
        itemKindHeights = null;
        itemKindWidths = null;
        objectKind = null;
        tileWidths = null;
        if (itemKindSprites != null) {
            for (int i = 0; i < itemKindSprites.length; i++) {
                itemKindSprites[i] = null;
            }
            itemKindSprites = null;
        }
        if (itemKindLinkedSprites != null) {
            for (int i = 0; i < itemKindLinkedSprites.length; i++) {
                itemKindLinkedSprites[i] = null;
            }
            itemKindLinkedSprites = null;
        }

        itemKinds = null;
        itemOffsets =
                objectWidths =
                segmentObjects =
                null;
        groupFlags = null;

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        roadRowsImage = null;
        scaleSizes = null;
        entityPartCount = null;
        entitySizes = entityXs = entityYs = null;
        if (entityParts != null) {
            for (int i = 0; i < entityParts.length; i++) {
                if (entityParts[i] != null) {
                    for (int j = 0; j < entityParts[i].length; j++) {
                        entityParts[i][j] = null;
                    }
                    entityParts[i] = null;
                }
            }
            entityParts = null;
        }
        gearCameraHeights = gearCameraScales = cameraZTable =
                null;
        Actor.effectsSprite =
                Actor.carSprite =
                Actor.panelSprite =
                currentSprite = null;

        if (player != null) {
            player.dispose();
            player = null;
        }
        if (actors != null) {
            // Only the first carCount actors are disposed before the array is dropped.
            for (int i = 0; i < carCount; i++) {
                if (actors[i] != null) {
                    actors[i].dispose();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {

                    effects[i].dispose();
                    effects[i] = null;
                }
            }
            effects = null;
        }

        if (bounds != null) {
            for (int i = 0; i < bounds.length; i++) {
                bounds[i] = null;
            }
            bounds = null;
        }
        if (iconSheets != null) {

            for (int i = 0; i < iconSheets.length; i++) {

                iconSheets[i] = null;
            }
            iconSheets = null;
        }
        if (frameRefs != null) {

            for (int i = 0; i < frameRefs.length; i++) {

                frameRefs[i] = null;
            }
            frameRefs = null;
        }

        fontSprites[2] = null;

        Actor.sharedModel = null;

        if (slotPixels != null) {
            for (int i = 0; i < slotPixels.length; i++) {
                slotPixels[i] = null;
            }
            slotPixels = null;
        }
        if (sharedPalettes != null) {
            for (int i = 0; i < sharedPalettes.length; i++) {
                sharedPalettes[i] = null;
            }
            sharedPalettes = null;
        }
        if (spritePaletteIds != null) {
            for (int i = 0; i < spritePaletteIds.length; i++) {
                spritePaletteIds[i] = null;
            }
            spritePaletteIds = null;
        }
        if (backSpritePaletteIds != null) {
            for (int i = 0; i < backSpritePaletteIds.length; i++) {
                backSpritePaletteIds[i] = null;
            }
            backSpritePaletteIds = null;
        }
        if (slotPaletteIds != null) {

            for (int i = 0; i < slotPaletteIds.length; i++) {
                slotPaletteIds[i] = null;
            }
            slotPaletteIds = null;
        }

        ResourceLoader.releaseAll();

        // Sprite slot 5 is the only one kept across unloads, as in unloadLevel.
        for (int i = 0; i < 23; i++) {
            if (i != 5) {
                unloadSprite(i);

            }
        }
        // The reward computed for this level is kept in lastReward after the level data is
        // released.
        lastReward = rewardValue;

        regionColorA =
                regionColorB =
                regionColorC =
                null;
        regionColorD = null;
        regionFlags = null;
        regionPos =
                regionLinks =
                null;
        Actor.shapeData =
                null;

    }

    static void startShake(int time, int x, int y, int force) {
        // A running shake whose decay is stronger than the requested force is not overridden.
        // Weaker or finished shakes are replaced.
        if (shakeTime > 0 && shakeForce > force) {
            return;
        }

        // shakeDuration keeps the initial duration as the divisor for the falloff in updateShake.
        // shakeTime counts down from the same value.
        shakeDuration = time;
        shakeX = x;
        shakeY = y;
        shakeForce = force;
        shakeSign = 1;
        shakeTime = time;
    }

    private static void stopShake() {
        shakeTime = 0;
        setCameraOffset(0, 0);
    }

    private static void updateShake(int delta)
            throws Exception {
        if (optionsLoaded) {
            return;
        }
        if (shakeTime > 0) {
            // The product is taken before the shift, so magnitude is (shakeTime * shakeForce) in
            // 12-bit fixed point. Divided by the starting duration in shakeDuration, it gives the force
            // scaled by the fraction of time left. For example, time 400 and force 2 give 8192 at
            // the start (offset twice shakeX), and 4096 once 200 remains (offset equal to shakeX).
            int magnitude = shakeTime * shakeForce << 12;
            int perc = magnitude / shakeDuration;
            setCameraOffset((shakeX * perc >> 12) * shakeSign,
                    (shakeY * perc >> 12) * shakeSign);
            // The sign flips every frame, so the screen jitters back and forth around the origin
            // rather than drifting one way.
            shakeSign = -shakeSign;
            if ((shakeTime -= delta) <= 0) {
                setCameraOffset(0, 0);
            }
        }
    }

    /**
     * The graphics are translated by the difference from the current offset, so after the call the
     * origin sits at (x, y). Vertical offset is only honoured when canRestart is set.
     */
    static void setCameraOffset(int x, int y) {
        if (!canRestart) {
            y = 0;
        }
        screenGraphics.translate(x - camX, y - camY);
        camX = x;
        camY = y;
    }

    private static void resetClip() {
        // This is the 240x240 play area directly below the 46-pixel HUD strip.
        setClipRect(0, 46, 240, 240);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // The camera offset is subtracted so clip rectangles stay in untranslated screen
        // coordinates whatever the current shake offset.
        screenGraphics.setClip(x - camX, y - camY, w, h);
    }

    private static void setViewport(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Intersects the rectangle with the viewport set by setViewport. With no overlap the clip
     * becomes empty. For example, viewport 0,0,240,46 and x -10, w 50 give a clip from x 0 with
     * width 40.
     */
    private static void clipToViewport(int x, int y, int w, int h) {
        if (x + w < clipX || y + h < clipY || x > clipX + clipW || y > clipY + clipH) {
            setClipRect(0, 0, 0, 0);
            return;
        } else {
            int w2 = x >= clipX && x + w <= clipX + clipW ? w
                    : clipX >= x && clipX + clipW <= x + w ? clipW : x > clipX ? clipX + clipW - x : x + w - clipX;

            int h2 = y >= clipY && y + h <= clipY + clipH ? h
                    : clipY >= y && clipY + clipH <= y + h ? clipH : y > clipY ? clipY + clipH - y : y + h - clipY;
            setClipRect(Math.max(x, clipX), Math.max(y, clipY), w2, h2);
        }
    }

    private static void clipRect(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - camX, y - camY, w, h);
    }

    private static void updateHudState() {

        // -256 clears only the low eight per-element dirty bits and keeps any higher bits. The
        // bits are 1 level, 2 lap, 4 clock seconds, 8 speed, 16 elapsedA, 32 boost gauge, 64 combo
        // and 128 score.
        hudDirty &= -256;
        if (hudPlace != playerPlace) {
            hudPlace = playerPlace;
            hudDirty |= 1;
        }

        if (hudLap != player.lap) {
            hudLap = player.lap;
            hudDirty |= 2;
        }
        // Only the seconds within the minute are compared, so the clock redraws at most once per
        // displayed second.
        if (hudRaceTime / 1000L % 60L != raceTime / 1000L % 60L) {
            hudRaceTime = raceTime;
            hudDirty |= 4;
        }
        // Raw speed values that map to the same displayed value do not trigger a redraw.
        if (scaleSpeed(hudSpeed) != scaleSpeed(player.speed)) {
            hudSpeed = player.speed;
            hudDirty |= 8;
        }
        if (hudFlags != elapsedA) {
            hudFlags = elapsedA;
            hudDirty |= 16;
        }
        // Bit 32 does not refresh its cache here. saveHudState copies the boost gauge only after
        // the frame is painted, so drawing code can still compare against the previous value.
        if (hudBoostGauge != Actor.boostGauge) {
            hudDirty |= 32;
        }
        if (hudKnockdowns != knockdowns) {
            hudKnockdowns = knockdowns;
            hudDirty |= 64;
        }
        if (hudScore != totalPoints + roundPoints) {
            hudScore = totalPoints + roundPoints;
            hudDirty |= 128;
        }
    }

    private static void saveHudState() {
        if ((hudDirty & 32) != 0) {
            hudBoostGauge = Actor.boostGauge;
        }

    }

    private static void drawRaceHud()
            throws Exception {
        // Scenes 38 and 42 and championship readiness force a footer repaint on every frame they
        // are active.
        if (lastScene == 38 || lastScene == 42 || fullRedraw) {
            footerDirty = true;
        }
        // A scene change, an active fade, a pending state or championship readiness forces all
        // eight HUD bits. Only then is the HUD background redrawn in full.
        if (gameState != lastScene || panelDirection != 0 || justResumed || fullRedraw) {
            hudDirty |= 255;
        } else {
            updateHudState();
        }
        fontSprites[0].palette = 1;
        setCameraOffset(0, 0);

        setClipRect(0, 0, 240, 46);
        setViewport(0, 0, 240, 46);

        // With no fade running, panelProgress at 3276 or above and canRestart off, the whole 240x46
        // HUD strip is blanked instead of drawn.
        if (panelDirection == 0 && panelProgress >= 3276 && !canRestart) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 46);
        } else {
            // In canRestart mode the HUD slides up by panelOffset, which forces a full redraw.
            // Otherwise the top panelOffset rows are clipped off here and painted black after
            // drawing.
            if (panelOffset != 0) {
                screenGraphics.setColor(0);
                if (canRestart) {
                    screenGraphics.fillRect(0, 0, 240, 46);
                    hudDirty |= 255;
                    setCameraOffset(0, -panelOffset);
                } else {
                    setClipRect(0, panelOffset, 240, 46 - panelOffset);
                    setViewport(0, panelOffset, 240, 46 - panelOffset);
                }
            }

            clipToViewport(0, 0, 240, 46);
            if ((hudDirty & 255) == 255) {
                currentSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
            }

            if (gameMode != 4) {


                drawBoostGauge();


                drawRaceTime();
                drawLapCount();
                if (gameMode == 2) {
                    drawCombo();
                }
                if (gameMode == 3 || gameMode == 2) {
                } else {
                    drawPlace();
                }
            } else {

                fontSprites[0].palette = 0;

                if ((hudDirty & 255) == 255) {
                    if (championshipRace && championshipState[0] == 2) {
                        drawText(179, 0, 73, 5, 1);
                    } else {
                        drawText(178, 0, 73, 5, 1);
                    }
                }

                if ((hudDirty & 128) != 0) {
                    eraseHudBox(31, 20, 84, 13);
                    if (championshipRace && championshipState[0] == 2) {
                        drawString(new StringBuffer().append("").append(totalPoints + roundPoints).toString(), 0, 73, 20, 1);
                    } else {
                        // Outside the bonus case the score is shown divided by 10, so 1234 is
                        // displayed as 123.
                        drawNumber((totalPoints + roundPoints) / 10, 86, 0, 0, 73, 20, 1);
                    }
                }
            }

            drawSpeedometer();
            setCameraOffset(0, 0);
            if (panelOffset != 0) {
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0);
                if (canRestart) {
                    screenGraphics.fillRect(0, 286 - panelInset, 240, 0 + panelInset);
                } else {
                    screenGraphics.fillRect(0, 0, 240, panelOffset);
                }
            }
        }

        if (footerDirty) {
            screenGraphics.setColor(0);
            setClipRect(0, 286, 240, 34);
            screenGraphics.fillRect(0, 286, 240, 34); //clear footer
            // The 34-pixel footer below y 286 is cleared whenever flagged, but it is not redrawn
            // in states 42, 39 and 101.
            if (gameState != 42 && gameState != 39 && gameState != 101) {
                drawFooter();
            }
            footerDirty = false;
        }
        updateLapTimes();

        updatePopup();
        drawPopup();
        updatePulse();
        drawFlash();
        // lastScene is recorded only after painting, so the next frame's comparison sees a scene
        // change and redraws everything.
        lastScene = gameState;
        saveHudState();

    }


    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    private static final int ANG_MASK = 2047;

    /*
     * hudDirty bits used below: 1 level, 2 lap, 4 time, 8 speed, 0x20 gauge bar, 0x40 combo, 0x100
     * lap-time text. All low eight bits set (0xFF) means a full HUD redraw.
     */

   /**
    * Erases one HUD box by clipping to it and redrawing sprite 0 under the new value. On a full
    * redraw it does nothing, and the clip is left as it was.
    */
   private static void eraseHudBox(int x, int y, int w, int h) {
        if ((hudDirty & 0xFF) != 0xFF) {
            clipToViewport(x, y, w, h);
            currentSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
        }
    }


    private static void drawBoostGauge() {
        if ((hudDirty & 0x20) != 0) {
            // 49152 fills the 125 px bar. For example, a gauge of 24576 gives 62 px. The first
            // layer is as wide as the larger of hudBoostGauge and the gauge.
            int w1 = 125 * Math.max(hudBoostGauge, Actor.boostGauge) / 49152;
            int w2 = 125 * Actor.boostGauge / 49152;
            if ((hudDirty & 0xFF) != 0xFF) {
                clipToViewport(15, 33, w1, 5);
            }
            currentSprite.drawFrame(screenGraphics, 1, 0, 0, 0);
            clipToViewport(15, 33, w2, 5);
            currentSprite.drawFrame(screenGraphics, 8, 0, 0, 0);
            // Restores the clip to the 240x46 HUD strip for the HUD draws that follow.
            clipToViewport(0, 0, SCREEN_W, 46);
        }
    }


   private static void drawSpeedometer() {
        if ((hudDirty & 0xFF) == 0xFF) {
            currentSprite.drawFrame(screenGraphics, 9, 0, 0, 0);
            currentSprite.drawFrame(screenGraphics, metricUnits ? 3 : 2, SCREEN_W - 20, 8, 17);
        }
        if ((hudDirty & 8) != 0) {
            clipToViewport(195, 16, 30, 13);
            currentSprite.drawFrame(screenGraphics, 9, 0, 0, 0);
            fontSprites[0].palette = 3;

            int shownSpeed = scaleSpeed(player.speed);
            // The shown value is clamped to 0..500.
            drawBytes(new StringBuffer().append("").append(Math.min(Math.max(shownSpeed, 0), 500)).toString().getBytes(), 0,
                    SCREEN_W - 15, 16, 24);
        }
    }

private static void drawPlace() {
        if ((hudDirty & 0xFF) == 0xFF) {
            fontSprites[0].palette = 3;
            drawBytes(new StringBuffer().append("/").append(carCount + 1).toString().getBytes(), 0, 30, 7, 0);
        }
        if ((hudDirty & 1) != 0) {
            eraseHudBox(10, 7, 19, 26);
            fontSprites[2].palette = 0;
            drawBytes(new StringBuffer().append(playerPlace + 1).append("").toString().getBytes(), 2, 29, 7,
                    8);
        }
    }




    private static void drawLapCount() {
        fontSprites[0].palette = 0;
        if ((hudDirty & 0xFF) == 0xFF) {
            drawText(93, 0, 63, 5, 0);
        }
        if ((hudDirty & 2) != 0) {
            eraseHudBox(65, 18, 32, 13);
            // The lap is clamped to 1..lapCount, so it never reads 0/N or past N/N.
            int lap = Math.min(Math.max(player.lap, 1), lapCount);
            drawBytes(new StringBuffer().append(lap).append("/").append(lapCount).toString().getBytes(), 0, 65, 18,
                    0);
        }
    }





    private static void drawCombo() {
        fontSprites[0].palette = 2;
        if ((hudDirty & 0xFF) == 0xFF) {
            currentSprite.drawFrame(screenGraphics, 6, 12, 5, 0);
        }
        if ((hudDirty & 0x40) != 0) {
            eraseHudBox(31, 18, 18, 13);
            drawBytes(new String(new StringBuffer().append(knockdowns).append("").toString()).getBytes(), 0, 31, 18,
                    0);
        }
    }





private static void drawRaceTime() {
        fontSprites[0].palette = 1;
        if ((hudDirty & 0xFF) == 0xFF) {
            drawText(89, 0, 120, 5, 0);
        }
        if ((hudDirty & 4) != 0) {
            eraseHudBox(120, 18, 44, 13);
            fontSprites[0].palette = 3;
            drawString(formatTime(raceTime), 0, 120, 18, 0);
        }
    }

    /**
     * Runs only while no pop-up animation is active and gameState is 44.
     */
    private static void updateLapTimes() throws Exception {
        if (popupPhase != -1) {
            return;
        }
        if (44 != gameState) {
            return;
        }

        if (gameMode == 3 || gameMode == 0 || gameMode == 1) {
            // A lap change is detected when lap differs from a non-zero finishedLap. The recorded
            // time goes to the 1-based slot finishedLap, so lapTimes needs at least finishedLap
            // entries.
            if (player.finishedLap > 0 && player.lap != player.finishedLap) {
                // The message runs for 3999 units, or 7998 on the final lap.
                lapMessageTimer = 3999 * (player.lap == lapCount ? 2 : 1);
                lapTimeText = new StringBuffer().append(ResourceLoader.getString(90)).append(" ").append(formatTime(lapTime)).toString();
                // A bestTime of 0 means no best time is recorded yet.
                if (bestTime == 0 || lapTime < bestTime) {
                    bestTime = lapTime;
                }
                lapTimes[player.finishedLap - 1] = lapTime;
                lapTime = 0;
                hudDirty |= 0x100;
            }
            if (scoreState != 0) {
                lapMessageTimer = 0;
            }
            if (lapMessageTimer > 0 && !raceFinished) {
                // Blinks the text: it is drawn only while lapMessageTimer % 1000 is under 700, and bit
                // 0x100 is cleared once it has been drawn.
                if ((hudDirty & 0x100) != 0 && lapMessageTimer % 1000 < 700) {
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    fontSprites[0].palette = 0;
                    if (player.lap == lapCount && (lapMessageTimer / 1000) % 2 == 0) {
                        drawText(94, 0, 120, 303, 3);
                    } else if (gameMode == 1) {
                    } else {
                        drawString(lapTimeText, 0, 120, 289, 1);
                        drawString(new StringBuffer().append(ResourceLoader.getString(91)).append(" ").append(formatTime(bestTime)).toString(),
                                0, 120, 304, 1);
                    }
                    hudDirty &= ~0x100;
                }
                // frameStep is scaled so that 4096 subtracts 1000. A 3999 message therefore lasts
                // about four such steps.
                lapMessageTimer -= (1000 * frameStep) >> 12;
                // Sets 0x100 again in the off part of each second, and when time runs out, so the
                // area is redrawn.
                if (lapMessageTimer % 1000 > 700 || lapMessageTimer <= 0) {
                    footerDirty = true;
                    hudDirty |= 0x100;
                }
            }
        }
    }

    /**
     * Returns the top y of the box so callers can place rows with drawRow or drawSpacedRow.
     */
    private static int drawDialogBox(int rowCount, int fillColor, int rightTextId, int leftTextId) {
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        // One extra 21 px row holds the soft-key labels. For example, 3 rows gives a height of 84
        // and boxY = (320-84)/2+6 = 124.
        int boxHeight = 21 * (rowCount + 1);
        if (leftTextId < 0 && rightTextId < 0) {
            boxHeight = 21 * rowCount;
        }
        int boxWidth = 230;
        if (41 == gameState) {
            boxWidth = 153;
        }
        int boxX = (SCREEN_W - boxWidth) / 2;
        int boxY = (320 - boxHeight) / 2 + 6;

        screenGraphics.setColor(0);
        // Blacks out the 34 px footer strip from y 286 to the bottom.
        screenGraphics.fillRect(0, 286, SCREEN_W, 34);

        drawFramedRect(boxX, boxY - 5, boxWidth, boxHeight + 35, fillColor,
                16777215);
        if (leftTextId < 0 && rightTextId < 0) {
            return boxY;
        }

        screenGraphics.setColor(16777215);
        // The separator sits 1 px above the label row, at boxY + boxHeight - 1.
        screenGraphics.drawLine(boxX, boxY + boxHeight - 21 + 20, boxX + boxWidth,
                boxY + boxHeight - 21 + 20);

        fontSprites[0].palette = 0;
        if (rightTextId >= 0) {
            drawText(rightTextId, 0, boxX + boxWidth - 2, boxY + boxHeight + 10, 10);
        }
        if (leftTextId >= 0) {
            drawText(leftTextId, 0, boxX + 2, boxY + boxHeight + 10, 6);
        }
        return boxY;
    }


/**
 * In state 5 rows use a 19 px pitch. Otherwise they use 21 px plus an extra gap of 0, 5, 7, 9, 11
 * or 13. For example, row 2 starts 7+42+1 = 50 below top. Rows above 5 draw nothing.
 */
private static void drawSpacedRow(int top, int row, int color) {
        System.out.println("");
        int boxWidth = 230;
        if (41 == gameState) {
            boxWidth = 153;
        }
        int boxX = (SCREEN_W - boxWidth) / 2;

        if (5 == gameState) {
            drawFramedRect(boxX + 5, top + 19 * row + 1, boxWidth - 10, 17, color,
                    0);
            return;
        }

        // rows below the first are pushed down by a growing gap
        if (row == 0) {
            drawFramedRect(boxX + 5, top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }
        if (row == 1) {
            drawFramedRect(boxX + 5, 5 + top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }
        if (row == 2) {
            drawFramedRect(boxX + 5, 7 + top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }
        if (row == 3) {
            drawFramedRect(boxX + 5, 9 + top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }
        if (row == 4) {
            drawFramedRect(boxX + 5, 11 + top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }
        if (row == 5) {
            drawFramedRect(boxX + 5, 13 + top + 21 * row + 1, boxWidth - 10, 17, color,
                    0);
        }

    }


/**
 * Same layout as drawSpacedRow but with a plain 21 px pitch and no extra gaps.
 */
private static void drawRow(int top, int row, int color) {
        System.out.println("");
        int boxWidth = 230;
        if (41 == gameState) {
            boxWidth = 153;
        }
        int boxX = (SCREEN_W - boxWidth) / 2;

        if (5 == gameState) {
            drawFramedRect(boxX + 5, top + 19 * row + 1, boxWidth - 10, 17, color,
                    0);
            return;
        }

        drawFramedRect(boxX + 5, top + 21 * row + 1, boxWidth - 10, 17, color,
                0);

    }
private static void drawFooter() {
        currentSprite.drawFrame(screenGraphics, 7, 0, 320, 1);
    }




    private static void startPopup(int animIdx) {
        popupPhase = 0;
        animIndex = animIdx;
        animTimer = 0;

    }


    // Phases: -1 off, 0 opening, 1 showing text, 2 closing.
    private static void updatePopup() {
        switch (popupPhase) {
            // Returns before GameData.phaseDurations is indexed, so -1 is never used as an index.
            case -1:
                if (cooldown > 0) {
                    cooldown -= frameStep;
                }
                return;

            case 0:
                // The box height eases from 1 to 56. Outside states 17 and 28 it stays centred on
                // y 108, which is 80 + 56/2.
                animHeight = easeOut(animTimer, GameData.phaseDurations[popupPhase], 1, 56);
                animY = (gameState == 17 || gameState == 28)
                        ? 65
                        : 80 + ((56 - animHeight) >> 1);
                break;

            case 2:
                animHeight = easeOut(animTimer, GameData.phaseDurations[popupPhase], 56, 1);
                animY = (gameState == 17 || gameState == 28)
                        ? 65
                        : 80 + ((56 - animHeight) >> 1);
                break;

            default:
                break;
        }

        if (animTimer >= GameData.phaseDurations[popupPhase]) {
            // In states 17 and 28, phase 1 never ends by time. The timer also stops, so the text
            // stays until stopPopup.
            if ((gameState == 28 || gameState == 17) && popupPhase > 0) {
            } else {
                animTimer = 0;
                popupPhase++;
            }

            if (popupPhase > 2) {
                popupPhase = -1;
            }
        } else {
            animTimer += frameStep;
        }
    }


    private static void drawPopup() {
        if (popupPhase == -1) {
            return;
        }
        setClipRect(0, 0, SCREEN_W, SCREEN_H);

        fontSprites[1].palette = 0;

        screenGraphics.setColor(0);
        // The box x is 66, or 86 in state 28. The width is 160 in state 17, otherwise 115. The
        // text is wrapped to the width minus 10.
        screenGraphics.fillRect((gameState == 28 ? 40 : 20) + 46, animY,
                gameState == 17 ? 160 : 115, animHeight);

        screenGraphics.setColor(127 << 16 | 127 << 8 | 127);
        screenGraphics.drawRect((gameState == 28 ? 40 : 20) + 46, animY,
                gameState == 17 ? 160 : 115, animHeight);

        if (popupPhase == 1) {
            byte[] text;

            text = wrapText(ResourceLoader.getText(animIndex), 1,
                    (gameState == 17 ? 160 : 115) - 10);

            drawBytes(text, 1, (gameState == 28 ? 40 : 20) + 46 + 8,
                    animY + (animHeight >> 1), 6);
        }
    }



    private static void stopPopup() {
        popupPhase = -1;
    }



    /**
     * flashTimer climbs by 1638 per step until it reaches 16384, then falls by 1170 per step. The
     * pulse ends as soon as an update leaves it under 4096, even while it is still climbing.
     */
    private static void updatePulse() {
        if (flashIndex >= 0) {
            if (flashStep > 0) {
                flashTimer += (1638 * flashStep);
            } else {
                flashTimer += (1170 * flashStep);
            }

            if (flashTimer >= 16384) {
                flashStep = -1;
            } else if (flashTimer < 4096) {
                flashIndex = -1;
            }
        }
    }

    private static void drawFlash() throws Exception {
        if (flashIndex >= 0) {
            setClipRect(0, 0, SCREEN_W, SCREEN_H);

            fontSprites[0].palette = 0;
            drawText(156 + flashIndex, 0, 120, 266, 33);
        }
    }

    /**
     * Walks the next 14 track segments from the current one and projects each
     * segment start onto the screen (sliceScreenLeft, sliceScreenY, sliceScreenWidth, quadScale).
     */
    private static void updateTerrain() throws Exception {
        int projXEnd = 0;
        int projDepthEnd = 0;
        int projShadowEnd = 0;

        int lowestY = 9999;
        int segIdx = cameraSegment;
        int xLocal = cameraHeading;
        // Angles run 0..2047, a full turn, wrapped with ANG_MASK. cosTable holds the cosine and
        // cosTable[(512 - a) & ANG_MASK] the sine, a quarter turn away. Table values count 4096
        // as 1.0, hence the >> 12.
        int slopeAngle = dirY[segIdx] - cameraPitch;
        int leftEdge = -cameraLateralPos;
        int topEdge = -cameraSegmentPos;
        int zLocal = -cameraHeight;

        int heightShift;
        if (optionChanged && raceFinished) {
            int a1 = (cameraSegmentPos * ResourceLoader.cosTable[(512 - (dirY[cameraSegment] - cameraPitch)) & ANG_MASK]) >> 12;
            // (v << 9) >> 12 equals v >> 3, which is the same rise per segment that the loop adds
            // to zLocal.
            int a2 = (ResourceLoader.cosTable[(512 - (dirY[cameraSegment] - cameraPitch)) & ANG_MASK] << 9) >> 12;
            heightShift = a1 + a2;
        } else {
            heightShift = (player.segmentPos * ResourceLoader.cosTable[(512 - (dirY[player.segment] - cameraPitch)) & ANG_MASK]) >> 12;
            if (player.segment != cameraSegment)
                heightShift += (ResourceLoader.cosTable[(512 - (dirY[cameraSegment] - cameraPitch)) & ANG_MASK] << 9) >> 12;
        }

        zLocal -= (heightShift + cameraFollowHeight + player.heightOffset);
        int trackWidth = (arenaWidth << 1);

        short stepY = 0;
        int baseLineX = zLocal;
        int baseLineY = zLocal;
        int needBaseX = 1;
        int needBaseY = 1;

        // negative region positions are relative to the camera height and drift with the previous segment's slope
        int group = groupFlags[segIdx] & 15;
        if (regionPos[group][0] < 0) {
            // At segment 0 the previous segment wraps to segmentCount - 1.
            if (cameraSegment != lastSegment && gameState >= 44)
                cursorMinX += ResourceLoader.cosTable[(512 - dirY[segIdx - 1 < 0 ? segmentCount - 1 : segIdx - 1]) & ANG_MASK] >> 3;
        } else {
            cursorMinX = 0;
        }

        if (regionPos[group][1] < 0) {
            if (cameraSegment != lastSegment && gameState >= 44)
                cursorMinY += ResourceLoader.cosTable[(512 - dirY[segIdx - 1 < 0 ? segmentCount - 1 : segIdx - 1]) & ANG_MASK] >> 3;
        } else {
            cursorMinY = 0;
        }

        int n;
        for (n = 0; n < 14; n++) {
            group = groupFlags[segIdx] & 15;
            lineX[n] = regionPos[group][0];
            // Negative positions are scaled by 10 and hang from the zLocal of the first negative
            // segment. Positive positions are scaled by 25, and 0 stays 0.
            if (lineX[n] < 0) {
                if (needBaseX != 0) {
                    baseLineX = zLocal;
                    needBaseX = 0;
                }
                if (cursorMinX < 0)
                    cursorMinX = 0;
                lineX[n] *= 10;
                lineX[n] += (baseLineX - cursorMinX);
            } else if (lineX[n] > 0) {
                lineX[n] *= 25;
            }

            lineY[n] = regionPos[group][1];
            if (lineY[n] < 0) {
                if (needBaseY != 0) {
                    baseLineY = zLocal;
                    needBaseY = 0;
                }
                if (cursorMinY < 0)
                    cursorMinY = 0;
                lineY[n] *= 10;
                lineY[n] += (baseLineY - cursorMinY);
            } else if (lineY[n] > 0) {
                lineY[n] *= 25;
            }

            rowActorCounts[n] = 0;
            shadowCounts[n] = 0;

            // The curve factor comes from the CurveTable pair at maxBarValue.
            int stepX = -CurveTable.numerators[maxBarValue] * ResourceLoader.cosTable[(512 - xLocal) & ANG_MASK] / CurveTable.denominators[maxBarValue];
            sliceHeading[n] = xLocal;

            stepY = ResourceLoader.cosTable[slopeAngle & ANG_MASK];
            short stepZ = ResourceLoader.cosTable[(512 - slopeAngle) & ANG_MASK];

            sliceSegments[n] = segIdx;
            sliceRoadX[n] = leftEdge;
            sliceDepth[n] = topEdge;
            quadZ[n] = zLocal;

            if (quadZ[n] < lowestY)
                lowestY = quadZ[n];

            sliceStepX[n] = stepX;
            sliceStepDepth[n] = stepY;
            sliceStepZ[n] = stepZ;

            int projXStart = leftEdge - arenaWidth;
            int projDepthStart = topEdge;
            int projShadowStart = zLocal;

            // Each segment advances by one eighth of its direction vector.
            leftEdge += (stepX >> 3);
            topEdge += (stepY >> 3);
            zLocal += (stepZ >> 3);

            projXEnd = leftEdge - arenaWidth;
            projDepthEnd = topEdge;
            projShadowEnd = zLocal;

            sliceScreenWidth[n] = 0;
            quadScale[n] = 0;
            // Slices that end nearer than depth 500 keep a sliceScreenWidth and quadScale of 0.
            // drawTerrain skips any slice where either end is 0.
            if (projDepthEnd >= 500) {
                // clip the segment start against the near plane
                if (projDepthStart < 500) {
                    // The end depth is at least 500 and the start depth is below it, so the
                    // divisor is positive.
                    projXStart = (((projXEnd - projXStart) * (500 - projDepthStart)) / (projDepthEnd - projDepthStart))
                            + projXStart;
                    projShadowStart = (((projShadowEnd - projShadowStart) * (500 - projDepthStart))
                            / (projDepthEnd - projDepthStart)) + projShadowStart;
                    projDepthStart = 500;
                }

                // The depth is at least 500 here, so there is no division by zero. For example,
                // cameraScale 250 at depth 1000 gives a scale of 1024, which maps world x to x/4
                // px.
                int scale = (cameraScale << 12) / projDepthStart;
                int screenY = baseY - ((projShadowStart * scale) >> 12);
                int screenLeft = 120 + ((projXStart * scale) >> 12);
                int sliceWidth = (trackWidth * scale) >> 12;
                // The width is kept in 22..800. 22 keeps drawTerrain's texture row (width-22)>>2
                // at 0 or above, and 800 keeps it at 194 or below. A widened slice is shifted left
                // by half the growth so it stays centred.
                if (sliceWidth < 22) {
                    screenLeft += (sliceWidth - 22) >> 1;
                    sliceWidth = 22;
                } else if (sliceWidth > 800) {
                    int extra = (sliceWidth - 800);
                    screenLeft += (extra >> 1) + ((extra * cameraLateralPos) / (arenaWidth << 1));
                    sliceWidth = 800;
                }

                sliceScreenLeft[n] = screenLeft;
                sliceScreenY[n] = screenY;
                sliceScreenWidth[n] = sliceWidth;
                // The nearest slice never starts above y 286, the bottom of the play area.
                if (n == 0 && sliceScreenY[n] < 286)
                    sliceScreenY[n] = 286;

                quadScale[n] = scale;
            }

            if (++segIdx >= segmentCount)
                segIdx = 0;
            xLocal += dirX[segIdx];
            slopeAngle = dirY[segIdx] - cameraPitch;
        }

        // Slot 14 closes the last slice, so these arrays need 15 entries.
        sliceScreenWidth[n] = 0;
        quadScale[n] = 0;
        if (projDepthEnd >= 500 && stepY > 0) {
            int scale = (cameraScale << 12) / projDepthEnd;
            int screenY = baseY - ((projShadowEnd * scale) >> 12);
            int screenLeft = 120 + ((projXEnd * scale) >> 12);
            int sliceWidth = (trackWidth * scale) >> 12;

            sliceRoadX[n] = leftEdge;
            sliceDepth[n] = topEdge;
            quadZ[n] = zLocal;
            if (sliceWidth < 22) {
                screenLeft += (sliceWidth - 22) >> 1;
                sliceWidth = 22;
            }

            sliceScreenLeft[n] = screenLeft;
            sliceScreenY[n] = screenY;
            sliceScreenWidth[n] = sliceWidth;
            quadScale[n] = scale;
        }

        // Places the background so its bottom meets the farthest slice's projection of the lowest
        // point. If slice 13 was not projected, it sits at baseY.
        int lowestOffset = quadScale[13] * lowestY;
        backdropY = -backdropImage.getHeight() + baseY - (lowestOffset >> 12);
    }

    /**
     * Draws the projected track slices from near to far. Each slice is filled
     * row by row upward, and coveredTopY keeps the highest row drawn so far so
     * that farther slices are clipped by nearer ones.
     */
    private static void drawTerrain() {
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgesStarted = 0;
        int rowRepeated = 0;
        int segIdx = cameraSegment;

        coveredTopY = 286;
        int clipTop = 286;

        int clipXStart = 0 - camX;

        for (int n = 0; n < 14; n++) {
            resetClip();

            int gridSlot = sliceSegments[n];
            int flags = groupFlags[gridSlot];
            int groupId = flags & 0xf;

            // Colours are blended toward black in steps of n << 1 with distance.
            int col0 = blendColors(regionColorA[groupId][0], 0, n << 1);
            int col1 = blendColors(regionColorA[groupId][1], 0, n << 1);
            int col2 = blendColors(regionColorC[groupId][0], 0, n << 1);
            int col3 = blendColors(regionColorC[groupId][1], 0, n << 1);

            // Bits 6..8 of the group flags select the slice type. Types 128, 256, 320 and 384 get
            // a flat fill and no textured road rows.
            boolean isMirrored = (flags & 0x1c0) == 256;
            boolean isDouble = (flags & 0x1c0) == 128;
            boolean isFence = (flags & 0x1c0) == 320 || (flags & 0x1c0) == 384;

            // Both ends must have been projected; see updateTerrain.
            if (sliceScreenWidth[n] != 0 && sliceScreenWidth[n + 1] != 0) {
                clipBottom[n] = clipTop;
                clipLeft[n] = clipXStart;
                clipWidth[n] = SCREEN_W;

                int x0 = sliceScreenLeft[n];
                int y0 = sliceScreenY[n];
                int width0 = sliceScreenWidth[n];

                int x1 = sliceScreenLeft[n + 1];
                int y1 = sliceScreenY[n + 1];
                int width1 = sliceScreenWidth[n + 1];

                int edgeX0 = x0;
                int edgeX1 = x1;
                int edgeW0 = width0;
                int edgeW1 = width1;
                int displayMode = groupFlags[segIdx];

                // Only slices inside the play area between y 46 and 286 are drawn.
                if (y0 >= 46 && y1 <= 286) {
                    int clipRight = clipXStart + SCREEN_W;

                    // A slice whose far end is lower than its near end is back-facing. It only
                    // moves clipTop.
                    if (y0 < y1) {
                        if (y0 < clipTop) {
                            clipTop = y0 + 1;
                        }
                        clipBottom[n] = clipTop;
                    } else if (y0 >= y1) {
                        int startY = y0;
                        // Rows at or below coveredTopY are already covered by nearer slices.
                        if (y0 >= coveredTopY) {
                            startY = coveredTopY - 1;
                        } else if (startY >= 286) {
                            startY = 285;
                        }

                        if (y1 < 46) {
                            y1 = 46;
                        }

                        if (startY >= y1 && clipWidth[n] > 0) {
                            if (!isMirrored && !isDouble && !isFence) {
                                // side bands on both edges of the road
                                int nextScale = quadScale[n + 1];
                                if (edgesStarted == 0) {
                                    int margin = 250 * quadScale[n] >> 12;
                                    leftEdgeX = edgeX0 - margin;
                                    rightEdgeX = edgeX0 + edgeW0 + margin;
                                    edgesStarted = 1;
                                }
                                int margin = 250 * nextScale >> 12;
                                int prevLeft = leftEdgeX;
                                int nextLeft;
                                leftEdgeX = nextLeft = edgeX1 - margin;
                                fillSlopedBand(prevLeft, nextLeft, edgeX0 + 2, edgeX1 + 2,
                                        coveredTopY, y1, clipXStart, col2, col0);

                                int max = Math.max(edgeX0, edgeX1);
                                int prevRight = rightEdgeX;
                                int nextRight;
                                rightEdgeX = nextRight = edgeX1 + edgeW1 + margin;
                                drawMirroredBand(prevRight, nextRight, edgeX0 + edgeW0 - 2, edgeX1 + edgeW1 - 2,
                                        coveredTopY, y1, max, clipRight, col3, col1);
                            } else {
                                screenGraphics.setColor(col0);
                                fillClippedRect(0, y1, SCREEN_W, y0 - y1);
                            }

                            // 16.16 fixed point. y1 is at most y0 here, so the divisor is -1 or
                            // less and never zero.
                            int slope0 = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int slope1 = (width1 - width0 << 16) / (y1 - y0 - 1);

                            int currentX = (x0 << 16) + (startY - y0) * slope0;
                            int currentW = (width0 << 16) + (startY - y0) * slope1;
                            int flipped = (segIdx & 1) == 1 ? 1 : 0;
                            int prevRow = -1;

                            // draw the road texture one screen row at a time, as two mirrored halves
                            while (startY >= y1) {
                                int span = currentW >> 16;
                                // One texture row per 4 px of width above 22. Narrower spans stop
                                // the slice.
                                int row = (span - 22) >> 2;
                                if (row < 0) {
                                    break;
                                }

                                int rowW = scaleSizes[row];
                                // The texture row is centred on the span, then trimmed against the
                                // clip column.
                                int left = (currentX >> 16) - ((rowW - span) >> 1);
                                int skip = 0;

                                int overflow = left - clipLeft[n];
                                if (overflow < 0) {
                                    rowW += overflow;
                                    skip = 0 - overflow;
                                    left = clipLeft[n];
                                }

                                overflow = clipLeft[n] + clipWidth[n] - (left + rowW);
                                if (overflow < 0) {
                                    rowW += overflow;
                                }

                                if (rowW > 0 && !isMirrored && !isDouble && !isFence) {
                                    int half = scaleSizes[row] >> 1;
                                    int leftPart = half - skip;
                                    int rightPart = rowW - leftPart;

                                    if (rightPart > half) {
                                        rightPart = half;
                                    }

                                    // Odd segments read the texture from its far corner to
                                    // alternate stripes. The right half uses transform 2 (mirror).
                                    if (flipped == 0) {
                                        if (leftPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left, startY, leftPart, 1);
                                            screenGraphics.drawRegion(roadRowsImage, skip, row, leftPart, 1, 0, left, startY, Graphics.TOP | Graphics.LEFT);
                                        }

                                        if (rightPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left + leftPart, startY, rightPart, 1);
                                            screenGraphics.drawRegion(roadRowsImage, half - rightPart, row, rightPart, 1, 2, left + leftPart, startY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else {
                                        int width = roadRowsImage.getWidth();
                                        int height = roadRowsImage.getHeight();

                                        if (leftPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left, startY, leftPart, 1);
                                            screenGraphics.drawRegion(roadRowsImage, width - half + skip, height - row - 1, leftPart, 1, 0, left, startY, Graphics.TOP | Graphics.LEFT);
                                        }

                                        if (rightPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left + leftPart, startY, rightPart, 1);
                                            screenGraphics.drawRegion(roadRowsImage, width - rightPart, height - row - 1, rightPart, 1, 2, left + leftPart, startY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }

                                startY--;
                                currentX -= slope0;
                                currentW -= slope1;

                                if (prevRow == row) {
                                    rowRepeated = 1;
                                }

                                prevRow = row;
                            }

                            // Farther slices may only draw above this row.
                            coveredTopY = startY + 1;
                            // rowRepeated is never cleared within a call. Once one slice repeats a
                            // texture row, every later drawn slice also calls drawTrianglePair.
                            if (rowRepeated != 0) {
                                drawTrianglePair();
                            }
                        }
                    }
                }

                // segIdx advances for every slice, drawn or not, so it stays equal to sliceSegments[n].
                if (++segIdx >= segmentCount) {
                    segIdx = 0;
                }

                // Bit 32 restarts the side bands from the next slice's own edges instead of
                // joining them to the previous slice.
                if ((displayMode & 32) != 0) {
                    edgesStarted = 0;
                }
            } else if (++segIdx >= segmentCount) {
                segIdx = 0;
            }
        }

        // Sentinel slot 14 for readers of the clip arrays.
        clipLeft[14] = clipXStart;
        clipWidth[14] = SCREEN_W;

        setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }



    // Per-frame game update and the drawing of the road, the scene and the cars.


    // x the race swipe is measured from; it follows the finger (updateSwipe).
    static int swipeX;

    /**
     * Steering by a sideways swipe while a finger is down in the race: 16 px or more from swipeX
     * holds key 4 (right) or 3 (left) for this frame, as the touch zones of handleTouchInput do, and
     * Actor.updatePlayer reads it. swipeX follows the finger within about a quarter second
     * (dt * 4), so a finger that stops moving stops steering.
     */
    private static void updateSwipe(int dt) {
        if (gameState != 44 || !dragging || touchReleased) {
            swipeX = pointerX;
            return;
        }
        int dx = pointerX - swipeX;
        if (dx >= 16) {
            keyStates[4] = 1;
        } else if (dx <= -16) {
            keyStates[3] = 1;
        }
        swipeX += dx * Math.min(dt * 4, 4096) >> 12;
    }

    private static void updateGame(int dt) throws Exception {
        frameCount++;
        updateSwipe(dt);

        if (gameState != 49) {
            player.updatePlayer(dt);
            player.move(dt);

            if (gameMode == 3) {
                actors[0].updateAi(dt);
            } else if (rivalsActive) {
                if (!noRivals) {
                    for (int i = 0; i < carCount; i++) {
                        actors[i].updateAi(dt);
                        actors[i].move(dt);
                    }
                }
            }

            for (int i = 0; i < effects.length; i++) {
                effects[i].animate(dt);
            }

            if (!autoDrive) {
                player.constrain();
            }

            if (!player.crashed) {
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i].active) {
                        effects[i].collide(player);
                    }
                }

                if (!raceFinished && rivalsActive && !noRivals) {
                    for (int i = 0; i < carCount; i++) {
                        if (actors[i].active && actors[i].enabled) {
                            actors[i].constrain();
                            actors[i].collide(player);
                        }
                    }

                    for (int i = 0; i < carCount; i++) {
                        if (actors[i].active && actors[i].enabled) {
                            for (int j = i + 1; j < carCount; j++) {
                                if (actors[j].active && actors[j].enabled) {
                                    actors[i].collide(actors[j]);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < carCount; i++) {
                        for (int j = i + 1; j < carCount; j++) {
                            actors[i].separate(actors[j]);
                        }
                    }
                }
            }
        }

        baseY = 180 + baseYOffset;
        lastSegment = cameraSegment;


        // This is exponential easing: dt is clamped to 0..4096, so each frame moves lockX by
        // dt/4096 of its distance to the target. With dt 1024, lockX 0 and a target of 100, lockX
        // becomes 25.
        lockX += (Math.min(Math.max(dt, 0), 4096) * ((-player.turnRate >> 4) - lockX)) >> 12;


        if (Math.abs(lockX) > 150) {
            lockX = (lockX >= 0 ? 1 : -1) * 150;
        }

        lockX = 0;

        // While boosting on a ready track below half of stats[1], the camera runs along the path
        // on its own speed (cameraSpeed) instead of following the player.
        if (optionChanged && raceFinished && player.speed < player.params[1] >> 1) {
            // A cameraSpeed of 0 means no speed has been seeded yet, so the camera starts from the
            // player's current speed.
            if (cameraSpeed == 0) {
                cameraSpeed = player.speed;
            }

            if (player.speed == 0) {
                cameraSpeed += (Math.min(Math.max(dt * (player.acceleration >> 1) >> 12, 0), 4096) * (player.params[1] - cameraSpeed)) >> 12;
                // The clamp of the constant 50 always gives 50, so cameraFollowHeight moves 50/4096 of
                // the way toward 300 each frame, whatever dt is.
                cameraFollowHeight += (Math.min(Math.max(50, 0), 4096) * (300 - cameraFollowHeight)) >> 12;
            }

            // Advance in track units: with cameraSpeed 4096 and dt 4096, (4096*4096 >> 12) / 80
            // gives 51.
            int step = ((cameraSpeed * dt) >> 12) / 80;
            cameraSegmentPos += step;

            // 512 units per track segment
            while (cameraSegmentPos > 512) {
                cameraSegmentPos -= 512;
                cameraSegment++;
                // Wrapping to segment 0 makes the track a closed loop of segmentCount segments.
                if (cameraSegment >= segmentCount) {
                    cameraSegment = 0;
                }
            }

            cameraPitch = 0;
            // The negation binds before the shift, so this is (-(dirX*cameraSegmentPos)) >> 9, which
            // rounds toward negative infinity. With dirX 64 and cameraSegmentPos 256 the result is -32.
            cameraHeading = -(dirX[cameraSegment] * cameraSegmentPos) >> 9;
            // The same dt/4096 easing as above, pulling lockY toward -4 times the segment's dirX.
            lockY += (Math.min(Math.max(dt, 0), 4096) * (dirX[cameraSegment] * -4 - lockY)) >> 12;

            cameraLateralPos = player.lateralPos;
            // Integer division truncates, so a step with step*dirX below 580 in size adds nothing
            // to either distance.
            backdropScrollX += step * dirX[cameraSegment] / 580;
            odometer += step * dirX[cameraSegment] / 580;
        } else {
            if (!player.crashed) {
                // This keeps cameraFollowHeight between height-200 and height on the ground, or between
                // height-100 and height while jumping.
                if (cameraFollowHeight - player.height > 0) {
                    cameraFollowHeight = player.height;
                }

                if (!player.airborne && cameraFollowHeight - player.height < -200) {
                    cameraFollowHeight = player.height - 200;
                } else if (player.airborne && cameraFollowHeight - player.height < -100) {
                    cameraFollowHeight = player.height - 100;
                }
            }

            cameraSegment = player.segment;
            // The camera sits 630 + boostPullBack track units behind the player, so a larger
            // boostPullBack pulls it further back.
            cameraSegmentPos = player.segmentPos - (630 + boostPullBack);

            // A negative offset falls into the previous segment: step back one index and add that
            // segment's 512 units, wrapping below 0 to the last segment.
            if (cameraSegmentPos < 0) {
                cameraSegmentPos += 512;
                cameraSegment--;

                if (cameraSegment < 0) {
                    cameraSegment += segmentCount;
                }

                cameraHeading = -(dirX[player.segment] * player.segmentPos) >> 9;
                cameraLateralPos = player.lateralPos;
                // ANG_MASK treats the table as 2048 steps per turn, so reading at 512 -
                // angle is a quarter turn away and gives the sine.
                cameraLateralPos -= (ResourceLoader.cosTable[(512 - cameraHeading) & ANG_MASK] << 9) >> 12;
                cameraLateralPos -= (ResourceLoader.cosTable[(512 - (cameraHeading + dirX[player.segment])) & ANG_MASK] * player.segmentPos) >> 12;
            } else {
                cameraHeading = (dirX[player.segment] * (512 - player.segmentPos)) >> 9;
                cameraLateralPos = player.lateralPos - ((ResourceLoader.cosTable[(512 - cameraHeading) & ANG_MASK] * player.segmentPos) >> 12);
            }
        }

        // baseYOffset is the vertical camera offset in baseY = 180 + baseYOffset. It stays within -80..0
        // and returns to 0 by 2 per frame. baseY is computed above, so a change here shows only on
        // the next frame.
        if (player.verticalSpeed < 0 && player.height > 0) {
            if (player.height > (player.peakHeight >> 1)) {
                baseYOffset -= 0;

                if (baseYOffset < -80) {
                    baseYOffset = -80;
                }
            } else {
                baseYOffset += 2;

                if (baseYOffset > 0) {
                    baseYOffset = 0;
                }
            }
        } else if (baseYOffset < 0) {
            baseYOffset += 2;

            if (baseYOffset > 0) {
                baseYOffset = 0;
            }
        }

        if (player.crashed) {
            baseYOffset = 0;
            boostPullBack = 0;
            cameraHeight = 250;
            cameraFollowHeight = 0;
        }

        // A segment whose dirY is 170 resets the camera like a crash, but with boostPullBack 200,
        // which pushes the camera 200 units further back.
        if (dirY[player.segment] == 170) {
            baseYOffset = 0;
            boostPullBack = 200;
            cameraHeight = 250;
            cameraFollowHeight = 0;
        }

        updateShake(dt);
        updatePulse();
    }

    private static void drawRoad() throws Exception {
        int lastLeft = 0;
        int lastRight = 0;
        int lastTop = 0;
        boolean haveLast = false;
        // This is computed here because the HUD lines in drawScene, drawn after drawRoad, use this
        // value.
        speedLineShift = (sliceRoadX[3] - sliceRoadX[0]) / 10;

        // rows are drawn from the farthest to the nearest
        for (int j = 13; j >= 0; j--) {
            // clipRect intersects with the current clip, so the clip must be reset before each
            // row's band is set.
            resetClip();
            screenGraphics.clipRect(clipLeft[j], 46, clipWidth[j], clipBottom[j] - 46);
            final int type = sliceSegments[j];
            final int ax = sliceRoadX[j];
            final int dz = sliceDepth[j];
            final int rowZ = quadZ[j];
            final int s = quadScale[j];
            // fog amount from 0 to 256 beyond fogStart
            int fog = dz > fogStart ? (dz - fogStart << 8) / (7168 - fogStart) : 0;

            if (type == 0 && dz > 500) {
                // chequered banner across the road
                int bannerTopZ = rowZ + 800;
                int bannerBottomZ = rowZ + 500;
                int cLeft = sliceScreenLeft[j];
                int cRight = cLeft + sliceScreenWidth[j];
                int bannerTop = baseY - ((bannerTopZ * s) >> 12);
                int bannerBottom = baseY - ((bannerBottomZ * s) >> 12);

                for (int r = 0; r < 2;
                        r++) {
                    // Starting each row on its own parity offsets the second row by one cell,
                    // which gives the chequer.
                    int xx = r & 1;

                    for (int c = 0; c < 8;
                            c++) {
                        if (xx == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(0xffffff);
                        }

                        // The extra pixel on width and height makes neighbouring cells overlap, so
                        // integer rounding leaves no gaps.
                        fillClippedRect(cLeft + (((cRight - cLeft) * c) >> 3), bannerTop + (((bannerBottom - bannerTop) * r) >> 1), 1 + ((cRight - cLeft) >> 3), 1 + ((bannerBottom - bannerTop) >> 1));
                        xx = ((xx + 1) & 1);
                    }
                }

                screenGraphics.setColor(0);
                screenGraphics.drawLine(cLeft, bannerTop, cLeft, sliceScreenY[j]);
                screenGraphics.drawLine(cRight, bannerTop, cRight, sliceScreenY[j]);
            }

            int segFlags;

            if ((segFlags = groupFlags[type]) != 0) {
                // Bits 6 to 8 of the flags must equal 3 (448 is 0x1C0, 192 is 0xC0).
                if ((segFlags & 448) == 192) {
                    int cLeft;
                    int cRight;
                    int y_top;

                    // Row 0 spans the whole 240-pixel width, shifted by camX, from the top of the
                    // view at y 46.
                    if (j == 0) {
                        cLeft = 0 - camX;
                        cRight = 240 - camX;
                        y_top = 46;
                    }
                    else
                    {
                        cLeft = sliceScreenLeft[j];
                        cRight = cLeft + sliceScreenWidth[j];
                        y_top = baseY - ((s * (rowZ + mapHeight)) >> 12);
                    }

                    // A joint needs the previous row's edges. haveLast is only true after an
                    // earlier, farther row, so j is at most 12 here and sliceScreenY[j + 1] stays in
                    // range.
                    if (haveLast) {
                        int a1;
                        int a2;

                        // Even and odd column types take different colour pairs, which makes
                        // stripes.
                        if ((type & 1) == 0) {
                            a1 = colorInner;
                            a2 = colorLeftB;
                        } else {
                            a1 = colorEdge;
                            a2 = colorRightB;
                        }

                        if (fog > 0) {
                            a1 = blendColor(fogColor, a1, fog);
                            a2 = blendColor(fogColor, a2, fog);
                        }
                        int rt = sliceScreenY[j + 1];
                        screenGraphics.setColor(a2);
                        fillClippedRect(cLeft, y_top, cRight - cLeft, lastTop - y_top);
                        screenGraphics.setColor(a1);
                        fillClippedRect(cLeft, lastTop, lastLeft - cLeft, rt - lastTop);
                        fillClippedRect(lastRight, lastTop, cRight - lastRight, rt - lastTop);
                    }

                    lastLeft = cLeft;
                    lastRight = cRight;
                    lastTop = y_top;
                    haveLast = true;

                    // Bit 4 adds a raised frame around the row. Clearing haveLast stops the next
                    // row from joining onto it.
                    if ((segFlags & 16) != 0) {
                        int a1 = ((cRight - cLeft) * horizonY) >> 9;
                        int rt = sliceScreenY[j];
                        // The frame rises above y_top in proportion to mapWidth / mapHeight, so
                        // mapHeight must not be 0.
                        int b1 = y_top - (((rt - y_top) * mapWidth) / mapHeight);
                        int b2 = colorHighlight;

                        if (fog > 0) {
                            b2 = blendColor(fogColor, b2, fog);
                        }
                        screenGraphics.setColor(b2);
                        fillClippedRect(cLeft - a1, b1, a1, rt - b1);
                        fillClippedRect(cRight, b1, a1, rt - b1);
                        fillClippedRect(cLeft, b1, cRight - cLeft, y_top - b1);
                        haveLast = false;
                    }
                }
            }

            short objectCode;

            if ((objectCode = segmentObjects[type]) != 0 && dz > 500) {
                // vector shape: a list of colour, rectangle, triangle and line commands
                if ((objectCode & 61440) == 12288) {
                    // Bit 11 mirrors the shape about ax, and the low 11 bits index entityParts.
                    boolean f = (objectCode & 2048) != 0;
                    int b1 = objectCode & 2047;
                    int b2 = 0;

                    for (int k = 0; k < entityPartCount[b1];
                            k++) {
                        short[] l = entityParts[b1][k];

                        if ((l[0]) == 0) {
                            // Command 0 packs red, green and blue: 255, 128, 0 gives 0xFF8000. It
                            // applies to every command after it.
                            b2 = ((l[3]) + ((l[2]) << 8) + ((l[1]) << 16));

                            if (fog != 0) {
                                b2 = blendColor(fogColor, b2, fog);
                            }
                        } else if ((l[0]) == 1) {
                            int k2;
                            int k3;

                            if (f) {
                                k3 = ax - (l[1]);
                                k2 = k3 - (l[3]);
                            } else {
                                k2 = ax + (l[1]);
                                k3 = k2 + (l[3]);
                            }
                            int z2 = rowZ + (l[2]);
                            int z3 = z2 + (l[4]);
                            int x0 = 120 + ((k2 * s) >> 12);
                            int x1 = 120 + ((k3 * s) >> 12);
                            int y0 = baseY - ((z3 * s) >> 12);
                            int y1 = baseY - ((z2 * s) >> 12);
                            screenGraphics.setColor(b2);
                            fillClippedRect(x0, y0, x1 - x0, y1 - y0);
                        } else if ((l[0]) == 2) {
                            // The top bits of each height, shifted down by 14, give a row offset
                            // from j. The low 13 bits give the height above that row.
                            int n_0 = j + ((l[2]) >> 14);
                            int n_1 = j + ((l[4]) >> 14);
                            int n_2 = j + ((l[6]) >> 14);

                            if (n_0 < 14 && n_1 < 14 && n_2 < 14) {
                                int s2 = quadScale[n_0];
                                int s3 = quadScale[n_1];
                                int s4 = quadScale[n_2];

                                // A corner on a row with zero scale skips the whole triangle.
                                if (s2 != 0 && s3 != 0 && s4 != 0) {
                                    int d2 = ((l[2]) & 0x1FFF) + quadZ[n_0];
                                    int d3 = ((l[4]) & 0x1FFF) + quadZ[n_1];
                                    int d4 = ((l[6]) & 0x1FFF) + quadZ[n_2];
                                    int a1;
                                    int a2;
                                    int a3;

                                    if (f) {
                                        a1 = -(l[1]) + sliceRoadX[n_0];
                                        a2 = -(l[3]) + sliceRoadX[n_1];
                                        a3 = -(l[5]) + sliceRoadX[n_2];
                                    } else {
                                        a1 = (l[1]) + sliceRoadX[n_0];
                                        a2 = (l[3]) + sliceRoadX[n_1];
                                        a3 = (l[5]) + sliceRoadX[n_2];
                                    }
                                    int x0 = 120 + ((a1 * s2) >> 12);
                                    int x1 = 120 + ((a2 * s3) >> 12);
                                    int x2 = 120 + ((a3 * s4) >> 12);
                                    int y0 = baseY - ((d2 * s2) >> 12);
                                    int y1 = baseY - ((d3 * s3) >> 12);
                                    int y2 = baseY - ((d4 * s4) >> 12);
                                    screenGraphics.setColor(b2);
                                    drawTriangleClipped(x0, y0, x1, y1, x2, y2);
                                }
                            }
                        } else if ((l[0]) == 3) {
                            int row0 = j + ((l[2]) >> 14);
                            int row1 = j + ((l[4]) >> 14);

                            // Lines accept row 14, unlike triangles, so quadScale, quadZ and
                            // sliceRoadX are read at index 14.
                            if (row0 <= 14 && row1 <= 14) {
                                int s2 = quadScale[row0];
                                int s3 = quadScale[row1];

                                if (s2 != 0 && s3 != 0) {
                                    int z0 = ((l[2]) & 0x1FFF) + quadZ[row0];
                                    int z1 = ((l[4]) & 0x1FFF) + quadZ[row1];
                                    int worldX0 = f ? (-(l[1]) + sliceRoadX[row0]) : ((l[1]) + sliceRoadX[row0]);
                                    int worldX1 = f ? (-(l[3]) + sliceRoadX[row1]) : ((l[3]) + sliceRoadX[row1]);
                                    int x0 = 120 + ((worldX0 * s2) >> 12);
                                    int x1 = 120 + ((worldX1 * s3) >> 12);
                                    int y0 = baseY - ((z0 * s2) >> 12);
                                    int y1 = baseY - ((z1 * s3) >> 12);
                                    screenGraphics.setColor(b2);
                                    screenGraphics.drawLine(x0, y0, x1, y1);
                                }
                            }
                        }
                    }
                }

                // tile-based item
                if ((objectCode & 61440) == 4096) {
                    // For tile items, mirroring applies when bit 11 is clear, the opposite of
                    // vector shapes.
                    boolean f = (objectCode & 2048) == 0;
                    int b1 = objectCode & 2047;
                    short itemX = itemOffsets[b1];
                    int kind = itemKinds[b1] & 255;
                    int p = itemKindWidths[kind];

                    switch (objectKind[kind]) {
                        case 0:
                        {
                            int ax2 = itemX + ax;
                            int z2 = itemKindHeights[kind] + rowZ;

                            // The size is ((630 + boostPullBack) << 12) * 100 / dz >> 5. With
                            // boostPullBack 0 and dz 2560 it comes to 3150. dz is above 500 here, so
                            // the division is never by 0.
                            drawTile(43 + kind,
                                    (630 + boostPullBack << 12) * 100 / dz >> 5,
                                    120 + ((ax2 * s) >> 12),
                                    baseY - ((z2 * s) >> 12),
                                    f ? 1 : 0);
                            break;
                        }

                        case 1:
                        case 2:
                        case 3:

                            // Kinds 1 to 3 stretch from row j to row j + 2, so they need a nonzero
                            // width p and j + 2 within the 14 rows.
                            if (p != 0 && ((j + 2) <= 13)) {
                                int leftTopX = 120 + ((sliceRoadX[j + 2] + itemX) * quadScale[j + 2] >> 12);
                                int rightTopX = 120 + ((sliceRoadX[j + 2] + itemX + p) * quadScale[j + 2] >> 12);
                                int rightBottomX = 120 + ((sliceRoadX[j] + itemX + p) * s >> 12);
                                int rt = baseY - ((quadZ[j] * s) >> 12);
                                int b2 = baseY - ((quadZ[j + 2] * quadScale[j + 2]) >> 12);
                                drawTexturedTriangle(43 + kind,
                                        120 + ((sliceRoadX[j] + itemX) * s >> 12),
                                        rt,
                                        leftTopX,
                                        b2,
                                        rightTopX,
                                        rightBottomX,
                                        f ? 2 : 0,
                                        0);
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

            if (j <= 10 && (gameState != 49 || !optionChanged)) {
                Actor[] shadowCars = shadowActors[j];
                short shadowCount = shadowCounts[j];

                for (int k = 0; k < shadowCount; k++) {
                    shadowCars[k].drawShadow();
                }

                Actor[] rowCars = rowActors[j];
                short actorCount = rowActorCounts[j];

                for (int k = 0; k < actorCount; k++) {
                    // Kind 0 actors are drawn without the row's clip, so they can spill outside
                    // the band. The band clip is restored for the actors that follow.
                    if (rowCars[k].kind == 0) {
                        resetClip();
                        rowCars[k].draw();
                        screenGraphics.clipRect(clipLeft[j], 46, clipWidth[j], clipBottom[j] - 46);
                    } else {
                        rowCars[k].draw();
                    }
                }
            }
        }

        resetClip();
    }

    private static void drawScene() throws Exception {
        setCameraOffset(0, 0);
        updateTerrain();
        resetClip();
        backdropImage.getHeight();
        resetClip();
        int bgHeight = backdropImage.getHeight();

        if (backdropY > 0) {
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            screenGraphics.setColor(skyColor);
            screenGraphics.fillRect(0, 46, 240, backdropY - 46);
            resetClip();
        }

        int bgWidth = backdropImage.getWidth();
        int bgX;

        // Java's % keeps the sign of the dividend, so a negative result is shifted into
        // 0..bgWidth-1. For example, -30 with width 200 gives 170.
        if ((bgX = (backdropScrollX - camX) % bgWidth) < 0) {
            bgX += bgWidth;
        }

        if (bgHeight > 0) {
            // The copies one width to each side cover the gaps left by wrapping bgX.
            screenGraphics.drawRegion(backdropImage, 0, 0, bgWidth, bgHeight, 0, bgX, backdropY, 0);
            screenGraphics.drawRegion(backdropImage, 0, 0, bgWidth, bgHeight, 0, bgX - bgWidth, backdropY, 0);
            screenGraphics.drawRegion(backdropImage, 0, 0, bgWidth, bgHeight, 0, bgX + bgWidth, backdropY, 0);
        }

        if (backdropSprite > 0) {
            sprites[backdropSprite].drawAnimation(screenGraphics, 0, backdropFrame0, bgX, backdropY, 0);
            sprites[backdropSprite].drawAnimation(screenGraphics, 0, backdropFrame0, bgX - bgWidth, backdropY, 0);

            if (backdropFrame1 >= 0) {
                sprites[backdropSprite].drawAnimation(screenGraphics, 1, backdropFrame1, bgX, backdropY, 0);
                sprites[backdropSprite].drawAnimation(screenGraphics, 1, backdropFrame1, bgX - bgWidth, backdropY, 0);
            }

            if (backdropFrame2 >= 0) {
                sprites[backdropSprite].drawAnimation(screenGraphics, 2, backdropFrame2, bgX, backdropY, 0);
                sprites[backdropSprite].drawAnimation(screenGraphics, 2, backdropFrame2, bgX - bgWidth, backdropY, 0);
            }
        }

        resetClip();
        drawTerrain();

        // The effects, the cars and then the player are registered into the per-row lists, which
        // drawRoad reads, so registration must come first.
        if (!deathFlag) {
            for (int i = 0; i < effects.length; i++) {
                registerCar(effects[i]);
            }
        }

        if (gameMode == 3) {
            if (actors[0].enabled) {
                registerCar(actors[0]);
            }
        } else if (rivalsActive) {
            if (!noRivals) {
                for (int i = 0; i < carCount; i++) {
                    if (actors[i].enabled) {
                        registerCar(actors[i]);
                    }
                }
            }
        }

        // The player is registered last, so at an equal segmentPos it sits after the other cars in
        // the list and is drawn on top.
        registerCar(player);
        drawRoad();

        if (!deathFlag && player.boostLevel > 1) {
            resetClip();
            clipRect(1, 47, 238, 238);

            for (int i = 0; i < 5; i++) {
                int cos = ResourceLoader.cosTable[(512 - speedLines[i][0]) & ANG_MASK] << 4;
                int sin = ResourceLoader.cosTable[speedLines[i][0] & ANG_MASK] << 4;
                // k is the outer radius of the line, and it shrinks as cameraZ grows.
                int k = (60 - cameraZ + speedLines[i][1]) / 10;

                // Bearings from 624 to 1416 out of 2048 use the highlight colour.
                if (speedLines[i][0] >= 624 && speedLines[i][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(shadowColor);
                }
                // Each line runs from radius 20 around (120, 170 + cameraZ) out to radius k, with
                // its far end shifted by speedLineShift.
                screenGraphics.drawLine(120 + ((cos * 20) >> 12), 170 + cameraZ + ((sin * 20) >> 12), 120 + speedLineShift + ((cos * k) >> 12), 170 + cameraZ + ((sin * k) >> 12));
            }
        }
    }


    // Adds the car to the draw list of its row, kept sorted by segment position.
    private static void registerCar(Actor car) {
        if (!car.active) {
            return;
        }

        // The row index counts segments from the first visible one, wrapped around the loop.
        int idx = car.segment - sliceSegments[0];

        if (idx < 0) {
            idx += segmentCount;
        }

        // Rows 0 to 12 always qualify. Row 13 qualifies only for a car before the camera's offset
        // within that segment.
        if ((idx < 13) || idx == 13 && car.segmentPos < cameraSegmentPos) {
            if (car.projectTo(idx)) {
                short listSize = rowActorCounts[idx];
                Actor[] rowCars = rowActors[idx];

                // When the row list is full the car is left out of it, but its shadow is still
                // handled below.
                if (listSize < rowCars.length) {
                    int k;
                    // The list runs from the largest segmentPos down. Equal positions keep their
                    // registration order, because the scan stops only on a strictly smaller one.
                    for (k = 0; k < listSize; k++) {
                        if (rowCars[k].segmentPos < car.segmentPos) {
                            break;
                        }
                    }

                    if (k < listSize) {
                        for (int j = listSize; j > k; j--) {
                            rowCars[j] = rowCars[j - 1];
                        }
                    }

                    rowCars[k] = car;
                    rowActorCounts[idx]++;
                }

                // Kind 4 never gets a shadow, whatever castsShadow says.
                if (car.castsShadow && car.kind != 4) {
                    shadowActors[idx][shadowCounts[idx]] = car;
                    shadowCounts[idx]++;
                }
            }
        }
    }




    /**
     * Resets all per-race state, then places the player and racers according to gameMode. gameMode
     * 1 is a one-on-one race, 2 and 4 shuffle the racer order, and 3 drives itself against timed
     * deadlines. Racer placement is skipped in demo mode.
     */
    private static void initLevel() throws Exception {
        stopPopup();
        cameraScale = 220;
        cameraHeight = 1050;
        cameraZ = 0;
        goalReached = false;
        raceFinished = false;
        forceFinish = false;
        raceTime = 0;
        hudRaceTime = lapTime = bestTime = 0;
        lapTimes = new long[3];
        lapMessageTimer = 0;
        totalPoints = roundPoints = 0;
        markerAhead = false;
        scoreState = 0;
        Actor.nextId = 0;

        distance = 0;
        comboTimer = 0;
        elapsedA = 0;
        idleTime = 0;


        // Assumes effects holds at least 5 entries.
        for (int i = 0; i < 5; i++) {
            effects[i].active = false;
            effects[i].ownerIndex = -1;
        }
        player.spawn(0, segmentCount - 10 + 5, 511, 0);
        player.maxEnergy = 200;
        player.energy = player.maxEnergy;
        player.typeId = 96;
        player.reset();
        Actor.lastHitId = -1;
        // Mode 1 places the player at +150 and the rival at -150.
        if (gameMode == 1) {
            player.lateralPos = 150;
        }
        int segment = player.segment;
        for (int i2 = 0; i2 <= 8; i2++) {
            // Looks 9 segments ahead (offsets 0 to 8), wrapping round the track, for a segment
            // whose dirY is 170.
            if (dirY[(segment + i2) % segmentCount] == 170) {
                markerAhead = true;
            }
        }
        player.velX = 0;
        player.velY = 0;
        player.boostLevel = 0;
        player.active = true;
        player.setTimer(30);
        Actor.targetId = -1;
        cameraHeading = 0;
        cameraPitch = 0;
        cameraSegment = player.segment;
        cameraSegmentPos = player.segmentPos - 630;
        cameraLateralPos = player.lateralPos;
        lockX = 0;
        lockY = 0;
        lastSegment = cameraSegment;
        cameraSpeed = 0;
        bonusPoints = 0;
        hitFlash = 0;
        stepCount = 0;
        // A single borrow of one 512-unit segment handles offsets down to -512; cameraSegment wraps to the
        // last segment when it goes below zero.
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 512;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        backdropScrollX = 0;
        odometer = 0;
        baseY = 180;
        rowCount = 8;
        baseX = 0;
        phaseTimer = 0;
        phaseIndex = 0;
        deathFlag = false;
        knockdowns = 0;
        spriteIndex = 0;
        spritesLoaded = false;
        carCount = 7;
        unitsPerRow = 3;
        playerPlace = carCount;
        rivalsActive = true;
        autoDrive = false;
        optionChanged = true;
        lapCount = 3;
        finishedCount = 0;
        for (int i2 = 0; i2 < carCount; i2++) {
            spriteTimes[i2] = -1L;
            finishOrder[i2] = i2;
        }
        if (gameMode == 0) {
            playerPlace = 4;
        } else if (gameMode == 2) {
            lapCount = 4;
            for (int i2 = 0; i2 < carCount; i2++) {
                int other;
                for (other = ResourceLoader.random(0, carCount - 1); other == i2; other = ResourceLoader.random(0, carCount - 1)) {
                }
                // XOR swap with a partner drawn until it differs from i2; swapping an entry with
                // itself this way would zero it. The retry loop needs carCount of at least 2 or it
                // never ends.
                finishOrder[i2] ^= finishOrder[other];
                finishOrder[other] ^= finishOrder[i2];
                finishOrder[i2] ^= finishOrder[other];
            }
        } else if (gameMode == 1) {
            playerPlace = 1;
            lapCount = 2;
            carCount = 1;
            unitsPerRow = 1;
            spriteIndex = secondPlaceTarget;
        } else if (gameMode == 3) {
            autoDrive = true;
            rivalsActive = false;
            int spread = 100 * eventDifficulty / 5;
            // Integer product: segmentCount above about 1073 overflows before the division.
            // Example: segmentCount 100, eventDifficulty 10 (spread 200) gives 200000000 / 8700 =
            // 22988.
            spriteTimes[0] = segmentCount * 1000 * 1000 * 2 / (8500 + spread);
            for (int n = 1; n < carCount; n++) {
                // Each later deadline is at least 1000 past the previous one, so the list always
                // ascends.
                spriteTimes[n] = spriteTimes[n - 1] + Math.max(1000, ResourceLoader.random(0, 1000) + 1800 - spread);
            }
            for (int n = 0; n < carCount; n++) {
                int other;
                for (other = ResourceLoader.random(0, carCount - 1); other == n; other = ResourceLoader.random(0, carCount - 1)) {
                }
                finishOrder[n] ^= finishOrder[other];
                finishOrder[other] ^= finishOrder[n];
                finishOrder[n] ^= finishOrder[other];
            }
            // 4645 / 512 truncates to 9 segments, times 6 is 54, so the player starts at
            // segmentCount - 30.
            long length = 4645;
            long segs = length / 512;
            long tail = segs * 6;
            player.segment = (int) (segmentCount - tail + 24);
            actors[0].spawn(0, 0, 0, 0);
            actors[0].active = true;
            actors[0].onRoad = false;
            actors[0].laneIndex = 0;
            actors[0].lateralPos = 0;
            actors[0].timer = 0;
            actors[0].enabled = false;
        } else if (gameMode == 4) {
            lapCount = 2;
            rivalsActive = false;
            if (championshipRace) {
                // Running totals of 1 to 3 are written from the last index back, so spriteTimes[0]
                // ends up the largest.
                int total = 0;
                for (int n = 0; n < carCount; n++) {
                    total += ResourceLoader.random(1, 3);
                    spriteTimes[carCount - n - 1] = total;
                }
            } else {
                spriteTimes[0] = 200 * eventDifficulty + ResourceLoader.random(0, 1500);
                for (int i2 = 1; i2 < carCount; i2++) {
                    // Each deadline is 200 to 1000 below the previous one and can go negative.
                    spriteTimes[i2] = spriteTimes[i2 - 1] - ResourceLoader.random(200, 1000);
                }
            }
            for (int i2 = 0; i2 < carCount; i2++) {
                int other;
                for (other = ResourceLoader.random(0, carCount - 1); other == i2; other = ResourceLoader.random(0, carCount - 1)) {
                }
                finishOrder[i2] ^= finishOrder[other];
                finishOrder[other] ^= finishOrder[i2];
                finishOrder[i2] ^= finishOrder[other];
            }
        }


        if (rivalsActive && !noRivals) {
            onRoadCount = 0;
            for (int i2 = 0; i2 < carCount; i2++) {
                if (gameMode == 1) {
                    actors[i2].spawn(0, segmentCount - 10 + 5, 511, 0);
                    actors[i2].onRoad = true;
                    actors[i2].parked = false;
                    actors[i2].lateralPos = -150;
                } else if (i2 < playerPlace - unitsPerRow) {
                    actors[i2].spawn(1, ResourceLoader.random(1, 10) + 5, 0, 0);
                    actors[i2].onRoad = false;
                    actors[i2].parked = false;
                    actors[i2].lateralPos = ResourceLoader.random(20, 2 * arenaWidth - 20);
                } else if (i2 < playerPlace) {
                    // Racers from playerPlace - unitsPerRow up to playerPlace start near the
                    // track end, on the road, spread evenly across it.
                    actors[i2].spawn(0, ResourceLoader.random(segmentCount - 7 + 5, segmentCount - 2), 0, 0);
                    actors[i2].onRoad = true;
                    actors[i2].parked = false;
                    // Example with arenaWidth 600 and unitsPerRow 3: step (1200 - 400) / 3 = 266,
                    // giving posX -200, 66 and 332.
                    actors[i2].lateralPos = ((arenaWidth << 1) - 400) / unitsPerRow * onRoadCount - arenaWidth + 400;
                    onRoadCount++;
                } else {
                    actors[i2].spawn(0, ResourceLoader.random(segmentCount - 20, segmentCount - 30) + 5, 0, 0);
                    // Only the first parked racers fill any road places left, up to unitsPerRow in
                    // total; the rest stay off the road.
                    if (onRoadCount < unitsPerRow) {
                        actors[i2].onRoad = true;
                        onRoadCount++;
                    } else {
                        actors[i2].onRoad = false;
                    }
                    actors[i2].parked = true;
                    actors[i2].lateralPos = ResourceLoader.random(20, 2 * arenaWidth - 20);
                }
                if (gameMode == 1) {
                    // Integer division: eventDifficulty 25 gives 100 + 250 / 10 = 125.
                    actors[i2].maxEnergy = 100 + 10 * eventDifficulty / 10;
                } else if (gameMode == 2) {
                    actors[i2].maxEnergy = 75 + 7 * eventDifficulty / 10;
                } else {
                    actors[i2].maxEnergy = 50 + 5 * eventDifficulty / 10;
                }
                actors[i2].active = true;
                actors[i2].energy = actors[i2].maxEnergy;
                actors[i2].laneIndex = i2;
                actors[i2].animFrame = 0;
                actors[i2].animClock = 0;
                actors[i2].slot = i2;
                actors[i2].enabled = true;
                actors[i2].setTimer(30);
                if (gameMode == 1) {
                    actors[i2].speed = player.gearSpeeds[1] * GameData.speedTable[raceArea] >> 6;
                    if (GameData.flagTable[raceArea] >= 0) {
                        actors[i2].kind = 3;
                    } else {
                        actors[i2].kind = 0;
                    }
                } else {
                    int baseSpeed = 23 + eventDifficulty / 15;
                    if (gameMode == 2) {
                        baseSpeed += 4;
                    }
                    // Lower indices get higher speed. Example: eventDifficulty 30 gives baseSpeed 25;
                    // i2 0 with carCount 7 gives 32, and 32 >> 5 leaves weights[1] unchanged.
                    actors[i2].speed = player.gearSpeeds[1] * (baseSpeed + carCount - i2) >> 5;
                    int kindPeriod = 3;
                    int kindOneCount = 1;
                    if (gameMode == 2) {
                        kindPeriod = 5;
                        kindOneCount = 3;
                    }
                    // Kind pattern by index: modes other than 2 give 1,2,0 repeating; mode 2 gives
                    // 1,1,1,2,0 repeating.
                    if (i2 % kindPeriod < kindOneCount) {
                        actors[i2].kind = 1;
                    } else if (i2 % kindPeriod == kindOneCount) {
                        actors[i2].kind = 2;
                    } else {
                        actors[i2].kind = 0;
                    }
                }
            }
            // Every pair of racers is checked once, with the lower index first, after all of them
            // have been placed.
            for (int i2 = 0; i2 < carCount; i2++) {
                for (int i3 = i2 + 1; i3 < carCount; i3++) {
                    actors[i2].checkCollision(actors[i3]);
                }
            }
        }
        if (!noRivals) {
            if (gameMode == 1) {
                // In mode 1 the single rival takes its type and name from the index in
                // saveData[1]; saveData[0] equal to 2 picks the long name table.
                actors[0].typeId = 97 + saveData[1];
                actors[0].label = saveData[0] == 2 ? GameData.nameTable[saveData[1]] : GameData.shortNameTable[saveData[1]];
                actors[0].reset();
            } else {
                for (int i2 = 0; i2 < carCount; i2++) {
                    actors[i2].typeId = 97 + i2;
                    actors[i2].label = saveData[0] == 2 ? GameData.nameTable[i2] : GameData.shortNameTable[i2];
                    actors[i2].reset();
                }
            }
        }
        initParticles();
        holdTimer = 0;
        flashCounter = 0;
        for (int i2 = 0; i2 < raceStats.length; i2++) {
            raceStats[i2] = 0;
        }
        comboCount = 0;
        backdropY = backdropBaseY + 20;
        backdropScrollX = 0;
        odometer = 0;
        slowMotionTimer = 0;
        optionsLoaded = false;
        boostPullBack = 0;
        Actor.resetAll();
        stopShake();
        frameCount = 0;
        cameraEaseTimer = 0;
        cameraFollowHeight = 0;
        Actor.hitCount = 0;
        Actor.trackingEnabled = false;
        resetTrackObjects();
        cursorMinX = 0;
        cursorMinY = 0;
        animPhase = 0;
        backdropFrame0 = 0;
        backdropFrame1 = -1;
        backdropFrame2 = -1;
        panelProgress = 0;
        panelInset = 0;
        panelOffset = 0;
        panelDirection = 0;
        initWeather();
        flashIndex = -1;
        flashCycle = -1;
    }

    /**
     * Stores its arguments in the static tri fields for drawTrianglePair, then fills the band from
     * the sloped edge out to max(x3, x4). Nothing is drawn when that maximum lies at or left of
     * clipX.
     */
    private static void fillSlopedBand(int x1, int x2, int x3, int x4, int y1, int y2, int clipX, int color, int edgeColor) {
        clipA = x1;
        clipB = x2;
        triX1 = x3;
        triX2 = x4;
        triY1 = y1;
        triY2 = y2;
        triColor = color;
        int edgeY = y1;
        int startX;
        int startY;
        int endX;
        if (x2 > x1) {
            if (x1 < clipX) {
                // The sloped edge is cut at clipX; edgeY is where the line from (x2,y2) to (x1,y1)
                // crosses it, plus one. x1 - x2 is nonzero in this branch.
                edgeY = y2 + (y1 - y2) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            startX = x1;
            startY = y2;
            endX = x2;
        } else {
            if (x2 < clipX) {
                x2 = clipX;
            }
            startX = x2;
            startY = y1;
            endX = x1;
        }
        int maxX;
        if ((maxX = Math.max(x3, x4)) > clipX) {
            if (maxX > endX) {
                screenGraphics.setColor(color);
                screenGraphics.fillRect(startX, y2, maxX - startX, y1 - y2);
            }
            screenGraphics.setColor(edgeColor);
            if (endX > clipX) {
                drawTriangleClipped(x1, edgeY, x2, y2, startX, startY);
            }
            if (startX > clipX) {
                screenGraphics.fillRect(clipX, y2, startX - clipX, y1 - y2);
            }
        }
    }

    /**
     * Reads the values stored by the last fillSlopedBand and drawMirroredBand calls, so it must
     * run after both. Inner corners sit 6 px in, but never past clipA/clipB or lineX1/lineX2.
     */
    private static void drawTrianglePair() {
        screenGraphics.setColor(triColor);
        int max = Math.max(triX2 - 6, clipB);
        screenGraphics.fillTriangle(triX1, triY1, max, triY2, triX2, triY2);
        int max1 = Math.max(triX1 - 6, clipA);
        screenGraphics.fillTriangle(triX1, triY1, max1, triY1, max, triY2);
        screenGraphics.setColor(lineColor);
        int min = Math.min(lineX4 + 6, lineX2);
        screenGraphics.fillTriangle(lineX3, lineY1, min, lineY2, lineX4, lineY2);
        int min1 = Math.min(lineX3 + 6, lineX1);
        screenGraphics.fillTriangle(lineX3, lineY1, min1, lineY1, min, lineY2);
    }

    /**
     * Mirror of fillSlopedBand, clipping against clipMax on the right and never filling left of
     * clipMin.
     */
    private static void drawMirroredBand(int x1, int x2, int x3, int x4, int y1, int y2, int clipMin, int clipMax, int color, int edgeColor) {
        lineX1 = x1;
        lineX2 = x2;
        lineX3 = x3;
        lineX4 = x4;
        lineY1 = y1;
        lineY2 = y2;
        lineColor = color;
        int edgeY = y1;
        int startX;
        int endX;
        int startY;
        if (x2 < x1) {
            if (x1 > clipMax) {
                // Same edge cut as in fillSlopedBand, at clipMax; x1 - x2 is positive here.
                edgeY = y2 + (y1 - y2) * (clipMax - x2) / (x1 - x2) + 1;
                x1 = clipMax;
            }
            startX = x1;
            endX = x2;
            startY = y2;
        } else {
            if (x2 > clipMax) {
                x2 = clipMax;
            }
            startX = x2;
            endX = x1;
            startY = y1;
        }
        int min;
        if ((min = Math.min(x3, x4)) < clipMax) {
            if (min < endX) {
                screenGraphics.setColor(color);
                if (min < clipMin) {
                    min = clipMin;
                }
                screenGraphics.fillRect(min, y2, startX - min, y1 - y2);
            }
            screenGraphics.setColor(edgeColor);
            if (endX < clipMax) {
                drawTriangleClipped(startX, startY, x1, edgeY, x2, y2);
            }
            if (startX < clipMax) {
                screenGraphics.fillRect(startX, y2, clipMax - startX, y1 - y2);
            }
        }
    }

    private static void advanceAnimation() {
        if (backdropSprite > 0) {
            backdropFrame0 = (backdropFrame0 + 1) % sprites[backdropSprite].getFrameCount(0);
            // While idle, layer 1 starts with a roughly 1 in 100 chance per frame. Once started it
            // keeps cycling until something sets it back to -1.
            if (backdropFrame1 < 0 && ResourceLoader.random(0, 1000) >= 10) {
                backdropFrame1 = -1;
            } else {
                backdropFrame1 = (backdropFrame1 + 1) % sprites[backdropSprite].getFrameCount(1);
            }
            // Layer 2 only animates while the player is grounded.
            if (player.grounded) {
                backdropFrame2 = (backdropFrame2 + 1) % sprites[backdropSprite].getFrameCount(2);
            } else {
                backdropFrame2 = -1;
            }
        }
        animPhase += frameStep;
    }

    private static void drawTutorialScene() throws Exception {
        if (panelInset != 0) {
            setCameraOffset(0, -panelInset);
        }
        updateTerrain();
        resetClip();
        int height = backdropImage.getHeight();
        int horizon = backdropY + height;
        if (clipWidth[14] > 0) {
            resetClip();
            int height1 = backdropImage.getHeight();
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            if (backdropY > 0) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0 - camX, 0, 240, backdropY);
            }
            screenGraphics.setColor(groundColor);
            // Ground colour fills from the bottom of the background strip down to y 286.
            screenGraphics.fillRect(0 - camX, horizon, 240, 286 - horizon);
            resetClip();
            int width = backdropImage.getWidth();
            int scrollX;
            // Java % keeps the sign of the left operand, so a negative scroll is moved into
            // 0..width-1.
            if ((scrollX = (backdropScrollX - camX) % width) < 0) {
                scrollX += width;
            }
            if (height1 > 0) {
                // Three copies, one width apart, so the strip covers the screen at any scroll
                // value.
                screenGraphics.drawRegion(backdropImage, 0, 0, width, height1, 0, scrollX, backdropY, 0);
                screenGraphics.drawRegion(backdropImage, 0, 0, width, height1, 0, scrollX - width, backdropY, 0);
                screenGraphics.drawRegion(backdropImage, 0, 0, width, height1, 0, scrollX + width, backdropY, 0);
            }
            if (backdropSprite > 0) {
                sprites[backdropSprite].drawAnimation(screenGraphics, 0, backdropFrame0, scrollX, backdropY, 0);
                sprites[backdropSprite].drawAnimation(screenGraphics, 0, backdropFrame0, scrollX - width, backdropY, 0);
                if (backdropFrame1 >= 0) {
                    sprites[backdropSprite].drawAnimation(screenGraphics, 1, backdropFrame1, scrollX, backdropY, 0);
                    sprites[backdropSprite].drawAnimation(screenGraphics, 1, backdropFrame1, scrollX - width, backdropY, 0);
                }
                if (backdropFrame2 >= 0) {
                    sprites[backdropSprite].drawAnimation(screenGraphics, 2, backdropFrame2, scrollX, backdropY, 0);
                    sprites[backdropSprite].drawAnimation(screenGraphics, 2, backdropFrame2, scrollX - width, backdropY, 0);
                }
            }
        }
        resetClip();
        drawTerrain();
        drawRoad();
        drawTutorialRiders();
        if (!deathFlag && player.boostLevel > 1) {
            resetClip();
            clipRect(1, 47, 238, 238);
            for (int i3 = 0; i3 < 5; i3++) {
                // Both angles are masked into 0..2047; the x term reads the table at 512 minus the
                // angle, the y term at the angle.
                int sx = ResourceLoader.cosTable[512 - speedLines[i3][0] & ANG_MASK] << 4;
                int sy = ResourceLoader.cosTable[speedLines[i3][0] & ANG_MASK] << 4;
                int scale = (60 - cameraZ + speedLines[i3][1]) / 10;
                // Angles from 624 to 1416 are drawn in the highlight colour, the rest in the
                // shadow colour.
                if (speedLines[i3][0] >= 624 && speedLines[i3][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(shadowColor);
                }
                screenGraphics.drawLine(120 + (sx * 20 >> 12), 170 + cameraZ + (sy * 20 >> 12), 120 + speedLineShift + (sx * scale >> 12), 170 + cameraZ + (sy * scale >> 12));
            }
        }
        drawWeather(gameState >= 44);
    }

    /**
     * The riders of drawTutorialScene, drawn over the finished road: the effects
     * and the player go into the same row lists as in drawScene (registerCar), then each row from
     * the farthest draws its shadows and riders, rows 10 to 0 as in drawRoad.
     */
    private static void drawTutorialRiders() throws Exception {
        if (!deathFlag) {
            for (int i = 0; i < effects.length; i++) {
                registerCar(effects[i]);
            }
        }
        registerCar(player);
        resetClip();
        for (int j = 10; j >= 0; j--) {
            for (int k = 0; k < shadowCounts[j]; k++) {
                shadowActors[j][k].drawShadow();
            }
            for (int k = 0; k < rowActorCounts[j]; k++) {
                rowActors[j][k].draw();
            }
        }
    }

    /**
     * Linear mix by percent: 0 returns from, 100 returns to. Example: red 0xFF0000 to blue
     * 0x0000FF at 50 gives 0x7F007F. A channel below zero becomes 255 and one above 255 is capped.
     */
    private static int blendColors(int from, int to, int percent) {
        int fromR = (from & 0xff0000) >> 16;
        int fromG = (from & 0xff00) >> 8;
        int fromB = from & 0xff;
        int toR = (to & 0xff0000) >> 16;
        int toG = (to & 0xff00) >> 8;
        int toB = to & 0xff;
        int mixR = (fromR * (100 - percent) + toR * percent) / 100;
        int mixG = (fromG * (100 - percent) + toG * percent) / 100;
        int mixB = (fromB * (100 - percent) + toB * percent) / 100;
        int r = mixR < 0 ? 255 : mixR;
        int g = mixG < 0 ? 255 : mixG;
        int b = mixB < 0 ? 255 : mixB;
        return (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
    }

    private static void initMenuState() {
        menuCursor = new int[10];
        menuCursorMoved = new boolean[10];
        menuDirty = true;
    }

    private static void drawBanner(int textId, boolean rightSide) {
        // A textId of 255 draws nothing.
        if (textId == 255) {
            return;
        }
        int frame;
        int textX;
        int textAnchor;
        if (rightSide) {
            frame = 1;
            textX = 239;
            textAnchor = 40;
        } else {
            frame = 0;
            textX = 1;
            textAnchor = 36;
        }
        if (sprites[4] != null) {
            sprites[4].drawFrame(screenGraphics, frame, 120, 320, 0);
        }
        fontSprites[1].palette = 0;
        // Subtracting the translate Y keeps the text at the screen bottom while the graphics are
        // translated.
        drawText(textId, 1, textX, 318 - screenGraphics.getTranslateY(), textAnchor);
    }

    private static void drawIconAt(int x, int y, boolean useFirst, int flags) {
        int anim = useFirst ? 0 : 1;
        int frames = sprites[5].getFrameCount(anim);
        // blinkTimer modulo the frame count loops the icon animation; the frame count must be
        // nonzero.
        sprites[5].drawAnimation(screenGraphics, anim, blinkTimer % frames, x, y, flags);
    }

    private static void buildBikeSprite(int bike) {
        buildSprite(bike, 7, bike, null, false);
    }

    private static void clearScreen() {
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        drawBottomBar(0, 297);
    }

    private static void drawLoadingScreen(int mode) {
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        drawBottomBar(0, 297);
        if (mode == 0) {
            fontSprites[0].palette = 2;
            drawBytes(titleBytes, 0, 120, 38, 33);
            fontSprites[0].palette = 0;
            drawBytes(nameBytes, 0, 120, 50, 17);
            fontSprites[0].palette = 0;
            drawBytes(labelBytes, 0, 120, 257, 33);
            return;
        }
        fontSprites[0].palette = 2;
        drawBytes(textLabel, 0, 120, 5, 17);
        fontSprites[0].palette = 0;
        drawBytes(hintLine, 0, 120, 80, 3);
        fontSprites[1].palette = 0;
        drawBytes(messageBytes, 1, 120, 277, 33);
    }

    /**
     * Clears the whole screen before drawing a 13 px bar at y with centred text.
     */
    private static void drawBottomBar(int x, int y) {
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.setColor(4737096);
        fillClippedRect(x, y, 240, 13);
        fontSprites[1].palette = 0;
        drawBytes(dataBytes, 1, x + 120, y + 6, 3);
    }

    private static void drawGauge(int x, int y, int value, int max) {
        if (value > 0) {
            screenGraphics.setColor(16711680);
            // Bar width scales value to 240 px. Example: 50 of 200 gives 60 px. max must be
            // nonzero, and a value above max draws past 240.
            fillClippedRect(x, y + 1, value * 240 / max, 11);
        }
        fontSprites[1].palette = 0;
        drawBytes(dataBytes, 1, x + 120, y + 6, 3);
    }

    private static void loadHelpTexts(int page) {
        try {
            int wrapWidth = 216;
            // States 42 and 14 wrap text at 216 px, all others at 220.
            if (gameState != 42 && gameState != 14) {
                wrapWidth = 220;
            }
            String digits;
            if (gameState != 42) {
                // Picks one of the texts 106 to 115 at random.
                messageBytes = wrapText(ResourceLoader.getText(ResourceLoader.random(106, 115)), 0, wrapWidth);
                hintLine = wrapText(ResourceLoader.getText(page + 115), 0, wrapWidth);
                textLabel = ResourceLoader.getText(page + 123);
                digits = ResourceLoader.getString(page + 115);
            } else {
                hintLine = wrapText(ResourceLoader.getText(page + 30), 0, wrapWidth);
                textLabel = ResourceLoader.getText(page + 38);
                digits = ResourceLoader.getString(page + 30);
            }
            // -1 marks a digit absent. Each digit character found sets its own slot, so digitBuffer
            // needs at least 10 entries.
            for (int idx = 0; idx < digitBuffer.length; idx++) {
                digitBuffer[idx] = -1;
            }
            for (int pos = 0; pos < digits.length(); pos++) {
                if (Character.isDigit(digits.charAt(pos))) {
                    int digit = Character.digit(digits.charAt(pos), 10);
                    digitBuffer[digit] = digit;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns true at once, without moving the cursor, while menuDirty is set and key 5 or 13 has
     * a negative state. Otherwise keyDown moves the cursor back and keyUp moves it forward.
     * Without wrap, the cursor stops at 0 and count - 1.
     */
    private static boolean navigateMenu(int slot, int count, int keyDown, int keyUp, boolean wrap) {
        if (menuDirty && (keyStates[5] < 0 || keyStates[13] < 0)) {
            return true;
        }
        if (keyStates[keyDown] == 1) {
            System.out.println("THIS IS MENU UPDATE FUNCTION");
            if (menuCursor[slot] == 0) {
                if (wrap) {
                    menuCursor[slot] = count - 1;
                }
            } else {
                menuCursor[slot] = menuCursor[slot] - 1;
            }
            // Set on any press, even when the cursor could not move.
            menuCursorMoved[slot] = true;
        }
        if (keyStates[keyUp] == 1) {
            if (menuCursor[slot] == count - 1) {
                if (wrap) {
                    menuCursor[slot] = 0;
                }
            } else {
                menuCursor[slot] = menuCursor[slot] + 1;
            }
            menuCursorMoved[slot] = true;
        }
        return false;
    }

    private static void setUnitsForLanguage() {
        // True exactly while languageIndex is nonzero.
        metricUnits = languageIndex != 0;
    }


	// Counter read by the blinking option marker in drawMenu (blinkCounter % 6 < 3).
	static int blinkCounter;
	// entryStats: 关卡数据: [3]排序值 [4]x [5]y [6]解锁分数 [8]图片
	// keyStates: 按下的键
	// currentTime: 当前时间
	// menuState: 菜单状态
	// stateTimer: 菜单计时器
	// highlightY: Recorded while options are drawn in step 4. The blinking marker is drawn only
	// when it is non-zero.

	private static boolean handleMenuInput() {
		// Steps past a hidden selection only once. It does not search until a visible option is
		// found.
		if (!isOptionVisible(selectedIndex)) {
			selectedIndex++;
		}
		int previousOption = selectedIndex;
		// Coming back from state 6 without the intro skips straight to the fade step.
		if (!finished && previousState == 6 && menuState < 2) {
			menuState = 2;
			fadeCounter = 1;
		}
		if (menuState == 4) {
			if (keyStates[1] < 0) {
				stateTimer = 0;
				do {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = GameData.optionCount - 1;
					}
				} while (!isOptionVisible(selectedIndex));
				// When the selection leaves the top row going up, including the wrap to the
				// bottom, the window top follows it.
				if (previousOption == firstIndex) {
					firstIndex = selectedIndex;
				}
			} else if (keyStates[2] < 0) {
				stateTimer = 0;
				do {
					selectedIndex++;
					if (selectedIndex > GameData.optionCount - 1) {
						selectedIndex = 0;
					}
				} while (!isOptionVisible(selectedIndex));
				// 一页最多显示6个选项, 超出时向下滚动
				if (countVisibleOptions(firstIndex, previousOption) == 6) {
					do {
						firstIndex++;
						if (firstIndex > GameData.optionCount - 1) {
							firstIndex = 0;
						}
					} while (!isOptionVisible(firstIndex));
				}
			} else if (keyStates[11] < 0 && moneyCheatOn) {
				setScreen(43);
			}
			if (keyStates[5] < 0 || keyStates[13] < 0 || exitRequested || selectPressed) {
				selectPressed = false;
				// A non-zero target, or a confirmation made elsewhere, is reported to the caller.
				// Only a zero target switches to state 9 here.
				if (GameData.optionTargets[selectedIndex] != 0) {
					return true;
				}
				if (exitRequested) {
					return true;
				}
				gameState = 9;
				clearPending = true;
			}
		}
		return false;
	}

	/** 菜单选项是否可见 */
	private static boolean isOptionVisible(int option) {
		// Type 1 needs saved progress, type 4 needs anyCupUnlocked, and type 5 needs
		// Settings.extraEnabled. All other types are always visible.
		switch (GameData.optionTypes[option]) {
			case 1:
				if (extraOptionCount == 0) {
					return false;
				}
				break;
			case 4:
				if (!anyCupUnlocked()) {
					return false;
				}
				break;
			case 5:
				if (!Settings.extraEnabled) {
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/** from 到 to 之间(循环)可见选项的数量, 参数越界返回 -1 */
	private static int countVisibleOptions(int from, int to) {
		// Counts visible options from "from" to "to", both inclusive, wrapping at optionCount.
		// Equal arguments give 1 or 0.
		if (from >= 0 && from <= GameData.optionCount - 1 && to >= 0 && to <= GameData.optionCount - 1) {
			int count = 0;
			int option = from;
			while (true) {
				if (isOptionVisible(option)) {
					count++;
				}
				if (option == to) {
					return count;
				}
				option = (option + 1) % GameData.optionCount;
			}
		}
		return -1;
	}

	/**
	 * Passing false keeps backgroundImage for a screen that returns to the menu.
	 */
	private static void releaseMenuImages(boolean releaseBackground) {
		if (releaseBackground) {
			backgroundImage = null;
		}
		logoImage = null;
		iconImage = null;
		ResourceLoader.releaseAll();
	}

	private static void drawMenu(boolean advance) {
		// Setting stateTimer to 0 (as handleMenuInput does on navigation) makes steps 0 to 4 clear
		// and repaint the whole screen. After that, step 4 invalidates only the ticker strip.
		if (!exitRequested && (fullRedraw || menuState < 5 && stateTimer == 0)) {
			screenGraphics.setColor(0);
			setClipRect(0, 0, SCREEN_W, SCREEN_H);
			screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
		}
		switch (menuState) {
			case 0:
				System.out.println("MENU_ONLY_BG");
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				// Anchor 33 is HCENTER|BOTTOM. Anchor 3 below is HCENTER|VCENTER.
				screenGraphics.drawImage(iconImage, 120, 318, 33);
				break;
			case 1:
				System.out.println("MENU_PRESS5");
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				screenGraphics.drawImage(iconImage, 120, 318, 33);
				screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
				// The prompt shows during the first 256 of every 512 units of currentTime.
				if ((currentTime & 0x1ffL) <= 255L) {
					drawText(0, 0, 120, 305, 33);
				}
				if (!anyKeyHeld() && !advanceRequested) {
					break;
				}
				advanceRequested = false;
				fadeCounter = 1;
				advance = true;
				finished = false;
				break;
			case 2:
				{
					System.out.println("MENU_FADE");
					fadeCounter--;
					if (fadeCounter < 0) {
						advance = true;
						fadeCounter = 0;
					}
					// The pending image is painted into backgroundImage once and then cleared, so
					// it persists in later frames.
					if (fadeImage != null) {
						backgroundImage.getGraphics().drawImage(fadeImage, 0, 0, 0);
						fadeImage = null;
					}
					screenGraphics.drawImage(backgroundImage, 0, 0, 0);
					screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
					break;
				}
			case 3:
				{
					System.out.println("MENU_ENTER_FRAME");
					if (ResourceLoader.getPlayingSound() < 0) {
						ResourceLoader.playSound(0, 1);
					}
					screenGraphics.drawImage(backgroundImage, 0, 0, 0);
					// The ticker moves between y 320 and 290 during step 3. Step 4 keeps it at
					// 290.
					drawTicker(easeOut(stateTimer, GameData.stepDurations[3], 320, 290), false);
					if (Settings.extraEnabled && extraOptionCount != 0 && anyCupUnlocked()) {
						drawScrollingOptions();
					} else {
						drawOptionList();
					}
					screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
					break;
				}
			case 4:
				{
					if (exitRequested) {
						break;
					}
					if (stateTimer != 0 && !fullRedraw) {
						setClipRect(0, 290, 240, 14);
					}
					screenGraphics.drawImage(backgroundImage, 0, 0, 0);
					drawTicker(290, true);
					if (stateTimer == 0 || fullRedraw) {
						screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
						screenGraphics.drawImage(iconImage, 120, 318, 33);
						if (Settings.extraEnabled && extraOptionCount != 0 && anyCupUnlocked()) {
							drawScrollingOptions();
						} else {
							drawOptionList();
						}
						drawBanner(188, false);
						fullRedraw = false;
					}
					int row;
					// 闪烁标记
					if (highlightY != 0 && !moreGamesSeen && (row = countVisibleOptions(firstIndex, 4) - 1) < 6) {
						screenGraphics.setClip(197, highlightY, 25, 12);
						if (blinkCounter % 6 < 3) {
							sprites[4].drawFrame(screenGraphics, 13, 220, highlightY, 0);
							break;
						}
						screenGraphics.drawImage(backgroundImage, 0, 0, 0);
						if (menuState == 4 && 4 == selectedIndex) {
							System.out.println("else");
							drawGradientBar(0, 90 + row * 20 - 3, 200, 20, true);
						}
						screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
					}
					break;
				}
			case 6:
				{
					System.out.println("MENU_CHANGESTATE");
					int target;
					// Targets 13 to 15 keep all menu images. Targets 17 and 19 release the title
					// and footer but keep the background. Every other target also drops the
					// background, and target 3 additionally frees pixelBuffer and the shared
					// sprite cache.
					if ((target = GameData.optionTargets[selectedIndex]) == 15) {
						setScreen(15);
						break;
					}
					if (target == 14) {
						setScreen(14);
						break;
					}
					if (target == 13) {
						setScreen(13);
						break;
					}
					if (target == 19) {
						releaseMenuImages(false);
						setScreenDelayed(18, 19);
						needsRedraw = true;
						break;
					}
					if (target == 17) {
						releaseMenuImages(false);
						setScreenDelayed(16, 17);
						menuLocked = false;
						break;
					}
					releaseMenuImages(true);
					if (target == 3) {
						unloadSprite(4);
						pixelBuffer = null;
						Sprite.sharedPixels = null;
					}
					setScreen(GameData.optionTargets[selectedIndex]);
					break;
				}
			default:
				break;
		}
		// A step advances when forced or when its timer reaches its duration. A duration of -1
		// never auto-advances. Steps at or past the end of stepDurations advance only when forced.
		if (advance || menuState < GameData.stepDurations.length && stateTimer >= GameData.stepDurations[menuState] && GameData.stepDurations[menuState] != -1) {
			if (fadeCounter == -1) {
				fadeCounter = 0;
			}
			stateTimer = 0;
			menuState++;
		}
		stateTimer++;
	}

	/** 半透明渐变条 */
	private static void drawGradientBar(int x, int y, int width, int height, boolean leftToRight) {
		// Needs pixelBuffer to hold at least width*height ints; the call in drawMenu uses 200x20 =
		// 4000. Alpha runs from 50 to 200 along x in the pointing direction, and pixels beyond a
		// diagonal edge are fully transparent.
		for (int index = 0; index < width * height; index++) {
			int col = index % width;
			int row = index / width;
			int alpha;
			if (leftToRight) {
				if (col > width - row + 1) {
					alpha = 0;
				} else {
					alpha = lerp(col, width, 50, 200);
				}
			} else if (col <= row + 1) {
				alpha = 0;
			} else {
				alpha = lerp(col, width, 200, 50);
			}
			pixelBuffer[index] = 0xffeeee | (alpha & 0xff) << 24;
		}
		// When pointing leftward, x is the right edge of the bar.
		drawRgb(screenGraphics, pixelBuffer, 0, width, leftToRight ? x : x - width, y, width, height, true);
	}

	private static void drawScrollingOptions() {
		int drawn = 0;
		int offsetX = 0;
		int y = 93;
		int option = firstIndex;
		// Draws exactly six visible options, starting at firstIndex and wrapping past the
		// last index. At least one option must be visible or this loop never ends.
		while (drawn < 6) {
			fontSprites[0].palette = 0;
			if (isOptionVisible(option)) {
				if (GameData.optionTypes[option] == 5) {
					fontSprites[0].palette = 2;
				}
				if (option == selectedIndex) {
					fontSprites[0].palette = 1;
				}
				if (menuState == 3) {
					// Each row's timer lags by its row index, so rows slide in one after another,
					// with 214 and 0 as the offset end points.
					offsetX = easeOut(stateTimer - drawn, GameData.stepDurations[menuState] - GameData.optionCount, 214, 0);
				}
				int x = 26 + offsetX;
				System.out.println(new StringBuffer().append("MENU_MAIN_NUM_OPTIONS=====").append(GameData.optionCount).toString());
				if (menuState == 4 && option == selectedIndex) {
					sprites[4].drawFrame(screenGraphics, 10, 0, y - 3, 0);
				}
				drawText(GameData.optionTypes[option], 0, x, y, 0);
				if (menuState == 4) {
					if (GameData.optionTypes[option] == 5) {
						highlightY = y;
					} else if (GameData.optionTypes[option] == 3) {
						fontSprites[1].palette = 0;
						// Anchor 24 is RIGHT|TOP, so the percentage ends at x 230.
						drawString(new StringBuffer().append(computeProgressPercent()).append("%").toString(), 1, 230, y + 2, 24);
					}
				}
				drawn++;
				y += 32;
			}
			option = (option + 1) % GameData.optionCount;
		}
		if (menuState == 4) {
			sprites[4].drawFrame(screenGraphics, 2, 100, 90, 0);
			sprites[4].drawFrame(screenGraphics, 5, 100, 270, 0);
		}
	}

	private static void drawOptionList() {
		int drawn = 0;
		int offsetX = 0;
		int y = 78;
		for (int option = 0; option < GameData.optionCount; option++) {
			fontSprites[0].palette = 0;
			if (isOptionVisible(option)) {
				if (GameData.optionTypes[option] == 5) {
					fontSprites[0].palette = 2;
				}
				if (option == selectedIndex) {
					fontSprites[0].palette = 1;
				}
				if (menuState == 3) {
					offsetX = easeOut(stateTimer - drawn, GameData.stepDurations[menuState] - GameData.optionCount, 214, 0);
				}
				int x = 26 + offsetX;
				int textY = 90 + drawn * 20;
				System.out.println(new StringBuffer().append("MENU_MAIN_NUM_OPTIONS=====").append(GameData.optionCount).toString());
				// 根据可见选项的组合画选中框
				if (menuState == 4 && option == selectedIndex) {
					if (!Settings.extraEnabled && extraOptionCount == 0 && !anyCupUnlocked()) {
						System.out.println("11111111111111111111111111111111111");
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 102, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 128, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 182, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 211, 0);
						}
					}
					if (Settings.extraEnabled && extraOptionCount == 0 && !anyCupUnlocked()) {
						System.out.println("2222222222222222222222");
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 127, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 181, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 236, 0);
						}
					}
					if (!Settings.extraEnabled && extraOptionCount != 0 && !anyCupUnlocked()) {
						System.out.println("333333333333333333333333333");
						if (option == 0) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 128, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 182, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 237, 0);
						}
					}
					if (!Settings.extraEnabled && extraOptionCount == 0 && anyCupUnlocked()) {
						System.out.println("444444444444444444444444444444444444");
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 127, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 181, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 236, 0);
						}
					}
					if (Settings.extraEnabled && extraOptionCount != 0 && !anyCupUnlocked()) {
						System.out.println("5555555555555555555555555555555555555");
						if (option == 0) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 127, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 266, 0);
						}
					}
					if (!Settings.extraEnabled && extraOptionCount != 0 && anyCupUnlocked()) {
						System.out.println("6666666666666666666666666666666666");
						if (option == 0) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 127, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 252, 0);
						}
					}
					if (Settings.extraEnabled && extraOptionCount == 0 && anyCupUnlocked()) {
						System.out.println("777777777777777777777777777777");
						if (option == 1) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 101, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 127, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(screenGraphics, 10, 0, 264, 0);
						}
					}
				}
				drawText(GameData.optionTypes[option], 0, x, y, 0);
				if (menuState == 4) {
					if (GameData.optionTypes[option] == 5) {
						highlightY = y;
					} else if (GameData.optionTypes[option] == 3) {
						fontSprites[1].palette = 0;
						drawString(new StringBuffer().append(computeProgressPercent()).append("%").toString(), 1, 230, textY, 24);
					}
				}
				drawn++;
				y += 27;
			}
		}
	}

	/** 底部滚动说明文字 */
	private static void drawTicker(int y, boolean drawText) {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, y, 240, 320 - y);
		sprites[4].drawFrame(screenGraphics, 9, 0, y, 0);
		// The text moves 2 px per frame from x 248. The period is (text width + 250) / 2 frames, so
		// the text fully leaves the screen before restarting. Example: width 150 gives a period of
		// 200 frames, ending at x -150.
		int period = (fontSprites[1].measure(ResourceLoader.getString(GameData.optionTextIds[selectedIndex])) + 240 + 10) / 2;
		if (drawText) {
			fontSprites[1].palette = 0;
			drawText(GameData.optionTextIds[selectedIndex], 1, 248 - stateTimer % period * 2, y + 5, 0);
		}
	}

	/** 按方向找最近的关卡 */
	private static int findNearestLevel(int direction) {
		// Directions 0 and 2 look for smaller and larger x, ranked by x distance only. Directions
		// 1 and 3 look for smaller and larger y, ranked by x plus y distance. Ties go to the
		// lowest index. Finding nothing in direction 0 returns 4, and in direction 2 returns 1.
		// Finding nothing in direction 1 or 3 keeps selectedIndex, because 999998 is below the
		// 999999 fill value.
		int[] distances = new int[5];
		for (int level = 0; level < distances.length; level++) {
			distances[level] = 999999;
		}
		int found = 0;
		switch (direction) {
			case 0:
				for (int level = 0; level < distances.length; level++) {
					if (entryStats[level][4] < entryStats[selectedIndex][4]) {
						distances[level] = Math.abs(entryStats[level][4] - entryStats[selectedIndex][4]);
						found++;
					}
				}
				if (found == 0) {
					return 4;
				}
				break;
			case 1:
				for (int level = 0; level < distances.length; level++) {
					if (entryStats[level][5] < entryStats[selectedIndex][5]) {
						distances[level] = Math.abs(entryStats[level][4] - entryStats[selectedIndex][4]) + Math.abs(entryStats[level][5] - entryStats[selectedIndex][5]);
					}
				}
				break;
			case 2:
				for (int level = 0; level < distances.length; level++) {
					if (entryStats[level][4] > entryStats[selectedIndex][4]) {
						distances[level] = Math.abs(entryStats[level][4] - entryStats[selectedIndex][4]);
						found++;
					}
				}
				if (found == 0) {
					return 1;
				}
				break;
			case 3:
				for (int level = 0; level < distances.length; level++) {
					if (entryStats[level][5] > entryStats[selectedIndex][5]) {
						distances[level] = Math.abs(entryStats[level][4] - entryStats[selectedIndex][4]) + Math.abs(entryStats[level][5] - entryStats[selectedIndex][5]);
					}
				}
				break;
			default:
				break;
		}
		int nearest = selectedIndex;
		int bestDistance = 999998;
		for (int level = 0; level < distances.length; level++) {
			if (bestDistance > distances[level]) {
				nearest = level;
				bestDistance = distances[level];
			}
		}
		return nearest;
	}

	/** 分步加载资源 */
	private static void loadCareerStep(int step) {
		// Runs one loading step per call, and menuState doubles as the step counter. A step that
		// throws is swallowed and menuState is not advanced, so the same step runs again on the
		// next call. Step 7 does nothing but advance. Step 15 ends loading with the change of
		// screen.
		try {
			System.out.println(new StringBuffer().append("FM : ").append(Runtime.getRuntime().freeMemory())
					.append(" Step : ").append(step).toString());
			clearScreen();
			// menuState is the current loading step, shown against a total of 15.
			drawGauge(0, 297, menuState, 15);
			switch (step) {
				case 0:
					{
						ResourceLoader.releaseAll();
						backgroundImage = null;
						logoImage = null;
						iconImage = null;
						loadIndex = 0;
						ResourceLoader.open("/2");
						ResourceLoader.loadBlock(0, languageIndex);
						ResourceLoader.close();
						break;
					}
				case 1:
					loadAreaEvents();
					loadTracks();
					loadBikes();
					break;
				case 2:
					{
						ResourceLoader.open("/7");
						background = ResourceLoader.loadImage(18);
						spriteImages = new Image[5];
						break;
					}
				case 3:
					backgroundImage = Image.createImage(SCREEN_W, SCREEN_H);
					backgroundImage.getGraphics().drawImage(ResourceLoader.loadImage(16), 0, 0, 0);
					tintImage(backgroundImage, 2048);
					break;
				case 4:
					if (loadIndex < 5) {
						spriteImages[loadIndex] = ResourceLoader.loadImage(entryStats[loadIndex][8]);
						spriteImages[loadIndex] = scaleImage(spriteImages[loadIndex], 240, 49);
						loadIndex++;
						// Undoing the advance makes step 4 repeat until all five level images are
						// loaded and scaled to 240x49. Resource "/7", opened in step 2, must stay
						// open until the close in step 5.
						menuState--;
					}
					break;
				case 5:
					{
						ResourceLoader.close();
						bounds = new byte[20][];
						slotPixels = new byte[20][];
						sharedPalettes = new int[20][];
						slotPaletteIds = new byte[20][];
						spritePaletteIds = new byte[23][];
						sharedPaletteCount = 0;
						break;
					}
				case 6:
					{
						ResourceLoader.open("/4");
						loadSpriteSlot(7, false);
						for (int font = 0; font < 2; font++) {
							buildBikeSprite(font);
						}
						unloadSprite(7);
						break;
					}
				case 8:
					loadSpriteSlot(6, true);
					break;
				case 9:
					loadSpriteSlot(12, true);
					break;
				case 10:
					loadSpriteSlot(9, true);
					break;
				case 11:
					loadSpriteSlot(11, true);
					break;
				case 12:
					loadSpriteSlot(10, true);
					break;
				case 13:
					loadSpriteSlot(4, true);
					break;
				case 14:
					loadSpriteSlot(8, true);
					ResourceLoader.close();
					break;
				case 15:
					allowBack = false;
					goingBack = false;
					scrollShift = 0;
					// Picks the locked, uncleared, non-excluded level with the lowest sort value
					// in column 3. It is unlocked only if money reaches its column 6 score
					// and no unlock has been shown yet. cheapestLevel stays 999999 when no
					// candidate exists, which the "< 5" test rejects.
					if (!isLevelExcluded(highlightIndex) && (nextState != 28 || lastCol != 3)) {
						highlightIndex = -1;
						int lowestCost = 999999;
						int cheapestLevel = 999999;
						for (int level = 0; level < 5; level++) {
							if (areaOfferStates[level] == 0 && unlockFlags[level] == 0 && entryStats[level][3] < lowestCost && !isLevelExcluded(level)) {
								lowestCost = entryStats[level][3];
								cheapestLevel = level;
							}
						}
						if (cheapestLevel < 5 && money >= entryStats[cheapestLevel][6] && !hadPrize) {
							highlightIndex = -1;
							areaOfferStates[cheapestLevel] = 1;
							hadPrize = true;
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
						}
					}
					updateProgress();
					if (highlightIndex != -1) {
						saveData[1] = (byte) highlightIndex;
					}
					// The last step switches to the queued screen (17 or 28), which resets the
					// selection, so the selection is set after it.
					applyNextScreen();
					// On the first visit with no target level, selection goes to option 3.
					// Otherwise it is restored from saveData[1].
					if (!menuLocked && highlightIndex == -1) {
						selectedIndex = 3;
						menuLocked = true;
						return;
					}
					selectedIndex = saveData[1];
					return;
				default:
					break;
			}
			menuState++;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * End of the map loader (step 15): an area whose price the player has reached (areaOfferStates 1,
	 * set just above) and that is still locked becomes highlightIndex, the area that the map
	 * offers to buy (menuState 3) and shakes. areaOfferStates then becomes 2 and is saved, so each area
	 * is offered once. A highlight kept from before stays.
	 */
	private static void updateProgress() {
		if (highlightIndex != -1) {
			return;
		}
		for (int level = 0; level < 5; level++) {
			if (areaOfferStates[level] == 1 && unlockFlags[level] == 0 && !isLevelExcluded(level)) {
				highlightIndex = level;
				areaOfferStates[level] = 2;
				persist(true);
				return;
			}
		}
	}

	private static boolean canUnlockLevel(int level) {
		if (money >= entryStats[level][6]) {
			return true;
		}
		return false;
	}

	private static boolean isLevelExcluded(int level) {
		// A negative level, such as highlightIndex -1, is never excluded. urlIgeEnabled excludes
		// only level 4.
		if (level < 0) {
			return false;
		}
		if (urlIgeEnabled) {
			if (4 == level) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static int countCollected() {
		int count = 0;
		for (int item = 0; item < 20; item++) {
			if (cellStamps[item] != 0) {
				count++;
			}
		}
		return count;
	}

	/** 每组4个, 前三个是否都已收集 */
	private static boolean isGroupPartlyComplete(int group) {
		// Group g covers items 4g to 4g+3; with 20 items the groups are 0 to 4. Unlike
		// isGroupComplete, an index out of range throws here.
		if (cellStamps[group * 4 + 0] != 0 && cellStamps[group * 4 + 1] != 0 && cellStamps[group * 4 + 2] != 0) {
			return true;
		}
		return false;
	}

	private static boolean isGroupComplete(int group) {
		try {
			// An index out of range counts as incomplete.
			if (cellStamps[group * 4 + 0] != 0 && cellStamps[group * 4 + 1] != 0 && cellStamps[group * 4 + 2] != 0 && cellStamps[group * 4 + 3] != 0) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}


   /**
   * Queues the screen that applyNextScreen switches to (as setScreenDelayed does, without leaving
   * this one). The map (17) goes straight to the garage (20): both use the map's resources, and
   * the garage returns to 17 without a loader.
   */
   private static void setNextScreen(int next) {
      nextState = next;
   }

   private static void drawDetailPanel() {
      sprites[8].drawFrame(screenGraphics, 1, 0, 119, 0);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 119, 240, 142);
      sprites[6].drawFrame(screenGraphics, 32, 0, 279, 0);
      sprites[6].drawFrame(screenGraphics, 30, 0, 119, 0);
      if (menuState == 10 || menuState == 13) {
         drawText(52 + eventRecords[saveData[1]][selectedIndex][0], 0, 120, 123, 1);
      }

      fontSprites[1].palette = 0;
      drawText(49, 1, 8, 263, 20);
      // The stored cost is multiplied by 1000 for display.
      drawNumber(1000 * eventRecords[saveData[1]][selectedIndex][3], 86, 0, 0, 235, 263, 8);
   }

   private static void drawLevelCards(int y) {
      sprites[6].drawFrame(screenGraphics, 27, 0, y, 0);
      y += 12;
      sprites[4].drawFrame(screenGraphics, 4, 0, y + 9, 0);
      sprites[4].drawFrame(screenGraphics, 3, 240, y + 9, 0);

      for (int i = 0; i < 4; i++) {
         // Cards start at x 22, 71, 121 and 170. Integer division spreads them over 198 pixels,
         // each 47 wide.
         int x = 21 + i * 198 / 4 + 1;
         int level = eventRecords[saveData[1]][i][0];
         screenGraphics.setColor(i == selectedIndex ? 16287752 : 4347489);
         screenGraphics.fillRect(x, y + 2, 47, 41);
         sprites[12].palette = 0;
         sprites[12].drawFrame(screenGraphics, 23, x, y, 0);
         sprites[12].palette = i == selectedIndex ? 0 : 1;
         sprites[12].drawFrame(screenGraphics, 13 + level * 2 + (i == selectedIndex ? 1 : 0), x, y, 0);
         // The clip is reset around each stamp so the sprite draws outside the card area.
         setClipRect(0, 0, SCREEN_W, SCREEN_H);
         // cellStamps holds four entries per stage, indexed stage * 4 + card. Five stages fill the
         // 20 slots counted in computeProgressPercent.
         sprites[6].drawFrame(screenGraphics, 22 + cellStamps[saveData[1] * 4 + i], x + 47, y + 41, 0);
         // The fourth card carries a lock overlay until its stage is complete.
         if (i == 3 && !isGroupPartlyComplete(saveData[1])) {
            sprites[6].drawFrame(screenGraphics, 26, x + 47, y + 41, 0);
         }

         setClipRect(0, 0, SCREEN_W, SCREEN_H);
      }

      if (menuState == 10) {
         drawText(52 + eventRecords[saveData[1]][selectedIndex][0], 0, 120, y + 57, 1);
      }
   }

   private static int computeProgressPercent() {
      int count = 0;
      int total = 0;
      int hits = 0;

      for (int i = 0; i < 20; i++) {
         if (cellStamps[i] != 0) {
            count++;
         }
      }

      // Stamps give up to 80 points and flags up to 20, each truncated on its own. For example, 10
      // of 20 stamps -> 40, plus 3 of 12 flags -> 5, total 45.
      int base = count * 80 / 20;

      // Level 0 of each lane is skipped, and lane 0 is not counted.
      for (int lane = 1; lane < 5; lane++) {
         for (int level = 1; level < levelCounts[lane]; level++) {
            total++;
            if (isFlagSet(lane, level)) {
               hits++;
            }
         }
      }

      return base + hits * 20 / total;
   }

   private static void drawFooterStats() {
      if (menuState == 2) {
         int x;
         // In state 2 the panel slides from x 240 to 90 over that state's duration.
         drawFramedRect(x = lerp(stateTimer, GameData.durations[menuState], 240, 90), 240 - 12, 147, 47, 0, -5671895);
         drawAreaCard(x, 240 - 12, selectedIndex);
      } else if (menuState == 5 || menuState == 8 || menuState == 14 || menuState == 15) {
         drawFramedRect(90, 240 - 12, 147, 47, 0, -5671895);
         drawAreaCard(90, 240 - 12, selectedIndex);
      } else if (menuState == 4) {
         drawFramedRect(90, 240 - 12, 147, 47, 0, -5671895);
         drawAreaCard(90, 240 - 12, previousIndex);
      }
   }

   private static void drawAreaCard(int x, int y, int index) {
      int stamp = 0;
      int carType = getCarType(index);

      // Shows the best stamp among the stage's four cards.
      for (int i = 0; i < 4; i++) {
         stamp = Math.max(stamp, cellStamps[index * 4 + i]);
      }

      if (isGroupComplete(index)) {
         sprites[6].drawFrame(screenGraphics, 22 + stamp, x + 147 - 2, y + 44 - 3, 0);
      }

      fontSprites[1].palette = 0;
      drawText(45, 1, x + 8, y + 8, 0);
      drawText(48, 1, x + 8, y + 8 + 12, 0);
      if (unlockFlags[index] == 0) {
         drawText(47, 1, x + 8, y + 8 + 24, 0);
      }

      // Frame 2 is used when the entry is not purchased and is either still locked or a boss entry
      // needing at least 5 progress.
      fontSprites[1].palette = (!canUnlockLevel(index) || isLevelExcluded(index))
            && unlockFlags[index] <= 0
            && (!isLevelExcluded(index) || countCollected() < 5)
         ? 2
         : 1;
      drawText(entryStats[index][2], 1, x + 50, y + 8, 0);
      drawText(carType, 1, x + 50, y + 8 + 12, 0);
      if (unlockFlags[index] > 0) {
         drawText(51, 1, x + 50, y + 8 + 24, 0);
      } else if (isLevelExcluded(index)) {
         drawText(50, 1, x + 50, y + 8 + 24, 0);
      } else {
         // Only entries neither purchased nor boss-locked show a price.
         drawNumber(entryStats[index][6], 86, 0, 1, x + 50, y + 8 + 24, 0);
      }
   }

   private static void drawMoneyStrip(int y) {
      // The strip below y is blanked only while it is on screen.
      if (y < 320) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, y, 240, 320 - y);
      }

      sprites[4].drawFrame(screenGraphics, 9, 0, y, 0);
      sprites[6].drawFrame(screenGraphics, 35, 0, y, 0);
      fontSprites[0].palette = 0;
      drawNumber(money, -1, 0, 0, 50, y + 3, 20);
      fontSprites[1].palette = 0;
      drawString(new StringBuffer().append(ResourceLoader.getString(38)).append(computeProgressPercent()).append("%").toString(), 1, 237, y + 5, 24);
   }

   private static void handleMapInput() {
      // Once premiumMessagePending is set, the cursor is pinned to entry 4 until tryStartPremium clears the
      // flag.
      if (premiumMessagePending) {
         selectedIndex = 4;
      }

      if (keyStates[11] < 0 && moneyCheatOn) {
         money += 5000;
      }

      // While unlockCheatOn, each press sets only the first entry not yet equal to 1.
      if (unlockCheatOn) {
         if (keyStates[10] < 0 && menuState == 5) {
            for (int i = 0; i < 5; i++) {
               if (unlockFlags[i] != 1) {
                  unlockFlags[i] = 1;
                  break;
               }
            }
         }

         if (keyStates[10] < 0 && menuState == 10) {
            for (int i = 0; i < 4; i++) {
               if (cellStamps[saveData[1] * 4 + i] != 1) {
                  cellStamps[saveData[1] * 4 + i] = 1;
                  break;
               }
            }
         }
      }

      // Dialog results: 1 confirms, -1 cancels, and 0 means still open.
      if (menuState == 6) {
         if (dialogResult == 1) {
            needsRedraw = true;
            // The cost is taken and the unlock is written before persist, so both are saved
            // together.
            money -= entryStats[selectedIndex][6];
            unlockFlags[selectedIndex] = 1;
            // A pending event dialog takes priority. Otherwise the flow goes straight to the level
            // screen in state 8.
            if (!tryTriggerEvent()) {
               quickRace = false;
               championshipRace = false;
               saveData[1] = (byte) selectedIndex;
               saveData[2] = 0;
               menuState = 8;
               stateTimer = 0;
               selectedIndex = 0;
            }

            persist(true);
         } else if (dialogResult == -1) {
            menuState = 5;
         }
      } else if (menuState == 7) {
         if (dialogResult == 1) {
            unlockFlags[4] = 1;
            premiumMessagePending = true;
            persist(true);
            Settings.url = GloftORDM.instance.getAppProperty("URL-IGE");
         } else if (dialogResult == -1) {
            menuState = 5;
         }
      }

      if (menuState == 5) {
         // One-shot messages are handled before navigation. Each switches to state 15 and ends
         // input for this frame.
         if (tryStartPremium() || tryShowTutorial()) {
            return;
         }

         // A negative key state counts as pressed throughout this method.
         if (keyStates[5] >= 0 && keyStates[13] >= 0) {
            if (keyStates[14] < 0) {
               menuState = 12;
            }
         } else {
            needsRedraw = true;
            if (unlockFlags[selectedIndex] > 0) {
               quickRace = false;
               championshipRace = false;
               saveData[1] = (byte) selectedIndex;
               saveData[2] = 0;
               menuState = 8;
               stateTimer = 0;
               selectedIndex = 0;
            } else if (isLevelExcluded(selectedIndex)) {
               // Boss entries need countCollected() of at least 5. They hand off through gameState
               // 28, which drawCareerMap skips.
               if (countCollected() >= 5) {
                  saveData[1] = (byte) selectedIndex;
                  gameState = 28;
                  menuState = 5;
                  selectedIndex = 0;
                  stateTimer = 0;
               } else {
                  menuState = 14;
                  showMessage(176, 1, -1);
               }
            } else if (canUnlockLevel(selectedIndex)) {
               byte[] dialog = concat(
                  concat(ResourceLoader.getText(177), formatNumberBytes(entryStats[selectedIndex][6], 86)),
                  ResourceLoader.getText(178)
               );
               menuState = 6;
               startDialog(dialog, 0, -1);
            } else {
               menuState = 14;
               showMessage(231, 1, -1);
            }
         }

         int target;
         if (keyStates[1] < 0) {
            if ((target = findNearestLevel(1)) != selectedIndex) {
               // State 4 marks a move, and previousIndex keeps the old card for the footer panel.
               menuState = 4;
               previousIndex = selectedIndex;
               selectedIndex = target;
               stateTimer = 0;
            }
         } else if (keyStates[3] >= 0 && !leftHeld) {
            if (keyStates[2] < 0) {
               if ((target = findNearestLevel(3)) != selectedIndex) {
                  menuState = 4;
                  previousIndex = selectedIndex;
                  selectedIndex = target;
                  stateTimer = 0;
               }
            } else if (keyStates[4] < 0 || rightHeld) {
               System.out.println(new StringBuffer().append("right.............................").append(selectedIndex).toString());
               rightHeld = false;
               if ((target = findNearestLevel(2)) != selectedIndex) {
                  System.out.println("right.............................*************");
                  menuState = 4;
                  previousIndex = selectedIndex;
                  selectedIndex = target;
                  stateTimer = 0;
               }
            }
         } else {
            System.out.println(new StringBuffer().append("left.............................").append(selectedIndex).toString());
            leftHeld = false;
            if ((target = findNearestLevel(0)) != selectedIndex) {
               System.out.println("left.............................*************");
               menuState = 4;
               previousIndex = selectedIndex;
               selectedIndex = target;
               stateTimer = 0;
            }
         }
      } else if (menuState == 10) {
         if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
            needsRedraw = true;
            // The fourth level can be chosen only after its stage is complete. Otherwise a message
            // opens and state 13 returns here via savedState.
            if (selectedIndex == 3) {
               if (isGroupPartlyComplete(saveData[1])) {
                  saveData[2] = (byte) selectedIndex;
                  // Moving from 10 to 11 makes drawCareerMap start the level.
                  menuState++;
                  stateTimer = 0;
                  selectedIndex = 0;
               } else {
                  showMessage(232, 1, -1);
                  savedState = menuState;
                  menuState = 13;
                  stateTimer = 0;
               }
            } else {
               saveData[2] = (byte) selectedIndex;
               menuState++;
               stateTimer = 0;
               selectedIndex = 0;
            }

            selectPressed = false;
            return;
         }

         if (keyStates[14] < 0) {
            // Going back sets state 9 with a full timer and goingBack. drawCareerMap then counts
            // down and returns to state 5 on this stage.
            menuState = 9;
            stateTimer = GameData.durations[menuState];
            goingBack = true;
            return;
         }

         if (keyStates[1] < 0 || keyStates[3] < 0) {
            stateTimer = 0;
            // Left wraps from 0 to 3, and right wraps from 3 to 0 through % 4.
            selectedIndex--;
            if (selectedIndex < 0) {
               selectedIndex = 3;
               return;
            }
         } else if (keyStates[2] < 0 || keyStates[4] < 0) {
            stateTimer = 0;
            selectedIndex++;
            selectedIndex %= 4;
            return;
         }
      } else if (menuState == 3) {
         // Any highlight that is missing or boss-locked falls back to the map.
         if (highlightIndex == -1 || isLevelExcluded(highlightIndex)) {
            menuState = 5;
            return;
         }

         if (popupPhase == 1) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || advanceRequested) {
               needsRedraw = true;
               advanceRequested = false;
               popupPhase = 2;
            }
         } else if (popupPhase == 2) {
            if (dialogResult == 1) {
               if (!isLevelExcluded(highlightIndex)) {
                  money -= entryStats[highlightIndex][6];
               }

               unlockFlags[highlightIndex] = 1;
               if (isLevelExcluded(highlightIndex)) {
                  unlockFlags[4] = 1;
                  premiumMessagePending = true;
                  persist(true);
                  Settings.url = GloftORDM.instance.getAppProperty("URL-IGE");
               } else {
                  menuState = 5;
               }

               highlightIndex = -1;
            } else if (dialogResult == -1) {
               menuState = 5;
               highlightIndex = -1;
            }
         }
      } else if (menuState == 13) {
         // Closing the message restores the state saved before it opened.
         if (dialogResult != 0) {
            menuState = (byte) savedState;
            stateTimer = 0;
         }
      } else if (menuState == 14) {
         if (dialogResult != 0) {
            menuState = 5;
            stateTimer = 0;
         }
      } else if (menuState == 15 && dialogResult != 0 && !tryTriggerEvent()) {
         menuState = 5;
      }
   }

   private static boolean tryTriggerEvent() {
      for (int i = 0; i < 3; i++) {
         // cupNoticeShown[i] makes each of the three row events fire only once.
         if (cupNoticeShown[i] == 0 && isCupUnlocked(i)) {
            cupNoticeShown[i] = 1;
            int mapId = cupTable[i][0];
            startDialog(concat(concat(ResourceLoader.getText(248), ResourceLoader.getText(mapId)), ResourceLoader.getText(247)), 1, -1);
            menuState = 15;
            return true;
         }
      }

      return false;
   }

   private static boolean tryShowTutorial() {
      for (int i = 0; i < 5; i++) {
         // areaNoticeShown[i] marks the message as shown. It is saved before display, so it is never
         // repeated.
         if (isGroupPartlyComplete(i) && areaNoticeShown[i] == 0) {
            areaNoticeShown[i] = 1;
            persist(true);
            showMessage(254, 1, -1);
            menuState = 15;
            return true;
         }
      }

      return false;
   }

   private static boolean tryStartPremium() {
      if (premiumMessagePending) {
         selectedIndex = 4;
         showMessage(172, 1, -1);
         menuState = 15;
         // Cleared and saved right away, so this message appears once.
         premiumMessagePending = false;
         persist(true);
         return true;
      } else {
         return false;
      }
   }

   private static void drawCharacterPanel(int y, int index) {
      imageIndex = index;
      sprites[4].drawFrame(screenGraphics, 7, 0, y, 0);
      // Mode 1 covers the map states (below 9, plus 14 and 15), and mode 0 covers the level
      // screen.
      int mode = menuState >= 9 && menuState != 15 && menuState != 14 ? 0 : 1;
      fontSprites[1].palette = 0;
      if (menuState != 14) {
         drawText(mode != 0 ? 39 : 40, 1, 2, y + 2, 20);
      } else {
         drawText(39, 1, 2, y + 2, 20);
      }

      setClipRect(0, 0, 240, 62);
      // Two copies 240 apart, clipped to 62 rows, let the strip scroll without a gap.
      screenGraphics.drawImage(spriteImages[index], animationTick % 240, y + 13, 0);
      screenGraphics.drawImage(spriteImages[index], animationTick % 240 - 240, y + 13, 0);
      setClipRect(0, 0, SCREEN_W, SCREEN_H);
      screenGraphics.setColor(11314330);
      screenGraphics.drawLine(0, y + 62, 240, y + 62);
      if (menuState != 9) {
         if (mode != 0) {
            sprites[6].drawFrame(screenGraphics, 30, 0, y + 62, 0);
         } else {
            sprites[6].drawFrame(screenGraphics, 34, 0, y + 62, 0);
         }
      }

      fontSprites[0].palette = 0;
      if (menuState != 9) {
         drawText(entryStats[index][mode != 0 ? 1 : 2], 0, 120, y + (mode != 0 ? 67 : 57), 17);
      }
   }

   // Rotating outline: each profile byte holds a radius (low 5 bits) and a height (upper bits),
   // projected with fixed-point math and shaded by depth.
   private static void drawWireframeModel() {
      int prevX = 0;
      int prevY = 0;
      byte[] profile = eventProfiles[saveData[1]][selectedIndex];
      int[] stats = eventRecords[saveData[1]][selectedIndex];

      for (int step = 0; step <= 32; step++) {
         // Adding step before the shift advances the angle 64 units per step. With the 2048-entry
         // table masked by ANG_MASK, 32 steps of 64 make exactly one turn.
         int angle = (int) (frameTime >> 8) + step << 6;
         // Step 32 wraps back to vertex 0, so the last segment closes the outline. Step 0 only
         // seeds prevX/prevY.
         int vertex = step & 31;
         // The low 5 bits (0..31) become 12-bit fixed point, where 7 maps to 4096, i.e. 1.0. At
         // most 31 * 4096 / 7 = 18139.
         int radius = (profile[vertex] & 31) * 4096 / 7;
         // The byte is signed, so the upper bits give -4..3. Subtracting 1 and shifting by 12 then
         // 2 yields quarter units, e.g. 3 -> -(2 << 10) = -2048.
         int height = -((profile[vertex] >> 5) - 1 << 12 >> 2);
         int px = radius * ResourceLoader.cosTable[angle & ANG_MASK] >> 12;
         // Indexing at 512 - angle is a quarter turn away from the cosine, giving the sine for
         // depth.
         int pz = radius * ResourceLoader.cosTable[512 - angle & ANG_MASK] >> 12;
         int py = height + (pz >> 1);
         // Perspective divisor with 2^26 / 2^15 = 2048 at pz = 0. Radius tops out near 18139, so
         // while table values stay within ±4096 the divisor stays positive.
         int scale = 67108864 / (pz + 32768);
         int sx = 120 + (scale * px * 32 >> 12 >> 12);
         int sy = 190 - (scale * py * 32 >> 12 >> 12);
         if (step > 0) {
            // Brightness runs from 2048 to 4096, i.e. half to full. Nearer points, with a larger
            // scale, are lit more.
            int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
            // Each colour channel from stats[8..10] is scaled by the shade and packed as 0xRRGGBB.
            screenGraphics.setColor(
               (stats[8] * shade >> 12 << 16) + (stats[9] * shade >> 12 << 8) + (stats[10] * shade >> 12)
            );
            screenGraphics.drawLine(prevX, prevY, sx, sy);
            // The four offset copies thicken the line to about three pixels.
            screenGraphics.drawLine(prevX, prevY + 1, sx, sy + 1);
            screenGraphics.drawLine(prevX + 1, prevY, sx + 1, sy);
            screenGraphics.drawLine(prevX, prevY + 2, sx, sy + 2);
            screenGraphics.drawLine(prevX + 2, prevY, sx + 2, sy);
         }

         prevX = sx;
         prevY = sy;
      }
   }

   private static void drawCareerMap() {
      if (gameState == 28) {
         return;
      }

      // scrollShift is always 0 here, so the backdrop and markers draw unshifted.
      scrollShift = 0;
      switch (menuState) {
         case 2:
            menuState = 2;
            break;
         case 4:
         case 5:
            // States 4 and 5 both settle on 5.
            System.out.println(new StringBuffer().append("s_menuIndex.......................").append(selectedIndex).toString());
            menuState = 5;
            // The full map is redrawn only on the first frame or when fullRedraw asks.
            // Other frames repaint just the character panel over it.
            if (stateTimer == 1 || fullRedraw) {
               screenGraphics.setColor(658023);
               screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
               drawBackdrop(scrollShift);
               screenGraphics.setColor(16777215);

               for (int i = 0; i < 5; i++) {
                  int jitterX;
                  int jitterY;
                  // Only a highlighted entry that is still locked shakes.
                  if (i == highlightIndex && unlockFlags[i] == 0) {
                     jitterX = ResourceLoader.random(-1, 2);
                     jitterY = ResourceLoader.random(-1, 2);
                  } else {
                     jitterX = 0;
                     jitterY = 0;
                  }

                  int frameNo = unlockFlags[i] == 1 ? 0 : 5;
                  sprites[6].drawAnimation(
                     screenGraphics, frameNo, 0, scrollShift + entryStats[i][4] + jitterX, jitterY + 102 + entryStats[i][5], 0
                  );
               }

               screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
               screenGraphics.drawLine(entryStats[selectedIndex][4], 0, entryStats[selectedIndex][4], 320);
               sprites[6].drawAnimation(screenGraphics, 4, stateTimer % 8, 0, 160, 0);
               sprites[6].drawAnimation(screenGraphics, 3, stateTimer % 8, 240, 160, 0);

               drawMoneyStrip(279);
               drawFooterStats();

               drawBanner(188, false);
               drawBanner(190, true);

               fullRedraw = false;
            }

            drawCharacterPanel(0, selectedIndex);
            break;
         case 6:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimation(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimation(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
            screenGraphics.drawLine(entryStats[selectedIndex][4], 0, entryStats[selectedIndex][4], 320);
            drawMoneyStrip(279);
            drawCharacterPanel(0, selectedIndex);
            drawDialog();
            drawFooterStats();
            break;
         case 7:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
            screenGraphics.drawLine(120, 0, 120, 320);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimation(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimation(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            drawMoneyStrip(279);
            drawCharacterPanel(0, selectedIndex);
            drawDialog();
            drawFooterStats();
            break;
         case 8:
         // 8 and 9 deliberately fall through to 10, so the whole level screen draws as state 10.
         case 9:
            menuState = 9;
         case 10:
            menuState = 10;
            drawLevelCards(62);
            drawCharacterPanel(0, saveData[1]);
            drawDetailPanel();
            drawWireframeModel();
            drawMoneyStrip(279);
            drawBanner(188, false);
            drawBanner(190, true);
            break;
         case 11:
            allowBack = true;
            cursorState = new int[4];
            cursorState[0] = saveData[0];
            setNextScreen(20);
            applyNextScreen();
            break;
         case 12:
            background = null;
            spriteImages = null;
            unloadSprite(6);
            unloadSprite(8);
            clearBuffers();
            setScreenDelayed(6, 11);
            // Returning skips the tick and timer update after the resources are released.
            return;
         case 13:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);
            drawLevelCards(62);
            drawDetailPanel();
            drawCharacterPanel(0, saveData[1]);
            drawWireframeModel();
            drawMoneyStrip(279);
            drawDialog();
            break;
         case 14:
         case 15:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimation(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimation(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            drawMoneyStrip(279);
            drawCharacterPanel(0, selectedIndex);
            drawFooterStats();
            drawDialog();
            break;
         default:
            break;
      }

      animationTick++;
      if (!goingBack) {
         // States with a duration other than -1 advance on their own when it runs out. The last
         // three table entries never auto-advance.
         if (menuState < GameData.durations.length - 3
            && stateTimer >= GameData.durations[menuState]
            && GameData.durations[menuState] != -1) {
            menuState++;
            stateTimer = 0;
         }

         stateTimer++;
      } else {
         // A back countdown runs the timer down from the state 9 duration and then restores the
         // map on the stage just left.
         stateTimer--;
         if (stateTimer < 0) {
            menuState = 5;
            selectedIndex = saveData[1];
            stateTimer = 0;
            goingBack = false;
         }
      }
   }

   private static void drawBackdrop(int x) {
      screenGraphics.drawImage(background, x, 102, 0);
      // Extra copies on either side keep the backdrop filled whenever x is off zero.
      if (x > 0) {
         screenGraphics.drawImage(background, x - background.getWidth(), 102, 0);
      }

      if (x < background.getWidth()) {
         screenGraphics.drawImage(background, x + background.getWidth(), 102, 0);
      }
   }


  private static void handleGarageInput()
  {
    // Java % keeps the sign of the left operand, so adding 2 and taking % 2 again folds any cursor
    // value to 0 or 1. For example, -3 gives -1 and then 1.
    saveData[0] = ((byte)((cursorState[0] % 2 + 2) % 2));

    if ((keyStates[11] < 0) && (moneyCheatOn))
    {
      money += 5000;
    }
    if ((keyStates[10] < 0) && (unlockCheatOn))
    {
      if (menuState == 2)
        bikeUnlockFlags[1] = 1;
      if ((menuState == 5) && (mode < 4))
      {
        // applyStageAction reads unlockRewards[mode - 1], so mode must be raised first. The mode < 4
        // guard keeps that row index at most 3.
        mode = ((byte)(mode + 1));
        applyStageAction();
      }
    }
    if (menuState == 2)
    {
      if (dialogResult != 0)
      {
        // Keys 5 and 13 or a pending selectPressed all count as select. A negative key state is
        // taken as a press throughout.
        if ((keyStates[5] < 0) || (keyStates[13] < 0) || (selectPressed))
        {
          switch (cursorState[1])
          {
          case 0:
            // Options 0 and 1 need the current variant unlocked. Otherwise message 234 shows and
            // nothing else changes.
            if (bikeUnlockFlags[saveData[0]] == 1)
            {
              // Dropping both image references before the screen switch lets them be garbage
              // collected.
              background = null;
              spriteImages = null;

              setScreen(34);
              break; }
            showMessage(234, 1, -1);
            break;
          case 1:
            if (bikeUnlockFlags[saveData[0]] == 1)
            {
              menuState = 3;
              stateTimer = 0;
              cursorState[2] = 0;
              listTop = tabListTops[0];
              break; }
            showMessage(234, 1, -1);
            break;
          case 2:
            setScreen(17);
            selectedIndex = saveData[1];
            break;
          }

          selectPressed = false;
          needsRedraw = true;
        }
        else if (keyStates[14] < 0)
        {
          needsRedraw = true;
          menuState = 6;
        }
        if (keyStates[3] < 0)
        {
          // Only the parity of cursorState[0] is read, so wrapping 0 to 3 gives the same parity as
          // -1. Moving right never wraps, for the same reason.
          if ((2 == menuState) && (cursorState[0] <= 0))
          {
            cursorState[0] = 3;
          }
          else {
            cursorState[0] -= 1;
          }
          menuState = 1;
          stateTimer = 0;
        }
        else if (keyStates[4] < 0)
        {
          cursorState[0] += 1;
          menuState = 1;
          stateTimer = 0;
        }
        else if (keyStates[2] < 0)
        {
          stateTimer = 0;
          cursorState[1] += 1;
          if (cursorState[1] > 2)
          {
            cursorState[1] = 2;
          }
        }
        else if (keyStates[1] < 0)
        {
          stateTimer = 0;
          cursorState[1] -= 1;
          // Without allowBack, option 0 cannot be reached.
          if (cursorState[1] < (allowBack ? 0 : 1))
          {
            cursorState[1] = (allowBack ? 0 : 1);
          }
        }
      }
    }
    else if (menuState == 5)
    {
      if (keyStates[14] < 0)
      {
        needsRedraw = true;
        restoreState();
        menuState = 2;

        cellSelected = false;
        stateTimer = 0;
        return;
      }
      else if ((keyStates[5] < 0) || (keyStates[13] < 0) || (selectPressed))
      {
        selectPressed = false;

        needsRedraw = true;
        // Tab 5 has no item list, so select there returns to menu state 2.
        if (cursorState[2] == 5)
        {
          menuState = 2;
          stateTimer = 0;
        }
        else if (cellSelected)
        {
          // second press on a selected cell buys it if needed, then applies it
          cellSelected = false;
          // The entry is bought only if it is not owned and is affordable. It is applied only if
          // it is owned after that, so an unaffordable second press just clears the selection.
          if ((!isFlagSet(cursorState[2], cursorState[3])) && (canAfford(cursorState[2], cursorState[3])))
          {
            spendItem(cursorState[2], cursorState[3]);
          }
          if (isFlagSet(cursorState[2], cursorState[3]))
          {
            snapshotState();
          }
        }
        else
        {
          // An owned entry is applied and saved on the first press. An affordable one is only
          // marked and blinks until a second press. Otherwise nothing happens.
          if (isFlagSet(cursorState[2], cursorState[3]))
          {
            snapshotState();
            persist(true);
          }
          else if (canAfford(cursorState[2], cursorState[3]))
          {
            cellSelected = true;
          }
        }

        stateTimer = 0;
        return;
      }
      else if (keyStates[4] < 0)
      {
        restoreState();
        // Tabs wrap through 0 to 5 in both directions, and every change clears a marked entry.
        if (cursorState[2] < 5)
        {
          cursorState[2] += 1;
          cellSelected = false;
        }
        else
        {
          cursorState[2] = 0;
          cellSelected = false;
        }

        stateTimer = 0;
        // tabListTops may be shorter than the six tabs. Past its end, listTop keeps its old
        // value instead of the lookup throwing.
        if (cursorState[2] < tabListTops.length)
        {
          listTop = tabListTops[cursorState[2]];
        }
        return;
      }
      if (keyStates[3] < 0)
      {
        restoreState();
        if (cursorState[2] > 0)
        {
          cursorState[2] -= 1;
          cellSelected = false;
        }
        else
        {
          cursorState[2] = 5;
          cellSelected = false;
        }

        stateTimer = 0;
        if (cursorState[2] < tabListTops.length)
        {
          listTop = tabListTops[cursorState[2]];
        }
        return;
      }

      if ((keyStates[2] < 0) && (cursorState[2] < 5))
      {
        // At the last entry of the tab, returning here leaves stateTimer untouched, so no redraw
        // is forced.
        if (cursorState[3] >= levelCounts[cursorState[2]] - 1)
          return;
        cursorState[3] += 1;
        cellSelected = false;
        stateTimer = 0;
        // The list shows five rows starting at listTop. Moving past the last visible row
        // shifts the window by one: with top 0 and cursor 5, the top becomes 1 and rows 1 to 5
        // show.
        if (cursorState[3] > listTop + 5 - 1)
        {
          listTop += 1;
        }
        // The row chosen on each tab is kept in carSetup. drawGarage reads it back into
        // cursorState[3] when the tab is redrawn or switched.
        carSetup[cursorState[2]] = ((byte)cursorState[3]);
      }
      else if ((keyStates[1] < 0) && (cursorState[2] < 5))
      {
        if (cursorState[3] <= 0)
          return;
        cursorState[3] -= 1;
        cellSelected = false;
        stateTimer = 0;
        // Moving above the top visible row scrolls the window up by one.
        if (cursorState[3] < listTop)
        {
          listTop -= 1;
        }
        carSetup[cursorState[2]] = ((byte)cursorState[3]);
      }
    }
  }

  private static void applyStageAction()
  {
    // Column 1 of the row picks the action and columns 2 and 3 are its arguments. rewardUnlocked is set
    // only when something changes, so repeating an action does nothing.
    switch (unlockRewards[(mode - 1)][1])
    {
    case 0:
      if (bikeUnlockFlags[unlockRewards[(mode - 1)][2]] != 1)
      {
        rewardUnlocked = true;
        bikeUnlockFlags[unlockRewards[(mode - 1)][2]] = 1;
      }

      break;
    case 1:
      if (!isFlagSet(unlockRewards[(mode - 1)][2], unlockRewards[(mode - 1)][3]))
      {
        setFlag(unlockRewards[(mode - 1)][2], unlockRewards[(mode - 1)][3]);
        rewardUnlocked = true;
      }
      break;
    case 2:
      if (!bonusCollected)
      {
        bonusCollected = true;
        rewardUnlocked = true;
        if (Settings.extraEnabled)
          bonusUnlocked = true;
      }
      break;
    default:
      break;
    }
  }

  private static void drawBikeStats(int y)
  {
    fontSprites[1].palette = 0;
    sprites[6].drawFrame(screenGraphics, 28, 0, y, 0);
    sprites[4].drawFrame(screenGraphics, 7, 0, y, 0);

    drawText(41, 1, 2, y + 2, 0);

    fontSprites[1].palette = 0;

    drawText(197, 1, 10, y + 210, 4);
    drawText(198, 1, 10, y + 210 + 17, 4);
    drawText(199, 1, 10, y + 210 + 34, 4);
    drawText(200, 1, 10, y + 210 + 51, 4);

    // Adding 20000 keeps the row index non-negative for cursor values down to -20000. Only its
    // parity picks the row.
    short[] baseStats = bikeStats[(cursorState[0] + 20000) % 2];

    int variant = cursorState[0] % 2;

    variant = (variant < 0 ? -variant : variant) % 2;

    int[] setupWeights = new int[4];
    int[] maxedWeights = new int[4];
    int[] stockWeights = new int[4];
    byte[] stockLevels = { 0, 0, 0, 0, 0 };

    computeWeights(maxedWeights);

    computeTotals(stockWeights, stockLevels);

    computeTotals(setupWeights, carSetup);

    computeTotals(upgradeWeights, equippedSetup);

    int stockFr = applyWeight(baseStats[0], 0, stockWeights);
    int stockBk = applyWeight(baseStats[1], 1, stockWeights);
    int stockSec = applyWeight(baseStats[2], 2, stockWeights);
    int stockLap = applyWeight(baseStats[3], 3, stockWeights);

    // The 0 and 3 values are lowered by 5% and the 1 and 2 values raised by 5%, so 200 becomes 190
    // or 210. These become the bars' fullVal.
    stockFr = stockFr * 95 / 100;
    stockBk = stockBk * 105 / 100;
    stockSec = stockSec * 105 / 100;
    stockLap = stockLap * 95 / 100;

    int maxedFr = applyWeight(baseStats[0], 0, maxedWeights);
    int maxedBk = applyWeight(baseStats[1], 1, maxedWeights);
    int maxedSec = applyWeight(baseStats[2], 2, maxedWeights);
    int maxedLap = applyWeight(baseStats[3], 3, maxedWeights);

    int frToWeight = applyWeight(baseStats[0], 0, upgradeWeights);
    int bkToWeight = applyWeight(baseStats[1], 1, upgradeWeights);
    int secToWeight = applyWeight(baseStats[2], 2, upgradeWeights);
    int lapToWeight = applyWeight(baseStats[3], 3, upgradeWeights);

    int setupFr = applyWeight(baseStats[0], 0, setupWeights);
    int setupBk = applyWeight(baseStats[1], 1, setupWeights);
    int setupSec = applyWeight(baseStats[2], 2, setupWeights);
    int setupLap = applyWeight(baseStats[3], 3, setupWeights);

    if (menuState == 2)
    {
      sprites[4].drawFrame(screenGraphics, 10, 120, y + 46 + 17 * cursorState[1] - 5, 0);
      fontSprites[1].palette = (cursorState[1] == 0 ? 1 : 0);
      drawText(42, 1, 145, y + 46, 0);
      fontSprites[1].palette = (cursorState[1] == 1 ? 1 : 0);
      drawText(43, 1, 145, y + 46 + 17, 0);
      fontSprites[1].palette = (cursorState[1] == 2 ? 1 : 0);
      drawText(44, 1, 145, y + 46 + 34, 0);
    }

    fontSprites[0].palette = 0;
    drawText(bikeTable[variant][1], 0, 120, y + 22, 1);

    fontSprites[1].palette = 0;
    // The bars are drawn in the order 0, 34, 17, 51, but each offset matches its text row from 197
    // to 200.
    drawStatBar(80, y + 210 - 1, frToWeight, setupFr - frToWeight, stockFr, maxedFr, false);
    drawStatBar(80, y + 210 + 34 - 1, secToWeight, setupSec - secToWeight, stockSec, maxedSec, true);
    drawStatBar(80, y + 210 + 17 - 1, bkToWeight, setupBk - bkToWeight, stockBk, maxedBk, true);
    drawStatBar(80, y + 210 + 51 - 1, lapToWeight, setupLap - lapToWeight, stockLap, maxedLap, false);

    // first value is shown either as is or converted by 1000/1609
    drawNumber(metricUnits ? setupFr : setupFr * 1000 / 1609, metricUnits ? 82 : 83, 0, 1, 186, y + 210, 0);
    drawNumber(setupBk, 84, 1, 1, 186, y + 210 + 17, 0);
    drawNumber(setupSec, 84, 1, 1, 186, y + 210 + 34, 0);
    drawNumber(setupLap, 85, 0, 1, 186, y + 210 + 51, 0);
  }

  private static void drawGarageBike(int y) { int transX = 0;
    int transY = 0;

    int variant = cursorState[0] % 2;

    variant = (variant < 0 ? -variant : variant) % 2;

    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, y, 240, 319);

    // In state 3, transY eases over the first half of the duration. transX stays 0 until halfway,
    // then eases over the second half. Later states hold transX at 50.
    if (menuState == 3) {
      transX = stateTimer < GameData.stateDurations[menuState] / 2 ? 0 : easeOut(stateTimer - GameData.stateDurations[menuState] / 2, GameData.stateDurations[menuState] / 2, 0, 50);

      transY = easeOut(stateTimer, GameData.stateDurations[menuState] / 2, 0, -50);
    }
    else if (menuState == 2) {
      transX = 0;
    }
    else if (menuState > 3) {
      transX = 50;
      transY = 0;
    }

    sprites[8].drawFrame(screenGraphics, 0, 0, 102, 0);

    // Even image ids are used when the variant is unlocked in state 2 or in any later state, odd
    // ids otherwise.
    int imageId = menuState == 2 && bikeUnlockFlags[variant] == 1 || menuState >= 3 ? equippedSetup[0] * 2 : equippedSetup[0] * 2 + 1;

    drawTileWithModel((cursorState[0] + 2) % 2, 4096, 120 + transX, 180 + transY, 0, imageId);
  }

  private static void drawPageList(int y, int x) { int index = cursorState[2];
    if (cursorState[3] > 0)
    {
      sprites[4].drawFrame(screenGraphics, 2, x + 15, y + 30, 0);
    }
    if (cursorState[3] < levelCounts[cursorState[2]] - 1)
    {
      // The down arrow sits below the last visible row, at most five rows down.
      sprites[4].drawFrame(screenGraphics, 5, x + 15, y + 30 - 5 + 18 * (levelCounts[index] > 5 ? 5 : levelCounts[index]), 0);
    }

    // In state 5 the window top is pulled up to the cursor so the cursor row stays visible.
    if ((listTop > cursorState[3]) && (menuState == 5))
    {
      listTop = cursorState[3];
    }
    for (int i = listTop; i < listTop + 5; i++) {
      if ((i == cursorState[3]) && (menuState == 5))
      {
        sprites[4].drawFrame(screenGraphics, 10, x - 7, y + 30 + 18 * (i - listTop) - 3, 0);
      }
      // Row states are tested in order: free and unset, the entry equal to equippedSetup for this
      // tab, owned, affordable with its cost in palette 1, and otherwise its cost in palette 2.
      if (isFreeUnset(index, i))
      {
        fontSprites[1].palette = 0;
        drawText(upgradeLevelNameIds[index][i], 1, 17 + x, y + 30 + 18 * (i - listTop), 0);
        fontSprites[1].palette = 2;
        drawText(96, 1, 86 + x, y + 30 + 18 * (i - listTop), 0);
      }
      else if (i == equippedSetup[index])
      {
        fontSprites[1].palette = 0;
        drawText(upgradeLevelNameIds[index][i], 1, 17 + x, y + 30 + 18 * (i - listTop), 0);
        fontSprites[1].palette = 0;

        drawText(97, 1, 86 + x, y + 30 + 18 * (i - listTop), 0);
      }
      else if (isFlagSet(index, i))
      {
        fontSprites[1].palette = 1;
        drawText(upgradeLevelNameIds[index][i], 1, 17 + x, y + 30 + 18 * (i - listTop), 0);
        drawText(94, 1, 86 + x, y + 30 + 18 * (i - listTop), 0);
      }
      else if (canAfford(index, i))
      {
        fontSprites[1].palette = 0;
        drawText(upgradeLevelNameIds[index][i], 1, 17 + x, y + 30 + 18 * (i - listTop), 0);
        fontSprites[1].palette = 1;

        drawNumber(costs[index][i], 86, 0, 1, 86 + x, y + 30 + 18 * (i - listTop), 0);
      }
      else
      {
        fontSprites[1].palette = 0;
        drawText(upgradeLevelNameIds[index][i], 1, 17 + x, y + 30 + 18 * (i - listTop), 0);
        fontSprites[1].palette = 2;
        drawNumber(costs[index][i], 86, 0, 1, 86 + x, y + 30 + 18 * (i - listTop), 0);
      }
    }
  }

  private static void drawStatBar(int x, int y, int baseVal, int modifier, int fullVal, int bonus, boolean inverted)
  {
    int barWidth = 68;

    // The base fill scales baseVal - fullVal onto 68 pixels over the span bonus - fullVal. For
    // example, fullVal 100, bonus 200 and baseVal 150 give 34. bonus must differ from fullVal or
    // the integer division throws.
    int baseWidth = barWidth * (baseVal - fullVal) / (bonus - fullVal);

    // This is the width of the modifier segment: the scaled end of baseVal + modifier minus the
    // base width. With the numbers above and modifier 20, (170 - 100) * 68 / 100 = 47, so 13
    // pixels.
    int modifierWidth = (baseVal + modifier - fullVal) * barWidth / (bonus - fullVal) - baseWidth;

    sprites[6].drawFrame(screenGraphics, 36, x, y, 0);

    screenGraphics.setColor(7961468);
    screenGraphics.fillRect(x, y - 2, baseWidth + modifierWidth, 11);

    screenGraphics.drawLine(x, y - 1 - 1, x + barWidth + 8, y - 1 - 1);

    screenGraphics.drawLine(x, y - 1 + 9, x + barWidth + 8 + 4, y - 1 + 9);

    screenGraphics.drawLine(x + barWidth + 8, y - 1, x + barWidth + 8 + 4, y - 1 + 9);

    screenGraphics.drawLine(x + barWidth + 8 + 1, y - 1, x + barWidth + 8 + 5, y - 1 + 9);

    screenGraphics.drawLine(x + barWidth + 8 + 2, y - 1, x + barWidth + 8 + 6, y - 1 + 9);

    screenGraphics.setClip(x, y - 1, barWidth + 8 + 3, 8);
    // The red underlay is drawn when the modifier's sign runs against inverted: negative on plain
    // bars, positive on bonus bars.
    if (((!inverted) && (modifier < 0)) || ((inverted) && (modifier > 0)))
    {
      screenGraphics.setColor(16711680);
      screenGraphics.fillRect(x, y, baseWidth, 8);

      drawLineTriangle(x + baseWidth, y, x + baseWidth, y + 9 - 2, x + baseWidth + 4, y + 9 - 2);
    }
    // The clip goes back to the full 240 by 320 screen so the outline strip can be cleared, then
    // it is narrowed to the bar again.
    screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(x, y - 1, baseWidth + modifierWidth, 9);
    screenGraphics.setClip(x, y - 1, barWidth + 8 + 3, 8);

    screenGraphics.setColor(15769600);
    screenGraphics.fillRect(x, y, baseWidth + modifierWidth, 7);

    setTrendColor(inverted, modifier);
    screenGraphics.fillRect(x + baseWidth, y, modifierWidth, 7);

    drawLineTriangle(x + baseWidth + modifierWidth, y, x + baseWidth + modifierWidth, y + 9 - 3, x + baseWidth + modifierWidth + 4, y + 9 - 3);

    // The marker triangle sits at the base end when the modifier's sign agrees with inverted,
    // otherwise at the end of the modified segment.
    if (((!inverted) && (modifier > 0)) || ((inverted) && (modifier < 0)))
    {
      screenGraphics.setColor(15769600);

      drawLineTriangle(x + baseWidth, y, x + baseWidth, y + 9 - 3, x + baseWidth + 4, y + 9 - 3);
    }
    else
    {
      screenGraphics.setColor(15769600);

      drawLineTriangle(x + baseWidth + modifierWidth, y, x + baseWidth + modifierWidth, y + 9 - 3, x + baseWidth + modifierWidth + 4, y + 9 - 3);
    }

    screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
  }

  private static void drawTabBar(int y) {
    int selection = cursorState[2];

    sprites[6].drawFrame(screenGraphics, 29, 0, y, 0);

    fontSprites[1].palette = 0;
    sprites[4].drawFrame(screenGraphics, 7, 0, y, 0);
    drawText(43, 1, 2, y + 2, 20);
    int tabX = 4;
    // There are six tabs, 39 pixels apart from x 4. Each uses frame i * 2, plus 1 when selected.
    for (int i = 0; i <= 5; i++) {
      screenGraphics.setColor(i == selection ? 16287752 : 4347489);

      screenGraphics.fillRect(tabX + 1, y + 25, 36, 31);
      sprites[12].palette = 0;
      sprites[12].drawFrame(screenGraphics, 12, tabX, y + 25, 0);
      sprites[12].palette = (i == selection ? 0 : 1);
      sprites[12].drawFrame(screenGraphics, 0 + i * 2 + (selection == i ? 1 : 0), tabX, y + 25, 0);
      tabX += 39;
    }
    if (cursorState[2] == 5)
    {
      drawText(190, 0, 120, y + 60, 1);
    }
    else {
      drawText(upgradeNameIds[cursorState[2]], 0, 120, y + 60, 1);
    }
  }

  private static void drawGarage()
  {
    switch (menuState) {
    case 0:
    case 1:
      menuState = 1;
      // falls through
    case 2:
      menuState = 2;
      // A full redraw happens on a state's first frame or when fullRedraw is set. The flag
      // is cleared only once stateTimer is non-zero, so a forced redraw also covers the next
      // frame.
      if ((stateTimer == 0) || (fullRedraw) || (dialogResult == 0))
      {
        if ((stateTimer == 0) || (fullRedraw) || (animFrame == 0))
        {
          drawGarageBike(0);
          drawMoneyStrip(279);

          drawBikeStats(0);
        }
        if (dialogResult != 0)
        {
          sprites[4].drawFrame(screenGraphics, 4, 10, 120, 0);

          sprites[4].drawFrame(screenGraphics, 3, 230, 120, 0);

          drawBanner(188, false);

          drawBanner(190, true);
        }
        else {
          drawDialog();
        }

        if (stateTimer != 0)
        {
          fullRedraw = false;
        }
      }

      break;
    case 3:
    case 5:
      menuState = 5;
      if ((stateTimer == 0) || (fullRedraw))
      {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);

        // Only tabs 0 to 4 have a list, so tab 5 leaves cursorState[3] as it is.
        if (cursorState[2] < 5)
        {
          cursorState[3] = carSetup[cursorState[2]];
        }

        drawGarageBike(0);

        if (cursorState[2] < 5)
        {
          drawPageList(70, 0);
        }

        drawBikeStats(0);
        drawTabBar(0);
        drawMoneyStrip(279);
        if (cursorState[2] == 5)
        {
          drawBanner(188, false);
        }
        else if (isFlagSet(cursorState[2], cursorState[3]))
        {
          if (cursorState[3] != equippedSetup[cursorState[2]])
          {
            drawBanner(185, false);
          }
        }
        else if (canAfford(cursorState[2], cursorState[3])) {
          drawBanner(186, false);
        }
        drawBanner(190, true);
        if (stateTimer != 0)
        {
          fullRedraw = false;
        }
      }
      else if (cellSelected)
      {
        // blink the selected entry
        fontSprites[1].palette = (blinkTimer % 4 < 2 ? 0 : 2);
        drawText(upgradeLevelNameIds[cursorState[2]][cursorState[3]], 1, 17, 100 + 18 * (cursorState[3] - listTop), 0);
      }

      break;
    default:
      break;
    }

    // After its duration, state 6 hands over to game state 17. The -1 becomes 0 through the
    // increment at the end.
    if ((menuState == 6) && (stateTimer >= GameData.stateDurations[menuState]))
    {
      gameState = 17;
      menuState = 10;
      stateTimer = -1;
    }
    // A duration of -1 means the state never times out. The length check keeps larger states from
    // indexing past the table.
    if ((menuState < GameData.stateDurations.length) && (stateTimer >= GameData.stateDurations[menuState]) && (GameData.stateDurations[menuState] != -1))
    {
      if (menuState == 4)
      {
        // This steps the tab by turnDirection and wraps over six tabs. For example, 0 - 1 gives
        // (-1 + 6) % 6 = 5.
        cursorState[2] += (turnDirection == 0 ? -1 : 1);

        cursorState[2] = ((cursorState[2] + 5 + 1) % 6);
        if (cursorState[2] < 5)
        {
          cursorState[3] = carSetup[cursorState[2]];
        }
      }
      // State 3 jumps to 5 and state 0 to 2. Other states advance by one.
      if (menuState == 3)
      {
        menuState = 5;
      }
      else if (menuState == 0)
      {
        menuState = 2;
      }
      else {
        menuState += 1;
      }
      stateTimer = 0;
    }
    stateTimer += 1;
  }

  private static void updateCredits()
  {
    if (firstEntry)
    {
      // The credits start at the bottom edge of the 320-pixel screen and scroll up.
      textY = 320;

      String appVersion = GloftORDM.instance.getAppProperty("MIDlet-Version");
      if ((appVersion == null) || (appVersion.length() == 0)) {
        // A missing or empty MIDlet-Version falls back to "0.0.0". It is appended to credits entry
        // 304.
        appVersion = "0.0.0";
      }
      versionBytes = appVersion.getBytes();
    }
    if (keyStates[14] < 0)
    {
      setScreen(11);
      menuState = 3;
    }
  }

  private static void drawScrollingCredits() {
    if (15 != gameState) {
      return;
    }
    setClipRect(0, 0, SCREEN_W, SCREEN_H);
    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
    drawBanner(190, true);

    setClipRect(0, 65, 240, 230);

    short lineSpacing = fontSprites[0].metrics[1];
    short charHeight = fontSprites[0].metrics[2];
    int frameTextY = textY;
    int prevLines = 0;

    for (int i = 303; i <= 407; i++)
    {
      // Drawing stops at the first entry below the screen.
      if (frameTextY > 320)
        break;
      byte[] creditInfo = ResourceLoader.getText(i);

      if (i == 304)
      {
        creditInfo = concat(creditInfo, versionBytes);
      }

      if (i == 303)
      {
        creditInfo = "Off-Road Dirt Motocross".toUpperCase().getBytes();
      }

      // Each entry starts below the previous one by that entry's line count times the line height
      // plus gap.
      frameTextY += (lineSpacing + charHeight) * prevLines;
      if (frameTextY >= 0)
      {
        // lines starting with '-' use the other palette
        if (creditInfo[1] != 45)
        {
          fontSprites[0].palette = 1;
        }
        else fontSprites[0].palette = 0;

        drawBytes(creditInfo, 0, 120, frameTextY, 17);
      }
      prevLines = countLines(creditInfo);
    }

    // The credits move up 2 pixels a frame, 4 while keyStates[2] is positive, and stop while
    // keyStates[1] is positive.
    textY -= (keyStates[1] > 0 ? 0 : keyStates[2] > 0 ? 4 : 2);

    // A negative position after the loop means the last entry has left the top, so the credits
    // restart.
    if (frameTextY < 0) {
      textY = 320;
    }
  }

  private static void handleMenuAction(int action)
  {
    switch (action) {
    case 0:
      // Sound is stopped before being switched off and played after being switched on.
      if (soundOn)
      {
        ResourceLoader.stopSound();
      }

      soundOn = (!soundOn);
      if (soundOn)
      {
        ResourceLoader.playSound(9, 1);
      }

      break;
    case 1:
      vibrationOn = (!vibrationOn);
      if (vibrationOn)
      {
        vibrate(500);
      }

      break;
    case 2:
      metricUnits = (!metricUnits);
      // All eight low bits of hudDirty are set and a full redraw is forced, so every value is
      // redrawn in its other form.
      hudDirty |= 0xFF;
      fullRedraw = true;
      // Exceptions from drawSpeedometer are dropped so the toggle is still persisted below.
      try {
        if ((!raceFinished) && (panelOffset == 0))
        {
          drawSpeedometer();
        }
      }
      catch (Exception ex)
      {
        // ignored
      }
      break;
    case 3:
      setScreen(27);
      selectedIndex = 3;
      break;
    case 4:
      dialogOpen = true;
      System.out.println("QQQQQQQQQQQQQQQQQQQQQQQQQQQQQQq");
      break;
    default:
      break;
    }
    selectPressed = false;

    // Every action ends with persist(true), even one with no case.
    persist(true);
  }

  private static void handleOptionsInput()
  {
    if (menuState != 0)
    {
      // A non-zero menuState counts up to 5 and then wraps to 0. It stays at 0 once there.
      menuState = ((byte)(menuState + 1));
      if (menuState == 6)
      {
        menuState = 0;
      }
    }

    if (firstEntry)
    {
      selectedIndex = 0;
    }
    // Left and right act only while select is up. A select press runs the action for selectedIndex
    // instead.
    if ((keyStates[5] >= 0) && (keyStates[13] >= 0))
    {
      if (keyStates[1] < 0)
      {
        selectedIndex -= 1;
        if (selectedIndex < 0)
        {
          // selectedIndex wraps over the optionsMenuTextIds.length entries, 0 to 3.
          selectedIndex = (optionsMenuTextIds.length - 1);
        }
        fullRedraw = true;
      }
      else if (keyStates[2] < 0)
      {
        selectedIndex += 1;
        if (selectedIndex > optionsMenuTextIds.length - 1)
        {
          selectedIndex = 0;
        }
        fullRedraw = true;
      }
      else if (keyStates[14] < 0)
      {
        // The first back closes the dialog opened by action 4 and moves to the last entry. Only a
        // later back saves and leaves.
        if (dialogOpen)
        {
          dialogOpen = false;
          selectedIndex = (optionsMenuTextIds.length - 1);
        }
        else
        {
          persist(true);
          setScreen(11);
          menuState = 3;
          if (soundOn)
          {
            ResourceLoader.playSound(0, 1);
          }
        }
      } }
    else {
      needsRedraw = true;
      menuState = 1;
      handleMenuAction(selectedIndex);

      fullRedraw = true;
    }
  }



    private static void drawOptionsScreen() {
        if (clearPending) {
            return;
        }
        // While dialogOpen is set, the whole menu is replaced by a black screen with text 436.
        if (dialogOpen) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            byte[] text = ResourceLoader.getText(436);
            drawBytes(wrapText(text, 0, 180), 0, 120, 100, 17);
            drawBanner(190, true);
            return;
        }

        else {
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
            int x = 5;
            // Example: 4 levels plus a heading row give 21 * 5 = 105, and y = (320 - 105) / 2 + 5
            // = 112. The box then starts at 109 and is 151 tall, including 40 for the banners.
            int boxHeight = 21 * (optionsMenuTextIds.length + 1);
            int y = (320 - boxHeight) / 2 + 5;
            drawBox(x, y - 3, 240 - 2 * x, boxHeight + 6 + 40, true);
            y += 10;
            fontSprites[0].palette = 1;
            drawText(6, 0, 120, y, 3);
            fontSprites[0].palette = 0;
            y += 21;

            for (int i = 0; i < optionsMenuTextIds.length; i++) {
                byte[] label = ResourceLoader.getText(optionsMenuTextIds[i]);
                // the first three entries show their current on/off setting after the label
                if (i == 0) {
                    label = concat(label, ResourceLoader.getText(soundOn ? 34 : 30));
                } else if (i == 1) {
                    label = concat(label, ResourceLoader.getText(vibrationOn ? 34 : 30));
                } else if (i == 2) {
                    label = concat(label, ResourceLoader.getText(metricUnits ? 82 : 83));
                }

                if (i == selectedIndex) {
                    if (selectedIndex == 0) {
                        drawRow(y - 10, i, 13760209);
                    }

                    if (selectedIndex == 1) {
                        drawRow(y - 10 + 5, i, 13760209);
                    }

                    if (selectedIndex == 2) {
                        drawRow(y - 10 + 10, i, 13760209);
                    }

                    if (selectedIndex == 3) {
                        drawRow(y - 10 + 15, i, 13760209);
                    }
                }

                // The first row is at y and later rows are 26 apart. With y at 143 the rows land
                // at 143, 169, 195 and 221.
                if (i == 0) {
                    drawBytes(label, 0, 120, y + 21 * i, 3);
                } else {
                    drawBytes(label, 0, 120, y + 26 * i, 3);
                }
            }

            drawBanner(188, false);
            drawBanner(190, true);
        }
    }

    private static void clearThumbnails() {
        spriteImages = null;
        clearBuffers();
    }

    /**
     * Runs one loading step per call. Each call redraws the gauge at menuState out of 14, then
     * increments menuState after the step. Step 10 has no case, so it only advances.
     */
    private static void loadChampionshipStep(int step) {
        // An exception skips the increment at the end, so the same step is tried again on the next
        // call instead of moving on with partly loaded data.
        try {
            clearScreen();
            drawGauge(0, 297, menuState, 14);
            switch (step) {
                case 0:
                    ResourceLoader.releaseAll();
                    loadIndex = 0;
                    break;
                case 1:
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(0, languageIndex);
                    ResourceLoader.close();
                    break;
                case 2:
                    loadAreaEvents();
                    loadTracks();
                    loadBikes();
                    break;
                case 3:
                    ResourceLoader.open("/7");
                    spriteImages = new Image[5];
                    backgroundImage = Image.createImage(SCREEN_W, SCREEN_H);
                    backgroundImage.getGraphics().drawImage(ResourceLoader.loadImage(16), 0, 0, 0);
                    break;
                case 4:
                    // The counter starts at 1, so the grayscale pass runs exactly once.
                    fadeCounter = 1;
                    while (fadeCounter > 0) {
                        fadeCounter--;
                        tintImage(backgroundImage, 2048);
                    }
                    break;
                case 5:
                    // one thumbnail per call; menuState stays on this step until all are loaded
                    if (loadIndex < 5) {
                        spriteImages[loadIndex] = ResourceLoader.loadImage(entryStats[loadIndex][8]);
                        // Thumbnails are scaled to 240 by 35: drawn at y 18 in drawItemDetail,
                        // they end at y 53, just above the divider line at 54.
                        spriteImages[loadIndex] = scaleImage(spriteImages[loadIndex], 240, 35);
                        ++loadIndex;
                        // Undoing the increment keeps the loader on step 5 until all five
                        // thumbnails exist; then this step does nothing and the sequence moves on.
                        // Five matches the array made in step 3, and loadIndex must have been
                        // reset by step 0.
                        --menuState;
                    }
                    break;
                case 6:
                    // Tables are allocated fresh and sharedPaletteCount reset, so later loading fills them
                    // from index 0.
                    bounds = new byte[20][];
                    slotPixels = new byte[20][];
                    sharedPalettes = new int[20][];
                    slotPaletteIds = new byte[20][];
                    spritePaletteIds = new byte[23][];
                    sharedPaletteCount = 0;
                    break;
                case 7:
                    ResourceLoader.open("/4");
                    break;
                case 8:
                    loadSpriteSlot(7, false);
                    break;
                case 9:
                    for (int i = 0; i < 2; ++i) {
                        buildBikeSprite(i);
                    }

                    // Slot 7 is only needed while the two menu items are drawn, so it is released
                    // right after.
                    unloadSprite(7);
                    break;
                case 11:
                    loadSpriteSlot(6, true);
                    break;
                case 12:
                    loadSpriteSlot(4, true);
                    break;
                case 13:
                    loadSpriteSlot(10, true);
                    break;
                case 14:
                    applyNextScreen();
                    // Returns before the increment, because the screen change ends this loading
                    // sequence.
                    return;
                default:
                    break;
            }

            ++menuState;
        } catch (Exception e) {
            // a failed step leaves menuState unchanged
        }
    }

    private static void drawItemDetail(int item) {
        sprites[4].drawFrame(screenGraphics, 7, 0, 0, 0);
        fontSprites[1].palette = 0;

        drawText(cupTable[championshipState[0]][0], 1, 120, 3, 17);
        // A negative item draws only the header, with no thumbnail or stats.
        if (item >= 0) {
            screenGraphics.drawImage(spriteImages[item], 0, 18, 0);
            screenGraphics.setColor(11314330);
            screenGraphics.drawLine(0, 54, 240, 54);
            sprites[6].drawFrame(screenGraphics, 31, 0, 54, 0);
            fontSprites[0].palette = 0;
            drawText(menuState == 3 ? 66 : 67, 0, 120, 59, 17);
            drawText(entryStats[item][1], 0, 120, 73, 17);
        }
    }

    /**
     * Handles input for the ranking screens. menuState picks the sub-screen: 0 entry prompt, 1 row
     * list, 2 notice over the list, 3 standings, 4 finishing order, 5 two-way picker, 6 rank
     * result. drawChampionship uses the same numbering.
     */
    private static void handleChampionshipInput() {
        // A pending hint overrides the current sub-screen. The ranking is updated and saved, then
        // the finishing order (4) is shown; clearing the flag makes this happen once.
        if (cupPointsPending) {
            cupPointsPending = false;
            awardPoints();
            persist(true);
            menuState = 4;
        }

        if (menuState == 0) {
            if (firstEntry) {
                // With a row already in progress (championshipState[0] not -1) the player must confirm first;
                // style 1 preselects the first choice.
                if (championshipState[0] != -1) {
                    showMessage(72, 0, 1);
                    return;
                }

                menuState = 1;
                needsRedraw = true;
                return;
            }

            // dialogResult stays 0 while the prompt is open, becomes 1 for the first choice and -1
            // for the second. touchYes and touchNo give the same outcomes without the dialog.
            if (dialogResult == 1 || touchYes) {
                touchYes = false;
                touchNo = false;
                needsRedraw = true;
                menuState = 3;
                return;
            }
            else if (dialogResult == -1 || touchNo) {
                touchYes = false;
                touchNo = false;
                needsRedraw = true;
                resetChampionship();
                menuState = 1;
                needsRedraw = true;
                return;
            }

        }

        else if (menuState == 1) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                selectPressed = false;
                needsRedraw = true;
                // Only rows passing isCupUnlocked open the standings. Others show a one-button notice
                // (state 2) that returns to the list once closed.
                if (isCupUnlocked(selectedIndex)) {
                    startChampionship(selectedIndex);
                    menuState = 3;
                } else {
                    menuState = 2;
                    showMessage(65, 1, -1);
                }
            }

            // Selection wraps: with 3 rows, moving up from 0 lands on 2.
            if (keyStates[1] < 0) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = cupTable.length - 1;
                }
            } else if (keyStates[2] < 0) {
                ++selectedIndex;
                if (selectedIndex > cupTable.length - 1) {
                    selectedIndex = 0;
                }
            }

            if (keyStates[14] < 0) {
                clearThumbnails();
                setScreenDelayed(6, 11);
                return;
            }

        } else if (menuState == 2) {
            if (dialogResult != 0) {
                menuState = 1;
                needsRedraw = true;
                return;
            }

        } else if (menuState == 3) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                selectPressed = false;
                // While championshipState[1] is not -1 a round sequence is running, so confirming opens the
                // picker instead of recording a rank.
                if (championshipState[1] != -1) {
                    menuState = 5;
                    return;
                }

                int rank = playerRank();
                menuState = 6;
                // championshipState[2 + row] holds the best rank for that row, with 0 meaning none yet.
                // Example: with 2 stored, a new rank 1 replaces it, a 3 keeps 2, and rank 4 or
                // worse is never stored.
                int slot = 2 + championshipState[0];
                // keep the best (lowest) rank for this row
                if ((rank < championshipState[slot] || championshipState[slot] == 0) && rank <= 3) {
                    championshipState[2 + championshipState[0]] = (byte) rank;
                }

                return;
            }

            if (keyStates[14] < 0) {
                clearThumbnails();
                setScreenDelayed(6, 11);
                return;
            }

        } else if (menuState == 5) {
            // Keys are ignored while a message is open (dialogResult 0), so the key that closes
            // the message does not also act on the picker.
            if (dialogResult != 0) {
                if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                    selectPressed = false;
                    needsRedraw = true;
                    // saveData[0] is kept at 0 or 1 and indexes bikeUnlockFlags. A locked choice
                    // shows message 234 and stays here; an unlocked one drops both image
                    // references before switching to screen 33.
                    if (bikeUnlockFlags[saveData[0]] == 1) {
                        background = null;
                        spriteImages = null;
                        setScreen(33);
                        return;
                    }

                    showMessage(234, 1, -1);
                    return;
                }

                if (keyStates[14] < 0) {
                    needsRedraw = true;
                    menuState = 3;
                    return;
                }

                // Left and right wrap between the two choices.
                if (keyStates[3] < 0) {
                    --saveData[0];
                    if (saveData[0] < 0) {
                        saveData[0] = 1;
                        return;
                    }
                } else if (keyStates[4] < 0) {
                    ++saveData[0];
                    if (saveData[0] > 1) {
                        saveData[0] = 0;
                        return;
                    }
                }
            }

        } else if (menuState == 4) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                selectPressed = false;
                needsRedraw = true;
                // championshipState[1] steps -1, 0, 1, 2, then back to -1, so after the third round the next
                // confirm in state 3 records a rank.
                ++championshipState[1];
                if (championshipState[1] > 2) {
                    championshipState[1] = -1;
                }

                menuState = 3;
                return;
            }

        } else if (menuState == 6 && (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed)) {
            selectPressed = false;
            needsRedraw = true;
            resetChampionship();
            // Progress is saved before the thumbnails are dropped and the screen changes.
            persist(true);
            clearThumbnails();
            setScreenDelayed(6, 11);
        }

    }

    /**
     * Draws nothing unless gameState is 19.
     */
    private static void drawChampionship() {
        if (gameState != 19) {
            return;
        }
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

        short lineSpacing = fontSprites[0].metrics[1];
        short charHeight = fontSprites[0].metrics[2];
        switch (menuState) {
            case 0:
                drawDialog();
                return;
            case 1:
            case 2: {
                sprites[6].drawFrame(screenGraphics, 33, 0, 0, 0);
                fontSprites[0].palette = 0;
                drawText(4, 0, 120, 30, 3);

                sprites[4].drawFrame(screenGraphics, 2, 18, 90, 0);
                sprites[4].drawFrame(screenGraphics, 5, 18, 152, 0);

                for (int i = 0; i < cupTable.length; ++i) {
                    // Rows start at y 90 and are 20 apart; the selected row also switches to font
                    // frame 1.
                    int rowY = 90 + i * 20;
                    fontSprites[0].palette = 0;

                    if (selectedIndex == i) {
                        System.out.println("22222222222222222");
                        drawGradientBar(0, rowY - 3, 200, 20, true);
                        fontSprites[0].palette = 1;
                    }

                    drawText(cupTable[i][0], 0, 18, rowY, 20);
                }

                drawBox(20, 175, 200, 125, true);

                fontSprites[0].palette = 2;
                drawText(71, 0, 120, 185, 17);

                fontSprites[0].palette = 0;
                byte[] data = ResourceLoader.getText(70);

                // A row with no stored rank shows " -". Otherwise the medal frame is 22 + rank, so
                // rank 1 draws frame 23.
                if (championshipState[2 + selectedIndex] == 0) {
                    data = concatString(data, " -");
                }

                drawBytes(data, 0, 30, 290, 36);

                if (championshipState[2 + selectedIndex] != 0) {
                    sprites[6].drawFrame(screenGraphics, 22 + championshipState[2 + selectedIndex], 218, 295, 0);
                }

                byte[] cupText = ResourceLoader.getText(cupTable[selectedIndex][6]);
                cupText = wrapText(cupText, 0, 190);
                drawBytes(cupText, 0, 30, 205, 20);

                if (menuState == 2) {
                    drawDialog();
                    return;
                }
                drawBanner(188, false);
                drawBanner(190, true);
                return;
            }
            case 3: {
                int[] ranks = computeRanks();

                drawItemDetail(currentTrack());
                fontSprites[0].palette = 2;
                drawText(championshipState[1] != -1 ? 69 : 68, 0, 120, 102, 17);

                for (int i = 0; i < 8; i++) {
                    fontSprites[0].palette = 0;
                    // Rows are placed by rank, not entry index: an entry ranked 3 lands at y 160.
                    // Entry 0 is highlighted wherever it ranks. Names are text 98 + i and scores
                    // come from championshipState[5 + i].
                    int rowY = 120 + (ranks[i] - 1) * 20;
                    if (i == 0) {
                        fontSprites[0].palette = 1;
                    }

                    drawString(ranks[i] + "", 0, 30, rowY, 20);
                    drawText(98 + i, 0, 70, rowY, 20);
                    drawString(championshipState[5 + i] + "", 0, 210, rowY, 24);
                }

                if (championshipState[1] != -1) {
                    drawBanner(189, false);
                } else {
                    playerRank();
                    drawBanner(184, false);
                }

                drawBanner(190, true);
                return;
            }
            case 4: {
                drawItemDetail(currentTrack());
                fontSprites[0].palette = 2;
                drawText(163, 0, 120, 102, 17);

                fontSprites[0].palette = 0;

                for (int i = 0; i < 8; ++i) {
                    fontSprites[0].palette = 0;
                    int orderIndex;
                    // The player is inserted at playerPlace and the entries after it shift down
                    // one row. Example with playerPlace 2: rows 0 and 1 use finishOrder[0] and
                    // [1], row 2 is the player, row 3 uses finishOrder[2]. Scores are read by row
                    // from GameData.placePoints.
                    if (i > playerPlace) {
                        orderIndex = i - 1;
                    } else {
                        orderIndex = i;
                        if (i == playerPlace) {
                            fontSprites[0].palette = 1;
                        }
                    }

                    int rowY = 120 + i * 20;
                    drawString(String.valueOf(i + 1), 0, 30, rowY, 20);
                    drawText(i == playerPlace ? 98 : 98 + finishOrder[orderIndex] + 1, 0, 70, rowY, 20);
                    drawString(String.valueOf(GameData.placePoints[i]), 0, 210, rowY, 24);
                }

                if (championshipState[1] != -1) {
                    drawBanner(184, false);
                    return;
                }
                drawBanner(184, false);
                return;
            }
            case 5: {
                drawBox(37, 65, 166, 190, true);
                fontSprites[0].palette = 1;
                drawText(41, 0, 120, 73, 1);
                sprites[4].drawFrame(screenGraphics, 4, 10, 160, 2);
                sprites[4].drawFrame(screenGraphics, 3, 230, 160, 2);
                // Frames come in pairs per equippedSetup[0]: the even frame for an unlocked choice,
                // the odd one otherwise. A count of 3 gives frame 6 or 7.
                int frame = bikeUnlockFlags[saveData[0]] == 1 ? equippedSetup[0] * 2 : equippedSetup[0] * 2 + 1;
                drawTileWithModel(saveData[0], 4096, 120, 205, 0, frame);
                // The picker is still drawn under an open message, which then goes on top.
                if (dialogResult == 0) {
                    drawDialog();
                    return;
                }
                drawBanner(184, false);
                drawBanner(190, true);
                return;
            }
            case 6: {
                drawBox(10, 85, 220, 185, true);
                int rank;
                // Ranks 1 to 3 get medal frame rank - 1 and an extra line two text rows below the
                // title. The closing text is 74, 75 or 76 for those ranks and 77 for any other.
                if ((rank = playerRank()) <= 3) {
                    sprites[10].palette = rank - 1;
                    sprites[10].drawFrame(screenGraphics, 0, 120, 195, 0);
                }

                fontSprites[0].palette = 1;
                drawText(cupTable[championshipState[0]][0], 0, 120, 100, 17);

                if (rank <= 3) {
                    fontSprites[0].palette = 1;
                    drawText(73, 0, 120, 100 + 2 * (lineSpacing + charHeight + 1), 17);
                }
                int closingTextId;

                if (rank == 1) {
                    closingTextId = 74;
                } else if (rank == 2) {
                    closingTextId = 75;
                } else if (rank == 3) {
                    closingTextId = 76;
                } else {
                    closingTextId = 77;
                }

                byte[] text = wrapText(ResourceLoader.getText(closingTextId), 0, 210);
                drawTextLines(text, 0, 120, 180, 17);
                drawBanner(184, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paged help: 5 illustrated pages then 3 text pages, 8 in all. Paging never wraps. stateTimer
     * 0 marks a page change, so content loads once per change instead of every frame.
     */
    private static void updateScroll() {
        if (firstEntry) {
            stateTimer = 0;
            selectedIndex = 0;
            loadHelpTexts(0);

            if (gameState == 14) {
            }
            textPageCount = 3;
            helpPageCount = 5 + textPageCount;
        }

        if (keyStates[3] < 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
                stateTimer = 0;
            }
        } else if (keyStates[4] < 0 && selectedIndex < helpPageCount - 1) {
            ++selectedIndex;
            stateTimer = 0;
        }

        if (keyStates[14] < 0) {
            // From gameState 14, back returns to screen 11 at sub-state 3; from any other state it
            // returns to the previous screen.
            if (gameState == 14) {
                setScreen(11);
                menuState = 3;
            } else {
                returnToPreviousScreen();
            }
        }

        if (stateTimer == 0) {
            // the last textPageCount pages are plain text instead of illustrated pages
            if (selectedIndex < helpPageCount - textPageCount) {
                loadHelpTexts(selectedIndex);
            } else {
                int titleId = 43;
                int textId = 35;
                if (gameState == 14) {
                    titleId = 128;
                    textId = 120;
                }

                textLabel = ResourceLoader.getText(titleId);
                // Text pages map to consecutive ids: page 5 reads 35 (120 from gameState 14) and
                // page 7 reads 37 (122).
                hintLine = wrapText(ResourceLoader.getText(textId + selectedIndex - (helpPageCount - textPageCount)), 0, 216);
            }
        }

        ++stateTimer;
    }

    private static void drawHelpScreen() {
        if (clearPending) {
            return;
        } else {
            int bg = 0;
            int lineH = fontSprites[0].metrics[2];
            screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            int y;
            if (gameState == 14) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                screenGraphics.drawImage(logoImage, 11, 12, 0);
                y = 12 + logoImage.getHeight() - 5;
                drawBanner(190, true);
            } else {
                y = 51;
                drawBanner(27, true);
                screenGraphics.setColor(bg);
                screenGraphics.fillRect(0, 286, 220, 20);
            }

            drawBox(10, y, 220, 210, true);

            short x = 10;
            short w = 220;
            short h = 2;
            short ty = 150;
            short lineY = (short) (ty + 33);
            drawBox(x, y + lineY, w, h, false);
            screenGraphics.setColor(-5671895);
            screenGraphics.fillRect(x, y + ty + 30, w, h);
            fontSprites[0].palette = 0;

            if (gameState == 42) {
                drawString("", 0, 224, y + ty - 10, 10);
                fontSprites[1].palette = 0;
                drawText(27, 1, 220, 296, 40);
            }
            fontSprites[0].palette = 1;
            drawTextLines(textLabel, 0, 120, y + lineH - 6, 17);
            fontSprites[0].palette = 0;

            // hintLine is drawn only from page index 3 onward.
            if (selectedIndex + 1 > 3) {
                drawTextLines(hintLine, 0, 120, y + lineH + lineH + lineH, 17);
            }

            if (gameState == 14) {
                System.out.println("STATE_MENU_HELP");
                drawMenuHelpPage(selectedIndex + 1);
            } else {
                System.out.println("STATE_MENU_HELP");
                drawRaceHelpPage(selectedIndex + 1);
            }

            // The arrows are hidden on the first and last page, matching navigation that does not
            // wrap.
            if (selectedIndex != 0) {
                drawIconAt(10, y + 150 + 48, true, 1);
            }

            if (selectedIndex != helpPageCount - 1) {
                drawIconAt(230, y + 150 + 48, true, 0);
            }

            if (gameState != 14) {
                screenGraphics.setColor(bg);
                screenGraphics.fillRect(0, 286, 220, 20);
            }
        }
    }

    private static void showMessage(int textId, int type, int style) {
        byte[] text = ResourceLoader.getText(textId);

        startDialog(text, type, style);
    }

    /**
     * Only records dialog state; drawDialog animates it, draws it and reads keys on later frames.
     */
    private static void startDialog(byte[] text, int type, int style) {
        // -1 means no touch targets until drawDialog lays out the choices.
        confirmTop = -1;
        confirmBottom = -1;
        confirmX = -1;
        dialogType = type;
        dialogResult = 0;
        dialogText = text;
        animFrame = 0;
        dialogStyle = style;
        // Style 1 preselects the first choice and any other style the second. So a one-button
        // message with style -1 closes with dialogResult -1.
        selectedOption = style == 1 ? 0 : 1;
        // States above 37 show dialogs as overlays and keep the bottom strip; other states clear
        // the 15-pixel strip at y 305.
        boolean overlay = gameState > 37;
        if (!overlay) {
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 305, 240, 15);
        }

    }

    /**
     * Runs every frame. The box grows over 8 frames, centred at 120,160; only after that are the
     * contents drawn and keys read.
     */
    private static void drawDialog() {
        if (gameState == 27 || gameState == 9
                || gameState == 19 && (menuState == 0 || menuState == 2) && backgroundImage != null && logoImage != null) {
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
        }

        ++animFrame;

        boolean overlay = gameState > 37;
        byte[] lines = wrapText(dialogText, 0, 180);

        int lineCount = countLines(lines);

        // two extra lines for the yes/no choices
        if (dialogType == 0) {
            lineCount += 3;
        }

        short lineSpacing = fontSprites[0].metrics[1];
        int lineHeight = lineSpacing + fontSprites[0].metrics[2];
        // Example: lineSpacing 2 and character height 14 give lineHeight 16. Two text lines plus 3
        // make 5, so 16 * 5 + 16 - 2 = 94. The frame is drawn 20 taller than this.
        int boxHeight = lineHeight * lineCount + 16 - lineSpacing;
        int width = easeOut(animFrame, 8, 0, 180);
        int height = easeOut(animFrame, 8, 0, boxHeight);
        int left = 120 - (width >> 1);
        int top;
        if (gameState == 17) {
            top = 160 - (height >> 1);
        } else {
            top = 160 - (height >> 1);
        }

        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        drawFramedRect(left, top, width, height + 20, 0, -5671895);
        fontSprites[0].palette = 0;
        // contents appear once the opening animation is done
        if (dialogResult == 0 && animFrame >= 8) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 305, 240, 15);
            drawBytes(lines, 0, 120, top + 8, 17);

            if (dialogType == 0) {
                // The first choice sits on the second-to-last line; the second sits one line lower
                // plus a 15-pixel gap.
                int yesY = top + 8 + (lineCount - 2) * lineHeight;
                int noY = top + 8 + (lineCount - 1) * lineHeight + 15;
                fontSprites[0].palette = 1;
                int yesText = overlay ? 25 : 168;
                int noText = overlay ? 23 : 167;
                // In gameState 8 the choice and banner labels are offset by languageIndex.
                if (gameState == 8) {
                    yesText = 6 + languageIndex;
                    noText = 7 + languageIndex;
                }

                drawText(yesText, 0, 120, yesY, 17);
                drawText(noText, 0, 120, noY, 17);
                int arrowY = (selectedOption == 0 ? yesY : noY) + 4;
                screenGraphics.setColor(16747008);
                drawArrow(105, arrowY);
                // These expose the two choice rows and their left edge for pointer handling; they
                // are reset to -1 when the dialog closes.
                confirmTop = yesY;
                confirmBottom = noY;
                confirmX = 85;
            }

            int bannerId;
            if (dialogType == 0) {
                int id = overlay ? 29 : 188;
                if (gameState == 8) {
                    id = 1 + languageIndex;
                }
                bannerId = id;
                drawBanner(bannerId, false);
            } else if (dialogType == 1) {
                bannerId = overlay ? 24 : 182;
                drawBanner(bannerId, false);
            }

            // Confirming closes the dialog: the first choice gives 1 and the second -1, and
            // stateTimer is set to -1.
            if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                confirmTop = -1;
                confirmBottom = -1;
                confirmX = -1;
                selectPressed = false;
                needsRedraw = true;
                stateTimer = -1;
                dialogResult = selectedOption == 0 ? 1 : -1;
                return;
            }
            // Up and down only move in yes/no dialogs, and wrap between the two choices.
            if (keyStates[1] < 0 && dialogType == 0) {
                --selectedOption;
                if (selectedOption < 0) {
                    selectedOption = 1;
                    return;
                }
            } else if (keyStates[2] < 0 && dialogType == 0) {
                ++selectedOption;
                if (selectedOption > 1) {
                    selectedOption = 0;
                }
            }
        }
    }

    private static void drawArrow(int x, int y) {
        screenGraphics.setColor(16747008);
        // Fills an 8 by 10 triangle whose tip is 5 pixels left of x, then outlines the same points
        // in white over the fill.
        fillTriangleSafe(x - 13, y - 5, x - 13, y + 5, x - 5, y);
        screenGraphics.setColor(16777215);
        drawWireTriangle(x - 13, y - 5, x - 13, y + 5, x - 5, y);
    }



    // Ring buffer of short effect animations: queueHead, effectX, effectY, effectFrame, effectAnim,
    // effectPalette and effectActive.
    // Ring buffer of falling sparks: sparkHead, sparkX, sparkVx, sparkY, sparkFrame, sparkType, sparkLife
    // and sparkActive.

    /** A String text wrapped to width with font, as byte lines for drawTextLines. */
    private static byte[] wrapString(String text, int font, int width) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Each char is narrowed to its low 8 bits, as in drawString.
            bytes[i] = (byte) text.charAt(i);
        }
        return wrapText(bytes, font, width);
    }

    /**
     * Runs once per frame for the round-result screen. Scores are settled only on the first entry,
     * and later frames handle the tally animation and menu input.
     */
    private static void updateRound() {
        // Row entry for the cell just played. Element 0 selects the scoring kind and element 3 is
        // the base value scaled by 1000.
        int data[] = eventRecords[lastRow][lastCol];
        if (firstEntry) {
            bonusUnlocked = false;
            bossBonusEarned = false;
            rewardUnlocked = false;
            hadPrize = false;
            switch (data[0]) {
                case 0:
                    // cellStamps holds one byte per cell at row * 4 + col, storing playerPlace +
                    // 1 when first cleared. 0 means the cell was never stamped.
                    int v = lastRow * 4 + lastCol;
                    // A cell already stamped at this level or a lower one counts as a repeat and
                    // earns half the level score. A higher stamp is overwritten with the current
                    // level.
                    if (cellStamps[v] != 0 && cellStamps[v] <= playerPlace + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[v] = (byte) (playerPlace + 1);
                    }
                    // With data[3] = 3 and playerPlace = 1, this gives 1000 * 3 / 2 = 1500, or
                    // 750 on a repeat. Integer division truncates at each step.
                    levelScore = 1000 * data[3] / (playerPlace + 1) / (repeatPlay ? 2 : 1);
                    // With totalPoints = 2350, elapsedA = 120 and knockdowns = 3, this gives 235 + 120
                    // + 1500 = 1855.
                    bonusScore = totalPoints / 10 + elapsedA + knockdowns * 500;
                    totalLevelScore = levelScore + bonusScore;
                    break;

                case 3:
                    int w = lastRow * 4 + lastCol;
                    if (cellStamps[w] != 0 && cellStamps[w] <= playerPlace + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[w] = (byte) (playerPlace + 1);
                    }
                    // This kind earns no bonus, and its tally shows bestTime instead of the bonus
                    // lines.
                    bonusScore = 0;
                    levelScore = 1000 * data[3] / (playerPlace + 1) / (repeatPlay ? 2 : 1);
                    totalLevelScore = levelScore;
                    break;

                case 1:
                    int idx = lastRow * 4 + lastCol;
                    // Here the stamp is a plain 1 rather than a level, so a cell advances mode
                    // only on its first clear at any level. mode - 1 later indexes unlockRewards, so
                    // mode must be at least 1 before state 4 is shown.
                    if (cellStamps[idx] == 0) {
                        mode++;
                        cellStamps[idx] = 1;
                        repeatPlay = false;
                    } else {
                        repeatPlay = true;
                    }
                    highlightIndex = -1;
                    bonusScore = totalPoints / 10 + elapsedA + knockdowns * 500;
                    levelScore = 1000 * data[3] / (playerPlace + 1) / (repeatPlay ? 2 : 1);
                    totalLevelScore = levelScore + bonusScore;
                    playCommentary(3, 100);
                    startPopup(entryStats[lastRow][11]);
                    applyStageAction();
                    break;

                case 2:
                    int idx2 = lastRow * 4 + lastCol;
                    if (cellStamps[idx2] != 0 && cellStamps[idx2] <= playerPlace + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[idx2] = (byte) (playerPlace + 1);
                    }
                    levelScore = 1000 * data[3] / (playerPlace + 1) / (repeatPlay ? 2 : 1);
                    // Unlike kind 0, this kind leaves out the totalPoints term.
                    bonusScore = elapsedA + knockdowns * 500;
                    totalLevelScore = levelScore + bonusScore;
                    break;

                case 4:
                    int idx3 = lastRow * 4 + lastCol;
                    if (cellStamps[idx3] != 0 && cellStamps[idx3] <= playerPlace + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[idx3] = (byte) (playerPlace + 1);
                    }
                    levelScore = 1000 * data[3] / (playerPlace + 1) / (repeatPlay ? 2 : 1);
                    // Unlike kind 0, this kind leaves out the combo term.
                    bonusScore = totalPoints / 10 + elapsedA;
                    totalLevelScore = levelScore + bonusScore;
                    break;
            }
            // The boss bonus can be awarded only once, because bonusAwarded is never reset in this
            // method. That branch makes persist run twice in the same frame.
            if (urlIgeEnabled && countCollected() == 5 && !bonusAwarded) {
                bossBonusEarned = true;
                bonusAwarded = true;
                persist(true);
            }
            // The score is added only inside the firstEntry block, so it is counted once per
            // round.
            money += totalLevelScore;
            extraOptionCount = 0;
            checkpointIndex = 0;
            persist(true);
            stateTimer = 0;
            resetEffects();
            resetSparks();
        }
        // A negative key state counts as pressed. Keys 5 and 13 and selectPressed all act as
        // confirm.
        if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
            // A press during the intro states skips straight to the tally with the timer at 120.
            // Every tally threshold (20 to 100) is then passed, so all rows appear at once.
            if (menuState < 3) {
                menuState = 3;
                stateTimer = 120;
            } else if (menuState == 3) {
                // In the tally, the first press before 120 only completes the reveal. A later
                // press leaves the screen.
                if (stateTimer >= 120) {
                    if (data[0] == 1 && rewardUnlocked) {
                        menuState = 4;
                        stateTimer = 0;
                    } else if (bossBonusEarned) {
                        menuState = 5;
                        stateTimer = 0;
                        selectedIndex = 0;
                    } else {
                        setScreen(17);
                        selectedIndex = saveData[1];
                        menuState = 5;
                    }
                } else {
                    stateTimer = 120;
                }
            } else if (menuState == 4 && stateTimer > 2) {
                if (bossBonusEarned) {
                    menuState = 5;
                    selectedIndex = 0;
                    stateTimer = 0;
                } else if (bonusUnlocked) {
                    menuState = 6;
                    showMessage(169, 1, -1);
                    stateTimer = 0;
                    bonusUnlocked = false;
                } else {
                    setScreen(17);
                    selectedIndex = saveData[1];
                    menuState = 5;
                }
            }
        }
        if (menuState == 5) {
            if (stateTimer > GameData.panelTimes[2]) {
                // Arrows move the cursor only while confirm is released. The cursor wraps between
                // the two options, 0 and 1.
                if (keyStates[5] >= 0 && keyStates[13] >= 0 && !selectPressed) {
                    if (keyStates[1] < 0) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 1;
                        }
                    } else if (keyStates[2] < 0) {
                        selectedIndex++;
                        if (selectedIndex > 1) {
                            selectedIndex = 0;
                        }
                    }
                } else {
                    selectPressed = false;
                    needsRedraw = true;
                    // Option 0 saves progress, sets the URL from the application property and
                    // returns. selectPressed is already cleared, so the next frame starts with no
                    // pending confirm.
                    if (selectedIndex == 0) {
                        unlockFlags[4] = 1;
                        premiumMessagePending = true;
                        persist(true);
                        Settings.url = GloftORDM.instance.getAppProperty("URL-IGE");
                        return;
                    }
                    if (selectedIndex == 1) {
                        setScreen(17);
                        // The cursor is restored from saveData[1] after the screen change, so the
                        // new screen starts on the saved entry.
                        selectedIndex = saveData[1];
                        menuState = 5;
                    }
                }
            }
        } else if (menuState == 6 && (dialogResult != 0 || touchYes)) {
            touchYes = false;
            touchNo = false;
            selectPressed = false;
            try {
                // Image references are dropped before the sprite sets are unloaded. A failure
                // during release is only printed, and the screen still switches to 3.
                background = null;
                spriteImages = null;
                unloadSprite(6);
                clearBuffers();
                releaseMenuImages(true);
                unloadSprite(4);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            setScreen(3);
        }
    }

    /**
     * Fresh arrays give 5 effect slots, all inactive, with the write head at 0.
     */
    private static void resetEffects() {
        queueHead = 0;
        effectX = new int[5];
        effectY = new int[5];
        effectFrame = new int[5];
        effectAnim = new int[5];
        effectPalette = new int[5];
        effectActive = new boolean[5];
        for (int i = 0; i < 5; i++) {
            effectActive[i] = false;
        }
    }

    /**
     * Fresh arrays give 30 spark slots, all inactive, with the write head at 0.
     */
    private static void resetSparks() {
        sparkHead = 0;
        sparkX = new int[30];
        sparkVx = new int[30];
        sparkY = new int[30];
        sparkFrame = new int[30];
        sparkType = new int[30];
        sparkLife = new int[30];
        sparkActive = new boolean[30];
        for (int i = 0; i < 30; i++) {
            sparkActive[i] = false;
        }
    }

    /**
     * The write head always advances, so a sixth effect overwrites the oldest slot even if it is
     * still playing.
     */
    private static void queueEffect(int posX, int posY, int anim, int palette) {
        effectX[queueHead] = posX;
        effectY[queueHead] = posY;
        effectPalette[queueHead] = palette;
        effectFrame[queueHead] = 0;
        effectAnim[queueHead] = anim;
        effectActive[queueHead] = true;
        queueHead = (queueHead + 1) % 5;
    }

    private static void spawnSpark() {
        // If the head slot is still falling, nothing spawns this frame and the head stays put.
        // This caps live sparks at 30.
        if (sparkActive[sparkHead]) {
            return;
        }
        sparkX[sparkHead] = ResourceLoader.random(0, 240);
        sparkVx[sparkHead] = ResourceLoader.random(-1, 2);
        sparkY[sparkHead] = ResourceLoader.random(-40, 0);
        sparkLife[sparkHead] = 0;
        sparkFrame[sparkHead] = 0;
        sparkType[sparkHead] = 0;
        sparkActive[sparkHead] = true;
        sparkHead = (sparkHead + 1) % 30;
    }

    /**
     * Each spark is drawn before it moves. Sparks fall 5 pixels per frame, loop their animation,
     * and are freed once below y = 320, the screen height.
     */
    private static void drawSparks() {
        for (int i = 0; i < 30; i++) {
            if (sparkActive[i]) {
                sprites[9].drawAnimation(screenGraphics, sparkType[i], sparkFrame[i], sparkX[i], sparkY[i], 0);
                sparkFrame[i]++;
                sparkY[i] += 5;
                sparkX[i] += sparkVx[i];
                if (sparkFrame[i] >= sprites[9].getFrameCount(sparkType[i])) {
                    sparkFrame[i] = 0;
                }
                if (sparkY[i] > 320) {
                    sparkActive[i] = false;
                }
            }
        }

    }

    /**
     * Effects play their animation once and are freed after the last frame. The palette is set on
     * every draw because all effects share sprite 11.
     */
    private static void drawEffects() {
        for (int i = 0; i < 5; i++) {
            if (effectActive[i]) {
                sprites[11].palette = effectPalette[i];
                sprites[11].drawAnimation(screenGraphics, effectAnim[i], effectFrame[i], effectX[i], effectY[i], 0);
                effectFrame[i]++;
                if (effectFrame[i] >= sprites[11].getFrameCount(effectAnim[i])) {
                    effectActive[i] = false;
                }
            }
        }

    }

    // Formats milliseconds as m:ss.t
    private static String formatTimeTenths(long millis) {
        String seconds = (new StringBuffer()).append("").append(millis / 1000L % 60L).toString();
        String minutes = (new StringBuffer()).append("").append(millis / 1000L / 60L).toString();
        String tenths = (new StringBuffer()).append("").append(millis % 1000L / 100L).toString();
        if (seconds.length() == 1) {
            seconds = (new StringBuffer()).append("0").append(seconds).toString();
        }
        return (new StringBuffer()).append(minutes).append(":").append(seconds).append(".").append(tenths).toString();
    }

    private static void drawRoundResult() {
        // Skipping here also skips the stateTimer increment, so state timing pauses while a clear
        // is pending.
        if (clearPending) {
            return;
        }
        int data[];
        switch (menuState) {
            case 0:
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                fadeCounter = 1;
                break;

            case 3:
                data = eventRecords[lastRow][lastCol];
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].drawFrame(screenGraphics, 0, 20, 80, 0);
                drawSparks();
                // The tally reveals one group of rows at each threshold (20, 40, 60, 80, 100), and
                // each break hides the groups that follow. The order of the checks must stay
                // ascending.
                if (stateTimer < 100) {
                    drawBanner(193, false);
                }
                if (stateTimer < 20) {
                    break;
                }
                switch (data[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        fontSprites[0].palette = 0;
                        drawText(240, 0, 120, 15, 3);
                        drawText(entryStats[lastRow][1], 0, 120, 30, 3);
                        drawText(data[0] + 52, 0, 120, 45, 3);
                        break;
                    case 1:
                        fontSprites[0].palette = 0;
                        drawText(240, 0, 120, 15, 3);
                        drawText(entryStats[lastRow][1], 0, 120, 30, 3);
                        drawText(data[0] + 52, 0, 120, 45, 3);
                        break;
                }
                if (stateTimer < 40) {
                    break;
                }
                fontSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 4:
                        drawText(241, 0, 10, 80, 20);
                        drawText(243, 0, 10, 100, 20);
                        fontSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(playerPlace + 1).toString(), 0, 230, 80, 24);
                        drawNumber(levelScore, 86, 0, 0, 230, 100, 24);
                        break;

                    case 2:
                        drawText(235, 0, 10, 80, 20);
                        drawText(243, 0, 10, 100, 20);
                        fontSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(playerPlace + 1).toString(), 0, 230, 80, 24);
                        drawNumber(levelScore, 86, 0, 0, 230, 100, 24);
                        break;

                    case 3:
                        drawText(239, 0, 10, 80, 20);
                        drawText(236, 0, 10, 100, 20);
                        fontSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(playerPlace + 1).toString(), 0, 230, 80, 24);
                        drawString(formatTimeTenths(bestTime), 0, 230, 100, 24);
                        break;

                    case 1:
                        drawText(243, 0, 10, 85, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(levelScore, 86, 0, 0, 230, 85, 24);
                        break;
                }
                if (stateTimer < 60) {
                    break;
                }
                fontSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                        drawText(251, 0, 10, 140, 20);
                        drawText(237, 0, 10, 160, 20);
                        drawText(253, 0, 10, 181, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(totalPoints / 10, 86, 0, 0, 230, 140, 24);
                        drawNumber(knockdowns * 500, 86, 0, 0, 230, 160, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 181, 24);
                        break;

                    case 2:
                        drawText(237, 0, 10, 140, 20);
                        drawText(253, 0, 10, 160, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(knockdowns * 500, 86, 0, 0, 230, 140, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 160, 24);
                        break;

                    case 3:
                        drawText(238, 0, 120, 190, 3);
                        drawText(249, 0, 10, 145, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(levelScore, 86, 0, 0, 230, 145, 24);
                        break;

                    case 4:
                        drawText(251, 0, 10, 140, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(totalPoints / 10, 86, 0, 0, 230, 140, 24);
                        break;

                    case 1:
                        drawText(251, 0, 10, 100, 20);
                        drawText(237, 0, 10, 115, 20);
                        drawText(253, 0, 10, 136, 20);
                        fontSprites[0].palette = 0;
                        drawNumber(totalPoints / 10, 86, 0, 0, 230, 100, 24);
                        drawNumber(knockdowns * 500, 86, 0, 0, 230, 115, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 136, 24);
                        break;
                }
                if (stateTimer < 80) {
                    break;
                }
                fontSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 2:
                    case 4:
                        fontSprites[0].palette = 1;
                        drawText(252, 0, 10, 200, 20);
                        fontSprites[0].palette = 2;
                        drawNumber(bonusScore, 86, 0, 0, 230, 200, 24);
                        break;
                    case 1:
                        fontSprites[0].palette = 1;
                        drawText(252, 0, 10, 190, 20);
                        fontSprites[0].palette = 2;
                        drawNumber(bonusScore, 86, 0, 0, 230, 190, 24);
                        break;
                }
                if (stateTimer < 100) {
                    break;
                }
                fontSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawText(244, 0, 10, 260, 20);
                        drawText(242, 0, 10, 280, 20);
                        fontSprites[0].palette = 0;
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.drawLine(0, 277, 240, 277);
                        drawNumber(totalLevelScore, 86, 0, 0, 230, 260, 24);
                        drawNumber(money, 86, 0, 0, 230, 280, 24);
                        break;
                }
                if (stateTimer < 100) {
                    break;
                }
                drawBanner(184, false);
                break;

            case 4:
                // The popup grows over 10 ticks to 220 x 200, kept centred on (120, 160). Its
                // contents appear only once it is fully open.
                int width = easeOut(stateTimer, 10, 0, 220);
                int height = easeOut(stateTimer, 10, 0, 200);
                int x = 120 - (width >> 1);
                int y = 160 - (height >> 1);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                drawFramedRect(x, y, width, height, 0, -5671895);
                if (stateTimer > 10) {
                    // This uses the mode incremented by the last first clear. Column 1 picks the
                    // layout and column 2 the item drawn.
                    switch (unlockRewards[mode - 1][1]) {
                        case 0:
                            drawText(248, 0, x + (width >> 1), y + 15, 1);
                            drawText(unlockRewards[mode - 1][0], 0, x + (width >> 1), y + 30, 1);
                            drawText(245, 0, x + (width >> 1), y + 150, 1);
                            drawText(246, 0, x + (width >> 1), y + 165, 1);
                            drawTileWithModel(unlockRewards[mode - 1][2], 4096, x + (width >> 1), y + 140, 0, 0);
                            break;

                        case 1:
                            drawText(248, 0, x + (width >> 1), y + 15, 1);
                            drawText(unlockRewards[mode - 1][0], 0, x + (width >> 1), y + 30, 1);
                            drawText(245, 0, x + (width >> 1), y + 150, 1);
                            drawText(246, 0, x + (width >> 1), y + 165, 1);
                            screenGraphics.setColor(16287752);
                            screenGraphics.fillRect(x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 - 1, 36, 31);
                            sprites[12].drawFrame(screenGraphics, unlockRewards[mode - 1][2] * 2, x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 + 0 - 1, 0);
                            sprites[12].drawFrame(screenGraphics, 12, x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 - 1, 0);
                            break;

                        case 2:
                            drawString(ResourceLoader.getString(195), 0, x + (width >> 1), y + 15 + 125, 1);
                            sprites[10].palette = 0;
                            sprites[10].drawFrame(screenGraphics, 0, 120, y + height * 3 / 5, 0);
                            break;
                    }
                }
                break;

            case 1:
                // The sprite slides in from x = 240 to 20 over the first quarter of this state's
                // duration.
                int slideX = easeOut(stateTimer, GameData.stateDurations[menuState] >> 2, 240, 20);
                // The palette follows the level but is capped at 2.
                sprites[10].palette = playerPlace < 3 ? playerPlace : 2;
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].drawFrame(screenGraphics, 0, slideX, 80, 0);
                for (int i = 0; i < GameData.events.length; i++) {
                    // An event fires on the single tick its start time equals stateTimer. Changing
                    // how the timer advances can skip events.
                    if (GameData.events[i][0] == stateTimer) {
                        queueEffect(GameData.events[i][1], GameData.events[i][2], GameData.events[i][3], GameData.events[i][4]);
                    }
                }

                // A spark is attempted every frame, which keeps the ring near full during this
                // state.
                spawnSpark();
                drawEffects();
                drawSparks();
                break;

            case 2:
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].drawFrame(screenGraphics, 0, 20, 80, 0);
                drawSparks();
                break;

            case 5:
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                // The panel edge y1 drops to 90 by panelTimes[0]. The box grows between
                // panelTimes[1] and panelTimes[2], and the options appear after that. The input
                // check in updateRound uses the same panelTimes[2] gate.
                int y1 = easeOut(stateTimer, GameData.panelTimes[0], 0, 90);
                if (stateTimer > GameData.panelTimes[1]) {
                    drawBox(10, y1 + 2, 220, easeOut(stateTimer - GameData.panelTimes[1], GameData.panelTimes[2] - GameData.panelTimes[1], 0, 195), true);

                }
                if (stateTimer > GameData.panelTimes[2]) {
                    byte titleLines[] = wrapString(ResourceLoader.getString(173), 0, 218);
                    drawTextLines(titleLines, 0, 120, y1 + 25, 17);
                    int textWidth = fontSprites[0].measure(ResourceLoader.getString(selectedIndex != 0 ? 170 : 171));
                    drawText(171, 0, 120, y1 + 135, 1);
                    drawText(170, 0, 120, y1 + 160, 1);
                    // The arrow is placed at the left edge of the centred text of the selected
                    // option. Option 0 (string 171) sits at 135 and option 1 (string 170) at 160.
                    drawArrow((240 - textWidth) / 2, y1 + (selectedIndex != 0 ? 160 : 135) + 4);
                }
                // The band above y1 is filled after the box. The box starts at y1 + 2, so the band
                // never covers it.
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, y1);
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(0, y1 - 3, 240, 2);
                if (stateTimer < GameData.panelTimes[0]) {
                    break;
                }
                int iconX = easeOut(stateTimer - GameData.panelTimes[0], GameData.panelTimes[1] - GameData.panelTimes[0], 240, 24);
                sprites[12].drawFrame(screenGraphics, 15, iconX, 29, 0);
                if (stateTimer < GameData.panelTimes[1]) {
                    break;
                }
                byte hintLines[] = wrapString(ResourceLoader.getString(174), 1, 160);
                drawTextLines(hintLines, 1, 160, 43, 3);
                break;

            case 6:
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                drawDialog();
                break;
        }
        // State 3 draws its own banner and state 6 shows a dialog. Other states get 193, 184 from
        // state 4 on, or 182 in state 5.
        int bannerId = 193;
        if (menuState >= 3) {
            bannerId = 184;
        }
        if (menuState == 5) {
            bannerId = 182;
        }
        if (menuState != 3 && menuState != 6) {
            drawBanner(bannerId, false);
        }
        stateTimer++;
        // A state advances once its timer reaches its duration. A duration of -1 and the last
        // state never advance, so they wait for input.
        if (menuState < GameData.stateDurations.length - 1 && stateTimer >= GameData.stateDurations[menuState] && GameData.stateDurations[menuState] != -1) {
            menuState++;
            stateTimer = 0;
        }
    }

    private static int offsetByFlag(int value, boolean flag) {
        return addOffset(value, flag);
    }

    /**
     * Adds 5 when the flag is set. For example, 10 becomes 15.
     */
    private static int addOffset(int value, boolean flag) {
        return value + (flag ? 5 : 0);
    }

    static int respawnDelay;

    /**
     * Advances and draws the current screen for one frame.
     */
    private static void runCurrentState() throws Exception {
        // states 8 and 44 are always handled, the others only when a redraw is queued
        if (gameState != 8 && gameState != 44) {
            if (touchReleased) {
                handleTouchInput(gameState, firstEntry);
            }
        } else {
            handleTouchInput(gameState, firstEntry);
        }
        if (Settings.activeForm != null) {
            setScreen(-1);
        }
        if (justResumed) {
            frameStep = 204;
        } else {
            // With elapsedMillis in milliseconds, frameStep is the frame time with 4096 per second.
            // For example, 50 ms gives (50 << 12) / 1000 = 204, which is the fixed step used while
            // justResumed is set.
            frameStep = (elapsedMillis << 12) / 1000;
        }
        // From the race states onward (44 and up, apart from the results screen 49), key 13 or a
        // pending interrupt opens the pause menu. pauseReturnState keeps the state that state 37
        // returns to. State 40 is left alone because it is already a pause submenu, and 101
        // records the state without switching.
        if (gameState >= 44 && gameState != 49 && (justResumed || keyStates[13] < 0)) {
            ResourceLoader.stopSound();
            if (gameState != 40) {
                pauseReturnState = gameState;
                selectPressed = false;
                if (gameState != 101) {
                    setScreen(38);
                }
                clearKeyStates();
            }
        }

        switch (gameState) {
            case 0:
                if (menuState == 0) {
                    if (ResourceLoader.getPlayingSound() >= 0) {
                        ResourceLoader.stopSound();
                    }
                    persist(true);
                    unloadAll();
                    setScreen(-1);
                }
                break;
            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                // The first frame only draws black. The splash sprite is loaded on the second
                // frame, after which the screen switches to 2.
                if (menuState == 1) {
                    ResourceLoader.open("/4");
                    loadSpriteSlot(3, true);
                    ResourceLoader.close();
                    setScreen(2);
                }
                menuState++;
                break;
            case 2:
                if (justResumed) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                }

                if (menuState == 0) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                    splashTime = 0;
                    splashFrame = 0;
                    menuState++;
                } else if (menuState == 1) {
                    screenGraphics.setColor(0);
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);

                    if (splashFrame >= 13) {
                        // The reveal widens by 10 px on each side per animation step after step
                        // 13, centred on x 120. At step 15 the clip is x 100, width 40.
                        int halfWidth = (splashFrame - 13) * 10;
                        setClipRect(120 - halfWidth, 0, halfWidth << 1, 320);
                        sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    }
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    sprites[3].drawAnimation(screenGraphics, 0, splashFrame, 120, 160, 0);

                    // 40 units is about 10 ms, so the logo advances about one animation step per
                    // frame. The state ends after the last frame of animation 0.
                    if (splashTime > 40) {
                        splashFrame++;
                        splashTime = 0;
                        if (splashFrame >= sprites[3].getFrameCount(0)) {
                            menuState++;
                        }
                    }
                    splashTime += (elapsedMillis << 12) / 1000;
                } else if (menuState == 2) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                    sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    splashTime += frameStep;
                    if (splashTime > 40) {
                        splashTime = 0;
                        menuState++;
                    }
                } else {
                    splashTime += (elapsedMillis << 12) / 1000;

                    if (justResumed) {
                        setClipRect(0, 0, SCREEN_W, SCREEN_H);
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                        sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    }

                    // one loading step per frame
                    switch (loaderStep) {
                        case 1:
                            persist(false);
                            break;
                        case 2:
                            ResourceLoader.open("/0");
                            break;
                        case 3:
                            ResourceLoader.loadGraphics(0, -1, -1);
                            break;
                        case 4:
                            loadFontTables();
                            ResourceLoader.close();
                            break;
                        case 5:
                            ResourceLoader.open("/2");
                            break;
                        case 6:
                            ResourceLoader.loadTexts(2);
                            ResourceLoader.close();
                            break;
                        case 8:
                            ResourceLoader.open("/4");
                            break;
                        case 9:
                            loadFont(0, 1);
                            break;
                        case 10:
                            fontSprites[1].loadPalette(0, 0, -1, -1);
                            fontSprites[1].loadPalette(1, 0, -1, -1);
                            break;
                        case 11:
                            fontSprites[1].loadPalette(2, 0, -1, -1);
                            fontSprites[1].finishLoading();
                            break;
                        case 12:
                            loadFont(1, 0);
                            break;
                        case 13:
                            fontSprites[0].loadPalette(1, 0, -1, -1);
                            fontSprites[0].loadPalette(2, 0, -1, -1);
                            break;
                        case 14:
                            fontSprites[0].loadPalette(0, 0, -1, -1);
                            fontSprites[0].loadPalette(3, 0, -1, -1);
                            fontSprites[0].finishLoading();
                            break;
                        case 15:
                            loadSpriteSlot(5, true);
                            ResourceLoader.close();
                            break;
                        default:
                            break;
                    }
                    // loaderStep runs up to 17, one load step per frame. Values without a case give
                    // the screen a frame to show progress.
                    if (loaderStep <= 16) {
                        loaderStep++;
                    } else {
                        // 8192 is two seconds of splash time counted from state 3's start.
                        if (splashTime > 8192) {
                            if (languageIndex >= 1) {
                                languageIndex = -1;
                            }
                            if (languageIndex == -1) {
                                languageIndex = 0;
                            }
                            if (languageIndex == -1) {
                                languageIndex = 0;
                                setScreen(5);
                            } else {
                                dataBytes = ResourceLoader.getText(4 + languageIndex);
                                setScreen(8);
                            }
                            // This releases the splash sprite loaded in state 1.
                            unloadSprite(3);
                        }
                    }
                }
                break;
            case 3: {
                if (firstEntry) {
                    ResourceLoader.stopSound();
                    moreGamesSeen = true;
                    persist(true);
                    // ISO-8859-1 maps each byte to one char, so the text keeps its byte values.
                    Settings.open(new String(dataBytes, "ISO-8859-1"), 0);
                }
                Settings.paint(screenGraphics);

                // The first held key in this order decides the code, and 0 means none held.
                int key = 0;
                if (keyStates[13] < 0) {
                    key = 25;
                } else if (keyStates[14] < 0) {
                    key = 26;
                } else if (keyStates[1] < 0) {
                    key = 21;
                } else if (keyStates[2] < 0) {
                    key = 32;
                } else if (keyStates[3] < 0) {
                    key = 23;
                } else if (keyStates[4] < 0) {
                    key = 24;
                } else if (keyStates[6] < 0) {
                    key = 1;
                } else if (keyStates[7] < 0) {
                    key = 2;
                } else if (keyStates[1] < 0) {
                    key = 3;
                } else if (keyStates[8] < 0) {
                    key = 4;
                } else if (keyStates[3] < 0) {
                    key = 5;
                } else if (keyStates[5] < 0) {
                    key = 6;
                } else if (keyStates[4] < 0) {
                    key = 7;
                } else if (keyStates[9] < 0) {
                    key = 8;
                } else if (keyStates[2] < 0) {
                    key = 9;
                } else if (keyStates[10] < 0) {
                    key = 10;
                }

                int command;
                // A command from the form, when present, overrides the key code.
                if ((command = Settings.pollCommand()) != 0) {
                    key = command;
                }

                if (Settings.handleKey(key)) {
                    setScreenDelayed(6, 11);
                }
                break;
            }
            case 4:
                // A pending interrupt unloads sounds and restarts the steps from 0, so sounds are
                // never loaded twice.
                if (justResumed) {
                    ResourceLoader.unloadTexts();
                    menuState = 0;
                }

                if (menuState == 0) {
                    clearScreen();
                    menuState++;
                } else if (menuState == 1) {
                    if (previousState == 2) {
                        backgroundImage = null;
                    }
                    menuState++;
                } else if (menuState == 2) {
                    ResourceLoader.open("/2");
                    ResourceLoader.loadTexts(2);
                    ResourceLoader.close();
                    menuState++;
                } else if (menuState == 3) {
                    setScreenDelayed(5, 13);
                }
                // The gauge shows menuState out of 4 steps.
                drawGauge(0, 297, menuState, 4);
                break;
            case 5:
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                if (backgroundImage != null) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(logoImage, 120, logoHeight / 2, 3);
                } else {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                }
                drawBox(5, 143, 230, 44, true);

                fontSprites[0].palette = 1;
                drawText(0 + languageIndex, 0, 120, 155, 3);
                fontSprites[0].palette = 0;
                for (int item = 0; item < 1; item++) {
                    if (0 == languageIndex) {
                        drawSpacedRow(164, 0, 13760209);
                    }
                    drawText(3, 0, 120, 174, 3);
                }
                fullRedraw = false;
                menuDirty = false;

                if (firstEntry) {
                    selectedIndex = languageIndex;
                }

                drawBanner(1 + languageIndex, false);
                if (previousState != 2) {
                    drawBanner(2 + languageIndex, true);
                }
                // Each move is undone when it leaves the range, so languageIndex stays at 0.
                // fullRedraw still requests a redraw.
                if (keyStates[1] < 0) {
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex++;
                    }
                    fullRedraw = true;
                }

                if (keyStates[2] < 0) {
                    languageIndex++;
                    if (languageIndex >= 1) {
                        languageIndex--;
                    }
                    fullRedraw = true;
                }

                // Going back restores the entry-time choice and reloads the text set for it.
                if (previousState != 2 && keyStates[14] < 0) {
                    languageIndex = selectedIndex;
                    messageBytes = null;
                    ResourceLoader.unloadTexts();
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(0, languageIndex);
                    ResourceLoader.close();
                    menuDirty = true;
                    setScreen(13);
                }
                // The screen stays until key 5 or 13 is pressed.
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    break;
                }
                menuDirty = true;
                messageBytes = null;
                dataBytes = ResourceLoader.getText(4 + languageIndex);
                if (previousState == 2) {
                    setUnitsForLanguage();
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 305, 240, 15);
                    drawString("aaaaaaa", 0, 120, 182, 17);
                    if (keyStates[5] >= 0 && keyStates[13] >= 0 && !selectPressed) {
                        break;
                    }
                    selectPressed = false;
                    setScreen(8);
                    break;
                }
                ResourceLoader.unloadTexts();
                setScreenDelayed(6, 11);
                break;
            case 6:
                if (menuState == 0) {
                    // This skips to step 2 directly; loaderStep and loadIndex restart the loader.
                    menuState = 2;
                    loaderStep = 0;
                    loadIndex = 0;
                    ResourceLoader.stopSound();
                } else if (menuState == 2) {
                    if (fullRedraw) {
                        fullRedraw = false;
                    }
                    progressTarget = 18;
                    // The gauge is skipped until fontSprites[1] exists.
                    if (null != fontSprites[1]) {
                        clearScreen();
                        drawGauge(0, 297, loaderStep, progressTarget);
                    }
                    if (loadMenu()) {
                        clearKeyStates();
                        if (nextState == 11) {
                            ResourceLoader.playSound(0, 1);
                        }
                        applyNextScreen();
                    }
                }
                break;
            case 7:
                loaderStep = 0;
                if (nextState != 35) {
                    clearScreen();
                }
                // The clear runs one frame before freeMenuImages, so it reaches the display
                // before the load.
                if (menuState == 1) {
                    freeMenuImages();
                    applyNextScreen();
                } else {
                    menuState++;
                }
                break;
            case 8:
                if (justResumed) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, SCREEN_W, SCREEN_H);
                    selectedOption = 1;
                }
                if (firstEntry) {
                    screenGraphics.setColor(0);
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    showMessage(5 + languageIndex, 0, -1);
                }

                drawDialog();
                // 0 means the dialog is still open. Any other answer leaves, with 1 also choosing
                // the alternate start label.
                if (dialogResult != 0) {
                    soundOn = dialogResult == 1;
                    ResourceLoader.unloadTexts();
                    setScreenDelayed(6, 11);
                }
                break;
            case 9:
                if (firstEntry) {
                    showMessage(180, 0, -1);
                }

                drawDialog();
                if (dialogResult != 0) {
                    // This assigns gameState directly rather than calling setScreen.
                    gameState = 11;
                    fullRedraw = true;
                    if (dialogResult == 1) {
                        exitRequested = true;
                    } else {
                        exitRequested = false;
                    }
                }
                break;
            case 11:
                drawMenu(handleMenuInput());
                break;
            case 13:
                handleOptionsInput();
                drawOptionsScreen();
                break;
            case 14:
                updateScroll();
                drawHelpScreen();
                break;
            case 15:
                updateCredits();
                drawScrollingCredits();
                break;
            case 16:
                loadCareerStep(menuState);
                break;
            case 17:
                handleMapInput();
                drawCareerMap();
                break;
            case 18:
                loadChampionshipStep(menuState);
                break;
            case 19:
                handleChampionshipInput();
                drawChampionship();
                break;
            case 20:
                handleGarageInput();
                drawGarage();
                break;
            case 27:
                if (firstEntry) {
                    showMessage(181, 0, -1);
                }

                drawDialog();
                // 1 resets and saves progress, -1 cancels, and 0 keeps the dialog open.
                if (dialogResult == 1) {
                    resetState();
                    persist(true);
                    selectPressed = false;
                    gameState = 13;
                } else if (dialogResult == -1) {
                    selectPressed = false;
                    gameState = 13;
                }
                break;
            case 28:
                updateRound();
                drawRoundResult();
                break;
            case 31:
                quickRace = false;
                championshipRace = false;
                // This resumes the saved career position. saveData[1] is the area and saveData[2]
                // the event, both stored as bytes.
                eventIndex = (byte) checkpointIndex;
                saveData[1] = (byte) (extraOptionCount - 1);
                saveData[2] = (byte) eventIndex;
                setScreen(34);
                break;
            case 32:
                quickRace = true;
                championshipRace = false;
                quickRaceArea = -1;
                // This picks a random area until one with a nonzero unlockFlags entry comes up. At
                // least one area that random(0, 5) can return must be unlocked, or the loop does
                // not end.
                while (quickRaceArea == -1 || unlockFlags[quickRaceArea] == 0) {
                    quickRaceArea = (byte) ResourceLoader.random(0, 5);
                }

                eventIndex = 0;
                saveData[1] = (byte) quickRaceArea;
                saveData[2] = (byte) eventIndex;
                setScreen(34);
                break;
            case 33: {
                quickRace = false;
                championshipRace = true;
                int currCell = currentTrack();
                eventIndex = 0;
                saveData[1] = (byte) currCell;
                specialFlag = false;
                // Cell 3 on map 0 bonus path 1 forces event 0 and a fixed crash target, applied in
                // state 34.
                if (championshipState[0] == 1 && currCell == 3) {
                    saveData[2] = 0;
                    specialFlag = true;
                } else {
                    saveData[2] = (byte) cupTable[championshipState[0]][5];
                }
                setScreen(34);
                break;
            }
            case 34: {
                // Quick races take area and event from quickRaceArea and eventIndex. Otherwise they
                // come from saveData, and only career runs copy them back into the progress
                // fields.
                int area = quickRace ? quickRaceArea : saveData[1];
                int event = quickRace ? eventIndex : saveData[2];

                ResourceLoader.stopSound();
                if (!quickRace && !championshipRace) {
                    extraOptionCount = saveData[1] + 1;
                    checkpointIndex = saveData[2];
                    lastRow = saveData[1];
                    lastCol = saveData[2];
                }

                raceArea = saveData[1];
                // saveData[4] cycles through 0..6, one step per race.
                saveData[4] = (byte) ((saveData[4] + 1) % 7);
                if (specialFlag) {
                    specialFlag = false;
                    gameMode = 2;
                    firstPlaceTarget = 4;
                    secondPlaceTarget = 3;
                    thirdPlaceTarget = 2;
                } else {
                    // eventRecords[area][event] holds the mode at 0, difficulty at 4, and the place
                    // 0/1/2 thresholds at 5, 6 and 7.
                    gameMode = eventRecords[area][event][0];
                    firstPlaceTarget = eventRecords[area][event][5];
                    secondPlaceTarget = eventRecords[area][event][6];
                    thirdPlaceTarget = eventRecords[area][event][7];
                }
                eventDifficulty = eventRecords[area][event][4];
                spriteIndex = 0;
                int idx = ResourceLoader.random(106, 115);
                if (gameMode == 0) {
                    idx = ResourceLoader.random(106, 115);
                } else if (gameMode == 1) {
                    spriteIndex = secondPlaceTarget;
                }
                wrapText(ResourceLoader.getText(idx), 0, 180);
                nameBytes = ResourceLoader.getText(entryStats[saveData[1]][1]);
                titleBytes = ResourceLoader.getText(129);
                labelBytes = ResourceLoader.getText(266 + eventRecords[saveData[1]][saveData[2]][0]);
                labelBytes = wrapText(labelBytes, 0, 220);
                loadHelpTexts(ResourceLoader.random(0, 4));
                loadIndex = 0;
                setScreenDelayed(7, 35);
                break;
            }
            case 35: {
                if (fullRedraw) {
                    fullRedraw = false;
                }
                progressTarget = 31;

                // The first frame opens pack "/4" and starts the clock. After five seconds the
                // screen switches to the second variant.
                if (menuState == 0) {
                    ResourceLoader.open("/4");
                    loadStartMillis = System.currentTimeMillis();
                    drawLoadingScreen(0);
                    loadIndex = 0;
                    loaderStep = 0;
                    menuState++;
                    break;
                }
                if (System.currentTimeMillis() - loadStartMillis > 5000L) {
                    drawLoadingScreen(1);
                } else {
                    drawLoadingScreen(0);
                }
                drawGauge(0, 297, loaderStep, progressTarget);
                // the loading screen stays up for at least ten seconds
                int loadCycle = System.currentTimeMillis() - loadStartMillis >= 10000L ? 1 : 0;
                // loadRaceStep() is the first operand, so it runs every frame and loading keeps
                // advancing during the ten seconds. Swapping the operands would stall loading
                // until the time is up.
                if (loadRaceStep() && loadCycle != 0) {
                    // tutorialPending sends the run to state 101 instead of the race countdown.
                    if (tutorialPending) {
                        tutorialPending = false;
                        setScreen(101);
                    } else {
                        setScreen(47);
                    }
                }
                break;
            }
            case 36:
                clearScreen();
                // Resources are released on the second frame, after a cleared screen. Quick races
                // return to the menu, bonus runs go to state 19, wins to 28 and others to 17. A
                // quit, with raceFinished false, goes back to the menu.
                if (menuState == 1) {
                    releaseResources();
                    if (raceFinished) {
                        if (quickRace) {
                            setScreenDelayed(6, 11);
                        } else if (championshipRace) {
                            setScreenDelayed(18, 19);
                            cupPointsPending = true;
                            needsRedraw = true;
                        } else if (goalReached) {
                            setScreenDelayed(16, 28);
                        } else {
                            setScreenDelayed(16, 17);
                        }
                    } else {
                        setScreenDelayed(6, 11);
                    }
                } else {
                    menuState++;
                }
                break;
            case 37:
                if (justResumed) {
                    setScreen(38);
                    clearKeyStates();
                    break;
                }
                // During the finish hold the result jingle is replayed. Otherwise the stage music
                // is restarted, except when returning to the countdown before its beep has played.
                if (holdTimer > 0L) {
                    ResourceLoader.playSound(goalReached ? 6 : 7, 1);
                } else if (47 != pauseReturnState || countdownBeepPlayed) {
                    ResourceLoader.playSound(raceMusicId, 0);
                }
                setScreen(pauseReturnState);
                clearKeyStates();
                break;
            case 38: {
                if (fullRedraw) {
                    if (clearPending || firstEntry || justResumed) {
                        menuCursor[0] = 0;
                    }
                    menuCursorMoved[0] = true;
                }
                if (menuCursorMoved[0]) {
                    drawScene();
                    drawRaceHud();
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);

                    // Bonus mode draws the frame one row shorter, and rowY -= 21 moves the rows after
                    // the hidden one up to close the gap.
                    int rowY = drawDialogBox(6 - (championshipRace ? 1 : 0), borderColor, 27, 29);
                    rowY += 10;
                    for (int item = 0; item < 6; item++) {
                        if (item == menuCursor[0]) {
                            drawSpacedRow(rowY - 10, item, 13760209);
                        }

                        if (championshipRace && pauseMenuTextIds[item] == 4) {
                            fontSprites[0].palette = 3;
                            rowY -= 21;
                        } else {
                            fontSprites[0].palette = 0;
                            if (item == 0) {
                                // Rows get extra gaps of 0, 5, 7, 9, 11 and 13 px on top of the
                                // 21-pixel pitch.
                                drawText(pauseMenuTextIds[item], 0, 120, rowY + 21 * item, 3);
                            }
                            if (item == 1) {
                                drawText(pauseMenuTextIds[item], 0, 120, 5 + rowY + 21 * item, 3);
                            }
                            if (item == 2) {
                                drawText(pauseMenuTextIds[item], 0, 120, 7 + rowY + 21 * item, 3);
                            }
                            if (item == 3) {
                                drawText(pauseMenuTextIds[item], 0, 120, 9 + rowY + 21 * item, 3);
                            }
                            if (item == 4) {
                                drawText(pauseMenuTextIds[item], 0, 120, 11 + rowY + 21 * item, 3);
                            }
                            if (item == 5) {
                                drawText(pauseMenuTextIds[item], 0, 120, 13 + rowY + 21 * item, 3);
                            }
                        }
                    }
                    fullRedraw = false;
                    menuCursorMoved[0] = false;
                }
                boolean confirmed = navigateMenu(0, pauseMenuTextIds.length, 1, 2, true);
                // the hidden item is skipped over in bonus mode
                if (championshipRace && pauseMenuTextIds[menuCursor[0]] == 4) {
                    if (keyStates[1] == 1) {
                        menuCursor[0]--;
                    } else if (keyStates[2] == 1) {
                        menuCursor[0]++;
                    }
                }
                if (confirmed || selectPressed) {
                    selectPressed = false;
                    switch (menuCursor[0]) {
                        case 0:
                            setScreen(37);
                            break;
                        case 1:
                            if (!championshipRace) {
                                showMessage(20, 0, -1);
                                setScreen(39);
                            }
                            break;
                        case 2:
                            selectPressed = false;
                            menuCursor[0] = 0;
                            menuCursorMoved[0] = true;
                            fullRedraw = true;
                            setScreen(40);
                            menuCursor[0] = 0;
                            break;
                        case 3:
                            setScreen(42);
                            break;
                        case 4:
                            showMessage(19, 0, -1);
                            setScreen(39);
                            break;
                        case 5:
                            showMessage(21, 0, -1);
                            setScreen(39);
                            break;
                        default:
                            break;
                    }
                }
                // Key 14 resumes the race like the first item.
                if (keyStates[14] < 0) {
                    setScreen(37);
                }
                break;
            }
            case 39:
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                drawScene();
                drawRaceHud();
                drawDialog();
                if (dialogResult == 1) {
                    goalReached = false;
                    raceFinished = false;

                    // The answer applies to the pause row that opened the dialog: 1 restarts, 4
                    // quits the race and 5 exits.
                    switch (menuCursor[0]) {
                        case 1:
                            initLevel();
                            setScreen(47);
                            break;
                        case 4:
                            setScreen(36);
                            break;
                        case 5:
                            setScreen(0);
                            break;
                        default:
                            break;
                    }
                } else if (dialogResult == -1) {
                    setScreen(38);
                }
                break;
            case 40: {
                // While the info text is open it covers the menu, and key 14 closes it before the
                // options screen itself.
                if (dialogOpen) {
                    try {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                        byte[] text = ResourceLoader.getText(188);
                        drawBytes(wrapText(text, 0, 180), 0, 120, 100, 17);
                        drawBanner(27, true);
                    } catch (Exception ex) {
                        System.out.println("" + ex);
                    }
                }

                drawBanner(27, true);
                if (fullRedraw && !dialogOpen) {
                    if (clearPending || firstEntry) {
                        menuCursor[0] = 0;
                    }
                    menuCursorMoved[0] = true;
                    fullRedraw = false;
                }

                if (menuCursorMoved[0] && !dialogOpen) {
                    drawScene();
                    drawRaceHud();
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);

                    int rowY = drawDialogBox(5, borderColor, 27, 29);
                    rowY += 10;
                    fontSprites[0].palette = 1;
                    drawText(3, 0, 120, rowY, 3);
                    fontSprites[0].palette = 0;
                    rowY += 21;
                    for (int item = 0; item < 4; item++) {
                        if (item == menuCursor[0]) {
                            drawSpacedRow(rowY - 10, item, 13760209);
                        }
                        int valueText = -1;
                        // Row 3 is skipped here, so only the three toggles are drawn. Rows 1 and 2
                        // sit 5 and 8 px lower.
                        if (item != 3) {
                            if (item == 0) {
                                valueText = soundOn ? 18 : 14;
                            }
                            if (item == 1) {
                                valueText = vibrationOn ? 18 : 14;
                            }
                            if (item == 2) {
                                valueText = metricUnits ? 87 : 88;
                            }
                            if (item == 3) {
                                drawBytes(ResourceLoader.getText(pauseOptionTextIds[item]), 0, 120, rowY + 21 * item, 3);
                            } else {
                                if (item == 1) {
                                    drawBytes(concat(ResourceLoader.getText(pauseOptionTextIds[item]), ResourceLoader.getText(valueText)), 0, 120, rowY + 21 * item + 5, 3);
                                }
                                if (item == 2) {
                                    drawBytes(concat(ResourceLoader.getText(pauseOptionTextIds[item]), ResourceLoader.getText(valueText)), 0, 120, rowY + 21 * item + 8, 3);
                                }
                                if (item == 0) {
                                    drawBytes(concat(ResourceLoader.getText(pauseOptionTextIds[item]), ResourceLoader.getText(valueText)), 0, 120, rowY + 21 * item, 3);
                                }
                            }
                        }
                    }
                    fullRedraw = false;
                    menuCursorMoved[0] = false;
                }
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    if (keyStates[14] < 0) {
                        if (dialogOpen) {
                            dialogOpen = false;
                            menuCursorMoved[0] = true;
                            break;
                        }
                        // Options are saved when leaving back to the pause menu.
                        persist(true);
                        setScreen(38);
                        break;
                    }
                    navigateMenu(0, pauseOptionTextIds.length + 1, 1, 2, true);
                    break;
                }
                if (menuCursor[0] == 3) {
                    dialogOpen = true;
                    menuCursorMoved[0] = true;
                    break;
                }
                System.out.println("MENU_VALIDATEMENU_VALIDATEMENU_VALIDATE");
                handleMenuAction(menuCursor[0]);
                menuCursorMoved[0] = true;
                break;
            }
            case 41:
                ResourceLoader.stopSound();
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                if (fullRedraw) {
                    drawScene();
                    drawRaceHud();
                }
                drawDialog();
                if (dialogResult == 1) {
                    initLevel();
                    setScreen(47);
                } else if (dialogResult == -1) {
                    setScreen(36);
                }
                break;
            case 42:
                if (fullRedraw) {
                    fullRedraw = false;
                }
                drawScene();
                drawRaceHud();
                updateScroll();
                if (panelInset != 0) {
                    // The help text is shifted up by panelInset. The offset is reset afterwards so
                    // later drawing is not moved.
                    setCameraOffset(0, -panelInset);
                }
                drawHelpScreen();
                setCameraOffset(0, 0);
                break;
            case 43:
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(255);
                // The selected row is green (65280) and the others red (16711680).
                screenGraphics.setColor(debugRow != 0 ? 16711680 : 65280);
                screenGraphics.drawString("AREA", 120, 20, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString("" + quickRaceArea, 120, 35, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(debugRow != 1 ? 16711680 : 65280);
                screenGraphics.drawString("EVENT", 120, 50, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString("" + eventIndex, 120, 65, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(debugRow != 2 ? 16711680 : 65280);
                screenGraphics.drawString("SUPER JUMP HEIGHT FACTOR", 120, 80, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString("" + jumpHeightFactor, 120, 95, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(debugRow != 3 ? 16711680 : 65280);
                screenGraphics.drawString("VEHICLE", 120, 110, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString("" + saveData[0], 120, 125, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(debugRow != 4 ? 16711680 : 65280);
                screenGraphics.drawString("USE ENEMIES?", 120, 140, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawString(noRivals ? "no" : "yes", 120, 155, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(255);
                screenGraphics.drawString("(PRESS 5 TO START)", 120, 200, Graphics.TOP | Graphics.HCENTER);
                if (keyStates[2] < 0) {
                    debugRow++;
                }
                if (keyStates[1] < 0) {
                    debugRow--;
                }
                // Rows are clamped to 0..4. The values are clamped to area 0..6, event 0..3,
                // factor 0..6 and vehicle 0..1.
                if (debugRow > 4) {
                    debugRow = 4;
                }
                if (debugRow < 0) {
                    debugRow = 0;
                }
                if (keyStates[4] < 0) {
                    switch (debugRow) {
                        case 0:
                            quickRaceArea++;
                            if (quickRaceArea > 6) {
                                quickRaceArea = 6;
                            }
                            break;
                        case 1:
                            eventIndex++;
                            if (eventIndex > 3) {
                                eventIndex = 3;
                            }
                            break;
                        case 2:
                            jumpHeightFactor++;
                            if (jumpHeightFactor > 6) {
                                jumpHeightFactor = 6;
                            }
                            break;
                        case 3:
                            saveData[0]++;
                            if (saveData[0] > 1) {
                                saveData[0] = 1;
                            }
                            break;
                        case 4:
                            noRivals = !noRivals;
                            break;
                        default:
                            break;
                    }
                }
                if (keyStates[3] < 0) {
                    switch (debugRow) {
                        case 0:
                            quickRaceArea--;
                            if (quickRaceArea < 0) {
                                quickRaceArea = 0;
                            }
                            break;
                        case 1:
                            eventIndex--;
                            if (eventIndex < 0) {
                                eventIndex = 0;
                            }
                            break;
                        case 2:
                            jumpHeightFactor--;
                            if (jumpHeightFactor < 0) {
                                jumpHeightFactor = 0;
                            }
                            break;
                        case 3:
                            saveData[0]--;
                            if (saveData[0] < 0) {
                                saveData[0] = 0;
                            }
                            break;
                        case 4:
                            noRivals = !noRivals;
                            break;
                        default:
                            break;
                    }
                }
                // This starts a quick race through state 34 with the chosen area and event.
                if (keyStates[5] > 0) {
                    quickRace = true;
                    setScreen(34);
                }
                break;
            case 44:
                if (anyKeyHeld()) {
                    // idleTime counts idle time and restarts on any held key.
                    idleTime = 0L;
                } else {
                    idleTime += frameStep;
                }
                // the race is over once the player passes the finish distance
                raceFinished = player.lap > lapCount;
                if (gameMode == 4) {
                    raceFinished = raceFinished && scoreState == 0;
                } else if (gameMode == 2) {
                    // && binds tighter than ||. The race ends either at the finish distance or
                    // once knockdowns reaches carCount while flashIndex is negative.
                    raceFinished = raceFinished || knockdowns >= carCount && flashIndex < 0;
                }
                if (forceFinish) {
                    raceFinished = true;
                }
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= frameStep;
                    // While slowMotionTimer runs, frameStep is halved. When slowMotionTimer expires, a
                    // full redraw is requested. player.slowMotion halves frameStep again, so both
                    // together give a quarter step.
                    if (slowMotionTimer > 0 && !raceFinished) {
                        frameStep /= 2;
                        optionsLoaded = true;
                    } else {
                        slowMotionTimer = 0;
                        fullRedraw = true;
                        optionsLoaded = false;
                    }
                } else {
                    optionsLoaded = false;
                }
                if (player.slowMotion) {
                    frameStep /= 2;
                    optionsLoaded = true;
                }
                if (!raceFinished) {
                    // frameStep * 1000 >> 12 converts back to milliseconds: 204 becomes 49.
                    // Because frameStep may already be halved for slow motion, these timers run on
                    // game time, and they stop once the finish is reached.
                    raceTime += frameStep * 1000 >> 12;
                    lapTime += frameStep * 1000 >> 12;
                }
                if (boostPullBack > 0) {
                    // This drains 200 boost units per second. A 204 step removes 200 * 204 >> 12 =
                    // 9.
                    boostPullBack -= 200 * frameStep >> 12;
                    if (boostPullBack < 0) {
                        boostPullBack = 0;
                    }
                }
                updateGame(frameStep);
                updateEffects(frameStep);
                if (bumpFlag) {
                    bumpFlag = false;
                }
                updateRace();
                drawScene();
                if (bannerShown) {
                    // phaseTimer is fed from elapsedMillis, not frameStep, so slow motion does not
                    // stretch the banner. 4914 is about 1.2 s.
                    phaseTimer += (elapsedMillis << 12) / 1000;
                    resetClip();
                    Actor.effectsSprite.drawFrame(screenGraphics, 11, 120, 160, 0);
                    if (phaseTimer > 4914) {
                        bannerShown = false;
                        // The stage music is restarted after the start banner unless it is already
                        // playing.
                        if (ResourceLoader.getPlayingSound() != raceMusicId) {
                            ResourceLoader.stopSound();
                            ResourceLoader.playSound(raceMusicId, 0);
                        }
                    }
                }
                drawRaceHud();
                drawScoreHud(screenGraphics);
                if (cameraEaseTimer > 0) {
                    cameraEaseTimer -= frameStep;
                    if (cameraEaseTimer < 0) {
                        cameraEaseTimer = 0;
                    }
                    // blend the camera towards the current gear's settings
                    int heightTarget = gearCameraHeights[player.gear];
                    // Each frame keeps the fraction cameraEaseTimer/6144 of the remaining gap to the
                    // gear's target. For example, height 300, target 250 and cameraEaseTimer 3072 give
                    // 250 + 50 * 3072 / 6144 = 275. The gap closes fully when cameraEaseTimer reaches
                    // 0.
                    cameraHeight = heightTarget + (cameraHeight - heightTarget) * cameraEaseTimer / 6144;
                    int scaleTarget = gearCameraScales[player.gear];
                    cameraScale = scaleTarget + (cameraScale - scaleTarget) * cameraEaseTimer / 6144;
                    int depthTarget = cameraZTable[player.gear];
                    cameraZ = depthTarget + (cameraZ - depthTarget) * cameraEaseTimer / 6144;
                }
                if (raceFinished) {
                    // holdTimer advances only after the player has stopped. Until then it stays 0,
                    // so enterRunning runs, and the music is stopped, on every finishing frame.
                    if (holdTimer == 0L) {
                        // A first place in mode 1 while still on the ground keeps the music
                        // playing, because that path goes straight on to state 50.
                        if (gameMode != 1 || playerPlace != 0 || player.airborne) {
                            ResourceLoader.stopSound();
                        }
                        enterRunning();
                    }
                    goalReached = false;
                    // Modes 3 and 4 use spriteTimes[0..2] as thresholds for places 0..2: time (lower
                    // wins) in mode 3 and totalPoints (higher wins) in mode 4. Modes 2 and 5 use
                    // firstPlaceTarget, secondPlaceTarget and thirdPlaceTarget as thresholds for places 0, 1 and 2.
                    if (gameMode == 1) {
                        goalReached = playerPlace == 0;
                        if (goalReached && !player.airborne) {
                            Actor.inputEnabled = false;
                            setScreen(50);
                            break;
                        }
                    } else if (gameMode == 2) {
                        goalReached = knockdowns >= thirdPlaceTarget;
                    } else if (gameMode == 0) {
                        goalReached = playerPlace <= 2;
                    } else if (gameMode == 5) {
                        goalReached = baseX >= thirdPlaceTarget;
                    } else if (gameMode == 3) {
                        goalReached = bestTime <= spriteTimes[2];
                    } else if (gameMode == 4) {
                        goalReached = totalPoints >= spriteTimes[2];
                    }
                    resetClip();
                    if (goalReached) {
                        int place = playerPlace;
                        if (gameMode == 2) {
                            if (knockdowns >= firstPlaceTarget) {
                                place = 0;
                            } else if (knockdowns >= secondPlaceTarget) {
                                place = 1;
                            } else if (knockdowns >= thirdPlaceTarget) {
                                place = 2;
                            }
                        } else if (gameMode == 5) {
                            if (baseX >= firstPlaceTarget) {
                                place = 0;
                            } else if (baseX >= secondPlaceTarget) {
                                place = 1;
                            } else if (baseX >= thirdPlaceTarget) {
                                place = 2;
                            }
                        } else if (gameMode == 3) {
                            if (bestTime <= spriteTimes[0]) {
                                place = 0;
                            } else if (bestTime <= spriteTimes[1]) {
                                place = 1;
                            } else if (bestTime <= spriteTimes[2]) {
                                place = 2;
                            }
                        } else if (gameMode == 4) {
                            if (totalPoints >= spriteTimes[0]) {
                                place = 0;
                            } else if (totalPoints >= spriteTimes[1]) {
                                place = 1;
                            } else if (totalPoints >= spriteTimes[2]) {
                                place = 2;
                            }
                        }
                        // Places 0, 1 and 2 use animations 10, 9 and 8.
                        Actor.effectsSprite.drawAnimation(screenGraphics, 8 + (2 - place), 0, 120, 163, 0);
                    }
                    fontSprites[0].palette = 1;
                    int resultFrame = goalReached ? 14 : 13;
                    sprites[15].drawFrame(screenGraphics, resultFrame, 120, 179, 0);
                    if (player.speed == 0) {
                        if (gameMode == 3) {
                            int y = 203;
                            for (int lap = 0; lap < lapTimes.length; lap++) {
                                y += fontSprites[0].metrics[1] + fontSprites[0].metrics[2];
                                drawString(ResourceLoader.getString(93), 0, 100, y, 10);
                                drawString("" + (lap + 1), 0, 120, y, 10);
                                drawString(formatTime(lapTimes[lap]), 0, 170, y, 10);
                            }
                        }
                        if (holdTimer == 0L) {
                            ResourceLoader.playSound(goalReached ? 6 : 7, 1);
                        }
                        // This reads as (no sound playing && holdTimer > 20480) || holdTimer >
                        // 28672. The screen leaves 5 s after the stop once the jingle has ended,
                        // and after 7 s in any case.
                        if (ResourceLoader.getPlayingSound() < 0 && holdTimer > 20480L || holdTimer > 28672L) {
                            ResourceLoader.stopSound();
                            if (goalReached) {
                                int rank = 0;
                                if (gameMode != 0 && gameMode != 1) {
                                    if (gameMode == 2) {
                                        rank = 3;
                                        if (knockdowns >= firstPlaceTarget) {
                                            raceStats[0] += 10000;
                                            rank = 0;
                                        } else if (knockdowns >= secondPlaceTarget) {
                                            raceStats[0] += 5000;
                                            rank = 1;
                                        } else if (knockdowns >= thirdPlaceTarget) {
                                            raceStats[0] += 2500;
                                            rank = 2;
                                        }
                                    } else if (gameMode == 5) {
                                        rank = 3;
                                        if (baseX >= firstPlaceTarget) {
                                            rank = 0;
                                        } else if (baseX >= secondPlaceTarget) {
                                            rank = 1;
                                        } else if (baseX >= thirdPlaceTarget) {
                                            rank = 2;
                                        }
                                    } else if (gameMode == 3) {
                                        int slot;
                                        // slot counts the deadlines that bestTime exceeds,
                                        // stopping at the first one it meets. With spriteTimes
                                        // {60000, 70000, 80000}, a bestTime of 65000 gives rank 1.
                                        for (slot = 0; slot < spriteTimes.length && bestTime > spriteTimes[slot]; slot++) {
                                        }
                                        rank = slot;
                                        raceStats[0] += 10000;
                                    } else if (gameMode == 4) {
                                        int slot;
                                        // This is the same count with totalPoints below each threshold.
                                        // Reaching none of them gives spriteTimes.length.
                                        for (slot = 0; slot < spriteTimes.length && totalPoints < spriteTimes[slot]; slot++) {
                                        }
                                        rank = slot;
                                    }
                                } else {
                                    rank = playerPlace;
                                }
                                playerPlace = rank;
                                raceStats[16] = baseX;
                                // This caps money at the largest eight-digit value.
                                if (money > 99999999) {
                                    money = 99999999;
                                }
                                int bestSlot;
                                if (quickRace) {
                                    // bestScores holds four events per area, at index area * 4 +
                                    // event. Quick races always use event 0, so an event must be
                                    // below 4.
                                    bestSlot = quickRaceArea * 4 + 0;
                                } else {
                                    bestSlot = saveData[1] * 4 + saveData[2];
                                }
                                // Only a higher baseX replaces the stored best.
                                if (bestScores[bestSlot] < baseX) {
                                    bestScores[bestSlot] = baseX;
                                }
                                holdTimer = 0L;
                                if (gameMode == 0) {
                                    computeFinishTimes();
                                }
                                if (gameMode == 2) {
                                    recordCrashResults();
                                }
                                if (gameMode == 1) {
                                    setScreen(36);
                                    break;
                                }
                                setScreen(49);
                                break;
                            }
                            holdTimer = 0L;
                            if (gameMode == 0) {
                                computeFinishTimes();
                            }
                            if (gameMode == 2) {
                                recordCrashResults();
                            }
                            if (gameMode == 4) {
                                int slot;
                                for (slot = 0; slot < spriteTimes.length && totalPoints < spriteTimes[slot]; slot++) {
                                }
                                playerPlace = slot;
                            } else if (gameMode == 2) {
                                // Outside bonus mode, missing all three thresholds leaves rank 7.
                                // In bonus mode, two crashes give 3 and one gives 5.
                                int rank = 7;
                                if (knockdowns >= firstPlaceTarget) {
                                    rank = 0;
                                } else if (knockdowns >= secondPlaceTarget) {
                                    rank = 1;
                                } else if (knockdowns >= thirdPlaceTarget) {
                                    rank = 2;
                                } else if (championshipRace && knockdowns >= 2) {
                                    rank = 3;
                                } else if (championshipRace && knockdowns >= 1) {
                                    rank = 5;
                                } else if (championshipRace) {
                                    rank = 7;
                                }
                                playerPlace = rank;
                            }
                            if (gameMode == 1) {
                                showMessage(81, 0, 1);
                                setScreen(41);
                                break;
                            }
                            setScreen(49);
                            break;
                        }
                        // holdTimer counts from the moment the player has stopped, and drives the
                        // 5 s / 7 s exit above.
                        holdTimer += frameStep;
                    }
                }
                fullRedraw = false;
                break;
            case 45:
                updateControls();
                drawScene();
                drawRaceHud();
                deathTimer -= frameStep;
                // 819 is about 0.2 s of black screen in state 48 before state 44 resumes.
                // raceStats[15] counts respawns.
                if (deathTimer <= 0) {
                    keyStates[5] = 0;
                    deathFlag = false;
                    respawnDelay = 819;
                    setScreenDelayed(48, 44);
                    baseX -= 0;
                    raceStats[14] -= 0;
                    raceStats[15]++;
                }
                break;
            case 46:
                setScreen(44);
                break;
            case 47: {
                if (gameMode == 3) {
                    player.gear = 1;
                    player.targetSpeed = 227555;
                    player.speed = player.targetSpeed;
                    updateGame(frameStep);
                    player.lateralOffset = 0;
                    player.lateralVelocity = 0;
                } else {
                    advanceAnimation();
                    player.driveAuto(30, true);
                }

                // phaseTimer only advances from phase 3 onwards. Phases 0 to 2 take one frame
                // each.
                if (phaseIndex >= 3) {
                    phaseTimer += frameStep;
                }

                if (autoDrive) {
                    player.advance(frameStep, 6140, 15, surfaceRough[segmentSurfaces[player.segment]]);
                }

                // countdown banner frame, -1 for none
                int banner = -1;
                switch (phaseIndex) {
                    case 0:
                        phaseIndex++;
                        clipWidth[14] = 1;
                        break;
                    case 1:
                        warnShown = false;
                        phaseIndex++;
                        countdownBeepPlayed = false;
                        break;
                    case 2:
                        phaseIndex++;
                        phaseTimer = 0;
                        break;
                    case 3: {
                        // the camera drops from above onto the start line
                        cameraHeight = 250;
                        int progress;
                        // progress is phaseTimer over 6144 (1.5 s) in 4.12 fixed point, capped at
                        // 4096. eased is (1 - progress)² and lifts the camera by up to 800. At
                        // phaseTimer 3072: progress 2048, inverse 2048, eased 1024, height 250 +
                        // 200 = 450.
                        if ((progress = (phaseTimer << 12) / 6144) > 4096) {
                            progress = 4096;
                        }
                        int inverse = 4096 - progress;
                        int eased = inverse * inverse >> 12;
                        cameraHeight += 800 * eased >> 12;
                        cameraHeading = 0;
                        if (cameraHeight < 250) {
                            cameraHeight = 250;
                        }
                        if (gameMode != 3) {
                            player.gear = 0;
                        }
                        int offset = -cameraHeading;
                        // cameraHeading was just set to 0, so offset is 0, backdropScrollX is 0 and odometer
                        // is 180.
                        backdropScrollX = 240 * ((offset << 7) / periodLength & 0x7ff) >> 11;
                        odometer = 180 + (240 * ((offset << 7) / periodLength & 0x7ff) >> 11);
                        int delta = distance - cameraHeading;
                        player.turnFrame = 0;
                        // Every threshold that delta exceeds in its direction rewrites turnFrame.
                        // The highest such index wins, giving sign(delta) * (index + 1), and 0
                        // when none is exceeded.
                        for (int threshold = 0; threshold < GameData.turnThresholds.length; threshold++) {
                            if (delta > 0 && delta > GameData.turnThresholds[threshold]
                                    || delta < 0 && delta < -GameData.turnThresholds[threshold]) {
                                player.turnFrame = (delta >= 0 ? 1 : -1) * (threshold + 1);
                            }
                        }
                        if (delta > 0 && delta > GameData.turnThresholds[GameData.turnThresholds.length - 1]
                                || delta < 0 && delta < -GameData.turnThresholds[GameData.turnThresholds.length - 1]) {
                            player.turnFrame = (delta >= 0 ? 1 : -1) * GameData.turnThresholds.length;
                        }
                        if (phaseTimer > 6144) {
                            phaseTimer = 0;
                            phaseIndex++;
                        }
                        break;
                    }
                    case 4:
                        cameraHeight = 250;
                        // 2457 is about 0.6 s per countdown phase.
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phaseIndex++;
                        }
                        break;
                    case 5:
                        cameraHeight = 250;
                        banner = 8;
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phaseIndex++;
                            // the next phase's banner shows in the same frame
                            banner = 9;
                        }
                        break;
                    case 6:
                        cameraHeight = 250;
                        banner = 9;
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phaseIndex++;
                            banner = 10;
                        }
                        break;
                    case 7:
                        banner = 10;
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phaseIndex++;
                            banner = -1;
                        }
                        break;
                    case 8:
                        banner = -1;
                        if (gameMode != 3) {
                            player.speed = 0;
                        }
                        Actor.resetEffects();
                        autoDrive = false;
                        // A keyStates[1] value between 1 and 5 when the countdown ends gives the
                        // launch boost at the start speed of 227555.
                        if (keyStates[1] > 0 && keyStates[1] < 6) {
                            player.speed = 227555;
                            Actor.boostForce = 12288;
                            startShake(2457, 0, 2, 3);
                        }
                        bannerShown = true;
                        phaseTimer = 0;
                        // 10240 is 2.5 s.
                        cooldown = 10240;
                        setScreen(44);
                        break;
                    default:
                        break;
                }

                drawScene();
                resetClip();
                if (banner != -1) {
                    Actor.effectsSprite.drawFrame(screenGraphics, banner, 120, 160, 0);
                    // warnShown is cleared only in phase 1, so the beep plays at most once per
                    // countdown, and only while no other sound plays. countdownBeepPlayed records that it
                    // played; state 37 reads it when resuming.
                    if (ResourceLoader.getPlayingSound() < 0 && !warnShown) {
                        ResourceLoader.playSound(8, 1);
                        try {
                            // This blocks the game thread for 200 ms, which holds the banner frame
                            // while the beep starts.
                            Thread.sleep(200L);
                        } catch (Exception ignored) {
                        }
                        countdownBeepPlayed = true;
                        warnShown = true;
                    }
                }
                if (gameMode == 3) {
                    fontSprites[0].palette = 0;
                    drawText(92, 0, 120, 190, 3);
                }
                drawRaceHud();
                break;
            }
            case 48:
                screenGraphics.setColor(0);
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                respawnDelay -= frameStep;
                Actor.shakeTimer = 0;
                player.stopMotion();
                distance = 0;
                // These clear the run's per-life counters on every respawn frame.
                comboTimer = 0;
                bonusPoints = 0;
                boostPullBack = 0;
                hitBonus = 0;
                cameraFollowHeight = 0;
                lockY = 0;
                baseYOffset = 0;
                if (respawnDelay < 0) {
                    player.spawn(player.lap, player.segment, player.segmentPos, 0);

                    // look for a segment of type 170 close to the respawn point
                    int found = 0;
                    int ahead;
                    // The scan covers one entry behind the player through seven ahead. ahead keeps
                    // the offset of the first match and ends at 8 when there is none.
                    for (ahead = -1; ahead < 8; ahead++) {
                        // The guard skips (segment + ahead) of -1 at segment 0, since Java's % would
                        // then give a negative index. With the guard, indices wrap only forwards:
                        // segment 99 of 100 with ahead 3 reads entry 2.
                        if (player.segment + ahead >= 0 && dirY[(player.segment + ahead) % segmentCount] == 170) {
                            found = 1;
                            break;
                        }
                    }

                    if (found != 0 && (groupFlags[player.segment] & 0x1c0) != 320
                            && (groupFlags[player.segment] & 0x1c0) != 448
                            && (groupFlags[player.segment] & 0x1c0) != 384
                            && (groupFlags[player.segment] & 0x1c0) != 128) {
                        // Moves the player back by 8 - ahead steps of 512, so for ahead 2 the
                        // shift is -3072. This is skipped when bits 6-8 of groupFlags for the
                        // current segment hold 2, 5, 6 or 7.
                        player.shiftPosition(-(8 - ahead) * 512);
                    }

                    // Steps forward 512 at a time while bits 6-8 of groupFlags hold 2, 5, 6 or 7
                    // (masked values 128, 320, 384 and 448). The loop has no other exit, so some
                    // segment ahead must lie outside these groups.
                    while ((groupFlags[player.segment] & 0x1c0) == 320
                            || (groupFlags[player.segment] & 0x1c0) == 384
                            || (groupFlags[player.segment] & 0x1c0) == 448
                            || (groupFlags[player.segment] & 0x1c0) == 128) {
                        player.shiftPosition(512);
                    }
                    // cameraLateralPos is seeded with the respawn lateral position.
                    cameraLateralPos = player.lateralPos;
                    player.crashed = false;
                    player.airborne = false;
                    player.airTime = 0;
                    Actor.cameraLocked = false;
                    Actor.targetId = -1;
                    player.respawn();
                    clearKeyStates();
                    cursorMinX = 0;
                    cursorMinY = 0;
                    applyNextScreen();
                }
                break;
            case 49: {
                if (fadeOut) {
                    updateGame(frameStep);
                    drawScene();
                    drawRaceHud();
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, flashCounter * 2);
                    screenGraphics.fillRect(0, 320 - flashCounter * 2, 240, flashCounter * 2);

                    // The black bars grow 2 px per frame from top and bottom. At 80 each bar is
                    // 160 px, which covers the 320-pixel height. After that the rows start.
                    if (flashCounter++ >= 80) {
                        fadeOut = false;
                        flashCounter = 0;
                        fullRedraw = true;
                    }
                    break;
                }
                int rows = carCount + 1;

                // reveal one more row every half second
                if (holdTimer > 2048L && flashCounter < rows + 1) {
                    // 2048 is half a second. flashCounter stops at rows + 1, one beyond the last
                    // row, which enables the prompt.
                    flashCounter++;
                    holdTimer = 0L;
                }
                holdTimer += frameStep;

                if (fullRedraw || justResumed) {
                    setClipRect(0, 0, SCREEN_W, SCREEN_H);
                    screenGraphics.setColor(0);
                    // A full redraw clears the screen and draws the header. Otherwise rows are
                    // painted over the previous frame.
                    screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    fontSprites[0].palette = 0;
                    drawText(95, 0, 120, 10, 17);
                }
                int entry = 0;
                boolean playerListed = false;
                for (int i = 0; i < Math.min(flashCounter, rows); i++) {
                    // After the first pass, a row is redrawn only if it is the newest one, unless
                    // a full redraw is due. This stops rows that are already on screen from being
                    // painted again each frame.
                    int redraw = !fullRedraw && !justResumed && i < flashCounter - 1 && rowsDrawn ? 0 : 1;
                    String label = "" + (i + 1);
                    fontSprites[0].palette = 0;

                    if (gameMode == 3) {
                        int nameId;
                        long time;
                        // The player's row goes at the first place whose time bestTime beats, or
                        // after all carCount actors if it beats none.
                        if (!playerListed && (i >= carCount || bestTime <= spriteTimes[i])) {
                            fontSprites[0].palette = 1;
                            nameId = player.label;
                            time = bestTime;
                            playerListed = true;
                            // entry is decremented for the player's row so that entry++ below does
                            // not skip an actor. Actor rows then stay aligned with finishOrder
                            // and spriteTimes.
                            entry--;
                        } else {
                            nameId = actors[finishOrder[entry]].label;
                            time = spriteTimes[entry];
                        }
                        if (redraw != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 110, 80 + i * 20, 0);
                            drawString(formatTimeTenths(time), 0, 180, 80 + i * 20, 0);
                        }
                    } else if (gameMode == 0) {
                        int nameId;
                        long time;
                        if (!playerListed && playerPlace == i) {
                            fontSprites[0].palette = 1;
                            nameId = player.label;
                            time = raceTime;
                            playerListed = true;
                            entry--;
                        } else {
                            nameId = actors[finishOrder[entry]].label;
                            time = spriteTimes[entry];
                        }
                        if (redraw != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 110, 80 + i * 20, 0);
                            drawString(formatTimeTenths(time), 0, 180, 80 + i * 20, 0);
                        }
                    } else if (gameMode == 2) {
                        // In mode 2 the player's crash count is the first row, and each actor
                        // follows marked wrecked or not.
                        if (!playerListed && i == 0) {
                            fontSprites[0].palette = 1;
                            playerListed = true;
                            entry--;
                            if (redraw != 0) {
                                drawString(knockdowns + " " + ResourceLoader.getString(knockdowns == 1 ? 82 : 83),
                                        0, 120, 80 + i * 20, 1);
                            }
                        } else {
                            int statusText;
                            if (actors[entry].wrecked) {
                                fontSprites[0].palette = 0;
                                statusText = 84;
                            } else {
                                fontSprites[0].palette = 2;
                                statusText = 85;
                            }
                            if (redraw != 0) {
                                drawText(actors[entry].label, 0, 40, 80 + i * 20, 4);
                                drawText(statusText, 0, 200, 80 + i * 20, 8);
                            }
                        }
                    } else if (gameMode == 4) {
                        int nameId;
                        int points;
                        if (!playerListed && (i >= carCount || totalPoints >= spriteTimes[i])) {
                            fontSprites[0].palette = 1;
                            nameId = player.label;
                            points = totalPoints;
                            playerListed = true;
                            entry--;
                        } else {
                            nameId = actors[finishOrder[entry]].label;
                            points = (int) spriteTimes[entry];
                        }
                        if (redraw != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 120, 80 + i * 20, 0);
                            if (championshipRace) {
                                drawString("" + points, 0, 230, 80 + i * 20, 8);
                            } else {
                                // Outside bonus mode, points are shown divided by 10 with text 86.
                                drawNumber(points / 10, 86, 0, 0, 230, 80 + i * 20, 8);
                            }
                        }
                    }
                    entry++;
                }
                fullRedraw = false;

                if (flashCounter >= rows + 1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 298, 240, 22);
                    // 0x3e8 is 1000 = bits 512+256+128+64+32+8. The other bits sum to only 488, so
                    // the test passes exactly when bit 9 of frameTime is clear. The prompt
                    // therefore blinks with a 512-unit half period.
                    if ((frameTime & 0x3e8L) <= 500L) {
                        fontSprites[0].palette = 0;
                        drawText(8, 0, 120, 300, 1);
                    }
                    System.out.println("STATE_GAME_STATS fired code...........................");
                    if (anyKeyHeld() || selectPressed) {
                        selectPressed = false;
                        System.out.println("STATE_GAME_STATS fired***********...........................");
                        // A lost race outside bonus mode offers the retry dialog. Any other result
                        // leaves through state 36.
                        if (!goalReached && !championshipRace) {
                            showMessage(81, 0, 1);
                            setScreen(41);
                        } else {
                            setScreen(36);
                        }
                    }
                }
                if (!rowsDrawn) {
                    rowsDrawn = true;
                }
                if (flashCounter < rows + 1) {
                    drawBanner(28, false);
                    if (keyStates[5] >= 0 && keyStates[13] >= 0 && !selectPressed) {
                        break;
                    }
                    // skip the row animation
                    selectPressed = false;
                    // Clearing rowsDrawn makes the next frame draw every row at once, because
                    // redraw is 1 for all rows until the flag is set again.
                    rowsDrawn = false;
                    flashCounter = rows + 1;
                }
                break;
            }
            case 50:
                updateControls();
                if (holdTimer == 0L) {
                    autoDrive = true;
                    raceFinished = false;
                    optionsLoaded = false;
                    Actor.cameraLocked = false;
                    Actor.effectCounter = 0;
                    player.gear = 1;
                    player.targetSpeed = player.gearSpeeds[player.gear];
                    actors[0].crashed = false;
                    actors[0].airborne = false;
                    // The scripted opponent is marked wrecked so it is not counted as a rival
                    // during the cutscene.
                    actors[0].wrecked = true;
                    enterRunning();
                } else if (holdTimer >= 16384L) {
                    // After 16384 (4 s), the cutscene waits for actors[0] to land. optionsLoaded marks
                    // that it was airborne, and the first grounded frame after that ends the race
                    // as a win.
                    spritesLoaded = true;
                    if (actors[0].airborne) {
                        optionsLoaded = true;
                    } else {
                        if (optionsLoaded && !actors[0].airborne) {
                            raceFinished = true;
                            goalReached = true;
                            setCameraOffset(0, 0);
                            setScreen(36);
                            break;
                        }
                        if (optionsLoaded) {
                            frameStep /= 2;
                        }
                    }
                }
                if (boostPullBack > 0) {
                    // This drains 50 per frame rather than per unit of time, so the drain rate
                    // depends on the frame rate.
                    boostPullBack -= 50;
                    if (boostPullBack < 0) {
                        boostPullBack = 0;
                    }
                }

                // Speed is forced every frame and the lateral state is zeroed after the update,
                // which keeps the player centred. actors[0] is pinned to the player's position.
                player.speed = player.targetSpeed;
                updateGame(frameStep);
                player.lateralOffset = 0;
                player.lateralVelocity = 0;
                actors[0].lap = player.lap;
                holdTimer += frameStep;
                drawScene();
                drawRaceHud();
                break;
            case 101:
                try {
                    cameraHeight = 250;
                    advanceAnimation();
                    drawTutorialScene();
                    drawRaceHud();
                    fontSprites[1].palette = 0;
                    // Text 26 is drawn only for tutorial pages below 8.
                    if (tutorialPage < 8) {
                        drawText(26, 1, 1, 316, 36);
                    }
                    drawText(52, 1, 235, 316, 40);
                    drawTutorialPage(tutorialPage);
                    updateTutorial();
                } catch (Exception ex) {
                    System.out.println("Exception::::::::::" + ex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * States 45 (after a crash) and 50 (duel cut-scene) run the scene without the rider's keys:
     * the riding keys (slots 1 to 12) held or released here are dropped, in keyStates and in the
     * buffer it is refreshed from, so none of them acts when the race resumes. The soft keys 13
     * and 14 stay for the pause menu.
     */
    private static void updateControls() {
        for (int i = 1; i < 13; i++) {
            keyStates[i] = 0;
            pendingKeyStates[i] = 0;
        }
    }

    /**
     * Race effects for one frame of dt (state 44): the trick score round (updateScoring), the
     * score panel sliding in or out (updatePanel), and the commentary cooldown that
     * playCommentary sets to 10240. That cooldown shares animTimer with the message box, so it
     * only runs down while no box is open (popupPhase -1).
     */
    private static void updateEffects(int dt) throws Exception {
        updateScoring(dt);
        updatePanel(dt);
        if (popupPhase == -1 && animTimer > 0) {
            animTimer -= dt;
        }
    }

    /**
     * Standings for one race frame. In mode 0 a rival that crosses the line takes the next
     * finishing slot (finishOrder, spriteTimes) with the race time raceTime; computeFinishTimes
     * keeps those slots. playerPlace, the player's place (0 = first), counts the rivals that have
     * finished or ride farther; the HUD, the finish rules and the results read it. Nothing changes
     * once the player has finished, or without racing rivals.
     */
    private static void updateRace() {
        if (raceFinished || !rivalsActive || noRivals) {
            return;
        }
        int place = 0;
        for (int i = 0; i < carCount; i++) {
            Actor rival = actors[i];
            if (rival.finished && gameMode == 0) {
                int slot = 0;
                while (slot < finishedCount && finishOrder[slot] != i) {
                    slot++;
                }
                if (slot == finishedCount && finishedCount < spriteTimes.length) {
                    finishOrder[finishedCount] = i;
                    spriteTimes[finishedCount] = raceTime;
                    finishedCount++;
                }
            }
            if (rival.finished || rival.distance > player.distance) {
                place++;
            }
        }
        playerPlace = place;
    }

    /**
     * The run-out after the race: every frame from the line until the rider has stopped (44), or
     * the first frame of the duel cut-scene (50). The rider goes on without the player's keys
     * (Actor.resetAll gives them back at the next start), a trick round still open is banked into
     * totalPoints as updateScoring does at its end (totalPoints is read by mode 4, the results and the
     * reward tally) and the score panel closes, and holdTimer counts from 0.
     */
    private static void enterRunning() {
        Actor.inputEnabled = false;
        if (scoreState != 0) {
            if (scoreState == 1) {
                roundPoints += pendingScore + bonusPool;
            }
            totalPoints += roundPoints;
            roundPoints = 0;
            pendingScore = 0;
            bonusPool = 0;
            scoreState = 0;
            closePanel();
        }
        holdTimer = 0L;
    }

    /**
     * Finish of mode 2 (crash-out): the rivals still on their bikes take the places before the
     * wrecked ones, each group in its order so far, in finishOrder (the finishing order that the
     * championship awards points by and state 19 lists).
     */
    private static void recordCrashResults() {
        int[] order = new int[carCount];
        int place = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < carCount; i++) {
                if (actors[finishOrder[i]].wrecked == (pass == 1)) {
                    order[place++] = finishOrder[i];
                }
            }
        }
        System.arraycopy(order, 0, finishOrder, 0, carCount);
    }

    /**
     * State 7, between the race set-up (34) and the race loader (35): drops the images that only
     * the menus, the map and the garage draw, so the level loads into free memory. Every way back
     * from a race (36) runs a menu loader that makes them again. The fonts and the texts that
     * state 35 shows stay.
     */
    private static void freeMenuImages() {
        background = null;
        spriteImages = null;
        backgroundImage = null;
        fadeImage = null;
        logoImage = null;
        iconImage = null;
        System.gc();
    }

    static int activeRacers;
    static int[] themeColors;
    static int cameraX;
    static int[] sliceX;

    /**
     * Reads a width-by-height block packed at stride width from index 0, then spreads it in place
     * to stride scanLength starting at offset. rgb must hold at least offset + scanLength *
     * (height - 1) + width entries.
     */
    private static void shiftRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, 0, width, x, y, width, height);
        int padding = scanLength - width;
        int shift = padding * height + offset;
        if (shift == 0) {
            return;
        }
        // Move the rows, last one first, so they fit the wider scan length at the given offset
        for (int row = height - 1; row >= 0; row--) {
            // For row r this leaves shift = padding * r + offset, so the row lands at r *
            // scanLength + offset. Example: width 10, scanLength 16, offset 0 moves row 1 from
            // index 10 to index 16. Going from the last row up means no row is written over before
            // it is read.
            shift -= padding;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                rgb[rowStart + shift + col] = rgb[rowStart + col];
                rgb[rowStart + col] = 0;
            }
        }
    }

    /**
     * Draws at the same screen position a translated call would, but with the translation cleared
     * for the call. The translation is put back afterwards.
     */
    private static void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        if (translateX != 0 || translateY != 0) {
            x += translateX;
            y += translateY;
            graphics.translate(-translateX, -translateY);
        }
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }

    private static void resetTrackObjects() {
        int groupCount = entityParts.length;
        for (int group = 0; group < groupCount; group++) {
            for (int index = 0; index < entityPartCount[group]; index++) {
                short[] object = entityParts[group][index];
                // Types 6 and 7 reset field 2 from field 3 or field 4, depending on the sign of
                // field 1. Field 5 becomes 1 unless field 6 is 0 or 2. Type 8 clears field 2 and
                // sets field 3 the same way from field 4.
                if (object[0] != 6 && object[0] != 7) {
                    if (object[0] == 8) {
                        object[2] = 0;
                        if (object[4] != 2 && object[4] != 0) {
                            object[3] = 1;
                        } else {
                            object[3] = 0;
                        }
                    }
                } else {
                    if (object[1] > 0) {
                        object[2] = object[3];
                    } else {
                        object[2] = object[4];
                    }
                    if (object[6] != 2 && object[6] != 0) {
                        object[5] = 1;
                    } else {
                        object[5] = 0;
                    }
                }
            }
        }
    }

    private static void computeFinishTimes() {
        int[] order = new int[carCount];
        for (int i = 0; i < carCount; i++) {
            order[i] = i;
        }
        // Sort racers by distance, farthest first
        for (int i = 0; i < carCount - 1; i++) {
            for (int j = i + 1; j < carCount; j++) {
                if (actors[order[i]].distance < actors[order[j]].distance) {
                    // order is sorted farthest first, so finishOrder[0] is the leader.
                    order[j] ^= order[i];
                    order[i] ^= order[j];
                    order[j] ^= order[i];
                }
            }
        }
        // Each place from the first unfinished one gets raceTime plus a running sum of random
        // gaps, so later places finish later. Places below finishedCount keep their stored times.
        long time = raceTime;
        for (int i = 0; i < carCount; i++) {
            time += ResourceLoader.random(500, 1000);
            finishOrder[i] = order[i];
            if (i >= finishedCount) {
                spriteTimes[i] = time;
            }
        }
        long step = 100L;
        // Finished places are moved earlier by 100 for the last one, 200 for the one before, and
        // so on.
        for (int i = finishedCount - 1; i >= 0; i--) {
            spriteTimes[i] -= step;
            step += 100L;
        }
        // Racers ahead of the player finish before the current time, the rest after it
        for (int i = 0; i < spriteTimes.length; i++) {
            if (i < playerPlace && spriteTimes[i] > raceTime) {
                long shift = spriteTimes[i] - raceTime + 100L;
                for (int j = i; j >= 0; j--) {
                    spriteTimes[j] -= shift;
                }
            } else if (i >= playerPlace && spriteTimes[i] <= raceTime) {
                long shift = raceTime - spriteTimes[i] + 100L;
                for (int j = i; j < spriteTimes.length; j++) {
                    spriteTimes[j] += shift;
                }
            }
        }
        // Skipped when playerPlace is 7. After the player, each time not earlier than the one
        // before it gets an extra gap that grows by 100 each time.
        if (playerPlace < 7) {
            long gap = 100L;
            long previous = spriteTimes[playerPlace];
            for (int i = playerPlace + 1; i < spriteTimes.length; i++) {
                if (spriteTimes[i] >= previous) {
                    spriteTimes[i] += gap;
                    gap += 100L;
                }
                previous = spriteTimes[i];
            }
        }
    }

    private static void countActiveRacers() {
        activeRacers = 0;
        for (int i = 0; i < carCount; i++) {
            if (!actors[i].finished) {
                activeRacers++;
            }
        }
    }

    private static void openPanel() {
        panelDirection = 1;
        // Records whether scoring was idle when the panel started to open.
        canRestart = scoreState <= 0;
        panelOpen = false;
    }

    private static void closePanel() {
        panelDirection = -1;
        panelOpen = false;
    }

    private static void updatePanel(int delta) {
        if (panelDirection != 0) {
            // Progress runs to 3276 for fully open. Closing goes slightly below zero, to -327,
            // before it stops.
            if (panelDirection == 1 && panelProgress >= 3276) {
                panelInset = 12;
                panelOffset = 46;
                panelProgress = 3276;
                panelDirection = 0;
                panelOpen = true;
                return;
            }
            if (panelDirection == -1 && panelProgress < -327) {
                panelDirection = 0;
                panelInset = 0;
                panelOffset = 0;
                canRestart = false;
                return;
            }
            // Inset 0..12 and offset 0..46 follow progress: 1638 gives 6 and 23. They are computed
            // before progress moves, so they trail by one update.
            panelInset = panelProgress * 12 / 3276;
            panelOffset = panelProgress * 46 / 3276;
            if (panelOffset < 0) {
                panelOffset = 0;
            }
            if (panelInset < 0) {
                panelInset = 0;
            }
            if (optionsLoaded) {
                delta *= 2;
            }
            panelProgress += delta * panelDirection;
        }
    }

    private static void spawnParticle(int index) {
        if (weatherType == 1) {
            particleX[index] = ResourceLoader.random(-400, 400);
            particleY[index] = ResourceLoader.random(200, 1000);
            particleDirX[index] = 0;
            while (particleDirX[index] == 0) {
                particleDirX[index] = (byte) ResourceLoader.random(-2, 2);
            }
            particleFall[index] = (byte) ResourceLoader.random(1, 4);
            particleColor[index] = (byte) ResourceLoader.random(0, snowColors.length - 1);
            return;
        }
        if (weatherType == 2) {
            particleX[index] = ResourceLoader.random(-800, 800);
            particleY[index] = ResourceLoader.random(700, 1400);
            particleDirX[index] = 0;
            while (particleDirX[index] == 0) {
                particleDirX[index] = (byte) ResourceLoader.random(-3, -1);
            }
            particleFall[index] = (byte) ResourceLoader.random(20, 25);
            particleColor[index] = (byte) ResourceLoader.random(0, rainColors.length - 1);
        }
    }

    private static void spawnParticleRow(int row) {
        // Rows step by 10 through the particle arrays, wrapping at 135, and each row uses 15
        // slots, so neighbouring rows share 5 slots. The highest base is 130, so the arrays need
        // at least 145 entries.
        int base = (row + weatherShift) * 10 % 135;
        for (int i = 0; i < 15; i++) {
            // Intensity sets how many of the 15 slots are live: 1 gives 3, 2 gives 7, 3 gives 11,
            // 4 gives 15. Values above 4 are held to 15 by the loop bound.
            if (i < weatherIntensity * 15 / 4) {
                spawnParticle(base + i);
            }
        }
    }

    private static void initWeather() {
        if (weatherType == 0) {
            return;
        }
        weatherSegment = cameraSegment;
        weatherLastSegment = cameraSegment;
        weatherShift = 0;
        // Any non-zero draw is raised by one, so intensity is 0, 2, 3 or 4 and never 1.
        weatherIntensity = ResourceLoader.random(0, 3);
        if (weatherIntensity != 0) {
            weatherIntensity++;
        }
        weatherDuration = ResourceLoader.random(10, 20);
        weatherChangeTime = System.currentTimeMillis();
        for (int row = 0; row < 10; row++) {
            spawnParticleRow(row);
        }
    }

    private static void drawWeather(boolean animate) {
        if (animate) {
            long now = System.currentTimeMillis();
            if (now - weatherChangeTime >= weatherDuration * 1000L) {
                weatherIntensity = ResourceLoader.random(0, 4);
                if (weatherIntensity != 0) {
                    weatherIntensity++;
                }
                weatherDuration = ResourceLoader.random(10, 20);
                weatherChangeTime = now;
            }
        }
        if (weatherType == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - weatherChangeTime >= weatherDuration * 1000L) {
            weatherIntensity = ResourceLoader.random(0, 4);
            if (weatherIntensity != 0) {
                weatherIntensity++;
            }
            weatherDuration = ResourceLoader.random(10, 20);
            weatherChangeTime = currentTime;
        }
        if (weatherIntensity == 0) {
            return;
        }
        resetClip();
        weatherSegment = cameraSegment;
        // When the camera enters a new segment the row mapping moves by one and row 9 gets fresh
        // particles.
        if (weatherSegment != weatherLastSegment) {
            weatherShift++;
            weatherShift %= 10;
            weatherLastSegment = weatherSegment;
            spawnParticleRow(9);
        }
        int size = 5;
        for (int slice = 0; slice < 10; slice++) {
            // Size shrinks every second slice: 4 for slices 0-1, 3 for 2-3, 2 for 4-5, then 1 for
            // the rest.
            if (slice % 2 == 0 && --size <= 0) {
                size = 1;
            }
            resetClip();
            int segment = sliceSegments[slice];
            int y = quadZ[slice];
            int scale = quadScale[slice];
            int x = sliceX[slice];
            // Slices whose segment flags have 0x1c0 equal to 0xc0 get no weather.
            if ((groupFlags[segment] & 0x1c0) != 192) {
                int base = (slice + weatherShift) * 10 % 135;
                for (int i = 0; i < 15; i++) {
                    int index = base + i;
                    // Projection in 12-bit fixed point around column 120, the middle of the
                    // 240-pixel-wide screen.
                    int screenX = 120 + (x + cameraX + particleX[index] * scale >> 12);
                    if (particleY[index] < 0 || screenX < 0 || screenX > 240) {
                        // Off-screen or fallen particles are respawned only if they lie within the
                        // live count. Others are left as they are and are not drawn.
                        if (i >= weatherIntensity * 15 / 4) {
                            continue;
                        }
                        spawnParticle(index);
                        screenX = 120 + (x + cameraX + particleX[index] * scale >> 12);
                    }
                    int screenY = baseY - ((y + particleY[index] + cameraHeight) * scale >> 12);
                    // Drift is applied only when animating, and for rain only at player speed 50
                    // or below. Falling is applied on every call.
                    if (animate && (weatherType != 2 || player.speed <= 50)) {
                        particleX[index] += particleDirX[index] * 5;
                    }
                    particleY[index] -= particleFall[index] * 5;
                    // Points that project exactly onto the centre column or the horizon row are
                    // not drawn.
                    if (screenX != 120 && screenY != baseY && screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
                        if (weatherType == 1) {
                            screenGraphics.setColor(snowColors[particleColor[index]]);
                            screenGraphics.fillRect(screenX, screenY, size, size);
                        } else if (weatherType == 2) {
                            screenGraphics.setColor(rainColors[particleColor[index]]);
                            screenGraphics.drawLine(screenX, screenY, screenX + -size, screenY + size + 2);
                        }
                    }
                }
            }
        }
    }

    private static void updateSparks() {
        for (int i = 0; i < 200; i++) {
            if (raceSparkActive[i]) {
                raceSparkX[i] += raceSparkDriftX[i] + ResourceLoader.random(-Math.abs(raceSparkDriftX[i]) / 3, Math.abs(raceSparkDriftX[i]) / 3);
                // The downward pull grows by 6 per frame of age and stops at 40 from age 7 on.
                raceSparkY[i] += raceSparkDriftY[i] + Math.min(Math.max(raceSparkAge[i] * 6, 0), 40);
                // A spark ends only when its age equals its life exactly, so life must be greater
                // than the starting age.
                if (++raceSparkAge[i] == raceSparkLife[i]) {
                    raceSparkActive[i] = false;
                }
            }
        }
    }

    private static void drawRaceSparks() {
        resetClip();
        for (int i = 0; i < 200; i++) {
            if (raceSparkActive[i]) {
                int color = blendColor(themeColors[segmentThemes[player.segment]], 0, raceSparkSize[i] * 10);
                screenGraphics.setColor(color);
                // Sparks shrink as they age: diameter is half the frames they have left.
                int diameter = (raceSparkLife[i] - raceSparkAge[i]) / 2;
                screenGraphics.fillArc(raceSparkX[i], raceSparkY[i], diameter, diameter, 0, 360);
            }
        }
        // Sparks move only when frameStep is 44 or more. Otherwise they are redrawn in place.
        if (frameStep >= 44) {
            updateSparks();
        }
    }

    private static void updateScoring(int elapsed) throws Exception {
        int step = elapsed * 2;
        stateElapsed += step;
        if (scoreState == 0) {
            int wrap = 0;
            int segment = player.lastSegment;
            // A position lower than last frame's means the lap wrapped, so the scan also runs over
            // the segments up to segmentCount.
            if (player.lapPosition < player.lastLapPosition) {
                wrap = segmentCount - player.lastSegment;
            }
            // Look 8 segments ahead for a track marker
            for (; segment < player.segment || wrap > 0; segment++, wrap--) {
                // Value 170 marks a marker. One found 8 segments ahead sets the flag, and reaching
                // the marker itself clears it.
                if (dirY[(segment + 8) % segmentCount] == 170) {
                    markerAhead = true;
                } else if (dirY[segment % segmentCount] == 170) {
                    markerAhead = false;
                }
            }
            if (menuDirty) {
                markerAhead = false;
                return;
            }
            return;
        }
        if (scoreState == 1) {
            if (!championshipRace || championshipState[0] != 2) {
                if (player.drifting) {
                    // Example: step 100 gives 100 * 1000 >> 12 = 24, then 24 * 200 / 1000 = 4
                    // points.
                    roundPoints += (step * 1000 >> 12) * 200 / 1000;
                }
                if (player.trickId >= 0) {
                    pendingScore += streak * ((step * 1000 >> 12) * GameData.trickPoints[player.trickId] / 10000);
                    // The chain factor grows by one every second frame, up to 10.
                    if (streak < 10 && frameCount % 2 == 1) {
                        streak++;
                    }
                } else if (pendingScore > 0) {
                    roundPoints += pendingScore;
                    pendingScore = 0;
                }
                if (bonusPool > 0) {
                    bonusMult -= 2;
                    // drawScoreHud sets bonusBankTimer to 4096 while no bonus is pending, so a bonus
                    // is banked on the sixth update, because 4096 - 5 * 819 = 1.
                    bonusBankTimer -= 819;
                    if (bonusBankTimer <= 0) {
                        roundPoints += bonusPool;
                        bonusPool = 0;
                    }
                }
            }
            // A crash throws away all points of the round.
            if (player.crashed) {
                scoreState = 3;
                roundPoints = 0;
                pendingScore = 0;
                bonusPool = 0;
                stateElapsed = 0L;
                return;
            }
            if (!player.drifting && pendingScore == 0 && bonusPool == 0) {
                scoreState = 2;
                stateElapsed = 0L;
                return;
            }
        } else if ((scoreState == 2 || scoreState == 3) && stateElapsed > 10240L) {
            totalPoints += roundPoints;
            roundPoints = 0;
            bonusPool = 0;
            scoreState = 0;
            closePanel();
        }
    }

    private static void drawScoreHud(Graphics graphics) throws Exception {
        if (scoreState > 0) {
            setCameraOffset(0, 0);
            resetClip();
            sprites[17].drawFrame(graphics, 2, 8, 70, 0);
            // A gauge value of 0..2000 maps to 0..116 pixels, so 1000 gives 58.
            int gaugeHeight = player.gauge * 116 / 2000;
            // The gauge jitters when it is over or under its range
            if (gaugeHeight > 116) {
                gaugeHeight = 116 + ResourceLoader.random(-3, 3);
            } else if (gaugeHeight < 0) {
                gaugeHeight = ResourceLoader.random(-3, 3);
            }
            sprites[17].drawFrame(graphics, 1, 8, 186 - gaugeHeight, 6);
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            fontSprites[0].palette = 0;
            if (championshipRace && championshipState[0] == 2) {
                drawText(177, 0, 30, 289, 0);
                drawString(new StringBuffer().append("").append(roundPoints).toString(), 0, 100, 289, 0);
            } else {
                drawText(174, 0, 30, 289, 0);
                drawNumber(roundPoints / 10, 86, 0, 0, 100, 289, 0);
            }
            fontSprites[0].palette = 2;
            if (!championshipRace || championshipState[0] != 2) {
                if (pendingScore > 0) {
                    drawNumber(pendingScore / 10, 86, 0, 0, 170, 289, 0);
                }
                if (bonusPool <= 0) {
                    bonusBankTimer = 4096;
                }
            }
            int labelId;
            if (scoreState == 3) {
                fontSprites[0].palette = 2;
                labelId = 173;
            } else {
                fontSprites[0].palette = 2;
                // comboLevel can reach 6, since comboScore is capped at 500, so the label is held
                // at 172.
                labelId = 168 + (comboLevel - 1);
                if (labelId > 172) {
                    labelId = 172;
                }
            }
            drawText(labelId, 0, 120, 304, 1);
            if (shownTrick >= 0 && panelOpen) {
                fontSprites[0].palette = 0;
                drawText(163 + shownTrick, 0, 120, 23, 3);
            }
            footerDirty = true;
            return;
        }
        if (markerAhead) {
            setClipRect(0, 286, 240, 34);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 286, 240, 34);
            drawTrackNotice();
            fontSprites[0].palette = 0;
            footerDirty = true;
        }
    }

    /**
     * The notice in the bottom strip (y 286 to 320, cleared by the caller) while a marked track
     * segment (dirY 170, a ramp) lies up to 8 segments ahead: in-game text 175 in the highlight
     * palette, blinking.
     */
    private static void drawTrackNotice() {
        if ((frameCount & 4) == 0) {
            fontSprites[0].palette = 2;
            drawText(175, 0, 120, 303, 3);
        }
    }

    static void startScoring() {
        // Any round still open is banked before the new one starts.
        totalPoints += roundPoints;
        scoreState = 1;
        stateElapsed = 0L;
        pendingScore = 0;
        roundPoints = 0;
        comboScore = 0;
        comboLevel = 1;
        bonusPool = 0;
        currentTrick = -1;
        // -2 matches no trick id and not -1 either, so the first trick is never counted as a
        // repeat.
        lastTrick = -2;
        shownTrick = -1;
        markerAhead = false;
        openPanel();
    }

    static void startTrick(int trick) {
        currentTrick = trick;
        shownTrick = trick;
        streak = 1;
        addTrickScore(currentTrick);
    }

    private static void addTrickScore(int trick) {
        int points = GameData.trickPoints[trick];
        int repeated = lastTrick == currentTrick ? 1 : 0;
        lastTrick = currentTrick;
        // Repeating the same trick scores half and does not raise the combo
        if (repeated != 0) {
            points /= 2;
        } else {
            comboScore += GameData.trickCombo[trick];
            if (comboScore > 500) {
                comboScore = 500;
            }
            // Every 100 combo points add one to comboLevel, giving 1 to 6.
            comboLevel = comboScore / 100 + 1;
        }
        // In cup 2 a trick scores one point, with no multiplier.
        if (championshipRace && championshipState[0] == 2) {
            roundPoints++;
            return;
        }
        pendingScore += points * comboLevel;
    }

    static void playCommentary(int type, int priority) {
        // A cooldown is skipped by priority 100 or more. A dialog, the intro or open scoring
        // blocks commentary at any priority.
        if (animTimer > 0 && priority < 100 || popupPhase != -1 || lapMessageTimer > 0) {
            return;
        }
        if (scoreState != 0) {
            return;
        }
        // The cooldown is set before the type is checked, so an unknown type still blocks lines
        // until it runs out.
        animTimer = 10240;
        int base = entryStats[saveData[1]][7];
        switch (type) {
            case 0:
                playSound(base + ResourceLoader.random(0, 2));
                return;
            case 1:
                playSound(base + ResourceLoader.random(2, 4));
                return;
            case 2:
                playSound(base + 4);
                return;
            case 3:
                playSound(base + 5);
                break;
            default:
                break;
        }
    }

    /** A commentary line: sound id played once (ResourceLoader.playSound, loop argument 1). */
    private static void playSound(int id) {
        ResourceLoader.playSound(id, 1);
    }

    static void showNextMessage() {
        if (cooldown < 0 && popupPhase == -1 && lapMessageTimer <= 0) {
            // Messages cycle through 0..6 in order.
            animY = (animY + 1) % 7;
            cooldown = animY;
            animHeight = 4096;
            animIndex = 1;
        }
    }

    private static void startChampionship(int cup) {
        resetChampionship();
        championshipState[0] = (byte) cup;
        championshipState[1] = 0;
        persist(true);
    }

    private static void resetChampionship() {
        // Championship points sit at 5..12: slot 5 is the player and 6..12 are the opponents. -1
        // in slots 0 and 1 means no cup and no race.
        for (int i = 0; i < 8; i++) {
            championshipState[5 + i] = 0;
        }
        championshipState[0] = -1;
        championshipState[1] = -1;
    }

    private static void awardPoints() {
        // Totals are bytes, so each must stay within 127.
        championshipState[5] += GameData.placePoints[playerPlace];
        // The other racers take the places around the player's
        for (int i = 0; i < 7; i++) {
            championshipState[6 + finishOrder[i]] += GameData.placePoints[i >= playerPlace ? i + 1 : i];
        }
    }

    private static int currentTrack() {
        if (championshipState[1] != -1) {
            // Each cup lists its three tracks from index 2 on. -1 means no race is running.
            return cupTable[championshipState[0]][2 + championshipState[1]];
        }
        return -1;
    }

    private static boolean isCupUnlocked(int cup) {
        boolean unlocked = true;
        for (int i = 0; i < 3; i++) {
            unlocked &= unlockFlags[cupTable[cup][2 + i]] == 1;
        }
        return unlocked;
    }

    private static boolean anyCupUnlocked() {
        boolean unlocked = false;
        for (int cup = 0; cup < cupTable.length; cup++) {
            unlocked |= isCupUnlocked(cup);
        }
        return unlocked;
    }

    private static int playerRank() {
        return computeRanks()[0];
    }

    /**
     * Ranks start at 1. On equal points the lower index ranks ahead, so the player, at index 0,
     * wins every tie.
     */
    private static int[] computeRanks() {
        int[] ranks = new int[8];
        for (int driver = 0; driver < 8; driver++) {
            ranks[driver]++;
            for (int other = 0; other < 8; other++) {
                if (other != driver) {
                    if (championshipState[5 + driver] < championshipState[5 + other]) {
                        ranks[driver]++;
                    } else if (championshipState[5 + driver] == championshipState[5 + other] && other < driver) {
                        ranks[driver]++;
                    }
                }
            }
        }
        return ranks;
    }

    private static int lerp(int time, int duration, int from, int to) {
        if (time < 0) {
            time = 0;
        }
        if (time > duration) {
            time = duration;
        }
        // duration must not be zero.
        return from + (to - from) * time / duration;
    }

    private static int easeOut(int time, int duration, int from, int to) {
        if (time < 0) {
            time = 0;
        }
        int range = to - from;
        if (time >= duration) {
            return to;
        }
        // Quadratic ease-out. Example: duration 10 and time 5 give -75 / -100, so the result is
        // from plus three quarters of the range. range * time * (time - 2 * duration) must fit in
        // an int.
        return from + range * time * (time - 2 * duration) / (-duration * duration);
    }

    private static void drawBox(int x, int y, int width, int height, boolean selected) {
        drawFramedRect(x, y, width, height, 0, 16777215);
    }

    private static void drawFramedRect(int x, int y, int width, int height, int fillColor, int borderColor) {
        screenGraphics.setColor(borderColor);
        // drawRect with width + 1 covers width + 2 pixels, so the border sits one pixel outside
        // the fill on every side.
        screenGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, width, height);
    }



	protected final void pointerPressed(int x, int y) {
		Settings.pointerX = x;
		Settings.pointerY = y;
		touchReleased = false;
		System.out.println(new StringBuffer().append("s_game_state :: ").append(gameState).toString());
		System.out.println(new StringBuffer().append("x :: ").append(x).toString());
		System.out.println(new StringBuffer().append("y :: ").append(y).toString());
		MenuWidget widget = null;
		dragging = false;
		if(dragging && dragEnabled && System.currentTimeMillis() - pressStartTime > 500L) {
			pressedWidget = null;
			dragging = false;
			activeWidget = null;
			return;
		}
		pointerX = x;
		pointerY = y;
		// Searched from the last added component back, so a later-added component wins where boxes
		// overlap. Only the first hit is taken.
		int index = widgets.size() - 1;
		while(index >= 0)  {
			if((widget = (MenuWidget)widgets.elementAt(index)).contains(x, y)) {
				activeWidget = widget;
				pressedWidget = widget;
				break;
			}
			index--;
		}
		if(x > 0 && x < 78 && y > 290 && y < 320) {
			if(gameState != 101 || gameState != 38 || gameState != 40) this.keyPressed(-6);
		}
		if(x > 172 && y > 290 && y < 320) {
			if(gameState != 101 || gameState != 38 || gameState != 40) this.keyPressed(-7);
		}
		// Four stacked rows between y 120 and 240. A tap picks the row and then sends -6 to select
		// it. Boundary pixels such as y 151 belong to no row.
		if(gameState == 13) {
			if(x > 10 && x < 240 && y > 120 && y < 151) {
				selectedIndex = 0;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 152 && y < 176) {
				selectedIndex = 1;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 177 && y < 204) {
				selectedIndex = 2;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 205 && y < 240) {
				selectedIndex = 3;
				this.keyPressed(-6);
			}
		}
		if(gameState == 101) {
			if(x > 0 && x < 42 && y > 288) {
				// tutorialPage stops at 8.
				if(tutorialPage < 8) tutorialPage++;
			}
			if(x > 207 && y > 288) setScreen(47);
		}
		if(gameState == 38) {
			System.out.println("STATE_GAME_PAUSE");
			if(x > 5 && x < 60 && y > 234 && y < 284) this.keyPressed(-6);
			if(x > 191 && x < 215 && y > 234 && y < 284) this.keyPressed(-7);
		}
		if(gameState == 40) {
			if(x > 0 && x < 84 && y > 237 && y < 285) this.keyPressed(-6);
			if(x > 171 && x < 240 && y > 237 && y < 285) this.keyPressed(-7);
		}
		if(gameState == 40 && !dialogOpen) {
			if(x > 5 && x < 60 && y > 208 && y < 228) this.keyPressed(-6);
			if(x > 187 && x < 234 && y > 207 && y < 229) this.keyPressed(-7);
			if(x > 8 && x < 230 && y > 124 && y < 142) {
				menuCursor[0] = 0;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 230 && y > 142 && y < 164) {
				menuCursor[0] = 1;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 230 && y > 164 && y < 187) {
				menuCursor[0] = 2;
				this.keyPressed(-6);
			}
		}
		if(gameState == 2 && x > 0 && x < 37 && y > 307) this.keyPressed(-6);
		if(gameState == 38) {
			if(x > 32 && x < 82 && y > 220 && y < 233) this.keyPressed(-6);
			if(x > 170 && x < 210 && y > 220 && y < 233) this.keyPressed(-7);
		}
		// The five hotspots are laid out around the screen and do not follow selectedIndex order. The
		// edge zones mark keyStates[3] and [4] with -1 instead of sending keys.
		if(menuState == 5 && gameState == 17) {
			System.out.println("MENU_DESTINATION_IDLE");
			if(x > 0 && x < 18 && y > 158 && y < 183) keyStates[3] = -1;
			if(x > 228 && x < 240 && y > 158 && y < 183) keyStates[4] = -1;
			if(x > 90 && x < 143 && y > 110 && y < 173) {
				System.out.println("three");
				selectedIndex = 0;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 56 && y > 105 && y < 151) {
				System.out.println("one");
				selectedIndex = 1;
				this.keyPressed(-6);
			}
			if(x > 156 && x < 217 && y > 83 && y < 132) {
				System.out.println("four");
				selectedIndex = 2;
				this.keyPressed(-6);
			}
			if(x > 40 && x < 93 && y > 175 && y < 222) {
				System.out.println("two");
				selectedIndex = 3;
				this.keyPressed(-6);
			}
			if(x > 173 && x < 221 && y > 139 && y < 192) {
				System.out.println("five");
				selectedIndex = 4;
				this.keyPressed(-6);
			}
		} else if(gameState == 17) {
			if(x > 225 && y > 150 && y < 165) rightHeld = true;
			if(x > 0 && x < 16 && y > 150 && y < 165) leftHeld = true;
		}
		if(gameState == 11 && menuState == 1) advanceRequested = true;
		if(imageIndex == 5 && pointerX > 120 && pointerX > 140 && pointerX < 155 && pointerY > 138 && pointerY < 153) {
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
			tapCount++;
			// When the neighbour differs, the old index is kept in previousIndex and sub-state
			// 4 starts with its timer at 0.
			int neighbour = findNearestLevel(2);
			if(neighbour != selectedIndex) {
				menuState = 4;
				previousIndex = selectedIndex;
				selectedIndex = neighbour;
				stateTimer = 0;
			}
			// Clears the stored point so later checks on pointerX and pointerY do not see this tap
			// again.
			pointerY = 0;
			pointerX = 0;
		}
		if(imageIndex == 2 && pointerX >= 118 && pointerX < 125 && pointerY > 140 && pointerY < 150) {
			tapCount = 0;
			pointerY = 0;
			pointerX = 0;
			System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
		}
		if(imageIndex != 5 || imageIndex != 2) tapCount = 0;
		if(gameState == 19 && menuState == 2) advanceRequested = true;
		if(gameState == 17 && menuState == 3 && popupPhase == 1) advanceRequested = true;
	}

	/**
	 * The drag start time is taken only on the first drag event. While dragEnabled, the touched
	 * component changes only when the pointer enters a different one than last touched, so moving
	 * inside one component does not fire it again.
	 */
	protected final void pointerDragged(int x, int y) {
		if(!dragging) pressStartTime = System.currentTimeMillis();
		dragging = true;
		if(dragEnabled) {
			pointerX = x;
			pointerY = y;
			int l = widgets.size() - 1;
			while(l >= 0)  {
				MenuWidget widget = null;
				if((widget = (MenuWidget)widgets.elementAt(l)).contains(x, y)) {
					if(widget != pressedWidget) {
						activeWidget = widget;
						pressedWidget = widget;
						return;
					}
				}
				l--;
			}
		}
	}

	/**
	 * Stores the release point for releasedIn. The on-screen pad is checked last, after the
	 * state-specific areas, so one release can trigger both.
	 */
	protected final void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		touchReleased = true;
		if(gameState == 41) {
			System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
			if(this.releasedIn(90, 145, 65, 35)) {
				selectedOption = 0;
				this.tapMenu();
			}
			if(this.releasedIn(90, 181, 65, 35)) {
				selectedOption = 1;
				this.tapMenu();
			}
		}
		if(gameState == 49 && x > 0 && y > 0) {
			this.tapMenu();
			System.out.println("STATE_GAME_STATS fired...........................");
		}
		if(Settings.extraEnabled && extraOptionCount != 0 && anyCupUnlocked() && gameState == 11 && menuState == 4) {
			if(needsRedraw) {
				// Rows are 31 pixels apart. Row i selects firstIndex + i, so the list scroll
				// offset carries into the tapped index.
				if(this.releasedIn(25, 85, 210, 30)) {
					selectedIndex = firstIndex + 0;
					this.tapSelect();
				}
				if(this.releasedIn(25, 116, 210, 30)) {
					selectedIndex = firstIndex + 1;
					this.tapSelect();
				}
				if(this.releasedIn(25, 147, 210, 30)) {
					selectedIndex = firstIndex + 2;
					this.tapSelect();
				}
				if(this.releasedIn(25, 178, 210, 30)) {
					selectedIndex = firstIndex + 3;
					this.tapSelect();
				}
				if(this.releasedIn(25, 209, 210, 30)) {
					selectedIndex = firstIndex + 4;
					this.tapSelect();
				}
				if(this.releasedIn(25, 240, 210, 28)) {
					selectedIndex = firstIndex + 5;
					this.tapSelect();
				}
				if(this.releasedIn(85, 40, 69, 44)) this.tapUp();
				if(this.releasedIn(85, 269, 69, 45)) this.tapLeft();
			}
		} else if(gameState == 11 && menuState == 4 && needsRedraw) {
			// Six fixed entries plus one for each optional entry, at most 9, matching the size of
			// menuSlots. Rows 7 to 9 are only hit-tested when that many entries exist.
			int itemCount = 6;
			if(Settings.extraEnabled) ++itemCount;
			if(extraOptionCount != 0) ++itemCount;
			if(anyCupUnlocked()) ++itemCount;
			// collect the items currently shown in the list
			int count = 0;
			// Fills menuSlots in item order. Slots at count and beyond keep whatever an earlier
			// release left there.
			for(int item = 0; item < GameData.optionCount; ++item)
				if(isOptionVisible(item)) this.menuSlots[count++] = item;
			if(this.releasedIn(0, 70, 210, 25)) {
				selectedIndex = this.menuSlots[0];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 96, 210, 25)) {
				selectedIndex = this.menuSlots[1];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 122, 210, 27)) {
				selectedIndex = this.menuSlots[2];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 151, 210, 24)) {
				selectedIndex = this.menuSlots[3];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 176, 210, 28)) {
				selectedIndex = this.menuSlots[4];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 205, 210, 25)) {
				selectedIndex = this.menuSlots[5];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 6 && this.releasedIn(0, 231, 210, 26)) {
				selectedIndex = this.menuSlots[6];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 7 && this.releasedIn(0, 258, 210, 24)) {
				selectedIndex = this.menuSlots[7];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 8 && this.releasedIn(0, 283, 210, 24)) {
				selectedIndex = this.menuSlots[8];
				System.out.println(new StringBuffer().append("s_menuIndex").append(selectedIndex).toString());
				this.tapSelect();
			}
		}
		if(gameState == 40) {
			// State 40 is kept out of these two pad zones in handleSoftKeyTouch, so they are
			// handled here. selectedIndex is then wrapped back into 0..2.
			if(this.releasedIn(60, 377, 58, 54)) {
				selectNextOption();
				if(selectedIndex == 3) selectedIndex = 0;
			}
			if(this.releasedIn(60, 321, 58, 54)) {
				selectPreviousOption();
				if(selectedIndex == 0) selectedIndex = 2;
			}
		}
		this.handleSoftKeyTouch();
	}

	// true when the last release point lies inside the given rectangle
	private boolean releasedIn(int left, int top, int width, int height) {
		// Edges are inclusive, so a rectangle spans width + 1 pixels. (0, 321, 58, 54) accepts x
		// 0..58 and y 321..375.
		return this.releaseX >= left && this.releaseY >= top && this.releaseX <= left + width && this.releaseY <= top + height;
	}

	// maps the on-screen key pad to key events
	private void handleSoftKeyTouch() {
		// The left pad zone sends only a press in state 44, and a full press and release
		// elsewhere. The other zones are checked only outside state 44.
		if(this.releasedIn(0, 321, 58, 54)) if(gameState == 44) {
			this.tapSoftLeftAction();
		} else this.tapSelect();
		if(gameState != 44) {
			if(this.releasedIn(181, 321, 55, 52))
				if(gameState == 44) {
					this.tapSoftRightAction();
				} else this.tapSoftRight();
			// In state 38 this zone steps the option backwards instead of sending a key.
			if(this.releasedIn(60, 321, 58, 54) && gameState != 40)
				if(gameState == 44) {
					this.pressUp();
				} else if(gameState != 38 && gameState != 40) {
					this.tapUp();
				} else {
					fullRedraw = true;
					selectPreviousOption();
				}
			if(this.releasedIn(0, 377, 58, 54)) if(gameState == 44) {
				this.pressDown();
			} else this.tapDown();
			if(this.releasedIn(60, 377, 58, 54) && gameState != 40)
				if(gameState == 44) {
					this.pressLeft();
				} else if(gameState != 38 && gameState != 40) {
					this.tapLeft();
				} else {
					fullRedraw = true;
					selectNextOption();
				}
			if(this.releasedIn(120, 377, 58, 54)) if(gameState == 44) {
				this.pressRight();
			} else this.tapRight();
			if(this.releasedIn(181, 377, 55, 52))
				if(gameState == 44) {
					this.pressMenu();
				} else this.tapMenu();
		}
	}

	private void tapSoftLeftAction() {
		this.keyPressed(-6);
	}

	private void tapSoftRightAction() {
		this.keyPressed(-7);
	}

	/**
	 * Wraps from 0 to the last index of pauseMenuTextIds in state 38, or to the info row after the
	 * pauseOptionTextIds toggles otherwise. menuCursorMoved[0] reports the change to the code that reads it.
	 */
	private static void selectPreviousOption() {
		if(menuCursor[0] == 0) if(gameState == 38) {
			menuCursor[0] = pauseMenuTextIds.length - 1;
		} else menuCursor[0] = pauseOptionTextIds.length;
		else menuCursor[0]--;
		menuCursorMoved[0] = true;
	}

	private void pressUp() {
		this.keyPressed(-1);
	}

	private void pressDown() {
		this.keyPressed(-3);
	}

	private void pressLeft() {
		this.keyPressed(-2);
	}

	private void pressRight() {
		this.keyPressed(-4);
	}

	/**
	 * Wraps the last index back to 0. In state 38 that is 5 to 0, elsewhere the info row, 3, to 0.
	 */
	private static void selectNextOption() {
		int length;
		if(gameState == 38) length = pauseMenuTextIds.length;
		else length = pauseOptionTextIds.length + 1;
		if(menuCursor[0] == length - 1) menuCursor[0] = 0;
		else menuCursor[0]++;
		menuCursorMoved[0] = true;
	}

	private void pressMenu() {
		this.keyPressed(-5);
	}

	/**
	 * The tap methods send a press followed by a release, so handlers see a whole key cycle. The
	 * press methods send only the press.
	 */
	private void tapSelect() {
		this.keyPressed(-6);
		this.keyReleased(-6);
	}

	private void tapSoftRight() {
		this.keyPressed(-7);
		this.keyReleased(-7);
	}

	private void tapUp() {
		this.keyPressed(-1);
		this.keyReleased(-1);
	}

	private void tapDown() {
		this.keyPressed(-3);
		this.keyReleased(-3);
	}

	private void tapLeft() {
		this.keyPressed(-2);
		this.keyReleased(-2);
	}

	private void tapRight() {
		this.keyPressed(-4);
		this.keyReleased(-4);
	}

	private void tapMenu() {
		this.keyPressed(-5);
		this.keyReleased(-5);
	}

	private static void clearTouchComponents() {
		widgets.removeAllElements();
		System.gc();
	}

	private static void addTouchComponent(int x, int y, int width, int height, int id) {
		// The hit box is stored 10 pixels wider than requested.
		width += 10;
		widgets.addElement(new MenuWidget(x, y, width, height, id));
		// Drops any pending touch so a tap found against the earlier layout is not reported for
		// the new one.
		activeWidget = null;
	}

	// returns the id of the touched component once, or -1
	private static int takeTouchedId() {
		int id = -1;
		if(activeWidget != null) {
			id = activeWidget.id;
			activeWidget = null;
		}
		return id;
	}

	/**
	 * Needs speedLines to hold at least 5 rows of 2 entries.
	 */
	private static void initParticles() {
		for(int i = 0; i < 5; i++) {
			speedLines[i][0] = ResourceLoader.random(0, 2048);
			speedLines[i][1] = ResourceLoader.random(0, 50);
		}
	}

	// turns the image into a tinted greyscale, processed in bands that fit the pixel buffer
	private static void tintImage(Image image, int level) {
		Graphics graphics = image.getGraphics();
		int rows = pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();
		int end = 0;
		for(int start = 0; start < height;) {
			if((end += rows) > height) end = height;
			shiftRgb(image, pixelBuffer, 0, width, 0, start, width, end - start);
			for(int p = 0; p < (end - start) * width; p++) {
				// Sums the three 8-bit channels (0..765) and halves it. level is 12-bit fixed
				// point, so 4096 keeps the half as is. White at level 2048 gives 382 * 2048 >> 12
				// = 191, stored with the low byte at min(191 + 20, 255) = 211.
				int sum = (pixelBuffer[p] & 255) + (pixelBuffer[p] >> 8 & 255) + (pixelBuffer[p] >> 16 & 255);
				int half = sum / 2;
				int value = half * level >> 12;
				pixelBuffer[p] = Math.min(value + 20, 255) + (value << 8) + (value << 16);
			}
			drawRgb(graphics, pixelBuffer, 0, width, 0, start, width, end - start, false);
			start = end;
		}
	}

	private static Image scaleImage(Image image, int newWidth, int newHeight) {
		return Image.createRGBImage(scalePixels(image, newWidth, newHeight), newWidth, newHeight, false);
	}

	// nearest-neighbour resize of the image's pixels
	private static int[] scalePixels(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] source = new int[width * height];
		int[] scaled = new int[newWidth * newHeight];
		shiftRgb(image, source, 0, width, 0, 0, width, height);
		for(int row = 0; row < newHeight; row++) {
			// Nearest neighbour by integer division. Shrinking 100 to 50 wide, column 10 reads
			// source column 10 * 100 / 50 = 20.
			for(int col = 0; col < newWidth; col++) scaled[col + row * newWidth] = source[col * width / newWidth + row * height / newHeight * width];
		}
		return scaled;
	}

	private static int scaleSpeed(int value) {
		if(value == 0) return 0;
		// Fixed-point scaling with 12 fraction bits: times 3.6 when metricUnits, else 2.237, then
		// divided by 4096. For 40960 that gives 147456 >> 12 = 36, or 91627 >> 12 = 22.
		value = metricUnits ? value * 36 / 10 >> 12 : value * 2237 / 1000 >> 12;
		return value;
	}
}
