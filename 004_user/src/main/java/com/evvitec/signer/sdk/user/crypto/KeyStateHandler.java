/*
 * Protects commands and checks responses with keys derived from a shared secret held in this
 * instance. Each call rebuilds the encryption and MAC keys through ClientSrp.getEncKey and
 * getMacKey, so updateSrpSecret affects every later message. A command gets a tag-length-value
 * sequence header, then a MAC taken as the last AES-CBC block, then AES encryption. A response
 * must carry the last command's sequence number plus one, and only then does the counter advance
 * by two.
 */
package com.evvitec.signer.sdk.user.crypto;

import com.evvitec.common.utils.ByteArrayUtils;
import com.evvitec.signer.api.user.protocol.UserProtocolCommandTag;
import com.evvitec.signer.api.user.protocol.UserProtocolResponseTag;

import java.util.Arrays;

/**
 * User session key state handler
 */
public class KeyStateHandler {

    private byte[] srpSecret;
    private int sequenceNumber;

    /**
     * Big-endian: 0x01020304 is written as 01 02 03 04 starting at offset i.
     */
    private void writeNetworkInt(byte[] data, int i, int value) {
        data[i + 0] = (byte) ((value >> 24) & 0xFF);
        data[i + 1] = (byte) ((value >> 16) & 0xFF);
        data[i + 2] = (byte) ((value >> 8) & 0xFF);
        data[i + 3] = (byte) (value & 0xFF);
    }

    /**
     * Masking with 0xff stops sign extension, so a byte of 0xFF adds 255 and not -1.
     */
    private static int readNetworkInt(byte[] data, int i) {
        return     ((0xff & data[i + 0]) << 24) |
                ((0xff & data[i + 1])<< 16) |
                ((0xff & data[i + 2]) << 8) |
                (0xff & data[i + 3]);
    }

    private static short getNetworkShort(byte[] data, int l) {
        return (short) (
                (0xff & data[l + 0]) << 8 |
                        (0xff & data[l + 1]));
    }

    private static void writeNetworkShort(byte[] data, int i, short value) {
        data[i + 0] = (byte) ((value >> 8) & 0xFF);
        data[i + 1] = (byte) (value & 0xFF);
    }

    /**
     * The caller's array itself is kept, so updateSrpSecret also changes the caller's copy.
     */
    public KeyStateHandler(byte[] srpSecret) {
        this.srpSecret = srpSecret;
        this.sequenceNumber = 0;
    }

    /**
     * Update key state by XOR-ing in key material
     * @param keyMaterial random bytes from key exchange
     */
    public void updateSrpSecret(byte[] keyMaterial) {
        // keyMaterial must be at least as long as srpSecret or an ArrayIndexOutOfBoundsException
        // is thrown; any extra bytes are ignored.
        for (int i = 0; i < srpSecret.length; i++) {
            srpSecret[i] = (byte) (srpSecret[i] ^ keyMaterial[i]);
        }
    }

    /**
     * Prepare a command for sending (prefixes the sequence number)
     * @param command the command to secure
     * @return the secured command
     */
    public byte[] encryptCommand(byte[] command) {
        byte[] encKey = ClientSrp.getEncKey(srpSecret);
        byte[] macKey = ClientSrp.getMacKey(srpSecret);
        // Header of 10 bytes: a 2-byte tag, a 4-byte length that is always 4, and a 4-byte
        // sequence number.
        byte[] numberedCommand = new byte[10 + command.length];
        writeNetworkShort(numberedCommand, 0,   UserProtocolCommandTag.SEQUENCE_NUMBER.getValue());
        writeNetworkInt(numberedCommand, 2, 4);
        // The counter is not advanced here. It starts at 0 and moves by 2 per verified response,
        // so commands carry 0, 2, 4 and responses 1, 3, 5.
        writeNetworkInt(numberedCommand, 6, sequenceNumber);
        System.arraycopy(command, 0, numberedCommand, 10, command.length);
        // The MAC covers the header and the command before encryption, and its 16 bytes are
        // appended.
        byte[] mac = CryptoUtils.createMac(macKey, numberedCommand);
        byte[] macedCommand = new byte[numberedCommand.length + 16];
        System.arraycopy(numberedCommand, 0, macedCommand, 0, numberedCommand.length);
        System.arraycopy(mac, 0, macedCommand, numberedCommand.length, mac.length);

        // With PKCS5 padding, a 6-byte command gives 32 plaintext bytes, which grow to 48 bytes of
        // ciphertext.
        return CryptoUtils.encrypt(encKey, macedCommand);
    }

    /**
     * Verify response from host and return response payload
     * @param response the secure response
     * @return the response payload
     * @throws DecryptFailedException (MAC errors also result in this exception)
     */
    public byte[] getVerifiedResponse(byte[] response) throws DecryptFailedException {
        byte[] encKey = ClientSrp.getEncKey(srpSecret);
        byte[] macKey = ClientSrp.getMacKey(srpSecret);
        // Padding or key errors surface here as DecryptFailedException.
        byte[] decrypted = CryptoUtils.decrypt(encKey, response);

        // The last 16 decrypted bytes are the MAC and the rest is the framed message.
        byte[] macedCommand = ByteArrayUtils.copyOf(decrypted, decrypted.length - 16);
        byte[] expectedMac = ByteArrayUtils.copyOfRange(decrypted, decrypted.length - 16, decrypted.length);
        byte[] actualMac = CryptoUtils.createMac(macKey, macedCommand);

        // A MAC mismatch uses the same exception as a decryption failure, so callers handle one
        // failure type.
        if (!Arrays.equals(expectedMac, actualMac)) {
            throw new DecryptFailedException("Mac failed");
        }

        int l = 0;
        // Parsing follows the header layout built in encryptCommand.
        int tag = getNetworkShort(macedCommand, l);
        l += 2;
        if (UserProtocolResponseTag.SEQUENCE_NUMBER.getValue() != tag) {
            throw new DecryptFailedException("Invalid response format");
        }
        int length = readNetworkInt(macedCommand, l);
        l += 4;
        if (4 != length) {
            throw new DecryptFailedException("Invalid response format");
        }
        int expectSequenceNumber = sequenceNumber + 1;
        int value = readNetworkInt(macedCommand, l);
        // On any failure the counter stays unchanged, so the same command number is expected to be
        // answered again.
        if (expectSequenceNumber != value) {
            throw new DecryptFailedException("Invalid response sequence, replay attack?");
        } else {
            sequenceNumber += 2;
        }

        // The payload follows the 10-byte header.
        return ByteArrayUtils.copyOfRange(macedCommand, l + 4, macedCommand.length);
    }

    /**
     * Get current sequence number
     * @return number
     */
    public int getSequenceNumber() {
        // This is the number the next command will carry.
        return sequenceNumber;
    }
}
