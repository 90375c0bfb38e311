/*
 * Fills a ListView with lottery entries and, on each timer tick, posts a message whose handler
 * scrolls the list by one pixel.
 */
package com.ellemex.gamecenter;

import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.ellemex.gamecenter.net.LotteryObject;

import java.util.ArrayList;
import java.util.TimerTask;

public class TimeTaskScroll extends TimerTask{
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so build this on the UI
	 * thread; run executes on the Timer's own thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			m_listview.smoothScrollBy(1, 0);
		};
	};	
	private ListView m_listview;
	
	public TimeTaskScroll(ListView listview,ArrayList<LotteryObject> objList) {
		super();
		m_listview = listview;	
		PrizerInfoAdapter adapter = new PrizerInfoAdapter(objList);
		m_listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	}
	@Override
	public void run() {
		Message msg = handler.obtainMessage();
		handler.sendMessage(msg);
	}
	
}
