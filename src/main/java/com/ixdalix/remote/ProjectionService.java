/*
 * Foreground service of media-projection type that turns a consent result into a MediaProjection
 * for the pending capture and stays alive for that request. active tracks the newest instance, and
 * it keeps the request and start ids. finishRequest stops it once the capture cleans up, and
 * onDestroy tells the capture when the service goes away first.
 */
package com.ixdalix.remote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class ProjectionService extends Service {
    private static volatile ProjectionService active;
    private int startId;
    private long request;

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "capture", "Передача экрана", NotificationManager.IMPORTANCE_LOW));
        // The service enters the foreground with the media-projection type in onCreate, before
        // onStartCommand asks for the projection.
        startForeground(25, new Notification.Builder(this, "capture")
                .setSmallIcon(R.drawable.ic_remote_notification)
                .setContentTitle("Display24 Agent")
                .setContentText("Оператор подключён: передаётся экран")
                .setOngoing(true).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Override
    public int onStartCommand(Intent launch, int flags, int id) {
        // A null intent carries no request, so the service stops at once.
        if (launch == null) {
            stopSelf(id);
            return START_NOT_STICKY;
        }
        request = launch.getLongExtra("request", 0);
        startId = id;
        try {
            if (!ProjectionCapture.pending(request)) {
                stopSelf(id);
                return START_NOT_STICKY;
            }
            Intent permission = launch.getParcelableExtra("projection");
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            ProjectionCapture.attach(request, manager.getMediaProjection(Activity.RESULT_OK, permission));
        } catch (Exception e) {
            ProjectionCapture.reject(request, e.getMessage());
            stopSelf(id);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread and stops only when the same instance still serves this id.
     * stopSelfResult with the stored start id leaves the service running if a newer start arrived.
     */
    static void finishRequest(long id) {
        ProjectionService service = active;
        if (service != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (active == service && service.request == id) service.stopSelfResult(service.startId);
        });
    }

    @Override
    public void onDestroy() {
        // Only the active instance reports, so a replaced instance does not stop a newer capture.
        if (active == this) {
            active = null;
            ProjectionCapture.serviceDestroyed(request);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
