/*
 * Shows the download manager screen: three tab labels choose, through the static
 * DownloadListAdapter.type (0 downloading, 1 finished, 2 update), which list the shared
 * DownloadListAdapter draws from DataCenter. Messages from MessageCenter refresh the list and the
 * counts in the tab labels. A long press on a row in tab 0 or 1 records the row's index in
 * m_position, stops a running download and opens a delete dialog. A later MSG_GC_DELETE_ITEM
 * message removes the item at that recorded index, saves the shortened list, deletes the item's
 * files and tells other listeners. A Timer runs DownloadControlerTimerTask once a second while the
 * activity lives.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithString;
import com.lotuseed.android.Lotuseed;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import exception.logcatch.LogTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class DownloadControlActivity extends Activity implements
		MessageListenerDelegate {

	/**
	 * m_timer:计时器 m_timer_task:定时任务类
	 */
	private Timer m_timer;
	/**
	 * Created and scheduled in onCreate and cancelled in onDestroy, so it exists only while the
	 * activity does.
	 */
	private DownloadControlerTimerTask m_timer_task;

	// Activity里的listview长按点按的时候的位置
	private int m_position;

	private TextView leftBtn;
	private TextView middleBtn;
	private TextView rightBtn;

	private int left;
	private int right;
	private int top;
	private int bottom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogTools.Logv("main", "onActivityCreated");
		super.onCreate(savedInstanceState);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext())); // 从通知打开时 MainActivity 可能还没运行过
		this.setContentView(R.layout.download_ctl_fragent_layout);
		// These three ids are the ones getMessage handles; all are removed in onDestroy, so
		// messages stop reaching this finished activity.
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_CTRL_REFLASH");
		MessageCenter.getInstance()
				.registerListener(this, "MSG_GC_DELETE_ITEM");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");

		this.init();

		m_timer = new Timer();
		m_timer_task = new DownloadControlerTimerTask();

		// The first run comes after 1000 ms and then every 1000 ms; java.util.Timer runs the task
		// on its own background thread, not the UI thread.
		m_timer.schedule(m_timer_task, 1000, 1000);
	}

	@Override
	public void onListenerExit() {

	}

	@Override
	public void onStart() {
		super.onStart();

		return;
	}

	@Override
	public void onResume() {
		super.onResume();

		Lotuseed.onResume(this);
		TipCenter.getInstance(this).setTipInThis(this);
		return;
	}

	@Override
	public void onPause() {
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();

		return;
	}

	@Override
	public void onDestroy() {
		// The timer is stopped before the listeners are removed, so no tick or message arrives
		// while the activity is being torn down.
		m_timer_task.cancel();
		m_timer.cancel();
		MessageCenter.getInstance().removeListener(this);

		super.onDestroy();

		return;
	}

	private void init() {

		// init header
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText(R.string.download_manage_titles);

		View backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// init tab buttons
		leftBtn = (TextView) findViewById(R.id.left_btn);
		middleBtn = (TextView) findViewById(R.id.middle_btn);
		rightBtn = (TextView) findViewById(R.id.right_btn);

		// 记录Padding赋值（因为TextView的背景图片不一样，所以有必要记录以下Padding）
		left = leftBtn.getPaddingLeft();
		// Only leftBtn's padding is read; setTextViewUI later applies these same four values to
		// all three tabs.
		right = leftBtn.getPaddingRight();
		top = leftBtn.getPaddingTop();
		bottom = leftBtn.getPaddingBottom();

		leftBtn.setText(getResources().getString(
				R.string.download_manage_downloading)
				+ "("
				+ DataCenter.getInstance().getAppDownloadList().size() + ")");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click acts only when the tab really changes, so tapping the active tab
				// neither restyles nor redraws. type is static, so the choice survives into the
				// next instance of this screen.
				if (DownloadListAdapter.type != 0) {
					DownloadListAdapter.type = 0;
					setTextViewUI(leftBtn, middleBtn, rightBtn);
					((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
							.getAdapter()).notifyDataSetChanged();
				}
			}
		});

		middleBtn.setText(getResources().getString(
				R.string.download_manage_downloaded)
				+ "("
				+ DataCenter.getInstance().getAppFinishList().size() + ")");
		middleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (DownloadListAdapter.type != 1) {
					DownloadListAdapter.type = 1;
					setTextViewUI(middleBtn, leftBtn, rightBtn);
					((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
							.getAdapter()).notifyDataSetChanged();
				}
			}
		});

		// The count shown here is replaced at once by updateTextViewNum, which gives the right tab
		// the size of the update info list.
		rightBtn.setText(getResources().getString(R.string.download_manage_update)
				+ "("
				+ DataCenter.getInstance().getAppFinishList().size() + ")");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (DownloadListAdapter.type != 2) {
					DownloadListAdapter.type = 2;
					setTextViewUI(rightBtn, leftBtn, middleBtn);
					((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
							.getAdapter()).notifyDataSetChanged();
				}
			}
		});

		// Puts the current counts of the three DataCenter lists into the tab labels.
		updateTextViewNum();

		DownloadListAdapter adapter = new DownloadListAdapter();

		ListView appListView = (ListView) findViewById(R.id.app_list_view);
		appListView.setVerticalScrollBarEnabled(true);
		appListView.setAdapter(adapter);

		appListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						ArrayList<AppObject> list;

						// The update tab (type 2) returns before anything is recorded, so items
						// there cannot be deleted by a long press.
						if (DownloadListAdapter.type == 0) {
							list = DataCenter.getInstance().getAppDownloadList();
						} else if (DownloadListAdapter.type == 1) {
							list = DataCenter.getInstance().getAppFinishList();
						} else {
							return false;
						}

						// Rows beyond the list size get no action.
						if (position < list.size()) {
							LogTools.Logd("main", "Long Click");
							// The index is mirrored against the list, e.g. with 5 items a press on
							// row 0 picks element 4 and row 4 picks element 0. The value is kept
							// for the MSG_GC_DELETE_ITEM handler, which removes that same index.
							m_position = list.size() - position - 1;

							AppObject objToDel = list.get(m_position);
							// An item with status 1 is told to stop by URL before the dialog
							// shows, so it is halted even if the user then cancels.
							if (objToDel.getAppStatus() == 1) {
								MessageWithString msg = new MessageWithString();
								msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
								msg.setString(objToDel.getUrl());
								MessageCenter.getInstance().sendMessage(msg);
							}

							TipCenter.getInstance(null)
									.showAlertDialogWithTwoBtn(
											getResources()
													.getString(
															R.string.app_tipcenter_title_hint),
											getResources()
													.getString(
															R.string.download_flow_delete_item),
											getResources()
													.getString(
															R.string.app_tipcenter_cancel),
											getResources()
													.getString(
															R.string.download_flow_delete),
											TipCenter.TIP_TYPE_DELETE_ITME);
						}
						// Returning false leaves the long press unconsumed, so a normal click may
						// still be handled for the row.
						return false;
					}
				});

		// Tab 0 keeps the look it has from the layout; only tabs 1 and 2 need restyling when the
		// screen opens on them.
		if (DownloadListAdapter.type == 1) {
			setTextViewUI(middleBtn, leftBtn, rightBtn);
		}

		if (DownloadListAdapter.type == 2) {
			setTextViewUI(rightBtn, leftBtn, middleBtn);
		}
	}

	/**
	 * Marks the first tab active (orange text, active background) and the other two inactive (dark
	 * grey, normal background), then puts the saved padding back on all three.
	 */
	private void setTextViewUI(TextView selectedTV, TextView nonSelectedTV1,
			TextView nonSelectedTV2) {
		selectedTV.setTextColor(Color.argb(255, 255, 170, 0));
		nonSelectedTV1.setTextColor(Color.argb(255, 60, 60, 60));
		nonSelectedTV2.setTextColor(Color.argb(255, 60, 60, 60));

		selectedTV.setBackgroundResource(R.drawable.action_bar_active_bg);
		nonSelectedTV1.setBackgroundResource(R.drawable.action_bar_normal_bg);
		nonSelectedTV2.setBackgroundResource(R.drawable.action_bar_normal_bg);

		// 设置Padding（因为TextView的背景图片不一样，所以要重新设置下Padding）
		selectedTV.setPadding(left, top, right, bottom);
		nonSelectedTV1.setPadding(left, top, right, bottom);
		nonSelectedTV2.setPadding(left, top, right, bottom);
	}

	private void updateTextViewNum() {
		leftBtn.setText(getResources().getString(
				R.string.download_manage_downloading)
				+ "("
				+ DataCenter.getInstance().getAppDownloadList().size() + ")");

		middleBtn.setText(getResources().getString(
				R.string.download_manage_downloaded)
				+ "("
				+ DataCenter.getInstance().getAppFinishList().size() + ")");

		rightBtn.setText(getResources().getString(
				R.string.download_manage_update)
				+ "("
				+ DataCenter.getInstance().getAppUpdateInfoList().size() + ")");
	}

	@Override
	public void getMessage(BaseMessage message) {
		// Both refresh messages redraw the list and recount the tabs; they differ only in the log
		// line.
		if (message.getMsgId().equals("MSG_GC_CTRL_REFLASH")) {
			LogTools.Logd("main", "reflesh");

			((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
					.getAdapter()).notifyDataSetChanged();

			updateTextViewNum();

		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST")) {
			((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
					.getAdapter()).notifyDataSetChanged();

			updateTextViewNum();

		} else if (message.getMsgId().equals("MSG_GC_DELETE_ITEM")) {
			AppObject objToDel = null;
			// On the update tab nothing is deleted and nothing is sent.
			if (DownloadListAdapter.type != 2) {
				if (DownloadListAdapter.type == 0) {
					// The index is the one stored by the last long press. The item is reset before
					// it leaves the list, and the whole remaining list is then written to its
					// file.
					objToDel = DataCenter.getInstance().getAppDownloadList()
							.get(m_position);
					objToDel.resetStatus();
					DataCenter.getInstance().getAppDownloadList()
							.remove(m_position);
					DataSaveUtil.appListWriter(new File(
							DataSaveComment.downloadingAppPath), DataCenter
							.getInstance().getAppDownloadList());
				} else if (DownloadListAdapter.type == 1) {
					objToDel = DataCenter.getInstance().getAppFinishList()
							.get(m_position);
					objToDel.resetStatus();
					DataCenter.getInstance().getAppFinishList()
							.remove(m_position);
					DataSaveUtil.appListWriter(new File(
							DataSaveComment.finishAppPath), DataCenter
							.getInstance().getAppFinishList());
				}

				// Only ids 0 and 1 get here, so objToDel has been set by one of the two branches
				// above.
				MessageWithString msgWithString = new MessageWithString();
				msgWithString
						.setMsgId("MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL");
				// Carries the item's id so the matching notification can be hidden.
				msgWithString.setString(objToDel.getId());
				MessageCenter.getInstance().sendMessage(msgWithString);

				// The item's package is stored as basePath/<id>.apk. It is removed only if it
				// exists, so deleting an item with no file yet still succeeds.
				File fileToDel = new File(DataSaveComment.basePath + "/" + objToDel.getId() + ".apk");
				if (fileToDel.exists()) {
					DataSaveUtil.deleteDir(fileToDel);
				}

				// Removes the item's tmp/<id>.position file if it exists.
				File positionFileToDel = new File(DataSaveComment.basePath + "/tmp/" + objToDel.getId() + ".position");
				if (positionFileToDel.exists()) {
					DataSaveUtil.deleteDir(positionFileToDel);
				}

				Toast.makeText(this, "下载任务已删除", Toast.LENGTH_SHORT).show();

				// Refreshes this screen's counts and rows after the removal.
				updateTextViewNum();
				((DownloadListAdapter) ((ListView) findViewById(R.id.app_list_view))
						.getAdapter()).notifyDataSetChanged();

				// Tells other listeners that the download count and list have changed.
				BaseMessage msg = new BaseMessage();
				msg.setMsgId("MSG_GC_CTRL_UPDATE_DOWNLOAD_NUM");
				MessageCenter.getInstance().sendMessage(msg);

				BaseMessage refresh_list_msg = new BaseMessage();
				refresh_list_msg.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
				MessageCenter.getInstance().sendMessage(refresh_list_msg);
			}
		}
	}
}
