/*
 * Adapter for a list of apps that reads one of three DataCenter lists, chosen by the static type
 * field, and builds one row per app with name, size, progress and an action button. The button's
 * icon and label follow the app's status code. A click posts a begin, stop or open message with
 * the app URL through MessageCenter. Icons load through Universal Image Loader and fade in the
 * first time each URI appears. For the finished list, getCount rebuilds unInstallList, and getItem
 * reads from it, so getCount must run first.
 */
package com.ellemex.gamecenter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.imageloader.ImageLoaderHandler;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {

    /**
     * Size of the finish list as read by the latest getCount for type 1; it is only used as the
     * loop bound there.
     */
    private int finishListSize;

    // 0是正在下载列表
    // 1是下载完成列表
    // 2是更新列表
    public static int type = 0;

    private ImageLoaderHandler m_image_handler = new ImageLoaderHandler();

    /**
     * Finished apps whose status is 3, most recently appended first; rebuilt on every getCount
     * with type 1.
     */
    private ArrayList<AppObject> unInstallList = new ArrayList<AppObject>();

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4; empty or failed icon URIs fall back to
     * R.drawable.icon.
     */
    private DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.icon)
            .showImageOnFail(R.drawable.icon)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    /**
     * Shared by every row, so the fade-in happens once per URI, not once per row.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public int getCount() {
        int num = 0;
        if (type == 0) {
            if (DataCenter.getInstance().getAppDownloadList() != null) {
                num = DataCenter.getInstance().getAppDownloadList().size();
            } else {
                num = 0;
            }

        } else if (type == 1) {
            finishListSize = DataCenter.getInstance().getAppFinishList().size();

            unInstallList.clear();
            // Walking backwards reverses the order: a finish list [A(3), B(5), C(3)] yields [C, A]
            // and a count of 2.
            for(int i = finishListSize - 1; i >= 0; i--) {
                AppObject appObject = DataCenter.getInstance().getAppFinishList().get(i);
                if (appObject.getAppStatus() == 3) {
                    unInstallList.add(appObject);
                }
            }
            num = unInstallList.size();

        } else {
            // Both a null and an empty update list give a count of 0.
            if (DataCenter.getInstance().getAppUpdateInfoList() != null && DataCenter.getInstance().getAppUpdateInfoList().size() != 0) {
                num = DataCenter.getInstance().getAppUpdateInfoList().size();
            } else {
                num = 0;
            }
        }

        return num;
    }

    @Override
    public Object getItem(int i) {
        AppObject appObj = null;
        if (type == 0) {
            // The index is mirrored, so the newest entry shows on top: with 5 downloads, position
            // 0 reads index 4 and position 4 reads index 0.
            appObj = DataCenter.getInstance().getAppDownloadList().get(DataCenter.getInstance().getAppDownloadList().size() - i - 1);
        } else if (type == 1) {
            // This list only holds data after getCount has run with type 1.
            appObj = unInstallList.get(i);
        } else {
            appObj = DataCenter.getInstance().getAppUpdateInfoList().get(i);
        }

        return appObj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A row is inflated only when no recycled view is offered; the holder caches the child
        // lookups for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_item_layout, null);
            holder = new ViewHolder();
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appSize = (TextView) convertView.findViewById(R.id.size_text_view);
            holder.speed = (TextView) convertView.findViewById(R.id.speed_text_view);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.appOpenButton = (TextView)convertView.findViewById(R.id.app_open_button);
            // This is set only when the row is first built; the binding below fetches the item for
            // the current position on every call.
            holder.appObj = (AppObject) getItem(position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppObject appObject = (AppObject) getItem(position);
        
        holder.appName.setText(appObject.getName());

        // The size is divided by 1000 overall, so 52430 shows as 52.43M.
        holder.appSize.setText(appObject.getSize() / 10 / 100.0 + "M");

        // Status 1 is the active download: a percent of 0.375 shows the downloading text plus 37%.
        if (appObject.getAppStatus() == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.speed.setText(convertView.getResources().getString(R.string.game_detail_page_downloading) + (int) (appObject.getPercent() * 100.0) + "%");
            holder.speed.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.speed.setVisibility(View.GONE);
        }

        // The progress is set even when the bar is hidden, so a recycled row never keeps an old
        // value.
        holder.progressBar.setProgress((int) (appObject.getPercent() * 100.0));
        
        Drawable drawable = null;
        // The status code picks the button icon and label: 0 download, 1 pause, 2 continue, 3
        // install, 4 update, 5 open.
        switch (appObject.getAppStatus()) {
            case 0:
                drawable = convertView.getResources().getDrawable(R.drawable.begin);
                holder.appOpenButton.setText(R.string.list_item_download);
                break;
            case 1:
                drawable = convertView.getResources().getDrawable(R.drawable.stop);
                holder.appOpenButton.setText(R.string.list_item_pause);
                break;
            case 2:
                drawable = convertView.getResources().getDrawable(R.drawable.restart);
                holder.appOpenButton.setText(R.string.list_item_continue);
                break;
            case 3:
                drawable = convertView.getResources().getDrawable(R.drawable.install);
                holder.appOpenButton.setText(R.string.list_item_install);
                break;
            case 4:
                drawable = convertView.getResources().getDrawable(R.drawable.update);
                holder.appOpenButton.setText(R.string.list_item_update);
                break;
            case 5:
                drawable = convertView.getResources().getDrawable(R.drawable.open);
                holder.appOpenButton.setText(R.string.list_item_open);
                break;
        }
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
        // intrinsic minimum first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.appOpenButton.setCompoundDrawables(null, drawable, null, null);

        // URLs without "http" are treated as relative and prefixed with Global.g_base_url. A null
        // URL skips the loader, so a recycled row keeps its previous image.
        if (appObject.getIconUrl() != null) {
            if (!appObject.getIconUrl().contains("http")) {
                ImageLoader.getInstance().displayImage(Global.g_base_url + appObject.getIconUrl(), holder.appIcon, iconOptions, animateFirstListener);
            } else {
                ImageLoader.getInstance().displayImage(appObject.getIconUrl(), holder.appIcon, iconOptions, animateFirstListener);
            }
        }
                
        // The tag carries the row's current AppObject, so the shared click logic acts on the right
        // app even after the view is recycled.
        holder.appOpenButton.setTag(appObject);
        holder.appOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppObject appObject = (AppObject)v.getTag();
                TextView btn = (TextView)v;

                MessageWithString msg = new MessageWithString();
                
                Drawable drawable;
                String path = appObject.getUrl();
                // The button is redrawn at once, before any status change arrives. Statuses 0, 2
                // and 4 switch it to pause and send BEGIN, 1 switches it to continue and sends
                // STOP, and 3 and 5 send OPEN without changing the button. The status itself is
                // not changed here, so the next getView shows whatever DataCenter then holds.
                switch (appObject.getAppStatus()) {
                    case 0:
                    case 2:
                    case 4:
                        drawable = v.getResources().getDrawable(R.drawable.stop);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btn.setCompoundDrawables(null, drawable, null, null);
                        btn.setText(R.string.list_item_pause);
                        msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
                        msg.setString(path);
                        MessageCenter.getInstance().sendMessage(msg);
                        break;
                    case 1:
                        drawable = v.getResources().getDrawable(R.drawable.restart);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btn.setCompoundDrawables(null, drawable, null, null);
                        btn.setText(R.string.list_item_continue);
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
                }
            }
        });

        return convertView;
    }


    /**
     * Holds the child views found once at inflation, so rebinding a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public TextView appSize;
        public TextView speed;
        public ProgressBar progressBar;
        public TextView appOpenButton;

        public AppObject appObj;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Synchronized and static, so all listener instances share one record of shown URIs;
         * nothing in this class ever removes entries.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful load of a URI fades in over 500 ms; later loads of the
                // same URI, such as cache hits while scrolling, appear directly.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
