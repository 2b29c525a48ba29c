/*
 * Carries a command that needs no session, with a payload of version, command identifier and
 * username. fromUserCommand parses those three fields out of a generic UserCommand's payload, and
 * toByteArray writes them back in the same order, so both methods must change together.
 */
package com.evvitec.signer.api.user.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AnonCommand extends UserCommand {

    public AnonCommand() {
        super(UserProtocolType.ANONYMOUS, null);
    }

    /**
     * The byte identifier from AnonCommandType is widened to int and later sent as a four-byte
     * int; PING (99) goes out as the int 99.
     */
    public AnonCommand(AnonCommandType command, int version) {
        super(UserProtocolType.ANONYMOUS, null);

        this.command = command.getCommandIdentifierAsByte();
        this.version = version;
        this.username = "";
    }

    public AnonCommand(AnonCommandType command, int version, String username) {
        super(UserProtocolType.ANONYMOUS, null);

        this.command = command.getCommandIdentifierAsByte();
        this.version = version;
        this.username = username;
    }

    public int getVersion() {
        return version;
    }

    public int getCommand() {
        return command;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Copies the source's client address, command type and payload onto the new object, then reads
     * version, command and username from the payload; a payload shorter than these fields makes
     * the stream throw, which surfaces as the IOException.
     */
    public static AnonCommand fromUserCommand(UserCommand cmd) throws IOException {
        AnonCommand anonCommand = new AnonCommand();
        anonCommand.setClientAddress(cmd.getClientAddress());
        anonCommand.setTypeAndPayload(cmd.getCommandType(), cmd.getPayload());

        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(cmd.getPayload()));
        anonCommand.version = ds.readInt();
        anonCommand.command = ds.readInt();
        anonCommand.username = UserCommand.readString(ds);

        return anonCommand;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);

        ds.writeInt(this.version);
        ds.writeInt(this.command);
        UserCommand.writeString(ds, this.username);

        return os.toByteArray();
    }

    private int version;
    private int command;
    private String username;
}
