/*
 * Shows a game-hall topic page in a WebView with pull-to-refresh, and swaps in a no-network panel
 * when loading fails. initWeb wires the views, the web clients and the back key, then loads
 * gameHallUrl. onStart, the refresh button and a swipe refresh each start a background HEAD probe,
 * and a 404 result is posted to handler to show the panel. Intercepted links either open other
 * activities, load in place, or ask NetCenter for game details. The details reply arrives through
 * MessageCenter in getMessage. The flag fields are shared between the link handler, the back key,
 * onStart and getMessage.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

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

import exception.logcatch.LogTools;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements MessageListenerDelegate so MessageCenter can deliver game-detail replies to
 * getMessage, and OnRefreshListener so a swipe-down calls onRefresh.
 */
public class ThemeFragent extends Fragment implements MessageListenerDelegate,SwipeRefreshLayout.OnRefreshListener{
	private ProgressWebView myWebview;
	private View rootView;
	/**
	 * Cleared when a link hands off to another activity or a detail request; while false, the back
	 * key is not consumed by the WebView and onStart does not reload the home page.
	 */
	private boolean m_can_go_back;
	/**
	 * m_is_show_detail is set only after an appdetail link parses, and getMessage clears it once
	 * the detail screen opens.
	 */
	private boolean m_is_show_detail,m_is_download;
	private SwipeRefreshLayout mWebSwipe;
	private ImageView m_netless;
	private FrameLayout m_frame_netless;
	private ImageButton net_refresh;
	private String gameHallUrl = "http://portal.example/gamehall/gameSubjects";  //专题
	/**
	 * The probe threads cannot touch views, so they post what 404 (the HTTP status from
	 * getRespStatus) here to hide the swipe layout and show the no-network frame.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 404:
				mWebSwipe.setVisibility(View.GONE);
				m_frame_netless.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {	
		Log.v("main", "onAttach 2");

		super.onAttach(activity);
		// Reset on every attach, so a re-attached fragment starts with back navigation enabled and
		// no pending detail request.
		m_can_go_back = true;
		m_is_show_detail = false;
		m_is_download = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		Log.v("main", "onCreate 2");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("main", "onCreateView 2");

        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.test_web_view, container, false);
        }
        
		// Runs even when rootView is reused, so listeners are set again and gameHallUrl is loaded
		// again.
		initWeb(rootView);
	    return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		Log.v("main", "onActivityCreated 2");
		super.onActivityCreated(savedInstanceState);
		// Registered here and removed in onDestroyView, so replies are handled only while the view
		// exists.
		MessageCenter.getInstance().registerListener(this,"MSG_GC_NET_GET_GAME_DETAIL_BY_ID"); 
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
		TipCenter.getInstance(null).closeWaiting();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("main", "onStart 2");
		// After tapping an h5 game link, for example, the flag is false, so returning from that
		// activity keeps the current page instead of reloading the home page.
		if(m_can_go_back) {
			myWebview.loadUrl(gameHallUrl);
		}
		// Network access runs off the main thread; only an exact 404 shows the panel, and the -1
		// failure value does not.
		new Thread(new Runnable(){ //子线程中执行联网操作
			public void run()
			{
				if(getRespStatus(gameHallUrl)==404) {
					handler.sendEmptyMessage(404);
				}
			}
		}).start();	
	}
	
	@Override
	public void onDestroyView() {
		Log.d("main", "onDestroyView 2");
		MessageCenter.getInstance().removeListener(this);
		
		super.onDestroyView();
		// Detaches the cached rootView from its old container so the next onCreateView can return
		// it into a new one.
		ViewGroup parent = (ViewGroup) rootView.getParent();
	    if (parent != null) {
	        parent.removeView(rootView); 
	    }
	}
	
	@Override
	public void onListenerExit() {
	}
	
	private void initWeb(View v){
		mWebSwipe = (SwipeRefreshLayout)v.findViewById(R.id.mywebswipe);
		myWebview = (ProgressWebView)v.findViewById(R.id.mywebview);
		
		m_netless = (ImageView)v.findViewById(R.id.netless);
		m_frame_netless = (FrameLayout)v.findViewById(R.id.frame_netless);
	    net_refresh = (ImageButton)v.findViewById(R.id.net_refresh);
		
		//刷新监听
		mWebSwipe.setOnRefreshListener(this);
		//设置刷新时动画的颜色
		mWebSwipe.setColorSchemeResources(android.R.color.holo_orange_light);
		
		net_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Hides the panel before reloading; the probe brings it back if the server still
				// answers 404.
				myWebview.reload();
				m_frame_netless.setVisibility(View.GONE);
				mWebSwipe.setVisibility(View.VISIBLE);
				new Thread(new Runnable(){ //子线程中执行联网操作
					public void run()
					{
						if(getRespStatus(gameHallUrl)==404) {
							handler.sendEmptyMessage(404);
						}
					}
				}).start();	
			}
		});
			              
        WebSettings mWebSettings = myWebview.getSettings();        
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        // Every load goes to the network instead of the cache.
        mWebSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        
        myWebview.setWebChromeClient(new WebChromeClient() {  
        	public void onProgressChanged(WebView view, int newProgress) {  
                // At 100 the bar hides and any swipe spinner stops; below 100 the bar is made
                // visible and updated.
                if (newProgress == 100) {  
                	myWebview.progressbar.setVisibility(View.GONE);  
                	mWebSwipe.setRefreshing(false);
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
        		  Log.w("main", "onReceivedError,errorCode="+errorCode);
        		  mWebSwipe.setVisibility(View.GONE);
        		  m_frame_netless.setVisibility(View.VISIBLE);		
              }  
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)   //控制超链接的多个载入start
            {
            	// Each intercepted link restores the web view and re-enables back; branches that
            	// leave for another screen clear m_can_go_back again.
            	mWebSwipe.setVisibility(View.VISIBLE);
	    		m_frame_netless.setVisibility(View.GONE);
            	m_can_go_back = true;
            	// Checked in order: h5Games, then appdetail, then a plain in-place load, and
            	// subjectGames or qushi links fall to the last else. Every path returns true, so
            	// the WebView loads a URL only through view.loadUrl here.
            	if(url.contains("http://portal.example/gamehall/h5Games")) {
            		Intent intent = new Intent(getActivity(),WebGameActivity.class); 
   				 	intent.putExtra("h5GameUrl", url);
   				 	startActivity(intent);
   				 	m_can_go_back = false;
            	}else if(!url.contains("http://portal.example/gamehall/subjectGames")&&!url.contains("http://portal.example/gamehall/qushi")) {
	            	if(url.contains("appdetail:")) {
	            		// The id is the text after the last colon. For "appdetail:qiho:123" this
	            		// gives 123, and because the URL contains "qiho" the request goes to
	            		// getQihoGameDetailById. A non-numeric id returns early and leaves the
	            		// flags as they are.
	            		String id = url.substring(url.lastIndexOf(":")+1);
	            		int gameId;
	            		try {
	            			gameId = Integer.parseInt(id);
	            		} catch (NumberFormatException e) {
	            			return true;
	            		}
	            		m_is_show_detail = true;
	            		m_can_go_back = false;
	            		if(url.contains("qiho")) {
	            			NetCenter.getInstance().getQihoGameDetailById(gameId);
					    }else {
					    	NetCenter.getInstance().getGameDetailById(gameId); 
					    }
	            	}else {
	            		view.loadUrl(url); // 载入网页
	            	}
            	}else {
            		Intent intent = new Intent(getActivity(),TopicWebActivity.class); 
   				 	intent.putExtra("topicUrl", url);
   				 	startActivity(intent);
   				 	m_can_go_back = false;
            	} 
                 return true;
            }
        });
	    
		myWebview.loadUrl(gameHallUrl);

		myWebview.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Consumes the back key only when there is history and m_can_go_back is true;
					// returning false lets the activity handle back.
					if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack() && m_can_go_back) {
						myWebview.goBack(); // goBack()表示返回WebView的上一页面
						return true;						
					} 
				}
				return false;
			}
		});
	}
	
	@Override
	public void getMessage(BaseMessage message) {
		// Both message ids carry an AppObject. It is always cached in DataCenter, but the detail
		// screen opens only if this fragment asked for it.
		if(message.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID")||message.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID")) {
			AppObject obj = (AppObject)(((MessageWithObject)message).getObject());
			DataCenter.getInstance().addToAppMap(obj);
			if(m_is_show_detail) {
				Intent intent = new Intent(getActivity(),AppDetailActivity.class);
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
	@Override
	public void onRefresh() {
		myWebview.reload();
        // Stops the spinner immediately; the progress callback also stops it when loading reaches
        // 100.
        mWebSwipe.setRefreshing(false); 
        new Thread(new Runnable(){ //子线程中执行联网操作
			public void run()
			{
				if(getRespStatus(gameHallUrl)==404) {
					handler.sendEmptyMessage(404);
				}
			}
		}).start();	
	}
	
	private int getRespStatus(String url)
	{
		// Stays -1 when the request throws an IOException, and -1 never matches the 404 check in
		// the callers.
		int respStatus = -1;
		try
		{
			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpHead);
			respStatus = httpResponse.getStatusLine().getStatusCode();
			httpClient.getConnectionManager().shutdown();
			LogTools.Logd("mainweb", "getstatuscode="+respStatus);
		}
		catch (IOException e)
		{

		}
		return respStatus;
	}
}
