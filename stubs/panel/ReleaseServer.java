/*
 * Stand-in for the release server: HTTPS on loopback (okhttp's mockwebserver3) serving the files
 * a run puts under root(), each product's release.json and APKs under its package name, and 404
 * for anything else. The agent reaches it by the host name "localhost" through the
 * com.ixdalix.remote.releases setting, and trusts its certificate as the device would trust the
 * real server's.
 */
package panel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class ReleaseServer implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final Path root;

    private ReleaseServer() throws IOException {
        root = Files.createTempDirectory("releases");
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                Path file = root.resolve(request.getUrl().encodedPath().substring(1)).normalize();
                try {
                    if (!file.startsWith(root) || !Files.isRegularFile(file)) return new MockResponse.Builder().code(404).build();
                    return new MockResponse.Builder().body(new Buffer().write(Files.readAllBytes(file))).build();
                } catch (IOException error) {
                    return new MockResponse.Builder().code(500).build();
                }
            }
        });
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        System.setProperty("com.ixdalix.remote.releases", "https://localhost:" + server.getPort());
    }

    public static ReleaseServer start() throws IOException { return new ReleaseServer(); }

    /** Where the run puts the files: root()/<package name>/release.json and its APKs. */
    public Path root() { return root; }

    @Override public void close() { server.close(); }
}
