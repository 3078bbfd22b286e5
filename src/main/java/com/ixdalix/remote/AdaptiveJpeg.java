package com.ixdalix.remote;

/**
 * Подбирает качество и интервал JPEG-кадров по размеру кадра и времени его
 * захвата. Снижение происходит быстро, повышение — только после долгой серии
 * быстрых небольших кадров.
 */
final class AdaptiveJpeg {
    record Profile(int quality, int intervalMs) {}

    /**
     * Ordered from lowest to highest. Level 1 (quality 60, 250 ms) is the starting point.
     */
    static final Profile[] PROFILES = {
            new Profile(45, 400),
            new Profile(60, 250),
            new Profile(75, 125),
    };
    /**
     * Lower bound on the interval. With 300, level 2 runs at 300 ms instead of 125.
     */
    private final int intervalFloor;
    private int level = 1;
    private int bad;
    private int good;
    private long changedAt = -1;
    private long lastCaptureMs;

    AdaptiveJpeg(int intervalFloor) {
        if (intervalFloor < 0 || intervalFloor > 5000) throw new IllegalArgumentException("Invalid JPEG cadence");
        this.intervalFloor = intervalFloor;
        reset();
    }

    AdaptiveJpeg() { this(0); }

    /** Возвращает начальный профиль и сбрасывает счётчики. */
    synchronized void reset() {
        level = 1; bad = 0; good = 0; changedAt = -1; lastCaptureMs = 0;
    }

    /** Текущий профиль JPEG-кадра. */
    synchronized Profile profile() {
        Profile base = PROFILES[level];
        return new Profile(base.quality(), Math.max(base.intervalMs(), intervalFloor));
    }

    /** Номер текущей ступени профиля. */
    synchronized int level() { return level; }

    /**
     * Добавляет результат захвата кадра. Крупные или медленные кадры быстро
     * снижают качество; повышение требует долгой серии небольших быстрых
     * кадров и не работает от одного удачного кадра.
     */
    synchronized void sample(long now, long elapsedMs, long bytes) {
        // Negative inputs are ignored and leave the counters untouched.
        if (now < 0 || elapsedMs < 0 || bytes < 0) return;
        // The first sample starts the hold timer, so no change happens within 1.5 s of it.
        if (changedAt < 0) changedAt = now;
        lastCaptureMs = elapsedMs;
        // At 250 ms, weak means over 96 KiB or slower than 287.5 ms. Comfortable means under 16
        // KiB and faster than 162.5 ms.
        boolean weak = bytes > 96 * 1024 || elapsedMs > profile().intervalMs() * 1.15;
        boolean comfortable = bytes < 16 * 1024 && elapsedMs < profile().intervalMs() * 0.65;
        // Both counters track consecutive samples only; a sample of the other kind resets them.
        bad = weak ? bad + 1 : 0;
        good = comfortable ? good + 1 : 0;
        if (bad >= 3 && level > 0 && now - changedAt >= 1500) {
            level--; changedAt = now; bad = 0; good = 0;
        } else if (good >= 15 && level < PROFILES.length - 1 && now - changedAt >= 8000) {
            level++; changedAt = now; good = 0; bad = 0;
        }
    }
}
