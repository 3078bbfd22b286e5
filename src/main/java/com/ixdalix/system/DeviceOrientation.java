/*
 * Locks the screen to one of four angles in two places: the system rotation settings, when the app
 * may write them, and the activity's own requested orientation.
 */
package com.ixdalix.system;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

public final class DeviceOrientation {
    private DeviceOrientation() {}

    public static void apply(Activity activity, int degrees) {
        if (!valid(degrees)) throw new IllegalArgumentException("Выберите угол 0°, 90°, 180° или 270°");
        // When writing is allowed, auto-rotation is turned off and USER_ROTATION is set to degrees
        // / 90, so 270 becomes 3. A SecurityException is ignored so the activity request below
        // still runs.
        if (Settings.System.canWrite(activity)) {
            try {
                Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.USER_ROTATION, degrees / 90);
            } catch (SecurityException ignored) {}
        }
        request(activity, degrees);
    }

    public static void request(Activity activity, int degrees) {
        // The switch repeats the angle check so request can also be called directly. 0 maps to
        // landscape, 90 to reverse portrait, 180 to reverse landscape and 270 to portrait.
        int value = switch (degrees) {
            case 0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 270 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default -> throw new IllegalArgumentException("Выберите угол 0°, 90°, 180° или 270°");
        };
        activity.setRequestedOrientation(value);
    }

    public static boolean valid(int degrees) {
        return degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270;
    }
}
