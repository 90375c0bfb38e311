/*
 * Shows a pull-to-refresh list of apps with a banner image list, filled from DataCenter when
 * MessageCenter messages arrive after NetCenter requests. onCreate registers for three message
 * ids, requests the banner images and page 1 of the list unless DataCenter already flags a refresh
 * or request as pending, then builds the views. Each refresh or load-more clears
 * is_network_connected and arms a one-shot timer. If no list-refresh message sets the flag before
 * the timer fires, the timer posts the no-network message, which stops the list spinners and shows
 * the offline background.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;

import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

public class PerverActivity extends Activity implements MessageListenerDelegate,
													IXListViewListener{
	/**
	 * Throttle gate for download-refresh messages: cleared after a redraw and set again 500 ms
	 * later by a background thread.
	 */
	private boolean m_reflesh_able;
	private PerverListAdapter adapter;
	private XListView appListView;
	private RelativeLayout perverParentRelative;
	private boolean m_is_first;
	private boolean m_can_welcome_hide;
	/**
	 * Set only by the list-refresh message and read by MyTimerTask on the Timer's thread to decide
	 * whether the request timed out.
	 */
	private boolean is_network_connected;
	private Timer timer;
	/**
	 * The single pending timeout; startTimer cancels it before scheduling a new one, so only the
	 * latest deadline counts.
	 */
	private MyTimerTask m_timer_task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("main", "onCreate Perver");
        setContentView(R.layout.activity_perver);
        m_reflesh_able = true;
        m_is_first = true;
        m_can_welcome_hide = true;
        is_network_connected = false;
        if(timer == null)
        {
        	timer = new Timer();
        }
        
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_PERVER_LIST_REFLASH");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_NO_NETWORK");
        
        NetCenter.getInstance().getPerverBigImg();
        // Both flags must be clear before page 1 is requested, and both are set right after, so a
        // second identical request is not sent while one is pending.
        if(!DataCenter.getInstance().isPerverRefresh()&&!DataCenter.getInstance().isPerverNetworking())
        {
        	NetCenter.getInstance().getPerverAppList(1);
        	DataCenter.getInstance().setPerverRefresh(true);
        	DataCenter.getInstance().setPerverNetworking(true);
        }

        // init needs the views inflated by setContentView, and it starts a 2000 ms timeout for the
        // first load.
        init();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.v("main", "onStart 1");
		if(adapter != null)
		{
			adapter.onStart();
		}
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    if(adapter != null)
		{
	    	adapter.onPause();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops the message center from calling back into this destroyed activity.
		MessageCenter.getInstance().removeListener(this);
		Log.d("main", "onDestroyView 1");
		if(adapter != null)
			adapter.destory();
		if(timer != null)
			timer.cancel();
	}
	
	@Override
	public void onListenerExit()
	{
		
	}
	
	private void init()
	{
		appListView = (XListView)findViewById(R.id.app_list_view);
		appListView.setXListViewListener(this);
		appListView.setPullLoadEnable(true);
		appListView.setPullRefreshEnable(true);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		((TextView)findViewById(R.id.header_title)).setText(R.string.perver_page_title);
		perverParentRelative = (RelativeLayout)findViewById(R.id.perver_parent_relative);
		startTimer(2000);
	}
	
	@Override
	public void getMessage(BaseMessage message) {
		if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST"))
		{
			// Redraws at most once per 500 ms: messages arriving while the flag is down are
			// dropped.
			if(m_reflesh_able&&adapter!=null){
				adapter.notifyDataSetChanged();
				m_reflesh_able = false;
				new Thread(new Runnable(){

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						m_reflesh_able = true;
					}
					
				}).start();
			}
		}else if(message.getMsgId().equals("MSG_GC_CTRL_PERVER_LIST_REFLASH"))
		{
			// Marks the response as arrived so a pending timeout will not report no network.
			is_network_connected = true;
			appListView.stopRefresh();
			appListView.stopLoadMore();
			// The adapter is built only once both the app list and the banner list are non-empty;
			// until then each message just logs which one is empty.
			if(adapter == null)
			{
				if(DataCenter.getInstance().getPerverAppObjList().size()!=0&&
						DataCenter.getInstance().getPerverBigImgObjList().size()!=0)
				{
					adapter = new PerverListAdapter(DataCenter.getInstance().getPerverAppObjList(),
							Global.g_win_w, DataCenter.getInstance().getPerverBigImgObjList(), this
							.getApplicationContext());
					appListView.setAdapter(adapter);
					perverParentRelative.setBackgroundResource(R.drawable.background_grey);
				}else
				{
					if(DataCenter.getInstance().getPerverAppObjList().size()==0)
					{
						Log.d("main", "DataCenter.getInstance().getAppObjList().size() == 0");
					}
					if(DataCenter.getInstance().getPerverBigImgObjList().size()==0)
					{
						Log.d("main", "DataCenter.getInstance().getBigImgObjList().size() == 0");
					}
				}
			}else
			{
				// With an adapter already set, the list is laid out again and redrawn rather than
				// replaced.
				appListView.requestLayout();
				adapter.notifyDataSetChanged();
			}
		}else if(message.getMsgId().equals("MSG_GC_NET_NO_NETWORK"))
		{
			appListView.stopRefresh();
			appListView.stopLoadMore();
			perverParentRelative.setBackgroundResource(R.drawable.netless);
		}
		
	}

	@Override
	public void onRefresh() {
		NetCenter.getInstance().getPerverBigImg();
		if(!DataCenter.getInstance().isPerverRefresh() && !DataCenter.getInstance().isPerverNetworking())
		{
			NetCenter.getInstance().getPerverAppList(1);
	        DataCenter.getInstance().setPerverRefresh(true);
			DataCenter.getInstance().setPerverNetworking(true);
		}
		// The previous update time is shown before setLastUpdateTime records the new one, so this
		// order matters.
		appListView.setRefreshTime(""+appListView.getLastUpdateTime());
		appListView.setLastUpdateTime();
		is_network_connected = false;
		// A refresh gets 5000 ms before the no-network message fires.
		startTimer(5000);
	}

	@Override
	public void onLoadMore()
	{
		if(DataCenter.getInstance().isPerverLast())
		{
			TipCenter.getInstance(null).showToast("已经加载到最后了~~");
		}
		// Next page is requested only if more pages exist, some data is loaded and no request is
		// pending.
		if(!DataCenter.getInstance().isPerverLast() && DataCenter.getInstance().getPerverAppObjList().size() != 0)
		{
			if(!DataCenter.getInstance().isPerverNetworking())
			{
				// Page number 1 returns early, skipping the flag reset and the timeout below.
				if(DataCenter.getInstance().getPerverListNum() == 1)
					return;
				NetCenter.getInstance().getPerverAppList(DataCenter.getInstance().getPerverListNum());
		        DataCenter.getInstance().setPerverNetworking(true);
			}
		}
		is_network_connected = false;
		startTimer(5000);
	}

	/**
	 * Restarts the timeout: a refresh 1 s after onCreate replaces the 2000 ms deadline with one
	 * 5000 ms after the refresh.
	 */
	public void startTimer(int time)
	{
		if(m_timer_task!=null)
			m_timer_task.cancel();
		m_timer_task = new MyTimerTask();
		if(timer == null)
			timer = new Timer();
		timer.schedule(m_timer_task, time);
	}
	
	class MyTimerTask extends TimerTask
	{

		@Override
		public void run() {
			// Runs on the Timer's background thread, so the no-network message is sent from there.
			if(!is_network_connected)
			{
				BaseMessage msg = new BaseMessage();
				msg.setMsgId("MSG_GC_NET_NO_NETWORK");
				MessageCenter.getInstance().sendMessage(msg);
			}
		}
		
	}
}
