/*
 * Robolectric tests of what a BOOT_COMPLETED broadcast does to the agent's maintenance flag and to
 * the rotation saved through DeviceRotation, plus the pure MaintenancePolicy rule behind them. The
 * boot helper writes Settings.Global.BOOT_COUNT before broadcasting, so the receiver can compare
 * the current boot with the one recorded when maintenance began.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BOOT_COMPLETED ends maintenance of an earlier boot and restores the saved rotation. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Before public void setUp() throws Exception { Agent.reset(); }

    private static void boot(int count) {
        // The counter must be written before the broadcast: the test expects a repeated count (3
        // then 3) to keep maintenance and a new count (4) to end it.
        Settings.Global.putInt(Agent.context().getContentResolver(), Settings.Global.BOOT_COUNT, count);
        Agent.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the broadcast 100 ms of idle time to be handled before the caller asserts.
        Agent.idle(100);
    }

    @Test public void aNewBootEndsMaintenanceAndRestoresTheRotation() throws Exception {
        // Set before maintenance(true) so that maintenance is recorded against boot 3.
        Settings.Global.putInt(Agent.context().getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        AgentSettings settings = new AgentSettings(Agent.context());
        settings.maintenance(true);
        Agent.writeSettings(true);
        // The saved rotation is 90 while the live settings say rotation 0 with auto-rotation on;
        // after the new boot the test expects user_rotation 1 and accelerometer_rotation 0.
        DeviceRotation.get(Agent.context()).set(90);
        Settings.System.putString(Agent.context().getContentResolver(), "user_rotation", "0");
        Settings.System.putString(Agent.context().getContentResolver(), "accelerometer_rotation", "1");

        boot(3);
        assertTrue(settings.maintenance());
        boot(4);
        assertFalse(settings.maintenance());
        assertEquals("1", Settings.System.getString(Agent.context().getContentResolver(), "user_rotation"));
        assertEquals("0", Settings.System.getString(Agent.context().getContentResolver(), "accelerometer_rotation"));
    }

    /**
     * No BOOT_COUNT is written here, so the first broadcast alone ends maintenance.
     */
    @Test public void withoutABootCounterMaintenanceEndsAtEveryBoot() {
        AgentSettings settings = new AgentSettings(Agent.context());
        settings.maintenance(true);
        assertTrue(settings.maintenance());
        Agent.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Agent.idle(100);
        assertFalse(settings.maintenance());
    }

    @Test public void maintenanceHoldsOnlyWithinItsBoot() {
        // The flag holds only when it is set and both boot counts are equal; two -1 values count
        // as equal, while -1 against 8 does not.
        assertTrue(MaintenancePolicy.active(true, 7, 7));
        assertTrue(MaintenancePolicy.active(true, -1, -1));
        assertFalse(MaintenancePolicy.active(true, 7, 8));
        assertFalse(MaintenancePolicy.active(true, -1, 8));
        assertFalse(MaintenancePolicy.active(false, 7, 7));
    }
}
