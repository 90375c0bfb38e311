/*
 * Backs a ViewPager with a fixed list of fragments, one per position; FragmentPagerAdapter calls
 * getItem only for a position whose fragment is not already in the FragmentManager.
 */
package com.ellemex.gamecenter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyViewPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> m_fragments;

	public MyViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		m_fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return m_fragments.get(position);
	}

	@Override
	public int getCount() {
		return m_fragments.size();
	}
}
