/*
 * Stand-in for the signer server, for running the library on this machine: the server side of
 * the session encryption that KeyStateHandler and CryptoUtils do on the client, and the
 * tag-length-value fields inside it.
 */
package com.evvitec.signer.stub;

import com.evvitec.crypto.conv.ConvException;
import com.evvitec.crypto.conv.ConvMech;
import com.evvitec.crypto.conv.ConvMode;
import com.evvitec.crypto.conv.ConvType;
import com.evvitec.crypto.pad.PadMode;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.protocol.UserProtocolCommandTag;
import com.evvitec.signer.api.user.protocol.UserProtocolResponseTag;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Frames a session's encrypted commands and replies. Both AES-256-CBC with a zero IV and the
 * CBC-MAC use keys derived from the session secret. open decrypts, checks the 16-byte MAC tail,
 * and requires a leading SEQUENCE_NUMBER field of length 4 that equals the expected number; seal
 * builds the same layout in reverse. Tlv writes fields with a 2-byte tag and a 4-byte length, and
 * Fields reads them back into a map, so a repeated tag keeps its last value.
 */
final class SessionCipher {

    private static final short SEQUENCE_NUMBER = UserProtocolCommandTag.SEQUENCE_NUMBER.getValue();

    /**
     * Undoes KeyStateHandler.encryptCommand: decrypts, checks the MAC and the sequence number, and
     * returns the fields that follow the sequence number.
     */
    static byte[] open(byte[] secret, int expectedSequence, byte[] data) throws GeneralSecurityException {
        byte[] maced = aes(ConvMode.CBCD, key(secret, 0), data);
        if (maced.length < 10 + 16) {
            throw new GeneralSecurityException("Command too short");
        }
        byte[] numbered = Arrays.copyOf(maced, maced.length - 16);
        if (!MessageDigest.isEqual(mac(secret, numbered), Arrays.copyOfRange(maced, numbered.length, maced.length))) {
            throw new GeneralSecurityException("MAC failed");
        }
        ByteBuffer header = ByteBuffer.wrap(numbered);
        if (header.getShort() != SEQUENCE_NUMBER || header.getInt() != 4 || header.getInt() != expectedSequence) {
            throw new GeneralSecurityException("Bad sequence number");
        }
        return Arrays.copyOfRange(numbered, 10, numbered.length);
    }

    /**
     * Encrypts a reply as getVerifiedResponse expects it: sequence number, fields, MAC.
     */
    static byte[] seal(byte[] secret, int sequence, byte[] fields) throws GeneralSecurityException {
        byte[] numbered = new Tlv().add(SEQUENCE_NUMBER, ByteBuffer.allocate(4).putInt(sequence).array())
                .addRaw(fields).toByteArray();
        byte[] mac = mac(secret, numbered);
        byte[] maced = Arrays.copyOf(numbered, numbered.length + mac.length);
        System.arraycopy(mac, 0, maced, numbered.length, mac.length);
        return aes(ConvMode.CBCE, key(secret, 0), maced);
    }

    /**
     * The last AES block of the CBC encryption under the MAC key, as CryptoUtils.createMac.
     */
    private static byte[] mac(byte[] secret, byte[] data) throws GeneralSecurityException {
        byte[] enc = aes(ConvMode.CBCE, key(secret, 1), data);
        return Arrays.copyOfRange(enc, enc.length - 16, enc.length);
    }

    /**
     * SHA-256(secret ‖ 32 bytes of pad): pad 0 gives the encryption key, 1 the MAC key.
     */
    private static byte[] key(byte[] secret, int pad) {
        byte[] padding = new byte[32];
        Arrays.fill(padding, (byte) pad);
        return StubSrp.sha256(secret, padding);
    }

    private static byte[] aes(ConvMode mode, byte[] key, byte[] data) throws GeneralSecurityException {
        try {
            return ConvMech.conv_mes(ConvType.AES256, mode, PadMode.PKCS5, key, new byte[16], data);
        } catch (ConvException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /**
     * Writes fields as a 2-byte tag, a 4-byte length and the value.
     */
    static final class Tlv {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Tlv add(short tag, byte[] value) {
            out.write(ByteBuffer.allocate(6).putShort(tag).putInt(value.length).array(), 0, 6);
            return addRaw(value);
        }

        Tlv addRaw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Tlv add(UserProtocolResponseTag tag, byte[] value) {
            return add(tag.getValue(), value);
        }

        Tlv add(UserProtocolResponseTag tag, Tlv container) {
            return add(tag, container.toByteArray());
        }

        Tlv addInt(UserProtocolResponseTag tag, int value) {
            return add(tag, ByteBuffer.allocate(4).putInt(value).array());
        }

        Tlv addLong(UserProtocolResponseTag tag, long value) {
            return add(tag, ByteBuffer.allocate(8).putLong(value).array());
        }

        Tlv addByte(UserProtocolResponseTag tag, int value) {
            return add(tag, new byte[] { (byte) value });
        }

        Tlv addString(UserProtocolResponseTag tag, String value) {
            return add(tag, value.getBytes(StandardCharsets.UTF_8));
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /**
     * Reads the fields of a command by tag; a missing or malformed field refuses the command.
     */
    static final class Fields {
        private final Map<Short, byte[]> values = new HashMap<>();

        Fields(byte[] data) throws Refused {
            ByteBuffer in = ByteBuffer.wrap(data);
            try {
                while (in.hasRemaining()) {
                    short tag = in.getShort();
                    byte[] value = new byte[in.getInt()];
                    in.get(value);
                    values.put(tag, value);
                }
            } catch (RuntimeException e) {
                throw new Refused(UserErrorCodes.MALFORMED_COMMAND_PARAMETER);
            }
        }

        byte[] optional(UserProtocolCommandTag tag) {
            return values.get(tag.getValue());
        }

        byte[] bytes(UserProtocolCommandTag tag) throws Refused {
            byte[] value = optional(tag);
            if (value == null) {
                throw new Refused(UserErrorCodes.MALFORMED_COMMAND_PARAMETER);
            }
            return value;
        }

        private ByteBuffer sized(UserProtocolCommandTag tag, int length) throws Refused {
            byte[] value = bytes(tag);
            if (value.length != length) {
                throw new Refused(UserErrorCodes.MALFORMED_COMMAND_PARAMETER);
            }
            return ByteBuffer.wrap(value);
        }

        byte getByte(UserProtocolCommandTag tag) throws Refused {
            return sized(tag, 1).get();
        }

        long getLong(UserProtocolCommandTag tag) throws Refused {
            return sized(tag, 8).getLong();
        }

        String getString(UserProtocolCommandTag tag) throws Refused {
            return new String(bytes(tag), StandardCharsets.UTF_8);
        }
    }
}
