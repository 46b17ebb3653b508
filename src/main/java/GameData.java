/**
 * The game's constant tables. Durations count frames (one per run-loop pass, about 10 a second)
 * unless noted; -1 waits for a key.
 */
public class GameData {

    // ---- main menu ----

    /** Options: continue, career, quick race, championship, more games, options, help, credits, exit. */
    static final int optionCount = 9;
    /**
     * Type of each option: 1 needs a saved career, 3 shows the career %, 4 needs an unlocked cup,
     * 5 needs the promotion (IGP); the others are always shown. drawMenu also draws the option's
     * label as text id optionTypes[option], so each value is distinct and is the label's text
     * id: 4 = championship and 6 = options match the titles of those screens.
     */
    static final int[] optionTypes = {1, 3, 2, 4, 5, 6, 7, 8, 9};
    /** Game state each option opens; 0 opens the exit confirmation. */
    static final int[] optionTargets = {31, 17, 32, 19, 3, 13, 14, 15, 0};
    /** Text ids of the ticker line of each option (picked: 10..18, unused elsewhere). */
    static final int[] optionTextIds = {10, 11, 12, 13, 14, 15, 16, 17, 18};

    /**
     * drawMenu steps: 0 background, 1 "press 5" (key), 2 fade (ends itself), 3 options slide in
     * (must exceed optionCount, each row slides over 16 - 9 frames), 4 menu (key), 5 pause before
     * the change of state.
     */
    static final int[] stepDurations = {10, -1, -1, 16, -1, 1};

    /**
     * Career map: 0, 1 blank, 2 panel slides in, 3 blank, 4 goes to 5 at once, 5 map,
     * 6, 7 dialogs, 8 goes to 10 at once, 9 back countdown from the event list, 10 event list,
     * 11 start, 12 leave, 13..15 dialogs (never auto-advance).
     */
    static final int[] durations = {1, 1, 8, 1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1};

    /**
     * Read both by the garage (state 20) and the round reward (state 28).
     * Garage: 2 bike choice (key), 3 becomes 5 at once, 5 garage (key), 6 frames before going
     * back to the event list. Reward: 0 background, 1 bike slides in with the events below,
     * 2 (key, since the garage needs -1 there), 3 tally, 4 popup, 5 URL panel (key), 6 dialog.
     */
    static final int[] stateDurations = {5, 30, -1, -1, -1, -1, 1};

    /** Reward screen state 5: panel edge down, box open, options shown (frames, ascending). */
    static final int[] panelTimes = {8, 14, 20};

    /** Reward fireworks {frame, x, y, animation, palette} of sprite 11, in state 1 (picked). */
    static final int[][] events = {
        {4, 60, 60, 0, 0},
        {10, 180, 90, 0, 1},
        {16, 120, 40, 0, 2},
    };

    /** Message box phases open, show, close, in 4096 per second (picked: 0.25 s, 2 s, 0.25 s). */
    static final int[] phaseDurations = {1024, 8192, 1024};

    // ---- race ----

    /** Camera-pan lateral deltas that give steering frames ±1, ±2, ±3 (picked). */
    static final int[] turnThresholds = {16, 32, 64};

    /** Championship points per place 1..8; three races stay within a byte. */
    static final int[] placePoints = {10, 8, 6, 5, 4, 3, 2, 1};

    /**
     * Points and combo gain per trick (picked). The trick label is text 163 + trick; text 167 is
     * also the dialogs' "no", so tricks 0..3 are safe and entry 4 only guards against a crash.
     */
    static final int[] trickPoints = {100, 150, 200, 300, 400};
    /**
     * Indexed like trickPoints; both need an entry for each trick 0..4.
     */
    static final int[] trickCombo = {20, 30, 40, 60, 80};

    /** Text ids of the rival names, racers 0..6 (the championship table shows them as 99..105). */
    static final int[] nameTable = {99, 100, 101, 102, 103, 104, 105};
    /**
     * The same text ids as nameTable, so short and full names read alike.
     */
    static final int[] shortNameTable = {99, 100, 101, 102, 103, 104, 105};

    /** Duel rival speed per area, 64 = the player's own (picked). */
    static final int[] speedTable = {56, 58, 60, 62, 64};
    /** Per area, >= 0 makes the duel rival kind 3: only area 4, the boss area (picked). */
    static final int[] flagTable = {-1, -1, -1, -1, 0};
}
