package com.evvitec.signer.api.common.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * This is a standard TCP socket factory, see {@link SocketFactory}. This socket
 * factory obtains, initialises and returns the TCP socket pointing to a server
 * with the given host address and port.
 */
public class TcpSocketFactory implements SocketFactory {

	private final String server;

	private final int port;

	private final int connectionTimeout;

	private final boolean tcpNoDelay;

	/**
	 * Constructs the socket factory.
	 *
	 * @param server
	 *            The address of the server.
	 * @param port
	 *            The port to connect to.
	 * @param connectionTimeout
	 *            The socket connection timeout and read timeout in milliseconds.
	 * @param tcpNoDelay
	 *            Set the TCP_NODELAY setting of the socket.
	 */
	public TcpSocketFactory(final String server, final int port, final int connectionTimeout, final boolean tcpNoDelay) {
		this.server = server;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.tcpNoDelay = tcpNoDelay;
	}

	@Override
	public Socket getSocket() throws IOException, SocketException {
		// The host name is resolved on every call. An unresolved name shows up as a failed connect
		// below.
		InetSocketAddress socketAddress = new InetSocketAddress(server, port);
		Socket socket = new Socket();
		try {
			// A timeout of 0 waits indefinitely. A negative value raises IllegalArgumentException,
			// which the IOException catch does not intercept.
			socket.connect(socketAddress, connectionTimeout);
		} catch (IOException e) {
			// The message includes the address, but the original exception type and cause are
			// dropped, so callers see only a plain IOException.
			throw new IOException("Failed to open socket to " + socketAddress + " - " + e.getMessage());
		}
		// The connectionTimeout value is used both as the timeout for connect
		// and as the read timeout.
		socket.setSoTimeout(connectionTimeout);
		socket.setTcpNoDelay(tcpNoDelay);
		return socket;
	}

	@Override
	public void dispose(final Socket socket) throws IOException {
		// Null and already-closed sockets are skipped, so disposing twice is harmless.
		if (socket != null && !socket.isClosed())
			socket.close();
	}

}
