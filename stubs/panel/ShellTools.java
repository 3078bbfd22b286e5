/*
 * Stand-in for the Android tools of the panel's shell (id, settings, wm, am, pm, getprop, setprop,
 * cmd, svc, dumpsys, pidof, screencap, input, app_process), which the host lacks. Each is a small
 * bash script on the shell's path that hands its arguments over loopback to this class, which
 * answers from the Robolectric device's own state, so what the agent writes it reads back.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ShellTools implements AutoCloseable {
    private static final List<String> TOOLS = List.of("id", "settings", "wm", "am", "pm", "getprop", "setprop",
            "cmd", "svc", "dumpsys", "pidof", "screencap", "input", "app_process");

    record Result(int code, byte[] output) {
        static Result of(int code, String text) { return new Result(code, text.getBytes(StandardCharsets.UTF_8)); }
    }

    private final Context context;
    private final ServerSocket server;
    private final Path directory;
    private final int physicalDensity;
    private volatile int densityOverride;
    /** The time the agent asked the clock to show; this host's clock itself cannot be moved. */
    public volatile long timeSetTo;
    public volatile int rebootRequests;

    ShellTools(Context context) throws IOException {
        this.context = context;
        physicalDensity = context.getResources().getDisplayMetrics().densityDpi;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        directory = Files.createTempDirectory("adb-tools");
        for (String tool : TOOLS) {
            Path script = directory.resolve(tool);
            Files.writeString(script, "#!/bin/bash\nexec 3<>/dev/tcp/127.0.0.1/" + server.getLocalPort() + " || exit 127\n"
                    + "printf '%s\\0' \"$#\" \"${0##*/}\" \"$@\" >&3\nread -r code <&3\ncat <&3\nexit \"$code\"\n");
            script.toFile().setExecutable(true);
        }
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket), "adb-tool").start();
                } catch (IOException ended) { return; }
            }
        }, "adb-tools");
        thread.setDaemon(true);
        thread.start();
    }

    String directory() { return directory.toString(); }

    @Override public void close() throws IOException { server.close(); }

    private static String field(InputStream in) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (int read; (read = in.read()) > 0; ) value.write(read);
        return value.toString(StandardCharsets.UTF_8);
    }

    private void answer(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            int count = Integer.parseInt(field(in));
            String name = field(in);
            List<String> args = new ArrayList<>();
            for (int index = 0; index < count; index++) args.add(field(in));
            Result result;
            try {
                result = run(name, args);
            } catch (Exception error) {
                result = Result.of(1, "Error: " + error + "\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write((result.code() + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(result.output());
        } catch (IOException dropped) {
            // The shell went away.
        }
    }

    Result run(String name, List<String> args) throws Exception {
        List<String> rest = new ArrayList<>(args);
        // "--user current" and "--user 0" name the only user this device has.
        int user = rest.indexOf("--user");
        if (user >= 0 && !name.equals("app_process")) { rest.remove(user); rest.remove(user); }
        String first = rest.isEmpty() ? "" : rest.get(0);
        switch (name) {
            case "id":
                return Result.of(0, "uid=2000(shell) gid=2000(shell) groups=2000(shell),1004(input),1007(log),1011(adb) context=u:r:shell:s0\n");
            case "settings":
                return settings(rest);
            case "getprop":
                // Without a name this stub prints nothing, unlike the real getprop, which lists
                // every property.
                return Result.of(0, rest.isEmpty() ? "" : android.os.SystemProperties.get(first) + "\n");
            case "setprop":
                android.os.SystemProperties.set(first, rest.get(1));
                return Result.of(0, "");
            case "wm":
                return wm(rest);
            case "am":
                return am(rest);
            case "pidof":
                // Only the player and this app get a pid; the real pidof finds any running
                // process.
                int pid = first.equals(Player.PACKAGE) ? Player.pid()
                        : first.equals(context.getPackageName()) ? android.os.Process.myPid() : 0;
                return pid > 0 ? Result.of(0, pid + "\n") : Result.of(1, "");
            case "dumpsys":
                if (!first.equals("window")) return Result.of(1, "Can't find service: " + first + "\n");
                Activity front = Device.front();
                String focus = Player.pid() > 0 ? Player.PACKAGE + "/" + Player.PACKAGE + ".MainActivity"
                        : front != null ? front.getComponentName().flattenToString() : null;
                // Only the mCurrentFocus line is printed, with a fixed window hash; the real dump
                // holds far more.
                return Result.of(0, "WINDOW MANAGER WINDOWS (dumpsys window windows)\n  mCurrentFocus="
                        + (focus == null ? "null" : "Window{5e1c0d2 u0 " + focus + "}") + "\n");
            case "cmd":
                if (rest.size() == 3 && first.equals("alarm") && rest.get(1).equals("set-timezone")) {
                    android.os.SystemProperties.set("persist.sys.timezone", rest.get(2));
                    System.setProperty("user.timezone", rest.get(2));
                    return Result.of(0, "");
                }
                if (rest.size() == 3 && first.equals("alarm") && rest.get(1).equals("set-time")) {
                    timeSetTo = Long.parseLong(rest.get(2));
                    return Result.of(0, "");
                }
                return Result.of(255, "Unknown command: " + String.join(" ", rest) + "\n");
            case "svc":
                // A reboot is only counted; the device does not restart as it does after the real
                // svc power reboot.
                if (!rest.equals(List.of("power", "reboot"))) return Result.of(1, "Unknown svc command\n");
                rebootRequests++;
                return Result.of(0, "");
            case "screencap":
                return new Result(0, screen());
            case "input":
                return input(rest);
            case "app_process":
                return appProcess(rest);
            case "pm":
                return pm(rest);
            default:
                return Result.of(127, name + ": not found\n");
        }
    }

    private Result settings(List<String> args) {
        // Only get, put and delete are known; the real tool's list command gets this usage text
        // instead.
        if (args.size() < 3) return Result.of(1, "usage: settings [--user USER] get|put|delete NAMESPACE KEY [VALUE]\n");
        ContentResolver resolver = context.getContentResolver();
        String verb = args.get(0), namespace = args.get(1), key = args.get(2);
        String value = verb.equals("put") && args.size() > 3 ? args.get(3) : null;
        if (verb.equals("get")) {
            String current = switch (namespace) {
                case "system" -> Settings.System.getString(resolver, key);
                case "secure" -> Settings.Secure.getString(resolver, key);
                case "global" -> Settings.Global.getString(resolver, key);
                default -> throw new IllegalArgumentException("Invalid namespace " + namespace);
            };
            return Result.of(0, current + "\n");
        }
        if (!verb.equals("put") && !verb.equals("delete")) return Result.of(1, "Invalid command: " + verb + "\n");
        switch (namespace) {
            // Delete writes a null value through putString, where the real settings delete removes
            // the entry.
            case "system" -> Settings.System.putString(resolver, key, value);
            case "secure" -> Settings.Secure.putString(resolver, key, value);
            case "global" -> Settings.Global.putString(resolver, key, value);
            default -> throw new IllegalArgumentException("Invalid namespace " + namespace);
        }
        return Result.of(0, "");
    }

    private Result wm(List<String> args) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (args.equals(List.of("size")))
            return Result.of(0, "Physical size: " + metrics.widthPixels + "x" + metrics.heightPixels + "\n");
        if (args.isEmpty() || !args.get(0).equals("density")) return Result.of(1, "Unknown wm command\n");
        if (args.size() == 1)
            return Result.of(0, "Physical density: " + physicalDensity + "\n"
                    + (densityOverride > 0 ? "Override density: " + densityOverride + "\n" : ""));
        // The override is only kept for later reports; unlike the real wm density, the display
        // metrics keep their density.
        densityOverride = args.get(1).equals("reset") ? 0 : Integer.parseInt(args.get(1));
        return Result.of(0, "");
    }

    private Result am(List<String> args) {
        if (args.equals(List.of("get-current-user"))) return Result.of(0, "0\n");
        if (args.size() == 2 && args.get(0).equals("force-stop")) {
            if (args.get(1).equals(Player.PACKAGE)) Player.exit();
            return Result.of(0, "");
        }
        int component = args.indexOf("-n");
        if (args.isEmpty() || !args.get(0).equals("start") || component < 0) return Result.of(1, "Unknown am command\n");
        ComponentName target = ComponentName.unflattenFromString(args.get(component + 1));
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (target == null || context.getPackageManager().resolveActivity(intent, 0) == null)
            return Result.of(1, "Error: Activity class {" + args.get(component + 1) + "} does not exist.\n");
        new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
        if (target.getPackageName().equals(Player.PACKAGE)) Player.started();
        // With -W the real am waits for the launch to finish; here the start is only posted to the
        // main looper, so Status: ok comes before the activity exists.
        return Result.of(0, "Starting: Intent { cmp=" + target.flattenToShortString() + " }\n"
                + (args.contains("-W") ? "Status: ok\nActivity: " + target.flattenToShortString() + "\nComplete\n" : ""));
    }

    /**
     * "pm install [-r] PATH": the archive must carry the installed package's signers and, without
     * -d, no lower version; an update keeps the installed components and ends a running player.
     */
    private Result pm(List<String> args) throws Exception {
        if (args.size() < 2 || !args.get(0).equals("install")) return Result.of(1, "Unknown pm command\n");
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(args.get(args.size() - 1), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.signingInfo == null) return Result.of(1, "Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES]\n");
        PackageInfo update = archive;
        try {
            PackageInfo installed = manager.getPackageInfo(archive.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                    | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
            if (archive.getLongVersionCode() < installed.getLongVersionCode() && !args.contains("-d"))
                return Result.of(1, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]\n");
            if (installed.signingInfo == null || !Arrays.equals(installed.signingInfo.getApkContentsSigners(),
                    archive.signingInfo.getApkContentsSigners()))
                return Result.of(1, "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures do not match]\n");
            installed.versionName = archive.versionName;
            installed.setLongVersionCode(archive.getLongVersionCode());
            update = installed;
        } catch (PackageManager.NameNotFoundException fresh) {
            // A first install takes the archive as it is.
        }
        shadowOf(manager).installPackage(update);
        if (update.packageName.equals(Player.PACKAGE)) Player.exit();
        return Result.of(0, "Success\n");
    }

    /** The screen as PNG, at the size of the window in front or else of the display. */
    private byte[] screen() {
        Activity front = Device.front();
        View window = front == null ? null : front.getWindow().getDecorView();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean shown = window != null && window.getWidth() > 0;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Arguments are ignored and the output is always PNG, whereas the real screencap writes
        // raw pixels unless -p is given or the file name ends in .png.
        Device.screen(shown ? window.getWidth() : metrics.widthPixels, shown ? window.getHeight() : metrics.heightPixels)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private Result input(List<String> args) {
        Activity front = Device.front();
        if (front == null) return Result.of(1, "No window to receive input\n");
        Handler main = new Handler(Looper.getMainLooper());
        if (args.size() == 3 && args.get(0).equals("tap")) {
            float x = Float.parseFloat(args.get(1)), y = Float.parseFloat(args.get(2));
            long now = SystemClock.uptimeMillis();
            main.post(() -> {
                // Events go straight to the front activity on the main looper rather than through
                // the system's input pipeline, and only tap and keyevent are known.
                front.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                front.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            });
            return Result.of(0, "");
        }
        if (args.size() == 2 && args.get(0).equals("keyevent")) {
            int code = Integer.parseInt(args.get(1));
            main.post(() -> {
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            });
            return Result.of(0, "");
        }
        return Result.of(1, "Usage: input tap X Y | input keyevent CODE\n");
    }

    /** "app_process / CLASS ARGS…" runs CLASS.main in this device's process, capturing its output. */
    private synchronized Result appProcess(List<String> args) throws Exception {
        if (args.size() < 2) return Result.of(1, "Usage: app_process / CLASS [ARGS]\n");
        Class<?> type;
        try {
            type = Class.forName(args.get(1));
        } catch (ClassNotFoundException missing) {
            return Result.of(1, "Error: Could not find class '" + args.get(1) + "'\n");
        }
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The class runs in this process, not in a new one as app_process starts; System.out is
        // swapped for the whole process, so other threads' output during the call is captured too.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            type.getMethod("main", String[].class).invoke(null, (Object) args.subList(2, args.size()).toArray(new String[0]));
            return new Result(0, output.toByteArray());
        } catch (java.lang.reflect.InvocationTargetException failed) {
            output.write(("Exception: " + failed.getCause() + "\n").getBytes(StandardCharsets.UTF_8));
            return new Result(1, output.toByteArray());
        } finally {
            System.setOut(original);
        }
    }
}
