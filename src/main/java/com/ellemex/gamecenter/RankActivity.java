/*
 * Shows the game ranking web page in a ProgressWebView inside a pull-to-refresh layout, and takes
 * over every link the page follows. H5 game links and topic links open other activities.
 * "appdetail:" and "download:" links ask NetCenter for a game's details, and the answer comes back
 * through MessageCenter to getMessage. getMessage then opens the detail screen or sends a
 * download-begin message, depending on which flag the link set. m_can_go_back decides both whether
 * onStart reloads the page and whether Back steps through web history. A host-lookup failure swaps
 * in a no-network frame, and its refresh button swaps the web view back.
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

/**
 * 游戏排行榜界面
 *
 */
public class RankActivity extends Activity implements MessageListenerDelegate, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mWebSwipe;
    private ProgressWebView myWebview;
    private ImageButton net_refresh;
    /**
     * True while the user stays inside the web page. It is set false when a link hands off to
     * another screen, so that on return onStart keeps the current page and Back does not step
     * through web history.
     */
    private boolean m_can_go_back;
    /**
     * Set by an "appdetail:" link and cleared by getMessage once it has opened the detail screen
     * for the reply.
     */
    private boolean m_is_show_detail;
    /**
     * Set by a "download:" link and cleared by getMessage once it has sent the download-begin
     * message.
     */
    private boolean m_is_download;
    // 存储无网络时显示的网络提示图标
    private ImageView m_netless;
    // 存储无网络时显示的布局
    private FrameLayout m_frame_netless;
    private View rootView;
    // 存储排行榜页面对应的url网址
    private String gameHallUrl = "http://gamehall.example/gamehall/rankGames";

    /**
     * RankActivity创建时加载的方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Starts as true so that the first onStart loads the ranking page.
        m_can_go_back = true;
        m_is_show_detail = false;
        m_is_download = false;

        // Registers for the two reply IDs that getMessage handles, one for each kind of detail
        // request made in shouldOverrideUrlLoading.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_DETAIL_BY_ID");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID");

        // Closes TipCenter's waiting indicator as soon as this screen is created.
        TipCenter.getInstance(null).closeWaiting();
        initWeb();
    }

    /**
     * RankActivity开始时的调用方法
     */
    @Override
    public void onStart() {
        super.onStart();

        // After a link has launched another screen the flag is false, so coming back skips the
        // reload and keeps the page where the user left it.
        if (m_can_go_back)
            myWebview.loadUrl(gameHallUrl);
    }

    /**
     * RankActivity销毁时的调用方法
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that detail replies arriving later are not delivered to a destroyed
        // activity.
        MessageCenter.getInstance().removeListener(this);
    }

    /**
     * 初始化顶层WebView界面
     */
    private void initWeb() {
        mWebSwipe = (SwipeRefreshLayout) findViewById(R.id.mywebswipe);
        myWebview = (ProgressWebView) findViewById(R.id.mywebview);

        // 拿到无网络时对应的图片
        m_netless = (ImageView) findViewById(R.id.netless);
        m_frame_netless = (FrameLayout) findViewById(R.id.frame_netless);

        net_refresh = (ImageButton) findViewById(R.id.net_refresh);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.header_title)).setText(R.string.rank_page_title);

        mWebSwipe.setOnRefreshListener(this);
        mWebSwipe.setColorSchemeResources(android.R.color.holo_orange_light);

        net_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                myWebview.reload();
                // Reloads and shows the web view again; if the host lookup fails once more,
                // onReceivedError brings the no-network frame back.
                m_frame_netless.setVisibility(View.GONE);
                mWebSwipe.setVisibility(View.VISIBLE);
            }
        });

        // 获取myWebview设置
        WebSettings mWebSettings = myWebview.getSettings();
        // 设置让myWebview能够执行JavaScript脚本
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 以概览模式加载网页
        mWebSettings.setLoadWithOverviewMode(true);
        // 使用宽视口
        mWebSettings.setUseWideViewPort(true);
        // 不使用缓存
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 重写myWebview的WebChromeClient方法
        myWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the progress bar hides and the pull-to-refresh spinner started by
                // onRefresh stops; below 100 the bar is shown again if hidden and its value is
                // updated.
                if (newProgress == 100) {
                    // 隐藏进度条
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

        myWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w("main", "onReceivedError,errorCode=" + errorCode);
                // Only host-lookup failures switch to the no-network frame; any other error leaves
                // the web view as it is.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    mWebSwipe.setVisibility(View.GONE);
                    m_frame_netless.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation first restores the web view and assumes in-page browsing; the
                // branches below clear the flag when they leave the page.
                mWebSwipe.setVisibility(View.VISIBLE);
                m_frame_netless.setVisibility(View.GONE);
                m_can_go_back = true;
                // The checks run in order, so a URL matching several patterns takes the first
                // branch: h5 game, then topic, then the "appdetail:" and "download:" schemes.
                if (url.contains("http://gamehall.example/gamehall/h5Games")) {
                    Intent intent = new Intent(getApplicationContext(), WebGameActivity.class);
                    intent.putExtra("h5GameUrl", url);
                    startActivity(intent);
                    m_can_go_back = false;
                } else if (url.contains("http://gamehall.example/gamehall/subjectGames") || url.contains("http://gamehall.example/gamehall/qushi")) {
                    Intent intent = new Intent(getApplicationContext(), TopicWebActivity.class);
                    intent.putExtra("topicUrl", url);
                    startActivity(intent);
                    m_can_go_back = false;
                } else {
                    if (url.contains("appdetail:")) {
                        // The id is the text after the last colon, so "appdetail:42" gives 42.
                        // parseInt throws NumberFormatException if that text is not an integer. A
                        // URL containing "qiho" anywhere uses the qiho request.
                        String id = url.substring(url.lastIndexOf(":") + 1);
                        m_is_show_detail = true;
                        m_can_go_back = false;
                        if (url.contains("qiho")) {
                            NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id));
                        } else {
                            NetCenter.getInstance().getGameDetailById(Integer.parseInt(id));
                        }
                    } else if (url.contains("download:")) {
                        String id = url.substring(url.lastIndexOf(":") + 1);
                        m_is_download = true;
                        // A download keeps the user on this page, so web back navigation stays
                        // enabled.
                        m_can_go_back = true;

                        if (url.contains("qiho")) {
                            NetCenter.getInstance().getQihoGameDetailById(Integer.parseInt(id));
                        } else {
                            NetCenter.getInstance().getGameDetailById(Integer.parseInt(id));
                        }
                    } else {
                        // Any other URL loads in this same WebView, keeping navigation inside the
                        // page.
                        view.loadUrl(url);
                    }
                }
                // Returning true stops the WebView from loading the URL itself, since every branch
                // above has already dealt with it.
                return true;
            }
        });

        // 加载需要显示的网页
        myWebview.loadUrl(gameHallUrl);
        myWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                // Back is used only when there is web history and the flag allows it; returning
                // false lets the key reach the activity's normal back handling, which closes it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (myWebview.canGoBack() && m_can_go_back) {
                        myWebview.goBack();
                        handle = true;
                    }
                }
                return handle;
            }
        });
    }

    @Override
    public void onListenerExit() {

    }


    /**
     * 获取此Activity接收到的消息
     *
     * @param msg 接收的程序消息内容
     */
    @Override
    public void getMessage(BaseMessage msg) {
        if (msg.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID") || msg.getMsgId().equals("MSG_GC_NET_GET_QIHO_GAME_DETAIL_BY_ID")) {
            // The cast expects both reply IDs to carry a MessageWithObject that holds an
            // AppObject.
            AppObject obj = (AppObject) ((MessageWithObject) msg).getObject();
            // The result goes into DataCenter's app map before either flag is checked, so it is
            // stored even when no link asked for it.
            DataCenter.getInstance().addToAppMap(obj);
            // Each flag is cleared after use, so a reply that no click asked for does nothing. If
            // both flags are set, the detail screen opens and the download message is sent.
            if (m_is_show_detail) {
                Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);
                intent.putExtra("gameUrl", obj.getUrl());
                intent.putExtra("getAppBy", 3);
                startActivity(intent);
                m_is_show_detail = false;
            }
            if (m_is_download) {
                MessageWithString msgSend = new MessageWithString();
                msgSend.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
                msgSend.setString(obj.getUrl());
                MessageCenter.getInstance().sendMessage(msgSend);
                m_is_download = false;
            }
        }
    }

    /**
     * 重新加载WebView显示的内容
     */
    @Override
    public void onRefresh() {
        // The swipe spinner keeps running until onProgressChanged reports 100.
        myWebview.reload();
    }
}
