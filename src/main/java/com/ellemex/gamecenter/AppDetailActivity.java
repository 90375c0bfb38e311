/*
 * Shows one game's detail page: icon, rating stars, size, download count, text fields, a
 * screenshot strip that opens an enlarged pager, a download button whose action depends on the
 * game's status, and a gift list on a second tab. onCreate registers for MessageCenter messages,
 * picks the game from a DataCenter list or map according to the intent, and calls init to fill the
 * views. When the game is requested by id, init waits until the detail arrives in getMessage.
 * getMessage also repaints download progress and runs the gift exchange, where the tip message
 * must come before the exchange message. All registrations are dropped in onDestroy.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.ellemex.packageutil.PackageUtil;
import com.lotuseed.android.Lotuseed;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Implements MessageListenerDelegate so that the messages registered in onCreate reach getMessage;
 * onListenerExit is left empty.
 */
public class AppDetailActivity extends Activity implements MessageListenerDelegate{

	//当前显示的标签页：详情或礼包
	private static final int SHOW_DETAIL = 0;
	private static final int SHOW_GIFT = 1;
	private AppObject appObject;
	/**
	 * The tab click handlers restyle only when the clicked tab differs from this value, so a
	 * second click on the active tab does nothing.
	 */
	private int type = SHOW_DETAIL;
	private ProgressBar m_progressbar;
	private Button m_download_btn;
	/**
	 * Gate for progress repaints. getMessage clears it after each repaint and a helper thread sets
	 * it again after 500 ms, so progress messages that arrive in between are dropped.
	 */
	private boolean m_refresh_progress = true;
	/**
	 * Last progress percentage, from 0 to 100. init and the download button reuse it in the
	 * downloading label, so it reads 0 until the first progress message.
	 */
	private int nowPercent;
	/**
	 * Pages for the enlarged screenshot pager; the thumbnail listener clears and refills it on
	 * each click.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * Filled in init by splitting the comma-separated screenshot field. The thumbnail listener
	 * reads it, and thumbnails are only added after the split.
	 */
	private String[] shot_url;
	/**
	 * True when the intent asks for the game by id. The detail then arrives asynchronously, back
	 * and download may route through MainActivity, and the gift list is shown only if fromPackage
	 * is also set.
	 */
	private boolean getById = false;
	private boolean fromPackage;
	private String appDetailTag = "appDetail";
	/**
	 * Set by the show-exchange-tip message and read when the confirm-exchange message arrives.
	 */
	private GiftObject m_exchange_gift;
	public AppDetailActivity(){
		
	}
	

	/**
	 * onCreate reassigns appObject in every getAppBy branch except the by-id request, which
	 * returns before assigning.
	 */
	public AppDetailActivity(AppObject obj){
		appObject = obj;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext())); // 从通知打开时 MainActivity 可能还没运行过
		setContentView(R.layout.app_detail_layout);
		MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_CTRL_PACKAGE_ADD");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_NET_GET_GAME_DETAIL_BY_ID");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_CTRL_DOWNLAD_GIFT_REFLESH");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_CTRL_TO_EXCHANGE_GIFT");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_NET_EXCHANGE_GIFT_SUCCESS");
		MessageCenter.getInstance().registerListener(this,"MSG_GC_NET_EXCHANGE_GIFT_FAILED");
		// Marks the gift list for refresh and requests it, the same two calls made after a
		// successful exchange.
		DataCenter.getInstance().setGiftListRefresh(true);
		NetCenter.getInstance().getGiftListWithObject(1);
		// Without extras, gamePosition is 1 and getAppBy is 3, which sends the intent to the by-id
		// or by-url branch.
		int gamePosition = getIntent().getIntExtra("gamePosition", 1);
		int getAppBy = getIntent().getIntExtra("getAppBy", 3);
		
		// Cases 0, 1, 2, 4 and 5 index a DataCenter list by gamePosition. Any other value leaves
		// appObject null, which makes init open MainActivity and finish.
		switch (getAppBy) {
		case 0:
			appObject = DataCenter.getInstance().getAppObjList().get(gamePosition);
			break;
		case 1:
			appObject = DataCenter.getInstance().getBigImgObjList().get(gamePosition);
			break;
		case 2:
			appObject = DataCenter.getInstance().getSearchAppObjList().get(gamePosition);
			break;
		case 3:{
			getById = getIntent().getBooleanExtra("getById", false);
			if(getById){
				Log.d(appDetailTag, "getById");
				String gameId = getIntent().getStringExtra("gameId");
				fromPackage = getIntent().getBooleanExtra("fromPackage",false);
				if(gameId != null){
					// A non-numeric gameId makes Integer.parseInt throw. On success the request is
					// asynchronous, so the return below skips init; init runs when
					// MSG_GC_NET_GET_GAME_DETAIL_BY_ID arrives.
					NetCenter.getInstance().getGameDetailById(Integer.parseInt(gameId));
					
				}else{
					//找不到gameId，打开失败
					finish();
				}
				return;
			}else{
				String gameUrl = getIntent().getStringExtra("gameUrl");
				// A URL that is not in the map yields null, and init then falls back to
				// MainActivity.
				appObject = DataCenter.getInstance().getAppObjMap().get(gameUrl);
			}
		}
			break;
		case 4:
			appObject = DataCenter.getInstance().getPerverBigImgObjList().get(gamePosition);
			break;
		case 5:
			appObject = DataCenter.getInstance().getPerverAppObjList().get(gamePosition);
			break;
		default:
			appObject = null;
			break;
		}
		
		init();

		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Lotuseed.onResume(this);
		TipCenter.getInstance(this).setTipInThis(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Lotuseed.onPause(this);
		TipCenter.getInstance(this).pauseTip(this);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the registrations made in onCreate so the shared MessageCenter stops delivering to
		// this finished activity.
		MessageCenter.getInstance().removeListener(this);
	}
	
	
	/**
	 * Runs once: from onCreate, or from getMessage after a by-id detail arrives. The tab,
	 * back-button and enlarged-frame setup happens even when appObject is null. Everything after
	 * the null check needs a game and otherwise opens MainActivity and finishes.
	 */
	public void init(){
		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText(R.string.game_detail_page_title);
		
		final TextView leftBtn = (TextView)findViewById(R.id.detial);
		final TextView rightBtn = (TextView)findViewById(R.id.gift);
		
	    leftBtn.setOnClickListener(new View.OnClickListener() {
	    	
	    			   public void onClick(View v) {
	    			   if(type == AppDetailActivity.SHOW_GIFT){
	    				   // Setting a background resource can replace a view's padding with the
	    				   // drawable's own, so the left tab's padding is read first.
	    				   int left = leftBtn.getPaddingLeft();
	    			 	   int right = leftBtn.getPaddingRight();
	    				   int top = leftBtn.getPaddingTop();
	    				   int bottom = leftBtn.getPaddingBottom();
	    				   leftBtn.setTextColor(Color.argb(255, 255, 170, 0));
	    				   rightBtn.setTextColor(Color.argb(255, 60, 60, 60));

	    				   leftBtn.setBackgroundResource(R.drawable.action_bar_active_bg);
		    			   rightBtn.setBackgroundResource(R.drawable.action_bar_normal_bg);
	    				   type = AppDetailActivity.SHOW_DETAIL;
	    				
	    				   // Both tabs get the left tab's saved padding, so they stay the same
	    				   // size whichever one is active.
	    				   leftBtn.setPadding(left, top, right, bottom);
	    				   rightBtn.setPadding(left, top, right, bottom);
	    				   // The detail tab shows the screenshot strip and the scroll area and
	    				   // hides the gift list; the gift tab below does the reverse.
	    				   findViewById(R.id.gift_list).setVisibility(View.GONE);
	    				   findViewById(R.id.hor_rela).setVisibility(View.VISIBLE);
	    				   findViewById(R.id.verscroll).setVisibility(View.VISIBLE);
	    			   }
	    			   }
	    		   });
	    rightBtn.setOnClickListener(new View.OnClickListener() {
	    	
	    			  public void onClick(View v) {
	    			  if(type == AppDetailActivity.SHOW_DETAIL){
	    				  int left = leftBtn.getPaddingLeft();
	    			 	  int right = leftBtn.getPaddingRight();
	    				  int top = leftBtn.getPaddingTop();
	    				  int bottom = leftBtn.getPaddingBottom();
	    				  
	    				  rightBtn.setTextColor(Color.argb(255, 255, 170, 0));
	    				  leftBtn.setTextColor(Color.argb(255, 60, 60, 60));

	    				  rightBtn.setBackgroundResource(R.drawable.action_bar_active_bg);
		    			  leftBtn.setBackgroundResource(R.drawable.action_bar_normal_bg);
	    				  
	    			     type = AppDetailActivity.SHOW_GIFT;
	    			     
	    			     leftBtn.setPadding(left, top, right, bottom);
	    				 rightBtn.setPadding(left, top, right, bottom);
	    				 
	    			     findViewById(R.id.verscroll).setVisibility(View.GONE);
	    			     findViewById(R.id.hor_rela).setVisibility(View.GONE);
	    				 findViewById(R.id.gift_list).setVisibility(View.VISIBLE);
	    			  }
	    			  }
	    		  });
	
		
		ImageView game_icon = (ImageView)findViewById(R.id.game_icon);//游戏图标
		TextView game_name = (TextView)findViewById(R.id.game_name);//游戏名称
		TextView game_size = (TextView)findViewById(R.id.game_size);//游戏大小
		LinearLayout star_layout = (LinearLayout)findViewById(R.id.star_layout);//星级
		TextView game_download_times = (TextView)findViewById(R.id.game_num);//下载次数
		
		ListView gift_list = (ListView)findViewById(R.id.gift_list);
		//手机截图外围的scrollview
		HorizontalScrollView horizon_scroll = (HorizontalScrollView)findViewById(R.id.horizon_scroll);
		horizon_scroll.setHorizontalScrollBarEnabled(false);
		LinearLayout hor_linear = (LinearLayout)findViewById(R.id.hor_linear);
		//游戏信息
		TextView game_version = (TextView)findViewById(R.id.game_version);
		TextView update_time = (TextView)findViewById(R.id.update_time);
		TextView system_need = (TextView)findViewById(R.id.system_need);
		TextView qq_group = (TextView)findViewById(R.id.qq_group);
		//推荐语
		TextView detail_intro_title = (TextView)findViewById(R.id.recommand_title);
		TextView detail_intro = (TextView)findViewById(R.id.recommand);

		
		LinearLayout back_layout = (LinearLayout) findViewById(R.id.back_btn);
		
		TextView description_title = (TextView)findViewById(R.id.description_title);//游戏简介的标题
		TextView description = (TextView)findViewById(R.id.description);//游戏简介
		m_download_btn = (Button)findViewById(R.id.download_btn);//下载按钮
		m_progressbar = (ProgressBar)findViewById(R.id.progressbar);//下载进度条
		
		/*************截图放大相关**************/
		final FrameLayout big_shot_frame = (FrameLayout) findViewById(R.id.big_shot_frame);
		big_shot_frame.setVisibility(View.GONE);//先将放大的截图的frame设置为不显示
		big_shot_frame.setClickable(false);
		/***************************************/
		
		/**********返回，游戏主界面***************/
		back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opened by id with no app map loaded: MainActivity is started with downloadGame
				// false before this screen finishes. In every case the activity finishes.
				if(getById){
					if(DataCenter.getInstance().getAppObjMap() == null){//如果当前appObjMap的内容为空的话，则回到游戏主界面
						Intent intent = new Intent(getApplicationContext(),MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("fromAppdetail", true);
						intent.putExtra("downloadGame", false);
						finish();
						startActivity(intent);
					}
				}
				finish();
			}
		});
		
		
		
		DisplayImageOptions icon_options = null;
		if(appObject != null){
			icon_options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
			
			// An icon URL with no "http" anywhere is treated as relative and prefixed with
			// Global.g_base_url; a full URL is used as is.
			if(!appObject.getIconUrl().contains("http")){//图片url不含主机地址
				ImageLoader.getInstance().displayImage(Global.g_base_url+appObject.getIconUrl(),game_icon,icon_options);
			}else{
				ImageLoader.getInstance().displayImage(appObject.getIconUrl(),game_icon,icon_options);
			}
			
			star_layout.removeAllViews();
		
		// Draws getRecommend() solid stars, then enough hollow ones to make five. For example, 3
		// gives three solid and two hollow stars, and a value above 5 draws no hollow stars.
		for (int j = 0; j < appObject.getRecommend(); j++) {//实星
			ImageView solid_star = (ImageView) View.inflate(this, R.layout.start, null); 
			star_layout.addView(solid_star);
		}
		for(int i = 0; i < 5 - appObject.getRecommend();i++){ //空心星
			ImageView hollow_star = (ImageView) View.inflate(this, R.layout.star_none, null); 
			star_layout.addView(hollow_star);
		}
		
		game_name.setText(appObject.getName());
		// For an integral size of 12345, dividing by 10 gives 1234 and dividing by 100.0 gives
		// 12.34, shown as "12.34M".
		game_size.setText(appObject.getSize()/10/100.0 + "M");
		// With integral counts, 35000 shows as 3万+; any count under 10000 shows the fixed 5千+
		// text.
		if(appObject.getDownloadTimes() >= 10000){
			game_download_times.setText("下载：" + appObject.getDownloadTimes()/10000 + "万+");
		}else{
			game_download_times.setText("下载：5千+");
		}
		game_version.setText("版本：" + appObject.getVersionDes());
		game_version.getPaint();
		
		// The row is hidden only when the value is empty; the text is still set either way.
		if(appObject.getUpdateTime().length() == 0){
			update_time.setVisibility(View.GONE);//如果没有内容，就设置为不显示
		}
		update_time.setText("更新时间：" + appObject.getUpdateTime());
		update_time.getPaint();
		
		if(appObject.getSystemReq().length() == 0){
			system_need.setVisibility(View.GONE);
		}
		system_need.setText("系统要求：" + appObject.getSystemReq());
		system_need.getPaint();
		
		if(appObject.getQq().length() == 0){
			qq_group.setVisibility(View.GONE);
		}
		qq_group.setText("官方交流群（QQ）：" + appObject.getQq());
		qq_group.getPaint();
		
		// The recommend block is hidden when its text is null or empty. With null, the
		// concatenation below produces "null", but the view is already gone.
		if(appObject.getRecText() != null){
			if(appObject.getRecText().length() == 0){
				detail_intro_title.setVisibility(View.GONE);
				detail_intro.setVisibility(View.GONE);
			}
		}else{//游戏的recommend字段为空直接隐藏
			detail_intro_title.setVisibility(View.GONE);
			detail_intro.setVisibility(View.GONE);
		}
		
		TextPaint tp_title1 = detail_intro_title.getPaint();
		tp_title1.setFakeBoldText(true);
		detail_intro.setText("" + appObject.getRecText());

		if(appObject.getDescription().length() == 0){
			description_title.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
		}
		TextPaint tp_title2 = description_title.getPaint();
		tp_title2.setFakeBoldText(true);
		description.setText("" + appObject.getDescription());
		
		// Chooses the button label and background for the status code: download, downloading with
		// nowPercent, continue, install, update, or open. Other codes leave the button untouched.
		switch (appObject.getAppStatus()) {    
		case 0:
			m_download_btn.setText(R.string.list_item_download);
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			break;
		case 1:
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_background);//渐变色
			m_download_btn.setText(getResources().getString(R.string.game_detail_page_downloading) + nowPercent);
			break;
		case 2:
			m_download_btn.setText(R.string.list_item_continue);
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			break;
		case 3:
			m_download_btn.setText(R.string.list_item_install);
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			break;
		case 4:
			m_download_btn.setText(R.string.list_item_update);
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			break;
		case 5:
			m_download_btn.setText(R.string.list_item_open);
			m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			break;
		default:
			
			break;
		}
		
		/*************设置应用截图的相关属性******************/
		if(appObject.getScreenshot() != null){
			// Splitting "a.jpg,,b.jpg" gives three entries; the empty middle one is skipped below.
			// String.split also drops trailing empty strings.
			if(appObject.getScreenshot() != ""){//说明之前设置过截图字段
				shot_url = appObject.getScreenshot().split(",");
				/*******先设置图片的属性**************/
				
				
				LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				linear_params.leftMargin = DensityUtil.dip2px(getApplicationContext(), 5);
				if(shot_url != null){
					
					for(int i = 0,length = shot_url.length;i<length;i++){
						if(shot_url[i] != null){
							if(shot_url[i].length() != 0){
								
								final ImageView imgView = new ImageView(this);
								
								ImageSize mImageSize = null;
								// The decode size scales with the screen in the normal path. For
								// example, a 1920-pixel-high screen gives 128 by 384; the by-id
								// path uses a fixed 120 by 360.
								if(!getById){
									mImageSize = new ImageSize(Global.g_screen_height/15,Global.g_screen_height/15*3);
								}else{
									mImageSize = new ImageSize(120,360);
								}
								 DisplayImageOptions options = new DisplayImageOptions.Builder()
													        .cacheOnDisk(true)
													        .bitmapConfig(Bitmap.Config.RGB_565)
													        .build();
								// loadImage decodes off the UI thread and the listener puts the
								// bitmap into the captured imgView once it is ready, so thumbnails
								// fill in after the strip is built.
								if(!shot_url[i].contains("http")){//加载主机上的图片
									ImageLoader.getInstance().loadImage(Global.g_base_url+shot_url[i], mImageSize,options, new SimpleImageLoadingListener(){
									  @Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											imgView.setImageBitmap(loadedImage);
											
									  }
									});
								}else{
									ImageLoader.getInstance().loadImage(shot_url[i], mImageSize,options, new SimpleImageLoadingListener(){
										  @Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												super.onLoadingComplete(imageUri, view, loadedImage);
												imgView.setImageBitmap(loadedImage);
												
										  }
										});
								}
						
									// The check uses the array index. If entry 0 is empty, the
									// first thumbnail shown still gets the 5 dp left margin.
									if(i != 0){
										imgView.setLayoutParams(linear_params);
									}
									
									hor_linear.addView(imgView);
									
									// Every thumbnail shares one listener, which rebuilds the
									// pager from all screenshots whichever thumbnail was tapped.
									imgView.setOnClickListener(listener);//这里为图片添加点击事件
							}
						}
						
						
					}
				}
			}
		}

		m_download_btn.setOnClickListener(new View.OnClickListener() {
		    

			@Override
			public void onClick(View arg0) {
			    // The game URL is the key carried by every download message sent below.
			    String path = appObject.getUrl();
				// Opened by id with no app map: MainActivity is given the URL with downloadGame
				// true and handles the download instead of this screen.
				if(getById && DataCenter.getInstance().getAppObjMap() == null){//如果当前appObjMap的内容为空的话，则交由游戏主界面下载
						Intent intent = new Intent(getApplicationContext(),MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("fromAppdetail", true);
						intent.putExtra("downloadGame", true);
						intent.putExtra("gameUrl", path);
						startActivity(intent);
				}else{
						MessageWithString msg = new MessageWithString();
						switch (appObject.getAppStatus()) {
						case 0:
						case 2:
						case 4:
							// Statuses 0, 2 and 4 start a download right away on WiFi. Otherwise a
							// confirmation tip carrying the same path is shown instead.
							if(Global.isWiFiActive(getApplicationContext())){
								//将按钮的背景换成渐变色
								m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_background);
								m_download_btn.setText(getResources().getString(R.string.game_detail_page_downloading) + nowPercent);
								
								msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
								msg.setString(path);
								MessageCenter.getInstance().sendMessage(msg);
							}else{
								TipCenter.getInstance(null).showDownLoadTip(
										getApplicationContext().getResources().getString(R.string.app_tipcenter_title_hint),
										getApplicationContext().getResources().getString(R.string.rock_not_wifi_hint),
										getApplicationContext().getResources().getString(R.string.rock_not_wifi_left),
										getApplicationContext().getResources().getString(R.string.rock_not_wifi_right),
										TipCenter.TIP_TYPE_DOWNLOAD,
										path
										);
							}
							break;
						// Status 1 is a running download, so a tap sends a stop message and
						// changes the label to continue.
						case 1:
							//将按钮的背景换成渐变色
							m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_background);
							m_download_btn.setText(R.string.list_item_continue);
							
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_STOP");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
						// Status 3 sends an open request for the downloaded file by path; status 5
						// launches the installed package by name.
						case 3:
							msg.setMsgId("MSG_GC_CTRL_DOWNLAD_OPEN");
							msg.setString(path);
							MessageCenter.getInstance().sendMessage(msg);
							break;
						case 5:
							PackageUtil.packageStart(getApplicationContext(), appObject.getPackageName());
							break;
						default:
							break;
						}
				}
			}
		});
	/**************把服务端的礼包信息加载进来************************/
		
		if(!getById || fromPackage){
			GiftListAdapterInGameDetail adapter = new GiftListAdapterInGameDetail(appObject.getId());
			gift_list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		}else{
			//appObject为空的情况下，回到主界面
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			startActivity(intent);
			finish();
		}
	}


	@Override
	public void getMessage(BaseMessage message) {
		// Progress is repainted only when the gate is open and a game is loaded; otherwise the
		// message is ignored.
		if(message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST")){
			if(m_refresh_progress && appObject != null){
				if(appObject.getAppStatus() == 1){
					// A fraction of 0.456 becomes 45.6 and is truncated to 45, shown as the
					// downloading label plus "45%".
					nowPercent = (int)(appObject.getPercent()*100);
					m_progressbar.setProgress(nowPercent);
					//将按钮背景换成渐变色背景
					m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_background);
					m_download_btn.setText(getResources().getString(R.string.game_detail_page_downloading) + nowPercent + "%");
					// At 100 the label switches to install while the status may still be 1.
					if(nowPercent >= 100){
						m_download_btn.setText(R.string.list_item_install);
					}
					//限制刷新频率，500毫秒后才允许再次刷新
					m_refresh_progress = false;
					// Reopens the gate after 500 ms, which limits repaints to about two per
					// second.
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							m_refresh_progress = true;
						}
					}).start();
				}else if(appObject.getAppStatus() == 3){
					m_download_btn.setText(R.string.list_item_install);
					m_progressbar.setProgress(100);
				}else if(appObject.getAppStatus() == 5){
					m_download_btn.setText(R.string.list_item_open);
					m_progressbar.setProgress(100);
				}
			}else{
				if(!m_refresh_progress){
				}
				if(appObject == null){
				}
			}
		}else if(message.getMsgId().equals("MSG_GC_CTRL_PACKAGE_ADD")){
			
			// The button switches to open only when the added package matches this game's package
			// name.
			String packageName = ((MessageWithString)message).getString();
			if(appObject != null && appObject.getPackageName().equals(packageName)){
				m_download_btn.setText(R.string.list_item_open);
				m_download_btn.setBackgroundResource(R.drawable.app_detail_download_btn_normal);
			}
		}else if(message.getMsgId().equals("MSG_GC_NET_GET_GAME_DETAIL_BY_ID")){
			// The by-id detail has arrived, so the screen can now be built. Adding the game to the
			// app map happens only when that map exists.
			appObject = (AppObject)((MessageWithObject)message).getObject();
			init();
			if(DataCenter.getInstance().getAppObjMap() != null){//从通知打开时 appObjMap 可能为空（下载交由游戏主界面）
				DataCenter.getInstance().addToAppMap(appObject);
			}
			
		}else if(message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_GIFT_REFLESH")){
			// Rebuilds the gift adapter under the same condition init uses, so a by-id page
			// without fromPackage never shows gifts.
			if(appObject != null && (!getById || fromPackage)){
				((ListView)findViewById(R.id.gift_list)).setAdapter(new GiftListAdapterInGameDetail(appObject.getId()));
			}
		}else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP")){
			// Stores the gift and asks the user to confirm, showing its points and name. The
			// confirm message below uses this stored gift, so this message must come first.
			m_exchange_gift = (GiftObject)((MessageWithObject)message).getObject();
			TipCenter.getInstance(null).showAlertDialogWithTwoBtn("兑换礼包", "确定用" + m_exchange_gift.getKeyPoint() + "积分兑换" + m_exchange_gift.getKeyName() + "吗？", "取消", "兑换", TipCenter.TIP_TYPE_EXCHANGE_GIFT);
		}else if(message.getMsgId().equals("MSG_GC_CTRL_TO_EXCHANGE_GIFT")){
			NetCenter.getInstance().getGift(m_exchange_gift.getId());
		}else if(message.getMsgId().equals("MSG_GC_NET_EXCHANGE_GIFT_SUCCESS")){
			TipCenter.getInstance(null).showAlertDialogWithOneBtn("兑换成功", "激活码：" + ((MessageWithString)message).getString(), "确定", TipCenter.TIP_TYPE_NORMAL);
			// After a successful exchange the gift list is refreshed the same way as in onCreate.
			DataCenter.getInstance().setGiftListRefresh(true);
			NetCenter.getInstance().getGiftListWithObject(1);
		}else if(message.getMsgId().equals("MSG_GC_NET_EXCHANGE_GIFT_FAILED")){
			TipCenter.getInstance(null).showAlertDialogWithOneBtn("兑换失败", ((MessageWithString)message).getString(), "确定", TipCenter.TIP_TYPE_NORMAL);
		}
	}
	
	/**
	 * Opens the enlarged screenshot pager over the page, building one full-size page for each
	 * non-empty screenshot URL.
	 */
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(final View view) {
			final ViewPager vp = (ViewPager) findViewById(R.id.big_screen_shot);
			final FrameLayout fraLayout = (FrameLayout) findViewById(R.id.big_shot_frame);
			/*************设置要显示的图片的尺寸************************/
			LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			linear_params.leftMargin = DensityUtil.dip2px(getApplicationContext(), 5);
			/************多视图相关设置****************/
			DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		    .build();
			// Cleared first so repeated taps do not stack duplicate pages.
			views.clear();
			// Sized to all entries. Empty entries leave null slots that are never added to views,
			// so the page count equals the number of non-empty URLs.
			ImageView[] imgView = new ImageView[shot_url.length];
			for(int i = 0;i<shot_url.length;i++){
				if(shot_url[i] != null && shot_url[i].length() != 0){
					imgView[i] = new ImageView(view.getContext());
					/*****************加载主机上的图片*************************/
					if(!shot_url[i].contains("http")){//主机上的服务器
						ImageLoader.getInstance().displayImage(Global.g_base_url+shot_url[i], imgView[i],options);
					}
					/******************加载图片结束*******************************/
					else{
						ImageLoader.getInstance().displayImage(shot_url[i], imgView[i],options);
					}
					if(i != 0)
						imgView[i].setLayoutParams(linear_params);
					views.add(imgView[i]);
					/***为每张图片设置单击事件后退出动画*****/
					imgView[i].setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							fraLayout.setVisibility(View.GONE);
							fraLayout.setClickable(false);
						}
					});
					imgView[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
		GuidePagerAdapter scr_adapter = new GuidePagerAdapter(views);//设置控件适配器
		vp.setAdapter(scr_adapter);//viewpager和adapter联立

		if(view == null ){
			Log.e("main", "view == null");
		}
		// Made clickable while shown so the frame takes the touches instead of the page under it.
		fraLayout.setVisibility(View.VISIBLE);
		fraLayout.setClickable(true);//使得按钮可单击		
	}
};
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	final FrameLayout fraLayout = (FrameLayout) findViewById(R.id.big_shot_frame);

	// Back closes the enlarged screenshots first and consumes the key; only when they are hidden
	// does back reach the default handling.
	if (keyCode == KeyEvent.KEYCODE_BACK && fraLayout.getVisibility() == View.VISIBLE) {
		fraLayout.setVisibility(View.GONE);

		return true;
	} else {
		return super.onKeyDown(keyCode, event);
	}
}


@Override
public void onListenerExit() {
	
}

}
