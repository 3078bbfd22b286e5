package com.ixdalix.remote;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for the current focus line of an Android window dump. */
final class PlayerWindow {
    /**
     * The package must follow whitespace or "{" and precede "/component", e.g. "Window{1a2b u0
     * com.ixdalix.app/.MainActivity}" yields "com.ixdalix.app".
     */
    private static final Pattern PACKAGE = Pattern.compile("(?:\\s|\\{)([A-Za-z0-9_.]+)/[A-Za-z0-9_.$]+");

    static String focusedPackage(String currentFocusLine) {
        Matcher match = PACKAGE.matcher(currentFocusLine);
        // Only the first match is used. A line without a component, such as mCurrentFocus=null,
        // yields "".
        return match.find() ? match.group(1) : "";
    }
}
