/*
 * Maps each message id to a list of listeners. Registration and removal change the map under the
 * instance lock, while sendMessage only posts a task. That task looks the id up when it runs and
 * delivers to a snapshot of the list, so listeners may register or remove themselves inside
 * getMessage.
 */
package com.ellemex.message.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's message bus: listeners register under a message id, and every
 * message reaches them on the main looper, in the order it was sent.
 */
public class MessageCenter {
    private static MessageCenter m_inst;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized MessageCenter getInstance(){
        if(m_inst == null){
            m_inst = new MessageCenter();
        }
        return m_inst;
    }

    private final Map<String, ArrayList<MessageListenerDelegate>> m_listeners = new HashMap<String, ArrayList<MessageListenerDelegate>>();
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public synchronized void registerListener(MessageListenerDelegate listener, String msgId){
        ArrayList<MessageListenerDelegate> list = m_listeners.get(msgId);
        if(list == null){
            list = new ArrayList<MessageListenerDelegate>();
            m_listeners.put(msgId, list);
        }
        // A listener appears once per id, so registering it again is a no-op; it can still be
        // listed under several ids.
        if(!list.contains(listener)){
            list.add(listener);
        }
    }

    public synchronized void removeListener(MessageListenerDelegate listener){
        // Removes the listener from every id it was registered under; empty lists stay in the map.
        for(ArrayList<MessageListenerDelegate> list : m_listeners.values()){
            list.remove(listener);
        }
    }

    /**
     * Callable from any thread; it returns at once, and delivery happens later on the main thread.
     */
    public void sendMessage(final BaseMessage msg){
        m_handler.post(new Runnable() {
            public void run() {
                ArrayList<MessageListenerDelegate> copy;
                synchronized (MessageCenter.this) {
                    // The lookup happens when the task runs, so a listener removed before then
                    // misses the message and one added before then receives it. With no list for
                    // the id, the message is dropped.
                    ArrayList<MessageListenerDelegate> list = m_listeners.get(msg.getMsgId());
                    if(list == null){
                        return;
                    }
                    // Listeners are called outside the lock on a copy, so a getMessage that
                    // registers or removes listeners does not change the list being iterated, and
                    // other threads are not blocked while listeners run.
                    copy = new ArrayList<MessageListenerDelegate>(list);
                }
                for(MessageListenerDelegate listener : copy){
                    listener.getMessage(msg);
                }
            }
        });
    }
}
