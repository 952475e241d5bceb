package com.qualara.android.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The AdManager class holds application scope settings used when requesting ads.
 */
public final class AdManager {
	/** The gender for female **/
	public static final int GENDER_FEMALE = 0;
	
	/** The gender for male **/
	public static final int GENDER_MALE = 1;
	
	/** Constant TAG for logging **/
	private static final String TAG = "Rhythm SDK";
	
	/** The SDK version **/
	private static final String VERSION = "41939";
	
	/** The application id **/
	private static String appId;
	
	/** The gender of the user **/
	private static int gender;
	
	/**
	 * Only one takeover ad is held at a time. Setting a new one replaces the previous reference.
	 */
	protected static void setCurrentTakeoverAd(AdView av) {
		currentTakeoverAd = av;
	}
	protected static AdView getCurrentTakeoverAd() {
		return currentTakeoverAd;
	}
	private static AdView currentTakeoverAd = null;

	/**
	 * Returns the version string of the Rhythm Ad SDK
	 * @return Version String
	 */
	public static String getVersionString() {
		return VERSION;
	}
	
	/**
	 * Returns the version number of the Rhythm Ad SDK
	 * @return Version Number
	 */
	public static int getVersion() {
		// VERSION must stay a plain integer string, or this throws NumberFormatException.
		return Integer.parseInt(VERSION);
	}
	
	/**
	 * Return the Rhythm Application ID
	 * @return The Rhythm Application ID
	 */
	public static String getAppId() {
		return appId;
	}
	
	/**
	 * Sets the app ID used when requesting ads
	 * 
	 * @param id
	 *            The application's ID.
	 */
	public static void setAppId(String id) {
		appId = id;
	}
	
	/**
	 * Sets the gender value used when requesting ads
	 * 
	 * @param value
	 *            The gender
	 */
	public static void setGender(int value) {
		gender = value;
	}
	
	/**
	 * Returns the gender when requesting an ad
	 * @return Gender
	 */
	public static int getGender() {
		return gender;
	}
	
	/** Last location retrieved from device. */
	private static Location lastLocation = null;
	private static long lastLocationUpdate = 0;
	/** The listener of the last location request. */
	private static LocationListener locationListener = null;
	/**
	 * 60000 ms is one minute. Within that window the cached location is returned without asking
	 * the LocationManager.
	 */
	private static final long LOCATION_CHECK_INTERVAL = 60000; // Forced location check interval in milliseconds 
	/**
	 * Fetches users last known location data.
	 * 
	 * @param context
	 *            The context where the ad is being displayed.
	 * @return The last location received, or null if none is known yet.
	 */
	private static Location getLocation(Context context) {		
		// The unlocked check keeps the common path free of locking. The same check is repeated
		// inside the lock because another thread may have refreshed the location meanwhile.
		if (context != null && (lastLocation == null || (System.currentTimeMillis() > (lastLocationUpdate+LOCATION_CHECK_INTERVAL)))) {
			//Basic Lock to prevent unnecessary duplicate location aquisitions
			synchronized (context) {
				if (lastLocation == null || (System.currentTimeMillis() > (lastLocationUpdate+LOCATION_CHECK_INTERVAL))) {
					// Stamped before any provider is requested, so a failed or missing lookup is
					// not retried until the interval has passed.
					lastLocationUpdate = System.currentTimeMillis();
					boolean hasPermission = false;
					LocationManager mgr = null;
					String provider = null;

					// Coarse providers are tried first, and only ones with no cost. Fine accuracy
					// is tried only when no coarse provider is enabled.
					if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") ==   PackageManager.PERMISSION_GRANTED) {
						hasPermission = true;
						mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
						if (mgr != null) {
							Criteria crit = new Criteria();
							crit.setAccuracy(Criteria.ACCURACY_COARSE);
							crit.setCostAllowed(false);
							provider = mgr.getBestProvider(crit, true);
						}
					}
					if (provider == null && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
						hasPermission = true;
						mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
						if (mgr != null) { 
							Criteria crit = new Criteria();
							crit.setAccuracy(Criteria.ACCURACY_FINE);
							crit.setCostAllowed(false);
							provider = mgr.getBestProvider(crit, true);	
						}
					}

					if (!hasPermission) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "You must add Coarse or Fine permissions to access Geo Location");
						}
					} else if (provider == null) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "No Geo Location Providers are available");
						}	
					} else {
						final LocationManager mgr2 = mgr;
						// A listener still waiting for its fix is removed first, so one waits at most.
						if (locationListener != null) {
							mgr2.removeUpdates(locationListener);
						}
						// This asks for a single fix: the listener removes itself after the first
						// location, and the callback runs on the main looper.
						mgr2.requestLocationUpdates(provider, 0, 0, locationListener = new LocationListener() {
							@Override
							public void onProviderDisabled(String provider) {}
							@Override
							public void onProviderEnabled(String provider) {}
							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {}
							@Override
							public void onLocationChanged(Location location) {
								lastLocation = location;
								lastLocationUpdate = System.currentTimeMillis();
								mgr2.removeUpdates(this);
								Log.i(TAG, "Found Geo Location; Lat:" + lastLocation.getLatitude() + ", Long:" + lastLocation.getLongitude());
							}
						}, context.getMainLooper());
					}
				}
			}
		}
		// The location may be stale or null. A fix requested above arrives asynchronously, so only
		// later calls see it.
		return lastLocation;
	}

	/**
	 * The interface applications can use to get takeover status messages
	 */
	public interface TakeoverStatusListener {

		/**
		 * Called when a takeover ad is ready for display
		 */
		void onTakeoverReady();

		/**
		 * Called when a takeover ad is not available
		 */
		void onNoAdAvailable();

		/**
		 * Called when a takeover ad setup fails
		 */
		void onSetupFails();
	}

	/**
	 * The interface applications can use to get ad status messages
	 */
	public interface AdStatusListener {

		/**
		 * Called when an ad is downloaded and ready to be displayed
		 * 
		 * @param ad
		 *            The ad view of the ad that received this update
		 */
		void onAdReady(AdView ad);

		/**
		 * Called when ad content is about to be loaded
		 * 
		 * @param ad
		 *            The ad view of the ad that received this update
		 */
		void onAdReceived(AdView ad);

		/**
		 * Called when no ad is available
		 * 
		 * @param ad
		 *            The ad view of the ad that received this update
		 */
		void onNoAdAvailable(AdView ad);

		/**
		 * Called when an error prevents the ad from being loaded
		 * 
		 * @param ad
		 *            The ad view of the ad that received this update
		 * @param reason
		 *            The error code
		 * 
		 */
		void onLoadError(AdView ad, int reason);

		/**
		 * Called when an ad is tapped
		 * 
		 * @param ad
		 *            The ad view of the ad that received this update
		 */
		void onAdClick(AdView ad);
	}

}
