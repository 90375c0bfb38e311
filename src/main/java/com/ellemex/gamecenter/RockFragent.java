/*
 * Runs a daily-limited "shake to get a game" screen. A shake of the accelerometer or a tap on the
 * button passes through a Wi-Fi check, and then startRock asks NetCenter for a game. The reply
 * arrives as a MessageCenter message in getMessage, which decides whether the game needs
 * downloading, shows its icon, spends one of the day's tries and opens a RockSelectDialog. Later
 * download messages for that game drive the circular progress bar until the download ends or the
 * game installs. The flags isRockGameDownload and mRefreshProgress block repeat requests and
 * throttle redraws, while DataSaveUtil keeps the tries left and the last shake date between runs.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.alert.TipCenter;
import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.datautil.DataSaveUtil;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.NetCenter;
import com.ellemex.gamecenter.uilib.DensityUtil;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.message.lib.MessageWithString;
import com.ellemex.packageutil.PackageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import exception.logcatch.LogTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class RockFragent extends Fragment implements MessageListenerDelegate, SensorEventListener {
    private ImageView rockBtn, rockGameIcon, circleBackWithPhone, circleBack;
    private TextView rockGamePercent, rockLeft;
    private Date date;

    private HoloCircularProgressBar myProgress;
    /**
     * Download fraction copied from rockGame; a value of 0.425 goes to the bar as is and shows as
     * 42% because the text uses (int) (nowPercent * 100).
     */
    private double nowPercent;

    private SensorManager sensorManager;
    private Vibrator vibrator;
    /**
     * True lets the next progress message redraw the bar. Each redraw sets it false, and a
     * background thread sets it true again 500 ms later.
     */
    private boolean mRefreshProgress;
    /**
     * isWifiActive is read once in onActivityCreated and is set true again only by
     * MSG_GC_CTRL_NOT_WIFI_DOWNLOAD. isRockGameDownload is true while a request or download is
     * under way, and startRock does nothing while it is set.
     */
    private boolean isWifiActive, isRockGameDownload;
    private AppObject rockGame;
    private View rootView;

    public RockFragent() {
        LogTools.Logv("main", "AndroidFragment init");
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v("main4", "onAttach 4");
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("main4", "onCreateView 4");
        // The inflated tree is kept and returned again when the view is re-created; onDestroyView
        // detaches it from its old parent so it can be placed in a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.rock_layout, container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v("main4", "onActivityCreated 4");
        super.onActivityCreated(savedInstanceState);
        // Each registration here is matched by the single removeListener call in onDestroyView.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_GET_ROCK_GAME");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_DOWNLAD_REFLESH_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_REG_SENSOR");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_UNREG_SENSOR");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_NOT_WIFI_DOWNLOAD");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_MEMORY_NOT_ENOUGH");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_CTRL_ROCK_SELECT");
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mRefreshProgress = false;
        // The Wi-Fi state is sampled here only, so later network changes are not seen by
        // wifiCheck.
        isWifiActive = Global.isWiFiActive(getActivity().getApplicationContext());
        init();
    }

    @Override
    public void onStart() {
        Log.v("main4", "onStart 4");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v("main4", "onResume 4");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v("main4", "onPause 4");
        super.onPause();
        // Shake detection stops on pause and resumes only when MSG_GC_CTRL_REG_SENSOR arrives.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        Log.v("main4", "onDestroyView 4");
        // After this call, messages that arrive once the views are gone no longer reach
        // getMessage.
        MessageCenter.getInstance().removeListener(this);
        super.onDestroyView();
        // Android throws IllegalStateException when adding a view that already has a parent, so
        // the kept rootView must be detached before onCreateView hands it out again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
    }

    private void init() {
        Log.v("main4", "init 4");
        // Views are found through the activity, so this needs the fragment's layout already
        // attached, which holds once onActivityCreated runs.
        myProgress = (HoloCircularProgressBar) getActivity().findViewById(R.id.holoCircularProgressBar);
        rockBtn = (ImageView) getActivity().findViewById(R.id.rock_btn);
        rockGameIcon = (ImageView) getActivity().findViewById(R.id.rock_game_icon);
        circleBackWithPhone = (ImageView) getActivity().findViewById(R.id.circle_background_with_phone);
        circleBack = (ImageView) getActivity().findViewById(R.id.circle_background);
        rockGamePercent = (TextView) getActivity().findViewById(R.id.rock_game_percent);
        rockLeft = (TextView) getActivity().findViewById(R.id.rock_left_times);
        // leftTimes may reset the stored count to 3 on a new day, so this label can show a count
        // different from the last one saved.
        rockLeft.setText(getResources().getString(R.string.rock_times_begin) + leftTimes() + getResources().getString(R.string.rock_times_end));

        myProgress.setThumbEnabled(false);
        myProgress.setMarkerEnabled(false);
        myProgress.setWheelSize(DensityUtil.dip2px(getActivity().getApplicationContext(), 15));
        myProgress.setProgressBackgroundColor(getResources().getColor(R.color.rock_progress_background));
        myProgress.setProgressColor(getResources().getColor(R.color.rock_progress));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Only screens at least 800 px wide are resized; with width 1080 the bar becomes 720 by
        // 720 with a wheel of 45, both circles become 720 - 90 = 630, and the percent text sits
        // 105 below the top of circle_background.
        if (Global.g_screen_width >= 800) {
            RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(Global.g_screen_width * 2 / 3, Global.g_screen_width * 2 / 3);
            relaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            myProgress.setLayoutParams(relaParams);
            myProgress.setWheelSize(Global.g_screen_width / 24);

            RelativeLayout.LayoutParams cirBackParam = new RelativeLayout.LayoutParams(Global.g_screen_width * 2 / 3 - Global.g_screen_width * 2 / 24, Global.g_screen_width * 2 / 3 - Global.g_screen_width * 2 / 24);
            cirBackParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            circleBack.setLayoutParams(cirBackParam);
            circleBackWithPhone.setLayoutParams(cirBackParam);

            RelativeLayout.LayoutParams cenPerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cenPerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cenPerParams.setMargins(0,(Global.g_screen_width * 2 / 3 - Global.g_screen_width * 2 / 24)/6,0,0);
            cenPerParams.addRule(RelativeLayout.ALIGN_TOP,R.id.circle_background);
            rockGamePercent.setLayoutParams(cenPerParams);
        }
        rockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiCheck();
            }
        });

    }

    @Override
    public void onListenerExit() {

    }

    @Override
    public void getMessage(BaseMessage message) {
        // A null game object is treated the same as having no tries left.
        if (message.getMsgId().equals("MSG_GC_CTRL_GET_ROCK_GAME")) {
            rockGame = ((AppObject) ((MessageWithObject) message).getObject());
            if (rockGame != null) {
                // When the game is already installed at this version, queued or finished, the flag
                // is cleared so another shake can try again.
                if (!checkRockNeedDownload()) {
                    TipCenter.getInstance(null).showToast(getResources().getString(R.string.rock_get_nothing));
                    isRockGameDownload = false;
                } else {
                    // rockGame is replaced with whatever object addToAppMap returns for this game.
                    rockGame = DataCenter.getInstance().addToAppMap(rockGame);
                    circleBackWithPhone.setVisibility(View.GONE);
                    DisplayImageOptions icon_options = new DisplayImageOptions.Builder()
                            .cacheOnDisk(false)
                            .cacheInMemory(false)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                    // An icon path without "http" is treated as relative and prefixed with
                    // g_base_url; any other path is used unchanged.
                    if (!rockGame.getIconUrl().contains("http")) {
                        ImageLoader.getInstance().displayImage(Global.g_base_url + rockGame.getIconUrl(), rockGameIcon, icon_options);
                    } else {
                        ImageLoader.getInstance().displayImage(rockGame.getIconUrl(), rockGameIcon, icon_options);
                    }
                    rockGameIcon.setVisibility(View.VISIBLE);
                    rockGamePercent.setVisibility(View.VISIBLE);

                    // One try is spent per game actually offered, so 3 left writes and shows 2.
                    // Progress redraws stay off until the dialog answers through
                    // MSG_GC_CTRL_ROCK_SELECT.
                    int mLeftTime = leftTimes();
                    isRockGameDownload = true;
                    mRefreshProgress = false;
                    DataSaveUtil.intWriter(getActivity().getApplicationContext(), "rockLeftTimes", mLeftTime - 1);
                    rockLeft.setText(getResources().getString(R.string.rock_times_begin) + (mLeftTime - 1) + getResources().getString(R.string.rock_times_end));

                    RockSelectDialog rockSelectDialog = new RockSelectDialog(getActivity(), rockGame);
                    rockSelectDialog.show();
                }
            } else {
                TipCenter.getInstance(null).showToast(getResources().getString(R.string.rock_times_use_over));
                isRockGameDownload = false;
            }
        } else if (message.getMsgId().equals("MSG_GC_CTRL_ROCK_SELECT")) {
            MessageWithInt messageWithInt = (MessageWithInt) message;
            // A value of 0 hides the icon and allows a new shake; any other value keeps the
            // download flag and turns on progress redraws.
            int value = messageWithInt.getInt();
            if (value == 0) {
                isRockGameDownload = false;
                mRefreshProgress = false;
                rockGameIcon.setVisibility(View.GONE);
                circleBackWithPhone.setVisibility(View.VISIBLE);
            } else {
                isRockGameDownload = true;
                mRefreshProgress = true;
            }
        } else if (message.getMsgId().equals("MSG_GC_CTRL_DOWNLAD_REFLESH_LIST")) {
            // Because && binds tighter than ||, this passes when a redraw is allowed, or when
            // rockGame exists and its status is not 1. Throttling therefore drops only status 1
            // messages.
            if (mRefreshProgress || rockGame != null && rockGame.getAppStatus() != 1) { // 只有进度刷新受500ms间隔限制，下载结束或暂停总要处理
                if (rockGame != null) {
                    String downloadingGamePath = ((MessageWithString) message).getString();
                    // The message carries the URL of the download that changed, so updates for
                    // other games are ignored.
                    if (downloadingGamePath.equals(rockGame.getUrl())) {
                        // Status is read from the shared map entry for the URL. With status 1 the
                        // bar and text are redrawn, with 3 the screen resets, and with 2 only the
                        // download flag is cleared.
                        if (DataCenter.getInstance().getAppObjMap().get(rockGame.getUrl()).getAppStatus() == 1) {
                            nowPercent = rockGame.getPercent();
                            myProgress.setProgress( (float)nowPercent);
                            rockGamePercent.setText(getResources().getString(R.string.game_detail_page_downloading) + (int) (nowPercent * 100) + "%");
                            // Clearing the flag makes every status 1 message in the next 500 ms
                            // fail the check above, until the thread below sets it again.
                            mRefreshProgress = false;
                            // Throttle progress updates to one every 500 ms
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    mRefreshProgress = true;
                                }
                            }).start();
                        } else if (DataCenter.getInstance().getAppObjMap().get(rockGame.getUrl()).getAppStatus() == 3) {
                            resetRockGame();
                        } else if (DataCenter.getInstance().getAppObjMap().get(rockGame.getUrl()).getAppStatus() == 2) {
                            isRockGameDownload = false;
                        }
                    }
                }
            }
        } else if (message.getMsgId().equals("MSG_GC_CTRL_HIDE_NOTIFICATION_AFTER_INSTALL")) {
            if (rockGame != null) {
                // Install notices are matched by game id, not by download URL.
                if (((MessageWithString) message).getString().equals(rockGame.getId())) {
                    resetRockGame();
                }
            }
        } else if (message.getMsgId().equals("MSG_GC_CTRL_REG_SENSOR")) {
            // Shakes are listened for only after this message, and at the normal sensor rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        } else if (message.getMsgId().equals("MSG_GC_CTRL_UNREG_SENSOR")) {
            sensorManager.unregisterListener(this);
        } else if (message.getMsgId().equals("MSG_GC_CTRL_NOT_WIFI_DOWNLOAD")) {
            // Setting the flag here means later shakes skip the non-Wi-Fi dialog and go straight
            // to startRock.
            isWifiActive = true;
            startRock();
        } else if (message.getMsgId().equals("MSG_GC_CTRL_MEMORY_NOT_ENOUGH")) {
            // Clearing the flag lets the user shake again after closing the memory alert.
            isRockGameDownload = false;
            TipCenter.getInstance(null).showAlertDialogWithOneBtn(getResources().getString(R.string.app_tipcenter_title_hint), getResources().getString(R.string.rock_memory_not_enough), getResources().getString(R.string.app_tipcenter_ok), TipCenter.TIP_TYPE_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int sensorType = sensorEvent.sensor.getType();
        float values[] = sensorEvent.values;
        // Accelerometer values include gravity, about 9.8 m/s² on one axis at rest, so one axis
        // must pass 19 m/s², roughly twice gravity, to count as a shake.
        float shakeThreshold = 19;
        // A shake is detected when any axis exceeds the threshold
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if ((Math.abs(values[0]) > shakeThreshold || Math.abs(values[1]) > shakeThreshold || Math.abs(values[2]) > shakeThreshold)) {
                wifiCheck();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Runs for both taps and shakes. Without Wi-Fi, the sensor is dropped while the two-button
     * dialog is open, so repeated shakes cannot stack more dialogs.
     */
    private void wifiCheck() {
        if (!isWifiActive) {
            TipCenter.getInstance(null).showAlertDialogWithTwoBtn(getResources().getString(R.string.app_tipcenter_title_hint), getResources().getString(R.string.rock_not_wifi_hint), getResources().getString(R.string.rock_not_wifi_left), getResources().getString(R.string.rock_not_wifi_right), TipCenter.TIP_TYPE_NOT_WIFI_DOANLOAD);
            sensorManager.unregisterListener(this); // 等用户回答，问话关上后再听摇动
        } else {
            startRock();
        }
    }

    /**
     * With the flag clear and tries left, a request is sent and the phone vibrates for 500 ms.
     * With zero tries a toast is shown, and in any other case nothing happens. The count is not
     * lowered here but only when a game arrives in getMessage.
     */
    private void startRock() {
        int mLeftTime = leftTimes();
        if (!isRockGameDownload && mLeftTime > 0) {
            isRockGameDownload = true; // 回复到达前的摇动不再请求
            NetCenter.getInstance().getRockGame();
            vibrator.vibrate(500);
        } else if (mLeftTime == 0) {
            TipCenter.getInstance(null).showToast(getResources().getString(R.string.rock_times_use_over));
        }
    }

    /**
     * Returns the screen to the idle phone image and allows a new shake; rockGame and the stored
     * tries are left as they are.
     */
    private void resetRockGame() {
        myProgress.setProgress(0f);
        rockGameIcon.setVisibility(View.GONE);
        circleBackWithPhone.setVisibility(View.VISIBLE);
        rockGamePercent.setText("");
        rockGamePercent.setVisibility(View.GONE);
        isRockGameDownload = false;
    }

    /**
     * Returns true only when the package needs installing and its URL is in neither the download
     * list nor the finished list. An installed current version, or a URL found in either list,
     * returns false.
     */
    private boolean checkRockNeedDownload() {
        if (PackageUtil.checkPackageNeedInstall(getActivity().getApplicationContext(), rockGame.getPackageName(), rockGame.getVersion())) {
            ArrayList<AppObject> downloadList = DataCenter.getInstance().getAppDownloadList();
            for (AppObject app : downloadList) {
                if (app.getUrl().equals(rockGame.getUrl())) {
                    return false;
                }
            }
            ArrayList<AppObject> finishList = DataCenter.getInstance().getAppFinishList();
            for (AppObject app : finishList) {
                if (app.getUrl().equals(rockGame.getUrl())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * On a new day the count is reset to 3 and saved; otherwise the saved value is read. Because
     * isSameDay saves today's date, only the first call on a new day resets.
     */
    private int leftTimes() {
        int times;
        if (!isSameDay()) {
            times = 3;
            DataSaveUtil.intWriter(getActivity().getApplicationContext(), "rockLeftTimes", times);
        } else {
            times = DataSaveUtil.intReader(getActivity().getApplicationContext(), "rockLeftTimes");
        }
        return times;
    }

    /**
     * Compares the year, month and day parts of two yyyy-MM-dd strings, and every call saves
     * today's date. An empty stored value, or a different day, returns false once, and the
     * following calls that day return true.
     */
    private boolean isSameDay() {
        String lastRockTime = DataSaveUtil.StringReader(getActivity().getApplicationContext(), "lastRockTime");
        date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentTime = formatter.format(date);
        if (lastRockTime.length() != 0) {
            String lastMonth = lastRockTime.substring(5, 7);
            String lastDay = lastRockTime.substring(8);
            String currentMonth = currentTime.substring(5, 7);
            String currentDay = currentTime.substring(8);
            if (currentDay.equals(lastDay) && currentMonth.equals(lastMonth) && currentTime.substring(0, 4).equals(lastRockTime.substring(0, 4))) {
                DataSaveUtil.StringWriter(getActivity().getApplicationContext(), "lastRockTime", currentTime);
                return true;
            } else {
                DataSaveUtil.StringWriter(getActivity().getApplicationContext(), "lastRockTime", currentTime);
                return false;
            }
        } else {
            DataSaveUtil.StringWriter(getActivity().getApplicationContext(), "lastRockTime", currentTime);
            return false;
        }
    }


}
