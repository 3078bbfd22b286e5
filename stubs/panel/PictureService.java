/*
 * Stand-in for the OEM picture service of Hisense panels (a device): the "XbhMiddleware" system
 * service with its picture interface, keeping the backlight level and mode as the hardware would,
 * and the system package com.hisense.api that carries it.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import xbh.platform.aidl.IPictureAidl;
import xbh.platform.aidl.IPlatformAidl;
import xbh.platform.aidl.annotation.BacklightMode;

public final class PictureService extends IPictureAidl.Stub {
    /** The backlight in percent, and its mode; the panel starts in its automatic mode 0. */
    public volatile int backlight = 70, mode = 0;
    /** Whether the hardware takes a new level. */
    public volatile boolean accepts = true;

    private PictureService() {}

    public static PictureService install(Context context) {
        PackageInfo api = new PackageInfo();
        api.packageName = "com.hisense.api";
        api.setLongVersionCode(31);
        api.applicationInfo = new ApplicationInfo();
        api.applicationInfo.packageName = api.packageName;
        api.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        api.applicationInfo.sourceDir = "/system/framework/hisense-api.jar";
        shadowOf(context.getPackageManager()).installPackage(api);
        PictureService picture = new PictureService();
        org.robolectric.shadows.ShadowServiceManager.addBinderService("XbhMiddleware", IPlatformAidl.class,
                new IPlatformAidl.Stub() {
                    @Override public IPictureAidl getPicInterface() { return picture; }
                });
        return picture;
    }

    @Override public int getBacklight() { return backlight; }

    @Override public int getBacklightMode() { return mode; }

    @Override public boolean setBacklight(int value) {
        if (!accepts || value < 0 || value > 100) return false;
        backlight = value;
        return true;
    }

    @Override public boolean setBacklightMode(int value) {
        if (value != 0 && value != BacklightMode.CUSTOM) return false;
        mode = value;
        return true;
    }
}
