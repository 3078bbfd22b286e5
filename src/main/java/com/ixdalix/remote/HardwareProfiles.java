/*
 * Loads the device profile catalog from app assets, picks the profile that fits the running
 * hardware, and exposes that profile's settings and a status summary. catalog reads and checks the
 * JSON. device gathers build properties and the version codes of system packages named by profiles
 * into a ProfileMatch, and the static matches compares that snapshot with one match block. load
 * keeps the highest-priority matching profile, while byId finds one by id without matching. Both
 * pass the profile and the catalog's plugins to the validating constructor. The instance matches
 * methods and status reread the catalog and probe the device on every call.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixdalix.device.ProfileMatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HardwareProfiles {
    final JSONObject source;
    final JSONArray plugins;
    final String id;
    final String brightness;
    final String verification;
    final boolean oemStandby;

    private HardwareProfiles(JSONObject source, JSONArray plugins) throws Exception {
        this.source = source;
        this.id = source.getString("id");
        this.brightness = source.getString("brightness");
        this.verification = source.getString("verification");
        this.oemStandby = source.getBoolean("oemStandby");
        this.plugins = plugins;
        // Runs before the checks below, so the video quality level is set even when this
        // constructor then throws; a missing videoTuning means standard.
        VideoLaunch.initialQualityLevel(source.optString("videoTuning", "standard"));
        Set<String> adapters = Set.of("android", "xbh", "samsung-integer", "none");
        // brightness must name one of the four listed adapters, and oemStandby may be true only
        // for the one profile id given here.
        if (!adapters.contains(brightness)
            || (oemStandby && !id.equals("hisense-dm66d-20250404"))) {
            throw new IOException("Invalid hardware profile");
        }
    }

    static JSONObject catalog(Context context) throws Exception {
        JSONObject root;
        try (InputStream in = context.getAssets().open("device/profiles.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // Checked after every chunk of up to 4096 bytes, so the catalog is refused once
                // more than 65536 bytes have been read.
                if (out.size() > 64 * 1024) throw new IOException("Profile catalog too large");
            }
            root = new JSONObject(out.toString("UTF-8"));
        }
        // Only schema version 1 is accepted; a missing key also throws, from getInt.
        if (root.getInt("schemaVersion") != 1) throw new IOException("Unsupported device profile catalog");
        Set<String> identities = new HashSet<>();
        Set<Integer> priorities = new HashSet<>();
        JSONArray profiles = root.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            // Set.add returns false on a repeat, so a single reused id or priority fails the whole
            // catalog; unique priorities leave load with one best match.
            if (!identities.add(profile.getString("id")) || !priorities.add(profile.getInt("priority")))
                throw new IOException("Duplicate hardware profile or priority");
        }
        return root;
    }

    /**
     * True only when the package is installed and flagged FLAG_SYSTEM; a missing package gives
     * false.
     */
    static boolean systemPackage(Context c, String name) {
        try { return (c.getPackageManager().getApplicationInfo(name, 0).flags
            & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0; }
        catch (android.content.pm.PackageManager.NameNotFoundException ignored) { return false; }
    }

    private static ProfileMatch device(Context context, JSONObject catalog) throws Exception {
        Map<String, Long> packages = new HashMap<>();
        JSONArray profiles = catalog.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject match = profiles.getJSONObject(i).getJSONObject("match");
            String name = match.optString("systemPackage", "");
            // Each named package is looked up once even when several profiles share it; packages
            // that are not installed or lack FLAG_SYSTEM stay out of the map.
            if (!name.isEmpty() && !packages.containsKey(name)) {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
                    if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        packages.put(name, info.getLongVersionCode());
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        }
        return new ProfileMatch(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT,
            Build.FINGERPRINT, packages);
    }

    private static boolean matches(ProfileMatch device, JSONObject match) throws Exception {
        // Absent string keys and a missing packageVersion are passed as null; minSdk defaults to
        // 30 and maxSdk to Integer.MAX_VALUE.
        return device.matches(optional(match, "manufacturer"), optional(match, "model"),
            match.optInt("minSdk", 30), match.optInt("maxSdk", Integer.MAX_VALUE),
            optional(match, "fingerprint"), optional(match, "systemPackage"),
            match.has("packageVersion") ? match.getLong("packageVersion") : null);
    }

    boolean matches(Context context) throws Exception {
        return matches(device(context, catalog(context)), source.getJSONObject("match"));
    }

    boolean matchesManualFamily(Context context) throws Exception {
        JSONObject manual = source.optJSONObject("manualMatch");
        // A profile without a manualMatch block never matches manually.
        return manual != null && matches(device(context, catalog(context)), manual);
    }

    static HardwareProfiles load(Context context) throws Exception {
        JSONObject catalog = catalog(context);
        ProfileMatch device = device(context, catalog);
        JSONArray profiles = catalog.getJSONArray("profiles");
        JSONObject selected = null;
        int priority = Integer.MIN_VALUE;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject candidate = profiles.getJSONObject(i);
            // Strict greater-than: with matching profiles at priorities 10 and 40, the one at 40
            // wins in either order; a profile at Integer.MIN_VALUE is never picked.
            if (matches(device, candidate.getJSONObject("match"))
                && candidate.getInt("priority") > priority) {
                selected = candidate;
                priority = candidate.getInt("priority");
            }
        }
        if (selected == null) throw new IOException("No hardware profile");
        return new HardwareProfiles(selected, catalog.getJSONArray("plugins"));
    }

    static HardwareProfiles byId(Context context, String id) throws Exception {
        JSONObject catalog = catalog(context);
        JSONArray profiles = catalog.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            // Lookup by id skips device matching, so a saved profile loads even on hardware it
            // does not match.
            if (profiles.getJSONObject(i).getString("id").equals(id))
                return new HardwareProfiles(profiles.getJSONObject(i), catalog.getJSONArray("plugins"));
        }
        throw new IOException("Сохранённая схема отсутствует в каталоге. Выберите другую схему.");
    }

    private static String optional(JSONObject match, String key) throws Exception {
        return match.has(key) ? match.getString(key) : null;
    }

    JSONObject status(Context context, Map<String, String> adapters) throws Exception {
        // On a non-matching device, verification reads not-tested and verified is empty, while
        // label and pending still come from the profile.
        boolean matched = matches(context);
        return new JSONObject().put("profile", id)
            .put("deviceClass", source.optString("deviceClass", "android"))
            .put("label", source.getString("label")).put("matchedDevice", matched)
            .put("verification", matched ? verification : "not-tested")
            .put("verified", matched ? source.optJSONArray("verified") : new JSONArray())
            .put("pending", source.optJSONArray("pending"))
            .put("adapters", new JSONObject(adapters));
    }
}
