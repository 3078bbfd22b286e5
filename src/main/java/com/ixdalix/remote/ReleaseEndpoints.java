package com.ixdalix.remote;

import java.net.URI;

/**
 * Addresses on the release server: each product's release.json and APKs lie under its package
 * name. The "com.ixdalix.remote.releases" property points a development build at another server.
 */
final class ReleaseEndpoints {
    private static String base() {
        return System.getProperty("com.ixdalix.remote.releases", "https://releases.signage.example");
    }

    static URI release(String kind) {
        return URI.create(base() + "/" + UpdateCoordinator.packageName(kind) + "/release.json");
    }

    static URI installer(String kind, String filename) {
        if (!filename.matches("[A-Za-z0-9_][A-Za-z0-9._-]{0,127}\\.apk"))
            throw new IllegalArgumentException("Некорректное имя файла обновления");
        return URI.create(base() + "/" + UpdateCoordinator.packageName(kind) + "/" + filename);
    }
}
