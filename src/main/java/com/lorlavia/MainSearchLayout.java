/*
 * A LinearLayout that inflates R.layout.main into itself and records the current time in OldTime
 * during measuring.
 */
package com.lorlavia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MainSearchLayout extends LinearLayout {
	public long OldTime = 0;
	public MainSearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater.inflate(R.layout.main, this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("MMSmeg", "Handling Keyboard Window shown");
		// OldTime only advances once more than 500 ms have passed since the last recorded time, so
		// a burst of measure passes keeps the first timestamp.
		if (System.currentTimeMillis() - OldTime > 500) {
			OldTime = System.currentTimeMillis();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
