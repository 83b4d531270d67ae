package com.quadedor.booking;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that personalizes the display of the days of the calendar.
 */
public class CaldroidGridAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

    // Styling of a freshly inflated cell, used to restore normal days on recycled cells.
    private static Drawable.ConstantState defaultCellBackground;
    private static ColorStateList defaultDayTextColors;

    /**
     * Creates a new instance of the adapter.
     *
     * @param context Context that supports the adapter.
     * @param month Calendar month.
     * @param year Calendar year.
     * @param caldroidData Holds the month and the day displayed.
     * @param extraData Holds the list of days disabled in the calendar.
     */
    public CaldroidGridAdapter(Context context, int month, int year,
                               HashMap<String, Object> caldroidData,
                               HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    /**
     * Cells are styled in priority order: outside min/max date, then other months, then disabled
     * dates or weekdays; a selected date overrides all of them.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Initializes the convertView, if needed.
        if (convertView == null) {
            // The layout inflater is only looked up when no recycled cell is available.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_calendar, parent, false);
            if (defaultDayTextColors == null) {
                Drawable background = convertView.getBackground();
                defaultCellBackground = background == null ? null : background.getConstantState();
                defaultDayTextColors = ((TextView) convertView.findViewById(R.id.textViewDay)).getTextColors();
            }
        }

        if (convertView != null) {
            // Retrieves the padding of the convertView.
            int paddingTop = convertView.getPaddingTop();
            // Padding is read before any background is set, because setBackgroundResource can
            // replace the padding with that of the drawable; it is put back below.
            int paddingLeft = convertView.getPaddingLeft();
            int paddingBottom = convertView.getPaddingBottom();
            int paddingRight = convertView.getPaddingRight();

            // Gets the control that holds the day number.
            TextView textViewDay = (TextView) convertView.findViewById(R.id.textViewDay);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textViewDay);

            // Gets the date
            DateTime dateTime = this.datetimeList.get(position);

            // Gets the list of disabled weekdays.
            @SuppressWarnings("unchecked")
            ArrayList<Integer> disabledWeekdays = (ArrayList<Integer>) getExtraData().get("disabledWeekdays");
            
            // Either bound may be null, in which case that side is left open.
            if (
                    (minDateTime != null && dateTime.lt(minDateTime)) ||
                    (maxDateTime != null && dateTime.gt(maxDateTime))
            ) {
                // Sets date outside minDate and maxDate to faded color.
                textViewDay.setTextColor(CaldroidFragment.disabledTextColor);
                // -1 means no disabled drawable is set, so a plain light gray fill is used
                // instead.
                if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                    convertView.setBackgroundColor(Color.LTGRAY);
                } else {
                    convertView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
                }

            } else if (dateTime.getMonth().intValue() != month) {
                // Set the date of the other months in gray
                if ((disableDates != null && disableDates.indexOf(dateTime) != -1) ||
                    disabledWeekdays.contains(dateTime.getWeekDay())) {
                    textViewDay.setTextColor(context.getResources().getColor(
                            R.color.calendar_other_month_disabled_text_color));
                    convertView.setBackgroundColor(context.getResources().getColor(
                            R.color.calendar_other_month_disabled_background));
                } else {
                    textViewDay.setTextColor(Color.LTGRAY);
                }
            } else if (
                    (disableDates != null && disableDates.indexOf(dateTime) != -1) ||
                    disabledWeekdays.contains(dateTime.getWeekDay())
            ) {
                // Weekdays: 1 - Sunday, 2 - Monday, 3 - Tuesday, 4 - Wednesday, 5 - Thursday, 6 - Friday and 7 - Saturday
                textViewDay.setTextColor(CaldroidFragment.disabledTextColor);
                if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                    convertView.setBackgroundColor(Color.LTGRAY);
                } else {
                    convertView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
                }
                // A day disabled only by its weekday is added to disableDates so the calendar also
                // treats it as disabled; this needs disableDates to be non-null when only the
                // weekday matched.
                if ( ! disableDates.contains(dateTime)) {
                    disableDates.add(dateTime);
                }
            } else if (defaultDayTextColors != null) {
                textViewDay.setTextColor(defaultDayTextColors);
                convertView.setBackgroundDrawable(
                        defaultCellBackground == null ? null : defaultCellBackground.newDrawable());
            }
            // Selection is applied last so it wins over any disabled or faded styling set above.
            if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
                convertView.setBackgroundColor(
                        resources.getColor(R.color.category_row));
                textViewDay.setTextColor(Color.WHITE);
            }

            // Sets the text of the date
            textViewDay.setText(dateTime.getDay() + "");

            // Restaure the padding of the convertView
            convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            // Applies the custom resources of the date
            setCustomResources(dateTime, convertView, textViewDay);
        }
        
        return convertView;
    }
}
