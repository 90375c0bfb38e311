/*
 * Main screen and central message handler of the game center: onCreate registers this activity
 * with the MessageCenter singleton for many message ids, then initialises analytics, caches,
 * device reporting and a repeating alarm. getMessage routes each message by id, and most of the
 * work centres on download state. Each AppObject in DataCenter's URL-keyed map moves through
 * integer statuses as downloads start, stop, finish, install and uninstall. The download, finish
 * and install lists are written back to files after changes. getRedPointNum counts entries in
 * certain statuses to drive the red badge. init builds the four-page ViewPager and tab buttons; it
 * runs only after a load-finish or guide message, so pager-related handlers depend on it having
 * run.
 */
package com.ellemex.gamecenter;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.ellemex.download.lib.DownloadUtils;
import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.Comment;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveComment;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.gamecenter.tools.BuildProperties;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.ChangeLayerMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithKeyValue;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.ellemex.packageutil.PackageUtil;
import com.lotuseed.android.Lotuseed;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.testin.agent.TestinAgent;

import exception.logcatch.LogTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements MessageListenerDelegate, ViewPager.OnPageChangeListener {

    private ViewPager mViewPage;
    private PagerAdapter mPagerAdapter;
    private NotificationManager manager;
    private boolean isServiceStart;
    /**
     * Pager pages and their tab buttons share one index order, 0 to 3; tabListener and
     * onPageSelected rely on position i in one list matching position i in the other.
     */
    private ArrayList<Fragment> m_fragments;
    private ArrayList<RadioButton> m_tab_title;
    private TextView install_tip_tv;
    /**
     * Keyword string from the MSG_GC_NET_GET_KEYWORD reply; it stays null until that reply arrives
     * and is passed to SearchActivity as "keywordList".
     */
    private String mKeywords;

    private boolean m_is_init;
    private boolean m_is_first;
    private Date date;

    /**
     * Order matters here: listeners are registered before any network request can answer, Global
     * fields are filled before later code reads them, and setTheme runs before setContentView so
     * the theme applies to the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_is_init = false;
        isServiceStart = false;
        m_is_first = true;
        date = new Date();

        LogTools.Logi("MainActivity", "MainActivity onCreate()");
        // Sends the installed-package string to the server; any reply comes back later as a
        // message handled in getMessage, not as a return value.
        NetCenter.getInstance().getAppUpdateInfo(PackageUtil.getPackagesString(this.getApplicationContext()));

        // One-time guide: while this stored flag reads true, GuideActivity is opened and the flag
        // is then written false, so the guide is not shown again.
        if (DataSaveUtil.boolReader(this.getApplicationContext(), "SAVED_KEY_IS_GUIDE_CHANGE20150214")) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            DataSaveUtil.boolWriter(this.getApplicationContext(), "SAVED_KEY_IS_GUIDE_CHANGE20150214", false);

        }
        // Every id registered here must also have a matching branch in getMessage; an id
        // registered without a branch is received and ignored.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_LOAD_FINISH");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_BEGIN");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_STOP");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_STOPED");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLADING");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_OPEN");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_FAILED");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_UPDATE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_PACKAGE_ADD");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_INFO");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GAME_INFO_NEW");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_DEVICE_ID");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_EXIT");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_BASE_URL");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_PACKAGE_REMOVED");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_CHANGE_LAYER");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_SEARCH_PAGE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_START_DAMEONSERVICE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_NO_UPDATE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_KEYWORD");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_POINT");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_HIDE_WELCOME_AFTER_GUIDE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_UPDATE_DOWNLOAD_NUM");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SET_CURRENT_PAGER");

        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_START_ACTIVITY");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_CACHE_DOWNLAD_STOPED");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_CLEAR_DOWNLOAD_CACHE_DIR");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DELETE_NOT_FINISH_UPDATE_CACHE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_INSTALL_UPDATE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_BEGIN_WITH_WIFI_CLOSED");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_BIG_IMG_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_NET");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_APP_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_BIG_IMG_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST");
        
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_GET_APP_UPDATE_INFO");

        // Global fields are static state read by other classes, so they are set before any
        // fragment or helper that uses them is created.
        Global.g_package_name = this.getPackageName();
        Global.g_density = this.getResources().getDisplayMetrics().density;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        Lotuseed.init(this);
        // Crash logging is enabled only in release builds, while Testin local debug is enabled
        // only in debug builds.
        if (!Global.g_is_debug)
        {
            Lotuseed.onCrashLog();
        }

        TestinAgent.init(this);

        if (Global.g_is_debug) {
            TestinAgent.setLocalDebug(true);
        }

        // Creates the TipCenter singleton bound to this activity; later calls pass null and reuse
        // the instance built here.
        TipCenter.getInstance(this);

        getWinSize();

        // Key includes Global.g_version, so the cache wipe runs once per app version and not once
        // per install.
        if(DataSaveUtil.boolReader(this.getApplicationContext(),"SAVED_KEY_IS_GUIDE_CHANGE"+Global.g_version))
        {//当前版本首次启动时清空旧的缓存目录
            try
            {
                // A failed delete is ignored on purpose, so that the directory is still recreated
                // and the per-version flag is still cleared below.
                DataSaveUtil.deleteDir(new File(DataSaveComment.basePath));
            }
            catch (Exception e)
            {
            	
            }
            
            // The base directory is recreated at once because downloads, .apk files and .position
            // files are all written under it.
            File baseDir=new File(DataSaveComment.basePath);
			if(!baseDir.exists())
			{
				baseDir.mkdirs();
			}
            DataSaveUtil.boolWriter(this.getApplicationContext(), "SAVED_KEY_IS_GUIDE_CHANGE"+Global.g_version, false);
        }

        // The desktop shortcut is attempted at most once: the flag is cleared on both branches, so
        // systems where isMIUI returns true never get a retry.
        if(DataSaveUtil.boolReader(this, "SAVED_KEY_UNADD_SHORTCUT_0"))
        {
            if(!isMIUI())
            {
                addShortcutToDesktop();
            }
            else
            {
               Log.d("main","system is miui");
            }
            DataSaveUtil.boolWriter(this, "SAVED_KEY_UNADD_SHORTCUT_0",false);
        }

        NetCenter.getInstance().getBaseUrl();
        // Collects device identifiers and the channel id, then uploads them; g_channel_id is set
        // inside this call.
        this.getMobailMsg();

        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.activity_pager);
        // DataCenter loads its lists here, after the layout exists; handlers such as
        // MSG_GC_CTRL_LOAD_FINISH read those lists later.
        DataCenter.getInstance().init(this.getApplicationContext());
		LogTools.Logd("main", "datacenter init in MainActivity");

		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), GetUpdateInfoService.class);
		// Request code 0 and flags 0 give the same PendingIntent on each onCreate, and
		// AlarmManager replaces an existing alarm for the same PendingIntent, so repeated launches
		// keep a single repeating alarm.
		PendingIntent pt = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		// RTC uses wall-clock time and does not wake the device; the start and interval values
		// come from Comment.
		am.setRepeating(AlarmManager.RTC, Comment.getUpdateInfoStartDelay, Comment.getUpdateInfoRequestDelay, pt);
    }

    /**
     * Tears down the app-wide helpers when the main activity is destroyed: the tip dialog, the
     * running downloads, the message registration, all posted notifications and MainService.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogTools.Logi("MainActivity", "MainActivity onDestroy()");

        TipCenter.getInstance(this).close();
        DownloadUtils.getInstance().stop();
        // Removing the listener stops the MessageCenter singleton from holding and calling this
        // destroyed activity.
        MessageCenter.getInstance().removeListener(this);
        
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        
        Intent intent = new Intent(this.getApplicationContext(), MainService.class);
        stopService(intent);
    }
    
    /**
     * JPush and Lotuseed resume/pause calls are paired here and in onPause so their session
     * tracking matches the visible time of this activity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        LogTools.Logi("MainActivity", "MainActivity onResume()");
        // 统计分析
        JPushInterface.onResume(this);
        Lotuseed.onResume(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogTools.Logi("MainActivity", "MainActivity onStart()");
        // Keywords are requested on every onStart, so mKeywords is refreshed each time the
        // activity becomes visible again.
        NetCenter.getInstance().getKeyWord();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogTools.Logi("MainActivity", "MainActivity onPause()");
        Lotuseed.onPause(this);
        //JPush
        JPushInterface.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogTools.Logi("MainActivity", "MainActivity onStop()");
    }
    
    /**
     * Each identifier is read in its own try block, so a failure reading one (for example a
     * missing permission) leaves only that value null and still uploads the rest.
     */
    private void getMobailMsg() {
    	String imei = null;
    	String imsi = null;
    	String mac = null;
    	String androidId = null;
    	String systemVersion = null;
    	String modelNum = null;
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);   
    	try
    	{
	    	imsi = tm.getSubscriberId();
    	} catch (Exception e)
    	{
    		
    	}
    	try
    	{
	    	imei = tm.getDeviceId();
    	} catch (Exception e)
    	{
    		LogTools.Logv("main", "imei error");
    	}
    	try
    	{
	    	WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo info = wifi.getConnectionInfo();
	    	mac = info.getMacAddress();
    	} catch (Exception e)
    	{
    		
    	}
    	try
    	{
	    	androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    	}
    	catch (Exception e){}
    	try
    	{
	    	modelNum = Build.MODEL;
    	}
    	catch (Exception e){}
    	try
    	{
	    	systemVersion = Build.VERSION.SDK_INT + "";
    	}
    	catch (Exception e){}
    	LogTools.Logv("main", "imei=" + imei);
    	// The channel id comes from an assets file; later code passes g_channel_id to
    	// Integer.parseInt to build notification ids, so it must hold digits.
    	try
    	{
    		Global.g_channel_id = DataSaveUtil.getFromAssets(this, "channel.txt");
    	}
    	catch (Exception e)
    	{
    		
    	}
    	// When no channel id is packaged, a channel id is requested from the server and "5" is
    	// used for this upload; both branches upload the same fields.
    	if (Global.g_channel_id == null || Global.g_channel_id.equals(""))
    	{
    		NetCenter.getInstance().getChannelId();
    		Global.g_channel_id = "5";
    		NetCenter.getInstance().uploadMobileMsg(imei, imsi, androidId, mac, modelNum, systemVersion, Global.g_channel_id);
    	}
    	else
    	{
    		NetCenter.getInstance().uploadMobileMsg(imei, imsi, androidId, mac, modelNum, systemVersion, Global.g_channel_id);
    	}
    }
    
    /**
     * Builds the pager UI; it runs from MSG_GC_CTRL_LOAD_FINISH or
     * MSG_GC_CTRL_HIDE_WELCOME_AFTER_GUIDE, and each call builds a new fragment list and adapter.
     */
    private void init() {
    	Global.g_screen_height = this.getResources().getDisplayMetrics().heightPixels;
	   	Global.g_screen_width = this.getResources().getDisplayMetrics().widthPixels;

	   	// The install tip may already have been looked up by the load-finish handler, so it is
	   	// fetched only when still null.
	   	if(install_tip_tv==null)
	   	{
	   		install_tip_tv =(TextView) findViewById(R.id.install_tip_tv);
	   	}
	   	
	   	mViewPage = (ViewPager) findViewById(R.id.pager);
		// Page order fixes the tab index: page 3 is RockFragent, the page for which setSensorReg
		// sends the register message.
		m_fragments = new ArrayList<Fragment>();
		m_fragments.add(new MainFragent());
		
		m_fragments.add(new CategoryFragent());
		m_fragments.add(new ThemeFragent());
		m_fragments.add(new RockFragent());
		
		m_tab_title = new ArrayList<RadioButton>();
		m_tab_title.add((RadioButton) findViewById(R.id.tab_rb_1));
		m_tab_title.add((RadioButton) findViewById(R.id.tab_rb_2));
		m_tab_title.add((RadioButton) findViewById(R.id.tab_rb_3));
		m_tab_title.add((RadioButton) findViewById(R.id.tab_rb_4));
		// Each tag holds its tab index; tabListener casts the tag to Integer and uses it as the
		// pager position.
		m_tab_title.get(0).setTag(0);
		m_tab_title.get(1).setTag(1);
		m_tab_title.get(2).setTag(2);
		m_tab_title.get(3).setTag(3);

		m_tab_title.get(0).setOnClickListener(tabListener);
		m_tab_title.get(1).setOnClickListener(tabListener);
		m_tab_title.get(2).setOnClickListener(tabListener);
		m_tab_title.get(3).setOnClickListener(tabListener);

		mPagerAdapter = new MyViewPagerAdapter(
				getSupportFragmentManager(), m_fragments);
		mViewPage.setAdapter(mPagerAdapter);
		mViewPage.setOnPageChangeListener(this);
		mViewPage.setCurrentItem(0);
		// A limit of 4 is at least the three pages beside the current one, so all four fragments
		// stay alive and none is rebuilt when switching tabs.
		mViewPage.setOffscreenPageLimit(4);
		
		this.findViewById(R.id.main_per).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), PersonalCenterActivity.class);
				startActivity(i);
			}
		});
			
		// Opening the download manager hides the pending-install tip, which is shown again only by
		// the next load-finish message.
		this.findViewById(R.id.download_controller_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				install_tip_tv.setVisibility(View.GONE);
				install_tip_tv.setOnClickListener(null);

				// DownloadListAdapter.type is a static field read by the next screen, so it is set
				// before the activity starts.
				DownloadListAdapter.type = 0;
				Intent i = new Intent(MainActivity.this, DownloadControlActivity.class);
				startActivity(i);
			}
		});
		
		// The search field never takes text here: it is not focusable, and a touch opens
		// SearchActivity instead.
		final EditText editText = (EditText) findViewById(R.id.content);
		
		findViewById(R.id.serch_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String content = ((TextView)MainActivity.this.findViewById(R.id.content)).getText().toString();
				Intent i = new Intent(MainActivity.this, SearchActivity.class);
				i.putExtra("key", content);
				i.putExtra("keywordList", mKeywords);
				MainActivity.this.startActivity(i);
			}
		});
		
		editText.setFocusable(false);
		
		// The first ACTION_DOWN opens SearchActivity with the keyword list but no "key" extra;
		// returning true consumes every touch event so the field never gains focus.
		editText.setOnTouchListener(new View.OnTouchListener() {
			int touch_flag = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Intent i = new Intent(MainActivity.this, SearchActivity.class);
                		i.putExtra("keywordList", mKeywords);
                		MainActivity.this.startActivity(i);
                        break;
                }
                return true;
            }
        });
		
		// Handles the keyboard's send or search action by hiding the keyboard and opening
		// SearchActivity with the current text; returning false leaves default handling in place.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				 if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH ) { 
					 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					 String content = ((TextView)MainActivity.this.findViewById(R.id.content)).getText().toString();
					 Intent i = new Intent(MainActivity.this, SearchActivity.class);
					 i.putExtra("key", content);
					 i.putExtra("keywordList", mKeywords);
					 MainActivity.this.startActivity(i);
				 }
				return false;
			}
		});
    }
    
    /**
     * Asks the launcher through a broadcast to add a shortcut that opens MainActivity with
     * ACTION_MAIN; whether a shortcut appears depends on the launcher receiving it.
     */
    private void addShortcutToDesktop() {
        //create a intent
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // The "duplicate" false extra asks the launcher not to add a second shortcut with the same
        // name.
        shortcut.putExtra("duplicate", false);
        //set the name
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        //set the icon
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        //set the shortcut should open activity
        Intent shortcutIntent = new Intent(getApplicationContext(),MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);

    }

    private final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private final String KEY_MUUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Returns true if any of the three system properties above is set; any exception while reading
     * them gives false.
     */
    private boolean isMIUI(){
        boolean ret = false;
        try{
            final BuildProperties prop = BuildProperties.newInstance();
            ret =  prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    ||  prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    ||  prop.getProperty(KEY_MUUI_INTERNAL_STORAGE, null) != null;
        }catch(final Exception e){
            ret = false;
        }
        return ret;
    }


	@Override
	public void onListenerExit() {

	}
	
	/**
	 * Routes one message by comparing its id with each branch in turn; the cast in each branch
	 * assumes the sender used the matching message class, and otherwise a ClassCastException is
	 * thrown.
	 */
	@Override
	public void getMessage(BaseMessage message) {

		// Runs after the data load: it continues a download requested through the launch intent,
		// shows the badge and install tip, and on a normal start builds the UI and handles data
		// left from an older version.
		if (message.getMsgId().equals("MSG_GC_CTRL_LOAD_FINISH")) {
			Log.d("main","MSG_GC_CTRL_LOAD_FINISH");
			
			// A launch intent with "downloadGame" is forwarded as MSG_GC_CTRL_DOWNLAD_BEGIN, so it
			// goes through the same download checks as an in-app start.
			boolean download_game=this.getIntent().getBooleanExtra("downloadGame", false);
			if(download_game)
			{
				String path=this.getIntent().getStringExtra("gameUrl");
				MessageWithString msg = new MessageWithString();
				msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
				msg.setString(path);
				MessageCenter.getInstance().sendMessage(msg);
			}

			// The badge is only shown here, never hidden; if the count is 0 its layout visibility
			// stays in effect.
			int downloadNum = getRedPointNum();
			if (downloadNum > 0)
			{
				TextView redPoint = ((TextView) this.
		                findViewById(R.id.red_point));
				redPoint.setVisibility(View.VISIBLE);
                redPoint.setText("" + downloadNum);
			}
			
			// Every entry in the finish list counts toward the tip text, whatever its status; the
			// tip click opens the download manager and hides itself.
			int uninstall_length=DataCenter.getInstance().getAppFinishList().size();
		  if(uninstall_length>0)
		  {
			  if(install_tip_tv==null)
			  {
			  install_tip_tv =(TextView) findViewById(R.id.install_tip_tv);}
			  
			  install_tip_tv.setVisibility(View.VISIBLE);
			  install_tip_tv.setText(getResources().getString(R.string.main_fragment_uninstalled_tip_you)+uninstall_length+getResources().getString(R.string.main_fragment_uninstalled_tip_packages));
			  install_tip_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,DownloadControlActivity.class);
						startActivity(intent);
						install_tip_tv.setVisibility(View.GONE);
						install_tip_tv.setOnClickListener(null);
					}
				});
		  }

		  try {
			  // While SAVED_KEY_LOAD_FIRST reads true, only the else branch runs: the flag is
			  // cleared and the current version stored, and init is not called from here.
			  boolean is_version_install_first=DataSaveUtil.boolReader(getApplicationContext(), "SAVED_KEY_LOAD_FIRST");
			  if(!is_version_install_first)
			  {
				  init();

				  //把版本更新前的数据统计一下发到bi
				  boolean read_update_info=DataSaveUtil.boolReader(this.getApplicationContext(), "SAVED_KEY_READ_UPDATE_INFO"+Global.g_version);
				  if(read_update_info)
				  {	 
					 try {

							 // A stored cache version of 0 or at least the current version means
							 // no older data to report; for example a stored 12 with current 14
							 // reports version 12 and strips the app's own package from the finish
							 // list.
							 int cacheVersion=DataSaveUtil.intReader(this.getApplicationContext(), "SAVED_KEY_CACHE_VERSION");
							 if(cacheVersion==0||cacheVersion>=Global.g_version)
							 {}
							 else
							 {
								NetCenter.getInstance().updateGameCenterBi(cacheVersion);
								
								ArrayList<AppObject> finish_list = DataCenter.getInstance().getAppFinishList();
								// i-- after remove keeps the index on the element that slid into
								// the removed slot, so consecutive matches are all removed.
								for(int i=0;i<finish_list.size();i++)
								{
									if(finish_list.get(i).getPackageName().contains("com.ellemex.gamecenter"))
									{
										finish_list.remove(i--);
									}
								}
								File saveDir = new File(DataSaveComment.finishAppPath);
								DataSaveUtil.appListWriter(saveDir, finish_list);
							}
					 }catch(Exception e) {
						 Log.w("main","readCacheError");
						 e.printStackTrace();
					 } 
						
						 // The per-version flag is cleared even when the block above threw, so
						 // this report is attempted only once per version.
						 DataSaveUtil.boolWriter(this.getApplicationContext(), "SAVED_KEY_READ_UPDATE_INFO"+Global.g_version, false);
						
				 }

				  // Stores the current device id so it persists between runs.
				  DataSaveUtil.StringWriter(this.getApplicationContext(), "SAVED_KEY_DEVICE_ID", Global.g_device_id);

				  BaseMessage msgToSend = new BaseMessage();
				  LogTools.Logd("main", "send list reflash message  after get load finish");
				  msgToSend.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
				  MessageCenter.getInstance().sendMessage(msgToSend);
			  }
			  else
			  {
				  // Records the version whose data the cache now holds; the comparison above uses
				  // this value on a later version.
				  DataSaveUtil.boolWriter(this.getApplicationContext(), "SAVED_KEY_LOAD_FIRST", false);
				  DataSaveUtil.intWriter(this.getApplicationContext(), "SAVED_KEY_CACHE_VERSION", Global.g_version);
			  }
			
			} catch (Exception e) {
				Log.w("main","get Exception after get message load finish ");
				e.printStackTrace();
			}
			
				
		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_BEGIN")||message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_BEGIN_WITH_WIFI_CLOSED")) {
			// Both begin ids share this path; only the plain id is stopped by the non-WiFi prompt
			// below, so the _WITH_WIFI_CLOSED id downloads without asking.
			LogTools.Logd("main", "MSG_GC_CTRL_DOWNLAD_BEGIN");
			String url = ((MessageWithString) message).getString();
			// The message carries the app URL, which is the key into DataCenter's object map.
			AppObject appObject = DataCenter.getInstance().getAppObjMap().get(url);
			
			// If the installed version needs no install, the app is marked with status 5 and
			// launched, and no download starts.
			if(!PackageUtil.checkPackageNeedInstall(this, appObject.getPackageName(), appObject.getVersion()))
			{
					appObject.setAppStatus(5);
					PackageUtil.packageStart(MainActivity.this, appObject.getPackageName());
			}
			else
			{
				
			if (appObject.getAppStatus() == 5) 
			{
				  if(!PackageUtil.checkPackageNeedInstall(this,
						  appObject.getPackageName(), appObject.getVersion())){//已安装,可启动
					  PackageUtil.packageStart(MainActivity.this, appObject.getPackageName());
					  return;
				  }
			}
			 else if(appObject.getAppStatus() == 3){

				 // Status 3 with its .apk already present installs that file again and skips
				 // downloading.
				 if(new File(DataSaveComment.basePath+"/"+appObject.getId()+".apk").exists())
				 {
					 PackageUtil.packageInstall(getApplicationContext(), appObject.getId() + ".apk",false);
					 return;
				 }
			 }
			 else if(!DataSaveUtil.isEnoughForDownload(1000*(long)appObject.getSize()+1000000)&&!new File(DataSaveComment.basePath+"/"+appObject.getId()+".apk").exists())
			{
				// Checked only when the .apk is not already present; the long cast makes 1000*size
				// a long product, and for example size 2048 asks for 3,048,000.
				TipCenter.getInstance(this).showToast("内存不足！");
				BaseMessage msg=new BaseMessage();
				msg.setMsgId("MSG_GC_CTRL_MEMORY_NOT_ENOUGH");
				MessageCenter.getInstance().sendMessage(msg);
				return;
			}
			// The game center's own package with a downloaded .apk is installed straight away.
			if (appObject.getPackageName().contains("com.ellemex.gamecenter")
					&& new File(DataSaveComment.basePath+"/"+appObject.getId()+".apk").exists()) {//自身包单独处理

				PackageUtil.packageInstall(getApplicationContext(), appObject.getId() + ".apk",false);
				
			}else if(message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_BEGIN")&&!Global.isWiFiActive(getApplicationContext()))
			{
				// Off WiFi, a plain begin shows a confirm dialog carrying the URL, and nothing is
				// downloaded until that dialog acts.
				TipCenter.getInstance(null).showDownLoadTip(
						getApplicationContext().getResources().getString(R.string.app_tipcenter_title_hint),
						getApplicationContext().getResources().getString(R.string.rock_not_wifi_hint),
						getApplicationContext().getResources().getString(R.string.rock_not_wifi_left),
						getApplicationContext().getResources().getString(R.string.rock_not_wifi_right),
						TipCenter.TIP_TYPE_DOWNLOAD, url);
			}
			else
			{
				
				// The download is run by a service in this package; setPackage keeps the action
				// intent inside the app.
				Intent intent = new Intent("com.ellemex.gamecenter.ACTION_DOWNLAD_BEGIN");
				intent.setPackage(getPackageName());
				intent.putExtra("url", url);
				startService(intent);

				// The status-0 check must come before setAppStatus(1) below; an app enters the
				// download list only when new, and duplicates are found by id.
				if (appObject.getAppStatus() == 0) {
					
					boolean isContain = false;
					ArrayList<AppObject> appdownloadList = DataCenter.getInstance().getAppDownloadList();
					for(int i=0;i<appdownloadList.size();i++)
					{
						if(appdownloadList.get(i).getId().equals(appObject.getId()))
							isContain = true;
					}
					if(!isContain) DataCenter.getInstance().getAppDownloadList().add(appObject);

					File saveDir = new File(DataSaveComment.downloadingAppPath);
					DataSaveUtil.appListWriter(saveDir, DataCenter.getInstance().getAppDownloadList());
				}
				// Status 1 is counted by getRedPointNum, so the badge is recomputed right after it
				// is set.
				appObject.setAppStatus(1);
				int download_num=getRedPointNum();
				if (download_num <= 0)
				{
					findViewById(R.id.red_point).setVisibility(View.GONE);
				}
				else
				{
					TextView redPoint = ((TextView) this
	                        .findViewById(R.id.red_point));
					redPoint.setVisibility(View.VISIBLE);
	                redPoint.setText("" + download_num);
				}
				
				// A download of the game center itself also shows the update tip.
				if(appObject.getPackageName().equals(Global.g_package_name))
				{
					findViewById(R.id.update_tip_tv).setVisibility(View.VISIBLE);
				}
                MessageWithString msgToSend = new MessageWithString();
                msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
                msgToSend.setString(appObject.getUrl());
                MessageCenter.getInstance().sendMessage(msgToSend);
			    }
            }
		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_STOP")) {

			{
				// Stopping asks the download service to halt this URL and sets status 2, which
				// getRedPointNum still counts.
				LogTools.Logv("main","MSG_GC_CTRL_DOWNLAD_STOP");
				String url = ((MessageWithString) message).getString();
				Intent intent = new Intent("com.ellemex.gamecenter.ACTION_DOWNLAD_STOP");
				intent.setPackage(getPackageName());
				intent.putExtra("url", url);
				startService(intent);
				DataCenter.getInstance().getAppObjMap().get(url).setAppStatus(2);
				
				
				MessageWithString msgToSend = new MessageWithString();
				msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
				msgToSend.setString(url);
				MessageCenter.getInstance().sendMessage(msgToSend);

			}

		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_STOPED")) {
			// A stop with percent below 1 is treated as paused with status 2; a percent of 1 or
			// more is treated as a complete download.
			String url = ((MessageWithString) message).getString();
			AppObject obj = DataCenter.getInstance().getAppObjMap().get(url);

			if (obj.getPercent() < 1)
			{
				obj.setAppStatus(2);
			}
			else
			{
				// On completion the object gets status 3, is moved from the download list to the
				// finish list, has its .position file removed, is installed, and both lists are
				// rewritten.
				obj.setAppStatus(3);

				// Results are reported only for other apps; id "0" marks an entry reported through
				// qihooGameDataUpload with its getQihuId value.
				if(!obj.getPackageName().equals(Global.g_package_name))
				{
					if(!obj.getId().equals("0"))
						NetCenter.getInstance().gameDataUpload(obj.getId(), 1, 0);
					else
						NetCenter.getInstance().qihooGameDataUpload(obj.getQihuId(), 1, 0);
				}
				
                /*有一个完成的应用就走刷新逻辑*/
                 BaseMessage msgToSend = new BaseMessage();
                 msgToSend.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
                 MessageCenter.getInstance().sendMessage(msgToSend);
                /*刷新逻辑结束*/

			
				DataCenter.getInstance().getAppDownloadList().remove(obj);
                
				// The finish list is checked by package name, so a second download of the same
				// package does not add a second entry.
				boolean is_exists_in_finish_list=false;
				int j=0;
				for(j=0;j<DataCenter.getInstance().getAppFinishList().size();j++)
				{
				if(DataCenter.getInstance().getAppFinishList().get(j).getPackageName().equals(obj.getPackageName()))
                   is_exists_in_finish_list=true;
				}
                //存在则不用添加
				if(!is_exists_in_finish_list)
				{
					DataCenter.getInstance().getAppFinishList().add(obj);
				}
				findViewById(R.id.install_tip_tv).setVisibility(View.GONE);
				int downloadNum = getRedPointNum();
				if (downloadNum > 0)
				{
					TextView redPoint = ((TextView) this
	                        .findViewById(R.id.red_point));
					redPoint.setVisibility(View.VISIBLE);
	                redPoint.setText("" + downloadNum);
				}
				else if (downloadNum == 0)
				{
					findViewById(R.id.red_point).setVisibility(View.GONE);
				}
				// The progress file is renamed to a name with a timestamp suffix before deleting,
				// so the .position name is freed as soon as the rename succeeds.
				File tempFile = new File(DataSaveComment.tempPath+"/"+obj.getId() +".position");
				if (tempFile.exists()) {
					File rename_file = new File(tempFile.getAbsolutePath() + System.currentTimeMillis());
					tempFile.renameTo(rename_file);
					DataSaveUtil.deleteDir(rename_file);
				}

				// Install errors are logged only, so the lists below are still written.
				try
				{
					PackageUtil.packageInstall(this.getApplicationContext(),obj.getId()+".apk", false);
				} 
				catch (Exception e)
				{
					Log.w("main","PackageUtil.packageInstall(this, obj.getId() + .apk)  get Exception");
					e.printStackTrace();
				}
				DataSaveUtil.appListWriter(new File(DataSaveComment.downloadingAppPath), DataCenter.getInstance().getAppDownloadList());
			    DataSaveUtil.appListWriter(new File(DataSaveComment.finishAppPath), DataCenter.getInstance().getAppFinishList());
			     
			}
			 // Runs for both paused and completed stops, so the badge reflects the new status
			 // either way.
			 int download_num=getRedPointNum();
				
				if (download_num <= 0) {
					findViewById(R.id.red_point).setVisibility(View.GONE);

				} else {
					TextView redPoint = ((TextView) this
                            .findViewById(R.id.red_point));
					redPoint.setVisibility(View.VISIBLE);
                    redPoint.setText("" + download_num);
				}

			MessageWithString msgToSend = new MessageWithString();
			msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
			msgToSend.setString(url);
			MessageCenter.getInstance().sendMessage(msgToSend);



		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLADING")) {// downloading
			// Progress arrives keyed by URL, with the value as a Double fraction; the unboxing
			// cast fails if the sender uses another type.
			MessageWithKeyValue msg = (MessageWithKeyValue) message;
			AppObject obj = DataCenter.getInstance().getAppObjMap().get(msg.getKey());
			double nowPercent = (Double) msg.getValue();
			// A percent of 0 means the download has just started, so the stored speed is reset.
			if (obj.getPercent() == 0) {
				obj.setSpeed(0);
			}
			// Once the stored percent reaches 1 it is held at 1, and any later progress values are
			// ignored.
			if (obj.getPercent() < 1) {
				obj.setPercent(nowPercent);
			}else{
				obj.setPercent(1);
			}

			MessageWithString msgToSend = new MessageWithString();
			msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
			msgToSend.setString(obj.getUrl());
			MessageCenter.getInstance().sendMessage(msgToSend);
		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_OPEN")) {
			String url = ((MessageWithString) message).getString();
			AppObject appObject = DataCenter.getInstance().getAppObjMap().get(url);

			LogTools.Logv("main",appObject.getPackageName() + "," + appObject.getName());
			// Opens the app if the installed version is current, otherwise installs the downloaded
			// .apk by id.
			if( !PackageUtil.checkPackageNeedInstall(this, appObject.getPackageName(), appObject.getVersion()))
			{
				PackageUtil.packageStart(MainActivity.this,appObject.getPackageName());
            }
            else
            {
                PackageUtil.packageInstall(this.getApplicationContext(),appObject.getId()+".apk",false);
            }
		} else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_FAILED")) {
			// Failures of other apps are reported with -1, and a toast is shown for every failure.
			AppObject obj = DataCenter.getInstance().getAppObjMap().get(((MessageWithString) message).getString());

			if(!obj.getPackageName().equals(Global.g_package_name))
			{
				if(!obj.getId().equals("0"))
					NetCenter.getInstance().gameDataUpload(obj.getId(), -1, 0);
				else
					NetCenter.getInstance().qihooGameDataUpload(obj.getQihuId(), -1, 0);
			}
			
			TipCenter.getInstance(null).showToast("您的网络不稳定，刚刚有一个游戏下载失败了>_<");

		} else if (message.getMsgId().equals("MSG_GC_NET_GET_GAME_INFO")) {
			LogTools.Logd("main","MSG_GC_NET_GET_GAME_INFO this shoule not show,if this log show ,it means this API is called");
			// Merges incoming app data into the map: a new entry is stored as is, and an existing
			// entry is updated in place through copy so lists holding that object see the change.
			AppObject appObject = (AppObject) ((MessageWithObject) message).getObject();
            
			// A new entry whose package needs no install gets status 3.
			if (!DataCenter.getInstance().getAppObjMap().containsKey(appObject.getUrl())) {
                if(!PackageUtil.checkPackageNeedInstall(this, appObject.getPackageName(), appObject.getVersion())){
                    appObject.setAppStatus(3);
                }
				DataCenter.getInstance().getAppObjMap().put(appObject.getUrl(), appObject);
			} else {
				AppObject oldObj = DataCenter.getInstance().getAppObjMap().get(appObject.getUrl());
				oldObj.copy(appObject);
				appObject = oldObj;
			}
			
			// Any app not in status 3 is sent on to MSG_GC_CTRL_DOWNLAD_BEGIN, which makes the
			// install-or-launch decision.
			if(appObject.getAppStatus() != 3){
				MessageWithString msgToSend = new MessageWithString();
				msgToSend.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
				msgToSend.setString(appObject.getUrl());
				MessageCenter.getInstance().sendMessage(msgToSend);
			}
			DataSaveUtil.boolWriter(this,"SAVED_KEY_ASSETS_TO_READ", false);
				
		} else if (message.getMsgId().equals("MSG_GC_NET_GET_GAME_INFO_NEW")) {
			LogTools.Logd("main","MSG_GC_NET_GET_GAME_INFO");
			AppObject appObject = (AppObject) ((MessageWithObject) message).getObject();
            
			// Same merge as MSG_GC_NET_GET_GAME_INFO, but no download is started and no flag is
			// written.
			if (!DataCenter.getInstance().getAppObjMap().containsKey(appObject.getUrl())) {
                if(!PackageUtil.checkPackageNeedInstall(this, appObject.getPackageName(), appObject.getVersion())){
                    appObject.setAppStatus(3);
                }
				DataCenter.getInstance().getAppObjMap().put(appObject.getUrl(), appObject);
			} else {
				AppObject oldObj = DataCenter.getInstance().getAppObjMap().get(appObject.getUrl());
				oldObj.copy(appObject);
				appObject = oldObj;
			}
				
		} else if (message.getMsgId().equals("MSG_GC_CTRL_PACKAGE_ADD")) {
			Log.d("main","get PACKAGE_ADD Message");
			String packageName = ((MessageWithString) message).getString();
			if (DataCenter.getInstance().getAppObjMap() != null)
			{
				
				// Keys are copied to an array first, so the map can change during the loop without
				// breaking the iteration.
				Object[] keySet = DataCenter.getInstance().getAppObjMap().keySet().toArray();
				LogTools.Logv("main",keySet.length + "packageName="+packageName);
				for (int i = 0; i < keySet.length; i++)
				{
					AppObject app = DataCenter.getInstance().getAppObjMap().get(keySet[i]);
					LogTools.Logv("main",i + "=" + app.getPackageName());
					// Only the first map entry with this package is handled, and the return after
					// it skips the rest.
					if (app.getPackageName().equals(packageName))
					{

						   // The game center's own package is skipped, so an update of this app is
						   // not treated as a game install.
						   if(!app.getPackageName().equals(Global.g_package_name))
			               {
							app.setAppStatus(5);
							DataCenter.getInstance().getInstallList().add(app);
							File saveDir = new File(DataSaveComment.installListPath);
							DataSaveUtil.appListWriter(saveDir, DataCenter.getInstance().getInstallList());

							// The app id is sent so the listener can hide the notification for
							// that install.
							MessageWithString msgWithString =new MessageWithString();
							msgWithString.setMsgId("MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL");
							msgWithString.setString(app.getId());
							MessageCenter.getInstance().sendMessage(msgWithString);

							//安装完成后清除安装包和下载进度文件
							File apkFile=new File(DataSaveComment.basePath+"/"+app.getId()+".apk");
							// The .apk and .position files are removed from both the normal and
							// the cache download directories.
							if(apkFile.exists())
							{
								DataSaveUtil.deleteDir(apkFile);
							}
							File positionFile=new File(DataSaveComment.basePath+"/tmp/"+app.getId()+".position");
							if(positionFile.exists())
							{
								DataSaveUtil.deleteDir(positionFile);
							}
																	
							File cacheApkFile=new File(DataSaveComment.cacheDownload+"/"+app.getId()+".apk");
							if(cacheApkFile.exists())
							{
								DataSaveUtil.deleteDir(cacheApkFile);
							}
							
							File cachePositionFile=new File(DataSaveComment.cacheDownload+"/tmp/"+app.getId()+".position");
							if(cachePositionFile.exists())
							{
								DataSaveUtil.deleteDir(cachePositionFile);
							}
							// Uses the same id formula as the local install notification, channel
							// id times 10000 plus app id; for example channel "5" and app "123"
							// give 50123.
							JPushInterface.clearNotificationById(getApplicationContext(), Integer.parseInt(Global.g_channel_id)*10000+Integer.parseInt(app.getId()));
							
							
							Toast.makeText(this, "安装包已删除", Toast.LENGTH_LONG).show();
							/* 安装应该把app从finish_list中删除 */
                              int j=0;
								// Installed apps leave the finish list, matched by id, and the
								// list file is rewritten.
								for(j=0;j<DataCenter.getInstance().getAppFinishList().size();j++)
								{
								if(DataCenter.getInstance().getAppFinishList().get(j).getId().equals(app.getId()))
			                          DataCenter.getInstance().getAppFinishList().remove(j);
								}
								File finish_file = new File(DataSaveComment.finishAppPath);
								DataSaveUtil.appListWriter(finish_file, DataCenter.getInstance().getAppFinishList());
								
								DataCenter.getInstance().getInstallList();
								for(j=0;j<DataCenter.getInstance().getInstallList().size();j++)
								{
								// Keeps this object and drops other entries with the same id, so
								// the install list holds one entry per app; j-- rechecks the slot
								// after a removal.
								if(DataCenter.getInstance().getInstallList().get(j).getId().equals(app.getId()) && DataCenter.getInstance().getInstallList().get(j) != app)
						          DataCenter.getInstance().getInstallList().remove(j--);
								}
								File install_file = new File(DataSaveComment.installListPath);
								DataSaveUtil.appListWriter(install_file, DataCenter.getInstance().getInstallList());

								// Sends the refresh message before recomputing the badge, since
								// the installed app no longer counts.
								BaseMessage refresh_msg=new BaseMessage();
								refresh_msg.setMsgId("MSG_GC_CTRL_REFLASH");
								MessageCenter.getInstance().sendMessage(refresh_msg);
								int downloadNum = getRedPointNum();
								if (downloadNum == 0) {
									findViewById(R.id.red_point)
											.setVisibility(View.GONE);
								} else {
									if (downloadNum > 0) {
										TextView redPoint = ((TextView) this
								                        .findViewById(R.id.red_point));
										redPoint.setVisibility(View.VISIBLE);
								        redPoint.setText("" + downloadNum);
									}

								}

							//手量：安装成功，通知server
							if(!app.getId().equals("0"))
								NetCenter.getInstance().gameDataUpload(app.getId(), 0, 1);
							else
								NetCenter.getInstance().qihooGameDataUpload(app.getQihuId(), 0, 1);

			               }
						
						return;
					}
				}
			}
		} else if (message.getMsgId().equals("MSG_GC_CTRL_PACKAGE_REMOVED")) {
			String packageName = ((MessageWithString) message).getString();
			if (DataCenter.getInstance().getAppObjMap() != null)
			{
			
				Object[] keySet = DataCenter.getInstance().getAppObjMap().keySet().toArray();
				LogTools.Logv("main",keySet.length + "packageName="+packageName);
				for (int i = 0; i < keySet.length; i++) {
					AppObject app = DataCenter.getInstance().getAppObjMap().get(keySet[i]);
					LogTools.Logv("main",i + "=" + app.getPackageName());
					// Uninstalling sets status 0 on the first matching entry, so the next begin
					// message adds it to the download list again.
					if (app.getPackageName().equals(packageName)) {
						
						app.setAppStatus(0);
						return;
					}
				}
			}
		}else if (message.getMsgId().equals("MSG_GC_NET_GET_UPDATE")) {
			LogTools.Logd("main","update!!!");
			// An update entry replaces map data only when its version is higher than the stored
			// one.
			AppObject appObject = (AppObject) ((MessageWithObject) message).getObject();
			try{
    			if(!DataCenter.getInstance().getAppObjMap().containsKey(appObject.getUrl()))
    			{
    				DataCenter.getInstance().getAppObjMap().put(appObject.getUrl(), appObject);
    			}
    			else
    			{
    				AppObject oldObject = DataCenter.getInstance().getAppObjMap().get(appObject.getUrl());
    				if(oldObject.getVersion() < appObject.getVersion())
    				{
    					AppObject oldObj = DataCenter.getInstance().getAppObjMap().get(appObject.getUrl());
    					oldObj.copy(appObject);
    				}
    			}
		  	}catch(Exception e)
		  	{
		  		e.printStackTrace();
		  	}
			
			// The update dialog appears only for an already downloaded game whose
			// "toUpdateVersion" flag reads false; its id is kept in Global.updateVersionId for
			// MSG_GC_CTRL_INSTALL_UPDATE.
			if (PackageUtil.isGameDownload(appObject.getId()))  {
				if(!DataSaveUtil.boolReader(getApplicationContext(), "toUpdateVersion"+appObject.getId())){
                    Global.updateVersionId = appObject.getId();
                    TipCenter.getInstance(null).showAlertDialogWithOneBtn("版本" + appObject.getVersionDes() + "更新提示", appObject.getDescription(), "免下载更新",TipCenter.TIP_TYPE_UPDATE_INSTALL);
				}
			}
		}
		else if (message.getMsgId().equals("MSG_GC_NET_GET_DEVICE_ID")) {
			// Once the device id is known, the login points are requested and the push alias and
			// tags are set.
			PackageUtil.getPackagesString(getApplicationContext());
			NetCenter.getInstance().getLoginPoint();

			/* Set the alias and tags for this push service */
			Set<String> set=new HashSet<String>();
			set.add(Global.g_channel_id);
			// The push alias is the device id, and the only tag is the channel id.
			JPushInterface.setAliasAndTags(this,Global.g_device_id,set);
			
		} else if (message.getMsgId().equals("MSG_GC_CTRL_EXIT")) {
			TipCenter.getInstance(null).closeWaiting();
			
		} else if (message.getMsgId().equals("MSG_GC_CTRL_CHANGE_LAYER")) {
            ChangeLayerMessage msg = (ChangeLayerMessage) message;
            String className = msg.getObject().getName();
            changeView(className, msg.getTabIdx(), msg.getIsShowTab(),
                    msg.getBundle());
        }else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST") ||
			message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_BIG_IMG_LIST") ||
			message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_NET") ||
			message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_APP_LIST") ||
			message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_BIG_IMG_LIST") ||
			message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST")){
		    	// The int means a list position for every source except FROM_NET, where it is a
		    	// game id passed as a string with "getById".
		    	int gamePosition = ((MessageWithInt)message).getInt();

			 	Intent i = new Intent(MainActivity.this, AppDetailActivity.class);
			 	// "getAppBy" codes are: app list 0, big-image list 1, search list 2, net 3, PERVER
			 	// big-image list 4, PERVER app list 5.
			 	if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_APP_LIST"))
			 	{
			 		i.putExtra("getAppBy", 0);
			 		i.putExtra("gamePosition", gamePosition);
			 	}
        	 	else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_BIG_IMG_LIST")) 
        	 	{
        	 		i.putExtra("getAppBy", 1);
        	 		i.putExtra("gamePosition", gamePosition);
        	 	}
        	 	else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_NET"))
        	 	{
        	 		i.putExtra("getAppBy", 3);
        	 		i.putExtra("gameId", gamePosition+"");
        	 		i.putExtra("getById", true);
        	 	}
        	 	else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_APP_LIST"))
        	 	{
        	 		i.putExtra("getAppBy", 5);
        	 		i.putExtra("gamePosition", gamePosition);
        	 	}
        	 	else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_PERVER_BIG_IMG_LIST"))
        	 	{
        	 		i.putExtra("getAppBy", 4);
        	 		i.putExtra("gamePosition", gamePosition);
        	 	}
        	 	else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_APP_DETAIL_FROM_SEARCH_APP_LIST"))
        	 	{
        	 		i.putExtra("getAppBy", 2);
        	 		i.putExtra("gamePosition", gamePosition);
        	 	}
             	startActivity(i);
		}else if(message.getMsgId().equals("MSG_GC_CTRL_SHOW_SEARCH_PAGE")){
			Intent i = new Intent(MainActivity.this, SearchActivity.class);
            i.putExtra("keywordList", mKeywords);
			startActivity(i);
		}else if (message.getMsgId().equals("MSG_GC_CTRL_START_DAMEONSERVICE")) {
		}else if (message.getMsgId().equals("MSG_GC_NET_NO_UPDATE")) {
			// The "already latest" dialog appears only when Global.g_update_check is set, which is
			// checked here before showing it.
			if(Global.g_update_check){
				TipCenter.getInstance(null).showAlertDialogWithOneBtn(
						this.getResources().getString(R.string.app_tipcenter_title_hint), 
						this.getResources().getString(R.string.personal_check_updates_latest), 
						this.getResources().getString(R.string.app_tipcenter_ok), TipCenter.TIP_TYPE_NORMAL);
			}
		}
		else if (message.getMsgId().equals("MSG_GC_NET_GET_POINT")) {
			// Integer.parseInt throws on a non-numeric string, and that exception propagates out
			// of getMessage.
			Global.curPoint = Integer.parseInt(((MessageWithString) message).getString());
		}else if(message.getMsgId().equals("MSG_GC_NET_GET_KEYWORD")){
			this.mKeywords = ((MessageWithString) message).getString();
		}else if(message.getMsgId().equals("MSG_GC_CTRL_HIDE_WELCOME_AFTER_GUIDE")){
			// The guide-finished path builds the UI, the same as a normal load-finish does.
			init();
		}else if(message.getMsgId().equals("MSG_GC_CTRL_UPDATE_DOWNLOAD_NUM")){
			// Recomputes the badge and hides it when the count is 0.
			int download_num=getRedPointNum();
			
			if (download_num <= 0) {
				findViewById(R.id.red_point).setVisibility(View.GONE);

			} else {
				TextView redPoint = ((TextView) this
                        .findViewById(R.id.red_point));
				redPoint.setVisibility(View.VISIBLE);
                redPoint.setText("" + download_num);
			}
			
		}else if(message.getMsgId().equals("MSG_GC_CTRL_START_ACTIVITY"))
		{
			Intent intent;
			
			// Maps a class name to an activity; any unknown name opens MainActivity.
			String activityName=((MessageWithString)message).getString();
			if(activityName.equals("NewestActivity"))
			   intent= new Intent(this.getApplicationContext(), NewestActivity.class);
			else if(activityName.equals("AdviceActivity"))
			   intent= new Intent(this.getApplicationContext(), AdviceActivity.class);
			else if(activityName.equals("RankActivity"))
			   intent= new Intent(this.getApplicationContext(), RankActivity.class);
			else if(activityName.equals("PerverActivity"))
			   intent= new Intent(this.getApplicationContext(), PerverActivity.class);
			else
		       intent= new Intent(this.getApplicationContext(),MainActivity.class);
			
		   startActivity(intent);
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_SET_CURRENT_PAGER"))
		{
			// Needs init to have run, since mViewPage is assigned only there.
			int currentFromSearch=((MessageWithInt)message).getInt();
			mViewPage.setCurrentItem(currentFromSearch);
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_CACHE_DOWNLAD_STOPED"))
		{
			String url = ((MessageWithString) message).getString();
			AppObject obj = DataCenter.getInstance().getAppObjMap().get(url);

			// Only a finished cache download, with percent 1 or more, is acted on; its .position
			// file is removed as in the normal completion path.
			if (obj.getPercent() >= 1.0)
			{
				File tempFile = new File(DataSaveComment.cacheDownload+"/tmp/"+obj.getId() +".position");
				if (tempFile.exists())
				{
					File rename_file = new File(tempFile.getAbsolutePath() + System.currentTimeMillis());
					tempFile.renameTo(rename_file);
					DataSaveUtil.deleteDir(rename_file);
				}
				
				// A cache download of this app only clears its "toUpdateVersion" flag; other apps
				// get a local notification instead.
				if (obj.getPackageName() != null && obj.getPackageName().contains(this.getApplicationContext().getPackageName())) {
					DataSaveUtil.boolWriter(this.getApplicationContext(), "toUpdateVersion"+obj.getId(), false);
					
				} else {
					JPushLocalNotification installNotif = new JPushLocalNotification();
					installNotif.setBuilderId(0);
					installNotif.setTitle(obj.getName()+getResources().getString(R.string.cache_download_install_tip));
					installNotif.setContent(obj.getRecText());
					// Must equal the id that MSG_GC_CTRL_PACKAGE_ADD clears, so both use channel
					// id times 10000 plus app id.
					installNotif.setNotificationId(Integer.parseInt(Global.g_channel_id)*10000+Integer.parseInt(obj.getId()));
					Date mDate = new Date();

					// Before 19:00 the time is moved to 19:00 plus the current minute of today;
					// from 19:00 on it is five minutes later, for example 20:30 becomes 20:35, and
					// at minute 59 it is left as now.
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(hour<19){
						mDate.setHours(19);
					}else{
						int minute = Calendar.getInstance().get(Calendar.MINUTE);
						if(minute<59){
							mDate.setMinutes(minute+5);
						}
					}

					installNotif.setBroadcastTime(mDate);
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("isCacheDownload", "1");
					map.put("gameId", obj.getId());
					// The extras carry isCacheDownload "1" and the game id as JSON for the code
					// that handles the notification.
					installNotif.setExtras(new JSONObject(map).toString());
					JPushInterface.addLocalNotification(getApplicationContext(), installNotif);
					
					if(!Global.g_is_debug)
	  	    		{
		    		   try 
		    		   {
							Lotuseed.onEvent("CacheDownload",obj.getName(),true);
		    		   } catch (Exception e) {
				 		  e.printStackTrace();
	 		            }
		    		}
				}
				
			}
				
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_CLEAR_DOWNLOAD_CACHE_DIR"))
		{
			// Clearing the cache directory also clears the scheduled local notifications that
			// refer to it.
			JPushInterface.clearLocalNotifications(getApplicationContext());
			DataSaveUtil.deleteDir(new File(DataSaveComment.cacheDownload));
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_DELETE_NOT_FINISH_UPDATE_CACHE"))
		{
			// The cached .apk is deleted only while that id's "toUpdateVersion" flag reads true.
			int updataId = ((MessageWithInt)message).getInt();
			if(DataSaveUtil.boolReader(this.getApplicationContext(), "toUpdateVersion"+updataId))
			{
				File updateCache=new File(DataSaveComment.cacheDownload+"/"+updataId+".apk");
				if(updateCache.exists())
				{
					DataSaveUtil.deleteDir(updateCache);				
				}
			}	
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_INSTALL_UPDATE"))
		{
			
			try
			{
				// Installs the update chosen in the MSG_GC_NET_GET_UPDATE dialog, using the id
				// stored in Global.updateVersionId.
				PackageUtil.packageInstall(this.getApplicationContext(), Global.updateVersionId+".apk", true);
			} 
			catch (Exception e)
			{
				Log.w("main","PackageUtil.packageInstall(this, obj.getId() + .apk)  get Exception");
				e.printStackTrace();
			}
		}
		else if(message.getMsgId().equals("MSG_GC_CTRL_GET_APP_UPDATE_INFO"))
		{

			// Shows the badge when the count is positive and leaves it unchanged otherwise.
			int download_num=getRedPointNum();
			
			if (download_num > 0)
			{
				TextView redPoint = ((TextView) this.findViewById(R.id.red_point));
				redPoint.setVisibility(View.VISIBLE);
                redPoint.setText("" + download_num);
			}
			
		}
		
	}

	/**
	 * Badge count: download-list entries in status 1 or 2, finish-list entries in status 3 and
	 * update-info entries in status 4; for example statuses [1,2,0], [3,5] and [4] give 4.
	 */
	private int getRedPointNum()
	{
		int num = 0;
		for(int i=0;i<DataCenter.getInstance().getAppDownloadList().size();i++)
		{
			if(DataCenter.getInstance().getAppDownloadList().get(i).getAppStatus()==1||DataCenter.getInstance().getAppDownloadList().get(i).getAppStatus()==2)
			{
				num++;
			}
		}

		for(int i=0;i<DataCenter.getInstance().getAppFinishList().size();i++)
		{
			if(DataCenter.getInstance().getAppFinishList().get(i).getAppStatus()==3)
			{
				num++;
			}
		}

		for(int i=0;i<DataCenter.getInstance().getAppUpdateInfoList().size();i++)
		{
			if(DataCenter.getInstance().getAppUpdateInfoList().get(i).getAppStatus()==4)
			{
				num++;
			}
		}
		
		return num;
	}


	private void changeView(String className, int tabIdx, boolean isShowTab, Bundle bundle) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The home activity is resolved for every key press, and is used only for BACK.
		PackageManager pm= getPackageManager();
		
		ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);

		// BACK opens the home activity instead of finishing, so this activity and its listeners
		// stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityInfo ai = homeInfo.activityInfo;
			Intent startIntent = new Intent(Intent.ACTION_MAIN);
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
			startActivity(startIntent);
			return true;
		} else {
			LogTools.Logv("main","home");
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Stores the default display width, with 400 as a fallback if reading it throws.
	 */
	private void getWinSize()
	{
		try
		{
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Global.g_win_w = wm.getDefaultDisplay().getWidth();
		}
		catch (Exception e)
		{
			Global.g_win_w = 400;
		}
	}
	
	/**
	 * A tab click switches the sensor state, moves the pager and checks the button, using the
	 * index stored in the button's tag.
	 */
	private View.OnClickListener tabListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int idx = (Integer) v.getTag();
            setSensorReg(idx);
            mViewPage.setCurrentItem(idx);
            m_tab_title.get(idx).setChecked(true);
        }
    };

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	/**
	 * Keeps the tab buttons and sensor state in step when the user swipes between pages.
	 */
	@Override
	public void onPageSelected(int position) {
		setSensorReg(position);
		m_tab_title.get(position).setChecked(true);
	}
	
	/**
	 * Each page change sends one message: only index 3 registers the sensor, and every other page
	 * unregisters it.
	 */
	private void setSensorReg(int index){
		if(index == 3){
			BaseMessage msg = new BaseMessage();
			msg.setMsgId("MSG_GC_CTRL_REG_SENSOR");
			MessageCenter.getInstance().sendMessage(msg);
		}else{
			BaseMessage msg = new BaseMessage();
			msg.setMsgId("MSG_GC_CTRL_UNREG_SENSOR");
			MessageCenter.getInstance().sendMessage(msg);
		}
	}
	
}
