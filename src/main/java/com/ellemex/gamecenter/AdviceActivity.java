/*
 * Shows a recommended-games web page and turns special links tapped inside it into native actions.
 * The WebViewClient checks each link: some open other activities, "appdetail:" and "download:"
 * links ask NetCenter for game details, and any other link loads in the same view. The replies
 * come back through MessageCenter to getMessage. Two flags, set when a link is tapped and cleared
 * when its reply arrives, decide whether the reply opens AppDetailActivity or broadcasts a
 * download-begin message. m_can_go_back is shared by onStart and the back-key listener, so both
 * follow where the last tap went.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

/** 游戏列表 activity */
public class AdviceActivity extends Activity implements MessageListenerDelegate, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Loaded once in initWeb and again on every onStart while m_can_go_back is true.
	 */
	private String gameHallUrl = "http://gamehall-host.example/gamehall/recGames";
	private ProgressWebView myWebview;
	/**
	 * When false, onStart skips reloading and the back key is not used for web history, so coming
	 * back from an activity launched from a link keeps the current page.
	 */
	private boolean m_can_go_back;
	private SwipeRefreshLayout mWebSwipe;
	private View rootView;
	/**
	 * Set to true just before a detail request is sent; getMessage reads and clears it, so one
	 * reply opens one detail screen.
	 */
	private boolean m_is_show_detail ;
	private boolean m_is_download;
	
	private ImageButton net_refresh;
	private ImageView m_netless;			// 错误背景
	private FrameLayout m_frame_netless;	// 没有网络的背景
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_web);
        
        m_can_go_back = true;
    	m_is_show_detail = false;
    	m_is_download = false;
    	
    	// Both reply ids go to getMessage; onDestroy removes this listener.
    	MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_DETAIL_BY_ID");
    	MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
    	
        TipCenter.getInstance(null).closeWaiting();
        
        initWeb();
        
    }


	// 进入app推荐页面
    @Override
	public void onStart()
	{
		super.onStart();
		// After a detail or topic link, the flag is false, so returning here does not reset the
		// page.
		if ( m_can_go_back )
		{
			myWebview.loadUrl(gameHallUrl);
		}
	}
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		MessageCenter.getInstance().removeListener(this);
	}
	
    private void initWeb()
    {
    	mWebSwipe = (SwipeRefreshLayout)findViewById(R.id.mywebswipe);
		myWebview = (ProgressWebView)findViewById(R.id.mywebview);
		m_netless = (ImageView)findViewById(R.id.netless);
		m_frame_netless = (FrameLayout)findViewById(R.id.frame_netless);
		net_refresh = (ImageButton) findViewById(R.id.net_refresh);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		((TextView)findViewById(R.id.header_title)).setText(R.string.advice_page_title);
    	mWebSwipe.setOnRefreshListener(this);
    	mWebSwipe.setColorSchemeResources(android.R.color.holo_orange_light);
    	
    	// The retry button reloads the page and puts the swipe layout back in place of the
    	// no-network frame that onReceivedError showed.
    	net_refresh.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
			public void onClick(View view)
    		{
    			myWebview.reload();
    			m_frame_netless.setVisibility(View.GONE);
    			mWebSwipe.setVisibility(View.VISIBLE);
    		}
    		
    	});
    	
    	WebSettings mWebSettings = myWebview.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);
		// Every load goes to the network, so the page is always current and pull-to-refresh
		// fetches again.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		myWebview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				// At 100 the bar is hidden and the spinner started by onRefresh stops. Any lower
				// value shows the bar again and updates it.
				if (newProgress == 100) 
				{
					myWebview.progressbar.setVisibility(View.GONE);
					mWebSwipe.setRefreshing(false);
				}
				else 
				{
					if (myWebview.progressbar.getVisibility() == View.GONE)
						myWebview.progressbar.setVisibility(View.VISIBLE);
					myWebview.progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		myWebview.setWebViewClient(new WebViewClient()
		{
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) 
			{
				Log.w("main", "onReceivedError,errorCode=" + errorCode);
				// 域名解析失败时显示无网络背景
				if ( errorCode == ERROR_HOST_LOOKUP )
				{
					mWebSwipe.setVisibility(View.GONE);					
					m_frame_netless.setVisibility(View.VISIBLE);
				}				
			}
			

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// 如果网络执行成功，显示页面
				mWebSwipe.setVisibility(View.VISIBLE);
				m_frame_netless.setVisibility(View.GONE);
				m_can_go_back = true;
				
				// 如果是h5games就打开H5Games页面
				if ( url.contains("http://gamehall-host.example/gamehall/h5Games"))
				{
					Intent intent = new Intent(getApplicationContext(),WebGameActivity.class);
					intent.putExtra("h5GameUrl", url);
					startActivity(intent);
					
					m_can_go_back = false;
					return true;
					
				}
				else if ( url.contains("http://gamehall-host.example/gamehall/subjectGames") || url.contains("http://gamehall-host.example/gamehall/qushi") )
				{
					Intent intent = new Intent(getApplicationContext(),TopicWebActivity.class);
					intent.putExtra("topicUrl", url);
					startActivity(intent);
					
					m_can_go_back = false;
					return true;
				}
				else
				if(url.contains("appdetail:"))
				{			
					// The id is the text after the last colon and must be a whole number. For
					// example, "appdetail:qiho:17" gives "17", and because the link contains
					// "qiho", the qiho request is the one sent.
					String id = url.substring(url.lastIndexOf(':')+1);
					m_is_show_detail = true;
					m_can_go_back = false;
					
					if (url.contains("qiho"))
					{
						NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id));
					}
					else
					{
						NetCenter.getInstance().getGameDetailById(Integer.parseInt(id));
					}
				}
				else
				if(url.contains("download:"))
				{
					String id = url.substring(url.lastIndexOf(':')+1);
					m_is_download = true;
					// A download keeps the user on this page, so back navigation and onStart
					// reloads stay enabled.
					m_can_go_back = true;
					
					if (url.contains("qiho"))
					{
						NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id));
					}
					else
					{
						NetCenter.getInstance().getGameDetailById(Integer.parseInt(id));
					}
				}
				else
				{		
					
					// Returning true on every path means the WebView never loads a link by itself;
					// plain links are reloaded here explicitly.
					view.loadUrl(url);
				}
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
					// Back goes through web history only when there is history and m_can_go_back
					// allows it.
					if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack()) 
					{
						if ( m_can_go_back )
						{
							myWebview.goBack();
							return true;
						}
					}
				}
				// Returning false lets the activity handle back as normal, which finishes it.
				return false;
			}
		});
    }

	@Override
	public void onListenerExit() 
	{
	}

	@Override
	public void getMessage(BaseMessage message) 
	{
		// Both reply types carry an AppObject. The object is stored in DataCenter before either
		// flag is acted on.
		if(message.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID") || 
				message.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID"))
		{
			AppObject obj = (AppObject)((MessageWithObject)message).getObject();
			DataCenter.getInstance().addToAppMap(obj);
			if(m_is_show_detail)
			{
				Intent intent = new Intent(getApplicationContext(),AppDetailActivity.class);
				intent.putExtra("gameUrl", obj.getUrl());
				intent.putExtra("getAppBy",3);
				startActivity(intent);
				m_is_show_detail = false;
			}
			if(m_is_download)
			{
				// Broadcasts the game's url as a download-begin message for whichever listener
				// handles downloads.
				MessageWithString msg = new MessageWithString();
				msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
				msg.setString(obj.getUrl());
				MessageCenter.getInstance().sendMessage(msg);
				m_is_download = false;
			}
		}
		
	}
	
	@Override
	public void onRefresh() 
	{
    	// Pull-to-refresh reloads the current page; onProgressChanged stops the spinner when the
    	// reload reaches 100.
    	myWebview.reload();
	}
}
