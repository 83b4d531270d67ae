/*
 * Shows an entry field for the booking's validation key and a cancel button, both reporting to the
 * hosting BookingActivity. Every edit hides the error line. When the text reaches exactly three
 * characters, checkKey compares it with the activity's getValidationCode. A match sends the
 * booking; a mismatch shows the error line and a new title. The host must be a BookingActivity,
 * since every call casts getActivity().
 */
package com.quadedor.booking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

/**
 *	Fragment to introduce the booking validation key
 */
public class ValidationFragment extends Fragment {
 
	private EditText keyEditText;
	private TextView infoTextView;

	/**
	 *	Creates a new instance of the fragment
	 */
	public static ValidationFragment newInstance() {
		
		ValidationFragment validationFragment = new ValidationFragment();
        return validationFragment;
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate layout
		RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_validation, container, false);
		
		// Get form views
		infoTextView = (TextView) contentView.findViewById(R.id.textViewInfo);
		keyEditText = (EditText) contentView.findViewById(R.id.editTextValidation);
		TextView instructionsTextView = (TextView) contentView.findViewById(R.id.textViewInstructions);
		Button cancelButton = (Button) contentView.findViewById(R.id.buttonCancelBooking);
		
		// Match the content scroll view height
		ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
		// Makes the root exactly as tall as the host's content scroll view.
		layoutParams.height = ((BookingActivity)getActivity()).getContentScrollViewHeight();
		contentView.setLayoutParams(layoutParams);
		
		
		// Set error information
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, infoTextView);
		
		// Set code information
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, keyEditText);
		keyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			// Runs before every change, so an error shown by a failed check clears as soon as the
			// user edits the key again.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				// Hide info text view
				if (infoTextView.getVisibility() == View.VISIBLE) infoTextView.setVisibility(View.GONE);
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Get current string
				String letters = s != null ? s.toString() : "";
				
				// Checks only at exactly three characters: typing A, B, C checks "ABC" once, a
				// fourth character triggers nothing, and deleting back to three checks again.
				if (letters.length() == 3) {
					
					checkKey(letters);
					
				}
				
			}
			
		});
		
		
		// Set instructions
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, instructionsTextView);
		
		// Add listener to cancel reservation button
		StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, cancelButton);
		// Cancelling is left entirely to the host's cancelBooking.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cancel booking
				((BookingActivity)getActivity()).cancelBooking();
				
			}
		});
        
		return contentView;
		
	}
	
	/**
	 *	Check the entered validation key 
	 */
	private void checkKey(String key) {
		
		// Check key
		if (key.equals(((BookingActivity)getActivity()).getValidationCode())) {
			
			// The comparison uses equals, so it is case-sensitive; the keyboard is hidden before
			// sendBookingRequest runs.
			hideKeyboard();
			
			// Send booking
			((BookingActivity)getActivity()).sendBookingRequest();
			
		} else {
			
			// Show info view
			infoTextView.setVisibility(View.VISIBLE);
			
			// Set title text
			((BookingActivity)getActivity()).changeTitleTextAnimated(getResources().getString(R.string.wrong_key_title), false);
			
		}
		
	}
	
	/**
	 *	Hide virtual keyboard 
	 */
	public void hideKeyboard() {
		
		// Uses keyEditText's window token, so onCreateView must have run first.
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
		
	}
	
}
