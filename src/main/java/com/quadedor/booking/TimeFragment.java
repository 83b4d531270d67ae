package com.quadedor.booking;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.StyleManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 *	Fragment to pick the booking time
 */
public class TimeFragment extends Fragment {
 
	/**
	 * startDates and endDates are parallel: index i holds one opening interval from the schedule.
	 */
	private ArrayList<Date> lunchDates, dinnerDates;
	private Date[] startDates, endDates;
	private boolean forToday;
	private View lastSelectedView;

	/**
	 *	Creates a new instance of the fragment
	 */
	public static TimeFragment newInstance(String pointOfInterestId, int weekday, boolean forToday) {
		
		TimeFragment timeFragment = new TimeFragment();
		// The capacity is only an initial size; the Bundle grows to hold all three entries.
		Bundle bundle = new Bundle(1);
		bundle.putString("pointOfInterestId", pointOfInterestId);
		bundle.putInt("weekday", weekday);
		bundle.putBoolean("forToday", forToday);
		timeFragment.setArguments(bundle);
		
        return timeFragment;
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Read arguments
		String pointOfInterestId = getArguments().getString("pointOfInterestId");
        int weekday = getArguments().getInt("weekday");
        forToday = getArguments().getBoolean("forToday");
        
		// Get schedule dates
		ArrayList<ArrayList<Date[]>> scheduleDatesGroup = CityContentManager.getPointsOfInterestScheduleDates(pointOfInterestId, getActivity());
		// weekday is used directly as a list index and must be within the size of the schedule
		// group.
		ArrayList<Date[]> scheduleDates = scheduleDatesGroup.get(weekday);
		startDates = new Date[scheduleDates.size()];
		endDates = new Date[scheduleDates.size()];
		for (int datesIndex=0; datesIndex<scheduleDates.size(); datesIndex++) {
			
			Date[] datesPair = scheduleDates.get(datesIndex);
			// Each pair is [opening, closing].
			startDates[datesIndex] = datesPair[0];
			endDates[datesIndex] = datesPair[1];
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate layout
		LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_time, container, false);
		if (contentView != null) {
			
			// Get table views
			TextView lunchTextView = (TextView) contentView.findViewById(R.id.textViewLunch);
			GridView lunchGridView = (GridView) contentView.findViewById(R.id.gridViewLunch);
			TextView dinnerTextView = (TextView) contentView.findViewById(R.id.textViewDinner);
			GridView dinnerGridView = (GridView) contentView.findViewById(R.id.gridViewDinner);
			
			// Get table dates
			Calendar startCalendar = Calendar.getInstance();
			// The lunch window is 13:00 to 15:30. The dinner window below is 20:00 to 23:30.
			startCalendar.set(Calendar.HOUR_OF_DAY, 13);
			startCalendar.set(Calendar.MINUTE, 0);
	    	
			if (forToday) {
				
				Calendar nowCalendar = Calendar.getInstance();
				// For today, the first slot moves to the next whole or half hour after now. At
				// 14:40 the difference is 2, so the start moves to 15:00 and then to 15:30. At
				// 12:10 the difference is 0 and the start stays at 13:00.
				int hoursDifference = nowCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY) + 1;
				if (hoursDifference > 0) {
					
					startCalendar.add(Calendar.HOUR_OF_DAY, hoursDifference);
					if (nowCalendar.get(Calendar.MINUTE) >= 30)
						startCalendar.set(Calendar.MINUTE, 30);
					else
						startCalendar.set(Calendar.MINUTE, 0);
					
				}
				
				
			}
			
			// Only seconds are zeroed, so milliseconds from getInstance remain.
			startCalendar.set(Calendar.SECOND, 0);
			
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set(Calendar.HOUR_OF_DAY, 15);
			endCalendar.set(Calendar.MINUTE, 30);
			endCalendar.set(Calendar.SECOND, 0);
			
			// A null range hides only the title; the grid gets no adapter.
			Date[] lunchDatesRange = getDatesRange(startCalendar, endCalendar);
			if (lunchDatesRange == null) {
				
				lunchTextView.setVisibility(View.GONE);
				
			} else {
				
				// Set lunch title
				StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, lunchTextView);
			
				// Build lunch grid
				lunchDates = getDatesFromRange(lunchDatesRange);
				GridViewAdapter gridViewAdapter = new GridViewAdapter(lunchDates);
				lunchGridView.setAdapter(gridViewAdapter);
				lunchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        		
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// lastSelectedView is shared by both grids, so one cell at most is
						// selected across lunch and dinner.
						if (lastSelectedView != null)
							lastSelectedView.setSelected(false);
						view.setSelected(true);
						lastSelectedView = view;
						
						((BookingActivity)getActivity()).selectTime(lunchDates.get(position));
						
	                }
	            });
				
				// Update lunch grid height
				int rows = lunchDates.size() / 4;
				if (lunchDates.size() % 4 != 0) rows++;
				int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
				ViewGroup.LayoutParams layoutParams = lunchGridView.getLayoutParams();
				// This height adds a 12dp gap between rows, rows - 1 gaps in all.
				if (layoutParams != null) layoutParams.height = (gridViewAdapter.getCellHeight() * rows) + (marginPixels * (rows - 1));
				
			}
			
			// Get table dates
			Calendar startDinnerCalendar = Calendar.getInstance();
			startDinnerCalendar.set(Calendar.HOUR_OF_DAY, 20);
			startDinnerCalendar.set(Calendar.MINUTE, 0);
			
			if (forToday) {
				
				Calendar nowCalendar = Calendar.getInstance();
				// At 21:45 the difference is 2, so the dinner start becomes 22:30. At 23:10 the
				// start rolls past midnight into the next day.
				int hoursDifference = nowCalendar.get(Calendar.HOUR_OF_DAY) - startDinnerCalendar.get(Calendar.HOUR_OF_DAY) + 1;
				if (hoursDifference > 0) {
					
					startDinnerCalendar.add(Calendar.HOUR_OF_DAY, hoursDifference);
					if (nowCalendar.get(Calendar.MINUTE) >= 30)
						startDinnerCalendar.set(Calendar.MINUTE, 30);
					else
						startDinnerCalendar.set(Calendar.MINUTE, 0);
					
				}
				
			}
			
			startDinnerCalendar.set(Calendar.SECOND, 0);
			
			Calendar endDinnerCalendar = Calendar.getInstance();
			endDinnerCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endDinnerCalendar.set(Calendar.MINUTE, 30);
			endDinnerCalendar.set(Calendar.SECOND, 0);
			
			Date[] dinnerDatesRange = getDatesRange(startDinnerCalendar, endDinnerCalendar);
			if (dinnerDatesRange == null) {
				
				dinnerTextView.setVisibility(View.GONE);
				
			} else {
				
				// Set dinner title
				StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, dinnerTextView);
				
				// Build dinner grid
				dinnerDates = getDatesFromRange(dinnerDatesRange);
				GridViewAdapter gridViewAdapter = new GridViewAdapter(dinnerDates);
				dinnerGridView.setAdapter(gridViewAdapter);
				dinnerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        		
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						if (lastSelectedView != null)
							lastSelectedView.setSelected(false);
						view.setSelected(true);
						lastSelectedView = view;
						
						((BookingActivity)getActivity()).selectTime(dinnerDates.get(position));
						
	                }
	            });
				
				// Update dinner grid height
				int rows = dinnerDates.size() / 4;
				if (dinnerDates.size() % 4 != 0) rows++;
				int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
				ViewGroup.LayoutParams layoutParams = dinnerGridView.getLayoutParams();
				// This height counts a 12dp gap for every row, including the last.
				if (layoutParams != null) layoutParams.height = (gridViewAdapter.getCellHeight() * rows) + (marginPixels * rows);
				
			}
			
		}
        
		return contentView;
		
	}
	
	/**
	 *	Get a range dates from the service hours of the specify point of interest
	 *
	 * @param	startCalendar start limit of the service
	 * @param	endCalendar end limit of the service
	 * @return	the dates array, or null if the service is closed
	 */
	private Date[] getDatesRange(Calendar startCalendar, Calendar endCalendar) {
		
		Date[] selectedDates = null;

		// Get pairs of service times
		int datesIndex = 0;
		// Only the first interval that overlaps the window is used; later intervals are ignored.
		while (datesIndex < startDates.length) {
			
			// Get current start date
			Calendar currentStartCalendar = Calendar.getInstance();
			currentStartCalendar.setTime(startDates[datesIndex]);
			currentStartCalendar.set(Calendar.SECOND, 0);
			
			// Get current end date
			Calendar currentEndCalendar = Calendar.getInstance();
			currentEndCalendar.setTime(endDates[datesIndex]);
			currentEndCalendar.set(Calendar.SECOND, 0);
			
			// Add a day to the end calendar if needed
			if (currentEndCalendar.get(Calendar.HOUR_OF_DAY) < 5) currentEndCalendar.add(Calendar.DATE, 1);
				
			// Check if current dates are inside the service
			if (currentStartCalendar.getTimeInMillis() >= endCalendar.getTimeInMillis() || currentEndCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
				
				// Dates are not inside the service -> check next service time
				datesIndex++;
				continue;
				
			}
			
			// Dates are inside the service hours
			selectedDates = new Date[2];
			
			// Determine real start date
			if (currentStartCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
				
				// Point of interest opens before service start time
				selectedDates[0] = startCalendar.getTime();
				
			} else {
				
				// The opening is rounded up to a half hour: 13:10 becomes 13:30, 13:45 becomes
				// 14:00, and 13:00 or 13:30 stay unchanged.
				int minutes = currentStartCalendar.get(Calendar.MINUTE);
				if (minutes > 0 && minutes < 30)
					currentStartCalendar.set(Calendar.MINUTE, 30);
				else if (minutes > 30) { 
					currentStartCalendar.add(Calendar.HOUR_OF_DAY, 1);
					currentStartCalendar.set(Calendar.MINUTE, 0);
				}
				selectedDates[0] = currentStartCalendar.getTime();
				
			}
			
			break;
			
		}
		
		if (selectedDates != null) {
			
			// Check if calendar end dates match calendar start dates
			Calendar currentEndCalendar = Calendar.getInstance();
			// datesIndex still points at the matched interval, because the loop left by break.
			currentEndCalendar.setTime(endDates[datesIndex]);
			currentEndCalendar.set(Calendar.SECOND, 0);
			if (currentEndCalendar.get(Calendar.HOUR_OF_DAY) < 5) currentEndCalendar.add(Calendar.DATE, 1);
			if (currentEndCalendar.getTimeInMillis() > startCalendar.getTimeInMillis()) {
				
				if (currentEndCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
					
					// Apply limit time end to the end date
					if (currentEndCalendar.getTimeInMillis() - endCalendar.getTimeInMillis() < 29 * 60 * 1000) {
						
						// Move back 30 min the end date
						endCalendar.add(Calendar.MINUTE, -30);
						
					}
					selectedDates[1] = endCalendar.getTime();
					
				} else {

					// Determine the range limit end time
					int minutes = currentEndCalendar.get(Calendar.MINUTE);
					// The last slot is at least 30 minutes before closing: 15:10 gives 14:30,
					// 15:00 gives 14:30, and 15:40 gives 15:00.
					if (minutes >= 0 && minutes < 30) {
						currentEndCalendar.set(Calendar.MINUTE, 30);
						currentEndCalendar.add(Calendar.HOUR_OF_DAY, -1);
					} else if (minutes >= 30)
						currentEndCalendar.set(Calendar.MINUTE, 0);
					
					selectedDates[1] = currentEndCalendar.getTime();
					
				}
				
				// Check that there are rows to fill
				Calendar tempCalendar = Calendar.getInstance();
				tempCalendar.setTime(selectedDates[0]);
				// Compared in whole minutes, as only the seconds of these calendars are zeroed
				if (selectedDates[1].getTime() / 60000 < tempCalendar.getTimeInMillis() / 60000) {
					
					// Not enough minutes to display a row time
					selectedDates = null;
					
				}
				
			} else {
				
				// The service is completely closed
				selectedDates = null;
				
			}
			
		}
		
		return selectedDates;
		
	}
	
	/**
	 *	Converts an array of dates into a list of dates, splitting the range into 30 min groups
	 *
	 * @param	dates array of start and end dates to convert
	 * @return	arrya list of dates
	 */
	private ArrayList<Date> getDatesFromRange(Date[] dates) {
		
		ArrayList<Date> listDates = new ArrayList<Date>();
		
		// Add initial date
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(dates[0]);
		Calendar endRangeCalendar = Calendar.getInstance();
		endRangeCalendar.setTime(dates[dates.length - 1]);
    	
		// The loop steps 30 minutes and compares only hour and minute, so the end must be
		// reachable in half-hour steps from the start. 13:30 to 15:00 yields 13:30, 14:00, 14:30
		// and 15:00. An equal start and end yields one slot.
		while (tempCalendar.get(Calendar.HOUR_OF_DAY) != endRangeCalendar.get(Calendar.HOUR_OF_DAY) || tempCalendar.get(Calendar.MINUTE) != endRangeCalendar.get(Calendar.MINUTE)) {
			
			listDates.add(tempCalendar.getTime());
			
			tempCalendar.add(Calendar.MINUTE, 30);
			
		}
		
		// Add end date
		listDates.add(tempCalendar.getTime());
		
    	return listDates;
    	
	}
	
	/**
	 *	Adapter class to show a calendar view with all available times
	 */
	private class GridViewAdapter extends BaseAdapter {
		
		private ArrayList<Date> dates;
		private int cellWidth, cellHeight;

		public GridViewAdapter(ArrayList<Date> dates) {
			
			this.dates = dates;
			
			// Cell size from screen width
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
			// Four cells share the screen width less one margin, each also losing a margin. At
			// 1080 px with a 36 px margin: (1044 / 4) - 36 = 225 wide and 140 high.
			cellWidth = ((metrics.widthPixels - marginPixels) / 4) - marginPixels;
			cellHeight = (int) (cellWidth / 1.6);
			
		}
		
		public int getCellHeight() {
			
			return cellHeight;
			
		}

		@Override
		public int getCount() {
			
			return dates.size();
			
		}

		@Override
		public Object getItem(int position) { return dates.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View cellView, ViewGroup parent) {
			
			// Recycled cells are reused; a new one is inflated only when none is passed in.
			if (cellView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				cellView = inflater.inflate(R.layout.cell_time, parent, false);
			}
			
			if (cellView != null) {
				
				// Set cell size
				ViewGroup.LayoutParams layoutParams = cellView.getLayoutParams();
				if (layoutParams != null) {
					
					layoutParams.width = cellWidth;
					layoutParams.height = cellHeight;
					
				}
				
				// This pattern formats a slot such as "13:30 h".
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm 'h'");
				
				// Set time
				TextView timeTextView = (TextView) cellView.findViewById(R.id.textViewTime);
				timeTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
				timeTextView.setText(simpleDateFormat.format(dates.get(position)));
				
			}
			
			return cellView;
			
		}
		
	}

}
