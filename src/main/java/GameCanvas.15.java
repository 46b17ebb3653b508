import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    static boolean needsRedraw = false;
    static int frameCount2;
    static int choice7Count;
    static boolean selectPressed = false;
    static boolean paused = false;
    static int counter = 0;
    static boolean musicOn;
    static boolean dirty3;
    static boolean exitRequested2;
    static int stage;
    static final int entryStats[][];
    static final int mapData[][];
    static Graphics screenGraphics;
    static byte keyStates[];
    static byte menuState;
    static int stateTimer;
    static boolean firstEntry;
    static boolean clearPending;
    static long bestTime;
    static long timers[];
    static int dialogResult;
    static int spareCounter;
    static Image backgroundImage;
    static Image background;
    static Image spriteImages[];
    static boolean unlocked[];
    static int selectedIndex;
    static int firstIndex;
    static int cursorState[];
    static byte saveData[];
    static boolean bonusPending;
    static boolean buttonHeld;
    static boolean cleared;
    static int fadeCounter;
    static int extraOptionCount;
    static int checkpointIndex;
    static byte unlockFlags[];
    static int frameIndex[][][];
    static int score;
    static byte mode;
    static boolean bonusAwarded;
    static boolean finished2;
    static byte cellStamps[];
    static boolean hadPrize;
    static Sprite sprites[];
    static Sprite hudSprites[];
    static int comboCount2;
    static int currentLevel;
    static int elapsedA;
    static boolean bossMode;
    static int highlightIndex;
    static int levelScore;
    static int bonusScore;
    static int totalLevelScore;
    static boolean repeatPlay;
    static int lastRow;
    static int lastCol;
    static boolean dirty2;
    static boolean isBoss;
    static boolean bonusUnlocked;
    // Ring buffer of short effect animations
    static int queueHead;
    static int x[];
    static int y[];
    static int frame[];
    static int incr[];
    static int spr[];
    static boolean effectActive[];
    // Ring buffer of falling sparks
    static int sparkHead;
    static int sparkX[];
    static int sparkVx[];
    static int sparkY[];
    static int sparkFrame[];
    static int sparkType[];
    static int sparkLife[];
    static boolean active[];
    static int delayB;

    /**
     * Runs once per frame for the round-result screen. Scores are settled only on the first entry,
     * and later frames handle the tally animation and menu input.
     */
    private static void updateRound() {
        // Row entry for the cell just played. Element 0 selects the scoring kind and element 3 is
        // the base value scaled by 1000.
        int data[] = frameIndex[lastRow][lastCol];
        if (firstEntry) {
            bonusUnlocked = false;
            isBoss = false;
            dirty2 = false;
            hadPrize = false;
            switch (data[0]) {
                case 0:
                    // cellStamps holds one byte per cell at row * 4 + col, storing currentLevel +
                    // 1 when first cleared. 0 means the cell was never stamped.
                    int v = lastRow * 4 + lastCol;
                    // A cell already stamped at this level or a lower one counts as a repeat and
                    // earns half the level score. A higher stamp is overwritten with the current
                    // level.
                    if (cellStamps[v] != 0 && cellStamps[v] <= currentLevel + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[v] = (byte) (currentLevel + 1);
                    }
                    // With data[3] = 3 and currentLevel = 1, this gives 1000 * 3 / 2 = 1500, or
                    // 750 on a repeat. Integer division truncates at each step.
                    levelScore = 1000 * data[3] / (currentLevel + 1) / (repeatPlay ? 2 : 1);
                    // With delayB = 2350, elapsedA = 120 and comboCount2 = 3, this gives 235 + 120
                    // + 1500 = 1855.
                    bonusScore = delayB / 10 + elapsedA + comboCount2 * 500;
                    totalLevelScore = levelScore + bonusScore;
                    break;

                case 3:
                    int w = lastRow * 4 + lastCol;
                    if (cellStamps[w] != 0 && cellStamps[w] <= currentLevel + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[w] = (byte) (currentLevel + 1);
                    }
                    // This kind earns no bonus, and its tally shows bestTime instead of the bonus
                    // lines.
                    bonusScore = 0;
                    levelScore = 1000 * data[3] / (currentLevel + 1) / (repeatPlay ? 2 : 1);
                    totalLevelScore = levelScore;
                    break;

                case 1:
                    int idx = lastRow * 4 + lastCol;
                    // Here the stamp is a plain 1 rather than a level, so a cell advances mode
                    // only on its first clear at any level. mode - 1 later indexes mapData, so
                    // mode must be at least 1 before state 4 is shown.
                    if (cellStamps[idx] == 0) {
                        mode++;
                        cellStamps[idx] = 1;
                        repeatPlay = false;
                    } else {
                        repeatPlay = true;
                    }
                    highlightIndex = -1;
                    bonusScore = delayB / 10 + elapsedA + comboCount2 * 500;
                    levelScore = 1000 * data[3] / (currentLevel + 1) / (repeatPlay ? 2 : 1);
                    totalLevelScore = levelScore + bonusScore;
                    triggerEvent(3, 100);
                    startAnimation(entryStats[lastRow][11]);
                    applyStageAction();
                    break;

                case 2:
                    int idx2 = lastRow * 4 + lastCol;
                    if (cellStamps[idx2] != 0 && cellStamps[idx2] <= currentLevel + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[idx2] = (byte) (currentLevel + 1);
                    }
                    levelScore = 1000 * data[3] / (currentLevel + 1) / (repeatPlay ? 2 : 1);
                    // Unlike kind 0, this kind leaves out the delayB term.
                    bonusScore = elapsedA + comboCount2 * 500;
                    totalLevelScore = levelScore + bonusScore;
                    break;

                case 4:
                    int idx3 = lastRow * 4 + lastCol;
                    if (cellStamps[idx3] != 0 && cellStamps[idx3] <= currentLevel + 1) {
                        repeatPlay = true;
                    } else {
                        repeatPlay = false;
                        cellStamps[idx3] = (byte) (currentLevel + 1);
                    }
                    levelScore = 1000 * data[3] / (currentLevel + 1) / (repeatPlay ? 2 : 1);
                    // Unlike kind 0, this kind leaves out the combo term.
                    bonusScore = delayB / 10 + elapsedA;
                    totalLevelScore = levelScore + bonusScore;
                    break;
            }
            // The boss bonus can be awarded only once, because bonusAwarded is never reset in this
            // method. That branch makes persist run twice in the same frame.
            if (bossMode && countProgress() == 5 && !bonusAwarded) {
                isBoss = true;
                bonusAwarded = true;
                persist(true);
            }
            // The score is added only inside the firstEntry block, so it is counted once per
            // round.
            score += totalLevelScore;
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
                    if (data[0] == 1 && dirty2) {
                        menuState = 4;
                        stateTimer = 0;
                    } else if (isBoss) {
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
                if (isBoss) {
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
            if (stateTimer > LevelData.panelTimes[2]) {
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
                        finished2 = true;
                        persist(true);
                        Settings.url = ((MIDlet) GloftORDM.midlet).getAppProperty("URL-IGE");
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
        } else if (menuState == 6 && (dialogResult != 0 || dirty3)) {
            dirty3 = false;
            exitRequested2 = false;
            selectPressed = false;
            try {
                // Image references are dropped before the sprite sets are unloaded. A failure
                // during release is only printed, and the screen still switches to 3.
                background = null;
                spriteImages = null;
                unloadSprite(6);
                clearBuffers();
                resetBuffers(true);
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
        x = new int[5];
        y = new int[5];
        frame = new int[5];
        incr = new int[5];
        spr = new int[5];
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
        active = new boolean[30];
        for (int i = 0; i < 30; i++) {
            active[i] = false;
        }
    }

    /**
     * The write head always advances, so a sixth effect overwrites the oldest slot even if it is
     * still playing.
     */
    private static void queueEffect(int posX, int posY, int anim, int palette) {
        x[queueHead] = posX;
        y[queueHead] = posY;
        spr[queueHead] = palette;
        frame[queueHead] = 0;
        incr[queueHead] = anim;
        effectActive[queueHead] = true;
        queueHead = (queueHead + 1) % 5;
    }

    private static void spawnSpark() {
        // If the head slot is still falling, nothing spawns this frame and the head stays put.
        // This caps live sparks at 30.
        if (active[sparkHead]) {
            return;
        }
        sparkX[sparkHead] = ResourceLoader.randomRange(0, 240);
        sparkVx[sparkHead] = ResourceLoader.randomRange(-1, 2);
        sparkY[sparkHead] = ResourceLoader.randomRange(-40, 0);
        sparkLife[sparkHead] = 0;
        sparkFrame[sparkHead] = 0;
        sparkType[sparkHead] = 0;
        active[sparkHead] = true;
        sparkHead = (sparkHead + 1) % 30;
    }

    /**
     * Each spark is drawn before it moves. Sparks fall 5 pixels per frame, loop their animation,
     * and are freed once below y = 320, the screen height.
     */
    private static void drawSparks() {
        for (int i = 0; i < 30; i++) {
            if (active[i]) {
                sprites[9].drawFrame(screenGraphics, sparkType[i], sparkFrame[i], sparkX[i], sparkY[i], 0);
                sparkFrame[i]++;
                sparkY[i] += 5;
                sparkX[i] += sparkVx[i];
                if (sparkFrame[i] >= sprites[9].frameCount(sparkType[i])) {
                    sparkFrame[i] = 0;
                }
                if (sparkY[i] > 320) {
                    active[i] = false;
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
                sprites[11].palette = spr[i];
                sprites[11].drawFrame(screenGraphics, incr[i], frame[i], x[i], y[i], 0);
                frame[i]++;
                if (frame[i] >= sprites[11].frameCount(incr[i])) {
                    effectActive[i] = false;
                }
            }
        }

    }

    // Formats milliseconds as m:ss.t
    private static String formatTime2(long millis) {
        String seconds = (new StringBuffer()).append("").append(millis / 1000L % 60L).toString();
        String minutes = (new StringBuffer()).append("").append(millis / 1000L / 60L).toString();
        String tenths = (new StringBuffer()).append("").append(millis % 1000L / 100L).toString();
        if (seconds.length() == 1) {
            seconds = (new StringBuffer()).append("0").append(seconds).toString();
        }
        return (new StringBuffer()).append(minutes).append(":").append(seconds).append(".").append(tenths).toString();
    }

    private static void renderFrame() {
        // Skipping here also skips the stateTimer increment, so state timing pauses while a clear
        // is pending.
        if (clearPending) {
            return;
        }
        int data[];
        switch (menuState) {
            case 0:
                setClipRect(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                fadeCounter = 1;
                break;

            case 3:
                data = frameIndex[lastRow][lastCol];
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].paintFrame(screenGraphics, 0, 20, 80, 0);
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
                        hudSprites[0].palette = 0;
                        drawText(240, 0, 120, 15, 3);
                        drawText(entryStats[lastRow][1], 0, 120, 30, 3);
                        drawText(data[0] + 52, 0, 120, 45, 3);
                        break;
                    case 1:
                        hudSprites[0].palette = 0;
                        drawText(240, 0, 120, 15, 3);
                        drawText(entryStats[lastRow][1], 0, 120, 30, 3);
                        drawText(data[0] + 52, 0, 120, 45, 3);
                        break;
                }
                if (stateTimer < 40) {
                    break;
                }
                hudSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 4:
                        drawText(241, 0, 10, 80, 20);
                        drawText(243, 0, 10, 100, 20);
                        hudSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(currentLevel + 1).toString(), 0, 230, 80, 24);
                        drawNumber(levelScore, 86, 0, 0, 230, 100, 24);
                        break;

                    case 2:
                        drawText(235, 0, 10, 80, 20);
                        drawText(243, 0, 10, 100, 20);
                        hudSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(currentLevel + 1).toString(), 0, 230, 80, 24);
                        drawNumber(levelScore, 86, 0, 0, 230, 100, 24);
                        break;

                    case 3:
                        drawText(239, 0, 10, 80, 20);
                        drawText(236, 0, 10, 100, 20);
                        hudSprites[0].palette = 0;
                        drawString((new StringBuffer()).append(" ").append(currentLevel + 1).toString(), 0, 230, 80, 24);
                        drawString(formatTime2(bestTime), 0, 230, 100, 24);
                        break;

                    case 1:
                        drawText(243, 0, 10, 85, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(levelScore, 86, 0, 0, 230, 85, 24);
                        break;
                }
                if (stateTimer < 60) {
                    break;
                }
                hudSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                        drawText(251, 0, 10, 140, 20);
                        drawText(237, 0, 10, 160, 20);
                        drawText(253, 0, 10, 181, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(delayB / 10, 86, 0, 0, 230, 140, 24);
                        drawNumber(comboCount2 * 500, 86, 0, 0, 230, 160, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 181, 24);
                        break;

                    case 2:
                        drawText(237, 0, 10, 140, 20);
                        drawText(253, 0, 10, 160, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(comboCount2 * 500, 86, 0, 0, 230, 140, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 160, 24);
                        break;

                    case 3:
                        drawText(238, 0, 120, 190, 3);
                        drawText(249, 0, 10, 145, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(levelScore, 86, 0, 0, 230, 145, 24);
                        break;

                    case 4:
                        drawText(251, 0, 10, 140, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(delayB / 10, 86, 0, 0, 230, 140, 24);
                        break;

                    case 1:
                        drawText(251, 0, 10, 100, 20);
                        drawText(237, 0, 10, 115, 20);
                        drawText(253, 0, 10, 136, 20);
                        hudSprites[0].palette = 0;
                        drawNumber(delayB / 10, 86, 0, 0, 230, 100, 24);
                        drawNumber(comboCount2 * 500, 86, 0, 0, 230, 115, 24);
                        drawNumber(elapsedA, 86, 0, 0, 230, 136, 24);
                        break;
                }
                if (stateTimer < 80) {
                    break;
                }
                hudSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 2:
                    case 4:
                        hudSprites[0].palette = 1;
                        drawText(252, 0, 10, 200, 20);
                        hudSprites[0].palette = 2;
                        drawNumber(bonusScore, 86, 0, 0, 230, 200, 24);
                        break;
                    case 1:
                        hudSprites[0].palette = 1;
                        drawText(252, 0, 10, 190, 20);
                        hudSprites[0].palette = 2;
                        drawNumber(bonusScore, 86, 0, 0, 230, 190, 24);
                        break;
                }
                if (stateTimer < 100) {
                    break;
                }
                hudSprites[0].palette = 1;
                switch (data[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawText(244, 0, 10, 260, 20);
                        drawText(242, 0, 10, 280, 20);
                        hudSprites[0].palette = 0;
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.drawLine(0, 277, 240, 277);
                        drawNumber(totalLevelScore, 86, 0, 0, 230, 260, 24);
                        drawNumber(score, 86, 0, 0, 230, 280, 24);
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
                drawFramedRect(x, y, width, height - 0, 0, -5671895);
                if (stateTimer > 10) {
                    // This uses the mode incremented by the last first clear. Column 1 picks the
                    // layout and column 2 the item drawn.
                    switch (mapData[mode - 1][1]) {
                        case 0:
                            drawText(248, 0, x + (width >> 1), y + 15, 1);
                            drawText(mapData[mode - 1][0], 0, x + (width >> 1), y + 30, 1);
                            drawText(245, 0, x + (width >> 1), y + 150, 1);
                            drawText(246, 0, x + (width >> 1), y + 165, 1);
                            drawTileWithModel(mapData[mode - 1][2], 4096, x + (width >> 1), y + 140, 0, 0);
                            break;

                        case 1:
                            drawText(248, 0, x + (width >> 1), y + 15, 1);
                            drawText(mapData[mode - 1][0], 0, x + (width >> 1), y + 30, 1);
                            drawText(245, 0, x + (width >> 1), y + 150, 1);
                            drawText(246, 0, x + (width >> 1), y + 165, 1);
                            screenGraphics.setColor(16287752);
                            screenGraphics.fillRect(x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 - 1 + 0, 36, 31);
                            sprites[12].paintFrame(screenGraphics, 0 + mapData[mode - 1][2] * 2, x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 + 0 - 1, 0);
                            sprites[12].paintFrame(screenGraphics, 12, x + (width >> 1) - 18 - 1, y + (height >> 1) - 15 + 0 - 1, 0);
                            break;

                        case 2:
                            drawTextString(ResourceLoader.getString(195), 0, x + (width >> 1), y + 15 + 125, 1);
                            sprites[10].palette = 0;
                            sprites[10].paintFrame(screenGraphics, 0, 120, y + height * 3 / 5 + 0, 0);
                            break;
                    }
                }
                break;

            case 1:
                // The sprite slides in from x = 240 to 20 over the first quarter of this state's
                // duration.
                int slideX = easeOut(stateTimer, LevelData.stateDurations[menuState] >> 2, 240, 20);
                // The palette follows the level but is capped at 2.
                sprites[10].palette = currentLevel < 3 ? currentLevel : 2;
                setClipRect(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].paintFrame(screenGraphics, 0, slideX, 80, 0);
                for (int i = 0; i < LevelData.events.length; i++) {
                    // An event fires on the single tick its start time equals stateTimer. Changing
                    // how the timer advances can skip events.
                    if (LevelData.events[i][0] == stateTimer) {
                        queueEffect(LevelData.events[i][1], LevelData.events[i][2], LevelData.events[i][3], LevelData.events[i][4]);
                    }
                }

                // A spark is attempted every frame, which keeps the ring near full during this
                // state.
                spawnSpark();
                drawEffects();
                drawSparks();
                break;

            case 2:
                int x0 = 0;
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[10].paintFrame(screenGraphics, 0, 20, 80, 0);
                drawSparks();
                break;

            case 5:
                int x1 = 0;
                int x2 = 0;
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                // The panel edge y1 drops to 90 by panelTimes[0]. The box grows between
                // panelTimes[1] and panelTimes[2], and the options appear after that. The input
                // check in updateRound uses the same panelTimes[2] gate.
                int y1 = easeOut(stateTimer, LevelData.panelTimes[0], 0, 90);
                if (stateTimer > LevelData.panelTimes[1]) {
                    drawBox(10, y1 + 2, 220, easeOut(stateTimer - LevelData.panelTimes[1], LevelData.panelTimes[2] - LevelData.panelTimes[1], 0, 195), true);

                }
                if (stateTimer > LevelData.panelTimes[2]) {
                    byte titleLines[] = drawText2(ResourceLoader.getString(173), 0, 218);
                    drawSprite(titleLines, 0, 120, y1 + 25, 17);
                    int textWidth = hudSprites[0].measure(ResourceLoader.getString(selectedIndex != 0 ? 170 : 171));
                    drawText(171, 0, 120, y1 + 135, 1);
                    drawText(170, 0, 120, y1 + 160, 1);
                    // The arrow is placed at the left edge of the centred text of the selected
                    // option. Option 0 (string 171) sits at 135 and option 1 (string 170) at 160.
                    drawArrow((240 - textWidth) / 2 + 0, y1 + (selectedIndex != 0 ? 160 : 135) + 4);
                }
                // The band above y1 is filled after the box. The box starts at y1 + 2, so the band
                // never covers it.
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, y1);
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(0, y1 - 3, 240, 2);
                if (stateTimer < LevelData.panelTimes[0]) {
                    break;
                }
                int iconX = easeOut(stateTimer - LevelData.panelTimes[0], LevelData.panelTimes[1] - LevelData.panelTimes[0], 240, 24);
                sprites[12].paintFrame(screenGraphics, 15, iconX, 29, 0);
                if (stateTimer < LevelData.panelTimes[1]) {
                    break;
                }
                byte hintLines[] = drawText2(ResourceLoader.getString(174), 1, 160);
                drawSprite(hintLines, 1, 160, 43, 3);
                break;

            case 6:
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                drawDialog();
                break;
        }
        // State 3 draws its own banner and state 6 shows a dialog. Other states get 193, 184 from
        // state 4 on, or 182 in state 5.
        int i = 193;
        if (menuState >= 3) {
            i = 184;
        }
        if (menuState == 5) {
            i = 182;
        }
        if (menuState != 3 && menuState != 6) {
            drawBanner(i, false);
        }
        stateTimer++;
        // A state advances once its timer reaches its duration. A duration of -1 and the last
        // state never advance, so they wait for input.
        if (menuState < LevelData.stateDurations.length - 1 && stateTimer >= LevelData.stateDurations[menuState] && LevelData.stateDurations[menuState] != -1) {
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

    static {
        musicOn = true;
        dirty3 = false;
        exitRequested2 = false;
        stage = 1;
    }
}
