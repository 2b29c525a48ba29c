package com.evvitec.signer.api.common.communication;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This is a SSL socket factory, see {@link SocketFactory}. This socket factory
 * obtains, initialises and returns a SSL socket containing a SSL connection
 * to the given server and port.
 */
public class SslSocketFactory implements SocketFactory {

	private final String server;

	private final int port;

	private final int connectionTimeout;

	private final boolean tcpNoDelay;

	SSLSocketFactory factory;

	/**
	 * This constructor takes the same parameters as the {@link TcpSocketFactory}
	 * constructor. The SSL factory is obtained from
	 * {@link SignerSslContextFactories#TLSV12}.
	 */
	public SslSocketFactory(final String server, final int port, final int connectionTimeout, final boolean tcpNoDelay)
			throws NoSuchAlgorithmException, KeyManagementException {
		this.server = server;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.tcpNoDelay = tcpNoDelay;
		// The context is obtained once per factory instance, so an unsupported TLSv1.2 fails at
		// construction rather than on getSocket. It is initialised with the JVM's default key and
		// trust managers (javax.net.ssl.* system properties).
		final SSLContext context = SignerSslContextFactories.TLSV12.getSignerSslContext();
		context.init(null, null, null);
		factory = context.getSocketFactory();
	}

	@Override
	public Socket getSocket() throws IOException, SocketException {
		// This overload connects straight away with no connect timeout. The connectionTimeout
		// value only bounds reads, set on the next line.
		SSLSocket socket = (SSLSocket) factory.createSocket(server, port);
		socket.setSoTimeout(connectionTimeout);
		socket.setTcpNoDelay(tcpNoDelay);
		// The server's certificate must name the host, checked in the handshake as HTTPS does.
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}

	@Override
	public void dispose(final Socket socket) throws IOException {
		// Unlike TcpSocketFactory, a null or already-closed socket is not checked for here.
		socket.close();
	}

}
