/*
 * Feeds a ViewPager with banner pages by reusing a fixed list of ImageViews. The page count comes
 * from the AppObject list, and each position maps to a view by position modulo the view-list size,
 * so fewer views than banners can serve every page. No page state is saved or restored.
 */
package com.ellemex.gamecenter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.imageloader.ImageLoaderHandler;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {  
	  	private ArrayList<ImageView>m_big_imgview_list;
	  	private int m_win_w;
	  	private ArrayList<AppObject> m_big_img_obj_list;
	  	private ImageLoaderHandler m_image_handler;
	 private int position;
	 public BannerPagerAdapter(ArrayList<ImageView>big_imgview_list,int win_w,
			 ArrayList<AppObject> big_img_list)
			{
		    m_big_imgview_list = big_imgview_list;
		    m_win_w = win_w;
		    m_big_img_obj_list = big_img_list;
							 
			}
	 @Override
	public int getCount() {
			// The count follows the banner data list, not the view list, so positions can run past
			// the number of views.
			return m_big_img_obj_list.size();
	}
	 // 页面项是 ImageView，按位置循环取用
	@Override
	public Object instantiateItem(View container, int pos) {
	 
		// The view list must not be empty, or the modulo divides by zero. With 3 views, position 4
		// maps to view 1. The view is added only while it has no parent, so a reused view is never
		// attached twice.
		if(m_big_imgview_list.get(pos%m_big_imgview_list.size()).getParent() == null)
	  	{
			((ViewPager)container).addView(m_big_imgview_list.get(pos%m_big_imgview_list.size()),0);
	  	}
	  	return m_big_imgview_list.get(pos%m_big_imgview_list.size());
	}
	@Override
	public boolean isViewFromObject(View view, Object obj) {
	  	return view == obj;
	}

	@Override
	public void destroyItem(View container, int pos, Object obj) {
	  	((ViewPager)container).removeView(m_big_imgview_list.get(pos%m_big_imgview_list.size()));
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	 
	}
	 
	@Override
	public void startUpdate(View container) {
	}
	 
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(View container) {
	}
}
