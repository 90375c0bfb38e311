/*
 * Each timer run hops to the main thread and posts a MSG_GC_CTRL_REFLASH message through
 * MessageCenter, so its receivers run on the UI thread instead of the timer thread.
 */
package com.ellemex.gamecenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;

import java.util.TimerTask;

public class DownloadControlerTimerTask  extends TimerTask {

    @Override
    public void run() {
        new TaskHandler().sendEmptyMessage(0);
    }

    class TaskHandler extends Handler {
        public TaskHandler() {
            // Binding to the main looper is what moves handleMessage onto the UI thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            BaseMessage msgToSend = new BaseMessage();
            msgToSend.setMsgId("MSG_GC_CTRL_REFLASH");
            MessageCenter.getInstance().sendMessage(msgToSend);
        }
    }

}
