package com.evvitec.signer.sdk.user.crypto;

import com.evvitec.common.utils.ByteArrayUtils;
import com.evvitec.crypto.conv.ConvException;
import com.evvitec.crypto.conv.ConvMech;
import com.evvitec.crypto.conv.ConvMode;
import com.evvitec.crypto.conv.ConvType;
import com.evvitec.crypto.pad.PadMode;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public class CryptoUtils {

    public static byte[] createSha256Digest(byte[]... data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] entry: data) {
                md.update(entry);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Hash algorithm not available", e);
        }
    }

    public static byte[] createSha1Digest(byte[]... data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] entry: data) {
                md.update(entry);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Hash algorithm not available", e);
        }
    }

    public static byte[] byteArrayXor(byte[] a, byte[] b) {
        byte[] c = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            c[i] = (byte) (a[i] ^ b[i]);
        return c;
    }

    /**
     * Create MAC on byte array using AES
     * @param keybytes the key to use
     * @param data data to MAC
     * @return the MAC
     */
    public static byte[] createMac(byte[] keybytes, byte[] data) {
        try {
            byte[] enc = ConvMech.conv_mes(ConvType.AES256, ConvMode.CBCE, PadMode.PKCS5, keybytes, new byte[16], data);
            return ByteArrayUtils.copyOfRange(enc, enc.length - 16, enc.length);
        } catch (ConvException e) {
            throw new RuntimeException("Not able to create AES MAC");
        }
    }

    /**
     * Encrypt byte array using AES
     * @param keybytes the key to use
     * @param data the data to encrypt
     * @return the encrypted data (AES-CBC)
     */
    public static byte[] encrypt(byte[] keybytes, byte[] data) {
        try {
            return ConvMech.conv_mes(ConvType.AES256, ConvMode.CBCE, PadMode.PKCS5, keybytes, new byte[16], data);
        } catch (Exception e) {
            throw new RuntimeException("Could not encrypt", e);
        }
    }

    /**
     * Decrypt byte array using AES
     * @param keybytes the key to use
     * @param data the data to decrypt
     * @return the decrypted data
     * @throws DecryptFailedException if decryption fails
     */
    public static byte[] decrypt(byte[] keybytes, byte[] data) throws DecryptFailedException {
        try {
            return ConvMech.conv_mes(ConvType.AES256, ConvMode.CBCD, PadMode.PKCS5, keybytes, new byte[16], data);
        } catch (Exception e) {
            throw new DecryptFailedException("Could not decrypt", e);
        }
    }

    /**
     * Encryption of byte array using RSA
     * @param data the data
     * @param key the key to encrypt with
     * @return RSA/ECB/PKCS1Padding encrypted data
     * @throws GeneralSecurityException
     */
    public static byte[] rsaEncrypt(byte[] data, Key key) throws GeneralSecurityException {
        Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkCipher.init(Cipher.ENCRYPT_MODE, key);
        return pkCipher.doFinal(data);
    }
}
