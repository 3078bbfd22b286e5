package com.ixdalix.remote;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

/** Checks which system capabilities the agent can reach. */
final class AccessDiagnostics {
    private static AccessDiagnostics instance;
    private final Context context;

    private AccessDiagnostics(Context context) { this.context = context.getApplicationContext(); }

    static synchronized AccessDiagnostics get(Context context) {
        if (instance == null) instance = new AccessDiagnostics(context);
        return instance;
    }

    /**
     * Refreshes the shell state, AgentState.platformAccess and the capability probe. Failures are
     * part of the result, so the scheduled callers never see an exception.
     */
    synchronized JSONObject check() {
        JSONObject result = new JSONObject();
        try {
            result.put("administrative", AdministrativeAccess.refresh(context))
                    .put("install", AdministrativeAccess.canInstall())
                    .put("platformAccess", AgentState.platformAccess)
                    .put("wirelessAdb", WirelessAdb.get(context).status())
                    .put("shell", probeShell(context));
        } catch (Exception error) {
            try { result.put("error", String.valueOf(error.getMessage())); } catch (Exception ignored) {}
        }
        return result;
    }

    /** Whether Android offers the settings screen for "device-time" or "device-display". */
    static boolean canOpen(Context context, String screen) {
        String action = switch (screen) {
            case "device-time" -> Settings.ACTION_DATE_SETTINGS;
            case "device-display" -> Settings.ACTION_DISPLAY_SETTINGS;
            default -> throw new IllegalArgumentException("Неизвестный раздел настроек");
        };
        return new Intent(action).resolveActivity(context.getPackageManager()) != null;
    }

    /** Runs AccessProbe over AdbWire; the rights are those the shell package holds. */
    static JSONObject probeShell(Context context) throws Exception {
        return AccessProbe.run(new AccessProbe.Transport() {
            @Override public String text(String command) throws Exception { return AdbWire.text(command); }
            @Override public byte[] screenshot() throws Exception {
                return Base64.decode(AdbWire.text("screencap -p | base64"), Base64.DEFAULT);
            }
        }, shell(context, Manifest.permission.INJECT_EVENTS), shell(context, Manifest.permission.INSTALL_PACKAGES),
                shell(context, Manifest.permission.FORCE_STOP_PACKAGES));
    }

    private static boolean shell(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, "com.android.shell")
                == PackageManager.PERMISSION_GRANTED;
    }
}
