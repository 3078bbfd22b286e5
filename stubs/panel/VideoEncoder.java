/*
 * Stand-in for the panel's hardware H.264 encoder behind MediaCodec, which Robolectric lacks. Its
 * input surface is fed by the display compositor (ScreenMirror); every frame is encoded for real
 * with JCodec, and the output reaches the codec's callback as Android's encoder hands it over: the
 * output format with SPS and PPS, a codec-config buffer, then frames marked as the encoder marks
 * them. Tests that encode register it with @Config(shadows = VideoEncoder.class).
 */
package panel;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaCodec.class)
public class VideoEncoder {
    @RealObject private MediaCodec codec;
    private final Map<Integer, ByteBuffer> outputs = new ConcurrentHashMap<>();
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private int width, height, next;
    private boolean configured;
    private ImageReader input;
    private HandlerThread thread;

    @Implementation
    protected void native_setup(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
        if (!nameIsType || !encoder || !MediaFormat.MIMETYPE_VIDEO_AVC.equals(name))
            throw new IllegalArgumentException("This panel offers only its H.264 encoder");
    }

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, IHwBinder descrambler, int flags) {
        for (int index = 0; index < keys.length; index++) {
            if (keys[index].equals(MediaFormat.KEY_WIDTH)) width = (Integer) values[index];
            if (keys[index].equals(MediaFormat.KEY_HEIGHT)) height = (Integer) values[index];
        }
    }

    @Implementation
    public Surface createInputSurface() {
        input = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        return input.getSurface();
    }

    @Implementation
    protected void native_start() {
        thread = new HandlerThread("panel-encoder");
        thread.start();
        input.setOnImageAvailableListener(this::encode, new Handler(thread.getLooper()));
    }

    @Implementation protected void native_stop() { if (thread != null) thread.quitSafely(); }

    @Implementation protected void native_release() { native_stop(); }

    /** Buffers are handed over one by one through the callback, never as an array. */
    @Implementation protected ByteBuffer[] getBuffers(boolean input) { throw new IllegalStateException(); }

    @Implementation protected ByteBuffer getBuffer(boolean input, int index) {
        ByteBuffer buffer = outputs.get(index);
        return input || buffer == null ? null : buffer.duplicate();
    }

    @Implementation protected void releaseOutputBuffer(int index, boolean render, boolean updatePts, long timeNs) {
        outputs.remove(index);
    }

    private void encode(ImageReader reader) {
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) return;
            // The buffer holds the pixels in the byte order of the compositor's bitmaps; a bitmap
            // reads them back as colours, as the agent's own JPEG path does.
            Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen.copyPixelsFromBuffer(image.getPlanes()[0].getBuffer());
            int[] colours = new int[width * height];
            screen.getPixels(colours, 0, width, 0, 0, width, height);
            screen.recycle();
            Picture rgb = Picture.create(width, height, ColorSpace.RGB);
            byte[] target = rgb.getPlaneData(0);
            for (int pixel = 0; pixel < colours.length; pixel++)
                for (int channel = 0; channel < 3; channel++)
                    target[pixel * 3 + channel] = (byte) ((colours[pixel] >> (16 - 8 * channel) & 0xff) - 128);
            Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
            ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
            EncodedFrame frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(width * height * 4));
            long pts = image.getTimestamp() / 1000;
            ByteArrayOutputStream parameters = new ByteArrayOutputStream(), slices = new ByteArrayOutputStream();
            Map<Integer, byte[]> sets = new HashMap<>();
            ByteBuffer data = frame.getData();
            byte[] stream = new byte[data.remaining()];
            data.get(stream);
            // Annex B: each NAL unit follows a 00 00 00 01 start code; type 7 is the SPS, 8 the PPS.
            for (int start = 0; start < stream.length; ) {
                int end = start + 4;
                while (end + 3 < stream.length && !(stream[end] == 0 && stream[end + 1] == 0 && stream[end + 2] == 0 && stream[end + 3] == 1)) end++;
                if (end + 3 >= stream.length) end = stream.length;
                int type = stream[start + 4] & 0x1f;
                (type == 7 || type == 8 ? parameters : slices).write(stream, start, end - start);
                if (type == 7 || type == 8) sets.put(type, java.util.Arrays.copyOfRange(stream, start, end));
                start = end;
            }
            if (!configured && sets.size() == 2) {
                configured = true;
                Map<String, Object> format = new HashMap<>();
                format.put(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                format.put(MediaFormat.KEY_WIDTH, width);
                format.put(MediaFormat.KEY_HEIGHT, height);
                format.put("csd-0", ByteBuffer.wrap(sets.get(7)));
                format.put("csd-1", ByteBuffer.wrap(sets.get(8)));
                post("CB_OUTPUT_FORMAT_CHANGE", 0, format);
                output(parameters.toByteArray(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
            }
            if (configured) output(slices.toByteArray(), frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, pts);
        } catch (Exception failed) {
            // An encoder that fails a frame drops it, as hardware does.
        }
    }

    private void output(byte[] data, int flags, long pts) throws Exception {
        int index = next++;
        outputs.put(index, ByteBuffer.wrap(data));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, pts, flags);
        post("CB_OUTPUT_AVAILABLE", index, info);
    }

    /** Hands an event to the codec's Java side, as the native codec does. */
    private void post(String kind, int index, Object payload) throws Exception {
        Method deliver = MediaCodec.class.getDeclaredMethod("postEventFromNative", int.class, int.class, int.class, Object.class);
        deliver.setAccessible(true);
        deliver.invoke(codec, constant("EVENT_CALLBACK"), constant(kind), index, payload);
    }

    private static int constant(String name) throws Exception {
        Field field = MediaCodec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }
}
