/*
 * Runs the app search screen: it shows hot keywords passed in the launching intent and recommended
 * app icons fetched from the network, and it runs paged keyword searches into a pull-to-load list.
 * Searches can start from a keyword tap, the search button, the keyboard's search or send action,
 * or the search_text view. Each one clears the result list, resets the page to 1, calls
 * NetCenter.getSerchData and shows a waiting dialog. Replies come back later as MessageCenter
 * messages to getMessage, which hides the recommendation panels, appends the page and advances the
 * page counter. The page number and the flags mIsReflesh, mIsLastItem and mIsNetworkWorking link
 * the starting code, getMessage and onLoadMore. Listeners are registered before init and
 * getRecIconByWidth send the first requests, and they are removed in onDestroy.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObjRemove;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithObject;
import com.lotuseed.android.Lotuseed;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Implements MessageListenerDelegate so that MessageCenter delivers replies to getMessage, and
 * IXListViewListener so that the XListView can call onLoadMore when the user pulls up at the
 * bottom.
 */
public class SearchActivity extends Activity implements
		MessageListenerDelegate, XListView.IXListViewListener {

	private NewApplistAdapter adapter;
	/**
	 * Hot keywords from splitting the intent extra on commas, with quotes and brackets still
	 * attached. For example '["a","b"]' gives '["a"' and '"b"]', which the display code turns into
	 * a and b. This stays null when the extra is missing, and every keyword method then does
	 * nothing.
	 */
	private String[] keyword;
	private TextView mTextview;
	private ImageView mRefresh;
	private TableRow searchKeyRow1;
	private TableRow searchKeyRow2;
	private TableRow searchRecIconRow1;
	private TableRow searchRecIconRow2;
	private String mKeywordList;
	private String mSearchKey;
	private InputMethodManager imm;
	private XListView mListView;
	private RelativeLayout searchRecommendKeyTitle;
	private RelativeLayout searchRecommendIconTitle;
	private LinearLayout searchCtrl;
	private TableLayout searchRecommendKeyword;
	private TableLayout searchRecommendIcon;
	/**
	 * Eight keyword slots. initKeyWord and changeKeyword index into this array, so no more than
	 * eight keywords are shown at once.
	 */
	private int[] keywordId = { R.id.keyword1, R.id.keyword2, R.id.keyword3,
			R.id.keyword4, R.id.keyword5, R.id.keyword6, R.id.keyword7,
			R.id.keyword8 };// 热门关键字TextView
	OnClickListener key_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the keyword after its quotes and brackets were removed in initKeyWord
			// or changeKeyword, not the raw split piece.
			String key_click = (String) v.getTag();
			// 每次点击关键字初始化界面，并进行搜索

			m_app_obj_list.clear();
			mListNum = 1;
			// With mIsReflesh true, the first non-empty reply clears any old results before it
			// appends the new page.
			mIsReflesh = true;

			((EditText) (findViewById(R.id.search_edit))).setText(key_click);
			((EditText) (findViewById(R.id.search_edit))).clearFocus();

			mSearchKey = key_click;
			NetCenter.getInstance().getSerchData(mListNum, mSearchKey);

			// getMessage closes this dialog once a non-null search reply arrives.
			TipCenter.getInstance(null).showWaitingAlertDialog();

			// 隐藏输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		}
	};// 热门关键字onClick监听器

	/**
	 * Only afterTextChanged does anything. When the box becomes empty it calls initKeyWord, which
	 * after the first fill brings back the keyword and icon panels and hides the result list.
	 */
	TextWatcher key_watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// 文本为空时，显示热门搜索关键字
			if (s.length() == 0) {

				initKeyWord();

			}
		}
	};// TextView变化监听器

	/**
	 * The same list object is handed to the adapter in init. Search code clears and refills it in
	 * place and calls notifyDataSetChanged after the changes; it is not replaced until onDestroy
	 * sets it to null.
	 */
	private ArrayList<AppObject> m_app_obj_list = new ArrayList<AppObject>();; // app对象信息列表

	/**
	 * The next page number to request. Every new search sets it to 1, and each non-empty reply
	 * adds one. So after page 1 arrives it is 2, and the next onLoadMore asks for page 2.
	 */
	private int mListNum = 1;
	/**
	 * Set when an empty page arrives, and then onLoadMore sends no more requests. It is cleared
	 * only when a non-empty reply arrives while mIsReflesh is set.
	 */
	private boolean mIsLastItem = false;
	/**
	 * Keeps onLoadMore from sending a second request while one is pending. It starts true, so
	 * nothing loads until the first reply sets it false.
	 */
	private boolean mIsNetworkWorking = true;
	private boolean mIsReflesh = true;
	/**
	 * Set only by the search_text click. When it is true, an empty reply clears the list without
	 * the end-of-list toast.
	 */
	private boolean mIsFirstSearch;

	/**
	 * False until the first initKeyWord fills the slots; after that, initKeyWord only makes the
	 * panels visible again.
	 */
	private boolean mIsInit = false;
	/**
	 * Index of the next keyword for changeKeyword. With 12 keywords, initKeyWord fills 0–7 and
	 * leaves 8. A change then shows 8–11 and wraps to 0–3, ending at 4.
	 */
	private int mCurrentEnd = 0;
	/**
	 * Volatile because a background thread sets it back to true. It limits download-list refreshes
	 * to one every 500 ms.
	 */
	private volatile boolean mRefleshAble = true;

	@Override
	public void onResume() {
		super.onResume();
		Lotuseed.onResume(this);
		TipCenter.getInstance(this).setTipInThis(this);
	}

	@Override
	public void onPause() {
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		super.onPause();
	}

	/**
	 * The keywords must be parsed before init, because init ends with initKeyWord, which reads
	 * them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取传递过来的热门搜索关键字
		mKeywordList = getIntent().getStringExtra("keywordList");
		if (mKeywordList != null) {
			keyword = mKeywordList.split(",");

		} else {
			Log.w("Exception", "mKeywordList == null");
		}

		// The layout must be set before init looks up its views by id.
		setContentView(R.layout.search_layout_new);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 注册监听器
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_NET_GET_SERCH_DATA");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_NET_GET_KEYWORD");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_CTRL_INIT_KEYWORD");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_NET_GET_RECOMMEND_ICON");
		MessageCenter.getInstance().registerListener(this,
				"MSG_GC_NET_NO_NETWORK");
		 
		// init wires up the views and shows the keywords, then getRecIconByWidth asks for the
		// recommended icons.
		init();

		getRecIconByWidth();

	}

	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {

		// Drops the list and the adapter before the listeners are removed.
		m_app_obj_list = null;
		adapter = null;

		// 取消监听器
		MessageCenter.getInstance().removeListener(this);

		super.onDestroy();
	}

	/**
	 * Looks up views, attaches listeners, sets the adapter and shows the keywords. getMessage
	 * calls it again for MSG_GC_CTRL_INIT_KEYWORD; the adapter is built only once and is
	 * reattached on later calls.
	 */
	private void init() {

		// 获取一些组件
		searchCtrl = (LinearLayout) findViewById(R.id.search_ctrl);
		searchRecommendKeyTitle = (RelativeLayout) this
				.findViewById(R.id.search_recommend_key_title);
		searchRecommendIconTitle = (RelativeLayout) this
				.findViewById(R.id.search_recommend_icon_title);
		searchRecommendKeyword = (TableLayout) findViewById(R.id.search_keyword);

		((TextView) findViewById(R.id.search_edit)).setText(mSearchKey);

		mListView = (XListView) findViewById(R.id.app_list);

		searchRecommendIcon = (TableLayout) findViewById(R.id.search_recommend_icon_table);

		searchKeyRow1 = (TableRow) findViewById(R.id.search_key_row1);
		searchKeyRow2 = (TableRow) findViewById(R.id.search_key_row2);
		searchRecIconRow1 = (TableRow) findViewById(R.id.search_rec_icon_row1);
		searchRecIconRow2 = (TableRow) findViewById(R.id.search_rec_icon_row2);

		// 设置mListView的监听器
		mListView.setPullLoadEnable(true);
		// Pull-up loading is on, so the XListView calls onLoadMore. Pull-down refresh is off,
		// which is why onRefresh is empty.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		// 监听mListView的滑动状态
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});

		mListView.setHorizontalScrollBarEnabled(false);

		if (adapter == null) {

			adapter = new NewApplistAdapter(m_app_obj_list, Global.g_win_w,
					null, getApplicationContext());
		}

		mListView.setAdapter(adapter);

		// 返回键监听事件
		findViewById(R.id.search_back_btn).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});

		// 搜索监听事件
		findViewById(R.id.search_btn).setOnClickListener(
				new OnClickListener() {

					// Starts a new search with the edit box text as the keyword.
					public void onClick(View v) {

						m_app_obj_list.clear();
						mListNum = 1;
						mIsReflesh = true;

						mSearchKey = ((TextView) findViewById(R.id.search_edit))
								.getText().toString();
						NetCenter.getInstance().getSerchData(mListNum,
								mSearchKey);

						TipCenter.getInstance(null).showWaitingAlertDialog();

						// 隐藏输入法

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					}
				});

		final EditText editText = (EditText) findViewById(R.id.search_edit);
		editText.setFocusable(true);
		editText.requestFocus();

		// 搜索框搜索事件
		editText.setOnEditorActionListener(new OnEditorActionListener() {

			// Only the send and search actions start a search. Returning false leaves the editor's
			// default handling in place.
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// 判断输入是否是发送或搜索事件
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					m_app_obj_list.clear();
					mIsReflesh = true;

					// 隐藏输入法
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					mSearchKey = ((TextView) findViewById(R.id.search_edit))
							.getText().toString();

					mListNum = 1;
					NetCenter.getInstance().getSerchData(mListNum, mSearchKey);

					TipCenter.getInstance(null).showWaitingAlertDialog();
				}

				return false;
			}
		});

		editText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Returning false below lets the EditText still handle the touch for focus and
					// cursor placement.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				return false;
			}
		});

		findViewById(R.id.trace_root_view).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// 隐藏输入法
						imm.hideSoftInputFromWindow(v
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

					}
				});
		// 搜索框下面的空白区域的触摸事件
		findViewById(R.id.blank_view).setOnTouchListener(
				new OnTouchListener() {

					// A touch on the blank area focuses the box, puts the cursor after the last
					// character and opens the keyboard.
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							editText.requestFocus();

							editText.setSelection(editText.getText().length());

							imm.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						return false;
					}
				});

		// 添加onClick事件
		findViewById(R.id.search_text).setOnClickListener(
				new OnClickListener() {

					// Like the search button, but it also sets mIsFirstSearch, so an empty first
					// page clears the list without the end-of-list toast.
					@Override
					public void onClick(View v) {
						m_app_obj_list.clear();
						mIsFirstSearch = true;

						mIsReflesh = true;

						mSearchKey = ((TextView) findViewById(R.id.search_edit))
								.getText().toString();

						mListNum = 1;
						NetCenter.getInstance().getSerchData(mListNum,
								mSearchKey);

						TipCenter.getInstance(null).showWaitingAlertDialog();

						// 隐藏输入法

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					}
				});

		editText.addTextChangedListener(key_watcher);

		findViewById(R.id.search_ctrl_left).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes this screen and asks, by message, for pager index 2; the right
						// control below asks for index 3.
						finish();

						MessageWithInt msg = new MessageWithInt();
						msg.setMsgId("MSG_GC_CTRL_SET_CURRENT_PAGER");
						msg.setInt(2);

						MessageCenter.getInstance().sendMessage(msg);
					}
				});

		findViewById(R.id.search_ctrl_right).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

						MessageWithInt msg = new MessageWithInt();
						msg.setMsgId("MSG_GC_CTRL_SET_CURRENT_PAGER");
						msg.setInt(3);

						MessageCenter.getInstance().sendMessage(msg);
					}
				});

		findViewById(R.id.key_change).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				changeKeyword();
			}
		});

		findViewById(R.id.icon_change).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Asks for a fresh set of recommended icons; the new icons replace the old
						// ones when the reply arrives.
						getRecIconByWidth();
					}
				});

		initKeyWord();
	}

	/**
	 * 显示热门关键字
	 */
	public void initKeyWord() {
		if (keyword != null) {
			if (!mIsInit) {

				// The break at i == 7 stops after eight entries, matching the eight ids in
				// keywordId. Slots without a keyword stay as the layout left them.
				for (int i = 0; i < keyword.length; i++) {

					mTextview = (TextView) findViewById(keywordId[i]);

					String temp_keyword = (keyword[i]).replace("\"", "")
							.replace("[", "").replace("]", "");

					mTextview.setText(temp_keyword);
					mTextview.setTag(temp_keyword);
					mTextview.setOnClickListener(key_listener);
					mTextview.setVisibility(View.VISIBLE);

					// Counts the slots filled, so changeKeyword goes on from the first keyword not
					// yet shown.
					mCurrentEnd++;

					if (i == 7) {
						break;
					}
				}

				mIsInit = true;
			} else {
				// After the first fill, this branch only restores the recommendation view, for
				// example when the search box is cleared.
				mListView.setVisibility(View.GONE);
				searchCtrl.setVisibility(View.VISIBLE);
				searchRecommendKeyTitle.setVisibility(View.VISIBLE);
				searchRecommendKeyword.setVisibility(View.VISIBLE);

				searchRecommendIconTitle.setVisibility(View.VISIBLE);
				searchRecommendIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	public void changeKeyword() {

		if (keyword != null) {

			// Always writes all eight slots, wrapping through the array as needed. With fewer than
			// eight keywords, some appear more than once. It does not change the visibility of any
			// slot.
			for (int i = 0; i < 8; i++) {

				mTextview = (TextView) findViewById(keywordId[i]);

				// The wrap check runs before the array read, so the index stays within
				// keyword.length.
				if (this.mCurrentEnd >= keyword.length) {
					this.mCurrentEnd = 0;
				}

				String temp_keyword = (keyword[this.mCurrentEnd]).replace("\"",
						"").replace("[", "").replace("]", "");

				mTextview.setText(temp_keyword);
				mTextview.setTag(temp_keyword);

				this.mCurrentEnd++;
			}
		}

	}

	@Override
	public void onListenerExit() {

	}

	@Override
	public void getMessage(BaseMessage message) {
		// A search reply: the result list replaces the recommendation panels.
		if (message.getMsgId().equals("MSG_GC_NET_GET_SERCH_DATA")) {

			// 隐藏热门搜索
			mListView.setVisibility(View.VISIBLE);
			searchCtrl.setVisibility(View.INVISIBLE);
			searchRecommendKeyTitle.setVisibility(View.INVISIBLE);
			searchRecommendKeyword.setVisibility(View.INVISIBLE);
			searchRecommendIcon.setVisibility(View.INVISIBLE);
			searchRecommendIconTitle.setVisibility(View.INVISIBLE);

			MessageWithObject msg = (MessageWithObject) message;

			ArrayList<AppObject> objList = (ArrayList<AppObject>) msg
					.getObject();

			// A null list leaves the list, the flags and the waiting dialog as they are.
			if (objList != null) {
				// 加载完全部数据之后提示"已经加载到最后了"
				if (objList.size() == 0) {

					if (mIsFirstSearch) {
						m_app_obj_list.clear();
					} else {
						Toast.makeText(this, "已经加载到最后了~~", Toast.LENGTH_SHORT)
								.show();

						mListView.stopLoadMore();
					}

					mIsLastItem = true;
					adapter.setIsLast(mIsLastItem);

					adapter.notifyDataSetChanged();
					TipCenter.getInstance(null).closeWaiting();
					mIsNetworkWorking = false;

				} else {
					// The first non-empty page of a new search replaces the old results instead of
					// adding to them.
					if (mIsReflesh) {

						m_app_obj_list.clear();

						mIsReflesh = false;
						mIsLastItem = false;
						if (adapter != null) {
							adapter.setIsLast(mIsLastItem);
						}
					}

					for (int i = 0; i < objList.size(); i++) {
						AppObject obj = objList.get(i);

						// Stores the object returned by DataCenter.addToAppMap, not the raw reply
						// item.
						m_app_obj_list.add(DataCenter.getInstance()
								.addToAppMap(obj));
					}

					// 页数自增1
					mListNum++;

					if (adapter != null) {
						adapter.setIsLast(mIsLastItem);
						adapter.notifyDataSetChanged();
					}

					TipCenter.getInstance(null).closeWaiting();
					mListView.stopLoadMore();

					mIsNetworkWorking = false;
					mIsFirstSearch = false;

					// Gives the updated result list to DataCenter after each non-empty page.
					DataCenter.getInstance().setSearchAppObjList(
							m_app_obj_list);
				}

			}
		}
		// 初始化关键字
		else if (message.getMsgId().equals("MSG_GC_CTRL_INIT_KEYWORD")) {

			init();

			// 下载列表刷新
		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST")) {

			// The first refresh message redraws at once. Any that arrive in the next 500 ms are
			// dropped, not held back, until the background thread sets the flag again.
			if (mRefleshAble) {
				adapter.notifyDataSetChanged();
				mRefleshAble = false;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mRefleshAble = true;
					}
				}).start();
			}

			// 获取服务器推荐Icon
		} else if (message.getMsgId().equals("MSG_GC_NET_GET_RECOMMEND_ICON")) {
			ArrayList<AppObjRemove> gameList = (ArrayList<AppObjRemove>) ((MessageWithObject) message)
					.getObject();
			if (gameList != null && gameList.size() > 0) {

				DisplayImageOptions icon_options = new DisplayImageOptions.Builder()
						.cacheOnDisk(false).cacheInMemory(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnLoading(R.drawable.search_rec_icon_loading)
						.showImageOnFail(R.drawable.search_rec_icon_loading)
						.build();

				// Both icon rows are emptied first, so each reply replaces the earlier icons.
				searchRecIconRow1.removeAllViews();
				searchRecIconRow2.removeAllViews();

				for (int i = 0; i < gameList.size(); i++) {

					AppObjRemove gameRe = gameList.get(i);
					ImageView img = new ImageView(this);

					TableRow.LayoutParams params;

					// Icon size depends on screen width: under 540 gives 72, 800 and over gives
					// 100, and 540–799 gives 85.
					if (Global.g_screen_width < 540) {

						params = new TableRow.LayoutParams(72, 72);

					} else if (Global.g_screen_width >= 800) {

						params = new TableRow.LayoutParams(100, 100);

					} else {
						params = new TableRow.LayoutParams(85, 85);
					}

					params.setMargins(0, 2, 0, 0);
					params.weight = 1;
					img.setLayoutParams(params);

					// The id is stored as a String tag, and the click handler parses it to an int
					// for the detail message.
					img.setTag(gameRe.getId());
					img.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MessageWithInt msg = new MessageWithInt();
							msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_NET");
							msg.setInt(Integer.parseInt((String) v.getTag()));

							MessageCenter.getInstance().sendMessage(msg);
						}
					});

					// An icon URL without "http" counts as relative and gets Global.g_base_url in
					// front.
					if (!gameRe.getIconUrl().contains("http")) {

						ImageLoader.getInstance().displayImage(
								Global.g_base_url + gameRe.getIconUrl(), img,
								icon_options);

					} else {
						ImageLoader.getInstance().displayImage(
								gameRe.getIconUrl(), img, icon_options);
					}
					// The first half goes in row 1. With 10 icons, 0–4 go in row 1 and 5–9 in row
					// 2. With 11, 11/2 = 5, so row 2 gets six.
					if (i < gameList.size() / 2) {
						searchRecIconRow1.addView(img);
					} else {
						searchRecIconRow2.addView(img);
					}
				}

			} else {
				// No icons hides only the title; the icon table stays visible.
				searchRecommendIconTitle.setVisibility(View.GONE);
			}
		} else if (message.getMsgId().equals("MSG_GC_NET_NO_NETWORK")) {

			// Stops the load-more indicator; mIsNetworkWorking is not changed here.
			mListView.stopLoadMore();
		}

	}

	private void getRecIconByWidth() {

		// A width over 800 asks for 12 icons and anything else asks for 10. A width of exactly 800
		// asks for 10 but gets the 100-pixel icon size.
		if (Global.g_screen_width > 800) {
			NetCenter.getInstance().getRecommendIcon(12);
		} else {
			NetCenter.getInstance().getRecommendIcon(10);
		}

	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Once the last page is reached, every pull shows the end toast. Otherwise the next page is
	 * requested only if results are shown and no request is pending, and mIsNetworkWorking stays
	 * true until getMessage handles the reply.
	 */
	@Override
	public void onLoadMore() {
		// 全部加载完成之后提示加载完成
		if (mIsLastItem) {
			Toast.makeText(this, "已经加载到最后了~~", Toast.LENGTH_SHORT).show();
			mListView.stopLoadMore();
		}

		// 在不是最后一项并且当前的adapter列表中数据不为0并且网络请求没有在进行中时才发起更新列表请求
		if (!mIsLastItem && m_app_obj_list.size() != 0 && !mIsNetworkWorking) {

			NetCenter.getInstance().getSerchData(mListNum, mSearchKey);
			mIsNetworkWorking = true;

		}

	}
}
