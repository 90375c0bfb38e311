/*
 * Shows a static intro screen whose back button closes it and whose two other buttons each open
 * the same one-button notice dialog. On resume and pause it hands itself to Lotuseed and to
 * TipCenter, so TipCenter's tips attach to this activity only while it is in the foreground. On
 * destroy it removes itself from MessageCenter's listeners. Its message callbacks act on nothing.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.lotuseed.android.Lotuseed;

import exception.logcatch.LogTools;

public class PointIntrActivity extends Activity implements MessageListenerDelegate {

    /**
     * The constructor only logs; all view work waits for onCreate, because the layout does not
     * exist yet.
     */
    public PointIntrActivity() {
        LogTools.Logv("main", "AndroidFragment init");
    }

    @Override
    public void onResume() {
        super.onResume();
        Lotuseed.onResume(this);
        // Registers this activity as TipCenter's host once it is visible; pauseTip in onPause
        // undoes this, so the two calls must stay paired.
        TipCenter.getInstance(this).setTipInThis(this);
    }

    @Override
    public void onPause() {
        // The pause calls run before super.onPause, the reverse of the resume order, so TipCenter
        // lets go of the activity while it is still fully active.
        Lotuseed.onPause(this);
        TipCenter.getInstance(this).pauseTip(this);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTools.Logv("main", "onActivityCreated");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_intr_fragent);
        // init must follow setContentView, because findViewById returns null until the layout is
        // inflated and setting a listener on null would throw.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        MessageCenter.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onListenerExit() {

    }

    private void init() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bind_phone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null instead of this; onResume has already handed this activity to
                // TipCenter before any click can arrive.
                TipCenter.getInstance(null).showAlertDialogWithOneBtn("温馨提示", "敬请期待", "我知道了", TipCenter.TIP_TYPE_NORMAL);
            }
        });
        findViewById(R.id.activities_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipCenter.getInstance(null).showAlertDialogWithOneBtn("温馨提示", "敬请期待", "我知道了", TipCenter.TIP_TYPE_NORMAL);
            }
        });
    }

    @Override
    public void getMessage(BaseMessage msg) {
        if (msg.getMsgId().equals("")) {
        }
    }

}
