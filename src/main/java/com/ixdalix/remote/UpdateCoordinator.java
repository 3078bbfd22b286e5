/*
 * Runs one update at a time for either of two apps, the agent or the player, from fetching the APK
 * to confirming that the new version is installed. The operation lives as a JSON object in private
 * shared preferences, so its progress survives a process restart. `begin()` records a new
 * operation and hands it to a single-thread worker. There, `perform()` downloads or copies the APK
 * while hashing it, checks the package, version and signer, and then takes one of two routes. It
 * either stages a `PackageInstaller` session for the user to confirm, or pushes the APK and a
 * script over `AdbWire` and launches that script detached. A `reconcile()` pass on the same worker
 * polls the stored operation every two seconds and settles it as completed or failed. The
 * installer callbacks are also queued on that worker, so phase changes do not interleave.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateCoordinator {
    /**
     * Lazily created process-wide instance, guarded by the synchronized `get()`.
     */
    private static UpdateCoordinator instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * One thread runs `perform()`, every `reconcile()` pass and every manual-installer callback,
     * so they never overlap each other.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written by the worker and read by callers of `begin()` on other threads, hence volatile.
     * While it is true, `reconcile()` leaves the stored operation alone.
     */
    private volatile boolean executing;

    private UpdateCoordinator(Context context) {
        // Keeps the long-lived singleton on the application context rather than whatever
        // shorter-lived context the caller passed.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("remote-update-operation", Context.MODE_PRIVATE);
        // First pass after 1 s, then 2 s after each pass ends. Exceptions are swallowed because
        // one escaping a `scheduleWithFixedDelay` task would cancel all later passes.
        worker.scheduleWithFixedDelay(() -> { try { reconcile(); } catch (Exception ignored) {} }, 1, 2, TimeUnit.SECONDS);
    }

    static synchronized UpdateCoordinator get(Context context) {
        if (instance == null) instance = new UpdateCoordinator(context);
        return instance;
    }

    /**
     * Also serves as validation: any kind other than the two known ones throws.
     */
    static String packageName(String kind) {
        return switch (kind) {
            case "agent" -> "com.ixdalix.remote";
            case "player" -> "com.ixdalix.app";
            default -> throw new IllegalArgumentException("Неизвестный продукт");
        };
    }

    /**
     * Phases in which an operation is still in flight. A "failed" or "completed" operation, or an
     * empty object with no phase, counts as idle.
     */
    static boolean active(JSONObject operation) {
        return Set.of("downloading","verifying","preparing","permission","confirmation","installing","uncertain").contains(operation.optString("phase"));
    }

    /**
     * Parses a fresh object on each call, so callers can mutate their copy freely. Missing or
     * unparsable stored JSON reads as an empty object, which `active()` treats as idle.
     */
    synchronized JSONObject status() {
        try { return new JSONObject(preferences.getString("operation", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * `commit()` writes synchronously, so the state is on disk before the next step runs. A false
     * result becomes an exception, so callers treat it as a failure. The `updatedAt` stamp feeds
     * the 15 s grace period in `reconcileManual()`.
     */
    private synchronized void save(JSONObject operation) throws Exception {
        operation.put("updatedAt", System.currentTimeMillis());
        if (!preferences.edit().putString("operation", operation.toString()).commit())
            throw new IOException("Не удалось сохранить состояние обновления");
    }

    private void phase(JSONObject operation, String phase, String message) throws Exception {
        operation.put("phase", phase).put("message", message);
        save(operation);
    }

    void start(String kind) throws Exception {
        begin(kind, ReleaseRepository.get(context).forInstall(kind), null);
    }

    void begin(String kind, ReleaseCatalog.Release release, File stagedApk) throws Exception {
        // The shared operations lock is taken before this object's monitor. Callers that need both
        // must use the same order.
        PlayerSupervisor.OPERATIONS.lock();
        try { synchronized (this) {
            // Rejects an unknown kind before any state is touched.
            packageName(kind);
            AdministrativeAccess.refresh(context);
            boolean platformBackend = AdministrativeAccess.canInstall();
            // Covers both a worker run still in progress and an active operation persisted before
            // a restart.
            if (executing || active(status())) throw new IllegalStateException("Дождитесь завершения текущего обновления");
            // Checked before anything is saved, so an outdated release leaves no failed record
            // behind.
            assertNewer(kind, release);
            // The backend is fixed here. "shell" means the detached script route and "android"
            // means the user-confirmed session route, and every later step branches on it.
            JSONObject operation = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", kind)
                .put("version", release.version())
                .put("build", release.build())
                .put("totalBytes", release.sizeBytes())
                .put("downloadedBytes", 0)
                .put("startedAt", System.currentTimeMillis())
                .put("phase", "downloading")
                .put("backend", platformBackend ? "shell" : "android")
                .put("message", "Скачивание APK");
            save(operation);
            executing = true;
            // Queued on the worker, so it starts only after any `reconcile()` pass that is already
            // running.
            worker.execute(() -> perform(operation, release, stagedApk));
        } } finally { PlayerSupervisor.OPERATIONS.unlock(); }
    }

    /**
     * Both the build number must be strictly greater and `ReleaseCatalog.compare` must report
     * newer. With 1.4/build 40 installed, 1.5/41 passes, but 1.5/40 is rejected.
     */
    private void assertNewer(String kind, ReleaseCatalog.Release release) throws Exception {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(packageName(kind), 0);
            boolean newer = release.build() > installed.getLongVersionCode()
                && ReleaseCatalog.compare(release.version(), release.build(), installed.versionName, installed.getLongVersionCode()) > 0;
            if (!newer) throw new IOException("Обновление должно иметь более новые версию и номер сборки");
        } catch (PackageManager.NameNotFoundException missing) {
            // A missing package is acceptable only for the player, which may be installed fresh. A
            // missing agent rethrows.
            if (!kind.equals("player")) throw missing;
        }
    }

    private void perform(JSONObject operation, ReleaseCatalog.Release release, File staged) {
        // Set once the detached installer is being launched; a failure after that leaves the result to reconcile()
        boolean launching = false;
        // The name is derived from the operation id, so `cleanup()` can find the file again from
        // the stored operation alone.
        File apk = new File(context.getFilesDir(), "update-" + operation.optString("id") + ".apk");
        try {
            StatFs space = new StatFs(context.getFilesDir().getAbsolutePath());
            // Requires twice the APK size plus 64 MiB. A 50 MiB APK therefore needs at least 164
            // MiB free.
            if (space.getAvailableBytes() < release.sizeBytes() * 2L + 64L * 1024 * 1024)
                throw new IOException("Недостаточно свободного места для обновления");
            // Both sources go through `copy()`, so a staged file gets the same size and SHA-256
            // checks as a download.
            if (staged == null) download(operation, release, apk);
            else try (InputStream input = new FileInputStream(staged)) { copy(operation, release, input, apk); }
            phase(operation, "verifying", "Проверяем APK и подпись…");
            verifyArchive(context, apk, operation.getString("kind"), release);
            // Repeated because the installed app may have changed during the download.
            assertNewer(operation.getString("kind"), release);
            phase(operation, "preparing", "Подготавливаем установку…");
            if (operation.optString("backend").equals("android")) {
                // Opens an installer session holding the APK. If recording the session below
                // fails, the catch abandons it so no session is left open.
                int sessionId = ManualInstaller.stage(context, operation.getString("kind"), apk);
                try {
                    // `installBoot` lets `reconcileManual()` detect a reboot.
                    // `previousMaintenance` lets `fail()` restore the maintenance flag.
                    operation.put("installerSessionId", sessionId)
                        .put("installStartedAt", System.currentTimeMillis())
                        .put("installBoot", android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1))
                        .put("previousMaintenance", new AgentSettings(context).maintenance());
                    phase(operation, "permission", "Android запросит разрешение на установку из Display24 Agent, если оно ещё не выдано.");
                } catch (Exception exception) {
                    try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
                    catch (Exception ignored) {}
                    throw exception;
                }
                if (operation.getString("kind").equals("player")) new AgentSettings(context).maintenance(true);
                // Returns without a final phase. The outcome arrives through `commitManual()`,
                // `manualResult()` or `reconcileManual()`. The finally block still clears
                // `executing` and deletes the local copy.
                ManualInstaller.request(context, operation.getString("id"));
                return;
            }
            PlatformAccess.diagnose();
            String helpers = AdbWire.text("command -v nohup; command -v setsid");
            // Both helpers are required so the script keeps running in its own session after this
            // connection ends.
            if (!helpers.contains("nohup") || !helpers.contains("setsid"))
                throw new IOException("Прошивка не предоставляет независимый процесс установки");
            String dir = directory(operation);
            String uid = AdbWire.text("am get-current-user");
            // The user id is interpolated into the script, so only 1 to 5 digits are accepted.
            if (!uid.matches("[0-9]{1,5}")) throw new IOException("Не удалось определить пользователя Android");
            // `mkdir` without `-p` fails if the directory already exists, so a leftover directory
            // is never reused. `umask 077` keeps its contents private to the shell user.
            if (!AdbWire.text("umask 077; mkdir " + dir + " && echo D24_CREATED").endsWith("D24_CREATED"))
                throw new IOException("Не удалось подготовить каталог системного установщика");
            AdbWire.push(dir + "/update.apk", apk);
            // `sha256sum` prints the digest, then whitespace, then the path. Matching the digest
            // plus a space checks the copy on the device.
            if (!AdbWire.text("sha256sum " + dir + "/update.apk").startsWith(release.sha256() + " "))
                throw new IOException("Системная копия APK не прошла проверку SHA-256");
            String kind = operation.getString("kind");
            // Empty `pidof` output means no player process is running.
            boolean playerRunning = kind.equals("player")
                && !AdbWire.text("pidof com.ixdalix.app").isEmpty();
            operation.put("previousMaintenance", new AgentSettings(context).maintenance())
                .put("playerWasRunning", playerRunning);
            AdbWire.push(dir + "/install.sh",
                script(dir, kind, uid, playerRunning).getBytes(StandardCharsets.UTF_8));
            // The 180 s timeout in `reconcile()` is measured from this value. `fail()` also uses
            // its presence to keep a player in maintenance.
            operation.put("installStartedAt", System.currentTimeMillis());
            // Saved before the launch, so a restarted process finds "installing" and `reconcile()`
            // polls for the script's result.
            phase(operation, "installing", kind.equals("agent")
                ? "Обновляем агент. Связь ненадолго прервётся…"
                : "Устанавливаем плеер…");
            if (kind.equals("player")) {
                new AgentSettings(context).maintenance(true);
                if (playerRunning) PlayerControl.stop(context);
            }
            // From here on the script may already be running, so a failure can no longer be
            // reported as a plain failure.
            launching = true;
            // Starts the script detached, with stdin from /dev/null, output to worker.log and its
            // pid in a file. It then polls for the `ready` file up to ten times at 0.1 s, echoing
            // the marker only if the file appears within about one second.
            String launch = AdbWire.text("nohup setsid sh " + dir + "/install.sh </dev/null >" + dir
                + "/worker.log 2>&1 & echo $! >" + dir + "/pid; for attempt in 1 2 3 4 5 6 7 8 9 10; do if [ -f " + dir
                + "/ready ]; then echo D24_STARTED; break; fi; sleep 0.1; done");
            if (!launch.endsWith("D24_STARTED"))
                throw new IOException("Не удалось запустить системный установщик");
        } catch (Exception exception) {
            // The script may still be installing, so the phase becomes "uncertain" and
            // `reconcile()` later reads the result file.
            if (launching) {
                try { phase(operation, "uncertain", "Связь с установщиком прервалась. Ожидаем подтверждения результата."); }
                catch (Exception ignored) {}
            } else fail(operation, exception.getMessage());
        } finally {
            // Clearing this flag lets the next `reconcile()` pass take over the operation.
            executing = false;
            if (apk.exists()) apk.delete();
        }
    }

    private void download(JSONObject operation, ReleaseCatalog.Release release, File temp) throws Exception {
        String kind = operation.getString("kind");
        HttpsURLConnection connection = ReleaseEndpoints.open(ReleaseEndpoints.installer(kind, release.filename()));
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                // A 404 is reported to the repository before failing, and the message asks for a
                // new update check.
                if (code == 404) ReleaseRepository.get(context).artifactMissing(kind);
                throw new IOException("Скачивание APK – HTTP " + code
                    + (code == 404 ? ". Повторите проверку обновлений." : ""));
            }
            // -1 means the server sent no length, so the check is skipped. Any known length must
            // equal the declared size exactly.
            long length = connection.getContentLengthLong();
            if (length >= 0 && length != release.sizeBytes())
                throw new IOException("Размер APK на сервере отличается от release.json");
            try (InputStream input = connection.getInputStream()) { copy(operation, release, input, temp); }
        } finally { connection.disconnect(); }
    }

    /**
     * Hashes while writing, so the file is read only once. Progress is stored in the operation for
     * status readers.
     */
    private void copy(JSONObject operation, ReleaseCatalog.Release release, InputStream input, File temp) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        long lastSave = 0;
        try (FileOutputStream output = new FileOutputStream(temp)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // Aborts as soon as the stream passes the declared size, which bounds disk use on
                // an oversized response.
                if (total > release.sizeBytes()) throw new IOException("APK больше указанного размера");
                output.write(buffer, 0, count);
                digest.update(buffer, 0, count);
                // Progress is persisted at most about every 700 ms. Because `lastSave` starts at
                // 0, the first chunk is saved at once.
                if (System.currentTimeMillis() - lastSave > 700) {
                    operation.put("downloadedBytes", total);
                    save(operation);
                    lastSave = System.currentTimeMillis();
                }
            }
            // Flushes the file to storage before it is closed and verified.
            output.getFD().sync();
        }
        operation.put("downloadedBytes", total);
        save(operation);
        // Catches a stream that ended early, which the size check inside the loop cannot detect.
        if (total != release.sizeBytes()) throw new IOException("Загрузка APK не завершена: неверный размер");
        // `hex()` yields lowercase digits, so `release.sha256()` must be lowercase hex to match.
        if (!hex(digest.digest()).equals(release.sha256()))
            throw new IOException("APK не прошёл проверку SHA-256");
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with `0xff` prevents sign extension: byte -1 becomes "ff", not "ffffffff".
        // `Locale.ROOT` keeps the digits ASCII.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    static void verifyArchive(Context context, File apk, String kind, ReleaseCatalog.Release release) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.signingInfo == null) throw new IOException("Не удалось прочитать подписанный APK");
        if (!packageName(kind).equals(archive.packageName)) throw new IOException("APK предназначен для другого приложения");
        if (!release.version().equals(archive.versionName) || release.build() != archive.getLongVersionCode())
            throw new IOException("Версия внутри APK не совпадает с release.json");
        // A missing `applicationInfo` is treated like an unsupported SDK level.
        if (archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("APK требует более новую версию Android");
        try {
            PackageInfo installed = manager.getPackageInfo(archive.packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] installedSignatures = installed.signingInfo.getApkContentsSigners();
            Signature[] archiveSignatures = archive.signingInfo.getApkContentsSigners();
            // Compares the two signer sets regardless of order.
            boolean sameSigners = new HashSet<>(Arrays.asList(installedSignatures)).equals(new HashSet<>(Arrays.asList(archiveSignatures)));
            // Allows signing-key rotation. If the sets differ but each side has exactly one
            // signer, the installed certificate must appear in the archive's signing history.
            if (!sameSigners && !archive.signingInfo.hasMultipleSigners() && installedSignatures.length == 1) {
                Signature[] history = archive.signingInfo.getSigningCertificateHistory();
                sameSigners = history != null && Arrays.asList(history).contains(installedSignatures[0]);
            }
            if (!sameSigners) throw new IOException("Подпись APK несовместима с установленным приложением");
        } catch (PackageManager.NameNotFoundException missing) {
            // As in `assertNewer`, only the player may be absent.
            if (!kind.equals("player")) throw missing;
        }
    }

    private static String directory(JSONObject operation) {
        String id = operation.optString("id");
        // Accepts exactly 36 lowercase hex digits and dashes, the form
        // `UUID.randomUUID().toString()` produces. This keeps the path that is interpolated into
        // shell commands plain.
        if (!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Неверный ID операции");
        return "/data/local/tmp/d24-update-" + id;
    }

    static String script(String dir, String kind, String uid, boolean restorePlayer) {
        return InstallScript.create(dir, kind, uid);
    }

    /**
     * Marks the operation failed, restores maintenance, abandons any session and removes files.
     * Every error is swallowed, so failing never throws.
     */
    private void fail(JSONObject operation, String message) {
        try {
            operation.put("phase", "failed")
                .put("message", message == null ? "Не удалось выполнить обновление" : message)
                .put("finishedAt", System.currentTimeMillis());
            save(operation);
            // The maintenance flag is changed only once `previousMaintenance` was recorded, that
            // is, after preparation got that far.
            if (operation.has("previousMaintenance")) {
                AgentSettings settings = new AgentSettings(context);
                // A player whose install had started stays in maintenance, since it may already be
                // stopped or replaced. Otherwise the earlier setting is restored.
                boolean stopping = operation.optString("kind").equals("player")
                    && operation.has("installStartedAt");
                settings.maintenance(stopping || operation.optBoolean("previousMaintenance"));
            }
            if (operation.optString("backend").equals("android")) {
                try { ManualInstaller.abandon(context, operation); } catch (Exception ignored) {}
            }
            cleanup(operation);
        } catch (Exception ignored) {}
    }

    /**
     * True only when both the build number and the version name match the operation. A missing
     * package yields false.
     */
    private boolean installedMatches(JSONObject operation) throws Exception {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(
                packageName(operation.getString("kind")), 0);
            return installed.getLongVersionCode() == operation.getLong("build")
                && operation.getString("version").equals(installed.versionName);
        } catch (PackageManager.NameNotFoundException ignored) { return false; }
    }

    private void completeManual(JSONObject operation) throws Exception {
        // A completed player is left in maintenance, and the message tells the user to open it
        // manually.
        if (operation.getString("kind").equals("player")) new AgentSettings(context).maintenance(true);
        operation.put("finishedAt", System.currentTimeMillis());
        phase(operation, "completed", operation.getString("kind").equals("player")
            ? "Плеер установлен. Для запуска нажмите «Открыть плеер»."
            : "Агент обновлён и запущен.");
        AgentState.updatesRequested = true;
        cleanup(operation);
    }

    /**
     * Ignores a stale id, the other backend, or any phase except "permission". A repeated call
     * after the phase has moved on therefore does nothing.
     */
    void commitManual(String operationId) {
        worker.execute(() -> {
            JSONObject operation = status();
            try {
                if (!operationId.equals(operation.optString("id"))
                    || !operation.optString("backend").equals("android")
                    || !operation.optString("phase").equals("permission")) return;
                // Without the install permission, the exception goes to `fail()` with guidance for
                // the user.
                if (!context.getPackageManager().canRequestPackageInstalls())
                    throw new IOException("Разрешите установку приложений из Display24 Agent в настройках Android");
                // The phase is saved before committing, so the later installer result finds an
                // active "installing" operation.
                phase(operation, "installing", "Открываем системный установщик Android…");
                ManualInstaller.commit(context, operation);
            } catch (Exception exception) { fail(operation, exception.getMessage()); }
        });
    }

    /**
     * Ignores a null or stale id and any operation that is already settled.
     */
    void failManual(String operationId, String message) {
        worker.execute(() -> {
            JSONObject operation = status();
            if (operationId != null && operationId.equals(operation.optString("id"))
                && operation.optString("backend").equals("android") && active(operation))
                fail(operation, message);
        });
    }

    /**
     * Checked on the caller's thread so the caller gets an exception at once. The worker then
     * re-reads the state, because it may have changed while queued.
     */
    void cancelManual() throws Exception {
        JSONObject requested = status();
        if (!requested.optString("backend").equals("android")
            || !Set.of("permission", "confirmation").contains(requested.optString("phase")))
            throw new IOException("Сейчас нет установки, ожидающей подтверждения");
        worker.execute(() -> {
            JSONObject operation = status();
            if (!requested.optString("id").equals(operation.optString("id"))
                || !Set.of("permission", "confirmation").contains(operation.optString("phase"))) return;
            try {
                ManualInstaller.abandon(context, operation);
                // The install may have finished just before it was abandoned, so the installed
                // version decides between completed and failed.
                if (installedMatches(operation)) completeManual(operation);
                else fail(operation, "Установка отменена пользователем.");
            } catch (Exception exception) {
                // If abandoning or checking fails, the phase becomes "uncertain" and
                // `reconcileManual()` resolves it later.
                try { phase(operation, "uncertain", "Ожидаем окончательный результат установщика Android."); }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Both the operation id and the session id must match. The defaults -1 and -2 differ, so
     * missing extras never match. `done` runs on every path, including an early return.
     */
    void manualResult(Intent result, Runnable done) {
        worker.execute(() -> {
            try {
                JSONObject operation = status();
                if (!operation.optString("backend").equals("android") || !active(operation)
                    || !operation.optString("id").equals(result.getStringExtra("operation"))
                    || operation.optInt("installerSessionId", -1) != result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2))
                    return;
                // A missing status is treated as a failure.
                int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmation == null) throw new IOException("Android не предоставил окно подтверждения установки");
                    phase(operation, "confirmation", "Подтвердите установку в системном окне Android. Для отмены можно вернуться в агент.");
                    RemoteAccess.launch(context, confirmation);
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // Success with a mismatched version becomes "uncertain", and
                    // `reconcileManual()` keeps checking.
                    if (installedMatches(operation)) completeManual(operation);
                    else phase(operation, "uncertain", "Android завершил установку. Проверяем установленную версию…");
                } else {
                    String reason = switch (status) {
                        case PackageInstaller.STATUS_FAILURE_CONFLICT -> "APK конфликтует с установленным приложением. Проверьте подпись и версию.";
                        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "APK несовместим с этим устройством.";
                        case PackageInstaller.STATUS_FAILURE_STORAGE -> "Android не смог установить APK: недостаточно места.";
                        case PackageInstaller.STATUS_FAILURE_ABORTED -> "Установка отменена в Android.";
                        case PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android запретил установку. Проверьте разрешение установки из Display24 Agent и ограничения устройства.";
                        default -> "Android не подтвердил установку APK (код " + status + ").";
                    };
                    fail(operation, reason);
                }
            } catch (Exception exception) {
                // Re-reads the state and fails it only if it still belongs to this result's
                // operation.
                JSONObject operation = status();
                if (operation.optString("id").equals(result.getStringExtra("operation")))
                    fail(operation, exception.getMessage());
            } finally { done.run(); }
        });
    }

    /**
     * The checks run in order: installed version, missing session, reboot, then vanished session.
     * When none applies, the operation is left for the next pass.
     */
    private void reconcileManual(JSONObject operation) throws Exception {
        if (installedMatches(operation)) { completeManual(operation); return; }
        // No session id means `perform()` stopped before the session was recorded.
        if (!operation.has("installerSessionId")) {
            fail(operation, "Подготовка обновления прервана. Повторите установку.");
            return;
        }
        int currentBoot = android.provider.Settings.Global.getInt(context.getContentResolver(),
            android.provider.Settings.Global.BOOT_COUNT, -1);
        // A `BOOT_COUNT` of -1 (unavailable) skips the check. A missing `installBoot` defaults to
        // the current count, so it never fails here.
        if (currentBoot >= 0 && operation.optInt("installBoot", currentBoot) != currentBoot) {
            fail(operation, "Подтверждение установки прервано перезагрузкой. Повторите обновление.");
            return;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // The session is gone, yet no update was saved for 15 s. The grace period leaves time for
        // a just-delivered result to be stored.
        if (installer.getSessionInfo(operation.getInt("installerSessionId")) == null
            && System.currentTimeMillis() - operation.optLong("updatedAt") > 15_000) {
            fail(operation, "Android завершил установку без подтверждения новой версии. Повторите попытку.");
        }
    }

    private void reconcile() throws Exception {
        if (executing) return;
        JSONObject operation = status();
        // Only an active operation needs reconciling.
        if (!active(operation)) return;
        if (operation.optString("backend").equals("android")) { reconcileManual(operation); return; }
        // A shell operation that is active in an earlier phase while nothing is executing had its
        // worker run interrupted, for example by a process restart.
        if (!Set.of("installing", "uncertain").contains(operation.optString("phase"))) {
            fail(operation, "Обновление прервано перезапуском. Повторите загрузку.");
            return;
        }
        String dir = directory(operation);
        // Prints the result file only if it exists. Empty output means the script has not
        // finished.
        String result = AdbWire.text("if [ -f " + dir + "/result ]; then cat " + dir + "/result; fi");
        if (result.isEmpty()) {
            // After 180 s without a result the phase becomes "uncertain". That phase is still
            // active, so polling continues.
            if (System.currentTimeMillis() - operation.optLong("installStartedAt") > 180_000) {
                operation.put("phase", "uncertain").put("message",
                    "Установщик не подтвердил результат. Проверьте версии приложений перед повторной попыткой.");
                save(operation);
            }
            return;
        }
        boolean installed = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName(operation.getString("kind")), 0);
            installed = info.getLongVersionCode() == operation.getLong("build")
                && operation.getString("version").equals(info.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Success requires both the script's marker and a matching installed version.
        if (result.equals("D24_SUCCESS") && installed) {
            boolean player = operation.getString("kind").equals("player");
            if (player) new AgentSettings(context).maintenance(true);
            operation.put("finishedAt", System.currentTimeMillis());
            phase(operation, "completed", player
                ? "Плеер установлен. Для запуска нажмите «Открыть плеер» в разделе «Состояние устройства»."
                : "Обновление установлено, агент запущен.");
            AgentState.updatesRequested = true;
            cleanup(operation);
        } else {
            String log = AdbWire.text("cat " + dir + "/install.log " + dir + "/launch.log 2>/dev/null");
            // The log is truncated to 800 characters to bound the stored message size.
            if (log.length() > 800) log = log.substring(0, 800);
            fail(operation, (installed ? "APK установлен, но запуск не подтверждён. " : "Установка не подтверждена. ") + log);
        }
    }

    private void cleanup(JSONObject operation) {
        try {
            String dir = directory(operation);
            new File(context.getFilesDir(), "update-" + operation.getString("id") + ".apk").delete();
            // Only the shell route has a device directory. `rmdir` removes it only once empty, and
            // its errors are discarded.
            if (!operation.optString("backend").equals("android")) {
                AdbWire.text("rm -f " + dir + "/update.apk " + dir + "/install.sh "
                    + dir + "/install.log " + dir + "/launch.log " + dir + "/worker.log "
                    + dir + "/result " + dir + "/result.tmp " + dir + "/ready " + dir
                    + "/pid; rmdir " + dir + " 2>/dev/null");
            }
        } catch (Exception ignored) {}
    }
}
