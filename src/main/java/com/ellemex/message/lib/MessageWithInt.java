/*
 * Extends BaseMessage with one int payload.
 */
package com.ellemex.message.lib;

public class MessageWithInt extends BaseMessage{
    /**
     * Zero until setInt is called.
     */
    private int m_data;
    
    public int getInt(){
        return m_data;
    }
    
    public void setInt(int data){
        m_data = data;
    }
}
