/*
 * Robolectric tests of screen capture through a consented MediaProjection, producing either JPEG
 * frames or H.264 packets, together with the adaptive quality rules and the display-change guard.
 * The consent helpers start a capture, take the permission activity it launches, put a blue window
 * on screen, and feed the consent dialog's result back. On consent they also run ProjectionService
 * by hand. A Recorder collects every listener callback as an ordered string so tests can check
 * both order and count.
 */
package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import panel.AdbDaemon;
import panel.Projection;
import panel.ScreenMirror;
import panel.VideoEncoder;

/** Screen capture through MediaProjection as JPEG frames or H.264 packets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenMirror.Reader.class, ScreenMirror.Display.class, VideoEncoder.class})
public class CaptureTest {
    /** Records what a capture reports, in order. */
    static final class Recorder implements ScreenCapture.Listener {
        /**
         * Synchronized because capture callbacks may arrive off the test thread while the test
         * reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /** The first codec config and the first key frame. */
        volatile byte[] config, key;
        @Override public void format(int width, int height) { events.add("format " + width + "x" + height); }
        /**
         * Keeps the first codec config and the first key frame separately, so the H.264 test can
         * decode them in order.
         */
        @Override public void packet(long pts, boolean config, boolean keyFrame, byte[] data) {
            if (config && this.config == null) this.config = data;
            if (keyFrame && key == null) key = data;
            events.add("packet" + (config ? " config" : "") + (keyFrame ? " key" : ""));
        }
        @Override public void failed(String message) { events.add("failed " + message); }
        @Override public void stopped() { events.add("stopped"); }
        @Override public void displayChanged() { events.add("displayChanged"); }
        /**
         * Locks the list because streaming a synchronizedList is not itself synchronized.
         */
        long count(String event) { synchronized (events) { return events.stream().filter(event::equals).count(); } }
    }

    private final Recorder listener = new Recorder();

    @Before public void setUp() throws Exception {
        Agent.reset();
        // Capture refuses to start outside an operator session, as the refused-request test shows.
        AgentState.sessionActive = true;
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** The panel's screen behind the dialog is blue; a frame whose red and blue are swapped reads red. */
    private static final int SCREEN = 0xff1428c5;

    private static void assertScreenBlue(int blue) {
        // Color.blue(SCREEN) is 0xc5, that is 197, so a blue value from 174 to 220 passes; the
        // tolerance absorbs JPEG and H.264 loss.
        assertTrue("blue " + blue, Math.abs(blue - Color.blue(SCREEN)) < 24);
    }

    /** Starts the capture and answers Android's consent dialog; returns the permission activity. */
    static ActivityController<ProjectionPermissionActivity> consent(ScreenCapture capture, Intent answer, int result) {
        // start() only launches the permission activity; nothing is captured until the dialog is
        // answered.
        capture.start();
        Intent permission = shadowOf(Agent.context()).getNextStartedActivity();
        ActivityController<ProjectionPermissionActivity> activity =
                Robolectric.buildActivity(ProjectionPermissionActivity.class, permission).setup();
        // Gives the capture a window filled with SCREEN to read, so the frame's colour can be
        // checked.
        Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView().setBackgroundColor(SCREEN);
        answer(activity, answer, result);
        return activity;
    }

    // Answers an already built permission activity with consent.
    static void consent(ActivityController<ProjectionPermissionActivity> activity, Intent answer) {
        answer(activity, answer, Activity.RESULT_OK);
    }

    /** Android's consent dialog answers, and on consent the agent's projection service starts. */
    private static void answer(ActivityController<ProjectionPermissionActivity> activity, Intent answer, int result) {
        // The permission activity asks for the system dialog with startActivityForResult; the test
        // takes that request and returns the chosen result for it.
        Intent dialog = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(dialog, result, answer);
        Intent service = shadowOf(Agent.context()).getNextStartedService();
        // Robolectric does not run a started service by itself, so on consent the service is built
        // and its start command is delivered; a refusal starts no service and leaves this null.
        if (service != null) Robolectric.buildService(ProjectionService.class, service).create().startCommand(0, 1);
    }

    @Test public void consentedCaptureDeliversJpegFramesUntilTheProjectionStops() throws Exception {
        // The true flag selects JPEG frames, which frame() exposes; the H.264 test passes false
        // and sees frame() stay null.
        ProjectionCapture capture = new ProjectionCapture(Agent.context(), AdaptiveVideo.PROFILES[1], true, listener);
        Projection projection = new Projection();
        ActivityController<ProjectionPermissionActivity> activity = consent(capture, Projection.consent(projection), Activity.RESULT_OK);
        assertTrue(activity.get().isFinishing());
        Agent.await(() -> capture.frame() != null);
        byte[] jpeg = capture.frame();
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertScreenBlue(Color.blue(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
        PlatformAccess.Snapshot screen = PlatformAccess.snapshot(Agent.context());
        // The first event reports the size rounded down to even numbers, so a height of 1081 would
        // be reported as 1080.
        assertEquals("format " + screen.width() / 2 * 2 + "x" + screen.height() / 2 * 2, listener.events.get(0));
        assertTrue(RemoteAccess.lastFrameAt > 0);

        projection.stop();
        Agent.await(() -> listener.count("stopped") == 1);
        // A second stop and a close must not report stopped again; the 500 ms idle lets any late
        // callback arrive before counting.
        projection.stop();
        capture.close();
        Agent.idle(500);
        assertEquals(1, listener.count("stopped"));
        assertEquals(0, listener.events.stream().filter(event -> event.startsWith("failed")).count());
    }

    @Test public void h264PacketsCarryTheEncodersConfigAndKeyFrameMarks() throws Exception {
        ProjectionCapture capture = new ProjectionCapture(Agent.context(), AdaptiveVideo.PROFILES[0], false, listener);
        consent(capture, Projection.consent(new Projection()), Activity.RESULT_OK);
        Agent.await(() -> listener.count("packet key") > 0);
        assertTrue(listener.count("packet config") > 0);
        // The codec config has to come before the first key frame, or a decoder cannot read it.
        assertTrue(listener.events.indexOf("packet config") < listener.events.indexOf("packet key"));
        ByteBuffer stream = ByteBuffer.allocate(listener.config.length + listener.key.length).put(listener.config).put(listener.key);
        // The 1920x1088 buffer covers 1080 lines rounded up to H.264's 16-pixel macroblocks.
        Picture frame = new H264Decoder().decodeFrame(stream.flip(), Picture.create(1920, 1088, ColorSpace.YUV420J).getData());
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        // The RGB plane is interleaved, so index times 3 plus 2 is the blue sample; JCodec keeps
        // samples as signed bytes shifted by 128, hence the +128.
        assertScreenBlue(rgb.getPlaneData(0)[(frame.getHeight() / 2 * frame.getWidth() + frame.getWidth() / 2) * 3 + 2] + 128);
        assertNull(capture.frame());
        capture.close();
    }

    @Test public void aRefusedOrStaleRequestFailsOnce() throws Exception {
        ProjectionCapture refused = new ProjectionCapture(Agent.context(), AdaptiveVideo.PROFILES[1], true, listener);
        consent(refused, null, Activity.RESULT_CANCELED);
        // A refusal yields exactly one failed event and no stopped event, and request 1 is no
        // longer pending.
        assertEquals(List.of("failed Захват экрана не разрешён Android"), listener.events);
        assertFalse(ProjectionCapture.pending(1));

        // Drops intents started earlier so they cannot be mistaken for this activity's.
        shadowOf(Agent.context()).clearNextStartedActivities();
        // Request 999 was never issued, so the activity finishes at once without opening the
        // dialog.
        ActivityController<ProjectionPermissionActivity> stale = Robolectric.buildActivity(ProjectionPermissionActivity.class,
                new Intent(Agent.context(), ProjectionPermissionActivity.class).putExtra("request", 999L)).setup();
        assertTrue(stale.get().isFinishing());
        assertNull(shadowOf(stale.get()).getNextStartedActivityForResult());

        AgentState.sessionActive = false;
        Recorder outside = new Recorder();
        new ProjectionCapture(Agent.context(), AdaptiveVideo.PROFILES[1], true, outside).start();
        // Outside a session start() fails at once: the event is there without waiting.
        assertEquals(List.of("failed Передача экрана доступна только в сеансе оператора"), outside.events);
    }

    @Test public void theShellCaptureServerFailsItsOwnCheckBecauseItIsNotShipped() throws Exception {
        try (AdbDaemon daemon = Agent.shell()) {
            new H264Capture(Agent.context(), AdaptiveVideo.PROFILES[1], 0, listener).start();
            Agent.await(() -> !listener.events.isEmpty());
            // Exactly one event: the failure, with no format or stopped after it.
            assertEquals(1, listener.events.size());
            assertTrue(listener.events.get(0), listener.events.get(0).startsWith("failed ") && listener.events.get(0).contains("scrcpy-server"));
        }
    }

    @Test public void qualityDropsFastAndRisesSlowly() {
        AdaptiveVideo video = new AdaptiveVideo();
        // The first two poor samples change nothing; the third, 200 ms after the first, lowers the
        // quality and leaves it at level 0.
        assertFalse(video.sample(6_000, 600, 1, false));
        assertFalse(video.sample(6_100, 600, 1, false));
        assertTrue(video.sample(6_200, 600, 1, false));
        assertEquals(0, video.level());
        // Rising needs twenty good samples: the first nineteen return false and the twentieth
        // moves up to level 1.
        for (int sample = 0; sample < 19; sample++) assertFalse(video.sample(40_000 + sample, 100, 0, false));
        assertTrue(video.sample(40_100, 100, 0, false));
        assertEquals(1, video.level());
        // Level 1 runs at 24 fps, and a limit of 10 lowers that to 10.
        assertEquals(24, new AdaptiveVideo(1, 60).profile().fps());
        assertEquals(10, new AdaptiveVideo(1, 10).profile().fps());

        // Three heavy samples drop from the starting profile to level 1, and a fourth at 2 600 ms
        // drops to level 0; fifteen light samples then raise it back to level 1.
        AdaptiveJpeg jpeg = new AdaptiveJpeg(300);
        assertEquals(new AdaptiveJpeg.Profile(60, 300), jpeg.profile());
        for (long now = 0; now < 3; now++) jpeg.sample(1_000 + now, 50, 200 * 1024);
        assertEquals(1, jpeg.level());
        jpeg.sample(2_600, 50, 200 * 1024);
        assertEquals(0, jpeg.level());
        for (int sample = 0; sample < 15; sample++) jpeg.sample(12_000 + sample, 10, 1024);
        assertEquals(1, jpeg.level());
    }

    @Test public void aDisplayChangeCountsOnlyOnceItHasSettled() {
        // A new size counts only once it has been seen for 300 ms: it is first seen at 1 000, 1
        // 299 is too early, and 1 300 reports it. It is reported only once, so 2 000 returns
        // false.
        DisplayChangeGuard guard = new DisplayChangeGuard(1920, 1080, 0);
        assertFalse(guard.changed(1920, 1080, 0, 0));
        assertFalse(guard.changed(1080, 1920, 1, 1_000));
        assertFalse(guard.changed(1080, 1920, 1, 1_299));
        assertTrue(guard.changed(1080, 1920, 1, 1_300));
        assertFalse(guard.changed(1080, 1920, 1, 2_000));
        DisplayChangeGuard flicker = new DisplayChangeGuard(1920, 1080, 0);
        assertFalse(flicker.changed(1080, 1920, 1, 0));
        // The 0x0 reading at 200 interrupts the new size, so its timer starts again at 400, and
        // 700 is the first time 300 ms has passed.
        assertFalse(flicker.changed(0, 0, 1, 200));
        assertFalse(flicker.changed(1080, 1920, 1, 400));
        assertFalse(flicker.changed(1080, 1920, 1, 600));
        assertTrue(flicker.changed(1080, 1920, 1, 700));
    }
}
