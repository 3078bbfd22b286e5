/*
 * Stand-in for the relay server with the operator's side of it: a WebSocket server on loopback over
 * TLS (okhttp's mockwebserver3). It challenges the agent, verifies the signature of its hello
 * against the public key the agent presents, and then passes what the operator (a run) sends to the
 * agent, and the agent's messages and frames back to the operator. Its certificate comes from a
 * test authority that the device is made to trust, as a real relay's comes from a public one.
 */
package panel;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.CertificatePinner;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONObject;

public final class Relay implements AutoCloseable {
    /** The name under which the relay is configured; the agent's DNS setting points it here. */
    public static final String HOST = "relay.signage.test";
    private static final HeldCertificate AUTHORITY = new HeldCertificate.Builder().certificateAuthority(0).build();

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate =
            new HeldCertificate.Builder().addSubjectAlternativeName(HOST).signedBy(AUTHORITY).build();
    private final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<ByteString> frames = new LinkedBlockingQueue<>();
    private volatile WebSocket agent;
    private volatile String nonce = "";
    /** The identity the agent introduced itself with, once its signature was verified. */
    public volatile JSONObject hello;

    private Relay() throws Exception {
        trustAuthority();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate, AUTHORITY.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!request.getUrl().encodedPath().equals("/agent")) return new MockResponse.Builder().code(404).build();
                return new MockResponse.Builder()
                        .addHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
                        .webSocketUpgrade(new Agent()).build();
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public static Relay start() throws Exception { return new Relay(); }

    /** The device trusts the relay's authority, as it trusts public ones. */
    private static synchronized void trustAuthority() throws Exception {
        File store = new File("target/relay-authority.p12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("relay", AUTHORITY.certificate());
        try (FileOutputStream out = new FileOutputStream(store)) { trusted.store(out, "relay".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relay");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The agent's server address for this relay. */
    public String url() { return "wss://" + HOST + ":" + server.getPort() + "/agent"; }

    /** The relay's key in the "sha256/…" form the agent's settings take. */
    public String pin() { return CertificatePinner.pin(certificate.certificate()); }

    /** Sends what the operator typed or scripted to the agent. */
    public void operator(JSONObject message) {
        WebSocket target = agent;
        if (target == null) throw new IllegalStateException("The agent is not connected");
        target.send(message.toString());
    }

    /** The agent's next message of that type within ten seconds; earlier ones of other types are passed over. */
    public JSONObject next(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (JSONObject message; (message = messages.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; )
            if (message.optString("type").equals(type)) return message;
        return null;
    }

    /** The agent's next binary frame within ten seconds. */
    public byte[] frame() throws InterruptedException {
        ByteString frame = frames.poll(10, TimeUnit.SECONDS);
        return frame == null ? null : frame.toByteArray();
    }

    @Override public void close() { server.close(); }

    private final class Agent extends WebSocketListener {
        @Override public void onOpen(WebSocket webSocket, Response response) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            nonce = Base64.getEncoder().encodeToString(random);
            try {
                webSocket.send(new JSONObject().put("type", "challenge").put("nonce", nonce)
                        .put("time", System.currentTimeMillis()).toString());
            } catch (Exception ignored) {}
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                if (message.optString("type").equals("hello")) {
                    if (!verified(message)) {
                        webSocket.send(new JSONObject().put("type", "refused").put("message", "Подпись агента не подтверждена").toString());
                        webSocket.close(1008, "signature");
                        return;
                    }
                    hello = message;
                    agent = webSocket;
                    webSocket.send(new JSONObject().put("type", "welcome").toString());
                }
                messages.add(message);
            } catch (Exception ignored) {}
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) { frames.add(bytes); }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(1000, null); }

        private boolean verified(JSONObject hello) {
            try {
                Signature check = Signature.getInstance("SHA256withECDSA");
                check.initVerify(KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(hello.getString("publicKey")))));
                check.update((nonce + "\n" + hello.getString("id") + "\n" + hello.getString("uid") + "\n"
                        + hello.getString("credentialsVersion")).getBytes(StandardCharsets.UTF_8));
                return check.verify(Base64.getDecoder().decode(hello.getString("signature")));
            } catch (Exception broken) {
                return false;
            }
        }
    }
}
