/*
 * Shows the detail screen for one point of interest. onCreate loads the record and its image names
 * from CityContentManager using the id in the arguments. onCreateView inflates the layout, wires
 * the map, share, route and favourite buttons, builds the image pager with its dot row, and fills
 * in the name, category, distance, prices, tip, schedule, booking row, contact links, promo badge
 * and description. Several size changes run in posted runnables because they need measured views.
 * The host's navigation fragment drives the slide-down plus panel through showPlusPanel and
 * hidePlusPanel. startVisitTime and finishVisitTime bracket a visit, and visit, phone and mail
 * actions are stored as JSON through ActionSender.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.GalleryActivity;
import com.quadedor.GalleryImageFragment;
import com.quadedor.PromoActivity;
import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.booking.BookingActivity;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.PointOfInterestScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When isContained is set, the fragment is embedded in another screen: every toolbar request is
 * skipped and shouldBeMeasured reports false.
 */
public class PointOfInterestFragment extends QuadedorFragment implements
		ScrollableFragment, FavoritableFragment, MeasurableFragment {

	protected static final String TAG = "PointOfInterestFragment";

	/**
	 * Loaded once in onCreate and read by nearly every view setup step and listener below, so it
	 * has to be present before onCreateView runs.
	 */
	private PointOfInterest pointOfInterest;
	/**
	 * File names of the pager images. onCreateView appends the placeholder "noPhoto" when the list
	 * comes back empty, so the pager has at least one page; showGallery checks for that
	 * placeholder.
	 */
	private ArrayList<String> imagesNames;
	private RelativeLayout mainLayout;
	private LinearLayout plusPanelLayout;
	private ViewPager viewPager;
	private WebView descriptionWebView;
	private Button readMoreButton;
	private LinearLayout contentLayout;
	private LinearLayout dotsLayout;
	private PointOfInterestScrollView pointOfInterestScrollView;

	private ImageButton promoButton;

	/**
	 * Captured in adaptLayoutToContent. showPlusPanel and hidePlusPanel change its topMargin, so
	 * neither may run before that capture.
	 */
	private RelativeLayout.LayoutParams plusPanelLayoutParams;
	private boolean isPlusPanelShown;
	/**
	 * The panel's top margin as laid out, kept so hidePlusPanel can put it back; it stays -1 until
	 * adaptLayoutToContent reads it.
	 */
	private int plusPanelTopMargin = -1;

	/**
	 * Analytics context read from the arguments; -1 means absent, and sendVisitAction leaves those
	 * keys out of the details.
	 */
	private int positionInSearchList;
	private int keywordId;
	private int visitedCategoryId;
	private int highlightedCategoryId;
	/**
	 * Holds the start timestamp in milliseconds after startVisitTime; finishVisitTime replaces it
	 * with the elapsed seconds that sendVisitAction reports.
	 */
	private long visitTime;
	private boolean isContained;

	/**
	 * Closes any open plus panel through the navigation fragment and always returns false.
	 */
	@Override
	public boolean onBackPressed() {
		activity.navigationFragment.hideShownPlusPanel();
		return false;
	}

	@Override
	protected void requestToolbarTitle() {
		// An embedded fragment leaves the toolbar to its host. If the record or its name is null,
		// the exception is swallowed and the title stays as it was.
		if (!isContained) {
			try {
				setToolbarTitle(pointOfInterest.getName().toUpperCase(),
						QuadedorNavigationToolbar.ANIMATION.NONE);
			} catch (NullPointerException e) {
			}
		}
	}

	@Override
	protected void requestToolbarRightIcon() {
		if (!isContained) {
			// The plus icon asks the navigation fragment to animate the panel; that fragment
			// decides whether to show or hide it.
			setToolbarRightButton(R.drawable.button_plus,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.navigationFragment.animatePlusPanel();
						}
					});
		}
	}

	@Override
	protected void requestToolbarLeftIcon() {
		if (!isContained) {
			setToolbarLeftBackButton();
		}
	}

	@Override
	protected void requestToolbarColor() {
		if (!isContained) {
			setToolbarDefaultColor();
		}
	}

	@Override
	protected void requestRequestedOrientation() {
		// Applied whether or not the fragment is contained, so this screen always lets the sensor
		// rotate the activity.
		activity.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * A freshly constructed fragment has no arguments, so a new Bundle is created and filled.
	 * onCreate and onActivityCreated read these keys back, and the ints use -1 for "not provided".
	 */
	public static PointOfInterestFragment newInstance(String poiId,
			int positionInSearchList, int keywordId, int visitedCategoryId,
			int highlightedCategoryId, boolean showPromo, boolean isContained) {
		PointOfInterestFragment fragment = new PointOfInterestFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle(6);
		}
		args.putString("pointOfInterestId", poiId);
		args.putInt("positionInSearchList", positionInSearchList);
		args.putInt("keywordId", keywordId);
		args.putInt("visitedCategoryId", visitedCategoryId);
		args.putInt("highlightedCategoryId", highlightedCategoryId);
		args.putBoolean("showPromo", showPromo);
		args.putBoolean("isContained", isContained);
		fragment.setArguments(args);
		return fragment;
	}

	public boolean isPlusPanelShown() {
		return isPlusPanelShown;
	}

	public PointOfInterest getPointOfInterest() {
		return pointOfInterest;
	}

	/**
	 * Resolves the arguments into fields and loads the record and image list. If there are no
	 * arguments, the id stays "" and the analytics ints keep Java's default 0 rather than -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pointOfInterestId = "";
		Bundle args = getArguments();
		if (args != null) {
			pointOfInterestId = args.getString("pointOfInterestId");
			positionInSearchList = args.getInt("positionInSearchList", -1);
			keywordId = args.getInt("keywordId", -1);
			visitedCategoryId = args.getInt("visitedCategoryId", -1);
			highlightedCategoryId = args.getInt("highlightedCategoryId", -1);
			isContained = args.getBoolean("isContained");
		}
		pointOfInterest = CityContentManager.getPointOfInterestById(
				pointOfInterestId, activity);
		imagesNames = CityContentManager.getImagesByPointOfInterestId(
				pointOfInterestId, activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching so the container only supplies layout params; the fragment
		// manager adds the view later.
		mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_point_of_interest, container, false);

		if (mainLayout != null) {
			plusPanelLayout = (LinearLayout) mainLayout
					.findViewById(R.id.relativeLayoutContentMore);
			Button buttonLocation = (Button) mainLayout
					.findViewById(R.id.buttonMoreLocation);
			Button buttonShare = (Button) mainLayout
					.findViewById(R.id.buttonMoreShare);
			Button buttonRoute = (Button) mainLayout
					.findViewById(R.id.buttonMoreLRoute);
			pointOfInterestScrollView = (PointOfInterestScrollView) mainLayout
					.findViewById(R.id.customScrollView);
			contentLayout = (LinearLayout) mainLayout
					.findViewById(R.id.linearLayoutMainPoi);
			viewPager = (ViewPager) mainLayout.findViewById(R.id.viewPager);
			dotsLayout = (LinearLayout) mainLayout
					.findViewById(R.id.linearLayoutDots);
			ImageButton buttonFavorite = (ImageButton) mainLayout
					.findViewById(R.id.imageButtonFavorite);
			descriptionWebView = (WebView) mainLayout
					.findViewById(R.id.webViewDescription);
			readMoreButton = (Button) mainLayout
					.findViewById(R.id.buttonMoreInfoPoi);

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, buttonLocation);

			// With a video as the first page, the shadow overlays above and below the pager are
			// hidden.
			if (pointOfInterest.isYouTubeVideo()) {
				mainLayout.findViewById(R.id.imageViewShadowUp).setVisibility(
						View.GONE);

				mainLayout.findViewById(R.id.imageViewShadowDown)
						.setVisibility(View.GONE);
			}

			// Coordinates of exactly 0,0 are treated as "no location". A 1 ms alpha animation from
			// 0.2 to 0.2 with fillAfter leaves the button drawn at 20% opacity, and it is disabled
			// with no listener.
			if (pointOfInterest.getLatitude() == 0.f
					&& pointOfInterest.getLongitude() == 0.f) {

				AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
				alpha.setDuration(1);
				alpha.setFillAfter(true);
				buttonLocation.startAnimation(alpha);
				buttonLocation.setEnabled(false);

			} else {
				buttonLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Closes the plus panel, stops the custom scroll view from scrolling, and
						// asks the navigation fragment to show this point on the map by its id as
						// a string.
						activity.navigationFragment.animatePlusPanel();
						pointOfInterestScrollView.setScrolling(false);
						activity.navigationFragment.showMap(""
								+ pointOfInterest.getId());

					}
				});
			}

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, buttonShare);

			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pointOfInterestScrollView.setScrolling(false);
					sharePointOfInterest();
				}
			});

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, buttonRoute);

			// Same 0,0 rule as the location button: without coordinates no route can be built.
			if (pointOfInterest.getLatitude() == 0.f
					&& pointOfInterest.getLongitude() == 0.f) {

				AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.2F);
				alpha.setDuration(1);
				alpha.setFillAfter(true);
				buttonRoute.startAnimation(alpha);
				buttonRoute.setEnabled(false);
			} else {
				buttonRoute.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pointOfInterestScrollView.setScrolling(false);
						// Without a current fix the activity asks for location access. Otherwise
						// the user confirms, and a maps URL opens with the current position as
						// start and this point as destination.
						Location currentLocation = QuadedorLocationManager
								.getInstance().getCurrentLocation();
						if (currentLocation == null) {
							activity.showRequestLocationDialog();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(
									getResources().getString(
											R.string.ask_show_route))
									.setNegativeButton(
											getResources().getString(
													R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							builder.setPositiveButton(
									getResources()
											.getString(R.string.go_ahead),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											// The location is read again when the user confirms
											// rather than reusing the one checked above, so the
											// start point is as fresh as possible.
											Location currentLocation = QuadedorLocationManager
													.getInstance()
													.getCurrentLocation();
											String saddr = currentLocation
													.getLatitude()
													+ ","
													+ currentLocation
															.getLongitude();
											String daddr = pointOfInterest
													.getLatitude()
													+ ","
													+ pointOfInterest
															.getLongitude();
											// Both points are written as "lat,lng", for example
											// saddr=1.5,2.5&daddr=1.6,2.7, and handed to
											// ACTION_VIEW for whatever app handles the URL.
											String url = "http://maps.google.com/maps?"
													+ "saddr=" + saddr + "&"
													+ "daddr=" + daddr;

											Intent intent = new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(url));
											startActivity(intent);
										}
									});
							builder.show();
						}
					}
				});
			}

			// Scales the pager height to the screen width while keeping the aspect ratio of the
			// two photo dimens; both are in pixels from getDimension, so density cancels out. For
			// example, dimens 200 and 320 on a 1080 px wide screen give 200 * 1080 / 320 = 675 px.
			int height = (int) (getResources().getDimension(
					R.dimen.event_photo_height)
					* getResources().getDisplayMetrics().widthPixels / getResources()
					.getDimension(R.dimen.event_photo_width));
			ViewGroup.LayoutParams viewPagerParams = viewPager
					.getLayoutParams();
			if (viewPagerParams != null) {
				viewPagerParams.height = height;
				viewPager.setLayoutParams(viewPagerParams);
			}

			// Posted so it runs after the first measure pass. When the content is shorter than the
			// scroll view, the background logo grows by the difference so the screen is filled;
			// for example, scroll view 1800, content 1500 and logo 200 give a logo of 500.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					ImageView backgroundLogoImageView = (ImageView) mainLayout
					.findViewById(R.id.imageViewBackgroundLogo);
					if (contentLayout.getMeasuredHeight() < pointOfInterestScrollView.getMeasuredHeight()) {
						ViewGroup.LayoutParams logoParams = backgroundLogoImageView.getLayoutParams();
						if (logoParams != null) {
							logoParams.height = logoParams.height
									+ pointOfInterestScrollView.getMeasuredHeight()
									- contentLayout.getMeasuredHeight();
							backgroundLogoImageView.setLayoutParams(logoParams);
						}
					}
				}
			});

			// Favourite ids are stored as strings, so the numeric id is converted before the
			// lookup.
			ArrayList<String> favoritesIds = CityContentManager
					.getFavoritesPointsOfInterestIds(activity);
			if (favoritesIds.contains(String.valueOf(pointOfInterest.getId())))
				buttonFavorite.setSelected(true);

			// The button's selected state is the source of truth: it is flipped first, the
			// database is updated to match, and the navigation fragment gets the new state.
			buttonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v.isSelected()) {
						v.setSelected(false);
						CityContentManager.deleteFavorite(
								String.valueOf(pointOfInterest.getId()),
								activity);
					} else {
						v.setSelected(true);
						CityContentManager.insertFavorite(
								String.valueOf(pointOfInterest.getId()),
								activity);
					}

					activity.navigationFragment.refreshFavorites(
							pointOfInterest.getId(), v.isSelected());

				}
			});

			descriptionWebView.getSettings().setCacheMode(
					WebSettings.LOAD_NO_CACHE);
			descriptionWebView.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
			// Returning true for ACTION_MOVE consumes drags before the WebView's own handling, so
			// the description does not scroll on its own; other touch actions still reach it.
			descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});

			StyleManager.getInstance().setFont(
					StyleManager.TypefacesType.LTStd, readMoreButton);
			readMoreButton.setTextColor(getResources().getColorStateList(
					R.color.button_more_info_states));
			readMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFullDescription();
				}
			});

			// The placeholder gives the pager one page, so the dot row and getCount work on a
			// non-empty list.
			if (imagesNames.size() == 0)
				imagesNames.add("noPhoto");

			// The constructor registers the adapter and page listener on the pager itself, so the
			// instance does not need to be kept.
			new PagerAdapter(viewPager, pointOfInterest.isCoupon());

			// Posted so the plus panel's layout params and margin are read after layout.
			mainLayout.post(new Runnable() {
				@Override
				public void run() {
					adaptLayoutToContent();
				}
			});
		}

		// These two run outside the null check and rely on views found inside it.
		fillDotsLayout(inflater);
		setPointOfInterestData(inflater);

		return mainLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * With showPromo set, the promo screen opens as soon as the activity exists, keyed by the
	 * point's id as a string.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().getBoolean("showPromo", false)) {
			Intent promoIntent = new Intent(activity, PromoActivity.class);
			promoIntent.putExtra("pointOfInterestId",
					String.valueOf(pointOfInterest.getId()));
			startActivity(promoIntent);
		}
	}

	@Override
	public void startVisitTime() {
		// Wall-clock start in milliseconds; finishVisitTime does nothing unless this has set a
		// positive value.
		visitTime = Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public boolean shouldBeMeasured() {
		return !isContained;
	}

	/**
	 * Converts the elapsed milliseconds to whole seconds, rounding up: 61500 ms becomes 61.5 and
	 * then 62. Visits longer than 20 minutes (1200 s) are not reported.
	 */
	@Override
	public void finishVisitTime() {
		if (visitTime > 0) {
			visitTime = (long) Math.ceil((float) (Calendar.getInstance()
					.getTimeInMillis() - visitTime) / 1000);

			if (visitTime <= 20 * 60) {
				sendVisitAction();
			}
		}
	}

	/**
	 * Adds one dot per image until the child count matches, so dots already present count toward
	 * the total. With one image or none, the row is hidden. The first dot starts selected.
	 */
	private void fillDotsLayout(LayoutInflater inflater) {
		if (imagesNames.size() > 1) {
			while (dotsLayout.getChildCount() < imagesNames.size()) {
				View dotLayout = inflater.inflate(
						R.layout.layout_pager_dot, dotsLayout, false);
				if (dotLayout != null) {
					dotsLayout.addView(dotLayout);
				}
			}

			setDotVisible(0);
		} else {
			dotsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the inner dot only for the child at position; a position outside the row leaves every
	 * inner dot hidden.
	 */
	private void setDotVisible(int position) {
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			View dot = dotsLayout.getChildAt(i);
			if (dot != null) {
				if (i == position)
					dot.findViewById(R.id.imageViewInnerDot).setVisibility(
							View.VISIBLE);
				else
					dot.findViewById(R.id.imageViewInnerDot).setVisibility(
							View.INVISIBLE);
			}
		}
	}

	/**
	 * Fills every text, icon and link row from the record. It needs mainLayout, descriptionWebView
	 * and readMoreButton from onCreateView.
	 */
	private void setPointOfInterestData(LayoutInflater inflater) {
		LinearLayout linearLayoutListLinks = (LinearLayout) mainLayout
				.findViewById(R.id.linearLayoutListLinks);
		TextView textViewName = (TextView) mainLayout
				.findViewById(R.id.textViewNamePoi);
		TextView textViewCategory = (TextView) mainLayout
				.findViewById(R.id.textViewCategoryPoi);
		TextView textViewDistance = (TextView) mainLayout
				.findViewById(R.id.textViewDistancePoi);
		LinearLayout priceRate = (LinearLayout) mainLayout
				.findViewById(R.id.linearLayoutPriceRate);
		TextView textViewTip = (TextView) mainLayout
				.findViewById(R.id.textViewTip);
		TextView textViewSchedule = (TextView) mainLayout
				.findViewById(R.id.textViewSchedule);
		RelativeLayout bookingLayout = (RelativeLayout) mainLayout
				.findViewById(R.id.relativeLayoutBooking);
		TextView textViewBooking = (TextView) mainLayout
				.findViewById(R.id.textViewBooking);

		StyleManager styleManager = StyleManager.getInstance();

		styleManager.setFont(StyleManager.TypefacesType.REGULAR, textViewName);
		textViewName.setText(pointOfInterest.getName().toUpperCase());
		// The line count is known only after layout. A name that wraps gets a 60dp right margin.
		textViewName.post(new Runnable() {
			@Override
			public void run() {
				TextView textViewName = ((TextView) mainLayout
						.findViewById(R.id.textViewNamePoi));
				if (textViewName.getLineCount() > 1) {
					RelativeLayout.LayoutParams textViewNameParams = (RelativeLayout.LayoutParams) textViewName
							.getLayoutParams();
					if (textViewNameParams != null) {
						textViewNameParams.rightMargin = (int) TypedValue
								.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										60,
										getResources().getDisplayMetrics());
						textViewName.setLayoutParams(textViewNameParams);
					}
				}
			}
		});
		styleManager.setFont(StyleManager.TypefacesType.LTStd, textViewCategory);
		String categoryString = CityContentManager.getCategoryNameById(""
				+ pointOfInterest.getCategoryId(), activity);
		textViewCategory.setText(categoryString);
		// The distance is treated as kilometres and divided by 1.609 for the miles setting. At
		// 1000 or more the text is left empty; from 100 it is truncated to an integer; below that
		// it shows two decimals in the default locale. For example, 12.345 gives "12.35 km", 250.9
		// gives "250 km", and 16.09 in miles gives "10.00".
		String distanceString = "";
		double distance = QuadedorLocationManager.getInstance()
				.calculateDistanceToCurrentLocation(
						pointOfInterest.getLatitude(),
						pointOfInterest.getLongitude());
		String str = getResources().getString(R.string.app_preferences);
		String units = activity.getSharedPreferences(str, 0).getString(
				"distanceUnit", "km");
		if (units.equals("miles")) {
			distance = distance / 1.609;
			units = getResources().getString(R.string.miles);
		} else {
			units = getResources().getString(R.string.kilometers);
		}
		if (distance >= 1000) {
			distanceString = "";
		} else {
			if (distance >= 100)
				distanceString = ((int) distance) + "";
			else
				distanceString = String.format("%.2f", distance);
			distanceString += " " + units;
		}
		styleManager.setFont(StyleManager.TypefacesType.REGULAR, textViewDistance);
		textViewDistance.setText(distanceString);

		// The price is a numeric string. That many "on" euro icons are added, then "off" icons pad
		// the row to four when the price is above zero; for example, "2" shows two on and two off.
		// A value above 4 adds only "on" icons. A non-numeric value throws, and the exception is
		// printed.
		if (pointOfInterest.getPrices().length() != 0) {
			try {
				int prices = Integer.valueOf(pointOfInterest.getPrices());

				int euroPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
								.getDisplayMetrics());
				for (int count = 0; count < prices; count++) {
					ImageView imageView = new ImageView(activity);
					imageView.setPadding(euroPadding, 0, 0, 0);
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_euro_on));
					priceRate.addView(imageView);
				}
				if (prices > 0) {
					while (priceRate.getChildCount() < 4) {
						ImageView imageView = new ImageView(activity);
						imageView.setPadding(euroPadding, 0, 0, 0);
						imageView.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_euro_off));
						priceRate.addView(imageView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The tip view stays hidden unless there is text.
		if (pointOfInterest.getTip().length() > 0) {
			styleManager.setFont(StyleManager.TypefacesType.LIGHT, textViewTip);
			textViewTip.setText(pointOfInterest.getTip());
			textViewTip.setVisibility(View.VISIBLE);
		}

		// An empty schedule hides the whole footer, not just the text.
		if (pointOfInterest.getSchedule().equals("")) {
			mainLayout.findViewById(R.id.relativeLayoutFooterPoi).setVisibility(
					View.GONE);
		} else {
			styleManager.setFont(StyleManager.TypefacesType.LTStd,
					textViewSchedule);
			textViewSchedule.setText(pointOfInterest.getSchedule());
		}

		// Booking starts through the activity with request code 1, so the result goes to the
		// activity and not to this fragment. Without booking, the row is hidden and the logo loses
		// its padding and takes the fixed logo_height.
		if (pointOfInterest.isBookable()) {
			bookingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent bookingIntent = new Intent(activity, BookingActivity.class);
					bookingIntent.putExtra("pointOfInterestId", pointOfInterest.getId());
					activity.startActivityForResult(bookingIntent, 1);
				}
			});
			styleManager.setFont(StyleManager.TypefacesType.REGULAR, textViewBooking);
		} else {
			bookingLayout.setVisibility(View.GONE);
			ImageView backgroundLogoImageView = (ImageView) mainLayout
					.findViewById(R.id.imageViewBackgroundLogo);
			backgroundLogoImageView.setPadding(0, 0, 0, 0);
			ViewGroup.LayoutParams logoParams = backgroundLogoImageView.getLayoutParams();
			logoParams.height = (int) getResources().getDimension(R.dimen.logo_height);
			backgroundLogoImageView.setLayoutParams(logoParams);
		}

		// Each link row is added only when its field is non-empty, and the order of these blocks
		// sets the row order. The address row passes an empty URI because its click handler builds
		// its own route URL.
		if (!pointOfInterest.getAddress().equals("")) {
			String mapsIntent = Intent.ACTION_VIEW;
			addLinkView(linearLayoutListLinks, inflater, "address",
					pointOfInterest.getAddress(), mapsIntent, "");
		}

		if (!pointOfInterest.getPhone().equals("")) {
			String phoneIntent = Intent.ACTION_DIAL;
			String phoneNumber = "tel:" + pointOfInterest.getPhone();
			addLinkView(linearLayoutListLinks, inflater, "phone",
					pointOfInterest.getPhone(), phoneIntent, phoneNumber);
		}

		if (!pointOfInterest.getEmail().equals("")) {
			String mailIntent = Intent.ACTION_VIEW;
			String appName = getString(R.string.app_name);
			// When the Quadedor flag is set, the slug replaces the app name in the formatted mail
			// URI. The row shows the upper-cased filter-info string instead of the address, and
			// addLinkView colours that row.
			if (Quadedor.isEngelAndVölkers()) {
				appName = pointOfInterest.getSlug();
			}
			String mailto = getString(R.string.quadedor_email,
					pointOfInterest.getEmail(), appName);
			String email = pointOfInterest.getEmail();
			if (Quadedor.isEngelAndVölkers()) {
				email = getString(R.string.quadedor_filter_info).toUpperCase();
			}
			addLinkView(linearLayoutListLinks, inflater, "email", email,
					mailIntent, mailto);
		}

		// A scheme is prefixed to the stored value: http for the website, https for Facebook and
		// Twitter below. The label depends on whether the link is a PDF.
		if (!pointOfInterest.getWebsite().equals("")) {
			String webIntent = Intent.ACTION_VIEW;
			String webUrl = "http://" + pointOfInterest.getWebsite();
			addLinkView(
					linearLayoutListLinks,
					inflater,
					"website",
					!pointOfInterest.isPdf() ? getResources().getString(
							R.string.visit_website)
							: getResources().getString(R.string.visit_document),
					webIntent, webUrl);
		}

		if (!pointOfInterest.getFacebook().equals("")) {
			String facebookIntent = Intent.ACTION_VIEW;
			String facebookUrl = "https://" + pointOfInterest.getFacebook();
			addLinkView(linearLayoutListLinks, inflater, "facebook",
					getResources().getString(R.string.visit_facebook),
					facebookIntent, facebookUrl);
		}

		if (!pointOfInterest.getTwitter().equals("")) {
			String twitterIntent = Intent.ACTION_VIEW;
			String twitterUrl = "https://" + pointOfInterest.getTwitter();
			addLinkView(linearLayoutListLinks, inflater, "twitter",
					getResources().getString(R.string.visit_twitter),
					twitterIntent, twitterUrl);
		}

		// Shows the promo button and draws its icon: a filled circle of radius 20dp in a 40dp
		// square bitmap, with the exclamation bitmap centred on it. For example, at 3x density the
		// bitmap is 120 px, and a 40 px glyph is drawn at x = 60 - 20 = 40. The pulse animation
		// then starts.
		if (!pointOfInterest.getPromoText().equals("")) {
			promoButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonPromo);
			promoButton.setVisibility(View.VISIBLE);
			promoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent promoIntent = new Intent(activity, PromoActivity.class);
					promoIntent.putExtra("pointOfInterestId",
							String.valueOf(pointOfInterest.getId()));
					startActivity(promoIntent);
				}
			});
			int iconSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

			Bitmap iconCircle = Bitmap.createBitmap(iconSize * 2, iconSize * 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(iconCircle);
			Paint circlePaint = new Paint();
			circlePaint.setColor(getResources().getColor(R.color.now_color));
			circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			circlePaint.setAntiAlias(true);
			canvas.drawCircle(iconSize, iconSize, iconSize, circlePaint);

			BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.promo_exclamation);
			if (drawable != null) {
				Bitmap exclamationBitmap = drawable.getBitmap();
				int x = iconCircle.getWidth() / 2 - exclamationBitmap.getWidth() / 2;
				int y = iconCircle.getHeight() / 2 - exclamationBitmap.getHeight() / 2;
				canvas.drawBitmap(exclamationBitmap, x, y, new Paint());
			}
			promoButton.setImageBitmap(iconCircle);
			animatePromoButton();
		}

		// With no description, the read-more button is hidden and the WebView shrinks to 8dp.
		// Below API 16 it gets the screen's background colour; from API 16 it gets a black with
		// alpha 1 of 255.
		if (pointOfInterest.getDescription().equals("")) {
			readMoreButton.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT < 16) {
				descriptionWebView.setBackgroundColor(getResources().getColor(
						R.color.background_point_of_interest));
			} else {
				descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			}
			ViewGroup.LayoutParams textViewPoiParams = descriptionWebView.getLayoutParams();
			if (textViewPoiParams != null) {
				textViewPoiParams.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
								.getDisplayMetrics());
			}
		} else {
			// The stylesheet link is resolved against the asset base URL, so style.css loads from
			// the app's assets. Two breaks are appended, and each newline becomes <br> so
			// plain-text line breaks survive in HTML.
			String css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
			String htmlString = pointOfInterest.getDescription() + "<br><br>";
			htmlString = htmlString.replaceAll("(\r\n|\n)", "<br>");
			descriptionWebView.loadDataWithBaseURL("file:///android_asset/",
					css + htmlString, "text/html", "UTF-8", "");
			if (Build.VERSION.SDK_INT < 16) {
				descriptionWebView.setBackgroundColor(getResources().getColor(
						R.color.background_point_of_interest));
			} else {
				descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			}

			// With no schedule and no link rows there is nothing below the description, so it
			// opens fully after layout. Otherwise setWebViewHeight decides whether to clip it.
			if (pointOfInterest.getSchedule().length() == 0
					&& linearLayoutListLinks.getChildCount() == 0) {
				descriptionWebView.post(new Runnable() {
					@Override
					public void run() {
						showFullDescription();
					}
				});
			} else {
				setWebViewHeight();
			}
		}
	}

	/**
	 * Runs an endless pulse by chaining three animations through their end callbacks, each scaled
	 * around the centre: 1 to 1.2 in 100 ms, then 1.2 to 1.4 after a 100 ms offset over 100 ms,
	 * then back to 1 over 1000 ms. The last callback restarts the chain, so one cycle takes about
	 * 1300 ms.
	 */
	private void animatePromoButton() {
		ScaleAnimation growAnimation = new ScaleAnimation(
				1,
				1.2f,
				1,
				1.2f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f,
				ScaleAnimation.RELATIVE_TO_SELF,
				0.5f);
		growAnimation.setDuration(100);
		growAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation anotherGrowAnimation = new ScaleAnimation(
						1.2f,
						1.4f,
						1.2f,
						1.4f,
						ScaleAnimation.RELATIVE_TO_SELF,
						0.5f,
						ScaleAnimation.RELATIVE_TO_SELF,
						0.5f);
				anotherGrowAnimation.setStartOffset(100);
				anotherGrowAnimation.setDuration(100);
				anotherGrowAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ScaleAnimation shrinkAnimation = new ScaleAnimation(
								1.4f,
								1,
								1.4f,
								1,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.5f,
								ScaleAnimation.RELATIVE_TO_SELF,
								0.5f);
						shrinkAnimation.setDuration(1000);
						shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								animatePromoButton();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						promoButton.startAnimation(shrinkAnimation);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				promoButton.startAnimation(anotherGrowAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		promoButton.startAnimation(growAnimation);
	}

	/**
	 * Polls every 30 ms until the WebView has a height. A description taller than 84dp is clipped
	 * to 60dp, leaving read-more visible; a shorter one is shown in full. For example, at density
	 * 2 the threshold is 168 px and the clip height is 120 px. The layout is then adapted to the
	 * new size.
	 */
	private void setWebViewHeight() {
		if (descriptionWebView.getHeight() == 0) {
			descriptionWebView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setWebViewHeight();
				}
			}, 30);
		} else {
			int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getResources().getDisplayMetrics());
			if (descriptionWebView.getHeight() > minHeight) {
				ViewGroup.LayoutParams textViewPoiParams = descriptionWebView
						.getLayoutParams();
				if (textViewPoiParams != null) {
					textViewPoiParams.height = (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
									getResources().getDisplayMetrics());
					descriptionWebView.setLayoutParams(textViewPoiParams);
				}
			} else {
				showFullDescription();
			}
			adaptLayoutToContent();
		}
	}

	/**
	 * Captures the plus panel's params and original top margin, which showPlusPanel and
	 * hidePlusPanel depend on. When the image list is empty, it also posts the same
	 * logo-stretching step that onCreateView uses.
	 */
	private void adaptLayoutToContent() {
		plusPanelLayoutParams = (RelativeLayout.LayoutParams) plusPanelLayout
				.getLayoutParams();
		if (plusPanelLayoutParams != null)
			plusPanelTopMargin = plusPanelLayoutParams.topMargin;

		if (imagesNames.size() == 0) {
			pointOfInterestScrollView.post(new Runnable() {
				@Override
				public void run() {
					ImageView backgroundLogoImageView = (ImageView) mainLayout
					.findViewById(R.id.imageViewBackgroundLogo);
					if (contentLayout.getMeasuredHeight() < pointOfInterestScrollView.getMeasuredHeight()) {
						ViewGroup.LayoutParams logoParams = backgroundLogoImageView.getLayoutParams();
						if (logoParams != null) {
							logoParams.height = logoParams.height
									+ pointOfInterestScrollView.getMeasuredHeight()
									- contentLayout.getMeasuredHeight();
							backgroundLogoImageView.setLayoutParams(logoParams);
						}
					}
				}
			});
		}
	}

	/**
	 * Inflates one link row, picks a click behaviour from iconName, and sets its icon and title.
	 * The icon is looked up as the drawable "icon_" + iconName, so every iconName passed in needs
	 * a matching drawable; getIdentifier returns 0 otherwise, and getDrawable then throws.
	 */
	private void addLinkView(LinearLayout linearLayoutListLinks,
			LayoutInflater inflater, String iconName, String title,
			final String intentAction, final String intentUri) {

		RelativeLayout container = (RelativeLayout) inflater.inflate(
				R.layout.row_list_point_of_interest, linearLayoutListLinks,
				false);

		assert container != null;

		if (iconName.equals("address")) {

			// Ignores intentUri and builds the route URL at click time from the current fix and
			// the point's coordinates, after the user confirms; without a fix the activity asks
			// for location.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					final Location currentLocation = QuadedorLocationManager
							.getInstance().getCurrentLocation();
					if (currentLocation == null) {
						activity.showRequestLocationDialog();
					} else {
						String saddr = currentLocation.getLatitude()
								+ ","
								+ currentLocation.getLongitude();
						String daddr = pointOfInterest.getLatitude()
								+ ","
								+ pointOfInterest.getLongitude();
						final String addressIntentUri = "http://maps.google.com/maps?"
								+ "saddr=" + saddr + "&" + "daddr=" + daddr;

						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setMessage(
								getResources().getString(
										R.string.ask_show_route))
								.setNegativeButton(
										getResources().getString(
												R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.setPositiveButton(
								getResources().getString(R.string.go_ahead),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										Intent intent = new Intent(
												intentAction,
												Uri.parse(addressIntentUri));
										startActivity(intent);
									}
								});
						builder.show();

					}

				}
			});
		} else if (iconName.equals("phone")) {
			// The phone action is recorded before the dialer opens with the "tel:" URI.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendPhoneAction();
					Intent intent = new Intent(intentAction,
							Uri.parse(intentUri));
					startActivity(intent);
				}
			});
		} else if (iconName.equals("email")) {
			// The mail action is recorded before the mail URI is opened.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendMailAction();
					Intent intent = new Intent(intentAction,
							Uri.parse(intentUri));
					startActivity(intent);
				}
			});
		} else if (iconName.equals("website")) {

			// A PDF opens inside the app through the navigation fragment with its name as the
			// title. Any other website records an action through sendMailAction and opens the URL.
			if (pointOfInterest.isPdf()) {

				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getNavigation().showPdf(pointOfInterest.getWebsite(),
								pointOfInterest.getName());
					}
				});

			} else {

				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendMailAction();
						Intent intent = new Intent(intentAction,
								Uri.parse(intentUri));
						startActivity(intent);
					}
				});

			}

		} else if (intentAction.length() > 0) {

			// Any other iconName gets a plain intent, but only when an action string was given.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(intentAction,
							Uri.parse(intentUri));
					startActivity(intent);
				}
			});

		}

		ImageView imageViewRow = (ImageView) container
				.findViewById(R.id.imageViewIconRow);
		TextView textViewTitleLink = (TextView) container
				.findViewById(R.id.textViewTitleLink);

		int checkID = getResources().getIdentifier("icon_" + iconName,
				"drawable", activity.getPackageName());
		Drawable drawable = getResources().getDrawable(checkID);
		imageViewRow.setImageDrawable(drawable);

		StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd,
				textViewTitleLink);
		textViewTitleLink.setText(title);
		// Only the row whose title equals the upper-cased filter-info string, which is the flagged
		// email row, gets the highlight colour.
		if (title.equals(getString(R.string.quadedor_filter_info).toUpperCase())) {
			textViewTitleLink.setTextColor(getResources().getColor(R.color.now_color));
		}

		linearLayoutListLinks.addView(container);
	}

	/**
	 * Stores a one-element JSON array with the current location, the formatted date, type 4 and a
	 * details object keyed "7" with the point's id. The user id comes from preferences and
	 * defaults to 0. A null location throws inside the try, so nothing is stored and the trace is
	 * printed.
	 */
	private void sendPhoneAction() {
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject entity = new JSONObject();

			SharedPreferences preferences = activity.getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE);
			int userId = preferences.getInt("userId", 0);

			Location currentLocation = QuadedorLocationManager.getInstance()
					.getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar
					.getInstance().getTime());

			entity.put("latitude", currentLocation.getLatitude());
			entity.put("longitude", currentLocation.getLongitude());
			entity.put("date_add", date);
			entity.put("type", 4);

			JSONObject details = new JSONObject();
			details.put("7", String.valueOf(pointOfInterest.getId()));

			entity.put("details", details);
			jsonArray.put(entity);

			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same structure as sendPhoneAction but with type 5 and the id under details key "9"; it also
	 * needs a non-null location to store anything.
	 */
	private void sendMailAction() {
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject entity = new JSONObject();

			SharedPreferences preferences = activity.getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE);
			int userId = preferences.getInt("userId", 0);

			Location currentLocation = QuadedorLocationManager.getInstance()
					.getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar
					.getInstance().getTime());

			entity.put("latitude", currentLocation.getLatitude());
			entity.put("longitude", currentLocation.getLongitude());
			entity.put("date_add", date);
			entity.put("type", 5);

			JSONObject details = new JSONObject();
			details.put("9", String.valueOf(pointOfInterest.getId()));

			entity.put("details", details);
			jsonArray.put(entity);

			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the phone and mail actions, the location is optional here. Details always carry the
	 * duration in seconds ("5") and the id ("6"). Search position, visited category, keyword and
	 * highlighted category are added only when they are not -1.
	 */
	private void sendVisitAction() {
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject entity = new JSONObject();

			SharedPreferences preferences = activity.getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE);
			int userId = preferences.getInt("userId", 0);

			Location currentLocation = QuadedorLocationManager.getInstance()
					.getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar
					.getInstance().getTime());
			if (currentLocation != null) {
				entity.put("latitude", currentLocation.getLatitude());
				entity.put("longitude", currentLocation.getLongitude());
			}
			entity.put("date_add", date);
			entity.put("type", 3);

			JSONObject details = new JSONObject();
			if (positionInSearchList != -1) {
				details.put("4", String.valueOf(positionInSearchList));
			}
			details.put("5", String.valueOf(visitTime));
			details.put("6", String.valueOf(pointOfInterest.getId()));

			if (visitedCategoryId != -1) {
				details.put("12", String.valueOf(visitedCategoryId));
			}
			if (keywordId != -1) {
				details.put("13", String.valueOf(keywordId));
			}
			if (highlightedCategoryId != -1) {
				details.put("14", String.valueOf(highlightedCategoryId));
			}

			entity.put("details", details);
			jsonArray.put(entity);

			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats the category name, point name, app name and a fixed package string into the share
	 * text, then lets the user pick a target app through a chooser.
	 */
	private void sharePointOfInterest() {
		Category category = CityContentManager.getCategoryById(
				String.valueOf(pointOfInterest.getCategoryId()),
				activity);
		String shareString = getString(R.string.quadedor_share,
				category.getName(),
				pointOfInterest.getName(),
				getString(R.string.app_name),
				"com.tapcitiesmallorcaes");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

		startActivity(Intent.createChooser(shareIntent, getResources()
				.getString(R.string.share_via)));
	}

	/**
	 * Decodes the first image from the app's private files as "image_" + name and scales its
	 * height to the screen width. For example, an 800x600 image on a 1080 px screen gives 1080 /
	 * 800 * 600 = 810; the float width keeps the division fractional.
	 */
	public int getViewPagerHeight() {
		File f = activity.getFileStreamPath("image_" + imagesNames.get(0));
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());

		float screenWidth = getResources().getDisplayMetrics().widthPixels;

		return (int) (screenWidth / bitmap.getWidth() * bitmap.getHeight());
	}

	@Override
	public void scrollListUp() {
		pointOfInterestScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * The panel slides from one own-height above into place over 250 ms. At the start its top
	 * margin moves below the top bar, so with fillAfter false it stays there through the margin
	 * rather than the animation. The flag is set immediately, not when the animation ends.
	 */
	public void showPlusPanel() {

		TranslateAnimation tAnimationExpand = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.f, Animation.ABSOLUTE,
				0.f, Animation.RELATIVE_TO_SELF, -1.f,
				Animation.RELATIVE_TO_SELF, 0.f);

		tAnimationExpand.setDuration(250L);
		tAnimationExpand.setFillAfter(false);
		tAnimationExpand.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				plusPanelLayoutParams.topMargin = (int) getResources()
						.getDimension(R.dimen.top_bar_height);
				plusPanelLayout.setLayoutParams(plusPanelLayoutParams);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		plusPanelLayout.startAnimation(tAnimationExpand);

		isPlusPanelShown = true;
	}

	/**
	 * Slides the panel up by its own height and restores the captured top margin only when the
	 * animation ends. The flag is cleared immediately.
	 */
	public void hidePlusPanel() {

		TranslateAnimation tAnimationExpand = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.f, Animation.ABSOLUTE,
				0.f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1.f);

		tAnimationExpand.setDuration(250L);
		tAnimationExpand.setFillAfter(false);
		tAnimationExpand.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				plusPanelLayoutParams.topMargin = plusPanelTopMargin;
				plusPanelLayout.setLayoutParams(plusPanelLayoutParams);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		plusPanelLayout.startAnimation(tAnimationExpand);

		isPlusPanelShown = false;
	}

	public void showGallery() {
		// Opens the gallery only for real images, not the "noPhoto" placeholder, starting at the
		// pager's current page. The activity receives the result with request code 0.
		if (imagesNames.size() > 0 && !imagesNames.get(0).equals("noPhoto")) {
			Intent intent = new Intent(activity, GalleryActivity.class);
			intent.putExtra("pointOfInterestId", "" + pointOfInterest.getId());
			intent.putExtra("position", viewPager.getCurrentItem());
			intent.putExtra("backOnScreenChange", true);
			activity.startActivityForResult(intent, 0);
		}
	}

	public void setGalleryCurrentItem(int position) {
		// Jumps without animation; setDotVisible still runs through the page listener.
		viewPager.setCurrentItem(position, false);
	}

	@Override
	public void toggleFavorite(int pointOfInterestId) {
		// Applies only to this point's id. It flips the share button's selected state and swaps
		// its text between the two strings.
		if (pointOfInterest.getId() == pointOfInterestId) {
			Button buttonShare = (Button) mainLayout
					.findViewById(R.id.buttonMoreShare);
			if (buttonShare.isSelected()) {
				buttonShare.setSelected(false);
				buttonShare.setText(getResources().getString(R.string.more_share_text));
			} else {
				buttonShare.setSelected(true);
				buttonShare.setText(getResources().getString(R.string.more_favorite_text_pressed));
			}
		}
	}

	/**
	 * Lets the WebView take its full content height, adds 20dp of bottom padding, and removes the
	 * read-more button, which has no further use once everything is shown.
	 */
	private void showFullDescription() {
		ViewGroup.LayoutParams textViewPoiParams = descriptionWebView.getLayoutParams();
		if (textViewPoiParams != null) {
			textViewPoiParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			descriptionWebView.setLayoutParams(textViewPoiParams);
		}
		int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		descriptionWebView.setPadding(0, 0, 0, bottomPadding);
		readMoreButton.setVisibility(View.GONE);
	}

	/**
	 * Feeds the image pager from imagesNames using the child fragment manager, so the pages belong
	 * to this fragment, and keeps the dot row in step with the selected page.
	 */
	private class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		private final ViewPager mViewPager;
		private boolean coupon;

		public PagerAdapter(ViewPager pager, boolean coupon) {
			super(getChildFragmentManager());
			mViewPager = pager;
			this.coupon = coupon;

			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Keeps every page alive. With one page the limit is 0, which ViewPager raises to its
			// minimum of 1.
			mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);

		}

		@Override
		public int getCount() {
			return imagesNames.size();
		}

		@Override
		public Fragment getItem(int pos) {
			// Page 0 is the video page when the record has a video. Every other page is an image
			// fragment, and the coupon flag is set only on page 0.
			if (pos == 0 && pointOfInterest.isYouTubeVideo()) {
				return YouTubeFragment.newInstance(pointOfInterest
						.getYouTubeId());
			} else {
				boolean showCoupon = pos == 0 && pointOfInterest.isCoupon();
				return GalleryImageFragment.newInstance(""
						+ pointOfInterest.getId(), imagesNames.get(pos), pos,
						false, showCoupon);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting POSITION_NONE makes the pager rebuild all pages whenever the data set
			// changes.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			setDotVisible(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}
}
