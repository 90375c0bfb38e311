/*
 * Backs a ListView of app entries in one of two modes, chosen by whether the banner list is null.
 * With a banner list, row 0 is a rotating image banner, row 1 is a four-button navigation grid,
 * and app rows follow offset by two. With a null banner list, row 0 is an app entry widened with a
 * screenshot strip, and the remaining rows are plain app entries. Taps never act directly: they
 * become messages posted through MessageCenter. A java.util.Timer advances the banner index off
 * the main thread and a Handler moves the pager on the main thread, so onStart and onPause must
 * bracket the screen's visible time.
 */
package com.ellemex.gamecenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.gamecenter.uilib.IndexViewPager;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import exception.logcatch.LogTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewApplistAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself, not a copy, so appendData also grows the list the caller
	 * passed in.
	 */
	private ArrayList<AppObject> m_app_obj_list;
	/**
	 * Null selects search mode; any non-null list, even an empty one, selects banner mode and adds
	 * the two header rows.
	 */
	private ArrayList<AppObject> m_big_img_obj_list;
	private Context m_context;

	private DisplayImageOptions iconOptions;
	private DisplayImageOptions bannerOptions;
	private DisplayImageOptions tagOptions;
	private ImageLoadingListener animateFirstListener;
	

	
	/**
	 * Only forwarded to BannerPagerAdapter.
	 */
	private int m_win_w;
	

	// ========== for banner=============
	private IndexViewPager m_viewpager;
	private BannerPagerAdapter m_adapter;
	private MyPageChangeListener m_page_listener;
	private TextView m_banner_titles;
	/**
	 * Starts with five slots and is replaced by a larger array in getView when the banner list
	 * holds more items; it is never shrunk.
	 */
	private String[] titles;
	/**
	 * The five page indicator dots; the one that is disabled marks the current page.
	 */
	private ArrayList<View> dots;
	/**
	 * One ImageView per banner item, kept across getView calls and shared by reference with
	 * BannerPagerAdapter.
	 */
	private ArrayList<ImageView> m_imageviews;

	private boolean m_is_last;
	/**
	 * Set on touch-down and cleared on touch-up by the banner images; while it is set, the next
	 * timer tick skips one advance and clears it.
	 */
	private boolean m_is_banner_touch;
	Timer timer;
	private BannerTimerTask myTimerTask;
	private AppObject m_clicked_item;
	/**
	 * Index of the shown banner; the timer task and onPageSelected both write it, and the handler
	 * and the title text read it.
	 */
	private int m_banner_current;

	private static final int APPLIST_TYPE = 0;
	private static final int BANNER_TYPE = 1;
	private static final int NAVI_TYPE = 2;
	
	/**
	 * Has the same value as BANNER_TYPE, because both live in row 0 and only one mode is active;
	 * this keeps search mode's types within 0..1, matching its view type count of 2.
	 */
	private static final int SEARCH_HEADER_TYPE = 1;
	/**
	 * onStart runs here, so the banner timer starts as soon as the adapter is built with a
	 * non-empty banner list.
	 */
	public NewApplistAdapter(ArrayList<AppObject> appObjList, int winW,
			ArrayList<AppObject> bigImgObjList, Context context) {
		Log.d("main", "AppListAdapter constructor");
		m_app_obj_list = appObjList;
		m_win_w = winW;
		m_big_img_obj_list = bigImgObjList;
		m_imageviews = new ArrayList<ImageView>();
		m_context = context;
		titles = new String[5];
		dots = new ArrayList<View>();
		m_banner_current = 0;
		m_is_banner_touch = false;
		onStart();
		initImgOptions();
	}
	
	/**
	 * The list must be non-null; notifyDataSetChanged makes the ListView ask for the new count and
	 * rows.
	 */
	public void appendData(List<AppObject> list) {
		m_app_obj_list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Pairs with onPause; startTimerTask reuses the Timer if one exists and always replaces the
	 * task.
	 */
	public void onStart() {
		if (m_big_img_obj_list != null && m_big_img_obj_list.size() > 0) {
			startTimerTask();
		}
	}

	// 停止轮播定时器任务
	public void onPause() {
		if (myTimerTask != null) {
			myTimerTask.cancel();
			myTimerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Cancelling the Timer also drops every task scheduled on it.
	 */
	public void destory() {
		Log.d("main", "AppListAdapter destroy()");
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}
	@Override
	public int getViewTypeCount() {
		if(m_big_img_obj_list==null){//搜索请求
			return 2;
		}else{
			return 3;
		}
	}
	@Override
	public int getItemViewType(int position) {
		// Banner mode: 0 is the banner, 1 is the grid, and 2 or more are apps. Search mode: 0 is
		// the header with screenshots, and the rest are apps.
		int type=APPLIST_TYPE;
		if(m_big_img_obj_list==null){//无焦点图类型
			if (position == 0) {//描述和截图放这里面
				type = SEARCH_HEADER_TYPE;
			} else {
				type=APPLIST_TYPE;
			}
		}else{
			if(position==0){//焦点图放这里面
				type=BANNER_TYPE;
			}else if(position==1){//方格放这里面
				type=NAVI_TYPE;
			}else{
				type=APPLIST_TYPE;
			}
		}
		return type;
	}
	

	@Override
	public int getCount() {
		// In banner mode, 10 apps give 12 rows.
		if(m_big_img_obj_list==null){
			return m_app_obj_list.size();
		}else{
			return m_app_obj_list.size()+2;
		}	
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if(m_big_img_obj_list!=null){//焦点图请求，与getCount一样前两行是焦点图和方格
			// In banner mode with 10 apps, position 5 maps to list index 3, while positions 0 and
			// 1 return null; out-of-range positions and a caught IndexOutOfBoundsException also
			// yield null.
			if (position > 1&&getCount()>position) {
				try {
					obj = m_app_obj_list.get(position - 2);
				} catch (IndexOutOfBoundsException e) {

				}
			}	
		}else{
			if(position>=0&&getCount()>position){
				try{
					obj=m_app_obj_list.get(position);
				}catch (IndexOutOfBoundsException e){
				}
			}
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across appends.
		return position;
	}
	/**
	 * The four tag icon slots that each app row fills from a comma-separated URL list.
	 */
	private int[] tagImgView=new int[]{R.id.tag_icon1,R.id.tag_icon2,R.id.tag_icon3,R.id.tag_icon4};
	/**
	 * These holder fields are reassigned on every getView call, so their values only mean
	 * something during that call.
	 */
	private ViewHolder holder;
	private ViewHolderNavi navHolder;
	private ViewHolderSearchHeader searchHeaderHolder;
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row 0 in either mode; the null check below decides whether it is the search header or
		// the banner.
		if(getItemViewType(position)==BANNER_TYPE||getItemViewType(position)==SEARCH_HEADER_TYPE){
			if (m_big_img_obj_list == null) {//搜索无焦点图类型
				searchHeaderHolder=null;
				if (convertView == null) {
					searchHeaderHolder = new ViewHolderSearchHeader();
					convertView = LayoutInflater.from(m_context).inflate(
					R.layout.search_list_first_item, null);
					searchHeaderHolder.appIcon = (ImageView) convertView
							.findViewById(R.id.app_icon);
					searchHeaderHolder.appName = (TextView) convertView
							.findViewById(R.id.app_name);
					searchHeaderHolder.appSize = (TextView) convertView
							.findViewById(R.id.size_text_view);
					searchHeaderHolder.description = (TextView) convertView
							.findViewById(R.id.description_text_view);
					searchHeaderHolder.appOpenButton = (TextView) convertView
							.findViewById(R.id.download_btn);
					searchHeaderHolder.cell = (RelativeLayout) convertView
							.findViewById(R.id.cell);
					searchHeaderHolder.progress = (RelativeLayout) convertView
							.findViewById(R.id.percent_part);
					searchHeaderHolder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.percent_progress);
					searchHeaderHolder.percentText = (TextView) convertView
							.findViewById(R.id.percent_text);
					searchHeaderHolder.downloadState = (TextView) convertView
							.findViewById(R.id.download_state);
					searchHeaderHolder.searchGameScreenShot = (RelativeLayout) convertView
							.findViewById(R.id.search_game_screen_shot);
					searchHeaderHolder.horizonScroll = (HorizontalScrollView) convertView
							.findViewById(R.id.horizon_scroll);
					searchHeaderHolder.horizonLinear = (LinearLayout) convertView
							.findViewById(R.id.hor_linear);
					searchHeaderHolder.tagLinear=(LinearLayout) convertView.findViewById(R.id.tag_icon_linear);
					searchHeaderHolder.tagImg=new ImageView[4];
					for(int i = 0;i<4;i++){
						searchHeaderHolder.tagImg[i]=(ImageView)convertView.findViewById(tagImgView[i]);
					}
					// A placeholder id, so the first bind goes on to build the screenshot strip
					// unless the app id is itself "-1".
					searchHeaderHolder.gameId="-1";
					convertView.setTag(searchHeaderHolder);
				} else {
					searchHeaderHolder = (ViewHolderSearchHeader) convertView
							.getTag();
				}
				searchHeaderHolder.horizonScroll.setHorizontalScrollBarEnabled(false);
				AppObject appObject = (AppObject) getItem(position);
				if(appObject!=null){
					// Text, button and tags are rebound on every call, but the early return below
					// skips rebuilding the strip when the row already shows this app.
					setAppInfoUi(appObject, searchHeaderHolder, position);//设置简介顶部
					if(searchHeaderHolder.gameId!=null){
						if(appObject.getId().equals(searchHeaderHolder.gameId)){
							return convertView;
						}else{
							searchHeaderHolder.gameId = appObject.getId();
						}
					}else{
						searchHeaderHolder.gameId = appObject.getId();
					}
					
					
					if(appObject.getScreenshot()!=null&&appObject.getScreenshot()!=""){
						// Screenshots are comma-separated; for example, "a.png,,b.png" splits into
						// three parts, and the empty middle part is skipped below.
						String[] shot_url = appObject.getScreenshot().split(",");
						LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						// A 5dp gap is placed before every screenshot except the first (see the i
						// != 0 check).
						linear_params.leftMargin = DensityUtil.dip2px(m_context, 5);
						if (shot_url != null) {
							int shot_length = shot_url.length;
							// Clears the previous app's screenshots before adding the new ones.
							searchHeaderHolder.horizonLinear.removeAllViews();
							for (int i = 0; i < shot_length; i++) {
								if(shot_url[i]==null||shot_url[i].length()==0){
									continue;
								}
								final ImageView imgView = new ImageView(m_context);
								// Requests a width of screen height / 15 and a height three times
								// that, using integer division; a 1920px-high screen gives 128 by
								// 384.
								ImageSize shot_size=new ImageSize(Global.g_screen_height/15, Global.g_screen_height/15*3);
								DisplayImageOptions options = new DisplayImageOptions.Builder()
																.cacheOnDisk(true)
																.bitmapConfig(Bitmap.Config.RGB_565)
																.build();
								// loadImage has no target view, so the bitmap is set in the
								// callback on the captured final ImageView; URLs without "http"
								// are treated as relative to Global.g_base_url.
								if(!shot_url[i].contains("http")){
									ImageLoader.getInstance().loadImage(Global.g_base_url+shot_url[i], shot_size,options,new SimpleImageLoadingListener(){
										@Override
										public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											imgView.setImageBitmap(loadedImage);
										}
									});
								}else{
									ImageLoader.getInstance().loadImage(shot_url[i], shot_size,options,new SimpleImageLoadingListener(){
										@Override
										public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											imgView.setImageBitmap(loadedImage);
										}
									});
								}
								if(i!=0){
									imgView.setLayoutParams(linear_params);
								}
								searchHeaderHolder.horizonLinear.addView(imgView);
							}
						}
					}
				}
			}else{//有焦点图类型,焦点图只会有一次加载
				// When the list passes no recycled view but the single pager's row exists and is
				// detached from any parent, that same row is handed back so the banner is not
				// inflated again.
				if (convertView == null && m_viewpager != null && ((View) m_viewpager.getParent()).getParent() == null) {
					convertView = (View) m_viewpager.getParent();// 列表丢下焦点图这一行后又要它时，交回这一行
				}
				if (convertView == null) {
					convertView = LayoutInflater.from(m_context).inflate(
							R.layout.banner_viewpager, null);
					// References are taken only from the first inflated banner layout; any later
					// inflation keeps the earlier pager and title.
					if (m_viewpager == null)  {
						m_viewpager = (IndexViewPager) convertView
								.findViewById(R.id.banner_pager);
					}
					if (m_banner_titles == null) {
						m_banner_titles = (TextView) convertView
								.findViewById(R.id.banner_title);
					}
					// Filled once; dot 0 starts disabled to mark page 0.
					if (dots.size() < 5) {
						dots.add(convertView.findViewById(R.id.banner_dot1));
						dots.add(convertView.findViewById(R.id.banner_dot2));
						dots.add(convertView.findViewById(R.id.banner_dot3));
						dots.add(convertView.findViewById(R.id.banner_dot4));
						dots.add(convertView.findViewById(R.id.banner_dot5));
						dots.get(0).setEnabled(false);
					}
					// The pager is stored as the tag so a recycled banner row can recover it.
					convertView.setTag(m_viewpager);
				} else {
					m_viewpager = (IndexViewPager) convertView.getTag();
					if (m_viewpager == null) {
						Log.d("main",
								"*****AppListAdapterm_viewpager == null after convertView.gettag()");
					}
				}
				// 将焦点图信息添加到imageviews列表里
				if (titles.length < m_big_img_obj_list.size()) {
					titles = new String[m_big_img_obj_list.size()];
				}
				// Each banner item reuses the ImageView at its index when there is one, so images
				// and listeners land on the same views the pager adapter already holds.
				for (int i = 0; i < m_big_img_obj_list.size(); i++) {
					AppObject appObject = m_big_img_obj_list.get(i);
					if (appObject == null) {
						Log.d("main", "appObject is null !!!!!!");
					}
					titles[i] = appObject.getRecText();
					ImageView imgView;
					if(m_imageviews.size()>i){
						if (m_imageviews.get(i) != null) {
							imgView = m_imageviews.get(i);
						} else {
							imgView = new ImageView(m_context);
						}
					}else{
						 imgView =new ImageView(m_context);
					}
					// The tag carries the app object behind this banner image.
					imgView.setTag(appObject);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					if (!appObject.getBigImgUrl().contains("http")) {
						ImageLoader.getInstance().displayImage(
								Global.g_base_url+appObject.getBigImgUrl(), imgView,bannerOptions, animateFirstListener);
					}else{
						ImageLoader.getInstance().displayImage(
								appObject.getBigImgUrl(), imgView,bannerOptions, animateFirstListener);
					}
					// Only views beyond the current list length are appended, so the list tracks
					// the largest banner list seen.
					if(m_imageviews.size()<=i){
						m_imageviews.add(imgView);
					}
				}
				// Shows the title of whichever banner the timer or a swipe last selected.
				m_banner_titles.setText(titles[m_banner_current]);
				// The pager adapter is created once, at a fixed height of 135dp; later binds only
				// notify it, and it sees the new views through the shared list.
				if (m_adapter == null) {
					m_adapter = new BannerPagerAdapter(m_imageviews, m_win_w,
							m_big_img_obj_list);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								DensityUtil.dip2px(m_context, 135));
					m_viewpager.setLayoutParams(params);
					m_viewpager.setAdapter(m_adapter);
					m_page_listener = new MyPageChangeListener();
					m_viewpager.setOnPageChangeListener(m_page_listener);
				} else {
					m_adapter.notifyDataSetChanged();
				}
				// Listeners are attached again on every bind, so each view carries only the latest
				// pair.
				for (int i = 0; i < m_imageviews.size(); i++) {
					m_imageviews.get(i).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The pager position modulo the image count gives the banner index;
							// for example, pager item 7 with 5 images sends 2.
							int currentItem = m_viewpager.getCurrentItem()% m_imageviews.size();
							MessageWithInt msg = new MessageWithInt();
							msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_BIG_IMG_LIST");
							msg.setInt(currentItem);
							MessageCenter.getInstance().sendMessage(msg);
						}
					});
					// Returning false leaves the event unconsumed, so the click listener above
					// still fires after the touch flag has been set.
					m_imageviews.get(i).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								m_is_banner_touch = false;
							}
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								m_is_banner_touch = true;
							}
							return false;
						}
					});
				}
			}
		}else if (getItemViewType(position) == NAVI_TYPE) {
				// Each grid cell posts MSG_GC_CTRL_START_ACTIVITY with the name of an activity to
				// open; the listeners are replaced on every bind.
				navHolder = null;
				if (convertView==null) {
					convertView = LayoutInflater.from(m_context).inflate(R.layout.main_fragment_navi_new_year, null);
					navHolder = new ViewHolderNavi();
					navHolder.navNewest = (RelativeLayout) convertView.findViewById(R.id.nav_newest);
					navHolder.navAdvice = (RelativeLayout) convertView.findViewById(R.id.nav_advice);
					navHolder.navSort = (RelativeLayout) convertView.findViewById(R.id.nav_sort);
					navHolder.navPackage =(RelativeLayout)convertView.findViewById(R.id.nav_package);
					convertView.setTag(navHolder);
				} else {
					navHolder = (ViewHolderNavi) convertView.getTag();
				}
				navHolder.navPackage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("PerverActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navSort.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("RankActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navNewest.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("NewestActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navAdvice.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("AdviceActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
		}else {//有焦点图时或者是applist，或是搜索无焦点图类型的applist
				// App rows in both modes; getItem applies the two-row offset when in banner mode.
				holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_layout, null);
					holder = new ViewHolder();
					holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
					holder.appName = (TextView) convertView.findViewById(R.id.app_name);
					holder.appSize = (TextView) convertView.findViewById(R.id.size_text_view);
					holder.description = (TextView) convertView.findViewById(R.id.description_text_view);
					holder.appOpenButton = (TextView) convertView.findViewById(R.id.download_btn);
					holder.cell = (RelativeLayout) convertView.findViewById(R.id.cell);
					holder.progress = (RelativeLayout) convertView.findViewById(R.id.percent_part);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.percent_progress);
					holder.percentText = (TextView) convertView.findViewById(R.id.percent_text);
					holder.downloadState = (TextView) convertView.findViewById(R.id.download_state);
					holder.tagLinear=(LinearLayout) convertView.findViewById(R.id.tag_icon_linear);
					holder.tagImg=new ImageView[4];
					for(int i = 0;i<4;i++){
						holder.tagImg[i]=(ImageView)convertView.findViewById(tagImgView[i]);
					}
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final AppObject appObject = (AppObject) getItem(position);
				if (appObject != null) {
					setAppInfoUi(appObject, holder, position);
				}	
			}
		return convertView;
	}
	/**
	 * The flag is only stored here for callers; nothing in this adapter reads it.
	 */
	public boolean getIsLast(){
		return m_is_last;
	}
	public void setIsLast(boolean isLast){
		LogTools.Logd("Exception", "setIsLast");
		m_is_last = isLast;
	}

	/**
	 * The image count is read once, when the listener is built, and is capped at five because
	 * there are only five dots.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int m_image_count = m_big_img_obj_list.size();

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			// With 7 banners, page 6 gives 6 % 5 = 1, so dot 1 and title 1 are shown.
			if (m_image_count > 5) {
				m_image_count = 5;
			}
			// Every dot is enabled first, and then only the current one is disabled.
			for (int i = 0; i < m_image_count; i++) {
				dots.get(i).setEnabled(true);
			}
			if (m_image_count != 0) {
				m_banner_current = index % m_image_count;
				m_banner_titles.setText(titles[m_banner_current]);
				dots.get(m_banner_current).setEnabled(false);
			}
		}
	}

	class ViewHolderPager {
		public IndexViewPager listPager;
		public ArrayList<View> dotPager;
		public TextView titlesPager;
	}

	class ViewHolderNavi {
		public RelativeLayout navNewest;
		public RelativeLayout navAdvice;
		public RelativeLayout navSort;
		public RelativeLayout navPackage;
	}
	/**
	 * Extends ViewHolder so setAppInfoUi can bind its common fields; gameId records which app the
	 * screenshot strip currently shows.
	 */
	class ViewHolderSearchHeader extends ViewHolder {
		public HorizontalScrollView horizonScroll;
		public RelativeLayout searchGameScreenShot;
		public LinearLayout horizonLinear;
		public String gameId;
	}

	class ViewHolder {
		public ImageView appIcon;
		public TextView appName;
		public TextView appSize;
		public TextView description;
		public TextView appOpenButton;
		public RelativeLayout cell;
		public RelativeLayout progress;
		public ProgressBar progressBar;
		public TextView percentText;
		public TextView downloadState;
		/**
		 * The bound app; click listeners read it through the view tag, so a recycled row acts on
		 * the app it currently shows.
		 */
		public AppObject obj;
		public ImageView[] tagImg;
		public LinearLayout tagLinear;
	}

	// 定时任务
	class BannerTimerTask extends TimerTask {
		@Override
		public void run() {
			// A touch seen since the last tick skips this advance and clears the flag, so rotation
			// resumes on the following tick.
			if (!m_is_banner_touch && m_big_img_obj_list.size() != 0) {
				// With 4 banners, index 3 wraps to 0.
				m_banner_current = (m_banner_current + 1)
						% m_big_img_obj_list.size();
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			} else {
				Log.d("main", "TimerTaks is run else  m_is_banner_touch="
						+ m_is_banner_touch + " m_big_img_list size ="
						+ m_big_img_obj_list.size());
				m_is_banner_touch = false;
			}
		}
	}

	/**
	 * The first tick comes 6000 ms after scheduling and later ticks every 5000 ms; any previous
	 * task is cancelled first, so one call leaves one task running.
	 */
	private void startTimerTask() {
		try {
			if (timer == null) {
				timer = new Timer();
			}
			if (myTimerTask != null) {
				myTimerTask.cancel();
				myTimerTask = null;
			}
			myTimerTask = new BannerTimerTask();
			timer.schedule(myTimerTask, 5000 + 1000, 5000);
		} catch (Exception exce) {
			exce.printStackTrace();
		}
	}

	/**
	 * Binds one app to a row: its text, its status button, its tags, its progress and icon, and
	 * its click listeners.
	 */
	private void setAppInfoUi(final AppObject appObject, ViewHolder holder,
			final int position) {
		if (appObject == null) {
			Log.d("main", "appObject == null after getItem");
		}
		holder.obj = appObject;
		try {
			holder.appName.setText(appObject.getName());
			// Divides by 1000 overall; a size of 12340 shows as "12.34M".
			holder.appSize.setText(appObject.getSize()/10/100D+"M");
			// The recommendation text wins when it has at least two characters; otherwise the
			// description is shown.
			if(appObject.getRecText()!=null&&appObject.getRecText().length()>=2){
				holder.description.setText(appObject.getRecText());
			}else{
				holder.description.setText(appObject.getDescription());
			}
			// button text by app status
			switch (appObject.getAppStatus()) {
			case 0:
				holder.appOpenButton.setText(R.string.list_item_download);
				break;
			case 1:
				holder.appOpenButton.setText(R.string.list_item_pause);
				break;
			case 2:
				holder.appOpenButton.setText(R.string.list_item_continue);
				break;
			case 3:
				holder.appOpenButton.setText(R.string.list_item_install);
				break;
			case 4:
				holder.appOpenButton.setText(R.string.list_item_update);
				break;
			case 5:
				holder.appOpenButton.setText(R.string.list_item_open);
				break;
			default:
				break;
			}
			String tagImgUrls=appObject.getTagImgUrls();
			// All four tags are hidden first, so a recycled row never keeps the previous app's
			// tags.
			for(int i = 0;i<4;i++){
				holder.tagImg[i].setVisibility(View.INVISIBLE);
			}
			if(tagImgUrls!=null && tagImgUrls.length()>0){
				String[] tagUrl=tagImgUrls.split(",");
				int tagNum=tagUrl.length;
				// At most four tags are shown, and the fourth is removed with GONE on screens
				// whose density is below 2.
				for(int i = 0;i<tagNum;i++){
					if(i<4){
						if (!tagUrl[i].contains("http")) {
							ImageLoader.getInstance().displayImage(
									Global.g_base_url+tagUrl[i], holder.tagImg[i],tagOptions, animateFirstListener);
						}else{
							ImageLoader.getInstance().displayImage(
									tagUrl[i], holder.tagImg[i],tagOptions, animateFirstListener);
						}
						holder.tagImg[i].setVisibility(View.VISIBLE);
						//handle low density screen for tag
						if(i==3){
							if(Global.g_density<2){
								holder.tagImg[i].setVisibility(View.GONE);
							}
						}
					}
				}
			}
			if(appObject.getAppStatus() == 5){
				holder.appOpenButton.setBackgroundResource(R.drawable.list_open_btn_background);
			}else{
				holder.appOpenButton.setBackgroundResource(R.drawable.list_btn_background);
			}
			// Statuses 1, 2 and 3 swap the description for the progress area; a percent of 0.456
			// shows as 45% because the cast truncates.
			if (appObject.getAppStatus() == 1
					|| appObject.getAppStatus() == 3
					|| appObject.getAppStatus() == 2) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.description.setVisibility(View.GONE);
				holder.progressBar.setProgress((int) (appObject.getPercent() * 100.0));
				// percent text
				holder.percentText.setText((int) (appObject.getPercent() * 100.0) + "%");
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.description.setVisibility(View.VISIBLE);
			}

			if (appObject.getAppStatus() == 1) {
				holder.downloadState.setText(R.string.list_download_state_downloading);
			} else if (appObject.getAppStatus() == 3) {
				// Status 3 always shows a full bar whatever percent is stored.
				holder.progressBar.setProgress(100);
				holder.percentText.setText("100%");
				holder.downloadState.setText(R.string.list_download_state_finish);
			} else if (appObject.getAppStatus() == 2) {
				holder.downloadState.setText(R.string.list_download_state_pause);
			}
		} catch (Exception exce) {
			exce.printStackTrace();
		}
		if (!appObject.getIconUrl().contains("http")) {
			ImageLoader.getInstance().displayImage(
					Global.g_base_url+appObject.getIconUrl(), holder.appIcon,iconOptions, animateFirstListener);
		}else{
			ImageLoader.getInstance().displayImage(
					appObject.getIconUrl(), holder.appIcon,iconOptions, animateFirstListener);
		}
		// One listener serves both the button and the progress area; it finds its holder through
		// the clicked view's tag.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				ViewHolder holder = (ViewHolder) btn.getTag();
				final AppObject appObject = holder.obj;
				MessageWithString msg = new MessageWithString();
				String path = appObject.getUrl();
				switch (appObject.getAppStatus()) {
				case 0:
				case 2:
				case 4:
					// Off WiFi, it only shows a download tip that carries the URL, and posts
					// nothing.
					if(!Global.isWiFiActive(m_context))
					{
						TipCenter.getInstance(null).showDownLoadTip(m_context.getResources().getString(R.string.app_tipcenter_title_hint),
								m_context.getResources().getString(R.string.rock_not_wifi_hint),
								m_context.getResources().getString(R.string.rock_not_wifi_left),
								m_context.getResources().getString(R.string.rock_not_wifi_right),TipCenter.TIP_TYPE_DOWNLOAD,path);
						break;
					}	
					// Updates the row at once, before the download message is sent; the app's
					// stored status is not changed here.
					holder.appOpenButton.setText(R.string.list_item_pause);
					holder.description.setVisibility(View.GONE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.downloadState.setText(R.string.list_download_state_downloading);
					LogTools.Logv("main", appObject.getName());				
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				case 1:
					holder.appOpenButton.setText(R.string.list_item_continue);
					holder.downloadState.setText(R.string.list_download_state_pause);
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				// Statuses 3 and 5 both post the open message with the app's URL.
				case 3:
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				case 5:
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				}
			}
		};
		try {
			// The tags must be set so the shared listener can find the holder when clicked.
			holder.progress.setTag(holder);
			holder.appOpenButton.setTag(holder);
			holder.progress.setOnClickListener(listener);
			holder.appOpenButton.setOnClickListener(listener);
		} catch (Exception exce) {
			exce.printStackTrace();
		}
		// The position is the one captured when the row was last bound; banner mode subtracts the
		// two header rows so the number indexes the app list.
		if (holder.cell != null) {
			holder.cell.setTag(holder);
			holder.cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btn) {
					ViewHolder holder = (ViewHolder) btn.getTag();
					final AppObject appObject = holder.obj;
					m_clicked_item = appObject;

					MessageWithInt msg = new MessageWithInt();
					
					if(m_big_img_obj_list==null){//搜索应用列表
						msg.setInt(position);
						msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST");
					}else{//普通list应用列表
						msg.setInt(position-2);
						msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST");	
					}
					MessageCenter.getInstance().sendMessage(msg);
				}

			});
		}
	}
	 /**
	  * Icons and banners fall back to placeholder drawables on empty or failed URIs, while tags
	  * have no fallback; RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
	  */
	 private void initImgOptions(){
		iconOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.icon)
						.showImageOnFail(R.drawable.icon)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.build(); 
		bannerOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.loading)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) 
				.build();
		tagOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 自适应拉伸
				.build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}
	 /**
	  * The no-argument Handler binds to the Looper of the thread that builds the adapter, which is
	  * where the timer's messages are handled.
	  */
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 2:// 轮播切换到当前焦点图

					if (m_viewpager != null) {
						// Moves the pager to the index the timer task has just computed.
						m_viewpager.setCurrentItem(m_banner_current);
					}
				}
			}
		};
	/**
	 * Fades an image in only the first time its URI is shown; the static synchronized list is
	 * shared by every adapter and image-loading thread.
	 */
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {

	static final List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}	
}
