/*
 * Shows the game-subject portal page as a fragment tab, in a ProgressWebView inside a
 * pull-to-refresh layout. Navigation is intercepted: hall and topic URLs open WebGameActivity or
 * TopicWebActivity, "appdetail:" links request game details through NetCenter, and other URLs load
 * in place. Replies arrive later through MessageCenter in getMessage, which caches the AppObject
 * and opens AppDetailActivity when the link set m_is_show_detail. On start, on the offline refresh
 * button and on pull-to-refresh, a background thread sends an HTTP HEAD to the portal page and
 * posts 404 to handler, which swaps the web content for the offline frame.
 */
package com.ellemex.gamecenter;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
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
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class webTemplate extends Fragment implements MessageListenerDelegate ,SwipeRefreshLayout.OnRefreshListener
{
	private View rootView;	
	private FrameLayout m_frame_netless;
	// Set when an appdetail link sends a detail request and cleared once getMessage opens the
	// detail screen; replies arriving while it is false are only cached.
	private boolean m_is_show_detail;
	// When true, the next detail reply also sends a download-begin message carrying the game URL,
	// then resets.
	private boolean m_is_download;	
	private ProgressWebView myWebview;
	private ImageButton net_refresh;	
	private ImageView m_netless;	 
	private SwipeRefreshLayout mWebSwipe;
	// Cleared when navigation hands off to another activity or a detail request; onStart then
	// keeps the current page instead of reloading the portal, and the back key does not step the
	// WebView back.
	private boolean m_can_go_back;
	private String gameHallUrl="http://portal.example/gamehall/gameSubjects";
	@Override
    public void onAttach(Activity activity)
	{
		Log.v("main","onAttach 2");
		super.onAttach(activity);
		m_can_go_back=true;
		m_is_show_detail=false;	
		m_is_download=false;
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		Log.v("main","onCreate 2");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v("main","onCreateView 2");
		// The inflated view is reused across view recreation; onDestroyView detaches it from its
		// old parent so it can be returned again, while initWeb rebinds its listeners each time.
		if(rootView==null)
		{
			rootView=inflater.inflate(R.layout.find_tab_layout, container, false);	
		}
		initWeb(rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v("main","onActivityCreated 2");
		super.onActivityCreated(savedInstanceState);
		// Both reply ids route to getMessage until onDestroyView removes this listener.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_DETAIL_BY_ID");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
		TipCenter.getInstance(null).closeWaiting();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();	
		Log.v("main","onStart 2");	
		if(m_can_go_back)
		{
			// Returning from a hand-off leaves the flag false, so the page that was showing is
			// kept.
			myWebview.loadUrl(gameHallUrl);
		}	
		// The HEAD request blocks on the network, so it runs on its own thread and reaches the UI
		// only through handler.
		new Thread(new Runnable() {				
			@Override
			public void run() {
				int code=getRespStatus(gameHallUrl);
				if(code==HttpURLConnection.HTTP_NOT_FOUND)
				{
					handler.sendEmptyMessage(404);	
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroyView()
	{
		Log.d("main","onDestroyView 2");
		MessageCenter.getInstance().removeListener(this);
		super.onDestroyView();
		// Without detaching, the reused rootView would still have a parent when onCreateView
		// returns it again.
		ViewGroup parent=(ViewGroup)rootView.getParent();
		if(parent!=null)
		{
			parent.removeView(rootView);
		}
	}

	@Override
	public void onListenerExit() {}
	
	private void initWeb(View v)
	{		
		mWebSwipe=(SwipeRefreshLayout)v.findViewById(R.id.mywebswipe);
		myWebview=(ProgressWebView)v.findViewById(R.id.mywebview);	
		m_netless=(ImageView)v.findViewById(R.id.netless);	
		m_frame_netless=(FrameLayout)v.findViewById(R.id.frame_netless);
		net_refresh=(ImageButton)v.findViewById(R.id.net_refresh);
		mWebSwipe.setOnRefreshListener(this);
		mWebSwipe.setColorSchemeColors(android.R.color.holo_orange_dark, android.R.color.holo_orange_light, 
		        android.R.color.holo_orange_dark, android.R.color.holo_orange_light);
		net_refresh.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				myWebview.reload();
				m_frame_netless.setVisibility(View.GONE);
				mWebSwipe.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {				
					@Override
					public void run() {
						int code=getRespStatus(gameHallUrl);
						if(code==HttpURLConnection.HTTP_NOT_FOUND)
						{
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
		// LOAD_NO_CACHE makes each load and refresh fetch from the network.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				if(newProgress==100)
				{
					myWebview.progressbar.setVisibility(View.GONE);
					// Reaching 100 also stops the spinner started by the pull-to-refresh gesture.
					mWebSwipe.setRefreshing(false);
				}
				else
				{
					if (myWebview.progressbar.getVisibility() == View.GONE)
					{
						myWebview.progressbar.setVisibility(View.VISIBLE);						
					}
					myWebview.progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		myWebview.setWebViewClient(new WebViewClient()
		{
			@Override  
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.w("main", "onReceivedError,errorCode="+errorCode);
				// Here any load error shows the offline frame, not just a failed DNS lookup.
				mWebSwipe.setVisibility(View.GONE);
				m_frame_netless.setVisibility(View.VISIBLE);
			}	
			 				
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url)
			{
				mWebSwipe.setVisibility(View.VISIBLE);		
				m_frame_netless.setVisibility(View.GONE);
				// Reset on each navigation, then cleared again by the branches that leave the tab.
				m_can_go_back=true;				
				if(url.contains("http://portal.example/gamehall/h5Games"))
				{
					Intent intent=new Intent(getActivity(),WebGameActivity.class);
					intent.putExtra("h5GameUrl", url);
					startActivity(intent);
					m_can_go_back=false;
				}
				else if(url.contains("http://portal.example/gamehall/subjectGames")||url.contains("http://portal.example/gamehall/qushi"))
				{
					Intent intent=new Intent(getActivity(),TopicWebActivity.class);
					intent.putExtra("topicUrl", url);
					startActivity(intent);
					m_can_go_back=false;
				}
				else
				{
					if(url.contains("appdetail:"))
					{
						// The id is the text after the last colon, e.g. "appdetail:57" gives 57; a
						// non-numeric tail ends the navigation with no request and no flag change.
						String id=url.substring(url.lastIndexOf(":")+1);
						int gameId;
						try
						{
							gameId=Integer.parseInt(id);
						}
						catch (NumberFormatException e)
						{
							return true;
						}
						m_is_show_detail=true;
						m_can_go_back=false;
						// Any URL containing "qiho" picks the qiho request.
						if(url.contains("qiho"))
						{
							NetCenter.getInstance().getQihoGameDetailById(gameId);
						}
						else
						{
							NetCenter.getInstance().getGameDetailById(gameId);
						}						
						}
						else
						{
							view.loadUrl(url);
						}
				}				
				// Every branch returns true, so the WebView only loads URLs passed to view.loadUrl
				// here.
				return true;
			}
		});
		myWebview.loadUrl(gameHallUrl);
		myWebview.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack() && m_can_go_back)
					{
						myWebview.goBack();// 返回前一个页面						
						return true;
					}
				}
				return false;
			}
		});		
	}

	@Override
	public void getMessage(BaseMessage msg)
	{
		if(msg.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID")||msg.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID"))
		{			
			// Both reply ids are expected to carry an AppObject in a MessageWithObject; the object
			// is cached in DataCenter whether or not a screen opens.
			AppObject obj=(AppObject)((MessageWithObject)msg).getObject();
			DataCenter.getInstance().addToAppMap(obj);
			if(m_is_show_detail)
			{
				Intent intent=new Intent(getActivity(),AppDetailActivity.class);
				intent.putExtra("gameUrl", obj.getUrl());
				intent.putExtra("getAppBy", 3);
				startActivity(intent);
				m_is_show_detail=false;
			}	
			if(m_is_download)
			{
				MessageWithString msgs=new MessageWithString();
				msgs.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
				msgs.setString(obj.getUrl());
				MessageCenter.getInstance().sendMessage(msgs);
				m_is_download=false;
			}
		}
	}
	
	@Override
	public void onRefresh()
	{
		// The HEAD check runs alongside the reload, so a 404 can hide the page even while it is
		// loading.
		myWebview.reload();
		new Thread(new Runnable() {				
			@Override
			public void run() {
				int code=getRespStatus(gameHallUrl);
				if(code==HttpURLConnection.HTTP_NOT_FOUND)
				{
					handler.sendEmptyMessage(404);	
				}
			}
		}).start();
	}
	
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the value 404, sent by the HEAD checks, is handled; other messages are ignored.
			switch(msg.what)
			{
			case 404:
				mWebSwipe.setVisibility(View.GONE);
				m_frame_netless.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	private int getRespStatus(String urlstr)
	{
		// -1 is returned when execute throws an IOException, which callers treat as not-404, so
		// the view stays as it is.
		int code=-1;
		try
		{
			HttpHead httpHead = new HttpHead(urlstr);
			HttpClient hc = new DefaultHttpClient();
			HttpResponse resp = hc.execute(httpHead);
			code = resp.getStatusLine().getStatusCode();
			// Shutting down the connection manager releases the connection opened for this one
			// request.
			hc.getConnectionManager().shutdown();
			LogTools.Logd("mainweb","getstatuscode="+code);			
		} 
		catch (IOException e)
		{}
		return code;
	}
}
