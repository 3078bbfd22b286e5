/*
 * Reads and sets the Android system brightness through BrightnessTransaction, choosing the write
 * path on each call. With write-settings permission, writes go straight to Settings.System;
 * otherwise each write is sent as a text command through AdbWire. Reads always come from
 * Settings.System. status reports availability and the current percent as JSON.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import org.json.JSONObject;

final class AndroidBrightness implements BrightnessAccess {
    private final Context context;
    /**
     * Passed unchanged to every BrightnessTransaction this class creates.
     */
    private final boolean integerOnly;

    AndroidBrightness(Context context) {
        this(context, false);
    }

    AndroidBrightness(Context context, boolean integerOnly) {
        this.context = context;
        this.integerOnly = integerOnly;
    }

    /**
     * Any exception from the permission check is reported as no permission.
     */
    static boolean directAllowed(Context context) {
        try {
            return Settings.System.canWrite(context);
        } catch (Exception error) {
            return false;
        }
    }

    private BrightnessTransaction transaction(boolean direct) {
        return new BrightnessTransaction(new BrightnessTransaction.Backend() {
            @Override public String read(String key) {
                return Settings.System.getString(context.getContentResolver(), key);
            }

            @Override public void write(String key, String value) throws Exception {
                if (direct) {
                    // putString returns false when Android rejects the write, which becomes an
                    // IOException.
                    if (!Settings.System.putString(context.getContentResolver(), key, value))
                        throw new IOException("Android отклонил изменение яркости");
                } else {
                    // The key is prefixed with system/ to name the settings table for
                    // PanelControlPolicy.command.
                    AdbWire.text(PanelControlPolicy.command("system/" + key, value));
                }
            }
        }, integerOnly);
    }

    @Override
    public JSONObject status(boolean adbKnown, boolean adbGranted) throws Exception {
        try {
            boolean direct = directAllowed(context);
            // Без разрешения WRITE_SETTINGS управление доступно только через ADB.
            boolean available = direct || (adbKnown && adbGranted);
            // The percent is read even when control is unavailable; a failed read falls through to
            // the error JSON.
            int percent = transaction(direct).percent();
            return new JSONObject()
                    .put("available", available)
                    .put("percent", percent)
                    .put("backend", direct ? "android-settings" : "android")
                    .put("requiresWriteSettings", !available)
                    .put("detail", available
                            ? "Системная яркость Android. Изменение включает ручной режим."
                            : "Для управления яркостью разрешите изменение системных настроек.");
        } catch (Exception error) {
            // The error JSON omits percent and backend and reports requiresWriteSettings as false,
            // since granting permission would not help here.
            return new JSONObject()
                    .put("available", false).put("requiresWriteSettings", false)
                    .put("detail", "Прошивка не предоставила стандартное управление яркостью");
        }
    }

    @Override
    public void set(int percent) throws Exception {
        // Permission is rechecked on every call, so a grant or revocation takes effect without a
        // new instance.
        boolean direct = directAllowed(context);
        transaction(direct).set(percent);
    }
}
