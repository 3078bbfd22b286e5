/*
 * Watches the player package on one scheduled thread, first after two seconds and then five
 * seconds after each run ends. Each run reads the player's process id and focused window through
 * one shell command, passes them with the latest health pulse to a PlayerRecoveryPolicy, and
 * carries out the action the policy returns. Policy state (armed, limited, attempt times) is saved
 * to shared preferences with the boot count, so it survives a process restart but not a reboot.
 * Every step publishes a JSON snapshot, which status() reports. Policy changes, saving and
 * publishing happen under this object's monitor, and recover() runs shell recovery only when it
 * can take OPERATIONS without waiting.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supervises com.ixdalix.app from a single background thread. Shared state is guarded by this
 * object's monitor, and shell-driven recovery is serialised through OPERATIONS.
 */
final class PlayerSupervisor {
    /**
     * Package-visible; while any holder keeps this lock, recover() returns without acting, because
     * it only calls tryLock().
     */
    static final ReentrantLock OPERATIONS = new ReentrantLock();
    private static PlayerSupervisor instance;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Boot count read at construction, or -1 when it can't be read; -1 turns off restoring but is
     * still written by persist().
     */
    private final int boot;
    private final PlayerRecoveryPolicy policy = new PlayerRecoveryPolicy();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the scheduled tick; null means stopped, and status() derives "running" from it.
     */
    private ScheduledFuture<?> periodic;
    /**
     * Only ever replaced whole by publish(), so other threads reading the volatile reference
     * always see a complete object.
     */
    private volatile JSONObject snapshot = new JSONObject();
    /**
     * Trimmed pidof output from the last successful read; empty means no player process was seen.
     */
    private volatile String lastPid = "";

    private PlayerSupervisor(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("remote-player-supervisor", Context.MODE_PRIVATE);
        int value = -1;
        try {
            // Any failure here leaves value at -1.
            value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Exception ignored) {
        }
        boot = value;
        // Restores only when the stored boot count equals the current one. The default -2 never
        // matches a real count and a -1 boot skips this block, so attempt times taken from
        // elapsedRealtime, which restarts at each reboot, are never compared across boots.
        if (boot >= 0 && preferences.getInt("boot", -2) == boot) {
            try {
                // Attempts are stored as a JSON array of elapsedRealtime milliseconds, e.g.
                // "[120000,185000]"; any parse error skips the restore.
                JSONArray array = new JSONArray(preferences.getString("attempts", "[]"));
                long[] attempts = new long[array.length()];
                for (int index = 0; index < attempts.length; index++) attempts[index] = array.getLong(index);
                policy.restore(preferences.getBoolean("armed", false), preferences.getBoolean("limited", false),
                        attempts, android.os.SystemClock.elapsedRealtime());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Lazy singleton; only the first caller's context is used, reduced to the application context.
     */
    static synchronized PlayerSupervisor get(Context context) {
        if (instance == null) instance = new PlayerSupervisor(context);
        return instance;
    }

    /**
     * A second call while already scheduled does nothing. With a fixed delay, a slow shell call
     * lengthens the interval instead of causing overlapping ticks.
     */
    synchronized void start() {
        if (periodic == null) periodic = worker.scheduleWithFixedDelay(this::tick, 2, 5, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a running tick finish; the worker thread stays alive, so start() can
     * schedule again.
     */
    synchronized void stop() {
        if (periodic != null) periodic.cancel(false);
        periodic = null;
    }

    /**
     * Copies the snapshot by reserialising it, so the added "running" and "enabled" keys never
     * reach the shared object.
     */
    synchronized JSONObject status() throws Exception {
        JSONObject value = new JSONObject(snapshot.toString());
        return value.put("running", periodic != null)
                .put("enabled", new AgentSettings(context).recoverPlayer());
    }

    /**
     * Tells the policy whether a player process was last seen, then saves and publishes "starting"
     * without waiting for the next tick.
     */
    synchronized void launchRequested(boolean homeLaunch) {
        policy.launch(android.os.SystemClock.elapsedRealtime(), homeLaunch, !lastPid.isEmpty());
        persist();
        publish("starting", "Запускаем плеер.");
    }

    /**
     * Synchronized so the attempt list is copied while no other method here changes the policy;
     * apply() writes all keys together in the background.
     */
    private synchronized void persist() {
        JSONArray array = new JSONArray();
        for (Long attempt : policy.attempts) array.put(attempt);
        preferences.edit().putInt("boot", boot)
                .putBoolean("armed", policy.armed)
                .putBoolean("limited", policy.limited)
                .putString("attempts", array.toString())
                .apply();
    }

    /**
     * heartbeatAgeSeconds is JSON null when no pulse has arrived (at() == 0); otherwise it is
     * whole seconds, never below 0. For example, a pulse at 100000 ms with the clock at 112500
     * gives 12. If building the JSON fails, the previous snapshot stays.
     */
    private synchronized void publish(String state, String message) {
        try {
            PlayerHealth.Pulse pulse = PlayerHealth.latest();
            snapshot = new JSONObject().put("state", state).put("detail", message)
                    .put("limited", policy.limited).put("attempts", policy.attempts.size())
                    .put("processPresent", !lastPid.isEmpty())
                    .put("heartbeatAgeSeconds", pulse.at() == 0
                            ? JSONObject.NULL : Math.max(0,
                            (android.os.SystemClock.elapsedRealtime() - pulse.at()) / 1000))
                    .put("startupGraceSeconds", policy.startupGraceSeconds(
                            android.os.SystemClock.elapsedRealtime()))
                    .put("mode", pulse.mode())
                    .put("contentReady", pulse.contentReady())
                    .put("checkedAt", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

    /**
     * Gate checked just before acting: the agent must be running, recovery enabled, maintenance
     * off and no update active; any exception counts as not allowed.
     */
    private boolean allowed() {
        try {
            return AgentState.running && new AgentSettings(context).recoverPlayer()
                    && !new AgentSettings(context).maintenance()
                    && !UpdateCoordinator.active(UpdateCoordinator.get(context).status());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Output containing any of these markers counts as failure, so am errors that come back as
     * text still abort recover().
     */
    private static void execute(String command) throws Exception {
        String output = AdbWire.text(command);
        if (output.contains("Error:") || output.contains("Error type") || output.contains("Exception") || output.contains("Permission Denial")) {
            throw new IllegalStateException(output);
        }
    }

    private void tick() {
        try {
            AgentSettings settings = new AgentSettings(context);
            // The first match wins: disabled, then maintenance, then update in progress; null
            // means the tick continues.
            String pauseReason = !settings.recoverPlayer() ? "Автовосстановление выключено."
                    : settings.maintenance() ? "Включено обслуживание."
                    : UpdateCoordinator.active(UpdateCoordinator.get(context).status()) ? "Выполняется обновление приложения." : null;
            if (pauseReason != null) {
                synchronized (this) {
                    // Still gives the policy an observation, with the last pid, no health data and
                    // the pause reason.
                    policy.observe(android.os.SystemClock.elapsedRealtime(), lastPid, false, 0, 0L, false, pauseReason);
                    publish("paused", pauseReason);
                }
                return;
            }
            ApplicationInfo player;
            try {
                player = context.getPackageManager().getApplicationInfo("com.ixdalix.app",
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException error) {
                // A missing package is only published; the policy and saved state are left
                // untouched.
                publish("missing", "Плеер не установлен. Откройте раздел обновлений.");
                return;
            }
            // The health protocol counts only when the player's manifest metadata declares version
            // 1.
            boolean healthProtocol = player.metaData != null
                    && player.metaData.getInt("com.ixdalix.player.HEALTH_PROTOCOL", 0) == 1;
            // Without administrative access, no shell reads happen and only the heartbeat is
            // judged: under 20 s old gives "monitoring", otherwise "limited", and a pulse with
            // at() == 0 counts as endlessly old.
            if (RemoteAccess.standard(context) && !AdministrativeAccess.available()) {
                PlayerHealth.Pulse pulse = PlayerHealth.latest();
                long heartbeatAge = pulse.at() == 0L ? Long.MAX_VALUE
                        : android.os.SystemClock.elapsedRealtime() - pulse.at();
                publish(heartbeatAge < 20_000L ? "monitoring" : "limited", heartbeatAge < 20_000L
                        ? "Плеер отвечает. Принудительное восстановление требует административного доступа."
                        : "Принудительное восстановление недоступно без административных прав. Запуск через HOME работает независимо.");
                return;
            }
            // Both reads run in one shell command; the marker separates the pid from the focus line.
            String[] evidence = AdbWire.text("pidof com.ixdalix.app; echo D24_FOREGROUND; "
                            + "dumpsys window | grep -m 1 'mCurrentFocus='")
                    .split("D24_FOREGROUND\\r?\\n?", 2);
            // Fewer than two parts means the marker is missing from the output, so the pid can't
            // be told apart from the focus line.
            if (evidence.length != 2) throw new IllegalStateException("Не удалось определить состояние приложения");
            String pid = evidence[0].trim();
            // An empty pid is valid and means no process; anything else that is not digits, such
            // as an error message or two pids like "123 456", sends the tick to the "unavailable"
            // path.
            if (!pid.isEmpty() && !pid.matches("[0-9]+")) throw new IllegalStateException("Не удалось определить процесс плеера");
            lastPid = pid;
            String focused = PlayerWindow.focusedPackage(evidence[1]);
            // Seeing the player focused clears the administrative-UI flag, unless an
            // administrative request is still pending.
            if (focused.equals("com.ixdalix.app") && !MainActivity.administrativeRequestPending) MainActivity.administrativeUi = false;
            boolean shouldLaunch = MainActivity.homeScreenActive && settings.autoLaunch();
            // Recovery applies only when the agent's own non-administrative screen has focus, HOME
            // auto-launch won't take over, and no player process exists.
            boolean shouldRecover = focused.equals("com.ixdalix.remote") && !MainActivity.administrativeUi
                    && !shouldLaunch && pid.isEmpty();
            // pauseReason is always null at this point, so the player being focused or recovery
            // applying passes a null window state; every other case passes a text reason.
            String windowState = focused.equals("com.ixdalix.app") || shouldRecover
                    ? pauseReason
                    : focused.equals("com.ixdalix.remote")
                    ? MainActivity.homeScreenActive ? "Открыт домашний экран агента." : "Открыт интерфейс агента."
                    : focused.isEmpty() ? "Активное окно не определено. Автозапуск приостановлен."
                    : "Открыто другое приложение или системные настройки.";
            PlayerHealth.Pulse pulse = PlayerHealth.latest();
            String action;
            // The decision, saving and publishing happen in one hold of the monitor, so status()
            // never sees half of a decision; the shell action runs after the monitor is released.
            synchronized (this) {
                PlayerRecoveryPolicy.Decision decision = policy.observe(android.os.SystemClock.elapsedRealtime(),
                        pid, healthProtocol, pulse.pid(), pulse.at(), pulse.visible(), windowState);
                action = decision.action();
                persist();
                // While the policy is limited, its state and message replace the decision's.
                publish(policy.limited ? "limited" : decision.state(), policy.limited
                        ? "Повторные сбои. Откройте плеер вручную после проверки." : decision.reason());
            }
            if (!action.equals("none")) recover(action);
        } catch (Exception error) {
            // Any failure, including shell errors and the checks above, records a no-health
            // observation with the last known pid and publishes "unavailable".
            synchronized (this) {
                policy.observe(android.os.SystemClock.elapsedRealtime(), lastPid, false, 0, 0L, false, "Нет системного доступа");
                publish("unavailable", "Контроль недоступен: " + error.getMessage());
            }
        }
    }

    /**
     * Runs on the worker thread outside the monitor, and returns quietly if another holder has
     * OPERATIONS or recovery is no longer allowed.
     */
    private void recover(String action) throws Exception {
        if (!OPERATIONS.tryLock()) return;
        try {
            if (!allowed()) return;
            String focused = PlayerWindow.focusedPackage(AdbWire.text("dumpsys window | grep -m 1 'mCurrentFocus='"));
            boolean shouldLaunch = focused.equals("com.ixdalix.remote") && !MainActivity.administrativeUi
                    && lastPid.isEmpty();
            // Re-check the focus immediately before acting.
            if (!focused.equals("com.ixdalix.app") && !shouldLaunch) return;
            // With auto-launch on, the agent brings itself forward as the HOME activity and the
            // round ends without reserving an attempt; with it off, the shell start below runs.
            if (shouldLaunch && new AgentSettings(context).autoLaunch()) {
                Intent agent = new Intent(context, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(agent);
                publish("waiting", "Плеер завершился. Запускаем отчёт восстановления через HOME.");
                return;
            }
            // The attempt is reserved and saved before any shell command, so it still counts if
            // the process dies midway.
            synchronized (this) {
                policy.reserve(android.os.SystemClock.elapsedRealtime());
                persist();
                publish("recovering", "Восстанавливаем плеер после сбоя.");
            }
            // "restart" force-stops the player first; any other action goes straight to the start.
            // allowed() is checked again between the two commands.
            if (action.equals("restart")) execute("am force-stop --user current com.ixdalix.app");
            if (!allowed()) return;
            // -W makes am wait for the launch to finish, so the pidof that follows can see the new
            // process.
            execute("am start -W --user current -n com.ixdalix.app/.MainActivity");
            MainActivity.administrativeUi = false;
            MainActivity.administrativeRequestPending = false;
            lastPid = AdbWire.text("pidof com.ixdalix.app");
            // An empty pid after the launch has finished is thrown to tick(), which publishes
            // "unavailable".
            if (lastPid.isEmpty()) throw new IllegalStateException("Android не подтвердил запуск плеера");
            publish("starting", "Плеер перезапущен. Ожидаем ответ интерфейса.");
        } finally {
            // Runs on every path once the lock is held, including the early returns.
            OPERATIONS.unlock();
        }
    }
}
