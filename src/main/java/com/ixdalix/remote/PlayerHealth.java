/*
 * Keeps the latest player status report, checked from a Bundle and stamped with elapsed realtime.
 * The volatile field is replaced whole with an immutable record, so readers always get one
 * consistent snapshot.
 */
package com.ixdalix.remote;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.Set;

final class PlayerHealth {
    private static volatile Pulse latest = new Pulse(0, 0L, false, "unknown", false, false);

    record Pulse(int pid, long at, boolean visible, String mode, boolean loading, boolean contentReady) {
    }

    static Pulse latest() {
        return latest;
    }

    /**
     * Rejects a non-positive pid, null extras or any protocol other than 1 before reading
     * anything. Booleans that are absent read as false.
     */
    static void accept(int expectedPid, Bundle extras) {
        if (expectedPid <= 0 || extras == null
                || extras.getInt("protocol", 0) != 1) {
            throw new IllegalArgumentException("Некорректное состояние плеера");
        }
        String mode = extras.getString("mode", "unknown");
        if (!Set.of("content", "code", "loading", "unknown").contains(mode)) {
            throw new IllegalArgumentException("Неизвестный режим плеера");
        }
        latest = new Pulse(expectedPid, SystemClock.elapsedRealtime(),
                extras.getBoolean("visible"), mode,
                extras.getBoolean("loading"), extras.getBoolean("contentReady"));
    }
}
