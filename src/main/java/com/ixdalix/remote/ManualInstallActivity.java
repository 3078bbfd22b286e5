/*
 * Finishes a staged manual update once this app is allowed to install packages. It first checks
 * that the "operation" extra matches the coordinator's current status id in the "permission"
 * phase. It then either commits at once, or opens the unknown-sources settings screen and commits
 * or fails when that screen returns.
 */
package com.ixdalix.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

public final class ManualInstallActivity extends Activity {
  private String operation;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    operation = getIntent().getStringExtra("operation");
    try {
      JSONObject status = UpdateCoordinator.get(this).status();
      // A null extra or a launch that doesn't match the current operation closes without touching
      // the coordinator.
      if (operation == null || !operation.equals(status.optString("id")) || !status.optString("phase").equals("permission")) { finish(); return; }
      if (getPackageManager().canRequestPackageInstalls()) { UpdateCoordinator.get(this).commitManual(operation); finish(); return; }
      // Skipped when the activity is recreated, so the settings screen is not opened twice;
      // request code 1 is matched in onActivityResult.
      if (state == null) startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 1);
    } catch (Exception e) { UpdateCoordinator.get(this).failManual(operation, "Не удалось открыть разрешение установки: " + e.getMessage()); finish(); }
  }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
      if (getPackageManager().canRequestPackageInstalls()) UpdateCoordinator.get(this).commitManual(operation);
      else UpdateCoordinator.get(this).failManual(operation, "Установка отменена: Android не разрешил установку приложений из Display24 Agent.");
      finish();
    }
  }
}
