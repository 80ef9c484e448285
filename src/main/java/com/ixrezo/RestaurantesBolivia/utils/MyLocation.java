package com.ixrezo.RestaurantesBolivia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds the user's location once: listens to the GPS and network providers and hands the first
 * fix to a {@link LocationResult}. If none comes within {@link #FALLBACK_DELAY_MS}, the newest
 * last known location is handed instead, or null when there is none. The result is always
 * delivered on the UI thread, and at most once per {@link #getLocation(Context, LocationResult)}.
 */
public class MyLocation {

	/** Time given to the providers before falling back to the last known location. */
	private static final long FALLBACK_DELAY_MS = 20000;

	private LocationManager locationManager;
	private LocationResult locationResult;
	private Timer timer;
	private Handler uiHandler;
	/** Set once a result was handed over or the search was cancelled. */
	private boolean finished;

	private final LocationListener gpsListener = new FixListener();
	private final LocationListener networkListener = new FixListener();

	/**
	 * Starts looking for the location.
	 *
	 * @param context any context of the app
	 * @param result receives the location, or null if none could be found
	 * @return false when neither GPS nor network location is available (then nothing is delivered)
	 */
	public boolean getLocation(Context context, LocationResult result) {
		cancelTimer();
		this.locationResult = result;
		this.uiHandler = new Handler(Looper.getMainLooper());
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (this.locationManager == null)
			return false;

		this.finished = false;
		boolean gpsEnabled = listenTo(LocationManager.GPS_PROVIDER, gpsListener);
		boolean networkEnabled = listenTo(LocationManager.NETWORK_PROVIDER, networkListener);
		if (!gpsEnabled && !networkEnabled) {
			this.finished = true;
			return false;
		}

		this.timer = new Timer();
		this.timer.schedule(new LastKnownLocationFetcher(), FALLBACK_DELAY_MS);
		return true;
	}

	/**
	 * Stops the search: no result is delivered after this call.
	 */
	public void cancelTimer() {
		finished = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
	}

	/**
	 * Registers a listener for one provider, delivering on the UI thread.
	 *
	 * @return whether the provider is enabled and could be listened to
	 */
	private boolean listenTo(String provider, LocationListener listener) {
		try {
			if (!locationManager.isProviderEnabled(provider))
				return false;
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			return true;
		} catch (RuntimeException e) {
			// No such provider, or no location permission.
			return false;
		}
	}

	/** Hands the location over once; runs on the UI thread. */
	private void deliver(Location location) {
		if (finished)
			return;
		cancelTimer();
		locationResult.gotLocation(location);
	}

	private Location lastKnownLocation(String provider) {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private class FixListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Runs on the timer's thread when no provider answered in time: picks the newest last known
	 * location (or null) and delivers it on the UI thread.
	 */
	private class LastKnownLocationFetcher extends TimerTask {
		@Override
		public void run() {
			Location gpsLocation = lastKnownLocation(LocationManager.GPS_PROVIDER);
			Location networkLocation = lastKnownLocation(LocationManager.NETWORK_PROVIDER);
			final Location best;
			if (gpsLocation == null)
				best = networkLocation;
			else if (networkLocation == null)
				best = gpsLocation;
			else
				best = gpsLocation.getTime() >= networkLocation.getTime() ? gpsLocation : networkLocation;

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(best);
				}
			});
		}
	}

	/**
	 * Receives the location found by {@link MyLocation}.
	 */
	public static abstract class LocationResult {
		/**
		 * @param location the location, or null if none could be found
		 */
		public abstract void gotLocation(Location location);
	}
}
