/*
 * Keeps a display-density change temporary until it is confirmed. apply first saves a Pending
 * record with a random token, the previous and target override values and a deadline, then sets
 * the density and verifies it. confirm with that token makes the change permanent. cancel, a
 * deadline passed at tick, or a restart with a stored record rolls it back. All public operations
 * are synchronized, so the timer's tick never interleaves with user actions.
 */
package com.ixdalix.remote;

import java.io.IOException;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Safety state machine for a temporary Android display-scale change. */
final class DisplayScaleController {
    /**
     * The time allowed for confirmation, in milliseconds of the injected clock.
     */
    static final long CONFIRM_MS = 20_000;
    /**
     * Multipliers applied to the physical density to produce the selectable steps, in ascending
     * order.
     */
    private static final double[] SCALE_FACTORS = {0.50, 0.6666666666666666, 0.75, 1.00, 1.25, 1.50};

    record Display(int physical, int override, int width, int height) {
        Display {
            // An override equal to the physical density is stored as no override.
            if (override == physical) override = 0;
        }
        /**
         * The effective density is the override when one is set and otherwise the physical value.
         */
        int density() { return override == 0 ? physical : override; }
    }

    /**
     * previous and target are override values where 0 means no override, and deadline is measured
     * on the controller clock.
     */
    record Pending(String token, int previous, int target, long deadline) {}

    interface Backend {
        Display read() throws Exception;
        void set(int densityOrZero) throws Exception;
    }
    interface Store {
        Pending load() throws Exception;
        void save(Pending pending) throws Exception;
        void clear() throws Exception;
    }

    private final Backend backend; private final Store store; private final LongSupplier clock;
    /**
     * recovered is false only between construction and the first tick, and only when a pending
     * change was loaded from the store.
     */
    private Pending pending; private String message = ""; private boolean recovered;

    DisplayScaleController(Backend backend, Store store, LongSupplier clock) throws Exception {
        this.backend = backend; this.store = store; this.clock = clock; this.pending = store.load();
        recovered = pending == null; // a pending change loaded from storage is rolled back on the first tick
    }

    static int[] choices(Display display) {
        // Example: physical density 420 on a 1080x2400 screen gives maximum min(2000, 540) = 540.
        // The steps are 210, 280, 315, 420, 525 and 540, where the last is capped from 630, and
        // every step is at least 72.
        int maximum = Math.min(2000, Math.min(display.width(), display.height()) / 2);
        int[] result = new int[SCALE_FACTORS.length];
        for (int index = 0; index < result.length; index++)
            result[index] = Math.max(72, Math.min(maximum, (int) Math.round(display.physical() * SCALE_FACTORS[index])));
        return result;
    }

    static Display parse(String densityText, String sizeText) throws IOException {
        // number treats a reading of zero as missing, so a physical density of 0 fails the same
        // way as an absent one.
        int physical = number(densityText, "Physical density: (\\d+)");
        int override = optional(densityText, "Override density: (\\d+)");
        Matcher size = Pattern.compile("Physical size: (\\d+)x(\\d+)").matcher(sizeText);
        if (!size.find()) throw new IOException("Не удалось прочитать размер экрана");
        int width = Integer.parseInt(size.group(1)), height = Integer.parseInt(size.group(2));
        Matcher overrideSize = Pattern.compile("Override size: (\\d+)x(\\d+)").matcher(sizeText);
        // When an override size is present it replaces the physical size, so the step cap follows
        // the size currently in effect.
        if (overrideSize.find()) { width = Integer.parseInt(overrideSize.group(1)); height = Integer.parseInt(overrideSize.group(2)); }
        // Values outside these ranges disable scaling instead of producing unusual steps.
        if (physical < 72 || physical > 2000 || (override != 0 && (override < 72 || override > 2000)) ||
            width < 320 || height < 320 || width > 32768 || height > 32768)
            throw new IOException("Необычные параметры экрана: изменение масштаба недоступно");
        return new Display(physical, override, width, height);
    }

    private static int optional(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
    private static int number(String text, String pattern) throws IOException {
        int value = optional(text, pattern);
        if (value == 0) throw new IOException("Не удалось прочитать плотность экрана");
        return value;
    }

    synchronized Display read() throws Exception { tick(); return backend.read(); }
    synchronized Pending pending() { return pending; }
    synchronized String message() { return message; }
    synchronized int seconds() {
        // Rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and a deadline already
        // passed gives 0.
        return pending == null ? 0 : (int) Math.max(0, (pending.deadline() - clock.getAsLong() + 999) / 1000);
    }

    synchronized void apply(int selection, boolean reset) throws Exception {
        tick();
        if (pending != null) throw new IOException("Сначала подтвердите или отмените предыдущее изменение");
        Display current = backend.read(); int[] choices = choices(current);
        if (!reset && (selection < 0 || selection >= choices.length))
            throw new IOException("Выберите одну из ступеней масштаба");
        int target = reset ? 0 : choices[selection];
        // A step equal to the physical density is stored as no override, matching how Display
        // normalises it.
        if (target == current.physical()) target = 0;
        // A reset with no override set, or a step equal to the current density, changes nothing
        // and creates no pending entry.
        if (target == current.override() || (!reset && target == current.density()))
            { message = "Этот масштаб уже установлен"; return; }
        Pending candidate = new Pending(UUID.randomUUID().toString(), current.override(), target, clock.getAsLong() + CONFIRM_MS);
        store.save(candidate); pending = candidate; message = ""; // recovery is possible before Android changes
        try {
            backend.set(target);
            // Reading the value back checks that Android actually applied it, and a mismatch goes
            // through the same rollback as a failed set.
            if (backend.read().override() != target) throw new IOException("Android не подтвердил изменение масштаба");
        } catch (Exception failed) {
            // If the rollback also fails, the saved pending record remains so that tick retries
            // it. Otherwise the original failure is rethrown.
            try { rollback("Не удалось применить масштаб; прежнее значение восстановлено"); }
            catch (Exception ignored) { throw new IOException("Не удалось применить масштаб. Возврат будет повторён службой."); }
            throw failed;
        }
    }

    synchronized void confirm(String token) throws Exception {
        // tick runs before the token check, so a change that has just expired is rolled back and
        // the confirm fails as already finished.
        tick(); requireToken(token);
        Display current = backend.read();
        // The override must still equal the target after canonical conversion, and any other value
        // is rolled back rather than saved.
        if (current.override() != canonical(current, pending.target())) {
            rollback("Масштаб изменён вне агента");
            throw new IOException("Масштаб изменился вне агента; повторите настройку");
        }
        store.clear(); pending = null; message = "Масштаб сохранён";
    }

    synchronized void cancel(String token) throws Exception {
        // No tick happens here: only a matching token is required before the previous value is
        // restored.
        requireToken(token); rollback("Предыдущий масштаб восстановлен");
    }

    private void requireToken(String token) throws IOException {
        if (pending == null || !pending.token().equals(token))
            throw new IOException("Изменение уже завершено. Обновите состояние экрана.");
    }

    synchronized void tick() throws Exception {
        // A loaded change is rolled back on the first tick without checking its deadline, because
        // elapsedRealtime restarts at boot and a stored deadline may not be comparable.
        if (pending != null && (!recovered || clock.getAsLong() >= pending.deadline()))
            rollback(recovered ? "Время подтверждения истекло; предыдущий масштаб восстановлен"
                               : "Неподтверждённый масштаб восстановлен после перезапуска");
        // This line is skipped when rollback throws, so a failed recovery is attempted again on
        // the next tick.
        recovered = true;
    }

    private static int canonical(Display display, int override) {
        return override == display.physical() ? 0 : override;
    }

    private void rollback(String resultMessage) throws Exception {
        Display current = backend.read(); int previous = canonical(current, pending.previous());
        int target = canonical(current, pending.target());
        // An override matching neither recorded value means something else changed it, so the
        // pending entry is dropped and that value is kept.
        if (current.override() != target && current.override() != previous) {
            store.clear(); pending = null; message = "Масштаб изменён вне агента; внешнее значение сохранено";
            recovered = true; return;
        }
        // If the override already equals previous, only the record needs clearing. Otherwise
        // previous is set and read back to verify it.
        if (current.override() != previous) {
            backend.set(previous);
            if (backend.read().override() != previous) throw new IOException("Android не подтвердил возврат масштаба");
        }
        // The record is cleared only after Android shows the previous value, so a failed restore
        // leaves pending in place for another attempt.
        store.clear(); pending = null; message = resultMessage; recovered = true;
    }
}
