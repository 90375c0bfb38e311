/*
 * Constructing the dialog shows it immediately as a title-less, full-bleed waiting dialog that the
 * back key and outside touches cannot close.
 */
package com.ellemex.gamecenter.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ellemex.gamecenter.R;

public class WaitingAlertDialog extends AlertDialog {
	public WaitingAlertDialog(Context context) {
		super(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.waiting_alert_layout, null); 
        
        // Returning true for KEYCODE_BACK consumes the key so the dialog ignores it, while every
        // other key falls through to normal handling.
        this.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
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
        // This runs before show() because window features cannot be requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setInverseBackgroundForced(true);
        this.setView(view, 0, 0, 0, 0);
        // Any exception from show() is swallowed, which leaves the dialog built but not shown.
        try{
        	this.show();
        }catch(Exception e){
        }
	}

}
