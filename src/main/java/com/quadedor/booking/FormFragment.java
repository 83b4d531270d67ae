/*
 * Collects a name, email, phone and free-text request for a booking, prefilling the first three
 * from app preferences. Tapping the finish button runs areFieldsOk, which toasts the first failing
 * rule. On success the button is disabled and faded, the phone may get a country prefix via
 * deviceIsLocal, and the four values go to the host activity's validateData.
 * enableFinishBookingButton reverses the fade and re-enables the button, and onResume calls it.
 * The host must be a BookingActivity, or the casts throw ClassCastException.
 */
package com.quadedor.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

import java.util.Locale;

/**
 *	Fragment to introduce booking information
 */
public class FormFragment extends Fragment {
 
	/**
	 * Assigned in onCreateView; areFieldsOk and the click handler read them, so neither can run
	 * before the view exists.
	 */
	private EditText nameEditText, emailEditText, phoneEditText, requestEditText;
	/**
	 * Kept as a field so enableFinishBookingButton can re-enable the button after the click
	 * handler disabled it.
	 */
	private Button finishBookingButton;

	/**
	 *	Creates a new instance of the fragment
	 */
	public static FormFragment newInstance() {
		
		FormFragment formFragment = new FormFragment();
        return formFragment;
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate layout
		LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
		if (contentView != null) {
			
			// Get form views
			nameEditText = (EditText) contentView.findViewById(R.id.editTextName);
			emailEditText = (EditText) contentView.findViewById(R.id.editTextEmail);
			phoneEditText = (EditText) contentView.findViewById(R.id.editTextPhone);
			requestEditText = (EditText) contentView.findViewById(R.id.editTextRequest);
			LinearLayout legalLayout = (LinearLayout) contentView.findViewById(R.id.linearLayoutLegal);
			TextView legalTextView = (TextView) contentView.findViewById(R.id.textViewLegal);
			finishBookingButton = (Button) contentView.findViewById(R.id.buttonFinishBooking);
			
			// Retrieve previous bookings info
			SharedPreferences appPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			
			// Set name field
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameEditText);
			// Reads from the preferences file named by R.string.app_preferences; a missing key
			// leaves the field empty, and areFieldsOk then rejects an empty name.
			nameEditText.setText(appPreferences.getString("bookingsName", ""));
			
			// Set email field
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, emailEditText);
			emailEditText.setText(appPreferences.getString("bookingsEmail", ""));
			
			// Set phone field
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, phoneEditText);
			phoneEditText.setText(appPreferences.getString("bookingsPhone", ""));
			
			// Set request field
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, requestEditText);
			
			// Add listener to legal line
			legalLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					String url = "http://company.example/condiciones-reservas.html";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					
				}
			});
			
			// Set legal information
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, legalTextView);
			legalTextView.setText(getResources().getString(R.string.legal) + " " + getResources().getString(R.string.app_name));
			
			// Add listener to finish booking button
			StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, finishBookingButton);
			finishBookingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// Check if fields are filled properly
					if (areFieldsOk()) {
						
						// Disable button
						view.setEnabled(false);
						// Fades from full to half opacity over 200 ms; setFillAfter keeps the
						// half-opaque look until enableFinishBookingButton plays the reverse fade.
						AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .5f);
						alphaAnimation.setDuration(200);
						alphaAnimation.setFillAfter(true);
						view.startAnimation(alphaAnimation);
						
						// Check if form fields are empty or not
						Editable nameEditable = nameEditText.getText();
						Editable emailEditable = emailEditText.getText();
						Editable phoneEditable = phoneEditText.getText();
						Editable requestEditable = requestEditText.getText();
						// If any Editable is null, nothing is passed on; toString is called only
						// after this check.
						if (nameEditable != null && emailEditable != null && phoneEditable != null && requestEditable != null) {
							
							// Adjust phone number if device is local
							String phone = phoneEditable.toString();
							// The number is prefixed only when the device country matches the
							// content country. With content country ES, "600111222" becomes
							// "34600111222", and "34600111222" is kept as is; content countries
							// other than ES and MX leave the number unchanged.
							if (deviceIsLocal()) {
								if (getResources().getString(R.string.app_content_country).equals("ES")) {
									if (!phone.startsWith("34"))
										phone = "34" + phone;
								} else if (getResources().getString(R.string.app_content_country).equals("MX")) {
									if (!phone.startsWith("52"))
										phone = "52" + phone;
								}
							}
							
							// Validate data
							((BookingActivity)getActivity()).validateData(nameEditable.toString(), emailEditable.toString(), phone, requestEditable.toString());
							
						}
					
					}
					
				}
			});
			
		}
        
		return contentView;
		
	}

	/**
	 *	Reenable finish booking button 
	 */
	@Override
	public void onResume() {
		
		// Makes a button disabled by an earlier tap usable again once the fragment resumes.
		super.onResume();
		
		// Enable button again
		enableFinishBookingButton();
		
	}

	/**
	 *	Reenable finish booking button 
	 */
	public void enableFinishBookingButton() {
		
		// Does nothing until onCreateView has assigned the button.
		if (finishBookingButton != null) {
			
			// Enable button again
			if (!finishBookingButton.isEnabled()) {
				
				// Plays the reverse fade only when the button was disabled, so an enabled button
				// is not animated; setEnabled runs either way.
				AlphaAnimation alphaAnimation = new AlphaAnimation(.5f, 1f);
				alphaAnimation.setDuration(200);
				alphaAnimation.setFillAfter(true);
				finishBookingButton.startAnimation(alphaAnimation);
				
			}
			
			finishBookingButton.setEnabled(true);
			
		}
		
	}
	
	/**
	 *	Check whether name email and phone are correct
	 */
	private boolean areFieldsOk() {
		
		// Starts false; each failing check shows a toast and returns it unchanged, so only the
		// first failing rule is reported.
		boolean areCorrect = false;
		
		// Check name field
		Editable nameEditable = nameEditText.getText();
		// A name shorter than 3 characters fails: "Al" (length 2) shows name_short. A null
		// Editable skips this check.
		if (nameEditable != null && nameEditable.length() < 3) {
			
			Toast.makeText(getActivity(), getResources().getString(R.string.name_short), Toast.LENGTH_SHORT).show();
			
		} else {
			
			// Check email fields
			Editable emailEditable = emailEditText.getText();
            if (emailEditable != null) {

                // An empty email is reported separately from one that fails
                // Patterns.EMAIL_ADDRESS; "ana@" gives email_wrong.
                if (emailEditable.length() == 0) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.email_empty), Toast.LENGTH_SHORT).show();
                    return areCorrect;

                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditable.toString()).matches()) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.email_wrong), Toast.LENGTH_SHORT).show();
                    return areCorrect;

                }

            }
			
			// Check phone fields
			Editable phoneEditable = phoneEditText.getText();
			// Same two-step check for the phone, using Patterns.PHONE; a null Editable skips both
			// steps.
			if (phoneEditable != null) {
				
				if (phoneEditable.length() == 0) {
					
					Toast.makeText(getActivity(), getResources().getString(R.string.phone_empty), Toast.LENGTH_SHORT).show();
					return areCorrect;
					
				} else if (!Patterns.PHONE.matcher(phoneEditable.toString()).matches()) {
					
					Toast.makeText(getActivity(), getResources().getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
					return areCorrect;
					
				}
				
			}
			
			// Reached only when no check returned early.
			areCorrect = true;
			
		}
		
		return areCorrect;
			
	}
	
	/**
	 *	Check whether the device is set it the same country as the booking locality
	 */
	private boolean deviceIsLocal() {
		
		// Stays false when the configuration has no locale.
		boolean isLocal = false;
		
		// Get locale
		Locale locale = getResources().getConfiguration().locale;
        if (locale != null) {
        	
        	// Get locale country code
        	String country = locale.getCountry();
        	
        	// Get preferences to update country code if needed
        	SharedPreferences appPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
    		// A non-empty device country is stored under countryCode with commit, which writes
    		// synchronously; an empty one is replaced by the last stored value.
    		if (country.length() > 0) {
    			
    			// Update country code
        		SharedPreferences.Editor appEditor = appPreferences.edit();
        		appEditor.putString("countryCode", country);
        		appEditor.commit();
        		
        	} else {
        		
        		// Get country code last locale
        		country = appPreferences.getString("countryCode", "");
        		
        	}
        	
        	// Check if current locale matches content locale
        	if (country.equals(getResources().getString(R.string.app_content_country))) isLocal = true;
        		
        }
		
		return isLocal;
		
	}

}
