/*
 * Stand-in for the player app, com.ixdalix.app, a product of its own. It is installed into
 * Robolectric's package manager under its own uid, counts as running once an activity of it was
 * started, and calls the agent's provider as that uid and process, as the real player does.
 */
package panel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.shadows.ShadowBinder;

import static org.robolectric.Shadows.shadowOf;

public final class Player {
    public static final String PACKAGE = "com.ixdalix.app";
    public static final int UID = 10_124;
    public static final Signature SIGNER = new Signature("30820122300d06092a864886f70d0101");
    private static volatile int pid;

    private Player() {}

    public static void install(Context context, String versionName, long versionCode) {
        install(context, versionName, versionCode, SIGNER);
    }

    /** The player at the given version, declaring the heartbeat protocol as its metadata says. */
    public static void install(Context context, String versionName, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.ixdalix.player.HEALTH_PROTOCOL", 1);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = PACKAGE + ".MainActivity";
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(context.getPackageManager()).setPackagesForUid(UID, PACKAGE);
        pid = 0;
    }

    /**
     * Takes the activities started since the last look: one of the player's gives it a process.
     * Returns that launch intent, or null.
     */
    public static Intent launched(Context context) {
        Intent launch = null;
        for (Intent intent; (intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && PACKAGE.equals(component.getPackageName())) {
                launch = intent;
                started();
            }
        }
        return launch;
    }

    /** The player's process comes up, unless it runs already. */
    public static void started() {
        if (pid == 0) pid = 20_000 + (int) (Math.random() * 10_000);
    }

    public static int pid() { return pid; }

    /** The process ends, as after a crash or a force-stop. */
    public static void exit() { pid = 0; }

    /** A call into content://com.ixdalix.remote.player-updates as the player's uid and pid. */
    public static Bundle call(Context context, String method, Bundle extras) {
        ShadowBinder.setCallingUid(UID);
        ShadowBinder.setCallingPid(pid);
        try {
            return context.getContentResolver().call(Uri.parse("content://com.ixdalix.remote.player-updates"), method, null, extras);
        } finally {
            ShadowBinder.reset();
        }
    }
}
