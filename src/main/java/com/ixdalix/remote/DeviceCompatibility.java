/*
 * Chooses, stores and applies the device control profile, and reports which profiles this device
 * can use. selected() returns the stored profile id; on the first call it derives one from whether
 * the app was updated, the panel sleep settings and the detected hardware, then saves it.
 * unavailable() turns a profile into a readable reason, or an empty string when usable, and
 * controls(), status() and apply() all use it as their gate. apply() runs under
 * PlayerSupervisor.OPERATIONS, hands the profile to PanelControls and, for profiles
 * ExellAccessPreparation supports, runs preparation and records the result against the current
 * firmware fingerprint.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceCompatibility {
    /**
     * The "device-compatibility" file holds the chosen "profileId" and the "preparedExellFirmware"
     * marker.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("device-compatibility", Context.MODE_PRIVATE);
    }

    static boolean sleepState(Context context) {
        SharedPreferences controls = context.getSharedPreferences("panel-controls", Context.MODE_PRIVATE);
        // The mere presence of "awakeOriginal" counts, whatever its value; otherwise "keepAwake"
        // must be true.
        return controls.contains("awakeOriginal") || controls.getBoolean("keepAwake", false);
    }

    /**
     * Synchronized so that concurrent first calls cannot each compute and save a default profile.
     */
    static synchronized String selected(Context context) throws Exception {
        SharedPreferences values = preferences(context);
        // Once a profile is stored it is returned as is, even if the detected hardware later
        // differs.
        if (values.contains("profileId")) return values.getString("profileId", "");
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // On a fresh install both times are equal, so update is false; any later package update
        // makes it true.
        boolean update = info.lastUpdateTime > info.firstInstallTime;
        String profile = CompatibilityPolicy.initial(update, sleepState(context),
                HardwareProfiles.load(context).id);
        // If saving fails the IOException propagates, so callers never get a profile that was not
        // persisted.
        save(context, profile);
        return profile;
    }

    static void save(Context context, String profile) throws IOException {
        SharedPreferences values = preferences(context);
        SharedPreferences.Editor editor = values.edit().putString("profileId", profile);
        // The old value is read before commit: switching to a different id drops the Exell
        // preparation marker, while re-saving the same id keeps it.
        if (!profile.equals(values.getString("profileId", ""))) editor.remove("preparedExellFirmware");
        if (!editor.commit()) {
            throw new IOException("Не удалось сохранить схему управления");
        }
    }

    /**
     * The marker stores the firmware fingerprint, so preparation recorded under different firmware
     * reads as not prepared.
     */
    static boolean exellPrepared(Context context) {
        return Build.FINGERPRINT.equals(preferences(context)
                .getString("preparedExellFirmware", ""));
    }

    /**
     * Stores the current fingerprint on success or removes the marker on failure, and notifies
     * RemoteAccess only after the commit succeeds.
     */
    private static void saveExellPreparation(Context context, boolean prepared) throws IOException {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (prepared) editor.putString("preparedExellFirmware", Build.FINGERPRINT);
        else editor.remove("preparedExellFirmware");
        if (!editor.commit())
            throw new IOException("Не удалось сохранить результат проверки профиля Exell");
        RemoteAccess.profileChanged();
    }

    /**
     * Checks run in order and the first failing one supplies the reason; getJSONObject throws if
     * the profile has no "match" object.
     */
    static String unavailable(Context context, HardwareProfiles profile) throws Exception {
        String required = profile.source.getJSONObject("match").optString("systemPackage", "");
        if (!required.isEmpty() && !HardwareProfiles.systemPackage(context, required))
            return "На устройстве отсутствует необходимый системный API " + required;
        if (profile.oemStandby && !profile.matches(context))
            return "OEM-таймеры этой схемы проверены только на указанной модели и прошивке. Выберите общую схему Hisense.";
        if (ExellAccessPreparation.supported(profile) && !profile.matchesManualFamily(context))
            return "Эта схема доступна для Exell MTK9679 с Android 14.";
        return "";
    }
    /**
     * Throws the unavailability reason as an IOException instead of returning an unusable profile.
     */
    static HardwareProfiles controls(Context context) throws Exception {
        HardwareProfiles profile = HardwareProfiles.byId(context, selected(context));
        String unavailable = unavailable(context, profile);
        if (!unavailable.isEmpty()) throw new IOException(unavailable);
        return profile;
    }
    /**
     * Calls selected(), so the first status request can also persist the default profile.
     */
    static JSONObject status(Context context) throws Exception {
        JSONObject catalog = HardwareProfiles.catalog(context);
        JSONArray source = catalog.getJSONArray("profiles");
        JSONArray result = new JSONArray();
        String selected = selected(context);
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            HardwareProfiles profile = HardwareProfiles.byId(context, item.getString("id"));
            String unavailable = unavailable(context, profile);
            JSONObject entry = new JSONObject()
                    .put("id", profile.id).put("brand", item.getString("brand"))
                    .put("label", item.getString("label")).put("kind", item.getString("kind"))
                    .put("description", item.getString("description"))
                    .put("available", unavailable.isEmpty()).put("reason", unavailable)
                    .put("matches", profile.matches(context)).put("verification", profile.verification);
            // needsPreparation is true when preparation is needed now, or when the device does not
            // match the profile exactly and was not prepared on this firmware.
            if (unavailable.isEmpty() && ExellAccessPreparation.supported(profile)) {
                entry.put("needsPreparation",
                                ExellAccessPreparation.needed(context)
                                || (!entry.getBoolean("matches") && !exellPrepared(context)))
                        .put("manualFamily", true);
            }
            result.put(entry);
        }
        return new JSONObject()
                .put("selectedProfileId", selected).put("brands", catalog.getJSONArray("brands"))
                .put("profiles", result)
                .put("detected", new JSONObject()
                        .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                        .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                        .put("firmware", Build.DISPLAY))
                .put("note", "Схема управляет регуляторами устройства. Статус системных прав показан в разделе «Доступ и разрешения».");
    }

    static JSONObject apply(Context context, String selected, String expected) throws Exception {
        // tryLock fails at once instead of waiting while another maintenance operation holds the
        // lock.
        if (!PlayerSupervisor.OPERATIONS.tryLock())
            throw new IOException("Устройство занято обслуживанием приложений");
        try {
            HardwareProfiles profile = HardwareProfiles.byId(context, selected);
            String unavailable = unavailable(context, profile);
            if (!unavailable.isEmpty()) throw new IOException(unavailable);
            // manual means an Exell-supported profile used on hardware that does not match it
            // exactly.
            boolean manual = ExellAccessPreparation.supported(profile) && !profile.matches(context);
            // An active remote session blocks the change whenever the access method could change:
            // a manual profile, or leaving a prepared state.
            if (AgentState.sessionActive && (manual || exellPrepared(context)))
                throw new IOException("Завершите удалённый сеанс перед изменением способа доступа.");
            // PanelControls also receives whether an update is running and whether "display-scale"
            // holds a token.
            PanelControls.select(context, profile, expected,
                    UpdateCoordinator.active(
                            UpdateCoordinator.get(context).status()),
                    context.getSharedPreferences("display-scale", Context.MODE_PRIVATE)
                            .contains("token"));
            // Profiles without Exell preparation need only the change notice and the fresh status.
            if (!ExellAccessPreparation.supported(profile)) {
                RemoteAccess.profileChanged();
                return status(context);
            }
            JSONObject result = ExellAccessPreparation.prepare(context, profile);
            // Only the manual case records the outcome: "ok" true stores the fingerprint, false
            // removes the marker.
            if (manual) {
                saveExellPreparation(context, result.getBoolean("ok"));
            }
            // Diagnostics are re-run because preparation may have changed access state.
            AccessDiagnostics.get(context).check();
            return status(context).put("preparation", result);
        } finally { PlayerSupervisor.OPERATIONS.unlock(); }
    }
}
