/*
 * Shows a feedback form and sends its two fields to the server, closing itself once the server
 * confirms. The send button checks that the content field and then the contact field are
 * non-empty, passes both to NetCenter.feedMe, hides the soft keyboard and disables itself. The
 * reply comes back later as an MSG_GC_NET_FEED_BACK message: the listener is registered in
 * onCreate and removed in onDestroy. TipCenter is bound to this activity in onResume and released
 * in onPause, so toasts appear only while it is in front.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.lotuseed.android.Lotuseed;

import exception.logcatch.LogTools;

public class FeedMeActivity extends Activity implements MessageListenerDelegate {

	

	public FeedMeActivity()
	{
		// Only logs; the framework creates the activity.
		LogTools.Logv("main", "AndroidFragment init");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Lotuseed.onResume(this);
		// Binds TipCenter to this activity so the toasts shown below appear here; onPause undoes
		// this.
		TipCenter.getInstance(this).setTipInThis(this);
		
		
	}



	@Override
	public void onPause() {
		// Each Lotuseed and TipCenter hook from onResume is undone here, before super.onPause.
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogTools.Logv("main", "onActivityCreated");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_me_fragent);
        
        // Registered before any request can be sent from init, so the reply cannot arrive unheard.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_FEED_BACK");
        
        // Must follow setContentView, because init looks views up by id.
        init();
        
	};
  
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Removing the listener stops MessageCenter from delivering the reply to a destroyed
		// activity.
		MessageCenter.getInstance().removeListener(this);
		super.onDestroy();
	}

	private void init() {
		
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	FeedMeActivity.this.finish();
            }
        });
		
		
		View resend_btn = findViewById(R.id.re);
		resend_btn.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	
            	TextView conetent = (TextView)findViewById(R.id.conetent);
            	
            	// Only exactly empty text is rejected; text made only of spaces passes.
            	if(conetent.getText().toString().equals(""))
            	{
            		TipCenter.getInstance(null).showToast("反馈内容不能为空");
            	}
            	else
            	{
            		TextView qq = (TextView)findViewById(R.id.qq);
                	
                	// The contact field is checked only after the content passes, so at most one
                	// toast is shown per click.
                	if(qq.getText().toString().equals(""))
                	{
                		TipCenter.getInstance(null).showToast("联系方式容不能为空");
                	}
                	else
                	{
                		// The contact goes first and the content second; the result arrives later
                		// through getMessage.
                		NetCenter.getInstance().feedMe(qq.getText().toString(), conetent.getText().toString());
                		
                		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                		if (imm.isActive()) {
                		    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);
                		}
                		
                		
                		// The disabled button prevents duplicate sends; nothing in this class
                		// re-enables it, because the activity closes when the reply comes.
                		Button btn = (Button)v;
                		btn.setEnabled(false);
                		btn.setText("请稍候");
                		
                		
                	}
            	}
            	
            	

            }
        });
		
		
	}


	@Override
	public void onListenerExit() {
		
	}

	@Override
	public void getMessage(BaseMessage message) {
		// Messages with any other id are ignored.
		if(message.getMsgId().equals("MSG_GC_NET_FEED_BACK"))
		{
			
			TipCenter.getInstance(null).showToast("反馈完成！感谢您的宝贵意见");
			// The Handler binds to the looper of the thread that delivers the message; the 2000 ms
			// delay keeps the toast visible before finish.
			new Handler().postDelayed(new Runnable(){  
                public void run() {  
                	FeedMeActivity.this.finish();
                }  
           }, 2000);   
			
		}
		
	}
	
}
