/*
 * Keeps one saved screen angle in the "device-rotation" preferences and pushes it to both the
 * system rotation settings and the attached player activity. System settings are written through
 * Settings.System when this app may write them, otherwise through AdbWire shell commands unless
 * RemoteAccess.standard is true. After each successful change the angle is reapplied to the
 * activity and a change is announced on URI so readers fetch it again. synchronize() lets the
 * player import its legacy angle once and read back the saved state in a Bundle. The entry points
 * are synchronized on the single instance from get().
 */
package com.ixdalix.remote;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ixdalix.system.DeviceOrientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONObject;

/** Stores the requested screen angle and applies it to the system and the attached activity. */
final class DeviceRotation {
    /**
     * Observers are notified on this URI after each successful restore or set.
     */
    static final Uri URI =
            Uri.parse("content://com.ixdalix.remote.player-updates/rotation");
    private static DeviceRotation instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A weak reference so the singleton does not keep a finished activity alive; it starts empty.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Message from the last failed restore or from set's fallback; while non-empty it replaces the
     * normal status detail.
     */
    private String restoreError = "";

    private DeviceRotation(Context context) {
        // The application context is kept so the singleton does not hold the caller's context.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("device-rotation", Context.MODE_PRIVATE);
    }

    static synchronized DeviceRotation get(Context context) {
        if (instance == null) instance = new DeviceRotation(context);
        return instance;
    }

    /**
     * Replaces any earlier activity and applies the saved angle to it at once.
     */
    void attach(Activity playerActivity) {
        activity = new WeakReference<>(playerActivity);
        applyActivity();
    }

    void detach(Activity playerActivity) {
        // Only the same activity is cleared, so a late detach of an old activity keeps a newer one
        // attached.
        if (activity.get() == playerActivity) activity.clear();
    }

    private void applyActivity() {
        // Called from other threads, it reposts itself so the activity is only changed on the main
        // thread.
        if (Looper.myLooper() != main.getLooper()) {
            main.post(this::applyActivity);
            return;
        }
        Activity playerActivity = activity.get();
        // -1 marks "no angle saved" and fails the validity check, so nothing is requested.
        int angle = preferences.getInt("angle", -1);
        if (playerActivity == null || playerActivity.isDestroyed()
                || !DeviceOrientation.valid(angle)) return;
        DeviceOrientation.request(playerActivity, angle);
    }

    /**
     * A player version code of at least 60 is required; if the player package is absent, rotation
     * is treated as compatible.
     */
    private boolean compatible() {
        try {
            return context.getPackageManager()
                    .getPackageInfo("com.ixdalix.app", 0).getLongVersionCode() >= 60;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    synchronized JSONObject status() throws Exception {
        boolean available = compatible();
        String detail = available
                ? "Ориентация сохраняется для агента и плеера, включая запуск после перезагрузки."
                : "Для управления поворотом из агента обновите плеер до версии 1.0.60 или новее.";
        // The stored error is shown only when the player is compatible; otherwise the update hint
        // wins.
        if (available && !restoreError.isEmpty()) detail = restoreError;
        return new JSONObject()
                .put("available", available)
                .put("angle", preferences.getInt("angle", 0))
                .put("configured", preferences.contains("angle"))
                .put("detail", detail);
    }

    /**
     * Returns quietly with no valid saved angle or an old player; a failure is recorded for status
     * and rethrown, while success clears it.
     */
    synchronized void restoreSaved() throws Exception {
        int angle = preferences.getInt("angle", -1);
        if (!DeviceOrientation.valid(angle) || !compatible()) return;
        try { applySystem(angle); } catch (Exception e) {
            restoreError = "Не удалось восстановить сохранённый поворот экрана: "
                    + e.getMessage();
            throw e;
        }
        restoreError = "";
        notifyRotation();
    }

    synchronized void set(int angle) throws Exception {
        if (!DeviceOrientation.valid(angle))
            throw new IllegalArgumentException("Выберите угол 0°, 90°, 180° или 270°");
        if (!compatible())
            throw new IOException("Для управления поворотом обновите плеер до версии 1.0.60 или новее");
        // The previous state is kept so a failed system change can be undone exactly, including
        // "never saved".
        boolean existed = preferences.contains("angle");
        int previous = preferences.getInt("angle", 0);
        // Saved before the system change so the activity and readers see the new angle.
        save(angle);
        try {
            applySystem(angle);
            restoreError = "";
        } catch (Exception cause) {
            // In standard mode the new angle stays saved and only the agent and player follow it;
            // the reason goes to status and set still succeeds.
            if (RemoteAccess.standard(context)) {
                restoreError = "Системный поворот недоступен. Сохранённый угол применяется в агенте и плеере.";
            } else {
                // Otherwise the preference is reverted, the activity gets the old angle back and
                // the cause is rethrown, with a failed rollback attached as suppressed.
                SharedPreferences.Editor rollback = existed
                        ? preferences.edit().putInt("angle", previous)
                        : preferences.edit().remove("angle");
                if (!rollback.commit()) cause.addSuppressed(
                        new IOException("Не удалось восстановить угол агента"));
                applyActivity();
                throw cause;
            }
        }
        notifyRotation();
    }

    /**
     * With no write permission and standard access this does nothing, so the angle lives only in
     * the agent and player.
     */
    private void applySystem(int angle) throws Exception {
        if (Settings.System.canWrite(context)) {
            ContentResolver resolver = context.getContentResolver();
            // angle / 90 turns degrees into a rotation index, e.g. 270 gives 3.
            SystemRotationTransaction.apply(new SystemRotationTransaction.Backend() {
                @Override public String read(String name) {
                    return Settings.System.getString(resolver, name);
                }

                @Override public void write(String name, String value) throws IOException {
                    if (!Settings.System.putString(resolver, name, value))
                        throw new IOException("Android отклонил системный поворот");
                }
            }, angle / 90);
        } else if (!RemoteAccess.standard(context)) {
            SystemRotationTransaction.apply(new SystemRotationTransaction.Backend() {
                @Override public String read(String name) throws Exception {
                    String value = AdbWire.text(
                            "settings --user current get system " + name);
                    // The settings command prints the text "null" for an unset key, which is
                    // mapped to a real null.
                    return "null".equals(value) ? null : value;
                }

                @Override public void write(String name, String value) throws Exception {
                    // Only the two rotation keys and values 0 to 3, or null for delete, are
                    // accepted before any shell command is built.
                    if (!Set.of(
                            "accelerometer_rotation",
                            "user_rotation").contains(name)
                            || value != null && !value.matches("[0-3]")) throw new IOException(
                            "Некорректный системный поворот");
                    String operation = value == null
                            ? "delete system " + name
                            : "put system " + name + " " + value;
                    // Any output from the settings command is treated as a rejection.
                    if (!AdbWire.text("settings --user current " + operation).isEmpty())
                        throw new IOException("Android отклонил системный поворот");
                }
            }, angle / 90);
        }
    }

    private void notifyRotation() {
        applyActivity();
        context.getContentResolver().notifyChange(URI, null);
    }

    /**
     * commit() is synchronous, so a failed write is reported instead of lost.
     */
    private void save(int angle) throws IOException {
        if (!preferences.edit().putInt("angle", angle).commit())
            throw new IOException("Не удалось сохранить ориентацию");
    }

    /** Imports the player's legacy angle once, then reports the saved state. */
    synchronized Bundle synchronize(Bundle legacyArguments) throws Exception {
        // The legacy angle is imported only while no angle is saved; later calls ignore it.
        if (!preferences.contains("angle") && legacyArguments != null
                && legacyArguments.containsKey("legacyAngle")) {
            Object value = legacyArguments.get("legacyAngle");
            // The value must be a boxed Integer holding a valid angle, otherwise the import is
            // refused.
            if (!(value instanceof Integer) || !DeviceOrientation.valid((Integer) value))
                throw new IllegalArgumentException("Некорректная сохранённая ориентация плеера");
            save((Integer) value);
            applyActivity();
        }
        Bundle result = new Bundle();
        // The reply is the same whether or not an import took place.
        result.putInt("protocol", 1);
        result.putBoolean("configured", preferences.contains("angle"));
        result.putInt("angle", preferences.getInt("angle", 0));
        return result;
    }
}
