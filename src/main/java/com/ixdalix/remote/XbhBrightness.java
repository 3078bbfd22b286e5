/*
 * Reads and sets the panel backlight through a helper command run over AdbWire, which must reply
 * with one JSON line. The constructor looks up the vendor package's APK path once. Then oem builds
 * each command from that path and the app's own APK, and both status and set go through oem. A
 * failure there becomes an unavailable status in status and a thrown exception in set.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONObject;

final class XbhBrightness implements BrightnessAccess {
    private final Context context;
    private final String vendorApk;

    XbhBrightness(Context context) {
        this.context = context;
        // The path is kept only when the package is installed as a system app. If it is missing or
        // not a system app, vendorApk stays null and is passed to BrightnessPolicy.classpath as it
        // is.
        String apk = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.hisense.api", 0);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) apk = info.sourceDir;
        } catch (PackageManager.NameNotFoundException ignored) {}
        vendorApk = apk;
    }

    private JSONObject oem(String action, Integer value) throws Exception {
        String command = BrightnessPolicy.classpath(context.getApplicationInfo().sourceDir, vendorApk)
                + " " + action;
        if (value != null) command += " " + PanelControlPolicy.percent(value, 5);
        JSONObject found = null;
        // Exactly one marker line is accepted: a second one throws, and none leaves found null.
        // substring(14) drops the 14-character prefix, including its trailing space.
        for (String line : AdbWire.text(command).split("\\r?\\n"))
            if (line.startsWith("D24_BACKLIGHT ")) {
                if (found != null) throw new IOException("Неоднозначный ответ подсветки");
                found = new JSONObject(line.substring(14));
            }
        // A reading outside 0 to 100 fails the call, and so does a reply with no integer value
        // field.
        if (found == null || found.getInt("value") < 0 || found.getInt("value") > 100)
            throw new IOException("Штатный регулятор подсветки недоступен");
        return found;
    }

    @Override public JSONObject status(boolean access, boolean granted) throws Exception {
        if (!access) return new JSONObject().put("available", false)
                .put("detail", "Для аппаратной подсветки нужен системный доступ.");
        // Any failure from oem is reported as unavailable instead of thrown, including a reply
        // that has no mode field.
        try {
            JSONObject value = oem("get", null);
            return new JSONObject()
                    .put("available", true)
                    .put("percent", value.getInt("value"))
                    .put("mode", value.getInt("mode"))
                    .put("backend", "xbh")
                    .put("detail", "Аппаратная подсветка устройства. Применение включает ручной режим.");
        } catch (Exception failure) {
            return new JSONObject().put("available", false).put("backend", "xbh")
                    .put("detail", "Штатный регулятор подсветки недоступен. Проверьте системный доступ.");
        }
    }

    @Override public void set(int percent) throws Exception {
        // The result is discarded, so only a throw from this check has effect, and the check runs
        // before any command is sent.
        PanelControlPolicy.percent(percent, 5);
        // The device must echo back the exact percent requested, so setting 40 and reading back 39
        // fails.
        if (oem("set", percent).getInt("value") != percent)
            throw new IOException("Устройство не подтвердило подсветку");
    }
}
