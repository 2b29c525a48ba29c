package com.evvitec.signer.common.protocol;

import java.io.Serializable;

/**
 * Base interface for all SignIt signer command classes.
 */
public interface Command extends Serializable {

    /**
     * Returns address of client instance that created the command.
     *
     * @return Nullable client address.
     */
    String getClientAddress();

    /**
     * Sets address of client instance that created the command.
     * <p>
     * Command instance created by client should always have {@code null} as client address! Address string will be
     * filled in by server upon command processing - so there is no way that if false or fake address could be sent over
     * the network.
     *
     * @param address Raw client address.
     */
    void setClientAddress(String address);

}
