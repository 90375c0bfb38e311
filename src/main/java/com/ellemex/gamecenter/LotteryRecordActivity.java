/*
 * Shows the user's points and a paged list of lottery records held by DataCenter. Reaching the
 * last row asks NetCenter for the next page and marks DataCenter as networking, so repeated scroll
 * callbacks send only one request. When MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH arrives through
 * MessageCenter, the adapter takes a fresh copy of the list and redraws. The listener lives from
 * onCreate to onDestroy, and the tip center is attached only while the activity is resumed.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.LotteryObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;

import exception.logcatch.LogTools;

import java.util.ArrayList;

/**
 * 中奖记录：我的积分和抽奖中奖列表，滑到底部加载下一页
 */
public class LotteryRecordActivity extends Activity implements MessageListenerDelegate {
	private LotteryRecordAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTools.Logv("main", "LotteryRecordActivity onCreate");
		setContentView(R.layout.lottery_record);

		MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH");

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		TipCenter.getInstance(this).setTipInThis(this);
	}

	@Override
	public void onPause() {
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		MessageCenter.getInstance().removeListener(this);
		super.onDestroy();
	}

	private void init() {
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// The intent extra wins; without it the value in Global.curPoint is shown.
		String point = getIntent().getStringExtra("point");
		if (point == null) {
			point = "" + Global.curPoint;
		}
		((TextView) findViewById(R.id.lottery_point)).setText(getResources().getString(R.string.app_my_point) + point);

		ListView listView = (ListView) findViewById(R.id.lottery_list);
		// The empty view shows while the adapter has no rows.
		listView.setEmptyView(findViewById(R.id.lottery_empty));
		adapter = new LotteryRecordAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll fires repeatedly, so this only detects that the last row is visible and
				// leaves the decision to loadMore(). An empty list never triggers it.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMore();
				}
			}

		});
	}

	private void loadMore() {
		// No request goes out once DataCenter reports the last page or while a request is in
		// flight; the page number comes from DataCenter.
		if (!DataCenter.getInstance().isLotListLast() && !DataCenter.getInstance().isLotListNetworking()) {
			NetCenter.getInstance().getLotteryRecord(DataCenter.getInstance().getLotListNum());
			// Setting the flag at once makes later onScroll calls skip until it is cleared.
			DataCenter.getInstance().setLotListNetworking(true);
		}
	}

	@Override
	public void onListenerExit() {

	}

	@Override
	public void getMessage(BaseMessage message) {
		if (message.getMsgId().equals("MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH")) {
			// MessageCenter delivers on the main looper, so the adapter is changed on the UI
			// thread.
			adapter.reflesh();
		}
	}

	//列表数据拷贝一份，DataCenter改动后收到刷新消息再更新
	private class LotteryRecordAdapter extends BaseAdapter {
		private ArrayList<LotteryObject> m_lot_list = new ArrayList<LotteryObject>(DataCenter.getInstance().getLotList());

		public void reflesh() {
			m_lot_list = new ArrayList<LotteryObject>(DataCenter.getInstance().getLotList());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return m_lot_list.size();
		}

		@Override
		public Object getItem(int position) {
			return m_lot_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: an existing convertView is filled again instead of being
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(LotteryRecordActivity.this).inflate(R.layout.lottery_record_item, parent, false);
			}
			LotteryObject lot = m_lot_list.get(position);
			((TextView) convertView.findViewById(R.id.lottery_name)).setText(lot.getLotteryName());
			((TextView) convertView.findViewById(R.id.lottery_time)).setText(lot.getLotteryTime());
			return convertView;
		}
	}
}
