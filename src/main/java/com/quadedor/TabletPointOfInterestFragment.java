package com.quadedor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.fragment.TabletNavigationFragment;
import com.quadedor.fragment.YouTubeFragment;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.BrotheredScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletPointOfInterestFragment extends Fragment {
	/**
	 * Current activity of the main fragment
	 */
	public Activity activity;
	
	/**
	 * Current point of interest
	 */
	private PointOfInterest pointOfInterest;
	
	/**
	 * Names of the images of the point of interest
	 */
	private ArrayList<String> imagesNames;
	
	/**
	 * View pager with the images
	 */
	private ViewPager viewPager;
	
	/**
	 * Layout with the dots
	 */
	private LinearLayout dotsLayout;
	
	/**
	 * Main layout of the fragment
	 */
	private RelativeLayout mainLayout;
	
	/**
	 * Duration of the visit
	 */
	private long visitTime;
	
	/**
	 * Position in the search list
	 */
	private int positionInSearchList;
	
	/**
	 * Visited category
	 */
	private int visitedCategoryId;
	
	/**
	 * Promo button
	 */
	private ImageButton promoButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			this.activity = activity;
		} catch (final ClassCastException e) {
			Log.e("Fragment Activity", "El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = null;
	}
	
	/**
	 * Creates a new instance of the TabletPointOfInterestFragment
	 * 
	 * @param pointOfInterestId Point of interest id
	 * @param positionInSearchList Position of the point of interest in the search list
	 * 
	 * @return TabletPointOfInterestFragment
	 */
	public static TabletPointOfInterestFragment newInstance(String pointOfInterestId, int positionInSearchList, int visitedCategoryId) {
		TabletPointOfInterestFragment fragment = new TabletPointOfInterestFragment();
		
		Bundle arguments = new Bundle(3);
		arguments.putString("pointOfInterestId", pointOfInterestId);
		arguments.putInt("positionInSearchList", positionInSearchList);
		arguments.putInt("visitedCategoryId", visitedCategoryId);
		
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	/**
	 * Gets the current point of the interest of the TabletPointOfInterestFragment
	 * 
	 * @return PointOfInterest
	 */
	public PointOfInterest getPointOfInterest() {
		return pointOfInterest;
	}
	
	public void startVisitTime() {
		// Only the first call after a reset records the start, so repeated calls keep the earliest
		// timestamp.
		if(visitTime == 0) {
			visitTime = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public void finishVisitTime() {
		if(visitTime > 0) {
			
			// Add time
			visitTime = (long)Math.ceil((Calendar.getInstance().getTimeInMillis() - visitTime) / 1000f);
			
			// Visits longer than 1200 seconds (20 minutes) are dropped without being reported.
			if(visitTime <= 1200) {
				// Send visit action
				sendVisitAction();
			}
			
			// Resetting to 0 lets a later startVisitTime record a new start. It also makes a
			// second finishVisitTime call do nothing.
			visitTime = 0;
		}
	}
	
	/**
	 * Sets the current point of the interest of the TabletPointOfInterestFragment
	 * 
	 * @param pointOfInterestId Point of interest id
	 * 
	 * @return void
	 */
	public void setPointOfInterest(String pointOfInterestId) {
		// Updating the arguments makes a recreated fragment reload this point of interest, not the
		// one it was created with.
		getArguments().putString("pointOfInterestId", pointOfInterestId);
		
		pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, activity);
		
		// Set images
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		visitTime = 0;
		
		// When there are no arguments, the lookups run with an empty id.
		String pointOfInterestId = "";
		Bundle args = getArguments();

		if (args != null) {
			pointOfInterestId = args.getString("pointOfInterestId");
			// A value of -1 means "not given". sendVisitAction leaves the matching detail out in
			// that case.
			positionInSearchList = args.getInt("positionInSearchList", -1);
			visitedCategoryId = args.getInt("visitedCategoryId", -1);
		}
		
		// Get point of interest
		pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, activity);
		
		// Set images
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get main layout
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest, container, false);
		
		// If the layout was loaded
		if (mainLayout != null) {
			// Get view pager
			viewPager = (ViewPager) mainLayout.findViewById(R.id.viewPager);
			dotsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutDots);
			
			// Add close click
			final ImageButton closeButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonClose);

			closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Finish visit time
					finishVisitTime();

					// Close the pages over the screen
					((TabletNavigationFragment) ((MainActivity) activity).navigationFragment).hideViewPager();
				}
			});
			
			// Set data to point of interest
			setPointOfInterestData();			
			
			// Calculate image size
			float width;
			
			if (getResources().getString(R.string.screen_size).equals("large")) {
				// The image width is half the screen width minus a fixed margin in dp. For
				// example, a 1280 px wide screen at density 1 gives 640 - 66 = 574 px.
				width = (getResources().getDisplayMetrics().widthPixels / 2) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66f, getResources().getDisplayMetrics());
			} else {
				width = (getResources().getDisplayMetrics().widthPixels / 2) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, getResources().getDisplayMetrics());
			}
			
			// The height keeps the width/height ratio of the event photo dimensions. With a 300 x
			// 200 photo size and a 574 px width, this gives (int)(200 * 574 / 300) = 382 px.
			int height = (int) (getResources().getDimension(R.dimen.event_photo_height) * width / getResources().getDimension(R.dimen.event_photo_width));

			// Get layout params
			ViewGroup.LayoutParams tmpLayoutParams = viewPager.getLayoutParams();
			
			if (tmpLayoutParams != null) {
				if (getResources().getString(R.string.screen_size).equals("large")) {
					// Point of interest
					View tmpView;
					
					// Picks the first visible view below the pager so it can be pushed down. If
					// the tip is shown it is first; otherwise it is the schedule, or the
					// description when the schedule is gone.
					if (mainLayout.findViewById(R.id.textViewTip).getVisibility() == TextView.VISIBLE) {
						tmpView = (View) mainLayout.findViewById(R.id.textViewTip);
					} else if (mainLayout.findViewById(R.id.textViewSchedule).getVisibility() == TextView.GONE) {
						tmpView = (View) mainLayout.findViewById(R.id.webViewDescription);
					} else {
						tmpView = (View) mainLayout.findViewById(R.id.textViewSchedule);
					}
					
					// Get layout params
					RelativeLayout.LayoutParams tmpPOILayoutParams = (RelativeLayout.LayoutParams) tmpView.getLayoutParams();
					
					if (tmpPOILayoutParams != null) {
						// Calculate margin
						tmpPOILayoutParams.topMargin += height - tmpLayoutParams.height;
						
						// Set new layout params
						tmpView.setLayoutParams(tmpPOILayoutParams);
					}
				}
				
				// Set height
				tmpLayoutParams.height = height;
			}

			if (getResources().getString(R.string.screen_size).equals("large")) {
				BrotheredScrollView leftScrollView = (BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewLeft);
				BrotheredScrollView rightScrollView = (BrotheredScrollView) mainLayout.findViewById(R.id.scrollViewRight);
				
				// Each scroll view is registered with the other in both directions, so the two
				// columns can be linked.
				leftScrollView.setBrotherScrollView(rightScrollView);
				rightScrollView.setBrotherScrollView(leftScrollView);
			}
		}
		
		return mainLayout;
	}
	
	/**
	 * Fill the dots layout with the proper number
	 * 
	 * @return void
	 */
	private void fillDotsLayout() {
		// Remove all views
		dotsLayout.removeAllViews();
		
		// If there is more than one image, show dots
		if (imagesNames.size() > 1) {
			// Fill layout
			while(dotsLayout.getChildCount() < imagesNames.size()) {
				View dotLayout = getLayoutInflater(null).inflate(R.layout.layout_pager_dot, dotsLayout, false);
				
				// If dotLayout can be showed
				if (dotLayout != null) {
					// Add to dots layout
					dotsLayout.addView(dotLayout);
				}
			}
			
			// Set first image as active
			setDotVisible(0);
		}
	}
	
	/**
	 * Set inner dot of the position layout visible
	 * 
	 * @param position Position of the dot to activate
	 * 
	 * @return void
	 */
	private void setDotVisible(int position) {
		// For each dot
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			// Get dot layout
			View dotLayout = dotsLayout.getChildAt(i);
			
			if (dotLayout != null) {
				// If it is active layout
				if (i == position) {
					// Set data
					dotLayout.findViewById(R.id.imageViewInnerDot).setVisibility(View.VISIBLE);
				}
				// If it is not active layout
				else {
					// Set data
					dotLayout.findViewById(R.id.imageViewInnerDot).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setPointOfInterestData() {
		LinearLayout buttonsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutButtons);
		ImageView logoImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLogo);
		TextView nameTextView = (TextView) mainLayout.findViewById(R.id.textViewName);
		TextView categoryTextView = (TextView) mainLayout.findViewById(R.id.textViewCategoryName);
		ImageButton favoriteButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonFavorite);
		ImageButton shareButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonShare);
		TextView distanceTextView = (TextView) mainLayout.findViewById(R.id.textViewDistance);
		LinearLayout priceRateLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPriceRate);
		WebView descriptionWebView = (WebView) mainLayout.findViewById(R.id.webViewDescription);
		TextView tipTextView = (TextView) mainLayout.findViewById(R.id.textViewTip);
		TextView scheduleTextView = (TextView) mainLayout.findViewById(R.id.textViewSchedule);
		RelativeLayout bookingLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutBooking);
		TextView bookingTextView = (TextView) mainLayout.findViewById(R.id.textViewBooking);
		
		// Check if there is at least one image to show
		if(imagesNames.size() == 0) {
			// With no images, a single placeholder name is added so the pager still shows one page
			// and the dots stay hidden.
			imagesNames.add("noPhoto");
		}
		
		// The adapter needs imagesNames to hold at least one entry, which the "noPhoto"
		// placeholder above guarantees. The constructor passes size - 1 as the offscreen limit.
		PagerAdapter pagerAdapter = new PagerAdapter(viewPager, pointOfInterest.isCoupon());
		pagerAdapter.notifyDataSetChanged();
		
		// Fill dots layout
		fillDotsLayout();

		// Set name
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
		nameTextView.setText(pointOfInterest.getName().toUpperCase());
		
		// Check if it has two lines
		nameTextView.post(new Runnable() {
			public void run() {
				TextView nameTextView = (TextView) mainLayout.findViewById(R.id.textViewName);
				
				if (nameTextView.getLineCount() > 1) {
					// Get layout params
					RelativeLayout.LayoutParams tmpLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
					
					if (tmpLayoutParams != null) {
						// Add margin to avoid cut the name
						tmpLayoutParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
						
						nameTextView.setLayoutParams(tmpLayoutParams);
					}
				}
			}
		});

		// Set category name
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
		categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), activity));

		// Get distance to point of interest
		double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());

		// Distance units
		String distanceUnitLabel;

		// Get preferences
		String preferencesName = getResources().getString(R.string.app_preferences);
		SharedPreferences preferences = activity.getSharedPreferences(preferencesName, 0);
		String distanceUnit = preferences.getString("distanceUnit", "km");

		// Check measurement
		if (distanceUnit.equals("miles")) {
			// Convert to miles
			distance /= 1.609;

			// Set distance unit label
			distanceUnitLabel = getResources().getString(R.string.miles);
		} else {
			distanceUnitLabel = getResources().getString(R.string.kilometers);
		}

		// Get favorites ids
		ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(activity);
		
		// If it is added as a favorite
		if(favoritesIds.contains(String.valueOf(pointOfInterest.getId()))) {
			// Add favorite image
			favoriteButton.setSelected(true);
		}
		// If it is not added as a favorite
		else {
			// Set unfavorite image
			favoriteButton.setSelected(false);
		}

		// Set favorite button listener
		favoriteButton.setOnClickListener(new OnClickListener() {
			// The selected state mirrors the stored favorite, so each click flips both together.
			public void onClick(View v) {
				// If it is favorite
				if (v.isSelected()) {
					// Change button image
					v.setSelected(false);
					
					// Delete favorite
					CityContentManager.deleteFavorite("" + pointOfInterest.getId(), activity);
				}
				// If it not is favorite
				else {
					// Change button image
					v.setSelected(true);
					
					// Add favorite
					CityContentManager.insertFavorite("" + pointOfInterest.getId(), activity);
				}
			}
		});
		
		// Set share button listener
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Share
				sharePointOfInterest();
			}
		});
		
		String distanceText = "";
		
		// Calculate the distance text to show
		if(distance >= 1000) {
			distanceText = "";
		} else {
			if(distance >= 100) {
				distanceText += (int) distance;
			} else {
				distanceText = String.format("%.2f", distance);
			}
			
			// Create distance text
			distanceText = distanceText + " " + distanceUnitLabel;
		}
		
		// If there is no distance to show
		if(distanceText.equals("")) {
			// Hide distance
			ViewGroup.LayoutParams layoutParams = distanceTextView.getLayoutParams();
			
			if(layoutParams != null) {
				// With no distance text, the view keeps a fixed 14 dp height so the layout below
				// does not collapse.
				layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics());
			}
		}
		// If there is a distance to show
		else {
			// Set distance
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, distanceTextView);
			distanceTextView.setText(distanceText);
		}

		if(pointOfInterest.getPrices().length() != 0) {
			try {
				// Get price rate count
				int priceRateCount = Integer.valueOf(pointOfInterest.getPrices());

				int tmpPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());

				// For each on price rate
				for(int index = 0; index < priceRateCount; index++) {
					ImageView iconEuro = new ImageView(activity);
					iconEuro.setPadding(tmpPadding, 0, 0, 0);
					iconEuro.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_on));
					priceRateLayout.addView(iconEuro);
				}

				// If it is not free or not set prices
				if(priceRateCount > 0) {
					// For each missing price rate
					while (priceRateLayout.getChildCount() < 4) {
						ImageView iconEuro = new ImageView(activity);
						iconEuro.setPadding(tmpPadding, 0, 0, 0);
						iconEuro.setImageDrawable(getResources().getDrawable(R.drawable.icon_euro_off));
						priceRateLayout.addView(iconEuro);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// If price rate layout is empty
		if(priceRateLayout.getChildCount() == 0) {
			// Without a price row, the distance text gets 8 dp of top padding instead.
			distanceTextView.setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()), 0, 0);
		}

		// If there is not any tip
		if(pointOfInterest.getTip().length() == 0) {
			if (getResources().getString(R.string.screen_size).equals("large")) {
				// Get layout params for tip text view
				RelativeLayout.LayoutParams tmpLayoutParamsTip = (RelativeLayout.LayoutParams) tipTextView.getLayoutParams();

				// Get layout params for schedule text view
				RelativeLayout.LayoutParams tmpLayoutParamsSchedule = (RelativeLayout.LayoutParams) scheduleTextView.getLayoutParams();

				if (tmpLayoutParamsSchedule != null && tmpLayoutParamsTip != null) {
					// Add margin
					tmpLayoutParamsSchedule.topMargin += tmpLayoutParamsTip.topMargin;
				}
			}
		}
		// If there is a tip
		else {
			// Set proper font
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LIGHT, tipTextView);
			
			// Set tip
			tipTextView.setText(pointOfInterest.getTip());
			
			// Show tip
			tipTextView.setVisibility(TextView.VISIBLE);
		}

		// If there is not any schedule
		if (pointOfInterest.getSchedule().equals("")) {
			// Hide schedule
			scheduleTextView.setVisibility(TextView.GONE);
			
			if (getResources().getString(R.string.screen_size).equals("large")) {
				// Get layout params for schedule text view
				RelativeLayout.LayoutParams tmpLayoutParamsSchedule = (RelativeLayout.LayoutParams) scheduleTextView.getLayoutParams();

				// Get layout params for description web view
				RelativeLayout.LayoutParams tmpLayoutParamsDescription = (RelativeLayout.LayoutParams) descriptionWebView.getLayoutParams();

				if (tmpLayoutParamsDescription != null && tmpLayoutParamsSchedule != null) {
					// Add margin
					tmpLayoutParamsDescription.topMargin += tmpLayoutParamsSchedule.topMargin;
				}
			}
		}
		// If there is a schedule
		else {
			// Set proper font
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, scheduleTextView);
			
			// Set schedule
			scheduleTextView.setText(pointOfInterest.getSchedule());
		}

		descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Load web view
		String down = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
		// The trailing line breaks add space after the description text. The stylesheet link is
		// resolved against the assets folder through the base URL.
		String pointOfInterestStyledText = pointOfInterest.getDescription() + "<br><br><br>";

		descriptionWebView.loadDataWithBaseURL("file:///android_asset/", down + pointOfInterestStyledText, "text/html", "UTF-8", "");

		if (Build.VERSION.SDK_INT < 16) {
			descriptionWebView.setBackgroundColor(getResources().getColor(R.color.background_point_of_interest));
		} else {
			// From API 16 the background is almost fully transparent (alpha 1 of 255). Older
			// versions get a solid color.
			descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		/* BUTTONS */

		// Add address button
		if (!pointOfInterest.getAddress().equals("")) {
			String intentAction = Intent.ACTION_VIEW;

			// The address row ignores this URI; its click listener builds a maps route from the
			// current location instead.
			String intentUri = "";
			addLinkView(buttonsLayout, "address", pointOfInterest.getAddress(), intentAction, intentUri);
		}

		// Add phone button
		if (!pointOfInterest.getPhone().equals("")) {
			String intentAction = Intent.ACTION_DIAL;
			String intentUri = "tel:" + pointOfInterest.getPhone();
			addLinkView(buttonsLayout, "phone", pointOfInterest.getPhone(), intentAction, intentUri);
		}

		// Add email button
		if (!pointOfInterest.getEmail().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = getString(R.string.quadedor_email, pointOfInterest.getEmail(), getString(R.string.app_name));
			addLinkView(buttonsLayout, "email", pointOfInterest.getEmail(), intentAction, intentUri);
		}

		// Add website button
		if (!pointOfInterest.getWebsite().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			// Website, Facebook and Twitter values are stored without a scheme, so one is
			// prepended here.
			String intentUri = "http://" + pointOfInterest.getWebsite();
			addLinkView(buttonsLayout, "website", getResources().getString(R.string.visit_website), intentAction, intentUri);
		}

		// Add facebook button
		if (!pointOfInterest.getFacebook().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "https://" + pointOfInterest.getFacebook();
			addLinkView(buttonsLayout, "facebook", getResources().getString(R.string.visit_facebook), intentAction, intentUri);
		}

		// Add twitter button
		if (!pointOfInterest.getTwitter().equals("")) {
			String intentAction = Intent.ACTION_VIEW;
			String intentUri = "https://" + pointOfInterest.getTwitter();
			addLinkView(buttonsLayout, "twitter", getResources().getString(R.string.visit_twitter), intentAction, intentUri);
		}
		
		// If there is a promo
		if(!pointOfInterest.getPromoText().equals("")) {
			// Get promo button
			promoButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonPromo);
			
			promoButton.setVisibility(ImageButton.VISIBLE);
			promoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Show promo
					Intent promoActivityIntent = new Intent(activity, PromoActivity.class);
					promoActivityIntent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));
					startActivity(promoActivityIntent);
				}
			});
			
			// Create promo bitmap
			int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
			// The square bitmap is 2 * radius on each side, so the circle drawn at (radius,
			// radius) exactly fills it. At density 2 that is 40 px radius and an 80 x 80 bitmap.
			Bitmap bitmapPromo = Bitmap.createBitmap(radius * 2, radius * 2, Config.ARGB_8888);
			
			// Create canvas to draw promo
			Canvas canvas = new Canvas(bitmapPromo);
			
			// Create paint to draw circle
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.now_color));
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			
			// Draw circle
			canvas.drawCircle(radius, radius, radius, paint);
			
			// Get exclamation
			Drawable drawable = getResources().getDrawable(R.drawable.promo_exclamation);
			
			if(drawable != null) {
				// Cast drawable to BitmapDrawable
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				
				// Get bitmap from drawable
				Bitmap bitmapExclamation = bitmapDrawable.getBitmap();

				// Calculate position
				int dx = (bitmapPromo.getWidth() / 2) - (bitmapExclamation.getWidth() / 2);
				int dy = (bitmapPromo.getHeight() / 2) - (bitmapExclamation.getHeight() / 2);
				
				// Draw exclamation in circle
				canvas.drawBitmap(bitmapExclamation, dx, dy, new Paint());
			}
			
			promoButton.setImageBitmap(bitmapPromo);

			// Set animation
			animatePromoButton();
		}

		// Set background styles
		// If there is just one button, use different style
		if (buttonsLayout.getChildCount() == 1) {
			// Get unique button layout
			RelativeLayout uniqueButtonLayout = (RelativeLayout) buttonsLayout.getChildAt(0);
			
			if (uniqueButtonLayout != null) {
				// Set proper background
				uniqueButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_unique_states));
			}
		}
		// If there is more than one button, use different style for each
		else if (buttonsLayout.getChildCount() > 1) {
			// Get top button layout
			RelativeLayout topButtonLayout = (RelativeLayout) buttonsLayout.getChildAt(0);
			
			if (topButtonLayout != null) {
				// Set proper background
				topButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_top_states));
			}
			
			// Get bottom button layout
			RelativeLayout bottomButtonLayout = (RelativeLayout) buttonsLayout.getChildAt(buttonsLayout.getChildCount() - 1);
			
			if (bottomButtonLayout != null) {
				// Set proper background
				bottomButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_point_of_interest_bottom_states));
			}
		}
		
		// Measure the logo with its natural size
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		
		logoImageView.measure(widthMeasureSpec, heightMeasureSpec);
		
		// If it is shorter than 115dp
		if(logoImageView.getMeasuredHeight() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115f, getResources().getDisplayMetrics())) {
			// Hide it
			logoImageView.setVisibility(ImageView.INVISIBLE);
		}
	}
	
	private void animatePromoButton() {
		// This starts an endless pulse: 1 to 1.2 over 100 ms, then 1.2 to 1.4 after a 100 ms
		// offset, then back to 1 over 1000 ms. After that the method calls itself again. All
		// scaling is around the button centre.
		ScaleAnimation scaleUpAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleUpAnimation.setDuration(100);
		
		scaleUpAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation scaleUp2Animation = new ScaleAnimation(1.2f, 1.4f, 1.2f, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scaleUp2Animation.setStartOffset(100);
				scaleUp2Animation.setDuration(100);
				
				scaleUp2Animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.4f, 1, 1.4f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						scaleDownAnimation.setDuration(1000);
						
						scaleDownAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// Restarts the cycle. Nothing in this class stops it once it has
								// started.
								animatePromoButton();
							}
						});
						
						// Start animation
						promoButton.startAnimation(scaleDownAnimation);
					}
				});
				
				// Start animation
				promoButton.startAnimation(scaleUp2Animation);
			}
		});
		
		// Start animation
		promoButton.startAnimation(scaleUpAnimation);
	}
	
	private void addLinkView(LinearLayout buttonsLayout, String iconName, String text, final String intentAction, final String intentUri) {
		// Inflates with the parent for layout params but without attaching. The row is added only
		// at the end, after it has been configured.
		RelativeLayout view = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, buttonsLayout, false);
		
		// If view can be showed
		if(view != null) {
			// If it is an address link
			if(iconName.equals("address")) {
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Get current location
						Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
						
						// Without a known location no route can be built, so the user is asked to
						// enable location instead.
						if(currentLocation == null) {
							((ContentActivity) activity).showRequestLocationDialog();
						} else {
							final String addressIntentUri = "http://maps.google.com/maps?saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "&daddr=" + pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();
							
							// Create new dialog to ask if user want to show route
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							
							builder.setMessage(getResources().getString(R.string.ask_show_route));
							
							// Add the cancel button
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							
							// Add the show route button
							builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent intent = new Intent(intentAction, Uri.parse(addressIntentUri));
									startActivity(intent);
								}
							});
							
							builder.show();
						}
					}
				});
			}
			// If it is a phone link
			else if(iconName.equals("phone")) {
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Send action
						sendPhoneAction();
						
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);
					}
				});
			}
			// If it is an email link
			else if(iconName.equals("email")) {
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Send action
						sendMailAction();
						
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);
					}
				});
			}
			// If it is other app link
			else if(intentAction.length() > 0) {
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);
					}
				});
			}
			
			// Get icon image view
			ImageView imageViewIconLink = (ImageView) view.findViewById(R.id.imageViewIconRow);
			
			// Get icon text view
			TextView textViewTitleLink = (TextView) view.findViewById(R.id.textViewTitleLink);
			
			// Get icon identifier
			int iconIdentifier = getResources().getIdentifier("icon_" + iconName, "drawable", activity.getPackageName());
			Drawable drawable = getResources().getDrawable(iconIdentifier);
			
			// Set proper icon to image view
			imageViewIconLink.setImageDrawable(drawable);
			
			// Set text proper font and size
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, textViewTitleLink);
			textViewTitleLink.setText(text);
			
			// Add view to buttons layout
			buttonsLayout.addView(view);
		}
	}
	
	/**
	 * Set current viewPager 
	 * @param index of the image to show
	 * @return void
	 */
	public void setViewPagerCurrentItem(int index) {
		// Scrolls to the page with animation.
		viewPager.setCurrentItem(index, true);
	}
	
	/**
	 * Scroll the scroll view up
	 * @return void
	 */
	public void scrollUp() {
		// Large screens scroll both columns to the top; other layouts scroll only the description.
		if (getResources().getString(R.string.screen_size).equals("large")) {
			mainLayout.findViewById(R.id.scrollViewLeft).scrollTo(0, 0);
			mainLayout.findViewById(R.id.scrollViewRight).scrollTo(0, 0);
		} else {
			mainLayout.findViewById(R.id.webViewDescription).scrollTo(0, 0);
		}
	}
	
	/**
	 * Show promo view
	 * @return void
	 */
	public void showPromo() {
		try {
			Intent promoActivityIntent = new Intent(activity, PromoActivity.class);
			promoActivityIntent.putExtra("pointOfInterestId", String.valueOf(pointOfInterest.getId()));
			startActivity(promoActivityIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * PagerAdapter that will load images for the landing
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		/**
		 * View pager that will use the adapter
		 */
		private final ViewPager mViewPager;
		
		/**
		 * True if point of interest has coupon
		 */
		private boolean coupon;
		
		/**
		 * Initialize a new instance
		 * 
		 * @param viewPager View pager that will use the adapter
		 */
		public PagerAdapter(ViewPager viewPager, boolean coupon) {
			super(getChildFragmentManager());
			
			mViewPager = viewPager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Keeps every page alive off screen, so pages are not rebuilt while swiping. With a
			// single image this passes 0.
			mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
		}
		
		/**
		 * Gets the number of views available
		 * 
		 * @return Number of views available
		 */
		@Override
		public int getCount() {
			return imagesNames.size();
		}
		
		/**
		 * Gets the fragment that should be shown at the specified position
		 * 
		 * @return Fragment to show at the specified position
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			
			// If it must show YouTube
			if (position == 0 && pointOfInterest.isYouTubeVideo()) {
				fragment = YouTubeFragment.newInstance(pointOfInterest.getYouTubeId());	
			}
			// Create gallery image
			else {
				// Define if coupon must be shown
				boolean showCoupon = false;

				// Only page 0 can carry the coupon overlay.
				if(position == 0 && pointOfInterest.isCoupon()) {
					showCoupon = true;
				}
				
				fragment = GalleryImageFragment.newInstance("" + pointOfInterest.getId(), imagesNames.get(position), position, false, showCoupon);
			}
			
			return fragment;
		}
		
		/**
		 * Gets the position of the view
		 * 
		 * @return Position of the view
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
			// called.
			return POSITION_NONE;
		}
		
	    // This is called when the page is scrolled (Required to implement ViewPager.OnPageChangeListener)
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	    // This is called when the page is selected (Required to implement ViewPager.OnPageChangeListener)
	    public void onPageSelected(int position) {
	    	// Keeps the highlighted dot in step with the visible page.
	    	setDotVisible(position);
	    }

	    // Called when the scroll state changes (Required to implement ViewPager.OnPageChangeListener)
	    public void onPageScrollStateChanged(int state) {}
	}
	
	private void sendPhoneAction() {
		try {
			// Create a new action
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			
			// Get preferences
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = activity.getSharedPreferences(preferencesName, 0);
			int userId = preferences.getInt("userId", 0);
			
			Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
			
			String currentDate = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			// Add JSON data
			action.put("latitude", currentLocation.getLatitude());
			action.put("longitude", currentLocation.getLongitude());
			action.put("date_add", currentDate);
			// Each action is stored as a one-element JSON array. The numeric type and detail keys
			// are the codes that ActionSender stores.
			action.put("type", 4);
			
			// Add details
			JSONObject details = new JSONObject();
			details.put("7", String.valueOf(pointOfInterest.getId()));
			
			action.put("details", details);
			
			actions.put(action);
			
			// Add new action
			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, actions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendMailAction() {
		try {
			// Create a new action
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			
			// Get preferences
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = activity.getSharedPreferences(preferencesName, 0);
			int userId = preferences.getInt("userId", 0);
			
			Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
			
			String currentDate = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			// Add JSON data
			action.put("latitude", currentLocation.getLatitude());
			action.put("longitude", currentLocation.getLongitude());
			action.put("date_add", currentDate);
			action.put("type", 5);
			
			// Add details
			JSONObject details = new JSONObject();
			details.put("9", String.valueOf(pointOfInterest.getId()));
			
			action.put("details", details);
			
			actions.put(action);
			
			// Add new action
			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, actions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private void sendVisitAction() {
		try {
			// Create a new action
			JSONArray actions = new JSONArray();
			JSONObject action = new JSONObject();
			
			// Get preferences
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = activity.getSharedPreferences(preferencesName, 0);
			int userId = preferences.getInt("userId", 0);
			
			Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
			
			String currentDate = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			// Add JSON data
			action.put("latitude", currentLocation.getLatitude());
			action.put("longitude", currentLocation.getLongitude());
			action.put("date_add", currentDate);
			action.put("type", 3);
			
			// Add details
			JSONObject details = new JSONObject();
			
			// Optional details are added only when the fragment was given them.
			if(positionInSearchList != -1) {
				details.put("4", String.valueOf(positionInSearchList));
			}
			
			// visitTime here is the duration in seconds, because finishVisitTime converts it
			// before calling this.
			details.put("5", String.valueOf(visitTime));
			details.put("6", String.valueOf(pointOfInterest.getId()));
			
			if(visitedCategoryId != -1) {
				details.put("12", String.valueOf(visitedCategoryId));
			}
			
			action.put("details", details);
			
			actions.put(action);
			
			// Add new action
			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, actions.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sharePointOfInterest() {
		// Get category
		Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), activity);
		
		// Get share body text
		String shareBodyText = getResources().getString(R.string.share_body);
		String appName = getResources().getString(R.string.app_name);
		
		// The shared link is built from the content host, the category slug and the point of
		// interest slug.
		String shareBody = shareBodyText + " \"" + appName + "\":" + "\n" + "\"http://" + URLManager.getInstance().getContentHost() + "/l/" + category.getSlug() + "/" + pointOfInterest.getSlug() + "\"";
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
	}
	
	public void switchFavoriteButton() {
		ImageButton favoriteButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonFavorite);
		
		// This only flips the button state. It does not change the stored favorites.
		favoriteButton.setSelected(!favoriteButton.isSelected());
	}
}
