package com.ixdalix.remote;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Pins the system rotation: auto-rotate off, then user_rotation. Each write is read back, and on
 * any failure the old values are written back, a missing value as null.
 */
final class SystemRotationTransaction {
    interface Backend {
        String read(String name) throws Exception;
        void write(String name, String value) throws Exception;
    }

    static void apply(Backend backend, int rotation) throws Exception {
        if (rotation < 0 || rotation > 3) throw new IllegalArgumentException("Некорректный системный поворот");
        Map<String, String> targets = new LinkedHashMap<>();
        targets.put("accelerometer_rotation", "0");
        targets.put("user_rotation", String.valueOf(rotation));
        Map<String, String> old = new LinkedHashMap<>();
        for (String name : targets.keySet()) old.put(name, backend.read(name));
        try {
            for (Map.Entry<String, String> target : targets.entrySet()) {
                backend.write(target.getKey(), target.getValue());
                if (!Objects.equals(backend.read(target.getKey()), target.getValue()))
                    throw new IOException("Android не подтвердил системный поворот");
            }
        } catch (Exception error) {
            for (Map.Entry<String, String> value : old.entrySet()) {
                try { backend.write(value.getKey(), value.getValue()); }
                catch (Exception restore) { error.addSuppressed(restore); }
            }
            throw error;
        }
    }
}
