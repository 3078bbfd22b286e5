/*
 * Decides whether an external player process should be left alone, restarted or relaunched, and
 * caps automatic recovery at three attempts per ten-minute window. The caller feeds observe with
 * the process pid, the heartbeat time, visibility and any pause reason, and gets back a Decision
 * whose action is "none", "restart" or "launch". The launch and reserve methods record starts and
 * set the back-off, and restore rebuilds the history from persisted attempts. All times are
 * milliseconds on one clock supplied by the caller.
 */
package com.ixdalix.remote;

import java.util.ArrayDeque;

final class PlayerRecoveryPolicy {
    static final long HEARTBEAT_TIMEOUT = 45_000;
    static final long MISSING_TIMEOUT = 10_000;
    static final long STABLE = 120_000;
    static final long STARTUP_GRACE = 120_000;
    static final long RESUME_GRACE = 15_000;
    static final long WINDOW = 600_000;
    static final int MAX_ATTEMPTS = 3;
    final ArrayDeque<Long> attempts = new ArrayDeque<>();
    boolean armed;
    boolean limited;
    private long generationAt;
    private long nextAttempt;
    private long resumeAfter;
    private String generation = "";
    private long missingAt = -1;
    private long healthyAt = -1;

    /**
     * Rounds the remaining grace up to whole seconds and clamps it at zero. For example, 1,500 ms
     * left gives (1500+999)/1000 = 2.
     */
    long startupGraceSeconds(long now) {
        return Math.max(0,
                (generationAt + STARTUP_GRACE - now + 999) / 1000);
    }

    /**
     * Keeps only stored attempts that are no later than generated and less than WINDOW before it.
     * The resume grace is counted from generated.
     */
    void restore(boolean active, boolean recoveryLimited, long[] storedAttempts, long generated) {
        limited = recoveryLimited;
        armed = active;
        for (long attempt : storedAttempts) {
            if (attempt <= generated && generated - attempt < WINDOW) attempts.add(attempt);
        }
        generationAt = generated;
        resumeAfter = generated + RESUME_GRACE;
    }

    /**
     * Works only because attempts are appended in time order, so the front is always the oldest.
     */
    private void trim(long now) {
        while (!attempts.isEmpty() && now - attempts.peekFirst() >= WINDOW) attempts.removeFirst();
    }

    /**
     * Clears the failure history and the limit but leaves armed and the generation timing
     * untouched.
     */
    void reset() {
        attempts.clear();
        limited = false;
        nextAttempt = 0;
        healthyAt = -1;
    }

    /**
     * A reload clears the history. Relaunching an already armed player counts as an attempt unless
     * settings is true. The very first launch is never counted.
     */
    void launch(long now, boolean reload, boolean settings) {
        if (reload) reset();
        else if (armed && !settings) reserve(now);
        armed = true;
        generationAt = now;
        missingAt = -1;
        healthyAt = -1;
        resumeAfter = now + RESUME_GRACE;
    }

    /**
     * The limit is checked before adding, so at most three attempts fit in the window. The fourth
     * throws and sets limited, which stays set until reset.
     */
    void reserve(long now) {
        trim(now);
        if (limited || attempts.size() >= MAX_ATTEMPTS) {
            limited = true;
            throw new IllegalStateException("Плеер повторно завершился. Автозапуск остановлен; откройте обслуживание и проверьте приложение.");
        }
        attempts.add(now);
        // Back-off grows with each attempt inside the window
        nextAttempt = now + new long[] { 5_000, 15_000, 30_000 }[attempts.size() - 1];
        generationAt = now;
        missingAt = -1;
        healthyAt = -1;
    }

    /**
     * An empty pid means no running process was found. A non-null pause takes precedence over
     * every other state, even limited.
     */
    Decision observe(long now, String pid, boolean interfaceCurrent,
            int current, long heartbeatAt, boolean visible, String pause) {
        if (pause != null) {
            missingAt = -1;
            healthyAt = -1;
            resumeAfter = now + RESUME_GRACE;
            return new Decision("paused", pause, "none");
        }
        if (limited) {
            return new Decision("limited", "Повторные сбои. Откройте плеер вручную после проверки.", "none");
        }
        // Healthy only when the heartbeat comes from the running process, is visible and fresh
        boolean interfaceHealthy = !pid.isEmpty() && pid.equals(String.valueOf(current))
                && visible && heartbeatAt > 0 && now - heartbeatAt < HEARTBEAT_TIMEOUT;
        if (!armed) {
            // While unarmed, the policy stays idle until a healthy heartbeat appears, or until a
            // process with a pid reports no interface state. Then it adopts that pid as the
            // current generation.
            if (!interfaceHealthy && (interfaceCurrent || pid.isEmpty())) {
                return new Decision("idle", "Ожидаем запуск плеера.", "none");
            }
            armed = true;
            this.generation = pid;
            generationAt = now;
        }
        if (!pid.isEmpty()) {
            // A new pid restarts the startup grace and the stability clock.
            if (!pid.equals(this.generation)) {
                this.generation = pid;
                generationAt = now;
                healthyAt = -1;
            }
            missingAt = -1;
            if (!interfaceCurrent) {
                return new Decision("processOnly", "Процесс работает. Эта версия плеера не передаёт состояние интерфейса.", "none");
            }
            if (interfaceHealthy) {
                if (healthyAt < 0) healthyAt = now;
                // After 120 s of uninterrupted health the attempt history is cleared.
                if (now - healthyAt >= STABLE) reset();
                return new Decision("healthy", "Интерфейс плеера отвечает.", "none");
            }
            healthyAt = -1;
            // A restart needs both graces to have passed. For example, with the generation at t=0
            // and the heartbeat lost, the earliest restart is at t=120000.
            if (now >= generationAt + STARTUP_GRACE && now >= resumeAfter) {
                return recovery(now, "Плеер перестал передавать ответ интерфейса.", "restart");
            }
            return new Decision("starting", "Ожидаем ответ интерфейса после запуска или возврата.", "none");
        }
        healthyAt = -1;
        if (missingAt < 0) missingAt = now;
        // The process must be missing for 10 s and the resume grace must have ended before a
        // relaunch is requested.
        if (now - missingAt >= MISSING_TIMEOUT && now >= resumeAfter) {
            return recovery(now, "Процесс плеера завершился.", "launch");
        }
        return new Decision("waiting", "Процесс плеера не найден. Ожидаем повторную проверку.", "none");
    }

    /**
     * Checks the limit and the back-off without recording an attempt. A limit set here sticks
     * until reset.
     */
    private Decision recovery(long now, String reason, String action) {
        trim(now);
        if (attempts.size() >= MAX_ATTEMPTS) {
            limited = true;
            return new Decision("limited", "Повторные сбои. Откройте плеер вручную после проверки.", "none");
        }
        if (now < nextAttempt) {
            return new Decision("waiting", "Пауза перед следующей попыткой восстановления.", "none");
        }
        return new Decision("recovering", reason, action);
    }

    record Decision(String state, String reason, String action) {
    }
}
