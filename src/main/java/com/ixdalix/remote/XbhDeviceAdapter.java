/*
 * Exposes the backlight as the brightness capability. When the standby flag is set, it also
 * forwards the awake capability to the Android adapter. A brightness read first checks the shell
 * identity and passes the result to XbhBrightness.status. A write checks the percent, sets it and
 * returns a fresh read.
 */
package com.ixdalix.remote;

import android.content.Context;

import com.ixdalix.device.DeviceAdapter;

import java.util.Set;

import org.json.JSONObject;

final class XbhDeviceAdapter implements DeviceAdapter {
    private final Context context;
    private final AndroidDeviceAdapter android;
    private final boolean standby;
    private final BrightnessAccess backlight;

    XbhDeviceAdapter(Context context, AndroidDeviceAdapter android, boolean standby) {
        this.context = context;
        this.android = android;
        this.standby = standby;
        this.backlight = new XbhBrightness(context);
    }

    @Override public String id() { return "xbh"; }

    @Override public Set<String> capabilities() {
        return standby ? Set.of("brightness", "awake") : Set.of("brightness");
    }

    @Override public String read(String cap) throws Exception {
        if (cap.equals("awake") && standby) return android.read(cap);
        if (!cap.equals("brightness")) throw new IllegalArgumentException("Unsupported XBH capability");
        boolean access = false;
        try {
            // The output of id decides access: uid 2000 or uid 0 counts as system access. If the
            // command fails, access stays false and status reports the backlight as unavailable.
            String identity = AdbWire.text("id");
            access = identity.contains("uid=2000") || identity.contains("uid=0");
        } catch (Exception ignored) {}
        return backlight.status(access, true).toString();
    }

    @Override public String apply(String cap, String body) throws Exception {
        if (cap.equals("awake") && standby) return android.apply(cap, body);
        if (!cap.equals("brightness")) throw new IllegalArgumentException("Unsupported XBH capability");
        Object percent = new JSONObject(body).get("brightnessPercent");
        // Only whole numbers pass: 42 and 42.0 are both accepted as 42, while 42.5 or a string
        // throws. A missing key throws from JSONObject.get.
        if (!(percent instanceof Number number) || number.doubleValue() != number.intValue())
            throw new IllegalArgumentException("Укажите целый процент");
        backlight.set(PanelControlPolicy.percent(number.intValue(), 5));
        // Returns the status read back after the write, not the value that was requested.
        return read(cap);
    }
}
