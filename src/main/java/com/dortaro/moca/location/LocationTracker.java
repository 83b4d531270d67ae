/*
 * Tracks device location through the Google Play services fused location API and hands accepted
 * fixes to a single listener. Tracking is registered with a PendingIntent that broadcasts to
 * MOCACoreReceiver, so the system does not deliver updates to this object directly; updateLocation
 * is the entry point for feeding a fix in, and requestLastLocation pulls the cached fix. Both
 * paths go through processLocation, which filters fixes and remembers the last accepted one.
 * Starting and stopping are driven by the superclass state machine, which this class plugs into by
 * supplying RegisterTrackingState and UnRegisterTrackingState.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;

public class LocationTracker extends GpssClient {
	
	private static final int TIMER_PERIOD_MS = 60000;
	
	public static final long DEFAULT_LOCATION_UPDATE_FREQUENCY_MS = 3 * 60000; // 3 minutes
	public static final long MAX_LOCATION_UPDATE_FREQUENCY_MS = 60000; // 1 minute
	public static final long DEFAULT_DISTANCE_FILTER_M = 100;
	public static final long DEFAULT_MAX_LOCATION_FIX_AGE_MS = 3 * 60000; // 3 minutes
		
	public static LocationTracker getInstance(MOCA.LibContext context) {
		return new LocationTracker(context);
	}
	
	public static boolean isLocationTrackingAvailable(Context ctx) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		return resultCode == ConnectionResult.SUCCESS;
	}
	
	public interface TrackerListener {
		void onLocation(Location location);
	}
	
	
	public LocationTracker(MOCA.LibContext context) {
		super(context);
		_context = context;
	}
	
	private TrackerListener _listener;
	private PendingResult<Status> _pendingResult;
	private Location _lastLocation;
	private PendingIntent _pendingIntent;
	
	// Config properties
	private long _updateFreqMs = DEFAULT_LOCATION_UPDATE_FREQUENCY_MS;
	private long _maxFreqMs = MAX_LOCATION_UPDATE_FREQUENCY_MS;
	private float _distanceFilterMeters = DEFAULT_DISTANCE_FILTER_M;
	private long _maxLocationAgeMillis = DEFAULT_MAX_LOCATION_FIX_AGE_MS;

	
	
	public TrackerListener getListener() {
		return _listener;
	}


	public void setTrackerListener(TrackerListener listener) {
		_listener = listener;
	}


	@Override
	public void close() {
		super.close();
	}

	
	@Override
	public void start() {
		super.start();
	}


	@Override
	public void stop() {
		super.stop();
	}


	/**
	 * Drops null fixes and fixes whose timestamp is more than _maxLocationAgeMillis behind the
	 * wall clock. For example, with the 180000 ms default, a fix taken 200000 ms ago is ignored,
	 * while one taken 120000 ms ago goes on to processLocation.
	 */
	public void updateLocation(Location location) {
		if(location != null) {
			long duration = System.currentTimeMillis() - location.getTime();
			if(duration <= _maxLocationAgeMillis) {
				processLocation(location);
			}
		}
	}

	
	/**
	 * Accepts a fix only if its accuracy is not negative and its time is not earlier than the last
	 * accepted fix; equal timestamps pass. An accepted fix replaces _lastLocation before the
	 * listener is called, and the return value says whether it was accepted.
	 */
	private boolean processLocation(Location location) {
		assert(location != null);
		boolean result = false;
		
		if(location.getAccuracy() < 0) {
			// Invalid accuracy, ignore this location update.
		} else {
			// Verify that the new location is newer (later) than the last one
			if(_lastLocation == null || _lastLocation.getTime() <= location.getTime()) {
				_lastLocation = location;
				if(_listener != null) {
					_listener.onLocation(location);
				}
				result = true;
			}
		}
		
		return result;
	}
	
	
	public void requestLastLocation() {
		Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(_client);
		if(lastLoc != null) {
			processLocation(lastLoc);
		}
	}
	
	/**
	 * Built once and cached, so removeLocationUpdates later receives the same PendingIntent that
	 * requestLocationUpdates registered.
	 */
	private PendingIntent getOrCreateRequestPendingIntent() {
		if(_pendingIntent == null) {
			Context ctx = _context.getApplication();
			Intent intent = new Intent(ctx, MOCACoreReceiver.class);
			intent.setAction("com.dortaro.moca.LOCATION");
			_pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return _pendingIntent;
	}
	
	private LocationRequest prepareRequest() {
		LocationRequest request = LocationRequest.create();
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		request.setInterval(_updateFreqMs);
		request.setFastestInterval(_maxFreqMs);
		request.setSmallestDisplacement(_distanceFilterMeters);
		// 730L * 24 * 60 * 60 * 1000 = 63,072,000,000 ms, which is beyond int range, so the long
		// literal is needed.
		request.setExpirationDuration(730L * 24 * 60 * 60 * 1000);
		return request;
	}
	
	/**
	 * The PendingResult is kept so cancelPendingRequest can cancel it, and its Status is delivered
	 * to this instance as the result callback.
	 */
	private void requestLocationTracking() {
		LocationRequest request = prepareRequest();
		PendingIntent pi = getOrCreateRequestPendingIntent();
		_pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(_client, request, pi);
		_pendingResult.setResultCallback(this);
	}
	
	private void cancelPendingRequest() {
		if(_pendingResult != null) {
		  _pendingResult.cancel();
		  _pendingResult = null;
		}
	}
	
	/**
	 * Does nothing if tracking was never requested, since there is no PendingIntent to remove;
	 * otherwise the removal result replaces _pendingResult so it can be cancelled the same way.
	 */
	private void stopLocationTracking() {
		if(_pendingIntent != null) {
			_pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(_client, _pendingIntent);
			_pendingResult.setResultCallback(this);
		}
	}
	


	@Override
	protected int getTimerPeriodMs() {
		return TIMER_PERIOD_MS;
	}
	
	
	@Override
	protected boolean isApiAvailable(Context ctx) {
		return isLocationTrackingAvailable(ctx);
	}


	@Override
	protected StateHandler getAfterStartingConnectState() {
		return new RegisterTrackingState();
	}


	@Override
	protected StateHandler getAfterStoppingConnectState() {
		return new UnRegisterTrackingState();
	}
	
	
	/**
	 * Operation state that registers for updates, passing Starting and a StartedState handler to
	 * the superclass; cancelling it cancels the pending request.
	 */
	private class RegisterTrackingState extends OperationState {

		public RegisterTrackingState() {
			super(State.Starting, new StartedState());
		}

		@Override
		public boolean beginOperation() {
			requestLocationTracking();
			return true;
		}

		@Override
		public void cancelOperation() {
			cancelPendingRequest();
		}
		
	}
	
	
	private class UnRegisterTrackingState extends OperationState {

		public UnRegisterTrackingState() {
			super(State.Stopping, new StoppedState());
		}

		@Override
		public boolean beginOperation() {
			stopLocationTracking();
			return true;
		}

		@Override
		public void cancelOperation() {
			cancelPendingRequest();
		}
		
	}
	
	

}
