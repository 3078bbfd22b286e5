package com.ixdalix.remote;

/**
 * Подбирает H.264-профиль по задержке ack и глубине очереди кадров: быстро
 * снижает качество при плохих замерах и медленно повышает при устойчиво
 * хороших.
 */
final class AdaptiveVideo {
    record Profile(int maxSize, int fps, int bitrate) {}

    // Профили от низкого к высокому: размер, кадров в секунду, битрейт.
    static final Profile[] PROFILES = {
            new Profile(800, 15, 700_000),
            new Profile(1280, 24, 1_800_000),
            new Profile(1600, 30, 3_000_000),
            new Profile(1920, 30, 5_000_000),
    };

    private final int maxLevel;
    private final int fpsLimit;

    private int level;
    private int bad, good;
    /**
     * Starts at 0, so on the caller's clock the first drop needs now ≥ 5000 and the first raise
     * needs now ≥ 25000.
     */
    private long changed;

    /** Начинает со второй ступени. */
    AdaptiveVideo() { this(1); }

    AdaptiveVideo(int initialLevel) { this(initialLevel, 60); }

    AdaptiveVideo(int initialLevel, int sampleFps) { this(initialLevel, sampleFps, PROFILES.length - 1); }

    /**
     * The ceiling is checked first because the initial level is validated against it.
     */
    AdaptiveVideo(int initialLevel, int sampleFps, int maxLevel) {
        if (maxLevel < 0 || maxLevel >= PROFILES.length) throw new IllegalArgumentException("Invalid video ceiling");
        this.maxLevel = maxLevel;
        if (sampleFps < 1 || sampleFps > 60) throw new IllegalArgumentException("Invalid video cadence");
        fpsLimit = sampleFps;
        if (initialLevel < 0 || initialLevel > maxLevel) throw new IllegalArgumentException("Invalid initial video quality");
        level = initialLevel;
    }

    /**
     * Оценка задержки обратной связи. <code>unpublishedAgeMs</code> — давность
     * самого старого ещё не доставленного кадра (<code>-1</code>, если данных
     * нет); результат не бывает меньше неё.
     */
    synchronized long feedbackDelay(long oldestMs, long throughputMs, int inflight, boolean initial) {
        return feedbackDelay(oldestMs, throughputMs, inflight, initial, -1);
    }

    /**
     * Example: oldest 400, throughput 150, one frame in flight, not initial gives 250. An
     * unpublished age of 300 lifts the result to 300.
     */
    synchronized long feedbackDelay(long oldestMs, long throughputMs, int inflight, boolean initial, long unpublishedAgeMs) {
        long delay = oldestMs;
        if (!initial && inflight <= 1) {
            // Конвейер почти пуст: вычитаем оценку пропускной способности.
            delay = Math.max(0, delay - Math.max(0, throughputMs));
        }
        return Math.max(delay, unpublishedAgeMs);
    }

    /**
     * True, когда энкодер укладывается хотя бы в 80% запрошенной частоты кадров
     * либо ack приходит быстрее 250 мс.
     */
    synchronized boolean encoderHasHeadroom(double captureFps, long ackDelayMs) {
        // Compares against the capped fps; for example, 24 needs 19.2. An ack delay of -1 never
        // counts.
        return captureFps >= profile().fps() * 0.8
                || (ackDelayMs >= 0 && ackDelayMs < 250);
    }

    /** Возраст кадра энкодера в миллисекундах или -1, если он не определён. */
    static long encoderAge(long elapsedRealtimeNanos, long presentationTimeUs) {
        // Nanoseconds become microseconds. A missing timestamp, a negative age or an age over 60 s
        // gives -1. Example: 10_000_500_000 ns and 9_880_000 µs give 120 ms.
        long age = elapsedRealtimeNanos / 1000 - presentationTimeUs;
        return presentationTimeUs <= 0 || age < 0 || age > 60_000_000L
                ? -1 : age / 1000;
    }

    synchronized int level() { return level; }
    /**
     * fps never exceeds the sampleFps given to the constructor.
     */
    synchronized Profile profile() { return new Profile(PROFILES[level].maxSize(), Math.min(PROFILES[level].fps(), fpsLimit), PROFILES[level].bitrate()); }

    /**
     * Assumes the encoder has headroom.
     */
    boolean sample(long now, long ackDelayMs, int inflight, boolean initial) {
        return sample(now, ackDelayMs, inflight, initial, true);
    }

    synchronized boolean sample(long now, long ackDelayMs, int inflight, boolean initial, boolean encoderHeadroom) {
        // Плохой замер: начальный кадр, старый ack или длинная очередь.
        boolean bad = initial || ackDelayMs > 550 || inflight > 3;
        boolean good = !bad && ackDelayMs < 250 && inflight <= 1 && encoderHeadroom;
        this.bad = bad ? this.bad + 1 : 0;
        // good saturates at 20. A sample that is neither bad nor good keeps the count instead of
        // resetting it.
        this.good = bad ? 0 : good ? Math.min(20, this.good + 1) : this.good;
        // Three consecutive bad samples and 5 s since the last change drop one level. A return of
        // true means the level changed.
        if (this.bad >= 3 && level > 0 && now - changed >= 5000) {
            level--; this.bad = 0; this.good = 0; changed = now; return true;
        }
        // Повышение только после 20 хороших замеров без промежуточных плохих
        // и не раньше чем через 25 секунд после прошлой смены ступени.
        if (good && this.good >= 20 && level < maxLevel && now - changed >= 25000) {
            level++; this.good = 0; this.bad = 0; changed = now; return true;
        }
        return false;
    }

    /** Решает, учитывать ли текущее состояние очереди как замер. */
    static boolean shouldSample(int inflight, int patience, int protectedInflight, int stableRepeats, boolean periodicResync) {
        // Periodic resync always samples. Otherwise it samples when the queue is above patience,
        // or exactly at patience when that equals the protected count and stableRepeats is at most
        // 1. The inflight > 0 test keeps an empty queue with zero patience from sampling.
        return periodicResync || inflight > patience
                || inflight > 0 && inflight == patience && inflight == protectedInflight && stableRepeats <= 1;
    }
}
