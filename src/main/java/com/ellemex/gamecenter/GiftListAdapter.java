/*
 * List adapter that lays out gifts three to a row, with one footer row after them. The static type
 * field switches the layout: when it is 0, the gift rows are followed by the footer (view type 1),
 * which shows an end-of-list text once DataCenter reports the last page or fewer than 10 gifts are
 * loaded. For any other type value, there are two rows of a single view type, and getView fills no
 * cells. A cell whose gift is in stock gets an active exchange button; clicking it sends
 * MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP with that gift. Empty cells show a locked placeholder.
 */
package com.ellemex.gamecenter;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellemex.gamecenter.datautil.DataCenter;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.imageloader.ImageLoaderHandler;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import exception.logcatch.LogTools;

import java.util.ArrayList;

public class GiftListAdapter extends BaseAdapter {

	/**
	 * Three parallel arrays; index i (0 to 2) refers to the same cell of a row.
	 */
	class ViewHolder
	{
		public ImageView[] icon;
		public TextView[] name;
		public TextView[] count;
		public TextView[] needPoint;
		public Button[] exchange;
	}
	/**
	 * Static, so it is shared by every instance, and the constructor's reset to 0 affects all of
	 * them; getCount, getViewTypeCount and getItemViewType all read it.
	 */
	public static int type = 0;
	private ArrayList<GiftObject> m_gift_list;
	private ImageLoaderHandler m_image_handler;
	
	/**
	 * Holds the gift from the last exchange-button click.
	 */
	private GiftObject m_now_selected;
	
	public GiftListAdapter(ArrayList<GiftObject> gift_list)
	{
		m_gift_list = gift_list;
		setImageHandler(new ImageLoaderHandler());
		
		type = 0;
	}

	@Override
	public int getCount() {
		// Rounds the gift count up to whole rows and adds the footer: 7 gifts give 7/3+1 = 3 rows
		// plus the footer, so 4; 6 gifts give 2+1 = 3; 0 gifts give only the footer, 1.
		int row_count;
		if(type == 0)
		{
			if((m_gift_list.size() % 3) > 0)
			{
				row_count = m_gift_list.size() / 3 + 1;
			}
			else
			{
				row_count = m_gift_list.size() / 3;
			}
			return row_count + 1;
		}
		else
		{
			return 2;
		}
		
	}

	@Override
	public Object getItem(int position) {
		if(position >= 0 && position < (getCount() - 1))
		{
			return m_gift_list.get(position);
		}
		else
		{
			return null;
		}
		
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Type 1 is the footer row; it exists only when type is 0.
		if(getItemViewType(position) == 1)
		{
			if(convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_more_item_layout, null);
			}
			boolean is_last = DataCenter.getInstance().isGiftListLast();
			
			// If neither condition holds, the footer keeps the loading look from its layout.
			if(is_last || m_gift_list.size() < 10)
			{

				if(convertView.findViewById(R.id.loading_bar) == null)
				{
					
				}
				// Assumes the footer layout contains loading_bar; otherwise this throws
				// NullPointerException.
				convertView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.tip)).setText(R.string.gift_list_end);
			}
			
		}
		else
		{
			ViewHolder holder;
			// On a fresh row, inflate the three-cell layout and cache every cell's views in the
			// holder, so findViewById runs only once per view.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_layout, null);
				holder = new ViewHolder();
				holder.icon = new ImageView[3];
				holder.name = new TextView[3];
				holder.count = new TextView[3];
				holder.needPoint = new TextView[3];
				holder.exchange = new Button[3];
				
				RelativeLayout cell[] = new RelativeLayout[3];
				for(int i = 0; i < 3; i++)
				{
					// Relies on the ids table_cell_1, table_cell_1+1 and table_cell_1+2 being the
					// three cells.
					cell[i] = (RelativeLayout)convertView.findViewById(R.id.table_cell_1 + i);
			
					holder.icon[i] = (ImageView)cell[i].findViewById(R.id.icon);
					holder.name[i] = (TextView)cell[i].findViewById(R.id.name);
					holder.count[i] = (TextView)cell[i].findViewById(R.id.count);
					holder.needPoint[i] = (TextView)cell[i].findViewById(R.id.need_point);
					holder.exchange[i] = (Button)cell[i].findViewById(R.id.exchange);
					
				}
				convertView.setTag(holder);
			}
			else
			{
				
				// A recycled view with no tag gets its holder rebuilt; a missing cell is logged
				// and its slots stay null.
				holder = (ViewHolder) convertView.getTag();
				if(holder == null)
				{
					Log.w("main", "***** GiftListAdapter holder == null after holder = convertView.gettag()");
					holder = new ViewHolder();
					holder.icon = new ImageView[3];
					holder.name = new TextView[3];
					holder.count = new TextView[3];
					holder.needPoint = new TextView[3];
					holder.exchange = new Button[3];
					
					RelativeLayout cell[] = new RelativeLayout[3];
					for(int i = 0; i < 3; i++)
					{
						cell[i] = (RelativeLayout)convertView.findViewById(R.id.table_cell_1 + i);
						if(cell[i] != null)
						{
							holder.icon[i] = (ImageView)cell[i].findViewById(R.id.icon);
							holder.name[i] = (TextView)cell[i].findViewById(R.id.name);
							holder.count[i] = (TextView)cell[i].findViewById(R.id.count);
							holder.needPoint[i] = (TextView)cell[i].findViewById(R.id.need_point);
							holder.exchange[i] = (Button)cell[i].findViewById(R.id.exchange);
							
						}
						else
						{
							LogTools.Loge("Error","GiftListAdapter cell[i] == null");
						}

					}
					convertView.setTag(holder);
				}
				
			}
			
			
			
			
			
			// The cells are filled only when type is 0; otherwise recycled cells keep whatever
			// they showed before.
			for(int i = 0; i < 3; i++)
			{
				
				if(type == 0)
				{
					GiftObject gift = null;
					// Row position p, cell i maps to gift index p*3+i; for example, row 2, cell 1
					// is gift 7. An index past the end leaves gift null, giving the placeholder.
					if(position * 3 + i < m_gift_list.size())
					{
						gift = m_gift_list.get(position * 3 + i);
					}
					
					if(gift != null)
					{
						AppObject appObject = gift.getGameObj();
						// URLs without "http" are treated as relative and prefixed with
						// Global.g_base_url.
						if(!appObject.getIconUrl().contains("http"))
						{
							ImageLoader.getInstance().displayImage(Global.g_base_url + appObject.getIconUrl(),holder.icon[i]);
						}
						else
						{
							ImageLoader.getInstance().displayImage(appObject.getIconUrl(),holder.icon[i]);
						}
						
						holder.name[i].setVisibility(View.VISIBLE);
						holder.count[i].setVisibility(View.VISIBLE);
						
						holder.name[i].setText(gift.getKeyName());
						holder.count[i].setText(convertView.getResources().getString(R.string.point_shop_remainder) + gift.getLeftCount() + "/" + gift.getTotalCount());
						holder.needPoint[i].setText(convertView.getResources().getString(R.string.point_shop_point) + gift.getKeyPoint());
						
						// Padding is saved because setBackgroundResource can replace it with the
						// drawable's padding; it is restored after the background change.
						int left = holder.exchange[i].getPaddingLeft();
						int right = holder.exchange[i].getPaddingRight();
						int top = holder.exchange[i].getPaddingTop();
						int bottom = holder.exchange[i].getPaddingBottom();
						
						
						// Only a positive remaining count makes the button active; otherwise the
						// listener is cleared so a recycled button keeps no stale click action.
						if(gift.getLeftCount() > 0)
						{
							holder.exchange[i].setBackgroundResource(R.drawable.exchange_active_btn);
							holder.exchange[i].setOnClickListener( new android.view.View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                        	// The gift is read from the button's tag at click time, not
		                        	// captured, so a recycled button sends the gift it shows now.
		                        	m_now_selected = (GiftObject)v.getTag();	
		                    		
		                        	MessageWithObject msg = new MessageWithObject();
		                        	msg.setMsgId("MSG_GC_CTRL_SHOW_EXCHANGE_GIFT_TIP");
		                        	msg.setObject(m_now_selected);
		                        	MessageCenter.getInstance().sendMessage(msg);
		                        }
			                });
						}
						else
						{
							holder.exchange[i].setBackgroundResource(R.drawable.exchange_lock_btn);
							holder.exchange[i].setOnClickListener(null);
						}
						
						holder.exchange[i].setPadding(left, top, right, bottom);

						
						holder.exchange[i].setTag(gift);
						
					}
					else
					{
						
						// The lock icon is decoded from resources on every bind of an empty cell.
						holder.icon[i].setImageBitmap(BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.lock_icon));
						holder.name[i].setText(R.string.point_shop_blank_title);
						holder.count[i].setText(convertView.getResources().getString(R.string.point_shop_remainder) + 0);
						holder.needPoint[i].setText(convertView.getResources().getString(R.string.point_shop_point)+0);
						
						int left = holder.exchange[i].getPaddingLeft();
						int right = holder.exchange[i].getPaddingRight();
						int top = holder.exchange[i].getPaddingTop();
						int bottom = holder.exchange[i].getPaddingBottom();
						
						
						holder.exchange[i].setBackgroundResource(R.drawable.exchange_lock_btn);
						holder.exchange[i].setOnClickListener(null);
						
						holder.exchange[i].setPadding(left, top, right, bottom);
					}
					
					
				}
			}
		}
		
		return convertView;
	}
	
	

	public ImageLoaderHandler getImageHandler() {
		return m_image_handler;
	}

	public void setImageHandler(ImageLoaderHandler m_image_handler) {
		this.m_image_handler = m_image_handler;
	}

	@Override
	public int getViewTypeCount()
	{
		if(type == 0)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
	
	public int getItemViewType(int position) {
		  // Only the final position is the footer, and only in type 0.
		  if(type == 0 && position == (getCount() - 1)){
		    return 1;
		  }else{
		    return 0;
		  }
		 }
	
	public void resetOnClickListener()
	{
		
	}
}
