/*
 * Runs the home list, an XListView fed from DataCenter's app list and focus images, with
 * pull-to-refresh and pull-to-load-more. Requests go to NetCenter and results return as
 * MessageCenter messages. MSG_GC_CTRL_LIST_REFLASH builds or updates the adapter, and
 * MSG_GC_CTRL_DOWNLAD_REFLESH_LIST redraws rows at most once per 500 ms. Each request arms a
 * one-shot watchdog through startTimer(); if no list refresh has set is_network_connected when it
 * fires, it sends MSG_GC_NET_NO_NETWORK, which this fragment answers by stopping the spinners and
 * showing the no-network background.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;

import exception.logcatch.LogTools;

import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

/**
 * 首页：焦点图、导航和游戏列表
 */
public class MainFragent extends Fragment implements MessageListenerDelegate, IXListViewListener {
	/**
	 * Cleared for 500 ms after each download-driven redraw; messages arriving in that window are
	 * dropped, not queued.
	 */
	private boolean m_reflesh_able;
	private NewApplistAdapter adapter;
	private XListView appListView;
	private RelativeLayout mainParentRelative;
	/**
	 * True once the load-more footer has been disabled for the last page, so checkListLast() acts
	 * only when this state changes.
	 */
	private boolean m_is_last;
	/**
	 * Set by a list refresh message and cleared when a request is sent; the watchdog task reads
	 * it.
	 */
	private boolean is_network_connected;
	private Timer timer;
	/**
	 * Only the latest watchdog task is kept, so a new request replaces the old deadline.
	 */
	private MyTimerTask m_timer_task;

	public MainFragent() {
		super();
		LogTools.Logv("main", "MainFragent init");
	}

	@Override
	public void onAttach(Activity activity) {
		LogTools.Logv("main", "onAttach");
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogTools.Logv("main", "onCreateView");
		View view = inflater.inflate(R.layout.main_fragent_layout, container, false);
		appListView = (XListView) view.findViewById(R.id.app_list_view);
		mainParentRelative = (RelativeLayout) view.findViewById(R.id.main_parent_relative);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogTools.Logv("main", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		m_reflesh_able = true;
		m_is_last = false;
		is_network_connected = false;
		// A Timer cancelled in onDestroyView cannot be reused, so a new one is made when the view
		// is created again.
		if (timer == null) {
			timer = new Timer();
		}

		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_LIST_REFLASH");
		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_NO_NETWORK");

		// The focus images are always requested; the list is requested only when DataCenter has
		// neither refreshed it nor has a request in flight.
		NetCenter.getInstance().getBigImg();
		if (!DataCenter.getInstance().isListRefresh() && !DataCenter.getInstance().isListNetworking()) {
			NetCenter.getInstance().getAppList(1);
			DataCenter.getInstance().setListRefresh(true);
			DataCenter.getInstance().setListNetworking(true);
		}

		init();
	}

	private void init() {
		appListView.setXListViewListener(this);
		appListView.setPullLoadEnable(true);
		appListView.setPullRefreshEnable(true);
		showList();
		// The initial load gets a 2 s watchdog.
		startTimer(2000);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.onStart();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.onPause();
		}
	}

	@Override
	public void onDestroyView() {
		MessageCenter.getInstance().removeListener(this);
		LogTools.Logd("main", "onDestroyView MainFragent");
		if (adapter != null) {
			// Listener, adapter and timer are all released here, so a new view starts again from
			// onActivityCreated.
			adapter.destory();
			adapter = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onListenerExit() {

	}

	//列表和焦点图都有数据时才建adapter
	private void showList() {
		if (adapter == null) {
			if (DataCenter.getInstance().getAppObjList().size() != 0
					&& DataCenter.getInstance().getBigImgObjList().size() != 0) {
				adapter = new NewApplistAdapter(DataCenter.getInstance().getAppObjList(), Global.g_win_w,
						DataCenter.getInstance().getBigImgObjList(), getActivity().getApplicationContext());
				appListView.setAdapter(adapter);
			} else {
				if (DataCenter.getInstance().getAppObjList().size() == 0) {
					LogTools.Logd("main", "DataCenter.getInstance().getAppObjList().size() == 0");
				}
				if (DataCenter.getInstance().getBigImgObjList().size() == 0) {
					LogTools.Logd("main", "DataCenter.getInstance().getBigImgObjList().size() == 0");
				}
			}
		} else {
			appListView.requestLayout();
			adapter.notifyDataSetChanged();
		}
	}

	//列表到底时不再加载更多，并提示一次
	private void checkListLast() {
		if (DataCenter.getInstance().isMainListLast()) {
			if (!m_is_last) {
				m_is_last = true;
				appListView.setPullLoadEnable(false);
				TipCenter.getInstance(null).showToast("已经加载到最后了~~");
			}
		} else if (m_is_last) {
			m_is_last = false;
			appListView.setPullLoadEnable(true);
		}
	}

	@Override
	public void getMessage(BaseMessage message) {
		if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST")) {
			if (m_reflesh_able && adapter != null) {
				adapter.notifyDataSetChanged();
				m_reflesh_able = false;
				// Re-enables redraws after 500 ms on a separate thread.
				new Thread(new Runnable() {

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
		} else if (message.getMsgId().equals("MSG_GC_CTRL_LIST_REFLASH")) {
			// Marks the network as working, so a pending watchdog stays quiet.
			is_network_connected = true;
			appListView.stopRefresh();
			appListView.stopLoadMore();
			// May create the adapter now, if both lists have just become non-empty.
			showList();
			if (adapter != null) {
				// The grey background replaces the no-network image once there is content.
				mainParentRelative.setBackgroundResource(R.drawable.background_grey);
			}
			checkListLast();
		} else if (message.getMsgId().equals("MSG_GC_NET_NO_NETWORK")) {
			appListView.stopRefresh();
			appListView.stopLoadMore();
			// With content on screen and the last page reached, the message only updates the
			// footer and keeps the list visible.
			if (adapter != null && DataCenter.getInstance().isMainListLast()) {
				//最后一页是空的，DataCenter不会发刷新消息
				checkListLast();
			} else {
				mainParentRelative.setBackgroundResource(R.drawable.netless);
			}
		}
	}

	@Override
	public void onRefresh() {
		NetCenter.getInstance().getBigImg();
		if (!DataCenter.getInstance().isListRefresh() && !DataCenter.getInstance().isListNetworking()) {
			NetCenter.getInstance().getAppList(1);
			DataCenter.getInstance().setListRefresh(true);
			DataCenter.getInstance().setListNetworking(true);
		}
		// Shows the time of the previous refresh, then records now as the new last update.
		appListView.setRefreshTime("" + appListView.getLastUpdateTime());
		appListView.setLastUpdateTime();
		is_network_connected = false;
		// Refreshes and load-more requests get a 5 s watchdog.
		startTimer(5000);
	}

	@Override
	public void onLoadMore() {
		// At the last page no request is sent; the spinner stops and the footer is updated at
		// once.
		if (DataCenter.getInstance().isMainListLast()) {
			appListView.stopLoadMore();
			checkListLast();
			return;
		}
		if (DataCenter.getInstance().getAppObjList().size() != 0) {
			if (!DataCenter.getInstance().isListNetworking()) {
				// When DataCenter's next page number is 1, the method returns here, before the
				// watchdog is armed.
				if (DataCenter.getInstance().getListNum() == 1)
					return;
				NetCenter.getInstance().getAppList(DataCenter.getInstance().getListNum());
				DataCenter.getInstance().setListNetworking(true);
			}
		}
		is_network_connected = false;
		startTimer(5000);
	}

	public void startTimer(int time) {
		// Cancelling the old task keeps a single deadline alive; the Timer is recreated if
		// onDestroyView set it to null.
		if (m_timer_task != null)
			m_timer_task.cancel();
		m_timer_task = new MyTimerTask();
		if (timer == null)
			timer = new Timer();
		timer.schedule(m_timer_task, time);
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; MessageCenter posts the message to the main looper, so the
			// fragment handles it on the UI thread.
			if (!is_network_connected) {
				BaseMessage msg = new BaseMessage();
				msg.setMsgId("MSG_GC_NET_NO_NETWORK");
				MessageCenter.getInstance().sendMessage(msg);
			}
		}

	}
}
