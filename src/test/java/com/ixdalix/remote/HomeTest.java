/*
 * Robolectric tests of the HOME launch: opening MainActivity starts the agent and shows a
 * countdown on the home card, after which the installed player is launched. Losing window focus
 * pauses the count and regaining it restarts it from five seconds. A missing player is reported on
 * the card, and with autoLaunchPlayer off the regular agent content shows instead.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import panel.Player;

/** The HOME launch starts the agent, counts down and launches the player. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void setUp() throws Exception { Agent.reset(); }

    private static String line(ActivityController<MainActivity> home) {
        // Reads the home card's countdown or status text.
        return ((TextView) home.get().findViewById(R.id.home_countdown)).getText().toString();
    }

    @Test public void homeLaunchCountsDownAndLaunchesThePlayer() throws Exception {
        // Installs player version 1.0.70 with code 70 so there is something to launch.
        Player.install(Agent.context(), "1.0.70", 70);
        ActivityController<MainActivity> home = Agent.home();
        assertTrue(AgentState.running);
        assertTrue(MainActivity.homeScreenActive);
        Agent.idle(300);
        // The count starts at 5 seconds; 3.3 s in it reads 2, and nothing has launched yet.
        assertEquals("Плеер запустится через 5 сек.", line(home));
        Agent.idle(3000);
        assertEquals("Плеер запустится через 2 сек.", line(home));
        assertNull(Player.launched(Agent.context()));
        Agent.idle(2000);
        // By 5.3 s the player's main activity has been launched and the supervisor reports it as
        // starting.
        Intent launch = Player.launched(Agent.context());
        assertNotNull(launch);
        assertEquals("com.ixdalix.app.MainActivity", launch.getComponent().getClassName());
        assertEquals("starting", PlayerSupervisor.get(Agent.context()).status().getString("state"));
        home.pause().stop().destroy();
        // Destroying the home activity stops the agent.
        assertTrue(!AgentState.running);
    }

    @Test public void anUnfocusedHomeWaitsAndStartsTheCountOver() throws Exception {
        Player.install(Agent.context(), "1.0.70", 70);
        ActivityController<MainActivity> home = Agent.home();
        Agent.idle(3000);
        // Without focus the count stops, so 10 s later the card still waits and no launch has
        // happened.
        home.windowFocusChanged(false);
        Agent.idle(10_000);
        assertEquals("Ожидаем возврата к агенту. После этого плеер запустится автоматически.", line(home));
        assertNull(Player.launched(Agent.context()));
        home.windowFocusChanged(true);
        Agent.idle(300);
        // Regaining focus restarts the count from 5, not from where it stopped.
        assertEquals("Плеер запустится через 5 сек.", line(home));
    }

    @Test public void aMissingPlayerIsReportedOnTheHomeCard() {
        ActivityController<MainActivity> home = Agent.home();
        Agent.idle(6000);
        // No player is installed here, so the count ends with the missing-player message and no
        // launch.
        assertEquals("Плеер не установлен. Откройте раздел обновлений.", line(home));
        assertNull(Player.launched(Agent.context()));
    }

    @Test public void withoutAutoLaunchTheAgentContentShows() throws Exception {
        new AgentSettings(Agent.context()).save(new org.json.JSONObject().put("autoLaunchPlayer", false));
        ActivityController<MainActivity> home = Agent.home();
        Agent.idle(6000);
        // With auto-launch off the home card view is absent and the agent content offers to open
        // the player.
        assertNull(home.get().findViewById(R.id.home_screen));
        assertTrue(Agent.text(home.get()).contains("Открыть плеер"));
        assertNull(Player.launched(Agent.context()));
    }
}
