package com.ellemex.message.lib;

/**
 * Message Listener interface definitions
 *
 */
public interface MessageListenerDelegate {
    public void getMessage(BaseMessage msg);
    
    public void onListenerExit();
}
