/*
 * Builds signed test APKs and lays them out on a release server. signer() creates a PKCS12 key
 * once and returns its certificate as an Android Signature. apk() writes a minimal manifest,
 * packages it with aapt and signs it with jarsigner using that key. publish() stores the APK and a
 * release.json under the package's directory in the server root. The external tools run through
 * run(), which throws with the command and its combined output on a non-zero exit.
 */
package com.ixdalix.remote;

import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.json.JSONObject;

import panel.ReleaseServer;

/** Test data: APKs signed by the products' test key, and their release.json on the release server. */
final class Releases {
    /**
     * The keystore lives under target, so it is created once and reused by later tests and runs
     * until it is removed.
     */
    private static final File KEYS = new File("target/release-signer.p12");

    private Releases() {}

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so the failure text
        // includes both streams and the tool does not stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }

    /**
     * Synchronized so that concurrent callers cannot both run keytool on the same missing file.
     */
    static synchronized Signature signer() throws Exception {
        if (!KEYS.exists())
            run("keytool", "-genkeypair", "-keystore", KEYS.getPath(), "-storetype", "PKCS12", "-storepass", "release",
                    "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Release", "-validity", "3650");
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(KEYS)) { store.load(in, "release".toCharArray()); }
        // The certificate under the "release" alias is the one jarsigner uses, so every APK from
        // apk() matches this Signature.
        return new Signature(store.getCertificate("release").getEncoded());
    }

    /** A signed APK of the package at that version, built by aapt and signed by jarsigner. */
    static byte[] apk(String packageName, String version, long build) throws Exception {
        // Makes sure the keystore exists before jarsigner needs it.
        signer();
        Path directory = Files.createTempDirectory("apk");
        Files.writeString(directory.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + build + "\" android:versionName=\"" + version + "\">"
                + "<uses-sdk android:minSdkVersion=\"30\" /><application /></manifest>");
        String apk = directory.resolve("app.apk").toString();
        // aapt resolves the android: attributes in the manifest against the framework resources at
        // that path.
        run("aapt", "package", "-f", "-M", directory.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk);
        run("jarsigner", "-keystore", KEYS.getPath(), "-storetype", "PKCS12", "-storepass", "release", apk, "release");
        return Files.readAllBytes(Path.of(apk));
    }

    /** Publishes the APK and a release.json that names it, with its real size and hash unless given. */
    static void publish(ReleaseServer server, String packageName, String version, long build, byte[] apk, String sha256) throws Exception {
        Path directory = Files.createDirectories(server.root().resolve(packageName));
        // For example, package p at build 70 is stored as p-70.apk.
        String filename = packageName + "-" + build + ".apk";
        if (apk != null) Files.write(directory.resolve(filename), apk);
        StringBuilder hash = new StringBuilder();
        // A null apk writes no file but still writes a release.json, with size 1000 and the hash
        // of empty input; a given sha256 replaces the real hash, which lets a test publish a
        // mismatch.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk == null ? new byte[0] : apk))
            hash.append(String.format("%02x", value));
        Files.writeString(directory.resolve("release.json"), new JSONObject().put("version", version).put("build", build)
                .put("sizeBytes", apk == null ? 1000 : apk.length).put("sha256", sha256 != null ? sha256 : hash.toString())
                .put("filename", filename).toString());
    }
}
