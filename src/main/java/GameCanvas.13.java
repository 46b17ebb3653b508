import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  static boolean needsRedraw = false;
  static int frameCount2;
  static int choice7Count;
  static boolean selectPressed = false;
  static boolean paused = false;
  static int counter = 0;
  static boolean exitPending = false;
  static boolean dirty3 = false;
  static boolean exitRequested2 = false;
  static final int[] levelIds = { 22, 24, 25, 27 };
  static final int[][] mapData;
  static final int[][] hintTable;
  static boolean dirty;
  static Graphics screenGraphics;
  static long lastFrameTime;
  static long frameStartTime;
  static byte[] keyStates;
  static byte[] dataBufferB;
  static int blinkTimer;
  static int gameState;
  static byte menuState;
  static int stateTimer;
  static boolean championshipReady;
  static boolean firstEntry;
  static int dialogResult;
  static int animFrame;
  static int fadeTimer;
  static int spareCounter;
  static int animStep;
  static boolean busy2;
  static Image backgroundImage;
  static Image logoImage;
  static Image background;
  static Image[] spriteImages;
  static boolean[] unlocked;
  static int selectedIndex;
  static int[] cursorState;
  static byte[] saveData;
  static boolean bonusPending;
  static boolean buttonHeld;
  static boolean trackReady;
  static byte[] bitmapData;
  static int[] iconIds;
  static byte[] levelCounts;
  static int[][] itemIcons;
  static int[][] costs;
  static boolean allowBack;
  static byte[] bonusCounts;
  static byte[] carSetup;
  static short[][] frameData2;
  static int[] bestScores2;
  static byte[] unlockFlags2;
  static boolean altThirdLabel;
  static boolean altStartLabel;
  static boolean altSecondLabel;
  static int score;
  static byte mode;
  static boolean bonusCollected;
  static Sprite[] sprites;
  static Sprite[] hudSprites;
  static int hitTimerB;
  static int logoY;
  public static int hudDirty;
  static int turnDirection;
  static boolean cellSelected;
  public static int pendingValue;
  public static byte[] decodeKeys;
  static int textY;
  static boolean dialogOpen;
  static boolean dirty2;
  static boolean bonusUnlocked;

  private static void handleMenuInput2()
  {
    // Java % keeps the sign of the left operand, so adding 2 and taking % 2 again folds any cursor
    // value to 0 or 1. For example, -3 gives -1 and then 1.
    saveData[0] = ((byte)((cursorState[0] % 2 + 2) % 2));

    if ((keyStates[11] < 0) && (bonusPending))
    {
      score += 5000;
    }
    if ((keyStates[10] < 0) && (buttonHeld))
    {
      if (menuState == 2)
        unlockFlags2[1] = 1;
      if ((menuState == 5) && (mode < 4))
      {
        // applyStageAction reads mapData[mode - 1], so mode must be raised first. The mode < 4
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
            if (unlockFlags2[saveData[0]] == 1)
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
            if (unlockFlags2[saveData[0]] == 1)
            {
              menuState = 3;
              stateTimer = 0;
              cursorState[2] = 0;
              pendingValue = decodeKeys[0];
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
        // decodeKeys may be shorter than the six tabs. Past its end, pendingValue keeps its old
        // value instead of the lookup throwing.
        if (cursorState[2] < decodeKeys.length)
        {
          pendingValue = decodeKeys[cursorState[2]];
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
        if (cursorState[2] < decodeKeys.length)
        {
          pendingValue = decodeKeys[cursorState[2]];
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
        // The list shows five rows starting at pendingValue. Moving past the last visible row
        // shifts the window by one: with top 0 and cursor 5, the top becomes 1 and rows 1 to 5
        // show.
        if (cursorState[3] > pendingValue + 5 - 1)
        {
          pendingValue += 1;
        }
        // The row chosen on each tab is kept in carSetup. updateState reads it back into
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
        if (cursorState[3] < pendingValue)
        {
          pendingValue -= 1;
        }
        carSetup[cursorState[2]] = ((byte)cursorState[3]);
      }
    }
  }

  private static void applyStageAction()
  {
    // Column 1 of the row picks the action and columns 2 and 3 are its arguments. dirty2 is set
    // only when something changes, so repeating an action does nothing.
    switch (mapData[(mode - 1)][1])
    {
    case 0:
      if (unlockFlags2[mapData[(mode - 1)][2]] != 1)
      {
        dirty2 = true;
        unlockFlags2[mapData[(mode - 1)][2]] = 1;
      }

      break;
    case 1:
      if (!isFlagSet(mapData[(mode - 1)][2], mapData[(mode - 1)][3]))
      {
        setFlag(mapData[(mode - 1)][2], mapData[(mode - 1)][3]);
        dirty2 = true;
      }
      break;
    case 2:
      if (!bonusCollected)
      {
        bonusCollected = true;
        dirty2 = true;
        if (Settings.bonusEnabled)
          bonusUnlocked = true;
      }
      break;
    default:
      break;
    }
  }

  private static void drawHud(int y)
  {
    y += 0;
    hudSprites[1].palette = 0;
    sprites[6].drawFrame(screenGraphics, 28, 0, y, 0);
    sprites[4].drawFrame(screenGraphics, 7, 0, y, 0);

    drawText(41, 1, 2, y + 2, 0);

    hudSprites[1].palette = 0;

    drawText(197, 1, 10, y + 210 + 0, 4);
    drawText(198, 1, 10, y + 210 + 17, 4);
    drawText(199, 1, 10, y + 210 + 34, 4);
    drawText(200, 1, 10, y + 210 + 51, 4);

    // Adding 20000 keeps the row index non-negative for cursor values down to -20000. Only its
    // parity picks the row.
    short[] tmpDisplay = frameData2[(cursorState[0] + 20000) % 2];

    int tmpDisplayId = cursorState[0] % 2;

    tmpDisplayId = (tmpDisplayId < 0 ? -tmpDisplayId : tmpDisplayId) % 2;

    int[] tmpCarBRadarStas = new int[4];
    int[] tmpCarRadarStas = new int[4];
    int[] tmpCarStatus = new int[4];
    byte[] tmpRadarStas = { 0, 0, 0, 0, 0 };

    computeWeights(tmpCarRadarStas);

    computeTotals(tmpCarStatus, tmpRadarStas);

    computeTotals(tmpCarBRadarStas, carSetup);

    computeTotals(bestScores2, bonusCounts);

    int tmpFrToRatio = applyWeight(tmpDisplay[0], 0, tmpCarStatus);
    int tmpBkToRatio = applyWeight(tmpDisplay[1], 1, tmpCarStatus);
    int tmpSecToRatio = applyWeight(tmpDisplay[2], 2, tmpCarStatus);
    int tmpLapToRatio = applyWeight(tmpDisplay[3], 3, tmpCarStatus);

    // The 0 and 3 values are lowered by 5% and the 1 and 2 values raised by 5%, so 200 becomes 190
    // or 210. These become the bars' fullVal.
    tmpFrToRatio = tmpFrToRatio * 95 / 100;
    tmpBkToRatio = tmpBkToRatio * 105 / 100;
    tmpSecToRatio = tmpSecToRatio * 105 / 100;
    tmpLapToRatio = tmpLapToRatio * 95 / 100;

    int tmpBonusFrToRatio = applyWeight(tmpDisplay[0], 0, tmpCarRadarStas);
    int tmpBonusBkToRatio = applyWeight(tmpDisplay[1], 1, tmpCarRadarStas);
    int tmpBonusSecToRatio = applyWeight(tmpDisplay[2], 2, tmpCarRadarStas);
    int tmpBonusLapToRatio = applyWeight(tmpDisplay[3], 3, tmpCarRadarStas);

    int frToWeight = applyWeight(tmpDisplay[0], 0, bestScores2);
    int bkToWeight = applyWeight(tmpDisplay[1], 1, bestScores2);
    int secToWeight = applyWeight(tmpDisplay[2], 2, bestScores2);
    int lapToWeight = applyWeight(tmpDisplay[3], 3, bestScores2);

    int tooFrToWeight = applyWeight(tmpDisplay[0], 0, tmpCarBRadarStas);
    int tooBkToWeight = applyWeight(tmpDisplay[1], 1, tmpCarBRadarStas);
    int tooSecToWeight = applyWeight(tmpDisplay[2], 2, tmpCarBRadarStas);
    int tooLapToWeight = applyWeight(tmpDisplay[3], 3, tmpCarBRadarStas);

    if (menuState == 2)
    {
      sprites[4].drawFrame(screenGraphics, 10, 120, y - 0 + 46 + 17 * cursorState[1] - 5, 0);
      hudSprites[1].palette = (cursorState[1] == 0 ? 1 : 0);
      drawText(42, 1, 145, y - 0 + 46 + 0, 0);
      hudSprites[1].palette = (cursorState[1] == 1 ? 1 : 0);
      drawText(43, 1, 145, y - 0 + 46 + 17, 0);
      hudSprites[1].palette = (cursorState[1] == 2 ? 1 : 0);
      drawText(44, 1, 145, y - 0 + 46 + 34, 0);
    }

    hudSprites[0].palette = 0;
    drawText(hintTable[tmpDisplayId][1], 0, 120, y + 22, 1);

    hudSprites[1].palette = 0;
    // The bars are drawn in the order 0, 34, 17, 51, but each offset matches its text row from 197
    // to 200.
    drawProgressBar(80, y + 210 + 0 - 1, frToWeight, tooFrToWeight - frToWeight, tmpFrToRatio, tmpBonusFrToRatio, false);
    drawProgressBar(80, y + 210 + 34 - 1, secToWeight, tooSecToWeight - secToWeight, tmpSecToRatio, tmpBonusSecToRatio, true);
    drawProgressBar(80, y + 210 + 17 - 1, bkToWeight, tooBkToWeight - bkToWeight, tmpBkToRatio, tmpBonusBkToRatio, true);
    drawProgressBar(80, y + 210 + 51 - 1, lapToWeight, tooLapToWeight - lapToWeight, tmpLapToRatio, tmpBonusLapToRatio, false);

    // first value is shown either as is or converted by 1000/1609
    drawNumber(altThirdLabel ? tooFrToWeight : tooFrToWeight * 1000 / 1609, altThirdLabel ? 82 : 83, 0, 1, 186, y + 210 + 0, 0);
    drawNumber(tooBkToWeight, 84, 1, 1, 186, y + 210 + 17, 0);
    drawNumber(tooSecToWeight, 84, 1, 1, 186, y + 210 + 34, 0);
    drawNumber(tooLapToWeight, 85, 0, 1, 186, y + 210 + 51, 0);
  }

  private static void drawMainScene(int y) { int transX = 0;
    int transY = 0;

    int tmpDisplayId = cursorState[0] % 2;

    tmpDisplayId = (tmpDisplayId < 0 ? -tmpDisplayId : tmpDisplayId) % 2;

    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, y, 240, 319);

    // In state 3, transY eases over the first half of the duration. transX stays 0 until halfway,
    // then eases over the second half. Later states hold transX at 50.
    if (menuState == 3) {
      transX = stateTimer < LevelData.stateDurations[menuState] / 2 ? 0 : easeOut(stateTimer - LevelData.stateDurations[menuState] / 2, LevelData.stateDurations[menuState] / 2, 0, 50);

      transY = easeOut(stateTimer, LevelData.stateDurations[menuState] / 2, 0, -50);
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
    int tmpImgId = menuState == 2 && unlockFlags2[tmpDisplayId] == 1 || menuState >= 3 ? bonusCounts[0] * 2 : bonusCounts[0] * 2 + 1;

    drawTileWithModel((cursorState[0] + 2) % 2, 4096, 120 + transX, 180 + transY, 0, tmpImgId);
  }

  private static void drawPageList(int y, int x) { int index = cursorState[2];
    if (cursorState[3] > 0)
    {
      sprites[4].drawFrame(screenGraphics, 2, x + 15, y + 30 + 0, 0);
    }
    if (cursorState[3] < levelCounts[cursorState[2]] - 1)
    {
      // The down arrow sits below the last visible row, at most five rows down.
      sprites[4].drawFrame(screenGraphics, 5, x + 15, y + 30 - 5 + 18 * (levelCounts[index] > 5 ? 5 : levelCounts[index]), 0);
    }

    // In state 5 the window top is pulled up to the cursor so the cursor row stays visible.
    if ((pendingValue > cursorState[3]) && (menuState == 5))
    {
      pendingValue = cursorState[3];
    }
    for (int i = pendingValue; i < pendingValue + 5; i++) {
      if ((i == cursorState[3]) && (menuState == 5))
      {
        sprites[4].drawFrame(screenGraphics, 10, x - 7, y - 0 + 30 + 18 * (i - pendingValue) - 3, 0);
      }
      // Row states are tested in order: free and unset, the entry equal to bonusCounts for this
      // tab, owned, affordable with its cost in palette 1, and otherwise its cost in palette 2.
      if (isFreeUnset(index, i))
      {
        hudSprites[1].palette = 0;
        drawText(itemIcons[index][i], 1, 17 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
        hudSprites[1].palette = 2;
        drawText(96, 1, 86 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
      }
      else if (i == bonusCounts[index])
      {
        hudSprites[1].palette = 0;
        drawText(itemIcons[index][i], 1, 17 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
        hudSprites[1].palette = 0;

        drawText(97, 1, 86 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
      }
      else if (isFlagSet(index, i))
      {
        hudSprites[1].palette = 1;
        drawText(itemIcons[index][i], 1, 17 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
        drawText(94, 1, 86 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
      }
      else if (canAfford(index, i))
      {
        hudSprites[1].palette = 0;
        drawText(itemIcons[index][i], 1, 17 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
        hudSprites[1].palette = 1;

        drawNumber(costs[index][i], 86, 0, 1, 86 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
      }
      else
      {
        hudSprites[1].palette = 0;
        drawText(itemIcons[index][i], 1, 17 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
        hudSprites[1].palette = 2;
        drawNumber(costs[index][i], 86, 0, 1, 86 + x, y - 0 + 30 + 18 * (i - pendingValue), 0);
      }
    }
  }

  private static void drawProgressBar(int x, int y, int baseVal, int modifier, int fullVal, int bonus, boolean isBonus)
  {
    int tmpWidth = 68;

    // The base fill scales baseVal - fullVal onto 68 pixels over the span bonus - fullVal. For
    // example, fullVal 100, bonus 200 and baseVal 150 give 34. bonus must differ from fullVal or
    // the integer division throws.
    int tmpBassSubFullValWidth = tmpWidth * (baseVal - fullVal) / (bonus - fullVal);

    // This is the width of the modifier segment: the scaled end of baseVal + modifier minus the
    // base width. With the numbers above and modifier 20, (170 - 100) * 68 / 100 = 47, so 13
    // pixels.
    int tmpModBonusSubBassSum = (baseVal + modifier - fullVal) * tmpWidth / (bonus - fullVal) - tmpBassSubFullValWidth;

    sprites[6].drawFrame(screenGraphics, 36, x, y, 0);

    screenGraphics.setColor(7961468);
    screenGraphics.fillRect(x, y - 2, tmpBassSubFullValWidth + tmpModBonusSubBassSum, 11);

    screenGraphics.drawLine(x, y - 1 - 1, x + tmpWidth + 8, y - 1 - 1);

    screenGraphics.drawLine(x, y - 1 + 9, x + tmpWidth + 8 + 4, y - 1 + 9);

    screenGraphics.drawLine(x + tmpWidth + 8, y - 1, x + tmpWidth + 8 + 4, y - 1 + 9);

    screenGraphics.drawLine(x + tmpWidth + 8 + 1, y - 1, x + tmpWidth + 8 + 5, y - 1 + 9);

    screenGraphics.drawLine(x + tmpWidth + 8 + 2, y - 1, x + tmpWidth + 8 + 6, y - 1 + 9);

    screenGraphics.setClip(x, y - 1, tmpWidth + 8 + 3, 8);
    // The red underlay is drawn when the modifier's sign runs against isBonus: negative on plain
    // bars, positive on bonus bars.
    if (((!isBonus) && (modifier < 0)) || ((isBonus) && (modifier > 0)))
    {
      screenGraphics.setColor(16711680);
      screenGraphics.fillRect(x, y, tmpBassSubFullValWidth, 8);

      drawLineTriangle(x + tmpBassSubFullValWidth, y, x + tmpBassSubFullValWidth, y + 9 - 2, x + tmpBassSubFullValWidth + 4, y + 9 - 2);
    }
    // The clip goes back to the full 240 by 320 screen so the outline strip can be cleared, then
    // it is narrowed to the bar again.
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(x, y - 1, tmpBassSubFullValWidth + tmpModBonusSubBassSum, 9);
    screenGraphics.setClip(x, y - 1, tmpWidth + 8 + 3, 8);

    screenGraphics.setColor(15769600);
    screenGraphics.fillRect(x, y, tmpBassSubFullValWidth + tmpModBonusSubBassSum, 7);

    setTrendColor(isBonus, modifier);
    screenGraphics.fillRect(x + tmpBassSubFullValWidth, y, tmpModBonusSubBassSum, 7);

    drawLineTriangle(x + tmpBassSubFullValWidth + tmpModBonusSubBassSum, y, x + tmpBassSubFullValWidth + tmpModBonusSubBassSum, y + 9 - 3, x + tmpBassSubFullValWidth + tmpModBonusSubBassSum + 4, y + 9 - 3);

    // The marker triangle sits at the base end when the modifier's sign agrees with isBonus,
    // otherwise at the end of the modified segment.
    if (((!isBonus) && (modifier > 0)) || ((isBonus) && (modifier < 0)))
    {
      screenGraphics.setColor(15769600);

      drawLineTriangle(x + tmpBassSubFullValWidth, y, x + tmpBassSubFullValWidth, y + 9 - 3, x + tmpBassSubFullValWidth + 4, y + 9 - 3);
    }
    else
    {
      screenGraphics.setColor(15769600);

      drawLineTriangle(x + tmpBassSubFullValWidth + tmpModBonusSubBassSum, y, x + tmpBassSubFullValWidth + tmpModBonusSubBassSum, y + 9 - 3, x + tmpBassSubFullValWidth + tmpModBonusSubBassSum + 4, y + 9 - 3);
    }

    screenGraphics.setClip(0, 0, 240, 320);
  }

  private static void drawTabBar(int y) {
    int selection = cursorState[2];

    sprites[6].drawFrame(screenGraphics, 29, 0, y + 0, 0);

    hudSprites[1].palette = 0;
    sprites[4].drawFrame(screenGraphics, 7, 0, y, 0);
    drawText(43, 1, 2, y + 2, 20);
    int tmpIndex = 4;
    // There are six tabs, 39 pixels apart from x 4. Each uses frame i * 2, plus 1 when selected.
    for (int i = 0; i <= 5; i++) {
      screenGraphics.setColor(i == selection ? 16287752 : 4347489);

      screenGraphics.fillRect(tmpIndex + 1, y + 25, 36, 31);
      sprites[12].palette = 0;
      sprites[12].drawFrame(screenGraphics, 12, tmpIndex, y + 25, 0);
      sprites[12].palette = (i == selection ? 0 : 1);
      sprites[12].drawFrame(screenGraphics, 0 + i * 2 + (selection == i ? 1 : 0), tmpIndex, y + 25, 0);
      tmpIndex += 39;
    }
    if (cursorState[2] == 5)
    {
      drawText(190, 0, 120, y + 60, 1);
    }
    else {
      drawText(iconIds[cursorState[2]], 0, 120, y + 60, 1);
    }
  }

  private static void updateState()
  {
    switch (menuState) {
    case 0:
    case 1:
      menuState = 1;
      // falls through
    case 2:
      menuState = 2;
      // A full redraw happens on a state's first frame or when championshipReady is set. The flag
      // is cleared only once stateTimer is non-zero, so a forced redraw also covers the next
      // frame.
      if ((stateTimer == 0) || (championshipReady) || (dialogResult == 0))
      {
        if ((stateTimer == 0) || (championshipReady) || (animFrame == 0))
        {
          drawMainScene(0);
          drawBottomPanel(279);

          drawHud(0);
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
          championshipReady = false;
        }
      }

      break;
    case 3:
    case 5:
      menuState = 5;
      if ((stateTimer == 0) || (championshipReady))
      {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);

        // Only tabs 0 to 4 have a list, so tab 5 leaves cursorState[3] as it is.
        if (cursorState[2] < 5)
        {
          cursorState[3] = carSetup[cursorState[2]];
        }

        drawMainScene(0);

        if (cursorState[2] < 5)
        {
          drawPageList(70, 0);
        }

        drawHud(0);
        drawTabBar(0);
        drawBottomPanel(279);
        if (cursorState[2] == 5)
        {
          drawBanner(188, false);
        }
        else if (isFlagSet(cursorState[2], cursorState[3]))
        {
          if (cursorState[3] != bonusCounts[cursorState[2]])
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
          championshipReady = false;
        }
      }
      else if (cellSelected)
      {
        // blink the selected entry
        hudSprites[1].palette = (blinkTimer % 4 < 2 ? 0 : 2);
        drawText(itemIcons[cursorState[2]][cursorState[3]], 1, 17, 100 + 18 * (cursorState[3] - pendingValue), 0);
      }

      break;
    default:
      break;
    }

    // After its duration, state 6 hands over to game state 17. The -1 becomes 0 through the
    // increment at the end.
    if ((menuState == 6) && (stateTimer >= LevelData.stateDurations[menuState]))
    {
      gameState = 17;
      menuState = 10;
      stateTimer = -1;
    }
    // A duration of -1 means the state never times out. The length check keeps larger states from
    // indexing past the table.
    if ((menuState < LevelData.stateDurations.length) && (stateTimer >= LevelData.stateDurations[menuState]) && (LevelData.stateDurations[menuState] != -1))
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

  private static void initAppVersion()
  {
    if (firstEntry)
    {
      // The credits start at the bottom edge of the 320-pixel screen and scroll up.
      textY = 320;

      String appVersion = ((MIDlet)GloftORDM.instance).getAppProperty("MIDlet-Version");
      if ((appVersion == null) || (appVersion.length() == 0)) {
        // A missing or empty MIDlet-Version falls back to "0.0.0". It is appended to credits entry
        // 304.
        appVersion = "0.0.0";
      }
      bitmapData = appVersion.getBytes();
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
    setClipRect(0, 0, 240, 320);
    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    screenGraphics.drawImage(logoImage, 120, logoY / 2, 3);
    drawBanner(190, true);

    setClipRect(0, 65, 240, 230);

    short gapH = hudSprites[0].metrics[1];
    short gapV = hudSprites[0].metrics[2];
    int frameTextY = textY;
    int prevLines = 0;

    for (int i = 303; i <= 407; i++)
    {
      // Drawing stops at the first entry below the screen.
      if (frameTextY > 320)
        break;
      byte[] creditInfo = Resources.getText(i);

      if (i == 304)
      {
        creditInfo = concat(creditInfo, bitmapData);
      }

      if (i == 303)
      {
        creditInfo = "Off-Road Dirt Motocross".toUpperCase().getBytes();
      }

      // Each entry starts below the previous one by that entry's line count times the line height
      // plus gap.
      frameTextY += (gapH + gapV) * prevLines + 0;
      if (frameTextY >= 0)
      {
        // lines starting with '-' use the other palette
        if (creditInfo[1] != 45)
        {
          hudSprites[0].palette = 1;
        }
        else hudSprites[0].palette = 0;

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
      if (altStartLabel)
      {
        Resources.stopSound();
      }

      altStartLabel = (!altStartLabel);
      if (altStartLabel)
      {
        Resources.playSound(9, 1);
      }

      break;
    case 1:
      altSecondLabel = (!altSecondLabel);
      if (altSecondLabel)
      {
        vibrate2(500);
      }

      break;
    case 2:
      altThirdLabel = (!altThirdLabel);
      // All eight low bits of hudDirty are set and a full redraw is forced, so every value is
      // redrawn in its other form.
      hudDirty |= 0xFF;
      championshipReady = true;
      // Exceptions from drawCounter are dropped so the toggle is still persisted below.
      try {
        if ((!trackReady) && (hitTimerB == 0))
        {
          drawCounter();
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

  private static void handleKeys()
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
          // selectedIndex wraps over the levelIds.length entries, 0 to 3.
          selectedIndex = (levelIds.length - 1);
        }
        championshipReady = true;
      }
      else if (keyStates[2] < 0)
      {
        selectedIndex += 1;
        if (selectedIndex > levelIds.length - 1)
        {
          selectedIndex = 0;
        }
        championshipReady = true;
      }
      else if (keyStates[14] < 0)
      {
        // The first back closes the dialog opened by action 4 and moves to the last entry. Only a
        // later back saves and leaves.
        if (dialogOpen)
        {
          dialogOpen = false;
          selectedIndex = (levelIds.length - 1);
        }
        else
        {
          persist(true);
          setScreen(11);
          menuState = 3;
          if (altStartLabel)
          {
            Resources.playSound(0, 1);
          }
        }
      } }
    else {
      needsRedraw = true;
      menuState = 1;
      handleMenuAction(selectedIndex);

      championshipReady = true;
    }
  }
}
