/*
 * Builds a settings screen with three collapsible panels (languages, distance units, contact) and
 * several single-tap rows (notifications, content download, rating, terms, web links).
 * onCreateView inflates the layout, wires every listener and reads the app preference file to show
 * the saved choices. It also posts runnables that record each panel's natural height after layout
 * and then collapse the panel to zero height. The three animate methods open a panel back to that
 * recorded height or close it from its current height, and flip its arrow. The languages and units
 * methods each close the other when it is open, and terms text arrives later from a network
 * request that reveals the terms row.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.LanguageManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.RequestManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ResizeAnimation;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends QuadedorFragment {
	
	public final static String TAG_2 = "SettingsFragment";
	
	/**
	 * Root of the inflated layout; the animate methods cast it to ScrollView, so the layout's root
	 * must be a ScrollView.
	 */
	private View mainLayout;
	private ImageView languagesArrowImageView, metricsArrowImageView, notificationsImageView, contactArrowImageView;
	private LinearLayout languagesLayout, metricSystemLayout, contactLayout;
	private ImageButton languagesButton, metricSystemButton, contactButton;
	/**
	 * Natural panel heights, recorded once by the runnables posted in onCreateView and used as
	 * expansion targets; they stay 0 until those runnables have run.
	 */
	private int languagesLayoutHeight, metricsLayoutHeight, contactLayoutHeight;  
	
	/**
	 * Always returns false; the fragment adds no back handling of its own.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	protected void requestToolbarTitle() {
		setToolbarTitle(getResources().getString(R.string.settings), QuadedorNavigationToolbar.ANIMATION.NONE);
	}
	
	@Override
	protected void requestToolbarRightIcon() {
		setToolbarRightButton(null, null);
	}
	
	@Override
	protected void requestToolbarLeftIcon() {
		setToolbarLeftBackButton();
	}
	
	@Override
	protected void requestToolbarColor() {
		setToolbarDefaultColor();
	}
	
	@Override
	protected void requestRequestedOrientation() {
		// Locks this screen to portrait whenever the base class asks for an orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		mainLayout = inflater.inflate(R.layout.fragment_settings, container, false);
		
		if (mainLayout != null) {
			languagesButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonLanguages);
			TextView languagesTextView = (TextView) mainLayout.findViewById(R.id.textViewLanguages) ;
			languagesArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLanguagesArrow);
			languagesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutLanguages);
			ImageButton notificationsButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonNotifications);
			TextView notificationsTextView = (TextView) mainLayout.findViewById(R.id.textViewNotifications);
			notificationsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewNotifications);
			metricSystemButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMetricSystem);
			TextView metricsTextView = (TextView) mainLayout.findViewById(R.id.textViewMetrics);
			metricsArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMetricsArrow);
			metricSystemLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMetricSystem);
			ImageButton kmsImageButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonKms);
			TextView kmsTextView = (TextView) mainLayout.findViewById(R.id.textViewKms);
			ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
			ImageButton milesImageButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMiles);
			TextView milesTextView = (TextView) mainLayout.findViewById(R.id.textViewMiles);
			ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
			final RelativeLayout termsRelativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutTerms);
			final ImageButton termsButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonTerms);
			TextView termsTextView = (TextView) mainLayout.findViewById(R.id.textViewTerms);
			ImageButton downloadButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonDownload);
			TextView downloadTextView = (TextView) mainLayout.findViewById(R.id.textViewDownload);
			ImageButton rateButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonRate);
			TextView rateTextView = (TextView) mainLayout.findViewById(R.id.textViewRate);
			contactButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonContact);
			TextView contactTextView = (TextView) mainLayout.findViewById(R.id.textViewContact);
			contactArrowImageView = (ImageView) mainLayout.findViewById(R.id.imageViewContactArrow);
			contactLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutContact);
			ImageButton phoneButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonPhone);
			TextView phoneTextView = (TextView) mainLayout.findViewById(R.id.textViewPhone);
			ImageButton mailButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonMail);
			TextView mailTextView = (TextView) mainLayout.findViewById(R.id.textViewMail);
			ImageButton webButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonWeb);
			TextView webTextView = (TextView) mainLayout.findViewById(R.id.textViewWeb);
			TextView versionTextView = (TextView) mainLayout.findViewById(R.id.textViewVersion);
			ImageButton webButtonTapCities = (ImageButton) mainLayout.findViewById(R.id.imageButtonWebTapCities);
			TextView webTextViewTapCities = (TextView) mainLayout.findViewById(R.id.textViewWebTapCities);
			
			// The header button is disabled before the animation starts and re-enabled only in the
			// resize animation's onAnimationEnd, so a second tap cannot start a new resize from a
			// half-open height.
			languagesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					animateLanguagesLayout();
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, languagesTextView);
			
			// Reads the stored flag and asks the activity to set the opposite value; the icon is
			// not changed here, and setNotificationsImageViewEnabled is the public way to update
			// it.
			notificationsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean enable = false;
					
					SharedPreferences preferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					
					// A missing key reads as false, so on a fresh install the first tap enables
					// notifications.
					if (!preferences.getBoolean("notificationsActivated", false)) {
						// Si están desactivadas las notificaciones, las activamos
						
						enable = true;
					}
					
					activity.setNotificationsEnabled(enable);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, notificationsTextView);
			
			SharedPreferences preferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			// Only the enabled state is drawn here; when the flag is false the drawable defined in
			// the layout is kept.
			if (preferences.getBoolean("notificationsActivated", false)) {
				notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
			}
			
			metricSystemButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					animateMetricsLayout();
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, metricsTextView);
			
			// post defers the work until after the first layout pass, when getHeight returns the
			// measured height. Read any earlier, the height would be 0 and the panel could never
			// expand. Only after the height is saved is the panel collapsed to 0.
			metricSystemLayout.post(new Runnable() {
				
				@Override
				public void run() {
					metricsLayoutHeight = metricSystemLayout.getHeight();

					ViewGroup.LayoutParams layoutParams = metricSystemLayout.getLayoutParams();
					
					if (layoutParams != null) {
						layoutParams.height = 0;
						metricSystemLayout.setLayoutParams(layoutParams);
					}
				}
			});
			
			// Saves "km" synchronously with commit and then lights the km indicator and turns off
			// the miles one. The views are looked up again by id because the locals of the
			// enclosing method are not final and cannot be captured here.
			kmsImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Guardamos en preferencias que queremos kilometros
					
					SharedPreferences.Editor editorPreferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
					editorPreferences.putString("distanceUnit", "km");
					editorPreferences.commit();
					
					// Cambiar a on off los botones
					
					ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
					ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
					
					kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
					milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, kmsTextView);
			
			// Mirror of the km handler: it stores "miles" and swaps the two indicators.
			milesImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Guardamos en preferencias que queremos millas
					
					SharedPreferences.Editor editorPreferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).edit();
					editorPreferences.putString("distanceUnit", "miles");
					editorPreferences.commit();
					
					// Cambiar a on off los botones
					
					ImageView kmsImageView = (ImageView) mainLayout.findViewById(R.id.imageViewKms);
					ImageView milesImageView = (ImageView) mainLayout.findViewById(R.id.imageViewMiles);
					
					kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
					milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, milesTextView);
			
			// A missing key defaults to "km", and any stored value other than "km" lights the
			// miles indicator.
			String kmsPreference = preferences.getString("distanceUnit", "km");
			if (kmsPreference.equals("km")) {
				kmsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
			} else {
				milesImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
			}
			
			// Disables itself until setDownloadButtonEnabled is called, then builds a content seed
			// from screen class and density before posting the request.
			downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					
					float density = getResources().getDisplayMetrics().density;
					String urlSeed = "";
					
					// The screen_size resource picks the prefix: "normal" gives "sp_" and every
					// other value gives "t7_".
					if (getResources().getString(R.string.screen_size).equals("normal")) {
						urlSeed = "sp_";
					} else {
						urlSeed = "t7_";
					}
					// Density buckets: below 1.5 gives mdpi, 1.5 up to 2.0 gives hdpi, 2.0 up to
					// 3.0 gives xhdpi, and 3.0 or more gives xxhdpi. For example, density 2.0 on a
					// "normal" screen yields "sp_xhdpi", and density 3.5 on any other screen
					// yields "t7_xxhdpi".
					if (density < 1.5F) {
						urlSeed += "mdpi";
					} else if (density >= 1.5F && density < 2.0F) {
						urlSeed += "hdpi";
					} else if (density >= 2.0F  && density < 3.0F) {
						urlSeed += "xhdpi";
					} else {
						urlSeed += "xxhdpi";
					}
					
					// Petición HTTP para descargar el contenido
					
					SharedPreferences preferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					// 0 means no content has been downloaded yet; the value is passed to
					// URLManager together with the seed to build the content URL.
					int localVersion = preferences.getInt("localContentVersion", 0);
					final String url = URLManager.getInstance().getContent(urlSeed, localVersion);
					// The POST is sent with an empty parameter list.
					final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					
					HttpRequester httpRequester = new HttpRequester();
					httpRequester.makeHttpRequest(HttpRequester.METHOD_POST, url, postParameters, activity, 0, 0);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, downloadTextView);
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, termsTextView);
			
			// The download row depends on two stored versions. If local is 0, the layout's own
			// label is kept. If local is above 0 and equals the server version, the row is hidden.
			// If they differ, the label becomes the update text. For example, local 3 and server 3
			// hides the row, while local 3 and server 4 shows "update".
			final int cityLocalContentVersion = preferences.getInt("localContentVersion", 0);
			final int cityServerContentVersion = preferences.getInt("serverContentVersion", 0);
			if (cityLocalContentVersion > 0) {
				
				if (cityServerContentVersion == cityLocalContentVersion) {
					mainLayout.findViewById(R.id.relativeLayoutDownload).setVisibility(View.GONE);
				} else {
					downloadTextView.setText(getResources().getString(R.string.update_content));
				}
			}
			
			// In online mode the download row is hidden whatever the stored versions are.
			if (Quadedor.isAppOnline()) {
				// App online no muestra el botón de descargar contenido.
				mainLayout.findViewById(R.id.relativeLayoutDownload).setVisibility(View.GONE);
			}
			
			rateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String googlePlayAppCommonStr = "https://play.google.com/store/apps/details?id=";
					String googlePlayAppStr = googlePlayAppCommonStr + "com.example.app";
					// ACTION_VIEW with the store details URL lets the system choose an app that
					// can open it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayAppStr));
					startActivity(intent);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, rateTextView);
			
			contactButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					animateContactLayout();
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, contactTextView);
			
			contactLayout.post(new Runnable() {
				
				@Override
				public void run() {
					contactLayoutHeight = contactLayout.getHeight();
					
					ViewGroup.LayoutParams layoutParams = contactLayout.getLayoutParams();
					
					if (layoutParams != null) {
						layoutParams.height = 0;
						contactLayout.setLayoutParams(layoutParams);
					}
				}
			});
			
			phoneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uri = "tel:" + getResources().getString(R.string.settings_phone);
					// ACTION_DIAL only opens the dialer with the number filled in and places no
					// call, so no call permission is needed.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
					startActivity(intent);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, phoneTextView);
			
			mailButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The full mail URI comes from formatting a string resource with the contact
					// address and app name, so the scheme and layout of the URI live in that
					// resource.
					String uri = getString(R.string.quadedor_email, getString(R.string.settings_mail), getString(R.string.app_name));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					
					startActivity(intent);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, mailTextView);
			
			webButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uri = "http://" + getResources().getString(R.string.settings_web).toLowerCase();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					
					startActivity(intent);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, webTextViewTapCities);
			
			webButtonTapCities.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uri = "http://www.company.example";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					
					startActivity(intent);
				}
			});
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, webTextView);
			
			// Adds one row per language name, in the order returned. Clicks map a row's child
			// index back into getLanguageCodes, so both lists must share the same order and
			// length.
			ArrayList<String> languages = CityContentManager.getLanguageNames(activity);
			
			for (String language : languages) {
				// Each row is inflated against languagesLayout for its layout params but is not
				// attached until addView below.
				RelativeLayout languageRelativeLayout = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.button_language, languagesLayout, false);
				
				if (languageRelativeLayout != null) {
					ImageButton languageImageButton = (ImageButton) languageRelativeLayout.findViewById(R.id.imageButton);
					TextView languageTextView = (TextView) languageRelativeLayout.findViewById(R.id.textView);
					ImageView languageImageView = (ImageView) languageRelativeLayout.findViewById(R.id.imageView);
					
					languageImageButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ArrayList<String> languageIds = CityContentManager.getLanguageCodes(activity);
							
							// The button's parent is the inflated row, which is a direct child of
							// languagesLayout, so indexOfChild gives the row's position. For
							// example, tapping the third row gives index 2 and selects
							// languageIds.get(2).
							String languageGuid = languageIds.get(languagesLayout.indexOfChild((View) v.getParent()));
							
							selectLanguageButton(languagesLayout.indexOfChild((View) v.getParent()));
							// After switching language, the labels on this screen are reloaded,
							// the navigation fragment is flagged and sent home, and the search bar
							// is rebuilt so that it picks up the new strings.
							LanguageManager.changeLanguage(languageGuid, activity);
							refreshTexts();
							
							activity.navigationFragment.setLanguageChanged(true);
							activity.setupSearchBar();
							activity.navigationFragment.showHome();
						}
					});
					
					StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, languageTextView);
					
					languageTextView.setText(language);
					
					// The stored language id defaults to empty; the row whose name matches the
					// name resolved from that id gets the "on" indicator.
					String languageId = preferences.getString("selectedLanguageId", "");
					
					if (language.equals(CityContentManager.getLanguageNameById(languageId, activity))) {
						languageImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
					}
					
					languagesLayout.addView(languageRelativeLayout);
				}
			}
			
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, versionTextView);
			
			// The version label joins the build name and the local content version; for example,
			// build name "2.1" with content version 5 shows "v2.1.5".
			String version = "v" + Quadedor.getBuildName() + "." + cityLocalContentVersion;
			
			versionTextView.setText(version);
			
			// The response must hold a "termsofuse" object keyed by language code. The text is
			// taken for the device language, then "en", then "es". If parsing fails, the text
			// stays null and the terms row is not shown.
			Response.Listener<String> onTermsOfUseResponse = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					String termsOfUseString = null;

					try {
						JSONObject object = new JSONObject(response);
						
						// Objeto con campos para cada idioma
						JSONObject termsofuse = object.getJSONObject("termsofuse");
						
						// Idioma del sistema, después inglés y por último español
						try {
							String language = Locale.getDefault().getLanguage();
							
							// getString throws JSONException when the key is missing. For example,
							// a device set to "fr" with no "fr" entry drops to the "en" lookup.
							termsOfUseString = termsofuse.getString(language);
							
						} catch (JSONException e) {
							termsOfUseString = termsofuse.getString("en");
						} finally {
							// This runs even when the "en" lookup itself throws. The "es" value is
							// assigned before that pending exception reaches the outer catch, so
							// "es" is still used. If "es" is also missing, the string stays null.
							if (termsOfUseString == null) {
								termsOfUseString = termsofuse.getString("es");
							}
						}
						
					} catch (JSONException error) {
						// Error consiguiendo el JSON
					}
					
					// The row is made visible and the click listener is attached only once text
					// exists, so a tap always has something to show.
					if (termsOfUseString != null) {
						termsRelativeLayout.setVisibility(View.VISIBLE);
						
						final String finalTermsOfUse = termsOfUseString;
						
						termsButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showTermsOfUseDialog(finalTermsOfUse);
							}
						});
					}
				}
			};
			
			// A failed request is only logged; the terms row is left as it is.
			Response.ErrorListener onTermsOfUseError = new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					LogManager.e(LogManager.TAG.NETWORK, "Error al obtener los términos de uso: " + error.getMessage());
				}
			};
			
			// The request is sent again each time the view is created.
			RequestManager.getInstance().sendTermsOfUseRequest(onTermsOfUseResponse, onTermsOfUseError);
		}
		
		// Posted after the language rows have been added, so the recorded height includes every
		// row; the panel is then collapsed to 0 like the other two.
		languagesLayout.post(new Runnable() {
			
			@Override
			public void run() {
				languagesLayoutHeight = languagesLayout.getHeight();
				
				ViewGroup.LayoutParams layoutParams = languagesLayout.getLayoutParams();
				
				if (layoutParams != null) {
					layoutParams.height = 0;
					languagesLayout.setLayoutParams(layoutParams);
				}
			}
		});
		
		return mainLayout;
	}
	
	/**
	 * A single neutral button closes the dialog; its listener is empty because AlertDialog
	 * dismisses itself when a button is pressed.
	 */
	public void showTermsOfUseDialog(String termsOfUse) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.terms);
		dialogBuilder.setMessage(termsOfUse);
		dialogBuilder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Toggles the languages panel. A height of exactly 0 means closed, so it expands from 0 to
	 * languagesLayoutHeight; any other height means open or moving, so it shrinks from the current
	 * height to 0.
	 */
	private void animateLanguagesLayout() {
		ResizeAnimation resizeAnimation;
		ScaleAnimation scaleAnimation;
		final boolean closing;
		
		if (languagesLayout.getHeight() == 0) {
			// Abrir el panel de idiomas
			
			resizeAnimation = new ResizeAnimation(languagesLayout, languagesLayout.getWidth(), 0, languagesLayout.getWidth(), languagesLayoutHeight);
			
			// Keeps x at 1 and takes y from 1 to -1, pivoting on the arrow's vertical centre,
			// which mirrors the arrow upside down; the closing branch runs the reverse.
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, 1.0F, -1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			closing = false;
		} else {
			// Cerrar el panel de idiomas
			
			resizeAnimation = new ResizeAnimation(languagesLayout, languagesLayout.getWidth(), languagesLayout.getHeight(), languagesLayout.getWidth(), 0);
			
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, -1.0F, 1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			closing = true;
		}
		
		// The resize and the arrow flip both last 350 ms with the same interpolator, so they stay
		// in step.
		resizeAnimation.setDuration(350);
		resizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				languagesButton.setEnabled(true);
			}
		});
		
		languagesLayout.startAnimation(resizeAnimation);
		
		scaleAnimation.setDuration(350);
		// fillAfter keeps the arrow flipped after the animation ends instead of snapping back.
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		languagesArrowImageView.startAnimation(scaleAnimation);
		
		// Si está abierto el panel de unidades de medida, lo cerramos
		
		if (metricSystemLayout.getHeight() > 0) {
			animateMetricsLayout();
		}
		
		// Modificamos la posición scroll
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		// Scrolling happens only when screen_size is "normal" or "large". The target is the
		// section's top minus half the viewport, plus half the button height when closing or half
		// the panel height when opening. For example, a top of 800, a viewport of 1200 and a panel
		// of 400 being opened gives 800 - 600 + 200 = 400.
		if (screenSize.equals("normal") || screenSize.equals("large")) {
			View languagesRelativeLayout = mainLayout.findViewById(R.id.relativeLayoutLanguages);
			int scrollPosition = languagesRelativeLayout.getTop() - mainLayout.getHeight() / 2;
			
			if (closing) {
				scrollPosition += languagesButton.getHeight() / 2;
			} else {
				scrollPosition += languagesLayoutHeight / 2;
			}
			
			((ScrollView) mainLayout).smoothScrollTo(0, scrollPosition);
		}
	}
	
	/**
	 * Same toggle as the languages panel, and it also swaps the header button's drawable: centre
	 * states while the panel is open, bottom states after a close finishes.
	 */
	private void animateMetricsLayout() {
		ResizeAnimation resizeAnimation;
		ScaleAnimation scaleAnimation;
		final boolean closing;
		
		if (metricSystemLayout.getHeight() == 0) {
			// Abrir el panel de unidades de medida
			
			resizeAnimation = new ResizeAnimation(metricSystemLayout, metricSystemLayout.getWidth(), 0, metricSystemLayout.getWidth(), metricsLayoutHeight);
			
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, 1.0F, -1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			metricSystemButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_center_states));
			
			closing = false;
		} else {
			// Cerrar el panel de unidades de medida
			
			resizeAnimation = new ResizeAnimation(metricSystemLayout, metricSystemLayout.getWidth(), metricSystemLayout.getHeight(), metricSystemLayout.getWidth(), 0);
			
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, -1.0F, 1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			closing = true;
		}
		
		resizeAnimation.setDuration(350);
		resizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				metricSystemButton.setEnabled(true);
				
				// The bottom drawable is restored only when the close animation ends, so the
				// button keeps the centre look while the panel is still shrinking.
				if (closing) {
					metricSystemButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_bottom_states));
				}
			}
		});
		
		metricSystemLayout.startAnimation(resizeAnimation);
		
		scaleAnimation.setDuration(350);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		metricsArrowImageView.startAnimation(scaleAnimation);
		
		// Si está abierto el panel de idiomas, lo cerramos
		
		if (languagesLayout.getHeight() > 0) {
			animateLanguagesLayout();
		}
		
		// Modificamos la posición scroll
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		if (screenSize.equals("normal") || screenSize.equals("large")) {
			View metricsRelativeLayout = mainLayout.findViewById(R.id.relativeLayoutMetrics);
			// Also subtracts the languages panel's current height, since this call may be
			// collapsing that panel at the same moment.
			int scrollPosition = metricsRelativeLayout.getTop() - mainLayout.getHeight() / 2 - languagesLayout.getHeight();
			
			if (closing) {
				scrollPosition += metricSystemButton.getHeight() / 2;
			} else {
				scrollPosition += metricsLayoutHeight / 2;
			}
			
			((ScrollView) mainLayout).smoothScrollTo(0, scrollPosition);
		}
	}
	
	/**
	 * Same toggle and drawable swap as the units panel, but it does not close either of the other
	 * panels.
	 */
	private void animateContactLayout() {
		ResizeAnimation resizeAnimation;
		ScaleAnimation scaleAnimation;
		final boolean closing;

		if (contactLayout.getHeight() == 0) {
			// Abrir el panel de contacto
			
			resizeAnimation = new ResizeAnimation(contactLayout, contactLayout.getWidth(), 0, contactLayout.getWidth(), contactLayoutHeight);
			
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, 1.0F, -1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			contactButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_center_states));
			
			closing = false;
		} else {
			// Cerrar el panel de contacto
			
			resizeAnimation = new ResizeAnimation(contactLayout, contactLayout.getWidth(), contactLayout.getHeight(), contactLayout.getWidth(), 0);
			
			scaleAnimation = new ScaleAnimation(1.0F, 1.0F, -1.0F, 1.0F, ScaleAnimation.ABSOLUTE, 0.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
			
			closing = true;
		}
		
		resizeAnimation.setDuration(350);
		resizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				contactButton.setEnabled(true);
				
				if (closing) {
					contactButton.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_bottom_states));
				}
			}
		});
		
		contactLayout.startAnimation(resizeAnimation);
		
		scaleAnimation.setDuration(350);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		contactArrowImageView.startAnimation(scaleAnimation);
		
		// Modificamos la posición scroll
		
		String screenSize = getResources().getString(R.string.screen_size);
		
		if (screenSize.equals("normal") || screenSize.equals("large")) {
			View contactRelativeLayout = mainLayout.findViewById(R.id.relativeLayoutContact);
			// Same scroll rule as the other panels; the scroll is not adjusted for any other panel
			// that may be open.
			int scrollPosition = contactRelativeLayout.getTop() - mainLayout.getHeight() / 2;
			
			if (closing) {
				scrollPosition += contactButton.getHeight() / 2;
			} else {
				scrollPosition += contactLayoutHeight / 2;
			}
			
			((ScrollView) mainLayout).smoothScrollTo(0, scrollPosition);
		}
	}
	
	/**
	 * Lights the row at position and turns off every other row, so exactly one indicator is on
	 * when position is in range and none when it is not.
	 */
	private void selectLanguageButton(int position) {
		for (int i = 0; i < languagesLayout.getChildCount(); i ++) {
			RelativeLayout languageRelativeLayout = (RelativeLayout) languagesLayout.getChildAt(i);
			
			if (languageRelativeLayout != null) {
				ImageView languageImageView = (ImageView) languageRelativeLayout.findViewById(R.id.imageView);
				
				if (i == position) {
					languageImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
				} else {
					languageImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
				}
			}
		}
	}
	
	/**
	 * Public hook that sets the notifications icon to on or off; the notifications button's click
	 * handler does not change the icon itself.
	 */
	public void setNotificationsImageViewEnabled(boolean enable) {
		if (enable) {
			notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_on));
		} else {
			notificationsImageView.setImageDrawable(getResources().getDrawable(R.drawable.button_settings_off));
		}
	}
	
	/**
	 * Reloads every static label from resources after a language change, because text already set
	 * on views does not update on its own. The download label here depends only on whether the
	 * local version is above 0, without comparing it with the server version as onCreateView does.
	 */
	private void refreshTexts() {
		setToolbarTitle(getResources().getString(R.string.settings), QuadedorNavigationToolbar.ANIMATION.NONE);
		
		TextView languagesTextView = (TextView) mainLayout.findViewById(R.id.textViewLanguages) ;
		TextView notificationsTextView = (TextView) mainLayout.findViewById(R.id.textViewNotifications);
		TextView metricsTextView = (TextView) mainLayout.findViewById(R.id.textViewMetrics);
		TextView kmsTextView = (TextView) mainLayout.findViewById(R.id.textViewKms);
		TextView milesTextView = (TextView) mainLayout.findViewById(R.id.textViewMiles);
		
		TextView downloadTextView = (TextView) mainLayout.findViewById(R.id.textViewDownload);
		TextView rateTextView = (TextView) mainLayout.findViewById(R.id.textViewRate);
		TextView contactTextView = (TextView) mainLayout.findViewById(R.id.textViewContact);
		
		TextView nearGuidesTextView = (TextView) mainLayout.findViewById(R.id.textViewNearGuides);
		TextView highlightedGuidesTextView = (TextView) mainLayout.findViewById(R.id.textViewHighlightedGuides);
		
		languagesTextView.setText(getResources().getString(R.string.languages));
		notificationsTextView.setText(getResources().getString(R.string.notifications));
		metricsTextView.setText(getResources().getString(R.string.metric_system));
		kmsTextView.setText(getResources().getString(R.string.settings_kilometers));
		milesTextView.setText(getResources().getString(R.string.settings_miles));
		
		SharedPreferences preferences = activity.getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		int localVersion = preferences.getInt("localContentVersion", 0);
		if (localVersion > 0) {
			downloadTextView.setText(getResources().getString(R.string.update_content));
		} else {
			downloadTextView.setText(getResources().getString(R.string.download_content));
		}
		
		rateTextView.setText(getResources().getString(R.string.rate_app));
		contactTextView.setText(getResources().getString(R.string.contact));
		
		nearGuidesTextView.setText(getResources().getString(R.string.near_guides));
		highlightedGuidesTextView.setText(getResources().getString(R.string.highlighted_guides));
	}
	
	/**
	 * Lets other code show or hide the download row, for example after a download changes the
	 * stored versions.
	 */
	public void setDownloadLayoutVisibility(int visibility) {
		View downloadRelativeLayout = mainLayout.findViewById(R.id.relativeLayoutDownload);
		downloadRelativeLayout.setVisibility(visibility);
	}
	
	/**
	 * Re-enables the download button, which its click handler disables on each tap.
	 */
	public void setDownloadButtonEnabled() {
		View downloadImageButton = mainLayout.findViewById(R.id.imageButtonDownload);
		downloadImageButton.setEnabled(true);
	}
	
    /**
     * Downloads an image off the main thread and sets it on an ImageView in onPostExecute. The
     * view is held through a WeakReference, so the task does not keep a discarded view alive.
     */
    private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {

        private String imageLink;
        private Bitmap image;
        private WeakReference<ImageView> imageViewReference;

        public ImageLoaderTask(String imageLink, ImageView imageView) {
            this.imageLink = imageLink;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL imageUrl = new URL(imageLink);
                // decodeStream returns null for data it cannot decode, and any exception leaves
                // image null too; in either case onPostExecute sets nothing.
                image = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (image != null) {
                    // The view may have been collected while the download ran, so the reference is
                    // checked before use.
                    ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(image);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
