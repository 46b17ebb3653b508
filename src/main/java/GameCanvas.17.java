import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. All game state is kept in static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gameMode;
    static boolean isPaused = false;
    static int dTime = 0;
    static boolean needsFlush = false;
    static final int[][] contestantStats;
    static final int[][] mapLayout;
    static int[] cSaveBufferPtr;
    static Graphics bufferGraphics;
    static boolean loadCompleted;
    static int getJoypadGameAction;
    static int tilePosX;
    static long lastFrameTime;
    public Image bufferImage = null;
    public static String statusText;
    static int frameStep;
    static long raceTime;
    static int introTimer;
    static byte[] selection;
    static int cursorX;
    static int cursorY;
    static int scrollOffset;
    static int selectedItem;
    static int itemCount;
    static int menuState;
    static boolean soundEnabled;
    static boolean markerHidden;
    static boolean musicEnabled;
    static int[] scoreTable;
    static byte[] saveData;
    static boolean gameStarted;
    static boolean championshipActive;
    static boolean demoMode;
    static byte[] championship;
    static byte[] unlockedTracks;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int activeRacers;
    static long[] finishTimes;
    static int[] finishOrder;
    static int finishedCount;
    static boolean fastMode;
    static int cameraSegment;
    static int cameraHeight;
    static int horizonY;
    static int[] themeColors;
    static int cameraX;
    static int trackLength;
    static int[] trackMarkers;
    static byte[] segmentThemes;
    static int racerCount;
    static short[] objectCounts;
    static short[][][] trackObjects;
    static int[] segmentFlags;
    static int[] sliceSegments;
    static int[] sliceY;
    static int[] sliceScale;
    static int[] sliceX;
    static Racer player;
    static Racer[] racers;
    static int playerPlace;
    static int frameCount;
    static int panelProgress;
    static int panelDirection;
    static int panelInset;
    static int panelOffset;
    static boolean panelFromIdle;
    static boolean panelOpen;
    public static boolean hudDirty;
    static final int[] snowColors;
    static final int[] rainColors;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleColor;
    static byte[] particleDrift;
    static byte[] particleFall;
    static int weatherSegment;
    static int weatherLastSegment;
    static int weatherShift;
    static int weatherType;
    static int weatherIntensity;
    static long weatherDuration;
    static long weatherChangeTime;
    static boolean[] sparkActive;
    static byte[] sparkAge;
    static byte[] sparkLife;
    static short[] sparkX;
    static short[] sparkY;
    static byte[] sparkShade;
    static byte[] sparkSpeedX;
    static byte[] sparkSpeedY;
    static long scoreTimer;
    static int currentTrick;
    static int lastTrick;
    static int shownTrick;
    static int trickChain;
    static int bonusOffset;
    static int bonusPoints;
    static int bonusTimer;
    static int pendingPoints;
    static int roundPoints;
    static int totalPoints;
    static int comboMeter;
    static int multiplier;
    static int scoreState;
    static boolean markerAhead;
    static int activeDialog;
    static int voiceCooldown;
    static int messageIndex;
    static int lastMessage;
    static int messageTimer;
    static int messageState;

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
        int groupCount = trackObjects.length;
        for (int group = 0; group < groupCount; group++) {
            for (int index = 0; index < objectCounts[group]; index++) {
                short[] object = trackObjects[group][index];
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
        int[] order = new int[racerCount];
        for (int i = 0; i < racerCount; i++) {
            order[i] = i;
        }
        // Sort racers by distance, farthest first
        for (int i = 0; i < racerCount - 1; i++) {
            for (int j = i + 1; j < racerCount; j++) {
                if (racers[order[i]].distance < racers[order[j]].distance) {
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
        for (int i = 0; i < racerCount; i++) {
            time += (long) MathUtil.random(500, 1000);
            finishOrder[i] = order[i];
            if (i >= finishedCount) {
                finishTimes[i] = time;
            }
        }
        long step = 100L;
        // Finished places are moved earlier by 100 for the last one, 200 for the one before, and
        // so on.
        for (int i = finishedCount - 1; i >= 0; i--) {
            finishTimes[i] -= step;
            step += 100L;
        }
        // Racers ahead of the player finish before the current time, the rest after it
        for (int i = 0; i < finishTimes.length; i++) {
            if (i < playerPlace && finishTimes[i] > raceTime) {
                long shift = finishTimes[i] - raceTime + 100L;
                for (int j = i; j >= 0; j--) {
                    finishTimes[j] -= shift;
                }
            } else if (i >= playerPlace && finishTimes[i] <= raceTime) {
                long shift = raceTime - finishTimes[i] + 100L;
                for (int j = i; j < finishTimes.length; j++) {
                    finishTimes[j] += shift;
                }
            }
        }
        // Skipped when playerPlace is 7. After the player, each time not earlier than the one
        // before it gets an extra gap that grows by 100 each time.
        if (playerPlace < 7) {
            long gap = 100L;
            long previous = finishTimes[playerPlace];
            for (int i = playerPlace + 1; i < finishTimes.length; i++) {
                if (finishTimes[i] >= previous) {
                    finishTimes[i] += gap;
                    gap += 100L;
                }
                previous = finishTimes[i];
            }
        }
    }

    private static void countActiveRacers() {
        activeRacers = 0;
        for (int i = 0; i < racerCount; i++) {
            if (!racers[i].finished) {
                activeRacers++;
            }
        }
    }

    private static void openPanel() {
        panelDirection = 1;
        // Records whether scoring was idle when the panel started to open.
        panelFromIdle = scoreState <= 0;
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
                panelFromIdle = false;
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
            if (fastMode) {
                delta *= 2;
            }
            panelProgress += delta * panelDirection;
        }
    }

    private static void spawnParticle(int index) {
        if (weatherType == 1) {
            particleX[index] = MathUtil.random(-400, 400);
            particleY[index] = MathUtil.random(200, 1000);
            particleDrift[index] = 0;
            while (particleDrift[index] == 0) {
                particleDrift[index] = (byte) MathUtil.random(-2, 2);
            }
            particleFall[index] = (byte) MathUtil.random(1, 4);
            particleColor[index] = (byte) MathUtil.random(0, snowColors.length - 1);
            return;
        }
        if (weatherType == 2) {
            particleX[index] = MathUtil.random(-800, 800);
            particleY[index] = MathUtil.random(700, 1400);
            particleDrift[index] = 0;
            while (particleDrift[index] == 0) {
                particleDrift[index] = (byte) MathUtil.random(-3, -1);
            }
            particleFall[index] = (byte) MathUtil.random(20, 25);
            particleColor[index] = (byte) MathUtil.random(0, rainColors.length - 1);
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
        weatherIntensity = MathUtil.random(0, 3);
        if (weatherIntensity != 0) {
            weatherIntensity++;
        }
        weatherDuration = MathUtil.random(10, 20);
        weatherChangeTime = System.currentTimeMillis();
        for (int row = 0; row < 10; row++) {
            spawnParticleRow(row);
        }
    }

    private static void drawWeather(boolean animate) {
        if (animate) {
            long now = System.currentTimeMillis();
            if (now - weatherChangeTime >= weatherDuration * 1000L) {
                weatherIntensity = MathUtil.random(0, 4);
                if (weatherIntensity != 0) {
                    weatherIntensity++;
                }
                weatherDuration = MathUtil.random(10, 20);
                weatherChangeTime = now;
            }
        }
        if (weatherType == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - weatherChangeTime >= weatherDuration * 1000L) {
            weatherIntensity = MathUtil.random(0, 4);
            if (weatherIntensity != 0) {
                weatherIntensity++;
            }
            weatherDuration = MathUtil.random(10, 20);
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
            int y = sliceY[slice];
            int scale = sliceScale[slice];
            int x = sliceX[slice];
            // Slices whose segment flags have 0x1c0 equal to 0xc0 get no weather.
            if ((segmentFlags[segment] & 0x1c0) != 192) {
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
                    int screenY = horizonY - ((y + particleY[index] + cameraHeight) * scale >> 12);
                    // Drift is applied only when animating, and for rain only at player speed 50
                    // or below. Falling is applied on every call.
                    if (animate && (weatherType != 2 || player.speed <= 50)) {
                        particleX[index] += particleDrift[index] * 5;
                    }
                    particleY[index] -= particleFall[index] * 5;
                    // Points that project exactly onto the centre column or the horizon row are
                    // not drawn.
                    if (screenX != 120 && screenY != horizonY && screenX >= 0 && screenY >= 0 && screenX <= 240 && screenY <= 320) {
                        if (weatherType == 1) {
                            bufferGraphics.setColor(snowColors[particleColor[index]]);
                            bufferGraphics.fillRect(screenX, screenY, size, size);
                        } else if (weatherType == 2) {
                            bufferGraphics.setColor(rainColors[particleColor[index]]);
                            bufferGraphics.drawLine(screenX, screenY, screenX + -size, screenY + size + 2);
                        }
                    }
                }
            }
        }
    }

    private static void updateSparks() {
        for (int i = 0; i < 200; i++) {
            if (sparkActive[i]) {
                sparkX[i] += sparkSpeedX[i] + MathUtil.random(-Math.abs(sparkSpeedX[i]) / 3, Math.abs(sparkSpeedX[i]) / 3);
                // The downward pull grows by 6 per frame of age and stops at 40 from age 7 on.
                sparkY[i] += sparkSpeedY[i] + Math.min(Math.max(sparkAge[i] * 6, 0), 40);
                // A spark ends only when its age equals its life exactly, so life must be greater
                // than the starting age.
                if (++sparkAge[i] == sparkLife[i]) {
                    sparkActive[i] = false;
                }
            }
        }
    }

    private static void drawSparks() {
        resetClip();
        for (int i = 0; i < 200; i++) {
            if (sparkActive[i]) {
                int color = blendColor(themeColors[segmentThemes[player.segment]], 0, sparkShade[i] * 10);
                bufferGraphics.setColor(color);
                // Sparks shrink as they age: diameter is half the frames they have left.
                int diameter = (sparkLife[i] - sparkAge[i]) / 2;
                bufferGraphics.fillArc(sparkX[i], sparkY[i], diameter, diameter, 0, 360);
            }
        }
        // Sparks move only when frameStep is 44 or more. Otherwise they are redrawn in place.
        if (frameStep >= 44) {
            updateSparks();
        }
    }

    private static void updateScoring(int elapsed) throws Exception {
        int step = elapsed * 2;
        scoreTimer += (long) step;
        if (scoreState == 0) {
            int wrap = 0;
            int segment = player.lastSegment;
            // A position lower than last frame's means the lap wrapped, so the scan also runs over
            // the segments up to trackLength.
            if (player.position < player.lastPosition) {
                wrap = trackLength - player.lastSegment;
            }
            // Look 8 segments ahead for a track marker
            for (; segment < player.segment || wrap > 0; segment++, wrap--) {
                // Value 170 marks a marker. One found 8 segments ahead sets the flag, and reaching
                // the marker itself clears it.
                if (trackMarkers[(segment + 8) % trackLength] == 170) {
                    markerAhead = true;
                } else if (trackMarkers[segment % trackLength] == 170) {
                    markerAhead = false;
                }
            }
            if (markerHidden) {
                markerAhead = false;
                return;
            }
            return;
        }
        if (scoreState == 1) {
            if (!championshipActive || championship[0] != 2) {
                if (player.drifting) {
                    // Example: step 100 gives 100 * 1000 >> 12 = 24, then 24 * 200 / 1000 = 4
                    // points.
                    roundPoints += (step * 1000 >> 12) * 200 / 1000;
                }
                if (player.trickId >= 0) {
                    pendingPoints += trickChain * ((step * 1000 >> 12) * GameData.trickPoints[player.trickId] / 10000);
                    // The chain factor grows by one every second frame, up to 10.
                    if (trickChain < 10 && frameCount % 2 == 1) {
                        trickChain++;
                    }
                } else if (pendingPoints > 0) {
                    roundPoints += pendingPoints;
                    pendingPoints = 0;
                }
                if (bonusPoints > 0) {
                    bonusOffset -= 2;
                    // drawScoreHud sets bonusTimer to 4096 while no bonus is pending, so a bonus
                    // is banked on the sixth update, because 4096 - 5 * 819 = 1.
                    bonusTimer -= 819;
                    if (bonusTimer <= 0) {
                        roundPoints += bonusPoints;
                        bonusPoints = 0;
                    }
                }
            }
            // A crash throws away all points of the round.
            if (player.crashed) {
                scoreState = 3;
                roundPoints = 0;
                pendingPoints = 0;
                bonusPoints = 0;
                scoreTimer = 0L;
                return;
            }
            if (!player.drifting && pendingPoints == 0 && bonusPoints == 0) {
                scoreState = 2;
                scoreTimer = 0L;
                return;
            }
        } else if ((scoreState == 2 || scoreState == 3) && scoreTimer > 10240L) {
            totalPoints += roundPoints;
            roundPoints = 0;
            bonusPoints = 0;
            scoreState = 0;
            closePanel();
        }
    }

    private static void drawScoreHud(Graphics graphics) throws Exception {
        if (scoreState > 0) {
            setOrigin(0, 0);
            resetClip();
            sprites[17].drawFrame(graphics, 2, 8, 70, 0);
            // A gauge value of 0..2000 maps to 0..116 pixels, so 1000 gives 58.
            int gaugeHeight = player.gauge * 116 / 2000;
            // The gauge jitters when it is over or under its range
            if (gaugeHeight > 116) {
                gaugeHeight = 116 + MathUtil.random(-3, 3);
            } else if (gaugeHeight < 0) {
                gaugeHeight = MathUtil.random(-3, 3);
            }
            sprites[17].drawFrame(graphics, 1, 8, 186 - gaugeHeight, 6);
            setClip(0, 0, 240, 320);
            fonts[0].style = 0;
            if (championshipActive && championship[0] == 2) {
                drawText(177, 0, 30, 289, 0);
                drawTextString(new StringBuffer().append("").append(roundPoints).toString(), 0, 100, 289, 0);
            } else {
                drawText(174, 0, 30, 289, 0);
                drawNumber(roundPoints / 10, 86, 0, 0, 100, 289, 0);
            }
            fonts[0].style = 2;
            if (!championshipActive || championship[0] != 2) {
                if (pendingPoints > 0) {
                    drawNumber(pendingPoints / 10, 86, 0, 0, 170, 289, 0);
                }
                if (bonusPoints <= 0) {
                    bonusTimer = 4096;
                }
            }
            int labelId;
            if (scoreState == 3) {
                fonts[0].style = 2;
                labelId = 173;
            } else {
                fonts[0].style = 2;
                // multiplier can reach 6, since comboMeter is capped at 500, so the label is held
                // at 172.
                labelId = 168 + (multiplier - 1);
                if (labelId > 172) {
                    labelId = 172;
                }
            }
            drawText(labelId, 0, 120, 304, 1);
            if (shownTrick >= 0 && panelOpen) {
                fonts[0].style = 0;
                drawText(163 + shownTrick, 0, 120, 23, 3);
            }
            hudDirty = true;
            return;
        }
        if (markerAhead) {
            setClip(0, 286, 240, 34);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 286, 240, 34);
            drawTrackNotice();
            fonts[0].style = 0;
            hudDirty = true;
        }
    }

    static void startScoring() {
        // Any round still open is banked before the new one starts.
        totalPoints += roundPoints;
        scoreState = 1;
        scoreTimer = 0L;
        pendingPoints = 0;
        roundPoints = 0;
        comboMeter = 0;
        multiplier = 1;
        bonusPoints = 0;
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
        trickChain = 1;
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
            comboMeter += GameData.trickCombo[trick];
            if (comboMeter > 500) {
                comboMeter = 500;
            }
            // Every 100 combo points add one to the multiplier, giving 1 to 6.
            multiplier = comboMeter / 100 + 1;
        }
        // In cup 2 a trick scores one point, with no multiplier.
        if (championshipActive && championship[0] == 2) {
            roundPoints++;
            return;
        }
        pendingPoints += points * multiplier;
    }

    static void playCommentary(int type, int priority) {
        // A cooldown is skipped by priority 100 or more. A dialog, the intro or open scoring
        // blocks commentary at any priority.
        if (voiceCooldown > 0 && priority < 100 || activeDialog != -1 || introTimer > 0) {
            return;
        }
        if (scoreState != 0) {
            return;
        }
        // The cooldown is set before the type is checked, so an unknown type still blocks lines
        // until it runs out.
        voiceCooldown = 10240;
        int base = contestantStats[selection[1]][7];
        switch (type) {
            case 0:
                playSound(base + MathUtil.random(0, 2));
                return;
            case 1:
                playSound(base + MathUtil.random(2, 4));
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

    static void showNextMessage() {
        if (messageIndex < 0 && activeDialog == -1 && introTimer <= 0) {
            // Messages cycle through 0..6 in order.
            lastMessage = (lastMessage + 1) % 7;
            messageIndex = lastMessage;
            messageTimer = 4096;
            messageState = 1;
        }
    }

    private static void startChampionship(int cup) {
        resetChampionship();
        championship[0] = (byte) cup;
        championship[1] = 0;
        saveProgress(true);
    }

    private static void resetChampionship() {
        // Championship points sit at 5..12: slot 5 is the player and 6..12 are the opponents. -1
        // in slots 0 and 1 means no cup and no race.
        for (int i = 0; i < 8; i++) {
            championship[5 + i] = 0;
        }
        championship[0] = -1;
        championship[1] = -1;
    }

    private static void awardPoints() {
        // Totals are bytes, so each must stay within 127.
        championship[5] += GameData.placePoints[playerPlace];
        // The other racers take the places around the player's
        for (int i = 0; i < 7; i++) {
            championship[6 + finishOrder[i]] += GameData.placePoints[i >= playerPlace ? i + 1 : i];
        }
    }

    private static int currentTrack() {
        if (championship[1] != -1) {
            // Each cup lists its three tracks from index 2 on. -1 means no race is running.
            return mapLayout[championship[0]][2 + championship[1]];
        }
        return -1;
    }

    private static boolean isCupUnlocked(int cup) {
        boolean unlocked = true;
        for (int i = 0; i < 3; i++) {
            unlocked &= unlockedTracks[mapLayout[cup][2 + i]] == 1;
        }
        return unlocked;
    }

    private static boolean anyCupUnlocked() {
        boolean unlocked = false;
        for (int cup = 0; cup < mapLayout.length; cup++) {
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
                    if (championship[5 + driver] < championship[5 + other]) {
                        ranks[driver]++;
                    } else if (championship[5 + driver] == championship[5 + other] && other < driver) {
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
        bufferGraphics.setColor(borderColor);
        // drawRect with width + 1 covers width + 2 pixels, so the border sits one pixel outside
        // the fill on every side.
        bufferGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        bufferGraphics.setColor(fillColor);
        bufferGraphics.fillRect(x, y, width, height);
    }
}
