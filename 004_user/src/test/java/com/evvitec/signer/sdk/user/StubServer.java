/*
 * Starts one SignerStubServer lazily for the whole JVM and builds SignerUserConnection objects
 * aimed at its TCP port. The server is shared by every test class. get() fills ctk, so ctk is null
 * until get() has run; connection() calls get() first for that reason.
 */
package com.evvitec.signer.sdk.user;

import com.evvitec.signer.stub.SignerStubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The signer server stand-in of stubs/, started once for all tests on free ports with the README's
 * settings file.
 */
final class StubServer
{
  /**
   * Relative path, resolved against the working directory.
   */
  static final File SETTINGS = new File("../stubs/signer-stub.properties");

  static File ctk;

  private static SignerStubServer server;

  /**
   * synchronized so that concurrent first callers start only one server.
   */
  static synchronized SignerStubServer get() throws IOException
  {
    if (server == null)
    {
      final Properties settings = new Properties();
      try (InputStream in = new FileInputStream(SETTINGS))
      {
        settings.load(in);
      }
      // Port 0 lets the system choose free ports. The real ports are read back through getTcpPort,
      // getHttpPort and getTlsPort.
      settings.setProperty("tcp.port", "0");
      settings.setProperty("http.port", "0");
      settings.setProperty("tls.port", "0");
      // A temporary file whose path goes to the server as ctk.file and to every connection as its
      // third argument. It is deleted when the JVM exits.
      ctk = File.createTempFile("ctk", ".der");
      ctk.deleteOnExit();
      settings.setProperty("ctk.file", ctk.getPath());
      server = new SignerStubServer(settings);
      server.start();
    }
    return server;
  }

  static SignerUserConnection connection() throws IOException
  {
    return new SignerUserConnection("signer://localhost:" + get().getTcpPort(), SETTINGS, ctk);
  }

  /**
   * The LoginStatus from logon is discarded. A refused password surfaces only on the next command.
   */
  static SignerUserConnection loggedOn(final String user, final String password) throws Exception
  {
    final SignerUserConnection connection = connection();
    connection.connect();
    connection.logon(user, password);
    return connection;
  }
}
