package com.ixdalix.remote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixdalix.device.DeviceAdapter;

import java.util.Set;

import org.json.JSONObject;

/**
 * Brightness for Samsung firmware, which keeps only the 0..255 integer setting: AndroidBrightness
 * in integer mode.
 */
final class SamsungDeviceAdapter implements DeviceAdapter {
    private final Context context;
    private final BrightnessAccess brightness;

    SamsungDeviceAdapter(Context context) {
        this.context = context;
        brightness = new AndroidBrightness(context, true);
    }

    @Override public String id() { return "samsung-integer"; }

    @Override public Set<String> capabilities() { return Set.of("brightness"); }

    @Override public String read(String capability) throws Exception {
        if (!capability.equals("brightness")) throw new IllegalArgumentException("Unsupported Samsung capability");
        return brightness.status(AdministrativeAccess.available(), context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_SETTINGS, "com.android.shell") == PackageManager.PERMISSION_GRANTED).toString();
    }

    @Override public String apply(String capability, String body) throws Exception {
        if (!capability.equals("brightness")) throw new IllegalArgumentException("Unsupported Samsung capability");
        Object percent = new JSONObject(body).get("brightnessPercent");
        if (!(percent instanceof Number number) || number.doubleValue() != number.intValue())
            throw new IllegalArgumentException("Укажите целый процент");
        brightness.set(PanelControlPolicy.percent(number.intValue(), 5));
        return read(capability);
    }
}
