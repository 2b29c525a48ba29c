package com.evvitec.signer.api.common.protocol;

import com.evvitec.signer.common.protocol.Command;
import com.evvitec.signer.common.protocol.Protocol;
import com.evvitec.signer.common.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DefaultProtocol implements Protocol {

	
	private final ProtocolIdentifier protocolIdentifier;
    
    public DefaultProtocol(ProtocolIdentifier protocolIdentifier) {
    	this.protocolIdentifier = protocolIdentifier;
	}

    private final int getMagicNumber() {
    	return protocolIdentifier.getIdentifier();
	}
	
    @Override
    public Command deserializeCommand(InputStream inputStream) throws IOException {

        DataInputStream in = new DataInputStream(inputStream);
        int magicNumber = in.readInt();

		if (magicNumber != getMagicNumber()) {
			throw new IOException("Unexpected command format.");
		}
        
        int size = in.readInt();
        byte[] serializeCommand = new byte[size];
        in.readFully(serializeCommand, 0, size);

        try {
			ObjectInputStream os = 
					new ObjectInputStream(
							new ByteArrayInputStream(serializeCommand));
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
        
        int size = in.readInt();

        byte[] serializeResponse = new byte[size];
        in.readFully(serializeResponse, 0, size);

        try {
			ObjectInputStream os = 
					new ObjectInputStream(
							new ByteArrayInputStream(serializeResponse));
			Object o = os.readObject();
			return (Response)o;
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

            boolean hasCompleteCommand = (8 + size) <= available;            
			return hasCompleteCommand;
    	}
    	finally
    	{
    		is.reset();
    	}
    }
}
