/*
 * Tests player updates. ReleaseServer publishes releases, and UpdateCoordinator runs one operation
 * whose JSON status (phase, backend, message, installerSessionId) the tests poll. Without a shell,
 * the install first waits in the permission phase for ManualInstallActivity, then waits for the
 * installer session result that Agent.installerAnswers sends. With an AdbDaemon shell, it uses the
 * shell backend and needs no user. Other tests cover a hash mismatch, a missing APK, a release
 * that is not newer, a refused install, operations cut off by a restart or reboot, and
 * ReleaseCatalog's parsing and comparison.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import panel.AdbDaemon;
import panel.ApkVerifier;
import panel.Player;
import panel.ReleaseServer;

/** The updates screen installs a player release from the release server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkVerifier.class)
public class UpdateTest {
    /**
     * The player's package name, as published to the release server and read back by installed().
     */
    private static final String PLAYER = "com.ixdalix.app";
    private ReleaseServer server;

    @Before public void setUp() throws Exception {
        Agent.reset();
        server = ReleaseServer.start();
        // The installed 1.0.70 (70) is signed by Releases.signer(), the same signer the
        // replacement install below uses.
        Player.install(Agent.context(), "1.0.70", 70, Releases.signer());
    }

    @After public void tearDown() { server.close(); }

    /**
     * Status of the coordinator's current operation; tests poll its phase with Agent.await.
     */
    private static JSONObject operation() { return UpdateCoordinator.get(Agent.context()).status(); }

    private static String installed() throws Exception {
        return Agent.context().getPackageManager().getPackageInfo(PLAYER, 0).versionName;
    }

    @Test public void theUpdatesScreenInstallsThePlayerThroughAndroidsInstaller() throws Exception {
        Releases.publish(server, PLAYER, "1.0.71", 71, Releases.apk(PLAYER, "1.0.71", 71), null);
        // The player asks the agent for an openUpdates PendingIntent, and the screen is built from
        // the intent it holds.
        PendingIntent open = Player.call(Agent.context(), "openUpdates", null).getParcelable("intent");
        Intent intent = shadowOf(open).getSavedIntent();
        ActivityController<UpdatesEntryActivity> screen = Robolectric.buildActivity(UpdatesEntryActivity.class, intent).setup();
        Agent.await(() -> Agent.text(screen.get()).contains("Плеер: 1.0.70 (70), доступна 1.0.71 (71)"));

        Agent.click(screen.get(), "Установить плеер");
        Intent[] manual = new Intent[1];
        // The array lets the lambda keep the started intent. Because the app cannot yet request
        // installs, the operation stops in the permission phase and starts ManualInstallActivity.
        Agent.await(() -> (manual[0] = shadowOf(Agent.context()).getNextStartedActivity()) != null);
        assertEquals("permission", operation().getString("phase"));
        assertEquals(ManualInstallActivity.class.getName(), manual[0].getComponent().getClassName());
        // With the right granted, the activity moves the operation on to installing.
        shadowOf(Agent.context().getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(ManualInstallActivity.class, manual[0]).setup();
        Agent.await(() -> operation().optString("phase").equals("installing"));

        // The user confirms in Android's installer, which replaces the package and reports back.
        Player.install(Agent.context(), "1.0.71", 71, Releases.signer());
        // The installer's result is sent for the session id that the operation recorded.
        Agent.installerAnswers(operation().getInt("installerSessionId"), PackageInstaller.STATUS_SUCCESS);
        Agent.await(() -> operation().optString("phase").equals("completed"));
        assertEquals("Плеер установлен. Для запуска нажмите «Открыть плеер».", operation().getString("message"));
        // A completed player install leaves maintenance on and tells the user to open the player
        // by hand.
        assertTrue(new AgentSettings(Agent.context()).maintenance());
        Agent.await(() -> Agent.text(screen.get()).contains("Плеер 1.0.71: Плеер установлен."));
    }

    @Test public void withShellAccessTheDetachedWorkerInstallsThePlayer() throws Exception {
        try (AdbDaemon daemon = Agent.shell()) {
            Player.started();
            Releases.publish(server, PLAYER, "1.0.72", 72, Releases.apk(PLAYER, "1.0.72", 72), null);
            UpdateCoordinator.get(Agent.context()).start("player");
            // With a shell, the operation takes the shell backend and finishes without the user.
            assertEquals("shell", operation().getString("backend"));
            Agent.await(() -> !UpdateCoordinator.active(operation()));
            assertEquals(operation().toString(), "completed", operation().getString("phase"));
            assertEquals("1.0.72", installed());
            // Player.started() made the player run; after the shell install its pid is 0.
            assertEquals(0, Player.pid());
            // The shell backend's work file in /data/local/tmp, named after the operation id, is
            // gone once the operation ends.
            Agent.await(() -> !new java.io.File("/data/local/tmp/d24-update-" + operation().getString("id")).exists());
        }
    }

    @Test public void aReleaseThatFailsItsHashOrIsMissingEndsFailed() throws Exception {
        // The published hash differs from the APK's, so the download fails its SHA-256 check.
        Releases.publish(server, PLAYER, "1.0.71", 71, Releases.apk(PLAYER, "1.0.71", 71), "0".repeat(64));
        UpdateCoordinator.get(Agent.context()).start("player");
        Agent.await(() -> operation().optString("phase").equals("failed"));
        assertEquals("APK не прошёл проверку SHA-256", operation().getString("message"));

        // No APK is published, so the download gets HTTP 404; the catalogue is read again before
        // start.
        Releases.publish(server, PLAYER, "1.0.73", 73, null, null);
        ReleaseRepository.get(Agent.context()).status(PLAYER);
        UpdateCoordinator.get(Agent.context()).start("player");
        // The version must be checked as well, because the previous operation had already ended in
        // failed.
        Agent.await(() -> operation().optString("version").equals("1.0.73") && operation().optString("phase").equals("failed"));
        assertEquals("Скачивание APK – HTTP 404. Повторите проверку обновлений.", operation().getString("message"));
        // After the 404, the release is marked missing and the installed version stays unchanged.
        assertTrue(ReleaseRepository.get(Agent.context()).status(PLAYER).getJSONObject("player").getBoolean("missing"));
        assertEquals("1.0.70", installed());

        // A release equal to the installed 1.0.70 (70) makes start throw at once.
        Releases.publish(server, PLAYER, "1.0.70", 70, Releases.apk(PLAYER, "1.0.70", 70), null);
        assertEquals("Обновление должно иметь более новые версию и номер сборки",
                assertThrows(IOException.class, () -> UpdateCoordinator.get(Agent.context()).start("player")).getMessage());
    }

    @Test public void versionsCompareNumberByNumberAndReleaseFilesAreChecked() throws Exception {
        // Versions compare part by part as numbers, so 10 beats 9. 1.2 equals 1.2.0, the build
        // breaks a tie, 1.1-beta is older than 1.2, and a null version is older than any other.
        assertTrue(ReleaseCatalog.compare("1.10", 1, "1.9", 9) > 0);
        assertEquals(0, ReleaseCatalog.compare("1.2", 5, "1.2.0", 5));
        assertTrue(ReleaseCatalog.compare("1.2", 6, "1.2.0", 5) > 0);
        assertTrue(ReleaseCatalog.compare("1.1-beta", 1, "1.2", 1) < 0);
        assertTrue(ReleaseCatalog.compare("0.1", 1, null, 1) > 0);
        JSONObject good = new JSONObject().put("version", "1.0.71").put("build", 71).put("sizeBytes", 10)
                .put("sha256", "a".repeat(64)).put("filename", "player-71.apk");
        assertEquals(71, ReleaseCatalog.parse(good).build());
        // Each row breaks one field: a one-part version, an uppercase hash, a path in the
        // filename, a .zip name and a build given as a string. A fractional build and a zero size
        // fail too.
        for (String[] bad : new String[][] {{"version", "1"}, {"sha256", "A".repeat(64)}, {"filename", "../x.apk"},
                {"filename", "player.zip"}, {"build", "71"}}) {
            JSONObject release = new JSONObject(good.toString()).put(bad[0], bad[1]);
            assertThrows(IOException.class, () -> ReleaseCatalog.parse(release));
        }
        assertThrows(IOException.class, () -> ReleaseCatalog.parse(new JSONObject(good.toString()).put("build", 7.5)));
        assertThrows(IOException.class, () -> ReleaseCatalog.parse(new JSONObject(good.toString()).put("sizeBytes", 0)));
    }

    @Test public void aRefusedManualInstallFailsWithItsReason() throws Exception {
        Releases.publish(server, PLAYER, "1.0.71", 71, Releases.apk(PLAYER, "1.0.71", 71), null);
        shadowOf(Agent.context().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateCoordinator.get(Agent.context()).start("player");
        Intent[] manual = new Intent[1];
        Agent.await(() -> (manual[0] = shadowOf(Agent.context()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(ManualInstallActivity.class, manual[0]).setup();
        Agent.await(() -> operation().optString("phase").equals("installing"));
        Agent.installerAnswers(operation().getInt("installerSessionId"), PackageInstaller.STATUS_FAILURE_ABORTED);
        Agent.await(() -> operation().optString("phase").equals("failed"));
        assertEquals("Установка отменена в Android.", operation().getString("message"));
        assertEquals("1.0.70", installed());
    }

    @Test public void anOperationCutOffByARestartIsReconciled() throws Exception {
        // An operation saved mid-download with the shell backend, as a restart would leave it, is
        // failed when the coordinator reads it.
        Agent.context().getSharedPreferences("remote-update-operation", 0).edit().putString("operation", new JSONObject()
                .put("id", "00000000-0000-0000-0000-000000000001").put("kind", "player").put("version", "1.0.71")
                .put("build", 71).put("phase", "downloading").put("backend", "shell").toString()).commit();
        Agent.await(() -> operation().optString("phase").equals("failed"));
        assertEquals("Обновление прервано перезапуском. Повторите загрузку.", operation().getString("message"));

        // Clearing the singleton makes the next get read the stored operation afresh.
        Agent.set(UpdateCoordinator.class, "instance", null);
        // Boot count 5 against the recorded installBoot 4 marks a reboot during confirmation,
        // which fails the operation with its own message.
        android.provider.Settings.Global.putInt(Agent.context().getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 5);
        Agent.context().getSharedPreferences("remote-update-operation", 0).edit().putString("operation", new JSONObject()
                .put("id", "00000000-0000-0000-0000-000000000002").put("kind", "player").put("version", "1.0.71")
                .put("build", 71).put("phase", "confirmation").put("backend", "android").put("installerSessionId", 3)
                .put("installBoot", 4).toString()).commit();
        Agent.await(() -> operation().optString("phase").equals("failed"));
        assertEquals("Подтверждение установки прервано перезагрузкой. Повторите обновление.", operation().getString("message"));
    }
}
