/*
 * Stand-in for the OEM brightness plugin of Exell panels (package com.ixdalix.device.exell), an
 * outside app: installed with its signing certificate and its service exported under the plugin
 * permission, it answers IDeviceControlPlugin with the backlight level it keeps.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.ixdalix.device.IDeviceControlPlugin;
import com.ixdalix.device.PluginContract;

import org.json.JSONObject;

/**
 * Registers a package with the given signer and one exported, enabled service guarded by
 * PluginContract.PERMISSION, and binds that component to an instance of this binder. Its answers
 * use the public backlight field: read reports it, apply sets it from brightnessPercent, describe
 * is fixed JSON.
 */
public final class ExellPlugin extends IDeviceControlPlugin.Stub {
    public static final ComponentName SERVICE =
            new ComponentName("com.ixdalix.device.exell", "com.ixdalix.device.exell.BacklightService");
    /** The certificate the catalog pins for this plugin. */
    public static final Signature SIGNER = new Signature("3082010a0282010100c3a1e95b");
    public volatile int backlight = 50;

    private ExellPlugin() {}

    public static ExellPlugin install(Context context, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        ServiceInfo service = new ServiceInfo();
        service.packageName = info.packageName;
        service.name = SERVICE.getClassName();
        service.exported = true;
        service.enabled = true;
        service.permission = PluginContract.PERMISSION;
        service.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {service};
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        ExellPlugin plugin = new ExellPlugin();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(SERVICE, plugin);
        return plugin;
    }

    @Override public String describe() {
        return "{\"apiVersion\":1,\"id\":\"exell-backlight\",\"capabilities\":[\"brightness\"]}";
    }

    @Override public String read(String capability) {
        return "{\"available\":true,\"percent\":" + backlight + "}";
    }

    @Override public String apply(String capability, String payload) {
        try {
            backlight = new JSONObject(payload).getInt("brightnessPercent");
        } catch (Exception malformed) {
            throw new IllegalArgumentException(malformed);
        }
        return read(capability);
    }
}
