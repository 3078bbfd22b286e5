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

    private static final String ZONE = java.util.TimeZone.getDefault().getID();

    static void reset() throws Exception {
        // Their timers would otherwise go on working on the next test's device.
        Object relay = get(RelayConnection.class, "instance");
        if (relay != null) ((RelayConnection) relay).stop();
        for (Class<?> type : List.of(PanelControls.class, PlayerSupervisor.class, UpdateCoordinator.class,
                DisplayScale.class, DeviceRotation.class, WirelessAdb.class, AccessDiagnostics.class,
                ReleaseRepository.class, RelayConnection.class)) {
            stopTimers(get(type, "instance"), 3);
            set(type, "instance", null);
        }
        System.setProperty("user.timezone", ZONE);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(ZONE));
        set(RemoteAccess.class, "route", null);
        set(RemoteAccessibilityService.class, "connected", null);
        set(ProjectionCapture.class, "current", null);
        set(ProjectionService.class, "active", null);
        set(AdbWire.class, "endpoints", null);
        set(AdministrativeAccess.class, "available", false);
        set(AdministrativeAccess.class, "install", false);
        set(PlayerHealth.class, "latest", new PlayerHealth.Pulse(0, 0L, false, "unknown", false, false));
        AgentState.running = false;
        AgentState.sessionActive = false;
        AgentState.updatesRequested = false;
        AgentState.connection = "Остановлено";
        AgentState.lastError = "";
        AgentState.platformAccess = "Не проверено";
        MainActivity.homeScreenActive = false;
        MainActivity.administrativeUi = false;
        MainActivity.administrativeRequestPending = false;
        MainActivity.captureForeground = false;
        AndroidKeyStore.install();
        panel.Device.prepare(context());
        writeSettings(false);
    }

    /** Shuts down every executor the object holds, and those of the agent's objects it holds. */
    private static void stopTimers(Object owner, int depth) throws Exception {
        if (owner == null || depth == 0) return;
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value instanceof java.util.concurrent.ExecutorService executor) executor.shutdownNow();
            else if (value != null && value.getClass().getName().startsWith("com.ixdalix.")) stopTimers(value, depth - 1);
        }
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

    /**
     * The panel's ADB daemon with the owner's one-time preparation done: the agent holds its right,
     * its key is approved and wireless debugging is announced.
     */
    static panel.AdbDaemon shell() throws Exception {
        panel.AdbDaemon daemon = panel.AdbDaemon.start(context());
        shadowOf(context()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        WirelessAdb wireless = WirelessAdb.get(context());
        wireless.start();
        wireless.enable();
        wireless.approveIdentity();
        daemon.announce();
        await(() -> wireless.status().getInt("port") != 0);
        return daemon;
    }

    /** Runs the call on another thread while the main looper keeps running, as plugin calls need. */
    static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException failed) {
            if (failed.getCause() instanceof Exception cause) throw cause;
            throw failed;
        }
    }

    /** Android's installer reports on a committed session to the receiver the agent gave it. */
    static void installerAnswers(int sessionId, int status) throws Exception {
        android.content.pm.PackageInstaller.Session session =
                context().getPackageManager().getPackageInstaller().openSession(sessionId);
        Object shadow = org.robolectric.shadow.api.Shadow.extract(session);
        Field receiver = shadow.getClass().getDeclaredField("statusReceiver");
        receiver.setAccessible(true);
        ((android.content.IntentSender) receiver.get(shadow)).sendIntent(context(), 0, new Intent()
                .putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    /** Waits up to ten seconds, letting the main looper and its clock run, until the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int wait = 0; wait < 500; wait++) {
            if (condition.call()) return;
            idle(20);
            Thread.sleep(20);
        }
        throw new AssertionError("Condition not reached");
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
