/*
 * Fetches the device's position once and publishes it through static fields on App. onStartCommand
 * starts a short thread that posts message 1 to mHandler. If App already holds non-zero
 * coordinates and a non-empty locality name, the handler stops the service at once; otherwise it
 * registers one listener with both the GPS and network providers. The first fix is written to App,
 * starts a reverse-geocoding LocationTask and stops the service, and onDestroy then removes the
 * location updates.
 */
package com.solravik.room;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solravik.App;
import com.solravik.baidumap.ReverseGeocodeParser;
import com.solravik.util.Utility;

public class LocationService extends Service {
	
	private static final String TAG = "LocationService";
	private Location mLocation;
	private CurrentLocationListener mLocationListener = new CurrentLocationListener();
	private LocationManager mLocationManager; // 位置更新服务，这是一个系统服务
	private ReverseGeocodeParser geocoderParser;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Utility.log(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The manager must be set before message 1 is handled, since initCurrentLocation calls it.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		new Thread() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (App.myLatitude != 0 && App.myLongitude != 0 && !App.localityName.equals("")) {
					LocationService.this.stopSelf();
				} else {
					initCurrentLocation();
				}
				break;
			}
		}
	};

	private void initCurrentLocation() {
		// Zero time and distance minimums mean any fix is delivered; whichever provider reports
		// first wins, because the listener stops the service on its first non-null location.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, mLocationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utility.log("LocationService", "onDestroy");

		try {
			// onDestroy can run before onStartCommand has set mLocationManager.
			if (mLocationManager != null && mLocationListener != null) {
				mLocationManager.removeUpdates(mLocationListener);
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private class CurrentLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			// Kept in a field because LocationTask reads these coordinates later on a background
			// thread.
			mLocation = location;
			if (mLocation != null) {
				App.myLatitude = mLocation.getLatitude();
				App.myLongitude = mLocation.getLongitude();
				new LocationTask().execute();
				
				// Stopping here does not cancel the geocoding task started above; it keeps running
				// after onDestroy has removed the updates.
				LocationService.this.stopSelf();
				
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}
	
	public class LocationTask extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... arg0) {
			geocoderParser = new ReverseGeocodeParser();
			geocoderParser.reverseGeocode(mLocation.getLatitude(), mLocation.getLongitude());
			App.localityAddress = geocoderParser.gerLocalityAddress().trim();
			App.localityName = geocoderParser.getLocalityName().trim();
			System.out.println(App.myLatitude + "=======" + App.myLongitude + "=======" + App.localityName);
			return null;
		}
	}

}
