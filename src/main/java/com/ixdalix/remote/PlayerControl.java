package com.ixdalix.remote;

import android.content.Context;

import java.io.IOException;

final class PlayerControl {
    /**
     * Force-stops the player through the system shell, for example before its update. am prints
     * nothing on success, so any output is the refusal.
     */
    static void stop(Context context) throws IOException {
        String output = AdbWire.text("am force-stop --user current com.ixdalix.app");
        if (!output.isEmpty()) throw new IOException("Не удалось остановить плеер: " + output);
    }
}
