package com.evvitec.signer.api.common.communication;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * This is an enumeration of the supported SSL factories for SIGNER.
 *
 */
public enum SignerSslContextFactories implements SignerSslContextFactory {
	/**
	 * This is the SSL context factory that always returns Java default factory
	 * for TLSv1.2.
	 */
	TLSV12("TLSv1.2");

	private final String protocol;

	private SignerSslContextFactories(final String protocol) {
		this.protocol = protocol;
	}

	@Override
	public SSLContext getSignerSslContext() throws NoSuchAlgorithmException {
		// Each call asks the JCA provider for a new context for the protocol name.
		// NoSuchAlgorithmException is thrown if the name is unsupported.
		return SSLContext.getInstance(protocol);
	}
}
