/*
 * Frames commands and responses on a byte stream as a 4-byte protocol identifier, a 4-byte length,
 * and that many bytes of Java serialization. Writers serialize the object into memory first so its
 * length is known before the payload is sent. Readers check the identifier, read exactly the
 * declared length through readBytes, and rebuild the object with a stream that refuses classes
 * outside a fixed set. hasCompleteCommand lets a caller peek at buffered input to learn whether a
 * whole frame has arrived before calling a deserialize method.
 */
package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.protocol.Command;
import com.evvitec.signer.common.protocol.Protocol;
import com.evvitec.signer.common.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

public class DefaultProtocol implements Protocol {

	
	/**
	 * Its value is the first int of every frame this instance writes, and the one each read must
	 * find.
	 */
	private final ProtocolIdentifier protocolIdentifier;
    
    public DefaultProtocol(ProtocolIdentifier protocolIdentifier) {
    	this.protocolIdentifier = protocolIdentifier;
	}

    private final int getMagicNumber() {
    	return protocolIdentifier.getIdentifier();
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so memory grows only as data arrives, not to the
	 * declared size up front. Throws EOFException if the stream ends early.
	 */
	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Size cannot be negative.");
		}
		// The initial capacity is capped, so a large declared size alone allocates no more than
		// 8192 bytes; a size of 0 skips the loop and yields an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buf = new byte[8192];
		for (int remaining = size, n; remaining > 0; remaining -= n) {
			// read may return fewer bytes than asked, so remaining drops only by what arrived; a
			// size of 20000 needs at least three reads of at most 8192 bytes each.
			n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Resolves only the signer's own classes, primitives, the value and collection classes of
	 * java.lang, java.math and java.util, and JDK exceptions, before any object is built.
	 */
	private static class AllowListObjectInputStream extends ObjectInputStream {

		AllowListObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// The class is resolved first, then array types are stripped to their element type, so
			// String[][] is judged as java.lang.String.
			Class<?> c = super.resolveClass(desc);
			Class<?> e = c;
			while (e.isArray()) {
				e = e.getComponentType();
			}
			String name = e.getName();
			String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
			// The package checks are exact, so java.util.concurrent classes are refused and a name
			// without a dot matches none of them; java.* exceptions such as java.io.IOException
			// pass through the Throwable branch instead.
			if (e.isPrimitive() || name.startsWith("com.evvitec.signer.")
					|| pkg.equals("java.lang") || pkg.equals("java.math") || pkg.equals("java.util")
					|| (name.startsWith("java.") && Throwable.class.isAssignableFrom(e))) {
				return c;
			}
			// InvalidClassException is an IOException, so a refusal reaches callers of the
			// deserialize methods unchanged rather than through their ClassNotFoundException
			// branch.
			throw new InvalidClassException(name, "Class not allowed in a signer frame.");
		}
	}
	
    @Override
    public Command deserializeCommand(InputStream inputStream) throws IOException {

        DataInputStream in = new DataInputStream(inputStream);
        // The identifier is checked before the length is read, so a frame for another protocol is
        // rejected after only 4 bytes are consumed.
        int magicNumber = in.readInt();

		if (magicNumber != getMagicNumber()) {
			throw new IOException("Unexpected command format.");
		}
        
        byte[] serializeCommand = readBytes(in, in.readInt());

        try {
			ObjectInputStream os = 
					new AllowListObjectInputStream(
							new ByteArrayInputStream(serializeCommand));
			// An allowed object that is not a Command fails this cast with ClassCastException, not
			// IOException.
			return (Command)os.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown command.");
		}
    }

    @Override
    public void serializeCommand(OutputStream out, Command cmd) throws IOException
    {
        DataOutputStream dataOut = new DataOutputStream(out);

        dataOut.writeInt(getMagicNumber());

        ByteArrayOutputStream serializedCommand = new ByteArrayOutputStream();

		ObjectOutputStream os = new ObjectOutputStream(serializedCommand);
		os.writeObject(cmd);

    	dataOut.writeInt(serializedCommand.size());
    	dataOut.write(serializedCommand.toByteArray());
    }

    @Override
    public Response deserializeResponse(InputStream inputStream) throws IOException {

        DataInputStream in = new DataInputStream(inputStream);
        int magicNumber = in.readInt();

		if (magicNumber != getMagicNumber()) {
			throw new IOException("Unexpected command format.");
		}
        
        byte[] serializeResponse = readBytes(in, in.readInt());

        try {
			ObjectInputStream os = 
					new AllowListObjectInputStream(
							new ByteArrayInputStream(serializeResponse));
			return (Response)os.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown response object.");
		}
    }
    
    @Override
    public void serializeResponse(OutputStream out, Response cmd)
            throws IOException
    {
        DataOutputStream dataOut = new DataOutputStream(out);
        
        dataOut.writeInt(getMagicNumber());

        ByteArrayOutputStream serializedResponse = new ByteArrayOutputStream();

		ObjectOutputStream os = new ObjectOutputStream(serializedResponse);
		os.writeObject(cmd);

    	dataOut.writeInt(serializedResponse.size());

    	dataOut.write(serializedResponse.toByteArray());
    }

    @Override
    public boolean hasCompleteCommand(InputStream is) throws IOException
    {
    	// The stream must support mark and reset; a mark of 8 covers the two ints read below, and
    	// the finally block rewinds so nothing is consumed whatever the outcome.
    	is.mark(8);
    	
    	try
    	{
            int available = is.available();
            if (available < 8)
            {
            	return false;
            }
            DataInputStream in = new DataInputStream(is);

            // skip the magic number, only the size matters here
            in.readInt();
            int size = in.readInt();

            // For example, with 30 bytes available and a declared size of 20, 28 <= 30 returns
            // true; a size of 25 gives 33 and returns false.
            return (8 + size) <= available;
    	}
    	finally
    	{
    		is.reset();
    	}
    }
}
