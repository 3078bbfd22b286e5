/*
 * Switches a fixed map of setting keys to target values through a Backend and undoes it from a
 * backup kept in a Store. set(true) records the original values before writing, confirms each
 * write by reading it back and only then marks the store active; any failure unmarks it and
 * restores. restore puts an original back only where the current value still equals the target,
 * then clears the store. resume replays the recorded state after a restart: it reapplies when
 * active and restores when an inactive backup remains. Every non-private method holds the instance
 * lock.
 */
package com.ixdalix.remote;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class AlwaysOnController {
    /**
     * set and restore confirm every write by reading the same key back.
     */
    static interface Backend {
        String read(String key) throws Exception;
        void write(String key, String value) throws Exception;
    }

    /**
     * A null backup() means there is no record to restore.
     */
    static interface Store {
        Map<String, String> backup() throws Exception;
        boolean active();
        void save(Map<String, String> backup, boolean active) throws Exception;
        void clear() throws Exception;
    }

    private final Backend backend;
    private final Store store;
    private final Map<String, String> targets;

    /**
     * Uses PanelControlPolicy.AWAKE as the key-to-target map.
     */
    AlwaysOnController(Backend backend, Store store) {
        this(backend, store,
                PanelControlPolicy.AWAKE);
    }

    AlwaysOnController(Backend backend, Store store, Map<String, String> targets) {
        this.backend = backend;
        this.store = store;
        // Защищённая константа не должна стать изменяемым состоянием через чужую ссылку.
        this.targets = Collections.unmodifiableMap(new LinkedHashMap<>(targets));
    }

    synchronized boolean active() {
        return store.active();
    }

    synchronized boolean recoveryPending() throws Exception {
        // True in the state a failed set or an interrupted restore leaves behind: a backup exists
        // but the active mark is off.
        return !active() && store.backup() != null;
    }

    // Режим применён, если журнал активен, резервная копия полна и каждый параметр
    // содержит целевое значение.
    boolean applied() throws Exception {
        synchronized (this) {
            if (!active()) return false;
            Map<String, String> backup = store.backup();
            // A backup missing any target key would leave some originals unrecoverable, so that
            // counts as not applied even when the flag is set.
            if (backup == null || !backup.keySet().containsAll(targets.keySet())) return false;
            for (Map.Entry<String, String> target : targets.entrySet()) {
                if (!Objects.equals(backend.read(target.getKey()), target.getValue())) return false;
            }
            return true;
        }
    }

    synchronized void resume() throws Exception {
        // Reapplying keeps the recorded originals, since set reads only keys the backup lacks.
        if (active()) set(true);
        else if (store.backup() != null) restore();
    }

    synchronized void set(boolean enabled) throws Exception {
        if (!enabled) {
            restore();
            return;
        }

        Map<String, String> backup = store.backup();
        boolean boundaryAlreadyActive = active();
        // Working on a copy keeps the Store's own map unchanged until save is called.
        Map<String, String> saved = backup == null ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(backup);
        // Example: a backup holding a key absent from the targets fails here before any write,
        // because restore could not handle it either.
        if (!targets.keySet().containsAll(saved.keySet()))
            throw new IOException("Профиль прошивки изменился: требуется совместимый адаптер для настроек сна");
        for (String key : targets.keySet()) {
            // Keys already backed up keep their first recorded value, so rerunning set while
            // active never replaces an original with a target value.
            if (!saved.containsKey(key)) saved.put(key, backend.read(key));
        }
        // Исходные значения сохраняются до их замены.
        store.save(saved, boundaryAlreadyActive);
        try {
            writeTargets();
            // К этому моменту все значения уже совпали с профилем.
            store.save(saved, true);
        } catch (Exception setupFailure) {
            // Отметка снимается, затем исходные значения восстанавливаются.
            try {
                // If this or restore throws, the backup stays stored and inactive, so
                // recoveryPending reports it; the IOException below then replaces the original
                // failure.
                store.save(saved, false);
                restore();
            } catch (Exception restoreFailure) {
                throw new IOException("Не удалось применить режим. Сохранены данные для восстановления; повторите после проверки системного доступа.");
            }
            // Reached only after a successful rollback, so callers see why applying failed.
            throw setupFailure;
        }
    }

    /**
     * Stops at the first unconfirmed key, leaving earlier keys at their targets for the rollback
     * in set to undo.
     */
    private void writeTargets() throws Exception {
        for (Map.Entry<String, String> target : targets.entrySet()) {
            backend.write(target.getKey(), target.getValue());
            if (!Objects
                    .equals(backend.read(target.getKey()), target.getValue()))
                throw new IOException(
                        "Прошивка не подтвердила отключение сна и таймеров ожидания");
        }
    }

    private void restore() throws Exception {
        Map<String, String> backup = store.backup();
        // Nothing to undo, and the store is not cleared.
        if (backup == null) return;
        if (!targets.keySet().containsAll(backup.keySet()))
            throw new IOException(
                    "Профиль прошивки изменился: требуется совместимый адаптер для восстановления настроек сна");
        // Резервная копия остаётся сохранённой до успешного восстановления.
        store.save(backup, false);
        for (Map.Entry<String, String> target : backup.entrySet()) {
            if (!targets.containsKey(target.getKey()))
                throw new IOException(
                        "Профиль прошивки изменился: требуется совместимый адаптер для восстановления настроек сна");
            String current = backend.read(target.getKey());
            // Example: target 0, backup 60000. A current 0 is written back to 60000; a current
            // 30000 is left as found; a current 60000 needs no write.
            if (Objects.equals(current, targets
                    .get(target.getKey())) && !Objects
                    .equals(current, target.getValue())) {
                // Не перезаписывать явное изменение настройки, сделанное пользователем вне модуля.
                backend.write(target.getKey(), target.getValue());
                if (!Objects.equals(backend.read(target.getKey()),
                        target.getValue())) throw new IOException(
                        "Не удалось восстановить прежние настройки сна");
            }
        }
        // Cleared only after every key has been checked or rewritten, so a failure midway leaves
        // the backup for a later attempt.
        store.clear();
    }
}
