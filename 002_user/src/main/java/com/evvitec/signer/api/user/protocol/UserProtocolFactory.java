/*
 * Returns a new UserProtocol instance on each getProtocol call.
 */
package com.evvitec.signer.api.user.protocol;

import com.evvitec.signer.common.protocol.Protocol;

public class UserProtocolFactory {
    public Protocol getProtocol() {
        return new UserProtocol();
    }
}
