/*
 * Checks how screen angles are written to the system, reported and handed to the player.
 * DeviceRotation stores an angle as a user_rotation quarter turn with auto-rotation off,
 * PanelControls reports it, and the player reads it through the displayRotation provider call. Two
 * write routes are covered: a direct write, and a shell route chosen after a vendor profile makes
 * RemoteAccess non-standard, where losing the shell throws and keeps the old angle.
 * SystemRotationTransaction is tested alone for rollback, and DeviceOrientation for pinning both
 * the system and an activity.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.ixdalix.system.DeviceOrientation;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import panel.AdbDaemon;
import panel.Player;

/** The screen angle, written to the system and shared with the player. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    /**
     * This field is initialised when JUnit creates the test instance, before setUp runs.
     */
    private final ContentResolver resolver = Agent.context().getContentResolver();

    @Before public void setUp() throws Exception { Agent.reset(); }

    @Test public void anAngleIsWrittenDirectlyAndReachesThePlayer() throws Exception {
        Agent.writeSettings(true);
        Player.install(Agent.context(), "1.0.70", 70);
        DeviceRotation.get(Agent.context()).set(90);
        // 90° is one quarter turn, so user_rotation is "1", and accelerometer_rotation "0" keeps
        // auto-rotation from overriding it.
        assertEquals("1", Settings.System.getString(resolver, "user_rotation"));
        assertEquals("0", Settings.System.getString(resolver, "accelerometer_rotation"));
        Bundle player = Player.call(Agent.context(), "displayRotation", null);
        assertEquals(90, player.getInt("angle"));
        assertTrue(player.getBoolean("configured"));
        assertEquals(90, PanelControls.get(Agent.context()).status().getJSONObject("rotation").getInt("angle"));
    }

    @Test public void thePlatformRouteWritesThroughTheShellAndRollsBackARefusal() throws Exception {
        Agent.writeSettings(false);
        try (AdbDaemon daemon = Agent.shell()) {
            ShadowBuild.setManufacturer("Exell");
            ShadowBuild.setModel("MTK9679");
            ShadowBuild.setFingerprint("Exell/MTK9679/MTK9679:14/UP1A.231005.007/20260617:user/release-keys");
            // Before the profile, RemoteAccess reports the standard route and after it the
            // non-standard one, so set(180) below goes through the shell and writes "2".
            assertTrue(RemoteAccess.standard(Agent.context()));
            DeviceCompatibility.apply(Agent.context(), "exell-mtk9679-20260617", "android-generic");
            assertFalse(RemoteAccess.standard(Agent.context()));
            DeviceRotation.get(Agent.context()).set(180);
            assertEquals("2", Settings.System.getString(resolver, "user_rotation"));

            // Closing the daemon makes the shell unreachable; set(270) then throws and the stored
            // angle stays at 180.
            daemon.close();
            assertThrows(IOException.class, () -> DeviceRotation.get(Agent.context()).set(270));
            assertEquals(180, DeviceRotation.get(Agent.context()).status().getInt("angle"));
        }
    }

    @Test public void aRefusedRotationWritePutsTheOldValuesBack() throws Exception {
        // A mutable map that starts with only accelerometer_rotation "1" serves as the system
        // table.
        java.util.Map<String, String> system = new java.util.HashMap<>(java.util.Map.of("accelerometer_rotation", "1"));
        SystemRotationTransaction.Backend backend = new SystemRotationTransaction.Backend() {
            @Override public String read(String name) { return system.get(name); }
            @Override public void write(String name, String value) throws IOException {
                // The backend refuses any non-null user_rotation write, while a null value removes
                // the key, which is how a key that was absent before is put back.
                if (name.equals("user_rotation") && value != null) throw new IOException("refused");
                if (value == null) system.remove(name); else system.put(name, value);
            }
        };
        assertEquals("refused", assertThrows(IOException.class, () -> SystemRotationTransaction.apply(backend, 1)).getMessage());
        // After the refusal the table equals its starting state: accelerometer_rotation is "1"
        // again and no user_rotation is left behind.
        assertEquals(java.util.Map.of("accelerometer_rotation", "1"), system);
    }

    @Test public void anOlderPlayerHandsOverItsAngleOnce() throws Exception {
        Player.install(Agent.context(), "1.0.59", 59);
        // Rotation is reported unavailable while player 1.0.59 is installed.
        assertFalse(DeviceRotation.get(Agent.context()).status().getBoolean("available"));
        Player.install(Agent.context(), "1.0.70", 70);
        Bundle legacy = new Bundle();
        legacy.putInt("legacyAngle", 270);
        // The first legacy angle of 270 is adopted; a later legacy 0 is ignored and the angle
        // stays 270.
        assertEquals(270, Player.call(Agent.context(), "displayRotation", legacy).getInt("angle"));
        legacy.putInt("legacyAngle", 0);
        assertEquals(270, Player.call(Agent.context(), "displayRotation", legacy).getInt("angle"));
        // 45 is not a multiple of 90, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> DeviceRotation.get(Agent.context()).set(45));
    }

    @Test public void deviceOrientationPinsTheSystemAndTheActivity() {
        Agent.writeSettings(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 270 writes user_rotation "3" and makes the activity request portrait.
        DeviceOrientation.apply(activity, 270);
        assertEquals("3", Settings.System.getString(resolver, "user_rotation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertThrows(IllegalArgumentException.class, () -> DeviceOrientation.apply(activity, 45));
    }
}
