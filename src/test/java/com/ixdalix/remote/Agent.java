package com.ixdalix.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import panel.AndroidKeyStore;

/**
 * Test helper: Robolectric keeps one class loader for all tests, so each test first stops the agent
 * parts an earlier test started and drops their process-wide instances.
 */
final class Agent {
    private Agent() {}

    static Application context() { return RuntimeEnvironment.getApplication(); }

    static void reset() throws Exception {
        // The earlier application is gone, so a stop may fail on its receivers; the timers end anyway.
        Object supervisor = get(PlayerSupervisor.class, "instance");
        if (supervisor != null) ((PlayerSupervisor) supervisor).stop();
        Object wireless = get(WirelessAdb.class, "instance");
        try { if (wireless != null) ((WirelessAdb) wireless).stop(); } catch (RuntimeException ignored) {}
        try { PanelControls.stopIfReady(); } catch (RuntimeException ignored) {}
        for (Class<?> type : List.of(PanelControls.class, PlayerSupervisor.class, UpdateCoordinator.class,
                DisplayScale.class, DeviceRotation.class, WirelessAdb.class, AccessDiagnostics.class,
                ReleaseRepository.class))
            set(type, "instance", null);
        set(RemoteAccess.class, "route", null);
        set(AdbWire.class, "endpoints", null);
        set(AdministrativeAccess.class, "available", false);
        set(AdministrativeAccess.class, "install", false);
        set(PlayerHealth.class, "latest", new PlayerHealth.Pulse(0, 0L, false, "unknown", false, false));
        AgentState.running = false;
        AgentState.sessionActive = false;
        AgentState.updatesRequested = false;
        AgentState.connection = "Остановлено";
        AgentState.lastError = "";
        MainActivity.homeScreenActive = false;
        MainActivity.administrativeUi = false;
        MainActivity.administrativeRequestPending = false;
        MainActivity.captureForeground = false;
        AndroidKeyStore.install();
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The user grants or withdraws «Изменение системных настроек» for the agent. */
    static void writeSettings(boolean allowed) {
        shadowOf(context().getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context().getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** MainActivity launched as Android launches a HOME app, resumed and focused. */
    static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        home.windowFocusChanged(true);
        return home;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every view of the given type under the activity's content, in layout order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
    }

    /** Clicks the view whose text is exactly the label. */
    static void click(Activity activity, String label) {
        for (TextView view : views(activity, TextView.class))
            if (view.getText().toString().equals(label)) { view.performClick(); return; }
        throw new AssertionError("No view labelled " + label);
    }

    /** All visible text of the activity, joined by line breaks. */
    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(activity, TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }
}
