import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean needsRedraw = false;
    static int pointerX;
    static int pointerY;
    static boolean selectPressed = false;
    static boolean pointerPressed = false;
    static int muted = 0;
    static boolean soundOn = true;
    static boolean vibrationOn = false;
    static boolean confirmKey = false;
    static boolean cancelKey = false;
    static int gameSpeed = 1;
    static final int[] levelIds = {22, 24, 25, 27};
    static final int[] screenOrder = {1, 4, 3, 2, 5, 6};
    static final int[] sectionIds = {9, 11, 12};
    static final int[][] entryStats;
    static final int[][] mapLayout;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static boolean initialized;
    static long lastTick;
    public static String statusText;
    static int gameState;
    static byte menuState;
    static int stateTimer;
    static boolean firstEntry;
    static boolean suspended;
    static boolean repaintAll;
    static int dialogType;
    static int dialogResult;
    static byte[] dialogText;
    static int animFrame;
    static int selectedOption;
    static int dialogStyle;
    static int currentLevel;
    static Image backgroundImage;
    static Image logoImage;
    static Image iconImage;
    static Image previewImage;
    static Image[] spriteImages;
    static byte[] dataBytes;
    static int[] tableValues;
    static boolean menuReady;
    static boolean[] unlocked;
    static int selectedIndex;
    static byte[] saveData;
    static int fadeCounter;
    static boolean ranksDirty;
    static int[] highScores;
    static byte[] bitmapData;
    static boolean rankShown;
    static boolean rankReady;
    static byte[] bonusCounts;
    static byte[] flags;
    static byte[] unlockFlags2;
    static boolean altThirdLabel;
    static boolean altStartLabel;
    static boolean altSecondLabel;
    static Sprite[] sprites;
    static byte[][] bounds;
    static Sprite[] hudSprites;
    static int[] menuIndexMap;
    static byte[] hintLine;
    static byte[] textLabel;
    static int loadIndex;
    static int playerPlace;
    static byte[][] dataA;
    static byte[][] cellMaps;
    static byte[][] dataC;
    static byte loadStep;
    static int[][] dialogIds;
    static int logoY;
    static boolean dialogOpen;
    static int pageCount;
    static int textPageCount;
    public static int confirmTop;
    public static int confirmBottom;
    public static int confirmX;
    static boolean hintUsed;

    private static void drawMainMenu() {
        if (suspended) {
            return;
        }
        // While dialogOpen is set, the whole menu is replaced by a black screen with text 436.
        if (dialogOpen) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            byte[] text = ResourceLoader.readBytes(436);
            drawBytes(wrapText(text, 0, 180), 0, 120, 100, 17);
            drawBanner(190, true);
            return;
        }

        else {
            setClipRect(0, 0, 240, 320);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(logoImage, 120, logoY / 2, 3);
            int x = 5;
            // Example: 4 levels plus a heading row give 21 * 5 = 105, and y = (320 - 105) / 2 + 5
            // = 112. The box then starts at 109 and is 151 tall, including 40 for the banners.
            int boxHeight = 21 * (levelIds.length + 1);
            int y = (320 - boxHeight) / 2 + 5;
            drawBox(x, y - 3, 240 - 2 * x, boxHeight + 6 + 40, true);
            y += 10;
            hudSprites[0].frame = 1;
            drawText(6, 0, 120, y, 3);
            hudSprites[0].frame = 0;
            y += 21;

            for (int i = 0; i < levelIds.length; i++) {
                byte[] label = ResourceLoader.readBytes(levelIds[i]);
                // the first three entries show their current on/off setting after the label
                if (i == 0) {
                    label = concat(label, ResourceLoader.readBytes(altStartLabel ? 34 : 30));
                } else if (i == 1) {
                    label = concat(label, ResourceLoader.readBytes(altSecondLabel ? 34 : 30));
                } else if (i == 2) {
                    label = concat(label, ResourceLoader.readBytes(altThirdLabel ? 82 : 83));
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
    private static void runStep(int step) {
        // An exception skips the increment at the end, so the same step is tried again on the next
        // call instead of moving on with partly loaded data.
        try {
            clearScreen();
            drawGauge(0, 297, menuState, 14);
            switch (step) {
                case 0:
                    ResourceLoader.resetStream();
                    loadIndex = 0;
                    break;
                case 1:
                    ResourceLoader.openPack("/2");
                    ResourceLoader.seekPack(0, currentLevel);
                    ResourceLoader.closePack();
                    break;
                case 2:
                    loadTiles();
                    loadTracks();
                    loadTables();
                    break;
                case 3:
                    ResourceLoader.openPack("/7");
                    spriteImages = new Image[5];
                    backgroundImage = Image.createImage(240, 320);
                    backgroundImage.getGraphics().drawImage(ResourceLoader.loadImage(16), 0, 0, 0);
                    break;
                case 4:
                    // The counter starts at 1, so the grayscale pass runs exactly once.
                    fadeCounter = 1;
                    while (fadeCounter > 0) {
                        fadeCounter--;
                        applyGrayscale(backgroundImage, 2048);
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
                    // Tables are allocated fresh and loadStep reset, so later loading fills them
                    // from index 0.
                    bounds = new byte[20][];
                    dataA = new byte[20][];
                    dialogIds = new int[20][];
                    cellMaps = new byte[20][];
                    dataC = new byte[23][];
                    loadStep = 0;
                    break;
                case 7:
                    ResourceLoader.openPack("/4");
                    break;
                case 8:
                    loadSpriteSlot(7, false);
                    break;
                case 9:
                    for (int i = 0; i < 2; ++i) {
                        drawMenuItem(i);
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
        sprites[4].draw(screenGraphics, 7, 0, 0, 0);
        hudSprites[1].frame = 0;

        drawText(mapLayout[flags[0]][0], 1, 120, 3, 17);
        // A negative item draws only the header, with no thumbnail or stats.
        if (item >= 0) {
            screenGraphics.drawImage(spriteImages[item], 0, 18, 0);
            screenGraphics.setColor(11314330);
            screenGraphics.drawLine(0, 54, 240, 54);
            sprites[6].draw(screenGraphics, 31, 0, 54, 0);
            hudSprites[0].frame = 0;
            drawText(menuState == 3 ? 66 : 67, 0, 120, 59, 17);
            drawText(entryStats[item][1], 0, 120, 73, 17);
        }
    }

    /**
     * Handles input for the ranking screens. menuState picks the sub-screen: 0 entry prompt, 1 row
     * list, 2 notice over the list, 3 standings, 4 finishing order, 5 two-way picker, 6 rank
     * result. paintState uses the same numbering.
     */
    private static void updateState2() {
        // A pending hint overrides the current sub-screen. The ranking is updated and saved, then
        // the finishing order (4) is shown; clearing the flag makes this happen once.
        if (hintUsed) {
            hintUsed = false;
            updateRanking();
            persist(true);
            menuState = 4;
        }

        if (menuState == 0) {
            if (firstEntry) {
                // With a row already in progress (flags[0] not -1) the player must confirm first;
                // style 1 preselects the first choice.
                if (flags[0] != -1) {
                    showMessage(72, 0, 1);
                    return;
                }

                menuState = 1;
                needsRedraw = true;
                return;
            }

            // dialogResult stays 0 while the prompt is open, becomes 1 for the first choice and -1
            // for the second. confirmKey and cancelKey give the same outcomes without the dialog.
            if (dialogResult == 1 || confirmKey) {
                confirmKey = false;
                cancelKey = false;
                needsRedraw = true;
                menuState = 3;
                return;
            }
            else if (dialogResult == -1 || cancelKey) {
                confirmKey = false;
                cancelKey = false;
                needsRedraw = true;
                clearHand();
                menuState = 1;
                needsRedraw = true;
                return;
            }

        }

        else if (menuState == 1) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed) {
                selectPressed = false;
                needsRedraw = true;
                // Only rows passing isRowWon open the standings. Others show a one-button notice
                // (state 2) that returns to the list once closed.
                if (isRowWon(selectedIndex)) {
                    setHandState(selectedIndex);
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
                    selectedIndex = mapLayout.length - 1;
                }
            } else if (keyStates[2] < 0) {
                ++selectedIndex;
                if (selectedIndex > mapLayout.length - 1) {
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
                // While flags[1] is not -1 a round sequence is running, so confirming opens the
                // picker instead of recording a rank.
                if (flags[1] != -1) {
                    menuState = 5;
                    return;
                }

                int rank = getPlayerRank();
                menuState = 6;
                // flags[2 + row] holds the best rank for that row, with 0 meaning none yet.
                // Example: with 2 stored, a new rank 1 replaces it, a 3 keeps 2, and rank 4 or
                // worse is never stored.
                int slot = 2 + flags[0];
                // keep the best (lowest) rank for this row
                if ((rank < flags[slot] || flags[slot] == 0) && rank <= 3) {
                    flags[2 + flags[0]] = (byte) rank;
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
                    // saveData[0] is kept at 0 or 1 and indexes unlockFlags2. A locked choice
                    // shows message 234 and stays here; an unlocked one drops both image
                    // references before switching to screen 33.
                    if (unlockFlags2[saveData[0]] == 1) {
                        previewImage = null;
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
                // flags[1] steps -1, 0, 1, 2, then back to -1, so after the third round the next
                // confirm in state 3 records a rank.
                ++flags[1];
                if (flags[1] > 2) {
                    flags[1] = -1;
                }

                menuState = 3;
                return;
            }

        } else if (menuState == 6 && (keyStates[5] < 0 || keyStates[13] < 0 || selectPressed)) {
            selectPressed = false;
            needsRedraw = true;
            clearHand();
            // Progress is saved before the thumbnails are dropped and the screen changes.
            persist(true);
            clearThumbnails();
            setScreenDelayed(6, 11);
        }

    }

    /**
     * Draws nothing unless gameState is 19.
     */
    private static void paintState() {
        if (gameState != 19) {
            return;
        }
        setClipRect(0, 0, 240, 320);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

        short lineSpacing = hudSprites[0].extents[1];
        short charHeight = hudSprites[0].extents[2];
        switch (menuState) {
            case 0:
                drawDialog();
                return;
            case 1:
            case 2: {
                sprites[6].draw(screenGraphics, 33, 0, 0, 0);
                hudSprites[0].frame = 0;
                drawText(4, 0, 120, 30, 3);

                sprites[4].draw(screenGraphics, 2, 18, 90, 0);
                sprites[4].draw(screenGraphics, 5, 18, 152, 0);

                for (int i = 0; i < mapLayout.length; ++i) {
                    // Rows start at y 90 and are 20 apart; the selected row also switches to font
                    // frame 1.
                    int rowY = 90 + i * 20;
                    hudSprites[0].frame = 0;

                    if (selectedIndex == i) {
                        System.out.println("22222222222222222");
                        drawFadeBar(0, rowY - 3, 200, 20, true);
                        hudSprites[0].frame = 1;
                    }

                    drawText(mapLayout[i][0], 0, 18, rowY, 20);
                }

                drawBox(20, 175, 200, 125, true);

                hudSprites[0].frame = 2;
                drawText(71, 0, 120, 185, 17);

                hudSprites[0].frame = 0;
                byte[] data = ResourceLoader.readBytes(70);

                // A row with no stored rank shows " -". Otherwise the medal frame is 22 + rank, so
                // rank 1 draws frame 23.
                if (flags[2 + selectedIndex] == 0) {
                    data = concatString(data, " -");
                }

                drawBytes(data, 0, 30, 290, 36);

                if (flags[2 + selectedIndex] != 0) {
                    sprites[6].draw(screenGraphics, 22 + flags[2 + selectedIndex], 218, 295, 0);
                }

                byte[] s = ResourceLoader.readBytes(mapLayout[selectedIndex][6]);
                s = wrapText(s, 0, 190);
                drawBytes(s, 0, 30, 205, 20);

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

                drawItemDetail(currentCell());
                hudSprites[0].frame = 2;
                drawText(flags[1] != -1 ? 69 : 68, 0, 120, 102, 17);

                for (int i = 0; i < 8; i++) {
                    hudSprites[0].frame = 0;
                    // Rows are placed by rank, not entry index: an entry ranked 3 lands at y 160.
                    // Entry 0 is highlighted wherever it ranks. Names are text 98 + i and scores
                    // come from flags[5 + i].
                    int rowY = 120 + (ranks[i] - 1) * 20;
                    if (i == 0) {
                        hudSprites[0].frame = 1;
                    }

                    drawString(ranks[i] + "", 0, 30, rowY, 20);
                    drawText(98 + i, 0, 70, rowY, 20);
                    drawString(flags[5 + i] + "", 0, 210, rowY, 24);
                }

                if (flags[1] != -1) {
                    drawBanner(189, false);
                } else {
                    getPlayerRank();
                    drawBanner(184, false);
                }

                drawBanner(190, true);
                return;
            }
            case 4: {
                drawItemDetail(currentCell());
                hudSprites[0].frame = 2;
                drawText(163, 0, 120, 102, 17);

                hudSprites[0].frame = 0;

                for (int i = 0; i < 8; ++i) {
                    hudSprites[0].frame = 0;
                    int s;
                    // The player is inserted at playerPlace and the entries after it shift down
                    // one row. Example with playerPlace 2: rows 0 and 1 use menuIndexMap[0] and
                    // [1], row 2 is the player, row 3 uses menuIndexMap[2]. Scores are read by row
                    // from GameData.scores.
                    if (i > playerPlace) {
                        s = i - 1;
                    } else {
                        s = i;
                        if (i == playerPlace) {
                            hudSprites[0].frame = 1;
                        }
                    }

                    int rowY = 120 + i * 20;
                    drawString(String.valueOf(i + 1), 0, 30, rowY, 20);
                    drawText(i == playerPlace ? 98 : 98 + menuIndexMap[s] + 1, 0, 70, rowY, 20);
                    drawString(String.valueOf(GameData.scores[i]), 0, 210, rowY, 24);
                }

                if (flags[1] != -1) {
                    drawBanner(184, false);
                    return;
                }
                drawBanner(184, false);
                return;
            }
            case 5: {
                drawBox(37, 65, 166, 190, true);
                hudSprites[0].frame = 1;
                drawText(41, 0, 120, 73, 1);
                sprites[4].draw(screenGraphics, 4, 10, 160, 2);
                sprites[4].draw(screenGraphics, 3, 230, 160, 2);
                // Frames come in pairs per bonusCounts[0]: the even frame for an unlocked choice,
                // the odd one otherwise. A count of 3 gives frame 6 or 7.
                int frame = unlockFlags2[saveData[0]] == 1 ? bonusCounts[0] * 2 : bonusCounts[0] * 2 + 1;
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
                if ((rank = getPlayerRank()) <= 3) {
                    sprites[10].frame = rank - 1;
                    sprites[10].draw(screenGraphics, 0, 120, 195, 0);
                }

                hudSprites[0].frame = 1;
                drawText(mapLayout[flags[0]][0], 0, 120, 100, 17);

                if (rank <= 3) {
                    hudSprites[0].frame = 1;
                    drawText(73, 0, 120, 100 + 2 * (lineSpacing + charHeight + 1), 17);
                }
                int INDEX_PAGE_COUNT;

                if (rank == 1) {
                    INDEX_PAGE_COUNT = 74;
                } else if (rank == 2) {
                    INDEX_PAGE_COUNT = 75;
                } else if (rank == 3) {
                    INDEX_PAGE_COUNT = 76;
                } else {
                    INDEX_PAGE_COUNT = 77;
                }

                byte[] text = wrapText(ResourceLoader.readBytes(INDEX_PAGE_COUNT), 0, 210);
                drawSprite(text, 0, 120, 180, 17);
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
            loadMenuAssets(0);

            if (gameState == 14) {
            }
            textPageCount = 3;
            pageCount = 5 + textPageCount;
        }

        if (keyStates[3] < 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
                stateTimer = 0;
            }
        } else if (keyStates[4] < 0 && selectedIndex < pageCount - 1) {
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
            if (selectedIndex < pageCount - textPageCount) {
                loadMenuAssets(selectedIndex);
            } else {
                int titleId = 43;
                int textId = 35;
                if (gameState == 14) {
                    titleId = 128;
                    textId = 120;
                }

                textLabel = ResourceLoader.readBytes(titleId);
                // Text pages map to consecutive ids: page 5 reads 35 (120 from gameState 14) and
                // page 7 reads 37 (122).
                hintLine = wrapText(ResourceLoader.readBytes(textId + selectedIndex - (pageCount - textPageCount)), 0, 216);
            }
        }

        ++stateTimer;
    }

    private static void drawHelpScreen() {
        if (suspended) {
            return;
        } else {
            int bg = 0;
            int lineH = hudSprites[0].extents[2];
            screenGraphics.setClip(0, 0, 240, 320);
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
            hudSprites[0].frame = 0;

            if (gameState == 42) {
                drawString("", 0, 224, y + ty - 10, 10);
                hudSprites[1].frame = 0;
                drawText(27, 1, 220, 296, 40);
            }
            hudSprites[0].frame = 1;
            drawSprite(textLabel, 0, 120, y + lineH - 6, 17);
            hudSprites[0].frame = 0;

            // hintLine is drawn only from page index 3 onward.
            if (selectedIndex + 1 > 3) {
                drawSprite(hintLine, 0, 120, y + lineH + lineH + lineH, 17);
            }

            if (gameState == 14) {
                System.out.println("STATE_MENU_HELP");
                layoutHudLeft(selectedIndex + 1);
            } else {
                System.out.println("STATE_MENU_HELP");
                layoutHudRight(selectedIndex + 1);
            }

            // The arrows are hidden on the first and last page, matching navigation that does not
            // wrap.
            if (selectedIndex != 0) {
                drawIconAt(10, y + 150 + 48, true, 1);
            }

            if (selectedIndex != pageCount - 1) {
                drawIconAt(230, y + 150 + 48, true, 0);
            }

            if (gameState != 14) {
                screenGraphics.setColor(bg);
                screenGraphics.fillRect(0, 286, 220, 20);
            }
        }
    }

    private static void showMessage(int textId, int type, int style) {
        byte[] text = ResourceLoader.readBytes(textId);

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
            setClipRect(0, 0, 240, 320);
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
            setClipRect(0, 0, 240, 320);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(logoImage, 120, logoY / 2, 3);
        }

        ++animFrame;

        boolean overlay = gameState > 37;
        byte[] lines = wrapText(dialogText, 0, 180);

        int lineCount = countLines(lines);

        // two extra lines for the yes/no choices
        if (dialogType == 0) {
            lineCount += 3;
        }

        short lineSpacing = hudSprites[0].extents[1];
        int lineHeight = lineSpacing + hudSprites[0].extents[2];
        // Example: lineSpacing 2 and character height 14 give lineHeight 16. Two text lines plus 3
        // make 5, so 16 * 5 + 16 - 2 = 94. The frame is drawn 20 taller than this.
        int boxHeight = lineHeight * lineCount + 16 - lineSpacing;
        int width = easeOut(animFrame, 8, 0, 180);
        int height = easeOut(animFrame, 8, 0, boxHeight);
        int left = 120 - (width >> 1);
        int top;
        if (gameState == 17) {
            top = 160 - (height >> 1) + 0;
        } else {
            top = 160 - (height >> 1);
        }

        setClipRect(0, 0, 240, 320);
        drawFramedRect(left, top, width, height + 20, 0, -5671895);
        hudSprites[0].frame = 0;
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
                hudSprites[0].frame = 1;
                int yesText = overlay ? 25 : 168;
                int noText = overlay ? 23 : 167;
                // In gameState 8 the choice and banner labels are offset by currentLevel.
                if (gameState == 8) {
                    yesText = 6 + currentLevel;
                    noText = 7 + currentLevel;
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
                    id = 1 + currentLevel;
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
        fillTriangle(x - 13, y - 5, x - 13, y + 5, x - 5, y);
        screenGraphics.setColor(16777215);
        drawTriangleSafe(x - 13, y - 5, x - 13, y + 5, x - 5, y);
    }
}
