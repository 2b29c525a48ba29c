package com.evvitec.signer.sdk.user.crypto;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

/**
 * Class for handling of blind signatures
 */
public class BlindSignatures {

    private final Random rand;
    private final RSAPublicKey pubKey;

    /**
     * Holder of info to allow unblinding signature
     */
    public final class UnblindData {
        private final BigInteger random;

        private UnblindData(BigInteger random) {
            this.random = random;
        }
    }

    /**
     * Holder of the data needed for a blinded signature request and the unblinding data
     */
    public interface BlindSignatureData {
        byte[] getData();
        UnblindData getUnblindData();
    }

    /**
     * Constructor for verification of RSA signatures
     * @param publicKey encoded public key
     */
    public BlindSignatures(byte[] publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKey);
            this.pubKey = (RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
            this.rand = new SecureRandom();
        } catch (Exception e) {
            throw new RuntimeException("Cannot setup blind signatures");
        }
    }

    /**
     * Blind data prior to being signed
     * @param data the data to blind
     * @return info about blind data and unblind
     */
    public BlindSignatureData blindData(byte[] data) {
        // setup the blinding
        final BigInteger mod = pubKey.getModulus();
        final BigInteger exp = pubKey.getPublicExponent();

        // data must be encoded to be less than mod
        BigInteger intData = new BigInteger(1, data);
        if (intData.compareTo(mod) >= 0) throw new InvalidParameterException("data cannot be larger than modulus");

        BigInteger tmp;
        do {
            // select tmp which is invertible in Zn*
            tmp = new BigInteger(mod.bitLength(), rand);
        } while (tmp.equals(BigInteger.ZERO) || tmp.compareTo(mod) >= 0 || tmp.gcd(mod).compareTo(BigInteger.ONE) > 0);

        final BigInteger finalBlindValue = tmp;
        final BigInteger res = finalBlindValue.modPow(exp, mod).multiply(intData).mod(mod);

        return new BlindSignatureData() {
            public byte[] getData() {
                return serialiseGroupElement(res, mod);
            }

            public UnblindData getUnblindData() {
                return new UnblindData(finalBlindValue);
            }
        };
    }

    /**
     * Unblind a signature field obtained from signing the blinded data
     * @param signature the blinded signature
     * @param unblinder the unblind data
     * @return the unblinded signature
     */
    public byte[] unblindSignature(byte[] signature, UnblindData unblinder) {
        final BigInteger intSignature = new BigInteger(1, signature);
        final BigInteger mod = pubKey.getModulus();

        if (intSignature.compareTo(mod) >= 0) throw new InvalidParameterException("signature cannot be larger than modulus");

        BigInteger res = unblinder.random.modInverse(mod);
        res = intSignature.multiply(res).mod(mod);

        return serialiseGroupElement(res, mod);
    }

    private static byte[] serialiseGroupElement(BigInteger element, BigInteger modulus) {
        byte[] res = element.toByteArray();
        int expectedLength = ((modulus.bitLength() + 7) / 8);

        // leading 0 handling
        if (res.length < expectedLength) {
            byte[] newRes = new byte[expectedLength];
            System.arraycopy(res, 0, newRes, newRes.length - res.length, res.length);
            res = newRes;
        } else {
            if ((res.length == (expectedLength + 1)) && (res[0] == 0)) {
                byte[] newRes = new byte[expectedLength];
                System.arraycopy(res, 1, newRes, 0, expectedLength);
                res = newRes;
            }
        }
        return res;
    }
}
