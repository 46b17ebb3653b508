import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The championship (main menu → 18 → 19): the cups, a locked cup refused, the standings,
 * the bike picker, a cup race, its points per place, the final rank and the medal kept in
 * championshipState[2 + cup] and saved.
 */
public class ChampionshipTest {

    /**
     * From the main menu to the cup list. Cups 1 and 3 ride areas 1, 2 and 4 (area 4 is open on a
     * new game); cup 2 also needs area 5, which stays locked.
     */
    private static void toCupList() {
        if (GloftORDM.instance == null) {
            Phone.toMainMenu();
        }
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
        // Sets the first two unlock flags. With area 4 open on a new game, this opens cups 1 and 3
        // and shows the championship row.
        GameCanvas.unlockFlags[0] = 1;
        GameCanvas.unlockFlags[1] = 1;
        // Stops on the championship row (option 3). The 9-press bound stops the loop from spinning
        // if the row is never reached.
        for (int i = 0; i < 9 && GameCanvas.selectedIndex != 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(19);
    }

    /**
     * Presses select and waits until the championship screen reaches the given menu state.
     */
    private static void select(int menuState) {
        Phone.press(Phone.FIRE);
        Phone.waitFor("championship screen " + menuState, () -> GameCanvas.menuState == menuState);
    }

    @Test
    public void aCupIsRiddenToAMedal() {
        toCupList();
        Phone.waitFor("the cup list", () -> GameCanvas.menuState == 1);
        Phone.press(Phone.DOWN);
        select(2);
        assertArrayEquals("cup 2 is locked", ResourceLoader.getText(65), GameCanvas.dialogText);
        // Lets the message reach frame 8 before the next select, which closes it and returns to
        // the cup list.
        Phone.waitFor("the message", () -> GameCanvas.animFrame >= 8);
        select(1);
        Phone.press(Phone.UP);
        select(3);
        assertEquals("cup 1, first race", 0, GameCanvas.championshipState[0]);
        assertEquals(0, GameCanvas.championshipState[1]);

        // The test rides the cup's last race; the first two are skipped.
        GameCanvas.championshipState[1] = 2;
        select(5);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertArrayEquals("bike 2 is locked", ResourceLoader.getText(234), GameCanvas.dialogText);
        Phone.waitFor("the message", () -> GameCanvas.animFrame >= 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(35);
        // Row 0 of the cup table lists the tracks from index 2, so race 2 (the third) is at index
        // 4.
        assertEquals("the cup's third track", GameCanvas.cupTable[0][4], GameCanvas.saveData[1]);

        // the launch boost and a few seconds of boost take the lead, then the finish cheat #2727
        Phone.waitFor("the countdown", () -> GameCanvas.gameState == 101 || GameCanvas.gameState == 47);
        // The tutorial (101) may or may not come first; the soft key is pressed only when it does.
        if (GameCanvas.gameState == 101) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitForState(47);
        // Nine seconds of UP hold the boost to take the lead before the finish cheat.
        Phone.hold(Phone.UP, 9000);
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitForState(49);
        // Select is pressed inside the poll, so each check both advances and tests the results
        // table.
        Phone.waitFor("the results to end", () -> {
            Phone.press(Phone.FIRE);
            return GameCanvas.gameState != 49;
        });

        // points per place: the race's finishing order, then the standings
        Phone.waitFor("the finishing order", () -> GameCanvas.gameState == 19 && GameCanvas.menuState == 4);
        int place = GameCanvas.playerPlace;
        // The player's points for the race are kept in slot 5.
        assertEquals(GameData.placePoints[place], GameCanvas.championshipState[5]);
        for (int i = 0; i < 7; i++) {
            // Riders behind the player take the points of one place lower. With place 1, the rider
            // in order 1 gets placePoints[2]. Slot 6 + finishOrder[i] holds that rider's points.
            assertEquals("rider in place " + i, GameData.placePoints[i < place ? i : i + 1],
                    GameCanvas.championshipState[6 + GameCanvas.finishOrder[i]]);
        }
        select(3);
        // Slot 1 set to -1 marks the cup as over.
        assertEquals("the cup is over", -1, GameCanvas.championshipState[1]);

        // the final rank: first or second place wins a medal, which is kept and saved
        select(6);
        // The place is zero-based and the stored rank one-based: place 0 is rank 1.
        int rank = place + 1;
        assertTrue("a medal rank", rank <= 3);
        assertEquals(rank, GameCanvas.championshipState[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        assertEquals("no cup in progress", -1, GameCanvas.championshipState[0]);
        // The save holds cup 0's medal at 18 + 2, matching championshipState[2].
        assertEquals("saved medal", rank, Phone.savedGame()[18 + 2]);
    }

    /** A cup left from its standings waits: "yes" goes on with it, "no" drops it. */
    @Test
    public void aCupInProgressIsResumedOrDropped() {
        toCupList();
        Phone.waitFor("the cup list", () -> GameCanvas.menuState == 1);
        select(3);
        // Some points let a resumed cup be told apart from a fresh one.
        GameCanvas.championshipState[5] = 10;
        Phone.press(Phone.RIGHT_SOFT);

        toCupList();
        Phone.waitFor("the question", () -> GameCanvas.confirmTop > 0);
        assertArrayEquals(ResourceLoader.getText(72), GameCanvas.dialogText);
        select(3);
        assertEquals("the cup goes on", 0, GameCanvas.championshipState[0]);
        assertEquals(10, GameCanvas.championshipState[5]);
        Phone.press(Phone.RIGHT_SOFT);

        toCupList();
        Phone.waitFor("the question", () -> GameCanvas.confirmTop > 0);
        // DOWN moves from "yes" to "no".
        Phone.press(Phone.DOWN);
        select(1);
        assertEquals("the cup is dropped", -1, GameCanvas.championshipState[0]);
        assertEquals(0, GameCanvas.championshipState[5]);
    }
}
