/*
 * Checks that brightness and standby are routed to vendor hardware once
 * DeviceCompatibility.apply() picks a profile for the build set through ShadowBuild. Each test
 * installs the vendor picture service or plugin, applies the matching profile and then reads and
 * sets brightness through PanelControls. A requested percentage must reach the installed service,
 * and a refusal must surface as an IOException with the panel's message. An AdbDaemon shell is
 * opened before each test and closed after it, because the standby check reads a system property
 * through it.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;
import android.provider.Settings;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import panel.AdbDaemon;
import panel.ExellPlugin;
import panel.PictureService;

/** Brightness through the OEM backlight bridge and through an OEM plugin. */
@RunWith(RobolectricTestRunner.class)
public class OemTest {
    private AdbDaemon daemon;

    @Before public void setUp() throws Exception {
        Agent.reset();
        daemon = Agent.shell();
    }

    @After public void tearDown() throws Exception { daemon.close(); }

    @Test public void theHisenseProfileDrivesTheBacklightBridgeAndOemStandby() throws Exception {
        ShadowBuild.setManufacturer("Hisense");
        ShadowBuild.setModel("DM66D");
        ShadowBuild.setFingerprint("Hisense/DM66D/DM66D:11/RP1A.200720.011/20250404:user/release-keys");
        PictureService picture = PictureService.install(Agent.context());
        // The build fields and the picture service are set up before the profile is applied, and
        // the brightness backend reported below depends on that profile.
        DeviceCompatibility.apply(Agent.context(), "hisense-dm66d-20250404", "android-generic");
        PanelControls controls = PanelControls.get(Agent.context());
        JSONObject brightness = controls.status().getJSONObject("brightness");
        assertEquals("xbh", brightness.getString("backend"));
        // The first status read reports the bridge's current level of 70 %.
        assertEquals(70, brightness.getInt("percent"));

        // Setting 40 % writes backlight 40 to the service and switches its backlight mode to
        // CUSTOM.
        assertEquals(40, controls.screen(new JSONObject().put("brightnessPercent", 40)).getJSONObject("brightness").getInt("percent"));
        assertEquals(40, picture.backlight);
        assertEquals(xbh.platform.aidl.annotation.BacklightMode.CUSTOM, picture.mode);
        // Once the service stops accepting, setting 80 % throws the backlight-unavailable message
        // and the backlight stays at 40.
        picture.accepts = false;
        assertEquals("Штатный регулятор подсветки недоступен", assertThrows(IOException.class,
                () -> controls.screen(new JSONObject().put("brightnessPercent", 80))).getMessage());
        assertEquals(40, picture.backlight);

        // Keep-awake is turned on with the agent marked running and WAKE_LOCK granted, as in
        // PanelTest; the profile then sets no_operation_standby to "-1" and the standby property,
        // read back through the shell, to "false".
        AgentState.running = true;
        org.robolectric.Shadows.shadowOf(Agent.context()).grantPermissions("android.permission.WAKE_LOCK");
        controls.screen(new JSONObject().put("keepAwake", true));
        assertEquals("-1", Settings.System.getString(Agent.context().getContentResolver(), "no_operation_standby"));
        assertEquals("false", AdbWire.text("getprop persist.xbh.nosig.std.enable"));
    }

    @Test public void theExellPluginSetsBrightnessAndAForeignSignerIsRefused() throws Exception {
        ShadowBuild.setManufacturer("Exell");
        ShadowBuild.setModel("MTK9679");
        ShadowBuild.setFingerprint("Exell/MTK9679/MTK9679:14/UP1A.231005.007/20260617:user/release-keys");
        ExellPlugin plugin = ExellPlugin.install(Agent.context(), ExellPlugin.SIGNER);
        DeviceCompatibility.apply(Agent.context(), "exell-mtk9679-20260617", "android-generic");
        // The plugin is called through Agent.offMain, so the call runs away from the main thread.
        JSONObject status = Agent.offMain(() -> PanelControls.get(Agent.context())
                .screen(new JSONObject().put("brightnessPercent", 60)));
        assertEquals(60, plugin.backlight);
        assertEquals(60, status.getJSONObject("brightness").getInt("percent"));
        // hardware.adapters.brightness names the adapter that served the request, here the
        // plugin's.
        assertEquals("exell-backlight", status.getJSONObject("hardware").getJSONObject("adapters").getString("brightness"));

        // The plugin is reinstalled under a different signing certificate; brightness is then
        // reported unavailable and setting it throws the regulator-unavailable message.
        ExellPlugin.install(Agent.context(), new Signature("3082010a0282010100c3a1e95c"));
        JSONObject refused = Agent.offMain(() -> PanelControls.get(Agent.context()).status()).getJSONObject("brightness");
        assertFalse(refused.getBoolean("available"));
        IOException error = assertThrows(IOException.class, () -> Agent.offMain(() ->
                PanelControls.get(Agent.context()).screen(new JSONObject().put("brightnessPercent", 70))));
        assertEquals("Регулятор недоступен на устройстве", error.getMessage());
    }
}
