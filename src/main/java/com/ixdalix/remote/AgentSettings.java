/*
 * Keeps the remote agent's configuration in a private SharedPreferences file and derives the
 * device identity and credentials from it. The constructor seeds a random uid and a nine-digit
 * device id once. The uid names an Android Keystore EC key pair, created on first use, that backs
 * publicKey and sign. save validates a JSON body and writes every field in one commit, replacing
 * the salt, PBKDF2 hash and credentials version when a new password arrives; verify re-derives
 * that hash to compare. The maintenance flag is tied to the boot counter recorded with it, under a
 * class-level lock shared by the mutators.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class AgentSettings {
    private final SharedPreferences preferences;
    private final Context context;

    AgentSettings(Context context) {
        // Only the application context is kept, so the instance does not pin the caller's
        // shorter-lived context; bootCount reads through it.
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("remote-agent", Context.MODE_PRIVATE);
        // Locking the class object rather than the instance keeps separate AgentSettings objects
        // over the same file from both seeding ids.
        synchronized (AgentSettings.class) {
            if (!preferences.contains("uid")) {
                SecureRandom random = new SecureRandom();
                // 100000000 + nextInt(900000000) lies in 100000000..999999999, so the device id
                // always has nine digits.
                preferences.edit()
                        .putString("uid", UUID.randomUUID().toString())
                        .putString("deviceId", String.valueOf(100000000 + random.nextInt(900000000)))
                        .commit();
            }
        }
    }

    // Создаётся при первом обращении и сохраняется до смены пароля.
    String credentialsVersion() {
        synchronized (AgentSettings.class) {
            // The && short-circuits, so commit runs only when the key is absent, and a failed
            // commit throws instead of returning an unsaved value.
            if (!preferences.contains("credentialsVersion") && !preferences
                    .edit().putString("credentialsVersion", UUID.randomUUID().toString()).commit()) {
                throw new IllegalStateException("Не удалось сохранить версию доступа");
            }
            return preferences.getString("credentialsVersion", "");
        }
    }

    String id() { return preferences.getString("deviceId", ""); }

    String uid() { return preferences.getString("uid", ""); }

    /**
     * The built-in address applies only until save first runs, because save always writes
     * serverUrl, even when it is empty.
     */
    String url() { return preferences.getString("serverUrl", "wss://remote.signage.example/agent"); }

    String pin() { return preferences.getString("serverKey", ""); }

    // Пустое значение означает, что адрес не задан.
    String dns() { return preferences.getString("developmentDnsAddress", ""); }

    /**
     * Computed on each call rather than stored; save removes any stored enabled key.
     */
    boolean enabled() {
        return ConnectionSetup.ready(url(), pin(), passwordConfigured());
    }

    /**
     * save writes the hash only together with its salt, so the presence of the hash also implies a
     * salt.
     */
    boolean passwordConfigured() { return preferences.contains("passwordHash"); }

    boolean autoLaunch() { return preferences.getBoolean("autoLaunchPlayer", true); }

    /**
     * Yields -1 both when the global counter is absent and when reading it throws; callers treat a
     * negative value as no counter.
     */
    private int bootCount() {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception error) {
            return -1;
        }
    }

    /**
     * With the flag on and no boot recorded, it records the current boot and stays on. Otherwise
     * MaintenancePolicy decides from the stored and current counts, and a negative answer clears
     * the flag through maintenance(false), which re-enters the same reentrant class lock.
     */
    boolean maintenance() {
        synchronized (AgentSettings.class) {
            if (!preferences.getBoolean("maintenance", false)) return false;

            int currentBootCount = bootCount();
            if (!preferences.contains("maintenanceBoot")) {
                preferences.edit().putInt("maintenanceBoot", currentBootCount).commit();
                return true;
            }
            if (MaintenancePolicy.active(true,
                    preferences.getInt("maintenanceBoot", -1), currentBootCount)) return true;
            maintenance(false);
            return false;
        }
    }

    void deviceBootCompleted() {
        // Без счётчика загрузок режим обслуживания после перезагрузки сбрасывается.
        if (bootCount() < 0) maintenance(false);
        else maintenance();
    }

    String connectionHint() {
        return ConnectionSetup.hint(url(), pin(), passwordConfigured());
    }

    int launchDelaySeconds() { return preferences.getInt("launchDelaySeconds", 5); }

    boolean recoverPlayer() {
        return preferences.getBoolean("autoRecoverPlayer", true);
    }

    /**
     * The current boot count is stamped on both enabling and disabling, so maintenance() later
     * compares against the boot where the flag last changed.
     */
    void maintenance(boolean value) {
        synchronized (AgentSettings.class) {
            preferences.edit()
                    .putBoolean("maintenance", value)
                    .putInt("maintenanceBoot", bootCount())
                    .commit();
        }
    }

    /**
     * Exposes the server key but never the password hash, salt, ids or credentials version.
     */
    JSONObject publicSettings() throws JSONException {
        return new JSONObject()
                .put("serverUrl", url())
                .put("serverKey", pin())
                .put("enabled", enabled())
                .put("autoLaunchPlayer", autoLaunch())
                .put("launchDelaySeconds", launchDelaySeconds())
                .put("developmentDnsAddress", dns())
                .put("autoRecoverPlayer", recoverPlayer());
    }

    /**
     * Missing fields fall back to the stored values, so a partial body changes only what it names;
     * an empty password keeps the current one. Every check runs before the editor is built, so a
     * rejected field writes nothing.
     */
    synchronized void save(JSONObject body) throws Exception {
        String address = body.optString("serverUrl", url()).trim();
        String key = body.optString("serverKey", pin()).trim();
        String password = body.optString("password", "");
        if (!address.isEmpty() && !ConnectionSetup.validUrl(address))
            throw new IllegalArgumentException(
                    "Укажите wss://домен/agent; порт добавляется при необходимости");
        if (!key.isEmpty() && !ConnectionSetup.validPin(key))
            throw new IllegalArgumentException("Укажите ключ сервера sha256/…");
        // Length is counted in UTF-16 chars; verify applies the same 256 cap.
        if (!password.isEmpty() && (password.length() < 8 || password.length() > 256))
            throw new IllegalArgumentException("Пароль должен содержать от 8 до 256 символов");

        String developmentDns = body.optString("developmentDnsAddress", dns()).trim();
        // Поле принимает только буквальный IPv4-адрес.
        if (!developmentDns.isEmpty() && !developmentDns.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}"))
            throw new IllegalArgumentException("Некорректный локальный адрес сервера");

        // The value stays an Object so LaunchDelay.valid can see non-numeric input; the later cast
        // to Number depends on that check having passed.
        Object rawDelay = body.has("launchDelaySeconds")
                ? body.get("launchDelaySeconds") : launchDelaySeconds();
        if (!LaunchDelay.valid(rawDelay))
            throw new IllegalArgumentException("Задержка запуска должна быть целым числом от 0 до 60 секунд");

        // Dropping any stored enabled key leaves enabled() as the only source of that value.
        SharedPreferences.Editor editor = preferences.edit()
                .putString("serverUrl", address)
                .putString("serverKey", key)
                .remove("enabled")
                .putBoolean("autoLaunchPlayer", body.optBoolean("autoLaunchPlayer", autoLaunch()))
                .putBoolean("autoRecoverPlayer", body.optBoolean("autoRecoverPlayer", recoverPlayer()))
                .putInt("launchDelaySeconds", ((Number) rawDelay).intValue())
                .putString("developmentDnsAddress", developmentDns);
        if (!password.isEmpty()) {
            // Новый пароль меняет версию доступа.
            editor.putString("credentialsVersion", UUID.randomUUID().toString());
            // Each new password gets a fresh 16-byte random salt, so equal passwords yield
            // different hashes.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            editor.putString("passwordSalt", b64(salt))
                  .putString("passwordHash", b64(derive(password, salt)));
        }
        if (!editor.commit()) throw new IllegalStateException("Не удалось сохранить настройки");
    }

    boolean verify(String password) throws Exception {
        // Returns false rather than throwing for a missing password setup, null or an over-long
        // input; the cap bounds PBKDF2 work on untrusted input.
        if (!passwordConfigured() || password == null || password.length() > 256) return false;
        byte[] expected = Base64.decode(preferences.getString("passwordHash", ""), Base64.NO_WRAP);
        byte[] actual = derive(password, Base64.decode(preferences.getString("passwordSalt", ""), Base64.NO_WRAP));
        // MessageDigest.isEqual takes time independent of where the bytes first differ.
        return MessageDigest.isEqual(actual, expected);
    }

    private byte[] derive(String password, byte[] salt) throws Exception {
        // 210000 iterations with a 256-bit length give a 32-byte hash; clearPassword in finally
        // wipes the spec's copy of the chars even on failure.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally { spec.clearPassword(); }
    }

    /**
     * The alias is bound to uid, so a given install reuses one P-256 signing key kept inside the
     * keystore; it is generated only when the alias is missing.
     */
    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "remote-" + uid();
        if (!store.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return store;
    }

    String publicKey() throws Exception {
        KeyStore store = keys();
        Certificate certificate = store.getCertificate("remote-" + uid());
        // getEncoded on the EC public key yields its X.509 SubjectPublicKeyInfo bytes, sent as
        // unwrapped Base64.
        return b64(certificate.getPublicKey().getEncoded());
    }

    String sign(String value) throws Exception {
        KeyStore store = keys();
        PrivateKey key = (PrivateKey) store.getKey("remote-" + uid(), null);
        // SHA256withECDSA matches the SHA-256 digest the key was generated with; the DER-encoded
        // signature covers the UTF-8 bytes of value.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        return b64(signature.sign());
    }

    /**
     * NO_WRAP avoids line breaks, and verify decodes with the same flag.
     */
    static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
}
