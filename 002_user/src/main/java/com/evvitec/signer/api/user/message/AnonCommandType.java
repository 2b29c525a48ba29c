/*
 * Names the commands that can be sent without a session, each with a readable label and a small
 * numeric identifier handled as a byte.
 */
package com.evvitec.signer.api.user.message;

/** Command identifiers for anonymous commands */
public enum AnonCommandType {
    GET_KEYS("Get Keys", 1),
    PING("Ping", 99);
    
    AnonCommandType(final String readable, int commandId){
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
     * Negative bytes return null at once; otherwise the byte is matched against each constant, so
     * 1 gives GET_KEYS, 99 gives PING, and any other value gives null.
     */
    public static AnonCommandType findByCommandIdentifier(byte value){
        if(value < 0){
            return null;
        }
        
        for(AnonCommandType type : values()){
            if(value == type.getCommandIdentifierAsByte()){
                return type;
            }
        }
        
        return null;
        
    }
}
