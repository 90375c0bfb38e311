/*
 * Serves a fixed list of prebuilt views as ViewPager pages.
 */
package com.ellemex.gamecenter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GuidePagerAdapter extends PagerAdapter {
	private ArrayList<View> m_views;

	public GuidePagerAdapter(ArrayList<View> views) {
		m_views = views;
	}

	@Override
	public int getCount() {
		return m_views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view itself is the page key, which is why isViewFromObject compares by identity;
		// destroyItem only detaches it, so the same view is reused when the page comes back.
		View view = m_views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
