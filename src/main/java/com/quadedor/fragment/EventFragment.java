/*
 * Shows one event inside the layout it shares with points of interest. It hides the sections
 * events don't use, adds a photo header, and fills in the name, category, start time, HTML
 * description and a column of link rows, while the photo downloads in the background. The event
 * and its list position come in through the arguments written by newInstance and read in onCreate,
 * so onCreate must run before onCreateView dereferences event. startVisitTime and finishVisitTime
 * share visitTime to time a visit, and a short enough visit is recorded as a JSON action through
 * ActionSender. Size fixes that need measured views are posted so they run after layout.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Event;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.views.PointOfInterestScrollView;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFragment extends QuadedorFragment implements MeasurableFragment {

	protected final static String TAG = "EventFragment"; 

	/**
	 * The event shown and the variables to hold elements of the inflated layout
	 */
	protected Event event;

	protected RelativeLayout mainLayout;
	protected LinearLayout contentLayout;
	protected WebView descriptionWebView;
	protected PointOfInterestScrollView pointOfInterestScrollView;
	/**
	 * Built in code rather than taken from the layout, and inserted as the first child of
	 * contentLayout so the photo sits above everything else. It shows a placeholder until
	 * PhotoLoaderTask swaps in the downloaded bitmap.
	 */
	protected ImageView photoImageView;

	/**
	 * The variable to store timing (start and end of action together)
	 */
	private long visitTime;
	
	/**
	 * The variable containing the position in the old list from which this event was selected
	 */
	private int positionInList;

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected void requestToolbarTitle() {
	}

	@Override
	protected void requestToolbarLeftIcon() {
		setToolbarLeftBackButton();
	}

	@Override
	protected void requestToolbarRightIcon() {
		setToolbarRightButton(null, null);
	}

	@Override
	protected void requestToolbarColor() {
		setToolbarDefaultColor();
	}

	@Override
	protected void requestRequestedOrientation() {
		// Lets the screen rotate to any orientation the sensor reports while this event is shown.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * A freshly constructed fragment has no arguments, so a new two-entry Bundle is created. The
	 * keys "event" and "positionInList" must match the ones onCreate reads back, and the event is
	 * stored as a Serializable.
	 */
	public static EventFragment newInstance(Event event, int positionInList) {
		EventFragment fragment = new EventFragment();
		Bundle arguments = fragment.getArguments();
		if (arguments == null) {
			arguments = new Bundle(2);
		}
		arguments.putSerializable("event", event);
		arguments.putInt("positionInList", positionInList);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			event = (Event)arguments.getSerializable("event");
			// A missing key yields 0 here. The value -1 means there is no list position, and
			// storeVisitAction then leaves that detail out.
			positionInList = arguments.getInt("positionInList");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_point_of_interest, container, false);

		if (mainLayout != null) {
			pointOfInterestScrollView = (PointOfInterestScrollView)mainLayout.findViewById(R.id.customScrollView);
			contentLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutMainPoi);
			ImageButton favoriteButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonFavorite);
			descriptionWebView = (WebView)mainLayout.findViewById(R.id.webViewDescription);

			mainLayout.findViewById(R.id.imageViewShadowUp).setVisibility(View.GONE);
			mainLayout.findViewById(R.id.imageViewShadowDown).setVisibility(View.GONE);
			mainLayout.findViewById(R.id.linearLayoutDots).setVisibility(View.GONE);
			mainLayout.findViewById(R.id.buttonMoreInfoPoi).setVisibility(View.GONE);
			mainLayout.findViewById(R.id.relativeLayoutFooterPoi).setVisibility(View.GONE);

			// Scales the photo's design height by the ratio of screen width to design width so the
			// aspect ratio is kept. For example, a design of 320 by 180 on a 1080-pixel-wide
			// screen gives 180 * 1080 / 320 = 607.5, truncated to 607 pixels.
			int photoHeight = (int)(getResources().getDimension(R.dimen.event_photo_height) * getResources().getDisplayMetrics().widthPixels / getResources().getDimension(R.dimen.event_photo_width));
			photoImageView = new ImageView(activity);
			photoImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoHeight));
			photoImageView.setImageDrawable(getResources().getDrawable(R.drawable.gallery_placeholder));
			photoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentLayout.addView(photoImageView, 0);

			favoriteButton.setImageDrawable(null);
			descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			// Consuming ACTION_MOVE stops the WebView from handling drags itself, so scrolling is
			// left to the surrounding scroll view. All other actions, such as taps, return false
			// and pass through.
			descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						return true;
					}
					return false;
				}
				
			});
		}

		// The order matters. showFullDescription sets the WebView to WRAP_CONTENT first, and
		// setEventData may then shrink it to 8dp when there is no description. Reversing the calls
		// would undo that shrink.
		showFullDescription();
		setEventData();

//		Hide the booking section
		mainLayout.findViewById(R.id.relativeLayoutBooking).setVisibility(View.GONE);
		// Posting defers the call until after the view has been laid out, so the measured heights
		// that adaptLayoutToContent compares are available.
		mainLayout.post(new Runnable() {	
			@Override
			public void run() {
				adaptLayoutToContent();
			}
		});
		
		return mainLayout;
	}

	public String getTitle() {
		return event.getName();
	}

	/**
	 * Lets the description WebView grow to the full height of its content instead of a fixed box,
	 * and adds 20dp of bottom padding converted to pixels for the current density.
	 */
	private void showFullDescription() {
		android.view.ViewGroup.LayoutParams descriptionWebViewLayoutParams = descriptionWebView.getLayoutParams();
		if (descriptionWebViewLayoutParams != null) {
			descriptionWebViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			descriptionWebView.setLayoutParams(descriptionWebViewLayoutParams);
		}

		int paddingBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		descriptionWebView.setPadding(0, 0, 0, paddingBottom);
	}

	@Override
	public void startVisitTime() throws NullPointerException, ClassCastException {
		// Stores the wall-clock start in milliseconds. finishVisitTime later overwrites it with
		// the duration in seconds.
		visitTime = Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public boolean shouldBeMeasured() {
		return false;
	}
	
	@Override
	public void finishVisitTime() throws NullPointerException, ClassCastException {
		// A visitTime of zero means startVisitTime was never called, so nothing is measured or
		// stored.
		if (visitTime > 0) {
			// Rounds the elapsed milliseconds up to whole seconds. For example, 90,500 ms gives
			// 90.5, which becomes 91. The limit of 1200 below is therefore in seconds.
			visitTime = (long)Math.ceil((Calendar.getInstance().getTimeInMillis() - visitTime) / 1000.0f);
			// Only store the action of visiting if the time passed is not more than 20 minutes
			if (visitTime <= 1200) {
				storeVisitAction();
			}
		}
	}
	
	/**
	 * Fills every text view and builds the link rows from the event, then starts the photo
	 * download. The link rows are appended to buttonsLayout in a fixed order: point of interest,
	 * address, email, website, Facebook, Twitter.
	 */
	protected void setEventData() {
		TextView nameTextView = (TextView)mainLayout.findViewById(R.id.textViewNamePoi);
		final TextView categoryTextView = (TextView)mainLayout.findViewById(R.id.textViewCategoryPoi);
		final TextView dateStartTextView = (TextView)mainLayout.findViewById(R.id.textViewDistancePoi);
		final LinearLayout buttonsLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutListLinks);

		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);
		nameTextView.setText(event.getName().toUpperCase());
		// Line count is only known after layout, so the margins are set in a posted runnable. A
		// name that wraps gets an extra 60dp right margin, and the 14dp left margin is always
		// applied.
		nameTextView.post(new Runnable() {
			@Override
			public void run() {
				TextView nameTextView = (TextView)mainLayout.findViewById(R.id.textViewNamePoi);
				RelativeLayout.LayoutParams nameTextViewLayoutParams = (RelativeLayout.LayoutParams)nameTextView.getLayoutParams();
				if (nameTextViewLayoutParams != null) {
					if (nameTextView.getLineCount() > 1) {
						nameTextViewLayoutParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
					}
					nameTextViewLayoutParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
					nameTextView.setLayoutParams(nameTextViewLayoutParams);
				}
			}
		});

		StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, categoryTextView);
		categoryTextView.setText(event.getCategoryName());

		try {
			// The start value must match this pattern. For example, a start whose time part is
			// 19:30:00 is shown as "19:30 h". On a ParseException the time view keeps its layout
			// text and font.
			SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateStart = inputDateFormat.parse(event.getDateStart());
			SimpleDateFormat outputDateFormat = new SimpleDateFormat("HH:mm");
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, dateStartTextView);
			dateStartTextView.setText(outputDateFormat.format(dateStart) + " h");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// An empty description collapses the WebView to 8dp instead of loading an empty page.
		if (event.getDescription().equals("")) {
			android.view.ViewGroup.LayoutParams descriptionTextViewLayoutParams = descriptionWebView.getLayoutParams();
			if (descriptionTextViewLayoutParams != null) {
				descriptionTextViewLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			}
		} else {
			String webViewData = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";
			webViewData += event.getDescription() + "<br><br>";
			// Runs after the description and trailing breaks are joined, so both CRLF and LF line
			// breaks in the description become HTML line breaks.
			webViewData = webViewData.replaceAll("(\r\n|\n)", "<br>");
			// The asset base URL lets the relative style.css link resolve to the app's assets
			// folder.
			descriptionWebView.loadDataWithBaseURL("file:///android_asset/", webViewData, "text/html", "UTF-8", "");

			// Below API 16 the WebView gets the screen's opaque background colour. From API 16 on
			// it gets black with alpha 1 of 255, which is almost fully transparent.
			if(Build.VERSION.SDK_INT < 16 ) {
				descriptionWebView.setBackgroundColor(getResources().getColor(R.color.background_point_of_interest));
			} else {
				descriptionWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			}
		}

//		Add point of interest view
		PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(event.getPointOfInterestId(), activity);
		if (pointOfInterest != null) {
			// Inflated with buttonsLayout as parent only so its layout params resolve. Because
			// attachToRoot is false, it is added explicitly further down.
			RelativeLayout pointOfInterestButton = (RelativeLayout)getLayoutInflater(null).inflate(R.layout.row_list_point_of_interest, buttonsLayout, false);
			if (pointOfInterestButton != null) {
				pointOfInterestButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						activity.navigationFragment.showResource(event.getPointOfInterestId(), -1, -1, false, true);
					}
				});

				ImageView imageView = (ImageView)pointOfInterestButton.findViewById(R.id.imageViewIconRow);
				TextView textView = (TextView)pointOfInterestButton.findViewById(R.id.textViewTitleLink);

				imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_event_poi));
				int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
				imageView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
				StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, textView);
				textView.setText(pointOfInterest.getName());

				buttonsLayout.addView(pointOfInterestButton);
			}
		}

		// Latitude or longitude equal to zero is treated as having no coordinates, so no address
		// row is added. The empty intent URI is fine here because the address handler builds its
		// own route URI when clicked.
		if (pointOfInterest != null && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
			String intentAction = "android.intent.action.VIEW";
			this.addLinkView(buttonsLayout, getLayoutInflater(null), "address", pointOfInterest.getAddress(), intentAction, "");
		}
		// The mail, web, Facebook and Twitter fields each count as absent when they are either
		// empty or the literal text "null".
		if (!event.getMail().equals("") && !event.getMail().equals("null")) {
			String intentAction = "android.intent.action.VIEW";
			String intentUri = getString(R.string.quadedor_email, event.getMail(), getString(R.string.app_name));
			this.addLinkView(buttonsLayout, getLayoutInflater(null), "email", event.getMail(), intentAction, intentUri);
		}
		if (!event.getWeb().equals("") && !event.getWeb().equals("null")) {
			String intentAction = "android.intent.action.VIEW";
			String intentUri = "http://" + event.getWeb();
			this.addLinkView(buttonsLayout, getLayoutInflater(null), "website", getResources().getString(R.string.visit_website), intentAction, intentUri);
		}
		if (!event.getFacebook().equals("") && !event.getFacebook().equals("null")) {
			String intentAction = "android.intent.action.VIEW";
			String intentUri = "https://" + event.getFacebook();
			this.addLinkView(buttonsLayout, getLayoutInflater(null), "facebook", getResources().getString(R.string.visit_facebook), intentAction, intentUri);
		}
		if (!event.getTwitter().equals("") && !event.getTwitter().equals("null")) {
			String intentAction = "android.intent.action.VIEW";
			String intentUri = "https://" + event.getTwitter();
			this.addLinkView(buttonsLayout, getLayoutInflater(null), "twitter", getResources().getString(R.string.visit_twitter), intentAction, intentUri);
		}

		// Started last, after the placeholder header already exists, so the bitmap always has a
		// view to land in.
		new PhotoLoaderTask().execute();
	}

	/**
	 * Only when the event has no photo, the background logo is stretched to fill whatever height
	 * the content leaves empty. For example, with a scroll view of 1200 and content of 900, a logo
	 * of 300 grows to 600. Its post waits for the measurements.
	 */
	private void adaptLayoutToContent() {
		if (event.getPhoto().length() == 0) {
//			Resize background logo:
			pointOfInterestScrollView.post(new Runnable() {
				@Override
				public void run() {
					ImageView logoImageView = (ImageView) mainLayout.findViewById(R.id.imageViewBackgroundLogo);
					if (contentLayout.getMeasuredHeight() < pointOfInterestScrollView.getMeasuredHeight()) {
						ViewGroup.LayoutParams logoImageViewLayoutParams = logoImageView.getLayoutParams();
						if (logoImageViewLayoutParams != null) {
							logoImageViewLayoutParams.height = logoImageViewLayoutParams.height + pointOfInterestScrollView.getMeasuredHeight() - contentLayout.getMeasuredHeight();
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
						}
					}
				}
			});
		}
	}

	/**
	 * Picks the click behaviour from iconName: "address" opens a route dialog, and "phone",
	 * "email" or any row with a non-empty intentAction fire a plain intent with intentUri. A row
	 * matching none of these gets no click handler. A drawable named "icon_" plus iconName, such
	 * as icon_email, must exist for the icon lookup.
	 */
	protected void addLinkView(final LinearLayout buttonsLayout, LayoutInflater inflater, final String iconName, String text, final String intentAction, final String intentUri) {
		final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.row_list_point_of_interest, buttonsLayout, false);
		if (view != null) {
			if (iconName.equals("address")) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a known location the user is asked for one and no dialog
						// appears. Otherwise the point of interest is looked up again at click
						// time to build a route from the current coordinates to its coordinates.
						Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
						if (currentLocation == null) {
							activity.showRequestLocationDialog();
						} else {
							PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(event.getPointOfInterestId(), activity);
							if (pointOfInterest != null) {
								String originAddress = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
								String destinationAddress = pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude();
								final String addressIntentUri = "http://maps.google.com/maps?saddr=" + originAddress + "&daddr=" + destinationAddress;
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setMessage(getResources().getString(R.string.ask_show_route));
								builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								// Only confirming the dialog launches the route intent; cancel
								// just closes it.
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
					}
				});
			} else if (iconName.equals("phone")) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);
					}
				});
			} else if (iconName.equals("email")) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);

					}
				});
			} else if (intentAction.length() > 0) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(intentAction, Uri.parse(intentUri));
						startActivity(intent);

					}
				});
			}

			ImageView imageView = (ImageView)view.findViewById(R.id.imageViewIconRow);
			TextView textView = (TextView)view.findViewById(R.id.textViewTitleLink);

			int resID = getResources().getIdentifier("icon_" + iconName , "drawable", activity.getPackageName());   
			Drawable iconImage = getResources().getDrawable(resID);
			imageView.setImageDrawable(iconImage);
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, textView);
			textView.setText(text);

			buttonsLayout.addView(view);
		}
	}

	public int getViewPagerHeight() {
		return 0;
	}

	public void scrollListUp() {
		pointOfInterestScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Collects all data about the visiting to this event and passes it to the ActionSender to be stored
	 */
	private void storeVisitAction() {
		// Builds a one-element JSON array holding this visit, with the user id from private
		// preferences (0 when unset), the current coordinates, the formatted date, type 10 and a
		// details object, then hands the text to ActionSender. Any exception while building or
		// storing is printed and the action is dropped.
		try {
			// Create the array containing the action
			JSONArray actionsArray = new JSONArray();

			// Create the object holding the action
			JSONObject actionObject = new JSONObject();

			final String PREFERENCES = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			// Get the user's id from the app's preferences
			int userId = preferences.getInt("userId", 0);

			// Add the basic information about the visiting of this event
			Location currentLocation = QuadedorLocationManager.getInstance().getCurrentLocation();
			String currentDate = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			actionObject.put("latitude", currentLocation.getLatitude());
			actionObject.put("longitude", currentLocation.getLongitude());
			actionObject.put("date_add", currentDate);			
			actionObject.put("type", 10);
			// Create a JSONObject containing all the action details
			JSONObject detailsArray = new JSONObject();
			// Add the position of the event in the previous list
			if (positionInList != -1) {
				// Skipped when positionInList is -1, so the details object then lacks this key.
				detailsArray.put("25", String.valueOf(positionInList));
			}
			// Add the time visited
			detailsArray.put("26", String.valueOf(visitTime));
			// Add the event ID
			detailsArray.put("27", String.valueOf(event.getId()));
			// Add the event category
			detailsArray.put("28", event.getCategoryId());
			// Add the details to the big JSONObject
			actionObject.put("details", detailsArray);

			// Add the action to our array
			actionsArray.put(actionObject);

			// Start the process of storing the action
			ActionSender actionSender = new ActionSender(activity);
			actionSender.storeAction(userId, actionsArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads and decodes the event photo off the UI thread, then posts the bitmap back to the
	 * UI thread, switching to CENTER_CROP so it fills the header without distortion. An empty or
	 * invalid URL, a failed connection or an undecodable stream is caught, and the placeholder
	 * stays.
	 */
	public class PhotoLoaderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {					
			try {
				URL imageUrl = new URL(event.getPhoto());
				final Bitmap photo = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
				if (photo != null) {					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								photoImageView.setImageBitmap(photo);
								photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
