/*
 * Base activity with shared helpers: a wifi check, a check of the stored last-update date against
 * the server content date, dialogs for connection errors and location settings, and notification
 * posting. onCreate sets checkNearbyCities to true, and subclasses may clear it after calling
 * super. The location listener built in setupLocationManager acts only in MainActivity. It posts a
 * promo notification when the user comes within range of an entry in pointsOfInterestWithPromo, at
 * most once per promo text, and records shown texts in preferences. Both sendNotification methods
 * post under NOTIFICATION_ID, so a newer notification replaces one still showing.
 */
package com.quadedor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.quadedor.data.App;
import com.quadedor.data.PointOfInterest;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.NotificationData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class ContentActivity extends FragmentActivity {

	protected boolean checkNearbyCities;

	/**
	 * Expected in "yyyy-MM-dd HH:mm:ss" form. It must be set before isLocalVersionOutOfDate runs
	 * when a last-update date is stored, because parsing a null string throws
	 * NullPointerException, which that method does not catch.
	 */
	protected String serverContentVersionDate;

	protected int localContentVersion;
	protected int serverContentVersion;
	private LocationListener locationListener;
	/**
	 * One shared ID, so each notification from this class replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 2;
	/**
	 * Starts empty in onCreate; entries are removed once their promo has been notified.
	 */
	private ArrayList <PointOfInterest> pointsOfInterestWithPromo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkNearbyCities = true;
		pointsOfInterestWithPromo = new ArrayList <PointOfInterest>();
	}

	@Override
	protected void onDestroy() {
		// Unregisters locationListener from the shared manager before teardown.
		QuadedorLocationManager.getInstance().removeLocationListener(locationListener);
		super.onDestroy();
	}
	
	private void setupLocationManager() {
		// location updates
		QuadedorLocationManager.getInstance().addLocationlistener(new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Location updates reach this listener on every subclass, but only MainActivity
				// acts on them.
				if (!(ContentActivity.this instanceof MainActivity)) {
					return;
				}

				if (location != null && pointsOfInterestWithPromo.size() > 0) {
					for (PointOfInterest pointOfInterest : pointsOfInterestWithPromo) {
						// Threshold is 500/1000 = 0.5 in the units
						// calculateDistanceToCurrentLocation returns.
						if (QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()) < 500d / 1000d) {
							SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), 0);
							String shownPromosText = preferences.getString("shownPromosText", "");
							// Shown texts are kept in one string, each preceded by the "~¬#"
							// separator. Splitting "~¬#A~¬#B" gives "", "A" and "B", and an empty
							// preference gives only "".
							List <String>  shownPromosTextsList = Arrays.asList(shownPromosText.split("~¬#"));
							// Carriage returns are stripped from the promo text before the lookup.
							if(!shownPromosTextsList.contains(pointOfInterest.getPromoText().replace("\r", ""))){
								shownPromosText = shownPromosText + "~¬#" + pointOfInterest.getPromoText();
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("shownPromosText", shownPromosText);
								editor.apply();
								sendNotification(pointOfInterest);
								// Returning right after remove ends the for-each before it
								// advances, which would otherwise throw
								// ConcurrentModificationException; it also limits each update to
								// one notification.
								pointsOfInterestWithPromo.remove(pointOfInterest);
								return;
							}

						}
					}
				}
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

		});
	}

	/**
	 * Returns true on the first network that is both connected and wifi. No service, no network
	 * info or any exception gives false.
	 */
	protected boolean connectedToWifi() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo anInfo : info) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED && anInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	protected boolean isLocalVersionOutOfDate() {
		boolean localVersionOutOfDate = false;

		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), 0);
		String lastUpdateDateString = preferences.getString("lastUpdateDate", "");
		// An empty stored date means no update was ever recorded, so the content counts as out of
		// date.
		if(lastUpdateDateString.length() == 0) 
			localVersionOutOfDate= true;
		else{
			try{

				TimeZone tz = TimeZone.getTimeZone("Africa/Abidjan");
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar lastUpdateDate = Calendar.getInstance(tz);
				
				// The content is out of date only when the stored date is strictly earlier than
				// the server date in milliseconds; a ParseException leaves the result false.
				lastUpdateDate.setTime(format.parse(lastUpdateDateString));
				
				Calendar serverContentDate = Calendar.getInstance(tz);
				serverContentDate.setTime(format.parse(this.serverContentVersionDate));
				if(lastUpdateDate.getTimeInMillis() < serverContentDate.getTimeInMillis())
					localVersionOutOfDate = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return localVersionOutOfDate;
	}

	public void showVersionCheckErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back or an outside tap, so OK, which also finishes the
		// activity, is the only way out.
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.error));
		builder.setMessage(getResources().getString(R.string.connection_error));
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		builder.show();
	}

	public void showRequestLocationDialog() {
		// no location is activated - ask the user to do something
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.ask_location));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Opens the system location-source settings screen.
				Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(settingsIntent);
			}
		});
		builder.show();
	}

/**
 * Records today's date as "yyyy-MM-dd" and appends the app name to the comma-separated
 * "notifiedApps" list, so "" becomes "A" and then "A,B". It uses commit(), so the preferences are
 * written synchronously before the notification is built.
 */
private void sendNotification(App app) {
		
		// we´ll store that we have sent the notification 
		SharedPreferences preferences = getSharedPreferences(getString(R.string.app_preferences), 0);
		SharedPreferences.Editor editor = preferences.edit();
		Calendar  currentCal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		editor.putString("lastNotificationDate", sdf.format(currentCal.getTime()));
		String notifiedApps = preferences.getString("notifiedApps" , "");
		if (notifiedApps.length() > 0) {
			notifiedApps += ",";
		}
		notifiedApps += app.getName();        	
		editor.putString("notifiedApps", notifiedApps);
		editor.commit();
		
		// update the notification bar
		NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		String title = getResources().getString(R.string.you_are_near) + " " +  app.getName();
		String msg =  getResources().getString(R.string.want_guide);

		// we´ll open the app´s store page
		Intent intent;
		String link = "https://play.google.com/store/apps/details?id=" + app.getLink() ;
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

		// setup the intent and the builder to send the notification
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.mipmap.ic_stat_notification)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg).setAutoCancel(true)
		.setDefaults(Notification.DEFAULT_ALL)
		.setLights(getResources().getColor(R.color.now_color), 1000, 1000);

		
		mBuilder.setContentIntent(appIntent);  
		
		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
	}

protected void sendNotification(PointOfInterest pointOfInterest) {
	
	// update the notification bar
	NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
	String title = pointOfInterest.getName();
	String msg =  getResources().getString(R.string.want_promo);

	// the intent to show the point of interest´s details
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("showNotification", true);
		// Above API 10, FLAG_ACTIVITY_CLEAR_TASK also clears the existing task, so the splash
		// starts fresh; older versions only get NEW_TASK.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The point's id is stored in NotificationData before posting, to go with the
		// "showNotification" extra; the second value is empty.
		NotificationData.setData(String.valueOf(pointOfInterest.getId()),"");
		
	// setup the intent and the builder to send the notification
	PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	.setSmallIcon(R.mipmap.ic_stat_notification)
	.setContentTitle(title)
	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	.setContentText(msg).setAutoCancel(true)
	.setDefaults(Notification.DEFAULT_ALL)
	.setLights(getResources().getColor(R.color.now_color), 2000, 500);
	mBuilder.setContentIntent(notificationIntent);  
	
	// it´s time to send it
	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	
}
}
