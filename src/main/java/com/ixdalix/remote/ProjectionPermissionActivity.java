/*
 * Shows the system screen-capture consent dialog for one capture request id and, on approval,
 * passes the result to the foreground service. A refusal, a stale request or an error rejects that
 * id, and the activity finishes in every path.
 */
package com.ixdalix.remote;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

public final class ProjectionPermissionActivity extends Activity {
    private static final int PERMISSION_REQUEST = 24;
    private long request;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing extra reads as 0, which matches no capture because ids start at 1.
        request = getIntent().getLongExtra("request", 0);
        // A recreated activity waits for the dialog that its first instance opened.
        if (state != null) return;
        try {
            if (!ProjectionCapture.pending(request)) {
                finish();
                return;
            }
            RemoteAccess.requireCapture(this);
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            // On Android 14 and later, consent is requested with a default-display config.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : manager.createScreenCaptureIntent();
            startActivityForResult(intent, PERMISSION_REQUEST);
        } catch (Exception e) {
            ProjectionCapture.reject(request, e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PERMISSION_REQUEST) return;
        // The grant is forwarded only while the request is still pending; any other outcome
        // rejects it.
        if (result == Activity.RESULT_OK && data != null && ProjectionCapture.pending(request)) {
            try {
                startForegroundService(new Intent(this, ProjectionService.class)
                        .putExtra("request", request).putExtra("projection", data));
            } catch (Exception e) { ProjectionCapture.reject(request, e.getMessage()); }
        } else ProjectionCapture.reject(request, "Захват экрана не разрешён Android");
        finish();
    }
}
