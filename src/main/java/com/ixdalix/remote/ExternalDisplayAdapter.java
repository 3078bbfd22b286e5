/*
 * Device adapter for an external display that lists brightness as a capability but reports it as
 * unavailable and unsupported. Reading returns a fixed JSON status with percent 0, and applying
 * always fails.
 */
package com.ixdalix.remote;

import com.ixdalix.device.DeviceAdapter;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

final class ExternalDisplayAdapter implements DeviceAdapter {
    @Override
    public String id() {
        return "external-display";
    }

    @Override
    public Set<String> capabilities() {
        return Set.of("brightness");
    }

    @Override
    public String read(String capability) throws Exception {
        // Only the brightness capability is accepted; any other name throws.
        if (!capability.equals("brightness")) throw new IllegalArgumentException("Unsupported external display capability");
        return new JSONObject().put("available", false).put("supported", false).put("backend", id())
                .put("percent", 0).put("requiresWriteSettings", false)
                .put("detail", "У плеера нет собственной подсветки. Яркость внешнего экрана регулируется отдельно.")
                .toString();
    }

    @Override
    public String apply(String capability, String value) throws Exception {
        // Throws for every capability and value, so callers must handle brightness as not
        // controllable.
        throw new IOException("Яркость внешнего экрана не управляется этим плеером.");
    }
}
