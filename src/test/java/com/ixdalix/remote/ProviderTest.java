/*
 * Calls the agent's player-updates content provider both as the installed player and as other
 * callers. Each test starts a ReleaseServer and installs and starts player 1.0.70. The player then
 * reports health through a pulse Bundle and reads the update status as JSON. Calls from a foreign
 * uid, health reported from outside the player, and pulses or methods the provider does not know
 * are refused, and a refused pulse leaves no recorded health.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import panel.Player;
import panel.ReleaseServer;

/** The player's provider answers the player alone. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private ReleaseServer server;

    @Before public void setUp() throws Exception {
        Agent.reset();
        server = ReleaseServer.start();
        Player.install(Agent.context(), "1.0.70", 70);
        Player.started();
    }

    @After public void tearDown() { server.close(); }

    /**
     * Builds a health pulse from a protocol and a mode; visible and contentReady are always true.
     */
    private static Bundle pulse(int protocol, String mode) {
        Bundle pulse = new Bundle();
        pulse.putInt("protocol", protocol);
        pulse.putString("mode", mode);
        pulse.putBoolean("visible", true);
        pulse.putBoolean("contentReady", true);
        return pulse;
    }

    @Test public void thePlayerReportsHealthAndReadsTheUpdateStatus() throws Exception {
        assertEquals(1, Player.call(Agent.context(), "health", pulse(1, "content")).getInt("protocol"));
        // The recorded health carries the pid of the started player, so health is tied to that
        // process.
        assertEquals(Player.pid(), PlayerHealth.latest().pid());
        assertEquals("content", PlayerHealth.latest().mode());
        JSONObject status = new JSONObject(Player.call(Agent.context(), "status", null).getString("status"));
        // The status names the calling package and the installed player version.
        assertEquals("com.ixdalix.app", status.getString("caller"));
        assertEquals("1.0.70", status.getJSONObject("player").getString("installedVersion"));
    }

    @Test public void otherCallersAndMalformedPulsesAreRefused() {
        Uri provider = Uri.parse("content://com.ixdalix.remote.player-updates");
        // Uid 10999 is not the player's, so even a status call is refused with SecurityException.
        ShadowBinder.setCallingUid(10_999);
        assertEquals("Доступ разрешён только плееру Display24", assertThrows(SecurityException.class,
                () -> Agent.context().getContentResolver().call(provider, "status", null, null)).getMessage());
        ShadowBinder.reset();
        // After the reset the call comes from the agent itself through the resolver, not through
        // Player.call, and a health report from it is refused.
        assertEquals("Состояние может передавать только плеер Display24", assertThrows(SecurityException.class,
                () -> Agent.context().getContentResolver().call(provider, "health", null, pulse(1, "content"))).getMessage());
        // Protocol 2, mode "video" and the method "reboot" are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Player.call(Agent.context(), "health", pulse(2, "content")));
        assertThrows(IllegalArgumentException.class, () -> Player.call(Agent.context(), "health", pulse(1, "video")));
        assertThrows(IllegalArgumentException.class, () -> Player.call(Agent.context(), "reboot", null));
        // A pid of 0 shows that none of the refused pulses was recorded.
        assertEquals(0, PlayerHealth.latest().pid());
    }
}
