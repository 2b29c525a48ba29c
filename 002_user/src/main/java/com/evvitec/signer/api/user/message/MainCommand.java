/*
 * Carries a command sent inside an established session: a version, the session id and encrypted
 * content. fromUserCommand parses these from a generic command's payload and toByteArray writes
 * them back in the same order.
 */
package com.evvitec.signer.api.user.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MainCommand extends UserCommand {

    public MainCommand() {
        super(UserProtocolType.AUTHENTICATED, null);
    }

    /**
     * Parameters come as session id, content, version, while the wire order is version, session
     * id, content.
     */
    public MainCommand(long sessionid, byte[] encryptedContent, int version) {
        super(UserProtocolType.AUTHENTICATED, null);
        this.sessionId = sessionid;
        this.encryptedContent = encryptedContent;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public byte[] getEncryptedContent() {
        return encryptedContent;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Copies client address, type and payload first, then reads int version, long session id and
     * the content byte array; a short payload ends in an IOException from the stream.
     */
    public static MainCommand fromUserCommand(UserCommand cmd) throws IOException {
        MainCommand mainCommand = new MainCommand();
        mainCommand.setClientAddress(cmd.getClientAddress());
        mainCommand.setTypeAndPayload(cmd.getCommandType(), cmd.getPayload());

        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(cmd.getPayload()));
        mainCommand.version = ds.readInt();
        mainCommand.sessionId = ds.readLong();
        mainCommand.encryptedContent = UserCommand.readByteArray(ds);

        return mainCommand;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        ds.writeLong(this.sessionId);
        UserCommand.writeByteArray(ds, this.encryptedContent);

        return os.toByteArray();
    }

    private int version;
    private long sessionId;
    private byte[] encryptedContent;
}
