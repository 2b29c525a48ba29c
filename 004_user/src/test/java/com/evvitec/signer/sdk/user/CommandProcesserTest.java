package com.evvitec.signer.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvitec.signer.api.common.communication.CommandProcessor;
import com.evvitec.signer.api.common.communication.DefaultCommandProcesser;
import com.evvitec.signer.api.common.communication.TcpSocketFactory;
import com.evvitec.signer.api.user.errors.UserErrorCodes;
import com.evvitec.signer.api.user.message.AnonCommand;
import com.evvitec.signer.api.user.message.AnonCommandType;
import com.evvitec.signer.api.user.message.AnonResponse;
import com.evvitec.signer.api.user.message.UserResponse;
import com.evvitec.signer.api.user.protocol.UserProtocol;

import org.junit.Test;

public class CommandProcesserTest
{

  @Test
  public void pingThroughTcpSocketFactory() throws Exception
  {
    final CommandProcessor processor = new DefaultCommandProcesser(new UserProtocol(),
        new TcpSocketFactory("localhost", StubServer.get().getTcpPort(), 5000, true));
    final AnonCommand ping = new AnonCommand(AnonCommandType.PING, 1);

    assertEquals(UserErrorCodes.OK, AnonResponse.fromUserResponse((UserResponse) processor.processCommand(ping)).getUserErrorCode());
    assertNull(processor.processCommandNoReturn(ping));
    assertEquals(UserErrorCodes.OK, AnonResponse.fromUserResponse((UserResponse) processor.processCommand(ping)).getUserErrorCode());
  }
}
