/*
 * Feeds a ListView of game entries in one of two layouts, chosen by whether the banner list given
 * to the constructor is null. With a banner list, row 0 is an auto-scrolling image pager, row 1 is
 * a four-button navigation strip and the remaining rows are app rows. Without one, row 0 is an app
 * row with a screenshot strip, the last row is a load-more footer, and the rows between are app
 * rows. App rows show name, size, tag icons and a status-driven button, and their clicks post
 * string-ID messages through MessageCenter instead of starting downloads or screens themselves. A
 * java.util.Timer advances a shared banner index on its own thread and hands each step to a
 * Handler, while touch and page-change listeners read and write the same index and touch flag;
 * callers pair onStart with onPause or destory to run and stop that timer.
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
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.gamecenter.uilib.IndexViewPager;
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

public class AppListAdapter extends BaseAdapter {

	/**
	 * Screen width, passed to BannerPagerAdapter when the pager is first set up.
	 */
	private int m_win_w;	
	private Context m_context;
	/**
	 * Data for the app rows; getCount and getItem read it, and in banner mode positions are offset
	 * by two from its indexes.
	 */
	private ArrayList<AppObject> m_app_obj_list;
	/**
	 * Tells whether search results are exhausted; in search mode it decides whether the footer
	 * gets its "search more" text and click handler or keeps its loading bar.
	 */
	private boolean m_is_last;
	/**
	 * Banner captions, indexed like m_big_img_obj_list; starts with five slots and getView only
	 * ever grows it.
	 */
	private String[] titles;
	/**
	 * The five banner dot views, filled once from the first inflated banner row; the one disabled
	 * dot marks the current page.
	 */
	private ArrayList<View> dots;
	
	// 保存当前点击的App
	private AppObject m_clicked_item;
	
	/**
	 * Caption view under the pager, captured from the first inflated banner row and rewritten by
	 * the page listener.
	 */
	private TextView m_banner_titles;
	
	private BannerPagerAdapter m_adapter;
	private MyPageChangeListener m_page_listener;
	/**
	 * The single pager reused across binds; it is also stored as the banner row's tag, and its
	 * direct parent is treated as the row view itself.
	 */
	private IndexViewPager m_viewpager;
	/**
	 * Null puts the whole adapter in search mode; non-null selects banner mode and supplies pager
	 * images, captions and the modulus for the timer.
	 */
	private ArrayList<AppObject> m_big_img_obj_list = null;
	/**
	 * Pages handed to the pager adapter, reused by index on each bind so the pager keeps the same
	 * ImageView objects.
	 */
	private ArrayList<ImageView> m_imageviews;
	private ImageView[] m_image_dot;
	/**
	 * Scratch holders, reassigned on every getView call; each refers only to the row currently
	 * being bound.
	 */
	private ViewHolder holder;
	private ViewHolderNavi navHolder;
	private ViewHolderSearchFirst searchFirstHolder;
	private int m_banner_height;
	/**
	 * Index of the banner page on screen, shared by the timer task (writer), the handler (reader)
	 * and the page listener (writer).
	 */
	private int m_banner_current;
	/**
	 * Ids of the four tag icon slots, copied in this order into tagImg[0] to tagImg[3].
	 */
	private int[] tagImgView = {R.id.tag_icon1,R.id.tag_icon2,R.id.tag_icon3,R.id.tag_icon4};
	
	Handler mHandler = new Handler();
	
	/**
	 * All three cache in memory and on disk with RGB_565; icons fall back to R.drawable.icon and
	 * banners to R.drawable.loading on an empty or failed URL, while tags have no fallback.
	 */
	private DisplayImageOptions iconOptions,bannerOptions,tagOptions;
	private ImageLoadingListener animateFirstListener;
	
	/**
	 * In search mode there is no banner, so nothing is scheduled; the constructor calls this too,
	 * so a banner adapter starts ticking as soon as it is built.
	 */
	public void onStart() {
		if (m_big_img_obj_list != null) {
			startTimerTask();
		}
	}
	
	/**
	 * Both the task and the timer are cancelled and nulled; a cancelled Timer cannot accept new
	 * tasks, so nulling it lets the next startTimerTask build a fresh one.
	 */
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
	 * Cancels only the timer; myTimerTask stays set, and a later onStart makes a new Timer and
	 * replaces that task.
	 */
	public void destory() {
		Log.d("main", "AppListAdapter destroy()");
		if(timer != null) {
			timer.cancel();
		}
		timer = null; 
	}
	
	/**
	 * Field initializers, including the handler declared further down, run before this body, so
	 * the Handler (bound to the calling thread's Looper) exists before onStart schedules the first
	 * tick.
	 */
	public AppListAdapter(ArrayList<AppObject> app_obj_list, int win_w, ArrayList<AppObject> big_img_obj_list, Context context) {
		Log.d("main","AppListAdapter constructor");
		m_app_obj_list = app_obj_list;
		m_win_w = win_w;
		m_big_img_obj_list = big_img_obj_list;
		m_imageviews = new ArrayList<ImageView>();
		m_context = context;
		titles = new String[5];
		dots = new ArrayList<View>();
		m_banner_current = 0;
		// Cleared before onStart so the first timer tick is not skipped.
		m_is_banner_touch = false;
		onStart();
		iconOptions = new DisplayImageOptions.Builder()
        	.cacheInMemory(true)
        	.cacheOnDisk(true)
        	.showImageForEmptyUri(R.drawable.icon)
        	.showImageOnFail(R.drawable.icon)
        	.bitmapConfig(Bitmap.Config.RGB_565)
        	.imageScaleType(ImageScaleType.EXACTLY)
        	.build();
		bannerOptions = new DisplayImageOptions.Builder()
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.showImageForEmptyUri(R.drawable.loading)
    		.showImageOnFail(R.drawable.loading)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)  
    		.build();
		tagOptions = new DisplayImageOptions.Builder()
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)  
		        .build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}
	
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading; displayedImages
	 * is static, so every adapter instance in the process shares it, and it is a synchronized list
	 * so lookups and adds are serialized.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap neither animates nor marks the URI as shown, so the next successful
			// load still fades in.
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

	/**
	 * ListView requires getItemViewType to return values in [0, getViewTypeCount()), so both modes
	 * report 3 to cover types 0, 1 and 2.
	 */
	@Override
	public int getViewTypeCount() {
		if(m_big_img_obj_list == null) {
			return 3;
		} else {
			return 3;
		}
	}
	/**
	 * Types mean different rows per mode; in search mode with 10 apps the count is 11, position 0
	 * is type 2, position 10 is type 1 and positions 1 to 9 are type 0; with 0 apps the single
	 * position is the footer, because the last-position test comes first.
	 */
	@Override
	public int getItemViewType(int position) {
		if(m_big_img_obj_list == null) {
			if(position == this.getCount()-1) {
				return 1; 
			} else if(position == 0) {
				return 2;
			} else {
				return 0;
			}
		} else {
			if(position == 0) {
				return 1;
			} else if(position == 1) {
				return 2;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Search mode adds one position for the footer; in banner mode the count equals the app list
	 * size, and the banner and navigation rows take positions 0 and 1.
	 */
	@Override
	public int getCount() {
		if(m_big_img_obj_list == null) {
			return m_app_obj_list.size()+1;
		} else {
			return m_app_obj_list.size();
		}
	}
	
	/*
	 * m_app_obj_list与position之间有区别
	 * position是xml写的ui布局的标识，m_app_obj_list为list中数据的标识
	 */
	@Override
	public Object getItem(int position) {
		// Search mode, or an empty banner list, maps position p to index p and gives null for the
		// footer position; a non-empty banner list maps p to p-2 (position 5 gives index 3) and
		// gives null for positions 0 and 1, so callers must handle null.
		Object data = null;
		if(m_big_img_obj_list == null) {
			if(position >= 0 && this.getCount()-1 > position) {
				try {
					data = m_app_obj_list.get(position);
				}catch (IndexOutOfBoundsException e) {
					data = null;
				}
			}
		} else if (m_big_img_obj_list != null && m_big_img_obj_list.size() != 0) {
			if(position > 1 && this.getCount() > position) {
				try {
					data = m_app_obj_list.get(position-2);
				}catch (IndexOutOfBoundsException e) {
					data = null;
				}
			}
		} else if (m_big_img_obj_list != null && m_big_img_obj_list.size() == 0){
			if(position >= 0 && this.getCount()-1 > position) {
				try {
					data = m_app_obj_list.get(position);
				}catch (IndexOutOfBoundsException e) {
					data = null;
				}
			}
		}
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Type 1 is the footer in search mode and the banner in banner mode.
		if (this.getItemViewType(position) == 1) {
			if(m_big_img_obj_list == null) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_more_item_layout, null);
				}
				boolean isLastList = false;
				// This branch only runs with no banner list, so the footer follows the flag set
				// through setIsLast.
				if(m_big_img_obj_list == null) {
					isLastList = m_is_last;
				} else {
					isLastList = DataCenter.getInstance().isListLast();
				}               
				// While results are not exhausted, the footer keeps its loading bar and gets no
				// click handler here.
				if( isLastList == true) {
					// A recycled view without loading_bar makes findViewById return null, so the
					// footer is inflated again and the change applied to the new view.
					try {
						convertView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
					}catch(NullPointerException e) {
						convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_more_item_layout, null);
						convertView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
					}
					((TextView)(convertView.findViewById(R.id.tip))).setText(R.string.search_page_search_more);
					((RelativeLayout)(convertView.findViewById(R.id.parent_layout))).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(m_big_img_obj_list == null) {
								BaseMessage msg = new BaseMessage();
				        		msg.setMsgId("MSG_GC_CTRL_INIT_KEYWORD");
				            	MessageCenter.getInstance().sendMessage(msg); 
							} else {
				        		BaseMessage msg = new BaseMessage();
				        		msg.setMsgId("MSG_GC_CTRL_SHOW_SEARCH_PAGE");
				            	MessageCenter.getInstance().sendMessage(msg);
							}
						}
					});
				}
			
			} else {
				// When the ListView offers no view but the banner row built earlier is detached
				// (the pager's parent has no parent), that row is returned, so the one pager and
				// its dots stay in use.
				if (convertView == null && m_viewpager != null && ((View) m_viewpager.getParent()).getParent() == null) {
					convertView = (View) m_viewpager.getParent();// 列表丢下焦点图这一行后又要它时，交回这一行
				}
				if (convertView == null) {
					convertView = LayoutInflater.from(m_context).inflate(R.layout.banner_viewpager, null);
					// The pager, caption and dots are taken only from the first banner row ever
					// inflated; the null checks and the five-dot guard stop later inflations from
					// replacing them or adding duplicates.
					if (m_viewpager == null) {
						m_viewpager = (IndexViewPager) convertView.findViewById(R.id.banner_pager);					
					}
					if (m_banner_titles == null) {
						m_banner_titles = (TextView) convertView.findViewById(R.id.banner_title);
					}
					if(dots.size() < 5) {
						dots.add(convertView.findViewById(R.id.banner_dot1));
						dots.add(convertView.findViewById(R.id.banner_dot2));
						dots.add(convertView.findViewById(R.id.banner_dot3));
						dots.add(convertView.findViewById(R.id.banner_dot4));
						dots.add(convertView.findViewById(R.id.banner_dot5));
						// The first dot starts disabled because page 0 is shown first.
						dots.get(0).setEnabled(false);
					}
					// Lets a recycled banner row passed back as convertView return the pager in
					// the else branch below.
					convertView.setTag(m_viewpager);		
				} else {
					m_viewpager = (IndexViewPager) convertView.getTag();
					if (m_viewpager == null) {
						Log.d("main", "*****AppListAdapterm_viewpager == null after convertView.gettag()");
					}
				}
				
				// Grows the caption array when there are more than its current slots; it never
				// shrinks, so extra slots may keep old captions.
				if (titles.length < m_big_img_obj_list.size()) {
					titles = new String[m_big_img_obj_list.size()];
				}
				// Each banner entry reuses the ImageView at the same index or makes a new one,
				// tagged with its AppObject; only the ones past the end of m_imageviews are
				// appended.
				for (int i=0;i<m_big_img_obj_list.size();i++) {
					AppObject appObject = m_big_img_obj_list.get(i);
					if (appObject == null) {
						Log.d("main", "appObject is null !!!!!!");
					}
					titles[i] = appObject.getRecText();
					ImageView imgView;
					if(m_imageviews.size() > i) {
						if( m_imageviews.get(i) != null ) {
							imgView = m_imageviews.get(i);
						} else {
							imgView = new ImageView(m_context);
						}
					} else {
						imgView = new ImageView(m_context);
					}
					imgView.setTag(appObject);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					// A URL without "http" is taken as relative and prefixed with
					// Global.g_base_url; icons, tags and screenshots follow the same rule.
					if ( !appObject.getBigImgUrl().contains("http")) {
			        	ImageLoader.getInstance().displayImage(Global.g_base_url + appObject.getBigImgUrl(), imgView, bannerOptions, animateFirstListener);		            	
		            } else {
		            	ImageLoader.getInstance().displayImage(appObject.getBigImgUrl(), imgView, bannerOptions, animateFirstListener);
		            }
					if (m_imageviews.size() <= i) {
						m_imageviews.add(imgView);
					}
				}
				// Pager height is fixed at 135 dp converted to pixels; the adapter and page
				// listener are created only once, so later binds just refresh the pages.
				if (m_adapter == null) {
					m_adapter = new BannerPagerAdapter(m_imageviews, m_win_w, m_big_img_obj_list);
					
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,DensityUtil.dip2px(m_context, 135));
					m_viewpager.setLayoutParams(params);
					m_viewpager.setAdapter(m_adapter);
					// set page change lisenter
					m_page_listener = new MyPageChangeListener();
					m_viewpager.setOnPageChangeListener(m_page_listener);
				}else {
					m_adapter.notifyDataSetChanged();
				}
				 // Listeners are reattached on every bind; a click sends the page modulo the image
				 // count, e.g. pager item 7 with 5 images sends 2.
				 for (int i = 0; i < m_imageviews.size(); i++) {
		        	 m_imageviews.get(i).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int current = m_viewpager.getCurrentItem() % m_imageviews.size();
								MessageWithInt msg = new MessageWithInt();
								msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_BIG_IMG_LIST");
								msg.setInt(current);
								MessageCenter.getInstance().sendMessage(msg);
							}
						});
		        	 // ACTION_DOWN sets the flag and ACTION_UP clears it, so a timer tick during
		        	 // or after a touch skips one advance; returning false lets the click listener
		        	 // still fire.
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
		} else if (this.getItemViewType(position) == 2) {
			// In search mode, type 2 is the first result with a screenshot strip.
			if (m_big_img_obj_list == null) {
				searchFirstHolder = null;
				if (convertView == null) {
					searchFirstHolder = new ViewHolderSearchFirst();
					convertView = LayoutInflater.from(m_context).inflate(R.layout.search_list_first_item, null);
					searchFirstHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
					searchFirstHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
					searchFirstHolder.appSize = (TextView) convertView.findViewById(R.id.size_text_view);
					searchFirstHolder.description = (TextView) convertView.findViewById(R.id.description_text_view);
					searchFirstHolder.appOpenButton = (TextView) convertView.findViewById(R.id.download_btn);
					searchFirstHolder.cell = (RelativeLayout) convertView.findViewById(R.id.cell);
					searchFirstHolder.progress = (RelativeLayout) convertView.findViewById(R.id.percent_part);
					searchFirstHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.percent_progress);
					searchFirstHolder.percentText = (TextView) convertView.findViewById(R.id.percent_text);
					searchFirstHolder.downloadState = (TextView) convertView.findViewById(R.id.download_state);
					searchFirstHolder.searchGameScreenShot = (RelativeLayout) convertView.findViewById(R.id.search_game_screen_shot);
					searchFirstHolder.horizonScroll = (HorizontalScrollView) convertView.findViewById(R.id.horizon_scroll);
					searchFirstHolder.horizonLinear = (LinearLayout) convertView.findViewById(R.id.hor_linear);
					searchFirstHolder.tagLinear = (LinearLayout)convertView.findViewById(R.id.tag_icon_linear);
					searchFirstHolder.tagImg = new ImageView[4];
					for(int i=0;i<4;i++) {
						searchFirstHolder.tagImg[i] = (ImageView)convertView.findViewById(tagImgView[i]);
					}
					// Sentinel that will not match an app id (unless an id is "-1"), so the first
					// bind always builds the strip.
					searchFirstHolder.gameId = "-1";
					convertView.setTag(searchFirstHolder);
				} else {
					searchFirstHolder = (ViewHolderSearchFirst) convertView.getTag();
				}
				// Scroll bars stay hidden on every bind, both fresh and recycled.
				searchFirstHolder.horizonScroll.setHorizontalScrollBarEnabled(false);
				AppObject appObject = (AppObject)this.getItem(position);
				if(appObject != null) {
					// Text, tag icons, button and listeners are refreshed on every bind, even when
					// the screenshot strip below is kept.
					setAppInfoUi(appObject,searchFirstHolder,position);
					// the screenshots are only rebuilt when the item shows a different game
					if(searchFirstHolder.gameId != null) {
						if(appObject.getId().equals(searchFirstHolder.gameId)) {
							// The strip already shows this game, so rebuilding is skipped.
							return convertView;
						} else {
							searchFirstHolder.gameId = appObject.getId();
						} 
					} else {
						searchFirstHolder.gameId = appObject.getId();
					}
					if (appObject.getScreenshot() != null && appObject.getScreenshot() != "") {
						// Screenshot URLs are comma-separated; empty pieces are skipped, so
						// "a.jpg,,b.jpg" yields two images.
						String[] shot_url = appObject.getScreenshot().split(",");
						LinearLayout.LayoutParams linear_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						linear_params.leftMargin = DensityUtil.dip2px(m_context, 5);
						if (shot_url != null) {
							int shot_length = shot_url.length;
							// Old screenshots are removed before new ones are added, so strips
							// from a previous game do not pile up.
							searchFirstHolder.horizonLinear.removeAllViews();
							for(int i=0;i<shot_length;i++) {
								if(shot_url[i] == null || shot_url[i].length() == 0) {
									continue;
								}
								// Final so the asynchronous load callback can set its bitmap.
								final ImageView imgView = new ImageView(m_context);
								
								
								// Target width is one fifteenth of the screen height and target
								// height three times that; a 1920-pixel screen gives 128 by 384.
								ImageSize shot_size = new ImageSize(Global.g_screen_height/15, (Global.g_screen_height/15)*3);        
								// Options are disk-cache only and built for each screenshot;
								// loadImage binds no view, so each callback puts the bitmap into
								// its own ImageView.
								DisplayImageOptions options = new DisplayImageOptions.Builder()
							        .cacheOnDisk(true)
							        .bitmapConfig(Bitmap.Config.RGB_565)
							        .build();
								if(shot_url[i].contains("http")) {
									ImageLoader.getInstance().loadImage(shot_url[i], shot_size, options, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											//bitmap取出后进行操作
											imgView.setImageBitmap(loadedImage);
										}
									});
									
								} else {
									ImageLoader.getInstance().loadImage(Global.g_base_url + shot_url[i], shot_size, options, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											//bitmap取出后进行操作
											imgView.setImageBitmap(loadedImage);
										}
									});
								} 
								// Every screenshot after the first gets a 5 dp left margin as
								// spacing.
								if (i != 0) {
									imgView.setLayoutParams(linear_params);
								}
								searchFirstHolder.horizonLinear.addView(imgView);
							}
						}
					}
				}
				
			} else {
				// In banner mode, type 2 is the navigation strip with four entries.
				navHolder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(m_context).inflate(R.layout.main_fragment_navi, null);
					navHolder = new ViewHolderNavi();
					navHolder.navNewest = (RelativeLayout) convertView.findViewById(R.id.nav_newest);
					navHolder.navAdvice = (RelativeLayout) convertView.findViewById(R.id.nav_advice);
					navHolder.navSort = (RelativeLayout) convertView.findViewById(R.id.nav_sort);
					navHolder.navPackage = (RelativeLayout) convertView.findViewById(R.id.nav_package);
					convertView.setTag(navHolder);
				} else {
					navHolder = (ViewHolderNavi) convertView.getTag();
				}
				// Each entry sends MSG_GC_CTRL_START_ACTIVITY with an activity name as its string;
				// the listeners are set again on every bind.
				navHolder.navPackage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("PerverActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navSort.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("RankActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navNewest.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("NewestActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
				navHolder.navAdvice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageWithString msg = new MessageWithString();
						msg.setMsgId("MSG_GC_CTRL_START_ACTIVITY");
						msg.setString("AdviceActivity");
						MessageCenter.getInstance().sendMessage(msg);
					}
				});
			}
		} else {
			// Type 0: an ordinary app row built from list_item_layout.
			holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_layout, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.appName = (TextView) convertView
						.findViewById(R.id.app_name);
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
				holder.tagLinear = (LinearLayout)convertView.findViewById(R.id.tag_icon_linear);
				holder.tagImg = new ImageView[4];
				for(int i=0;i<4;i++) {
					holder.tagImg[i] = (ImageView)convertView.findViewById(tagImgView[i]);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AppObject appObject;
			// May be null (e.g. for an unmapped position); the steps below then only clear the
			// holder's obj.
			appObject = (AppObject)this.getItem(position);
			
			if (holder.obj == null) {
	
			}		
			if(appObject == null) {
				Log.d("main","appObject == null after getItem");
			}
			// Stored on the holder so the click listeners, which read the holder from a view tag,
			// act on the app this row shows now.
			holder.obj = appObject;
			if (appObject != null) {
	
				// Any exception in this block is printed and skips the rest of the block, but the
				// icon and listeners below still run.
				try {
					holder.appName.setText(appObject.getName());
					// The size is divided by 10 and then by 100.00, and "M" is added, so 52340
					// shows as "52.34M".
					holder.appSize.setText(appObject.getSize() / 10 / 100.00 + "M");
					// Short recommendation text (under two characters) falls back to the full
					// description.
					if(appObject.getRecText() != null && appObject.getRecText().length() >= 2) {
						holder.description.setText(appObject.getRecText());
					} else {
						holder.description.setText(appObject.getDescription());
					} 
					String imgUrls = appObject.getTagImgUrls();
					// All four slots are hidden first so a recycled row does not show the previous
					// app's tags; at most four of the comma-separated URLs are shown.
					for(int i = 0;i<4;i++) {
						holder.tagImg[i].setVisibility(View.INVISIBLE);
					}
					if(imgUrls != null && imgUrls.length() > 0) {
						String[] imgUrl = imgUrls.split(",");
						int imgNum = imgUrl.length;
						for(int i=0;i<imgNum;i++) {
							if(i<4) {
								if(!imgUrl[i].contains("http")) {
									ImageLoader.getInstance().displayImage(Global.g_base_url + imgUrl[i], holder.tagImg[i], tagOptions,animateFirstListener);
								} else {
									ImageLoader.getInstance().displayImage(imgUrl[i], holder.tagImg[i], tagOptions,animateFirstListener);
								}
								holder.tagImg[i].setVisibility(View.VISIBLE);
								//非高清屏不显示tagImg[3]
								if(i == 3 && Global.g_density<2){
									holder.tagImg[i].setVisibility(View.GONE);
								}
							}
						}
					}
					// Button label by status: 0 download, 1 pause, 2 continue, 3 install, 4
					// update, 5 open; any other value keeps the current label.
					switch (appObject.getAppStatus()) {
					case 0:
						holder.appOpenButton.setText(R.string.list_item_download);
						break;
					case 2:
						holder.appOpenButton.setText(R.string.list_item_continue);
						break;
					case 1:
						holder.appOpenButton.setText(R.string.list_item_pause);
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
					
					if(appObject.getAppStatus() == 5) {
						holder.appOpenButton.setBackgroundResource(R.drawable.list_open_btn_background);
					} else {
						holder.appOpenButton.setBackgroundResource(R.drawable.list_btn_background);
					}
					
					// Status 1 also labels the row as downloading.
					if(appObject.getAppStatus() == 1) {
						holder.appOpenButton.setText(R.string.list_item_pause);
						holder.downloadState.setText(R.string.list_download_state_downloading);
					}
					
					// Statuses 1, 2 and 3 swap the description for the progress area; the percent
					// is a fraction times 100, truncated, so 0.457 shows 45 and "45%".
					if(appObject.getAppStatus() == 1
							|| appObject.getAppStatus() == 3
							|| appObject.getAppStatus() == 2) {
						holder.progress.setVisibility(View.VISIBLE);
						holder.description.setVisibility(View.GONE);
						holder.progressBar.setProgress((int) (appObject.getPercent() * 100.0));
						holder.percentText.setText((int) (appObject.getPercent() * 100.0) + "%");
					} else {
						holder.progress.setVisibility(View.GONE);
						holder.description.setVisibility(View.VISIBLE);
					}
					
					// Status 3 forces the bar to full, whatever getPercent returns.
					if(appObject.getAppStatus() == 3) {
						holder.progressBar.setProgress(100);
						holder.percentText.setText("100%");
						holder.downloadState.setText(R.string.list_download_state_finish);
					} else if (appObject.getAppStatus() == 2){
						holder.downloadState.setText(R.string.list_download_state_pause);
					} 
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs outside the try block, so a null icon URL is not caught here.
				if ( !appObject.getIconUrl().contains("http")) {
	        		ImageLoader.getInstance().displayImage(Global.g_base_url + appObject.getIconUrl(), holder.appIcon, iconOptions, animateFirstListener);
				} else {
					ImageLoader.getInstance().displayImage(appObject.getIconUrl(), holder.appIcon, iconOptions, animateFirstListener);
				}
				// Reads the holder from the clicked view's tag, so a recycled row acts on its
				// current app; statuses 0, 2 and 4 start a download, 1 stops it, and 3 and 5 open
				// it, each sending the app's URL.
				View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View btn) {
								ViewHolder myHolder = (ViewHolder) btn.getTag();
								final AppObject appObject = myHolder.obj;
								MessageWithString msg = new MessageWithString();
								String path = appObject.getUrl();
								switch(appObject.getAppStatus()) {
								case 4:
								case 2:
								case 0:
									// show wifi dialog
									if (Global.isWiFiActive(m_context) == true) {
										myHolder.appOpenButton.setText(R.string.list_item_pause);
										myHolder.description.setVisibility(View.GONE);
										myHolder.progress.setVisibility(View.VISIBLE);
										myHolder.downloadState.setText(R.string.list_download_state_downloading);
										LogTools.Logv("main", appObject.getName());
					
										msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
										msg.setString(path);
										MessageCenter.getInstance().sendMessage(msg);
									} else {
										TipCenter.getInstance(null).showDownLoadTip(m_context.getResources().getString(R.string.app_tipcenter_title_hint),
												 m_context.getResources().getString(R.string.rock_not_wifi_hint), 
												 m_context.getResources().getString(R.string.rock_not_wifi_left), 
												 m_context.getResources().getString(R.string.rock_not_wifi_right),TipCenter.TIP_TYPE_DOWNLOAD,path);
									}
									break;
								case 1:
									// The labels are switched to the paused look before the stop
									// message is sent.
									myHolder.appOpenButton.setText(R.string.list_item_continue);
									myHolder.downloadState.setText(R.string.list_download_state_pause);
									msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
									msg.setString(path);
									MessageCenter.getInstance().sendMessage(msg);
									break;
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
								default:
									break;
								}					
							}
						};
				// The progress area and the button share one listener, and both are tagged with
				// the holder that listener reads.
				try {
					holder.progress.setTag(holder);
					holder.appOpenButton.setTag(holder);
					holder.progress.setOnClickListener(listener);
					holder.appOpenButton.setOnClickListener(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				// The position captured at bind time is sent, shifted by two in banner mode to
				// match getItem, e.g. position 4 sends index 2.
				if(holder.cell != null) {
					holder.cell.setTag(holder);
					holder.cell.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View btn) {
								ViewHolder myHolder = (ViewHolder) btn.getTag();
								AppObject appObject = myHolder.obj;
								m_clicked_item = appObject;
								MessageWithInt msg = new MessageWithInt();
								if(m_big_img_obj_list == null) {
									msg.setInt(position);
									msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST");
									
								} else {
									msg.setInt(position-2);
									msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST");
								}
								MessageCenter.getInstance().sendMessage(msg);
						}
					});
				}
			}	
		}
		
		return convertView;				
	}
	
	/**
	 * Returns the flag set by setIsLast.
	 */
	public boolean getIsLast() {
		return m_is_last;
	}
	
	public void setIsLast(boolean is_last) {
		LogTools.Logd("Exception", "setIsLast");
		m_is_last = is_last;
	}
	
	/**
	 * Null until the first banner row is inflated.
	 */
	public IndexViewPager getViewPager() {
		return m_viewpager;
	}
	Timer timer;
	private BannerTimerTask myTimerTask;
	private boolean m_is_banner_touch;
	/**
	 * Reuses a live Timer and cancels any earlier task, so only one task ticks; the first run
	 * comes 6000 ms after scheduling and then every 5000 ms, and any exception is only printed.
	 */
	private void startTimerTask(){
		try{
		    if(timer == null){
		    	timer  = new Timer();
		    }
		    if(myTimerTask != null){
		    	myTimerTask.cancel(); 
		    	myTimerTask = null;
		    }
		    myTimerTask = new BannerTimerTask();
		    timer.schedule(myTimerTask, 6000, 5000);
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * Runs on the Timer's thread; a tick after a touch, or with no banners, only clears the touch
	 * flag. Otherwise it advances the index with wraparound (4 banners, index 3 becomes 0) and
	 * passes the page change to the handler, because views must be changed on their own thread.
	 */
	class BannerTimerTask extends TimerTask{
	  @Override
	  public void run() {
		  if (m_is_banner_touch == true || m_big_img_obj_list.size() == 0) {
			  Log.d("main", "TimerTaks is run else  m_is_banner_touch=" + m_is_banner_touch + " m_big_img_list size =" + m_big_img_obj_list.size());
			  m_is_banner_touch = false;
		  } else {
			m_banner_current = (m_banner_current + 1)%m_big_img_obj_list.size();
			Message msg = new Message();
			msg.what = 2 ;
			handler.sendMessage(msg);
		  }
	  }
	}
	/**
	 * Created with no Looper argument, so it delivers on the Looper of the thread that constructed
	 * the adapter; message 2 moves the pager to m_banner_current.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		     // update your ui
		     switch(msg.what){
		         case 2:
		        	 if (m_viewpager != null) {
		        		 m_viewpager.setCurrentItem(m_banner_current);
		        	 }
		             break;
		     }
		};
	};
	
	/**
	 * Keeps the dots, caption and shared index in step with the page shown, whether it was reached
	 * by swipe or by timer.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Fixed when the listener is created, so banners added later are not counted.
		 */
		private int m_image_count = m_big_img_obj_list.size();
		MyPageChangeListener() {
			
		}
		@Override
        public void onPageSelected(int position) {
        	// Capped at five because only five dot views exist.
        	if(m_image_count>5) {
	    		m_image_count=5;
	    	}
        	// All dots are enabled and then the current one disabled, so exactly one marks the
        	// page.
        	for (int i = 0; i < m_image_count; i++) {
	            dots.get(i).setEnabled(true);
	        }
        	
        	if(m_image_count != 0) {
        		// Pages wrap by the image count, e.g. position 6 with 5 images gives index 1;
        		// writing the shared index means the next timer tick continues from the page the
        		// user chose.
        		m_banner_current = position % m_image_count;
                m_banner_titles.setText(titles[m_banner_current]);
	            dots.get(m_banner_current).setEnabled(false);
        	}
        }
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
	}
	/**
	 * Performs the same binding as an ordinary app row for any holder (here the first search
	 * result): text, tags, button label, background, progress and listeners; position is captured
	 * for the detail message.
	 */
	private void setAppInfoUi(AppObject appObject,ViewHolder myHolder,int position) {
		
		if(appObject == null) {
			Log.d("main","appObject == null after getItem");
		}
		myHolder.obj = appObject;
		try {
			myHolder.appName.setText(appObject.getName());
			myHolder.appSize.setText(appObject.getSize() / 10 / 100.00 + "M");
			if(appObject.getRecText() != null && appObject.getRecText().length() >= 2) {
				myHolder.description.setText(appObject.getRecText());
			} else {
				myHolder.description.setText(appObject.getDescription());
			} 
			switch (appObject.getAppStatus()) {
			case 0:
				myHolder.appOpenButton.setText(R.string.list_item_download);
				break;
			case 2:
				myHolder.appOpenButton.setText(R.string.list_item_continue);
				break;
			case 1:
				myHolder.appOpenButton.setText(R.string.list_item_pause);
				break;
			case 3:
				myHolder.appOpenButton.setText(R.string.list_item_install);
				break;
			case 4:
				myHolder.appOpenButton.setText(R.string.list_item_update);
				break;
			case 5:
				myHolder.appOpenButton.setText(R.string.list_item_open);
				break;
			default:
				break;
			}
			String imgUrls = appObject.getTagImgUrls();
			for(int i = 0;i<4;i++) {
				myHolder.tagImg[i].setVisibility(View.INVISIBLE);
			}
			if(imgUrls != null && imgUrls.length() > 0) {
				String[] imgUrl = imgUrls.split(",");
				int imgNum = imgUrl.length;
				for(int i=0;i<imgNum;i++) {
					if(i<4) {
						if(!imgUrl[i].contains("http")) {
							ImageLoader.getInstance().displayImage(Global.g_base_url + imgUrl[i], myHolder.tagImg[i], tagOptions,animateFirstListener);
						} else {
							ImageLoader.getInstance().displayImage(imgUrl[i], myHolder.tagImg[i], tagOptions,animateFirstListener);
						}
						
						myHolder.tagImg[i].setVisibility(View.VISIBLE);
						
						if(i == 3 && Global.g_density<2){
							myHolder.tagImg[i].setVisibility(View.GONE);
						}
					}
				}
			}
			if(appObject.getAppStatus() == 5) {
				myHolder.appOpenButton.setBackgroundResource(R.drawable.list_open_btn_background);
			} else {
				myHolder.appOpenButton.setBackgroundResource(R.drawable.list_btn_background);
			}
			if(appObject.getAppStatus() == 1
					|| appObject.getAppStatus() == 3
					|| appObject.getAppStatus() == 2) {
				myHolder.progress.setVisibility(View.VISIBLE);
				myHolder.description.setVisibility(View.GONE);
				myHolder.progressBar.setProgress((int) (appObject.getPercent() * 100.0));
				myHolder.percentText.setText((int) (appObject.getPercent() * 100.0) + "%");
			} else {
				myHolder.progress.setVisibility(View.GONE);
				myHolder.description.setVisibility(View.VISIBLE);
			}
			
			// Unlike the ordinary row, status 1 only sets the state text here, since the switch
			// above already set the pause label.
			if(appObject.getAppStatus() == 1) {
				myHolder.downloadState.setText(R.string.list_download_state_downloading);
			} else if(appObject.getAppStatus() == 3) {
				myHolder.progressBar.setProgress(100);
				myHolder.percentText.setText("100%");
				myHolder.downloadState.setText(R.string.list_download_state_finish);
			} else if (appObject.getAppStatus() == 2){
				myHolder.downloadState.setText(R.string.list_download_state_pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try block, so a null icon URL is not caught here.
		if ( !appObject.getIconUrl().contains("http"))
        {
        	ImageLoader.getInstance().displayImage(Global.g_base_url + appObject.getIconUrl(), myHolder.appIcon, iconOptions, animateFirstListener);
        } else {
        	ImageLoader.getInstance().displayImage(appObject.getIconUrl(), myHolder.appIcon, iconOptions, animateFirstListener);
        }
		
		// Same status dispatch as the ordinary row listener: the holder is read from the tag of
		// the clicked view.
		View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						ViewHolder myHolder = (ViewHolder) btn.getTag();
						AppObject appObject = myHolder.obj;
						MessageWithString msg = new MessageWithString();
						String path = appObject.getUrl();
						switch(appObject.getAppStatus()) {
						case 4:
						case 2:
						case 0:
							// show wifi dialog
							if (Global.isWiFiActive(m_context) == true) {
								myHolder.appOpenButton.setText(R.string.list_item_pause);
								myHolder.description.setVisibility(View.GONE);
								myHolder.progress.setVisibility(View.VISIBLE);
								myHolder.downloadState.setText(R.string.list_download_state_downloading);
								LogTools.Logv("main", appObject.getName());
			
								msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
								msg.setString(path);
								MessageCenter.getInstance().sendMessage(msg);
							} else {
								TipCenter.getInstance(null).showDownLoadTip(m_context.getResources().getString(R.string.app_tipcenter_title_hint),
										 m_context.getResources().getString(R.string.rock_not_wifi_hint), 
										 m_context.getResources().getString(R.string.rock_not_wifi_left), 
										 m_context.getResources().getString(R.string.rock_not_wifi_right),TipCenter.TIP_TYPE_DOWNLOAD,path);
							}
							break;
						case 1:
							myHolder.appOpenButton.setText(R.string.list_item_continue);
							myHolder.downloadState.setText(R.string.list_download_state_pause);
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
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
						default:
							break;
						}					
					}
				};
		
		try {
			
			myHolder.progress.setTag(myHolder);
			myHolder.appOpenButton.setTag(myHolder);
			myHolder.progress.setOnClickListener(listener);
			myHolder.appOpenButton.setOnClickListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sends the captured position, shifted by two only in banner mode.
		if(myHolder.cell != null) {
			myHolder.cell.setTag(myHolder);
			myHolder.cell.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View btn) {
						ViewHolder myHolder = (ViewHolder) btn.getTag();
						AppObject appObject = myHolder.obj;
						m_clicked_item = appObject;
						MessageWithInt msg = new MessageWithInt();
						if(m_big_img_obj_list == null) {
							msg.setInt(position);
							msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST");
							
						} else {
							msg.setInt(position-2);
							msg.setMsgId("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST");
						}
						MessageCenter.getInstance().sendMessage(msg);
				}
			});
		}
	}
	
	class ViewHolderPager {
		public IndexViewPager listPager;
		public TextView titlesPager;
		public ArrayList<View> dotPager;
	}
	/**
	 * Extends ViewHolder so setAppInfoUi can bind it; gameId holds the id whose screenshots the
	 * strip currently shows.
	 */
	class ViewHolderSearchFirst extends ViewHolder {
		public RelativeLayout searchGameScreenShot;
		public HorizontalScrollView horizonScroll;
		public LinearLayout horizonLinear;
		public String gameId;
	}
	/**
	 * The four navigation entries, each of which opens a different activity by name.
	 */
	class ViewHolderNavi {
		public RelativeLayout navNewest;
		public RelativeLayout navAdvice;
		public RelativeLayout navSort;
		public RelativeLayout navPackage;
	}
	/**
	 * Views of one app row plus obj, the app last bound, which click listeners read back through
	 * view tags.
	 */
	class ViewHolder {
		public ImageView appIcon;
		public TextView appName;
		public LinearLayout tagLinear;
		public ImageView[] tagImg;
		public TextView appSize;
		public TextView description;
		public TextView appOpenButton;
		public ProgressBar progressBar;
		public RelativeLayout cell;
		public RelativeLayout progress;
		public TextView percentText;
		public TextView downloadState;
		public AppObject obj;
	}

}
