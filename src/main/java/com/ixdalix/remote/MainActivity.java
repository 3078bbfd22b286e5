package com.ixdalix.remote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The panel's HOME activity. It starts the agent, counts down on the home screen and launches the
 * player, or shows the agent's own content for maintenance.
 */
public final class MainActivity extends Activity {
    /** The home screen is this activity's content, so it launches the player itself. */
    static volatile boolean homeScreenActive;
    /** The agent's own UI is open for someone, so the player is not recovered over it. */
    static volatile boolean administrativeUi;
    /** An administrative activity was launched and has not reached the screen yet. */
    static volatile boolean administrativeRequestPending;
    /** The agent is in the foreground, so the capture consent can be launched directly. */
    static volatile boolean captureForeground;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HomeCountdown countdown = new HomeCountdown();
    private final Runnable tick = this::tick;
    private AgentSettings settings;
    private HomeScreen home;
    private AgentScreen agent;
    private boolean resumed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new AgentSettings(this);
        startAgent();
        show(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    /** Each part starts once; a second start after a configuration change changes nothing. */
    private void startAgent() {
        AgentState.running = true;
        try { PanelControls.get(this).serviceStarted(); } catch (Exception error) { AgentState.lastError = error.getMessage(); }
        PlayerSupervisor.get(this).start();
        WirelessAdb.get(this).start();
        // Their timers reconcile an interrupted update and roll back an unconfirmed scale.
        UpdateCoordinator.get(this);
        DisplayScale.get(this);
        DeviceRotation.get(this).attach(this);
        // A failed restore is kept for the rotation status.
        try { DeviceRotation.get(this).restoreSaved(); } catch (Exception ignored) {}
        RelayConnection.get(this).start();
    }

    private void stopAgent() {
        AgentState.running = false;
        PanelControls.stopIfReady();
        PlayerSupervisor.get(this).stop();
        WirelessAdb.get(this).stop();
        RelayConnection.get(this).stop();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        captureForeground = true;
        administrativeRequestPending = false;
    }

    @Override protected void onPause() {
        resumed = false;
        captureForeground = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        DeviceRotation.get(this).detach(this);
        if (!isChangingConfigurations()) stopAgent();
        super.onDestroy();
    }

    /** Only a HOME launch with auto-launch on and no maintenance counts down to the player. */
    private void show(Intent intent) {
        if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME) && settings.autoLaunch() && !settings.maintenance()) {
            agent = null;
            home = new HomeScreen(this, this::openAgent);
            setContentView(home);
            homeScreenActive = true;
            countdown.reset();
            handler.removeCallbacks(tick);
            handler.post(tick);
        } else showAgent();
    }

    /**
     * Runs every 250 ms while the home screen shows. Hidden or unfocused, the count starts over;
     * after a launch it starts over too, so a player that exits is launched again once the agent
     * is back in front. A failed launch keeps its message until the next HOME launch.
     */
    private void tick() {
        if (home == null) return;
        if (!settings.autoLaunch() || settings.maintenance()) { showAgent(); return; }
        boolean focused = hasWindowFocus();
        int seconds = countdown.remaining(SystemClock.elapsedRealtime(), settings.launchDelaySeconds(), resumed, focused);
        if (!resumed || !focused) home.waitingForFocus();
        else if (seconds > 0) home.countdown(seconds);
        else {
            countdown.reset();
            if (!launchPlayer(true)) return;
        }
        handler.postDelayed(tick, 250);
    }

    private void openAgent() {
        settings.maintenance(true);
        showAgent();
    }

    private void showAgent() {
        handler.removeCallbacks(tick);
        home = null;
        homeScreenActive = false;
        administrativeUi = true;
        agent = new AgentScreen(this, settings, this::openPlayer,
                () -> startActivity(new Intent(this, UpdatesEntryActivity.class)));
        setContentView(agent);
    }

    private void openPlayer() {
        settings.maintenance(false);
        administrativeUi = false;
        launchPlayer(false);
    }

    /** The supervisor is told first, so a launch it refuses never starts. */
    private boolean launchPlayer(boolean homeLaunch) {
        Intent player = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.ixdalix.app", "com.ixdalix.app.MainActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getPackageManager().resolveActivity(player, 0) == null) {
            message("Плеер не установлен. Откройте раздел обновлений.");
            return false;
        }
        try {
            PlayerSupervisor.get(this).launchRequested(homeLaunch);
            startActivity(player);
            return true;
        } catch (Exception error) {
            message("Не удалось запустить плеер: " + error.getMessage());
            return false;
        }
    }

    private void message(String text) {
        if (home != null) home.message(text);
        else if (agent != null) agent.message(text);
    }

    /** Ends maintenance as MaintenancePolicy says and restores the saved rotation, once per boot. */
    public static final class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
            new AgentSettings(context).deviceBootCompleted();
            try { DeviceRotation.get(context).restoreSaved(); } catch (Exception ignored) {}
        }
    }
}
