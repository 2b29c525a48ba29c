/*
 * Encodes and decodes the answer to an anonymous command: a version, a list of policies each with
 * its keys, and a status code. toByteArray writes the version, a policy count, each policy through
 * writePolicyEntries and writeKeyEntries, then the code; fromUserResponse reads the same sequence
 * back through readPolicyEntries and readKeyEntries, so the write and read helpers must stay
 * field-for-field in step. A fresh object already has the current version, an empty policy list
 * and OK.
 */
package com.evvitec.signer.api.user.message;

import com.evvitec.signer.api.common.types.AuthenticationLevel;
import com.evvitec.signer.api.common.types.KeyLevel;
import com.evvitec.signer.api.user.KeyEntry;
import com.evvitec.signer.api.user.PolicyEntry;
import com.evvitec.signer.api.user.errors.UserErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnonResponse extends UserResponse {

    public AnonResponse() {
        super(UserResponseType.UNENCRYPTED, null);
    }

    /**
     * Leaves the policy list empty, so an error reply encodes a policy count of zero.
     */
    public AnonResponse(UserErrorCodes errorCode) {
        this();
        this.errorCode = errorCode.getErrorCode();
    }

    public AnonResponse(UserErrorCodes errorCode, List<PolicyEntry> polEntries) {
        this();
        this.errorCode = errorCode.getErrorCode();
        this.policyEntries = polEntries;
    }

    public int getVersion() {
        return version;
    }

    public UserErrorCodes getUserErrorCode() {
        return UserErrorCodes.valueOf(this.errorCode);
    }

    public void setUserErrorCode(UserErrorCodes ec) {
        this.errorCode = ec.getErrorCode();
    }

    public void setPolicyEntries(List<PolicyEntry> policyEntries) {
        this.policyEntries = policyEntries;
    }

    public List<PolicyEntry> getPolicyEntries() {
        return policyEntries;
    }

    /**
     * The type check runs before any field is read, so a payload of another response kind is
     * rejected with IOException rather than misparsed. The version comes from the wire and
     * replaces the default.
     */
    public static AnonResponse fromUserResponse(UserResponse resp) throws IOException {
        AnonResponse anonResponse = new AnonResponse();
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resp.getPayload()));
        if (resp.getResponseType() != UserResponseType.UNENCRYPTED) {
            throw new IOException("Expected an AnonResponse here");
        }
        anonResponse.setTypeAndPayload(resp.getResponseType(), resp.getPayload());
        anonResponse.version = ds.readInt();
        int numPolicyEntries = ds.readInt();
        anonResponse.policyEntries = readPolicyEntries(ds, numPolicyEntries);
        anonResponse.errorCode = ds.readInt();

        return anonResponse;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        // A null list is written as count 0 with no entries and is read back as an empty list, not
        // null.
        ds.writeInt(this.policyEntries == null ? 0 : this.policyEntries.size());
        this.writePolicyEntries(ds, this.policyEntries);
        ds.writeInt(this.errorCode);

        return os.toByteArray();
    }

    /**
     * Per policy: id as long, name as string, authentication and key levels as one network byte
     * each, three flag bytes (1 true, 0 false), a key count, then the keys. authLevel and keyLevel
     * are dereferenced, so both must be set; optionalAcceptedTokens is not written.
     */
    private void writePolicyEntries(DataOutputStream dos, List<PolicyEntry> polEntries) throws IOException {
        if (polEntries == null) {
            return;
        }

        for (PolicyEntry pe : polEntries){
            dos.writeLong(pe.id);
            UserCommand.writeString(dos, pe.name);
            dos.writeByte(pe.authLevel.getNetworkByte());
            dos.writeByte(pe.keyLevel.getNetworkByte());
            dos.writeByte(pe.canSign ? 1 : 0);
            dos.writeByte(pe.canDecrypt ? 1 : 0);
            dos.writeByte(pe.enabled ? 1 : 0);
            dos.writeInt(pe.keys == null ? 0 : pe.keys.size());
            writeKeyEntries(dos, pe.keys);
        }
    }

    /**
     * Per key: certificate bytes, display text, key id, expiry and public key; the owning policy
     * is not written because reading rebuilds it.
     */
    private void writeKeyEntries(DataOutputStream dos, List<KeyEntry> keyEntries) throws IOException {
        if (keyEntries == null) {
            return;
        }

        for (KeyEntry k : keyEntries) {
            UserCommand.writeByteArray(dos, k.certificateBytes);
            UserCommand.writeString(dos, k.displayText);
            dos.writeLong(k.keyId);
            dos.writeLong(k.optionalExpiredDate);
            UserCommand.writeByteArray(dos, k.publicKey);
        }
    }

    /**
     * A negative count from corrupt or mismatched input is rejected before looping. Flags read as
     * true for any non-zero byte, so the 1/0 written by writePolicyEntries round-trips.
     */
    private static List<PolicyEntry> readPolicyEntries(DataInputStream dis, int numEntries) throws IOException {
        if (numEntries < 0) {
            throw new IOException("Invalid number of policy entries: " + numEntries);
        }
        List<PolicyEntry> polEntries = new ArrayList<>();

        for (int i = 0; i < numEntries; ++i){
            PolicyEntry pe = new PolicyEntry();
            pe.id = dis.readLong();
            pe.name = UserCommand.readString(dis);
            pe.authLevel = AuthenticationLevel.findByNetworkByte(dis.readByte());
            pe.keyLevel = KeyLevel.findByNetworkByte(dis.readByte());
            pe.canSign = (dis.readByte() != 0);
            pe.canDecrypt = (dis.readByte() != 0);
            pe.enabled = (dis.readByte() != 0);
            pe.keys = readKeyEntries(dis, pe, dis.readInt());
            polEntries.add(pe);
        }
        return polEntries;
    }

    /**
     * Every key gets owningPolicyEntry set to the policy being read, restoring the back-reference
     * the wire format omits; a policy with count 2 yields two keys both pointing at that same
     * PolicyEntry.
     */
    private static List<KeyEntry> readKeyEntries(DataInputStream dis, PolicyEntry owner, int numEntries) throws IOException {
        if (numEntries < 0) {
            throw new IOException("Invalid number of key entries: " + numEntries);
        }
        List<KeyEntry> keyEntries = new ArrayList<>();

        for (int i = 0; i < numEntries; ++i) {
            KeyEntry k = new KeyEntry();
            k.owningPolicyEntry = owner;

            k.certificateBytes = UserCommand.readByteArray(dis);
            k.displayText = UserCommand.readString(dis);
            k.keyId = dis.readLong();
            k.optionalExpiredDate = dis.readLong();
            k.publicKey = UserCommand.readByteArray(dis);

            keyEntries.add(k);
        }
        return keyEntries;
    }

    public static final int VERSION_CURRENT = 1;
    private int version = VERSION_CURRENT;
    private List<PolicyEntry> policyEntries = new ArrayList<>();
    private int errorCode = UserErrorCodes.OK.getErrorCode();
}
