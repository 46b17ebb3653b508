import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static int frameCount2, continueOption;
  /* Trava a troca de páginas do tutorial */
  static boolean pageLocked = false;
  static boolean paused = false;
  static int counter = 0;
  static boolean musicOn = true;
  static boolean selectPressed = false;
  static boolean dirty = false;
  /* Página atual do tutorial (1 a 8) */
  static int tutorialPage = 1;
  static final int[] bonusIndexes = {
    9, 11, 12};
  static final int[][] entryStats;
  /**
   * Sequências de teclas dos códigos secretos.
   */
  static final int[][] aTable;
  /* Posição atual em cada sequência de aTable */
  static int[] cameraTable;
  static boolean vibrationOn;
  static Graphics screenGraphics;
  static long lastFrameTime;
  static long frameStartTime;
  /**
   * Utilizados para capturar os valores do teclado.
   */
  static byte[] keyStates;
  static byte[] dataBufferB;
  /**
   * Indica que o jogo está suspenso.
   */
  static boolean busy;
  static long currentTime;
  static boolean started;
  static int blinkTimer;
  static int elapsedScale;
  private static long lastTickTime;

  /**
   * Esta variável recebe o tempo para verificar algumas coisas que precisam ser sicronizadas.
   */
  static long frameTime;
  public Image backBuffer = null;
  public static String statusText;
  static int gameState;
  static int previousState;
  static int colOffset;
  static int lastPressedKey;
  /* Estado de controle */
  static byte menuState;
  static int stateTimer;
  static boolean championshipReady;
  static boolean pauseRequested;
  static boolean hasPending;
  static boolean firstEntry;
  static boolean clearPending;
  static boolean canvasReady;
  static long startTime;
  static long lastTimeB;
  static long bestTime;
  static long[] timers;
  static int bonusTimer;
  static int selectedOption;
  static int dialogStyle;
  static int highlightedIndex;
  static int selectedIndex;
  static int firstIndex;
  static byte[] saveData;
  static boolean bonusPending;
  static boolean buttonHeld;
  static boolean cleared;
  static boolean infiniteBoost;
  static int loadStage;
  static boolean goalReached;
  static boolean trackReady;
  static int[] highScores;
  static int extraOptionCount;
  static int checkpointIndex;
  static int[] iconIds;
  static byte[] levelCounts;
  static int[][] itemIcons;
  static int[][] costs;
  static byte[][][] deltas;
  static int[] rowCounts;
  static byte[] bitFlags;
  static byte[] bonusCounts;
  static int[] bestScores2;
  static byte[] flags;
  static byte[] unlockFlags;
  static byte[] unlockFlags2;
  static byte[] laneTimers;
  static boolean altThirdLabel;
  static boolean altStartLabel;
  static boolean resultPending;
  static int score;
  static byte mode;
  static boolean bonusCollected;
  static boolean bonusAwarded;
  static boolean finished2;
  static int[] bestScores;
  static byte[] cellStamps;
  static byte[] keyStates2;
  static boolean hadPrize;
  static byte[] codes;
  static short[] bestTimes;
  static int flashCounter;
  static Sprite[] sprites;
  static Sprite[] altTextures;
  static int[] pixelBuffer;
  static Sprite[] hudSprites;
  static long[] deadlines;
  static int[] menuIndexMap;
  static int bounceTimer;
  static boolean fastMode;
  static int comboTimer;
  static Actor player;
  static int finishDistance;
  static boolean bossMode;
  static boolean fadeOut;
  static int savedKeyState;
  public static byte[] decodeKeys;
  static int activeMode;

  /**
   * Desenha uma página de texto (linhas 130 a 157).
   * @param page página (1 a 3)
   */
  private static void drawLowerTextPage(int page) {
    // Page numbers outside 1 to 3 draw nothing.
    hudSprites[0].palette = 0;
    switch (page) {
      case 1:
        drawText(130, 0, 120, 105, 17);
        drawText(131, 0, 120, 120, 17);
        drawText(132, 0, 120, 135, 17);
        drawText(133, 0, 120, 157, 17);
        drawText(134, 0, 120, 172, 17);
        drawText(135, 0, 120, 200, 17);
        drawText(136, 0, 120, 215, 17);
        break;
      case 2:
        drawText(139, 0, 120, 102, 17);
        drawText(140, 0, 120, 115, 17);
        drawText(141, 0, 120, 129, 17);
        drawText(137, 0, 120, 151, 17);
        drawText(138, 0, 120, 165, 17);
        drawText(142, 0, 120, 179, 17);
        drawText(143, 0, 120, 193, 17);
        drawText(144, 0, 120, 207, 17);
        drawText(145, 0, 120, 221, 17);
        drawText(146, 0, 120, 235, 17);
        drawText(147, 0, 120, 249, 17);
        break;
      case 3:
        drawText(148, 0, 120, 102, 17);
        drawText(149, 0, 120, 115, 17);
        drawText(150, 0, 120, 128, 17);
        drawText(151, 0, 120, 140, 17);
        drawText(152, 0, 120, 155, 17);
        drawText(153, 0, 120, 172, 17);
        drawText(154, 0, 120, 188, 17);
        drawText(155, 0, 120, 204, 17);
        drawText(156, 0, 120, 229, 17);
        drawText(157, 0, 120, 249, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Desenha uma página de texto (linhas 53 a 80).
   * @param page página (1 a 3)
   */
  private static void drawUpperTextPage(int page) {
    // Page numbers outside 1 to 3 draw nothing.
    hudSprites[0].palette = 0;
    switch (page) {
      case 1:
        drawText(53, 0, 120, 72, 17);
        drawText(54, 0, 120, 85, 17);
        drawText(55, 0, 120, 98, 17);
        drawText(56, 0, 120, 110, 17);
        drawText(57, 0, 120, 125, 17);
        drawText(58, 0, 120, 142, 17);
        drawText(59, 0, 120, 158, 17);
        break;
      case 2:
        drawText(62, 0, 120, 72, 17);
        drawText(63, 0, 120, 85, 17);
        drawText(64, 0, 120, 98, 17);
        drawText(60, 0, 120, 110, 17);
        drawText(61, 0, 120, 125, 17);
        drawText(65, 0, 120, 142, 17);
        drawText(66, 0, 120, 158, 17);
        drawText(67, 0, 120, 171, 17);
        drawText(68, 0, 120, 184, 17);
        drawText(69, 0, 120, 197, 17);
        drawText(70, 0, 120, 210, 17);
        break;
      case 3:
        drawText(71, 0, 120, 72, 17);
        drawText(72, 0, 120, 85, 17);
        drawText(73, 0, 120, 98, 17);
        drawText(74, 0, 120, 110, 17);
        drawText(75, 0, 120, 125, 17);
        drawText(76, 0, 120, 142, 17);
        drawText(77, 0, 120, 158, 17);
        drawText(78, 0, 120, 171, 17);
        drawText(79, 0, 120, 184, 17);
        drawText(80, 0, 120, 197, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Desenha uma página do tutorial de controles, com as setas de navegação.
   * @param page página (1 a 8)
   */
  private static void drawTutorialPage(int page) {
    // The clip is reset to the full 240x320 screen. Anchor 20 is TOP|LEFT for images, and 17 is
    // TOP|HCENTER, so text centres at x 120.
    screenGraphics.setClip(0, 0, 240, 320);
    switch (page) {
      case 1:
        // Images are loaded on every draw; if either fails, this page's caption is skipped as
        // well.
        try {
          Image image = Image.createImage("/rightTurn.png");
          Image mask = Image.createImage("/maskTurn.png");
          screenGraphics.drawImage(image, 100, 202, 20);
          screenGraphics.drawImage(mask, 160, 137, 20);
          drawText(44, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 2:
        try {
          Image image = Image.createImage("/leftTurn.png");
          Image mask = Image.createImage("/maskTurn.png");
          screenGraphics.drawImage(image, 90, 202, 20);
          screenGraphics.drawImage(mask, 0, 137, 20);
          drawText(45, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 3:
        try {
          Image image = Image.createImage("/rightDrift.png");
          Image mask = Image.createImage("/maskDrift.png");
          screenGraphics.drawImage(image, 100, 219, 20);
          screenGraphics.drawImage(mask, 160, 47, 20);
          drawText(46, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 4:
        try {
          Image image = Image.createImage("/leftDrift.png");
          Image mask = Image.createImage("/maskDrift.png");
          screenGraphics.drawImage(image, 85, 219, 20);
          screenGraphics.drawImage(mask, 0, 47, 20);
          drawText(47, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 5:
        try {
          Image image = Image.createImage("/rightKick.png");
          Image mask = Image.createImage("/maskKick.png");
          screenGraphics.drawImage(image, 100, 187, 20);
          screenGraphics.drawImage(mask, 160, 219, 20);
          drawText(48, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 6:
        try {
          Image image = Image.createImage("/leftKick.png");
          Image mask = Image.createImage("/maskKick.png");
          screenGraphics.drawImage(image, 101, 192, 20);
          screenGraphics.drawImage(mask, 0, 219, 20);
          drawText(49, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 7:
        try {
          Image image = Image.createImage("/boost.png");
          Image mask = Image.createImage("/maskBoost.png");
          screenGraphics.drawImage(image, 110, 182, 20);
          screenGraphics.drawImage(mask, 110, 46, 20);
          drawText(50, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      case 8:
        try {
          Image image = Image.createImage("/brake.png");
          Image mask = Image.createImage("/maskBrake.png");
          screenGraphics.drawImage(image, 100, 172, 20);
          screenGraphics.drawImage(mask, 105, 248, 20);
          drawText(51, 0, 120, 80, 17);
        }
        catch (Exception ex) {
        }
        break;
      default:
        break;
    }
    // The left arrow shows only after page 1, the right arrow only before page 8.
    if (page > 1) {
      drawArrow(2, 160, true, 1);
    }
    if (page < 8) {
      drawArrow(238, 160, true, 0);
    }
  }

  /**
   * Trata as teclas na tela do tutorial.
   */
  private static void updateTutorial() {
    // Page keys are ignored while fire or the left soft key reports a release, or while pageLocked
    // is set. Fire advances only on its first held frame; left and right act on release. The page
    // stays within 1 to 8.
    if (keyStates[5] >= 0 && keyStates[13] >= 0 && !pageLocked) {
      if (keyStates[14] < 0) {
        setScreen(47);
      }
      else if (keyStates[3] < 0) {
        if (tutorialPage > 1) {
          tutorialPage--;
        }
      }
      else if (keyStates[5] == 1) {
        if (tutorialPage < 8) {
          tutorialPage++;
        }
      }
      else if (keyStates[4] < 0 && tutorialPage < 8) {
        tutorialPage++;
      }
    }
    if (keyStates[13] < 0) {
      System.out.println("SoftOk()");
    }
  }

  static void vibrate(int duration) {
    // Runs only when vibration is enabled; the duration is in milliseconds.
    if (vibrationOn) {
      try {
        Display.getDisplay(GloftORDM.instance).vibrate(duration);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  GameCanvas() {
    try {
      this.backBuffer = Image.createImage("/keys_dpad.png");
    }
    catch (Exception e) {
      System.out.println("  ------ " + e);
    }
    try {
      initGame();
      ResourceLoader.open("/6");
      // Sounds 0 to 9 are loaded. Any failure here or in initGame is ignored and startup
      // continues.
      for (int i = 0; i < 10; i++) {
        ResourceLoader.loadSound(i);
      }
      ResourceLoader.close();
    }
    catch (Exception e) {
    }
    // Both 15-slot tables are indexed by the values mapKeyCode returns.
    keyStates = new byte[15];
    dataBufferB = new byte[15];
    // setScreen stores the old state as previous, so previousState is reset to -1 right after.
    setScreen(1);
    previousState = -1;
    colOffset = -1;
    lastPressedKey = -1;
    menuState = 0;
    championshipReady = true;
    setFullScreenMode(true);
    canvasReady = true;
  }

  public final void hideNotify() {
    pauseGame();
  }

  public final void showNotify() {
    resumeGame();
  }

  private static void pauseGame() {
    // A second hide, or one arriving before renderFrame has consumed the pending resume, is
    // ignored.
    if (busy || pauseRequested) {
      return;
    }
    busy = true;
    championshipReady = true;

    clearKeyStates();
    try {
      // The playing sound is remembered so resumeGame can restart it.
      savedKeyState = ResourceLoader.getCurrentSound();
      ResourceLoader.stopSound();
    }
    catch (Exception exception) {
    }
  }

  private static void resumeGame() {
    if (!busy) {
      return;
    }

    championshipReady = true;
    pauseRequested = true;
    clearKeyStates();

    // The tick clock restarts so the first frame after resume measures from now, not from the
    // pause.
    lastTickTime = System.currentTimeMillis();
    lastFrameTime = lastTickTime;

    // dialogStyle 1 defaults the selection to option 0; any other style defaults to option 1.
    selectedOption = (dialogStyle == 1) ? 0 : 1;

    try {
      // Below state 40 the saved sound restarts unless it is sound 9. From 44 up, sound stays
      // stopped, and 40 to 43 leave it as is. savedKeyState is cleared only in the first branch.
      if (gameState < 40) {
        if (savedKeyState >= 0 && savedKeyState != 9) {
          ResourceLoader.playSound(savedKeyState, 1);
        }
        savedKeyState = -1;
      }
      else if (gameState >= 44) {
        ResourceLoader.stopSound();
      }
    }
    catch (Exception exception) {}
    busy = false;
  }

  static void stopGame() {
    // A negative state ends the loop in run, which then shuts the MIDlet down.
    gameState = -1;
  }

  public final void run() {
    try {
      setCommandListener(null);
      started = true;
      while (gameState >= 0) {
        System.currentTimeMillis();

        // If more than 2 s passed since the last loop start in one of the listed play states, a
        // pause and resume cycle restarts timing and clears keys. A frameStartTime of -1 skips
        // this.
        if ( (System.currentTimeMillis() - frameStartTime) > 2000) {
          selectedOption = (dialogStyle == 1) ? 0 : 1;

          if (frameStartTime != -1 && ( (gameState >= 10 && gameState <= 34) || (gameState >= 37 && gameState <= 48) || gameState == 50)) {
            pauseGame();
            resumeGame();
          }
        }

        frameStartTime = System.currentTimeMillis();

        if (busy) {
        }
        else {
          lastFrameTime = System.currentTimeMillis();
          repaint();

          // Sleeps in 100 ms steps until at least 50 ms have passed since the repaint request.
          while (System.currentTimeMillis() - lastFrameTime < 50) {
            System.out.println("robin here");
            Thread.sleep(100);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Reached once gameState is negative or the loop threw; the MIDlet is then shut down.
    GloftORDM.instance.destroyApp(true);
    GloftORDM.instance.notifyDestroyed();
    GloftORDM.instance = null;
    try {
      setCommandListener(null);
      started = true;
      if (gameState < 0) {
        GloftORDM.instance.destroyApp(true);
        GloftORDM.instance.notifyDestroyed();
        GloftORDM.instance = null;
        return;
      }
      if (busy) {
      }
      else {
        lastFrameTime = System.currentTimeMillis();
        repaint();
        GloftORDM.display.callSerially(this);
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics graphics) {
    renderFrame(graphics);
    // Status text longer than 30 characters is cleared.
    if (statusText.length() > 30) {
      statusText = "";
    }
    graphics.setColor(0xffffff);
    graphics.drawString("" + statusText, 1, 0, Graphics.TOP | Graphics.LEFT);
    try {
      // The key image is drawn at y 320, below the 240x320 area; a draw failure is ignored.
      graphics.drawImage(backBuffer, 0, 320, Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception e) {}
  }

  /**
   * Executa e desenha o estado atual do jogo.
   * @param paramGraphics Gráficos para carregar na tela.
   */
  private static void renderFrame(Graphics paramGraphics) {
    if (!GameCanvas.started)
      return;

    if (GameCanvas.busy)
      return;

    // A resume is seen as hasPending for exactly one frame, then cleared.
    GameCanvas.hasPending = GameCanvas.pauseRequested;
    GameCanvas.pauseRequested = false;

    GameCanvas.currentTime = System.currentTimeMillis();
    GameCanvas.elapsedScale = (int) (GameCanvas.currentTime - GameCanvas.lastTickTime);
    GameCanvas.lastTickTime = GameCanvas.currentTime;

    // The step is capped at 819 ms so a long stall does not advance timers in one huge jump.
    if (GameCanvas.elapsedScale > 819) {
      GameCanvas.elapsedScale = 819;
    }

    frameTime = frameTime + GameCanvas.elapsedScale;
    GameCanvas.blinkTimer++;
    try {
      GameCanvas.screenGraphics = paramGraphics;
      // Exceptions from the current state are swallowed so the frame task, key aging and
      // first-entry flag below still run every frame.
      runCurrentState();
    }
    catch (Exception exception) {
    }
    System.currentTimeMillis();
    Runtime.getRuntime().freeMemory();

    FrameTask.update();

    // Key aging runs after the state logic, so a state sees each press or release on the following
    // frame.
    updateKeyStates();

    // firstEntry is true for the whole frame after a setScreen call, letting a state run its setup
    // once.
    GameCanvas.firstEntry = GameCanvas.clearPending;
    GameCanvas.clearPending = false;

  }

  /**
   * Esta rotina captura o valor do teclado.
   * @param keyCode O valor do keycode para especificar qual foi a tecla pressionada.
   */
  protected final synchronized void keyPressed(int keyCode) {
    System.out.println("keyCode" + keyCode);
    byte key = mapKeyCode(keyCode);

    // Each code keeps its own position in cameraTable. A matching key advances it, and completing
    // the sequence resets it to 0 and applies the code. Any other key resets it to 0 without
    // checking whether that key starts the sequence again.
    for (int i = 0; i < aTable.length; i++) {
      if (aTable[i][ (GameCanvas.cameraTable[i])] == key) {
        GameCanvas.cameraTable[i] = GameCanvas.cameraTable[i] + 1;
        if (GameCanvas.cameraTable[i] == aTable[i].length) {
          GameCanvas.cameraTable[i] = 0;
          switch (i) {
            case 0:
              System.out.println("zzzzzzzzzzzzzzzzzzzzz");
              GameCanvas.bonusPending = !GameCanvas.bonusPending;
              System.out.println("");
              break;
            case 1:
              System.out.println("zzzzzzzzzzzzzzzzzz");
              for (int j = 0; j < 5; j++) {
                GameCanvas.unlockFlags[j] = 1;
                GameCanvas.laneTimers[j] = 1;
                for (int k = 0; k < 4; k++) {
                  GameCanvas.cellStamps[j * 4 + k] = 1;
                }
              }
              for (int j = 0; j < 5; j++) {
                GameCanvas.bitFlags[j] = -1;
              }
              GameCanvas.unlockFlags2[0] = 1;
              GameCanvas.unlockFlags2[1] = 1;
              GameCanvas.mode = 1;
              break;
            case 2:
              System.out.println("zzzzzzzzzzzzzzzzzzzz");
              GameCanvas.cleared = !GameCanvas.cleared;
              GameCanvas.infiniteBoost = false;
              break;
            case 3:
              System.out.println("zzzzzzzzzzzzzzzzzzz");
              GameCanvas.infiniteBoost = !GameCanvas.infiniteBoost;
              GameCanvas.cleared = false;
              break;
            case 4:
              System.out.println("zzzzzzzzzzzzzzzzzzz");
              for (int j = 0; j < 5; j++) {
                GameCanvas.cellStamps[j] = 1;
              }
              break;
            case 5:
              System.out.println("zzzzzzzzzzzzzzzzzz");
              GameCanvas.player.distance = GameCanvas.finishDistance + 1;
              break;
            case 6:
              GameCanvas.buttonHeld = !GameCanvas.buttonHeld;
              break;
            default:
              break;
          }
        }
      }
      else {
        GameCanvas.cameraTable[i] = 0;
      }
    }

    // A press for a key already held is ignored so its frame count keeps running.
    if (GameCanvas.dataBufferB[key] > 0) {
      return;
    }

    // Only one key counts as held: every other held key is turned into a release before this one
    // starts at 1.
    for (int i = 0; i < 15; i++) {
      if (GameCanvas.dataBufferB[i] > 0) {
        if (key != i) {
          GameCanvas.dataBufferB[i] = (byte) (GameCanvas.dataBufferB[i] * -1);
        }
      }
    }
    GameCanvas.dataBufferB[key] = 1;
  }

  protected final void keyRepeated(int keyCode) {
  }

  protected final synchronized void keyReleased(int keyCode) {
    byte key = mapKeyCode(keyCode);
    // Only a held (positive) key is flipped; releasing a key that is idle or already marked
    // released changes nothing.
    if (GameCanvas.dataBufferB[key] > 0) {
      GameCanvas.dataBufferB[key] = (byte) (GameCanvas.dataBufferB[key] * -1);
    }
  }

  /**
   * Returns a slot in the 15-entry key tables: 13 and 14 for the soft keys, 1 to 5 for directions
   * and fire, 6 to 12 for the other keypad keys, and 0 for anything unmapped. Explicit codes win
   * over game actions, and the digit table is only reached when no game action matched.
   */
  private static byte mapKeyCode(int keyCode) {
    switch (keyCode) {
      case -6:
        return 13;
      case -7:
        return 14;
      case 11:
        return 14;
    }
    try {
      // getGameAction throws IllegalArgumentException for an invalid key code; the catch lets the
      // fallback table below still run.
      int action = GloftORDM.canvas.getGameAction(keyCode);
      switch (action) {
        case GameCanvas.UP:
          return 1;
        case GameCanvas.LEFT:
          return 3;
        case GameCanvas.RIGHT:
          return 4;
        case GameCanvas.DOWN:
          return 2;
        case GameCanvas.FIRE:
          return 5;

      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    switch (keyCode) {
      case 1:
        return 1;
      case 2:
        return 3;
      case 5:
        return 4;
      case 6:
        return 2;
      case '#':
        return 12;
      case '*':
        return 11;
      case '0':
        return 6;
      case '1':
        return 7;
      case '2':
        return 1;
      case '3':
        return 8;
      case '4':
        return 3;
      case '5':
        return 5;
      case '6':
        return 4;
      case '7':
        return 9;
      case '8':
        return 2;
      case '9':
        return 10;
      default:
        break;
    }
    return 0;
  }

  /**
   * Atualiza a tabela de estados do teclado.
   */
  private static void updateKeyStates() {
    for (int i = 0; i < 15; i++) {
      GameCanvas.keyStates[i] = GameCanvas.dataBufferB[i];
      if (GameCanvas.dataBufferB[i] == 0) {
        continue;
      }
      if (GameCanvas.dataBufferB[i] < 0) {
        GameCanvas.dataBufferB[i] = 0;
        continue;
      }
      // The count stops at 126 so a long hold never overflows the byte. Buffer values: 0 is idle,
      // a positive value counts frames held (1 on the first frame), and a negative value reports a
      // release for exactly one frame before it is cleared.
      if (GameCanvas.dataBufferB[i] < 126) {
        GameCanvas.dataBufferB[i]++;
        // transferir a tecla pressionada para teclas soltas
        if (i >= 13) {
          // Soft keys 13 and 14 are negated right after counting, so they show 1 for one frame and
          // a release on the next, even while still held. Example: pressing key 13 stores 1; the
          // next pass reports 1 and stores -2; the pass after reports -2 and stores 0.
          GameCanvas.dataBufferB[i] = (byte) (GameCanvas.dataBufferB[i] * -1);
        }
      }
    }
  }

  private static void clearKeyStates() {
    // Dropping pending presses keeps a key held across a pause from acting after it.
    for (int i = 0; i < 15; i++) {
      GameCanvas.keyStates[i] = 0;
      GameCanvas.dataBufferB[i] = 0;
    }
  }

  /**
   * Slot 0 holds unmapped keys and is skipped. Returns true when any other key reports a release
   * (negative) this frame.
   */
  private static boolean anyKeyHeld() {
    for (int i = 1; i < 15; i++) {
      if (GameCanvas.keyStates[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the gamestate to screen.
   *  @param screen id
   */
  private static void setScreen(int screen) {
    // Only one level of history is kept, so returning twice swaps between the last two screens.
    previousState = gameState;
    gameState = screen;

    menuState = 0;
    selectedIndex = 0;

    // Moves to the first selectable entry, wrapping past LevelData.count - 1 to 0. At least one
    // entry must be selectable or this scan never ends.
    if (screen == 11) {
      while (!isSelectable(selectedIndex)) {
        selectedIndex++;
        if (selectedIndex > (LevelData.count - 1)) {
          selectedIndex = 0;
        }
      }
    }

    if (screen == 11) {
      firstIndex = selectedIndex;
    }

    stateTimer = 0;
    championshipReady = true;
    clearPending = true;

    if (screen == 49) {
      flashCounter = 0;
      fadeOut = true;

    }

  }

  /**
   * Sets the screen and stores the screen to go to next.
   * @param screen screen
   * @param next next screen
   */
  static void setScreenDelayed(int screen, int next) {
    setScreen(screen);
    // Read back by applyNextScreen; -1 until first set.
    colOffset = next;
  }

  private static void applyNextScreen() {
    setScreen(colOffset);
  }

  /**
   * Returns to previous screen.
   */
  private static void returnToPreviousScreen() {
    setScreen(previousState);
  }

  private static void initGame() throws Exception {

    comboTimer = 0;
    bounceTimer = 0;
    startTime = 0;
    lastTimeB = 0;
    bestTime = 0;
    timers = new long[3];
    bonusTimer = 0;
    Actor.count = 0;
    goalReached = false;
    fastMode = false;
    trackReady = true;
    activeMode = -1;
    sprites = new Sprite[23];
    altTextures = new Sprite[0];
    hudSprites = new Sprite[3];
    pixelBuffer = new int[14000];
    // All sprites share this pixel buffer.
    Sprite.buffer = pixelBuffer;
    codes = new byte[3];
    unlockFlags = new byte[5];
    laneTimers = new byte[5];
    unlockFlags2 = new byte[2];
    bestTimes = new short[5];
    flags = new byte[13];
    saveData = new byte[5];
    bitFlags = new byte[5];
    bonusCounts = new byte[5];
    decodeKeys = new byte[5];
    cellStamps = new byte[20];
    bestScores = new int[20];
    keyStates2 = new byte[5];
    highScores = new int[22];
    deadlines = new long[7];
    menuIndexMap = new int[7];
    initMenuState();
    bestScores2 = new int[4];
    highlightedIndex = -1;
    ResourceLoader.init();
    altStartLabel = false;
    resultPending = false;
    // resetState writes into the arrays allocated above, so it must stay after them.
    resetState();
    loadStage = 0;
    Settings.init(GloftORDM.instance);
    String url = GloftORDM.instance.getAppProperty("URL-IGE");
    // bossMode is set when the URL-IGE property exists and is not "0" after trimming.
    bossMode = url != null && url.trim().compareTo("0") != 0;

  }

  private static void resetState() {

    GameCanvas.score = 1000;
    saveData[1] = 3;
    saveData[2] = 0;
    saveData[0] = 0;
    saveData[3] = 0;
    saveData[4] = 0;
    hadPrize = false;
    finished2 = false;
    for (int i = 0; i < 5; i++) {
      GameCanvas.bonusCounts[i] = 0;

      if (i != 0) {
        GameCanvas.bitFlags[i] = 1;
      }
      else {
        GameCanvas.bitFlags[i] = -1;
      }
    }

    for (int i = 0; i < GameCanvas.cellStamps.length; i++) {
      GameCanvas.cellStamps[i] = 0;
    }

    for (int i = 0; i < flags.length; i++) {
      GameCanvas.flags[i] = 0;
    }

    GameCanvas.flags[0] = -1;
    GameCanvas.flags[1] = -1;

    for (int i = 0; i < bestScores.length; i++) {
      GameCanvas.bestScores[i] = 0;
    }

    for (int i = 0; i < 3; i++) {
      GameCanvas.codes[i] = 0;
    }

    for (int i = 0; i < 5; i++) {
      GameCanvas.bestTimes[i] = 1;
    }

    altThirdLabel = true;

    for (int i = 0; i < GameCanvas.unlockFlags.length; i++) {
      // An entry starts unlocked only when its fourth stat is 0.
      GameCanvas.unlockFlags[i] = (byte) (entryStats[i][3] == 0 ? 1 : 0);
      GameCanvas.laneTimers[i] = (byte) 0;
    }

    GameCanvas.unlockFlags2[0] = 1;
    GameCanvas.unlockFlags2[1] = 0;
    extraOptionCount = 0;
    checkpointIndex = 0;
    GameCanvas.mode = 0;
    GameCanvas.bonusCollected = false;
    GameCanvas.bonusAwarded = false;

  }

  private static void loadTracks() throws Exception {
    int i, j;
    ResourceLoader.open("/0");
    ResourceLoader.openEntry(5);
    rowCounts = new int[4];
    for (i = 0; i < rowCounts.length; i++) {
      // Each stored byte is scaled by 10, so 5 becomes 50.
      rowCounts[i] = 10 * ResourceLoader.readByte();
    }
    iconIds = new int[5];
    levelCounts = new byte[5];
    itemIcons = new int[iconIds.length][];
    costs = new int[iconIds.length][];
    deltas = new byte[iconIds.length][][];
    // Per item the record is a short id and a byte level count (at least 1), then a short icon for
    // level 0. Each higher level adds a short whose low 12 bits are the icon, an int cost, and a
    // short of four 4-bit magnitudes. Level 0 keeps cost and deltas of 0.
    for (i = 0; i < iconIds.length; i++) {
      iconIds[i] = ResourceLoader.readShort();
      levelCounts[i] = (byte) ResourceLoader.readByte();
      itemIcons[i] = new int[levelCounts[i]];
      deltas[i] = new byte[levelCounts[i]][4];
      costs[i] = new int[levelCounts[i]];
      itemIcons[i][0] = ResourceLoader.readShort();
      for (j = 1; j < levelCounts[i]; j++) {
        int v = ResourceLoader.readShort();
        itemIcons[i][j] = v & 0xfff;
        costs[i][j] = ResourceLoader.readInt();
        // os 4 bits altos indicam o sinal de cada valor
        int neg = v >> 12;
        v = ResourceLoader.readShort();
        for (int k = 0; k < 4; k++) {
          // Example: mask 2 with magnitudes 0x0312 gives deltas {2, -1, 3, 0}; each magnitude is 0
          // to 15.
          deltas[i][j][k] = (byte) (v >> k * 4 & 0xf);
          if ( (neg >> k & 1) != 0) {
            deltas[i][j][k] = (byte) -deltas[i][j][k];
          }
        }
      }
    }
    ResourceLoader.close();
  }

  /**
   * After this, computeTotals cannot run until loadTracks runs again.
   */
  private static void unloadTracks() {
    rowCounts = null;
    iconIds = null;
    levelCounts = null;
    itemIcons = null;
    costs = null;
    deltas = null;
  }

  private static int getCarType(int i) {
    // Returns 35 for a value below 30 or exactly 999, 36 for 30 to 49, and 37 otherwise.
    return entryStats[i][3] < 30 || entryStats[i][3] == 999 ? 35 : entryStats[i][3] < 50 ? 36 : 37;
  }

  /**
   * Sums the four deltas of each of the 5 items at its chosen level, then scales each total to
   * (total * rowCounts) << 12, divided by 10000. Example: total 3 with rowCount 50 gives 614400,
   * then 61. Needs loadTracks first and levels[i] below levelCounts[i].
   */
  private static void computeTotals(int[] totals, byte[] levels) {
    for (int k = 0; k < 4; k++) {
      totals[k] = 0;
    }
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 4; j++) {
        totals[j] += deltas[i][levels[i]][j];
      }
    }
    for (int l = 0; l < 4; l++) {
      totals[l] = totals[l] * rowCounts[l] << 12;
      totals[l] /= 10000;
    }
  }
}
