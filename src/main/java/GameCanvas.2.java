import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// State handling for menus, dialogs and touch zones: a state sets up its widgets when it is
// entered, reads the chosen widget each frame and moves between options.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * When set, the next call for the current state runs its setup once: it clears the widgets,
     * adds new ones and resets the counts.
     */
    static boolean needsRedraw = false;
    /**
     * choice1Count to choice8Count, with redrawCount as the sixth, count taps per option of the
     * current state. Each state decides whether a count of 1 or 2 confirms, and it zeroes the
     * counters after confirming so the next state starts clean.
     */
    static int choice1Count;
    static int choice2Count;
    static int choice3Count;
    static int choice4Count;
    static int choice5Count;
    static int redrawCount;
    static int choice7Count;
    static int choice8Count;
    /**
     * This is set once a state has its answer, and handleState then does nothing until it is
     * cleared.
     */
    static boolean selectPressed = false;
    static boolean touchLatched = false;
    static int counter = 0;
    static boolean musicOn = true;
    static boolean exitPending = false;
    static boolean resumeSelected = false;
    static boolean applyCheat = false;
    /**
     * Tutorial pages run from 1 to 8.
     */
    static int tutorialPage = 1;
    static final int[][] mapLayout;
    static byte[] keyStates;
    static byte menuState;
    static int stateTimer;
    static boolean applyFix;
    static int confirmAnswer;
    static Image background;
    static Image[] spriteImages;
    static int[] menuCursor;
    static int stage;
    static int[] container;
    static byte[] saveData;
    static boolean playMusic;
    static byte[] extraData;
    static byte[] carParts;
    static byte[] unlockFlags2;
    static int pendingValue;
    static boolean cellSelected;
    public static int upgradeBase;
    static int itemCount;
    public static int confirmTop;
    public static int confirmBottom;
    public static int confirmX;
    static int pointerX;
    static int pointerY;
    static boolean paused;
    static boolean leftMoveTouchState;
    static boolean upTurboTouchState;
    static boolean rightMoveTouchState;
    static boolean leftBrakeTouchState;
    static boolean rightBrakeTouchState;
    static boolean downTurboTouchState;
    static boolean normalConeTouchState;
    static boolean upLeftTouchState;
    static boolean upRightTouchState;

    // Handles the touch widgets of state s; b forces the widgets to be rebuilt.
    private static void handleState(int s, boolean b) {
        // While selectPressed is set, nothing below runs. That includes the setup blocks that
        // clear it, so selectPressed has to be cleared outside this method before any state reacts
        // to taps again. A true b is ignored in that case too.
        if (selectPressed) {
            return;
        }

        // A false b never cancels a rebuild that is already pending.
        if (b) {
            needsRedraw = true;
        }

        if (s == 19 && menuState == 1) {
            System.out.println("STATE_ASK_CHAMPIONSHIP");

            if (needsRedraw) {
                // Each setup block runs once per entry. needsRedraw is cleared here, so later
                // calls only read taps.
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearWidgets();
                addWidget(0, 87, 200, 19, 84);
                addWidget(0, 107, 200, 19, 85);
                addWidget(0, 127, 200, 19, 86);
                addWidget(5, 54, 59, 30, 87);
                addWidget(5, 149, 76, 24, 88);
                // The first option starts at 1, so a single tap on 84 already confirms it.
                choice1Count = 1;
                choice2Count = 0;
                applyFix = true;
            }

            // Options 84 to 86 need two taps. A tap raises that option's count and zeroes the
            // others, and a second tap on the same option brings it to 2, which ends the state.
            int wid;
            if ((wid = takeFocusedWidgetId()) == 84) {
                stage = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 85) {
                stage = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 86) {
                stage = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice2Count = 0;
                choice1Count = 0;
            } else if (wid == 87) {
                // Arrows 87 and 88 cycle stage over every row of mapLayout, wrapping at both ends.
                // Example: with 5 rows, stepping back from 0 gives 4. They leave the counts alone,
                // so they never end the state.
                stage--;

                if (stage < 0) {
                    stage = mapLayout.length - 1;
                }
            } else if (wid == 88) {
                stage++;

                if (stage > mapLayout.length - 1) {
                    stage = 0;
                }
            }
            // needsRedraw is set here so that whichever state runs next rebuilds its widgets.
            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2)) {
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                selectPressed = true;
                return;
            }

        } else if (s == 19 && menuState == 5) {
            System.out.println("MENU_CHAMPIONSHIP_SELECT_BIKE");

            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearWidgets();
                addWidget(204, 124, 24, 47, 89);
                addWidget(0, 124, 24, 47, 90);
                addWidget(48, 99, 137, 126, 91);
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            if ((wid = takeFocusedWidgetId()) == 89) {
                // saveData[0] toggles between 0 and 1 in either direction, so unlockFlags2 needs
                // at least two entries.
                saveData[0]++;
                if (saveData[0] > 1) {
                    saveData[0] = 0;
                }
            } else if (wid == 90) {
                saveData[0]--;
                if (saveData[0] < 0) {
                    saveData[0] = 1;
                }
            } else if (wid == 91) {
                // choice1Count rises whether or not the entry is unlocked, so the reset below runs
                // either way. selectPressed stays false, so after the message the widgets are
                // rebuilt on the next call.
                choice1Count++;

                if (unlockFlags2[saveData[0]] == 1) {
                    // The image references are dropped before the screen changes, so this class no
                    // longer holds them.
                    background = null;
                    spriteImages = null;
                    setScreen(33);
                } else {
                    showMessage(234, 1, -1);
                }
            }

            if (choice1Count == 1) {
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                return;
            }

        } else if ((menuState == 10) && (s == 17)) {
            System.out.println("STATE_MENU_DESTINATION");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                // The first destination starts preselected, so one tap on 38 confirms it; the
                // other destinations need two taps.
                choice1Count = 1;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                clearWidgets();

                addWidget(21, 70, 38, 42, 38);
                addWidget(72, 70, 38, 42, 39);
                addWidget(122, 70, 38, 42, 40);
                addWidget(170, 70, 38, 42, 41);
                addWidget(0, 75, 19, 41, 44);
                addWidget(221, 75, 19, 41, 43);
            }

            int wid;
            if ((wid = takeFocusedWidgetId()) == 38) {
                stage = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 39) {
                stage = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 40) {
                stage = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice2Count = 0;
                choice1Count = 0;
            } else if (wid == 41) {
                stage = 3;
                choice4Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice2Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 43) {
                // The arrows move stage by one with wrap over 0 to 3 and set that destination's
                // count to 1, so the next tap on it confirms. Example: stage 3 and arrow 43 give
                // stage 0 with choice1Count at 1.
                stage++;
                stage = stage % 4;
                if (stage == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (stage == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (stage == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                } else if (stage == 3) {
                    choice4Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice2Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 44) {
                stage--;
                if (stage < 0) {
                    stage = 3;
                }
                if (stage == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (stage == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (stage == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                } else if (stage == 3) {
                    choice4Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice2Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                }
            }
            // Counts five to eight are already zero here, because every branch above zeroes them.
            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2) || (choice4Count == 2)) {
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (menuState != 5 && s == 20) {
            System.out.println("STATE_MENU_CAR1111111");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                choice1Count = 0;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                clearWidgets();

                // In this state one tap on 50, 51 or 52 confirms, because the setup leaves every
                // count at 0 and the check below fires at 1.
                addWidget(0, 110, 40, 50, 45);
                addWidget(200, 110, 40, 50, 46);
                addWidget(68, 94, 110, 100, 49);
                addWidget(150, 38, 90, 20, 50);

                addWidget(150, 59, 90, 18, 51);

                addWidget(150, 77, 90, 13, 52);
            }

            int wid;
            if ((wid = takeFocusedWidgetId()) == 45) {
                container[0]--;
                // Arrows 45 and 46 switch menuState to 1 and restart stateTimer without ending the
                // state. This branch still matches on the next call, since it only requires
                // menuState != 5.
                menuState = 1;
                stateTimer = 0;
            } else if (wid == 46) {
                container[0]++;
                menuState = 1;
                stateTimer = 0;
            } else if (wid == 47) {
                container[1]--;

                // Going down, option 0 is reached only when playMusic is set; otherwise the lowest
                // value is 1. Example: playMusic false and container[1] at 1 gives 0, which is
                // below 1 and so becomes 2.
                if (container[1] < (playMusic ? 0 : 1)) {
                    container[1] = 2;
                }

                // Setting a count to 1 here already meets the check below, so a step also ends the
                // state.
                if (container[1] == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (container[1] == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (container[1] == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 48) {
                container[1]++;

                if (container[1] > 2) {
                    container[1] = 0;
                }
                if (container[1] == 0) {
                    choice1Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                } else if (container[1] == 1) {
                    choice2Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice1Count = 0;
                } else if (container[1] == 2) {
                    choice3Count = 1;
                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                }
            } else if (wid == 50) {
                container[1] = 0;
                choice1Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
            } else if (wid == 51) {
                container[1] = 1;
                choice2Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice1Count = 0;
            } else if (wid == 52) {
                container[1] = 2;
                choice3Count++;
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice1Count = 0;
                choice2Count = 0;
            } else if (wid == 49) {
                // Widget 49 ends the state directly, without the counters.
                selectPressed = true;
            }

            if ((choice1Count == 1) || (choice2Count == 1) || (choice3Count == 1)) {
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (menuState == 5 && s == 20) {
            // Setup puts every count at 1, so the first tap on any of rows 61 to 65 brings one
            // count to 2 and confirms. The rows reset the other counts to 1, not 0, which keeps
            // that true.
            if (needsRedraw) {
                needsRedraw = false;
                selectPressed = false;
                System.gc();
                choice1Count = 1;
                choice8Count = 1;
                choice7Count = 1;
                redrawCount = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice2Count = 1;
                clearWidgets();

                addWidget(6, 22, 25, 37, 53);
                addWidget(46, 22, 25, 37, 54);
                addWidget(85, 22, 25, 37, 55);
                addWidget(124, 22, 25, 37, 56);
                addWidget(163, 22, 25, 37, 57);
                addWidget(202, 22, 25, 37, 58);

                addWidget(10, 72, 37, 23, 59);
                addWidget(10, 182, 37, 23, 60);

                addWidget(2, 98, 115, 14, 61);
                addWidget(2, 112, 115, 14, 62);
                addWidget(2, 131, 115, 14, 63);
                addWidget(2, 149, 115, 14, 64);
                addWidget(2, 167, 115, 14, 65);
            }

            int wid;
            // Widgets 53 to 58 set container[2] to 0 to 5 and end the state at once, without going
            // through the counters.
            if ((wid = takeFocusedWidgetId()) == 53) {
                container[2] = 0;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 54) {
                container[2] = 1;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 55) {
                container[2] = 2;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 56) {
                container[2] = 3;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 57) {
                container[2] = 4;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 58) {
                container[2] = 5;
                restoreState();
                cellSelected = false;
                selectPressed = true;
            } else if (wid == 59) {
                // Widgets 59 and 60 write -1 into key slots and leave selectPressed alone, so the
                // screen keeps taking taps.
                keyStates[1] = -1;
            } else if (wid == 60) {
                keyStates[2] = -1;
            } else if (wid == 61) {
                // The stored part is the row index plus upgradeBase. Example: upgradeBase 10 and
                // row 63 store 12 in carParts[container[2]]. The (byte) cast keeps only the low 8
                // bits, so sums above 127 come out negative.
                container[3] = 0 + upgradeBase;
                cellSelected = false;
                carParts[container[2]] = (byte) container[3];
                choice1Count++;
                choice8Count = 1;
                choice7Count = 1;
                redrawCount = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice2Count = 1;
            } else if (wid == 62) {
                container[3] = 1 + upgradeBase;
                cellSelected = false;
                carParts[container[2]] = (byte) container[3];
                choice3Count++;
                choice8Count = 1;
                choice7Count = 1;
                redrawCount = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice2Count = 1;
                choice1Count = 1;
            } else if (wid == 63) {
                container[3] = 2 + upgradeBase;
                cellSelected = false;
                carParts[container[2]] = (byte) container[3];
                choice4Count++;
                choice8Count = 1;
                choice7Count = 1;
                redrawCount = 1;
                choice5Count = 1;
                choice2Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            } else if (wid == 64) {
                container[3] = 3 + upgradeBase;
                cellSelected = false;
                carParts[container[2]] = (byte) container[3];
                choice5Count++;
                choice8Count = 1;
                choice7Count = 1;
                redrawCount = 1;
                choice2Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            } else if (wid == 65) {
                container[3] = 4 + upgradeBase;
                cellSelected = false;
                carParts[container[2]] = (byte) container[3];
                redrawCount++;
                choice8Count = 1;
                choice7Count = 1;
                choice2Count = 1;
                choice5Count = 1;
                choice4Count = 1;
                choice3Count = 1;
                choice1Count = 1;
            }

            if ((choice1Count == 2) || (choice2Count == 2) || (choice3Count == 2) || (choice4Count == 2) || (choice5Count == 2) || (redrawCount == 2) || (choice7Count == 2) || (choice8Count == 2)) {
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }

        } else if (s == 44) {
            // Each touch zone counts how long it is held and writes that into its key state;
            // when the touch ends, the held keys get the negated count.
            if (((pointerX > 100) && (pointerX < 180) && (pointerY > 180) && (pointerY < 274)) && (!paused)
                    || ((pointerX > 182) && (pointerX < 240) && (pointerY > 377) && (pointerY < 432)) && (!paused)) {

                // In this state musicOn marks that no hold is in progress. The first call of a
                // touch clears musicOn and restarts counter at zero, and every later call of the
                // same touch adds one. counter is shared by all zones, so sliding into another
                // zone without lifting keeps counting from the current value.
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;

                // Only counts below 100 are stored, so the byte stays positive at most 99. counter
                // itself keeps rising, so keyStates[5] holds 99 for the rest of a long hold.
                if (counter < 100) {
                    System.out.println("");
                    keyStates[5] = (byte) counter;
                }
                // Setting one zone's flag clears the others, so normally only the zone touched
                // most recently is released as a hold.
                leftMoveTouchState = true;
                normalConeTouchState = false;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                upRightTouchState = false;
                upLeftTouchState = false;
            }
            if (((pointerX > 100) && (pointerX < 150) && (pointerY > 273) && (pointerY < 320)) && (!paused)
                    || ((pointerX > 60) && (pointerX < 120) && (pointerY > 375) && (pointerY < 432)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                // This slot and keyStates[3] and [4] take counts up to 69. The last four zones
                // below take counts up to 24.
                if (counter < 70) {
                    keyStates[2] = (byte) counter;
                    System.out.println("");
                }
                upTurboTouchState = true;
                normalConeTouchState = false;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                leftMoveTouchState = false;
                upRightTouchState = false;
                upLeftTouchState = false;
            }
            // This zone does not use counter or musicOn. It writes a fixed 1 into keyStates[1] and
            // clears touchLatched on every call while it is held.
            if (((pointerX > 100) && (pointerX < 160) && (pointerY > 44) && (pointerY < 173)) && (!paused)
                    || ((pointerX > 60) && (pointerX < 120) && (pointerY > 320) && (pointerY < 375)) && (!paused)) {
                rightMoveTouchState = true;
                touchLatched = false;
                normalConeTouchState = false;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                upRightTouchState = false;
                upLeftTouchState = false;
                keyStates[1] = 1;
            }
            // Unlike the other zones, this one sets its flag without clearing the rest. A flag
            // from a zone held earlier in the same touch stays set beside it, and both are
            // released.
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 134) && (pointerY < 201)) && (!paused)
                    || ((pointerX > 0) && (pointerX < 59) && (pointerY > 377) && (pointerY < 432)) && (!paused)) {
                System.out.println("ddddddddddddddddddddddddd");
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 70) {
                    keyStates[3] = (byte) counter;
                }
                leftBrakeTouchState = true;
            }
            if (((pointerX > 160) && (pointerX < 240) && (pointerY > 136) && (pointerY < 202)) && (!paused)
                    || ((pointerX > 120) && (pointerX < 180) && (pointerY > 375) && (pointerY < 432)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 70) {
                    keyStates[4] = (byte) counter;
                }
            }
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 218) && (pointerY < 284)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 25) {
                    keyStates[9] = (byte) counter;
                }
                downTurboTouchState = true;
                normalConeTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                upRightTouchState = false;
                upLeftTouchState = false;
            }
            if (((pointerX > 150) && (pointerX < 240) && (pointerY > 218) && (pointerY < 284)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 25) {
                    keyStates[10] = (byte) counter;
                }
                normalConeTouchState = true;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                upRightTouchState = false;
                upLeftTouchState = false;
            }
            if (((pointerX > 0) && (pointerX < 100) && (pointerY > 45) && (pointerY < 130)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 25) {
                    keyStates[7] = (byte) counter;
                }
                upLeftTouchState = true;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                upRightTouchState = false;
                normalConeTouchState = false;
            }
            if (((pointerX > 150) && (pointerX < 240) && (pointerY > 45) && (pointerY < 130)) && (!paused)) {
                if (musicOn) {
                    musicOn = false;
                    counter = 0;
                }
                counter++;
                if (counter < 25) {
                    keyStates[8] = (byte) counter;
                }
                upRightTouchState = true;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                upLeftTouchState = false;
                normalConeTouchState = false;
            }
            // Here paused ends the hold. musicOn is set back so the next touch restarts counter.
            // Each zone flagged during the hold then gets its key slot set to the negated count,
            // with counter raised by one per flagged zone. Example: counter 12 with only
            // upLeftTouchState set stores -13 in keyStates[7].
            if (paused) {
                musicOn = true;

                if (leftBrakeTouchState) {
                    counter++;
                    leftBrakeTouchState = false;
                    // The cast keeps the low 8 bits, so the stored value equals the negated count
                    // only while counter stays at 128 or less.
                    keyStates[3] = (byte) -counter;
                }
                if (rightBrakeTouchState) {
                    counter++;
                    rightBrakeTouchState = false;
                    keyStates[4] = (byte) -counter;
                }
                if (upLeftTouchState) {
                    counter++;
                    upLeftTouchState = false;
                    keyStates[7] = (byte) -counter;
                }
                if (upRightTouchState) {
                    counter++;
                    upRightTouchState = false;
                    keyStates[8] = (byte) -counter;
                }
                if (upTurboTouchState) {
                    counter++;
                    upTurboTouchState = false;
                    keyStates[2] = (byte) -counter;
                }
                if (downTurboTouchState) {
                    counter++;
                    downTurboTouchState = false;
                    keyStates[9] = (byte) -counter;
                }
                if (normalConeTouchState) {
                    counter++;
                    normalConeTouchState = false;
                    keyStates[10] = (byte) -counter;
                }
                if (leftMoveTouchState) {
                    counter++;
                    leftMoveTouchState = false;
                    // The left-move release value is offset by 30 before negating. Example:
                    // counter 40 at release becomes 41, and keyStates[5] gets -(41 - 30) = -11. A
                    // hold that ends with counter at 29 or less stores zero or a positive value.
                    keyStates[5] = (byte) -(counter - 30);
                }
                // Together with the clears above, every zone flag is false after a release, so the
                // next touch starts with no zone flagged.
                normalConeTouchState = false;
                downTurboTouchState = false;
                rightBrakeTouchState = false;
                leftBrakeTouchState = false;
                rightMoveTouchState = false;
                upTurboTouchState = false;
                leftMoveTouchState = false;
                return;
            }
        } else if ((s == 19) && (menuState == 0)) {
            // One tap answers this prompt, because the check fires at 1. Yes sets resumeSelected
            // and clears applyCheat; No does the reverse. needsRedraw is set but selectPressed is
            // not, so this method keeps reading taps.
            System.out.println("MENU_CHAMPIONSHIP_ASK_RESUME");
            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearWidgets();
                addWidget(29, 199, 181, 17, 2); // yes
                addWidget(29, 216, 181, 17, 3); // no
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            if ((wid = takeFocusedWidgetId()) == 2) {
                confirmAnswer = 0;
                choice1Count++;
                choice2Count = 0;
            } else if (wid == 3) {
                confirmAnswer = 1;
                choice1Count = 0;
                choice2Count++;
                System.out.println("SoundNo");
            }
            if ((choice1Count == 1) || (choice2Count == 1)) {
                if (choice1Count == 1) {
                    resumeSelected = true;
                    applyCheat = false;
                } else {
                    resumeSelected = false;
                    applyCheat = true;
                }
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                needsRedraw = true;
                return;
            }

        } else if (s == 8) {
            System.out.println("STATE_ASK_SOUND");

            if (needsRedraw) {
                System.gc();
                needsRedraw = false;
                selectPressed = false;
                clearWidgets();
                addWidget(80, 110, 88, 74, 2);
                addWidget(80, 185, 88, 74, 3);
                choice1Count = 0;
                choice2Count = 0;
            }

            int wid;
            // Widget 2 raises choice2Count and widget 3 raises choice1Count. Both end the state at
            // 1, so only confirmAnswer tells the answers apart: 0 for widget 2 and 1 for widget 3.
            if ((wid = takeFocusedWidgetId()) == 2) {
                confirmAnswer = 0;
                choice1Count = 0;
                choice2Count++;
            } else if (wid == 3) {
                confirmAnswer = 1;
                choice1Count++;
                choice2Count = 0;
            }

            if ((choice1Count == 1) || (choice2Count == 1)) {
                choice8Count = 0;
                choice7Count = 0;
                redrawCount = 0;
                choice5Count = 0;
                choice4Count = 0;
                choice3Count = 0;
                choice2Count = 0;
                choice1Count = 0;
                selectPressed = true;
                return;
            }
        } else {
            // State 41, and state 11 with menuState 4, do no touch handling here and leave any
            // registered widgets as they are.
            if (s == 41) {
                return;
            }
            if (s == 9) {
                System.out.println("STATE_Menu_Exit");
                if (needsRedraw) {
                    System.gc();
                    needsRedraw = false;
                    selectPressed = false;
                    exitPending = false;
                    // Resources are released as soon as the prompt is built, whatever answer
                    // follows.
                    ResourceLoader.release();
                    clearWidgets();
                    addWidget(80, 135, 80, 53, 2); // yes
                    addWidget(90, 190, 80, 53, 3); // no

                    choice1Count = 0;
                    choice2Count = 0;
                }

                int wid;
                if ((wid = takeFocusedWidgetId()) == 2) {
                    confirmAnswer = 0;
                    choice1Count = 0;
                    choice2Count++;
                } else if (wid == 3) {
                    confirmAnswer = 1;
                    choice1Count++;
                    choice2Count = 0;
                }

                if ((choice1Count == 1) || (choice2Count == 1)) {
                    // Yes, which is widget 2, ends the app through destroyApp(true).
                    if (choice2Count == 1) {
                        GloftORDM.instance.destroyApp(true);
                    } else if (choice1Count == 1 && exitPending) {
                        exitPending = false;
                    }

                    choice8Count = 0;
                    choice7Count = 0;
                    redrawCount = 0;
                    choice5Count = 0;
                    choice4Count = 0;
                    choice3Count = 0;
                    choice2Count = 0;
                    choice1Count = 0;
                    selectPressed = true;
                    needsRedraw = true;
                    return;
                }

            } else {
                if (s == 11 && menuState == 4) {
                    return;
                }
                if (s == 14) {
                    System.out.println("STATE_MENU_HELP");

                    if (needsRedraw) {
                        System.gc();
                        // Entering the help always restarts it at page 0.
                        stage = 0;
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 1;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearWidgets();
                        addWidget(190, 226, 48, 74, 20); // right
                        addWidget(0, 226, 48, 74, 19); // left
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 20) { // right
                        // stage moves forward only while it is below itemCount - 1. Example: from
                        // page 2 it goes through 3 and 4 to 5 and returns.
                        if (stage < itemCount - 1) {
                            stage++;
                            stateTimer = 0;

                            // pages 3 and 4 are skipped
                            if (stage == 3) {
                                stage++;
                            }
                            if (stage == 4) {
                                stage++;
                                return;
                            }
                        }

                    } else if (wid == 19 && stage > 0) { // left
                        // Back from page 5 goes through 4 and 3 to 2 and returns.
                        stage--;
                        stateTimer = 0;

                        if (stage == 4) {
                            stage--;
                        }
                        if (stage == 3) {
                            stage--;
                            return;
                        }
                    }
                } else if (s == 101) {
                    System.out.println("STATE_TOUCHSCREEN_TUTORIAL");

                    if (needsRedraw) {
                        System.gc();
                        // Entry resets stage but not tutorialPage, so the tutorial reopens on the
                        // page last shown.
                        stage = 0;
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 1;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearWidgets();
                        addWidget(159, 135, 80, 67, 61);
                        addWidget(0, 136, 101, 65, 62);
                        addWidget(161, 46, 80, 85, 63);
                        addWidget(0, 47, 100, 84, 64);

                        addWidget(159, 218, 81, 67, 65);
                        addWidget(0, 217, 100, 67, 66);

                        addWidget(100, 45, 50, 129, 67);
                        addWidget(103, 247, 52, 37, 53); // done

                        addWidget(207, 145, 32, 32, 20); // right
                        addWidget(0, 144, 32, 32, 19); // left
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 20) { // right
                        if (tutorialPage < 8) {
                            tutorialPage++;
                            return;
                        }

                    } else if (wid == 19) { // left
                        if (tutorialPage > 1) {
                            tutorialPage--;
                            return;
                        }
                    } else if (wid == 61) {
                        // Each page also advances by a tap on its own zone, from 61 on page 1 to
                        // 67 on page 7. Taps on another page's zone are ignored.
                        if (tutorialPage == 1) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 62) {
                        if (tutorialPage == 2) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 63) {
                        if (tutorialPage == 3) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 64) {
                        if (tutorialPage == 4) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 65) {
                        if (tutorialPage == 5) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 66) {
                        if (tutorialPage == 6) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 67) {
                        if (tutorialPage == 7) {
                            tutorialPage++;
                            return;
                        }
                    } else if (wid == 53 && tutorialPage == 8) {
                        // Done only works on page 8, the last page.
                        setScreen(47);
                        return;
                    }

                } else if (s == 39) { // STATE_GAME_PAUSE_CONFIRM
                    System.out.println("STATE_GAME_PAUSE_CONFIRM");
                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        clearWidgets();

                        // Yes and No widgets are added only when menuCursor[0] is 1, 4 or 5. For
                        // any other value the dialog has no widgets, and no answer can be picked
                        // here.
                        switch (menuCursor[0]) {
                            case 1:
                                addWidget(90, 130, 64, 60, 2);
                                addWidget(90, 191, 64, 60, 3);
                                break;
                            case 4:
                                addWidget(90, 130, 64, 60, 2);
                                addWidget(90, 191, 64, 60, 3);
                                break;
                            case 5:
                                addWidget(90, 130, 64, 60, 2);
                                addWidget(90, 191, 64, 60, 3);
                                break;
                            default:
                                break;
                        }

                        choice1Count = 0;
                        choice2Count = 0;
                    }

                    int wid;
                    // Yes gives confirmAnswer 0 and No gives 1. One tap answers, because the check
                    // fires at 1.
                    if ((wid = takeFocusedWidgetId()) == 2) {
                        confirmAnswer = 0;
                        choice1Count = 0;
                        choice2Count++;
                    } else if (wid == 3) {
                        confirmAnswer = 1;
                        choice1Count++;
                        choice2Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (s == 38) {
                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearWidgets();
                        // The six rows set menuCursor[0] to 0 to 5, and the check below fires at
                        // 1, so one tap picks a row.
                        addWidget(9, 84, 220, 27, 21);
                        addWidget(9, 112, 220, 26, 22);
                        addWidget(9, 139, 220, 23, 23);
                        addWidget(9, 162, 220, 22, 24);
                        addWidget(9, 185, 220, 22, 25);
                        addWidget(9, 208, 220, 25, 26);
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 21) {
                        menuCursor[0] = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 22) {
                        menuCursor[0] = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 23) {
                        menuCursor[0] = 2;
                        choice3Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                    } else if (wid == 24) {
                        menuCursor[0] = 3;
                        choice4Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice2Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 25) {
                        menuCursor[0] = 4;
                        choice5Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice2Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    } else if (wid == 26) {
                        menuCursor[0] = 5;
                        redrawCount++;
                        choice8Count = 0;
                        choice7Count = 0;
                        choice2Count = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1) || (choice3Count == 1) || (choice4Count == 1) || (choice5Count == 1) || (redrawCount == 1) || (choice7Count == 1) || (choice8Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        System.out.println("fired***************************");
                        return;
                    }
                } else if (s == 40) {
                    if (needsRedraw) {
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        clearWidgets();

                        addWidget(10, 124, 219, 17, 27);
                        addWidget(10, 145, 219, 17, 29);
                        addWidget(10, 166, 219, 17, 30);
                    }

                    int wid;
                    // Each row sets menuCursor[0] and ends the state at once; the counters play no
                    // part in confirming.
                    if ((wid = takeFocusedWidgetId()) == 27) {
                        menuCursor[0] = 0;
                        selectPressed = true;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        return;
                    }
                    if (wid == 29) {
                        menuCursor[0] = 1;
                        selectPressed = true;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        return;
                    }
                    if (wid == 30) {
                        menuCursor[0] = 2;
                        selectPressed = true;
                        choice3Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                        return;
                    }
                } else if (s == 39) { // STATE_GAME_PAUSE_RESTART
                    System.out.println("STATE_GAME_PAUSE_RESTART");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearWidgets();

                        addWidget(80, 140, 75, 49, 32); // yes
                        addWidget(80, 190, 75, 49, 31); // no
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 32) {
                        confirmAnswer = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 31) {
                        confirmAnswer = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (s == 27) { // STATE_GAME_MENU_RESET
                    System.out.println("STATE_GAME_MENU_RESET");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearWidgets();

                        addWidget(80, 140, 75, 49, 32); // yes
                        addWidget(80, 190, 75, 49, 31); // no
                    }

                    int wid;
                    // Yes, which is widget 32, gives confirmAnswer 0, and No, which is widget 31,
                    // gives 1. One tap answers.
                    if ((wid = takeFocusedWidgetId()) == 32) {
                        confirmAnswer = 0;
                        choice1Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                    } else if (wid == 31) {
                        confirmAnswer = 1;
                        choice2Count++;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice1Count = 0;
                    }

                    if ((choice1Count == 1) || (choice2Count == 1)) {
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        selectPressed = true;
                        return;
                    }
                } else if (s == 42) { // STATE_GAME_PAUSE_HELP
                    // The banner is drawn on every call in this state, before the rebuild check.
                    drawBanner(27, true);

                    System.out.println("STATE_GAME_PAUSE_HELP");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        choice1Count = 0;
                        choice2Count = 0;
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        clearWidgets();
                        addWidget(190, 226, 48, 74, 34); // right
                        addWidget(0, 226, 48, 74, 33); // left
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 33) { // left
                        if (stage > 0) {
                            stage--;
                            stateTimer = 0;
                        }
                        // Pages 3 and 4 are skipped both ways: back from 5 lands on 2, and forward
                        // from 2 lands on 5.
                        if (stage == 4) {
                            stage--;
                        }
                        if (stage == 3) {
                            stage--;
                        }

                    } else if (wid == 34) { // right
                        if (stage < itemCount - 1) {
                            stage++;
                            stateTimer = 0;
                        }
                        if (stage == 3) {
                            stage++;
                        }
                        if (stage == 4) {
                            stage++;
                        }

                    } else if (wid == 35) {
                        returnToPreviousScreen();
                    }
                    if ((choice1Count == 2) || (choice2Count == 2)) {
                        selectPressed = true;
                        return;
                    }
                } else if ((confirmTop > -1) && (confirmBottom > -1)) {
                    System.out.println("confirmation");

                    if (needsRedraw) {
                        System.gc();
                        needsRedraw = false;
                        selectPressed = false;
                        clearWidgets();
                        addWidget(confirmX, confirmTop, 80, 12, 2);
                        addWidget(confirmX, confirmBottom, 80, 12, 3);

                        choice1Count = 0;
                        choice2Count = 0;
                    }

                    int wid;
                    if ((wid = takeFocusedWidgetId()) == 2) {
                        confirmAnswer = 0;
                        choice1Count++;
                        choice2Count = 0;
                    } else if (wid == 3) {
                        confirmAnswer = 1;
                        choice1Count = 0;
                        choice2Count++;
                    }

                    // One tap answers. This prompt sets needsRedraw and selectPressed together.
                    if (choice1Count == 1 || choice2Count == 1) {
                        if (choice1Count == 1) {
                            confirmAnswer = 0;
                        } else {
                            confirmAnswer = 1;
                        }
                        choice8Count = 0;
                        choice7Count = 0;
                        redrawCount = 0;
                        choice5Count = 0;
                        choice4Count = 0;
                        choice3Count = 0;
                        choice2Count = 0;
                        choice1Count = 0;
                        needsRedraw = true;
                        selectPressed = true;
                    }
                }
            }
        }
    }
}
