import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the game's screen and a state machine. gameState picks the screen. menuState counts
 * steps inside a screen. firstEntry, hasPending and championshipReady request one-off setup or a
 * full redraw.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean needsRedraw = false;
    static int nextState;
    static int launchKeyUp;
    static boolean selectPressed = false;
    static boolean paused = false;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = false;
    static int stage = 1;
    /**
     * These are text ids for each stage.
     */
    static final int[] stageTextIds = {22, 24, 25, 27};
    /**
     * These are text ids of the pause menu rows in display order. The row with id 4 (index 1) is
     * hidden in bonus mode, and its action is also blocked there.
     */
    static final int[] pauseMenuItems = {1, 4, 3, 2, 5, 6};
    /**
     * These are text ids of the option rows. Each row is followed by its on/off value text.
     */
    static final int[] optionItems = {9, 11, 12};
    static final int[] levelCounts2;
    static final int[][] entryStats;
    static final int[][] mapData;
    static final int[][] mapLayout;
    static final int[][] hintTable;
    static final int[][] areaTable;
    static int[] cameraTable;
    static Graphics screenGraphics;
    static long countdownMs;
    /**
     * These are indexed by game key. Here 1 and 2 move up and down, 3 and 4 move left and right, 5
     * and 13 confirm, and 14 leaves the current menu.
     */
    static byte[] keyStates;
    static byte[] dataBufferB;
    static boolean busy;
    static int elapsedScale;
    static long frameTime;
    static int gameState;
    static int stateCode;
    static int colOffset;
    static int lastPressedKey;
    static byte menuState;
    static int stateTimer;
    static boolean championshipReady;
    static boolean hasPending;
    static boolean firstEntry;
    static boolean clearPending;
    static boolean finished;
    static int frameStep;
    static long startTime;
    static long lastTimeB;
    static long bestTime;
    static long[] timers;
    static int dialogResult;
    static int selectedOption;
    static boolean exitRequested;
    static int fadeTimer;
    static int spareCounter;
    static int animStep;
    static boolean busy2;
    static Image backgroundImage;
    static Image logoImage;
    static Image iconImage;
    static Image[] spriteImages;
    static byte[] dataBytes;
    static int[] menuCursor;
    static boolean menuDirty;
    static boolean[] unlocked;
    static int selectedIndex;
    static byte[] saveData;
    static boolean cleared;
    static boolean infiniteBoost;
    static int gameMode;
    static int spawnIndex;
    static int rankIndex;
    static int scrollY;
    static int loadStage;
    static boolean goalReached;
    static boolean trackReady;
    static boolean forceFinish;
    static int[] highScores;
    static byte[] bitmapData;
    static boolean canContinue;
    static boolean bonusMode;
    static int randomValue;
    static int eventIndex;
    static int scrollCount;
    static boolean demoMode;
    static int downPressed;
    static int extraOptionCount;
    static int checkpointIndex;
    static int backgroundIndex;
    static short[][] frameData2;
    static byte[] flags;
    static byte[] unlockFlags;
    static int[][][] frameIndex;
    static boolean altThirdLabel;
    static boolean altStartLabel;
    static boolean altSecondLabel;
    static int score;
    static int[] bestScores;
    static int baseX;
    static long holdTimer;
    static int flashCounter;
    static boolean pendingEvent;
    static Sprite[] sprites;
    static int countdown;
    static Sprite[] hudSprites;
    static int comboCount2;
    static int extraCount;
    static boolean bonusActive2;
    static long[] deadlines;
    static int[] menuIndexMap;
    static boolean autoDrive;
    static int bounceTimer;
    static boolean fastMode;
    static byte[] textBytes1;
    static byte[] textBytes2;
    static byte[] textBytes3;
    static byte[] textBytes4;
    static int menuRow;
    static int progressTarget;
    static int loadIndex;
    static int cameraScale;
    static int cameraHeight;
    static int hitBonus;
    static int lifeLost;
    static int distance;
    static int bonusPoints;
    static int comboTimer;
    static int boostTimer;
    static int cursorX;
    static int lateralSpeed;
    static int lockY;
    static int fireCooldown;
    static int dodgeCount;
    static int odometer;
    static int distance2;
    static int periodLength;
    static int cameraZ;
    static boolean[] segmentFlags;
    static int borderColor;
    static int segmentCount;
    static int[] dirY;
    static byte[] frameType;
    static int carCount;
    static int difficulty2;
    static int[] groupFlags;
    static int[] clipWidth;
    static int[] gearCameraHeights;
    static int[] gearCameraScales;
    static int[] gearCameraDepths;
    static Actor player;
    static Actor[] actors;
    static int currentLevel;
    static int phaseTimer;
    static int phaseIndex;
    static boolean bannerShown;
    static boolean respawning;
    static int cooldown;
    static int finishDistance;
    static int fadeHeight;
    static long elapsedB;
    static boolean fadeOut;
    static boolean warnShown;
    static int logoY;
    static int cursorMinX;
    static int cursorMinY;
    static long roundStartMillis;
    static boolean dialogOpen;
    static int lastRow;
    static int lastCol;
    static boolean tutorialSeen;
    static boolean retryFlag;
    static boolean exitFlag;
    static int delayB;
    static int depth;
    static int cooldown2;
    static int crashTimer;
    static boolean newRecord;
    static boolean specialFlag;
    static boolean pendingDraw;

    /**
     * Advances and draws the current screen for one frame.
     */
    private static void runCurrentState() throws Exception {
        // states 8 and 44 are always handled, the others only when a redraw is queued
        if (gameState != 8 && gameState != 44) {
            if (pendingDraw) {
                handleState(gameState, firstEntry);
            }
        } else {
            handleState(gameState, firstEntry);
        }
        if (Settings.activeForm != null) {
            setScreen(-1);
        }
        if (hasPending) {
            frameStep = 204;
        } else {
            // With elapsedScale in milliseconds, frameStep is the frame time with 4096 per second.
            // For example, 50 ms gives (50 << 12) / 1000 = 204, which is the fixed step used while
            // hasPending is set.
            frameStep = (elapsedScale << 12) / 1000;
        }
        // From the race states onward (44 and up, apart from the results screen 49), key 13 or a
        // pending interrupt opens the pause menu. lastPressedKey keeps the state that state 37
        // returns to. State 40 is left alone because it is already a pause submenu, and 101
        // records the state without switching.
        if (gameState >= 44 && gameState != 49 && (hasPending || keyStates[13] < 0)) {
            ResourceLoader.stopSound();
            if (gameState != 40) {
                lastPressedKey = gameState;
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
                screenGraphics.fillRect(0, 0, 240, 320);
                // The first frame only draws black. The splash sprite is loaded on the second
                // frame, after which the screen switches to 2.
                if (menuState == 1) {
                    ResourceLoader.openPack("/4");
                    loadSpriteSlot(3, true);
                    ResourceLoader.closePack();
                    setScreen(2);
                }
                menuState++;
                break;
            case 2:
                if (hasPending) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                }

                if (menuState == 0) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    spareCounter = 0;
                    animStep = 0;
                    menuState++;
                } else if (menuState == 1) {
                    screenGraphics.setColor(0);
                    setClipRect(0, 0, 240, 320);
                    fillClippedRect(0, 0, 240, 320);

                    if (animStep >= 13) {
                        // The reveal widens by 10 px on each side per animation step after step
                        // 13, centred on x 120. At step 15 the clip is x 100, width 40.
                        int halfWidth = (animStep - 13) * 10;
                        setClipRect(120 - halfWidth, 0, halfWidth << 1, 320);
                        sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    }
                    setClipRect(0, 0, 240, 320);
                    sprites[3].drawAnimation(screenGraphics, 0, animStep, 120, 160, 0);

                    // 40 units is about 10 ms, so the logo advances about one animation step per
                    // frame. The state ends after the last frame of animation 0.
                    if (spareCounter > 40) {
                        animStep++;
                        spareCounter = 0;
                        if (animStep >= sprites[3].getFrameCount(0)) {
                            menuState++;
                        }
                    }
                    spareCounter += (elapsedScale << 12) / 1000;
                } else if (menuState == 2) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    spareCounter += frameStep;
                    if (spareCounter > 40) {
                        spareCounter = 0;
                        menuState++;
                    }
                } else {
                    spareCounter += (elapsedScale << 12) / 1000;

                    if (hasPending) {
                        setClipRect(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, 240, 320);
                        sprites[3].drawAnimation(screenGraphics, 1, 0, 120, 160, 0);
                    }

                    // one loading step per frame
                    switch (menuRow) {
                        case 1:
                            persist(false);
                            break;
                        case 2:
                            ResourceLoader.openPack("/0");
                            break;
                        case 3:
                            ResourceLoader.loadGraphics(0, -1, -1);
                            break;
                        case 4:
                            loadLayers();
                            ResourceLoader.closePack();
                            break;
                        case 5:
                            ResourceLoader.openPack("/2");
                            break;
                        case 6:
                            ResourceLoader.loadSounds(2);
                            ResourceLoader.closePack();
                            break;
                        case 8:
                            ResourceLoader.openPack("/4");
                            break;
                        case 9:
                            initLayer(0, 1);
                            break;
                        case 10:
                            hudSprites[1].loadModule(0, 0, -1, -1);
                            hudSprites[1].loadModule(1, 0, -1, -1);
                            break;
                        case 11:
                            hudSprites[1].loadModule(2, 0, -1, -1);
                            hudSprites[1].finishLoading();
                            break;
                        case 12:
                            initLayer(1, 0);
                            break;
                        case 13:
                            hudSprites[0].loadModule(1, 0, -1, -1);
                            hudSprites[0].loadModule(2, 0, -1, -1);
                            break;
                        case 14:
                            hudSprites[0].loadModule(0, 0, -1, -1);
                            hudSprites[0].loadModule(3, 0, -1, -1);
                            hudSprites[0].finishLoading();
                            break;
                        case 15:
                            loadSpriteSlot(5, true);
                            ResourceLoader.closePack();
                            break;
                        default:
                            break;
                    }
                    // menuRow runs up to 17, one load step per frame. Values without a case give
                    // the screen a frame to show progress.
                    if (menuRow <= 16) {
                        menuRow++;
                    } else {
                        // 8192 is two seconds of splash time counted from state 3's start.
                        if (spareCounter > 8192) {
                            if (fadeTimer >= 1) {
                                fadeTimer = -1;
                            }
                            if (fadeTimer == -1) {
                                fadeTimer = 0;
                            }
                            if (fadeTimer == -1) {
                                fadeTimer = 0;
                                setScreen(5);
                            } else {
                                dataBytes = ResourceLoader.getText(4 + fadeTimer);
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
                    busy2 = true;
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

                boolean sp = Settings.handleKey(key);
                if (sp) {
                    setScreenDelayed(6, 11);
                }
                break;
            }
            case 4:
                // A pending interrupt unloads sounds and restarts the steps from 0, so sounds are
                // never loaded twice.
                if (hasPending) {
                    ResourceLoader.unloadSounds();
                    menuState = 0;
                }

                if (menuState == 0) {
                    clearScreen();
                    menuState++;
                } else if (menuState == 1) {
                    if (stateCode == 2) {
                        backgroundImage = null;
                    }
                    menuState++;
                } else if (menuState == 2) {
                    ResourceLoader.openPack("/2");
                    ResourceLoader.loadSounds(2);
                    ResourceLoader.closePack();
                    menuState++;
                } else if (menuState == 3) {
                    setScreenDelayed(5, 13);
                }
                // The gauge shows menuState out of 4 steps.
                drawGauge(0, 297, menuState, 4);
                break;
            case 5:
                setClipRect(0, 0, 240, 320);
                if (backgroundImage != null) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(logoImage, 120, logoY / 2, 3);
                } else {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                }
                drawBox(5, 143, 230, 44, true);

                hudSprites[0].palette = 1;
                drawText(0 + fadeTimer, 0, 120, 155, 3);
                hudSprites[0].palette = 0;
                for (int item = 0; item < 1; item++) {
                    if (0 == fadeTimer) {
                        drawMenuItem(164, 0, 13760209);
                    }
                    drawText(3, 0, 120, 174, 3);
                }
                championshipReady = false;
                menuDirty = false;

                if (firstEntry) {
                    selectedIndex = fadeTimer;
                }

                drawBanner(1 + fadeTimer, false);
                if (stateCode != 2) {
                    drawBanner(2 + fadeTimer, true);
                }
                // Each move is undone when it leaves the range, so fadeTimer stays at 0.
                // championshipReady still requests a redraw.
                if (keyStates[1] < 0) {
                    fadeTimer--;
                    if (fadeTimer < 0) {
                        fadeTimer++;
                    }
                    championshipReady = true;
                }

                if (keyStates[2] < 0) {
                    fadeTimer++;
                    if (fadeTimer >= 1) {
                        fadeTimer--;
                    }
                    championshipReady = true;
                }

                // Going back restores the entry-time choice and reloads the text set for it.
                if (stateCode != 2 && keyStates[14] < 0) {
                    fadeTimer = selectedIndex;
                    textBytes4 = null;
                    ResourceLoader.unloadSounds();
                    ResourceLoader.openPack("/2");
                    ResourceLoader.selectTextSet(0, fadeTimer);
                    ResourceLoader.closePack();
                    menuDirty = true;
                    setScreen(13);
                }
                // The screen stays until key 5 or 13 is pressed.
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    break;
                }
                menuDirty = true;
                textBytes4 = null;
                dataBytes = ResourceLoader.getText(4 + fadeTimer);
                if (stateCode == 2) {
                    updateSoundFlag();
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
                ResourceLoader.unloadSounds();
                setScreenDelayed(6, 11);
                break;
            case 6:
                if (menuState == 0) {
                    // This skips to step 2 directly; menuRow and loadIndex restart the loader.
                    menuState = 2;
                    menuRow = 0;
                    loadIndex = 0;
                    ResourceLoader.stopSound();
                } else if (menuState == 2) {
                    if (championshipReady) {
                        championshipReady = false;
                    }
                    progressTarget = 18;
                    // The gauge is skipped until hudSprites[1] exists.
                    if (null != hudSprites[1]) {
                        clearScreen();
                        drawGauge(0, 297, menuRow, progressTarget);
                    }
                    if (loadMenuStep()) {
                        clearKeyStates();
                        if (colOffset == 11) {
                            ResourceLoader.playSound(0, 1);
                        }
                        applyNextScreen();
                    }
                }
                break;
            case 7:
                menuRow = 0;
                if (colOffset != 35) {
                    clearScreen();
                }
                // The clear runs one frame before loadScreenResources, so it reaches the display
                // before the load.
                if (menuState == 1) {
                    loadScreenResources();
                    applyNextScreen();
                } else {
                    menuState++;
                }
                break;
            case 8:
                if (hasPending) {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 240, 320);
                    selectedOption = 1;
                }
                if (firstEntry) {
                    screenGraphics.setColor(0);
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    showMessage(5 + fadeTimer, 0, -1);
                }

                drawDialog();
                // 0 means the dialog is still open. Any other answer leaves, with 1 also choosing
                // the alternate start label.
                if (dialogResult != 0) {
                    altStartLabel = dialogResult == 1;
                    ResourceLoader.unloadSounds();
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
                    championshipReady = true;
                    if (dialogResult == 1) {
                        exitRequested = true;
                    } else {
                        exitRequested = false;
                    }
                }
                break;
            case 11:
                layoutHudRight(handleSelect());
                break;
            case 13:
                handleKeys();
                drawMainMenu();
                break;
            case 14:
                updateScroll();
                drawHelpScreen();
                break;
            case 15:
                initAppVersion();
                drawScrollingCredits();
                break;
            case 16:
                runLoadStep(menuState);
                break;
            case 17:
                handleMenuInput();
                renderFrame2();
                break;
            case 18:
                runStep(menuState);
                break;
            case 19:
                updateState2();
                paintState();
                break;
            case 20:
                handleMenuInput2();
                updateState();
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
                renderFrame();
                break;
            case 31:
                canContinue = false;
                bonusMode = false;
                // This resumes the saved career position. saveData[1] is the area and saveData[2]
                // the event, both stored as bytes.
                eventIndex = (byte) checkpointIndex;
                saveData[1] = (byte) (extraOptionCount - 1);
                saveData[2] = (byte) eventIndex;
                setScreen(34);
                break;
            case 32:
                canContinue = true;
                bonusMode = false;
                randomValue = -1;
                // This picks a random area until one with a nonzero unlockFlags entry comes up. At
                // least one area that random(0, 5) can return must be unlocked, or the loop does
                // not end.
                while (randomValue == -1 || unlockFlags[randomValue] == 0) {
                    randomValue = (byte) ResourceLoader.random(0, 5);
                }

                eventIndex = 0;
                saveData[1] = (byte) randomValue;
                saveData[2] = (byte) eventIndex;
                setScreen(34);
                break;
            case 33: {
                canContinue = false;
                bonusMode = true;
                int currCell = currentCell();
                eventIndex = 0;
                saveData[1] = (byte) currCell;
                specialFlag = false;
                // Cell 3 on map 0 bonus path 1 forces event 0 and a fixed crash target, applied in
                // state 34.
                if (flags[0] == 1 && currCell == 3) {
                    saveData[2] = 0;
                    specialFlag = true;
                } else {
                    saveData[2] = (byte) mapLayout[flags[0]][5];
                }
                setScreen(34);
                break;
            }
            case 34: {
                // Quick races take area and event from randomValue and eventIndex. Otherwise they
                // come from saveData, and only career runs copy them back into the progress
                // fields.
                int n = canContinue ? randomValue : (int) saveData[1];
                int q = canContinue ? eventIndex : (int) saveData[2];

                ResourceLoader.stopSound();
                if (!canContinue && !bonusMode) {
                    extraOptionCount = saveData[1] + 1;
                    checkpointIndex = saveData[2];
                    lastRow = saveData[1];
                    lastCol = saveData[2];
                }

                backgroundIndex = saveData[1];
                // saveData[4] cycles through 0..6, one step per race.
                saveData[4] = (byte) ((saveData[4] + 1) % 7);
                if (specialFlag) {
                    specialFlag = false;
                    gameMode = 2;
                    spawnIndex = 4;
                    rankIndex = 3;
                    scrollY = 2;
                } else {
                    // frameIndex[area][event] holds the mode at 0, difficulty at 4, and the place
                    // 0/1/2 thresholds at 5, 6 and 7.
                    gameMode = frameIndex[n][q][0];
                    spawnIndex = frameIndex[n][q][5];
                    rankIndex = frameIndex[n][q][6];
                    scrollY = frameIndex[n][q][7];
                }
                difficulty2 = frameIndex[n][q][4];
                extraCount = 0;
                int idx = ResourceLoader.random(106, 115);
                if (gameMode == 0) {
                    idx = ResourceLoader.random(106, 115);
                } else if (gameMode == 1) {
                    extraCount = rankIndex;
                }
                wrapText(ResourceLoader.getText(idx), 0, 180);
                textBytes1 = ResourceLoader.getText(entryStats[saveData[1]][1]);
                textBytes2 = ResourceLoader.getText(129);
                textBytes3 = ResourceLoader.getText(266 + frameIndex[saveData[1]][saveData[2]][0]);
                textBytes3 = wrapText(textBytes3, 0, 220);
                loadMenuAssets(ResourceLoader.random(0, 4));
                loadIndex = 0;
                setScreenDelayed(7, 35);
                break;
            }
            case 35: {
                if (championshipReady) {
                    championshipReady = false;
                }
                progressTarget = 31;

                // The first frame opens pack "/4" and starts the clock. After five seconds the
                // screen switches to the second variant.
                if (menuState == 0) {
                    ResourceLoader.openPack("/4");
                    roundStartMillis = System.currentTimeMillis();
                    drawMenuScreen(0);
                    loadIndex = 0;
                    menuRow = 0;
                    menuState++;
                    break;
                }
                if (System.currentTimeMillis() - roundStartMillis > 5000L) {
                    drawMenuScreen(1);
                } else {
                    drawMenuScreen(0);
                }
                drawGauge(0, 297, menuRow, progressTarget);
                // the loading screen stays up for at least ten seconds
                int loadCycle = System.currentTimeMillis() - roundStartMillis >= 10000L ? 1 : 0;
                // loadStep() is the first operand, so it runs every frame and loading keeps
                // advancing during the ten seconds. Swapping the operands would stall loading
                // until the time is up.
                if (loadStep() && loadCycle != 0) {
                    // exitFlag sends the run to state 101 instead of the race countdown.
                    if (exitFlag) {
                        exitFlag = false;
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
                // quit, with trackReady false, goes back to the menu.
                if (menuState == 1) {
                    releaseResources();
                    if (trackReady) {
                        if (canContinue) {
                            setScreenDelayed(6, 11);
                        } else if (bonusMode) {
                            setScreenDelayed(18, 19);
                            newRecord = true;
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
                if (hasPending) {
                    setScreen(38);
                    clearKeyStates();
                    break;
                }
                // During the finish hold the result jingle is replayed. Otherwise the stage music
                // is restarted, except when returning to the countdown before its beep has played.
                if (holdTimer > 0L) {
                    ResourceLoader.playSound(goalReached ? 6 : 7, 1);
                } else if (47 != lastPressedKey || retryFlag) {
                    ResourceLoader.playSound(loadStage, 0);
                }
                setScreen(lastPressedKey);
                clearKeyStates();
                break;
            case 38: {
                if (championshipReady) {
                    if (clearPending || firstEntry || hasPending) {
                        menuCursor[0] = 0;
                    }
                    unlocked[0] = true;
                }
                if (unlocked[0]) {
                    drawScene();
                    paintFrame();
                    setClipRect(0, 0, 240, 320);

                    // Bonus mode draws the frame one row shorter, and i -= 21 moves the rows after
                    // the hidden one up to close the gap.
                    int i = drawMenuFrame(6 - (bonusMode ? 1 : 0), borderColor, 27, 29);
                    i += 10;
                    for (int item = 0; item < 6; item++) {
                        if (item == menuCursor[0]) {
                            drawMenuItem(i - 10, item, 13760209);
                        }

                        if (bonusMode && pauseMenuItems[item] == 4) {
                            hudSprites[0].palette = 3;
                            i -= 21;
                        } else {
                            hudSprites[0].palette = 0;
                            if (item == 0) {
                                // Rows get extra gaps of 0, 5, 7, 9, 11 and 13 px on top of the
                                // 21-pixel pitch.
                                drawText(pauseMenuItems[item], 0, 120, i + 21 * item, 3);
                            }
                            if (item == 1) {
                                drawText(pauseMenuItems[item], 0, 120, 5 + i + 21 * item, 3);
                            }
                            if (item == 2) {
                                drawText(pauseMenuItems[item], 0, 120, 7 + i + 21 * item, 3);
                            }
                            if (item == 3) {
                                drawText(pauseMenuItems[item], 0, 120, 9 + i + 21 * item, 3);
                            }
                            if (item == 4) {
                                drawText(pauseMenuItems[item], 0, 120, 11 + i + 21 * item, 3);
                            }
                            if (item == 5) {
                                drawText(pauseMenuItems[item], 0, 120, 13 + i + 21 * item, 3);
                            }
                        }
                    }
                    championshipReady = false;
                    unlocked[0] = false;
                }
                boolean ordBool = navigateMenu(0, pauseMenuItems.length, 1, 2, true);
                // the hidden item is skipped over in bonus mode
                if (bonusMode && pauseMenuItems[menuCursor[0]] == 4) {
                    if (keyStates[1] == 1) {
                        menuCursor[0]--;
                    } else if (keyStates[2] == 1) {
                        menuCursor[0]++;
                    }
                }
                if (ordBool || selectPressed) {
                    selectPressed = false;
                    switch (menuCursor[0]) {
                        case 0:
                            setScreen(37);
                            break;
                        case 1:
                            if (!bonusMode) {
                                showMessage(20, 0, -1);
                                setScreen(39);
                            }
                            break;
                        case 2:
                            selectPressed = false;
                            menuCursor[0] = 0;
                            unlocked[0] = true;
                            championshipReady = true;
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
                setClipRect(0, 0, 240, 320);
                drawScene();
                paintFrame();
                drawDialog();
                if (dialogResult == 1) {
                    goalReached = false;
                    trackReady = false;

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
                        screenGraphics.fillRect(0, 0, 240, 320);
                        byte[] text = ResourceLoader.getText(188);
                        drawBytes(wrapText(text, 0, 180), 0, 120, 100, 17);
                        drawBanner(27, true);
                    } catch (Exception ex) {
                        System.out.println("" + ex);
                    }
                }

                drawBanner(27, true);
                if (championshipReady && !dialogOpen) {
                    if (clearPending || firstEntry) {
                        menuCursor[0] = 0;
                    }
                    unlocked[0] = true;
                    championshipReady = false;
                }

                if (unlocked[0] && !dialogOpen) {
                    drawScene();
                    paintFrame();
                    setClipRect(0, 0, 240, 320);

                    int i = drawMenuFrame(5, borderColor, 27, 29);
                    i += 10;
                    hudSprites[0].palette = 1;
                    drawText(3, 0, 120, i, 3);
                    hudSprites[0].palette = 0;
                    i += 21;
                    for (int item = 0; item < 4; item++) {
                        if (item == menuCursor[0]) {
                            drawMenuItem(i - 10, item, 13760209);
                        }
                        int valueText = -1;
                        // Row 3 is skipped here, so only the three toggles are drawn. Rows 1 and 2
                        // sit 5 and 8 px lower.
                        if (item != 3) {
                            if (item == 0) {
                                valueText = altStartLabel ? 18 : 14;
                            }
                            if (item == 1) {
                                valueText = altSecondLabel ? 18 : 14;
                            }
                            if (item == 2) {
                                valueText = altThirdLabel ? 87 : 88;
                            }
                            if (item == 3) {
                                drawBytes(ResourceLoader.getText(optionItems[item]), 0, 120, i + 21 * item, 3);
                            } else {
                                if (item == 1) {
                                    drawBytes(concat(ResourceLoader.getText(optionItems[item]), ResourceLoader.getText(valueText)), 0, 120, i + 21 * item + 5, 3);
                                }
                                if (item == 2) {
                                    drawBytes(concat(ResourceLoader.getText(optionItems[item]), ResourceLoader.getText(valueText)), 0, 120, i + 21 * item + 8, 3);
                                }
                                if (item == 0) {
                                    drawBytes(concat(ResourceLoader.getText(optionItems[item]), ResourceLoader.getText(valueText)), 0, 120, i + 21 * item, 3);
                                }
                            }
                        }
                    }
                    championshipReady = false;
                    unlocked[0] = false;
                }
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    if (keyStates[14] < 0) {
                        if (dialogOpen) {
                            dialogOpen = false;
                            unlocked[0] = true;
                            break;
                        }
                        // Options are saved when leaving back to the pause menu.
                        persist(true);
                        setScreen(38);
                        break;
                    }
                    navigateMenu(0, optionItems.length - 1, 1, 2, true);
                    break;
                }
                if (menuCursor[0] == 3) {
                    dialogOpen = true;
                    unlocked[0] = true;
                    break;
                }
                System.out.println("MENU_VALIDATEMENU_VALIDATEMENU_VALIDATE");
                handleMenuAction(menuCursor[0]);
                unlocked[0] = true;
                break;
            }
            case 41:
                ResourceLoader.stopSound();
                setClipRect(0, 0, 240, 320);
                if (championshipReady) {
                    drawScene();
                    paintFrame();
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
                if (championshipReady) {
                    championshipReady = false;
                }
                drawScene();
                paintFrame();
                updateScroll();
                if (fadeHeight != 0) {
                    // The help text is shifted up by fadeHeight. The offset is reset afterwards so
                    // later drawing is not moved.
                    setCameraOffset(0, -fadeHeight);
                }
                drawHelpScreen();
                setCameraOffset(0, 0);
                break;
            case 43:
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(255);
                // The selected row is green (65280) and the others red (16711680). 16 + 1 is
                // Graphics.TOP | HCENTER.
                screenGraphics.setColor(downPressed != 0 ? 16711680 : 65280);
                screenGraphics.drawString("AREA", 120, 20, 16 + 1);
                screenGraphics.drawString("" + randomValue, 120, 35, 16 + 1);
                screenGraphics.setColor(downPressed != 1 ? 16711680 : 65280);
                screenGraphics.drawString("EVENT", 120, 50, 16 + 1);
                screenGraphics.drawString("" + eventIndex, 120, 65, 16 + 1);
                screenGraphics.setColor(downPressed != 2 ? 16711680 : 65280);
                screenGraphics.drawString("SUPER JUMP HEIGHT FACTOR", 120, 80, 16 + 1);
                screenGraphics.drawString("" + scrollCount, 120, 95, 16 + 1);
                screenGraphics.setColor(downPressed != 3 ? 16711680 : 65280);
                screenGraphics.drawString("VEHICLE", 120, 110, 16 + 1);
                screenGraphics.drawString("" + saveData[0], 120, 125, 16 + 1);
                screenGraphics.setColor(downPressed != 4 ? 16711680 : 65280);
                screenGraphics.drawString("USE ENEMIES?", 120, 140, 16 + 1);
                screenGraphics.drawString(demoMode ? "no" : "yes", 120, 155, 16 + 1);
                screenGraphics.setColor(255);
                screenGraphics.drawString("(PRESS 5 TO START)", 120, 200, 16 + 1);
                if (keyStates[2] < 0) {
                    downPressed++;
                }
                if (keyStates[1] < 0) {
                    downPressed--;
                }
                // Rows are clamped to 0..4. The values are clamped to area 0..6, event 0..3,
                // factor 0..6 and vehicle 0..1.
                if (downPressed > 4) {
                    downPressed = 4;
                }
                if (downPressed < 0) {
                    downPressed = 0;
                }
                if (keyStates[4] < 0) {
                    switch (downPressed) {
                        case 0:
                            randomValue++;
                            if (randomValue > 6) {
                                randomValue = 6;
                            }
                            break;
                        case 1:
                            eventIndex++;
                            if (eventIndex > 3) {
                                eventIndex = 3;
                            }
                            break;
                        case 2:
                            scrollCount++;
                            if (scrollCount > 6) {
                                scrollCount = 6;
                            }
                            break;
                        case 3:
                            saveData[0]++;
                            if (saveData[0] > 1) {
                                saveData[0] = 1;
                            }
                            break;
                        case 4:
                            demoMode = !demoMode;
                            break;
                        default:
                            break;
                    }
                }
                if (keyStates[3] < 0) {
                    switch (downPressed) {
                        case 0:
                            randomValue--;
                            if (randomValue < 0) {
                                randomValue = 0;
                            }
                            break;
                        case 1:
                            eventIndex--;
                            if (eventIndex < 0) {
                                eventIndex = 0;
                            }
                            break;
                        case 2:
                            scrollCount--;
                            if (scrollCount < 0) {
                                scrollCount = 0;
                            }
                            break;
                        case 3:
                            saveData[0]--;
                            if (saveData[0] < 0) {
                                saveData[0] = 0;
                            }
                            break;
                        case 4:
                            demoMode = !demoMode;
                            break;
                        default:
                            break;
                    }
                }
                // This starts a quick race through state 34 with the chosen area and event.
                if (keyStates[5] > 0) {
                    canContinue = true;
                    setScreen(34);
                }
                break;
            case 44:
                if (anyKeyHeld()) {
                    // elapsedB counts idle time and restarts on any held key.
                    elapsedB = 0L;
                } else {
                    elapsedB += (long) frameStep;
                }
                // the race is over once the player passes the finish distance
                trackReady = player.position > finishDistance;
                if (gameMode == 4) {
                    trackReady = trackReady && depth == 0;
                } else if (gameMode == 2) {
                    // && binds tighter than ||. The race ends either at the finish distance or
                    // once comboCount2 reaches carCount while crashTimer is negative.
                    trackReady = trackReady || comboCount2 >= carCount && crashTimer < 0;
                }
                if (forceFinish) {
                    trackReady = true;
                }
                if (bounceTimer > 0) {
                    bounceTimer -= frameStep;
                    // While bounceTimer runs, frameStep is halved. When bounceTimer expires, a
                    // full redraw is requested. player.slowMotion halves frameStep again, so both
                    // together give a quarter step.
                    if (bounceTimer > 0 && !trackReady) {
                        frameStep /= 2;
                        fastMode = true;
                    } else {
                        bounceTimer = 0;
                        championshipReady = true;
                        fastMode = false;
                    }
                } else {
                    fastMode = false;
                }
                if (player.slowMotion) {
                    frameStep /= 2;
                    fastMode = true;
                }
                if (!trackReady) {
                    // frameStep * 1000 >> 12 converts back to milliseconds: 204 becomes 49.
                    // Because frameStep may already be halved for slow motion, these timers run on
                    // game time, and they stop once the finish is reached.
                    startTime += (long) (frameStep * 1000 >> 12);
                    lastTimeB += (long) (frameStep * 1000 >> 12);
                }
                if (boostTimer > 0) {
                    // This drains 200 boost units per second. A 204 step removes 200 * 204 >> 12 =
                    // 9.
                    boostTimer -= 200 * frameStep >> 12;
                    if (boostTimer < 0) {
                        boostTimer = 0;
                    }
                }
                updateGame(frameStep);
                updateEffects(frameStep);
                if (pendingEvent) {
                    pendingEvent = false;
                }
                updateRace();
                drawScene();
                if (bannerShown) {
                    // phaseTimer is fed from elapsedScale, not frameStep, so slow motion does not
                    // stretch the banner. 4914 is about 1.2 s.
                    phaseTimer += (elapsedScale << 12) / 1000;
                    resetClip();
                    Actor.effectSprite.drawFrame(screenGraphics, 11, 120, 160, 0);
                    if (phaseTimer > 4914) {
                        bannerShown = false;
                        // The stage music is restarted after the start banner unless it is already
                        // playing.
                        if (ResourceLoader.getPlayingSound() != loadStage) {
                            ResourceLoader.stopSound();
                            ResourceLoader.playSound(loadStage, 0);
                        }
                    }
                }
                paintFrame();
                drawHud(screenGraphics);
                if (dodgeCount > 0) {
                    dodgeCount -= frameStep;
                    if (dodgeCount < 0) {
                        dodgeCount = 0;
                    }
                    // blend the camera towards the current gear's settings
                    int heightTarget = gearCameraHeights[player.gear];
                    // Each frame keeps the fraction dodgeCount/6144 of the remaining gap to the
                    // gear's target. For example, height 300, target 250 and dodgeCount 3072 give
                    // 250 + 50 * 3072 / 6144 = 275. The gap closes fully when dodgeCount reaches
                    // 0.
                    cameraHeight = heightTarget + (cameraHeight - heightTarget) * dodgeCount / 6144;
                    int scaleTarget = gearCameraScales[player.gear];
                    cameraScale = scaleTarget + (cameraScale - scaleTarget) * dodgeCount / 6144;
                    int depthTarget = gearCameraDepths[player.gear];
                    cameraZ = depthTarget + (cameraZ - depthTarget) * dodgeCount / 6144;
                }
                if (trackReady) {
                    // holdTimer advances only after the player has stopped. Until then it stays 0,
                    // so enterRunning runs, and the music is stopped, on every finishing frame.
                    if (holdTimer == 0L) {
                        // A first place in mode 1 while still on the ground keeps the music
                        // playing, because that path goes straight on to state 50.
                        if (gameMode != 1 || currentLevel != 0 || player.airborne) {
                            ResourceLoader.stopSound();
                        }
                        enterRunning();
                    }
                    goalReached = false;
                    // Modes 3 and 4 use deadlines[0..2] as thresholds for places 0..2: time (lower
                    // wins) in mode 3 and delayB (higher wins) in mode 4. Modes 2 and 5 use
                    // spawnIndex, rankIndex and scrollY as thresholds for places 0, 1 and 2.
                    if (gameMode == 1) {
                        goalReached = currentLevel == 0;
                        if (goalReached && !player.airborne) {
                            Actor.inputEnabled = false;
                            setScreen(50);
                            break;
                        }
                    } else if (gameMode == 2) {
                        goalReached = comboCount2 >= scrollY;
                    } else if (gameMode == 0) {
                        goalReached = currentLevel <= 2;
                    } else if (gameMode == 5) {
                        goalReached = baseX >= scrollY;
                    } else if (gameMode == 3) {
                        goalReached = bestTime <= deadlines[2];
                    } else if (gameMode == 4) {
                        goalReached = delayB >= deadlines[2];
                    }
                    resetClip();
                    if (goalReached) {
                        int place = currentLevel;
                        if (gameMode == 2) {
                            if (comboCount2 >= spawnIndex) {
                                place = 0;
                            } else if (comboCount2 >= rankIndex) {
                                place = 1;
                            } else if (comboCount2 >= scrollY) {
                                place = 2;
                            }
                        } else if (gameMode == 5) {
                            if (baseX >= spawnIndex) {
                                place = 0;
                            } else if (baseX >= rankIndex) {
                                place = 1;
                            } else if (baseX >= scrollY) {
                                place = 2;
                            }
                        } else if (gameMode == 3) {
                            if (bestTime <= deadlines[0]) {
                                place = 0;
                            } else if (bestTime <= deadlines[1]) {
                                place = 1;
                            } else if (bestTime <= deadlines[2]) {
                                place = 2;
                            }
                        } else if (gameMode == 4) {
                            if (delayB >= deadlines[0]) {
                                place = 0;
                            } else if (delayB >= deadlines[1]) {
                                place = 1;
                            } else if (delayB >= deadlines[2]) {
                                place = 2;
                            }
                        }
                        // Places 0, 1 and 2 use animations 10, 9 and 8.
                        Actor.effectSprite.drawAnimation(screenGraphics, 8 + (2 - place), 0, 120, 163, 0);
                    }
                    hudSprites[0].palette = 1;
                    int resultFrame = goalReached ? 14 : 13;
                    sprites[15].drawFrame(screenGraphics, resultFrame, 120, 179, 0);
                    if (player.speed == 0) {
                        if (gameMode == 3) {
                            int y = 203;
                            for (int lap = 0; lap < timers.length; lap++) {
                                y += hudSprites[0].metrics[1] + hudSprites[0].metrics[2];
                                drawString(ResourceLoader.getString(93), 0, 100, y, 10);
                                drawString("" + (lap + 1), 0, 120, y, 10);
                                drawString(formatTime(timers[lap]), 0, 170, y, 10);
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
                                        if (comboCount2 >= spawnIndex) {
                                            highScores[0] += 10000;
                                            rank = 0;
                                        } else if (comboCount2 >= rankIndex) {
                                            highScores[0] += 5000;
                                            rank = 1;
                                        } else if (comboCount2 >= scrollY) {
                                            highScores[0] += 2500;
                                            rank = 2;
                                        }
                                    } else if (gameMode == 5) {
                                        rank = 3;
                                        if (baseX >= spawnIndex) {
                                            rank = 0;
                                        } else if (baseX >= rankIndex) {
                                            rank = 1;
                                        } else if (baseX >= scrollY) {
                                            rank = 2;
                                        }
                                    } else if (gameMode == 3) {
                                        int slot;
                                        // slot counts the deadlines that bestTime exceeds,
                                        // stopping at the first one it meets. With deadlines
                                        // {60000, 70000, 80000}, a bestTime of 65000 gives rank 1.
                                        for (slot = 0; slot < deadlines.length && bestTime > deadlines[slot]; slot++) {
                                        }
                                        rank = slot;
                                        highScores[0] += 10000;
                                    } else if (gameMode == 4) {
                                        int slot;
                                        // This is the same count with delayB below each threshold.
                                        // Reaching none of them gives deadlines.length.
                                        for (slot = 0; slot < deadlines.length && delayB < deadlines[slot]; slot++) {
                                        }
                                        rank = slot;
                                    }
                                } else {
                                    rank = currentLevel;
                                }
                                currentLevel = rank;
                                highScores[16] = baseX;
                                // This caps score at the largest eight-digit value.
                                if (score > 99999999) {
                                    score = 99999999;
                                }
                                int bestSlot;
                                if (canContinue) {
                                    // bestScores holds four events per area, at index area * 4 +
                                    // event. Quick races always use event 0, so an event must be
                                    // below 4.
                                    bestSlot = randomValue * 4 + 0;
                                } else {
                                    bestSlot = saveData[1] * 4 + saveData[2];
                                }
                                // Only a higher baseX replaces the stored best.
                                if (bestScores[bestSlot] < baseX) {
                                    bestScores[bestSlot] = baseX;
                                }
                                holdTimer = 0L;
                                if (gameMode == 0) {
                                    recordRaceResults();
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
                                recordRaceResults();
                            }
                            if (gameMode == 2) {
                                recordCrashResults();
                            }
                            if (gameMode == 4) {
                                int slot;
                                for (slot = 0; slot < deadlines.length && delayB < deadlines[slot]; slot++) {
                                }
                                currentLevel = slot;
                            } else if (gameMode == 2) {
                                // Outside bonus mode, missing all three thresholds leaves rank 7.
                                // In bonus mode, two crashes give 3 and one gives 5.
                                int rank = 7;
                                if (comboCount2 >= spawnIndex) {
                                    rank = 0;
                                } else if (comboCount2 >= rankIndex) {
                                    rank = 1;
                                } else if (comboCount2 >= scrollY) {
                                    rank = 2;
                                } else if (bonusMode && comboCount2 >= 2) {
                                    rank = 3;
                                } else if (bonusMode && comboCount2 >= 1) {
                                    rank = 5;
                                } else if (bonusMode) {
                                    rank = 7;
                                }
                                currentLevel = rank;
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
                        holdTimer += (long) frameStep;
                    }
                }
                championshipReady = false;
                break;
            case 45:
                updateControls();
                drawScene();
                paintFrame();
                cooldown -= frameStep;
                // 819 is about 0.2 s of black screen in state 48 before state 44 resumes.
                // highScores[15] counts respawns.
                if (cooldown <= 0) {
                    keyStates[5] = 0;
                    respawning = false;
                    countdown = 819;
                    setScreenDelayed(48, 44);
                    baseX -= 0;
                    highScores[14] -= 0;
                    highScores[15]++;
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
                    player.advance(frameStep, 6140, 15, segmentFlags[frameType[player.segment]]);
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
                        retryFlag = false;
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
                        cursorX = 0;
                        if (cameraHeight < 250) {
                            cameraHeight = 250;
                        }
                        if (gameMode != 3) {
                            player.gear = 0;
                        }
                        int offset = -cursorX;
                        // cursorX was just set to 0, so offset is 0, distance2 is 0 and odometer
                        // is 180.
                        distance2 = 240 * ((offset << 7) / periodLength & 0x7ff) >> 11;
                        odometer = 180 + (240 * ((offset << 7) / periodLength & 0x7ff) >> 11);
                        int delta = distance - cursorX;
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
                        cooldown2 = 10240;
                        setScreen(44);
                        break;
                    default:
                        break;
                }

                drawScene();
                resetClip();
                if (banner != -1) {
                    Actor.effectSprite.drawFrame(screenGraphics, banner, 120, 160, 0);
                    // warnShown is cleared only in phase 1, so the beep plays at most once per
                    // countdown, and only while no other sound plays. retryFlag records that it
                    // played; state 37 reads it when resuming.
                    if (ResourceLoader.getPlayingSound() < 0 && !warnShown) {
                        ResourceLoader.playSound(8, 1);
                        try {
                            // This blocks the game thread for 200 ms, which holds the banner frame
                            // while the beep starts.
                            Thread.sleep(200L);
                        } catch (Exception ignored) {
                        }
                        retryFlag = true;
                        warnShown = true;
                    }
                }
                if (gameMode == 3) {
                    hudSprites[0].palette = 0;
                    drawText(92, 0, 120, 190, 3);
                }
                paintFrame();
                break;
            }
            case 48:
                screenGraphics.setColor(0);
                setClipRect(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                countdown -= frameStep;
                Actor.shakeTimer = 0;
                player.stopMotion();
                distance = 0;
                // These clear the run's per-life counters on every respawn frame.
                comboTimer = 0;
                bonusPoints = 0;
                boostTimer = 0;
                hitBonus = 0;
                fireCooldown = 0;
                lockY = 0;
                lifeLost = 0;
                if (countdown < 0) {
                    player.placeAt(player.position, player.segment, player.lane, 0);

                    // look for a segment of type 170 close to the respawn point
                    int found = 0;
                    int ahead;
                    // The scan covers one entry behind the player through seven ahead. ahead keeps
                    // the offset of the first match and ends at 8 when there is none.
                    for (ahead = -1; ahead < 8; ahead++) {
                        // The player.segment != 0 guard keeps (segment + ahead) away from -1 when
                        // ahead is -1, since Java's % would then give a negative index. With the
                        // guard, indices wrap only forwards: segment 99 of 100 with ahead 3 reads
                        // entry 2.
                        if (player.segment != 0 && dirY[(player.segment + ahead) % segmentCount] == 170) {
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
                    // lateralSpeed is seeded with the respawn lateral position.
                    lateralSpeed = player.lateralPosition;
                    player.crashed = false;
                    player.airborne = false;
                    player.airTime = 0;
                    Actor.cameraLocked = false;
                    Actor.targetActor = -1;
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
                    paintFrame();
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, flashCounter * 2);
                    screenGraphics.fillRect(0, 320 - flashCounter * 2, 240, flashCounter * 2);

                    // The black bars grow 2 px per frame from top and bottom. At 80 each bar is
                    // 160 px, which covers the 320-pixel height. After that the rows start.
                    if (flashCounter++ >= 80) {
                        fadeOut = false;
                        flashCounter = 0;
                        championshipReady = true;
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
                holdTimer += (long) frameStep;

                if (championshipReady || hasPending) {
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    // A full redraw clears the screen and draws the header. Otherwise rows are
                    // painted over the previous frame.
                    screenGraphics.fillRect(0, 0, 240, 320);
                    hudSprites[0].palette = 0;
                    drawText(95, 0, 120, 10, 17);
                }
                int entry = 0;
                boolean second2 = false;
                for (int i = 0; i < Math.min(flashCounter, rows); i++) {
                    // After the first pass, a row is redrawn only if it is the newest one, unless
                    // a full redraw is due. This stops rows that are already on screen from being
                    // painted again each frame.
                    int br = !championshipReady && !hasPending && i < flashCounter - 1 && tutorialSeen ? 0 : 1;
                    String label = "" + (i + 1);
                    hudSprites[0].palette = 0;

                    if (gameMode == 3) {
                        int nameId;
                        long time;
                        // The player's row goes at the first place whose time bestTime beats, or
                        // after all carCount actors if it beats none.
                        if (!second2 && (i >= carCount || bestTime <= deadlines[i])) {
                            hudSprites[0].palette = 1;
                            nameId = player.nameTextId;
                            time = bestTime;
                            second2 = true;
                            // entry is decremented for the player's row so that entry++ below does
                            // not skip an actor. Actor rows then stay aligned with menuIndexMap
                            // and deadlines.
                            entry--;
                        } else {
                            nameId = actors[menuIndexMap[entry]].nameTextId;
                            time = deadlines[entry];
                        }
                        if (br != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 110, 80 + i * 20, 0);
                            drawString(formatTime2(time), 0, 180, 80 + i * 20, 0);
                        }
                    } else if (gameMode == 0) {
                        int nameId;
                        long time;
                        if (!second2 && currentLevel == i) {
                            hudSprites[0].palette = 1;
                            nameId = player.nameTextId;
                            time = startTime;
                            second2 = true;
                            entry--;
                        } else {
                            nameId = actors[menuIndexMap[entry]].nameTextId;
                            time = deadlines[entry];
                        }
                        if (br != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 110, 80 + i * 20, 0);
                            drawString(formatTime2(time), 0, 180, 80 + i * 20, 0);
                        }
                    } else if (gameMode == 2) {
                        // In mode 2 the player's crash count is the first row, and each actor
                        // follows marked wrecked or not.
                        if (!second2 && i == 0) {
                            hudSprites[0].palette = 1;
                            second2 = true;
                            entry--;
                            if (br != 0) {
                                drawString(comboCount2 + " " + ResourceLoader.getString(comboCount2 == 1 ? 82 : 83),
                                        0, 120, 80 + i * 20, 1);
                            }
                        } else {
                            int statusText;
                            if (actors[entry].wrecked) {
                                hudSprites[0].palette = 0;
                                statusText = 84;
                            } else {
                                hudSprites[0].palette = 2;
                                statusText = 85;
                            }
                            if (br != 0) {
                                drawText(actors[entry].nameTextId, 0, 40, 80 + i * 20, 4);
                                drawText(statusText, 0, 200, 80 + i * 20, 8);
                            }
                        }
                    } else if (gameMode == 4) {
                        int nameId;
                        int points;
                        if (!second2 && (i >= carCount || delayB >= deadlines[i])) {
                            hudSprites[0].palette = 1;
                            nameId = player.nameTextId;
                            points = delayB;
                            second2 = true;
                            entry--;
                        } else {
                            nameId = actors[menuIndexMap[entry]].nameTextId;
                            points = (int) deadlines[entry];
                        }
                        if (br != 0) {
                            drawText(nameId, 0, 10, 80 + i * 20, 0);
                            drawString(label, 0, 120, 80 + i * 20, 0);
                            if (bonusMode) {
                                drawString("" + points, 0, 230, 80 + i * 20, 8);
                            } else {
                                // Outside bonus mode, points are shown divided by 10 with text 86.
                                drawNumber(points / 10, 86, 0, 0, 230, 80 + i * 20, 8);
                            }
                        }
                    }
                    entry++;
                }
                championshipReady = false;

                if (flashCounter >= rows + 1) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 298, 240, 22);
                    // 0x3e8 is 1000 = bits 512+256+128+64+32+8. The other bits sum to only 488, so
                    // the test passes exactly when bit 9 of frameTime is clear. The prompt
                    // therefore blinks with a 512-unit half period.
                    if ((frameTime & 0x3e8L) <= 500L) {
                        hudSprites[0].palette = 0;
                        drawText(8, 0, 120, 300, 1);
                    }
                    System.out.println("STATE_GAME_STATS fired code...........................");
                    if (anyKeyHeld() || selectPressed) {
                        selectPressed = false;
                        System.out.println("STATE_GAME_STATS fired***********...........................");
                        // A lost race outside bonus mode offers the retry dialog. Any other result
                        // leaves through state 36.
                        if (!goalReached && !bonusMode) {
                            showMessage(81, 0, 1);
                            setScreen(41);
                        } else {
                            setScreen(36);
                        }
                    }
                }
                if (!tutorialSeen) {
                    tutorialSeen = true;
                }
                if (flashCounter < rows + 1) {
                    drawBanner(28, false);
                    if (keyStates[5] >= 0 && keyStates[13] >= 0 && !selectPressed) {
                        break;
                    }
                    // skip the row animation
                    selectPressed = false;
                    // Clearing tutorialSeen makes the next frame draw every row at once, because
                    // br is 1 for all rows until the flag is set again.
                    tutorialSeen = false;
                    flashCounter = rows + 1;
                }
                break;
            }
            case 50:
                updateControls();
                if (holdTimer == 0L) {
                    autoDrive = true;
                    trackReady = false;
                    fastMode = false;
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
                    // After 16384 (4 s), the cutscene waits for actors[0] to land. fastMode marks
                    // that it was airborne, and the first grounded frame after that ends the race
                    // as a win.
                    bonusActive2 = true;
                    if (actors[0].airborne) {
                        fastMode = true;
                    } else {
                        if (fastMode && !actors[0].airborne) {
                            trackReady = true;
                            goalReached = true;
                            setCameraOffset(0, 0);
                            setScreen(36);
                            break;
                        }
                        if (fastMode) {
                            frameStep /= 2;
                        }
                    }
                }
                if (boostTimer > 0) {
                    // This drains 50 per frame rather than per unit of time, so the drain rate
                    // depends on the frame rate.
                    boostTimer -= 50;
                    if (boostTimer < 0) {
                        boostTimer = 0;
                    }
                }

                // Speed is forced every frame and the lateral state is zeroed after the update,
                // which keeps the player centred. actors[0] is pinned to the player's position.
                player.speed = player.targetSpeed;
                updateGame(frameStep);
                player.lateralOffset = 0;
                player.lateralVelocity = 0;
                actors[0].position = player.position;
                holdTimer += (long) frameStep;
                drawScene();
                paintFrame();
                break;
            case 101:
                try {
                    cameraHeight = 250;
                    advanceAnimation();
                    drawScene2();
                    paintFrame();
                    hudSprites[1].palette = 0;
                    // Text 26 is drawn only for stages below 8.
                    if (stage < 8) {
                        drawText(26, 1, 1, 316, 36);
                    }
                    drawText(52, 1, 235, 316, 40);
                    drawTurnIcons(stage);
                    handleGearInput();
                } catch (Exception ex) {
                    System.out.println("Exception::::::::::" + ex);
                }
                break;
            default:
                break;
        }
    }
}
