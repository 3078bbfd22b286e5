/*
 * Stand-in for the Android Keystore provider ("AndroidKeyStore"), which Robolectric lacks. Keys are
 * made in software from the KeyGenParameterSpec given (RSA or EC, with its size or curve, subject
 * and validity) and kept in this process with a self-signed certificate from okhttp-tls.
 */
package panel;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HeldCertificate;

/**
 * Registers under the name AndroidKeyStore a key store and RSA and EC pair generators that share
 * one static alias map. Generating a pair stores its private key and a self-signed certificate
 * under the spec's alias, which the store's lookups, deletion and listing read.
 */
public final class AndroidKeyStore extends Provider {
    private record Entry(Key key, Certificate certificate, Date created) {}

    /**
     * Entries exist only in this process's memory and are shared by every Store, whereas Android's
     * keystore keeps them across process restarts.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Replaces a provider left by an earlier sandbox, whose classes this one cannot use. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    public abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override public void initialize(java.security.spec.AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                // Purposes, digests and authentication rules in the spec are ignored here, whereas
                // Android enforces them on the key.
                if (spec.getAlgorithmParameterSpec() != null) generator.initialize(spec.getAlgorithmParameterSpec());
                else if (spec.getKeySize() > 0) generator.initialize(spec.getKeySize());
                KeyPair pair = generator.generateKeyPair();
                String subject = spec.getCertificateSubject().getName();
                HeldCertificate.Builder certificate = new HeldCertificate.Builder().keyPair(pair)
                        .commonName(subject.startsWith("CN=") ? subject.substring(3) : spec.getKeystoreAlias());
                if (spec.getCertificateNotBefore() != null && spec.getCertificateNotAfter() != null)
                    certificate.validityInterval(spec.getCertificateNotBefore().getTime(), spec.getCertificateNotAfter().getTime());
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), certificate.build().certificate(), new Date()));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class RsaGenerator extends Generator { public RsaGenerator() { super("RSA"); } }

    public static final class EcGenerator extends Generator { public EcGenerator() { super("EC"); } }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            // Gives back the software private key with readable material, whereas Android's
            // keystore keys do not export their encoded form.
            return entry == null ? null : entry.key();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[] {entry.certificate()};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created();
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain[0], new Date()));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet())
                if (entry.getValue().certificate().equals(certificate)) return entry.getKey();
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
