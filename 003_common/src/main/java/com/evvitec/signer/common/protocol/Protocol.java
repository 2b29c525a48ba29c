package com.evvitec.signer.common.protocol;

import com.evvitec.signer.common.exceptions.SignerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base interface for all SignIt signer protocol implementations. Serialization routines convert command and response
 * objects to its binary representation suitable for data transfer over communication channels supported by the
 * signer. The same class is used for command deserialization on server side and response deserialization on client
 * side.
 */
public interface Protocol {

    /**
     * Serializes command to output stream.
     *
     * @param out     Output stream.
     * @param command Command instance.
     * @throws IOException      In case of network error.
     * @throws SignerException In case of any other error.
     */
    void serializeCommand(OutputStream out, Command command) throws IOException, SignerException;

    /**
     * Deserializes command from input stream.
     *
     * @param in Input stream.
     * @return Command instance.
     * @throws IOException In case of error.
     */
    Command deserializeCommand(InputStream in) throws IOException;

    /**
     * Serializes response to output stream.
     *
     * @param out      Output stream.
     * @param response Response instance.
     * @throws IOException      In case of network error.
     * @throws SignerException In case of any other error.
     */
    void serializeResponse(OutputStream out, Response response) throws IOException, SignerException;

    /**
     * Deserializes response from input stream.
     *
     * @param in Input stream.
     * @return Response instance.
     * @throws IOException In case of error.
     */
    Response deserializeResponse(InputStream in) throws IOException;

    /**
     * Checks if there is complete command in input stream available for deserialization.
     * <p>
     * The signer does not provide for continuous execution of commands without closing input stream, that is why
     * every command must be deserialized from a new input stream. However, command is usually deserialized from a
     * network connection input stream, therefore is not available immediately after connection, but only after message
     * is transferred entirely from client to server over a network. So server uses this method to ensure that command
     * is remotely received fully before command deserialization.
     * <p>
     * This method must not destructively read from stream and its invocation must not affect further execution of
     * deserialization routines. Note that method can return true even if the length of data required for the command
     * is greater than value returned by {@link InputStream#available()} - such situation is fully correct and is
     * expected.
     * <p>
     * In case if command is locally available (e.g. fake implementation for in-JVM tests or whatsoever), method
     * simply returns {@code true}, allowing the command to be processed.
     *
     * @param in Input stream.
     * @return {@code True} if there is complete command available for deserialization, {@code false} if no.
     * @throws IOException In case of error.
     */
    boolean hasCompleteCommand(InputStream in) throws IOException;

}
