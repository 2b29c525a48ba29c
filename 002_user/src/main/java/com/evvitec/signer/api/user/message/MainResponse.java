/*
 * Encodes and decodes the reply to an in-session command: version, encrypted content and status
 * code, in that order on the wire. fromUserResponse accepts only payloads typed ENCRYPTED.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MainResponse extends UserResponse {

    public MainResponse() {
        super(UserResponseType.ENCRYPTED, null);
    }

    /**
     * Error reply: content stays null and the version keeps VERSION_CURRENT.
     */
    public MainResponse(UserErrorCodes ec) {
        this();
        this.errorCode = ec.getErrorCode();
    }

    /**
     * Unlike the other responses, the caller chooses the version here; the code is set to OK.
     */
    public MainResponse(byte[] encryptedContent, int version) {
        this();
        this.errorCode = UserErrorCodes.OK.getErrorCode();
        this.version = version;
        this.encryptedContent = encryptedContent;
    }

    public byte[] getEncryptedContent() {
        return encryptedContent;
    }

    public int getVersion() {
        return version;
    }

    /**
     * An int read from the wire that matches no UserErrorCodes constant makes this throw
     * IllegalArgumentException.
     */
    public UserErrorCodes getUserErrorCode() {
        return UserErrorCodes.valueOf(this.errorCode);
    }

    public void setUserErrorCode(UserErrorCodes ue) {
        this.errorCode = ue.getErrorCode();
    }

    /**
     * The type check comes before reading, so a payload of another kind fails with IOException;
     * the code is kept as a raw int and only converted in getUserErrorCode.
     */
    public static MainResponse fromUserResponse(UserResponse resp) throws IOException {
        MainResponse mainResponse = new MainResponse();
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resp.getPayload()));
        if (resp.getResponseType() != UserResponseType.ENCRYPTED) {
            throw new IOException("Expected a MainResponse here");
        }
        mainResponse.setTypeAndPayload(resp.getResponseType(), resp.getPayload());
        mainResponse.version = ds.readInt();
        mainResponse.encryptedContent = UserCommand.readByteArray(ds);
        mainResponse.errorCode = ds.readInt();

        return mainResponse;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        UserCommand.writeByteArray(ds, this.encryptedContent);
        ds.writeInt(this.errorCode);

        return os.toByteArray();
    }

    public static final int VERSION_CURRENT = 1;

    private int version = VERSION_CURRENT;
    private int errorCode = UserErrorCodes.OK.getErrorCode();
    private byte[] encryptedContent;
}
