/*
 * Shows the confirmation screen after a booking by inflating its layout, giving five text views
 * the regular font from StyleManager and making three of them clickable. Each of the three click
 * listeners calls goToMyBookings on the host activity cast to BookingActivity, so the fragment
 * must live in a BookingActivity or a tap throws ClassCastException.
 */
package com.quadedor.booking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

/**
 * Keeps no state and takes no arguments, so newInstance only calls the constructor.
 */
public class BookingMadeFragment extends Fragment {

    /**
     * Creates a new instance of the fragment
     *
     * @return Instance of the created fragment.
     */
    public static BookingMadeFragment newInstance() {
        // Instantiates the fragment
        BookingMadeFragment bookingMadeFragment = new BookingMadeFragment();

        // Return the new fragment
        return bookingMadeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself; the cast needs the layout root to be a LinearLayout.
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_booking_made, container, false);

        TextView madeCorrectlyTextView = (TextView) mainLayout.findViewById(R.id.textViewMadeCorrectly);
        TextView willReceiveTextView = (TextView) mainLayout.findViewById(R.id.textViewWillReceive);
        TextView canSeeTextView = (TextView) mainLayout.findViewById(R.id.textViewCanSee);
        TextView myBookingsTextView = (TextView) mainLayout.findViewById(R.id.textViewMyBookings);
        TextView mainMenuTextView = (TextView) mainLayout.findViewById(R.id.textViewMainMenu);

        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, madeCorrectlyTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, willReceiveTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, canSeeTextView);
        // This text and the my-bookings text below lead to the same activity call, giving two tap
        // targets for one action.
        canSeeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BookingActivity) getActivity()).goToMyBookings();
            }
        });
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, myBookingsTextView);
        myBookingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BookingActivity) getActivity()).goToMyBookings();
            }
        });
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, mainMenuTextView);
        mainMenuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BookingActivity) getActivity()).goToMyBookings();
            }
        });

        return mainLayout;
    }
}
