/*
 * Counts down from a deadline fixed on the first shown-and-focused call and resets when either
 * condition is lost; partial seconds round up, so 1500 ms shows 2.
 */
package com.ixdalix.remote;

final class HomeCountdown {
    private long deadline = -1;

    void reset() {
        deadline = -1;
    }

    int remaining(long now, int seconds, boolean shown, boolean focused) {
        if (!shown || !focused) {
            reset();
            return seconds;
        }
        if (deadline < 0) {
            deadline = now + seconds * 1000L;
        }
        return (int) Math.max(0, (deadline - now + 999) / 1000);
    }
}
