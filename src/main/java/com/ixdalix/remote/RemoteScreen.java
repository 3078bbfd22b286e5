package com.ixdalix.remote;

import android.content.Context;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Streams the screen of an operator's session. JPEG frames are taken from ProjectionCapture at the
 * AdaptiveJpeg cadence; H.264 packets come from H264Capture where the profile gives the platform
 * route, else from ProjectionCapture. Every frame goes out as one binary message: a kind byte
 * (0 JPEG, 1 codec config, 2 key frame, 3 frame), a 4-byte frame number, then the data. The
 * operator's acknowledgements feed AdaptiveJpeg or AdaptiveVideo.
 */
final class RemoteScreen implements ScreenCapture.Listener {
    private final Context context;
    private final Consumer<JSONObject> messages;
    private final Consumer<byte[]> frames;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final PointerScroll layout = new PointerScroll();
    /** Send time and size of each frame not yet acknowledged. */
    private final Map<Integer, long[]> unacknowledged = new ConcurrentHashMap<>();
    private ScreenCapture capture;
    private ScheduledFuture<?> sender;
    private AdaptiveJpeg jpeg;
    private AdaptiveVideo video;
    /** The tuning that video started from; another profile's tuning starts a new AdaptiveVideo. */
    private String videoTuning = "";
    private String codec = "";
    private byte[] lastJpeg;
    private int frame;

    RemoteScreen(Context context, Consumer<JSONObject> messages, Consumer<byte[]> frames) {
        this.context = context;
        this.messages = messages;
        this.frames = frames;
    }

    synchronized void start(String requested) {
        stop();
        codec = requested.equals("h264") ? "h264" : "jpeg";
        if (codec.equals("jpeg")) {
            if (jpeg == null) jpeg = new AdaptiveJpeg();
            ProjectionCapture projection = new ProjectionCapture(context, AdaptiveVideo.PROFILES[0], true, this);
            AdaptiveJpeg.Profile profile = jpeg.profile();
            projection.jpegOptions(profile.quality(), profile.intervalMs());
            capture = projection;
            sender = timer.scheduleWithFixedDelay(this::sendJpeg, 100, 100, TimeUnit.MILLISECONDS);
        } else {
            String tuning = RemoteAccess.videoTuning(context);
            if (video == null || !tuning.equals(videoTuning)) video = new AdaptiveVideo(VideoLaunch.initialQualityLevel(tuning));
            videoTuning = tuning;
            AdaptiveVideo.Profile profile = video.profile();
            AgentState.videoFps = profile.fps();
            AgentState.videoBitrate = profile.bitrate();
            capture = RemoteAccess.standard(context) ? new ProjectionCapture(context, profile, false, this)
                    : new H264Capture(context, profile, 0, this);
        }
        AgentState.videoCodec = codec;
        capture.start();
    }

    synchronized void stop() {
        if (sender != null) sender.cancel(false);
        sender = null;
        if (capture != null) capture.close();
        capture = null;
        lastJpeg = null;
        unacknowledged.clear();
        layout.reset();
    }

    private synchronized void sendJpeg() {
        if (!(capture instanceof ProjectionCapture projection)) return;
        byte[] image = projection.frame();
        if (image == null || image == lastJpeg) return;
        lastJpeg = image;
        send(0, image);
    }

    private synchronized void send(int kind, byte[] data) {
        int number = ++frame;
        unacknowledged.put(number, new long[] {SystemClock.elapsedRealtime(), data.length});
        frames.accept(ByteBuffer.allocate(5 + data.length).put((byte) kind).putInt(number).put(data).array());
    }

    /**
     * The operator received the frame: JPEG quality and cadence, or the H.264 level, follow how
     * long that took and how many frames are still on their way. A new H.264 level restarts the
     * capture at that level.
     */
    synchronized void ack(int number) {
        long[] sent = unacknowledged.remove(number);
        if (sent == null || capture == null) return;
        long now = SystemClock.elapsedRealtime();
        if (codec.equals("jpeg")) {
            jpeg.sample(now, now - sent[0], sent[1]);
            AdaptiveJpeg.Profile profile = jpeg.profile();
            ((ProjectionCapture) capture).jpegOptions(profile.quality(), profile.intervalMs());
            AgentState.videoLevel = jpeg.level();
        } else if (video.sample(now, now - sent[0], unacknowledged.size(), false)) {
            AgentState.videoLevel = video.level();
            start(codec);
        }
    }

    @Override public void format(int width, int height) {
        try {
            PlatformAccess.Snapshot screen = PlatformAccess.snapshot(context);
            AgentState.frameWidth = width;
            AgentState.frameHeight = height;
            AgentState.physicalWidth = screen.width();
            AgentState.physicalHeight = screen.height();
            AgentState.displayRotation = screen.rotation();
            messages.accept(new JSONObject().put("type", "format").put("codec", codec).put("width", width).put("height", height)
                    .put("layout", layout.layout(width, height, 0, screen.rotation(), screen.width(), screen.height())));
        } catch (Exception error) {
            failed(error.getMessage());
        }
    }

    @Override public void packet(long pts, boolean config, boolean keyFrame, byte[] data) {
        send(config ? 1 : keyFrame ? 2 : 3, data);
    }

    @Override public void failed(String message) {
        try { messages.accept(new JSONObject().put("type", "screen").put("error", message)); } catch (Exception ignored) {}
    }

    @Override public void stopped() {
        try { messages.accept(new JSONObject().put("type", "screen").put("stopped", true)); } catch (Exception ignored) {}
    }

    /** A rotated or resized display needs a capture of the new geometry. */
    @Override public void displayChanged() {
        timer.execute(() -> { synchronized (this) { if (capture != null) start(codec); } });
    }
}
