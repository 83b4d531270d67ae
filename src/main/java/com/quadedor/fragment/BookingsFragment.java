/*
 * Shows the user's bookings as rows in a scrolling list and lets the user delete them, with a
 * server request and an animated row removal. setBookings stores the list and, once onCreateView
 * has found the row container, fills it with a background task that posts each layout change to
 * the UI thread. A row's remove button calls removeBooking, which clears the removalEnabled flag
 * and sends a DELETE request, straight away for state 2 and after a yes/no dialog otherwise.
 * removeBookingRow, given a booking id, animates the matching row away, drops the booking from the
 * list and sets the flag again. The bookings list and the child views of bookingsLayout are
 * matched by index.
 */
package com.quadedor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Booking;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.URLManager;
import com.quadedor.util.ResizeAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * This fragment shows the list of all the user's bookings
 * 
 *
 */
public class BookingsFragment extends QuadedorFragment {

	// Class name for logging
	public static final String TAG = "BookingsFragment";

	// List of bookings to display
	private ArrayList<Booking> bookings;

	// Layout containing a row for each booking
	private LinearLayout bookingsLayout;
	
	// Prevent multiple removals at the same time
	boolean removalEnabled;
	
	@Override
	public boolean onBackPressed() {
		// Back press is not handled by this fragment
		return false;
	}

	@Override
	protected void requestToolbarTitle() {
		setToolbarTitle(getResources().getString(R.string.my_bookings), QuadedorNavigationToolbar.ANIMATION.NONE);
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
		// Locks this screen to portrait while the fragment requests its orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Default factory method
	 * @return new instance of BookingsFragment
	 */
	public static BookingsFragment newInstance() {
		return new BookingsFragment();
	}
	
	/**
	 * Set the list of bookings to display
	 * @param bookings
	 */
	public void setBookings(ArrayList<Booking> bookings) {
		
		// The list is stored before the layout check, so each retry below reads the latest list,
		// even if setBookings is called again meanwhile.
		this.bookings = bookings;
		
		// bookingsLayout is only set in onCreateView, so a call made before the view exists
		// retries every 100 ms and keeps polling until the view is created.
		if (bookingsLayout == null) {
			// The layout has not been initialized yet -> wait with list display
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setBookings(BookingsFragment.this.bookings);
				}
			}, 100);
		} else {
			// The filler task reads the bookings field while it loops, so the list must not change
			// until the task has run.
			new BookingsListFiller().execute();
		}
	}

	/**
	 * Private class to fill the bookings list asyncronously
	 *
	 */
	private class BookingsListFiller extends AsyncTask<Void, Void, Void>{

		/**
		 * Rows are built here, off the UI thread, but every change to the layout is posted to the
		 * UI thread. The clear is posted before any add, so it runs first on the UI queue.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Remove all the previous bookings
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bookingsLayout.removeAllViews();
				}
			});

			// Add new views in the layout
			for (Booking booking: bookings){
				
				// Final so the Runnable below can capture the row.
				final View row = createBookingRow(booking);
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bookingsLayout.addView(row);
					}
				});
			}

			return null;
		}
		
	}
	// Fragment Life Cycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ScrollView mainLayout = (ScrollView) inflater.inflate(
				R.layout.fragment_bookings, container, false);
		// Reset each time the view is created, so a removal left unfinished in an earlier view
		// does not block this one.
		removalEnabled = true;
		if (mainLayout != null) {
			// Find bookings linear layout
			bookingsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutBookings);
		}

		return mainLayout;
	}
	
	/**
	 * Starts deleting one booking on the server. removalEnabled works as a lock: taps made while
	 * it is false are ignored. In this method only the dialog's No button sets it back; otherwise
	 * it stays false until removeBookingRow finishes.
	 */
	private void removeBooking (final Booking booking) {
		
		if (removalEnabled) {
			
			removalEnabled = false;
			if (booking.getState() == 2) {
				// For denied bookings, just remove them without asking for confirmation
				String url = URLManager.getInstance().getReservation(booking.getId());
		
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				// The access key is sent as a form parameter with the DELETE request.
				postData.add(new BasicNameValuePair("api_access_key",
						"YOUR_API_ACCESS_KEY"));
		
				HttpRequester removeBookingRequester = new HttpRequester();
		
				// Request method 2, request type 10 (booking removal)
				removeBookingRequester.makeHttpRequest(HttpRequester.METHOD_DELETE, url,
						postData, activity,
						10, 0);
				
			} else {
				
			
				// Ask for confirmation
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// State 1 gets the confirmed-booking message; every other state that reaches this
				// branch, such as 0, gets the pending one.
				if (booking.getState() == 1) {
					// Confirmed
					builder.setMessage(getResources().getString(R.string.ask_remove_booking));
				} else {
					// Pending
					builder.setMessage(getResources().getString(R.string.ask_remove_pending_booking));
				}
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Just cancel
						removalEnabled = true;
						dialog.cancel();
					}
				});
				
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Ask for removal to server
						String url = URLManager.getInstance().getReservation(booking.getId());
				
						List<NameValuePair> postData = new ArrayList<NameValuePair>();
						postData.add(new BasicNameValuePair("api_access_key",
								"YOUR_API_ACCESS_KEY"));
				
						HttpRequester removeBookingRequester = new HttpRequester();
				
						// Same request as the state 2 branch. The flag stays false here, so no
						// other booking can be removed until removeBookingRow runs.
						removeBookingRequester.makeHttpRequest(HttpRequester.METHOD_DELETE, url,
								postData, activity,
								10, 0);
						
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = builder.create();

				// show it
				alertDialog.show();
			}
		}
	}

	/**
	 * Removes the first booking whose id matches, together with its row, using a 500 ms
	 * scale-and-shrink animation. If no id matches, rowIndex stays -1, getChildAt returns null, no
	 * animation runs and the flag is simply turned back on.
	 */
	public void removeBookingRow(String bookingId) {

		int rowIndex = -1;

		// The list index found here is also used as the child index in bookingsLayout.
		for (int i=0;i<bookings.size();i++){
			if (bookings.get(i).getId().equals(bookingId)) {
				rowIndex = i;
				break;
			}
		}

		final int finalIndex = rowIndex;
		final View row = bookingsLayout.getChildAt(finalIndex);
		
		if (row != null) {
			// Change gravity to center for scale animation
			LinearLayout.LayoutParams rowLayoutParams = (LinearLayout.LayoutParams) row.getLayoutParams();
			if (rowLayoutParams != null) {
				// Centering the row keeps it in the middle of the layout while it shrinks.
				rowLayoutParams.gravity = Gravity.CENTER;
			}

			// Scales the row from full size to nothing around its own center.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ResizeAnimation rowResizeAnimation = new ResizeAnimation(row, row.getWidth(), row.getHeight(), row.getWidth()/2, 0.0f);
			// Passing true makes both animations share one interpolator; the 500 ms duration set
			// below applies to both.
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(rowResizeAnimation);
			animationSet.setDuration(500);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Posting defers the view removal until after the animation callback has
					// returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							// Removes by the index captured before the animation; removal stays
							// disabled until this runs, so no other row shifts meanwhile.
							bookingsLayout.removeViewAt(finalIndex);
							removalEnabled = true;
						}
					});
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
	
				}
			});

			row.startAnimation(animationSet);
		}
		
		
		
		// Runs even when no row matched, when finalIndex is -1 and the list keeps every booking;
		// the list and the layout are assumed to stay index-aligned.
		if (finalIndex >= 0) {
			// The booking leaves the list at once, but its view only goes after the animation, so
			// for about 500 ms the layout holds one more child than the list.
			bookings.remove(finalIndex);
		}
		// No animation was started, so nothing else would turn removal back on.
		if (row == null) {
			removalEnabled = true;
		}

	}

	/**
	 * Create a new row to display a booking in the list
	 * @param booking
	 * @return inflated row view
	 */
	private View createBookingRow(Booking booking) {

		// The parent is passed so the row gets LinearLayout params, but the row is not attached
		// here; the filler task adds it.
		View row = activity.getLayoutInflater().inflate(R.layout.row_booking, bookingsLayout, false);
		if (row != null) {
			
			// Find views
			TextView pointOfInterestNameTextView = (TextView) row
					.findViewById(R.id.textViewText);
			TextView bookingInfoTextView = (TextView) row
					.findViewById(R.id.textViewBookingInfo);
			TextView bookingStateTextView = (TextView) row
					.findViewById(R.id.textViewBookingState);
			ImageButton removeBookingButton = (ImageButton) row
					.findViewById(R.id.imageButtonRemove);
			
			// Set views content
			String pointOfInterestName = CityContentManager.getPointOfInterestNameById(booking.getPointOfInterestId(), activity);
			pointOfInterestNameTextView.setText(pointOfInterestName.toUpperCase());
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, pointOfInterestNameTextView);
			
			// The language id is read from the app preferences, with an empty default when it is
			// unset.
			SharedPreferences preferences = activity.getSharedPreferences(
					getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE);
			String selectedLanguageCode = CityContentManager
					.getLanguageCodeById(
							preferences.getString("selectedLanguageId", ""),
							activity);
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				// If parsing fails, the stack trace is printed and cal keeps the current time, so
				// the row shows the moment it was built.
				cal.setTime(simpleDateFormat.parse(booking.getDate()));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			SimpleDateFormat sdfDate;
			// Only "en" gets the month-first pattern; every other code, including an unknown one,
			// gets the day 'de' month form.
			if ("en".equals(selectedLanguageCode)) {
				sdfDate = new SimpleDateFormat("MMMM d");
			} else {
				sdfDate = new SimpleDateFormat("d 'de' MMMM");
			}
			// The row text is built from the date, the "at" string, a time such as "20:30 h", then
			// the "for" string, the count, the person or people word and a final period. No space
			// is added between the time and the "for" string.
			String dateWithDay = sdfDate.format(cal.getTime()) + " ";
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm 'h'");
			dateWithDay = dateWithDay
					+ getResources().getString(R.string.at) 
					+ " " + sdfTime.format(cal.getTime());
			
			String diners;
			int numberOfDiners = booking.getDiners();
			// Only exactly one diner uses the singular word; 0 or 2 diners both use "people".
			if (numberOfDiners == 1) {
				diners = getResources().getString(R.string.person);
			} else {
				diners = getResources().getString(R.string.people);
			}
			dateWithDay = dateWithDay + getResources().getString(R.string._for)
					+ " " + numberOfDiners + " " + diners + ".";
			
			bookingInfoTextView.setText(dateWithDay);
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, bookingInfoTextView);
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, bookingStateTextView);
			
			// Booking states: 0 pending, 1 confirmed, 2 cancelled
			if (booking.getState() == 0) {
				bookingStateTextView.setText(getResources().getString(R.string.waiting_confirmation));
				bookingStateTextView.setTextColor(Color.GRAY);
			} else if (booking.getState() == 1) {
				bookingStateTextView.setText(getResources().getString(R.string.booking_confirmed));
				bookingStateTextView.setTextColor(getResources().getColor(R.color.booking_confirmed));
			} else if (booking.getState() == 2) {
				bookingStateTextView.setText(getResources().getString(R.string.booking_cancelled));
				bookingStateTextView.setTextColor(Color.RED);
			}
			
			// Set button tag and listener
			removeBookingButton.setTag(booking);
			removeBookingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeBooking((Booking) v.getTag());
				}
			});

		}
		return row;
	}

}
