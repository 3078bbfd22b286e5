/*
 * Stand-in for what every panel has before the agent runs, which Robolectric's empty device lacks:
 * its brightness setting, a screen that can be held on, free storage on the data partition (this
 * machine's own free space), and a screen whose content the shell and the capture stand-ins read:
 * the window of the activity in front.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.robolectric.shadows.ShadowStatFs;

public final class Device {
    private static volatile Activity front;

    private Device() {}

    public static void prepare(Context context) {
        Settings.System.putString(context.getContentResolver(), "screen_brightness", "102");
        Settings.System.putString(context.getContentResolver(), "screen_brightness_mode", "0");
        shadowOf(context.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, true);
        int blocks = (int) Math.min(Integer.MAX_VALUE, context.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(context.getFilesDir(), blocks, blocks, blocks);
        front = null;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { front = activity; }
            @Override public void onActivityPaused(Activity activity) { if (front == activity) front = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** The activity in front, or null when none is resumed. */
    public static Activity front() { return front; }

    /** The screen at the given size: the front window scaled to it, black without one. */
    public static Bitmap screen(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.BLACK);
        Activity activity = front;
        View window = activity == null ? null : activity.getWindow().getDecorView();
        if (window != null && window.getWidth() > 0 && window.getHeight() > 0) {
            canvas.scale(width / (float) window.getWidth(), height / (float) window.getHeight());
            window.draw(canvas);
        }
        return image;
    }
}
