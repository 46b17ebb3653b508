import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   static boolean needsRedraw = false;
   static int stage;
   static int frameCount2;
   static boolean selectPressed = false;
   static boolean paused = false;
   static int counter = 0;
   static boolean musicOn = true;
   static boolean advanceRequested = false;
   static boolean dirty = false;
   static int difficulty = 1;
   static final int[] levelCounts2;
   static final int[][] entryStats;
   static final int[][] trackTable;
   static final int[][] mapLayout;
   static final int[][] rewardTable;
   static final int[][] layoutTable;
   static int[] cameraTable;
   static boolean allowBack;
   static Graphics screenGraphics;
   static byte[] keyStates;
   static long frameTime;
   static int gameState;
   static byte menuState;
   static int stateTimer;
   static boolean championshipReady;
   static long[] timestamps;
   static int pendingCommand;
   static String statusText;
   static int choice7Count;
   static int dialogResult;
   static byte[] dialogText;
   static int scrollX;
   static int scrollY;
   static int blinkTimer;
   static boolean overlayVisible;
   static Image background;
   static Image[] spriteImages;
   static boolean[] unlocked;
   static int selectedIndex;
   static int[] cursorState;
   static byte[] saveData;
   static boolean bonusPending;
   static boolean buttonHeld;
   static boolean canContinue;
   static boolean bonusMode;
   static byte[] levelCounts;
   static boolean exitRequested;
   static byte[] unlockFlags;
   static byte[] laneTimers;
   static byte[][][] frameData;
   static int[][][] frameIndex;
   static int score;
   static boolean finished2;
   static byte[] cellStamps;
   static byte[] codes;
   static Sprite[] sprites;
   static Sprite[] hudSprites;
   static int scrollShift;
   static int animationTick;
   static int highlightIndex;
   static int previousIndex;
   static int savedState;
   public static int imageIndex;
   static boolean levelLost;
   static int activeMode;
   static boolean rightHeld;
   static boolean leftHeld;

   private static void drawDetailPanel() {
      sprites[8].draw(screenGraphics, 1, 0, 119, 0);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 119, 240, 142);
      sprites[6].draw(screenGraphics, 32, 0, 279, 0);
      sprites[6].draw(screenGraphics, 30, 0, 119, 0);
      if (menuState == 10 || menuState == 13) {
         drawText(52 + frameIndex[saveData[1]][selectedIndex][0], 0, 120, 123, 1);
      }

      hudSprites[1].frame = 0;
      drawText(49, 1, 8, 263, 20);
      int amount;
      // The stored cost is multiplied by 1000 for display.
      drawNumber(amount = 1000 * frameIndex[saveData[1]][selectedIndex][3], 86, 0, 0, 235, 263, 8);
   }

   private static void drawLevelCards(int y) {
      sprites[6].draw(screenGraphics, 27, 0, y, 0);
      y += 12;
      sprites[4].draw(screenGraphics, 4, 0, y + 9, 0);
      sprites[4].draw(screenGraphics, 3, 240, y + 9, 0);

      for (int i = 0; i < 4; i++) {
         // Cards start at x 22, 71, 121 and 170. Integer division spreads them over 198 pixels,
         // each 47 wide.
         int x = 21 + i * 198 / 4 + 1;
         int level = frameIndex[saveData[1]][i][0];
         screenGraphics.setColor(i == selectedIndex ? 16287752 : 4347489);
         screenGraphics.fillRect(x, y + 2, 47, 41);
         sprites[12].frame = 0;
         sprites[12].draw(screenGraphics, 23, x, y, 0);
         sprites[12].frame = i == selectedIndex ? 0 : 1;
         sprites[12].draw(screenGraphics, 13 + level * 2 + (i == selectedIndex ? 1 : 0), x, y, 0);
         // The clip is reset around each stamp so the sprite draws outside the card area.
         setClipRect(0, 0, 240, 320);
         // cellStamps holds four entries per stage, indexed stage * 4 + card. Five stages fill the
         // 20 slots counted in computeProgressPercent.
         sprites[6].draw(screenGraphics, 22 + cellStamps[saveData[1] * 4 + i], x + 47, y + 41, 0);
         // The fourth card carries a lock overlay until its stage is complete.
         if (i == 3 && !isStageComplete(saveData[1])) {
            sprites[6].draw(screenGraphics, 26, x + 47, y + 41, 0);
         }

         setClipRect(0, 0, 240, 320);
      }

      if (menuState == 10) {
         drawText(52 + frameIndex[saveData[1]][selectedIndex][0], 0, 120, y + 57, 1);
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
         drawFramedRect(x = lerpLinear(stateTimer, MenuTimings.durations[menuState], 240, 90), 240 - 12, 147, 47, 0, -5671895);
         drawUnitCard(x, 240 - 12, selectedIndex);
      } else if (menuState == 5 || menuState == 8 || menuState == 14 || menuState == 15) {
         drawFramedRect(90, 240 - 12, 147, 47, 0, -5671895);
         drawUnitCard(90, 240 - 12, selectedIndex);
      } else if (menuState == 4) {
         drawFramedRect(90, 240 - 12, 147, 47, 0, -5671895);
         drawUnitCard(90, 240 - 12, previousIndex);
      }
   }

   private static void drawUnitCard(int x, int y, int index) {
      int stamp = 0;
      int carType = getCarType(index);

      // Shows the best stamp among the stage's four cards.
      for (int i = 0; i < 4; i++) {
         stamp = Math.max(stamp, cellStamps[index * 4 + i]);
      }

      if (isStageFullyDone(index)) {
         sprites[6].draw(screenGraphics, 22 + stamp, x + 147 - 2, y + 44 - 3, 0);
      }

      hudSprites[1].frame = 0;
      drawText(45, 1, x + 8, y + 8, 0);
      drawText(48, 1, x + 8, y + 8 + 12, 0);
      if (unlockFlags[index] == 0) {
         drawText(47, 1, x + 8, y + 8 + 24, 0);
      }

      // Frame 2 is used when the entry is not purchased and is either still locked or a boss entry
      // needing at least 5 progress.
      hudSprites[1].frame = (!isUnlocked(index) || isBossLocked(index))
            && unlockFlags[index] <= 0
            && (!isBossLocked(index) || countProgress() < 5)
         ? 2
         : 1;
      drawText(entryStats[index][2], 1, x + 50, y + 8, 0);
      drawText(carType, 1, x + 50, y + 8 + 12, 0);
      if (unlockFlags[index] > 0) {
         drawText(51, 1, x + 50, y + 8 + 24, 0);
      } else if (isBossLocked(index)) {
         drawText(50, 1, x + 50, y + 8 + 24, 0);
      } else {
         // Only entries neither purchased nor boss-locked show a price.
         drawNumber(entryStats[index][6], 86, 0, 1, x + 50, y + 8 + 24, 0);
      }
   }

   private static void drawProgressBar(int y) {
      // The strip below y is blanked only while it is on screen.
      if (y < 320) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, y, 240, 320 - y);
      }

      sprites[4].draw(screenGraphics, 9, 0, y, 0);
      sprites[6].draw(screenGraphics, 35, 0, y, 0);
      hudSprites[0].frame = 0;
      drawNumber(score, -1, 0, 0, 50, y + 3, 20);
      hudSprites[1].frame = 0;
      drawString(new StringBuffer().append(ResourceLoader.text(38)).append(computeProgressPercent()).append("%").toString(), 1, 237, y + 5, 24);
   }

   private static void handleMenuInput() {
      // Once finished2 is set, the cursor is pinned to entry 4 until tryStartPremium clears the
      // flag.
      if (finished2) {
         selectedIndex = 4;
      }

      if (keyStates[11] < 0 && bonusPending) {
         score += 5000;
      }

      // While buttonHeld, each press sets only the first entry not yet equal to 1.
      if (buttonHeld) {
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
            score -= entryStats[selectedIndex][6];
            unlockFlags[selectedIndex] = 1;
            // A pending event dialog takes priority. Otherwise the flow goes straight to the level
            // screen in state 8.
            if (!tryTriggerEvent()) {
               canContinue = false;
               bonusMode = false;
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
            finished2 = true;
            persist(true);
            Platform.url = ((MIDlet) GloftORDM.midlet).getAppProperty("URL-IGE");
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
               canContinue = false;
               bonusMode = false;
               saveData[1] = (byte) selectedIndex;
               saveData[2] = 0;
               menuState = 8;
               stateTimer = 0;
               selectedIndex = 0;
            } else if (isBossLocked(selectedIndex)) {
               // Boss entries need countProgress() of at least 5. They hand off through gameState
               // 28, which renderFrame2 skips.
               if (countProgress() >= 5) {
                  saveData[1] = (byte) selectedIndex;
                  gameState = 28;
                  menuState = 5;
                  selectedIndex = 0;
                  stateTimer = 0;
               } else {
                  menuState = 14;
                  showMessage(176, 1, -1);
               }
            } else if (isUnlocked(selectedIndex)) {
               byte[] dialog = concat(
                  concat(ResourceLoader.loadBytes(177), extractBlob(entryStats[selectedIndex][6], 86)),
                  ResourceLoader.loadBytes(178)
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
            if ((target = findNeighbour(1)) != selectedIndex) {
               // State 4 marks a move, and previousIndex keeps the old card for the footer panel.
               menuState = 4;
               previousIndex = selectedIndex;
               selectedIndex = target;
               stateTimer = 0;
            }
         } else if (keyStates[3] >= 0 && !leftHeld) {
            if (keyStates[2] < 0) {
               if ((target = findNeighbour(3)) != selectedIndex) {
                  menuState = 4;
                  previousIndex = selectedIndex;
                  selectedIndex = target;
                  stateTimer = 0;
               }
            } else if (keyStates[4] < 0 || rightHeld) {
               System.out.println(new StringBuffer().append("right.............................").append(selectedIndex).toString());
               rightHeld = false;
               if ((target = findNeighbour(2)) != selectedIndex) {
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
            if ((target = findNeighbour(0)) != selectedIndex) {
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
               if (isStageComplete(saveData[1])) {
                  saveData[2] = (byte) selectedIndex;
                  // Moving from 10 to 11 makes renderFrame2 start the level.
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
            // Going back sets state 9 with a full timer and levelLost. renderFrame2 then counts
            // down and returns to state 5 on this stage.
            menuState = 9;
            stateTimer = MenuTimings.durations[menuState];
            levelLost = true;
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
         if (highlightIndex == -1 || isBossLocked(highlightIndex)) {
            menuState = 5;
            return;
         }

         if (activeMode == 1) {
            if (keyStates[5] < 0 || keyStates[13] < 0 || advanceRequested) {
               needsRedraw = true;
               advanceRequested = false;
               activeMode = 2;
            }
         } else if (activeMode == 2) {
            if (dialogResult == 1) {
               if (!isBossLocked(highlightIndex)) {
                  score -= entryStats[highlightIndex][6];
               }

               unlockFlags[highlightIndex] = 1;
               if (isBossLocked(highlightIndex)) {
                  unlockFlags[4] = 1;
                  finished2 = true;
                  persist(true);
                  Platform.url = ((MIDlet) GloftORDM.midlet).getAppProperty("URL-IGE");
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
         // codes[i] makes each of the three row events fire only once.
         if (codes[i] == 0 && isRowWon(i)) {
            codes[i] = 1;
            int mapId = mapLayout[i][0];
            byte[] body;
            byte[] message;
            startDialog(message = concat(body = concat(ResourceLoader.loadBytes(248), ResourceLoader.loadBytes(mapId)), ResourceLoader.loadBytes(247)), 1, -1);
            menuState = 15;
            return true;
         }
      }

      return false;
   }

   private static boolean tryShowTutorial() {
      for (int i = 0; i < 5; i++) {
         // laneTimers[i] marks the message as shown. It is saved before display, so it is never
         // repeated.
         if (isStageComplete(i) && laneTimers[i] == 0) {
            laneTimers[i] = 1;
            persist(true);
            showMessage(254, 1, -1);
            menuState = 15;
            return true;
         }
      }

      return false;
   }

   private static boolean tryStartPremium() {
      if (finished2) {
         selectedIndex = 4;
         showMessage(172, 1, -1);
         menuState = 15;
         // Cleared and saved right away, so this message appears once.
         finished2 = false;
         persist(true);
         return true;
      } else {
         return false;
      }
   }

   private static void drawCharacterPanel(int y, int index) {
      imageIndex = index;
      sprites[4].draw(screenGraphics, 7, 0, y, 0);
      // Mode 1 covers the map states (below 9, plus 14 and 15), and mode 0 covers the level
      // screen.
      int mode = menuState >= 9 && menuState != 15 && menuState != 14 ? 0 : 1;
      hudSprites[1].frame = 0;
      if (menuState != 14) {
         drawText(mode != 0 ? 39 : 40, 1, 2, y + 2, 20);
      } else {
         drawText(39, 1, 2, y + 2, 20);
      }

      setClipRect(0, 0, 240, 62);
      // Two copies 240 apart, clipped to 62 rows, let the strip scroll without a gap.
      screenGraphics.drawImage(spriteImages[index], animationTick % 240, y + 13, 0);
      screenGraphics.drawImage(spriteImages[index], animationTick % 240 - 240, y + 13, 0);
      screenGraphics.setColor(11314330);
      screenGraphics.drawLine(0, y + 62, 240, y + 62);
      setClipRect(0, 0, 240, 320);
      if (menuState != 9) {
         if (mode != 0) {
            sprites[6].draw(screenGraphics, 30, 0, y + 62, 0);
         } else {
            sprites[6].draw(screenGraphics, 34, 0, y + 62, 0);
         }
      }

      hudSprites[0].frame = 0;
      if (menuState != 9) {
         drawText(entryStats[index][mode != 0 ? 1 : 2], 0, 120, y + (mode != 0 ? 67 : 57), 17);
      }
   }

   // Rotating outline: each profile byte holds a radius (low 5 bits) and a height (upper bits),
   // projected with fixed-point math and shaded by depth.
   private static void drawWireframeModel() {
      int prevX = 0;
      int prevY = 0;
      byte[] profile = frameData[saveData[1]][selectedIndex];
      int[] stats = frameIndex[saveData[1]][selectedIndex];

      for (int step = 0; step <= 32; step++) {
         // Adding step before the shift advances the angle 64 units per step. With the 2048-entry
         // table masked by & 2047, 32 steps of 64 make exactly one turn.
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
         int px = radius * ResourceLoader.sinTable[angle & 2047] >> 12;
         // Indexing at 512 - angle is a quarter turn away from the sine, giving the cosine for
         // depth.
         int pz = radius * ResourceLoader.sinTable[512 - angle & 2047] >> 12;
         int py = height + (pz >> 1);
         // Perspective divisor with 2^26 / 2^15 = 2048 at pz = 0. Radius tops out near 18139, so
         // while sine values stay within ±4096 the divisor stays positive.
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

   private static void renderFrame2() {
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
            // The full map is redrawn only on the first frame or when championshipReady asks.
            // Other frames repaint just the character panel over it.
            if (stateTimer == 1 || championshipReady) {
               screenGraphics.setColor(658023);
               screenGraphics.fillRect(0, 0, 240, 320);
               drawBackdrop(scrollShift);
               screenGraphics.setColor(16777215);

               for (int i = 0; i < 5; i++) {
                  int jitterX;
                  int jitterY;
                  // Only a highlighted entry that is still locked shakes.
                  if (i == highlightIndex && unlockFlags[i] == 0) {
                     jitterX = ResourceLoader.randomRange(-1, 2);
                     jitterY = ResourceLoader.randomRange(-1, 2);
                  } else {
                     jitterX = 0;
                     jitterY = 0;
                  }

                  int frameNo = unlockFlags[i] == 1 ? 0 : 5;
                  sprites[6].drawAnimated(
                     screenGraphics, frameNo, 0, scrollShift + entryStats[i][4] + jitterX, jitterY + 102 + entryStats[i][5], 0
                  );
               }

               screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
               screenGraphics.drawLine(entryStats[selectedIndex][4], 0, entryStats[selectedIndex][4], 320);
               sprites[6].drawAnimated(screenGraphics, 4, stateTimer % 8, 0, 160, 0);
               sprites[6].drawAnimated(screenGraphics, 3, stateTimer % 8, 240, 160, 0);

               drawProgressBar(279);
               drawFooterStats();

               drawBanner(188, false);
               drawBanner(190, true);

               championshipReady = false;
            }

            drawCharacterPanel(0, selectedIndex);
            break;
         case 6:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimated(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimated(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
            screenGraphics.drawLine(entryStats[selectedIndex][4], 0, entryStats[selectedIndex][4], 320);
            drawProgressBar(279);
            drawCharacterPanel(0, selectedIndex);
            drawDialog();
            drawFooterStats();
            break;
         case 7:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 102 + entryStats[selectedIndex][5], 240, 102 + entryStats[selectedIndex][5]);
            screenGraphics.drawLine(120, 0, 120, 320);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimated(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimated(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            drawProgressBar(279);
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
            drawProgressBar(279);
            drawBanner(188, false);
            drawBanner(190, true);
            break;
         case 11:
            exitRequested = true;
            cursorState = new int[4];
            cursorState[0] = saveData[0];
            prepareLevel(20);
            startLevel();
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
            screenGraphics.fillRect(0, 0, 240, 320);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);
            int row = 0;
            drawLevelCards(62);
            drawDetailPanel();
            drawCharacterPanel(0, saveData[1]);
            drawWireframeModel();
            drawProgressBar(279);
            drawDialog();
            break;
         case 14:
         case 15:
            screenGraphics.setColor(658023);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawBackdrop(scrollShift);
            screenGraphics.setColor(16777215);

            for (int i = 0; i < 5; i++) {
               int frameNo = unlockFlags[i] == 1 ? (i == selectedIndex ? 1 : 0) : 5;
               if (i == selectedIndex) {
                  sprites[6].drawAnimated(
                     screenGraphics, frameNo, stateTimer % 6, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0
                  );
               } else {
                  sprites[6].drawAnimated(screenGraphics, frameNo, 0, scrollShift + entryStats[i][4], 102 + entryStats[i][5], 0);
               }
            }

            drawProgressBar(279);
            drawCharacterPanel(0, selectedIndex);
            drawFooterStats();
            drawDialog();
            break;
         default:
            break;
      }

      animationTick++;
      if (!levelLost) {
         // States with a duration other than -1 advance on their own when it runs out. The last
         // three table entries never auto-advance.
         if (menuState < MenuTimings.durations.length - 3
            && stateTimer >= MenuTimings.durations[menuState]
            && MenuTimings.durations[menuState] != -1) {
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
            levelLost = false;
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
}
