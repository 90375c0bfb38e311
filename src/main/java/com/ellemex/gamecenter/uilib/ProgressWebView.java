/*
 * Adds a public horizontal ProgressBar child to the WebView, ranging from 0 to 100.
 */
package com.ellemex.gamecenter.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的WebView，进度由调用者的WebChromeClient设置
 */
public class ProgressWebView extends WebView {

	public ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		// WebView's LayoutParams take x and y, so the bar sits at the top left, full width and 3
		// dp tall.
		progressbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 3), 0, 0));
		addView(progressbar);
	}
}
