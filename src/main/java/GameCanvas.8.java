import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * hudDirty bits used below: 1 level, 2 lap, 4 time, 8 speed, 0x20 gauge bar, 0x40 combo, 0x100
 * lap-time text. All low eight bits set (0xFF) means a full HUD redraw.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    private static final int ANG_MASK = 2047;

    static int canvasWidth;
    static int canvasHeight;
    static boolean running = false;
    static int frameCounter = 0;
    static boolean initialized = false;
    static int[] pixelBuffer;
    static Graphics screenGraphics;
    static long lastFrameTime;
    static byte[] saveData;
    static byte[] settingsData;
    static boolean loaded;
    static long startMillis;
    static boolean needsRepaint;
    static int keyCode;
    static int pressedKey;
    static long elapsedTime;
    public Image offscreen = null;
    public static String statusMessage;
    static int gameState;
    static int menuSelection;
    static int menuCount;
    static int menuScroll;
    static boolean soundEnabled;
    static int frameStep;
    static long startTime;
    static long lastTimeB;
    static long bestTime;
    static long[] timers;
    static int bonusTimer;
    static String statusText2;
    static int gameMode;
    static boolean trackReady;
    static int maxBarValue;
    static boolean altThirdLabel;
    static Sprite[] hudSprites;
    static Sprite drawer;
    static int comboCount;
    static boolean boosting;
    static int cameraScale;
    static int cameraHeight;
    static int cursorX;
    static int anchorX;
    static int pathX;
    static int pathOffset;
    static int lateralSpeed;
    static int fireCooldown;
    static int lastSegment;
    static int baseY;
    static Image background2;
    static int groundY;
    static Image backBuffer2;
    static int[] scaleSizes;
    static int arenaWidth;
    static int segmentCount;
    static int[] dirX;
    static int[] dirY;
    static int carCount;
    static int[][] regionColorA;
    static int[][] regionColorC;
    static int[][] regionPos;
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
    static short[] blockCount;
    static int clipBottom2;
    static int[] goldTable;
    static int[] levelTable;
    static int[] bonusTable;
    static int[] laneWidth;
    static Actor player;
    static int currentLevel;
    static int finishDistance;
    static int camX;
    public static int hudDirty;
    public static int hudCamera;
    public static boolean bonusFlag;
    static int[] lineX;
    static int[] lineY;
    static int cursorMinX;
    static int cursorMinY;
    static int depth;
    static int activeMode;
    static int animTimer;
    static int animCooldown;
    static int animY;
    static int animHeight;
    static int animIndex;
    static int flashIndex;
    static int flashTimer;
    static int flashStep;

   /**
    * Erases one HUD box by clipping to it and redrawing sprite 0 under the new value. On a full
    * redraw it does nothing, and the clip is left as it was.
    */
   private static void drawFrame(int x, int y, int w, int h) {
        if ((hudDirty & 0xFF) != 0xFF) {
            clipToViewport(x, y, w, h);
            drawer.draw(screenGraphics, 0, 0, 0, 0);
        }
    }


    private static void drawProgressBar() {
        if ((hudDirty & 0x20) != 0) {
            // 49152 fills the 125 px bar. For example, a gauge of 24576 gives 62 px. The first
            // layer is as wide as the larger of hudCamera and the gauge.
            int w1 = 125 * Math.max(hudCamera, Actor.gauge) / 49152;
            int w2 = 125 * Actor.gauge / 49152;
            if ((hudDirty & 0xFF) != 0xFF) {
                clipToViewport(15, 33, w1, 5);
            }
            drawer.draw(screenGraphics, 1, 0, 0, 0);
            clipToViewport(15, 33, w2, 5);
            drawer.draw(screenGraphics, 8, 0, 0, 0);
            // Restores the clip to the 240x46 HUD strip for the HUD draws that follow.
            clipToViewport(0, 0, SCREEN_W, 46);
        }
    }


   private static void drawCounter() {
        if ((hudDirty & 0xFF) == 0xFF) {
            drawer.draw(screenGraphics, 9, 0, 0, 0);
            drawer.draw(screenGraphics, altThirdLabel ? 3 : 2, SCREEN_W - 20, 8, 17);
        }
        if ((hudDirty & 8) != 0) {
            clipToViewport(195, 16, 30, 13);
            drawer.draw(screenGraphics, 9, 0, 0, 0);
            hudSprites[0].palette = 3;

            int n = toDisplayValue(player.speed);
            // The shown value is clamped to 0..500.
            drawBytes(new StringBuffer().append("").append(Math.min(Math.max(n, 0), 500)).toString().getBytes(), 0,
                    SCREEN_W - 15, 16, 24);
        }
    }

private static void drawLevelCounter() {
        if ((hudDirty & 0xFF) == 0xFF) {
            hudSprites[0].palette = 3;
            drawBytes(new StringBuffer().append("/").append(carCount + 1).toString().getBytes(), 0, 30, 7, 0);
        }
        if ((hudDirty & 1) != 0) {
            drawFrame(10, 7, 19, 26);
            hudSprites[2].palette = 0;
            drawBytes(new StringBuffer().append(currentLevel + 1).append("").toString().getBytes(), 2, 29, 7,
                    8);
        }
    }




    private static void drawLivesCount() {
        hudSprites[0].palette = 0;
        if ((hudDirty & 0xFF) == 0xFF) {
            drawText(93, 0, 63, 5, 0);
        }
        if ((hudDirty & 2) != 0) {
            drawFrame(65, 18, 32, 13);
            // The lap is clamped to 1..finishDistance, so it never reads 0/N or past N/N.
            int lap = Math.min(Math.max(player.lap, 1), finishDistance);
            drawBytes(new StringBuffer().append(lap).append("/").append(finishDistance).toString().getBytes(), 0, 65, 18,
                    0);
        }
    }





    private static void drawCombo() {
        hudSprites[0].palette = 2;
        if ((hudDirty & 0xFF) == 0xFF) {
            drawer.draw(screenGraphics, 6, 12, 5, 0);
        }
        if ((hudDirty & 0x40) != 0) {
            drawFrame(31, 18, 18, 13);
            drawBytes(new String(new StringBuffer().append(comboCount).append("").toString()).getBytes(), 0, 31, 18,
                    0);
        }
    }





private static void drawDistance() {
        hudSprites[0].palette = 1;
        if ((hudDirty & 0xFF) == 0xFF) {
            drawText(89, 0, 120, 5, 0);
        }
        if ((hudDirty & 4) != 0) {
            drawFrame(120, 18, 44, 13);
            hudSprites[0].palette = 3;
            drawString(formatTime(startTime), 0, 120, 18, 0);
        }
    }

    /**
     * Runs only while no pop-up animation is active and gameState is 44.
     */
    private static void updateBonusTimer() throws Exception {
        if (activeMode != -1) {
            return;
        }
        if (44 != gameState) {
            return;
        }

        if (gameMode == 3 || gameMode == 0 || gameMode == 1) {
            // A lap change is detected when lap differs from a non-zero finishedLap. The recorded
            // time goes to the 1-based slot finishedLap, so timers needs at least finishedLap
            // entries.
            if (player.finishedLap > 0 && player.lap != player.finishedLap) {
                // The message runs for 3999 units, or 7998 on the final lap.
                bonusTimer = 3999 * (player.lap == finishDistance ? 2 : 1);
                statusText2 = new StringBuffer().append(ResourceLoader.getString(90)).append(" ").append(formatTime(lastTimeB)).toString();
                // A bestTime of 0 means no best time is recorded yet.
                if (bestTime == 0 || lastTimeB < bestTime) {
                    bestTime = lastTimeB;
                }
                timers[player.finishedLap - 1] = lastTimeB;
                lastTimeB = 0;
                hudDirty |= 0x100;
            }
            if (depth != 0) {
                bonusTimer = 0;
            }
            if (bonusTimer > 0 && !trackReady) {
                // Blinks the text: it is drawn only while bonusTimer % 1000 is under 700, and bit
                // 0x100 is cleared once it has been drawn.
                if ((hudDirty & 0x100) != 0 && bonusTimer % 1000 < 700) {
                    setClipRect(0, 0, SCREEN_W, 320);
                    hudSprites[0].palette = 0;
                    if (player.lap == finishDistance && (bonusTimer / 1000) % 2 == 0) {
                        drawText(94, 0, 120, 303, 3);
                    } else if (gameMode == 1) {
                    } else {
                        drawString(statusText2, 0, 120, 289, 1);
                        drawString(new StringBuffer().append(ResourceLoader.getString(91)).append(" ").append(formatTime(bestTime)).toString(),
                                0, 120, 304, 1);
                    }
                    hudDirty &= ~0x100;
                }
                // frameStep is scaled so that 4096 subtracts 1000. A 3999 message therefore lasts
                // about four such steps.
                bonusTimer -= (1000 * frameStep) >> 12;
                // Sets 0x100 again in the off part of each second, and when time runs out, so the
                // area is redrawn.
                if (bonusTimer % 1000 > 700 || bonusTimer <= 0) {
                    bonusFlag = true;
                    hudDirty |= 0x100;
                }
            }
        }
    }

    /**
     * Returns the top y of the box so callers can place rows with drawRow or drawMenuItem.
     */
    private static int drawDialog(int rowCount, int fillColor, int rightTextId, int leftTextId) {
        setClipRect(0, 0, SCREEN_W, 320);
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

        int rightId = rightTextId;
        int leftId = leftTextId;
        int rightIdCopy = rightId;
        hudSprites[0].palette = 0;
        if (rightIdCopy >= 0) {
            drawText(rightIdCopy, 0, boxX + boxWidth - 2, boxY + boxHeight - -10, 10);
        }
        if (leftId >= 0) {
            drawText(leftId, 0, boxX + 2, boxY + boxHeight - -10, 6);
        }
        return boxY;
    }


/**
 * In state 5 rows use a 19 px pitch. Otherwise they use 21 px plus an extra gap of 0, 5, 7, 9, 11
 * or 13. For example, row 2 starts 7+42+1 = 50 below top. Rows above 5 draw nothing.
 */
private static void drawMenuItem(int top, int row, int color) {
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
 * Same layout as drawMenuItem but with a plain 21 px pitch and no extra gaps.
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
        drawer.draw(screenGraphics, 7, 0, 320, 1);
    }




    private static void startAnimation(int animIdx) {
        activeMode = 0;
        animIndex = animIdx;
        animTimer = 0;

    }


    // Phases: -1 off, 0 opening, 1 showing text, 2 closing.
    private static void updateAnimation() {
        switch (activeMode) {
            // Returns before Timings.phaseDurations is indexed, so -1 is never used as an index.
            case -1:
                if (animCooldown > 0) {
                    animCooldown -= frameStep;
                }
                return;

            case 0:
                // The box height eases from 1 to 56. Outside states 17 and 28 it stays centred on
                // y 108, which is 80 + 56/2.
                animHeight = easeOut(animTimer, Timings.phaseDurations[activeMode], 1, 56);
                animY = (gameState == 17 || gameState == 28)
                        ? 65
                        : 80 + ((56 - animHeight) >> 1);
                break;

            case 2:
                animHeight = easeOut(animTimer, Timings.phaseDurations[activeMode], 56, 1);
                animY = (gameState == 17 || gameState == 28)
                        ? 65
                        : 80 + ((56 - animHeight) >> 1);
                break;

            default:
                break;
        }

        if (animTimer >= Timings.phaseDurations[activeMode]) {
            // In states 17 and 28, phase 1 never ends by time. The timer also stops, so the text
            // stays until stopAnimation.
            if ((gameState == 28 || gameState == 17) && activeMode > 0) {
            } else {
                animTimer = 0;
                activeMode++;
            }

            if (activeMode > 2) {
                activeMode = -1;
            }
        } else {
            animTimer += frameStep;
        }
    }


    private static void drawAnimation() {
        if (activeMode == -1) {
            return;
        }
        setClipRect(0, 0, SCREEN_W, 320);

        hudSprites[1].palette = 0;

        screenGraphics.setColor(0);
        // The box x is 66, or 86 in state 28. The width is 160 in state 17, otherwise 115. The
        // text is wrapped to the width minus 10.
        screenGraphics.fillRect((gameState == 28 ? 40 : 20) + 46, animY,
                gameState == 17 ? 160 : 115, animHeight);

        screenGraphics.setColor(127 << 16 | 127 << 8 | 127);
        screenGraphics.drawRect((gameState == 28 ? 40 : 20) + 46, animY,
                gameState == 17 ? 160 : 115, animHeight);

        if (activeMode == 1) {
            byte[] text;

            text = wrapText(ResourceLoader.getTextBytes(animIndex), 1,
                    (gameState == 17 ? 160 : 115) - 10);

            drawBytes(text, 1, (gameState == 28 ? 40 : 20) + 46 + 8,
                    animY + (animHeight >> 1), 6);
        }
    }



    private static void stopAnimation() {
        activeMode = -1;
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
            setClipRect(0, 0, SCREEN_W, 320);

            hudSprites[0].palette = 0;
            drawText(156 + flashIndex, 0, 120, 266, 33);
        }
    }

    /**
     * Walks the next 14 track segments from the current one and projects each
     * segment start onto the screen (levelTable, bonusTable, laneWidth, quadScale).
     */
    private static void updateTerrain() throws Exception {
        int projXEnd = 0;
        int projDepthEnd = 0;
        int projShadowEnd = 0;

        int lowestY = 9999;
        int segIdx = pathX;
        int xLocal = cursorX;
        // Angles run 0..2047, a full turn, wrapped with ANG_MASK. sinTable[(512 - a) & ANG_MASK]
        // is the cosine, a quarter turn away. Table values count 4096 as 1.0, hence the >> 12.
        int slopeAngle = dirY[segIdx] - anchorX;
        int leftEdge = -lateralSpeed;
        int topEdge = -pathOffset;
        int zLocal = -cameraHeight;

        int heightShift;
        if (boosting && trackReady) {
            int a1 = (pathOffset * ResourceLoader.sinTable[(512 - dirY[pathX]) & ANG_MASK]) >> 12;
            // (v << 9) >> 12 equals v >> 3, which is the same rise per segment that the loop adds
            // to zLocal.
            int a2 = (ResourceLoader.sinTable[(512 - (dirY[pathX] - anchorX)) & ANG_MASK] << 9) >> 12;
            heightShift = a1 + a2;
        } else {
            heightShift = (player.sideOffset * ResourceLoader.sinTable[(512 - (dirY[player.segment] - anchorX)) & ANG_MASK]) >> 12;
            if (player.segment != pathX)
                heightShift += (ResourceLoader.sinTable[(512 - (dirY[pathX] - anchorX)) & ANG_MASK] << 9) >> 12;
        }

        zLocal -= (heightShift + fireCooldown + player.heightOffset);
        int trackWidth = (arenaWidth << 1);

        short currentKnotOffsetY = 0;
        int baseLineX = zLocal;
        int baseLineY = zLocal;
        int needBaseX = 1;
        int needBaseY = 1;

        // negative region positions are relative to the camera height and drift with the previous segment's slope
        int group = groupFlags[segIdx] & 15;
        if (regionPos[group][0] < 0) {
            // At segment 0 the previous segment wraps to segmentCount - 1.
            if (pathX != lastSegment && gameState >= 44)
                cursorMinX += ResourceLoader.sinTable[(512 - dirY[segIdx - 1 < 0 ? segmentCount - 1 : segIdx - 1]) & ANG_MASK] >> 3;
        } else {
            cursorMinX = 0;
        }

        if (regionPos[group][1] < 0) {
            if (pathX != lastSegment && gameState >= 44)
                cursorMinY += ResourceLoader.sinTable[(512 - dirY[segIdx - 1 < 0 ? segmentCount - 1 : segIdx - 1]) & ANG_MASK] >> 3;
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

            quadAlphaA[n] = 0;
            blockCount[n] = 0;

            // The curve factor comes from the CurveTable pair at maxBarValue.
            int stepX = -CurveTable.numerators[maxBarValue] * ResourceLoader.sinTable[(512 - xLocal) & ANG_MASK] / CurveTable.denominators[maxBarValue];
            goldTable[n] = xLocal;

            currentKnotOffsetY = ResourceLoader.sinTable[slopeAngle & ANG_MASK];
            short stepZ = ResourceLoader.sinTable[(512 - slopeAngle) & ANG_MASK];

            columnOf[n] = segIdx;
            atkTable[n] = leftEdge;
            defTable[n] = topEdge;
            quadZ[n] = zLocal;

            if (quadZ[n] < lowestY)
                lowestY = quadZ[n];

            expTable[n] = stepX;
            costTable[n] = currentKnotOffsetY;
            quadShadowRight[n] = stepZ;

            int projXStart = leftEdge - arenaWidth;
            int projDepthStart = topEdge;
            int projShadowStart = zLocal;

            // Each segment advances by one eighth of its direction vector.
            leftEdge += (stepX >> 3);
            topEdge += (currentKnotOffsetY >> 3);
            zLocal += (stepZ >> 3);

            projXEnd = leftEdge - arenaWidth;
            projDepthEnd = topEdge;
            projShadowEnd = zLocal;

            laneWidth[n] = 0;
            quadScale[n] = 0;
            // Slices that end nearer than depth 500 keep a laneWidth and quadScale of 0.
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
                int st_scrY = baseY - ((projShadowStart * scale) >> 12);
                int st_scrXCenter = 120 + ((projXStart * scale) >> 12);
                int st_sizeS = (trackWidth * scale) >> 12;
                // The width is kept in 22..800. 22 keeps drawTerrain's texture row (width-22)>>2
                // at 0 or above, and 800 keeps it at 194 or below. A widened slice is shifted left
                // by half the growth so it stays centred.
                if (st_sizeS < 22) {
                    st_scrXCenter += (st_sizeS - 22) >> 1;
                    st_sizeS = 22;
                } else if (st_sizeS > 800) {
                    int extra = (st_sizeS - 800);
                    st_scrXCenter += (extra >> 1) + ((extra * lateralSpeed) / (arenaWidth << 1));
                    st_sizeS = 800;
                }

                levelTable[n] = st_scrXCenter;
                bonusTable[n] = st_scrY;
                laneWidth[n] = st_sizeS;
                // The nearest slice never starts above y 286, the bottom of the play area.
                if (n == 0 && bonusTable[n] < 286)
                    bonusTable[n] = 286;

                quadScale[n] = scale;
            }

            if (++segIdx >= segmentCount)
                segIdx = 0;
            xLocal += dirX[segIdx];
            slopeAngle = dirY[segIdx] - anchorX;
        }

        // Slot 14 closes the last slice, so these arrays need 15 entries.
        laneWidth[n] = 0;
        quadScale[n] = 0;
        if (projDepthEnd >= 500 && currentKnotOffsetY > 0) {
            int scale = (cameraScale << 12) / projDepthEnd;
            int st_scrY = baseY - ((projShadowEnd * scale) >> 12);
            int st_scrXCenter = 120 + ((projXEnd * scale) >> 12);
            int st_sizeS = (trackWidth * scale) >> 12;

            atkTable[n] = leftEdge;
            defTable[n] = topEdge;
            quadZ[n] = zLocal;
            if (st_sizeS < 22) {
                st_scrXCenter += (st_sizeS - 22) >> 1;
                st_sizeS = 22;
            }

            levelTable[n] = st_scrXCenter;
            bonusTable[n] = st_scrY;
            laneWidth[n] = st_sizeS;
            quadScale[n] = scale;
        }

        // Places the background so its bottom meets the farthest slice's projection of the lowest
        // point. If slice 13 was not projected, it sits at baseY.
        int rawSinVal = quadScale[13] * lowestY;
        groundY = -background2.getHeight() + baseY - (rawSinVal >> 12);
    }

    /**
     * Draws the projected track slices from near to far. Each slice is filled
     * row by row upward, and clipBottom2 keeps the highest row drawn so far so
     * that farther slices are clipped by nearer ones.
     */
    private static void drawTerrain() {
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgesStarted = 0;
        int rowRepeated = 0;
        int segIdx = pathX;

        clipBottom2 = 286;
        int clipTop = 286;

        int clipXStart = 0 - camX;

        for (int n = 0; n < 14; n++) {
            resetClip();

            int gridSlot = columnOf[n];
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
            if (laneWidth[n] != 0 && laneWidth[n + 1] != 0) {
                clipBottom[n] = clipTop;
                clipLeft[n] = clipXStart;
                clipWidth[n] = SCREEN_W;

                int x0 = levelTable[n];
                int y0 = bonusTable[n];
                int width0 = laneWidth[n];

                int x1 = levelTable[n + 1];
                int y1 = bonusTable[n + 1];
                int width1 = laneWidth[n + 1];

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
                        // Rows at or below clipBottom2 are already covered by nearer slices.
                        if (y0 >= clipBottom2) {
                            startY = clipBottom2 - 1;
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
                                        clipBottom2, y1, clipXStart, col2, col0);

                                int max = Math.max(edgeX0, edgeX1);
                                int prevRight = rightEdgeX;
                                int nextRight;
                                rightEdgeX = nextRight = edgeX1 + edgeW1 + margin;
                                drawMirroredBand(prevRight, nextRight, edgeX0 + edgeW0 - 2, edgeX1 + edgeW1 - 2,
                                        clipBottom2, y1, max, clipRight, col3, col1);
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
                                    // alternate stripes. The right half uses transform 2 (mirror),
                                    // and anchor 0x14 is TOP|LEFT.
                                    if (flipped == 0) {
                                        if (leftPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left, startY, leftPart, 1);
                                            screenGraphics.drawRegion(backBuffer2, skip, row, leftPart, 1, 0, left, startY, 0x14);
                                        }

                                        if (rightPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left + leftPart, startY, rightPart, 1);
                                            screenGraphics.drawRegion(backBuffer2, half - rightPart, row, rightPart, 1, 2, left + leftPart, startY, 0x14);
                                        }
                                    } else {
                                        int width = backBuffer2.getWidth();
                                        int height = backBuffer2.getHeight();

                                        if (leftPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left, startY, leftPart, 1);
                                            screenGraphics.drawRegion(backBuffer2, width - half + skip, height - row - 1, leftPart, 1, 0, left, startY, 0x14);
                                        }

                                        if (rightPart > 0) {
                                            resetClip();
                                            screenGraphics.clipRect(left + leftPart, startY, rightPart, 1);
                                            screenGraphics.drawRegion(backBuffer2, width - rightPart, height - row - 1, rightPart, 1, 2, left + leftPart, startY, 0x14);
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
                            clipBottom2 = startY + 1;
                            // rowRepeated is never cleared within a call. Once one slice repeats a
                            // texture row, every later drawn slice also calls drawTrianglePair.
                            if (rowRepeated != 0) {
                                drawTrianglePair();
                            }
                        }
                    }
                }

                // segIdx advances for every slice, drawn or not, so it stays equal to columnOf[n].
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
}
