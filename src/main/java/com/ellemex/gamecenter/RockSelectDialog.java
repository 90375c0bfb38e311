/*
 * Shows a confirmation dialog for one game object, with its icon, its name, and cancel and confirm
 * buttons. Each button and the back key report the choice through the shared MessageCenter as an
 * integer message with id MSG_GC_CTRL_ROCK_SELECT: 0 for cancel or back, 1 for confirm. Confirm
 * also posts a download-begin message carrying the game's URL. The game object is supplied at
 * construction and first read in onCreate.
 */
package com.ellemex.gamecenter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageWithInt;
import com.ellemex.message.lib.MessageWithString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RockSelectDialog extends Dialog {
    ImageView mIcon;
    TextView mTitle;
    Button mCancel;
    Button mConfirm;
    /**
     * Set once in the constructor. It is dereferenced without a null check in onCreate and in the
     * confirm handler.
     */
    AppObject mRockGame;

    public RockSelectDialog(Context context, AppObject rockGame) {
        super(context);
        mRockGame = rockGame;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rock_select);
        // Outside taps cannot close the dialog, which leaves the buttons and the back key as the
        // user's ways to end it.
        setCanceledOnTouchOutside(false);
        mCancel = (Button) findViewById(R.id.alert_btn_left);
        mConfirm = (Button) findViewById(R.id.alert_btn_right);
        mIcon = (ImageView) findViewById(R.id.rock_icon);
        mTitle = (TextView) findViewById(R.id.rock_game);

        // With both caches off, the icon is fetched again each time the dialog is created. RGB_565
        // drops alpha and uses 2 bytes per pixel.
        DisplayImageOptions icon_options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        if (!mRockGame.getIconUrl().contains("http")) {
            ImageLoader.getInstance().displayImage(Global.g_base_url + mRockGame.getIconUrl(), mIcon, icon_options);
        } else {
            ImageLoader.getInstance().displayImage(mRockGame.getIconUrl(), mIcon, icon_options);
        }

        mTitle.setText(mRockGame.getName());

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports a decline (0) before dismissing.
                MessageWithInt messageWithInt = new MessageWithInt();
                messageWithInt.setMsgId("MSG_GC_CTRL_ROCK_SELECT");
                messageWithInt.setInt(0);
                MessageCenter.getInstance().sendMessage(messageWithInt);
                dismiss();
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = mRockGame.getUrl();
                // The download-begin message is sent before the select message, so listeners
                // receive the download request ahead of the confirmation value 1.
                MessageWithString msg = new MessageWithString();
                msg.setMsgId("MSG_GC_CTRL_DOWNLAD_BEGIN");
                msg.setString(path);
                MessageCenter.getInstance().sendMessage(msg);

                MessageWithInt messageWithInt = new MessageWithInt();
                messageWithInt.setMsgId("MSG_GC_CTRL_ROCK_SELECT");
                messageWithInt.setInt(1);
                MessageCenter.getInstance().sendMessage(messageWithInt);
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        MessageWithInt messageWithInt = new MessageWithInt();
        messageWithInt.setMsgId("MSG_GC_CTRL_ROCK_SELECT");
        messageWithInt.setInt(0);
        MessageCenter.getInstance().sendMessage(messageWithInt);
        // The decline message goes out first. Then super cancels the dialog if it is cancelable.
        super.onBackPressed();
    }
}
