/*
 * Stand-in for what every panel has before the agent runs, which Robolectric's empty device lacks:
 * its brightness setting, a screen that can be held on, and free storage on the data partition
 * (this machine's own free space).
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowStatFs;

public final class Device {
    private Device() {}

    public static void prepare(Context context) {
        Settings.System.putString(context.getContentResolver(), "screen_brightness", "102");
        Settings.System.putString(context.getContentResolver(), "screen_brightness_mode", "0");
        shadowOf(context.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, true);
        int blocks = (int) Math.min(Integer.MAX_VALUE, context.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(context.getFilesDir(), blocks, blocks, blocks);
    }
}
