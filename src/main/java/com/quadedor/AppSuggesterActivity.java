/*
 * Shows a list of suggested apps passed in the "apps" intent extra, sorted nearest first from the
 * current location or from a saved starting point. The first three rows fill the near section and
 * up to two more fill the other section. The scroll view starts transparent. After layout, its
 * content is padded down by the viewport height and then smooth-scrolled up into view. Cancel,
 * back and the scroll view's runnable all close the screen, and "not again" stores false under
 * "showAppSuggester" first. Each row opens the app's store page when tapped, and its icon is
 * fetched by its own ImageLoaderTask, which keeps only a weak reference to the ImageView.
 */
package com.quadedor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadedor.data.App;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.views.SuggesterScrollView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class AppSuggesterActivity extends ContentActivity {
	private SuggesterScrollView scrollView;
	/**
	 * Time of the first onResume in milliseconds; 0 means the activity has not resumed yet.
	 */
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_app_suggester);

		overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
		
		// ContentActivity.onCreate sets this flag to true, so clearing it only works after the
		// super call above.
		checkNearbyCities = false;

		scrollView = (SuggesterScrollView) findViewById(R.id.suggesterScrollView);
		TextView textViewNearCityGuides = (TextView) findViewById(R.id.textViewNearCityGuides);
		LinearLayout nearCityGuidesLayout = (LinearLayout) findViewById(R.id.linearLayoutNearCityGuides);
		TextView textViewOtherCityGuides = (TextView) findViewById(R.id.textViewOtherCityGuides);
		LinearLayout otherCityGuidesLayout = (LinearLayout) findViewById(R.id.linearLayoutOtherCityGuides);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		Button buttonNotAgain = (Button) findViewById(R.id.buttonNotAgain);

		// Gives the scroll view a callback that closes the activity the same way as the back key;
		// SuggesterScrollView decides when to run it.
		scrollView.setRunnable(new Runnable() {
			public void run() {
				onBackPressed();
			}
		});

		// View.setAlpha only exists from API 11, so older devices use a zero-length AlphaAnimation
		// with fillAfter to keep the view fully transparent.
		if (Build.VERSION.SDK_INT < 11) {
			AlphaAnimation alpha = new AlphaAnimation(0f, 0f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			scrollView.startAnimation(alpha);
		} else {
			scrollView.setAlpha(0f);
		}

		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textViewNearCityGuides);
		textViewNearCityGuides.setText(getResources().getString(R.string.near_guides).toUpperCase());
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textViewOtherCityGuides);
		textViewOtherCityGuides.setText(getResources().getString(R.string.highlighted_guides).toUpperCase());
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		buttonNotAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mode 0 is MODE_PRIVATE; apply() writes in the background, so onBackPressed does
				// not wait for the disk.
				SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("showAppSuggester", false);
				editor.apply();
				onBackPressed();
			}
		});

		// With no extras or no "apps" entry, no rows are built, so the check below hides the other
		// section.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			@SuppressWarnings("unchecked")
			ArrayList<App> apps = (ArrayList<App>) extras.getSerializable("apps");
			
			if (apps != null) {
				// sort apps by distance
				ArrayList<App> orderedApps = new ArrayList<App>();
				Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
				// With no location fix, the saved starting point is used instead; if none was
				// saved, the 0f defaults place it at latitude 0, longitude 0.
				if (currentLocation == null) {
					SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), 0);
					currentLocation = new Location("");
					currentLocation.setLatitude(preferences.getFloat("startingPointLatitude", 0f));
					currentLocation.setLongitude(preferences.getFloat("startingPointLongitude", 0f));
				}
				// Selection sort by distance: each pass picks the nearest app not yet taken, so
				// the loop runs in O(n²) and ends once every app is placed. Apps are marked as
				// taken by position, so apps equal by equals() are each placed once.
				boolean[] taken = new boolean[apps.size()];
				while (orderedApps.size() < apps.size()) {
					double closerDistance = Double.MAX_VALUE;
					int closerIndex = -1;
					for (int i = 0; i < apps.size(); i++) {
						App app = apps.get(i);
						Location location = new Location("");
						location.setLatitude(app.getLatitude());
						location.setLongitude(app.getLongitude());
						double distance = currentLocation.distanceTo(location);
						if (distance < closerDistance && !taken[i]) {
							// Among apps at the same distance, the earliest not yet taken in the
							// list is the one added.
							closerIndex = i;
							closerDistance = distance;
						}
					}
					// Example: distances 300, 100 and 300 give indexes 1, 0 and 2 in that order,
					// because the strict < keeps the first of two equal distances.
					taken[closerIndex] = true;
					orderedApps.add(apps.get(closerIndex));	
				}
				// Rows are built from orderedApps from here on.
				apps.clear();
				
				for (App app : orderedApps) {
					// The near section takes rows until it has three children, then rows go to the
					// other section; with six apps, rows 1–3 go near, 4–5 go other, and the break
					// below drops row 6.
					ViewGroup root = (nearCityGuidesLayout.getChildCount() < 3 ? nearCityGuidesLayout : otherCityGuidesLayout);
					View view = getLayoutInflater().inflate(R.layout.row_app_suggestion, root, false);
					// inflate with attachToRoot false returns the row unattached; it is added to
					// root only at the end of this pass.
					if (view == null) continue;
		
					ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
					TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
		
					// The tag carries the App so the click handler reads it from the clicked view,
					// not from a loop variable.
					view.setTag(app);
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							App app = (App) v.getTag();
							String link = "https://play.google.com/store/apps/details?id=" + app.getLink();
							Intent suggestionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(suggestionIntent);
						}
					});
					
					// Drops the last five characters of the image URL and appends the pixel size
					// of 36dp plus "-r"; at a density of 2.0 this adds "72-r". An image string
					// shorter than five characters makes substring throw.
					String iconLink = app.getImage().substring(0, app.getImage().length() - 5);
					iconLink += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
					iconLink += "-r";
					
					// Each row starts its own download, which may finish after the activity has
					// closed.
					new ImageLoaderTask(iconLink, imageViewIcon).execute();
					
					StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textViewName);
					textViewName.setText(app.getName());
					root.addView(view);
					
					// The other section fills only after near holds three rows, so this stops the
					// loop at five rows in total.
					if(otherCityGuidesLayout.getChildCount() == 2)
						break;

				}
					
			}
		}
		// When fewer than four rows were built, the other section's header, list and separator
		// line are all hidden.
		if(otherCityGuidesLayout.getChildCount() == 0){
			textViewOtherCityGuides.setVisibility(View.GONE);
			otherCityGuidesLayout.setVisibility(View.GONE);
			findViewById(R.id.imageViewSeparatorLine).setVisibility(View.GONE);
		}
		// post runs after layout, so getHeight is measured. The top padding equal to the viewport
		// height pushes the content just out of sight. Scrolling by that same height over 1000 ms,
		// after a 500 ms delay, brings it back into view.
		scrollView.post(new Runnable() {
			public void run() {
				View view = scrollView.getChildAt(0);
				if (view != null) {
					view.setPadding(0, scrollView.getHeight(), 0, 0);
				}

				scrollView.postDelayed(new Runnable() {
					public void run() {
						scrollView.customSmoothScrollToWithDuration(0, scrollView.getHeight(), 1000);
					}
				}, 500);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 5 * 60 * 60 * 1000 = 18,000,000 ms, so resuming more than five hours after the first
		// resume finishes the activity.
		if (startTime == 0)
			startTime = Calendar.getInstance().getTimeInMillis();
		else if (Calendar.getInstance().getTimeInMillis() - startTime > 5 * 60 * 60 * 1000)
			finish();
	}
	
	@Override
	public void onBackPressed() {
		checkNearbyCities = false;
		super.onBackPressed();

		// Set after super.onBackPressed so the fade-out pairs with the finish that call starts.
		overridePendingTransition(R.anim.animation_fade_in_place_holder, R.anim.animation_fade_out);
	}

	/**
	 * Downloads one icon off the UI thread and sets it on the row's ImageView when done. The weak
	 * reference lets the view be collected if the screen is gone.
	 */
	private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {
		private String imageLink;
		private WeakReference<ImageView> imageViewReference;
		private Bitmap image;

		public ImageLoaderTask(String imageLink, ImageView imageView) {
			this.imageLink = imageLink;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// download the image from the image link
			
			try {
				URL newurl = new URL(imageLink);
				// Any failure is caught, such as a bad URL or a network or read error, and image
				// stays null; decodeStream also returns null for data it cannot decode.
				image = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// A null image leaves the ImageView as inflated, and a collected view is skipped.
				if (image != null) {
					ImageView view = imageViewReference.get();
					if (view != null) {
						view.setImageBitmap(image);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
