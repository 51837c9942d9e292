package com.torvarex.genredohouse.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager of MatrixImageViews that does not swipe pages while one of them drags its image.
 */
public class AlbumViewPager extends ViewPager implements MatrixImageView.OnMovingListener {

	private boolean childMoving = false;

	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void startDrag() {
		childMoving = true;
	}

	@Override
	public void stopDrag() {
		childMoving = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (childMoving) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
