/*
 * Carries the request that opens a session: a version, a logon protocol id, a key id, encrypted
 * content, an active-keys-only flag and additional information. fromUserCommand parses these from
 * a generic command's payload and toByteArray writes them in the same order.
 */
package com.evvitec.signer.api.user.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CreateSessionCommand extends UserCommand {
    public CreateSessionCommand() {
        super(UserProtocolType.CREATE_SESSION, null);
    }

    /**
     * Package-private, so only code in this package builds commands this way; additional
     * information starts null and has no setter, so only fromUserCommand gives it a value.
     */
    CreateSessionCommand(int version, int logonProtocolId, long sckKeyId, byte[] encryptedContent, boolean activeKeysOnly) {
        super(UserProtocolType.CREATE_SESSION, null);
        this.version = version;
        this.logonProtocolId = logonProtocolId;
        this.sckKeyId = sckKeyId;
        this.encryptedContent = encryptedContent;
        this.activeKeysOnly = activeKeysOnly;
        this.additionalInformation = null;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returned as read from the wire, as an int, while CreateSessionLogonProtocolType looks up by
     * byte, for example 1 for SAML.
     */
    public int getLogonProtocolId() {
        return logonProtocolId;
    }

    public long getSckKeyId() {
        return sckKeyId;
    }

    public byte[] getEncryptedContent() {
        return encryptedContent;
    }

    public boolean isActiveKeysOnly() {
        return activeKeysOnly;
    }

    public byte[] getAdditionalInformation() {
        return additionalInformation;
    }


    /**
     * Wire order is int version, int protocol id, long key id, encrypted content, a one-byte
     * boolean, then additional information; any non-zero flag byte reads as true. The client
     * address and raw payload are copied first so the parsed command keeps them.
     */
    public static CreateSessionCommand fromUserCommand(UserCommand cmd) throws IOException {
        CreateSessionCommand sessionCommand = new CreateSessionCommand();
        sessionCommand.setClientAddress(cmd.getClientAddress());
        sessionCommand.setTypeAndPayload(cmd.getCommandType(), cmd.getPayload());

        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(cmd.getPayload()));
        sessionCommand.version = ds.readInt();
        sessionCommand.logonProtocolId = ds.readInt();
        sessionCommand.sckKeyId = ds.readLong();
        sessionCommand.encryptedContent = readByteArray(ds);
        sessionCommand.activeKeysOnly = ds.readBoolean();
        sessionCommand.additionalInformation = readByteArray(ds);

        return sessionCommand;
    }

    /**
     * Writes version, protocol id, key id, encrypted content, the flag and additional information,
     * in the order fromUserCommand reads them.
     */
    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        ds.writeInt(this.logonProtocolId);
        ds.writeLong(this.sckKeyId);
        UserCommand.writeByteArray(ds, this.encryptedContent);
        ds.writeBoolean(this.activeKeysOnly);
        UserCommand.writeByteArray(ds, this.additionalInformation);

        return os.toByteArray();
    }

    private int version;
    private int logonProtocolId;
    private long sckKeyId;
    private byte[] encryptedContent;
    private boolean activeKeysOnly;
    private byte[] additionalInformation;
}
