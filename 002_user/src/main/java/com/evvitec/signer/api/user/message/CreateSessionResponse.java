/*
 * Encodes and decodes the reply to a create-session request: version, session id, encrypted
 * content, status code, an authenticator flag and additional encrypted content. toByteArray and
 * fromUserResponse share that one field order, and fromUserResponse refuses payloads whose type is
 * not CREATE_SESSION.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CreateSessionResponse extends UserResponse {

    public CreateSessionResponse() {
        super(UserResponseType.CREATE_SESSION, null);
    }

    /**
     * For failures only the code is set, so the session id stays 0, both content arrays stay null
     * and the authenticator flag stays false.
     */
    public CreateSessionResponse(UserErrorCodes ec) {
        this();
        this.errorCode = ec.getErrorCode();
    }

    /**
     * Success reply: the code is set to OK and the version keeps the current default.
     */
    public CreateSessionResponse(long sessionId, byte[] encryptedContent, boolean authenticatorEnabled, byte[] additionalEncryptedContent) {
        this();
        this.sessionId = sessionId;
        this.encryptedContent = encryptedContent;
        this.errorCode = UserErrorCodes.OK.getErrorCode();
        this.authenticatorEnabled = authenticatorEnabled;
        this.additionalEncryptedContent = additionalEncryptedContent;
    }

    public int getVersion() {
        return version;
    }

    public long getSessionId() {
        return sessionId;
    }

    public byte[] getEncryptedContent() {
        return encryptedContent;
    }

    /**
     * Maps the stored int through UserErrorCodes.valueOf, so a code from the wire that no constant
     * carries throws IllegalArgumentException here, not at parse time.
     */
    public UserErrorCodes getUserErrorCode() {
        return UserErrorCodes.valueOf(this.errorCode);
    }

    public boolean getAuthenticatorEnabled() {
        return authenticatorEnabled;
    }

    public byte[] getAdditionalEncryptedContent() {
        return additionalEncryptedContent;
    }

    public void setUserErrorCode(UserErrorCodes ue) {
        this.errorCode = ue.getErrorCode();
    }

    /**
     * Reads int version, long session id, content, int code, boolean and additional content; the
     * code is stored raw, so parsing succeeds even for unknown codes.
     */
    public static CreateSessionResponse fromUserResponse(UserResponse resp) throws IOException {
        CreateSessionResponse sessionResponse = new CreateSessionResponse();
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resp.getPayload()));
        if (resp.getResponseType() != UserResponseType.CREATE_SESSION) {
            throw new IOException("Expected a Create Session here");
        }
        sessionResponse.setTypeAndPayload(resp.getResponseType(), resp.getPayload());
        sessionResponse.version = ds.readInt();
        sessionResponse.sessionId = ds.readLong();
        sessionResponse.encryptedContent = UserCommand.readByteArray(ds);
        sessionResponse.errorCode = ds.readInt();
        sessionResponse.authenticatorEnabled = ds.readBoolean();
        sessionResponse.additionalEncryptedContent = UserCommand.readByteArray(ds);

        return sessionResponse;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        ds.writeLong(this.sessionId);
        UserCommand.writeByteArray(ds, this.encryptedContent);
        ds.writeInt(this.errorCode);
        ds.writeBoolean(this.authenticatorEnabled);
        UserCommand.writeByteArray(ds, this.additionalEncryptedContent);

        return os.toByteArray();
    }

    public static final int VERSION_CURRENT = 1;
    private int version = VERSION_CURRENT;
    private long sessionId;
    private byte[] encryptedContent;
    /**
     * A freshly built response reports success.
     */
    private int errorCode = UserErrorCodes.OK.getErrorCode();

    private boolean authenticatorEnabled;
    private byte[] additionalEncryptedContent;
}
