/*
 * Shows the first-run guide pages through GuidePagerAdapter and lights the dot of the selected
 * page. Tapping the last image or pressing back calls leaveGuide(). leaveGuide() posts
 * MSG_GC_CTRL_HIDE_WELCOME_AFTER_GUIDE on the MessageCenter once and finishes the activity.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;

import exception.logcatch.LogTools;

import java.util.ArrayList;

/**
 * 首次启动的引导页：三张图，圆点跟随翻页，点最后一张进入主界面
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
	/**
	 * Order here is page order, and dot i belongs to page i.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };

	private ArrayList<View> m_views;
	private ArrayList<ImageView> m_dots;
	/**
	 * Stops a tap and a back press from both sending the leave message.
	 */
	private boolean m_is_leave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTools.Logv("main", "GuideActivity onCreate");
		setContentView(R.layout.guide_activity);
		m_is_leave = false;
		init();
	}

	private void init() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout dotLinear = (LinearLayout) findViewById(R.id.ll);
		m_views = new ArrayList<View>();
		m_dots = new ArrayList<ImageView>();
		// Dots are 8 dp squares with half a dot of margin on each side, so neighbouring dots sit
		// one dot apart.
		int dotSize = DensityUtil.dip2px(this, 8);
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView img = new ImageView(this);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageResource(GUIDE_IMAGES[i]);
			m_views.add(img);

			ImageView dot = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.leftMargin = dotSize / 2;
			params.rightMargin = dotSize / 2;
			dot.setLayoutParams(params);
			dotLinear.addView(dot);
			m_dots.add(dot);
		}
		//最后一张图点击进入
		m_views.get(m_views.size() - 1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				leaveGuide();
			}

		});
		viewPager.setAdapter(new GuidePagerAdapter(m_views));
		viewPager.setOnPageChangeListener(this);
		// The pager does not report the first page through onPageSelected, so the first dot is lit
		// here.
		setCurrentDot(0);
	}

	private void setCurrentDot(int position) {
		for (int i = 0; i < m_dots.size(); i++) {
			m_dots.get(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
		}
	}

	private void leaveGuide() {
		if (m_is_leave)
			return;
		m_is_leave = true;
		BaseMessage msg = new BaseMessage();
		msg.setMsgId("MSG_GC_CTRL_HIDE_WELCOME_AFTER_GUIDE");
		MessageCenter.getInstance().sendMessage(msg);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, so the guide closes only through leaveGuide() and the message
		// is always sent.
		leaveGuide();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}
}
