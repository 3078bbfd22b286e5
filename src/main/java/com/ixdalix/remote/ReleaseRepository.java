package com.ixdalix.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The releases offered on the server, read from each product's release.json. Reads are kept until
 * AgentState.updatesRequested asks for a fresh one or they are ten minutes old.
 */
final class ReleaseRepository {
    private static ReleaseRepository instance;
    private final Context context;
    private final Map<String, ReleaseCatalog.Release> offers = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Set<String> missing = new HashSet<>();
    private long checkedAt;

    private ReleaseRepository(Context context) { this.context = context.getApplicationContext(); }

    static synchronized ReleaseRepository get(Context context) {
        if (instance == null) instance = new ReleaseRepository(context);
        return instance;
    }

    /** Reads release.json without redirects or caches; only a 200 answer of at most 64 KiB counts. */
    private static ReleaseCatalog.Release fetch(String kind) throws Exception {
        HttpsURLConnection connection = ReleaseEndpoints.open(ReleaseEndpoints.release(kind));
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("Проверка обновлений – HTTP " + code);
            try (InputStream input = connection.getInputStream()) {
                byte[] body = input.readNBytes(64 * 1024 + 1);
                if (body.length > 64 * 1024) throw new IOException("release.json слишком велик");
                return ReleaseCatalog.parse(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } finally { connection.disconnect(); }
    }

    /** A fresh read of the product's release; it also clears an earlier missing mark. */
    synchronized ReleaseCatalog.Release forInstall(String kind) throws Exception {
        UpdateCoordinator.packageName(kind);
        try {
            ReleaseCatalog.Release release = fetch(kind);
            offers.put(kind, release);
            errors.remove(kind);
            missing.remove(kind);
            return release;
        } catch (Exception error) {
            errors.put(kind, error.getMessage());
            throw error;
        }
    }

    /** The server answered 404 for the offered APK; the release stays unavailable until a fresh read. */
    synchronized void artifactMissing(String kind) { missing.add(kind); }

    synchronized JSONObject status(String caller) throws Exception {
        if (AgentState.updatesRequested || checkedAt == 0 || System.currentTimeMillis() - checkedAt > 600_000) {
            AgentState.updatesRequested = false;
            checkedAt = System.currentTimeMillis();
            for (String kind : List.of("agent", "player")) {
                try { forInstall(kind); } catch (Exception ignored) {}
            }
        }
        JSONObject result = new JSONObject().put("caller", caller).put("checkedAt", checkedAt)
                .put("operation", UpdateCoordinator.get(context).status());
        for (String kind : List.of("agent", "player")) {
            JSONObject product = new JSONObject();
            PackageInfo installed = null;
            try {
                installed = context.getPackageManager().getPackageInfo(UpdateCoordinator.packageName(kind), 0);
                product.put("installedVersion", installed.versionName).put("installedBuild", installed.getLongVersionCode());
            } catch (PackageManager.NameNotFoundException ignored) {
                // A product not installed yet is offered as a first install.
            }
            ReleaseCatalog.Release offer = offers.get(kind);
            if (offer != null) {
                boolean newer = installed == null || offer.build() > installed.getLongVersionCode()
                        && ReleaseCatalog.compare(offer.version(), offer.build(), installed.versionName, installed.getLongVersionCode()) > 0;
                product.put("version", offer.version()).put("build", offer.build()).put("sizeBytes", offer.sizeBytes())
                        .put("missing", missing.contains(kind))
                        .put("updateAvailable", newer && !missing.contains(kind));
            }
            result.put(kind, product.put("error", errors.getOrDefault(kind, "")));
        }
        return result;
    }
}
