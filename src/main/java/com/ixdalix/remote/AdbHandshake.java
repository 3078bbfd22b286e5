package com.ixdalix.remote;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * ADB transport messages and the connection handshake. Every message is a 24-byte little-endian
 * header (command, arg0, arg1, length, checksum, magic = ~command) followed by the payload.
 */
final class AdbHandshake {
    interface Identity {
        byte[] sign(byte[] token) throws Exception;
        byte[] publicKey() throws Exception;
    }

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, STLS = 0x534c5453;
    static final int OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_DATA = 256 * 1024;
    // AUTH arg0: the device sends a token, the host answers with a signature or its public key.
    static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;

    record Message(int command, int arg0, int arg1, byte[] data) {}

    static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        // Header and payload go out in one write, so no small segment waits for the other.
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum(data)).putInt(~command);
        out.write(message.put(data).array());
        out.flush();
    }

    /**
     * A zero checksum is accepted, because devices from protocol version 0x01000001 on stop
     * computing it. Any other value must match the payload.
     */
    static Message read(InputStream in) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(exact(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
        int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
        int length = header.getInt(), checksum = header.getInt(), magic = header.getInt();
        if (magic != ~command) throw new IOException("ADB: повреждён заголовок сообщения");
        if (length < 0 || length > MAX_DATA) throw new IOException("ADB: недопустимая длина сообщения");
        byte[] data = exact(in, length);
        if (checksum != 0 && checksum != checksum(data)) throw new IOException("ADB: неверная контрольная сумма");
        return new Message(command, arg0, arg1, data);
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        return sum;
    }

    static byte[] exact(InputStream in, int count) throws IOException {
        byte[] data = in.readNBytes(count);
        if (data.length != count) throw new EOFException("ADB: соединение закрыто");
        return data;
    }

    /**
     * Sends CNXN and follows the device until its own CNXN. STLS switches the socket to TLS with
     * the given context. AUTH is answered first with a signature of the token, then with the
     * public key, which the device owner must confirm; a device that closes after that refused it.
     */
    static Socket connect(Socket socket, SSLContext tls, Identity identity) throws Exception {
        write(socket.getOutputStream(), CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.US_ASCII));
        boolean signed = false, offered = false;
        while (true) {
            Message message;
            try {
                message = read(socket.getInputStream());
            } catch (EOFException closed) {
                if (offered) throw new IOException("ADB: устройство не подтвердило ключ агента");
                throw closed;
            }
            if (message.command() == CNXN) return socket;
            if (message.command() == STLS) {
                if (tls == null) throw new IOException("ADB: устройство требует защищённый канал");
                write(socket.getOutputStream(), STLS, STLS_VERSION, 0, new byte[0]);
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                secure.setUseClientMode(true);
                secure.startHandshake();
                socket = secure;
            } else if (message.command() == AUTH && message.arg0() == TOKEN && identity != null && !offered) {
                if (!signed) {
                    signed = true;
                    write(socket.getOutputStream(), AUTH, SIGNATURE, 0, identity.sign(message.data()));
                } else {
                    offered = true;
                    write(socket.getOutputStream(), AUTH, RSAPUBLICKEY, 0, identity.publicKey());
                }
            } else if (message.command() == AUTH) {
                throw new IOException("ADB: устройство не подтвердило ключ агента");
            } else {
                throw new IOException("ADB: неожиданный ответ устройства");
            }
        }
    }
}
