/*
 * Stand-in for com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar (Pascal Welsch's progress ring),
 * which cannot be had here. Written from the app's caller (RockFragent); not the original library.
 */
package com.pascalwelsch.holocircularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {

	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mProgress = 0f;
	private int mWheelSize;
	private boolean mThumbEnabled = true;
	private boolean mMarkerEnabled = true;

	public HoloCircularProgressBar(Context context) {
		this(context, null);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		// attrs reach only View here; the library's own view also reads its custom XML attributes
		// (colours, stroke width, thumb and marker) from them, so such XML settings are ignored
		// and the defaults set below apply.
		super(context, attrs, defStyle);
		mWheelSize = (int) (10 * context.getResources().getDisplayMetrics().density);
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setColor(0xffd3d3d3);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setColor(0xff33b5e5);
		mThumbPaint.setStyle(Paint.Style.FILL);
	}

	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgressColor(int color) {
		mProgressPaint.setColor(color);
		invalidate();
	}

	public void setProgressBackgroundColor(int color) {
		mBackgroundPaint.setColor(color);
		invalidate();
	}

	public void setWheelSize(int size) {
		mWheelSize = size;
		invalidate();
	}

	public void setThumbEnabled(boolean enabled) {
		mThumbEnabled = enabled;
		invalidate();
	}

	public void setMarkerEnabled(boolean enabled) {
		mMarkerEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float radius = (Math.min(w, h) - mWheelSize) / 2f;
		if (radius <= 0) {
			return;
		}
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mBackgroundPaint.setStrokeWidth(mWheelSize);
		mProgressPaint.setStrokeWidth(mWheelSize);
		canvas.drawArc(mRect, 0, 360, false, mBackgroundPaint);
		canvas.drawArc(mRect, -90, 360 * mProgress, false, mProgressPaint);
		if (mMarkerEnabled) {
			canvas.drawLine(cx, cy - radius - mWheelSize / 2f, cx, cy - radius + mWheelSize / 2f, mProgressPaint);
		}
		if (mThumbEnabled) {
			double angle = Math.toRadians(360 * mProgress - 90);
			mThumbPaint.setColor(mProgressPaint.getColor());
			canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
					mWheelSize, mThumbPaint);
		}
	}
}
