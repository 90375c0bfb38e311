/*
 * Decides, gesture by gesture, whether the parent may take the touch stream by comparing how far
 * the finger has moved across and down since it went down.
 */
package com.ellemex.gamecenter.uilib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 首页焦点图的ViewPager：横向滑动时不让外层列表拦截触摸事件
 */
public class IndexViewPager extends ViewPager {

	public IndexViewPager(Context context) {
		super(context);
	}

	public IndexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float m_down_x;
	private float m_down_y;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Masking removes the pointer index bits from the action code.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			m_down_x = ev.getX();
			m_down_y = ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Example: dx 30, dy 10 keeps the gesture in the pager; dx 5, dy 20 lets the list
			// intercept and scroll. A tie counts as horizontal.
			getParent().requestDisallowInterceptTouchEvent(Math.abs(ev.getX() - m_down_x) >= Math.abs(ev.getY() - m_down_y));
		}
		return super.dispatchTouchEvent(ev);
	}
}
