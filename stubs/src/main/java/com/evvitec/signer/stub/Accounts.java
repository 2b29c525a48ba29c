/*
 * Stand-in for the signer server, for running the library on this machine: the policies, users,
 * keys and sessions it keeps in memory, read from its settings file.
 */
package com.evvitec.signer.stub;

import com.evvitec.common.utils.Hex;
import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class Accounts {

    static final class Policy {
        final long id;
        final String name;
        final AuthenticationLevel authLevel;
        final KeyLevel keyLevel;
        final boolean canSign;
        final boolean canDecrypt;
        final boolean enabled;

        /**
         * From "name, AuthenticationLevel, KeyLevel, flags", the flags among sign, decrypt, enabled.
         */
        Policy(long id, String[] fields) {
            this.id = id;
            name = fields[0];
            authLevel = AuthenticationLevel.valueOf(fields[1]);
            keyLevel = KeyLevel.valueOf(fields[2]);
            List<String> flags = flags(fields, 3);
            canSign = flags.contains("sign");
            canDecrypt = flags.contains("decrypt");
            enabled = flags.contains("enabled");
        }
    }

    static final class Key {
        final long id;
        final Policy policy;
        final KeyPair pair;
        byte[] certificate;
        String certificateText;
        /** The password-derived key a PASSWORD_ENCRYPTED key was made with, else null. */
        byte[] derivedKey;

        Key(long id, Policy policy, KeyPair pair) {
            this.id = id;
            this.policy = policy;
            this.pair = pair;
        }

        byte[] publicKey() {
            return pair.getPublic().getEncoded();
        }

        /**
         * The private key as a PKCS#8 EncryptedPrivateKeyInfo, PBES2 with AES-256 under the password.
         */
        byte[] export(String password) throws GeneralSecurityException, IOException {
            String algorithm = "PBEWithHmacSHA256AndAES_256";
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
            byte[] encrypted = cipher.doFinal(pair.getPrivate().getEncoded());
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2");
            parameters.init(cipher.getParameters().getEncoded());
            return new EncryptedPrivateKeyInfo(parameters, encrypted).getEncoded();
        }

        /**
         * data^d mod n, as many bytes as the modulus.
         */
        byte[] raise(byte[] data) throws Refused {
            RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
            BigInteger m = new BigInteger(1, data);
            if (m.compareTo(key.getModulus()) >= 0) {
                throw new Refused(UserErrorCodes.MALFORMED_COMMAND_PARAMETER);
            }
            byte[] raw = m.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
            int length = (key.getModulus().bitLength() + 7) / 8;
            byte[] out = new byte[length];
            int skip = Math.max(0, raw.length - length);
            System.arraycopy(raw, skip, out, length - (raw.length - skip), raw.length - skip);
            return out;
        }
    }

    /**
     * An authenticator token: the codes are not computed, each token accepts the one code its
     * settings give.
     */
    static final class Token {
        final String type;
        final String serial;
        final String code;

        Token(String type, String serial, String code) {
            this.type = type;
            this.serial = serial;
            this.code = code;
        }
    }

    static final class User {
        final String name;
        final boolean disabled;
        final boolean authenticator;
        boolean initialPassword;
        boolean mustChangePassword;
        int version;
        byte[] salt;
        BigInteger verifier;
        /** SHA-256 of the password, as a password change sends the previous one. */
        byte[] sha256Hash;
        final List<Key> keys = new ArrayList<>();
        final Map<String, Token> tokens = new TreeMap<>();

        /**
         * From "password, SRP version, flags", the flags among initial, mustchange, disabled and
         * authenticator.
         */
        User(String name, String[] fields) {
            this.name = name;
            List<String> flags = flags(fields, 2);
            initialPassword = flags.contains("initial");
            mustChangePassword = flags.contains("mustchange");
            disabled = flags.contains("disabled");
            authenticator = flags.contains("authenticator");
        }

        Key key(long id) throws Refused {
            for (Key key : keys) {
                if (key.id == id) {
                    return key;
                }
            }
            throw new Refused(UserErrorCodes.INSUFFICIENT_PRIVILEGES);
        }
    }

    static final class Session {
        final long id;
        final User user;
        final byte[] secret;
        /** The sequence number the next command carries; its reply carries one more. */
        int sequence;
        /** 1 password only, 2 two-factor, as SESSION_AUTH_LEVEL. */
        int authLevel = 1;
        /** The data and token serial of the last OATH-OCRA challenge, until an escalate uses them. */
        String challengeData;
        String challengeSerial;
        /** XORed into the secret once the reply to a successful escalate is sealed. */
        byte[] keyMaterial;

        Session(long id, User user, byte[] secret) {
            this.id = id;
            this.user = user;
            this.secret = secret;
        }
    }

    final StubSrp srp;
    final List<Policy> policies = new ArrayList<>();
    final Map<String, User> users = new TreeMap<>();
    final Map<Long, Session> sessions = new HashMap<>();
    private final AtomicLong keyIds = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** The Credentials Transport Key: OATH-TOTP and OATH-HOTP codes come encrypted under it. */
    final int ctkId = 1 + random.nextInt(Integer.MAX_VALUE - 1);
    final KeyPair ctk = generateKeyPair();

    /**
     * Reads policy.ID and user.NAME entries and gives every user one fresh key per policy.
     */
    Accounts(Properties settings) {
        srp = new StubSrp(Hex.decode(settings.getProperty("N")), Hex.decode(settings.getProperty("g")));
        Map<Long, Policy> byId = new TreeMap<>();
        for (String name : settings.stringPropertyNames()) {
            String[] fields = fields(settings.getProperty(name));
            if (name.startsWith("policy.")) {
                long id = Long.parseLong(name.substring("policy.".length()));
                byId.put(id, new Policy(id, fields));
            } else if (name.startsWith("user.")) {
                User user = new User(name.substring("user.".length()), fields);
                int version = Integer.parseInt(fields[1]);
                char[] password = fields[0].toCharArray();
                byte[] sha256Hash = sha256Hash(password);
                setPassword(user, version, version == 1 ? sha1Hash(user.name, password) : sha256Hash, sha256Hash);
                users.put(user.name, user);
            }
        }
        policies.addAll(byId.values());
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("token.")) {
                // token.<user>.<serial> = type, code
                String[] userAndSerial = name.substring("token.".length()).split("\\.", 2);
                String[] fields = fields(settings.getProperty(name));
                Token token = new Token(fields[0], userAndSerial[1], fields[1]);
                users.get(userAndSerial[0]).tokens.put(token.serial, token);
            }
        }
        List<KeyPair> pairs = IntStream.range(0, users.size() * policies.size()).parallel()
                .mapToObj(i -> generateKeyPair()).collect(Collectors.toList());
        int next = 0;
        for (User user : users.values()) {
            for (Policy policy : policies) {
                user.keys.add(new Key(keyIds.incrementAndGet(), policy, pairs.get(next++)));
            }
        }
    }

    /**
     * The CTK's public part as RSAKeyWithIdSimple reads it:
     * SEQUENCE { INTEGER id, SEQUENCE { INTEGER modulus, INTEGER publicExponent } }.
     */
    byte[] ctkData() {
        RSAPublicKey key = (RSAPublicKey) ctk.getPublic();
        byte[] rsa = der(0x30, der(0x02, key.getModulus().toByteArray()), der(0x02, key.getPublicExponent().toByteArray()));
        return der(0x30, der(0x02, BigInteger.valueOf(ctkId).toByteArray()), rsa);
    }

    private static byte[] der(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : values) {
            value.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.size() < 0x80) {
            out.write(value.size());
        } else {
            out.write(0x82);
            out.write(value.size() >> 8);
            out.write(value.size());
        }
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    Policy policy(long id) throws Refused {
        for (Policy policy : policies) {
            if (policy.id == id) {
                return policy;
            }
        }
        throw new Refused(UserErrorCodes.UNEXPECTED_COMMAND_PARAMETER);
    }

    /**
     * A new salt and verifier for the password hash of that SRP version.
     */
    void setPassword(User user, int version, byte[] passwordHash, byte[] sha256Hash) {
        user.version = version;
        user.salt = new byte[32];
        random.nextBytes(user.salt);
        user.verifier = srp.verifier(user.salt, passwordHash);
        user.sha256Hash = sha256Hash;
    }

    Key newKey(User user, Policy policy) {
        Key key = new Key(keyIds.incrementAndGet(), policy, generateKeyPair());
        user.keys.add(key);
        return key;
    }

    Session newSession(User user, byte[] secret) {
        long id;
        do {
            id = random.nextLong() & Long.MAX_VALUE;
        } while (id == 0 || sessions.containsKey(id));
        Session session = new Session(id, user, secret);
        sessions.put(id, session);
        return session;
    }

    /**
     * SRP version 2: SHA-256 of the UTF-8 password, as ClientSrp.createPasswordHash.
     */
    private static byte[] sha256Hash(char[] password) {
        return StubSrp.sha256(new String(password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SRP version 1: SHA-1 of the low bytes of the user name and password characters, as
     * ClientSrp.create33PasswordHash.
     */
    private static byte[] sha1Hash(String username, char[] password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (char c : username.toCharArray()) {
                md.update((byte) c);
            }
            for (char c : password) {
                md.update((byte) c);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] fields(String value) {
        String[] fields = value.split(",", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    private static List<String> flags(String[] fields, int from) {
        List<String> flags = new ArrayList<>();
        for (int i = from; i < fields.length; i++) {
            flags.addAll(Arrays.asList(fields[i].split("\\s+")));
        }
        return flags;
    }
}
