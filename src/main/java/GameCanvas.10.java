import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean paused=false;
    static int counter =0;

    static int stage = 1;
    static final int levelIds[] = new int[]{22, 24, 25, 27};

    static final int levelOrder[] = new int[]{1, 4, 3, 2, 5, 6};
    static final int dataTable[][];
    static int cameraTable[];
    static Graphics screenGraphics;
    static byte[] keyStates;
    static int blinkTimer;
    public static String statusText;
    static int gameState;
    static int colOffset;
    static int lastPressedKey;
    static byte menuState;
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
    static int fadeTimer;
    static byte[] dataBytes;
    static int[] menuCursor;
    static boolean menuDirty;
    static boolean[] unlocked;
    static byte[] saveData;
    static int gameMode;
    static int rankIndex;
    static int fadeCounter;
    static boolean goalReached;
    static boolean trackReady;
    static boolean forceFinish;
    static int[] highScores;
    static boolean bonusMode;
    static boolean bonusActive;
    static boolean demoMode;
    static int backgroundIndex;
    static short frameData2[][];
    static boolean altThirdLabel;
    static int baseX;
    static int rowCount;
    static long holdTimer;
    static int flashCounter;
    static int comboCount;
    static Sprite[] sprites;
    static Sprite[] hudSprites;
    static int comboCount2;
    static int extraCount;
    static boolean bonusActive2;
    static long deadlines[];
    static int menuIndexMap[];

    static int spawnTick;
    static boolean autoDrive;
    static boolean boosting;
    static int bounceTimer;
    static boolean fastMode;

    static byte[] textBytes1;
    static byte[] textBytes2;
    static byte[] textBytes3;
    static byte[] textBytes4;
    static byte[] hintLine;
    static byte[] textLabel;
    static int digitSlots[];

    static int cameraScale;
    static int cameraHeight;
    static int distance;
    static int bonusPoints;
    static int comboTimer;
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
    static int cameraZ;
    static int skyColor;
    static int colorB;
    static int arenaWidth;
    static int highlightColor;
    static int shadowColor;
    static int segmentCount;
    static int dirY[];
    static int carCount;
    static int unitsPerRow;
    static int difficulty2;
    static int clipWidth[];
    static Actor player;
    static Actor actors[];
    static int aliveUnitCount;
    static Actor effects[];
    static int currentLevel;
    static int phaseTimer;
    static int phaseIndex;
    static boolean deathFlag;
    static int finishDistance;
    static int hudTargets[][];
    static int hudCarOffset;
    static int frameCount;
    static int fadeTimer2;
    static int fadeMode;
    static int fadeHeight;
    static int hitTimerB;
    static int elapsedA;
    static long elapsedB;
    static int camX;
    public static long elapsedTotal;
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
    static int cursorMinX;
    static int cursorMinY;
    static int delayA;
    static int delayB;
    static int depth;
    static boolean hasDangerBit;
    static int flashIndex;
    static int flashCycle;


    /**
     * Resets all per-race state, then places the player and racers according to gameMode. gameMode
     * 1 is a one-on-one race, 2 and 4 shuffle the racer order, and 3 drives itself against timed
     * deadlines. Racer placement is skipped in demo mode.
     */
    private static void initLevel() throws Exception {
        stopAnimation();
        cameraScale = 220;
        cameraHeight = 1050;
        cameraZ = 0;
        goalReached = false;
        trackReady = false;
        forceFinish = false;
        startTime = 0;
        elapsedTotal = lastTimeB = bestTime = 0;
        timers = new long[3];
        bonusTimer = 0;
        delayB = delayA = 0;
        hasDangerBit = false;
        depth = 0;
        Actor.nextId = 0;

        distance = 0;
        comboTimer = 0;
        elapsedA = 0;
        elapsedB = 0;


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
            player.posX = 150;
        }
        int segment = player.segment;
        for (int i2 = 0; i2 <= 8; i2++) {
            // Looks 9 segments ahead (offsets 0 to 8), wrapping round the track, for a segment
            // whose dirY is 170.
            if (dirY[(segment + i2) % segmentCount] == 170) {
                hasDangerBit = true;
            }
        }
        player.velX = 0;
        player.velY = 0;
        player.spawnCount = 0;
        player.active = true;
        player.setTimer(30);
        Actor.targetId = -1;
        cursorX = 0;
        anchorX = 0;
        pathX = player.segment;
        pathOffset = player.progress - 630;
        lateralSpeed = player.posX;
        lockX = 0;
        lockY = 0;
        lastSegment = pathX;
        missCount = 0;
        bonusPoints = 0;
        hitFlash = 0;
        stepCount = 0;
        // A single borrow of one 512-unit segment handles offsets down to -512; pathX wraps to the
        // last segment when it goes below zero.
        if (pathOffset < 0) {
            pathOffset += 512;
            pathX--;
            if (pathX < 0) {
                pathX += segmentCount;
            }
        }
        distance2 = 0;
        odometer = 0;
        baseY = 180;
        rowCount = 8;
        baseX = 0;
        phaseTimer = 0;
        phaseIndex = 0;
        deathFlag = false;
        comboCount2 = 0;
        extraCount = 0;
        bonusActive2 = false;
        carCount = 7;
        unitsPerRow = 3;
        currentLevel = carCount;
        bonusActive = true;
        autoDrive = false;
        boosting = true;
        finishDistance = 3;
        spawnTick = 0;
        for (int i2 = 0; i2 < carCount; i2++) {
            deadlines[i2] = -1L;
            menuIndexMap[i2] = i2;
        }
        if (gameMode == 0) {
            currentLevel = 4;
        } else if (gameMode == 2) {
            finishDistance = 4;
            for (int i2 = 0; i2 < carCount; i2++) {
                int other;
                for (other = ResourceLoader.randomRange(0, carCount - 1); other == i2; other = ResourceLoader.randomRange(0, carCount - 1)) {
                }
                // XOR swap with a partner drawn until it differs from i2; swapping an entry with
                // itself this way would zero it. The retry loop needs carCount of at least 2 or it
                // never ends.
                menuIndexMap[i2] ^= menuIndexMap[other];
                menuIndexMap[other] ^= menuIndexMap[i2];
                menuIndexMap[i2] ^= menuIndexMap[other];
            }
        } else if (gameMode == 1) {
            currentLevel = 1;
            finishDistance = 2;
            carCount = 1;
            unitsPerRow = 1;
            extraCount = rankIndex;
        } else if (gameMode == 3) {
            autoDrive = true;
            bonusActive = false;
            int spread = 100 * difficulty2 / 5;
            // Integer product: segmentCount above about 1073 overflows before the division.
            // Example: segmentCount 100, difficulty2 10 (spread 200) gives 200000000 / 8700 =
            // 22988.
            deadlines[0] = segmentCount * 1000 * 1000 * 2 / (8500 + spread);
            for (int n = 1; n < carCount; n++) {
                // Each later deadline is at least 1000 past the previous one, so the list always
                // ascends.
                deadlines[n] = deadlines[n - 1] + Math.max(1000, ResourceLoader.randomRange(0, 1000) + 1800 - spread);
            }
            for (int n = 0; n < carCount; n++) {
                int other;
                for (other = ResourceLoader.randomRange(0, carCount - 1); other == n; other = ResourceLoader.randomRange(0, carCount - 1)) {
                }
                menuIndexMap[n] ^= menuIndexMap[other];
                menuIndexMap[other] ^= menuIndexMap[n];
                menuIndexMap[n] ^= menuIndexMap[other];
            }
            // 4645 / 512 truncates to 9 segments, times 6 is 54, so the player starts at
            // segmentCount - 30.
            long length = (long) 4645;
            long segs = length / 512;
            long tail = segs * 6;
            player.segment = (int) ((long) segmentCount - tail + (long) 24);
            actors[0].spawn(0, 0, 0, 0);
            actors[0].active = true;
            actors[0].onRoad = false;
            actors[0].laneIndex = 0;
            actors[0].posX = 0;
            actors[0].timer = 0;
            actors[0].visible = false;
        } else if (gameMode == 4) {
            finishDistance = 2;
            bonusActive = false;
            if (bonusMode) {
                // Running totals of 1 to 3 are written from the last index back, so deadlines[0]
                // ends up the largest.
                int total = 0;
                for (int n = 0; n < carCount; n++) {
                    total += ResourceLoader.randomRange(1, 3);
                    deadlines[carCount - n - 1] = (long) total;
                }
            } else {
                deadlines[0] = (long) (200 * difficulty2 + ResourceLoader.randomRange(0, 1500));
                for (int i2 = 1; i2 < carCount; i2++) {
                    // Each deadline is 200 to 1000 below the previous one and can go negative.
                    deadlines[i2] = deadlines[i2 - 1] - (long) ResourceLoader.randomRange(200, 1000);
                }
            }
            for (int i2 = 0; i2 < carCount; i2++) {
                int other;
                for (other = ResourceLoader.randomRange(0, carCount - 1); other == i2; other = ResourceLoader.randomRange(0, carCount - 1)) {
                }
                menuIndexMap[i2] ^= menuIndexMap[other];
                menuIndexMap[other] ^= menuIndexMap[i2];
                menuIndexMap[i2] ^= menuIndexMap[other];
            }
        }


        if (bonusActive && !demoMode) {
            aliveUnitCount = 0;
            for (int i2 = 0; i2 < carCount; i2++) {
                if (gameMode == 1) {
                    actors[i2].spawn(0, segmentCount - 10 + 5, 511, 0);
                    actors[i2].onRoad = true;
                    actors[i2].parked = false;
                    actors[i2].posX = -150;
                } else if (i2 < currentLevel - unitsPerRow) {
                    actors[i2].spawn(1, ResourceLoader.randomRange(1, 10) + 5, 0, 0);
                    actors[i2].onRoad = false;
                    actors[i2].parked = false;
                    actors[i2].posX = ResourceLoader.randomRange(20, 2 * arenaWidth - 20);
                } else if (i2 < currentLevel) {
                    // Racers from currentLevel - unitsPerRow up to currentLevel start near the
                    // track end, on the road, spread evenly across it.
                    actors[i2].spawn(0, ResourceLoader.randomRange(segmentCount - 7 + 5, segmentCount - 2), 0, 0);
                    actors[i2].onRoad = true;
                    actors[i2].parked = false;
                    // Example with arenaWidth 600 and unitsPerRow 3: step (1200 - 400) / 3 = 266,
                    // giving posX -200, 66 and 332.
                    actors[i2].posX = ((arenaWidth << 1) - 400) / unitsPerRow * aliveUnitCount - arenaWidth + 400;
                    aliveUnitCount++;
                } else {
                    actors[i2].spawn(0, ResourceLoader.randomRange(segmentCount - 20, segmentCount - 30) + 5, 0, 0);
                    // Only the first parked racers fill any road places left, up to unitsPerRow in
                    // total; the rest stay off the road.
                    if (aliveUnitCount < unitsPerRow) {
                        actors[i2].onRoad = true;
                        aliveUnitCount++;
                    } else {
                        actors[i2].onRoad = false;
                    }
                    actors[i2].parked = true;
                    actors[i2].posX = ResourceLoader.randomRange(20, 2 * arenaWidth - 20);
                }
                if (gameMode == 1) {
                    // Integer division: difficulty2 25 gives 100 + 250 / 10 = 125.
                    actors[i2].maxEnergy = 100 + 10 * difficulty2 / 10;
                } else if (gameMode == 2) {
                    actors[i2].maxEnergy = 75 + 7 * difficulty2 / 10;
                } else {
                    actors[i2].maxEnergy = 50 + 5 * difficulty2 / 10;
                }
                actors[i2].active = true;
                actors[i2].energy = actors[i2].maxEnergy;
                actors[i2].laneIndex = i2;
                actors[i2].animX = 0;
                actors[i2].animY = 0;
                actors[i2].slot = i2;
                actors[i2].visible = true;
                actors[i2].setTimer(30);
                if (gameMode == 1) {
                    actors[i2].speed = player.weights[1] * GameData.speedTable[backgroundIndex] >> 6;
                    if (GameData.flagTable[backgroundIndex] >= 0) {
                        actors[i2].kind = 3;
                    } else {
                        actors[i2].kind = 0;
                    }
                } else {
                    int baseSpeed = 23 + difficulty2 / 15;
                    if (gameMode == 2) {
                        baseSpeed += 4;
                    }
                    // Lower indices get higher speed. Example: difficulty2 30 gives baseSpeed 25;
                    // i2 0 with carCount 7 gives 32, and 32 >> 5 leaves weights[1] unchanged.
                    actors[i2].speed = player.weights[1] * (baseSpeed + carCount - i2) >> 5;
                    int i4 = 3;
                    int i5 = 1;
                    if (gameMode == 2) {
                        i4 = 5;
                        i5 = 3;
                    }
                    // Kind pattern by index: modes other than 2 give 1,2,0 repeating; mode 2 gives
                    // 1,1,1,2,0 repeating.
                    if (i2 % i4 < i5) {
                        actors[i2].kind = 1;
                    } else if (i2 % i4 == i5) {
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
        if (!demoMode) {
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
        for (int i2 = 0; i2 < highScores.length; i2++) {
            highScores[i2] = 0;
        }
        comboCount = 0;
        groundY = baseY2 + 20;
        distance2 = 0;
        odometer = 0;
        bounceTimer = 0;
        fastMode = false;
        boostTimer = 0;
        Actor.resetAll();
        stopShake();
        frameCount = 0;
        dodgeCount = 0;
        fireCooldown = 0;
        Actor.hitCount = 0;
        Actor.trackingEnabled = false;
        resetProjectiles();
        cursorMinX = 0;
        cursorMinY = 0;
        animPhase = 0;
        layerY0 = 0;
        layerY1 = -1;
        layerY2 = -1;
        fadeTimer2 = 0;
        fadeHeight = 0;
        hitTimerB = 0;
        fadeMode = 0;
        updateSlots();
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
        if (activeSprite > 0) {
            layerY0 = (layerY0 + 1) % sprites[activeSprite].countOf(0);
            // While idle, layer 1 starts with a roughly 1 in 100 chance per frame. Once started it
            // keeps cycling until something sets it back to -1.
            if (layerY1 < 0 && ResourceLoader.randomRange(0, 1000) >= 10) {
                layerY1 = -1;
            } else {
                layerY1 = (layerY1 + 1) % sprites[activeSprite].countOf(1);
            }
            // Layer 2 only animates while the player is grounded.
            if (player.grounded) {
                layerY2 = (layerY2 + 1) % sprites[activeSprite].countOf(2);
            } else {
                layerY2 = -1;
            }
        }
        animPhase += frameStep;
    }

    private static void drawScene2() throws Exception {
        int shift = 0;
        if (fadeHeight != 0) {
            setCameraOffset(0, -fadeHeight);
        }
        updateTerrain();
        resetClip();
        int height = background2.getHeight();
        int horizon = groundY + height;
        if (clipWidth[14] > 0) {
            resetClip();
            int height1 = background2.getHeight();
            setClipRect(0, 0, 240, 320);
            if (groundY > 0) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0 - camX, 0, 240, groundY);
            }
            screenGraphics.setColor(colorB);
            // Ground colour fills from the bottom of the background strip down to y 286.
            screenGraphics.fillRect(0 - camX, horizon, 240, 286 - horizon);
            resetClip();
            int width = background2.getWidth();
            int scrollX;
            // Java % keeps the sign of the left operand, so a negative scroll is moved into
            // 0..width-1.
            if ((scrollX = (distance2 - camX) % width) < 0) {
                scrollX += width;
            }
            if (height1 > 0) {
                // Three copies, one width apart, so the strip covers the screen at any scroll
                // value.
                screenGraphics.drawRegion(background2, 0, 0, width, height1, 0, scrollX, groundY, 0);
                screenGraphics.drawRegion(background2, 0, 0, width, height1, 0, scrollX - width, groundY, 0);
                screenGraphics.drawRegion(background2, 0, 0, width, height1, 0, scrollX + width, groundY, 0);
            }
            if (activeSprite > 0) {
                sprites[activeSprite].paint(screenGraphics, 0, layerY0, scrollX, groundY, 0);
                sprites[activeSprite].paint(screenGraphics, 0, layerY0, scrollX - width, groundY, 0);
                if (layerY1 >= 0) {
                    sprites[activeSprite].paint(screenGraphics, 1, layerY1, scrollX, groundY, 0);
                    sprites[activeSprite].paint(screenGraphics, 1, layerY1, scrollX - width, groundY, 0);
                }
                if (layerY2 >= 0) {
                    sprites[activeSprite].paint(screenGraphics, 2, layerY2, scrollX, groundY, 0);
                    sprites[activeSprite].paint(screenGraphics, 2, layerY2, scrollX - width, groundY, 0);
                }
            }
        }
        resetClip();
        drawTerrain();
        drawRoad();
        drawSprites2();
        if (!deathFlag && player.spawnCount > 1) {
            resetClip();
            clipRect(1, 47, 238, 238);
            for (int i3 = 0; i3 < 5; i3++) {
                // Both angles are masked into 0..2047; the x term reads the table at 512 minus the
                // angle, the y term at the angle.
                int sx = ResourceLoader.sinTable[512 - hudTargets[i3][0] & 0x7ff] << 4;
                int sy = ResourceLoader.sinTable[hudTargets[i3][0] & 0x7ff] << 4;
                int scale = (60 - cameraZ + hudTargets[i3][1]) / 10;
                // Angles from 624 to 1416 are drawn in the highlight colour, the rest in the
                // shadow colour.
                if (hudTargets[i3][0] >= 624 && hudTargets[i3][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(shadowColor);
                }
                screenGraphics.drawLine(120 + (sx * 20 >> 12), 170 + cameraZ + (sy * 20 >> 12), 120 + hudCarOffset + (sx * scale >> 12), 170 + cameraZ + (sy * scale >> 12));
            }
        }
        updateBurst(gameState >= 44);
    }

    /**
     * Linear mix by percent: 0 returns from, 100 returns to. Example: red 0xFF0000 to blue
     * 0x0000FF at 50 gives 0x7F007F. A channel below zero becomes 255 and one above 255 is capped.
     */
    private static int blendColors(int from, int to, int percent) {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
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
        unlocked = new boolean[10];
        menuDirty = true;
    }

    private static void drawBanner(int colorIndex, boolean wide) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        // A colorIndex of 255 draws nothing.
        if (colorIndex == 255) {
            return;
        }
        int frame;
        int textX;
        int textH;
        if (wide) {
            frame = 1;
            textX = 239;
            textH = 40;
        } else {
            frame = 0;
            textX = 1;
            textH = 36;
        }
        if (sprites[4] != null) {
            sprites[4].paint(screenGraphics, frame, 120, 320, 0);
        }
        hudSprites[1].palette = 0;
        // Subtracting the translate Y keeps the text at the screen bottom while the graphics are
        // translated.
        drawText(colorIndex, 1, textX, 318 - screenGraphics.getTranslateY(), textH);
    }

    private static void drawIconAt(int x, int y, boolean useFirst, int anchor) {
        int frame = useFirst ? 0 : 1;
        int width = sprites[5].countOf(frame);
        // blinkTimer modulo the frame count loops the icon animation; the frame count must be
        // nonzero.
        sprites[5].paint(screenGraphics, frame, blinkTimer % width, x, y, anchor);
    }

    private static void drawMenuItem(int i1) {
        buildSprite(i1, 7, i1, null, false);
    }

    private static void clearScreen() {
        setClipRect(0, 0, 240, 320);
        drawBottomBar(0, 297);
    }

    private static void drawMenuScreen(int mode) {
        setClipRect(0, 0, 240, 320);
        drawBottomBar(0, 297);
        if (mode == 0) {
            hudSprites[0].palette = 2;
            drawBytes(textBytes2, 0, 120, 38, 33);
            hudSprites[0].palette = 0;
            drawBytes(textBytes1, 0, 120, 50, 17);
            hudSprites[0].palette = 0;
            drawTextBytes(textBytes3, 0, 120, 257, 33);
            return;
        }
        hudSprites[0].palette = 2;
        drawTextBytes(textLabel, 0, 120, 5, 17);
        hudSprites[0].palette = 0;
        drawTextBytes(hintLine, 0, 120, 80, 3);
        hudSprites[1].palette = 0;
        drawTextBytes(textBytes4, 1, 120, 277, 33);
    }

    /**
     * Clears the whole screen before drawing a 13 px bar at y with centred text.
     */
    private static void drawBottomBar(int x, int y) {
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, 240, 320);
        screenGraphics.setColor(4737096);
        fillClippedRect(x, y, 240, 13);
        hudSprites[1].palette = 0;
        drawBytes(dataBytes, 1, x + 120, y + 6, 3);
    }

    private static void drawGauge(int x, int y, int value, int max) {
        if (value > 0) {
            screenGraphics.setColor(16711680);
            // Bar width scales value to 240 px. Example: 50 of 200 gives 60 px. max must be
            // nonzero, and a value above max draws past 240.
            fillClippedRect(x, y + 1, value * 240 / max, 11);
        }
        hudSprites[1].palette = 0;
        drawBytes(dataBytes, 1, x + 120, y + 6, 3);
    }

    private static void loadMenuAssets(int i1) {
        try {
            int wrapWidth = 216;
            // States 42 and 14 wrap text at 216 px, all others at 220.
            if (gameState != 42 && gameState != 14) {
                wrapWidth = 220;
            }
            String digits;
            if (gameState != 42) {
                // Picks one of the texts 106 to 115 at random.
                textBytes4 = wrapText(ResourceLoader.readBytes(ResourceLoader.randomRange(106, 115)), 0, wrapWidth);
                hintLine = wrapText(ResourceLoader.readBytes(i1 + 115), 0, wrapWidth);
                textLabel = ResourceLoader.readBytes(i1 + 123);
                digits = ResourceLoader.readString(i1 + 115);
            } else {
                hintLine = wrapText(ResourceLoader.readBytes(i1 + 30), 0, wrapWidth);
                textLabel = ResourceLoader.readBytes(i1 + 38);
                digits = ResourceLoader.readString(i1 + 30);
            }
            // -1 marks a digit absent. Each digit character found sets its own slot, so digitSlots
            // needs at least 10 entries.
            for (int idx = 0; idx < digitSlots.length; idx++) {
                digitSlots[idx] = -1;
            }
            for (int pos = 0; pos < digits.length(); pos++) {
                if (Character.isDigit(digits.charAt(pos))) {
                    int digit = Character.digit(digits.charAt(pos), 10);
                    digitSlots[digit] = digit;
                }
            }
            return;
        } catch (Exception e) {
            Exception ex = e;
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
            unlocked[slot] = true;
        }
        if (keyStates[keyUp] == 1) {
            if (menuCursor[slot] == count - 1) {
                if (wrap) {
                    menuCursor[slot] = 0;
                }
            } else {
                menuCursor[slot] = menuCursor[slot] + 1;
            }
            unlocked[slot] = true;
        }
        return false;
    }

    private static void updateSoundFlag() {
        // True exactly while fadeTimer is nonzero.
        altThirdLabel = fadeTimer != 0;
    }
}
