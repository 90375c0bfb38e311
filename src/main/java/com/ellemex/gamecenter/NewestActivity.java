/*
 * Shows the newest-games web page in a WebView with pull-to-refresh and an offline panel, and
 * turns special links into app actions. shouldOverrideUrlLoading sends h5 game and topic links to
 * other activities and turns "appdetail:" and "download:" links into a NetCenter detail request by
 * id, setting m_is_show_detail or m_is_download. The reply comes back in getMessage, which stores
 * the AppObject in DataCenter and then opens AppDetailActivity or sends MSG_GC_CTRL_DOWNLAD_BEGIN
 * with the app url. m_can_go_back decides whether onStart reloads the home page and whether Back
 * steps through WebView history.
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

public class NewestActivity extends Activity implements MessageListenerDelegate,SwipeRefreshLayout.OnRefreshListener{
    /**
     * Home page, loaded in initWeb and loaded again in onStart while m_can_go_back is true.
     */
    private String gameHallUrl = "http://portal.example/newgames.html";
    private ProgressWebView myWebview;
    private View rootView ;
    private SwipeRefreshLayout mWebSwipe;//刷新控件
    private ImageView m_netless;
    private ImageButton net_refresh;
    private FrameLayout m_frame_netless;  //网络断开布局
    /**
     * Cleared when a link leaves for another activity or a detail page, so coming back keeps the
     * current page instead of resetting to the home page.
     */
    private boolean m_can_go_back ;
    private boolean m_is_show_detail ;//获取到应用信息后是否打开详情
    private boolean m_is_download ;//获取到应用信息后是否下载
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web) ;
        // Starts true, so the first onStart loads the home page again right after initWeb has
        // loaded it.
        m_can_go_back = true ;
        m_is_show_detail = false ;
        m_is_download = false ;
        // Both detail replies are handled the same way in getMessage.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_DETAIL_BY_ID"); 
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");
        TipCenter.getInstance(null).closeWaiting();
        initWeb();
    }

    
    @Override
    public void onStart() {
        super.onStart();
        if (m_can_go_back) {
            // After returning from WebGameActivity or TopicWebActivity the flag is false, so the
            // page is not reloaded.
            myWebview.loadUrl(gameHallUrl);
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        MessageCenter.getInstance().removeListener(this);
    }
    

    
    private void initWeb() 
    {
        mWebSwipe = (SwipeRefreshLayout) findViewById(R.id.mywebswipe);
        myWebview = (ProgressWebView) findViewById(R.id.mywebview);
        m_netless = (ImageView) findViewById(R.id.netless);
        m_frame_netless = (FrameLayout) findViewById(R.id.frame_netless);
        net_refresh = (ImageButton) findViewById(R.id.net_refresh);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
	                                                       @Override
	                                                       public void onClick(View v) {
	                                                           finish();
	                                                       }
	                                                   }
				                             );
        ((TextView)findViewById(R.id.header_title)).setText(R.string.newest_page_title);
        // 设置刷新时动画的颜色，可以设置4个
        mWebSwipe.setOnRefreshListener(this);
        mWebSwipe.setColorSchemeResources(android.R.color.holo_orange_light);
        net_refresh.setOnClickListener(new View.OnClickListener() {
                                               
                                               @Override
                                               public void onClick(View arg0) {
                                                   // The retry button reloads the page and swaps the
                                                   // offline panel back for the web view.
                                                   myWebview.reload();
                                                   m_frame_netless.setVisibility(View.GONE) ;
                                                   mWebSwipe.setVisibility(View.VISIBLE) ;
                                               }
                                           });
        
        //屏蔽所有Android原生浏览器地址栏导航条等   添加进myWebview.setWebChromeClient(webChromeClient) ;即可
        WebSettings mWebSettings =myWebview.getSettings();
        //设置是否启用JavaScript代码的执行。
        mWebSettings.setJavaScriptEnabled(true);
        //设置支持JavaScript中的window.open()。
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否使用WebView的概览模式加载页面。如果设置为开启，WebView将使用概览模式加载页面。如果页面没有提供支持的布局屏内模式(viewport meta tag)，则使用宽度为1024的模式加载。
        mWebSettings.setLoadWithOverviewMode(true);
        //设置WebView是否支持使用Viewport meta tag来支持屏内的缩放。设置WebView是否使用Viewport meta tag. 
        mWebSettings.setUseWideViewPort(true);
        // With caching off, every load and reload fetches the page from the network.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE) ;
        myWebview.setWebChromeClient(new WebChromeClient(){  
            public void onProgressChanged(WebView view, int newProgress) { 
                // At 100 the progress bar is hidden and the refresh spinner started by a swipe is
                // stopped.
                if (newProgress == 100) {    
                   myWebview.progressbar.setVisibility(View.GONE); //加载完网页进度条消失  
                   mWebSwipe.setRefreshing(false);
                }    
                else {    
				    if (myWebview.progressbar.getVisibility() == View.GONE)    
				       myWebview.progressbar.setVisibility(View.VISIBLE); //开始加载网页时显示进度条  
				    myWebview.progressbar.setProgress(newProgress); //设置进度值    
				}  
				super.onProgressChanged(view, newProgress);  
            }  
        });
        myWebview.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                Log.w("main", "onReceivedError,errorCode="+errorCode);
                // Only host lookup failures switch to the offline panel; other errors leave the
                // web view showing.
                if(errorCode == ERROR_HOST_LOOKUP){//没有网络
                    mWebSwipe.setVisibility(View.GONE) ;
                    m_frame_netless.setVisibility(View.VISIBLE);
                }
            }
            
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // Any intercepted link first hides the offline panel again.
			    mWebSwipe.setVisibility(View.VISIBLE) ;
			    m_frame_netless.setVisibility(View.GONE);
			    m_can_go_back = true ;
			    if(url.contains("http://portal.example/gamehall/h5Games")){//h5游戏
			        Intent intent = new Intent(getApplicationContext(), WebGameActivity.class);     
                    intent.putExtra("h5GameUrl", url) ; 
                    startActivity(intent) ;
                    m_can_go_back = false ;
			    }else if(url.contains("http://portal.example/gamehall/subjectGames") || url.contains("http://portal.example/gamehall/qushi")){//专题
                    Intent intent = new Intent(getApplicationContext(), TopicWebActivity.class);     
                    intent.putExtra("topicUrl", url) ; 
                    startActivity(intent) ;
                    m_can_go_back = false ;
                }
			    else if(url.contains("appdetail:")){ //打开应用详情
			        // The id is the text after the last colon, so "appdetail:qiho:123" yields
			        // "123", and "qiho" in the url selects the other NetCenter call; a non-numeric
			        // id throws from parseInt.
			        String id = url.substring(url.lastIndexOf(":")+1) ;
			        m_is_show_detail = true ;
			        m_can_go_back = false ;
			        if(url.contains("qiho")){
			            NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id)) ;
			        }else{
			            NetCenter.getInstance().getGameDetailById(Integer.parseInt(id)) ;
			        }
			    }else if(url.contains("download:")){//下载应用
			        String id = url.substring(url.lastIndexOf(":")+1) ;
			        m_is_download = true ;
                    // A download keeps m_can_go_back true because the user stays on this page.
                    m_can_go_back = true ;
                    if(url.contains("qiho")){
                        NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id)) ;
                    }else{
                        NetCenter.getInstance().getGameDetailById(Integer.parseInt(id)) ;
                    }
			    }
			    else{
			        // All other links load in this same WebView.
			        view.loadUrl(url) ;
			    }
				// Returning true means the WebView never loads a link by itself; each case above
				// handles it.
				return true;				
			}
		});
        myWebview.loadUrl(gameHallUrl);
        myWebview.setOnKeyListener(new View.OnKeyListener() {
        	 
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back steps through history only while m_can_go_back is true; otherwise false
                    // is returned and the activity handles the key.
                    if (keyCode == KeyEvent.KEYCODE_BACK && myWebview.canGoBack()) {
                        if(m_can_go_back){
                            myWebview.goBack(); //goBack()表示返回WebView的上一页面
                            return true;
                        }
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
    public void getMessage(BaseMessage msg) {
        // A reply from either detail request carries the AppObject.
        if(msg.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID") || msg.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID")){
            AppObject obj = (AppObject) ((MessageWithObject)msg).getObject() ;
            // The object is stored before use so its url works as the app map key later, for
            // example in MainService.
            DataCenter.getInstance().addToAppMap(obj) ;
            // Each flag is cleared after use, so a later reply with no new link does nothing; if
            // both flags are set, both actions happen.
            if(m_is_show_detail){
                Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);  
                // Passes the url, which is the key just added to DataCenter.
                intent.putExtra("gameUrl", obj.getUrl()) ;
                intent.putExtra("getAppBy", 3) ;
                startActivity(intent) ;
                m_is_show_detail = false ;
            }
            if(m_is_download){
            	MessageWithString message = new MessageWithString();
            	// The download request carries the app url, the same key the app map uses.
            	message.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
            	message.setString(obj.getUrl()) ;
                MessageCenter.getInstance().sendMessage(message);
                m_is_download = false ;
            }
        }
        
    }
    
    @Override
    public void onRefresh() {
        // A swipe reloads the page, and the spinner stops when progress reaches 100.
        myWebview.reload();
    }

}
