import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Per-frame game update and the drawing of the road, the scene and the cars.
// The helpers called here are declared in the class's other parts.
public final class GameCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static boolean exitPending = false;
    static boolean exitRequested2 = false;
    static int[] cameraTable;
    static Graphics screenGraphics;
    static boolean started;
    static int gameState;
    static int colOffset;
    static int lastPressedKey;
    static byte menuState;
    static int stateTimer;
    static int gameMode;
    static boolean trackReady;
    static boolean bonusActive;
    static boolean demoMode;
    static Sprite[] sprites;
    static boolean autoDrive;
    static boolean boosting;
    static int cameraHeight;
    static int lifeLost;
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
    static int missCount;
    static int baseY;
    static Image background2;
    static int activeSprite;
    static int layerY0;
    static int layerY1;
    static int layerY2;
    static int odometer;
    static int distance2;
    static int groundY;
    static int cameraZ;
    static int skyColor;
    static int colorD;
    static int fogStart;
    static int highlightColor;
    static int shadowColor;
    static int segmentCount;
    static int[] dirX;
    static int[] dirY;
    static int carCount;
    static short[] entityPartCount;
    static short[][][] entityParts;
    static int[] idsA;
    static int[] idsB;
    static byte[] objectKind;
    static byte[] byteSetB;
    static short[] itemIds;
    static short[] objectHeights;
    static int[] groupFlags;
    static int[] columnOf;
    static int[] atkTable;
    static int[] defTable;
    static int[] quadZ;
    static int[] quadScale;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] quadAlphaA;
    static Actor[][] skillActors;
    static short[] blockCount;
    static Actor[][] blockCars;
    static int[] levelTable;
    static int[] bonusTable;
    static int[] laneWidth;
    static int colorInner;
    static int colorLeftB;
    static int colorEdge;
    static int colorRightB;
    static int colorHighlight;
    static int horizonY;
    static int mapWidth;
    static int mapHeight;
    static Actor player;
    static Actor[] actors;
    static Actor[] effects;
    static boolean deathFlag;
    static int[][] hudTargets;
    static int hudCarOffset;
    static int frameCount;
    static int camX;


    private static void updateGame(int dt) throws Exception {
        frameCount++;
        updateSwipe(dt);

        if (gameState != 49) {
            player.updatePlayer(dt);
            player.move(dt);

            if (gameMode == 3) {
                actors[0].updateAi(dt);
            } else if (bonusActive) {
                if (!demoMode) {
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

                if (!trackReady && bonusActive && !demoMode) {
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

        baseY = 180 + lifeLost;
        lastSegment = pathX;


        // This is exponential easing: dt is clamped to 0..4096, so each frame moves lockX by
        // dt/4096 of its distance to the target. With dt 1024, lockX 0 and a target of 100, lockX
        // becomes 25.
        lockX += (Math.min(Math.max(dt, 0), 4096) * ((-player.turnRate >> 4) - lockX)) >> 12;


        if (Math.abs(lockX) > 150) {
            lockX = (lockX >= 0 ? 1 : -1) * 150;
        }

        lockX = 0;

        // While boosting on a ready track below half of stats[1], the camera runs along the path
        // on its own speed (missCount) instead of following the player.
        if (boosting && trackReady && player.speed < player.stats[1] >> 1) {
            // A missCount of 0 means no speed has been seeded yet, so the camera starts from the
            // player's current speed.
            if (missCount == 0) {
                missCount = player.speed;
            }

            if (player.speed == 0) {
                missCount += (Math.min(Math.max(dt * (player.acceleration >> 1) >> 12, 0), 4096) * (player.stats[1] - missCount)) >> 12;
                // The clamp of the constant 50 always gives 50, so fireCooldown moves 50/4096 of
                // the way toward 300 each frame, whatever dt is.
                fireCooldown += (Math.min(Math.max(50, 0), 4096) * (300 - fireCooldown)) >> 12;
            }

            // Advance in track units: with missCount 4096 and dt 4096, (4096*4096 >> 12) / 80
            // gives 51.
            int step = ((missCount * dt) >> 12) / 80;
            pathOffset += step;

            // 512 units per track segment
            while (pathOffset > 512) {
                pathOffset -= 512;
                pathX++;
                // Wrapping to segment 0 makes the track a closed loop of segmentCount segments.
                if (pathX >= segmentCount) {
                    pathX = 0;
                }
            }

            anchorX = 0;
            // The negation binds before the shift, so this is (-(dirX*pathOffset)) >> 9, which
            // rounds toward negative infinity. With dirX 64 and pathOffset 256 the result is -32.
            cursorX = -(dirX[pathX] * pathOffset) >> 9;
            // The same dt/4096 easing as above, pulling lockY toward -4 times the segment's dirX.
            lockY += (Math.min(Math.max(dt, 0), 4096) * (dirX[pathX] * -4 - lockY)) >> 12;

            lateralSpeed = player.lateralPos;
            // Integer division truncates, so a step with step*dirX below 580 in size adds nothing
            // to either distance.
            distance2 += step * dirX[pathX] / 580;
            odometer += step * dirX[pathX] / 580;
        } else {
            if (!player.crashed) {
                // This keeps fireCooldown between height-200 and height on the ground, or between
                // height-100 and height while jumping.
                if (fireCooldown - player.height > 0) {
                    fireCooldown = player.height;
                }

                if (!player.jumping && fireCooldown - player.height < -200) {
                    fireCooldown = player.height - 200;
                } else if (player.jumping && fireCooldown - player.height < -100) {
                    fireCooldown = player.height - 100;
                }
            }

            pathX = player.segment;
            // The camera sits 630 + boostTimer track units behind the player, so a larger
            // boostTimer pulls it further back.
            pathOffset = player.segmentPos - (630 + boostTimer);

            // A negative offset falls into the previous segment: step back one index and add that
            // segment's 512 units, wrapping below 0 to the last segment.
            if (pathOffset < 0) {
                pathOffset += 512;
                pathX--;

                if (pathX < 0) {
                    pathX += segmentCount;
                }

                cursorX = -(dirX[player.segment] * player.segmentPos) >> 9;
                lateralSpeed = player.lateralPos;
                // The mask 0x7FF treats the table as 2048 steps per turn, so reading at 512 -
                // angle is a quarter turn ahead and gives the cosine.
                lateralSpeed -= (ResourceLoader.sinTable[(512 - cursorX) & 0x7FF] << 9) >> 12;
                lateralSpeed -= (ResourceLoader.sinTable[(512 - (cursorX + dirX[player.segment])) & 0x7FF] * player.segmentPos) >> 12;
            } else {
                cursorX = (dirX[player.segment] * (512 - player.segmentPos)) >> 9;
                lateralSpeed = player.lateralPos - ((ResourceLoader.sinTable[(512 - cursorX) & 0x7FF] * player.segmentPos) >> 12);
            }
        }

        // lifeLost is the vertical camera offset in baseY = 180 + lifeLost. It stays within -80..0
        // and returns to 0 by 2 per frame. baseY is computed above, so a change here shows only on
        // the next frame.
        if (player.verticalSpeed < 0 && player.height > 0) {
            if (player.height > (player.peakHeight >> 1)) {
                lifeLost -= 0;

                if (lifeLost < -80) {
                    lifeLost = -80;
                }
            } else {
                lifeLost += 2;

                if (lifeLost > 0) {
                    lifeLost = 0;
                }
            }
        } else if (lifeLost < 0) {
            lifeLost += 2;

            if (lifeLost > 0) {
                lifeLost = 0;
            }
        }

        if (player.crashed) {
            lifeLost = 0;
            boostTimer = 0;
            cameraHeight = 250;
            fireCooldown = 0;
        }

        // A segment whose dirY is 170 resets the camera like a crash, but with boostTimer 200,
        // which pushes the camera 200 units further back.
        if (dirY[player.segment] == 170) {
            lifeLost = 0;
            boostTimer = 200;
            cameraHeight = 250;
            fireCooldown = 0;
        }

        updateShake(dt);
        updatePulse();
    }

    private static void drawRoad() throws Exception {
        int xa_0 = 0;
        int xb_0 = 0;
        int y_des = 0;
        boolean haveLast = false;
        // This is computed here because the HUD lines in drawScene, drawn after drawRoad, use this
        // value.
        hudCarOffset = (atkTable[3] - atkTable[0]) / 10;

        // rows are drawn from the farthest to the nearest
        for (int j = 13; j >= 0; j--) {
            // clipRect intersects with the current clip, so the clip must be reset before each
            // row's band is set.
            resetClip();
            screenGraphics.clipRect(clipLeft[j], 46, clipWidth[j], clipBottom[j] - 46);
            final int type = columnOf[j];
            final int ax = atkTable[j];
            final int dz = defTable[j];
            final int rowZ = quadZ[j];
            final int s = quadScale[j];
            // fog amount from 0 to 256 beyond fogStart
            int fog = dz > fogStart ? (dz - fogStart << 8) / (7168 - fogStart) : 0;

            if (type == 0 && dz > 500) {
                // chequered banner across the road
                int z_dsc = rowZ + 800;
                int z_asc = rowZ + 500;
                int cLeft = levelTable[j];
                int cRight = cLeft + laneWidth[j];
                int y_asc = baseY - ((z_dsc * s) >> 12);
                int y_low = baseY - ((z_asc * s) >> 12);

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
                        fillClippedRect(cLeft + (((cRight - cLeft) * c) >> 3), y_asc + (((y_low - y_asc) * r) >> 1), 1 + ((cRight - cLeft) >> 3), 1 + ((y_low - y_asc) >> 1));
                        xx = ((xx + 1) & 1);
                    }
                }

                screenGraphics.setColor(0);
                screenGraphics.drawLine(cLeft, y_asc, cLeft, bonusTable[j]);
                screenGraphics.drawLine(cRight, y_asc, cRight, bonusTable[j]);
            }

            int TR;

            if ((TR = groupFlags[type]) != 0) {
                // Bits 6 to 8 of the flags must equal 3 (448 is 0x1C0, 192 is 0xC0).
                if ((TR & 448) == 192) {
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
                        cLeft = levelTable[j];
                        cRight = cLeft + laneWidth[j];
                        y_top = baseY - ((s * (rowZ + mapHeight)) >> 12);
                    }

                    // A joint needs the previous row's edges. haveLast is only true after an
                    // earlier, farther row, so j is at most 12 here and bonusTable[j + 1] stays in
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
                            a1 = blendColor(colorD, a1, fog);
                            a2 = blendColor(colorD, a2, fog);
                        }
                        int rt = bonusTable[j + 1];
                        screenGraphics.setColor(a2);
                        fillClippedRect(cLeft, y_top, cRight - cLeft, y_des - y_top);
                        screenGraphics.setColor(a1);
                        fillClippedRect(cLeft, y_des, xa_0 - cLeft, rt - y_des);
                        fillClippedRect(xb_0, y_des, cRight - xb_0, rt - y_des);
                    }

                    xa_0 = cLeft;
                    xb_0 = cRight;
                    y_des = y_top;
                    haveLast = true;

                    // Bit 4 adds a raised frame around the row. Clearing haveLast stops the next
                    // row from joining onto it.
                    if ((TR & 16) != 0) {
                        int a1 = ((cRight - cLeft) * horizonY) >> 9;
                        int rt = bonusTable[j];
                        // The frame rises above y_top in proportion to mapWidth / mapHeight, so
                        // mapHeight must not be 0.
                        int b1 = y_top - (((rt - y_top) * mapWidth) / mapHeight);
                        int b2 = colorHighlight;

                        if (fog > 0) {
                            b2 = blendColor(colorD, b2, fog);
                        }
                        screenGraphics.setColor(b2);
                        fillClippedRect(cLeft - a1, b1, a1, rt - b1);
                        fillClippedRect(cRight, b1, a1, rt - b1);
                        fillClippedRect(cLeft, b1, cRight - cLeft, y_top - b1);
                        haveLast = false;
                    }
                }
            }

            short TP;

            if ((TP = objectHeights[type]) != 0 && dz > 500) {
                // vector shape: a list of colour, rectangle, triangle and line commands
                if ((TP & 61440) == 12288) {
                    // Bit 11 mirrors the shape about ax, and the low 11 bits index entityParts.
                    boolean f = (TP & 2048) != 0;
                    int b1 = TP & 2047;
                    int b2 = 0;

                    for (int k = 0; k < entityPartCount[b1];
                            k++) {
                        short[] l = entityParts[b1][k];

                        if ((l[0]) == 0) {
                            // Command 0 packs red, green and blue: 255, 128, 0 gives 0xFF8000. It
                            // applies to every command after it.
                            b2 = ((l[3]) + ((l[2]) << 8) + ((l[1]) << 16));

                            if (fog != 0) {
                                b2 = blendColor(colorD, b2, fog);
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
                                        a1 = -(l[1]) + atkTable[n_0];
                                        a2 = -(l[3]) + atkTable[n_1];
                                        a3 = -(l[5]) + atkTable[n_2];
                                    } else {
                                        a1 = (l[1]) + atkTable[n_0];
                                        a2 = (l[3]) + atkTable[n_1];
                                        a3 = (l[5]) + atkTable[n_2];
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
                            int ij = j + ((l[2]) >> 14);
                            int ij2 = j + ((l[4]) >> 14);

                            // Lines accept row 14, unlike triangles, so quadScale, quadZ and
                            // atkTable are read at index 14.
                            if (ij <= 14 && ij2 <= 14) {
                                int s2 = quadScale[ij];
                                int s3 = quadScale[ij2];

                                if (s2 != 0 && s3 != 0) {
                                    int dg = ((l[2]) & 0x1FFF) + quadZ[ij];
                                    int dg2 = ((l[4]) & 0x1FFF) + quadZ[ij2];
                                    int xij = f ? (-(l[1]) + atkTable[ij]) : ((l[1]) + atkTable[ij]);
                                    int xij2 = f ? (-(l[3]) + atkTable[ij2]) : ((l[3]) + atkTable[ij2]);
                                    int x0 = 120 + ((xij * s2) >> 12);
                                    int x1 = 120 + ((xij2 * s3) >> 12);
                                    int y0 = baseY - ((dg * s2) >> 12);
                                    int y1 = baseY - ((dg2 * s3) >> 12);
                                    screenGraphics.setColor(b2);
                                    screenGraphics.drawLine(x0, y0, x1, y1);
                                }
                            }
                        }
                    }
                }

                // tile-based item
                if ((TP & 61440) == 4096) {
                    // For tile items, mirroring applies when bit 11 is clear, the opposite of
                    // vector shapes.
                    boolean f = (TP & 2048) == 0;
                    int b1 = TP & 2047;
                    short ddx = itemIds[b1];
                    int kind = byteSetB[b1] & 255;
                    int p = idsB[kind];

                    switch (objectKind[kind]) {
                        case 0:
                        {
                            int ax2 = ddx + ax;
                            int z2 = idsA[kind] + rowZ;

                            // The size is ((630 + boostTimer) << 12) * 100 / dz >> 5. With
                            // boostTimer 0 and dz 2560 it comes to 3150. dz is above 500 here, so
                            // the division is never by 0.
                            drawTile(43 + kind,
                                    (630 + boostTimer << 12) * 100 / dz >> 5,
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
                                int lP = 120 + ((atkTable[j + 2] + ddx) * quadScale[j + 2] >> 12);
                                int Px = 120 + ((atkTable[j + 2] + ddx + p) * quadScale[j + 2] >> 12);
                                int xP = 120 + ((atkTable[j] + ddx + p) * s >> 12);
                                int rt = baseY - ((quadZ[j] * s) >> 12);
                                int b2 = baseY - ((quadZ[j + 2] * quadScale[j + 2]) >> 12);
                                drawTexturedTriangle(43 + kind,
                                        120 + ((atkTable[j] + ddx) * s >> 12),
                                        rt,
                                        lP,
                                        b2,
                                        Px,
                                        xP,
                                        f ? 2 : 0,
                                        0);
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

            if (j <= 10 && (gameState != 49 || !boosting)) {
                Actor[] ad = blockCars[j];
                short kk = blockCount[j];

                for (int k = 0; k < kk; k++) {
                    ad[k].drawShadow();
                }

                Actor[] ad1 = skillActors[j];
                short kk1 = quadAlphaA[j];

                for (int k = 0; k < kk1; k++) {
                    // Kind 0 actors are drawn without the row's clip, so they can spill outside
                    // the band. The band clip is restored for the actors that follow.
                    if (ad1[k].kind == 0) {
                        resetClip();
                        ad1[k].draw();
                        screenGraphics.clipRect(clipLeft[j], 46, clipWidth[j], clipBottom[j] - 46);
                    } else {
                        ad1[k].draw();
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
        background2.getHeight();
        resetClip();
        int bgHeight = background2.getHeight();

        if (groundY > 0) {
            setClipRect(0, 0, 240, 320);
            screenGraphics.setColor(skyColor);
            screenGraphics.fillRect(0, 46, 240, groundY - 46);
            resetClip();
        }

        int bgWidth = background2.getWidth();
        int bgX;

        // Java's % keeps the sign of the dividend, so a negative result is shifted into
        // 0..bgWidth-1. For example, -30 with width 200 gives 170.
        if ((bgX = (distance2 - camX) % bgWidth) < 0) {
            bgX += bgWidth;
        }

        if (bgHeight > 0) {
            // The copies one width to each side cover the gaps left by wrapping bgX.
            screenGraphics.drawRegion(background2, 0, 0, bgWidth, bgHeight, 0, bgX, groundY, 0);
            screenGraphics.drawRegion(background2, 0, 0, bgWidth, bgHeight, 0, bgX - bgWidth, groundY, 0);
            screenGraphics.drawRegion(background2, 0, 0, bgWidth, bgHeight, 0, bgX + bgWidth, groundY, 0);
        }

        if (activeSprite > 0) {
            sprites[activeSprite].drawFrame(screenGraphics, 0, layerY0, bgX, groundY, 0);
            sprites[activeSprite].drawFrame(screenGraphics, 0, layerY0, bgX - bgWidth, groundY, 0);

            if (layerY1 >= 0) {
                sprites[activeSprite].drawFrame(screenGraphics, 1, layerY1, bgX, groundY, 0);
                sprites[activeSprite].drawFrame(screenGraphics, 1, layerY1, bgX - bgWidth, groundY, 0);
            }

            if (layerY2 >= 0) {
                sprites[activeSprite].drawFrame(screenGraphics, 2, layerY2, bgX, groundY, 0);
                sprites[activeSprite].drawFrame(screenGraphics, 2, layerY2, bgX - bgWidth, groundY, 0);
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
        } else if (bonusActive) {
            if (!demoMode) {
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
                int cos = ResourceLoader.sinTable[(512 - hudTargets[i][0]) & 0x7FF] << 4;
                int sin = ResourceLoader.sinTable[hudTargets[i][0] & 0x7FF] << 4;
                // k is the outer radius of the line, and it shrinks as cameraZ grows.
                int k = (60 - cameraZ + hudTargets[i][1]) / 10;

                // Bearings from 624 to 1416 out of 2048 use the highlight colour.
                if (hudTargets[i][0] >= 624 && hudTargets[i][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(shadowColor);
                }
                // Each line runs from radius 20 around (120, 170 + cameraZ) out to radius k, with
                // its far end shifted by hudCarOffset.
                screenGraphics.drawLine(120 + ((cos * 20) >> 12), 170 + cameraZ + ((sin * 20) >> 12), 120 + hudCarOffset + ((cos * k) >> 12), 170 + cameraZ + ((sin * k) >> 12));
            }
        }
    }


    // Adds the car to the draw list of its row, kept sorted by segment position.
    private static void registerCar(Actor car) {
        if (!car.active) {
            return;
        }

        // The row index counts segments from the first visible one, wrapped around the loop.
        int idx = car.segment - columnOf[0];

        if (idx < 0) {
            idx += segmentCount;
        }

        // Rows 0 to 12 always qualify. Row 13 qualifies only for a car before the camera's offset
        // within that segment.
        if ((idx < 13) || idx == 13 && car.segmentPos < pathOffset) {
            if (car.projectTo(idx)) {
                short quad = quadAlphaA[idx];
                Actor[] lds = skillActors[idx];

                // When the row list is full the car is left out of it, but its shadow is still
                // handled below.
                if (quad < lds.length) {
                    int k;
                    // The list runs from the largest segmentPos down. Equal positions keep their
                    // registration order, because the scan stops only on a strictly smaller one.
                    for (k = 0; k < quad; k++) {
                        if (lds[k].segmentPos < car.segmentPos) {
                            break;
                        }
                    }

                    if (k < quad) {
                        for (int j = quad; j > k; j--) {
                            lds[j] = lds[j - 1];
                        }
                    }

                    lds[k] = car;
                    quadAlphaA[idx]++;
                }

                // Kind 4 never gets a shadow, whatever castsShadow says.
                if (car.castsShadow && car.kind != 4) {
                    blockCars[idx][blockCount[idx]] = car;
                    blockCount[idx]++;
                }
            }
        }
    }
}
