/*
 * Provides epoch milliseconds that can be anchored to a server time sample and then advanced by a
 * monotonic tick source; before that it falls back to the wall clock. Relay time and HTTP Date
 * headers are the two sample kinds, each recording a source name and an uncertainty. validExpiry
 * checks timestamps against this clock.
 */
package com.ixdalix.remote;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.LongSupplier;

final class InputClock {
    private final LongSupplier wall;
    private final LongSupplier monotonic;
    private long anchorEpoch;
    private long anchorTick;
    private long started;
    private boolean anchored;
    private long uncertainty;
    private String source;

    InputClock(LongSupplier wall, LongSupplier monotonic) {
        this.wall = wall;
        this.monotonic = monotonic;
        reset();
    }

    synchronized void reset() {
        started = monotonic.getAsLong();
        anchored = false;
        uncertainty = 0;
        source = "local";
    }

    // Accepts the sample only if it arrives within 1.5 s of the last reset().
    private boolean sample(long epochMs, String sourceName, long transitLimit) {
        long current = monotonic.getAsLong();
        long transit = current - started;
        if (epochMs <= 0 || epochMs > 9007199254740991L
            || transit < 0 || transit > 1500L) {
            return false;
        }
        // The sample is moved forward by the elapsed transit plus the allowance: an HTTP Date of T
        // read 300 ms after reset anchors at T+1300 with uncertainty 1300, because Date carries
        // only whole seconds.
        anchorEpoch = epochMs + transitLimit + transit;
        anchorTick = current;
        uncertainty = transitLimit + transit;
        source = sourceName;
        anchored = true;
        return true;
    }

    boolean relayTime(long relayEpochMs) {
        synchronized (this) { return sample(relayEpochMs, "relay", 0); }
    }

    boolean httpDate(String value) {
        synchronized (this) {
            if (value == null || !value.matches(
                "[A-Za-z]{3}, [0-9]{2} [A-Za-z]{3} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} GMT")) return false;
            long epoch;
            try { epoch = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli(); }
            catch (Exception ignored) { return false; }
            try { return sample(epoch, "http-date", 1000); }
            catch (Exception ignored) { return false; }
        }
    }

    synchronized long now() {
        // Once anchored, time advances by monotonic ticks since the sample, so later wall-clock
        // changes do not affect it.
        return anchored ? anchorEpoch + monotonic.getAsLong() - anchorTick : wall.getAsLong();
    }

    synchronized boolean validExpiry(double expires) {
        long now = now();
        // Accepts only an integral value no larger than 2^53−1 that lies within the next 5000 ms
        // of now().
        return Double.isFinite(expires) && Math.rint(expires) == expires
            && expires <= 9.007199254740991E15
            && expires >= now && expires <= now + 5000L;
    }

    synchronized String source() { return source; }
    synchronized long offsetMs() { return now() - wall.getAsLong(); }
    synchronized long uncertaintyMs() { return uncertainty; }
}
