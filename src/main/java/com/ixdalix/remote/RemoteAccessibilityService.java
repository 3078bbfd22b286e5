package com.ixdalix.remote;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The agent's accessibility service, enabled by the device owner. While it is connected, remote
 * input, the hover cursor and background activity launches run through it.
 */
public final class RemoteAccessibilityService extends AccessibilityService {
    interface Action<T> { T run(RemoteAccessibilityService service) throws Exception; }

    private static volatile RemoteAccessibilityService connected;

    static boolean available() { return connected != null; }

    /** Runs the action with the connected service on the caller's thread. */
    static <T> T call(Action<T> action) throws Exception {
        RemoteAccessibilityService service = connected;
        if (service == null) throw new IllegalStateException("Служба специальных возможностей агента не включена");
        return action.run(service);
    }

    @Override protected void onServiceConnected() { connected = this; }

    @Override public boolean onUnbind(Intent intent) {
        if (connected == this) connected = null;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (connected == this) connected = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
