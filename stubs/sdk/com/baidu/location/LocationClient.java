// Stand-in for the Baidu location client (a device): reports the position written in stubs/location.properties.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The setting file is stubs/location.properties under the working directory, or the file named by the system
 * property stub.location.file. Keys: latitude, longitude, radius, address, province, city, district. It is read
 * again for each fix. Fixes arrive on the main thread after start() and requestLocation(), and then every scan
 * span while started.
 */
public class LocationClient {
	/** A position found through the network. */
	static final int NETWORK_FIX = 161;
	/** No position: the setting file could not be read. */
	static final int NO_FIX = 0;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = readLocation(option.needAddress);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				mainHandler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			scheduleFix();
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(fix);
	}

	/** 0 when a fix is on its way, 1 when the client is not started, 2 when nobody listens. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		if (listeners.isEmpty()) {
			return 2;
		}
		scheduleFix();
		return 0;
	}

	private void scheduleFix() {
		mainHandler.removeCallbacks(fix);
		mainHandler.post(fix);
	}

	private static BDLocation readLocation(boolean withAddress) {
		BDLocation location = new BDLocation();
		location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		location.locType = NO_FIX;
		String path = System.getProperty("stub.location.file", "stubs/location.properties");
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			p.load(in);
			location.latitude = Double.parseDouble(p.getProperty("latitude").trim());
			location.longitude = Double.parseDouble(p.getProperty("longitude").trim());
			location.radius = Float.parseFloat(p.getProperty("radius", "0").trim());
			location.locType = NETWORK_FIX;
			if (withAddress) {
				location.addrStr = p.getProperty("address");
				location.province = p.getProperty("province");
				location.city = p.getProperty("city");
				location.district = p.getProperty("district");
			}
		} catch (Exception e) {
			Log.e("LocationClient", "no position: cannot read " + path + ": " + e);
			location.latitude = 0;
			location.longitude = 0;
		}
		return location;
	}
}
