/*
 * Names the two standby keys and the values that disable them, and builds the shell command that
 * writes one key.
 */
package com.ixdalix.remote;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class XbhStandbyPolicy {
    static final String OPERATION = "system/no_operation_standby";
    static final String SIGNAL = "property/persist.xbh.nosig.std.enable";
    static final Map<String, String> TARGETS = Map.of(OPERATION, "-1", SIGNAL, "false");

    static Map<String, String> targets(boolean enabled) {
        // Copies PanelControlPolicy.AWAKE and keeps its iteration order. When enabled is true, the
        // two standby entries are added last and replace any equal keys.
        Map<String, String> values = new LinkedHashMap<>(PanelControlPolicy.AWAKE);
        if (enabled) {
            values.put(OPERATION, "-1");
            values.put(SIGNAL, "false");
        }
        return values;
    }

    static String command(String key, String value) {
        if (OPERATION.equals(key)) {
            // Accepts an optional minus sign followed by 1 to 8 digits, such as -1 or 600000. A
            // null value deletes the setting instead.
            if (value != null && !value.matches("-?[0-9]{1,8}"))
                throw new IllegalArgumentException("Invalid OEM timeout");
            return "settings --user current " + (value == null
                    ? "delete system no_operation_standby"
                    : "put system no_operation_standby " + value);
        }
        // Null is mapped to a value outside the allowed set, so it is rejected here before
        // value.isEmpty() can run. An empty value is written as '' so setprop still receives an
        // argument.
        if (!SIGNAL.equals(key) || !Set.of("", "true", "false").contains(value == null ? "invalid" : value))
            throw new IllegalArgumentException("Unknown OEM setting");
        return "setprop persist.xbh.nosig.std.enable " + (value.isEmpty() ? "''" : value);
    }
}
