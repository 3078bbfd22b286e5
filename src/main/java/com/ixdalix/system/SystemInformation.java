/*
 * Builds JSON snapshots of the device. state gathers memory, storage, display, network and locale
 * data, and info adds fixed build, CPU and feature facts on top. Sections that can fail run
 * through part. part stores a failed section as JSON null and records its message under errors
 * with the same name, so one failing service does not stop the rest. The activity may be null, in
 * which case display data falls back to the default display.
 */
package com.ixdalix.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SystemInformation {
    /**
     * Lets each section be written as a lambda that may throw checked exceptions, such as
     * JSONException from building its object.
     */
    private interface Read { JSONObject get() throws Exception; }

    private static void part(JSONObject target, JSONObject errors, String name, Read read)
            throws JSONException {
        try {
            target.put(name, read.get());
        } catch (Exception failure) {
            target.put(name, JSONObject.NULL);
            // A failure with no message is recorded by its class name, for example
            // NullPointerException.
            errors.put(name, failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
        }
    }

    public static JSONObject info(Context context, Activity activity) throws JSONException {
        // system, cpu and features are added after state returns, so a failure in them never shows
        // up in the errors object.
        JSONObject value = state(context, activity);
        value.put("system", new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("apiLevel", Build.VERSION.SDK_INT)
                .put("buildId", Build.ID)
                .put("buildDisplay", Build.DISPLAY)
                .put("securityPatch", Build.VERSION.SECURITY_PATCH)
                .put("supportedAbis", new JSONArray(Build.SUPPORTED_ABIS)));
        value.put("cpu", new JSONObject()
                .put("logicalProcessors", Runtime.getRuntime().availableProcessors()));
        value.put("features", new JSONObject().put("touchscreenDeclared", context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)));
        return value;
    }

    public static JSONObject state(Context context, Activity activity) throws JSONException {
        // schemaVersion and collectedAt are set before any section runs, so they are present even
        // when every section fails.
        JSONObject value = new JSONObject()
                .put("schemaVersion", 1)
                .put("collectedAt", System.currentTimeMillis());
        JSONObject errors = new JSONObject();
        part(value, errors, "memory", () -> {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A missing service throws, so part records an error instead of reporting zeros.
            if (manager == null) throw new IllegalStateException("Memory service unavailable");
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return new JSONObject()
                    .put("totalBytes", info.totalMem)
                    .put("availableBytes", info.availMem)
                    .put("lowMemory", info.lowMemory);
        });
        part(value, errors, "storage", () -> {
            // Measures the filesystem that holds the app's files directory, not the whole device's
            // storage, as the scope field says.
            StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
            return new JSONObject()
                    .put("scope", "appDataFilesystem")
                    .put("totalBytes", stats.getTotalBytes())
                    .put("availableBytes", stats.getAvailableBytes());
        });
        part(value, errors, "display", () -> display(context, activity));
        part(value, errors, "network", () -> network(context));
        // Locale and time zone are not wrapped in part, so any exception here reaches the caller.
        value.put("environment", new JSONObject()
                .put("languageTag", Locale.getDefault().toLanguageTag())
                .put("timeZone", TimeZone.getDefault().getID()));
        return value.put("errors", errors);
    }

    private static JSONObject display(Context context, Activity activity) throws Exception {
        // Prefers the activity's display and falls back to the default display from
        // DisplayManager. If neither is available, the section fails.
        Display source = activity == null ? null : activity.getDisplay();
        if (source == null) {
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            source = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
        }
        if (source == null) throw new IllegalStateException("Display unavailable");
        DisplayMetrics real = new DisplayMetrics();
        source.getRealMetrics(real);
        Display.Mode mode = source.getMode();
        int windowWidth = real.widthPixels;
        int windowHeight = real.heightPixels;
        // Without an activity, the window size equals the real display size. With one, it comes
        // from the current window bounds.
        if (activity != null) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            windowWidth = bounds.width();
            windowHeight = bounds.height();
        }
        // rotationDegrees multiplies the rotation constant, 0 to 3, by 90, so a rotation of 3 is
        // reported as 270.
        return new JSONObject()
                .put("displayId", source.getDisplayId())
                .put("modeWidthPixels", mode.getPhysicalWidth())
                .put("modeHeightPixels", mode.getPhysicalHeight())
                .put("renderWidthPixels", real.widthPixels)
                .put("renderHeightPixels", real.heightPixels)
                .put("windowWidthPixels", windowWidth)
                .put("windowHeightPixels", windowHeight)
                .put("rotationDegrees", source.getRotation() * 90)
                .put("density", real.density)
                .put("densityDpi", real.densityDpi);
    }

    private static JSONObject network(Context context) throws Exception {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) throw new IllegalStateException("Network service unavailable");
        Network active = manager.getActiveNetwork();
        // Capabilities are looked up only for an active network. With none, transport is "none"
        // and every flag is false.
        NetworkCapabilities capabilities = active == null
                ? null : manager.getNetworkCapabilities(active);
        // VPN is checked first, so a VPN running over Wi-Fi reports "vpn". Ethernet is checked
        // before Wi-Fi, and any unlisted transport reports "other".
        String transport = capabilities == null ? "none"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
        return new JSONObject()
                .put("transport", transport)
                .put("linkAvailable", active != null && capabilities != null)
                .put("validated", capabilities != null && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("internetCapability", capabilities != null && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    private SystemInformation() {}
}
