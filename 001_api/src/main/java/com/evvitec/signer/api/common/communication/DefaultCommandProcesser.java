package com.evvitec.signer.api.common.communication;

import com.evvitec.signer.common.exceptions.SignerException;
import com.evvitec.signer.common.protocol.Command;
import com.evvitec.signer.common.protocol.Protocol;
import com.evvitec.signer.common.protocol.Response;

import java.io.IOException;
import java.net.Socket;

/**
 * The CommandProcessor is a command protocol layer on top of the transport
 * layer (sockets). It is used to serialise commands, deserialise responses and
 * abide to transport resource constraints.
 *
 */
public class DefaultCommandProcesser implements CommandProcessor {

	private final Protocol protocol;

	private final SocketFactory socketFactory;

	/**
	 * Setup the command processor.
	 *
	 * @param protocol
	 *            to use for serialisation / deserialisation
	 */
	public DefaultCommandProcesser(final Protocol protocol) {
		this.protocol = protocol;
		// Without a socket factory, both public processCommand methods throw NullPointerException
		// on every call.
		this.socketFactory = null;
	}

	/**
	 * Setup the command processor.
	 *
	 * @param protocol
	 *            to use for serialisation / deserialisation
	 * @param socketFactory
	 *            to use for getting the socket used to send and receive data.
	 *            The factory is reused for each command process. The socket is
	 *            provided by the socket factory and should be disposed by it.
	 */
	public DefaultCommandProcesser(final Protocol protocol, final SocketFactory socketFactory) {
		this.protocol = protocol;
		this.socketFactory = socketFactory;
	}

	/**
	 * Serialise the command, send it on the socket and possibly wait and return
	 * the response. The socket is not disposed by this layer.
	 *
	 * @param command
	 *            to send
	 * @param socket
	 *            on which to send the command
	 * @param waitForReturn
	 *            whether to return the response from the socket or not
	 * @return the response from the socket, if any
	 * @throws IOException
	 *             on communication error
	 */
	private Response processCommand(final Command command, final Socket socket, final boolean waitForReturn)
			throws IOException {
		if (command == null)
			throw new NullPointerException("Command must not be null.");

		System.out.println(command.getClass().getSimpleName());

		if (socket == null)
			throw new NullPointerException("Socket must not be null.");
		// This layer never connects a socket itself; the factory must hand out connected sockets.
		if (!socket.isConnected())
			throw new IOException("Socket must be connected.");

		try {
			protocol.serializeCommand(socket.getOutputStream(), command);
		} catch (SignerException e) {
			// The SignerException is folded into an IOException to fit the interface. Only its
			// text is kept, not the cause.
			throw new IOException("Signer exception in serialisation: " + e);
		}

		// When waitForReturn is false, nothing is read, and any reply the server sends stays
		// unread until the socket is disposed.
		if (waitForReturn) {
			return protocol.deserializeResponse(socket.getInputStream());
		} else {
			return null;
		}
	}

	@Override
	public Response processCommand(final Command command) throws IOException {
		if (socketFactory == null)
			throw new NullPointerException("Socket factory must not be null.");

		Response response = null;
		// Each command gets its own socket, as SocketFactory requires. A failure in getSocket
		// propagates before the try, so nothing is disposed.
		Socket socket = socketFactory.getSocket();
		try {
			response = this.processCommand(command, socket, true);
		} finally {
			// Dispose runs even when sending or reading fails. An exception thrown by dispose
			// replaces the one from the command.
			socketFactory.dispose(socket);
		}
		return response;
	}

	@Override
	public Response processCommandNoReturn(final Command command) throws IOException {
		if (socketFactory == null)
			throw new NullPointerException("Socket factory must not be null.");

		Response response = null;
		Socket socket = socketFactory.getSocket();
		try {
			// The result is always null here.
			response = this.processCommand(command, socket, false);
		} finally {
			socketFactory.dispose(socket);
		}
		return response;
	}

}
