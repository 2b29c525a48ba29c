/*
 * Computes the client half of an SRP exchange over the group given by N and g, with the multiplier
 * k taken as SHA-256 of the raw N and g bytes. The caller runs doClientSideSrp to get a and A and
 * sends A. It then passes a, A, the host's B, the salt and a password hash to getClientSideSecret.
 * That call stores the shared secret K and the client proof M on the instance, which
 * getClientSideProof and verifyHostSideProof read, so it must run before either. getEncKey and
 * getMacKey turn a shared secret into two distinct keys.
 */
package com.evvitec.signer.sdk.user.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Client side of the SRP authentication protocol.
 */
public class ClientSrp {

    private final BigInteger N;
    private final BigInteger g;
    /**
     * k hashes the input byte arrays as given, so extra leading zero bytes in NVal or gVal change
     * k even though N and g stay the same.
     */
    private final BigInteger k;
    private final Random rand;

    /**
     * Both stay null until getClientSideSecret has run.
     */
    private byte[] clientSideProof;
    private byte[] K;

    public ClientSrp(byte[] NVal, byte[] gVal) {
        N = new BigInteger(1, NVal);
        g = new BigInteger(1, gVal);
        k = new BigInteger(1, CryptoUtils.createSha256Digest(NVal, gVal));

        rand = new SecureRandom();
    }

    public byte[] createPasswordHash(char[] password) {
        try {
            return CryptoUtils.createSha256Digest(new String(password).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot encode UTF-8 strings");
        }
    }

    /**
     * Each char keeps only its low 8 bits, so 'é' (U+00E9) becomes 0xE9 while 'ā' (U+0101) becomes
     * 0x01. The digest is SHA-1 over the username bytes followed directly by the password bytes,
     * with no separator.
     */
    public byte[] create33PasswordHash(String username, char[] password) {
        byte[] usernameBytes = new byte[username.length()];
        int i = 0;
        for (char ch: username.toCharArray()) {
            usernameBytes[i++] = (byte)(ch & 0xff);
        }
        byte[] passwordBytes = new byte[password.length];
        i = 0;
        for (char ch: password) {
            passwordBytes[i++] = (byte)(ch & 0xff);
        }
        return CryptoUtils.createSha1Digest(usernameBytes, passwordBytes);
    }

    /**
     * SHA-256 over 32 zero bytes, the UTF-8 password, then 32 more zero bytes. It differs from
     * createPasswordHash only by this zero padding.
     */
    public byte[] createPasswordDerivedKey(char[] password) {
        try {
            return CryptoUtils.createSha256Digest(
                    new byte[32],
                    new String(password).getBytes("UTF-8"),
                    new byte[32]);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot encode UTF-8 strings");
        }
    }

    /**
     * Holds the result of client SRP step 1
     */
    public interface SrpStep1Result {
        BigInteger getLittleA();
        byte[] getBigA();
    }

    /**
     * Step 1 of SRP protocol (generates client random a, and public A)
     *
     * @return SrpStep1Result
     */
    public SrpStep1Result doClientSideSrp() {
        final BigInteger a;
        final BigInteger A;

        // a is a 256-bit exponent from SecureRandom, chosen without regard to the size of N.
        a = new BigInteger(256, rand);
        A = g.modPow(a, N);

        return new SrpStep1Result() {
            public BigInteger getLittleA() {
                return a;
            }

            public byte[] getBigA() {
                // toByteArray is two's complement and adds a leading zero byte when the top bit is
                // set. Exactly these bytes must come back as AVal, because u and the proof hash
                // the encoding, not the number.
                return A.toByteArray();
            }
        };
    }

    public static class SrpException extends Exception {
        public SrpException(String message) {
            super(message);
        }
    }

    /**
     * Step 2 of protocol generate the client side proof
     * @param a the random private part a
     * @param AVal A from step 1
     * @param BVal B from host
     * @param salt the salt for the username
     * @param passwordHash the password hash
     * @return K the shared secret
     * @throws SrpException
     */
    public byte[] getClientSideSecret(String username, BigInteger a, byte[] AVal, byte[] BVal, byte[] salt, byte[] passwordHash) throws SrpException {
        // u = SHA-256(A bytes || B bytes), read as an unsigned integer.
        BigInteger u = new BigInteger(1, CryptoUtils.createSha256Digest(AVal, BVal));

        BigInteger x = new BigInteger(1, CryptoUtils.createSha256Digest(salt, passwordHash));

        BigInteger B = new BigInteger(1, BVal);

        // Once B < N holds, B mod N is zero only when B itself is zero.
        if (B.compareTo(N) >= 0) throw new SrpException("B >= N");
        if (B.mod(N).compareTo(BigInteger.ZERO) == 0) throw new SrpException("B is 0 (mod) N");
        // With u zero, the u*x term in the exponent vanishes and S would no longer depend on the
        // password.
        if (u.compareTo(BigInteger.ZERO) == 0) throw new SrpException("u == 0");

        // S = (B - k*g^x)^(a + u*x) mod N. BigInteger.mod never returns a negative value, so a
        // negative difference wraps around: with N=23, k*g^x mod N = 20 and B=5, -15 becomes 8.
        BigInteger S = k.multiply(g.modPow(x, N)).mod(N);
        S = B.subtract(S).mod(N);
        S = S.modPow(a.add(u.multiply(x)), N);

        // K hashes the two's-complement bytes of S, so a leading zero byte in that encoding
        // changes K.
        this.K = CryptoUtils.createSha256Digest(S.toByteArray());
        // H(N) XOR H(g); both digests are 32 bytes, so the lengths match.
        byte[] tmp = CryptoUtils.byteArrayXor(
                CryptoUtils.createSha256Digest(N.toByteArray()),
                CryptoUtils.createSha256Digest(g.toByteArray()));

        try {
            // M = H(H(N)^H(g) || H(username UTF-8) || salt || A || B || K).
            this.clientSideProof = CryptoUtils.createSha256Digest(
                    tmp,
                    CryptoUtils.createSha256Digest(username.getBytes("UTF-8")),
                    salt,
                    AVal,
                    BVal,
                    this.K);
        } catch (UnsupportedEncodingException e) {
            throw new SrpException("Failed to encode identity");
        }

        return this.K;
    }

    /**
     * Get the client side proof M in step 2
     * @return proof
     */
    public byte[] getClientSideProof() {
        return clientSideProof;
    }

    /**
     * Verify host side proof
     * @param AVal A from step 1
     * @param hostSideProof the host proof
     * @return true if verified
     */
    public boolean verifyHostSideProof(byte[] AVal, byte[] hostSideProof) {
        // The expected host proof is H(A || M || K), built from the state stored by
        // getClientSideSecret.
        byte[] expectedHostSideProof = CryptoUtils.createSha256Digest(
                AVal,
                this.clientSideProof,
                this.K);

        // Arrays.equals returns false for a null proof or one of a different length.
        return Arrays.equals(hostSideProof, expectedHostSideProof);
    }

    /**
     * The zero-filled pad here and the pad of ones in getMacKey give two different keys from one
     * shared secret.
     */
    public static byte[] getEncKey(byte[] sharedSecret) {
        byte[] pad = new byte[32];
        Arrays.fill(pad, (byte)0);
        return CryptoUtils.createSha256Digest(sharedSecret, pad);
    }

    public static byte[] getMacKey(byte[] sharedSecret) {
        byte[] pad = new byte[32];
        Arrays.fill(pad, (byte)1);
        return CryptoUtils.createSha256Digest(sharedSecret, pad);
    }
}
