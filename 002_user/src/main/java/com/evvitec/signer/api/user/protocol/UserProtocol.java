package com.evvitec.signer.api.user.protocol;

import com.evvitec.signer.api.user.message.UserCommand;
import com.evvitec.signer.api.user.message.UserProtocolType;
import com.evvitec.signer.api.user.message.UserResponse;
import com.evvitec.signer.api.user.message.UserResponseType;
import com.evvitec.signer.common.exceptions.SignerException;
import com.evvitec.signer.common.protocol.Command;
import com.evvitec.signer.common.protocol.Protocol;
import com.evvitec.signer.common.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command frame: 4-byte header, int length, 16-byte source address, payload; the length covers
 * address plus payload. Response frame: 4-byte header, int length, payload.
 */
public class UserProtocol implements Protocol {
    /**
     * Reads in chunks of at most 8192 bytes. Memory therefore grows only as data arrives, not to a
     * declared length up front. Throws EOFException if the stream ends early.
     */
    private static byte[] readBytes(DataInputStream is, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void serializeCommand(OutputStream output, Command command) throws IOException, SignerException {
        // Any other Command type writes nothing.
        if (command instanceof UserCommand) {
            UserCommand uc = (UserCommand) command;
            DataOutputStream dos = new DataOutputStream(output);

            // Serialize the magic
            dos.writeBytes(uc.getCommandType().getHeader());

            byte[] bytes = uc.toByteArray();
            // Adds 16 for the address block; a 40-byte payload gives 56.
            dos.writeInt(bytes.length+16);
            // Serialize the source address - not defined for the client, so serialize zeros
            // this is 16 bytes to provide room for both IPv4 and IPv6 addrs
            dos.write(new byte[16]);
            dos.write(bytes);
        }
    }

    public Command deserializeCommand(InputStream input) throws IOException {
        DataInputStream is = new DataInputStream(input);

        // Get the 4-letter protocol magic from the stream
        byte magic[] = new byte[4];
        is.readFully(magic);
        String mString = new String(magic, "ASCII");

        // Convert the magic we read into the protocol type
        UserProtocolType type = UserProtocolType.valueOfHeader(mString);
        if (type == null) {
            throw new IOException("User command protocol magic (" + mString + ") is unknown");
        }

        // Get the payload length
        int len = is.readInt();
        // The length includes the 16-byte address, so anything smaller is rejected.
        if (len < 16) {
            throw new IOException("Length cannot be negative");
        }

        // Get the source address of the message
        byte sourceAddress[] = new byte[16];

        is.readFully(sourceAddress);
        // Get the payload bytes
        byte bytes[] = readBytes(is, len - 16);

        return new UserCommand(type, bytes, sourceAddress);
    }

    public void serializeResponse(OutputStream output, Response response) throws IOException, SignerException {
        if (response instanceof UserResponse) {
            UserResponse ur = (UserResponse) response;
            DataOutputStream dos = new DataOutputStream(output);

            // Serialize the magic
            dos.writeBytes(ur.getResponseType().getHeader());

            // Subclasses such as SrpResponse re-encode their fields here.
            byte[] bytes = ur.toByteArray();
            dos.writeInt(bytes.length);
            dos.write(bytes);
        }
    }

    public Response deserializeResponse(InputStream input) throws IOException {
        DataInputStream is = new DataInputStream(input);

        // Get the 4-letter protocol magic from the stream
        byte magic[] = new byte[4];
        is.readFully(magic);
        String mString = new String(magic, "ASCII");

        // Convert the magic we read into the protocol type
        UserResponseType type = UserResponseType.valueOfHeader(mString);
        if (type == null) {
            throw new IOException("User response protocol magic (" + mString + ") is unknown");
        }

        // Get the payload length
        int len = is.readInt();
        if (len < 0) {
            throw new IOException("Length cannot be negative");
        }

        // Get the payload bytes
        byte bytes[] = readBytes(is, len);

        return new UserResponse(type, bytes);
    }

    /**
     * Reports whether a whole frame is buffered without consuming it; the stream must support
     * mark/reset. For a command frame, the size already includes the address. A size of 56 needs
     * 64 bytes available.
     */
    public boolean hasCompleteCommand(InputStream input) throws IOException {
        // Mark limit 8 covers the two ints read before reset.
        input.mark(8);

        try {
            int available = input.available();
            if (available < 8) {
                return false;
            }

            DataInputStream in = new DataInputStream(input);
            // skip the magic
            in.readInt();
            int size = in.readInt();
            return 8+size <= available;
        }
        finally {
            input.reset();
        }
    } 
}
