/*
 * List adapter that shows the gifts of one game, one per row. The constructor copies the gifts
 * with a matching game id out of DataCenter's gift list once, so later changes to that list are
 * not reflected. Each row loads its game icon through Universal Image Loader with shared options;
 * a static listener fades in each image URI the first time it loads. The exchange button sends
 * MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP with the row's gift, for whatever listens on MessageCenter to
 * handle.
 */
package com.ellemex.gamecenter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.imageloader.ImageLoaderHandler;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithObject;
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

public class GiftListAdapterInGameDetail extends BaseAdapter {
	
	private ArrayList<GiftObject> m_single_game_gift_list;
	private ImageLoaderHandler m_image_handler;
	
	private GiftObject m_now_selected;
	private DisplayImageOptions iconOptions;
    private ImageLoadingListener animateFirstListener;
    
    private String gameId;
	
	public GiftListAdapterInGameDetail(String gameId)
	{
		m_image_handler = new ImageLoaderHandler();
		m_single_game_gift_list = new ArrayList<GiftObject>();
		this.gameId = gameId;
		
		ArrayList<GiftObject> gift_list = DataCenter.getInstance().getGiftList();
		for(int i = 0; i < gift_list.size(); i++)
		{
			// gameId must be non-null, or equals throws; gifts whose own game id is null simply do
			// not match.
			if(gameId.equals(gift_list.get(i).getGameId()))
			{
				m_single_game_gift_list.add(gift_list.get(i));
			}
		}
		
		// Icons are cached in memory and on disk and decoded as RGB_565; the app icon is shown for
		// an empty or failed URI.
		iconOptions = new DisplayImageOptions.Builder()
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
		.showImageForEmptyUri(R.drawable.icon)
		.showImageOnFail(R.drawable.icon)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	
		// One listener instance serves every row of this adapter.
		animateFirstListener = new AnimateFirstDisplayListener();
		
	}

	@Override
	public int getCount() {

			// Fixed at the number of gifts filtered in the constructor.
			return m_single_game_gift_list.size();
		
		
	}

	@Override
	public Object getItem(int position) {

			// getItem always returns null and getItemId always returns 0, so row data is taken
			// only from the filtered list in getView.
			return null;
		
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The position indexes the filtered list directly.
		GiftObject giftObj = m_single_game_gift_list.get(position);
		AppObject appObj = giftObj.getGameObj();
		
		
		
		// A new holder is allocated on every call, but it is replaced by the cached one when the
		// view is recycled.
		ViewHolder holder = new ViewHolder();
		if(convertView==null){
			
	        convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_item_in_game_detail_list, null);
						
			holder.gift_icon = (ImageView)convertView.findViewById(R.id.gift_icon);
			holder.gift_name = (TextView)convertView.findViewById(R.id.gift_name);
			holder.need_point = (TextView)convertView.findViewById(R.id.need_point);
			holder.gift_content = (TextView)convertView.findViewById(R.id.gift_content);
			holder.left_num = (TextView)convertView.findViewById(R.id.left_num);
			holder.exchange_btn = (Button)convertView.findViewById(R.id.exchange_btn);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

        
        // Relative icon URLs (no "http") are prefixed with Global.g_base_url.
        if(!appObj.getIconUrl().contains("http"))
		{
			ImageLoader.getInstance().displayImage(Global.g_base_url + appObj.getIconUrl(),holder.gift_icon, 
					iconOptions,animateFirstListener);
		}
		else
		{
			ImageLoader.getInstance().displayImage(appObj.getIconUrl(),holder.gift_icon,
					iconOptions,animateFirstListener);
		}
		
        holder.gift_name.setText(giftObj.getKeyName());
        holder.need_point.setText("所需积分：" + giftObj.getKeyPoint());
        holder.left_num.setText("库存：" + giftObj.getLeftCount() + "/" + giftObj.getTotalCount());
        holder.gift_content.setText(giftObj.getKeyDes());
        // The tag lets the listener read the gift at click time, so a recycled row sends its
        // current gift.
        holder.exchange_btn.setTag(giftObj);
        holder.exchange_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	m_now_selected = (GiftObject)v.getTag();	
        		
            	// The null check skips the message when the button has no gift tag.
            	if(m_now_selected != null)
            	{
            		MessageWithObject msg = new MessageWithObject();
                	msg.setMsgId("MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP");
                	msg.setObject(m_now_selected);
                	MessageCenter.getInstance().sendMessage(msg);
            	}
            	
            }
        });
		
		return convertView;
	}
	
	class ViewHolder
	{
		public ImageView gift_icon;
		public TextView gift_name;
		public TextView need_point;
		public TextView gift_content;
		public TextView left_num;
		public TextView use_time;
		public TextView use_way;
		public Button exchange_btn;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so all instances and the loader's threads share it; entries are
		 * only ever added, never removed.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI already in the list is shown without animation, so each URI fades in at
				// most once per process.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
}
