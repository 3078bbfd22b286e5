/*
 * Tests PlayerSupervisor against the panel shell and Player stubs, and tests PlayerRecoveryPolicy
 * directly with times in milliseconds. The first test launches the player from MainActivity,
 * reports its health, ends it, lets the clock pass the relaunch wait and then turns on
 * maintenance, reading status() at each step. The second drives the policy through healthy,
 * waiting, launch, a limit on attempts, pause and a restart.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import panel.AdbDaemon;
import panel.Player;

/** The supervisor watches the player through the shell and relaunches it after a crash. */
@RunWith(RobolectricTestRunner.class)
public class SupervisorTest {
    /**
     * Opened in setUp and closed in tearDown, so each test gets its own shell.
     */
    private AdbDaemon daemon;

    @Before public void setUp() throws Exception {
        Agent.reset();
        daemon = Agent.shell();
        AdministrativeAccess.refresh(Agent.context());
        Player.install(Agent.context(), "1.0.70", 70);
    }

    @After public void tearDown() throws Exception { daemon.close(); }

    private static String state() throws Exception {
        return PlayerSupervisor.get(Agent.context()).status().optString("state");
    }

    @Test public void aCrashedPlayerIsRelaunchedAndMaintenancePausesTheSupervisor() throws Exception {
        AgentSettings settings = new AgentSettings(Agent.context());
        // Auto-launch is off, so the launch comes from the button click.
        settings.save(new JSONObject().put("autoLaunchPlayer", false));
        ActivityController<MainActivity> agent = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Agent.click(agent.get(), "Открыть плеер");
        Player.launched(Agent.context());
        // A health call with protocol 1 and visible true is what moves the state to healthy.
        Bundle pulse = new Bundle();
        pulse.putInt("protocol", 1);
        pulse.putBoolean("visible", true);
        Player.call(Agent.context(), "health", pulse);
        Agent.await(() -> state().equals("healthy"));

        Player.exit();
        Agent.await(() -> state().equals("waiting"));
        // 16 seconds on the shadow clock passes the wait after the exit; the relaunch then gets a
        // pid and counts as attempt 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Agent.await(() -> Player.pid() > 0);
        assertEquals(1, PlayerSupervisor.get(Agent.context()).status().getInt("attempts"));

        settings.maintenance(true);
        Agent.await(() -> state().equals("paused"));
        assertEquals("Включено обслуживание.", PlayerSupervisor.get(Agent.context()).status().getString("detail"));
        agent.pause().stop().destroy();
    }

    @Test public void recoveryStopsAtItsLimitAndBacksOff() {
        PlayerRecoveryPolicy policy = new PlayerRecoveryPolicy();
        // Times are in milliseconds. After a launch at 0, pid 42 at 1,000 is healthy, no pid at
        // 20,000 is waiting, and still no pid at 30,000 asks for a launch.
        policy.launch(0, true, false);
        assertEquals("healthy", policy.observe(1_000, "42", true, 42, 900, true, null).state());
        assertEquals("waiting", policy.observe(20_000, "", true, 42, 900, true, null).state());
        PlayerRecoveryPolicy.Decision decision = policy.observe(30_000, "", true, 42, 900, true, null);
        assertEquals("launch", decision.action());
        // Attempts reserved at 30,000, 40,000 and 100,000 fit, and a fourth at 110,000 throws. At
        // 200,000 the state is limited, or paused when a maintenance detail is given.
        policy.reserve(30_000);
        policy.reserve(40_000);
        assertEquals("waiting", policy.observe(40_000, "", true, 0, 0, false, null).state());
        policy.reserve(100_000);
        assertThrows(IllegalStateException.class, () -> policy.reserve(110_000));
        assertEquals("limited", policy.observe(200_000, "", true, 0, 0, false, null).state());
        assertEquals("paused", policy.observe(200_000, "", true, 0, 0, false, "Включено обслуживание.").state());
        // After a new launch at 700,000, pid 7 with start 700,500 is healthy, and the same values
        // 129 seconds later ask for a restart.
        policy.launch(700_000, true, false);
        assertEquals("healthy", policy.observe(701_000, "7", true, 7, 700_500, true, null).state());
        assertEquals("restart", policy.observe(830_000, "7", true, 7, 700_500, true, null).action());
    }
}
