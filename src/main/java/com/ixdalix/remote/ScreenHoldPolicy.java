package com.ixdalix.remote;

/**
 * The user's choice to keep the screen on. Older versions kept only the keepAwake flag, which also
 * marks the sleep-timer journal as active; the first start migrates it into the desired flag.
 */
final class ScreenHoldPolicy {
    interface Store {
        /** Null when the choice was never saved. */
        Boolean desired();
        boolean legacyActive();
        boolean hasJournal();
        void desired(boolean enabled) throws Exception;
        void legacyInactive() throws Exception;
    }

    private final Store store;
    private boolean enabled;

    ScreenHoldPolicy(Store store) throws Exception {
        this.store = store;
        Boolean desired = store.desired();
        enabled = desired != null ? desired : store.legacyActive();
        if (desired == null) store.desired(enabled);
    }

    synchronized boolean enabled() { return enabled; }

    /** With the hold off, timers still at their targets or a journal wait to be put back. */
    synchronized boolean restorationPending() {
        return !enabled && (store.legacyActive() || store.hasJournal());
    }

    /**
     * A legacy flag without a journal has nothing to restore, so switching off clears it at once.
     */
    synchronized void set(boolean value) throws Exception {
        store.desired(value);
        enabled = value;
        if (!value && !store.hasJournal()) store.legacyInactive();
    }
}
