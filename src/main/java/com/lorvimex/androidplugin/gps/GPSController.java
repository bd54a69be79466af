package com.lorvimex.androidplugin.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Follows the device's location: init asks for updates from the GPS (or the network) provider at
 * most every minTime ms and minDistance m, and the latest one is kept in location.
 */
public class GPSController implements LocationListener {
	private Activity activity;
	public Location location;

	public GPSController(Activity activity) {
		this.activity = activity;
	}

	public void init(boolean useGPS, long minTime, float minDistance) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(useGPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}
}
