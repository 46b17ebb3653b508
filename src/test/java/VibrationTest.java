/*
 * Checks that the vibration option gates the game's vibrate calls by replacing the emulator's
 * device with a dynamic proxy that records each vibrate duration and then forwards every call to
 * the real device. The test reaches the main menu, installs the recorder, toggles the options'
 * vibration row on and off, and compares the recorded list after each step. The list is static and
 * never cleared here, so the expected strings assume it starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Vibration on and off in the options; the game's vibrate() honours the option. */
public class VibrationTest {

    /** Durations that reached the phone's vibrator. */
    static final List<Integer> vibrations = new ArrayList<Integer>();

    /** Puts a recorder in front of the emulated phone's vibrator (the emulator's own one does nothing). */
    static void recordVibrations() throws Exception {
        final Device real = DeviceFactory.getDevice();
        Object spy = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause gives the caller the device's own exception rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                });
        // Wraps whatever getDevice returns at call time, so this must run after the phone has
        // started.
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        f.set(null, spy);
    }

    @Test
    public void vibrationOptionTurnsVibrationOnAndOff() throws Exception {
        Phone.toMainMenu();
        recordVibrations();
        MenuTest.open(5, 13);
        Phone.press(Phone.DOWN);
        assertEquals("the vibration row", 1, GameCanvas.selectedIndex);
        assertTrue("off in a new game", !GameCanvas.vibrationOn);
        Phone.press(Phone.FIRE);
        assertTrue("vibration is on", GameCanvas.vibrationOn);
        assertEquals("turning it on vibrates 500 ms", "[500]", vibrations.toString());
        GameCanvas.vibrate(100); // as the riders do in a race
        assertEquals("[500, 100]", vibrations.toString());

        // Turning vibration off must add nothing, neither from the toggle itself nor from the
        // vibrate(100) after it.
        Phone.press(Phone.FIRE);
        assertTrue("vibration is off", !GameCanvas.vibrationOn);
        GameCanvas.vibrate(100);
        assertEquals("no vibration while the option is off", "[500, 100]", vibrations.toString());
    }
}
