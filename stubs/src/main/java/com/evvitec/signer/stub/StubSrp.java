/*
 * Stand-in for the signer server, for running the library on this machine: the server side of
 * the SRP exchange, mirroring what ClientSrp computes on the client.
 */
package com.evvitec.signer.stub;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

final class StubSrp {

    private final BigInteger N;
    private final BigInteger g;
    private final BigInteger k;
    private final SecureRandom random = new SecureRandom();

    /**
     * The group as the hex in the settings decodes; k hashes those very bytes, as ClientSrp does.
     */
    StubSrp(byte[] NVal, byte[] gVal) {
        N = new BigInteger(1, NVal);
        g = new BigInteger(1, gVal);
        k = new BigInteger(1, sha256(NVal, gVal));
    }

    /**
     * v = g^x mod N with x = SHA-256(salt ‖ password hash).
     */
    BigInteger verifier(byte[] salt, byte[] passwordHash) {
        return g.modPow(new BigInteger(1, sha256(salt, passwordHash)), N);
    }

    /**
     * One logon: B for the client, then the session secret from the client's A.
     */
    final class Exchange {
        private final BigInteger v;
        private final BigInteger b = new BigInteger(256, random);
        final byte[] B;

        Exchange(BigInteger verifier) {
            v = verifier;
            B = k.multiply(v).add(g.modPow(b, N)).mod(N).toByteArray();
        }

        /**
         * K = SHA-256(S) with S = (A·v^u)^b mod N and u = SHA-256(A ‖ B) over the bytes as sent.
         */
        byte[] secret(byte[] AVal) {
            BigInteger u = new BigInteger(1, sha256(AVal, B));
            BigInteger S = new BigInteger(1, AVal).multiply(v.modPow(u, N)).mod(N).modPow(b, N);
            return sha256(S.toByteArray());
        }
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
