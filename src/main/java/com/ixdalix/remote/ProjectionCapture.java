/*
 * Streams the device screen through a media projection to a listener, either as H.264 packets or
 * as periodic JPEG snapshots. start records this instance as the single current capture and
 * launches the permission activity with its id. That activity and the foreground service then call
 * the static pending, reject and attach methods, all keyed by that id. attach creates a worker
 * handler thread, and initialize builds the encoder or image reader, the virtual display and a
 * geometry watch on it. Codec, reader, projection and display callbacks and cleanup all run on
 * that thread. At most one stop or failure is reported, through the reported flag.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class ProjectionCapture implements ScreenCapture {
    /**
     * Process-wide counter, so each instance gets a distinct id starting at 1 and a request extra
     * that defaults to 0 matches none.
     */
    private static final AtomicLong ids = new AtomicLong();
    /**
     * Most recently started capture. The static methods compare its id with the request id, so
     * results for a superseded request are ignored or have their projection stopped.
     */
    private static volatile ProjectionCapture current;
    private final long id = ids.incrementAndGet();
    private final Context context;
    private final AdaptiveVideo.Profile profile;
    private final boolean jpeg;
    private final ScreenCapture.Listener listener;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a queued check before another is
     * posted.
     */
    private final Runnable displayCheck = this::checkDisplay;
    private volatile boolean stopped;
    // Claimed by the one stop or failure that is reported, which may come from two threads.
    private final AtomicBoolean reported = new AtomicBoolean();
    /**
     * Set by the first non-config encoded packet or the first JPEG. The 15-second watchdog in
     * start fails the capture while it is still false.
     */
    private volatile boolean ready;
    /**
     * Last compressed JPEG, read by frame from other threads. It stays null until the first image
     * is encoded.
     */
    private volatile byte[] latest;
    private volatile int jpegQuality = 60;
    private volatile int jpegIntervalMs = 1000;
    private MediaProjection projection;
    private HandlerThread thread;
    private Handler handler;
    private MediaCodec codec;
    private ImageReader reader;
    private Surface surface;
    private VirtualDisplay display;
    private DisplayManager.DisplayListener rotationListener;
    private DisplayChangeGuard geometry;
    /**
     * elapsedRealtime of the last encoded JPEG, touched only on the worker thread. Starting at 0
     * lets the first image through the throttle.
     */
    private long lastJpeg;

    ProjectionCapture(Context context, AdaptiveVideo.Profile profile, boolean jpeg, ScreenCapture.Listener listener) {
        // Application context, used later to start activities and to reach system services from
        // the worker thread.
        this.context = context.getApplicationContext();
        this.profile = profile;
        this.jpeg = jpeg;
        this.listener = listener;
    }

    /**
     * Clamps quality into 45..75 and the interval to at least 1000 ms, so (90, 250) gives quality
     * 75 at most once per second. Both fields are volatile and read for each image, so changes
     * apply from the next frame.
     */
    void jpegOptions(int quality, int intervalMs) {
        jpegQuality = Math.max(45, Math.min(75, quality));
        jpegIntervalMs = Math.max(1000, intervalMs);
    }

    @Override
    public void start() {
        try {
            RemoteAccess.requireCaptureLaunch(context);
            // Set before launching, so the activity's later pending check finds this id.
            current = this;
            Intent intent = new Intent(context, ProjectionPermissionActivity.class)
                    .putExtra("request", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // When the accessibility service is available and MainActivity.captureForeground is
            // false, the activity is started from the service with NEW_TASK; otherwise
            // RemoteAccess.launch starts it.
            if (RemoteAccessibilityService.available() && !MainActivity.captureForeground) {
                RemoteAccessibilityService.call(service -> {
                    service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return null;
                });
            } else RemoteAccess.launch(context, intent);
            // Watchdog on the main thread: after 15 s it fails only if this is still the current,
            // unstopped capture with no frame yet. Once a newer start replaces current, this check
            // does nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (current == this && !stopped && !ready)
                    fail("Android не начал передачу экрана. Проверьте разрешение захвата в агенте.");
            }, 15_000);
        } catch (Exception e) { fail(e.getMessage()); }
    }

    /**
     * True only for the current capture's id, while it is not stopped and AgentState.sessionActive
     * holds. The activity and the service check it before each step.
     */
    static boolean pending(long requestId) {
        ProjectionCapture capture = current;
        return capture != null && capture.id == requestId && !capture.stopped && AgentState.sessionActive;
    }

    /**
     * Failures for an id other than the current one are dropped.
     */
    static void reject(long requestId, String reason) {
        ProjectionCapture capture = current;
        if (capture != null && capture.id == requestId) capture.fail(reason);
    }

    /**
     * A projection granted for a request that is no longer pending is stopped at once rather than
     * left running without an owner.
     */
    static void attach(long requestId, MediaProjection projection) {
        ProjectionCapture capture = current;
        if (capture == null || !pending(requestId)) {
            projection.stop();
            return;
        }
        capture.attach(projection);
    }

    /**
     * If the foreground service is destroyed while this request is live, this reports a stop
     * rather than a failure, unless something else already claimed the report, and then closes.
     */
    static void serviceDestroyed(long requestId) {
        ProjectionCapture capture = current;
        if (capture != null && capture.id == requestId && !capture.stopped
                && capture.reported.compareAndSet(false, true)) {
            capture.listener.stopped();
            capture.close();
        }
    }

    byte[] frame() {
        return latest;
    }

    /**
     * Each capture gets its own HandlerThread. initialize is posted so that all setup happens on
     * that thread.
     */
    private void attach(MediaProjection projection) {
        this.projection = projection;
        thread = new HandlerThread("agent-projection");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::initialize);
    }

    private void initialize() {
        try {
            // close can run between attach and initialize; in that case only cleanup runs, which
            // stops the projection and ends the thread.
            if (stopped) {
                cleanup();
                return;
            }
            PlatformAccess.Snapshot snapshot = PlatformAccess.snapshot(context);
            geometry = new DisplayChangeGuard(snapshot.width(), snapshot.height(), snapshot.rotation());
            // The longer side is scaled down to profile.maxSize and never up, and each side is
            // floored to an even value of at least 2. For example, 1080x2400 with maxSize 1280
            // gives a scale of about 0.5333, so 576x1280.
            float scale = Math.min(1f, (float) profile.maxSize() / Math.max(snapshot.width(), snapshot.height()));
            int width = Math.max(2, (int) (snapshot.width() * scale) / 2 * 2);
            int height = Math.max(2, (int) (snapshot.height() * scale) / 2 * 2);
            int dpi = context.getResources().getDisplayMetrics().densityDpi;
            // The projection's own stop is reported as stopped unless a stop or failure was
            // already reported.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (!stopped && reported.compareAndSet(false, true)) {
                        listener.stopped();
                        close();
                    }
                }
            }, handler);
            // JPEG mode: an RGBA ImageReader holding up to two images feeds image(), and the
            // scaled size is reported at once.
            if (jpeg) {
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                reader.setOnImageAvailableListener(this::image, handler);
                surface = reader.getSurface();
                listener.format(width, height);
            } else {
                // H.264 mode uses a surface-input baseline encoder with a key frame every second.
                // The repeat interval is one frame period in microseconds, so 30 fps gives 33333
                // µs and an unchanged screen still yields frames.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate());
                format.setInteger(MediaFormat.KEY_FRAME_RATE, profile.fps());
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000L / profile.fps());
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {}

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        try {
                            // Empty buffers are skipped, but the finally block still returns them
                            // to the codec.
                            if (stopped || info.size <= 0) return;
                            ByteBuffer buffer = codec.getOutputBuffer(index);
                            // A missing or oversized buffer becomes a failure through the catch
                            // below.
                            if (buffer == null || info.size > 2097120)
                                throw new IOException("Некорректный кадр кодека");
                            ((Buffer) buffer).position(info.offset);
                            ((Buffer) buffer).limit(info.offset + info.size);
                            // The bytes are copied out because the buffer goes back to the codec
                            // in finally.
                            byte[] bytes = new byte[info.size];
                            buffer.get(bytes);
                            // Codec-config packets carry no picture, so only real frame data marks
                            // the stream ready.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) ready = true;
                            RemoteAccess.lastFrameAt = System.currentTimeMillis();
                            listener.packet(info.presentationTimeUs,
                                    (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0,
                                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, bytes);
                        } catch (Exception e) { fail(e.getMessage()); }
                        finally { try { codec.releaseOutputBuffer(index, false); }
                            catch (Exception ignored) {} }
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        if (stopped) return;
                        // Reports the encoder's actual output size, which is read from the new
                        // format rather than the requested one.
                        listener.format(format.getInteger(MediaFormat.KEY_WIDTH),
                                format.getInteger(MediaFormat.KEY_HEIGHT));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // csd-0 and csd-1 are joined into one config packet with timestamp 0.
                        // duplicate leaves the format's own buffer positions untouched.
                        String[] keys = {"csd-0", "csd-1"};
                        for (String key : keys) {
                            ByteBuffer buffer = format.getByteBuffer(key);
                            if (buffer == null) continue;
                            ByteBuffer copy = buffer.duplicate();
                            byte[] bytes = new byte[copy.remaining()];
                            copy.get(bytes);
                            out.write(bytes, 0, bytes.length);
                        }
                        if (out.size() > 0) listener.packet(0, true, false, out.toByteArray());
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException error) {
                        fail("Кодек H.264: " + error.getDiagnosticInfo());
                    }
                }, handler);
                // MediaCodec needs this order: the input surface is created after configure and
                // before start.
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = codec.createInputSurface();
                codec.start();
            }
            // Mirrors the screen into the encoder or reader surface at the scaled size and device
            // density, with callbacks on the worker handler.
            display = projection.createVirtualDisplay("Display24 Remote", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
            rotationListener = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {}
                @Override
                public void onDisplayChanged(int id) {
                    // Bursts of changes to the default display collapse into one queued check,
                    // because any pending check is removed before posting.
                    if (!stopped && id == Display.DEFAULT_DISPLAY) {
                        handler.removeCallbacks(displayCheck);
                        handler.post(displayCheck);
                    }
                }
                @Override public void onDisplayRemoved(int id) {}
            };
            context.getSystemService(DisplayManager.class).registerDisplayListener(rotationListener, handler);
            // Polling every 300 ms runs alongside the listener, so geometry is checked even
            // without change events.
            handler.postDelayed(displayCheck, 300);
        } catch (Exception e) { fail(e.getMessage()); }
    }

    /**
     * Asks DisplayChangeGuard whether the current size and rotation count as a change. If so, it
     * notifies the listener and stops polling by not reposting; otherwise it checks again in 300
     * ms.
     */
    private void checkDisplay() {
        if (stopped) return;
        try {
            PlatformAccess.Snapshot snapshot = PlatformAccess.snapshot(context);
            if (geometry.changed(snapshot.width(), snapshot.height(), snapshot.rotation(), SystemClock.elapsedRealtime())) {
                listener.displayChanged();
                return;
            }
            handler.postDelayed(displayCheck, 300);
        } catch (Exception e) { fail(e.getMessage()); }
    }

    private void image(ImageReader imageReader) {
        if (stopped) return;
        long now = SystemClock.elapsedRealtime();
        // acquireLatestImage skips older queued images. try-with-resources closes the image even
        // when throttled, so the reader's two slots are freed.
        try (Image image = imageReader.acquireLatestImage()) {
            // Throttle: frames arriving sooner than jpegIntervalMs after the last encoded one are
            // dropped.
            if (image == null || now - lastJpeg < jpegIntervalMs) return;
            lastJpeg = now;
            Image.Plane plane = image.getPlanes()[0];
            // The bitmap is as wide as the row stride in pixels, so padded rows copy straight in.
            // For example, a 2560-byte stride with 4-byte pixels gives a 640-wide bitmap that is
            // then cropped to the image width.
            int rowPadding = plane.getRowStride() / plane.getPixelStride();
            int height = image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(rowPadding, height, Bitmap.Config.ARGB_8888);
            Bitmap cropped = null;
            try {
                ByteBuffer source = plane.getBuffer();
                // Sized to exactly the bitmap's byte count, rowStride × height, and rewound to 0
                // before copyPixelsFromBuffer reads it.
                ByteBuffer padded = ByteBuffer.allocate(plane.getRowStride() * height);
                padded.put(source);
                ((Buffer) padded).position(0);
                bitmap.copyPixelsFromBuffer(padded);
                cropped = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), height);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                cropped.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                latest = out.toByteArray();
                ready = true;
                RemoteAccess.lastFrameAt = System.currentTimeMillis();
            } finally {
                // createBitmap may return the source bitmap itself, so the crop is recycled only
                // when it is a separate object.
                if (cropped != null && cropped != bitmap) cropped.recycle();
                bitmap.recycle();
            }
        } catch (Exception e) { fail(e.getMessage()); }
    }

    /**
     * Only the first reporter wins; a null reason is replaced by a generic message.
     */
    private void fail(String reason) {
        if (stopped || !reported.compareAndSet(false, true)) return;
        listener.failed(reason == null ? "Не удалось запустить захват экрана" : reason);
        close();
    }

    /**
     * Runs once, guarded by stopped, and clears current so the static lookups stop matching. With
     * a worker, teardown is posted to it; before attach, any held projection is stopped and the
     * service request finished directly.
     */
    @Override
    public void close() {
        if (stopped) return;
        stopped = true;
        if (current == this) current = null;
        Handler worker = handler;
        if (worker != null) worker.post(this::cleanup);
        else {
            MediaProjection held = projection;
            if (held != null) held.stop();
            ProjectionService.finishRequest(id);
        }
    }

    /**
     * Tears down in order: display listener, virtual display, encoder, reader, projection, then
     * the service request, and finally the thread, on which this runs. The reader owns its
     * surface, so surface is only cleared there, while the encoder's input surface is released.
     */
    private void cleanup() {
        if (handler != null) handler.removeCallbacks(displayCheck);
        if (rotationListener != null) {
            context.getSystemService(DisplayManager.class).unregisterDisplayListener(rotationListener);
            rotationListener = null;
        }
        if (display != null) { display.release(); display = null; }
        if (codec != null) {
            // stop may throw if the codec never started or is in error; release still runs.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            codec = null;
        }
        if (reader != null) { reader.close(); reader = null; surface = null; }
        if (surface != null) { surface.release(); surface = null; }
        if (projection != null) { projection.stop(); projection = null; }
        ProjectionService.finishRequest(id);
        if (thread != null) { thread.quitSafely(); thread = null; }
    }
}
