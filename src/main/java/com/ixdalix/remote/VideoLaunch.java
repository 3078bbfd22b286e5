package com.ixdalix.remote;

/** Launch settings for the shell-started capture server. */
final class VideoLaunch {
    /**
     * The profile's videoTuning picks the AdaptiveVideo level a stream starts at: "standard" starts
     * at level 1, "low" at 0 for encoders that fall behind. Any other value is rejected.
     */
    static int initialQualityLevel(String tuning) {
        return switch (tuning) {
            case "standard" -> 1;
            case "low" -> 0;
            default -> throw new IllegalArgumentException("Неизвестная настройка видео");
        };
    }

    /**
     * The server writes the codec id, then 12-byte packet headers, to the abstract socket
     * "scrcpy_" + scid, which the caller opens. The agent's APK follows the server jar on the class
     * path. Paths are checked as BrightnessPolicy.classpath checks them, because they are spliced
     * unquoted into the command.
     */
    static String command(String apk, String jar, String scid, int maxSize, int fps, int bitrate, String tuning) {
        BrightnessPolicy.classpath(apk, jar);
        initialQualityLevel(tuning);
        if (!scid.matches("[0-9a-f]{8}") || maxSize < 2 || fps < 1 || bitrate < 1)
            throw new IllegalArgumentException("Некорректные параметры видеопотока");
        return "CLASSPATH=" + jar + ":" + apk + " app_process / com.genymobile.scrcpy.Server 5.0.1 scid=" + scid
                + " log_level=info video_codec=h264 audio=false control=false tunnel_forward=true"
                + " send_device_meta=false send_dummy_byte=false max_size=" + maxSize + " max_fps=" + fps
                + " video_bit_rate=" + bitrate;
    }
}
