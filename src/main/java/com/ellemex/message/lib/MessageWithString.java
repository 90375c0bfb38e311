/*
 * Adds to BaseMessage one String payload, which stays null until set.
 */
package com.ellemex.message.lib;

public class MessageWithString extends BaseMessage{
    private String m_data;
    
    public String getString(){
        return m_data;
    }
    
    public void setString(String data){
        m_data = data;
    }
}
