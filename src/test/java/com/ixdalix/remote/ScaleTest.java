/*
 * Drives DisplayScale through change, confirm, cancel, timeout and restart while the shell daemon
 * holds the wm density override. change() returns a token and a 20 s window, and confirm() or
 * cancel() must present that token. A second change is refused while one is pending. Rollback
 * after a timeout or a restart happens off the test thread, so waitFor polls the status.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import panel.AdbDaemon;

/** A scale change stays only when confirmed in 20 s; otherwise, and after a restart, it rolls back. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    private AdbDaemon daemon;

    @Before public void setUp() throws Exception {
        Agent.reset();
        daemon = Agent.shell();
    }

    @After public void tearDown() throws Exception { daemon.close(); }

    /**
     * Polls for up to 60 × 100 ms = 6 s until pending matches, and returns the last status even if
     * it never does, so the assertions that follow report the mismatch.
     */
    private static JSONObject waitFor(boolean pending) throws Exception {
        JSONObject status = DisplayScale.get(Agent.context()).status();
        for (int wait = 0; wait < 60 && status.getBoolean("pending") != pending; wait++) {
            Thread.sleep(100);
            status = DisplayScale.get(Agent.context()).status();
        }
        return status;
    }

    @Test public void aConfirmedScaleStaysAndAnUnconfirmedOneRollsBack() throws Exception {
        DisplayScale scale = DisplayScale.get(Agent.context());
        JSONObject status = scale.status();
        int physical = status.getInt("physicalDensity");
        // Step index 2 in the steps list gives the density that change(2, …) must apply.
        int first = status.getJSONArray("steps").getInt(2);
        JSONObject changed = scale.change(2, false);
        assertTrue(changed.getBoolean("pending"));
        assertEquals(20, changed.getInt("remainingSeconds"));
        assertEquals(first, changed.getInt("density"));
        assertEquals("Масштаб сохранён", scale.confirm(changed.getString("token")).getString("message"));
        // The confirmed density shows in the shell's wm density output as the override.
        assertTrue(AdbWire.text("wm density").endsWith("Override density: " + first));

        JSONObject second = scale.change(0, true);
        // Step 0 is the physical density.
        assertEquals(physical, second.getInt("density"));
        // Advancing the clock 21 s passes the 20 s window, so the unconfirmed change rolls back to
        // the confirmed step 2 density.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        status = waitFor(false);
        assertEquals("Время подтверждения истекло; предыдущий масштаб восстановлен", status.getString("message"));
        assertEquals(first, status.getInt("density"));

        scale.change(0, false);
        // Clearing the instance field acts as a restart; the next get() finds the change
        // unconfirmed and restores the step 2 density with the restart message.
        Agent.set(DisplayScale.class, "instance", null);
        status = waitFor(false);
        assertEquals("Неподтверждённый масштаб восстановлен после перезапуска", status.getString("message"));
        assertEquals(first, status.getInt("density"));
    }

    @Test public void confirmAndCancelNeedThePendingToken() throws Exception {
        DisplayScale scale = DisplayScale.get(Agent.context());
        // With nothing pending, confirm throws whatever token is given.
        assertThrows(IOException.class, () -> scale.confirm("none"));
        JSONObject changed = scale.change(0, false);
        assertEquals("Сначала подтвердите или отмените предыдущее изменение",
                assertThrows(IOException.class, () -> scale.change(1, false)).getMessage());
        assertThrows(IOException.class, () -> scale.cancel("other"));
        JSONObject cancelled = scale.cancel(changed.getString("token"));
        assertFalse(cancelled.getBoolean("pending"));
        assertEquals(cancelled.getInt("physicalDensity"), cancelled.getInt("density"));
        // Index 6 is refused with the choose-a-step message, so it is not a valid step index.
        assertEquals("Выберите одну из ступеней масштаба",
                assertThrows(IOException.class, () -> scale.change(6, false)).getMessage());
    }
}
