/*
 * Exercises the screen, clock, timeZones and reboot calls of PanelControls against Robolectric's
 * system settings and an AdbDaemon shell that records time and reboot requests. In every test the
 * agent is marked running and WAKE_LOCK is granted, and the daemon opened in setUp is closed in
 * tearDown. Keep-awake is checked as a reversible change, so values it overrode come back when it
 * is switched off, unless the user changed them in between. ScreenHoldPolicy is tested on its own
 * through its Store interface. The clock and reboot tests check that refused or blocked changes
 * leave the earlier state in place.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import panel.AdbDaemon;

/** Volume, brightness, keep-awake, clock, time zones and reboot through the adapter registry. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private AdbDaemon daemon;
    /**
     * This field is initialised when JUnit creates the test instance, before setUp runs.
     */
    private final ContentResolver resolver = Agent.context().getContentResolver();

    @Before public void setUp() throws Exception {
        Agent.reset();
        daemon = Agent.shell();
        // The grant lets keep-awake take a wake lock, which ShadowPowerManager.getLatestWakeLock()
        // then reports.
        shadowOf(Agent.context()).grantPermissions("android.permission.WAKE_LOCK");
        AgentState.running = true;
    }

    @After public void tearDown() throws Exception { daemon.close(); }

    @Test public void volumeBrightnessAndKeepAwakeReachTheDevice() throws Exception {
        Agent.writeSettings(true);
        PanelControls controls = PanelControls.get(Agent.context());
        JSONObject status = controls.screen(new JSONObject().put("volumePercent", 40).put("brightnessPercent", 60));
        AudioManager audio = Agent.context().getSystemService(AudioManager.class);
        // The expected volume is 40 % of the music stream's maximum, rounded; a maximum of 15, for
        // example, gives round(6.0) = 6.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(40, status.getJSONObject("volume").getInt("percent"));
        // screen_brightness runs from 0 to 255, so 60 % is stored as 255 × 0.6 = 153.
        assertEquals("153", Settings.System.getString(resolver, "screen_brightness"));
        assertEquals(60, status.getJSONObject("brightness").getInt("percent"));
        assertEquals("android", status.getJSONObject("hardware").getJSONObject("adapters").getString("brightness"));

        // A known timeout of 60000 ms is set first so that switching keep-awake off can be shown
        // to restore it.
        Settings.System.putString(resolver, "screen_off_timeout", "60000");
        status = controls.screen(new JSONObject().put("keepAwake", true));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(status.getJSONObject("screen").getBoolean("applied"));
        // While keep-awake is held, the timeout is Integer.MAX_VALUE and stay_on_while_plugged_in
        // is 7, the AC, USB and wireless plug bits together.
        assertEquals(String.valueOf(Integer.MAX_VALUE), Settings.System.getString(resolver, "screen_off_timeout"));
        assertEquals("7", Settings.Global.getString(resolver, "stay_on_while_plugged_in"));

        // Changed by hand meanwhile: that value is the user's and stays.
        Settings.Global.putString(resolver, "stay_on_while_plugged_in", "3");
        // Switching off releases the wake lock and restores the 60000 timeout, but leaves the
        // hand-set 3 in place, and no recovery is left pending.
        controls.screen(new JSONObject().put("keepAwake", false));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("60000", Settings.System.getString(resolver, "screen_off_timeout"));
        assertEquals("3", Settings.Global.getString(resolver, "stay_on_while_plugged_in"));
        assertFalse(controls.status().getJSONObject("screen").getBoolean("recoveryPending"));
    }

    @Test public void theLegacyKeepAwakeFlagBecomesTheChoiceAndIsRestoredWhenOff() throws Exception {
        // Single-element arrays let the anonymous Store change flags that the test inspects
        // afterwards.
        boolean[] legacy = {true};
        Boolean[] desired = {null};
        ScreenHoldPolicy.Store store = new ScreenHoldPolicy.Store() {
            public Boolean desired() { return desired[0]; }
            public boolean legacyActive() { return legacy[0]; }
            public boolean hasJournal() { return false; }
            public void desired(boolean enabled) { desired[0] = enabled; }
            public void legacyInactive() { legacy[0] = false; }
        };
        ScreenHoldPolicy policy = new ScreenHoldPolicy(store);
        // With no stored choice and the legacy flag active, enabled() is true and TRUE is written
        // as the desired value; hasJournal() is false, so nothing waits to be restored.
        assertTrue(policy.enabled());
        assertEquals(Boolean.TRUE, desired[0]);
        assertFalse(policy.restorationPending());
        policy.set(false);
        // set(false) also clears the legacy flag.
        assertFalse(legacy[0]);
        assertFalse(policy.restorationPending());
    }

    @Test public void aRefusedClockChangeIsRolledBack() throws Exception {
        PanelControls controls = PanelControls.get(Agent.context());
        Settings.Global.putString(resolver, "auto_time", "1");
        JSONObject clock = controls.clock(new JSONObject().put("autoTime", true).put("autoTimeZone", false)
                .put("timeZone", "Asia/Novosibirsk")).getJSONObject("clock");
        assertEquals("Asia/Novosibirsk", clock.getString("timeZone"));
        // The first change has auto time on, so only the zone is applied, and the JVM default zone
        // follows it.
        assertEquals("Asia/Novosibirsk", TimeZone.getDefault().getID());

        // The panel's clock cannot be moved here, so Android never confirms a manual time.
        IOException refused = assertThrows(IOException.class, () -> controls.clock(new JSONObject()
                .put("autoTime", false).put("autoTimeZone", false).put("timeZone", "Europe/Berlin")
                .put("manualTime", "2031-03-01T12:00")));
        // The shell was asked to set the time (timeSetTo > 0) but Android never confirmed it, so
        // the whole change is undone: the zone stays Asia/Novosibirsk and auto_time stays "1".
        assertEquals("Android не подтвердил время", refused.getMessage());
        assertTrue(daemon.tools().timeSetTo > 0);
        assertEquals("Asia/Novosibirsk", TimeZone.getDefault().getID());
        assertEquals("1", Settings.Global.getString(resolver, "auto_time"));
        // An unknown zone id throws IllegalArgumentException rather than IOException.
        assertThrows(IllegalArgumentException.class, () -> controls.clock(new JSONObject()
                .put("autoTime", true).put("autoTimeZone", false).put("timeZone", "Mars/Olympus")));

        // Each zone must sort strictly after the previous one, so the list is ascending and free
        // of duplicates.
        JSONArray zones = controls.timeZones().getJSONArray("values");
        for (int index = 1; index < zones.length(); index++)
            assertTrue(zones.getString(index - 1).compareTo(zones.getString(index)) < 0);
    }

    @Test public void rebootAsksForConfirmationAndWaitsForAPendingScale() throws Exception {
        PanelControls controls = PanelControls.get(Agent.context());
        assertEquals("Подтвердите перезагрузку устройства",
                assertThrows(IOException.class, () -> controls.reboot(false)).getMessage());
        // A pending scale change from step 0 blocks even a confirmed reboot until it is confirmed
        // or cancelled.
        JSONObject scale = DisplayScale.get(Agent.context()).change(0, false);
        assertTrue(scale.getBoolean("pending"));
        assertEquals("Сначала подтвердите или отмените масштаб экрана",
                assertThrows(IOException.class, () -> controls.reboot(true)).getMessage());
        DisplayScale.get(Agent.context()).cancel(scale.getString("token"));
        controls.reboot(true);
        // The reboot request reaches the daemon asynchronously, so the test polls for up to 100 ×
        // 50 ms = 5 s.
        for (int wait = 0; wait < 100 && daemon.tools().rebootRequests == 0; wait++) Thread.sleep(50);
        assertEquals(1, daemon.tools().rebootRequests);
    }
}
