package com.evvitec.crypto.conv;

import com.evvitec.crypto.pad.PadMode;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Conventional cipher operations on whole messages.
 */
public class ConvMech {

    /**
     * Encrypts or decrypts the whole message at once, e.g. AES256 CBCE PKCS5 encrypts with
     * AES/CBC/PKCS5Padding.
     */
    public static byte[] conv_mes(ConvType type, ConvMode mode, PadMode pad, byte[] key, byte[] iv, byte[] data)
            throws ConvException {
        try {
            if (key.length != type.getKeyLength()) {
                throw new InvalidKeyException("Key must be " + type.getKeyLength() + " bytes");
            }
            Cipher cipher = Cipher.getInstance(type.getAlgorithm() + "/" + mode.getMode() + "/" + pad.getPadding());
            cipher.init(mode.getCipherMode(), new SecretKeySpec(key, type.getAlgorithm()), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ConvException(type + " " + mode + " failed", e);
        }
    }
}
