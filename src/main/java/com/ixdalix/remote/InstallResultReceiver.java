/*
 * Passes a copy of the install-result intent to UpdateCoordinator under goAsync, keeping the
 * broadcast open until finish is called; any exception finishes it at once.
 */
package com.ixdalix.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        try {
            UpdateCoordinator.get(context).manualResult(new Intent(intent), pending::finish);
        } catch (Exception ignored) {
            pending.finish();
        }
    }
}
