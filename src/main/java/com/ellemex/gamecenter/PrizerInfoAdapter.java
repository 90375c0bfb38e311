/*
 * Feeds a list of lottery winners to a list widget as if it were endless. It reports
 * Integer.MAX_VALUE rows whenever the list is non-empty and wraps each position back into the list
 * with a modulo, so scrolling cycles through the winners. getView reuses row views through a
 * ViewHolder stored in the view's tag, and it masks the middle of 11-character phone numbers.
 */
package com.ellemex.gamecenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellemex.gamecenter.net.LotteryObject;

import java.util.ArrayList;

public class PrizerInfoAdapter  extends BaseAdapter {

	private ArrayList<LotteryObject>objList = null;
	
	public PrizerInfoAdapter(ArrayList<LotteryObject> objList){
		// Keeps the caller's list by reference, so later changes to it are seen on the next call.
		this.objList = objList;
	}
	
    @Override
    public int getCount() {
        // With 3 winners, position 7 becomes 7 % 3 = 1, the second winner, so the same three rows
        // repeat without end.
        return objList.size() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return  objList.size() == 0 ? objList.get(position % 1) : objList.get(position % objList.size());
    }

    @Override
    public long getItemId(int position) {
        return  objList.size() == 0 ? position % 1 : position % objList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A fresh holder is built on every call but is thrown away on the recycle path, where the
    	// one saved in the tag is used instead.
    	ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            // Inflates without a parent, so the row is not attached here; the list widget adds the
            // returned view itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prizer_info , null);
            viewHolder.prize_name = (TextView) convertView.findViewById(R.id.prize_name);
            viewHolder.prizer_phone = (TextView) convertView.findViewById(R.id.prizer_phone);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

        LotteryObject lotObj = objList.size() == 0 ? objList.get(position % 1) : objList.get(position % objList.size());
        viewHolder.prize_name.setText(lotObj.getLotteryName());
        String phone = lotObj.getPrizerPhone();
    	// For "13812345678", substring(0,3) gives "138" and substring(7) gives "5678", so the row
    	// shows "138****5678". Numbers of any other length are shown unmasked.
    	if (lotObj.getPrizerPhone().length() == 11) {
    		String before = phone.substring(0, 3);
    		String after = phone.substring(7);
    		phone = before + "****" + after;
		}
        viewHolder.prizer_phone.setText(phone);
        
        return convertView;
    }
    
    class ViewHolder {
        TextView prize_name;
        TextView prizer_phone;
    }
}
