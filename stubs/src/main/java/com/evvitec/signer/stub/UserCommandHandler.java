/*
 * Stand-in for the signer server, for running the library on this machine: answers each user
 * protocol command (SRP logon, anonymous and encrypted commands) from the accounts it holds.
 */
package com.evvitec.signer.stub;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.message.AnonCommand;
import com.evvitec.signer.api.user.message.AnonCommandType;
import com.evvitec.signer.api.user.message.AnonResponse;
import com.evvitec.signer.api.user.message.CreateSessionResponse;
import com.evvitec.signer.api.user.message.MainCommand;
import com.evvitec.signer.api.user.message.MainResponse;
import com.evvitec.signer.api.user.message.SrpCommand;
import com.evvitec.signer.api.user.message.SrpResponse;
import com.evvitec.signer.api.user.message.UserCommand;
import com.evvitec.signer.api.user.message.UserCommandType;
import com.evvitec.signer.api.user.message.UserResponse;
import com.evvitec.signer.api.user.protocol.UserProtocolCommandTag;
import com.evvitec.signer.api.user.protocol.UserProtocolResponseTag;
import com.evvitec.signer.stub.Accounts.Key;
import com.evvitec.signer.stub.Accounts.Policy;
import com.evvitec.signer.stub.Accounts.Session;
import com.evvitec.signer.stub.Accounts.Token;
import com.evvitec.signer.stub.Accounts.User;
import com.evvitec.signer.stub.SessionCipher.Fields;
import com.evvitec.signer.stub.SessionCipher.Tlv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Answers each command under one lock, working on the users, keys and sessions held by Accounts.
 * An SRP logon opens a session whose secret comes from the exchange. Anonymous commands cover only
 * PING and GET_KEYS. Authenticated commands are opened at the session's current sequence, run by
 * execute and sealed at that sequence plus one, after which the sequence advances by two.
 * Escalation goes GET_CHALLENGE, then ESCALATE or ESCALATE_AND_DO: the challenge kept on the
 * session is checked by verifyCode and cleared by escalated. The key material is XORed into the
 * secret only after the reply is sealed, so that reply still uses the old secret and later traffic
 * uses the new one.
 */
final class UserCommandHandler {

    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();

    UserCommandHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    /**
     * One response for each command frame; commands run one at a time.
     */
    synchronized UserResponse handle(UserCommand command) throws IOException {
        switch (command.getCommandType()) {
        case SRP:
            return logon(SrpCommand.fromUserCommand(command));
        case ANONYMOUS:
            return anonymous(AnonCommand.fromUserCommand(command));
        case AUTHENTICATED:
            try {
                return encrypted(MainCommand.fromUserCommand(command));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        default:
            return new CreateSessionResponse(UserErrorCodes.COMMAND_DISABLED);
        }
    }

    private SrpResponse logon(SrpCommand command) {
        User user = accounts.users.get(command.getUsername());
        if (user == null) {
            return new SrpResponse(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        if (user.disabled) {
            return new SrpResponse(UserErrorCodes.USER_DISABLED);
        }
        StubSrp.Exchange exchange = accounts.srp.new Exchange(user.verifier);
        Session session = accounts.newSession(user, exchange.secret(command.getA()));
        return new SrpResponse(session.id, exchange.B, user.salt, user.initialPassword, user.mustChangePassword,
                user.version, user.authenticator);
    }

    private AnonResponse anonymous(AnonCommand command) {
        AnonCommandType type = AnonCommandType.findByCommandIdentifier((byte) command.getCommand());
        if (type == AnonCommandType.PING) {
            return new AnonResponse(UserErrorCodes.OK);
        }
        User user = accounts.users.get(command.getUsername());
        if (type != AnonCommandType.GET_KEYS || user == null) {
            return new AnonResponse(UserErrorCodes.UNEXPECTED_COMMAND_PARAMETER);
        }
        List<PolicyEntry> entries = new ArrayList<>();
        for (Policy policy : accounts.policies) {
            PolicyEntry entry = new PolicyEntry();
            entry.id = policy.id;
            entry.name = policy.name;
            entry.authLevel = policy.authLevel;
            entry.keyLevel = policy.keyLevel;
            entry.canSign = policy.canSign;
            entry.canDecrypt = policy.canDecrypt;
            entry.enabled = policy.enabled;
            entry.keys = new ArrayList<>();
            for (Key key : keysOf(user, policy)) {
                KeyEntry keyEntry = new KeyEntry();
                keyEntry.keyId = key.id;
                keyEntry.publicKey = key.publicKey();
                keyEntry.certificateBytes = key.certificate;
                keyEntry.displayText = key.certificateText;
                entry.keys.add(keyEntry);
            }
            entries.add(entry);
        }
        return new AnonResponse(UserErrorCodes.OK, entries);
    }

    /**
     * An unknown session or a command that fails to decrypt, verify or follow the sequence is
     * refused outside the encryption; any other refusal is the RETURN_CODE inside it.
     */
    private MainResponse encrypted(MainCommand command) throws GeneralSecurityException, IOException {
        Session session = accounts.sessions.get(command.getSessionId());
        if (session == null) {
            return new MainResponse(UserErrorCodes.NOT_LOGGED_IN);
        }
        byte[] content;
        try {
            content = SessionCipher.open(session.secret, session.sequence, command.getEncryptedContent());
        } catch (GeneralSecurityException e) {
            return new MainResponse(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        Tlv reply = new Tlv();
        try {
            Tlv fields = execute(session, new Fields(content));
            reply.addInt(UserProtocolResponseTag.RETURN_CODE, UserErrorCodes.OK.getErrorCode())
                    .addByte(UserProtocolResponseTag.SESSION_AUTH_LEVEL, session.authLevel)
                    .addRaw(fields.toByteArray());
        } catch (Refused refused) {
            reply.addInt(UserProtocolResponseTag.RETURN_CODE, refused.code.getErrorCode());
        }
        byte[] sealed = SessionCipher.seal(session.secret, session.sequence + 1, reply.toByteArray());
        session.sequence += 2;
        if (session.keyMaterial != null) {
            for (int i = 0; i < session.secret.length; i++) {
                session.secret[i] ^= session.keyMaterial[i];
            }
            session.keyMaterial = null;
        }
        return new MainResponse(sealed, MainResponse.VERSION_CURRENT);
    }

    private Tlv execute(Session session, Fields fields) throws Refused, GeneralSecurityException, IOException {
        User user = session.user;
        UserCommandType type = UserCommandType.findByCommandIdentifier(
                fields.getByte(UserProtocolCommandTag.COMMAND_ID));
        if (type == null) {
            throw new Refused(UserErrorCodes.UNEXPECTED_COMMAND_PARAMETER);
        }
        Tlv reply = new Tlv();
        switch (type) {
        case NOOP:
            break;
        case LOGOFF:
            accounts.sessions.remove(session.id);
            break;
        case ACTIVATE_ACCOUNT:
            byte[] activated = fields.bytes(UserProtocolCommandTag.SHA256_PASSWORD_HASH);
            accounts.setPassword(user, 2, activated, activated);
            user.initialPassword = false;
            break;
        case CHANGE_PASSWORD:
            if (!MessageDigest.isEqual(user.sha256Hash, fields.bytes(UserProtocolCommandTag.PREVIOUS_SHA256_PASSWORD_HASH))) {
                throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
            }
            byte[] changed = fields.bytes(UserProtocolCommandTag.SHA256_PASSWORD_HASH);
            accounts.setPassword(user, 2, changed, changed);
            user.mustChangePassword = false;
            break;
        case GET_KEYS:
            reply.add(UserProtocolResponseTag.POLICY_LIST, policyList(user));
            break;
        case EXPORT_KEY:
            Key exported = user.key(fields.getLong(UserProtocolCommandTag.KEY_ID));
            if (exported.policy.keyLevel != KeyLevel.EXPORTABLE) {
                throw new Refused(UserErrorCodes.INSUFFICIENT_PRIVILEGES);
            }
            reply.add(UserProtocolResponseTag.EXPORTED_KEY,
                    exported.export(fields.getString(UserProtocolCommandTag.EXPORT_KEY_FILE_PASSWORD)));
            break;
        case SET_CERTIFICATE:
            Key certified = user.key(fields.getLong(UserProtocolCommandTag.KEY_ID));
            if (certified.certificate != null) {
                throw new Refused(UserErrorCodes.KEY_ALREADY_HAS_CERTIFICATE);
            }
            String text = fields.getString(UserProtocolCommandTag.CERTIFICATE_DISPLAY_TEXT);
            certified.certificate = fields.bytes(UserProtocolCommandTag.CERTIFICATE);
            certified.certificateText = text;
            break;
        case CREATE_NEW_KEY:
            Policy policy = accounts.policy(fields.getLong(UserProtocolCommandTag.POLICY_ID));
            Key created = accounts.newKey(user, policy);
            if (policy.keyLevel == KeyLevel.PASSWORD_ENCRYPTED) {
                created.derivedKey = fields.optional(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY);
            }
            break;
        case DO_OPERATION:
            reply.add(UserProtocolResponseTag.SIGNATURE, operate(user, fields, session.authLevel));
            break;
        case LIST_TOKENS:
            StringBuilder types = new StringBuilder();
            StringBuilder serials = new StringBuilder();
            for (Token token : authenticator(user).tokens.values()) {
                types.append(types.length() == 0 ? "" : ":").append(token.type);
                serials.append(serials.length() == 0 ? "" : ":").append(token.serial);
            }
            reply.addString(UserProtocolResponseTag.TOKEN_TYPES_LIST, types.toString())
                    .addString(UserProtocolResponseTag.TOKEN_SERIAL_LIST, serials.toString());
            break;
        case GET_CHALLENGE:
            session.challengeData = null;
            session.challengeSerial = null;
            Token challenged = token(user, fields);
            reply.addString(UserProtocolResponseTag.AUTHENTICATION_CHALLENGE_ID, Long.toHexString(random.nextLong()));
            if (challenged.type.equals("OATH-OCRA")) {
                session.challengeData = String.format("%08d", random.nextInt(100000000));
                session.challengeSerial = challenged.serial;
                reply.addString(UserProtocolResponseTag.AUTHENTICATION_CHALLENGE_DATA, session.challengeData);
            }
            break;
        case ESCALATE:
            escalated(session, verifyCode(session, fields));
            break;
        case ESCALATE_AND_DO:
            byte[] keyMaterial = verifyCode(session, fields);
            reply.add(UserProtocolResponseTag.SIGNATURE, operate(user, fields, 2));
            escalated(session, keyMaterial);
            break;
        default:
            throw new Refused(UserErrorCodes.COMMAND_DISABLED);
        }
        return reply;
    }

    /**
     * Signs or decrypts: the data raised to the key's private exponent, if the key's policy allows
     * the operation at the session's level and, for a key made with a password, the same
     * password-derived key comes along.
     */
    private byte[] operate(User user, Fields fields, int authLevel) throws Refused {
        Key key = user.key(fields.getLong(UserProtocolCommandTag.KEY_ID));
        boolean isSignature = fields.getByte(UserProtocolCommandTag.IS_SIGNATURE) != 0;
        Policy policy = key.policy;
        if (!(isSignature ? policy.canSign : policy.canDecrypt)
                || (policy.authLevel == AuthenticationLevel.TWO_FACTOR && authLevel < 2)) {
            throw new Refused(UserErrorCodes.INSUFFICIENT_PRIVILEGES);
        }
        if (key.derivedKey != null
                && !MessageDigest.isEqual(key.derivedKey, fields.optional(UserProtocolCommandTag.SHA256_PASSWORD_DERIVED_KEY))) {
            throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        return key.raise(fields.bytes(UserProtocolCommandTag.SIGNATURE_DATA));
    }

    private static User authenticator(User user) throws Refused {
        if (!user.authenticator) {
            throw new Refused(UserErrorCodes.AUTHENTICATOR_DISABLED);
        }
        return user;
    }

    /**
     * The user's token of the serial and type the command names.
     */
    private static Token token(User user, Fields fields) throws Refused {
        Token token = authenticator(user).tokens.get(fields.getString(UserProtocolCommandTag.TOKEN_SERIAL));
        if (token == null || !token.type.equals(fields.getString(UserProtocolCommandTag.TOKEN_TYPE))) {
            throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        return token;
    }

    /**
     * Checks the one-time code in TOKEN_CREDENTIALS (the code's UTF-8 bytes and a 32-byte salt,
     * under the CTK for OATH-TOTP and OATH-HOTP) and returns the key material
     * AuthenticatorUtils.getKeyMaterial computes from them and any OCRA challenge data.
     */
    private byte[] verifyCode(Session session, Fields fields) throws Refused {
        Token token = token(session.user, fields);
        if (session.challengeSerial != null && !session.challengeSerial.equals(token.serial)) {
            throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        byte[] credentials = fields.bytes(UserProtocolCommandTag.TOKEN_CREDENTIALS);
        if (token.type.equals("OATH-TOTP") || token.type.equals("OATH-HOTP")) {
            if (fields.getLong(UserProtocolCommandTag.AUTHENTICATOR_CTK_ID) != accounts.ctkId) {
                throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, accounts.ctk.getPrivate());
                credentials = cipher.doFinal(credentials);
            } catch (GeneralSecurityException e) {
                throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
            }
        }
        int codeLength = credentials.length - 32;
        byte[] code = token.code.getBytes(StandardCharsets.UTF_8);
        if (codeLength != code.length || !MessageDigest.isEqual(code, Arrays.copyOf(credentials, codeLength))) {
            throw new Refused(UserErrorCodes.AUTHENTICATION_FAILED_TRY_AGAIN);
        }
        byte[] challenge = session.challengeData == null ? null : session.challengeData.getBytes(StandardCharsets.UTF_8);
        ByteBuffer material = ByteBuffer.allocate(4 + codeLength + 4 + 32 + (challenge == null ? 0 : 4 + challenge.length));
        material.putInt(codeLength).put(code).putInt(32).put(credentials, codeLength, 32);
        if (challenge != null) {
            material.putInt(challenge.length).put(challenge);
        }
        return StubSrp.sha256(material.array());
    }

    /**
     * The session is two-factor from this reply on, and its secret changes after the reply.
     */
    private static void escalated(Session session, byte[] keyMaterial) {
        session.authLevel = 2;
        session.keyMaterial = keyMaterial;
        session.challengeData = null;
        session.challengeSerial = null;
    }

    /**
     * Each policy with the user's keys under it, in the layout EncryptedResponse.getPolicyList
     * reads.
     */
    private Tlv policyList(User user) {
        Tlv list = new Tlv();
        for (Policy policy : accounts.policies) {
            Tlv keys = new Tlv();
            for (Key key : keysOf(user, policy)) {
                Tlv entry = new Tlv().addLong(UserProtocolResponseTag.KEY_ID, key.id)
                        .add(UserProtocolResponseTag.KEY_PUBLIC_KEY, key.publicKey());
                if (key.certificate != null) {
                    entry.add(UserProtocolResponseTag.KEY_CERTIFICATE, new Tlv()
                            .add(UserProtocolResponseTag.KEY_CERT_BYTES, key.certificate)
                            .addString(UserProtocolResponseTag.KEY_CERT_DISPLAY_TEXT, key.certificateText));
                }
                keys.add(UserProtocolResponseTag.KEY_ENTRY, entry);
            }
            list.addLong(UserProtocolResponseTag.POLICY_ID, policy.id)
                    .addString(UserProtocolResponseTag.POLICY_NAME, policy.name)
                    .addByte(UserProtocolResponseTag.POLICY_AUTH_LEVEL, policy.authLevel.getNetworkByte())
                    .addByte(UserProtocolResponseTag.POLICY_KEY_LEVEL, policy.keyLevel.getNetworkByte())
                    .addByte(UserProtocolResponseTag.POLICY_CAN_SIGN, policy.canSign ? 1 : 0)
                    .addByte(UserProtocolResponseTag.POLICY_CAN_DECRYPT, policy.canDecrypt ? 1 : 0)
                    .addByte(UserProtocolResponseTag.POLICY_ENABLED, policy.enabled ? 1 : 0)
                    .add(UserProtocolResponseTag.KEY_LIST, keys);
        }
        return list;
    }

    private static List<Key> keysOf(User user, Policy policy) {
        List<Key> keys = new ArrayList<>();
        for (Key key : user.keys) {
            if (key.policy == policy) {
                keys.add(key);
            }
        }
        return keys;
    }
}
