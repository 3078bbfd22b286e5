package com.ixdalix.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

/** How this device is reached: its access route, video tuning, background launches and capture. */
final class RemoteAccess {
    /** Wall time of the last captured frame, 0 before any. */
    static volatile long lastFrameAt;

    private record Route(String profile, boolean standard, String videoTuning) {}

    private static volatile Route route;

    /**
     * Computed from the selected profile, again once another profile is selected or after
     * profileChanged(). The platform route is the Exell profile on its own firmware, or on the
     * manual family once its access was prepared; every other profile takes the standard Android
     * route. An unreadable profile counts as standard.
     */
    private static Route route(Context context) {
        Route value = route;
        String selected = "";
        try {
            selected = DeviceCompatibility.selected(context);
            if (value != null && value.profile().equals(selected)) return value;
            HardwareProfiles profile = HardwareProfiles.byId(context, selected);
            boolean platform = ExellAccessPreparation.supported(profile)
                    && (profile.matches(context) || DeviceCompatibility.exellPrepared(context));
            value = new Route(selected, !platform, profile.source.optString("videoTuning", "standard"));
        } catch (Exception error) {
            value = new Route(selected, true, "standard");
        }
        route = value;
        return value;
    }

    static boolean standard(Context context) { return route(context).standard(); }

    static String videoTuning(Context context) { return route(context).videoTuning(); }

    static void profileChanged() { route = null; }

    /**
     * Starts an activity from the background: through the accessibility service while it runs,
     * else as a new task. The agent's UI then counts as an administrative request.
     */
    static void launch(Context context, Intent intent) {
        MainActivity.administrativeUi = true;
        MainActivity.administrativeRequestPending = true;
        Intent task = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (RemoteAccessibilityService.available()) {
            try {
                RemoteAccessibilityService.call(service -> {
                    service.startActivity(task);
                    return null;
                });
                return;
            } catch (Exception ignored) {}
        }
        context.startActivity(task);
    }

    /** Capture is asked for only inside an operator's session. */
    static void requireCaptureLaunch(Context context) {
        if (!AgentState.sessionActive) throw new IllegalStateException("Передача экрана доступна только в сеансе оператора");
    }

    static void requireCapture(Activity activity) {
        if (activity.getSystemService(MediaProjectionManager.class) == null)
            throw new IllegalStateException("Android не предоставляет захват экрана");
    }
}
