/*
 * Adds to BaseMessage one Object payload, held and returned as given.
 */
package com.ellemex.message.lib;

public class MessageWithObject extends BaseMessage{
    private Object m_data;
    
    public Object getObject(){
        return m_data;
    }
    
    public void setObject(Object data){
        m_data = data;
    }
}
