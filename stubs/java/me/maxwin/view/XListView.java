/*
 * Stand-in for me.maxwin.view.XListView (Maxwin's pull-to-refresh ListView), which cannot be had here.
 * Written from the app's callers (SearchActivity, PerverActivity, MainFragent); not the original library.
 */
package me.maxwin.view;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 2f;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private float mLastY = -1;
	private int mPull = 0;
	private int mRefreshHeight;
	private TextView mHeader;
	private String mRefreshTime = "";
	private String mLastUpdateTime = "";

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setTextSize(13);
		header.addView(mHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollState != SCROLL_STATE_IDLE && canScrollVertically(-1)) {
					checkLoadMore();
				}
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setPull(0);
		}
	}

	/**
	 * Only stores the flag: this stub adds no footer view, while the library shows or hides its
	 * load-more footer here.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public void stopRefresh() {
		mRefreshing = false;
		setPull(0);
	}

	/**
	 * Only clears the loading flag; the library also resets its footer view's state.
	 */
	public void stopLoadMore() {
		mLoading = false;
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		updateHeader();
	}

	public String getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime() {
		mLastUpdateTime = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && !mRefreshing && atTop() && (dy > 0 || mPull > 0)) {
				setPull((int) (mPull + dy / PULL_RATIO));
				setSelection(0);
			} else if (dy < 0 && atBottom()) {
				checkLoadMore();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && mPull >= mRefreshHeight && ev.getActionMasked() == MotionEvent.ACTION_UP
					&& mListener != null) {
				mRefreshing = true;
				setPull(mRefreshHeight);
				mListener.onRefresh();
			} else if (!mRefreshing) {
				setPull(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean atBottom() {
		return getCount() > getHeaderViewsCount() && getLastVisiblePosition() >= getCount() - 1;
	}

	/**
	 * Loading starts as soon as the list reaches its end while scrolling or dragging up, unlike
	 * the library, which waits for a pull past its footer threshold and a release, or a footer
	 * tap.
	 */
	private void checkLoadMore() {
		if (mEnablePullLoad && !mLoading && mListener != null && atBottom()) {
			mLoading = true;
			mListener.onLoadMore();
		}
	}

	/**
	 * The header height changes at once here, while the library animates it back with a scroller.
	 */
	private void setPull(int height) {
		mPull = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
		lp.height = mPull;
		mHeader.setLayoutParams(lp);
		updateHeader();
	}

	private void updateHeader() {
		String state = mRefreshing ? "正在刷新..." : mPull >= mRefreshHeight ? "松开刷新数据" : "下拉刷新";
		if (mRefreshTime != null && mRefreshTime.length() > 0) {
			state += "\n上次更新时间：" + mRefreshTime;
		}
		mHeader.setText(state);
	}
}
