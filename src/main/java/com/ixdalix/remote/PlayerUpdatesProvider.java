/*
 * A provider that answers only call(); query, insert, update and delete throw, and getType returns
 * null. Each call is first authorised by calling uid and then dispatched on the method name:
 * health pulses go to PlayerHealth, rotation settings to DeviceRotation, update status to
 * ReleaseRepository, and "openUpdates" returns an immutable PendingIntent for the updates screen.
 * Unknown method names throw.
 */
package com.ixdalix.remote;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.Arrays;

/** Provider answering calls from com.ixdalix.app and from this app itself. */
public final class PlayerUpdatesProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Lets through this app's own uid or any uid whose packages include the player, and returns
     * the player package name in both cases; status() receives that name as the caller.
     */
    private String authorize() {
        int uid = Binder.getCallingUid();
        String[] callers = getContext().getPackageManager().getPackagesForUid(uid);
        if (uid != android.os.Process.myUid() && (callers == null
                || !java.util.Arrays.asList(callers).contains("com.ixdalix.app"))) {
            throw new SecurityException("Доступ разрешён только плееру Display24");
        }
        return "com.ixdalix.app";
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        String caller = authorize();
        Bundle result = new Bundle();
        // health also requires the caller's uid to list the player package, so calls from this
        // app's own uid, which authorize() lets through, are refused here unless that uid also
        // carries the player.
        if ("health".equals(method)) {
            String[] callers = getContext().getPackageManager()
                    .getPackagesForUid(Binder.getCallingUid());
            if (callers == null || !java.util.Arrays.asList(callers)
                    .contains("com.ixdalix.app")) {
                throw new SecurityException("Состояние может передавать только плеер Display24");
            }
            PlayerHealth.accept(Binder.getCallingPid(), extras);
            // Replies with protocol 1, the same version PlayerSupervisor looks for in the player's
            // metadata.
            result.putInt("protocol", 1);
            return result;
        }
        if ("displayRotation".equals(method)) {
            try {
                return DeviceRotation.get(getContext()).synchronize(extras);
            } catch (Exception error) {
                // Any failure is rethrown as IllegalArgumentException with the original cause
                // attached.
                throw new IllegalArgumentException("Не удалось согласовать ориентацию", error);
            }
        }
        if ("status".equals(method)) {
            try {
                result.putString("status", ReleaseRepository.get(getContext()).status(caller).toString());
                return result;
            } catch (Exception error) {
                throw new IllegalStateException("Не удалось прочитать состояние обновлений", error);
            }
        }
        if ("openUpdates".equals(method)) {
            Intent intent = new Intent(getContext(), UpdatesEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 24 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot on every
            // call, and FLAG_IMMUTABLE stops the receiver from changing the intent.
            result.putParcelable("intent", PendingIntent.getActivity(getContext(), 24, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
        throw new IllegalArgumentException("Неизвестный метод");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
