/*
 * Fragment that inflates the main layout and, once its activity exists, configures the shared
 * image loader's fallback bitmap and on-disk icon cache folder; as a message listener, it removes
 * itself from the message center when its view is destroyed.
 */
package com.ellemex.gamecenter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellemex.imageloader.DDImageCenter;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;

import exception.logcatch.LogTools;

public class CopyOfMainFragent extends Fragment implements MessageListenerDelegate {

	public CopyOfMainFragent() {
		super();
		LogTools.Logv("main", "AndroidFragment init");
	}

	@Override
	public void onAttach(Activity activity) {
		LogTools.Logv("main", "onAttach");
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogTools.Logv("main", "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here would add it twice.
		View view = inflater.inflate(R.layout.main_fragent_layout, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogTools.Logv("main", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// This runs here and not in the constructor because getResources needs an attached
		// activity; both settings go on the process-wide singleton, so every later image load uses
		// them.
		DDImageCenter.getInstance().setDefaultImage(BitmapFactory.decodeResource(getResources(), R.drawable.default_icon));
		DDImageCenter.getInstance().setImageRootFolder(Environment.getExternalStorageDirectory().getPath() + "/gamecenter_cache/icon");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		MessageCenter.getInstance().removeListener(this);
		super.onDestroyView();
	}

	public void onListenerExit(){ }

	@Override
	public void getMessage(BaseMessage message) {
		if (message.getMsgId().equals("")) {

		}
	}

}
