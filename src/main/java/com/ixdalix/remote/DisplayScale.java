/*
 * Provides one process-wide display-scale service. It connects DisplayScaleController to density
 * commands sent through AdbWire, to a private SharedPreferences file that holds the pending
 * change, and to the boot-relative elapsedRealtime clock. A background timer ticks the controller
 * every second, so an unconfirmed change is rolled back even when no caller acts. status builds
 * the JSON state, and change, confirm and cancel forward to the controller and then return a fresh
 * status.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Android-backed display scale operation shared process-wide. */
final class DisplayScale {
    private static DisplayScale instance;

    /**
     * Lazily creates the single instance under the class lock and keeps only the application
     * context.
     */
    static synchronized DisplayScale get(Context context) {
        if (instance == null) instance = new DisplayScale(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final DisplayScaleController controller;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the last error from the background tick. It is empty when the latest tick succeeded,
     * and while set, status shows it in place of the controller message.
     */
    private volatile String failure = "";

    private DisplayScale(Context context) {
        this.context = context;
        // The presence of the token key marks a stored pending change, and load treats its absence
        // as no pending change.
        SharedPreferences prefs = context.getSharedPreferences("display-scale", Context.MODE_PRIVATE);
        try {
            controller = new DisplayScaleController(new DisplayScaleController.Backend() {
                @Override public DisplayScaleController.Display read() throws Exception {
                    return DisplayScaleController.parse(AdbWire.text("wm density"), AdbWire.text("wm size"));
                }
                @Override public void set(int density) throws Exception {
                    // Zero requests a reset, and any other value must lie within 72..2000, the
                    // same range that parse accepts.
                    if (density != 0 && (density < 72 || density > 2000))
                        throw new IllegalArgumentException("Некорректный масштаб");
                    String result = AdbWire.text("wm density " + (density == 0 ? "reset" : density)).trim();
                    // Any non-empty output from the density command counts as a refusal.
                    if (!result.isEmpty()) throw new IOException("Android отклонил изменение масштаба");
                }
            }, new DisplayScaleController.Store() {
                @Override public DisplayScaleController.Pending load() {
                    if (!prefs.contains("token")) return null;
                    return new DisplayScaleController.Pending(prefs.getString("token", ""), prefs.getInt("previous", 0),
                        prefs.getInt("target", 0), prefs.getLong("deadline", 0));
                }
                @Override public void save(DisplayScaleController.Pending pending) throws Exception {
                    // commit writes synchronously and returns false on failure, so save returns
                    // only once the rollback record is stored, before apply touches Android.
                    if (!prefs.edit().putString("token", pending.token()).putInt("previous", pending.previous())
                        .putInt("target", pending.target()).putLong("deadline", pending.deadline()).commit())
                        throw new IOException("Не удалось сохранить данные для возврата масштаба");
                }
                @Override public void clear() throws Exception {
                    // Clears the whole preferences file, which holds nothing but the pending
                    // record.
                    if (!prefs.edit().clear().commit()) throw new IOException("Не удалось завершить изменение масштаба");
                }
            }, SystemClock::elapsedRealtime);
        } catch (Exception e) {
            // The controller constructor loads from the store, so a read failure here makes
            // construction fail.
            throw new IllegalStateException("Не удалось загрузить состояние масштаба", e);
        }
        // The first run is immediate and each later run starts one second after the previous one
        // ends. A failing rollback leaves pending set, so the next run retries it, and failure
        // stays set until a run succeeds.
        timer.scheduleWithFixedDelay(() -> {
            try { controller.tick(); failure = ""; }
            catch (Exception e) { failure = "Не удалось вернуть масштаб. Служба повторит попытку после восстановления системного доступа."; }
        }, 0, 1, TimeUnit.SECONDS);
    }

    synchronized JSONObject status() throws JSONException {
        JSONObject result = new JSONObject();
        try {
            // controller.read ticks first, so an expired change is rolled back before the state is
            // reported.
            DisplayScaleController.Display display = controller.read();
            result.put("available", true).put("density", display.density()).put("physicalDensity", display.physical())
                .put("override", display.override()).put("width", display.width()).put("height", display.height());
            JSONArray steps = new JSONArray();
            // Steps are derived from the physical density, so the list is the same whatever
            // override is active.
            for (int step : DisplayScaleController.choices(display)) steps.put(step);
            result.put("steps", steps);
        } catch (Exception e) {
            result.put("available", false);
            // The error text depends on RemoteAccess.standard, and in both branches no density or
            // steps are included.
            if (RemoteAccess.standard(context)) {
                result.put("restriction", "administrative")
                    .put("canOpenSettings", AccessDiagnostics.canOpen(context, "device-display"))
                    .put("error", "Автоматическое изменение масштаба требует системных прав. Разрешение «Изменение системных настроек» их не предоставляет. " + "Масштаб можно настроить вручную в Android, если прошивка предлагает такую настройку.");
            } else {
                result.put("error", "Масштаб недоступен: проверьте системный доступ на вкладке «Доступ и разрешения».");
            }
        }
        // Pending fields are added even when reading the display failed, so a client still
        // receives the token needed to confirm or cancel.
        DisplayScaleController.Pending pending = controller.pending();
        result.put("pending", pending != null)
            .put("message", failure.isEmpty() ? controller.message() : failure)
            .put("remainingSeconds", controller.seconds());
        if (pending != null) result.put("token", pending.token());
        return result;
    }

    /**
     * Each action returns the refreshed status, and if the action throws, the exception propagates
     * and no status is built.
     */
    synchronized JSONObject change(int index, boolean reset) throws Exception { controller.apply(index, reset); return status(); }
    synchronized JSONObject confirm(String token) throws Exception { controller.confirm(token); return status(); }
    synchronized JSONObject cancel(String token) throws Exception { controller.cancel(token); return status(); }
}
