/*
 * Binds a Handler to the main looper, so its work runs on the UI thread whatever thread creates
 * it.
 */
package com.ellemex.imageloader;

import android.os.Handler;
import android.os.Looper;

public class ImageLoaderHandler extends Handler {

	public ImageLoaderHandler() {
		super(Looper.getMainLooper());
	}
}
