import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int frameCount2;
    static int choice7Count;
    static boolean paused;
    static int counter;
    static boolean musicOn;
    static boolean advanceRequested;
    static boolean exitPending;
    static boolean dirty3;
    final static int levelIds[] = {22, 24, 25, 27};
    static final int bonusIndexes[] = {9, 11, 12};
    static final int levelCounts2[];
    static final int entryStats[][];
    static final int mapData[][];
    static final int mapLayout[][];
    static final int hintTable[][];
    static final int aTable[][];
    static int cameraTable[];
    static boolean dirty;
    static Graphics screenGraphics;
    static long lastFrameTime;
    static long frameStartTime;
    static byte keyStates[];
    static byte dataBufferB[];
    static boolean busy;
    static long currentTime;
    static boolean started;
    static int blinkTimer;
    static int elapsedScale;
    static long frameTime;
    public Image backBuffer = null;
    static int gameState;
    static int rowCount;
    static int colOffset;
    static byte menuState;
    static boolean championshipReady;
    static boolean hasPending;
    static boolean finished;
    static long startTime;
    static int fadeTimer;
    static Image backgroundImage;
    static Image logoImage;
    static Image iconImage;
    static Image background;
    static byte saveData[];
    static int gameMode;
    static int loadStage;
    static byte bitmapData[];
    static boolean canContinue;
    static boolean bonusMode;
    static int randomValue;
    static int eventIndex;
    static byte bonusCounts[];
    static byte carSetup[];
    static int frameDelays[][];
    static int bestScores2[];
    static byte flags[];
    static byte frameData[][][];
    static int frameIndex[][][];
    static int frameOffsets[];
    static short bestTimes[];
    static Sprite sprites[];
    static int pixelBuffer[];
    static byte bounds[][];
    static Image iconSheets[][];
    static int frameRefs[][];
    static Sprite hudSprites[];
    static Sprite drawer;
    static int comboCount2;
    static int extraCount;
    static boolean fastMode;
    static int menuRow;
    static int loadIndex;
    static int levelInfo[];
    static Image tempImage;
    static int[][][] animTable;
    static int animCount;
    static Image background2;
    static int activeSprite;
    static Image[][] tileImages;
    static Image backBuffer2;
    static int scaleSizes[];
    static byte layerCount;
    static short tileWidths[];
    static int[] dirX;
    static int[] dirY;
    static byte frameIndex2[];
    static byte frameType[];
    static byte flipFlags[];
    static int carCount;
    static short entityPartCount[];
    static short[][][] entityParts;
    static short[][] entityXs;
    static short entityYs[][];
    static short[][] entitySizes;
    static int[][] regionColorA;
    static int[][] regionColorB;
    static int regionColorC[][];
    static int regionColorD[];
    static int[] regionFlags;
    static int regionPos[][];
    static int regionLinks[][];
    static short mapShortsA[][];
    static short [][] mapShortsB;
    static int idsA[];
    static int idsB[];
    static byte objectKind[];
    static byte byteSetB[];
    static short objectWidths[];
    static short itemIds[];
    static short objectHeights[];
    static int groupFlags[];
    static int columnOf[];
    static int atkTable[];
    static int defTable[];
    static int quadZ[];
    static int expTable[];
    static int costTable[];
    static int quadShadowRight[];
    static int quadScale[];
    static int clipBottom[];
    static int clipLeft[];
    static int clipWidth[];
    static short quadAlphaA[];
    static Actor skillActors[][];
    static short blockCount[];
    static Actor blockCars[][];
    static int goldTable[];
    static int levelTable[];
    static int bonusTable[];
    static int laneWidth[];
    static int paletteColors[];
    static short paletteXs[];
    static short paletteYs[];
    static int cameraXTable[];
    static int cameraYTable[];
    static int cameraZTable[];
    static int playerIndex;
    static int enemyIndex;
    static Actor player;
    static int paletteValue;
    static Actor actors[];
    static Actor effects[];
    static int currentLevel;
    static int fadeTimer2;
    static int fadeMode;
    static int fadeHeight;
    static int hitTimerB;
    static boolean canRestart;
    static byte dataA[][];
    static byte cellMaps[][];
    static byte dataC[][];
    static byte dialogD[][];
    static int dialogIds[][];
    static int elapsedA;
    static int logoY;
    static boolean[] dirtyFlags;
    static boolean tileFlagsA[];
    static boolean tileFlagsB[];
    static boolean allLoaded;
    static Image fadeImage;
    public static boolean introSkipped;
    public static long freeMemory;
    static int gcTicks;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static int shakeSign;
    static int shakeDecay;
    static int camX;
    static int camY;
    public static int hudDirty;
    public static int hudScene;
    public static int hudLevelCache;
    public static long elapsedTotal;
    public static int hudMode;
    public static int hudFlags;
    public static int hudCamera;
    public static int hudStage;
    public static int hudScore;
    public static boolean bonusFlag;
    public static int lastScene;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    static int delayA;
    static int delayB;
    static int rewardValue;
    static int lastReward;



    /**
     * Indexes 250 to 252 map in reverse onto tileFlagsB, so 250 sets slot 2 and 252 sets slot 0.
     * They also set allLoaded, which makes step 26 of loadStep read "/dataIGP".
     */
    private static void markTile(int index) {
        if (index >= 250 && index <= 252) {
            allLoaded = true;
            tileFlagsB[252 - index] = true;
            return;
        }
        tileFlagsA[index] = true;
    }

    // Runs one menu loading step per call; returns true once all steps are done.
    private static boolean loadMenu() {
        System.out.println("Menu_loadMenu_load");
        try {

            switch (menuRow) {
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
                    if (null != hudSprites[1] && hudSprites[1].images[2] != null) {
                        break;
                    }

                    initLayer(0, 1);
                    hudSprites[1].loadPalette(0, 0, -1, -1);
                    hudSprites[1].loadPalette(1, 0, -1, -1);
                    hudSprites[1].loadPalette(2, 0, -1, -1);
                    hudSprites[1].finishLoading();

                    break;

                case 4:
                    if (null == hudSprites[0]) {
                        initLayer(1, 0);
                        hudSprites[0].loadPalette(1, 0, -1, -1);
                        hudSprites[0].loadPalette(2, 0, -1, -1);
                        hudSprites[0].loadPalette(0, 0, -1, -1);
                        hudSprites[0].loadPalette(3, 0, -1, -1);
                        hudSprites[0].finishLoading();
                    }
                    break;

                case 6:
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(0, fadeTimer);
                    ResourceLoader.close();
                    break;
                case 5:
                    loadSpriteSlot(4, true);
                    sprites[4].finishLoading();
                    ResourceLoader.close();
                    break;
                case 8:
                    loadTables();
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
                    introSkipped = false;
                    // If the background already exists, introSkipped stays false and step 11
                    // creates no fadeImage.
                    if (backgroundImage == null)
                    {
                        backgroundImage = Image.createImage(240, 320);
                        backgroundImage.getGraphics().drawImage(ResourceLoader.loadImage(16), 0, 0, 0);
                        // The grayscale is applied in place only in this one state. In every other
                        // case introSkipped makes step 11 build a separate gray copy, so
                        // backgroundImage itself keeps its colours.
                        if (!finished && colOffset == 11 && menuState != 1) {
                            applyGrayscale(backgroundImage, 2048);
                        } else {
                            introSkipped = true;
                        }
                    }

                    logoImage = ResourceLoader.loadImage(0);
                    logoY = logoImage.getHeight();

                    ResourceLoader.close();
                    break;
                case 11: // background gray
                    if (introSkipped) {
                        fadeImage = Image.createImage(240, 320);
                        fadeImage.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                        applyGrayscale(fadeImage, 2048);
                    }
                    break;
                case 13:
                    loadTracks();
                    break;
                case 14:
                    loadTiles();
                    break;
            }
            menuRow++;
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
        frameData = null;
        frameIndex = null;
        frameOffsets = null;
        logoImage = null;
        iconImage = null;
        bitmapData = null;
    }

    // Runs one level loading step per call; returns true once all steps are done.
    private static boolean loadStep() {
        try {
            if (freeMemory == 0L) {
            }
            freeMemory = Runtime.getRuntime().freeMemory();
            switch (menuRow) {
                case 1:
                    ResourceLoader.clearCache();
                    
                    for (int i = 0; i < 5; i++) {
                        // Each of the first five bestTimes entries gets the bit numbered by the
                        // matching bonusCounts value. For example, a count of 3 sets bit 3 (value
                        // 8).
                        bestTimes[i] |= 1 << bonusCounts[i];
                    }
                    
                    persist(true);
                    // There is one flag per sprite slot (23). Steps 11 to 13 set the flags and
                    // step 14 loads only flagged slots, then drops the array.
                    dirtyFlags = new boolean[23];
                    tileFlagsA = new boolean[0];
                    tileFlagsB = new boolean[3];
                    allLoaded = false;
                    ResourceLoader.open("/2");
                    ResourceLoader.loadBlock(1, fadeTimer);
                    break;

                case 2: // init level variables

                    loadStage = saveData[1] + 1;

                    columnOf = new int[14];
                    atkTable = new int[15];
                    defTable = new int[15];
                    quadZ = new int[15];
                    expTable = new int[14];
                    goldTable = new int[14];
                    costTable = new int[14];
                    quadShadowRight = new int[14];
                    quadScale = new int[15];
                    clipBottom = new int[14];
                    clipLeft = new int[15];
                    clipWidth = new int[15];
                    quadAlphaA = new short[14];

                    skillActors = new Actor[14][10];
                    blockCount = new short[14];
                    blockCars = new Actor[14][10];

                    levelTable = new int[15];
                    bonusTable = new int[15];
                    laneWidth = new int[15];
                    break;

                case 3:

                    // When continuing, the level comes from randomValue and eventIndex. Otherwise
                    // it comes from the saved track saveData[1] and saveData[2]. Step 15 picks the
                    // track palette the same way.
                    if (canContinue) {
                        loadLevel(entryStats[randomValue][0], eventIndex);
                    } else {
                        loadLevel(entryStats[saveData[1]][0], saveData[2]);
                    }
                    break;
                case 4:
                    ResourceLoader.open("/7");
                    background2 = ResourceLoader.loadImage(levelInfo[1]);
                    break;
                case 5:
                    // Each entry holds two 64x16 row sets, which is 64 * 16 = 1024 ints each.
                    animTable = new int[animCount][2][1024];
                    backBuffer2 = Image.createImage(411, 195);
                    scaleSizes = new int[195];
                    loadIndex = 0;
                    break;
                case 6:
                    // Images sit in pairs after the first two levelInfo entries. For example,
                    // loadIndex 1 reads levelInfo[4] and levelInfo[5]. The step repeats until
                    // animCount pairs are read.
                    tempImage = ResourceLoader.loadImage(levelInfo[2 + loadIndex * 2]);
                    shiftImageRows(tempImage, animTable[loadIndex][0], 0, 64, 0, 0, 64, 16);
                    tempImage = ResourceLoader.loadImage(levelInfo[3 + loadIndex * 2]);
                    shiftImageRows(tempImage, animTable[loadIndex][1], 0, 64, 0, 0, 64, 16);
                    loadIndex++;
                    if (loadIndex < animCount) {
                        menuRow--;
                    } else {
                        loadIndex = 0;
                    }
                    break;
                case 7:
                    // This runs for scenes 0 and 1. animTable is released only after both are
                    // loaded, so this step must follow step 6.
                    loadScene(loadIndex++);
                    if (loadIndex < 2) {
                        menuRow--;
                    } else {
                        animTable = null;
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
                    markDirty(17);
                    markDirty(21);
                    markDirty(20);
                    markDirty(19);
                    markDirty(22);
                    break;
                case 12:
                    markDirty(16);
                    markDirty(15);

                    if (activeSprite > 0) {
                        markDirty(activeSprite);
                    }

                    break;
                case 13:

                    // The player must exist before step 14 because its config decides playerIndex,
                    // and that slot has to be flagged here to be loaded.
                    player = new Actor(0);
                    playerIndex = loadConfig(hintTable[saveData[0]][0], player);

                    markDirty(playerIndex);
                    markDirty(enemyIndex);

                    effects = new Actor[5];
                    for (int k = 0; k < 5; k++) {
                        effects[k] = new Actor(4);
                    }
                    actors = new Actor[7];
                    int slot = 0;
                    for (int k = 0; k < 7; k++) {
                        actors[k] = new Actor(1);
                        actors[k].copyFrom(player);
                        // Integer halving, so an odd value such as 7 becomes 3.
                        actors[k].stats[13] /= 2;
                    }

                    loadIndex = 0;
                    // "/4" stays open through step 14, which closes it once no flagged slot
                    // remains.
                    ResourceLoader.open("/4");

                    if (gameMode == 1)
                    {
                        rewardValue = offsetByFlag(entryStats[saveData[1]][10], true);
                    }

                    initLayer(2, 2);
                    hudSprites[2].loadPalette(0, 0, -1, -1);
                    hudSprites[2].finishLoading();
                    loadIndex = 0;
                    break;

                case 14:

                    // Each call loads one flagged slot and repeats the step. This spreads slot
                    // loading over several frames.
                    while (loadIndex < 23 && !dirtyFlags[loadIndex]) {
                        loadIndex++;
                    }
                    if (loadIndex < 23) {
                        loadSpriteSlot(loadIndex, false);
                        loadIndex++;
                        menuRow--;
                    } else {
                        loadIndex = 0;
                        ResourceLoader.close();
                        dirtyFlags = null;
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
                    int tid = 0;
                    int trackID = canContinue ? randomValue : saveData[1];

                    System.out.println("TrackID: " + trackID);

                    sprites[22].loadPalette(trackID + tid, 0, -1, -1);
                    sprites[22].finishLoading();
                    // Sprite 22 keeps the track ID as its palette, for example palette 2 for track
                    // 2.
                    sprites[22].palette = trackID + tid;
                    sprites[enemyIndex].loadPalette(0, 0, -1, -1);
                    sprites[enemyIndex].finishLoading();
                    break;
                case 16:
                    sprites[16].loadPalette(0, 0, -1, -1);
                    sprites[16].finishLoading();

                    if (activeSprite > 0) {
                        sprites[activeSprite].loadPalette(0, 0, -1, -1);
                        sprites[activeSprite].finishLoading();
                    }
                    break;

                case 17:
                    // These shared references assume steps 14 to 16 have loaded slots 15, 16, 21
                    // and the player slot.
                    drawer = sprites[16];
                    Actor.effectsSprite = sprites[15];
                    Actor.carSprite = sprites[playerIndex];
                    Actor.panelSprite = sprites[21];
                    break;
                case 18:

                    // Step 20 applies this palette to the player sprite, so it depends on this
                    // step running first.
                    paletteValue = bonusCounts[0];
                    System.out.println("PALETTE" + paletteValue);
                    
                    Object palsforgot = null;
                    int tgreen = 8;
                    // Four player frames are built into slots 0 to 3 from frame keys 8 and 7
                    // (variant 0) and 52 and 23 (variant 3). 23 comes from extraCount 3 plus 20.
                    int tidp = sprites[playerIndex].lookupFrame(tgreen, 0);
                    buildSprite(0, playerIndex, tidp, null, false);
                    tgreen = 7;
                    tidp = sprites[playerIndex].lookupFrame(tgreen, 0);
                    buildSprite(1, playerIndex, tidp, null, false);
                    tgreen = 52;
                    tidp = sprites[playerIndex].lookupFrame(tgreen, 3);
                    buildSprite(2, playerIndex, tidp, null, false);

                    extraCount = 3;
                    tgreen = extraCount + 20;

                    tidp = sprites[playerIndex].lookupFrame(tgreen, 3);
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
                    transformModel(player, bestScores2);
                    break;
                case 26:
                    initLevel();
                    if (allLoaded) {
                        // Extra data is read only when markTile has seen an index from 250 to 252.
                        Settings.loadData("/dataIGP", true);
                    }
                    loadIndex = 0;
                    break;
                    
                case 31:
                    return true;
            }
            menuRow++;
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
        releaseLayer(1);
        releaseLayer(0);
        
    }

    private static void releaseResources()
            throws Exception {

        levelInfo = null;
        ResourceLoader.clearCache();
        columnOf =
                atkTable =
                defTable =
                quadZ =
                expTable =
                goldTable =
                costTable =
                quadShadowRight =
                quadScale =
                clipBottom =
                clipLeft =
                clipWidth = null;
        quadAlphaA = null;
        blockCount = null;
        if (skillActors != null) {
            for (int i = 0; i < skillActors.length; i++) {
                skillActors[i] = null;
            }
            skillActors = null;
        }
        if (blockCars != null) {
            for (int i = 0; i < blockCars.length; i++) {
                blockCars[i] = null;
            }
            blockCars = null;
        }

        levelTable = null;
        bonusTable = null;
        laneWidth = null;
        background2 = null;

        dirX = dirY = null;

        frameIndex2 = frameType = flipFlags = null;
        paletteColors = null;
        paletteXs = paletteYs = null;
        idsA = null;
        idsB = null;
        objectKind = null;
        tileWidths = null;
        if (mapShortsA != null) {
            for (int i = 0; i < mapShortsA.length; i++) {
                mapShortsA[i] = null;
            }
            mapShortsA = null;
        }
        if (mapShortsB != null) {
            for (int i = 0; i < mapShortsB.length; i++) {
                mapShortsB[i] = null;
            }
            mapShortsB = null;
        }

        byteSetB = null;
        itemIds =
                objectWidths =
                objectHeights =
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
        backBuffer2 = null;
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
        cameraXTable = cameraYTable = cameraZTable =
                null;
        Actor.effectsSprite =
                Actor.carSprite =
                Actor.panelSprite =
                drawer = null;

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

        hudSprites[2] = null;

        Actor.sharedModel = null;

        if (dataA != null) {
            for (int i = 0; i < dataA.length; i++) {
                dataA[i] = null;
            }
            dataA = null;
        }
        if (dialogIds != null) {
            for (int i = 0; i < dialogIds.length; i++) {
                dialogIds[i] = null;
            }
            dialogIds = null;
        }
        if (dataC != null) {
            for (int i = 0; i < dataC.length; i++) {
                dataC[i] = null;
            }
            dataC = null;
        }
        if (dialogD != null) {
            for (int i = 0; i < dialogD.length; i++) {
                dialogD[i] = null;
            }
            dialogD = null;
        }
        if (cellMaps != null) {

            for (int i = 0; i < cellMaps.length; i++) {
                cellMaps[i] = null;
            }
            cellMaps = null;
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
        if (shakeTime > 0 && shakeDecay > force) {
            return;
        }

        // gcTicks keeps the initial duration as the divisor for the falloff in updateShake.
        // shakeTime counts down from the same value.
        gcTicks = time;
        shakeX = x;
        shakeY = y;
        shakeDecay = force;
        shakeSign = 1;
        shakeTime = time;
    }

    private static void stopShake() {
        shakeTime = 0;
        setCameraOffset(0, 0);
    }

    private static void updateShake(int delta)
            throws Exception {
        if (fastMode) {
            return;
        }
        if (shakeTime > 0) {
            // The product is taken before the shift, so magnitude is (shakeTime * shakeDecay) in
            // 12-bit fixed point. Divided by the starting duration in gcTicks, it gives the force
            // scaled by the fraction of time left. For example, time 400 and force 2 give 8192 at
            // the start (offset twice shakeX), and 4096 once 200 remains (offset equal to shakeX).
            int magnitude = shakeTime * shakeDecay << 12;
            int perc = magnitude / gcTicks;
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
        // bits are 1 level, 2 lap, 4 clock seconds, 8 speed, 16 elapsedA, 32 event count, 64 combo
        // and 128 score.
        hudDirty &= -256;
        if (hudScene != currentLevel) {
            hudScene = currentLevel;
            hudDirty |= 1;
        }

        if (hudLevelCache != player.lap) {
            hudLevelCache = player.lap;
            hudDirty |= 2;
        }
        // Only the seconds within the minute are compared, so the clock redraws at most once per
        // displayed second.
        if (elapsedTotal / 1000L % 60L != startTime / 1000L % 60L) {
            elapsedTotal = startTime;
            hudDirty |= 4;
        }
        // Raw speed values that map to the same displayed value do not trigger a redraw.
        if (displayValue(hudMode) != displayValue(player.speed)) {
            hudMode = player.speed;
            hudDirty |= 8;
        }
        if (hudFlags != elapsedA) {
            hudFlags = elapsedA;
            hudDirty |= 16;
        }
        // Bit 32 does not refresh its cache here. saveHudState copies the event count only after
        // the frame is painted, so drawing code can still compare against the previous value.
        if (hudCamera != Actor.eventCount) {
            hudDirty |= 32;
        }
        if (hudStage != comboCount2) {
            hudStage = comboCount2;
            hudDirty |= 64;
        }
        if (hudScore != delayB + delayA) {
            hudScore = delayB + delayA;
            hudDirty |= 128;
        }
    }

    private static void saveHudState() {
        if ((hudDirty & 32) != 0) {
            hudCamera = Actor.eventCount;
        }

    }

    private static void paintFrame()
            throws Exception {
        // Scenes 38 and 42 and championship readiness force a footer repaint on every frame they
        // are active.
        if (lastScene == 38 || lastScene == 42 || championshipReady) {
            bonusFlag = true;
        }
        // A scene change, an active fade, a pending state or championship readiness forces all
        // eight HUD bits. Only then is the HUD background redrawn in full.
        if (gameState != lastScene || fadeMode != 0 || hasPending || championshipReady) {
            hudDirty |= 255;
        } else {
            updateHudState();
        }
        hudSprites[0].palette = 1;
        setCameraOffset(0, 0);

        setClipRect(0, 0, 240, 46);
        setViewport(0, 0, 240, 46);

        // With no fade running, fadeTimer2 at 3276 or above and canRestart off, the whole 240x46
        // HUD strip is blanked instead of drawn.
        if (fadeMode == 0 && fadeTimer2 >= 3276 && !canRestart) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 46);
        } else {
            // In canRestart mode the HUD slides up by hitTimerB, which forces a full redraw.
            // Otherwise the top hitTimerB rows are clipped off here and painted black after
            // drawing.
            if (hitTimerB != 0) {
                screenGraphics.setColor(0);
                if (canRestart) {
                    screenGraphics.fillRect(0, 0, 240, 46);
                    hudDirty |= 255;
                    setCameraOffset(0, -hitTimerB);
                } else {
                    setClipRect(0, hitTimerB, 240, 46 - hitTimerB);
                    setViewport(0, hitTimerB, 240, 46 - hitTimerB);
                }
            }

            clipToViewport(0, 0, 240, 46);
            if ((hudDirty & 255) == 255) {
                drawer.draw(screenGraphics, 0, 0, 0, 0);
            }

            if (gameMode != 4) {


                drawProgressBar();


                drawDistance();
                drawLivesCount();
                if (gameMode == 2) {
                    drawCombo();
                }
                if (gameMode == 3 || gameMode == 2) {
                } else {
                    drawLevelCounter();
                }
            } else {

                hudSprites[0].palette = 0;

                if ((hudDirty & 255) == 255) {
                    if (bonusMode && flags[0] == 2) {
                        drawText(179, 0, 73, 5, 1);
                    } else {
                        drawText(178, 0, 73, 5, 1);
                    }
                }

                if ((hudDirty & 128) != 0) {
                    drawFrame(31, 20, 84, 13);
                    if (bonusMode && flags[0] == 2) {
                        drawString(new StringBuffer().append("").append(delayB + delayA).toString(), 0, 73, 20, 1);
                    } else {
                        // Outside the bonus case the score is shown divided by 10, so 1234 is
                        // displayed as 123.
                        drawNumber((delayB + delayA) / 10, 86, 0, 0, 73, 20, 1);
                    }
                }
            }

            drawCounter();
            setCameraOffset(0, 0);
            if (hitTimerB != 0) {
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                if (canRestart) {
                    screenGraphics.fillRect(0, 286 - fadeHeight, 240, 0 + fadeHeight);
                } else {
                    screenGraphics.fillRect(0, 0, 240, hitTimerB);
                }
            }
        }

        if (bonusFlag) {
            screenGraphics.setColor(0);
            setClipRect(0, 286, 240, 34);
            screenGraphics.fillRect(0, 286, 240, 34); //clear footer
            // The 34-pixel footer below y 286 is cleared whenever flagged, but it is not redrawn
            // in states 42, 39 and 101.
            if (gameState != 42 && gameState != 39 && gameState != 101) {
                drawFooter();
            }
            bonusFlag = false;
        }
        updateBonusTimer();

        updateAnimation();
        drawAnimation();
        updatePulse();
        drawOverlay();
        // lastScene is recorded only after painting, so the next frame's comparison sees a scene
        // change and redraws everything.
        lastScene = gameState;
        saveHudState();

    }
}
