import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A race. Loading screen (35), the controls tutorial (101), the countdown (47) with the
 * launch boost, then riding (44) with each control and the HUD's values.
 */
public class RaceTest {

    /** Holds the key for millis and tells whether the condition held at some moment meanwhile. */
    static boolean whileHolding(int key, int millis, Phone.Condition c) {
        // The key is held on its own thread so the condition can be sampled every 20 ms meanwhile;
        // once seen is true it stays true.
        Thread t = new Thread(() -> Phone.hold(key, millis));
        t.start();
        boolean seen = false;
        while (t.isAlive()) {
            seen |= c.holds();
            Phone.sleep(20);
        }
        return seen;
    }

    /** Steers back toward the middle of the road and lands, as a rider does between two moves. */
    static void centre() {
        // At most 20 nudges of 100 ms, so a bike that never gets within 150 of the middle cannot
        // hang the test.
        for (int i = 0; i < 20 && Math.abs(GameCanvas.player.lateralPos) > 150; i++) {
            Phone.hold(GameCanvas.player.lateralPos > 0 ? Phone.LEFT : Phone.RIGHT, 100);
        }
        Phone.waitFor("the bike on the ground", () -> !GameCanvas.player.airborne);
    }

    @Test
    public void rideARace() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(35);
        // the loading screen stays at least 10 s, then the tutorial comes before the first race
        long loading = System.currentTimeMillis();
        Phone.waitForState(101);
        // Timing starts only once state 35 is seen, so it falls short of the full 10 s; 9000
        // leaves that margin.
        assertTrue("loading screen lasts 10 s", System.currentTimeMillis() - loading > 9000);
        assertEquals(1, GameCanvas.tutorialPage);
        // Nine presses against eight pages: the last RIGHT shows the page stops at 8.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("8 pages", 8, GameCanvas.tutorialPage);
        Phone.press(Phone.LEFT);
        assertEquals(7, GameCanvas.tutorialPage);
        Phone.press(Phone.RIGHT_SOFT);

        // countdown: the camera drops, then 3-2-1; UP pressed just before GO ends gives the launch boost
        Phone.waitForState(47);
        Phone.waitFor("the camera drop", () -> GameCanvas.cameraHeight > 600);
        // The 1.5 s hold starts inside the last phase, so UP is already down when GO ends.
        Phone.waitFor("the last banner", () -> GameCanvas.phaseIndex == 7 && GameCanvas.phaseTimer > 1600);
        new Thread(() -> Phone.hold(Phone.UP, 1500)).start();
        Phone.waitForState(44);
        // Lets the first riding frames apply the boost before it is checked.
        Phone.sleep(150);
        assertTrue("launch boost", Actor.boostForce > 0 && GameCanvas.player.speed > GameCanvas.player.gearSpeeds[1]);
        Phone.sleep(1500);

        Actor p = GameCanvas.player;
        assertTrue("RIGHT leans right", whileHolding(Phone.RIGHT, 500, () -> p.turnFrame > 0 && p.lateralVelocity > 0));
        centre();
        assertTrue("LEFT leans left", whileHolding(Phone.LEFT, 500, () -> p.turnFrame < 0 && p.lateralVelocity < 0));
        centre();
        assertTrue("1 drifts left", whileHolding('1', 500, () -> p.drifting && p.lateralOffset < 0));
        centre();
        assertTrue("3 drifts right", whileHolding('3', 500, () -> p.drifting && p.lateralOffset > 0));
        // The gauge is read before pressing 2, so spending it shows as a drop.
        int gauge = Actor.boostGauge;
        centre();
        assertTrue("2 boosts", whileHolding('2', 1000, () -> p.boostLevel > 1) && Actor.boostGauge < gauge);
        int speed = p.speed;
        // speed is read after the boost, so braking must bring the bike below half that speed
        // within a second.
        assertTrue("DOWN brakes", whileHolding(Phone.DOWN, 1000, () -> p.speed < speed / 2));

        // waiting on the brakes for the riders; 7 kicks left and 9 right at the one marked within reach
        centre();
        // Braking for 15 s keeps the bike slow until a rider is marked within reach; the kicks
        // below happen while this hold lasts.
        new Thread(() -> Phone.hold(Phone.DOWN, 15000)).start();
        Phone.waitFor("a rider within reach", () -> Actor.targetId >= 0);
        // At most three kicks, ending on the first hit or once no rider is marked, so actors is
        // never indexed with -1.
        for (int i = 0; i < 3 && Actor.hitCount == 0 && Actor.targetId >= 0; i++) {
            // Kicks toward the marked rider's side: 9 when it is to the right, 7 when it is to the
            // left.
            Phone.press(GameCanvas.actors[Actor.targetId].lateralPos > p.lateralPos ? '9' : '7');
        }
        assertTrue("a kick hits a rider", Actor.hitCount > 0);

        // HUD values: place n/8, lap x/3, the race clock
        long time = GameCanvas.raceTime;
        Phone.sleep(500);
        assertTrue("the clock runs", GameCanvas.raceTime > time);
        assertTrue(GameCanvas.playerPlace >= 0 && GameCanvas.playerPlace <= 7);
        assertTrue(p.lap >= 1);
        assertEquals(3, GameCanvas.lapCount);
        assertEquals(44, GameCanvas.gameState);

        // the road's triangles: one across the left edge, with its two left points one above the
        // other, is drawn whole in the part on screen
        java.lang.reflect.Method triangle = Phone.method("drawTriangleClipped", int.class, int.class, int.class,
                int.class, int.class, int.class);
        // An off-screen 240x320 image takes the place of the screen graphics, so the drawn pixels
        // can be read back.
        Image image = Image.createImage(240, 320);
        // On the event thread no frame paints with the swapped graphics; finally restores them
        // even if the draw throws.
        Phone.serially(() -> {
            Graphics screen = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = image.getGraphics();
            try {
                // Points (-10,0), (-10,100) and (100,50): the vertical left edge lies off screen,
                // and (50,50) lies inside (its column spans y 27 to 73).
                return triangle.invoke(null, -10, 0, -10, 100, 100, 50);
            } finally {
                GameCanvas.screenGraphics = screen;
            }
        });
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 50, 50, 1, 1);
        // A new mutable image is all white and its Graphics draws in black, so black at (50,50)
        // means the triangle covered it.
        assertEquals("drawn in black", 0xFF000000, pixel[0]);
    }
}
