package com.ixdalix.remote;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device's own shell answers through AdbWire, as the shell user (2000) or root (0),
 * and whether that shell may install packages. refresh() probes through PlatformAccess.diagnose();
 * the other calls read its result.
 */
final class AdministrativeAccess {
    private static volatile boolean available;
    private static volatile boolean install;

    static boolean available() { return available; }

    static boolean canInstall() { return install; }

    static boolean refresh(Context context) {
        String identity;
        try {
            identity = PlatformAccess.diagnose();
        } catch (Exception error) {
            identity = "";
        }
        boolean root = identity.contains("uid=0(");
        boolean shell = !identity.isEmpty();
        install = shell && (root || context.getPackageManager().checkPermission(
                "android.permission.INSTALL_PACKAGES", "com.android.shell") == PackageManager.PERMISSION_GRANTED);
        boolean changed = available != shell;
        available = shell;
        // The panel controls re-apply their system timers once the shell appears or goes away.
        if (changed) {
            try { PanelControls.get(context).systemAccessChanged(); } catch (Exception ignored) {}
        }
        return shell;
    }
}
