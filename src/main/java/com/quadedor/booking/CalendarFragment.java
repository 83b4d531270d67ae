/*
 * Builds the booking calendar by sizing its layout from the screen width, embedding a Caldroid
 * calendar as a child fragment and restyling its header and weekday row. The disabled weekdays
 * from the arguments go into the calendar's extra-data map under the key CaldroidGridAdapter
 * reads. The listener tracks the shown month in currentMonth and currentYear, writes a capitalized
 * title and forwards taps on that month's days to BookingActivity.selectDay. It must be created
 * through newInstance, since onCreateView reads the weekday list from the arguments.
 */
package com.quadedor.booking;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidListener;
import com.quadedor.R;
import com.quadedor.manager.StyleManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarFragment extends Fragment {

    /**
     * List of the extra attributes
     */
    private static class ExtraData {

        /**
         * Key used to hold the days disabled in the calendar.
         */
        public static final String DISABLED_WEEKDAYS_KEY = "disabledWeekdays";
    }

    /**
     * Child calendar, found again through the child fragment manager or created in onCreateView;
     * the listener reaches its header views through it.
     */
    private CaldroidFragment caldroidFragment;

    /**
     * Month on screen, treated as 1-based (1 is January) as received by onChangeMonth; 0 until
     * that callback first runs.
     */
    private int currentMonth;

    private int currentYear;

    /**
     * Creates a new instance of the fragment.
     *
     * @param disabledWeekdays List of the weekdays disabled in the calendar.
     * @return Instance of the created fragment.
     */
    public static CalendarFragment newInstance(ArrayList<Integer> disabledWeekdays) {

        // Instantiates the fragment
        CalendarFragment calendarFragment = new CalendarFragment();

        // Pass the DisabledWeekDays to the fragment
        Bundle args = new Bundle();
        // Stored under the key the grid adapter looks up, where the values are compared with
        // date4j weekday numbers.
        args.putIntegerArrayList(ExtraData.DISABLED_WEEKDAYS_KEY, disabledWeekdays);
        calendarFragment.setArguments(args);

        // Return the new fragment
        return calendarFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout mainLayout = (RelativeLayout)
                inflater.inflate(R.layout.fragment_calendar, container, false);

        if (mainLayout != null) {
            FrameLayout calendarLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutCalendar);

            // One twentieth of the screen width per side, e.g. 54 px on a 1080 px wide screen.
            int calendarSideMargin = getResources().getDisplayMetrics().widthPixels / 20;
            // Fixed 78 dp in pixels for the title area; 234 px at density 3.
            int titleHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 78, getResources().getDisplayMetrics());
            // Seven equal columns share the width left after both margins: (1080 - 108) / 7 = 138
            // px, the remainder dropped by integer division.
            int cellHeight = (getResources().getDisplayMetrics().widthPixels - (calendarSideMargin * 2)) / 7;

            // Set the height of the parent layout of the fragments.
            ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
            if (mainLayoutParams != null) {
                // Room for six rows, as a month laid out by weeks can span six; with the numbers
                // above, 234 + 108 + 828 = 1170 px.
                mainLayoutParams.height = titleHeight + (calendarSideMargin * 2) + (cellHeight * 6);
                mainLayout.setLayoutParams(mainLayoutParams);
            }

            // Resize the side margins of the calendar
            RelativeLayout.LayoutParams calendarLayoutParams =
                    (RelativeLayout.LayoutParams) calendarLayout.getLayoutParams();
            if (calendarLayoutParams != null) {
                calendarLayoutParams.leftMargin = calendarSideMargin;
                calendarLayoutParams.rightMargin = calendarSideMargin;
                calendarLayout.setLayoutParams(calendarLayoutParams);
            }

            FragmentManager fragmentManager = getChildFragmentManager();
            // After a configuration change the child fragment manager has already restored the
            // calendar, so one is created only when none is found; otherwise two would be added to
            // the frame.
            caldroidFragment = (CaldroidFragment) fragmentManager.findFragmentById(R.id.frameLayoutCalendar);
            if (caldroidFragment == null) {
                caldroidFragment = CaldroidFragment.newInstance();
                Bundle args = new Bundle();
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH counts from 0, so 1 is added; onChangeMonth subtracts it again.
                args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
                args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
                // Weeks start on Monday, matching the Monday-first order of DaysListAdapter that
                // replaces the weekday header.
                args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
                args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
                caldroidFragment.setArguments(args);
                // Passes the current moment as the earliest date; the grid adapter fades days
                // before its minimum date.
                caldroidFragment.setMinDate(Calendar.getInstance().getTime());

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutCalendar, caldroidFragment);
                fragmentTransaction.commit();
                // Runs the add now instead of later, so the calendar is attached before the
                // listener and extra data are set on it below.
                fragmentManager.executePendingTransactions();
            }

            final CaldroidListener listener = new CaldroidListener() {

                @Override
                public void onSelectDate(Date date, View view) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // currentMonth is 1-based and Calendar.MONTH 0-based, hence the minus one;
                    // taps on leading or trailing days of neighbouring months are ignored. With
                    // March shown, currentMonth is 3 and only dates with MONTH 2 pass.
                    if (
                            calendar.get(Calendar.MONTH) == currentMonth - 1 &&
                            calendar.get(Calendar.YEAR) == currentYear
                    ) {
                        view.setSelected(true);
                        ((BookingActivity) getActivity()).selectDay(date);
                    }
                }

                @Override
                public void onChangeMonth(final int month, int year) {

                    currentMonth = month;
                    currentYear = year;

                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.YEAR, year);
                    String text = sdf.format(cal.getTime());
                    // Upper-cases the first letter, since some locales write month names in lower
                    // case.
                    text = text.substring(0, 1).toUpperCase() + text.substring(1);
                    final String finalText = text;

                    // Posts the change to the title view's message queue, so it runs after the
                    // current work on the UI thread instead of inside this callback.
                    caldroidFragment.getMonthTitleTextView().post(new Runnable() {

                        @Override
                        public void run() {
                            caldroidFragment.getMonthTitleTextView().setText(finalText);
                        }
                    });
                }

                @Override
                public void onCaldroidViewCreated() {
                    GridView weekdayGridView = caldroidFragment.getWeekdayGridView();

                    // Set the top margin of the weekdayGridView.
                    LinearLayout.LayoutParams weekdayGridViewLayoutParams =
                            (LinearLayout.LayoutParams) weekdayGridView.getLayoutParams();
                    if (weekdayGridViewLayoutParams != null) {
                        // Zeroes the top margin of the weekday row; it gets 4 dp of bottom padding
                        // instead.
                        weekdayGridViewLayoutParams.topMargin = 0;
                        weekdayGridView.setLayoutParams(weekdayGridViewLayoutParams);
                    }

                    // Add padding to weekdays grid view.
                    int weekDaysBottomMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                    weekdayGridView.setPadding(0, 0, 0, weekDaysBottomMargin);

                    // Set the new adapter of the week of days.
                    ListAdapter weekDaysListAdapter = new DaysListAdapter();
                    // Replaces the weekday header adapter with a fixed Monday-first one in the
                    // app's own style.
                    weekdayGridView.setAdapter(weekDaysListAdapter);

                    // Set the color to the background of the grid of the dates.
                    View parent = (View) weekdayGridView.getParent();
                    if (parent != null)
                        parent.setBackgroundColor(getResources().getColor(R.color.background_color));

                    Button leftArrowButton = caldroidFragment.getLeftArrowButton();
                    Button rightArrowButton = caldroidFragment.getRightArrowButton();
                    TextView monthTitleTextView = caldroidFragment.getMonthTitleTextView();

                    // Set the color to the background of the title of the month.
                    parent = (View) leftArrowButton.getParent();
                    leftArrowButton.setBackgroundResource(R.drawable.button_calendar_arrow_left_states);
                    rightArrowButton.setBackgroundResource(R.drawable.button_calendar_arrow_right_states);
                    
                    StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, monthTitleTextView);
                    monthTitleTextView.setTextColor(getResources().getColor(R.color.calendar_text));
                    if (parent != null)
                        parent.setBackgroundColor(getResources().getColor(R.color.background_color));
                }
            };

            caldroidFragment.setCaldroidListener(listener);

            Bundle extraData = getArguments();
            // Copies the weekday list into Caldroid's extra-data map, where CaldroidGridAdapter
            // reads it as it draws each cell.
            ArrayList<Integer> disabledWeekdays = extraData.getIntegerArrayList(ExtraData.DISABLED_WEEKDAYS_KEY);
            HashMap<String, Object> extraDataMap = caldroidFragment.getExtraData();
            extraDataMap.put(ExtraData.DISABLED_WEEKDAYS_KEY, disabledWeekdays);
        }

        return mainLayout;
    }

    /**
     * Fixed header of seven weekday cells; its data never changes, so observers are not kept and
     * every cell is enabled.
     */
    private class DaysListAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) { }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The days of the week
            int[] week = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                    Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

            // Retrieves the day
            Calendar calendar = Calendar.getInstance();
            // Moves today's date to the weekday at this position; only its name is formatted, so
            // which week it lands in does not matter. Position 0 gives Monday, 6 Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, week[position]);

            // "EEE" gives the short weekday name in the default locale ("ccc" is no java.text
            // pattern letter and throws off Android).
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");

            // Cell dimensions
            int columnMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            // Square cells from the width less 40 dp per side over seven: at density 3 on a 1080
            // px screen, (1080 - 240) / 7 = 120 px.
            int cellDimension = (getResources().getDisplayMetrics().widthPixels - (columnMargin * 2)) / 7;

            // A new TextView is built on every call; convertView is not reused.
            TextView cellView = new TextView(getActivity());
            cellView.setLayoutParams(new AbsListView.LayoutParams(cellDimension, cellDimension));
            cellView.setGravity(Gravity.CENTER);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, cellView);
            // Short name in upper case, e.g. Mon becomes MON in an English locale.
            cellView.setText(sdf.format(calendar.getTime()).toUpperCase());
            cellView.setTextColor(getResources().getColor(R.color.calendar_text));
            cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cellView.setBackgroundColor(getResources().getColor(R.color.background_color));

            return cellView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
