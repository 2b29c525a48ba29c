package com.evvitec.signer.api.common.communication;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * This is the interface needed for returning an SSL context for SIGNER API
 * communication. The implementation is free to set up the SSL context however
 * it sees fit choosing protocol versions, cipher suites, signature algorithms,
 * trust management and key management systems. An example of usage is in
 * {@link SslSocketFactory}.
 */
public interface SignerSslContextFactory {
	/**
	 * Get a SSL context suitable for initialisation of the communication
	 * established at the transport layer.
	 *
	 * @return The SSL context.
	 * @throws NoSuchAlgorithmException
	 *             if the SSL context could not be set up properly.
	 */
	public SSLContext getSignerSslContext() throws NoSuchAlgorithmException;
}
