/*
 * Stand-in for the display compositor and its buffer queues (SurfaceFlinger), which Robolectric
 * lacks: a virtual display mirrors the screen (Device.screen) ten times a second into the
 * ImageReader behind its surface, whose listener then gets the frame as an RGBA_8888 image with its
 * bytes in the order this host's bitmaps keep them, so a reader takes them back through a bitmap.
 * Tests that capture the screen register both shadows with @Config.
 */
package panel;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenMirror {
    private static final Map<Surface, Reader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenMirror() {}

    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject private ImageReader reader;
        private final Surface surface = new Surface();
        private volatile ByteBuffer latest;
        private volatile long timestamp;
        private volatile ImageReader.OnImageAvailableListener listener;
        private volatile Handler handler;
        private volatile boolean closed;

        @Implementation protected Surface getSurface() {
            READERS.put(surface, this);
            return surface;
        }

        @Implementation protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        /**
         * Acquired images are never counted against maxImages, so the IllegalStateException that
         * Android throws when too many unclosed images are held never happens in this stub.
         */
        @Implementation protected Image acquireLatestImage() {
            ByteBuffer pixels = latest;
            latest = null;
            return pixels == null ? null : new Frame(reader.getWidth(), reader.getHeight(), timestamp, pixels);
        }

        /**
         * Android's acquireNextImage hands out the oldest queued image; this stub keeps one slot,
         * so it returns the newest frame and older ones are lost.
         */
        @Implementation protected Image acquireNextImage() { return acquireLatestImage(); }

        @Implementation protected void close() { closed = true; }

        /** A composed frame arrives in the queue and the listener hears of it on its handler. */
        void queue(android.graphics.Bitmap frame) {
            if (closed) return;
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            timestamp = System.nanoTime();
            latest = pixels;
            Handler target = handler;
            if (listener != null && target != null) target.post(() -> { if (!closed) listener.onImageAvailable(reader); });
        }
    }

    private static final class Frame extends Image {
        private final int width, height;
        private final long timestamp;
        private final ByteBuffer pixels;

        Frame(int width, int height, long timestamp, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.pixels = pixels;
        }

        /**
         * Always RGBA_8888, whatever format the reader was created with, unlike Android, where
         * images come in the reader's own format.
         */
        @Override public int getFormat() { return android.graphics.PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() {}
        @Override public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels.duplicate(); }
            }};
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @org.robolectric.annotation.RealObject private VirtualDisplay display;
        private final ScheduledExecutorService compositor = Executors.newSingleThreadScheduledExecutor();
        private volatile Surface surface;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, android.view.Display view, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, display, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(android.view.Display.class, view), ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            this.surface = surface;
            compositor.scheduleWithFixedDelay(this::compose, 100, 100, TimeUnit.MILLISECONDS);
        }

        @Implementation protected void setSurface(Surface surface) { this.surface = surface; }

        /**
         * Only the compositor stops; unlike Android's release, the virtual display itself is not
         * torn down.
         */
        @Implementation protected void release() { compositor.shutdownNow(); }

        private void compose() {
            Reader target = surface == null ? null : READERS.get(surface);
            if (target == null || target.closed) return;
            try {
                target.queue(Device.screen(target.reader.getWidth(), target.reader.getHeight()));
            } catch (RuntimeException busy) {
                // The window changed while it was drawn; the next frame follows.
            }
        }
    }
}
