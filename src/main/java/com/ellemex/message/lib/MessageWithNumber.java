/*
 * Adds one Number payload to BaseMessage, stored and returned unchanged, null included.
 */
package com.ellemex.message.lib;

public class MessageWithNumber extends BaseMessage{
    private Number m_data;
    
    public Number getNumber(){
        return m_data;
    }
    
    public void setNumber(Number data){
        m_data = data;
    }
}
