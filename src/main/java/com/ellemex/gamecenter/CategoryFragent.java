/*
 * Shows a category page in a ProgressWebView inside a SwipeRefreshLayout and intercepts each link.
 * H5 game links and topic links open other activities, "appdetail:" links request game details
 * from NetCenter, and all other links load in place. Detail replies arrive through MessageCenter.
 * getMessage stores the AppObject in DataCenter and opens AppDetailActivity when the detail flag
 * is set. m_can_go_back gates the back key and also decides whether onStart reloads the start
 * page. A host-lookup error swaps the web view for a retry panel.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class CategoryFragent extends Fragment implements
		MessageListenerDelegate,SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The view is inflated once and returned again on later onCreateView calls. onDestroyView
	 * detaches it from its old parent so it can be re-added.
	 */
	private View rootView;// 缓存Fragment view

	/***************************WebView********************************/
	private SwipeRefreshLayout mWebSwipe;                           //刷新
	private ProgressWebView myWebview;
	/**
	 * This is reset to true on every intercepted link. It becomes false once a link opens another
	 * activity or requests details.
	 */
	private boolean m_can_go_back;	                   //是否能回退
	private boolean m_is_show_detail;                  //是否显示详情页
	private boolean m_is_download;
	
	/***********************当没有网络的情况******************/
	private ImageView m_netless;
	private FrameLayout m_frame_netless;
	private ImageButton net_refresh;
	
	/***************页面直接跳转的网址************************/
	private String gameHallUrl = "http://portal.example/gamehall/categoryGames";
	@Override
	public void onAttach(Activity activity) 
	{
		Log.v("main", "onAttach 2");
		super.onAttach(activity);
		m_can_go_back = true;
		m_is_show_detail = false;
		m_is_download = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.v("main", "onCreate 2");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		Log.v("main", "onCreateView 2");
		
		// Reusing the cached view keeps the web view and its loaded page across view recreation.
		if(rootView==null)
		{
			rootView =inflater.inflate(R.layout.find_tab_layout, container, false);
		}
		
		// initWeb runs on every onCreateView, even for a cached view, so listeners and clients are
		// set again and the start page is requested again.
		initWeb(rootView);
		return rootView;		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		Log.v("main", "onActivityCreated 2");
		super.onActivityCreated(savedInstanceState);
		// The listener is registered here and removed in onDestroyView, so detail replies are
		// handled only while the view exists.
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_DETAIL_BY_ID");   //游戏详情
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID"); 
		TipCenter.getInstance(null).closeWaiting();
		
		
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		Log.v("main", "onStart 2");
		// Example: after a topic link opens TopicWebActivity, m_can_go_back is false, so returning
		// here keeps the current page instead of reloading the start page.
		if(m_can_go_back)    myWebview.loadUrl(gameHallUrl);  // 加载页面
	}
		
	

	@Override
	public void onDestroyView() 
	{
		Log.d("main", "onDestroyView 2");
		// Removing the listener first stops replies that arrive during teardown from starting
		// activities.
		MessageCenter.getInstance().removeListener(this);
		super.onDestroyView();
		// The cached root must be detached, otherwise returning it from the next onCreateView
		// would fail because it still has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) 
		{
			parent.removeView(rootView);
		}			
	}
		
	public void onListenerExit(){ }
	
	private void initWeb(View v)
	{
		mWebSwipe = (SwipeRefreshLayout) v.findViewById(R.id.mywebswipe);
		myWebview = (ProgressWebView) v.findViewById(R.id.mywebview);
		m_netless = (ImageView)v.findViewById(R.id.netless);
		m_frame_netless = (FrameLayout)v.findViewById(R.id.frame_netless);
		net_refresh = (ImageButton)v.findViewById(R.id.net_refresh);
		mWebSwipe.setOnRefreshListener(this);
		mWebSwipe.setColorSchemeResources(android.R.color.holo_orange_light);
		
		// The retry button reloads the page and restores the web view that an error hid.
		net_refresh.setOnClickListener(new View.OnClickListener()    //没有网络的时候，显示刷新按钮
		{
			@Override
			public void onClick(View arg0) {
				myWebview.reload();
				m_frame_netless.setVisibility(View.GONE);
				mWebSwipe.setVisibility(View.VISIBLE);
			}
		});
		// 启用支持JavaScript
		WebSettings mWebSettings = myWebview.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		// 允许JavaScript自动打开窗口
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);   // 自适应屏幕
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  //网页全部 重新加载 不使用缓存数据
		myWebview.setWebChromeClient(new WebChromeClient() //这个是主要用来监控进度
		{
			@Override
			public void onProgressChanged(WebView webview, int newProgess) //监听页面加载进度
			{
				// At 100 the progress bar is hidden and the swipe spinner started by onRefresh
				// stops. Any lower value shows the bar and updates it.
				if(newProgess == 100)
				{
					myWebview.progressbar.setVisibility(View.GONE);
					mWebSwipe.setRefreshing(false);
				}
				else		
				{
					if(myWebview.progressbar.getVisibility()== View.GONE)
					{
						myWebview.progressbar.setVisibility(View.VISIBLE);
					}
					myWebview.progressbar.setProgress(newProgess);	
				}
				
				super.onProgressChanged(webview, newProgess);
			}
	
	   });
		
		myWebview.setWebViewClient(new WebViewClient() //处理页面跳转和加载错误
		{
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) 
			{
				Log.w("main", "onReceivedError,errorCode="+errorCode );
				// Only a host-lookup failure switches to the retry panel. Other errors leave the
				// web view shown.
				if(errorCode == WebViewClient.ERROR_HOST_LOOKUP) // 如果是由于没有网络连接错误，代码是-2
				{
					mWebSwipe.setVisibility(View.GONE);
					m_frame_netless.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Each intercepted link first restores the web view and resets m_can_go_back. Each
				// branch below then overrides that as needed.
				mWebSwipe.setVisibility(View.VISIBLE);
				m_frame_netless.setVisibility(View.GONE);
				m_can_go_back = true;
				// Links are matched by substring, and the first matching branch wins, so the
				// branch order decides which activity opens.
				if(url.contains("http://portal.example/gamehall/h5Games"))
				{
					Intent intent = new Intent(getActivity(),WebGameActivity.class);
					intent.putExtra("h5GameUrl", url);
					startActivity(intent);
					m_can_go_back = false;			
				}
				else if(url.contains("http://portal.example/gamehall/subjectGames")||url.contains("http://portal.example/gamehall/qushi"))
				{
					Intent intent = new Intent(getActivity(),TopicWebActivity.class);
					intent.putExtra("topicUrl", url);
					startActivity(intent);
					m_can_go_back = false;
				}
				else if(url.contains("appdetail:"))   //应用   拿到当前 游戏的id 去请求游戏信息 （getGameDetailById）
				{
					// The id is the text after the last colon, so a link ending in ":42" gives 42.
					// Non-numeric text makes parseInt throw.
					String id = (String) url.subSequence(url.lastIndexOf(":")+1, url.length());
					m_is_show_detail = true;
					m_can_go_back = false;
					// A link containing "qiho" is routed to the other NetCenter call. Both replies
					// are handled the same way in getMessage.
					if(url.contains("qiho"))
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
						view.loadUrl(url);
				}

				// Returning true stops the WebView from loading the link itself, which is why the
				// last branch loads it explicitly.
				return true;
			}				
		});
		    
		myWebview.loadUrl(gameHallUrl);
		
		myWebview.setOnKeyListener(new View.OnKeyListener() {  
            @Override  
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                if (event.getAction() == KeyEvent.ACTION_DOWN) {  
                    if (keyCode == KeyEvent.KEYCODE_BACK) {                   //当点击返回键的时候，回退
                        // Back is consumed only while history exists and m_can_go_back is true.
                        // Returning false lets the activity handle the key.
                        if (myWebview.canGoBack() && m_can_go_back) {  
                            myWebview.goBack();  
                            return true;  
                        }  
                    }  
                }  
                return false;  
            }  
        });  

	}
	
	@Override
	public void getMessage(BaseMessage message) {
		  if (message.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID")  //游戏详情请求返回的消息
			  ||message.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID")
			 ) 
		 {	
			  // Both message types carry an AppObject, so the same cast serves either detail
			  // request.
			  AppObject obj = (AppObject)((MessageWithObject)message).getObject();
			  
			  DataCenter.getInstance().addToAppMap(obj);     //添加该游戏
			  
			  // The flag is cleared after one use, so a later reply will not open the detail page
			  // again.
			  if(m_is_show_detail) //点击 应用分类 详情
			  {
				    Intent intent = new Intent(getActivity(),AppDetailActivity.class);
					intent.putExtra("gameUrl", obj.getUrl());
					intent.putExtra("getAppBy", 3);
					startActivity(intent);     //打开游戏详情页
					m_is_show_detail = false;
			  }	
			  if(m_is_download)
			  {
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
		// A pull to refresh reloads the current page, not the start page. The spinner stops when
		// progress reaches 100.
		myWebview.reload();
	}
	
}
