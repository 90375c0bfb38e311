/*
 * Feeds a ListView of apps in one of two layouts, chosen by whether a banner list is given. With
 * banners, row 0 is a swipeable image pager and the other rows show apps. Without banners, row 0
 * is an app row with a strip of screenshots, the middle rows are apps and the last row is a
 * load-more footer. getView picks the row kind through getItemViewType and maps rows to apps
 * through getItem. A Timer thread advances the shared banner index and posts to a Handler that
 * turns the pager, and touch listeners hold rotation for a tick; taps on rows, buttons and banners
 * become messages sent through MessageCenter.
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

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.gamecenter.uilib.IndexViewPager;
import com.ellemex.imageloader.ImageLoaderHandler;
import com.ellemex.message.lib.BaseMessage;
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

/**
 * The banner views live in single shared fields because the list has at most one banner row. The
 * pager, title, dots and image views are created once and reused on every bind.
 */
public class PerverListAdapter extends BaseAdapter
{
	/**
	 * Set to the app whose row cell was last tapped; only the cell click listeners write it.
	 */
	private AppObject m_clicked_item;
	private ViewHolder holder;
	private ViewHolderNavi navHolder;
	/**
	 * Banner apps. Null selects the no-banner layout, which changes the view type count, the row
	 * types and the mapping in getItem.
	 */
	private ArrayList<AppObject> m_big_img_obj_list;
	// 是否最后一项
	private boolean m_is_last;
	private ViewHolderSearchFirst searchFirstHolder;
	private ImageView[] m_image_dot;
	private ImageLoaderHandler m_image_handler;
	/**
	 * The one banner pager, taken from the first inflated banner layout. The timer handler and the
	 * page listener both drive it.
	 */
	private IndexViewPager m_viewpager;
	/**
	 * Apps shown in list rows; its size plus one is the row count in either layout.
	 */
	private ArrayList<AppObject> m_app_obj_list;
	/**
	 * One ImageView per banner app, indexed like m_big_img_obj_list and reused across binds. The
	 * pager adapter is given this same list, so changes here show after notifyDataSetChanged.
	 */
	private ArrayList<ImageView> m_imageviews;
	private BannerPagerAdapter m_adapter;
	private Context m_context;
	/**
	 * Banner captions by banner index. It starts with five slots and is replaced by a larger array
	 * when there are more banners.
	 */
	private String[] titles;
	/**
	 * The five indicator dots of the banner layout; the disabled dot marks the current page.
	 */
	private ArrayList<View> dots;
	private TextView m_banner_titles;
	private MyPageChangeListener m_page_listener;
	/**
	 * Index of the banner shown. The timer thread and onPageSelected write it, and the handler
	 * reads it to move the pager.
	 */
	private int m_banner_current;
	private int m_banner_height;
	/**
	 * True between a finger down and a finger up on a banner image. While it is set the timer task
	 * skips a tick, and it clears the flag when it does.
	 */
	private boolean m_is_banner_touch;
	private int m_win_w;
	private BannerTimerTask myTimerTask;
	private DisplayImageOptions iconOptions;
	private DisplayImageOptions bannerOptions;
	private ImageLoadingListener animateFirstListener;
	/**
	 * Created lazily by startTimerTask. destory cancels it and clears the field, because a
	 * cancelled Timer refuses new tasks and onStart must then build a fresh one.
	 */
	Timer timer;
	/**
	 * Created when the adapter is constructed, so it runs on that thread's looper. The timer task
	 * posts what 2 here because the pager can only be moved on the UI thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2:
				if (m_viewpager != null)
				{
					// Jumps to the index the timer just computed; the page listener then updates
					// the title and dots.
					m_viewpager.setCurrentItem(m_banner_current);
				}
				break;
			default:
				break;
			}
		}
	};
	Handler mHandler = new Handler();
	
	/**
	 * Stores the lists and the width, and through onStart begins banner rotation at once when a
	 * banner list is given.
	 */
	public PerverListAdapter(ArrayList<AppObject> appObjList, int winW,
			ArrayList<AppObject> bigImgObjList, Context context)
	{
		
		Log.d("main", "AppListAdapter constructor");
		m_app_obj_list = appObjList;
		m_win_w = winW;
		m_big_img_obj_list = bigImgObjList;
		m_image_handler = new ImageLoaderHandler();
		m_imageviews = new ArrayList<ImageView>();
		m_context = context;
		titles = new String[5];
		dots = new ArrayList<View>();
		m_banner_current = 0;
		m_is_banner_touch = false;
		onStart();
		// App icons are cached in memory and on disk, shown as the app icon drawable for an empty
		// or failed URL, and scaled to fit the view exactly.
		iconOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.icon)
				.showImageOnFail(R.drawable.icon)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		// Banner images fall back to the loading drawable and are stretched to fill the pager
		// page.
		bannerOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.loading)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}
	
	/**
	 * Rotation starts only when a banner list exists. Each call replaces any earlier task, so
	 * calling it twice does not double the speed.
	 */
	public void onStart()
	{
		if (m_big_img_obj_list != null)
		{
			startTimerTask();
		}
	}
	
	/**
	 * Cancels only the task; the Timer thread stays alive for onStart to reuse.
	 */
	public void onPause()
	{
		if (myTimerTask != null)
		{
			myTimerTask.cancel();
		}
	}
	
	/**
	 * Stops the Timer thread and forgets it; a later onStart makes a new one.
	 */
	public void destory()
	{
		Log.d("main", "AppListAdapter destroy()");
		if (timer != null)
		{
			timer.cancel();
		}
		timer = null;
	}
	
	/**
	 * The count must exceed every value getItemViewType returns: types 0 to 2 without banners, 0
	 * and 1 with them.
	 */
	public int getViewTypeCount()
	{
		if (m_big_img_obj_list == null)
		{
			/** 3种：首项，所有app，更多 */
			return 3;
		}
		else
		{
			/** 2种 轮播和app */
			return 2;
		}
	}
	
	/**
	 * Without banners, the last row is 1 (load more), row 0 is 2 (first item) and the rest are 0.
	 * With banners, row 0 is 1 (banner) and the rest are 0. The last row is tested first, so with
	 * zero apps the single row, which is both row 0 and last, becomes the load-more footer.
	 */
	public int getItemViewType(int position)
	{
		int itemViewType = 0;// APP LIST
		if (m_big_img_obj_list == null)
		{
			if (position == getCount() - 1)
			{
				itemViewType = 1;// LOAD MORE
			}
			else if (position == 0)
			{
				itemViewType = 2;// FIRST ITEM
			}
		}
		else
		{
			if (position == 0)
			{
				itemViewType = 1;// BANNER
			}
		}
		return itemViewType;
	}
	
	/**
	 * Both layouts add one row: the load-more footer without banners, the banner row with them.
	 * For example, 3 apps give 4 rows.
	 */
	@Override
	public int getCount()
	{
		if (m_big_img_obj_list == null)
		{
			return m_app_obj_list.size() + 1;
		}
		else
		{
			return m_app_obj_list.size() + 1;
		}
	}
	
	/**
	 * With a non-empty banner list, row p shows app p-1 and row 0 returns null. With a null or
	 * empty banner list, rows 0 to count-2 show app p directly and the last row returns null. For
	 * example, with 3 apps the banner layout gives apps 0, 1, 2 for rows 1, 2, 3, while the other
	 * layout gives them for rows 0, 1, 2 and null for row 3. An index past the end of a list that
	 * has shrunk also yields null.
	 */
	@Override
	public Object getItem(int position)
	{
		Object item = null;
		if (m_big_img_obj_list != null && (m_big_img_obj_list.size() > 0))
		{
			if (position > 0 && getCount() > position)
			{
				try
				{
					item = m_app_obj_list.get(position - 1);
				}
				catch (IndexOutOfBoundsException e)
				{
				}
			}
		}
		else if (m_big_img_obj_list != null && m_big_img_obj_list.size() != 0)
		{
		}
		else if (position >= 0 && getCount() - 1 > position)
		{
			try
			{
				item = m_app_obj_list.get(position);
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		return item;
	}
	
	/**
	 * The row position serves as the id.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Binds one of four row kinds: the load-more footer or the banner for type 1, the navigation
	 * or first-item row for type 2, and a plain app row for type 0. Recycled views are taken as
	 * matching the type, since the list hands back views of the same type.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (getItemViewType(position) == 1)
		{// 底部更多或轮播
			// Type 1 without a banner list is the load-more footer.
			if (m_big_img_obj_list == null)
			{// 底部静态下载更多
				if (convertView == null)
				{
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.get_more_item_layout, null);
				}
				boolean is_last;
				// This branch runs only with no banner list, so m_is_last is the value taken here.
				if (m_big_img_obj_list == null)
				{
					is_last = m_is_last;
				}
				else
				{
					is_last = DataCenter.getInstance().isPerverLast();
				}
				// Only when the data is exhausted is the spinner hidden and the row turned into a
				// tappable prompt. Otherwise the row keeps what its layout or its recycled state
				// shows.
				if (is_last)
				{
					// If the recycled view has no loading bar, a fresh footer is inflated in its
					// place.
					try
					{
						convertView.findViewById(R.id.loading_bar).setVisibility(
								View.GONE);
					}
					catch (NullPointerException e)
					{
						convertView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.get_more_item_layout, null);
						convertView.findViewById(R.id.loading_bar).setVisibility(
								View.GONE);
					}
					((TextView) convertView.findViewById(R.id.tip))
							.setText(R.string.search_page_search_more);
					((RelativeLayout) convertView.findViewById(R.id.parent_layout))
							.setOnClickListener(new View.OnClickListener()
							{
								
								@Override
								public void onClick(View v)
								{
									// The message depends on the layout. The footer is built only
									// without banners, so the keyword message is the one sent.
									if (m_big_img_obj_list == null)
									{
										BaseMessage msg = new BaseMessage();
										msg.setMsgId("MSG_GC_CTRL_INIT_KEYWORD");
										MessageCenter.getInstance().sendMessage(
												msg);
									}
									else
									{
										BaseMessage msg = new BaseMessage();
										msg.setMsgId("MSG_GC_CTRL_SHOW_SEARCH_PAGE");
										MessageCenter.getInstance().sendMessage(
												msg);
									}
								}
							});
				}
			}
			else
			{// banner
				// The banner row is built only once. If the list dropped it and now asks for a new
				// one, the pager's parent is handed back when no list row holds it, so the same
				// pager, adapter and images carry on.
				if (convertView == null && m_viewpager != null
						&& ((View) m_viewpager.getParent()).getParent() == null)
				{// 列表丢下焦点图这一行后又要它时，交回这一行
					convertView = (View) m_viewpager.getParent();
				}
				if (convertView == null)
				{
					convertView = LayoutInflater.from(m_context).inflate(
							R.layout.banner_viewpager, null);
					// Views are captured only on the first inflation; a later inflation leaves the
					// fields pointing at the first layout's views.
					if (m_viewpager == null)
					{// 唯一创建地点
						m_viewpager = (IndexViewPager) convertView
								.findViewById(R.id.banner_pager);
					}
					if (m_banner_titles == null)
					{
						m_banner_titles = (TextView) convertView
								.findViewById(R.id.banner_title);
					}
					// Dots are collected once, and the first one starts disabled to mark page 0 as
					// current.
					if (dots.size() < 5)
					{
						dots.add(convertView.findViewById(R.id.banner_dot1));
						dots.add(convertView.findViewById(R.id.banner_dot2));
						dots.add(convertView.findViewById(R.id.banner_dot3));
						dots.add(convertView.findViewById(R.id.banner_dot4));
						dots.add(convertView.findViewById(R.id.banner_dot5));
						dots.get(0).setEnabled(false);
					}
					// The pager is stored in the tag so a recycled banner row can hand it back.
					convertView.setTag(m_viewpager);
				}
				else
				{
					m_viewpager = (IndexViewPager) convertView.getTag();
					if (m_viewpager == null)
					{
						Log.d("main",
								"*****AppListAdapterm_viewpager == null after convertView.gettag()");
					}
				}
				
				// Grows the title array when there are more than five banners. It never shrinks,
				// so extra slots keep their old captions.
				if (titles.length < m_big_img_obj_list.size())
				{
					titles = new String[m_big_img_obj_list.size()];
				}
				// Refreshes each banner's caption, tag and image, reusing the image view at the
				// same index when one exists.
				for (int i = 0; i < m_big_img_obj_list.size(); i++)
				{
					// init data
					AppObject appObject = m_big_img_obj_list.get(i);
					if (appObject == null)
					{
						Log.d("main", "appObject is null !!!!!!");
					}
					titles[i] = appObject.getRecText();
					ImageView imgView = null;
					
					if (m_imageviews.size() > i)
					{
						if (m_imageviews.get(i) != null)
							imgView = m_imageviews.get(i);
						else
							imgView = new ImageView(m_context);
					}
					else
					{
						imgView = new ImageView(m_context);
					}
					
					imgView.setTag(appObject);
					
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					// A URL without http is treated as relative and prefixed with the base URL;
					// icons and screenshots follow the same rule.
					if (!appObject.getBigImgUrl().contains("http"))
					{// 相对路径
						ImageLoader.getInstance().displayImage(
								Global.g_base_url + appObject.getBigImgUrl(),
								imgView, bannerOptions, animateFirstListener);
					}
					else
					{
						ImageLoader.getInstance().displayImage(
								appObject.getBigImgUrl(), imgView,
								bannerOptions, animateFirstListener);
					}
					
					// Only new indexes append, which keeps m_imageviews aligned with the banner
					// indexes.
					if (m_imageviews.size() <= i)
					{
						m_imageviews.add(imgView);
					}
					
				}
				// Restores the caption of the page currently shown after a rebind.
				m_banner_titles.setText(titles[m_banner_current]);
				
				// The first bind creates the adapter, fixes the pager height at 135 dp and hooks
				// up the page listener. Later binds only notify the adapter, since it holds the
				// same image list.
				if (m_adapter == null)
				{
					m_adapter = new BannerPagerAdapter(m_imageviews, m_win_w,
							m_big_img_obj_list);
					// 设置宽高
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
									m_context, 135));
					m_viewpager.setLayoutParams(params);
					m_viewpager.setAdapter(m_adapter);
					
					m_page_listener = new MyPageChangeListener();
					
					m_viewpager.setOnPageChangeListener(m_page_listener);
				}
				else
				{
					m_adapter.notifyDataSetChanged();
				}
				// Listeners are reattached to every banner image on each bind.
				for (int i = 0; i < m_imageviews.size(); i++)
				{
					
					m_imageviews.get(i).setOnClickListener(
							new View.OnClickListener()
							{
								
								@Override
								public void onClick(View v)
								{
									// The pager index modulo the image count maps to a banner
									// index; for example, item 7 with 3 images sends 1.
									int position = m_viewpager.getCurrentItem()
											% m_imageviews.size();
									MessageWithInt msg = new MessageWithInt();
									msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_BIG_IMG_LIST");
									msg.setInt(position);
									MessageCenter.getInstance().sendMessage(msg);
								}
							});
					// A finger down marks the banner as held so the timer skips a tick, and a
					// finger up clears it. Returning false lets the click listener still receive
					// the tap.
					m_imageviews.get(i).setOnTouchListener(
							new View.OnTouchListener()
							{
								
								@Override
								public boolean onTouch(View v, MotionEvent event)
								{
									// 按住时暂停自动轮播
									if (event.getAction() == MotionEvent.ACTION_UP)
									{
										m_is_banner_touch = false;
									}
									if (event.getAction() == MotionEvent.ACTION_DOWN)
									{
										m_is_banner_touch = true;
									}
									return false;
								}
							});
					
				}
				
			}
			
		}
		else if (getItemViewType(position) == 2)
		{ // Nav
			// The navigation row applies only with banners. Each of its four cells sends a
			// start-activity message naming the screen to open.
			if (m_big_img_obj_list != null)
			{
				navHolder = null;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(m_context).inflate(
							R.layout.main_fragment_navi, null);
					navHolder = new ViewHolderNavi();
					navHolder.navNewest = (RelativeLayout) convertView
							.findViewById(R.id.nav_newest);
					navHolder.navAdvice = (RelativeLayout) convertView
							.findViewById(R.id.nav_advice);
					navHolder.navSort = (RelativeLayout) convertView
							.findViewById(R.id.nav_sort);
					navHolder.navPackage = (RelativeLayout) convertView
							.findViewById(R.id.nav_package);
					convertView.setTag(navHolder);
				}
				else
				{
					navHolder = (ViewHolderNavi) convertView.getTag();
				}
				
				// Click listeners are set on every bind, replacing those of a recycled row.
				navHolder.navPackage.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("PackageActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navSort.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("RankActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navNewest.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("NewestActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navAdvice.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("AdviceActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				
			}
			else
			{ // 正常的数据
				// Without banners, row 0 is an app row followed by a screenshot strip.
				searchFirstHolder = null;
				if (convertView == null)
				{
					searchFirstHolder = new ViewHolderSearchFirst();
					convertView = LayoutInflater.from(m_context).inflate(
							R.layout.search_list_first_item, null);
					
					searchFirstHolder.appIcon = (ImageView) convertView
							.findViewById(R.id.app_icon);
					searchFirstHolder.appName = (TextView) convertView
							.findViewById(R.id.app_name);
					searchFirstHolder.appSize = (TextView) convertView
							.findViewById(R.id.size_text_view);
					searchFirstHolder.description = (TextView) convertView
							.findViewById(R.id.description_text_view);
					searchFirstHolder.appOpenButton = (TextView) convertView
							.findViewById(R.id.download_btn);
					searchFirstHolder.cell = (RelativeLayout) convertView
							.findViewById(R.id.cell);
					searchFirstHolder.progress = (RelativeLayout) convertView
							.findViewById(R.id.percent_part);
					searchFirstHolder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.percent_progress);
					searchFirstHolder.percentText = (TextView) convertView
							.findViewById(R.id.percent_text);
					searchFirstHolder.downloadState = (TextView) convertView
							.findViewById(R.id.download_state);
					searchFirstHolder.searchGameScreenShot = (RelativeLayout) convertView
							.findViewById(R.id.search_game_screen_shot);
					searchFirstHolder.horizonScroll = (HorizontalScrollView) convertView
							.findViewById(R.id.horizon_scroll);
					searchFirstHolder.horizonLinear = (LinearLayout) convertView
							.findViewById(R.id.hor_linear);
					convertView.setTag(searchFirstHolder);
				}
				else
				{
					searchFirstHolder = (ViewHolderSearchFirst) convertView.getTag();
				}
				// Hides the strip's scrollbar on every bind, recycled views included.
				searchFirstHolder.horizonScroll.setHorizontalScrollBarEnabled(false);
				AppObject appObject = (AppObject) getItem(position);
				if (appObject != null)
				{
					// Fills the shared app-row parts through setAppInfoUi, which accepts this
					// holder because it extends ViewHolder.
					setAppInfoUi(appObject, searchFirstHolder, position);
					// -------------------------初始化游戏内截图
					if (appObject.getScreenshot() != null
							&& appObject.getScreenshot() != "")
					{
						// Screenshot URLs arrive as one comma-separated string; empty pieces, such
						// as one left by a trailing comma, are skipped below.
						String[] shot_url = appObject.getScreenshot().split(",");
						LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// A 5 dp gap is applied to every screenshot except the first.
						linear_params.leftMargin = DensityUtil.dip2px(m_context, 5);
						
						if (shot_url != null)
						{
							final int shot_length = shot_url.length;
							
							// Cleared first because a recycled row still holds the previous app's
							// screenshots.
							searchFirstHolder.horizonLinear.removeAllViews();// 先清空
							for (int i = 0; i < shot_length; i++)
							{ // 加载几张图片数量由shot_lenth 决定
								if (shot_url[i] != null && shot_url[i].length() != 0)
								{ // last with ","
									final ImageView imgView = new ImageView(m_context);
									// Thumbnails are requested at a width of one fifteenth of the
									// screen height and three times that tall, for example 128 by
									// 384 pixels on a screen 1920 pixels high.
									final ImageSize shot_size = new ImageSize(
											Global.g_screen_height / 15,
											Global.g_screen_height / 15 * 3);
									// Screenshots are cached on disk only, decoded as RGB 565, and
									// have no fallback images.
									DisplayImageOptions options = new DisplayImageOptions.Builder()
											.cacheOnDisk(true)
											.bitmapConfig(Bitmap.Config.RGB_565).build();
									// Relative paths get the base URL. loadImage only fetches the
									// bitmap, and each listener sets it on its own new ImageView
									// when loading completes.
									if (!shot_url[i].contains("http"))
									{
										// 相对路径
										ImageLoader.getInstance().loadImage(
												Global.g_base_url + shot_url[i],
												shot_size, options,
												new SimpleImageLoadingListener()
												{
													@Override
													public void onLoadingComplete(
															String imageUri, View view,
															Bitmap loadedImage)
													{
														super.onLoadingComplete(imageUri,
																view, loadedImage);
														imgView.setImageBitmap(loadedImage);
													}
												});
										
									}
									else
									{
										ImageLoader.getInstance().loadImage(shot_url[i],
												shot_size, options,
												new SimpleImageLoadingListener()
												{
													@Override
													public void onLoadingComplete(
															String imageUri, View view,
															Bitmap loadedImage)
													{
														super.onLoadingComplete(imageUri,
																view, loadedImage);
														imgView.setImageBitmap(loadedImage);
													}
												});
									}
									
									if (i != 0)
									{
										imgView.setLayoutParams(linear_params);
									}
									searchFirstHolder.horizonLinear.addView(imgView);// 加入到linear中(循环加载)
								}
								
							}
							
						}
						
					}
				}
				
			}
			
		}
		else
		{ // 中间列表
			
			// A plain app row. A recycled view whose tag is not a holder is rebuilt below.
			holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_layout, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.appName = (TextView) convertView.findViewById(R.id.app_name);
				holder.appSize = (TextView) convertView
						.findViewById(R.id.size_text_view);
				holder.description = (TextView) convertView
						.findViewById(R.id.description_text_view);
				holder.appOpenButton = (TextView) convertView
						.findViewById(R.id.download_btn);
				holder.cell = (RelativeLayout) convertView.findViewById(R.id.cell);
				holder.progress = (RelativeLayout) convertView
						.findViewById(R.id.percent_part);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.percent_progress);
				holder.percentText = (TextView) convertView
						.findViewById(R.id.percent_text);
				holder.downloadState = (TextView) convertView
						.findViewById(R.id.download_state);
				
				convertView.setTag(holder);
				
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
				// A recycled view with no holder tag gets one built from its children so binding
				// can continue.
				if (holder == null)
				{
					Log.d("main",
							"*****AppListAdapter holder==null after holder == convertView.getTag()");
					holder = new ViewHolder();
					holder.appIcon = (ImageView) convertView
							.findViewById(R.id.app_icon);
					holder.appName = (TextView) convertView.findViewById(R.id.app_name);
					holder.appSize = (TextView) convertView
							.findViewById(R.id.size_text_view);
					holder.description = (TextView) convertView
							.findViewById(R.id.description_text_view);
					holder.appOpenButton = (TextView) convertView
							.findViewById(R.id.download_btn);
					holder.cell = (RelativeLayout) convertView
							.findViewById(R.id.cell);
					holder.progress = (RelativeLayout) convertView
							.findViewById(R.id.percent_part);
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.percent_progress);
					holder.percentText = (TextView) convertView
							.findViewById(R.id.percent_text);
					holder.downloadState = (TextView) convertView
							.findViewById(R.id.download_state);
					convertView.setTag(holder);
				}
			}
			
			AppObject appObject = (AppObject) getItem(position);
			
			if (holder.obj == null)
			{
				
			}
			if (appObject == null)
			{
				Log.d("main", "appObject == null after getItem");
			}
			// The holder keeps the bound app so click listeners read the current app at tap time,
			// not the one present when the listener was made.
			holder.obj = appObject;
			
			if (appObject != null)
			{
				
				try
				{
					
					holder.appName.setText(appObject.getName());
					// When getSize is an integer, dividing by 10 drops the last digit before the
					// double division by 100. For example, 123456 becomes 12345 and then 123.45,
					// shown as 123.45M.
					holder.appSize.setText("" + (double) (appObject.getSize() / 10)
							/ 100 + "M");
					// A recommendation text of two or more characters wins over the description.
					if (appObject.getRecText() != null
							&& appObject.getRecText().length() >= 2)
					{
						holder.description.setText(appObject.getRecText());
					}
					else
					{
						holder.description.setText(appObject.getDescription());
					}
					
					// The button label follows the status code: 0 download, 1 pause, 2 continue, 3
					// install, 4 update, 5 open. Any other code leaves the label as it was.
					switch (appObject.getAppStatus())
					{
					case 0: // 未下载状态
						holder.appOpenButton
								.setText(R.string.list_item_download);
						break;
					case 1: // 正在下载状态
						holder.appOpenButton.setText(R.string.list_item_pause);
						break;
					case 2: // 暂停状态
						holder.appOpenButton
								.setText(R.string.list_item_continue);
						break;
					case 3: // 已下载未安装
						holder.appOpenButton
								.setText(R.string.list_item_install);
						break;
					case 4: // 已安装但能更新
						holder.appOpenButton.setText(R.string.list_item_update);
						break;
					case 5: // 安装成功
						holder.appOpenButton.setText(R.string.list_item_open);
						break;
					default:
						break;
					}
					// Only status 5 gets the open-button background.
					if (appObject.getAppStatus() == 5)
					{// 打开
						holder.appOpenButton
								.setBackgroundResource(R.drawable.list_open_btn_background);
					}
					else
					{
						holder.appOpenButton
								.setBackgroundResource(R.drawable.list_btn_background);
					}
					// 初始化进度条，若下载中恢复，则显示进度
					if (appObject.getAppStatus() == 1
							|| appObject.getAppStatus() == 3
							|| appObject.getAppStatus() == 2)
					{
						// Statuses 1, 2 and 3 swap the description for the progress bar. A
						// fraction of 0.456 shows 45 on the bar and 45% in the text.
						holder.progress.setVisibility(View.VISIBLE);
						holder.description.setVisibility(View.GONE);
						holder.progressBar.setProgress((int) (appObject.getPercent() * 100));
						holder.percentText
								.setText((int) (appObject.getPercent() * 100) + "%");
					}
					else
					{
						holder.progress.setVisibility(View.GONE);
						holder.description.setVisibility(View.VISIBLE);
					}
					
					// 初始化状态文字，若下载中恢复，则显示下载中
					if (appObject.getAppStatus() == 1)
					{
						holder.downloadState
								.setText(R.string.list_download_state_downloading);
					}
					else if (appObject.getAppStatus() == 3)
					{
						// Status 3 forces a full bar whatever fraction is stored.
						holder.progressBar.setProgress(100);
						holder.percentText.setText("100%");
						holder.downloadState
								.setText(R.string.list_download_state_finish);
					}
					else if (appObject.getAppStatus() == 2)
					{
						holder.downloadState
								.setText(R.string.list_download_state_pause);
					}
					
				}
				
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (!appObject.getIconUrl().contains("http"))
				{// 相对路径
					ImageLoader.getInstance().displayImage(
							Global.g_base_url + appObject.getIconUrl(),
							holder.appIcon, iconOptions, animateFirstListener);
				}
				else
				{
					ImageLoader.getInstance().displayImage(appObject.getIconUrl(),
							holder.appIcon, iconOptions, animateFirstListener);
				}
				
				// One listener serves both the button and the progress area, and finds the holder
				// through the tapped view's tag.
				View.OnClickListener listener = new View.OnClickListener()
				{
					
					@Override
					public void onClick(View btn)
					{
						ViewHolder myHolder = (ViewHolder) btn.getTag();
						AppObject appObject = myHolder.obj;
						MessageWithString msg = new MessageWithString();
						String path;
						path = appObject.getUrl();
						// Statuses 0, 2 and 4 start a download and at once switch the row to pause
						// and progress; status 1 stops it; 3 and 5 send the open message. The
						// app's URL is read at tap time.
						switch (appObject.getAppStatus())
						{ // app 状态
						case 0: // 未下载过
						case 2: // 暂停
						case 4: // 更新
							myHolder.appOpenButton
									.setText(R.string.list_item_pause);
							myHolder.description.setVisibility(View.GONE);
							myHolder.progress.setVisibility(View.VISIBLE);
							myHolder.downloadState
									.setText(R.string.list_download_state_downloading);
							LogTools.Logv("main", appObject.getName());
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							
							break;
						case 1: // 下载中暂停下载
							myHolder.appOpenButton
									.setText(R.string.list_item_continue);
							myHolder.downloadState
									.setText(R.string.list_download_state_pause);
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
						case 3: // 下载结束
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
						case 5:// 打开app
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
						default:
							break;
						}
					}
				};
				
				try
				{
					// Tags must be set before any tap, since the listener reads the holder from
					// the tapped view.
					holder.progress.setTag(holder);
					holder.appOpenButton.setTag(holder);
					holder.progress.setOnClickListener(listener);
					holder.appOpenButton.setOnClickListener(listener);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// The cell comes from a layout lookup and may be absent, hence the check.
				if (holder.cell != null)
				{
					holder.cell.setTag(holder);
					holder.cell.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View btn)
						{
							// our App detail page
							ViewHolder myHolder = (ViewHolder) btn.getTag();
							AppObject appObject = myHolder.obj;
							// Records the tapped app and sends its index in the app list; indexOf
							// gives -1 if the app is no longer in the list.
							m_clicked_item = appObject;
							MessageWithInt msg = new MessageWithInt();
							msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_APP_LIST");
							msg.setInt(m_app_obj_list.indexOf(appObject));
							MessageCenter.getInstance().sendMessage(msg);
							
						}
					});
					
				}
				
			}
			
		}
		
		return convertView;
	}
	
	/**
	 * Child views of a plain app row, plus the app currently bound to the row; it is stored in the
	 * row's tag and in the tags of its clickable parts.
	 */
	class ViewHolder
	{
		public ImageView appIcon;
		public TextView appName;
		public TextView appSize;
		public TextView description;
		public TextView appOpenButton;
		public TextView downloadState;
		public RelativeLayout cell;
		/**
		 * The app last bound to this row; click listeners read it at tap time.
		 */
		public AppObject obj;
		public RelativeLayout progress;
		public ProgressBar progressBar;
		public TextView percentText;
	}
	
	/**
	 * Groups a pager with its dot views and title view.
	 */
	class ViewHolderPager
	{
		public IndexViewPager listPager;
		public ArrayList<View> dotPager;
		public TextView titlesPager;
	}
	
	/**
	 * The four navigation cells, each wired to send a start-activity message.
	 */
	class ViewHolderNavi
	{
		public RelativeLayout navPackage;
		public RelativeLayout navSort;
		public RelativeLayout navNewest;
		public RelativeLayout navAdvice;
	}
	
	/**
	 * The first-item row: an app row plus the scroll view and linear layout that hold the
	 * screenshot thumbnails.
	 */
	class ViewHolderSearchFirst extends ViewHolder
	{
		public RelativeLayout searchGameScreenShot;
		public HorizontalScrollView horizonScroll;
		public LinearLayout horizonLinear;
	}
	
	public boolean getIsLast()
	{
		return m_is_last;
	}
	
	/**
	 * Marks whether no more apps remain. The footer reads it only on its next bind, so the list
	 * must be refreshed for the change to show.
	 */
	public void setIsLast(boolean isLast)
	{
		LogTools.Logd("Exception", "setIsLast");
		m_is_last = isLast;
	}
	
	/**
	 * Returns the banner pager, or null before the first banner row is bound.
	 */
	public IndexViewPager getViewPager()
	{
		return m_viewpager;
	}
	
	// banner轮播
	/**
	 * 轮播用
	 * */
	class BannerTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread every five seconds, after a first delay of six seconds.
		 */
		@Override
		public void run()
		{
			// Advances only when the banner is not held and banners exist; for example, current 2
			// of 3 becomes 0. A held banner skips this tick and the flag is cleared, so the next
			// tick advances even if the finger is still down.
			if ((!m_is_banner_touch) && (m_big_img_obj_list.size() != 0))
			{
				m_banner_current = (m_banner_current + 1)
						% m_big_img_obj_list.size();
				// The pager cannot be changed from this thread, so the new index reaches it
				// through the handler.
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
			else
			{
				Log.d("main", "TimerTaks is run else ");
				m_is_banner_touch = false;
			}
		}
	}
	
	/**
	 * Reuses the Timer and replaces any scheduled task, so only one task rotates the banner.
	 */
	private void startTimerTask()
	{
		
		try
		{
			if (timer == null)
			{
				timer = new Timer();
			}
			if (myTimerTask != null)
			{
				myTimerTask.cancel();
			}
			myTimerTask = new BannerTimerTask();
			// The first move comes after 6 s, then one every 5 s.
			timer.schedule(myTimerTask, 6 * 1000, 5 * 1000);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Keeps the title, the dots and the shared banner index in step with the page shown, whether
	 * the page changed by a swipe or by the timer.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener
	{
		/**
		 * The banner count is taken when this listener is created on the first banner bind.
		 */
		private int m_image_count = m_big_img_obj_list.size();
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}
		
		@Override
		public void onPageSelected(int position)
		{
			// Only five dots exist, so the count is capped at five, which also caps the title
			// index.
			if (m_image_count > 5)
			{
				m_image_count = 5;
			}
			// Enables every dot in use, then disables the one for the current page.
			for (int i = 0; i < m_image_count; i++)
			{
				dots.get(i).setEnabled(true);
			}
			if (m_image_count != 0)
			{
				// For example, pager position 7 with 3 banners selects banner 1.
				m_banner_current = position % m_image_count;
				m_banner_titles.setText(titles[m_banner_current]);
				dots.get(m_banner_current).setEnabled(false);
			}
			
		}
		
	}
	
	/**
	 * Binds name, size, text, status button, progress, icon and click listeners onto any
	 * ViewHolder, by the same rules as the plain app rows in getView.
	 */
	private void setAppInfoUi(AppObject appObject, ViewHolder holder, int position)
	{
		if (appObject == null)
		{
			Log.d("main", "appObject == null after getItem");
		}
		// Stored before the try so the click listeners, which read the holder's app, always see
		// this app.
		holder.obj = appObject;
		try
		{
			
			holder.appName.setText(appObject.getName());
			holder.appSize.setText("" + (double) (appObject.getSize() / 10) / 100
					+ "M");
			if (appObject.getRecText() != null
					&& appObject.getRecText().length() >= 2)
			{
				holder.description.setText(appObject.getRecText());
			}
			else
			{
				holder.description.setText(appObject.getDescription());
			}
			
			switch (appObject.getAppStatus())
			{
			case 0: // 未下载状态
				holder.appOpenButton.setText(R.string.list_item_download);
				break;
			case 1: // 正在下载状态
				holder.appOpenButton.setText(R.string.list_item_pause);
				break;
			case 2: // 暂停状态
				holder.appOpenButton.setText(R.string.list_item_continue);
				break;
			case 3: // 已下载未安装
				holder.appOpenButton.setText(R.string.list_item_install);
				break;
			case 4: // 已安装但能更新
				holder.appOpenButton.setText(R.string.list_item_update);
				break;
			case 5: // 安装成功
				holder.appOpenButton.setText(R.string.list_item_open);
				break;
			default:
				break;
			}
			if (appObject.getAppStatus() == 5)
			{// 打开
				holder.appOpenButton
						.setBackgroundResource(R.drawable.list_open_btn_background);
			}
			else
			{
				holder.appOpenButton
						.setBackgroundResource(R.drawable.list_btn_background);
			}
			// 初始化进度条，若下载中恢复，则显示进度
			if (appObject.getAppStatus() == 1
					|| appObject.getAppStatus() == 3
					|| appObject.getAppStatus() == 2)
			{
				holder.progress.setVisibility(View.VISIBLE);
				holder.description.setVisibility(View.GONE);
				holder.progressBar.setProgress((int) (appObject.getPercent() * 100));
				holder.percentText.setText((int) (appObject.getPercent() * 100)
						+ "%");
			}
			else
			{
				holder.progress.setVisibility(View.GONE);
				holder.description.setVisibility(View.VISIBLE);
			}
			
			// 初始化状态文字，若下载中恢复，则显示下载中
			if (appObject.getAppStatus() == 1)
			{
				holder.downloadState
						.setText(R.string.list_download_state_downloading);
			}
			else if (appObject.getAppStatus() == 3)
			{
				holder.progressBar.setProgress(100);
				holder.percentText.setText("100%");
				holder.downloadState
						.setText(R.string.list_download_state_finish);
			}
			else if (appObject.getAppStatus() == 2)
			{
				holder.downloadState
						.setText(R.string.list_download_state_pause);
			}
			
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (!appObject.getIconUrl().contains("http"))
		{// 相对路径
			ImageLoader.getInstance().displayImage(
					Global.g_base_url + appObject.getIconUrl(), holder.appIcon,
					iconOptions, animateFirstListener);
		}
		else
		{
			ImageLoader.getInstance().displayImage(appObject.getIconUrl(),
					holder.appIcon, iconOptions, animateFirstListener);
		}
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View btn)
			{
				ViewHolder myHolder = (ViewHolder) btn.getTag();
				AppObject appObject = myHolder.obj;
				MessageWithString msg = new MessageWithString();
				String path;
				path = appObject.getUrl();
				switch (appObject.getAppStatus())
				{ // app 状态
				case 0: // 未下载过
				case 2: // 暂停
				case 4: // 更新
					myHolder.appOpenButton.setText(R.string.list_item_pause);
					myHolder.description.setVisibility(View.GONE);
					myHolder.progress.setVisibility(View.VISIBLE);
					myHolder.downloadState
							.setText(R.string.list_download_state_downloading);
					LogTools.Logv("main", appObject.getName());
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					
					break;
				case 1: // 下载中暂停下载
					myHolder.appOpenButton.setText(R.string.list_item_continue);
					myHolder.downloadState
							.setText(R.string.list_download_state_pause);
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				case 3: // 下载结束
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				case 5:// 打开app
					msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
					msg.setString(path);
					MessageCenter.getInstance().sendMessage(msg);
					break;
				default:
					break;
				}
			}
		};
		
		try
		{
			holder.progress.setTag(holder);
			holder.appOpenButton.setTag(holder);
			holder.progress.setOnClickListener(listener);
			holder.appOpenButton.setOnClickListener(listener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (holder.cell != null)
		{
			holder.cell.setTag(holder);
			holder.cell.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View btn)
				{
					// our App detail page
					ViewHolder myHolder = (ViewHolder) btn.getTag();
					AppObject appObject = myHolder.obj;
					m_clicked_item = appObject;
					MessageWithInt msg = new MessageWithInt();
					msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_APP_LIST");
					msg.setInt(m_app_obj_list.indexOf(appObject));
					MessageCenter.getInstance().sendMessage(msg);
					
				}
			});
			
		}
		
	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading in this process; later
	 * loads of the same URI appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener
	{
		
		/**
		 * A static field, so every adapter instance shares the record of shown URIs; it is wrapped
		 * with synchronizedList.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage)
		{
			// A null bitmap triggers no animation and is not recorded, so a later successful load
			// still fades in.
			if (loadedImage != null)
			{
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay)
				{
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
