package com.ixdalix.remote;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

final class AdbKeyEncoding {
    // DER DigestInfo prefix for SHA-1, prepended to the token before raw RSA signing.
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    static byte[] signatureInput(final byte[] token) {
        if (token == null || token.length != 20) {
            throw new IllegalArgumentException("Invalid ADB authentication token");
        }
        final byte[] input = Arrays.copyOf(SHA1_INFO, SHA1_INFO.length + 20);
        System.arraycopy(token, 0, input, SHA1_INFO.length, 20);
        return input;
    }

    // Encodes the key in ADB's RSAPublicKey struct: word count, n0inv, modulus, R^2 mod n, exponent.
    static byte[] publicKey(final RSAPublicKey key) {
        final BigInteger modulus = key.getModulus();
        final BigInteger exponent = key.getPublicExponent();
        final BigInteger wordModulus = BigInteger.ONE.shiftLeft(32);
        if (modulus.bitLength() != 2048 || !modulus.testBit(0) || !exponent.equals(BigInteger.valueOf(65537))) {
            throw new IllegalArgumentException("ADB requires RSA-2048/F4");
        }
        final ByteBuffer output = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        output.putInt(64).putInt(wordModulus.subtract(modulus.mod(wordModulus).modInverse(wordModulus)).intValue());
        output.put(little(modulus)).put(little(BigInteger.ONE.shiftLeft(4096).mod(modulus))).putInt(exponent.intValue());
        return output.array();
    }

    private static byte[] little(final BigInteger value) {
        final byte[] raw = value.toByteArray();
        final byte[] output = new byte[256];
        for (int index = 0; index < Math.min(raw.length, output.length); ++index) {
            output[index] = raw[raw.length - 1 - index];
        }
        return output;
    }

    static byte[] publicKeyLine(final RSAPublicKey key) {
        final String line = Base64.getEncoder().encodeToString(publicKey(key)) +
                " Display24-Remote@android\u0000";
        return line.getBytes(StandardCharsets.US_ASCII);
    }
}
