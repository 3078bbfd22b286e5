/*
 * Stand-in for the panel's ADB daemon (adbd), a device. It listens on loopback with the real wire
 * protocol: a plain port (service.adb.tcp.port) that authorises RSA keys with AUTH, asking the
 * device owner (confirmKeys) about an unknown key, and a TLS port for wireless debugging that takes
 * only authorised client keys. shell: commands run for real in /bin/sh, with the Android tools
 * answered by ShellTools; sync: receives pushed files. The TLS port reaches the agent the way
 * Android announces it, through the WIRELESS_DEBUG_STATUS broadcast.
 */
package panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class AdbDaemon implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, STLS = 0x534c5453;
    static final int OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    /** Whether the device owner accepts a key that the agent offers. */
    public volatile boolean confirmKeys = true;
    private final Context context;
    private final ShellTools tools;
    private final ServerSocket plain, secure;
    private final SSLContext tls;
    private final Set<BigInteger> authorized = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private AdbDaemon(Context context) throws Exception {
        this.context = context;
        tools = new ShellTools(context);
        HeldCertificate identity = new HeldCertificate.Builder().rsa2048().commonName("adbd").build();
        X509TrustManager keys = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain == null || chain.length == 0 || !(chain[0].getPublicKey() instanceof RSAPublicKey key)
                        || !authorized.contains(key.getModulus()))
                    throw new CertificateException("Ключ не авторизован на устройстве");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("Server mode only");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {new HandshakeCertificates.Builder().heldCertificate(identity).build().keyManager()},
                new TrustManager[] {keys}, new SecureRandom());
        plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        secure = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        android.os.SystemProperties.set("service.adb.tcp.port", String.valueOf(plain.getLocalPort()));
        installShell(context);
        new File("/data/local/tmp").mkdirs();
        accept(plain, false);
        accept(secure, true);
    }

    /** The shell user's package with the rights that Android grants it. */
    private static void installShell(Context context) {
        android.content.pm.PackageInfo shell = new android.content.pm.PackageInfo();
        shell.packageName = "com.android.shell";
        shell.applicationInfo = new android.content.pm.ApplicationInfo();
        shell.applicationInfo.packageName = shell.packageName;
        shell.applicationInfo.uid = 2000;
        shell.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shell.requestedPermissions = new String[] {"android.permission.WRITE_SECURE_SETTINGS",
                "android.permission.WRITE_SETTINGS", "android.permission.INJECT_EVENTS",
                "android.permission.INSTALL_PACKAGES", "android.permission.FORCE_STOP_PACKAGES",
                "android.permission.REBOOT", "android.permission.SET_TIME", "android.permission.SET_TIME_ZONE"};
        shell.requestedPermissionsFlags = new int[shell.requestedPermissions.length];
        Arrays.fill(shell.requestedPermissionsFlags, android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context.getPackageManager()).installPackage(shell);
    }

    public static AdbDaemon start(Context context) throws Exception { return new AdbDaemon(context); }

    public int tlsPort() { return secure.getLocalPort(); }

    public ShellTools tools() { return tools; }

    /** Android's broadcast that wireless debugging runs (status 4) on the TLS port. */
    public void announce() {
        shadowOf((Application) context.getApplicationContext()).grantPermissions("android.permission.MANAGE_DEBUGGING");
        context.sendBroadcast(new Intent("com.android.server.adb.WIRELESS_DEBUG_STATUS")
                .putExtra("status", 4).putExtra("adb_port", tlsPort()));
    }

    private void accept(ServerSocket server, boolean secured) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    new Thread(() -> serve(socket, secured), "adbd-connection").start();
                } catch (IOException ended) { return; }
            }
        }, "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void close() throws IOException {
        closed = true;
        plain.close();
        secure.close();
        tools.close();
    }

    static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(message.array());
        out.flush();
    }

    record Message(int command, int arg0, int arg1, byte[] data) {}

    static Message read(InputStream in) throws IOException {
        byte[] raw = in.readNBytes(24);
        if (raw.length < 24) throw new EOFException();
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
        header.getInt();
        if (header.getInt() != ~command || length < 0 || length > 1 << 20) throw new IOException("bad header");
        byte[] data = in.readNBytes(length);
        if (data.length < length) throw new EOFException();
        return new Message(command, arg0, arg1, data);
    }

    private void serve(Socket socket, boolean secured) {
        try (Socket ignored = socket) {
            Message hello = read(socket.getInputStream());
            if (hello.command() != CNXN) return;
            if (secured) {
                write(socket.getOutputStream(), STLS, 0x01000000, 0, new byte[0]);
                if (read(socket.getInputStream()).command() != STLS) return;
                SSLSocket wrapped = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                wrapped.setUseClientMode(false);
                wrapped.setNeedClientAuth(true);
                wrapped.startHandshake();
                socket = wrapped;
            } else if (!authenticate(socket)) return;
            write(socket.getOutputStream(), CNXN, 0x01000001, 256 * 1024,
                    "device::ro.product.name=panel;features=shell_v2\0".getBytes(StandardCharsets.US_ASCII));
            int ids = 0;
            while (!closed) {
                Message open = read(socket.getInputStream());
                if (open.command() != OPEN) continue;
                Stream stream = new Stream(socket, ++ids, open.arg0());
                String service = new String(open.data(), StandardCharsets.UTF_8).replace("\0", "");
                // Only shell: and sync: are served, and any other service gets CLSE, whereas adbd
                // also serves others such as reboot: and exec:. A shell,v2: request, which adbd
                // answers with the framed protocol that its announced shell_v2 feature stands for,
                // is refused here as well.
                if (service.startsWith("shell:")) {
                    stream.okay();
                    shell(stream, service.substring(6));
                } else if (service.equals("sync:")) {
                    stream.okay();
                    sync(stream);
                } else write(socket.getOutputStream(), CLSE, 0, open.arg0(), new byte[0]);
            }
        } catch (Exception dropped) {
            // The agent closed the connection or failed the handshake.
        }
    }

    /** Signed tokens pass for authorised keys; an offered key waits for the owner's answer. */
    private boolean authenticate(Socket socket) throws Exception {
        while (true) {
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            write(socket.getOutputStream(), AUTH, 1, 0, token);
            Message reply = read(socket.getInputStream());
            if (reply.command() != AUTH) return false;
            if (reply.arg0() == 2) {
                for (BigInteger modulus : authorized) if (signed(modulus, token, reply.data())) return true;
            } else if (reply.arg0() == 3) {
                BigInteger modulus = modulus(reply.data());
                if (!confirmKeys) return false;
                authorized.add(modulus);
                return true;
            }
        }
    }

    private static boolean signed(BigInteger modulus, byte[] token, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] digestInfo = cipher.doFinal(signature);
            return digestInfo.length == 35 && Arrays.equals(Arrays.copyOfRange(digestInfo, 15, 35), token);
        } catch (Exception wrong) {
            return false;
        }
    }

    /** The modulus from ADB's key line: base64 of word count, n0inv, little-endian modulus, ... */
    private static BigInteger modulus(byte[] line) {
        String text = new String(line, StandardCharsets.US_ASCII);
        byte[] raw = Base64.getDecoder().decode(text.substring(0, text.indexOf(' ')));
        byte[] big = new byte[257];
        for (int index = 0; index < 256; index++) big[256 - index] = raw[8 + index];
        return new BigInteger(big);
    }

    /** One stream of a connection: payloads go out as WRTE and each waits for the agent's OKAY. */
    private static final class Stream {
        final Socket socket;
        final int local, remote;
        private final ByteArrayOutputStream input = new ByteArrayOutputStream();
        private int offset;
        boolean closed;

        Stream(Socket socket, int local, int remote) {
            this.socket = socket;
            this.local = local;
            this.remote = remote;
        }

        void okay() throws IOException { write(socket.getOutputStream(), OKAY, local, remote, new byte[0]); }

        void send(byte[] data) throws IOException {
            write(socket.getOutputStream(), WRTE, local, remote, data);
            while (!closed) {
                Message message = read(socket.getInputStream());
                if (message.command() == OKAY) return;
                if (message.command() == CLSE) closed = true;
                else if (message.command() == WRTE) { input.write(message.data()); okay(); }
            }
            throw new EOFException("closed by the agent");
        }

        /** Exactly count bytes of what the agent writes. */
        byte[] exact(int count) throws IOException {
            while (input.size() - offset < count) {
                Message message = read(socket.getInputStream());
                if (message.command() == CLSE) throw new EOFException();
                if (message.command() == WRTE) { input.write(message.data()); okay(); }
            }
            byte[] data = Arrays.copyOfRange(input.toByteArray(), offset, offset + count);
            offset += count;
            return data;
        }

        void close() throws IOException {
            if (!closed) write(socket.getOutputStream(), CLSE, local, remote, new byte[0]);
            closed = true;
        }
    }

    /** Runs the command in /bin/sh with the Android tools first on the path; output and errors together. */
    private void shell(Stream stream, String command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).directory(new File("/"));
        builder.environment().put("PATH", tools.directory() + ":" + builder.environment().get("PATH"));
        Process process = builder.start();
        try (InputStream output = process.getInputStream()) {
            byte[] chunk = new byte[65536];
            for (int read; (read = output.read(chunk)) > 0; ) stream.send(Arrays.copyOf(chunk, read));
            process.waitFor();
        } finally {
            process.destroy();
            stream.close();
        }
    }

    /** SEND "path,mode", DATA chunks and DONE write one file; QUIT ends the service. */
    private void sync(Stream stream) throws Exception {
        while (true) {
            String id = new String(stream.exact(4), StandardCharsets.US_ASCII);
            int length = ByteBuffer.wrap(stream.exact(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("QUIT")) { stream.close(); return; }
            // Only SEND and QUIT are handled here. adbd's sync service also takes requests such as
            // STAT, LIST and RECV, which end this stream with an IOException in this stub.
            if (!id.equals("SEND")) throw new IOException("unsupported sync request " + id);
            String target = new String(stream.exact(length), StandardCharsets.UTF_8);
            // The mode after the last comma is dropped, and so is the modification time that DONE
            // carries, whereas adbd applies both to the written file.
            File file = new File(target.substring(0, target.lastIndexOf(',')));
            String failure = null;
            OutputStream out = null;
            try { out = new FileOutputStream(file); } catch (IOException refused) { failure = refused.getMessage(); }
            try {
                while (true) {
                    String part = new String(stream.exact(4), StandardCharsets.US_ASCII);
                    int size = ByteBuffer.wrap(stream.exact(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (part.equals("DONE")) break;
                    byte[] data = stream.exact(size);
                    if (out != null) out.write(data);
                }
            } finally { if (out != null) out.close(); }
            byte[] reason = failure == null ? new byte[0] : failure.getBytes(StandardCharsets.UTF_8);
            stream.send(ByteBuffer.allocate(8 + reason.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((failure == null ? "OKAY" : "FAIL").getBytes(StandardCharsets.US_ASCII)).putInt(reason.length).put(reason).array());
        }
    }
}
