package com.evvitec.signer.common.protocol;

import java.io.Serializable;

/**
 * Base interface for all SignIt signer response classes.
 */
public interface Response extends Serializable {

}
