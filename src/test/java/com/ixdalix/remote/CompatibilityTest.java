/*
 * Robolectric tests of the device compatibility profile catalog, with an ADB shell daemon open for
 * each test. They check which profiles are available and why others are not, and that apply
 * switches the panel controls. They also check that apply refuses stale, busy or in-session
 * switches, and that the Exell profile prepares non-standard remote access.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import panel.AdbDaemon;

/** The profile catalog, its availability on this device, and switching between profiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompatibilityTest {
    private AdbDaemon daemon;

    @Before public void setUp() throws Exception {
        Agent.reset();
        // The shell daemon stays open for the whole test and is closed in tearDown.
        daemon = Agent.shell();
    }

    @After public void tearDown() throws Exception { daemon.close(); }

    private static Map<String, JSONObject> profiles(JSONObject status) throws Exception {
        Map<String, JSONObject> byId = new HashMap<>();
        JSONArray list = status.getJSONArray("profiles");
        // Indexes the profiles by id; a repeated id would keep the last entry.
        for (int index = 0; index < list.length(); index++) byId.put(list.getJSONObject(index).getString("id"), list.getJSONObject(index));
        return byId;
    }

    @Test public void statusListsTheCatalogAndApplySwitchesTheControls() throws Exception {
        JSONObject status = DeviceCompatibility.status(Agent.context());
        assertEquals("android-generic", status.getString("selectedProfileId"));
        Map<String, JSONObject> byId = profiles(status);
        // The catalog has six profiles, and each unavailable one carries a reason.
        assertEquals(6, byId.size());
        assertTrue(byId.get("android-generic").getBoolean("available"));
        assertEquals("На устройстве отсутствует необходимый системный API com.hisense.api",
                byId.get("hisense-dm66d-20250404").getString("reason"));
        assertEquals("Эта схема доступна для Exell MTK9679 с Android 14.",
                byId.get("exell-mtk9679-20260617").getString("reason"));

        // The third argument is the profile the caller believes is selected; the stale test below
        // passes a different one and is refused.
        status = DeviceCompatibility.apply(Agent.context(), "external-player", "android-generic");
        assertEquals("external-player", status.getString("selectedProfileId"));
        JSONObject panel = PanelControls.get(Agent.context()).status();
        // After the switch, the panel reports the external-player device class, offers no
        // brightness control, and rejects a brightness change with IOException.
        assertEquals("external-player", panel.getJSONObject("hardware").getString("deviceClass"));
        assertFalse(panel.getJSONObject("brightness").getBoolean("supported"));
        assertThrows(IOException.class, () -> PanelControls.get(Agent.context())
                .screen(new JSONObject().put("brightnessPercent", 50)));
    }

    @Test public void aSwitchIsRefusedWhileStaleOrBusy() throws Exception {
        assertEquals("Схема уже изменилась. Откройте раздел заново и повторите выбор.", assertThrows(IOException.class,
                () -> DeviceCompatibility.apply(Agent.context(), "external-player", "samsung-android")).getMessage());
        // held ensures the other thread owns OPERATIONS before apply runs, and done releases it at
        // the end.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1), done = new java.util.concurrent.CountDownLatch(1);
        new Thread(() -> {
            PlayerSupervisor.OPERATIONS.lock();
            held.countDown();
            try { done.await(); } catch (InterruptedException ignored) {}
            PlayerSupervisor.OPERATIONS.unlock();
        }).start();
        held.await();
        // apply returns the busy error at once instead of waiting for the lock.
        assertEquals("Устройство занято обслуживанием приложений", assertThrows(IOException.class,
                () -> DeviceCompatibility.apply(Agent.context(), "external-player", "android-generic")).getMessage());
        done.countDown();
    }

    @Test public void exellAccessIsPreparedOnItsManualFamily() throws Exception {
        ShadowBuild.setManufacturer("Exell");
        ShadowBuild.setModel("MTK9679");
        // On the Exell MTK9679 model, remote access starts out standard.
        assertTrue(RemoteAccess.standard(Agent.context()));
        AgentState.sessionActive = true;
        // Changing the access method is refused while an operator session is active.
        assertEquals("Завершите удалённый сеанс перед изменением способа доступа.", assertThrows(IOException.class,
                () -> DeviceCompatibility.apply(Agent.context(), "exell-mtk9679-20260617", "android-generic")).getMessage());
        AgentState.sessionActive = false;
        JSONObject status = DeviceCompatibility.apply(Agent.context(), "exell-mtk9679-20260617", "android-generic");
        // With the session over, preparation succeeds: access is no longer standard and video
        // tuning becomes low.
        assertTrue(status.getJSONObject("preparation").toString(), status.getJSONObject("preparation").getBoolean("ok"));
        assertTrue(DeviceCompatibility.exellPrepared(Agent.context()));
        assertFalse(RemoteAccess.standard(Agent.context()));
        assertEquals("low", RemoteAccess.videoTuning(Agent.context()));
    }
}
