/*
 * Runs the launch screen: it registers the device when needed, plays the balloon animation, may
 * show a server-supplied tutorial, then checks for and installs new city content before opening
 * MainActivity. Version and content requests return through httpRequestCallback, keyed by request
 * code (0 version check, 7 content difference, 1 user registration), and full downloads return
 * through downloadCallback. Parsing runs in ContentParserTask off the UI thread. Four flags
 * (animation done, content ready, tutorial done, main already started) are shared by these paths,
 * and startMainActivity only proceeds once the first three are true and the last is false.
 */
package com.quadedor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.data.App;
import com.quadedor.database.CityContentManager;
import com.quadedor.database.ContentParser;
import com.quadedor.fragment.QuadedorBalloonFragment;
import com.quadedor.manager.DataManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.MerakiManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.ContentDownloader;
import com.quadedor.network.ContentDownloader.Result;
import com.quadedor.network.DownloaderCallback;
import com.quadedor.network.HttpCallback;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.RequestManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.tutorial.TutorialFragment;
import com.quadedor.util.views.tutorial.TutorialPageData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ContentActivity implements
		HttpCallback, DownloaderCallback {
	
	private SharedPreferences sharedPreferences;
	/**
	 * Set only when the balloon animation ends, so the splash shows at least that long.
	 */
	protected boolean minTimePassed;
	/**
	 * Set when local content is usable: parsed, already current, or kept after a failed check.
	 */
	protected boolean contentDownloaded;
	/**
	 * Kept so onDestroy can cancel it and the tutorial close button can show its progress dialog.
	 */
	private ContentParserTask parser;
	/**
	 * Zero until the first onResume; used to restart the splash after a long pause.
	 */
	private long startTime;
	private QuadedorBalloonFragment balloonFragment;
	/**
	 * True while tutorial slides are on screen, so the parser's progress dialog is not shown over
	 * them.
	 */
	private boolean tutorialRunning;
	/**
	 * True once the tutorial is closed, skipped, or unavailable.
	 */
	protected boolean tutorialShown;
	/**
	 * Guards against opening MainActivity twice, since several callbacks call startMainActivity.
	 */
	protected boolean mainActivityStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Screens whose screen_size resource is not "normal" are locked to portrait in either
		// direction.
		if (!getResources().getString(R.string.screen_size).equals("normal")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// A previewer build with no host chosen yet must log in first, so the splash work is
		// skipped.
		if (Quadedor.isAppPreviewer() && SharedPreferencesManager.getInstance().getDynamicHost() == null) {
			Intent intent = new Intent(this, PreviewerLoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			onCreateTasks();
		}
	}

	private void onCreateTasks() {
		// Inherited flag, cleared so nearby-city checks stay off during the splash.
		checkNearbyCities = false;
		this.tutorialShown = false;
		this.mainActivityStarted = false;
		
		MerakiManager.getInstance(this).requestSSIDs();

		this.sharedPreferences = getSharedPreferences("TapCitiesPreferences",
				Context.MODE_PRIVATE);
		
		//Force locale to be the selected language
		String languageId = SharedPreferencesManager.getInstance().getSelectedLanguageId("");
		// The empty default means no language was chosen, in which case the system locale stays in
		// force.
		if (languageId.length() > 0){
			String language = CityContentManager.getLanguageCodeById(
					languageId, this);
			// An id with no known code falls back to the current default locale.
			Locale locale = language != null ? new Locale(language) : Locale.getDefault();
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(
					config,
					getResources().getDisplayMetrics());
		}

		int userId = this.sharedPreferences.getInt("userId", -1);
		this.localContentVersion = this.sharedPreferences.getInt(
				"localContentVersion", 0);
		String lastUpdateDate = this.sharedPreferences.getString(
				"lastUpdateDate", "");

		// -1 means the device was never registered, so registration is requested; otherwise
		// pending actions are sent only when content is already present.
		if (userId == -1) {
			this.getUserId_2();
		} else if (this.localContentVersion > 0 || lastUpdateDate.length() > 0) {
			try {
				ActionSender sender = new ActionSender(this);
				sender.sendPendingActions(userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The animation and the tutorial/version chain start together; whichever finishes last
		// opens MainActivity.
		this.minTimePassed = false;
		this.animateSplash();

		this.checkTutorial();
	}

	private void checkTutorial() {
		// A tutorial already marked as shown skips the request and goes straight to the version
		// check.
		if (!SharedPreferencesManager.getInstance().isTutorialShown()) {
			RequestManager.getInstance().sendTutorialRequest(
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject json = new JSONObject(response);
								JSONArray slidesJson = json
										.getJSONArray("slides");
								final ArrayList<TutorialPageData> tutorialData = new ArrayList<>();
								for (int i = 0; i < slidesJson.length(); i++) {
									JSONObject slideJson = slidesJson
											.getJSONObject(i);
									TutorialPageData data = new TutorialPageData();
									// A slide missing its text for the current language keeps no
									// text rather than dropping the slide.
									try {
										String text = slideJson.getJSONObject(
												"text").getString(
												Quadedor.getLanguage());
										data.setText(text);
									} catch (NullPointerException | JSONException e) {
										//Ignore
									}

									// The background image is picked for the device density; a
									// missing entry leaves the slide without an image.
									try {										
										LogManager.d(LogManager.TAG.GENERIC, Quadedor.getDensity());
										String image = slideJson.getJSONObject(
												"background")
												.getJSONObject("android")
												.getString(Quadedor.getDensity());
										data.setImageUrl(image);
									} catch (NullPointerException | JSONException e) {
										//Ignore
									}

									tutorialData.add(data);
								}

								// Kept for the tutorial that TutorialActivity and the drawer show again.
								DataManager.getInstance().setTutorialData(tutorialData);

								// A missing "repeatable" key throws into the catch below, which
								// treats it as no tutorial.
								boolean repeatable = json
										.getBoolean("repeatable");
								SharedPreferencesManager.getInstance()
										.setTutorialRepeatable(repeatable);

								// The version check runs while the tutorial is shown, so content
								// can load behind it.
								checkAppVersion();

								tutorialRunning = true;
								// Slides appear 2000 ms after the response.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showTutorial(tutorialData);
									}
								}, 2000);

							} catch (JSONException e) {
								// No tutorial, show city directly
								tutorialShown = true;
								checkAppVersion();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// No tutorial, show city directly
							tutorialShown = true;
							checkAppVersion();
						}
					});

		} else {
			// Launch city directly
			this.tutorialShown = true;
			checkAppVersion();
		}
	}

	private void showTutorial(ArrayList<TutorialPageData> tutorialData) {
		final TutorialFragment tutorialFragment = TutorialFragment
				.newInstance(tutorialData);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7,
				R.anim.push_out_to_left_ios7, R.anim.pull_in_from_left_ios7,
				R.anim.push_out_to_right_ios7);
		fragmentTransaction.add(R.id.frameLayoutSplashActivityTutorial,
				tutorialFragment, null);
		fragmentTransaction.commit();
		// Executed at once so the fragment is attached before its close listener is set.
		fragmentManager.executePendingTransactions();

		tutorialFragment.setOnCloseButtonListener(new TutorialFragment.OnCloseButton() {
			@Override
			public void onCloseButtonPressed() {
				// A repeatable tutorial is never marked shown, so it is requested again on the
				// next launch.
				if (!SharedPreferencesManager.getInstance()
						.isTutorialRepeatable()) {
					SharedPreferencesManager.getInstance().setTutorialShown(
							true);
				}

				// Remove tutorial fragment
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.remove(tutorialFragment);
				fragmentTransaction.commit();
				fragmentManager.executePendingTransactions();

				tutorialRunning = false;
				// The parser skipped its progress dialog while the tutorial ran; onFocus shows it
				// now if parsing is still going.
				if (parser != null) {
					parser.onFocus();
				}
				
				tutorialShown = true;
				startMainActivity();
			}
		});
	}

	@Override
	public void httpRequestCallback(int requestCode, int responseCode,
			final String data) {
		// Code 0 is the version check sent by checkAppVersion.
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(data);

				if (json.getString("status").equals("ok")) {
					json = json.getJSONObject("content");

					// Kept in inherited fields so downloadCallback can store them after a full
					// download.
					serverContentVersion = json.getInt("version");
					serverContentVersionDate = json.getJSONObject("date")
							.getString("date");

					SharedPreferences sharedPreferences = getSharedPreferences(
							getResources().getString(R.string.app_preferences),
							MODE_PRIVATE);
					Editor editor = sharedPreferences.edit();
					editor.putInt("serverContentVersion",
							this.serverContentVersion);
					editor.apply();

					// Example: local version 3, server version 5 offers a download of the package
					// at "file"; local 5 or more goes to the difference request or straight on.
					if (localContentVersion < serverContentVersion) {
						this.downloadContent(json.getString("file"));
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences preferences = getSharedPreferences(
										getResources().getString(
												R.string.app_preferences),
										MODE_PRIVATE);
								// Default 9 means a missing value counts as current; below 9 the
								// database is from an older schema and goOnline asks for
								// everything.
								int databaseVersion = preferences.getInt(
										"databaseVersion", 9);
								if (databaseVersion < 9) {
									goOnline();
								} else {
									// The local content is current, so nothing is left to download.
									contentDownloaded = true;
									startMainActivity();
								}
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With any content already stored the app still opens on it; without
							// content the error dialog is the only way forward.
							if (localContentVersion > 0) {
								contentDownloaded = true;
								startMainActivity();
							} else if (!isFinishing()) {
								showVersionCheckErrorDialog();
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (localContentVersion > 0) {
							contentDownloaded = true;
							startMainActivity();
						} else if (!isFinishing()) {
							showVersionCheckErrorDialog();
						}
					}
				});
			}
		} else if (requestCode == 7) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences sharedPreferences = getSharedPreferences(
							getResources().getString(R.string.app_preferences),
							MODE_PRIVATE);

					// "Result" while lastUpdateDate is empty means nothing was ever parsed, so
					// there is no content to open.
					if (data.equals("Result")
							&& sharedPreferences.getString("lastUpdateDate",
									"").length() == 0) {
						if (!isFinishing()) {
							showVersionCheckErrorDialog();
						}
					} else {
						// With no previous update date the parser clears the database before
						// inserting.
						boolean resetDatabase = sharedPreferences.getString(
								"lastUpdateDate", "").length() == 0;
						// "voy" (no changes) and "Result" (no answer, with content already
						// parsed) carry no content to parse, so the splash proceeds straight away
						// and lastUpdateDate stays as it was.
						if (!data.equals("voy") && !data.equals("Result")) {
							parser = new ContentParserTask(data);
							parser.execute(resetDatabase);
						} else {
							contentDownloaded = true;
							startMainActivity();
						}
					}
				}
			});
		} else if (requestCode == 1) {
			try {
				JSONObject json = new JSONObject(data);

				String status = json.getString("status");
				if (status.equals("ok")) {
					JSONObject content = json.getJSONObject("content");
					String id = content.getString("userId");

					try {
						// A non-numeric id is caught and nothing is stored, so registration is
						// tried again next launch.
						int userId = Integer.parseInt(id);
						SharedPreferences sharedPreferences = getSharedPreferences(
								getResources().getString(
										R.string.app_preferences),
								MODE_PRIVATE);
						Editor editor = sharedPreferences.edit();
						editor.putInt("userId", userId);
						editor.apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling keeps onPostExecute from running on a destroyed activity.
		if (this.parser != null && !this.parser.isCancelled()) {
			this.parser.cancel(true);
		}
	}

	@Override
	public void downloadCallback(Result result) {
		if (result.equals(Result.SUCCESS)) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			// The downloaded version becomes the local one whether or not the package is parsed
			// now.
			editor.putInt("localContentVersion", serverContentVersion);

			// isLocalVersionOutOfDate comes from ContentActivity; when false the package is stored
			// but not parsed.
			boolean parseAllContent = isLocalVersionOutOfDate();

			if (parseAllContent) {
				String lastUpdateDate = sharedPreferences.getString(
						"lastUpdateDate", "");
				// An empty lastUpdateDate means nothing was parsed yet, so the database is rebuilt
				// from scratch.
				boolean resetDatabase = lastUpdateDate.length() == 0;
				this.parseContent(resetDatabase);

				// The server's content date is stored here; when parsing ends, ContentParserTask
				// also writes its own time stamp to this key.
				editor.putString("lastUpdateDate", this.serverContentVersionDate);
			}

			editor.apply();

			// When a parse was started, its onPostExecute sets contentDownloaded and calls
			// startMainActivity instead.
			if (!parseAllContent) {
				this.contentDownloaded = true;
				this.startMainActivity();
			}
		} else if (result.equals(Result.CONNECTION_ERROR)) {
			// Connection error

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(getResources().getString(R.string.download_error));
			// Without content the app cannot continue, so closing the dialog ends the activity.
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							// Exit app
							finish();
						}
					});

			builder.show();
		} else if (result.equals(Result.SPACE_ERROR)) {
			// Not enough disk space
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(getResources().getString(R.string.space_error));
			// Same ending as the connection error.
			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							// Exit app
							finish();
						}
					});

			builder.show();
		}
	}

	/**
	 * Registers the device; the answer comes back to httpRequestCallback with request code 1.
	 */
	protected void getUserId_2() {
		String url = URLManager.getInstance().getUserAdd();
		String uuid = Quadedor.getUUID();

		// Last resort
		if (uuid == null)
			uuid = "null";

		Location location = QuadedorLocationManager.getInstance()
				.getCurrentLocation();
		String positionLat, positionLng;
		// Without a known location the coordinates are sent as "0".
		if (location == null) {
			positionLat = "0";
			positionLng = "0";
		} else {
			positionLat = String.valueOf(location.getLatitude());
			positionLng = String.valueOf(location.getLongitude());
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("udid", uuid));
		nameValuePairs.add(new BasicNameValuePair("deviceType", Quadedor.isDebug() ? "android_test" : "android"));
		nameValuePairs.add(new BasicNameValuePair("deviceType", "android"));
		nameValuePairs.add(new BasicNameValuePair("appVersion", Quadedor
				.getBuildName()));
		nameValuePairs
				.add(new BasicNameValuePair("positionLat", positionLat));
		nameValuePairs
				.add(new BasicNameValuePair("positionLng", positionLng));
		// Language and region come from the default locale, which onCreateTasks may have replaced
		// with the chosen language.
		nameValuePairs.add(new BasicNameValuePair("language", Locale
				.getDefault().getLanguage()));
		nameValuePairs.add(new BasicNameValuePair("region", Locale
				.getDefault().getCountry()));

		HttpRequester httpRequester = new HttpRequester();
		httpRequester.makeHttpRequest(HttpRequester.METHOD_POST, url, nameValuePairs,
				this, 1, 0);
	}

	protected void animateSplash() {
		// Create and start up balloon animation
		this.balloonFragment = QuadedorBalloonFragment
				.newInstance(QuadedorBalloonFragment.Mode.SPLASH);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(R.id.quadedorBallonSplashScreen,
				this.balloonFragment);
		fragmentTransaction.commit();

		// The animation's end is the minimum splash time; MainActivity still waits for content and
		// tutorial.
		this.balloonFragment.setOnAnimationEndListener(new QuadedorBalloonFragment.OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				minTimePassed = true;
				startMainActivity();
			}
		});
	}

	protected void checkAppVersion() {
		SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(
				R.string.app_preferences), MODE_PRIVATE);
		// The versioned package path is used only when the app is not online and either the user
		// chose offline content before, or the device is outside the content country and is on
		// Wi-Fi or not near the starting point; every other case uses the online difference
		// request.
		if ((!Quadedor.isAppOnline() && sharedPreferences.getBoolean("offlineUser", false)) ||
				(!Quadedor.isAppOnline() && !deviceIsLocal()
						&& (connectedToWifi() || !deviceIsNear()))) {
			
			String url = URLManager.getInstance().getCheckVersion();

			float densityScale = getResources().getDisplayMetrics().density;
			// The URL ends with a screen prefix, a density bucket and the local version. Example:
			// a "normal" screen at density 2.0 with version 3 gives "sp_xhdpi/3".
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				url += "sp_";
			} else {
				url += "t7_";
			}
			if (densityScale < 1.5f) {
				url += "mdpi/";
			} else if (densityScale >= 1.5f && densityScale < 2.0f) {
				url += "hdpi/";
			} else if (densityScale >= 2.0f && densityScale < 3.0f) {
				url += "xhdpi/";
			} else {
				url += "xxhdpi/";
			}
			// The server compares this version with its own and answers under request code 0.
			url += localContentVersion;

			List<NameValuePair> nameValuePairs = new ArrayList<>();
			HttpRequester httpRequester = new HttpRequester();
			httpRequester.makeHttpRequest(HttpRequester.METHOD_POST, url, nameValuePairs,
					this, 0, 0);
		} else {
			this.goOnline();
		}
	}

	/**
	 * True when the configured country matches app_content_country; an empty country falls back to
	 * the last one stored.
	 */
	private boolean deviceIsLocal() {
		boolean answer = false;

		Locale locale = getResources().getConfiguration().locale;
		if (locale != null) {
			String country = locale.getCountry();

			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					MODE_PRIVATE);

			if (country.length() > 0) {
				// Save current country locale
				Editor editor = sharedPreferences.edit();
				editor.putString("countryCode", country);
				editor.apply();
			} else {
				// Take the last known country locale
				country = sharedPreferences.getString("countryCode", "");
			}

			// Compare to default country
			if (country.equals(getResources().getString(
					R.string.app_content_country))) {
				answer = true;
			}
		}

		return answer;
	}

	/**
	 * True when the current location is under 200 km from the stored starting point; false with no
	 * location or no stored point.
	 */
	private boolean deviceIsNear() {
		boolean answer = false;

		Location currentLocation = QuadedorLocationManager.getInstance()
				.getCurrentLocation();
		if (currentLocation != null) {
			Location startingPoint = new Location("");
			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					MODE_PRIVATE);
			double startingLatitude = sharedPreferences.getFloat(
					"startingPointLatitude", 0);
			double startingLongitude = sharedPreferences.getFloat(
					"startingPointLongitude", 0);
			startingPoint.setLatitude(startingLatitude);
			startingPoint.setLongitude(startingLongitude);

			// A point with neither coordinate above zero is treated as not set, including the 0,0
			// default.
			if (startingPoint.getLatitude() > 0.0
					|| startingPoint.getLongitude() > 0.0) {
				// In this case, 200 km
				float distance = currentLocation.distanceTo(startingPoint);
				if (distance < 200000) {
					answer = true;
				}
			}
		}

		return answer;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After more than 5 hours (18,000,000 ms) since the first resume, the splash restarts in a
		// fresh task so content is checked again.
		if (this.startTime == 0) {
			this.startTime = Calendar.getInstance().getTimeInMillis();
		} else if (Calendar.getInstance().getTimeInMillis() - this.startTime > 1000 * 60 * 60 * 5) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Asks the server for changes since lastUpdateDate; the answer arrives under request code 7.
	 */
	private void goOnline() {
		SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(
				R.string.app_preferences), MODE_PRIVATE);

		String lastUpdateDate = "";
		int databaseVersion = sharedPreferences.getInt("databaseVersion", 9);
		// An older database has its date cleared, so the whole content is requested and parsed
		// into a reset database.
		if (databaseVersion < 9) {
			Editor editor = sharedPreferences.edit();
			editor.putString("lastUpdateDate", "");
			editor.apply();
		} else {
			lastUpdateDate = sharedPreferences.getString("lastUpdateDate", "");
		}

		String url = URLManager.getInstance().getContentDiference(lastUpdateDate);
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.makeHttpRequest(HttpRequester.METHOD_POST, url, nameValuePairs,
				this, 7, 0);
	}

	protected void downloadContent(final String contentUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title;
				String message;
				// Version 0 means nothing was downloaded, so the text asks for a first download
				// rather than an update.
				if (localContentVersion == 0) {
					title = getResources().getString(R.string.ask_download_title);
					message = getResources().getString(R.string.ask_download);
				} else {
					title = getResources().getString(R.string.ask_update_title);
					message = getResources().getString(R.string.ask_update);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
				// Not cancelable, so one of the two buttons must be chosen and the chain
				// continues.
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(getResources().getString(
						R.string.cancel),
						new DialogInterface.OnClickListener() {
							// Declining switches to online mode and the difference request.
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences sharedPreferences = getSharedPreferences(
										getResources().getString(R.string.app_preferences),
										MODE_PRIVATE);
								Editor editor = sharedPreferences.edit();
								editor.putBoolean("offlineUser", false);
								editor.apply();

								dialog.cancel();

								// Play with content in server
								goOnline();
							}

						});
				builder.setPositiveButton(getResources().getString(
						R.string.accept),
						new DialogInterface.OnClickListener() {
							// Accepting stores offline mode, so later launches take the versioned
							// package path in checkAppVersion.
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferencesManager.getInstance()
										.setOfflineUser(true);

								dialog.cancel();
								int userId = SharedPreferencesManager
										.getInstance().getUserId(-1);
								// Registration is requested if still missing, as the download does
								// not depend on it.
								if (userId == -1) {
									getUserId_2();
								}

								ContentDownloader downloader = new ContentDownloader(
										SplashActivity.this);
								// The result comes back through downloadCallback.
								downloader.downloadContent(contentUrl);
							}

						});

				builder.show();
			}
		});
	}

	protected void parseContent(boolean removePrevious) {
		// Empty data makes the task parse the downloaded content.json file instead of a response
		// string.
		this.parser = new ContentParserTask("");
		parser.execute(removePrevious);
	}

	protected void startMainActivity() {
		// Runs on the UI thread, so the flag check and mainActivityStarted update are not
		// interleaved between callers.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (minTimePassed && contentDownloaded && tutorialShown && !mainActivityStarted) {
					mainActivityStarted = true;					
					// Any extras that launched the splash are passed on to MainActivity.
					balloonFragment.stopAnimation();
					requestApps();

					Bundle bundle = getIntent().getExtras();
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					if (bundle != null) {
						i.putExtras(bundle);
					}
					startActivity(i);
					finish();
				}
			}
		});
	}

	/**
	 * Stores the other city-guide apps that the backend offers, for MainActivity's suggester, in
	 * place of those stored before. Asked once the content is in place, as a new content clears
	 * them.
	 */
	private void requestApps() {
		final Context context = getApplicationContext();
		RequestManager.getInstance().sendAppsRequest(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray appsJson = new JSONArray(response);
					// Stored apps are cleared before the loop; a JSON error partway keeps only the
					// apps inserted before it.
					CityContentManager.clearApps(context);
					for (int i = 0; i < appsJson.length(); i++) {
						JSONObject appJson = appsJson.getJSONObject(i);
						CityContentManager.insertApp(new App(appJson.getString("name"), appJson.getString("link"),
								appJson.getString("image"), appJson.getDouble("latitude"),
								appJson.getDouble("longitude"), appJson.getInt("position")), context);
					}
				} catch (JSONException e) {
					LogManager.e(LogManager.TAG.NETWORK, "requestApps: " + e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogManager.e(LogManager.TAG.NETWORK, "requestApps");
			}
		});
	}

	/**
	 * Parses content into the database in the background and then marks content ready; the Boolean
	 * argument tells the parser whether to clear previous content.
	 */
	protected class ContentParserTask extends
			AsyncTask<Boolean, Void, Void> {
		private ProgressDialog progressDialog;
		private String data;

		public ContentParserTask(String data) {
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.progressDialog = new ProgressDialog(SplashActivity.this);
			this.progressDialog.setMessage(getResources().getString(
					R.string.loading_data)
					+ "...");
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			// While the tutorial is shown the dialog is created but hidden; onFocus shows it
			// later.
			if (!tutorialRunning) {
				this.progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Boolean... removePrevious) {
			if (this.data.length() > 0) {
				new ContentParser(SplashActivity.this, removePrevious[0])
						.parseContent(this.data);
			} else {
				new ContentParser(SplashActivity.this, removePrevious[0])
						.parseFile("content.json");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			// The database now matches schema 9, so goOnline and the version check stop requesting
			// a full reload.
			editor.putInt("databaseVersion", 9);
			editor.apply();

			// Stamps the time parsing ended as the next difference request's starting point.
			this.setLastUpdateDate();

			contentDownloaded = true;

			this.progressDialog.dismiss();

			startMainActivity();
		}

		/**
		 * Writes "yyyy-MM-dd HH:mm:ss" in the Africa/Abidjan zone. The time part is padded by
		 * hand: 7 h, 5 min, 9 s gives "07:05:09".
		 */
		private void setLastUpdateDate() {
			SharedPreferences sharedPreferences = getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					MODE_PRIVATE);

			TimeZone timeZone = TimeZone.getTimeZone("Africa/Abidjan");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(timeZone);
			Calendar calendar = Calendar.getInstance(timeZone);
			String currentDate = dateFormat.format(calendar.getTime());

			// Date and time
			currentDate += " ";
			int value = calendar.get(Calendar.HOUR_OF_DAY);
			if (value < 10) {
				currentDate += "0";
			}
			currentDate += value + ":";

			value = calendar.get(Calendar.MINUTE);
			if (value < 10) {
				currentDate += "0";
			}
			currentDate += value + ":";

			value = calendar.get(Calendar.SECOND);
			if (value < 10) {
				currentDate += "0";
			}
			currentDate += value;

			Editor editor = sharedPreferences.edit();
			editor.putString("lastUpdateDate", currentDate);
			editor.apply();
		}

		/**
		 * Shows the deferred progress dialog only if parsing has not finished yet.
		 */
		public void onFocus() {
			if (!contentDownloaded) {
				this.progressDialog.show();
			}
		}
	}
}
