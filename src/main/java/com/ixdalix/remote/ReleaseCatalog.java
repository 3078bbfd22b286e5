package com.ixdalix.remote;

import java.io.IOException;

import org.json.JSONObject;

/** One product's release.json: the version on offer and how to verify its APK. */
final class ReleaseCatalog {
    record Release(String version, long build, long sizeBytes, String sha256, String filename) {}

    /**
     * Every field is checked before use: the filename goes into a URL path and the hash is compared
     * with hex() output, so only lowercase hex passes.
     */
    static Release parse(JSONObject json) throws IOException {
        String version = json.optString("version");
        String sha256 = json.optString("sha256");
        String filename = json.optString("filename");
        Object build = json.opt("build"), size = json.opt("sizeBytes");
        if (!version.matches("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}") || !whole(build) || !whole(size)
                || ((Number) build).longValue() < 1 || ((Number) size).longValue() < 1
                || ((Number) size).longValue() > 1024L * 1024 * 1024 || !sha256.matches("[a-f0-9]{64}")
                || !filename.matches("[A-Za-z0-9_][A-Za-z0-9._-]{0,127}\\.apk"))
            throw new IOException("Некорректный release.json");
        return new Release(version, ((Number) build).longValue(), ((Number) size).longValue(), sha256, filename);
    }

    private static boolean whole(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue();
    }

    /**
     * Versions compare number by number, so 1.10 is newer than 1.9 and 1.2 equals 1.2.0; the build
     * decides between equal versions. Text after a number, as in "1.1-beta", is ignored, and a
     * missing version counts as 0.
     */
    static int compare(String version1, long build1, String version2, long build2) {
        String[] left = (version1 == null ? "0" : version1).split("\\."), right = (version2 == null ? "0" : version2).split("\\.");
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            int order = Long.compare(number(left, index), number(right, index));
            if (order != 0) return order;
        }
        return Long.compare(build1, build2);
    }

    private static long number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("^([0-9]{0,9}).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
