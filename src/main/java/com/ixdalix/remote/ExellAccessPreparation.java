/*
 * Checks and prepares system access for one specific hardware profile. needed reports whether
 * administrative access or shell input permission is missing. prepare first requires the matching
 * profile and manual family. It then approves the wireless ADB identity, authorizes, refreshes
 * administrative access, and probes the shell for capture and input states. Each step's failure
 * after the profile check returns a JSON object with ok false and a message rather than throwing.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONObject;

final class ExellAccessPreparation {
    private static final String PROFILE = "exell-mtk9679-20260617";

    static boolean supported(HardwareProfiles profiles) {
        return profiles.id.equals(PROFILE);
    }

    static HardwareProfiles profile(Context context) throws Exception {
        return HardwareProfiles.byId(context, PROFILE);
    }

    /**
     * True if either administrative access is unavailable or the shell package lacks the
     * input-injection permission.
     */
    static boolean needed(Context context) {
        return !AdministrativeAccess.available() || !inputAllowed(context);
    }

    static JSONObject prepare(Context context, HardwareProfiles hardware) throws Exception {
        // A mismatched device is an argument error thrown to the caller, unlike the later
        // failures, which are returned as results.
        if (!supported(hardware) || !hardware.matchesManualFamily(context))
            throw new IllegalArgumentException("Подготовка доступна для Exell MTK9679 с Android 14.");
        try {
            WirelessAdb.get(context).approveIdentity();
            AdbWire.authorize();
        } catch (IOException rejected) {
            // An IOException from approval or authorization asks the user to confirm on the panel
            // and retry, followed by the exception message.
            return result(false, "Подтвердите системный доступ на панели и снова нажмите «Применить». " + rejected.getMessage());
        }
        if (!AdministrativeAccess.refresh(context))
            return result(false, "Локальная системная оболочка недоступна.");
        JSONObject diagnostics = AccessDiagnostics.probeShell(context);
        // optString yields an empty string when the state is absent, so a missing state counts as
        // failure. getJSONObject throws if the section itself is missing.
        if (!"available".equals(diagnostics.getJSONObject("capture").optString("state")))
            return result(false, "Не удалось получить снимок экрана.");
        if (!"permission".equals(diagnostics.getJSONObject("input").optString("state")))
            return result(false, "Прошивка не предоставила системное право на ввод или необходимые компоненты.");
        return result(true, "Захват экрана и право на ввод проверены. Подключитесь из Display24 Remote для проверки видео и управления.");
    }

    private static boolean inputAllowed(Context context) {
        // Checks whether the shell package holds INJECT_EVENTS, not this app.
        return context.getPackageManager().checkPermission(
                "android.permission.INJECT_EVENTS", "com.android.shell") == PackageManager.PERMISSION_GRANTED;
    }

    private static JSONObject result(boolean ok, String message) throws Exception {
        return new JSONObject().put("ok", ok).put("message", message);
    }
}
