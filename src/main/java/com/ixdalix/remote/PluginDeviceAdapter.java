/*
 * Exposes a separately installed plugin service as a brightness-only device adapter. register
 * picks at most one plugin entry whose profileIds contain the active profile id, builds an adapter
 * from its id, signer pin and component, and binds it to the brightness capability. read and apply
 * both go through invoke, which runs each call on a single worker thread with a six-second limit.
 * That worker checks the package signer and service protection, binds, checks again, validates the
 * plugin's self-description and reply, then unbinds. A timeout or interrupt sets a flag that
 * refuses every later call on this instance.
 */
package com.ixdalix.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.ixdalix.device.AdapterRegistry;
import com.ixdalix.device.DeviceAdapter;
import com.ixdalix.device.IDeviceControlPlugin;
import com.ixdalix.device.PluginContract;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class PluginDeviceAdapter implements DeviceAdapter {
    private final Context context;
    private final String id;
    private final String signer;
    private final ComponentName component;
    /**
     * A single thread runs plugin calls one at a time, so only one binding is open at once; invoke
     * is also synchronized.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the connection currently bound, so a timeout on the caller's thread can unbind it
     * while the worker is still waiting.
     */
    private final AtomicReference<ServiceConnection> active = new AtomicReference<>();
    /**
     * Set on timeout or interrupt and never cleared in this class, disabling the adapter; volatile
     * because the worker thread reads it.
     */
    private volatile boolean timedOut;

    private PluginDeviceAdapter(Context context, JSONObject plugin) throws Exception {
        this.context = context;
        id = plugin.getString("id");
        signer = plugin.getString("sha256");
        component = new ComponentName(plugin.getString("packageName"), plugin.getString("service"));
        // The pin must be exactly 64 lowercase hex characters, matching the form sha256 produces,
        // so an uppercase pin is rejected here.
        if (!signer.matches("[a-f0-9]{64}")) throw new IOException("Invalid plugin signer pin");
    }

    /**
     * Throws if two entries match the profile rather than choosing one; if no entry matches,
     * nothing is registered.
     */
    static void register(Context context, HardwareProfiles profiles, AdapterRegistry registry) throws Exception {
        boolean bound = false;
        for (int i = 0; i < profiles.plugins.length(); i++) {
            JSONObject plugin = profiles.plugins.getJSONObject(i);
            JSONArray ids = plugin.getJSONArray("profileIds");
            boolean matches = false;
            // Uses |= with no early exit, so duplicate ids in the list are harmless.
            for (int j = 0; j < ids.length(); j++) matches |= ids.getString(j).equals(profiles.id);
            if (!matches) continue;
            if (bound) throw new IOException("Multiple brightness plugins for profile");
            PluginDeviceAdapter adapter = new PluginDeviceAdapter(context, plugin);
            registry.register(adapter).bind("brightness", adapter.id());
            bound = true;
        }
    }

    @Override public String id() { return id; }
    @Override public Set<String> capabilities() { return Set.of("brightness"); }

    private void checkPackage() throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(component.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        android.content.pm.SigningInfo signing = packageInfo.signingInfo;
        Signature[] signatures = signing == null ? null : signing.getApkContentsSigners();
        // Exactly one signer is required; an app with several signers or no signing info fails
        // even if one signer would match.
        if (signatures == null || signatures.length != 1 || !PluginContract.trusted(signer, sha256(signatures[0].toByteArray())))
            throw new IOException("Plugin signing certificate does not match");
        ServiceInfo service = pm.getServiceInfo(component, 0);
        // The service must be exported, enabled and guarded by the DEVICE_PLUGIN permission; a
        // service with no permission has a null permission and fails the equals check.
        if (!service.exported || !service.enabled || !"com.ixdalix.remote.permission.DEVICE_PLUGIN".equals(service.permission))
            throw new IOException("Plugin service access protection is missing");
    }

    @Override public String read(String capability) throws Exception { return invoke(capability, null); }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. byte -1
        // becomes ff, giving 64 characters for the 32-byte digest.
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    @Override public String apply(String capability, String arguments) throws Exception {
        JSONObject json = new JSONObject(PluginContract.bounded(arguments));
        Object value = json.get("brightnessPercent");
        // Accepts only a single key holding a whole number: {"brightnessPercent":40} passes, while
        // 40.5 fails the double-versus-int comparison and any extra key fails the length check.
        if (json.length() != 1 || !(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue())
            throw new IllegalArgumentException("Укажите целый процент");
        PanelControlPolicy.percent(((Number) value).intValue(), 5);
        // The caller's argument string, not the parsed object, is forwarded to the plugin.
        return invoke(capability, arguments);
    }

    /**
     * A null arguments value means a read; synchronized so only one caller waits on the worker at
     * a time.
     */
    private synchronized String invoke(String capability, String arguments) throws Exception {
        if (!capabilities().contains(capability)) throw new IOException("Unsupported plugin capability");
        if (timedOut) throw new IOException("Plugin stopped responding; restart the agent after checking the plugin");
        // Blocking the main thread for up to six seconds would stall the UI, so such calls are
        // refused outright.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Plugin calls must run outside the UI thread");
        Future<String> task = worker.submit(() -> connected(capability, arguments));
        try {
            return task.get(6, TimeUnit.SECONDS);
        } catch (TimeoutException tooSlow) {
            // The worker may still be blocked in bindService or a binder call; cancelling
            // interrupts it and unbinding releases the connection it registered.
            timedOut = true;
            task.cancel(true);
            unbind();
            throw new IOException("OEM plugin response timed out");
        } catch (ExecutionException failed) {
            // Worker failures such as a signer mismatch are wrapped with their cause and do not
            // disable the adapter.
            throw new IOException("OEM plugin unavailable", failed.getCause());
        } catch (InterruptedException interrupted) {
            timedOut = true;
            task.cancel(true);
            unbind();
            // Restores the interrupt status so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("OEM plugin call interrupted");
        }
    }

    private void unbind() {
        ServiceConnection old = active.getAndSet(null);
        // getAndSet hands the connection to only one of the timeout path or the worker's finally
        // block; the IllegalArgumentException unbindService throws for a connection that is not
        // registered, as after a failed bindService, is ignored.
        if (old != null) try { context.unbindService(old); } catch (IllegalArgumentException ignored) {}
    }

    private String connected(String capability, String arguments) throws Exception {
        checkPackage();
        CountDownLatch connected = new CountDownLatch(1);
        // A one-element array lets the callbacks, which run on the main thread, hand the binder
        // back to this worker.
        IBinder[] connectedBinder = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { connectedBinder[0] = binder; connected.countDown(); }
            public void onServiceDisconnected(ComponentName name) { connectedBinder[0] = null; connected.countDown(); }
            public void onBindingDied(ComponentName name) { connectedBinder[0] = null; connected.countDown(); }
            // Every callback counts down so the wait ends early; only onServiceConnected leaves a
            // binder, so the others make the check below fail.
            public void onNullBinding(ComponentName name) { connected.countDown(); }
        };
        try {
            if (timedOut) throw new IOException("Plugin disabled after timeout");
            // Registered before bindService so a timeout on the caller's thread can find and
            // unbind it.
            active.set(connection);
            Intent intent = new Intent("com.ixdalix.remote.DEVICE_CONTROL_PLUGIN").setComponent(component);
            // A false bindService, no callback within 2.5 seconds, a null binder or a timeout
            // flagged meanwhile all end the call; the 2.5-second wait fits inside invoke's
            // six-second limit.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE) || !connected.await(2500, TimeUnit.MILLISECONDS)
                    || connectedBinder[0] == null || timedOut) throw new IOException("OEM plugin service unavailable");
            // The package may have been replaced while binding, so verify it again.
            checkPackage();
            IBinder raw = connectedBinder[0];
            IDeviceControlPlugin service;
            // Checking the descriptor first rejects a binder for a different interface, since
            // asInterface would wrap any remote binder as a proxy.
            if ("com.ixdalix.device.IDeviceControlPlugin".equals(raw.getInterfaceDescriptor())) service = IDeviceControlPlugin.Stub.asInterface(raw);
            else throw new IOException("Unexpected plugin interface");
            JSONObject info = new JSONObject(PluginContract.bounded(service.describe()));
            JSONArray declaredCapabilities = info.getJSONArray("capabilities");
            boolean found = false;
            for (int i = 0; i < declaredCapabilities.length(); i++) found |= capability.equals(declaredCapabilities.getString(i));
            // The plugin must report apiVersion 1, the same id as the configured entry, and list
            // the requested capability.
            if (info.getInt("apiVersion") != 1 || !info.getString("id").equals(id) || !found)
                throw new IOException("Incompatible OEM plugin contract");
            String result = PluginContract.bounded(arguments == null ? service.read(capability) : service.apply(capability, PluginContract.bounded(arguments)));
            JSONObject status = new JSONObject(result);
            if (!(status.get("available") instanceof Boolean)) throw new IOException("Malformed plugin status");
            if (status.getBoolean("available")) {
                Object percent = status.get("percent");
                // An available status needs an integral percent from 0 to 100, e.g. 55 passes
                // while 55.5 or 101 fails; an unavailable status may omit it.
                if (!(percent instanceof Number) || ((Number) percent).doubleValue() != ((Number) percent).intValue() || ((Number) percent).intValue() < 0 || ((Number) percent).intValue() > 100)
                    throw new IOException("Invalid plugin brightness range");
            }
            // For apply, the plugin must report available with exactly the requested percent, e.g.
            // asking for 40 and getting 39 fails, so an unconfirmed change is an error.
            if (arguments != null && (!status.getBoolean("available") || status.getInt("percent") != new JSONObject(arguments).getInt("brightnessPercent")))
                throw new IOException("Plugin did not confirm brightness");
            return result;
        } finally {
            // Each call binds afresh and always unbinds, so no connection outlives one call.
            unbind();
        }
    }
}
