/*
 * Reads and writes the two standby timers named in XbhStandbyPolicy. One lives in system settings,
 * and the other is a system property read over AdbWire.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.Objects;

final class XbhStandbyAccess implements AlwaysOnController.Backend {
    private final Context context;
    XbhStandbyAccess(Context context) { this.context = context; }

    @Override public String read(String key) throws Exception {
        if (XbhStandbyPolicy.OPERATION.equals(key))
            return Settings.System.getString(context.getContentResolver(), "no_operation_standby");
        if (!XbhStandbyPolicy.SIGNAL.equals(key)) throw new IllegalArgumentException("Unknown OEM timer");
        return AdbWire.text("getprop persist.xbh.nosig.std.enable").trim();
    }

    @Override public void write(String key, String value) throws Exception {
        AdbWire.text(XbhStandbyPolicy.command(key, value));
        // Each write is confirmed by reading the key back. A null value, which the policy turns
        // into a delete, is confirmed when the setting reads back as null. An empty property is
        // confirmed when the trimmed getprop output is empty.
        if (!Objects.equals(read(key), value)) throw new IOException(
                "XBH не подтвердил отключение таймера ожидания. Проверьте системный доступ.");
    }
}
