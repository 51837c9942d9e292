// Stand-in for the Baidu map view: no renderer can be had, so it is a solid placeholder colour that holds the popup and takes taps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private static final int PLACEHOLDER_COLOR = 0xFFE6E1D3;
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(PLACEHOLDER_COLOR);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** No scale bar or zoom buttons are drawn on the placeholder. */
	public void showScaleControl(boolean show) {
	}

	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			map.tap(event.getX(), event.getY(), 24 * getResources().getDisplayMetrics().density);
		}
		return true;
	}

	/** The popup stands centred over its position, its bottom yOffset pixels above it. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null && window.view.getParent() == this) {
			float[] p = map.toScreen(window.position);
			int w = window.view.getMeasuredWidth();
			int h = window.view.getMeasuredHeight();
			int l = (int) p[0] - w / 2;
			int t = (int) p[1] - window.yOffset - h;
			window.view.layout(l, t, l + w, t + h);
		}
	}
}
