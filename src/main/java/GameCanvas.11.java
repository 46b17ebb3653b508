import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static boolean secondaryMenuFlag = false;
	static int globalCounter;
	static boolean selectPressed = false;
	static boolean resumeFlag = false;
	static int loadCounter = 0;
	static boolean firstRun = true;
	static boolean skipRequested = false;
	static int speedFactor = 1;
	static final int[] specialIds = {22, 24, 25, 27};
	static final int[] extraIds = {9, 11, 12};
	static final int[] levelOrder;
	/** 关卡数据: [3]排序值 [4]x [5]y [6]解锁分数 [8]图片 */
	static final int[][] levelTable;
	static final int[][] pathTable;
	static final int[][] linkTable;
	static final int[][] offsetTable;
	static final int[][] extraTable;
	static Graphics graphics;
	static byte[] keyStates;			// 按下的键
	static int frameCount;
	static long currentTime;			// 当前时间
	static int nextState;
	static int previousState;
	static int currentStage;
	/** 菜单状态 */
	static byte menuState;
	/** 菜单计时器 */
	static int stateTimer;
	static boolean redrawAll;
	static boolean stateChanged;
	static boolean showIntro;
	static long startTime;
	static long lastTime;
	static long pauseTime;
	static long[] timers;
	static String statusText;
	static boolean menuConfirmed;
	static int resourceSet;
	static boolean blinkDisabled;
	static Image menuBackground;
	static Image titleImage;
	static Image footerImage;
	static Image mapImage;
	static Image[] levelImages;
	static int selectedOption;
	static int firstVisibleOption;
	static byte[] saveData;
	static boolean shortcutEnabled;
	static int fadeCounter;
	static boolean menuFlag;
	static int savedProgress;
	static boolean bonusActive;
	static byte[] levelCleared;
	static int totalScore;
	static byte[] collectedItems;
	static byte[] levelUnlocked;
	static boolean unlockShown;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static byte[][] tileData;
	static Sprite[] fonts;
	static int loadIndex;
	static byte[][] layerData;
	static byte[][] objectData;
	static byte[][] eventData;
	static byte eventCount;
	static int[][] layerOffsets;
	static boolean restrictedMode;
	static int titleY;
	static Image pendingBackground;
	static boolean mapVisited;
	/**
	 * Recorded while options are drawn in step 4. The blinking marker is drawn only when it is
	 * non-zero.
	 */
	public static int blinkY;
	static int bonusCount;
	static int targetLevel;
	static boolean hintShown;
	static int subStage;

	private static boolean handleMenuInput() {
		// Steps past a hidden selection only once. It does not search until a visible option is
		// found.
		if (!isOptionVisible(selectedOption)) {
			selectedOption++;
		}
		int previousOption = selectedOption;
		// Coming back from state 6 without the intro skips straight to the fade step.
		if (!showIntro && previousState == 6 && menuState < 2) {
			menuState = 2;
			fadeCounter = 1;
		}
		if (menuState == 4) {
			if (keyStates[1] < 0) {
				stateTimer = 0;
				do {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = MenuConfig.optionCount - 1;
					}
				} while (!isOptionVisible(selectedOption));
				// When the selection leaves the top row going up, including the wrap to the
				// bottom, the window top follows it.
				if (previousOption == firstVisibleOption) {
					firstVisibleOption = selectedOption;
				}
			} else if (keyStates[2] < 0) {
				stateTimer = 0;
				do {
					selectedOption++;
					if (selectedOption > MenuConfig.optionCount - 1) {
						selectedOption = 0;
					}
				} while (!isOptionVisible(selectedOption));
				// 一页最多显示6个选项, 超出时向下滚动
				if (countVisibleOptions(firstVisibleOption, previousOption) == 6) {
					do {
						firstVisibleOption++;
						if (firstVisibleOption > MenuConfig.optionCount - 1) {
							firstVisibleOption = 0;
						}
					} while (!isOptionVisible(firstVisibleOption));
				}
			} else if (keyStates[11] < 0 && shortcutEnabled) {
				setState(43);
			}
			if (keyStates[5] < 0 || keyStates[13] < 0 || menuConfirmed || selectPressed) {
				selectPressed = false;
				int target;
				// A non-zero target, or a confirmation made elsewhere, is reported to the caller.
				// Only a zero target switches to state 9 here.
				if ((target = MenuConfig.optionTargets[selectedOption]) != 0) {
					return true;
				}
				if (menuConfirmed) {
					return true;
				}
				nextState = 9;
				stateChanged = true;
			}
		}
		return false;
	}

	/** 菜单选项是否可见 */
	private static boolean isOptionVisible(int option) {
		// Type 1 needs saved progress, type 4 needs isExtraUnlocked, and type 5 needs
		// Settings.extraEnabled. All other types are always visible.
		switch (MenuConfig.optionTypes[option]) {
			case 1:
				if (savedProgress == 0) {
					return false;
				}
				break;
			case 4:
				if (!isExtraUnlocked()) {
					return false;
				}
				break;
			case 5:
				if (!Settings.extraEnabled) {
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/** from 到 to 之间(循环)可见选项的数量, 参数越界返回 -1 */
	private static int countVisibleOptions(int from, int to) {
		// Counts visible options from "from" to "to", both inclusive, wrapping at optionCount.
		// Equal arguments give 1 or 0.
		if (from >= 0 && from <= MenuConfig.optionCount - 1 && to >= 0 && to <= MenuConfig.optionCount - 1) {
			int count = 0;
			int option = from;
			while (true) {
				if (isOptionVisible(option)) {
					count++;
				}
				if (option == to) {
					return count;
				}
				option = (option + 1) % MenuConfig.optionCount;
			}
		}
		return -1;
	}

	/**
	 * Passing false keeps menuBackground for a screen that returns to the menu.
	 */
	private static void releaseMenuImages(boolean releaseBackground) {
		if (releaseBackground) {
			menuBackground = null;
		}
		titleImage = null;
		footerImage = null;
		Resources.releaseAll();
	}

	private static void drawMenu(boolean advance) {
		// Setting stateTimer to 0 (as handleMenuInput does on navigation) makes steps 0 to 4 clear
		// and repaint the whole screen. After that, step 4 invalidates only the ticker strip.
		if (!menuConfirmed && (redrawAll || menuState < 5 && stateTimer == 0)) {
			graphics.setColor(0);
			invalidateRect(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
		}
		switch (menuState) {
			case 0:
				System.out.println("MENU_ONLY_BG");
				graphics.drawImage(menuBackground, 0, 0, 0);
				// Anchor 33 is HCENTER|BOTTOM. Anchor 3 below is HCENTER|VCENTER.
				graphics.drawImage(footerImage, 120, 318, 33);
				break;
			case 1:
				System.out.println("MENU_PRESS5");
				graphics.drawImage(menuBackground, 0, 0, 0);
				graphics.drawImage(footerImage, 120, 318, 33);
				graphics.drawImage(titleImage, 120, titleY / 2, 3);
				// The prompt shows during the first 256 of every 512 units of currentTime.
				if ((currentTime & 0x1ffL) <= 255L) {
					drawTextId(0, 0, 120, 305, 33);
				}
				if (!anyKeyPressed() && !skipRequested) {
					break;
				}
				skipRequested = false;
				fadeCounter = 1;
				advance = true;
				showIntro = false;
				break;
			case 2:
				{
					System.out.println("MENU_FADE");
					fadeCounter--;
					if (fadeCounter < 0) {
						advance = true;
						fadeCounter = 0;
					}
					int unused = 0;
					// The pending image is painted into menuBackground once and then cleared, so
					// it persists in later frames.
					if (pendingBackground != null) {
						menuBackground.getGraphics().drawImage(pendingBackground, 0, 0, 0);
						pendingBackground = null;
					}
					graphics.drawImage(menuBackground, 0, 0, 0);
					graphics.drawImage(titleImage, 120, titleY / 2, 3);
					break;
				}
			case 3:
				{
					System.out.println("MENU_ENTER_FRAME");
					if (Resources.currentMusic() < 0) {
						Resources.playMusic(0, 1);
					}
					graphics.drawImage(menuBackground, 0, 0, 0);
					int tickerY;
					// The ticker moves between y 320 and 290 during step 3. Step 4 keeps it at
					// 290.
					drawTicker(tickerY = easeValue(stateTimer, MenuConfig.stepDurations[3], 320, 290), false);
					if (Settings.extraEnabled && savedProgress != 0 && isExtraUnlocked()) {
						drawScrollingOptions();
					} else {
						drawOptionList();
					}
					graphics.drawImage(titleImage, 120, titleY / 2, 3);
					break;
				}
			case 4:
				{
					if (menuConfirmed) {
						break;
					}
					if (stateTimer != 0 && !redrawAll) {
						invalidateRect(0, 290, 240, 14);
					}
					graphics.drawImage(menuBackground, 0, 0, 0);
					drawTicker(290, true);
					if (stateTimer == 0 || redrawAll) {
						graphics.drawImage(titleImage, 120, titleY / 2, 3);
						graphics.drawImage(footerImage, 120, 318, 33);
						if (Settings.extraEnabled && savedProgress != 0 && isExtraUnlocked()) {
							drawScrollingOptions();
						} else {
							drawOptionList();
						}
						drawFooter(188, false);
						redrawAll = false;
					}
					int row;
					// 闪烁标记
					if (blinkY != 0 && !blinkDisabled && (row = countVisibleOptions(firstVisibleOption, 4) - 1) < 6) {
						graphics.setClip(197, blinkY + 0, 25, 12);
						if (frameCount % 6 < 3) {
							sprites[4].drawFrame(graphics, 13, 220, blinkY + 0, 0);
							break;
						}
						graphics.drawImage(menuBackground, 0, 0, 0);
						if (menuState == 4 && 4 == selectedOption) {
							System.out.println("else");
							drawGradientBar(0, 90 + row * 20 - 3, 200, 20, true);
						}
						graphics.setClip(0, 0, 240, 320);
					}
					break;
				}
			case 6:
				{
					System.out.println("MENU_CHANGESTATE");
					int target;
					// Targets 13 to 15 keep all menu images. Targets 17 and 19 release the title
					// and footer but keep the background. Every other target also drops the
					// background, and target 3 additionally frees pixelBuffer and the shared
					// sprite cache.
					if ((target = MenuConfig.optionTargets[selectedOption]) == 15) {
						setState(15);
						break;
					}
					if (target == 14) {
						setState(14);
						break;
					}
					if (target == 13) {
						setState(13);
						break;
					}
					if (target == 19) {
						releaseMenuImages(false);
						enterSubState(18, 19);
						secondaryMenuFlag = true;
						break;
					}
					if (target == 17) {
						releaseMenuImages(false);
						enterSubState(16, 17);
						mapVisited = false;
						break;
					}
					releaseMenuImages(true);
					if (target == 3) {
						prepareResources(4);
						pixelBuffer = null;
						Sprite.sharedCache = null;
					}
					setState(MenuConfig.optionTargets[selectedOption]);
					break;
				}
			default:
				break;
		}
		// A step advances when forced or when its timer reaches its duration. A duration of -1
		// never auto-advances. Steps at or past the end of stepDurations advance only when forced.
		if (advance || menuState < MenuConfig.stepDurations.length && stateTimer >= MenuConfig.stepDurations[menuState] && MenuConfig.stepDurations[menuState] != -1) {
			if (fadeCounter == -1) {
				fadeCounter = 0;
			}
			stateTimer = 0;
			menuState++;
		}
		stateTimer++;
	}

	/** 半透明渐变条 */
	private static void drawGradientBar(int x, int y, int width, int height, boolean leftToRight) {
		// Needs pixelBuffer to hold at least width*height ints; the call in drawMenu uses 200x20 =
		// 4000. Alpha runs from 50 to 200 along x in the pointing direction, and pixels beyond a
		// diagonal edge are fully transparent.
		for (int index = 0; index < width * height; index++) {
			int col = index % width;
			int row = index / width;
			int alpha;
			if (leftToRight) {
				if (col > width - row + 1) {
					alpha = 0;
				} else {
					alpha = linearValue(col, width, 50, 200);
				}
			} else if (col <= row + 1) {
				alpha = 0;
			} else {
				alpha = linearValue(col, width, 200, 50);
			}
			pixelBuffer[index] = 0xffeeee | (alpha & 0xff) << 24;
		}
		// When pointing leftward, x is the right edge of the bar.
		drawRgb(graphics, pixelBuffer, 0, width, leftToRight ? x : x - width, y, width, height, true);
	}

	private static void drawScrollingOptions() {
		int drawn = 0;
		int offsetX = 0;
		int y = 93;
		int option = firstVisibleOption;
		// Draws exactly six visible options, starting at firstVisibleOption and wrapping past the
		// last index. At least one option must be visible or this loop never ends.
		while (drawn < 6) {
			fonts[0].palette = 0;
			if (isOptionVisible(option)) {
				if (MenuConfig.optionTypes[option] == 5) {
					fonts[0].palette = 2;
				}
				if (option == selectedOption) {
					fonts[0].palette = 1;
				}
				if (menuState == 3) {
					// Each row's timer lags by its row index, so rows slide in one after another,
					// with 214 and 0 as the offset end points.
					offsetX = easeValue(stateTimer - drawn, MenuConfig.stepDurations[menuState] - MenuConfig.optionCount, 214, 0);
				}
				int x = 26 + offsetX;
				System.out.println(new StringBuffer().append("MENU_MAIN_NUM_OPTIONS=====").append(MenuConfig.optionCount).toString());
				if (menuState == 4 && option == selectedOption) {
					sprites[4].drawFrame(graphics, 10, 0, y - 3, 0);
				}
				drawTextId(MenuConfig.optionTypes[option], 0, x, y, 0);
				if (menuState == 4) {
					if (MenuConfig.optionTypes[option] == 5) {
						blinkY = y;
					} else if (MenuConfig.optionTypes[option] == 3) {
						fonts[1].palette = 0;
						// Anchor 24 is RIGHT|TOP, so the percentage ends at x 230.
						drawText(new StringBuffer().append(completionPercent()).append("%").toString(), 1, 230, y + 2, 24);
					}
				}
				drawn++;
				y += 32;
			}
			option = (option + 1) % MenuConfig.optionCount;
		}
		if (menuState == 4) {
			sprites[4].drawFrame(graphics, 2, 100, 90, 0);
			sprites[4].drawFrame(graphics, 5, 100, 270, 0);
		}
	}

	private static void drawOptionList() {
		int drawn = 0;
		int offsetX = 0;
		int y = 78;
		for (int option = 0; option < MenuConfig.optionCount; option++) {
			fonts[0].palette = 0;
			if (isOptionVisible(option)) {
				if (MenuConfig.optionTypes[option] == 5) {
					fonts[0].palette = 2;
				}
				if (option == selectedOption) {
					fonts[0].palette = 1;
				}
				if (menuState == 3) {
					offsetX = easeValue(stateTimer - drawn, MenuConfig.stepDurations[menuState] - MenuConfig.optionCount, 214, 0);
				}
				int x = 26 + offsetX;
				int textY = 90 + drawn * 20;
				System.out.println(new StringBuffer().append("MENU_MAIN_NUM_OPTIONS=====").append(MenuConfig.optionCount).toString());
				// 根据可见选项的组合画选中框
				if (menuState == 4 && option == selectedOption) {
					if (!Settings.extraEnabled && savedProgress == 0 && !isExtraUnlocked()) {
						System.out.println("11111111111111111111111111111111111");
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 102, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 128, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 182, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 211, 0);
						}
					}
					if (Settings.extraEnabled && savedProgress == 0 && !isExtraUnlocked()) {
						System.out.println("2222222222222222222222");
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(graphics, 10, 0, 127, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 181, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 236, 0);
						}
					}
					if (!Settings.extraEnabled && savedProgress != 0 && !isExtraUnlocked()) {
						System.out.println("333333333333333333333333333");
						if (option == 0) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 128, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 182, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 237, 0);
						}
					}
					if (!Settings.extraEnabled && savedProgress == 0 && isExtraUnlocked()) {
						System.out.println("444444444444444444444444444444444444");
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(graphics, 10, 0, 127, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 181, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 236, 0);
						}
					}
					if (Settings.extraEnabled && savedProgress != 0 && !isExtraUnlocked()) {
						System.out.println("5555555555555555555555555555555555555");
						if (option == 0) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 127, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 266, 0);
						}
					}
					if (!Settings.extraEnabled && savedProgress != 0 && isExtraUnlocked()) {
						System.out.println("6666666666666666666666666666666666");
						if (option == 0) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 127, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 252, 0);
						}
					}
					if (Settings.extraEnabled && savedProgress == 0 && isExtraUnlocked()) {
						System.out.println("777777777777777777777777777777");
						if (option == 1) {
							sprites[4].drawFrame(graphics, 10, 0, 75, 0);
						}
						if (option == 2) {
							sprites[4].drawFrame(graphics, 10, 0, 101, 0);
						}
						if (option == 3) {
							sprites[4].drawFrame(graphics, 10, 0, 127, 0);
						}
						if (option == 4) {
							sprites[4].drawFrame(graphics, 10, 0, 156, 0);
						}
						if (option == 5) {
							sprites[4].drawFrame(graphics, 10, 0, 181, 0);
						}
						if (option == 6) {
							sprites[4].drawFrame(graphics, 10, 0, 210, 0);
						}
						if (option == 7) {
							sprites[4].drawFrame(graphics, 10, 0, 236, 0);
						}
						if (option == 8) {
							sprites[4].drawFrame(graphics, 10, 0, 264, 0);
						}
					}
				}
				drawTextId(MenuConfig.optionTypes[option], 0, x, y, 0);
				if (menuState == 4) {
					if (MenuConfig.optionTypes[option] == 5) {
						blinkY = y;
					} else if (MenuConfig.optionTypes[option] == 3) {
						fonts[1].palette = 0;
						drawText(new StringBuffer().append(completionPercent()).append("%").toString(), 1, 230, textY - 0, 24);
					}
				}
				drawn++;
				y += 27;
			}
		}
	}

	/** 底部滚动说明文字 */
	private static void drawTicker(int y, boolean drawText) {
		graphics.setColor(0);
		graphics.fillRect(0, y, 240, 320 - y);
		sprites[4].drawFrame(graphics, 9, 0, y, 0);
		int textWidth;
		// The text moves 2 px per frame from x 248. The period is (textWidth + 250) / 2 frames, so
		// the text fully leaves the screen before restarting. Example: width 150 gives a period of
		// 200 frames, ending at x -150.
		int period = ((textWidth = fonts[1].stringWidth(Resources.getString(MenuConfig.optionTextIds[selectedOption]))) + 240 + 10) / 2;
		if (drawText) {
			fonts[1].palette = 0;
			drawTextId(MenuConfig.optionTextIds[selectedOption], 1, 248 - stateTimer % period * 2, y + 5, 0);
		}
	}

	/** 按方向找最近的关卡 */
	private static int findNearestLevel(int direction) {
		// Directions 0 and 2 look for smaller and larger x, ranked by x distance only. Directions
		// 1 and 3 look for smaller and larger y, ranked by x plus y distance. Ties go to the
		// lowest index. Finding nothing in direction 0 returns 4, and in direction 2 returns 1.
		// Finding nothing in direction 1 or 3 keeps selectedOption, because 999998 is below the
		// 999999 fill value.
		int[] distances = new int[5];
		for (int level = 0; level < distances.length; level++) {
			distances[level] = 999999;
		}
		int found = 0;
		switch (direction) {
			case 0:
				for (int level = 0; level < distances.length; level++) {
					if (levelTable[level][4] < levelTable[selectedOption][4]) {
						distances[level] = Math.abs(levelTable[level][4] - levelTable[selectedOption][4]);
						found++;
					}
				}
				if (found == 0) {
					return 4;
				}
				break;
			case 1:
				for (int level = 0; level < distances.length; level++) {
					if (levelTable[level][5] < levelTable[selectedOption][5]) {
						distances[level] = Math.abs(levelTable[level][4] - levelTable[selectedOption][4]) + Math.abs(levelTable[level][5] - levelTable[selectedOption][5]);
					}
				}
				break;
			case 2:
				for (int level = 0; level < distances.length; level++) {
					if (levelTable[level][4] > levelTable[selectedOption][4]) {
						distances[level] = Math.abs(levelTable[level][4] - levelTable[selectedOption][4]);
						found++;
					}
				}
				if (found == 0) {
					return 1;
				}
				break;
			case 3:
				for (int level = 0; level < distances.length; level++) {
					if (levelTable[level][5] > levelTable[selectedOption][5]) {
						distances[level] = Math.abs(levelTable[level][4] - levelTable[selectedOption][4]) + Math.abs(levelTable[level][5] - levelTable[selectedOption][5]);
					}
				}
				break;
			default:
				break;
		}
		int nearest = selectedOption;
		int bestDistance = 999998;
		for (int level = 0; level < distances.length; level++) {
			if (bestDistance > distances[level]) {
				nearest = level;
				bestDistance = distances[level];
			}
		}
		return nearest;
	}

	/** 分步加载资源 */
	private static void loadStep(int step) {
		// Runs one loading step per call, and menuState doubles as the step counter. A step that
		// throws is swallowed and menuState is not advanced, so the same step runs again on the
		// next call. Step 7 does nothing but advance. Step 15 returns without advancing, so
		// loading stays on it.
		try {
			System.out.println(new StringBuffer().append("FM : ").append(Runtime.getRuntime().freeMemory())
					.append(" Step : ").append(step).toString());
			collectGarbage();
			// menuState is the current loading step, shown against a total of 15.
			drawLoadingBar(0, 297, menuState, 15);
			switch (step) {
				case 0:
					{
						Resources.releaseAll();
						menuBackground = null;
						titleImage = null;
						footerImage = null;
						loadIndex = 0;
						Resources.open("/2");
						Resources.loadStrings(0, resourceSet);
						Resources.close();
						break;
					}
				case 1:
					loadData();
					loadLevels();
					loadSprites();
					break;
				case 2:
					{
						Resources.open("/7");
						mapImage = Resources.loadImage(18);
						levelImages = new Image[5];
						break;
					}
				case 3:
					menuBackground = Image.createImage(240, 320);
					menuBackground.getGraphics().drawImage(Resources.loadImage(16), 0, 0, 0);
					applyEffect(menuBackground, 2048);
					break;
				case 4:
					if (loadIndex < 5) {
						levelImages[loadIndex] = Resources.loadImage(levelTable[loadIndex][8]);
						levelImages[loadIndex] = scaleImage(levelImages[loadIndex], 240, 49);
						loadIndex++;
						// Undoing the advance makes step 4 repeat until all five level images are
						// loaded and scaled to 240x49. Resource "/7", opened in step 2, must stay
						// open until the close in step 5.
						menuState--;
					}
					break;
				case 5:
					{
						Resources.close();
						int unused = 0;
						tileData = new byte[20][];
						layerData = new byte[20][];
						layerOffsets = new int[20][];
						objectData = new byte[20][];
						eventData = new byte[23][];
						eventCount = 0;
						break;
					}
				case 6:
					{
						Resources.open("/4");
						loadSprite(7, false);
						for (int font = 0; font < 2; font++) {
							loadFont(font);
						}
						prepareResources(7);
						break;
					}
				case 8:
					loadSprite(6, true);
					break;
				case 9:
					loadSprite(12, true);
					break;
				case 10:
					loadSprite(9, true);
					break;
				case 11:
					loadSprite(11, true);
					break;
				case 12:
					loadSprite(10, true);
					break;
				case 13:
					loadSprite(4, true);
					break;
				case 14:
					loadSprite(8, true);
					Resources.close();
					break;
				case 15:
					bonusActive = false;
					hintShown = false;
					bonusCount = 0;
					// Picks the locked, uncleared, non-excluded level with the lowest sort value
					// in column 3. It is unlocked only if totalScore reaches its column 6 score
					// and no unlock has been shown yet. cheapestLevel stays 999999 when no
					// candidate exists, which the "< 5" test rejects.
					if (!isLevelExcluded(targetLevel) && (currentStage != 28 || subStage != 3)) {
						targetLevel = -1;
						int unused = 0;
						int lowestCost = 999999;
						int cheapestLevel = 999999;
						for (int level = 0; level < 5; level++) {
							if (levelUnlocked[level] == 0 && levelCleared[level] == 0 && levelTable[level][3] < lowestCost && !isLevelExcluded(level)) {
								lowestCost = levelTable[level][3];
								cheapestLevel = level;
							}
						}
						if (cheapestLevel < 5 && totalScore >= levelTable[cheapestLevel][6] && !unlockShown) {
							targetLevel = -1;
							levelUnlocked[cheapestLevel] = 1;
							unlockShown = true;
							graphics.setColor(0);
							graphics.fillRect(0, 0, 240, 320);
						}
					}
					updateProgress();
					if (targetLevel != -1) {
						saveData[1] = (byte) targetLevel;
					}
					// On the first visit with no target level, selection goes to option 3.
					// Otherwise it is restored from saveData[1].
					if (!mapVisited && targetLevel == -1) {
						selectedOption = 3;
						mapVisited = true;
						return;
					}
					selectedOption = saveData[1];
					return;
				default:
					break;
			}
			menuState++;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static boolean canUnlockLevel(int level) {
		if (totalScore >= levelTable[level][6]) {
			return true;
		}
		return false;
	}

	private static boolean isLevelExcluded(int level) {
		// A negative level, such as targetLevel -1, is never excluded. restrictedMode excludes
		// only level 4.
		if (level < 0) {
			return false;
		}
		if (restrictedMode) {
			if (4 == level) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static int countCollected() {
		int count = 0;
		for (int item = 0; item < 20; item++) {
			if (collectedItems[item] != 0) {
				count++;
			}
		}
		return count;
	}

	/** 每组4个, 前三个是否都已收集 */
	private static boolean isGroupPartlyComplete(int group) {
		// Group g covers items 4g to 4g+3; with 20 items the groups are 0 to 4. Unlike
		// isGroupComplete, an index out of range throws here.
		if (collectedItems[group * 4 + 0] != 0 && collectedItems[group * 4 + 1] != 0 && collectedItems[group * 4 + 2] != 0) {
			return true;
		}
		return false;
	}

	private static boolean isGroupComplete(int group) {
		try {
			// An index out of range counts as incomplete.
			if (collectedItems[group * 4 + 0] != 0 && collectedItems[group * 4 + 1] != 0 && collectedItems[group * 4 + 2] != 0 && collectedItems[group * 4 + 3] != 0) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
