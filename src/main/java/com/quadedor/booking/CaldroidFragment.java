package com.quadedor.booking;

import java.util.HashMap;

/**
 * The booking calendar: caldroid's calendar whose month grids are the booking
 * {@link CaldroidGridAdapter}, which greys out the weekdays that CalendarFragment puts in the
 * extra data.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

    public static CaldroidFragment newInstance() {
        return new CaldroidFragment();
    }

    @Override
    public HashMap<String, Object> getExtraData() {
        // Caldroid's extra data may be null or another Map type. It is swapped for a HashMap here
        // so that the cast below holds and entries written through the result are kept.
        if (!(extraData instanceof HashMap)) {
            extraData = extraData == null ? new HashMap<String, Object>() : new HashMap<>(extraData);
        }
        return (HashMap<String, Object>) extraData;
    }

    @Override
    public com.roomorama.caldroid.CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // The caldroid data is copied for each month grid. The extra data is shared, so every
        // month greys out the same weekdays.
        return new CaldroidGridAdapter(getActivity(), month, year,
                new HashMap<>(getCaldroidData()), getExtraData());
    }
}
