package com.ixdalix.remote;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;

final class PlatformAccess {
    /** The default display's real size in pixels and its rotation index, 0 to 3. */
    record Snapshot(int width, int height, int rotation) {}

    static Snapshot snapshot(Context context) throws IOException {
        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) throw new IOException("Android не предоставил параметры экрана");
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return new Snapshot(metrics.widthPixels, metrics.heightPixels, display.getRotation());
    }

    /**
     * Checks the system shell, shows the result in AgentState.platformAccess and returns the
     * shell's identity. Throws when the shell does not answer as the shell user or root.
     */
    static String diagnose() throws IOException {
        try {
            String identity = AdbWire.text("id");
            if (!identity.contains("uid=2000(") && !identity.contains("uid=0("))
                throw new IOException("оболочка работает без системных прав");
            AgentState.platformAccess = "Системная оболочка доступна";
            return identity;
        } catch (IOException error) {
            AgentState.platformAccess = "Системная оболочка недоступна: " + error.getMessage();
            throw error;
        }
    }
}
