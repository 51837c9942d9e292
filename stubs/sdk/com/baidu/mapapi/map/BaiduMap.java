// Stand-in for the Baidu map controller: keeps overlays, the popup and the map status, and tells the listeners; draws no map.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	final List<Overlay> overlays = new ArrayList<Overlay>();
	InfoWindow infoWindow;
	private final MapView view;
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12;
	private float maxZoom = 21;
	private float minZoom = 3;
	private OnMapStatusChangeListener statusListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		if (window.view.getParent() instanceof ViewGroup) {
			((ViewGroup) window.view.getParent()).removeView(window.view);
		}
		view.addView(window.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public MapStatus getMapStatus() {
		return new MapStatus(target, zoom, bounds());
	}

	public void setMapStatus(MapStatusUpdate update) {
		apply(update.status);
	}

	/** There is no drawing to animate: the status is applied at once, like setMapStatus. */
	public void animateMapStatus(MapStatusUpdate update) {
		apply(update.status);
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		zoom = clampZoom(zoom);
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	private void apply(MapStatus status) {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(getMapStatus());
		}
		if (status.target != null) {
			target = status.target;
		}
		if (!Float.isNaN(status.zoom)) {
			zoom = clampZoom(status.zoom);
		}
		view.requestLayout();
		if (statusListener != null) {
			MapStatus now = getMapStatus();
			statusListener.onMapStatusChange(now);
			statusListener.onMapStatusChangeFinish(now);
		}
	}

	private float clampZoom(float z) {
		return Math.max(minZoom, Math.min(maxZoom, z));
	}

	/** Half the visible width is 360 / 2^zoom degrees of longitude; the height follows the view's shape. */
	private LatLngBounds bounds() {
		double halfLng = 360 / Math.pow(2, zoom);
		double halfLat = halfLng * aspect();
		return new LatLngBounds(new LatLng(target.latitude + halfLat, target.longitude + halfLng),
				new LatLng(target.latitude - halfLat, target.longitude - halfLng));
	}

	private double aspect() {
		return view.getWidth() > 0 && view.getHeight() > 0 ? (double) view.getHeight() / view.getWidth() : 1;
	}

	/** The point of the view where a position lies: {x, y}. */
	float[] toScreen(LatLng pos) {
		// Latitude is spread evenly over the view's height here, while the real map draws a
		// Mercator projection, so away from the centre a position lands at other pixels than it
		// would on the real map.
		LatLngBounds b = bounds();
		float x = (float) (view.getWidth() * (pos.longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude));
		float y = (float) (view.getHeight() * (b.northeast.latitude - pos.latitude) / (b.northeast.latitude - b.southwest.latitude));
		return new float[] { x, y };
	}

	/** A tap on the view: the topmost marker within slop pixels gets the marker click, else the map gets it. */
	void tap(float x, float y, float slop) {
		// Markers are not drawn on the placeholder, so a tap hits a marker when it falls within
		// slop pixels of the marker's point, not on its icon image as on the real map; drags and
		// pinches never move the map here.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof Marker) {
				Marker marker = (Marker) overlays.get(i);
				float[] p = toScreen(marker.position);
				if (Math.hypot(p[0] - x, p[1] - y) <= slop) {
					if (markerClickListener != null) {
						markerClickListener.onMarkerClick(marker);
					}
					return;
				}
			}
		}
		if (mapClickListener != null && view.getWidth() > 0 && view.getHeight() > 0) {
			LatLngBounds b = bounds();
			double lng = b.southwest.longitude + (b.northeast.longitude - b.southwest.longitude) * x / view.getWidth();
			double lat = b.northeast.latitude - (b.northeast.latitude - b.southwest.latitude) * y / view.getHeight();
			mapClickListener.onMapClick(new LatLng(lat, lng));
		}
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng position);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
