/*
 * Compares each width, height and rotation sample with the geometry given to the constructor and
 * restarts the timer whenever a new differing geometry appears; after the first true result every
 * later call returns false.
 */
package com.ixdalix.remote;

/** Reports a display geometry change once, after it has stayed stable for the settle time. */
final class DisplayChangeGuard {
    private static final long SETTLE_MS = 300L;

    private final Geometry active;
    private Geometry candidate;
    private long since;
    private boolean notified;

    DisplayChangeGuard(int width, int height, int rotation) {
        active = new Geometry(width, height, rotation);
    }

    boolean changed(int width, int height, int rotation, long nowMs) {
        if (notified) return false;
        // Non-positive sizes and a return to the starting geometry drop the pending candidate, so
        // the settle time starts over.
        if (width <= 0 || height <= 0) {
            candidate = null;
            return false;
        }
        Geometry current = new Geometry(width, height, rotation);
        if (active.equals(current)) {
            candidate = null;
            return false;
        }
        if (!current.equals(candidate)) {
            candidate = current;
            since = nowMs;
            return false;
        }
        // Example: a candidate first seen at 1000 ms is reported by a call with nowMs of 1300 or
        // later.
        if (nowMs - since < SETTLE_MS) return false;
        notified = true;
        return true;
    }

    private record Geometry(int width, int height, int rotation) { }
}
