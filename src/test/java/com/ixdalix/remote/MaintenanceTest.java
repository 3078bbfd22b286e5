/*
 * Puts the agent's home screen into maintenance mode and checks what its settings form accepts and
 * stores. The main test installs a player and presses the maintenance button. It then saves a
 * refused form and then a valid one through the form's fields, and finally hands control back to
 * the player. The other tests check that a fractional launch delay is refused. They also check
 * that a maintenance flag set in advance makes the next home launch show the agent instead of the
 * home screen.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import panel.Player;

/** «Открыть агент» stops the count and shows the agent's content with its settings form. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    /**
     * Agent.reset() runs before every test, so stored settings and static flags such as
     * MainActivity.homeScreenActive from an earlier test do not carry over.
     */
    @Before public void setUp() throws Exception { Agent.reset(); }

    @Test public void openAgentSavesSettingsAndOpensThePlayer() throws Exception {
        Player.install(Agent.context(), "1.0.70", 70);
        AgentSettings settings = new AgentSettings(Agent.context());
        ActivityController<MainActivity> home = Agent.home();
        Agent.idle(2000);
        home.get().findViewById(R.id.home_maintenance).performClick();
        assertTrue(settings.maintenance());
        assertFalse(MainActivity.homeScreenActive);
        assertTrue(MainActivity.administrativeUi);
        // Ten idle seconds pass without the player being launched, which shows that entering
        // maintenance stopped the launch countdown.
        Agent.idle(10_000);
        assertNull(Player.launched(Agent.context()));
        String shown = Agent.text(home.get());
        assertTrue(shown, shown.contains("Подключение: Не настроено: " + settings.connectionHint()));
        assertTrue(shown, shown.contains(settings.connectionHint()));

        // Fields are addressed by position: index 0 is the server address, 2 the password and 3
        // the launch delay, as the assertions after each save confirm.
        List<EditText> fields = Agent.views(home.get(), EditText.class);
        fields.get(0).setText("https://relay.example/agent");
        fields.get(2).setText("correct horse battery");
        Agent.click(home.get(), "Сохранить");
        // An https address is refused with the hint asking for a wss address, and nothing from
        // that save is kept: the URL stays at its default and no password is configured.
        assertTrue(Agent.text(home.get()).contains("Укажите wss://домен/agent; порт добавляется при необходимости"));
        assertEquals("wss://remote.signage.example/agent", settings.url());
        assertFalse(settings.passwordConfigured());

        fields.get(0).setText("wss://relay.example/agent");
        fields.get(3).setText("12");
        // Clearing the second checkbox turns recoverPlayer off, as the assertion after this save
        // shows.
        Agent.views(home.get(), CheckBox.class).get(1).setChecked(false);
        Agent.click(home.get(), "Сохранить");
        assertTrue(Agent.text(home.get()).contains("Настройки сохранены."));
        assertEquals("wss://relay.example/agent", settings.url());
        assertEquals(12, settings.launchDelaySeconds());
        assertFalse(settings.recoverPlayer());
        assertTrue(settings.verify("correct horse battery"));
        // After a successful save the password field is emptied, while verify() still accepts the
        // saved password.
        assertEquals("", fields.get(2).getText().toString());
        assertTrue(Agent.text(home.get()).contains("Агент подключается к серверу автоматически."));

        // "Открыть плеер" leaves maintenance and launches the player.
        Agent.click(home.get(), "Открыть плеер");
        assertFalse(settings.maintenance());
        assertNotNull(Player.launched(Agent.context()));
    }

    @Test public void aDelayThatIsNoWholeNumberIsRefusedWithItsText() {
        ActivityController<MainActivity> home = Agent.home();
        home.get().findViewById(R.id.home_maintenance).performClick();
        // "2.5" is not a whole number, so the save is refused with the 0 to 60 seconds message and
        // the delay keeps its default of 5.
        Agent.views(home.get(), EditText.class).get(3).setText("2.5");
        Agent.click(home.get(), "Сохранить");
        assertTrue(Agent.text(home.get()).contains("Задержка запуска должна быть целым числом от 0 до 60 секунд"));
        assertEquals(5, new AgentSettings(Agent.context()).launchDelaySeconds());
    }

    @Test public void maintenanceShowsTheAgentOnTheNextHomeLaunch() {
        new AgentSettings(Agent.context()).maintenance(true);
        ActivityController<MainActivity> home = Agent.home();
        // With maintenance already stored, no home_screen view exists, and the "Обновления" button
        // starts UpdatesEntryActivity.
        assertNull(home.get().findViewById(R.id.home_screen));
        Agent.click(home.get(), "Обновления");
        assertEquals(UpdatesEntryActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
