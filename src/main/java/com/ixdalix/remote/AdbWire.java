package com.ixdalix.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

/**
 * Client for this device's own ADB daemon on loopback. Every call opens its own connection and one
 * stream in it, so calls from different threads never share state.
 */
final class AdbWire {
    interface EndpointProvider {
        /** The TLS port, or 0 while none may be used. */
        int port() throws IOException;
        SSLContext tlsContext() throws IOException;
    }

    private static volatile EndpointProvider endpoints;

    static void setEndpointProvider(EndpointProvider provider) { endpoints = provider; }

    /** One stream to a device service. WRTE payloads are acknowledged with OKAY as they are read. */
    static final class Service {
        private final Socket socket;
        private final int remote;
        private final ByteArrayOutputStream unread = new ByteArrayOutputStream();
        private boolean ended;

        private Service(Socket socket, String service) throws IOException {
            this.socket = socket;
            AdbHandshake.write(socket.getOutputStream(), AdbHandshake.OPEN, 1, 0,
                    (service + "\0").getBytes(StandardCharsets.UTF_8));
            AdbHandshake.Message reply = AdbHandshake.read(socket.getInputStream());
            if (reply.command() != AdbHandshake.OKAY) {
                socket.close();
                throw new IOException("ADB: служба недоступна: " + service.replaceAll(":.*", ""));
            }
            remote = reply.arg0();
        }

        /** The next payload from the device, or null once it closed the stream. */
        private byte[] next() throws IOException {
            while (!ended) {
                AdbHandshake.Message message = AdbHandshake.read(socket.getInputStream());
                if (message.command() == AdbHandshake.CLSE) ended = true;
                else if (message.command() == AdbHandshake.WRTE) {
                    AdbHandshake.write(socket.getOutputStream(), AdbHandshake.OKAY, 1, remote, new byte[0]);
                    return message.data();
                }
            }
            return null;
        }

        /** Sends one payload and waits for the device's OKAY, keeping any data that arrives first. */
        private void send(byte[] data) throws IOException {
            AdbHandshake.write(socket.getOutputStream(), AdbHandshake.WRTE, 1, remote, data);
            while (true) {
                AdbHandshake.Message message = AdbHandshake.read(socket.getInputStream());
                if (message.command() == AdbHandshake.OKAY) return;
                if (message.command() == AdbHandshake.CLSE) throw new EOFException("ADB: поток закрыт устройством");
                if (message.command() == AdbHandshake.WRTE) {
                    unread.write(message.data());
                    AdbHandshake.write(socket.getOutputStream(), AdbHandshake.OKAY, 1, remote, new byte[0]);
                }
            }
        }

        byte[] exact(int count) throws IOException {
            while (unread.size() < count) {
                byte[] data = next();
                if (data == null) throw new EOFException("ADB: поток закрыт устройством");
                unread.write(data);
            }
            byte[] all = unread.toByteArray();
            unread.reset();
            unread.write(all, count, all.length - count);
            return java.util.Arrays.copyOf(all, count);
        }

        /** Everything the device sends until it closes the stream. */
        private byte[] rest() throws IOException {
            for (byte[] data; (data = next()) != null; ) unread.write(data);
            byte[] all = unread.toByteArray();
            unread.reset();
            return all;
        }

        /** Removes the read timeout, for streams that may stay quiet for long. */
        void allowIdle() throws IOException { socket.setSoTimeout(0); }

        /** Passes each output line to the consumer until the device closes the stream. */
        void drainLog(Consumer<String> consumer) throws IOException {
            StringBuilder line = new StringBuilder();
            for (byte[] data; (data = next()) != null; ) {
                for (char value : new String(data, StandardCharsets.UTF_8).toCharArray()) {
                    if (value != '\n') line.append(value);
                    else { consumer.accept(line.toString().trim()); line.setLength(0); }
                }
            }
            if (line.length() > 0) consumer.accept(line.toString().trim());
        }

        void close() throws IOException {
            try {
                if (!ended && !socket.isClosed())
                    AdbHandshake.write(socket.getOutputStream(), AdbHandshake.CLSE, 1, remote, new byte[0]);
            } finally { socket.close(); }
        }
    }

    private static Socket connect(int port, SSLContext tls, AdbHandshake.Identity identity) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 3000);
            socket.setSoTimeout(20_000);
            socket.setTcpNoDelay(true);
            return AdbHandshake.connect(socket, tls, identity);
        } catch (IOException error) {
            socket.close();
            throw error;
        } catch (Exception error) {
            socket.close();
            throw new IOException("ADB: " + error.getMessage(), error);
        }
    }

    private static Socket connect() throws IOException {
        EndpointProvider provider = endpoints;
        int port = provider == null ? 0 : provider.port();
        if (port <= 0) throw new IOException("ADB: системный доступ не подготовлен");
        return connect(port, provider.tlsContext(), null);
    }

    static Service open(String service) throws IOException {
        return new Service(connect(), service);
    }

    /** The command's output without its trailing line breaks. */
    static String text(String command) throws IOException {
        Service service = open("shell:" + command);
        try {
            return new String(service.rest(), StandardCharsets.UTF_8).replaceAll("[\\r\\n]+$", "");
        } finally { service.close(); }
    }

    static void push(String path, byte[] data) throws IOException {
        push(path, new ByteArrayInputStream(data));
    }

    static void push(String path, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) { push(path, in); }
    }

    /** The sync protocol: SEND "path,mode", DATA chunks of at most 64 KiB, DONE with the time. */
    private static void push(String path, InputStream in) throws IOException {
        Service service = open("sync:");
        try {
            service.send(sync("SEND", (path + ",33188").getBytes(StandardCharsets.UTF_8)));
            byte[] chunk = new byte[65536];
            for (int read; (read = in.readNBytes(chunk, 0, chunk.length)) > 0; )
                service.send(sync("DATA", java.util.Arrays.copyOf(chunk, read)));
            ByteBuffer done = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            done.put("DONE".getBytes(StandardCharsets.US_ASCII)).putInt((int) (System.currentTimeMillis() / 1000));
            service.send(done.array());
            String status = new String(service.exact(4), StandardCharsets.US_ASCII);
            int length = ByteBuffer.wrap(service.exact(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (!status.equals("OKAY")) {
                String reason = length > 0 && length < 4096 ? new String(service.exact(length), StandardCharsets.UTF_8) : status;
                throw new IOException("ADB: не удалось передать файл: " + reason);
            }
            service.send(sync("QUIT", new byte[0]));
        } finally { service.close(); }
    }

    private static byte[] sync(String id, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }

    /** Opens and closes an authorised connection, so a refusal reaches the caller as its message. */
    static void authorize() throws IOException {
        connect().close();
    }

    /**
     * Offers the identity to the daemon's plain TCP port (service.adb.tcp.port, 5555 by default) and
     * returns the shell's "id" once the key is accepted. A key accepted here is accepted over TLS too.
     */
    static String authorizeIdentity(AdbHandshake.Identity identity) throws Exception {
        int port = Integer.parseInt(android.os.SystemProperties.get("service.adb.tcp.port", "5555"));
        Service service = new Service(connect(port, null, identity), "shell:id");
        try {
            return new String(service.rest(), StandardCharsets.UTF_8).trim();
        } finally { service.close(); }
    }
}
