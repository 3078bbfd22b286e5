package com.ixdalix.remote;

/** A source of screen frames for a remote session. close() may be called at any time, also twice. */
interface ScreenCapture {
    void start();
    void close();

    interface Listener {
        /** The size of the frames that follow. */
        void format(int width, int height);
        /** One encoded H.264 packet; config marks SPS/PPS data, keyFrame an IDR frame. */
        void packet(long pts, boolean config, boolean keyFrame, byte[] data);
        void failed(String message);
        /** The capture was ended by Android or the user. */
        void stopped();
        /** The display geometry changed; a new capture is needed. */
        void displayChanged();
    }
}
