/*
 * Shows a topic page, taken from the intent's topicUrl extra, in a WebView with a progress bar,
 * and keeps every link click inside that view. Links marked appdetail: or download: are not
 * loaded. Instead they set a pending flag and ask NetCenter for that game's details by id. The
 * reply arrives later through getMessage, which reads the flag to either open AppDetailActivity or
 * send a download-begin message. For that reason the listeners registered in onCreate must exist
 * before any click, and they are removed in onDestroy.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.gamecenter.uilib.ProgressWebView;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.lotuseed.android.Lotuseed;

public class TopicWebActivity extends Activity implements MessageListenerDelegate{
	private String currentUrl;
	private boolean m_can_go_back, m_can_finish;
	/**
	 * Pending-action flags set by link clicks and consumed by getMessage. Each one is cleared
	 * after its action runs, so a later detail reply does not repeat it.
	 */
	private boolean m_is_show_detail, m_is_download;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_web);
		MessageCenter.getInstance().registerListener(this,"MSG_GC_NET_GET_GAME_DETAIL_BY_ID"); //MSG_GC_NET_GET_GAME_DETAIL_BY_ID(得到游戏详情）
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
		Intent intent = getIntent();
		currentUrl = intent.getStringExtra("topicUrl");
		// currentUrl must be read before init, because init loads it.
		m_can_finish = m_is_show_detail = m_is_download = m_can_go_back = false;
		init();
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		Lotuseed.onResume(this);
		TipCenter.getInstance(this).setTipInThis(this);
	}

	@Override
	public void onPause() {
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();	
	}
	
	@Override
	public void onDestroy() {
		// Unregisters so that detail replies arriving after the activity is gone are not delivered
		// to it.
		MessageCenter.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	private void init(){
		final ProgressWebView myWebview = (ProgressWebView)findViewById(R.id.topic_webview);
		ImageView netless = (ImageView)findViewById(R.id.topic_netless);
		final FrameLayout m_frame_netless = (FrameLayout)findViewById(R.id.topic_frame);
	    final ImageButton net_refresh = (ImageButton)findViewById(R.id.topic_refresh);
	    LinearLayout back_linear = (LinearLayout)findViewById(R.id.back_btn);
	    TextView title = (TextView)findViewById(R.id.header_title);
	    
	    title.setText(R.string.theme_game_title);
	    back_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
	    
	    // The retry button reloads the page and swaps the offline placeholder back for the
	    // WebView, undoing the switch made on a host-lookup error.
	    net_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myWebview.reload();
				m_frame_netless.setVisibility(View.GONE);
				myWebview.setVisibility(View.VISIBLE);
			}
		});
			              
        WebSettings mWebSettings = myWebview.getSettings();        
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        // Cached copies are never used, so every page load goes to the network.
        mWebSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        
        myWebview.setWebChromeClient(new WebChromeClient() {  
        	public void onProgressChanged(WebView view, int newProgress) {  
                // At 100 the bar hides. Any lower value shows it again and sets its level, so a
                // new load after a finished one brings the bar back.
                if (newProgress == 100) {  
                	myWebview.progressbar.setVisibility(View.GONE);  
                } else {  
                    if (myWebview.progressbar.getVisibility() == View.GONE)  
                    	myWebview.progressbar.setVisibility(View.VISIBLE);  
                    myWebview.progressbar.setProgress(newProgress);  
                }  
                super.onProgressChanged(view, newProgress);  
            }
        });
        
        myWebview.setWebViewClient(new WebViewClient(){
        	
        	  @Override  
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
        		  Log.w("main", " TopicWebActivity onReceivedError,errorCode="+errorCode);
        		  // Only a failed host lookup swaps in the offline placeholder. Other errors are
        		  // just logged, and the WebView stays shown.
        		  if(errorCode==ERROR_HOST_LOOKUP) {
        			  myWebview.setVisibility(View.GONE);
            		  m_frame_netless.setVisibility(View.VISIBLE);
        		  }        						
              }  
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)   //控制超链接的多个载入start
            { 
            	myWebview.setVisibility(View.VISIBLE);
	    		m_frame_netless.setVisibility(View.GONE);
            	// On the portal's topic pages, m_can_finish is true only for the exact root
            	// address and false for any deeper page. URLs on other sites leave it unchanged.
            	if(url.contains("http://portal.example/gamehall/qushi")) {
            		if(url.equals("http://portal.example/gamehall/qushi")){
            			m_can_finish = true;
            		}else {
            			m_can_finish = false;
            		}
            	}
            	// The id is the text after the last colon. For example, appdetail:qiho:42 gives
            	// 42, and because the URL contains qiho it sends the Qiho request. appdetail:abc
            	// fails parsing, so the click is swallowed with no load and no flag set.
            	if(url.contains("appdetail:")) {
            		String id = url.substring(url.lastIndexOf(":")+1);
            		int gameId;
            		try {
            			gameId = Integer.parseInt(id);
            		} catch (NumberFormatException e) {
            			return true;
            		}
            		m_is_show_detail = true;
            		m_can_go_back = true;
            		if(url.contains("qiho")) {
            			NetCenter.getInstance().getQihoGameDetailById(gameId);
				    }else {
				    	NetCenter.getInstance().getGameDetailById(gameId); 
				    }
            	}else if(url.contains("download:")){
            		String id = url.substring(url.lastIndexOf(":")+1);
            		int gameId;
            		try {
            			gameId = Integer.parseInt(id);
            		} catch (NumberFormatException e) {
            			return true;
            		}
            		m_is_download = true;
            		m_can_go_back = true;
            		if(url.contains("qiho")) {
            			NetCenter.getInstance().getQihoGameDetailById(gameId);
				    }else {
				    	NetCenter.getInstance().getGameDetailById(gameId); 
				    }
            	}else {
            		view.loadUrl(url); // 载入网页
            	}
                 // Returning true in every branch keeps all navigation inside this WebView.
                 return true;
            }
        });
	    
		myWebview.loadUrl(currentUrl);

		// The back key steps through WebView history while there is any. With no history it
		// returns false, so the activity handles back as usual.
		myWebview.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack()) {
						myWebview.goBack(); // goBack()表示返回WebView的上一页面
						return true;
					} 
				}
				return false;
			}
		});
	}
	
	@Override
	public void onListenerExit() {
	}

	

	@Override
	public void getMessage(BaseMessage message) {
		// Both detail replies carry an AppObject, which is cached in DataCenter first. Its URL
		// then goes to AppDetailActivity (with getAppBy 3), into a download-begin message, or to
		// both, depending on which flags are pending.
		if(message.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID")||message.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID")) {
			AppObject obj = (AppObject)(((MessageWithObject)message).getObject());
			DataCenter.getInstance().addToAppMap(obj);
			if(m_is_show_detail) {
				Intent intent = new Intent(this,AppDetailActivity.class);
				intent.putExtra("gameUrl", obj.getUrl());
				intent.putExtra("getAppBy",3);
				startActivity(intent);	
				m_is_show_detail = false;
			}
			if(m_is_download) {
				MessageWithString msg = new MessageWithString();
				msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
				msg.setString(obj.getUrl());
				MessageCenter.getInstance().sendMessage(msg);	
				m_is_download = false;
			}
		}
	}
}
