/*
 * Exercises the TLS port below SignerUserConnection. It builds a DefaultCommandProcesser over a
 * UserProtocol and an SslSocketFactory, and sends a raw anonymous PING command. A ping to the TLS
 * port must be answered with OK. A TLS client aimed at the plain TCP port, or at an address the
 * server certificate does not name, must fail with an IOException.
 */
package com.evvitec.signer.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvitec.signer.api.common.communication.CommandProcessor;
import com.evvitec.signer.api.common.communication.DefaultCommandProcesser;
import com.evvitec.signer.api.common.communication.SslSocketFactory;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.message.AnonCommand;
import com.evvitec.signer.api.user.message.AnonCommandType;
import com.evvitec.signer.api.user.message.AnonResponse;
import com.evvitec.signer.api.user.message.UserResponse;
import com.evvitec.signer.api.user.protocol.UserProtocol;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.Test;

public class TlsTransportTest
{
  private static CommandProcessor overTls(final int port) throws Exception
  {
    return overTls("localhost", port);
  }

  private static CommandProcessor overTls(final String host, final int port) throws Exception
  {
    return new DefaultCommandProcesser(new UserProtocol(), new SslSocketFactory(host, port, 5000, true));
  }

  @Test
  public void pingThroughSslSocketFactory() throws Exception
  {
    // The reply is cast to UserResponse, and AnonResponse.fromUserResponse reads its error code.
    final UserResponse response = (UserResponse) overTls(StubServer.get().getTlsPort())
        .processCommand(new AnonCommand(AnonCommandType.PING, 1));
    assertEquals(UserErrorCodes.OK, AnonResponse.fromUserResponse(response).getUserErrorCode());
  }

  @Test
  public void tlsAgainstThePlainTcpPortFails() throws Exception
  {
    try
    {
      // The plain TCP port does not speak TLS, so the call must end in an IOException;
      // SSLException is an IOException.
      overTls(StubServer.get().getTcpPort()).processCommand(new AnonCommand(AnonCommandType.PING, 1));
      fail("TLS worked against the plain TCP port");
    }
    catch (final IOException expected)
    {
    }
  }

  @Test
  public void refusesACertificateThatDoesNotNameTheHost() throws Exception
  {
    try
    {
      // Same TLS port, but addressed by the loopback IP literal instead of localhost. The host
      // check must reject the certificate.
      overTls(InetAddress.getLoopbackAddress().getHostAddress(), StubServer.get().getTlsPort())
          .processCommand(new AnonCommand(AnonCommandType.PING, 1));
      fail("accepted the certificate for localhost at the loopback address");
    }
    catch (final IOException expected)
    {
    }
  }
}
