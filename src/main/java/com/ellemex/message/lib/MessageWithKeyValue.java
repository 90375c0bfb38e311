/*
 * Extends BaseMessage with a string key and an untyped value, each stored as given.
 */
package com.ellemex.message.lib;

public class MessageWithKeyValue extends BaseMessage{
    private String m_key;
    /**
     * Callers must cast it back.
     */
    private Object m_value;
    
    public Object getValue(){
        return m_value;
    }
    
    public void setValue( Object value){
        m_value = value;
    }
    
    public String getKey(){
        return m_key;
    }
    
    public void setKey(String key){
        m_key = key;
    }
}
