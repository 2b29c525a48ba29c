package com.evvitec.signer.common.utils;

import com.evvitec.common.utils.ByteArrayUtils;
import com.evvitec.common.utils.Hex;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class used to obfuscate passwords.
 */

public class PasswordObfuscation {

    // Middle part of the text the obfuscation key is derived from
    private static String signerPart = "Signer4";

    private static byte[] decrypt(SecretKey key, byte[] cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(cipherText);
    }

    /**
     * PKCS5 pads to the next multiple of 16 bytes, so a 5-byte password yields 16 bytes, or 32 hex
     * characters after encoding, and a 16-byte password yields 32 bytes.
     */
    private static byte[] encrypt(SecretKey key, byte[] message) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(message);
    }

    // AES-128 key taken from the first 16 bytes of a SHA-256 hash
    private static SecretKey obfuscationKey() throws Exception {
        final String passwordPart = "Password";
        final String obfuscatorPart = "Obfuscator";
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        byte[] hash = digester.digest((passwordPart + signerPart + obfuscatorPart).getBytes("UTF-8"));
        return new SecretKeySpec(ByteArrayUtils.copyOf(hash, 16), "AES");
    }

    /**
     * A null password fails with NullPointerException before any encryption takes place.
     */
    public static String obfuscatePassword(String password) throws Exception {
        return Hex.encode(encrypt(obfuscationKey(), password.getBytes("UTF-8")));
    }

    public static String deobfuscatePassword(String obfuscatedHexString) throws Exception {
        return new String(decrypt(obfuscationKey(), Hex.decode(obfuscatedHexString)), "UTF-8");
    }
}
