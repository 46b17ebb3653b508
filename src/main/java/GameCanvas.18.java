import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static boolean listTouchEnabled = false;
	static int storedValue;
	static int storedCount;
	static boolean optionFlag = false;
	static boolean enabledFlag = true;
	static boolean touchConfirmed = false;
	static int stepCount = 1;
	static final int[] pauseOptions = {1, 4, 3, 2, 5, 6};
	static final int[] settingsOptions = {9, 11, 12};
	static final int[] lookupTable;
	static byte[] keyValues;
	static int gameState;
	static int stateValue;
	static byte subState;
	static int subStateTimer;
	static boolean optionTouched;
	static int choiceIndex;
	static int[] optionIndex;
	static boolean[] optionChanged;
	static int menuIndex;
	static int menuScroll;
	static boolean rowFlag;
	static int posX;
	static int posY;
	static int sizeX;
	static int sizeY;
	static boolean drawFlag;
	static int frameCount;
	static int extraItems;
	static int timerValue;
	static int delayValue;
	static int[] intBuffer;
	static byte[] byteBuffer;
	static int[][] tileGrid;
	static int[][] tileGridAlt;
	static byte[][][] layerData;
	static int[] layerOffsets;
	static boolean layerDirty;
	static byte[] mapData;
	static byte[] mapFlags;
	static byte[] mapTypes;
	static short[][] shortTable;
	static boolean highSpeed;
	static int[] pixelBuffer;
	static int[][] particles;
	static int previousMenuIndex;
	public static int imageIndex;
	static boolean dialogHidden;
	static int destinationMode;
	static Vector touchComponents;
	static GameImageComponent touchedComponent;
	static int touchX;
	static int touchY;
	static boolean touchReleased;
	static int tapCount;
	static boolean rightArrowPressed;
	static boolean leftArrowPressed;
	static boolean dragEnabled;
	static boolean dragging;
	static long dragStartTime;
	static GameImageComponent lastTouchedComponent;
	int[] visibleItems = new int[9];
	public int releaseX = 0;
	public int releaseY = 0;

	protected final void pointerPressed(int x, int y) {
		Settings.pointerX = x;
		Settings.pointerY = y;
		touchReleased = false;
		System.out.println(new StringBuffer().append("s_game_state :: ").append(gameState).toString());
		System.out.println(new StringBuffer().append("x :: ").append(x).toString());
		System.out.println(new StringBuffer().append("y :: ").append(y).toString());
		GameImageComponent imagecomponent = null;
		dragging = false;
		if(dragging && dragEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
			lastTouchedComponent = null;
			dragging = false;
			touchedComponent = null;
			return;
		}
		touchX = x;
		touchY = y;
		// Searched from the last added component back, so a later-added component wins where boxes
		// overlap. Only the first hit is taken.
		int index = ((Vector)touchComponents).size() - 1;
		while(index >= 0)  {
			if((imagecomponent = (GameImageComponent)((Vector)touchComponents).elementAt(index)).contains(x, y)) {
				touchedComponent = imagecomponent;
				lastTouchedComponent = imagecomponent;
				break;
			}
			index--;
		}
		if(x > 0 && x < 78 && y > 290 && y < 320) {
			if(gameState != 101 || gameState != 38 || gameState != 40) this.keyPressed(-6);
		}
		if(x > 172 && y > 290 && y < 320) {
			if(gameState != 101 || gameState != 38 || gameState != 40) this.keyPressed(-7);
		}
		// Four stacked rows between y 120 and 240. A tap picks the row and then sends -6 to select
		// it. Boundary pixels such as y 151 belong to no row.
		if(gameState == 13) {
			if(x > 10 && x < 240 && y > 120 && y < 151) {
				menuIndex = 0;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 152 && y < 176) {
				menuIndex = 1;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 177 && y < 204) {
				menuIndex = 2;
				this.keyPressed(-6);
			}
			if(x > 10 && x < 240 && y > 205 && y < 240) {
				menuIndex = 3;
				this.keyPressed(-6);
			}
		}
		if(gameState == 101) {
			if(x > 0 && x < 42 && y > 288) {
				// stepCount stops at 8.
				if(stepCount < 8) stepCount++;
			}
			if(x > 207 && y > 288) this.drawTabBar(47);
		}
		if(gameState == 38) {
			System.out.println("STATE_GAME_PAUSE");
			if(x > 5 && x < 60 && y > 234 && y < 284) this.keyPressed(-6);
			if(x > 191 && x < 215 && y > 234 && y < 284) this.keyPressed(-7);
		}
		if(gameState == 40) {
			if(x > 0 && x < 84 && y > 237 && y < 285) this.keyPressed(-6);
			if(x > 171 && x < 240 && y > 237 && y < 285) this.keyPressed(-7);
		}
		if(gameState == 40 && !dialogHidden) {
			if(x > 5 && x < 60 && y > 208 && y < 228) this.keyPressed(-6);
			if(x > 187 && x < 234 && y > 207 && y < 229) this.keyPressed(-7);
			if(x > 8 && x < 230 && y > 124 && y < 142) {
				optionIndex[0] = 0;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 230 && y > 142 && y < 164) {
				optionIndex[0] = 1;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 230 && y > 164 && y < 187) {
				optionIndex[0] = 2;
				this.keyPressed(-6);
			}
		}
		if(gameState == 2 && x > 0 && x < 37 && y > 307) this.keyPressed(-6);
		if(gameState == 38) {
			if(x > 32 && x < 82 && y > 220 && y < 233) this.keyPressed(-6);
			if(x > 170 && x < 210 && y > 220 && y < 233) this.keyPressed(-7);
		}
		// The five hotspots are laid out around the screen and do not follow menuIndex order. The
		// edge zones mark keyValues[3] and [4] with -1 instead of sending keys.
		if(subState == 5 && gameState == 17) {
			System.out.println("MENU_DESTINATION_IDLE");
			if(x > 0 && x < 18 && y > 158 && y < 183) keyValues[3] = -1;
			if(x > 228 && x < 240 && y > 158 && y < 183) keyValues[4] = -1;
			if(x > 90 && x < 143 && y > 110 && y < 173) {
				System.out.println("three");
				menuIndex = 0;
				this.keyPressed(-6);
			}
			if(x > 8 && x < 56 && y > 105 && y < 151) {
				System.out.println("one");
				menuIndex = 1;
				this.keyPressed(-6);
			}
			if(x > 156 && x < 217 && y > 83 && y < 132) {
				System.out.println("four");
				menuIndex = 2;
				this.keyPressed(-6);
			}
			if(x > 40 && x < 93 && y > 175 && y < 222) {
				System.out.println("two");
				menuIndex = 3;
				this.keyPressed(-6);
			}
			if(x > 173 && x < 221 && y > 139 && y < 192) {
				System.out.println("five");
				menuIndex = 4;
				this.keyPressed(-6);
			}
		} else if(gameState == 17) {
			if(x > 225 && y > 150 && y < 165) rightArrowPressed = true;
			if(x > 0 && x < 16 && y > 150 && y < 165) leftArrowPressed = true;
		}
		if(gameState == 11 && subState == 1) touchConfirmed = true;
		if(imageIndex == 5 && touchX > 120 && touchX > 140 && touchX < 155 && touchY > 138 && touchY < 153) {
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
			tapCount++;
			// When the neighbour differs, the old index is kept in previousMenuIndex and sub-state
			// 4 starts with its timer at 0.
			int neighbour = this.findNeighbour(2);
			if(neighbour != menuIndex) {
				subState = 4;
				previousMenuIndex = menuIndex;
				menuIndex = neighbour;
				subStateTimer = 0;
			}
			// Clears the stored point so later checks on touchX and touchY do not see this tap
			// again.
			touchY = 0;
			touchX = 0;
		}
		if(imageIndex == 2 && touchX >= 118 && touchX < 125 && touchY > 140 && touchY < 150) {
			tapCount = 0;
			touchY = 0;
			touchX = 0;
			System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
		}
		if(imageIndex != 5 || imageIndex != 2) tapCount = 0;
		if(gameState == 19 && subState == 2) touchConfirmed = true;
		if(gameState == 17 && subState == 3 && destinationMode == 1) touchConfirmed = true;
	}

	/**
	 * The drag start time is taken only on the first drag event. While dragEnabled, the touched
	 * component changes only when the pointer enters a different one than last touched, so moving
	 * inside one component does not fire it again.
	 */
	protected final void pointerDragged(int x, int y) {
		if(!dragging) dragStartTime = System.currentTimeMillis();
		dragging = true;
		if(dragEnabled) {
			touchX = x;
			touchY = y;
			int l = ((Vector)touchComponents).size() - 1;
			while(l >= 0)  {
				GameImageComponent gameimagecomponent1 = null;
				if((gameimagecomponent1 = (GameImageComponent)((Vector)touchComponents).elementAt(l)).contains(x, y)) {
					if(gameimagecomponent1 != lastTouchedComponent) {
						touchedComponent = gameimagecomponent1;
						lastTouchedComponent = gameimagecomponent1;
						return;
					}
				}
				l--;
			}
		}
	}

	/**
	 * Stores the release point for releasedIn. The on-screen pad is checked last, after the
	 * state-specific areas, so one release can trigger both.
	 */
	protected final void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		touchReleased = true;
		if(gameState == 41) {
			System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
			if(this.releasedIn(90, 145, 65, 35)) {
				choiceIndex = 0;
				this.tapMenu();
			}
			if(this.releasedIn(90, 181, 65, 35)) {
				choiceIndex = 1;
				this.tapMenu();
			}
		}
		if(gameState == 49 && x > 0 && y > 0) {
			this.tapMenu();
			System.out.println("STATE_GAME_STATS fired...........................");
		}
		if(Settings.hasExtraItem && extraItems != 0 && this.hasWinningRow() && gameState == 11 && subState == 4) {
			if(listTouchEnabled) {
				// Rows are 31 pixels apart. Row i selects menuScroll + i, so the list scroll
				// offset carries into the tapped index.
				if(this.releasedIn(25, 85, 210, 30)) {
					menuIndex = menuScroll + 0;
					this.tapSelect();
				}
				if(this.releasedIn(25, 116, 210, 30)) {
					menuIndex = menuScroll + 1;
					this.tapSelect();
				}
				if(this.releasedIn(25, 147, 210, 30)) {
					menuIndex = menuScroll + 2;
					this.tapSelect();
				}
				if(this.releasedIn(25, 178, 210, 30)) {
					menuIndex = menuScroll + 3;
					this.tapSelect();
				}
				if(this.releasedIn(25, 209, 210, 30)) {
					menuIndex = menuScroll + 4;
					this.tapSelect();
				}
				if(this.releasedIn(25, 240, 210, 28)) {
					menuIndex = menuScroll + 5;
					this.tapSelect();
				}
				if(this.releasedIn(85, 40, 69, 44)) this.tapUp();
				if(this.releasedIn(85, 269, 69, 45)) this.tapLeft();
			}
		} else if(gameState == 11 && subState == 4 && listTouchEnabled) {
			// Six fixed entries plus one for each optional entry, at most 9, matching the size of
			// visibleItems. Rows 7 to 9 are only hit-tested when that many entries exist.
			int itemCount = 6;
			if(Settings.hasExtraItem) ++itemCount;
			if(extraItems != 0) ++itemCount;
			if(this.hasWinningRow()) ++itemCount;
			// collect the items currently shown in the list
			int count = 0;
			// Fills visibleItems in item order. Slots at count and beyond keep whatever an earlier
			// release left there.
			for(int item = 0; item < LevelData.itemCount; ++item)
				if(this.isSelectable(item)) this.visibleItems[count++] = item;
			if(this.releasedIn(0, 70, 210, 25)) {
				menuIndex = this.visibleItems[0];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 96, 210, 25)) {
				menuIndex = this.visibleItems[1];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 122, 210, 27)) {
				menuIndex = this.visibleItems[2];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 151, 210, 24)) {
				menuIndex = this.visibleItems[3];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 176, 210, 28)) {
				menuIndex = this.visibleItems[4];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(this.releasedIn(0, 205, 210, 25)) {
				menuIndex = this.visibleItems[5];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 6 && this.releasedIn(0, 231, 210, 26)) {
				menuIndex = this.visibleItems[6];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 7 && this.releasedIn(0, 258, 210, 24)) {
				menuIndex = this.visibleItems[7];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
			if(itemCount > 8 && this.releasedIn(0, 283, 210, 24)) {
				menuIndex = this.visibleItems[8];
				System.out.println(new StringBuffer().append("s_menuIndex").append(menuIndex).toString());
				this.tapSelect();
			}
		}
		if(gameState == 40) {
			// State 40 is kept out of these two pad zones in handleSoftKeyTouch, so they are
			// handled here. menuIndex is then wrapped back into 0..2.
			if(this.releasedIn(60, 377, 58, 54)) {
				selectNextOption();
				if(menuIndex == 3) menuIndex = 0;
			}
			if(this.releasedIn(60, 321, 58, 54)) {
				selectPreviousOption();
				if(menuIndex == 0) menuIndex = 2;
			}
		}
		this.handleSoftKeyTouch();
	}

	// true when the last release point lies inside the given rectangle
	private boolean releasedIn(int left, int top, int width, int height) {
		// Edges are inclusive, so a rectangle spans width + 1 pixels. (0, 321, 58, 54) accepts x
		// 0..58 and y 321..375.
		return this.releaseX >= left && this.releaseY >= top && this.releaseX <= left + width && this.releaseY <= top + height;
	}

	// maps the on-screen key pad to key events
	private void handleSoftKeyTouch() {
		// The left pad zone sends only a press in state 44, and a full press and release
		// elsewhere. The other zones are checked only outside state 44.
		if(this.releasedIn(0, 321, 58, 54)) if(gameState == 44) {
			this.tapSoftLeftAction();
		} else this.tapSelect();
		if(gameState != 44) {
			if(this.releasedIn(181, 321, 55, 52))
				if(gameState == 44) {
					this.tapSoftRightAction();
				} else this.tapSoftRight();
			// In state 38 this zone steps the option backwards instead of sending a key.
			if(this.releasedIn(60, 321, 58, 54) && gameState != 40)
				if(gameState == 44) {
					this.pressUp();
				} else if(gameState != 38 && gameState != 40) {
					this.tapUp();
				} else {
					optionTouched = true;
					selectPreviousOption();
				}
			if(this.releasedIn(0, 377, 58, 54)) if(gameState == 44) {
				this.pressDown();
			} else this.tapDown();
			if(this.releasedIn(60, 377, 58, 54) && gameState != 40)
				if(gameState == 44) {
					this.pressLeft();
				} else if(gameState != 38 && gameState != 40) {
					this.tapLeft();
				} else {
					optionTouched = true;
					selectNextOption();
				}
			if(this.releasedIn(120, 377, 58, 54)) if(gameState == 44) {
				this.pressRight();
			} else this.tapRight();
			if(this.releasedIn(181, 377, 55, 52))
				if(gameState == 44) {
					this.pressMenu();
				} else this.tapMenu();
		}
	}

	private void tapSoftLeftAction() {
		this.keyPressed(-6);
	}

	private void tapSoftRightAction() {
		this.keyPressed(-7);
	}

	/**
	 * Wraps from 0 to the last index of pauseOptions in state 38, or of settingsOptions otherwise.
	 * optionChanged[0] reports the change to the code that reads it.
	 */
	private static void selectPreviousOption() {
		if(optionIndex[0] == 0) if(gameState == 38) {
			optionIndex[0] = pauseOptions.length - 1;
		} else optionIndex[0] = settingsOptions.length - 1;
		else optionIndex[0]--;
		optionChanged[0] = true;
	}

	private void pressUp() {
		this.keyPressed(-1);
	}

	private void pressDown() {
		this.keyPressed(-3);
	}

	private void pressLeft() {
		this.keyPressed(-2);
	}

	private void pressRight() {
		this.keyPressed(-4);
	}

	/**
	 * Wraps the last index back to 0. In state 38 that is 5 to 0, elsewhere 2 to 0.
	 */
	private static void selectNextOption() {
		int length;
		if(gameState == 38) length = pauseOptions.length;
		else length = settingsOptions.length;
		if(optionIndex[0] == length - 1) optionIndex[0] = 0;
		else optionIndex[0]++;
		optionChanged[0] = true;
	}

	private void pressMenu() {
		this.keyPressed(-5);
	}

	/**
	 * The tap methods send a press followed by a release, so handlers see a whole key cycle. The
	 * press methods send only the press.
	 */
	private void tapSelect() {
		this.keyPressed(-6);
		this.keyReleased(-6);
	}

	private void tapSoftRight() {
		this.keyPressed(-7);
		this.keyReleased(-7);
	}

	private void tapUp() {
		this.keyPressed(-1);
		this.keyReleased(-1);
	}

	private void tapDown() {
		this.keyPressed(-3);
		this.keyReleased(-3);
	}

	private void tapLeft() {
		this.keyPressed(-2);
		this.keyReleased(-2);
	}

	private void tapRight() {
		this.keyPressed(-4);
		this.keyReleased(-4);
	}

	private void tapMenu() {
		this.keyPressed(-5);
		this.keyReleased(-5);
	}

	private static void clearTouchComponents() {
		((Vector)touchComponents).removeAllElements();
		System.gc();
	}

	private static void addTouchComponent(int x, int y, int width, int height, int id) {
		// The hit box is stored 10 pixels wider than requested.
		width += 10;
		GameImageComponent gameimagecomponent1 = new GameImageComponent(x, y, width, height, id);
		((Vector)touchComponents).addElement(gameimagecomponent1);
		// Drops any pending touch so a tap found against the earlier layout is not reported for
		// the new one.
		touchedComponent = null;
	}

	// returns the id of the touched component once, or -1
	private static int takeTouchedId() {
		int id = -1;
		if(touchedComponent != null) {
			id = touchedComponent.id;
			touchedComponent = null;
		}
		return id;
	}

	/**
	 * Needs particles to hold at least 5 rows of 2 entries.
	 */
	private static void initParticles() {
		for(int i = 0; i < 5; i++) {
			particles[i][0] = ResourceLoader.randomInRange(0, 2048);
			particles[i][1] = ResourceLoader.randomInRange(0, 50);
		}
	}

	// turns the image into a tinted greyscale, processed in bands that fit the pixel buffer
	private static void tintImage(Image image, int level) {
		Graphics graphics = image.getGraphics();
		int rows = pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();
		int end = 0;
		for(int start = 0; start < height;) {
			if((end += rows) > height) end = height;
			getImageRGB(image, pixelBuffer, 0, width, 0, start, width, end - start);
			for(int p = 0; p < (end - start) * width; p++) {
				// Sums the three 8-bit channels (0..765) and halves it. level is 12-bit fixed
				// point, so 4096 keeps the half as is. White at level 2048 gives 382 * 2048 >> 12
				// = 191, stored with the low byte at min(191 + 20, 255) = 211.
				int sum = (pixelBuffer[p] & 255) + (pixelBuffer[p] >> 8 & 255) + (pixelBuffer[p] >> 16 & 255);
				int half = sum / 2;
				int value = half * level >> 12;
				pixelBuffer[p] = Math.min(value + 20, 255) + (value << 8) + (value << 16);
			}
			drawImageRGB(graphics, pixelBuffer, 0, width, 0, start, width, end - start, false);
			start = end;
		}
	}

	private static Image scaleImage(Image image, int newWidth, int newHeight) {
		return Image.createRGBImage(scalePixels(image, newWidth, newHeight), newWidth, newHeight, false);
	}

	// nearest-neighbour resize of the image's pixels
	private static int[] scalePixels(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] source = new int[width * height];
		int[] scaled = new int[newWidth * newHeight];
		getImageRGB(image, source, 0, width, 0, 0, width, height);
		for(int row = 0; row < newHeight; row++) {
			// Nearest neighbour by integer division. Shrinking 100 to 50 wide, column 10 reads
			// source column 10 * 100 / 50 = 20.
			for(int col = 0; col < newWidth; col++) scaled[col + row * newWidth] = source[col * width / newWidth + row * height / newHeight * width];
		}
		return scaled;
	}

	private static int scaleSpeed(int value) {
		if(value == 0) return 0;
		// Fixed-point scaling with 12 fraction bits: times 3.6 when highSpeed, else 2.237, then
		// divided by 4096. For 40960 that gives 147456 >> 12 = 36, or 91627 >> 12 = 22.
		value = highSpeed ? value * 36 / 10 >> 12 : value * 2237 / 1000 >> 12;
		return value;
	}
}
