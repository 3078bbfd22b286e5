package com.ixdalix.remote;

import java.io.IOException;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/**
 * Addresses on the release server: each product's release.json and APKs lie under its package
 * name. The "com.ixdalix.remote.releases" property points a development build at another server.
 */
final class ReleaseEndpoints {
    private static String base() {
        return System.getProperty("com.ixdalix.remote.releases", "https://releases.signage.example");
    }

    /** A connection that follows no redirect and uses no cache, so only the server's own answer counts. */
    static HttpsURLConnection open(URI address) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) address.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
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
