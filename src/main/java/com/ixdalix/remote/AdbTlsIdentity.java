/*
 * Provides the ADB client identity from one RSA-2048 key pair kept in the Android keystore and
 * created on first use. sign, publicKey and context each call load first, which fills the key and
 * certificate fields once and reuses them afterwards. sign and publicKey pass the token or the
 * certificate's key to AdbKeyEncoding, while context wraps the same key in a TLS 1.3 client
 * context and caches it in tls.
 */
package com.ixdalix.remote;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class AdbTlsIdentity implements AdbHandshake.Identity {
    /**
     * Keystore alias, and the only alias the key manager offers; if the keystore lacks this alias,
     * load generates a new key pair under it.
     */
    private static final String ALIAS = "display24-local-adb-tls-v2";
    static final int VERSION = 2;
    private PrivateKey key;
    private X509Certificate certificate;
    private SSLContext tls;

    @Override
    public byte[] sign(final byte[] token) throws Exception {
        load();
        // NONEwithRSA pads its input with PKCS#1 v1.5 without hashing it, so the 35-byte
        // DigestInfo-plus-token block from signatureInput is signed as given. The DIGEST_NONE and
        // PKCS1 settings in load allow this.
        final Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(key);
        signature.update(AdbKeyEncoding.signatureInput(token));
        return signature.sign();
    }

    @Override
    public byte[] publicKey() throws Exception {
        load();
        // The certificate carries the generated pair's public half, a 2048-bit modulus with
        // exponent 65537, which is what publicKeyLine requires.
        return AdbKeyEncoding.publicKeyLine((RSAPublicKey) certificate.getPublicKey());
    }

    synchronized SSLContext context() throws Exception {
        // The context is built once; because the method is synchronized, concurrent first calls
        // still yield a single shared instance.
        if (tls != null) {
            return tls;
        }
        load();
        final X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            // Offers the keystore key only when the server accepts RSA; returning null sends no
            // client certificate.
            @Override public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
                for (final String type : keyTypes) {
                    if ("RSA".equals(type)) {
                        return ALIAS;
                    }
                }
                return null;
            }
            @Override public String[] getClientAliases(final String keyType, final Principal[] issuers) {
                return "RSA".equals(keyType) ? new String[] {ALIAS} : null;
            }
            @Override public X509Certificate[] getCertificateChain(final String alias) {
                return ALIAS.equals(alias) ? new X509Certificate[] {certificate} : null;
            }
            @Override public PrivateKey getPrivateKey(final String alias) {
                return ALIAS.equals(alias) ? key : null;
            }
            // This key manager supplies no server identity.
            @Override public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
                return null;
            }
            @Override public String[] getServerAliases(final String keyType, final Principal[] issuers) {
                return null;
            }
        };
        // The local ADB daemon presents a single self-signed RSA certificate.
        final X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                throw new CertificateException("Client mode only");
            }
            @Override public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                // Accepts only a one-certificate chain whose RSA key has at least 2048 bits, that
                // is currently valid and that verifies under its own key; a verify failure is
                // rethrown as CertificateException, so the handshake aborts.
                if (chain == null || chain.length != 1 || !(chain[0].getPublicKey() instanceof RSAPublicKey) ||
                        ((RSAPublicKey) chain[0].getPublicKey()).getModulus().bitLength() < 2048) {
                    throw new CertificateException("Invalid local ADB certificate");
                }
                try {
                    chain[0].checkValidity();
                    chain[0].verify(chain[0].getPublicKey());
                } catch (final GeneralSecurityException exception) {
                    throw new CertificateException("Invalid local ADB certificate", exception);
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                // Advertises no issuers, since acceptance rests on the checks in
                // checkServerTrusted rather than on a CA list.
                return new X509Certificate[0];
            }
        };
        final SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(new KeyManager[] {keys}, new TrustManager[] {trust}, new SecureRandom());
        tls = context;
        return context;
    }

    private synchronized void load() throws Exception {
        // key is assigned last, so a non-null key means certificate is set and the probe passed; a
        // failed load leaves both fields null, and the next call retries.
        if (key != null) {
            return;
        }
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The pair is generated only when the alias is missing. Digest NONE with PKCS1 padding
        // permits the signing in sign, and encryption padding NONE goes with the raw cipher probe
        // below.
        if (!store.containsAlias(ALIAS)) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(
                            2048, RSAKeyGenParameterSpec.F4))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                            KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setCertificateSubject(new X500Principal("CN=Display24 Remote ADB TLS"))
                    .setCertificateNotBefore(new Date(0))
                    .setCertificateNotAfter(new Date(4102444800000L))
                    .setUserAuthenticationRequired(false)
                    .build());
            generator.generateKeyPair();
        }
        final PrivateKey loadedKey = (PrivateKey) store.getKey(ALIAS, null);
        final X509Certificate loadedCertificate = (X509Certificate) store.getCertificate(ALIAS);
        if (loadedKey == null || !(loadedCertificate.getPublicKey() instanceof RSAPublicKey)) {
            throw new KeyStoreException("Invalid ADB TLS key");
        }
        // Probe that the key can perform a raw RSA private-key operation.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadedKey);
        final byte[] probe = new byte[256];
        // A block whose value is 1 is below any 2048-bit modulus, so doFinal accepts it; if the
        // operation throws, the fields stay unset.
        probe[255] = 1;
        cipher.doFinal(probe);
        key = loadedKey;
        certificate = loadedCertificate;
    }
}
