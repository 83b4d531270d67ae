/*
 * Keeps the latest proximity data, backed by a JSON copy in shared preferences, and refreshes it
 * from the cloud. The cache is read lazily, once per instance. A sync sends the digest of the
 * local data, and a null result from the cloud means nothing changed, so the local copy is
 * returned instead. New data replaces the local copy and is written to the cache before the caller
 * is told.
 */
package com.dortaro.moca.proximity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityClient {
	static final String MOCA_PROXIMITY_CACHE_DATA_JSON = "MOCA_PROXIMITY_CACHE_DATA_JSON";
	
	private ProximityData _local;
	private boolean _cacheLoaded = false;
	
	private Application _context;
	
	protected ProximityClient(Application context) {
		_context = context;
	}
	
	/**
	 * The callback is required. It is failed at once when no network is connected; otherwise it
	 * receives the sync outcome. ensureCache runs first so that a cached digest is sent.
	 */
	public void updateAndReturnLatestData(final MOCACallback<ProximityData> callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Callback cannot be null");
		}
		
		MLog.d("Start sync proximity data...");

		ensureCache();
	
		ConnectivityManager cm =
		        (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			MLog.i("Sync: no internet connection. Will try again later.");
			MOCAException me = new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "No internet connection available");
			callback.failure(me);
			return;
		}
		
		Cloud.get().sync(getLastDigest(), new MOCACallback<ProximityData>() {
			@Override
			public void success(ProximityData data) {
				// With no changes and no cached data, data is null here and the callback receives
				// null.
				if (data == null) {
					MLog.i("Sync: no changes.");
					data = _local;
				}
				else {
					MLog.i("Sync: proximity data updated.");
					setLocalData(data);
				}
				callback.success(data);
			}
			
			@Override
			public void failure(MOCAException e) {
				MLog.w("Sync error: Reason %s. Will try again later", e.getErrorCode().name());
				if (MLog.isVerboseEnabled()) {
					MLog.e("Sync failed", e);
				}
				callback.failure(e);
			}
		});
	}
	
	/**
	 * Never returns null: with nothing cached it returns an empty ProximityData, which is not
	 * stored in _local.
	 */
	public ProximityData getLocalData() {
		ensureCache();
		return _local != null ? _local : new ProximityData();
	}
	
	/**
	 * Loads at most once per instance; a failed or empty read still marks the cache as loaded, so
	 * later calls do not retry.
	 */
	private void ensureCache() {
		if (!_cacheLoaded) {
			_local = readFromCache();
			_cacheLoaded = true;
		}
	}
	
	/**
	 * Malformed JSON is logged and yields null, the same result as an absent entry.
	 */
	private ProximityData readFromCache() {
		ProximityData data = null;
		String jsonStr = AndroidUtils.getSharedStringPreference(_context, MOCA_PROXIMITY_CACHE_DATA_JSON, null);
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				data = new ProximityData(jsonObj);
			} catch (JSONException e) {
				MLog.e("Error reading JSON from proximity cache. Recover and continue.", e);
			}
		}
		return data;
	}

	private void setLocalData(ProximityData data) {
		_local = data;
		writeToCache(data);
	}
	
	private void writeToCache(ProximityData data) {
		AndroidUtils.putSharedPreference(_context, MOCA_PROXIMITY_CACHE_DATA_JSON, data.toJSONString());
	}

	/**
	 * Returns null when nothing is loaded, and the sync call receives that null as the digest.
	 */
	private String getLastDigest() {
		return _local != null ? _local.getDigest() : null;
	}

}
