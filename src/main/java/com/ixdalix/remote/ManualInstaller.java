/*
 * Drives the platform PackageInstaller for user-confirmed updates. stage copies an APK into a new
 * full-install session and returns its id, and request launches ManualInstallActivity to obtain
 * install permission. commit hands the session id stored in the status JSON to the installer, with
 * a broadcast back to InstallResultReceiver. abandon drops that session when the status records
 * one.
 */
package com.ixdalix.remote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class ManualInstaller {
  static int stage(Context context, String operation, File apk) throws Exception {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(UpdateCoordinator.packageName(operation));
    params.setSize(apk.length());
    // From API 31 the session is marked as requiring user action, so the system asks the user to
    // confirm the install.
    if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId);
         InputStream in = new FileInputStream(apk);
         OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
      byte[] buffer = new byte[65536]; int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      // fsync flushes the written bytes to storage before the id is returned for a later commit.
      session.fsync(out);
      return sessionId;
    } catch (Exception e) {
      // Best-effort cleanup; the original failure is what gets reported.
      try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
      throw e;
    }
  }

  static void request(Context context, String operation) {
    Intent intent = new Intent(context, ManualInstallActivity.class).putExtra("operation", operation);
    RemoteAccess.launch(context, intent);
  }

  static void commit(Context context, JSONObject status) throws Exception {
    int sessionId = status.getInt("installerSessionId");
    Intent callback = new Intent(context, InstallResultReceiver.class)
        .setAction("com.ixdalix.remote.INSTALL_RESULT").setData(Uri.parse("d24-install:" + status.getString("id")))
        .putExtra("operation", status.getString("id"));
    // FLAG_MUTABLE lets the installer add its result extras to the broadcast; from API 31 a
    // mutability flag must be given explicitly.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    PendingIntent result = PendingIntent.getBroadcast(context, sessionId, callback, flags);
    try (PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId)) { session.commit(result.getIntentSender()); }
  }

  static void abandon(Context context, JSONObject status) {
    int sessionId = status.optInt("installerSessionId", -1);
    if (sessionId >= 0) context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
  }
}
