/*
 * Names the logon protocols a create-session request may use, currently only SAML with identifier
 * 1.
 */
package com.evvitec.signer.api.user.message;

public enum CreateSessionLogonProtocolType {
    SAML("SAML logon type", 1);
    
    CreateSessionLogonProtocolType(final String readable, int commandId){
        this.readable = readable;
        this.commandId = commandId;
    }
    
    private final String readable;
    private final int commandId;
    
    public String getReadableString(){
        return this.readable;
    }
    
    public byte getCommandIdentifierAsByte(){
        return (byte) this.commandId;
    }
    
    /**
     * Returns null for negative bytes and for any value other than 1, so callers must treat an
     * unsupported protocol as null rather than expect an exception.
     */
    public static CreateSessionLogonProtocolType findByCommandIdentifier(byte value){
        if(value < 0){
            return null;
        }
        
        for(CreateSessionLogonProtocolType type : values()){
            if(value == type.getCommandIdentifierAsByte()){
                return type;
            }
        }
        
        return null;
        
    }
}
