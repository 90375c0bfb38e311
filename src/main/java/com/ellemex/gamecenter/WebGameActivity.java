/*
 * Hosts a web game hall in a ProgressWebView, starting from the URL passed in the "h5GameUrl"
 * intent extra. init wires the views once. A WebChromeClient drives the progress bar and answers
 * JavaScript alert and confirm calls without showing dialogs. A WebViewClient routes each
 * navigation: it sends some hosts back to the hall list page, turns "appdetail:" links into
 * game-detail requests through NetCenter, and loads the rest in place. The m_can_finish flag is
 * shared by URL routing and the top back button, and decides whether that button closes the
 * activity or steps back one page.
 */
package com.ellemex.gamecenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.gamecenter.uilib.ProgressWebView;
import com.lotuseed.android.Lotuseed;

@SuppressLint("JavascriptInterface")
public class WebGameActivity extends Activity
{
	private String gameHallUrl;
	/**
	 * True while the top back button should close the activity; cleared when a game-site URL is
	 * opened, and set again on the hall page or after one goBack.
	 */
	private boolean m_can_finish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h5game_layout);
		// getStringExtra returns null when the extra is absent, and the value goes straight to
		// loadUrl at the end of init.
		gameHallUrl=getIntent().getStringExtra("h5GameUrl");
		m_can_finish=true;
		init();
	}
	
	@Override
	public void onResume()
	{		
		super.onResume();
		Lotuseed.onResume(this);
		TipCenter.getInstance(this).setTipInThis(this);
	}

	@Override
	public void onPause()
	{
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
	}
	
	private void init()
	{
		final ProgressWebView myWebview=(ProgressWebView)findViewById(R.id.h5game_webview);	
		final ImageView netless=(ImageView)findViewById(R.id.h5game_netless);
		final FrameLayout m_frame_netless=(FrameLayout)findViewById(R.id.h5game_frame);
		ImageButton net_refresh=(ImageButton)findViewById(R.id.h5game_refresh);
		LinearLayout back_linear=(LinearLayout)findViewById(R.id.back_btn);
		back_linear.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only one step back is taken before the flag resets, so a second press closes the
				// activity even if more WebView history exists.
				if(m_can_finish)
				{
					finish();	
				}
				else
				{
					myWebview.goBack();
					m_can_finish=true;
				}				
			}
		});
		net_refresh.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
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
		mWebSettings.setDomStorageEnabled(true);  //开启DOM storage API 功能  
		mWebSettings.setAppCacheMaxSize(Integer.MAX_VALUE);  //设置Application Caches 缓存大小  
		// Cache files go to the app-private directory named "cache", and LOAD_DEFAULT lets the
		// WebView reuse cached responses while they are valid.
		String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();  
		mWebSettings.setAppCachePath(appCachePath);  
		mWebSettings.setAllowFileAccess(false);
		mWebSettings.setAppCacheEnabled(true);  //开启 Application Caches 功能
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// A fixed user agent replaces the default, so servers see the same agent string on every
		// device.
		mWebSettings.setUserAgentString("mozilla/5.0 (linux; u; android 4.1.2; zh-cn; mi-one plus build/jzo54k) applewebkit/534.30 (khtml, like gecko) version/4.0 mobile safari/534.30 micromessenger/5.0.1.352");
		mWebSettings.setRenderPriority(RenderPriority.HIGH);	
		myWebview.setWebChromeClient(new WebChromeClient()
		{		
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// At 100 the bar is hidden; any lower value shows it again if it was hidden, so
				// each new page load brings the bar back.
				if(newProgress==100)
				{
					myWebview.progressbar.setVisibility(View.GONE);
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
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// Returning true after confirm marks the alert as handled, so no dialog appears
				// and the page's script carries on.
				result.confirm();// 不弹对话框，页面的js继续执行
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
			{
				// cancel makes the page's confirm() call return false without showing anything.
				result.cancel();// 点击取消按钮，不执行页面上的js弹对话框
				return true;
			}
		});
		
		myWebview.setWebViewClient(new WebViewClient()
		{
			@Override  
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.w("main" ,"WebgameActivity onReceivedError,errorCode="+errorCode);
				// Only a DNS lookup failure swaps in the offline frame; other errors are logged
				// and leave the WebView showing.
				if(errorCode==WebViewClient.ERROR_HOST_LOOKUP)
				{
					myWebview.setVisibility(View.GONE);
					m_frame_netless.setVisibility(View.VISIBLE);
				}				
			}
			 				
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url)
			{
				// Each new navigation hides the offline frame, which a failed lookup may have
				// shown earlier.
				myWebview.setVisibility(View.VISIBLE);
				m_frame_netless.setVisibility(View.GONE);
				// Listed hosts and paths are never opened; the hall list page loads in their
				// place.
				if(url.contains("www.duopao.com/games/more")||url.contains("play.famobi.com/play/preroll")||url.contains("mp.weixin.qq.com")||url.contains("www.duopao.com/games"))
				{
					view.loadUrl("http://portal.example/gamehall/h5Games");
					return true;
				}
				if(url.contains("uc.duopao.com/uc/wxrect"))
				{
					view.reload();
					return true;
				}
				if(url.contains("appdetail:"))
				{
					// The id is the text after the last colon, e.g. "appdetail:57" gives 57; a
					// non-numeric tail consumes the navigation without any request.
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
					// A "qihoappdetail:" URL also contains "appdetail:", so this inner test picks
					// the variant after the outer test has matched.
					if(url.contains("qihoappdetail:"))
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
					if(url.contains("duopao"))
					{
						m_can_finish=false;
					}					
					// Both tests run in order, so a hall URL that also matched the first test ends
					// with the flag true.
					if(url.contains("http://portal.example/gamehall/h5Games"))
					{
						m_can_finish=true;
					}
					view.loadUrl(url);
				}				
				// Every branch returns true, so the WebView never loads a URL by itself; each load
				// is started by the loadUrl or reload calls above.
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
					// Back steps through WebView history while there is some; returning false
					// otherwise lets the activity handle the key.
					if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack())
					{
						myWebview.goBack();// 返回前一个页面
						return true;
					}
				}
				return false;
			}
		});
	}
}
