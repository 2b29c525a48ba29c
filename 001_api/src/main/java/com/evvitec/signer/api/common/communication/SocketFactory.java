package com.evvitec.signer.api.common.communication;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket factory for obtaining a socket through which a Signer command can be
 * communicated. The socket factory shall return a connected and ready socket
 * for any subsequent commands. See {@link TcpSocketFactory} and
 * {@link SslSocketFactory} for usage or implementation examples.
 */
public interface SocketFactory {

	/**
	 * A factory method to return a socket for the SIGNER port. Note that as the
	 * socket should only be used one command and response at a time, the
	 * factory should return a new socket for any following commands. The socket
	 * should remain open during a command entry, but its whereabouts and state
	 * beyond being open is not determined by the interface.
	 *
	 * @return an open socket for the SIGNER port.
	 * @throws IOException
	 *             if socket cannot be returned.
	 */
	public Socket getSocket() throws IOException;

	/**
	 * Dispose a socket to free the associated resources. For example this
	 * method could close the socket.
	 *
	 * @param socket
	 *            to dispose.
	 * @throws IOException
	 *             if disposal fails.
	 */
	public void dispose(Socket socket) throws IOException;
}
