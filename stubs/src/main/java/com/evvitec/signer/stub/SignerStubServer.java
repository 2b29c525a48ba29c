/*
 * Stand-in for the signer server, for running the library on this machine. It is not the signer
 * server: it keeps its users, policies and keys in memory, as its settings file gives them, and
 * answers the user protocol over TCP (signer://host:port), over TLS on another port, and over HTTP
 * (POST one frame, get one back).
 */
package com.evvitec.signer.stub;

import com.evvitec.signer.api.user.message.UserCommand;
import com.evvitec.signer.api.user.protocol.UserProtocol;
import com.evvitec.signer.common.exceptions.SignerException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public final class SignerStubServer {

    private final Properties settings;
    private final UserProtocol protocol = new UserProtocol();
    private UserCommandHandler handler;
    private ServerSocket tcp;
    private ServerSocket tls;
    private HttpServer http;

    /**
     * The settings as in stubs/signer-stub.properties; a port of 0 takes any free port.
     */
    public SignerStubServer(Properties settings) {
        this.settings = settings;
    }

    /**
     * Makes the users' keys, writes the CTK's public part to the ctk.file, then listens on the
     * loopback address. The TLS listener takes its key from the JVM's standard settings
     * (javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword).
     */
    public void start() throws IOException {
        Accounts accounts = new Accounts(settings);
        Path ctkFile = Paths.get(settings.getProperty("ctk.file"));
        if (ctkFile.getParent() != null) {
            Files.createDirectories(ctkFile.getParent());
        }
        Files.write(ctkFile, accounts.ctkData());
        handler = new UserCommandHandler(accounts);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port("tcp.port"), 50, loopback);
        accept(tcp);
        tls = SSLServerSocketFactory.getDefault().createServerSocket(port("tls.port"), 50, loopback);
        accept(tls);
        http = HttpServer.create(new InetSocketAddress(loopback, port("http.port")), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public int getTlsPort() {
        return tls.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        tcp.close();
        tls.close();
        http.stop(0);
    }

    private int port(String name) {
        return Integer.parseInt(settings.getProperty(name).trim());
    }

    private void accept(ServerSocket server) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        }, "signer-stub-accept-" + server.getLocalPort()).start();
    }

    /**
     * Answers command frames back to back until the client closes. A client that leaves early
     * ends only its own connection.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                UserCommand command;
                try {
                    command = (UserCommand) protocol.deserializeCommand(in);
                } catch (EOFException closed) {
                    return;
                }
                command.setClientAddress(s.getInetAddress().getHostAddress());
                protocol.serializeResponse(out, handler.handle(command));
                out.flush();
            }
        } catch (IOException | SignerException e) {
            System.err.println("Connection ended: " + e);
        }
    }

    /**
     * HEAD answers 200 (a reachability check); POST carries one command frame and gets one
     * response frame back.
     */
    private void exchange(HttpExchange exchange) throws IOException {
        try {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                UserCommand command = (UserCommand) protocol.deserializeCommand(exchange.getRequestBody());
                command.setClientAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                protocol.serializeResponse(body, handler.handle(command));
                exchange.sendResponseHeaders(200, body.size());
                exchange.getResponseBody().write(body.toByteArray());
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (IOException | SignerException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * Starts the stand-in with the settings file given as the only argument.
     */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        SignerStubServer server = new SignerStubServer(settings);
        server.start();
        System.out.println("Signer server stand-in listening on signer://localhost:" + server.getTcpPort()
                + " (TCP), on port " + server.getTlsPort() + " (TLS) and http://localhost:" + server.getHttpPort()
                + "/ (HTTP)");
    }
}
