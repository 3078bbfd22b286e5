package com.ixdalix.remote;

final class LaunchDelay {
    /**
     * Whole seconds from 0 to 60. 5 and 5.0 pass; 5.5, "5", true and null do not.
     */
    static boolean valid(Object value) {
        if (!(value instanceof Number)) return false;
        double seconds = ((Number) value).doubleValue();
        return seconds == Math.rint(seconds) && seconds >= 0 && seconds <= 60;
    }
}
