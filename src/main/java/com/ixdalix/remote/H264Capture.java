/*
 * Streams H.264 video from a capture server launched over ADB. run, on its own thread, verifies
 * the SHA-256 of the bundled server jar and pushes it to a per-device temporary directory when the
 * remote copy differs. It then launches the server through a shell service, connects to its
 * abstract socket, and reads framed packets, passing geometry and payloads to the listener. Every
 * ADB service goes through own, so close, callable from another thread, shuts them all, and active
 * is the stop flag checked between steps.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class H264Capture implements ScreenCapture {
    private static final String HASH = "764eb6f79811d5211fe9df341120882ba9994c7a61b897d7bf3fb662e53bc536";

    interface Listener extends ScreenCapture.Listener {}

    /**
     * Synchronized because own adds from the capture thread while close iterates from another;
     * close also holds the lock while iterating.
     */
    private final Set<AdbWire.Service> resources = Collections.synchronizedSet(new HashSet<>());
    private final Context context;
    private final AdaptiveVideo.Profile profile;
    private final int delayMs;
    private final ScreenCapture.Listener listener;
    private volatile boolean active = true;
    /**
     * Last log line from the server, appended to failure messages.
     */
    private volatile String diagnostics = "";

    H264Capture(Context context, AdaptiveVideo.Profile profile, int delayMs, ScreenCapture.Listener listener) {
        this.context = context;
        this.profile = profile;
        this.delayMs = delayMs;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(this::run, "agent-h264").start();
    }

    private AdbWire.Service own(AdbWire.Service service) throws IOException {
        // Registering before checking active means a service opened while close runs is closed
        // either by close or here.
        resources.add(service);
        if (!active) {
            service.close();
            throw new EOFException("Capture stopped");
        }
        return service;
    }

    private void run() {
        try {
            String uid = new AgentSettings(context).uid();
            // The uid goes into a shell path, so it must be 36 characters of lowercase hex digits
            // and dashes, as in a UUID string.
            if (!uid.matches("[a-f0-9-]{36}")) throw new IOException("Invalid device identity");
            String directory = "/data/local/tmp/d24-remote-" + uid;
            String path = directory + "/capture-5.0.1.jar";
            byte[] jar;
            try (InputStream in = context.getAssets().open("video/scrcpy-server-v5.0.1");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                jar = out.toByteArray();
            }
            StringBuilder hash = new StringBuilder();
            // Builds the lowercase hex form of the digest to compare with HASH.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(jar))
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!HASH.contentEquals(hash)) throw new IOException("Нарушена целостность компонента захвата");
            AdbWire.text("mkdir -p " + directory + " && chmod 700 " + directory);
            // The jar is pushed only when the remote hash is missing or different, then checked
            // again after the push.
            if (!AdbWire.text("sha256sum " + path + " 2>/dev/null").startsWith(HASH))
                AdbWire.push(path, jar);
            if (!AdbWire.text("sha256sum " + path).startsWith(HASH))
                throw new IOException("Не удалось проверить компонент захвата");
            // active is rechecked around the optional start delay, so a stop during setup launches
            // nothing.
            if (!active) return;
            if (delayMs > 0) Thread.sleep(delayMs);
            if (!active) return;

            // Random id in 1..0x7ffffffe, formatted as 8 hex digits. The same id goes into the
            // launch command and the socket name below.
            String scid = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt(0x7fff_fffe) + 1);
            String tuning = RemoteAccess.videoTuning(context);
            String command = VideoLaunch.command(context.getApplicationInfo().sourceDir, path, scid,
                    profile.maxSize(), profile.fps(), profile.bitrate(), tuning);
            AdbWire.Service process = own(AdbWire.open("shell:" + command));
            process.allowIdle();
            // Drains the server log on a separate thread, keeping each line in diagnostics.
            new Thread(() -> {
                try {
                    process.drainLog(line -> {
                        diagnostics = line;
                        Log.d("D24Capture", line);
                    });
                } catch (IOException ignored) {}
            }, "agent-capture-log").start();
            AdbWire.Service video = null;
            IOException lastError = null;
            // Up to 50 attempts 100 ms apart, about 5 seconds, while the server opens its socket.
            // The last error is kept as the cause.
            for (int i = 0; i < 50 && active; i++) {
                try {
                    video = own(AdbWire.open("localabstract:scrcpy_" + scid));
                    break;
                } catch (IOException error) {
                    lastError = error;
                    Thread.sleep(100);
                }
            }
            if (video == null) throw new IOException("Не запустился H.264: " + diagnostics, lastError);
            // Codec id "h264"
            if (ByteBuffer.wrap(video.exact(4)).getInt() != 0x6832_3634)
                throw new IOException("Ожидался H.264");
            video.allowIdle();
            while (active) {
                // Each frame starts with a 12-byte big-endian header: an 8-byte pts with flags,
                // then a 4-byte size.
                ByteBuffer header = ByteBuffer.wrap(video.exact(12)).order(ByteOrder.BIG_ENDIAN);
                long ptsAndFlags = header.getLong();
                int size = header.getInt();
                // A negative header carries the frame geometry: width in the low bits, height as size.
                if (ptsAndFlags < 0) {
                    // Width is the low 32 bits. Both dimensions must lie in 1..8192.
                    int width = (int) ptsAndFlags;
                    if (width <= 0 || size <= 0 || width > 8192 || size > 8192)
                        throw new IOException("Invalid capture geometry");
                    listener.format(width, size);
                    continue;
                }
                // Packet size must be 1..2,097,120 bytes, which is 2 MiB minus 32.
                if (size <= 0 || size > 2 * 1024 * 1024 - 32) throw new IOException("Invalid H.264 packet size");
                // Bit 62 marks a key frame, bit 61 a config packet, and the low 61 bits are the
                // pts. For example, (1<<62)|1000 is a key frame with pts 1000.
                boolean keyFrame = (ptsAndFlags & (1L << 62)) != 0;
                boolean config = (ptsAndFlags & (1L << 61)) != 0;
                long pts = ptsAndFlags & ((1L << 61) - 1);
                byte[] payload = video.exact(size);
                // The listener is not called once close has run.
                if (active) listener.packet(pts, config, keyFrame, payload);
            }
        } catch (Exception error) {
            // Failures after active is cleared are not reported, so a stop does not surface as an
            // error.
            if (active)
                listener.failed(error.getMessage() + (diagnostics.isEmpty() ? "" : " · " + diagnostics));
        } finally {
            // Runs on every exit path, so all registered services are released.
            close();
        }
    }

    @Override
    public void close() {
        // Clearing active first makes own close any service registered afterward.
        active = false;
        synchronized (resources) {
            for (AdbWire.Service resource : resources) try { resource.close(); } catch (IOException ignored) {}
            resources.clear();
        }
    }
}
