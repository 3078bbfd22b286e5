/*
 * Exposes remote controls for an Android panel: media volume, brightness, keeping the screen on,
 * clock and time zone, and reboot. Most entry methods are synchronized on the instance, so they
 * share the wake lock, the error strings and the cached shell check. A single scheduled worker
 * thread runs the timer-restore retries and the delayed reboot. System settings are changed by
 * sending command text through AdbWire and then reading the value back to confirm it. status()
 * builds the JSON snapshot that screen() and clock() use both to check a request and as their
 * reply.
 */
package com.ixdalix.remote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidPanelControls {
    private final Context context;
    private final BrightnessAccess brightness;
    private final AudioManager audio;
    private final AlwaysOnController awake;
    private final ScreenHoldPolicy screenHold;
    /**
     * Runs timer-restore attempts and the delayed reboot one at a time; after close() shuts it
     * down, scheduleTimerRestore does nothing.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private PowerManager.WakeLock wakeLock;
    private ScheduledFuture<?> timerRestore;
    /**
     * Error texts reported by status(); an empty string means no error is pending.
     */
    private String awakeError = "";
    private String timersError = "";
    /**
     * Volatile because the reboot task on the worker writes rebootPending and rebootError without
     * taking the instance lock.
     */
    private volatile boolean shell, rebootPending;
    /**
     * elapsedRealtime of the last shell probe; 0 forces checkShell to probe again instead of using
     * the 30-second cache.
     */
    private volatile long checkedAt;
    private volatile String rebootError = "";

    AndroidPanelControls(Context context, Map<String, String> wakeTargets, AlwaysOnController.Backend standby) {
        this.context = context;
        brightness = new AndroidBrightness(context);
        audio = context.getSystemService(AudioManager.class);
        // Holds the screenHoldEnabled flag, the keepAwake marker and the awakeOriginal JSON
        // journal of the sleep settings to restore.
        var prefs = context.getSharedPreferences("panel-controls", Context.MODE_PRIVATE);
        try {
            // desired() returns null when the flag was never stored, so an unset choice differs
            // from false. A failure while building the policy is rethrown as
            // IllegalStateException.
            screenHold = new ScreenHoldPolicy(new ScreenHoldPolicy.Store() {
                public Boolean desired() {
                    return prefs.contains("screenHoldEnabled") ?
                            prefs.getBoolean("screenHoldEnabled", false) : null; }
                public boolean legacyActive() {
                    return prefs.getBoolean("keepAwake", false); }
                public boolean hasJournal() { return prefs.contains("awakeOriginal"); }
                public void desired(boolean enabled) throws Exception {
                    // commit() writes synchronously and returns false on failure, which becomes an
                    // IOException so the caller sees the write did not persist.
                    if (!prefs.edit().putBoolean("screenHoldEnabled", enabled).commit())
                        throw new IOException("Не удалось сохранить режим удержания экрана");
                }
                public void legacyInactive() throws Exception {
                    // Writes only when the marker is still set; an already cleared marker needs no
                    // commit.
                    if (prefs.getBoolean("keepAwake", false) &&
                            !prefs.edit().putBoolean("keepAwake", false).commit())
                        throw new IOException("Не удалось отметить восстановление системных таймеров");
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось прочитать режим удержания экрана", e);
        }
        // Keys listed in PanelControlPolicy.AWAKE are read and written through this class's
        // settings helpers. Other keys go to the standby backend, and writes to it first require
        // shell access.
        awake = new AlwaysOnController(new AlwaysOnController.Backend() {
            public String read(String key) throws Exception {
                return PanelControlPolicy.AWAKE.containsKey(key) ? setting(key) : standby.read(key); }
            public void write(String key, String value) throws Exception {
                if (PanelControlPolicy.AWAKE.containsKey(key)) put(key, value);
                else {
                    requireShell();
                    standby.write(key, value);
                }
            }
        }, new AlwaysOnController.Store() {
            // Parses the awakeOriginal journal back into a map. It returns null when no journal
            // exists, rejects any key not in wakeTargets, and turns a JSON null into a Java null.
            public Map<String, String> backup() throws Exception {
                var raw = prefs.getString("awakeOriginal", null);
                if (raw == null) return null;
                var json = new JSONObject(raw);
                var values = new LinkedHashMap<String, String>();
                var names = json.keys();
                while (names.hasNext()) {
                    var key = names.next();
                    if (!wakeTargets.containsKey(key))
                        throw new IOException("Unknown sleep journal key");
                    values.put(key, json.isNull(key) ? null : json.getString(key));
                }
                return values;
            }
            public boolean active() { return prefs.getBoolean("keepAwake", false); }
            // Writes the journal and the keepAwake flag in one commit, so both change together or
            // neither does.
            public void save(Map<String, String> values, boolean active) throws Exception {
                var json = new JSONObject();
                for (var entry : values.entrySet()) json.put(entry.getKey(),
                        entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                if (!prefs.edit().putString("awakeOriginal", json.toString())
                        .putBoolean("keepAwake", active).commit())
                    throw new IOException("Не удалось сохранить настройки экрана");
            }
            public void clear() throws Exception {
                if (!prefs.edit().remove("awakeOriginal").remove("keepAwake").commit())
                    throw new IOException("Не удалось завершить восстановление настроек сна");
            }
        }, wakeTargets);
    }

    /**
     * Applies the stored hold choice to the wake lock now, then queues an immediate attempt to
     * bring the system timers into line.
     */
    synchronized void serviceStarted() {
        holdScreen();
        scheduleTimerRestore(0, 0);
    }

    /**
     * Cancels any queued attempt first, so at most one restore is pending. cancel(false) lets an
     * attempt that is already running finish.
     */
    private void scheduleTimerRestore(int attempt, long delaySeconds) {
        if (worker.isShutdown()) return;
        if (timerRestore != null) timerRestore.cancel(false);
        timerRestore = worker.schedule(() -> restoreTimers(attempt),
                delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Runs on the worker. Failed attempts retry after 5L << attempt seconds: 5 s, then 10 s, then
     * 20 s. Attempt 3 is the last, so there are four tries in all.
     */
    private synchronized void restoreTimers(int attempt) {
        // Does nothing when the agent is stopped, or when the hold is off and no earlier timer
        // change waits to be undone.
        if (!AgentState.running || (!screenHold.enabled() && !screenHold.restorationPending())) return;
        // Missing permissions end the attempt without a retry; systemAccessChanged() starts a new
        // round later.
        if (!timerPermissions()) return;
        // Clears the cache so each attempt probes the shell afresh rather than reusing a result up
        // to 30 seconds old.
        checkedAt = 0;
        checkShell();
        try {
            // A successful sync returns early. An exception or a missing shell falls through to
            // the retry below.
            if (shell) {
                syncTimers();
                return;
            }
        } catch (Exception e) {
            timersError = e.getMessage();
        }
        if (attempt < 3) scheduleTimerRestore(attempt + 1, 5L << attempt);
    }

    /**
     * True only with the WAKE_LOCK permission, a PowerManager and support for the bright-screen
     * wake-lock level; any exception counts as false.
     */
    private boolean canHold() {
        try {
            var power = context.getSystemService(PowerManager.class);
            return context.checkSelfPermission(Manifest.permission.WAKE_LOCK)
                    == PackageManager.PERMISSION_GRANTED
                    && power != null
                    && power.isWakeLockLevelSupported(PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Checks these permissions for the com.android.shell package, not for this app (see
     * permitted).
     */
    private boolean timerPermissions() {
        return permitted(Manifest.permission.WRITE_SECURE_SETTINGS)
                && permitted(Manifest.permission.WRITE_SETTINGS);
    }

    private boolean timersAvailable() { return shell && timerPermissions(); }
    /**
     * Sets the system timers to match the desired hold; timersError is cleared only after that
     * succeeds.
     */
    private void syncTimers() throws Exception {
        if (!timersAvailable()) return;
        awake.set(screenHold.enabled());
        timersError = "";
    }

    synchronized boolean rebootRequested() { return rebootPending; }

    /**
     * shutdownNow also interrupts any worker task, such as a scheduled reboot, that has not run
     * yet.
     */
    synchronized void close() {
        serviceStopped();
        worker.shutdownNow();
    }

    /**
     * Releases only runtime state: the queued restore and the wake lock. The persisted hold choice
     * and the system timers stay as they are.
     */
    synchronized void serviceStopped() {
        if (timerRestore != null) {
            timerRestore.cancel(false);
            timerRestore = null;
        }
        releaseScreen();
    }

    private void releaseScreen() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Releases the lock when the hold is off or the agent is stopped. Otherwise it creates the
     * lock once, non-reference-counted, so repeated acquire calls are undone by one release.
     * Failures are recorded in awakeError rather than thrown.
     */
    private void holdScreen() {
        if (!screenHold.enabled() || !AgentState.running) { releaseScreen(); return; }
        try {
            if (!canHold()) throw new IOException("Удержание экрана не поддерживается");
            if (wakeLock == null) {
                wakeLock = context.getSystemService(PowerManager.class).newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Display24:permanent-screen");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
            awakeError = "";
        } catch (Exception ignored) {
            awakeError = "Android не разрешил удержание экрана включённым";
        }
    }

    /**
     * Asks whether the shell package holds the permission, since system changes are made through
     * shell commands.
     */
    private boolean permitted(String permission) {
        return context.getPackageManager().checkPermission(permission,
                "com.android.shell") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called when system access may have changed: it drops the cached probe and restarts the
     * restore round from attempt 0.
     */
    synchronized void systemAccessChanged() {
        checkedAt = 0;
        if (AgentState.running) scheduleTimerRestore(0, 0);
    }

    /**
     * The probe result is cached for 30 seconds. Output containing uid=2000 (shell) or uid=0
     * (root) counts as shell access. A failed probe counts as none and is cached too.
     */
    private void checkShell() {
        var now = SystemClock.elapsedRealtime();
        if (checkedAt != 0 && now - checkedAt < 30_000) return;
        try {
            var identity = AdbWire.text("id");
            shell = identity.contains("uid=2000") || identity.contains("uid=0");
        } catch (Exception ignored) {
            shell = false;
        }
        checkedAt = now;
    }

    private void requireShell() throws IOException {
        checkShell();
        if (!shell) throw new IOException("Для изменения системных параметров устройства нужны административные права. Захват экрана и нажатия работают отдельно.");
    }

    /**
     * Keys have the form namespace/name; for example "global/auto_time" reads auto_time from
     * Settings.Global. Any other namespace throws IllegalArgumentException.
     */
    private String setting(String key) {
        var parts = key.split("/");
        return switch (parts[0]) {
            case "system" -> Settings.System.getString(context.getContentResolver(), parts[1]);
            case "secure" -> Settings.Secure.getString(context.getContentResolver(), parts[1]);
            case "global" -> Settings.Global.getString(context.getContentResolver(), parts[1]);
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Sends the command built by PanelControlPolicy.command, then reads the setting back.
     * Objects.equals also treats a null read-back as matching a null value.
     */
    private void put(String key, String value) throws Exception {
        requireShell();
        AdbWire.text(PanelControlPolicy.command(key, value));
        if (!Objects.equals(setting(key), value))
            throw new IOException("Android не подтвердил изменение системного параметра");
    }

    /**
     * Writes the entries in map order and stops at the first failure.
     */
    private void restore(Map<String, String> values) throws Exception {
        for (var entry : values.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /**
     * Uses the JVM default zone ID when PanelControlPolicy.zone accepts it; otherwise it uses UTC.
     */
    private String zone() {
        var zone = TimeZone.getDefault().getID();
        return PanelControlPolicy.zone(zone) ? zone : "UTC";
    }

    /**
     * Probes the shell first (within the 30-second cache), so the shell-dependent flags below
     * share one result.
     */
    synchronized JSONObject status() throws Exception {
        checkShell();
        var status = new JSONObject();
        try {
            // If audio is null, the next call throws and the catch reports volume as unavailable.
            // For example, min 0, max 15 and current 7 give round(46.67) = 47 percent.
            var adjustable = audio != null && !audio.isVolumeFixed();
            var min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            var max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            var current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            status.put("volume", new JSONObject()
                    .put("available", adjustable && max > min)
                    .put("percent", max > min ? Math.round(100f * (current - min) / (max - min)) : 0)
                    .put("muted", audio.isStreamMute(AudioManager.STREAM_MUSIC))
                    .put("detail", adjustable ? "Громкость мультимедиа Android" :
                            "Устройство использует фиксированную громкость"));
        } catch (Exception ignored) {
            status.put("volume", unavailable(
                    "Android не предоставил управление громкостью"));
        }
        status.put("brightness", brightness.status(shell,
                permitted(Manifest.permission.WRITE_SETTINGS)));

        var wakeHeld = wakeLock != null && wakeLock.isHeld();
        var timers = timersAvailable();
        var recoveryPending = screenHold.restorationPending();
        boolean blocked = false;
        // Queries the timers only when they can be managed; a failure there is stored in
        // timersError and blocked stays false.
        if (timers) try { blocked = awake.applied(); }
        catch (Exception error) { timersError = error.getMessage(); }
        // When the hold is enabled, applied needs a held wake lock plus applied timers if timers
        // are manageable. When the hold is disabled, applied means no restoration is still
        // pending.
        status.put("screen", new JSONObject()
                .put("available", canHold())
                .put("enabled", screenHold.enabled()).put("held", wakeHeld)
                .put("error", awakeError)
                .put("timersAvailable", timers).put("timersApplied", blocked)
                .put("timersError", timersError)
                .put("recoveryPending", recoveryPending)
                .put("applied", screenHold.enabled() ?
                        wakeHeld && (!timers || blocked) : !recoveryPending));

        // Any failure here, including a zone ZoneId cannot parse, reports the clock as unavailable
        // but still says whether settings can be opened.
        try {
            var zone = ZoneId.of(zone());
            var now = ZonedDateTime.now(zone);
            status.put("clock", new JSONObject()
                    .put("canOpenSettings", AccessDiagnostics.canOpen(context, "device-time"))
                    .put("available", shell
                            && permitted(Manifest.permission.SET_TIME)
                            && permitted(Manifest.permission.SET_TIME_ZONE)
                            && permitted(Manifest.permission.WRITE_SECURE_SETTINGS))
                    .put("autoTime", "1".equals(setting("global/auto_time")))
                    .put("autoTimeZone", "1".equals(setting("global/auto_time_zone")))
                    .put("timeZone", zone.getId())
                    .put("localTime", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
                    .put("displayTime", now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))));
        } catch (Exception ignored) {
            status.put("clock", unavailable(
                    "Android не предоставил настройки времени").put("canOpenSettings",
                    AccessDiagnostics.canOpen(context, "device-time")));
        }
        status.put("reboot", new JSONObject()
                        .put("canOpenPowerMenu", RemoteAccessibilityService.available())
                        .put("available", shell && permitted(Manifest.permission.REBOOT))
                        .put("pending", rebootPending)
                        .put("error", rebootError));
        return status;
    }

    private JSONObject unavailable(String detail) throws JSONException {
        return new JSONObject().put("available", false).put("detail", detail);
    }

    /**
     * The first loop checks every key that is present before anything changes, so one bad value
     * leaves volume, brightness and the hold untouched.
     */
    synchronized JSONObject screen(JSONObject values) throws Exception {
        var status = status();
        for (var key : List.of("volumePercent", "brightnessPercent", "keepAwake")) {
            if (!values.has(key)) continue;
            if (key.equals("keepAwake")) {
                if (!(values.get(key) instanceof Boolean))
                    throw new IllegalArgumentException("Некорректный режим экрана");
                // Turning the hold on needs wake-lock support; turning it off is always accepted.
                if (values.getBoolean("keepAwake") && !status.getJSONObject("screen").getBoolean("available"))
                    throw new IOException("Android не предоставил удержание экрана");
                continue;
            }
            var raw = values.get(key);
            // Rejects non-numbers and fractions: 50.0 passes, 50.5 does not.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue())
                throw new IllegalArgumentException("Укажите целый процент");
            // Passes 5 for brightness and 0 for volume as the second argument.
            PanelControlPolicy.percent(((Number) raw).intValue(),
                    key.equals("brightnessPercent") ? 5 : 0);
            var section = status.getJSONObject(key.equals("volumePercent") ?
                    "volume" : "brightness");
            if (!section.getBoolean("available"))
                throw new IOException("Этот регулятор недоступен на устройстве");
        }
        // PanelControlPolicy.volume maps the percent onto the stream's min..max range; the level
        // is then read back to confirm it.
        if (values.has("volumePercent")) {
            var min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            var max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            var level = PanelControlPolicy.volume(
                    values.getInt("volumePercent"), min, max);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != level)
                throw new IOException("Android не подтвердил громкость");
        }
        if (values.has("brightnessPercent"))
            brightness.set(values.getInt("brightnessPercent"));
        // The finally keeps the wake lock in line with whatever screenHold now reports, even if
        // set() threw. A timer sync failure is only recorded, so the reply still arrives.
        if (values.has("keepAwake")) {
            try {
                screenHold.set(values.getBoolean("keepAwake")); awakeError = "";
            } finally {
                holdScreen();
            }
            try { syncTimers(); } catch (Exception error) { timersError = error.getMessage(); }
        }
        return status();
    }

    /**
     * Requires shell access and the clock permissions, and both auto flags must be real booleans.
     */
    synchronized JSONObject clock(JSONObject values) throws Exception {
        requireShell();
        if (!status().getJSONObject("clock").optBoolean("available"))
            throw new IOException("Нет системного доступа к изменению времени");
        if (!(values.opt("autoTime") instanceof Boolean) ||
                !(values.opt("autoTimeZone") instanceof Boolean))
            throw new IllegalArgumentException("Укажите режим автоматического времени и пояса");
        var autoTime = values.getBoolean("autoTime");
        var autoZone = values.getBoolean("autoTimeZone");
        var original = zone();
        // With automatic zone on, the current zone is kept for validation and for reading any
        // manual time.
        var zone = autoZone ? original : values.optString("timeZone", "");
        if (!PanelControlPolicy.zone(zone))
            throw new IllegalArgumentException("Выберите корректный часовой пояс");
        Long manual = null;
        // A manual time is accepted only with automatic time off and is read in the target zone.
        if (values.has("manualTime")) {
            if (autoTime) throw new IllegalArgumentException(
                    "Для ручного времени отключите автоматическое время");
            manual = PanelControlPolicy.manualTime(values.getString("manualTime"), zone);
        }
        // Saves the current auto flags in write order, so a rollback restores them exactly.
        var changes = new LinkedHashMap<String, String>();
        changes.put("global/auto_time", setting("global/auto_time"));
        changes.put("global/auto_time_zone", setting("global/auto_time_zone"));
        // Captures both clocks so a rollback can put the wall clock back to its original reading
        // plus the time that has passed: wall 1_000_000 plus 2_000 ms elapsed gives 1_002_000.
        var wall = System.currentTimeMillis();
        var elapsed = SystemClock.elapsedRealtime();
        var timeChanged = false;
        var zoneChanged = false;
        try {
            put("global/auto_time", autoTime ? "1" : "0");
            put("global/auto_time_zone", autoZone ? "1" : "0");
            if (!autoZone) { zoneChanged = true; setZone(zone); }
            if (manual != null) { timeChanged = true; setTime(manual); }
        } catch (Exception error) {
            // Roll back the zone, the clock and the auto flags before reporting the failure
            try {
                if (zoneChanged) setZone(original);
                if (timeChanged) setTime(wall +
                        SystemClock.elapsedRealtime() - elapsed);
                restore(changes);
            } catch (Exception ignored) {
                // If the rollback itself fails, this general message replaces the original error.
                throw new IOException(
                        "Не удалось применить время; проверьте настройки Android");
            }
            throw error;
        }
        return status();
    }

    /**
     * Confirms the change through the persist.sys.timezone property. TimeZone.setDefault(null)
     * makes the JVM derive its default again, so zone() sees the new zone.
     */
    private void setZone(String zone) throws Exception {
        if (!PanelControlPolicy.zone(zone)) throw new IllegalArgumentException();
        AdbWire.text("cmd alarm set-timezone " + zone);
        if (!zone.equals(AdbWire.text("getprop persist.sys.timezone").trim()))
            throw new IOException("Android не подтвердил часовой пояс");
        TimeZone.setDefault(null);
    }

    /**
     * Accepts the change if the wall clock is now within 5000 ms of the requested time.
     */
    private void setTime(long millis) throws Exception {
        AdbWire.text("cmd alarm set-time " + millis);
        if (Math.abs(System.currentTimeMillis() - millis) > 5000)
            throw new IOException("Android не подтвердил время");
    }

    /**
     * Not synchronized because it reads only the static zone list: the IDs are sorted, UTC is
     * added, and only IDs that PanelControlPolicy.zone accepts are kept.
     */
    JSONObject timeZones() throws Exception {
        var values = new JSONArray();
        var ids = new TreeSet<>(ZoneId.getAvailableZoneIds());
        ids.add("UTC");
        for (var id : ids) if (PanelControlPolicy.zone(id)) values.put(id);
        return new JSONObject().put("values", values);
    }

    /**
     * Checks run now, then the reboot runs on the worker 1.5 s later. While it is pending, repeat
     * requests are refused.
     */
    synchronized void reboot(boolean confirmed) throws Exception {
        if (!confirmed) throw new IOException("Подтвердите перезагрузку устройства");
        requireShell();
        if (!permitted(Manifest.permission.REBOOT)) throw new IOException("Нет разрешения на перезагрузку");
        if (rebootPending) throw new IOException("Перезагрузка уже запрошена");
        checkRebootAllowed();
        rebootPending = true;
        rebootError = "";
        worker.schedule(() -> {
            // Gives up at once if the operations lock is busy. In that case the return skips the
            // try, so the finally never unlocks a lock this task does not hold.
            if (!PlayerSupervisor.OPERATIONS.tryLock()) {
                rebootPending = false;
                rebootError = "Устройство занято обслуживанием приложений";
                return;
            }
            try {
                // Checks again, because an update or a scale change may have started during the
                // delay.
                checkRebootAllowed();
                AdbWire.text("svc power reboot");
                // Reaching this line means the reboot command returned without rebooting the
                // device, so it is reported as a failure and pending is cleared.
                throw new IOException("Android не подтвердил перезагрузку");
            } catch (Exception error) {
                rebootError = error.getMessage(); rebootPending = false;
            } finally {
                PlayerSupervisor.OPERATIONS.unlock();
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Blocks a reboot while an app update is active or a display-scale change still awaits
     * confirmation.
     */
    private void checkRebootAllowed() throws Exception {
        if (UpdateCoordinator.active(UpdateCoordinator.get(context).status()))
            throw new IOException("Дождитесь завершения установки приложения");
        if (DisplayScale.get(context).status().optBoolean("pending"))
            throw new IOException("Сначала подтвердите или отмените масштаб экрана");
    }

}
