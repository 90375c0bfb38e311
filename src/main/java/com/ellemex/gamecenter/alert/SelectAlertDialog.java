/*
 * Builds and immediately shows a dialog with three selectable buttons, marking the one at
 * idx_select as active. The constructor inflates the layout, wires each button to dismiss the
 * dialog and send an MSG_GC_CTRL_CHANGE message carrying its index, and sets the matching point
 * image, so creating the object is all a caller needs to do.
 */
package com.ellemex.gamecenter.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellemex.gamecenter.R;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithInt;

public class SelectAlertDialog extends AlertDialog{
	/**
	 * btn_idx and point_idx are paired by position, and the loop reads indices 0 to 2, so both
	 * need at least three entries.
	 */
	private int[] btn_idx = {R.id.btn_0,R.id.btn_1,R.id.btn_2};
	private int[] point_idx = {R.id.point_0,R.id.point_1,R.id.point_2};
	
	public SelectAlertDialog(Context context, int idx_select) {
		super(context);
		
        View view = LayoutInflater.from(context).inflate(R.layout.selecter_alert_layout, null); 
        this.setView(view);
        
        // Back still dismisses the dialog even though it is not cancelable; every other key is
        // passed on.
        this.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    dialog.dismiss();
                    return true;
                default:
                    return false;
                }
            }
        });
        this.setCancelable(false);
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
        
        for(int i=0;i<3;i++){
        	RelativeLayout btn = (RelativeLayout) view.findViewById(btn_idx[i]);
        	// The tag carries the loop index to the click handler, so buttons send 0, 1 or 2
        	// without the listener capturing i.
        	btn.setTag(i);
        	btn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				SelectAlertDialog.this.dismiss();
    				MessageWithInt msg = new MessageWithInt();
    				msg.setMsgId("MSG_GC_CTRL_CHANGE");
    				msg.setInt((Integer)arg0.getTag());
    				MessageCenter.getInstance().sendMessage(msg);
    			}
    		});
        	ImageView pointView = (ImageView)view.findViewById(point_idx[i]);
        	// An idx_select outside 0 to 2 leaves every point in the normal state.
        	if(i==idx_select){
        		pointView.setBackgroundResource(R.drawable.exchangewindow_active_03);
        	}else{
        		pointView.setBackgroundResource(R.drawable.exchangewindow_normal_03);
        	}
        }
      
        
        this.setInverseBackgroundForced(true);
        // Shown from the constructor, so no separate show call is needed.
        this.show();
	}

}
