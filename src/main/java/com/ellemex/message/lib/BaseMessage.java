/*
 * Holds a single message id string, which stays null until setMsgId is called.
 */
package com.ellemex.message.lib;

public class BaseMessage {
    private String m_message_id;
 
    public String getMsgId() {
        return m_message_id;
    }
    
    public void setMsgId(String id){
        m_message_id=id;
    }
}
