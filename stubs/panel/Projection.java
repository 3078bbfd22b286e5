/*
 * Stand-in for Android's media projection service (a device part): the token that the system's
 * consent dialog returns, and the projection it stands for, which the user or the system can stop.
 */
package panel;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

public final class Projection extends IMediaProjection.Stub {
    private volatile IMediaProjectionCallback callback;
    private volatile boolean stopped;

    /** The result data of a granted consent dialog, carrying a new projection. */
    public static Intent consent(Projection projection) {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.asBinder());
    }

    public boolean stopped() { return stopped; }

    @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }

    /** Ends the projection as the user does from the status bar: its owner is told once. */
    @Override public void stop() throws RemoteException {
        if (stopped) return;
        stopped = true;
        IMediaProjectionCallback owner = callback;
        if (owner != null) owner.onStop();
    }

    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { this.callback = callback; }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int taskId) {}
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
