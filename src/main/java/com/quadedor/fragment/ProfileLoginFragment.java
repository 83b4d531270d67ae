/*
 * Runs a two-step profile registration screen: a DNI is sent to the server, and the device id it
 * returns is stored before the screen switches to PIN entry. Typing a four-character PIN sends it
 * for validation with that stored device id. On success the response is parsed into federation
 * profiles and the listener is notified. The current step is saved in shared preferences so a
 * recreated screen reopens at the same step. In the PIN step, back returns to DNI entry.
 */
package com.quadedor.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.R;
import com.quadedor.database.QuadedorParser;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.network.CustomVolleyError;
import com.quadedor.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoginFragment extends QuadedorFragment {
	
	public static final String TAG_2 = "ProfileLoginFragment";

	public enum Mode {
		DNI,
		PIN
	}

	/**
	 * Must be set through setOnProfileDialogUserListener before a PIN validation succeeds, since
	 * it is called there without a null check.
	 */
	interface OnProfileLogin {

		void onRegistrationCompleted();

	}

	/**
	 * Set only by setDniMode and setPinMode; onBackPressed reads it, so it is valid only once
	 * onCreateView has run.
	 */
	private Mode currentMode;

	private View view;

	private TextView dniTextView;

	private TextInputLayout dniTextInputLayout;

	private Button sendButton;

	private EditText dniEditText;

	private TextView pinTextView;

	private TextInputLayout pinTextInputLayout;

	private Button backButton;

	private EditText pinEditText;

	private OnProfileLogin listener;
	
	@Override
	protected void requestToolbarTitle() {
		setToolbarTitle("Registro", QuadedorNavigationToolbar.ANIMATION.RIGHT);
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
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	public static ProfileLoginFragment newInstance() {
		return new ProfileLoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_profile_login, container, false);

		dniEditText = (EditText) view.findViewById(R.id.editTextProfileLoginDni);
		pinEditText = (EditText) view.findViewById(R.id.editTextProfileLoginPin);
		sendButton = (Button) view.findViewById(R.id.buttonProfileLogin);
		backButton = (Button) view.findViewById(R.id.buttonProfileBack);
		dniTextView = (TextView) view.findViewById(R.id.textViewProfileLoginDni);
		pinTextView = (TextView) view.findViewById(R.id.textViewProfileLoginValidation);
		dniTextInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayoutProfileLoginDni);
		pinTextInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayoutProfileLoginPin);

		setupView();

		// Reopens at the saved step, defaulting to DNI when nothing is stored.
		if (SharedPreferencesManager.getInstance().getProfileLoginState(Mode.DNI).equals(Mode.PIN)) {
			setPinMode();
		} else {
			setDniMode();
		}
		return view;
	}

	private void setupView() {
		dniTextView.setText(ProfileFragment.getStringByCodename(getActivity(), "login_text"));
		pinTextView.setText(ProfileFragment.getStringByCodename(getActivity(), "pin_text"));
		
		// Setting a listener, even null, makes the root view clickable, so taps on empty areas
		// don't fall through to views beneath this screen.
		view.setOnClickListener(null);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				String dni = dniEditText.getText().toString();
				makeLogin(dni);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDniMode();
			}
		});

		pinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Validation starts as soon as the text is exactly four characters long; each
				// later edit that leaves four characters sends another request.
				if (checkPinFormat(s.toString())) {
					validatePinCode(s.toString());
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
				}
			}
		});
	}

	private void makeLogin(String dni) {

		// This indeterminate dialog stays up until one of the two callbacks dismisses it.
		final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
		progress.show();

		RequestManager.getInstance().sendProfileRequest(dni, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					JSONObject jsonObject = new JSONObject(response);

					// Saved for the PIN step. If parsing fails, the previously stored id remains
					// and the screen still moves to PIN mode.
					int deviceId = jsonObject.getInt("device_id");

					SharedPreferencesManager.getInstance().setProfileDeviceId(deviceId);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				progress.dismiss();

				LogManager.d(LogManager.TAG.PROFILE, response);

				setPinMode();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progress.dismiss();

				// The cast expects RequestManager to deliver CustomVolleyError, whose message is
				// mapped to user text by ProfileFragment.
				CustomVolleyError customVolleyError = (CustomVolleyError) error;
				String message = ProfileFragment.getMessageByError(getActivity(), customVolleyError);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void setDniMode() {
		currentMode = Mode.DNI;

		dniTextView.setVisibility(View.VISIBLE);
		dniTextInputLayout.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.VISIBLE);

		backButton.setVisibility(View.GONE);
		pinTextView.setVisibility(View.GONE);
		pinTextInputLayout.setVisibility(View.GONE);

		// Saves the step so that onCreateView restores it next time.
		SharedPreferencesManager.getInstance().setProfileLoginState(currentMode);
	}

	private void setPinMode() {
		currentMode = Mode.PIN;

		dniTextView.setVisibility(View.GONE);
		dniTextInputLayout.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);

		backButton.setVisibility(View.VISIBLE);
		pinTextView.setVisibility(View.VISIBLE);
		pinTextInputLayout.setVisibility(View.VISIBLE);

		SharedPreferencesManager.getInstance().setProfileLoginState(currentMode);
	}

	private boolean checkPinFormat(String s) {
		// Only the length is checked; any four characters pass.
		return s.length() == 4;
	}

	private void validatePinCode(String pinCode) {
		try {
			final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
			progress.show();

			// This is the id stored from the DNI step's response.
			int deviceId = SharedPreferencesManager.getInstance().getProfileDeviceId();

			RequestManager.getInstance().sendProfileCodeValidateRequest(pinCode, deviceId, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					LogManager.d(LogManager.TAG.PROFILE, response);

					QuadedorParser.parseFederationProfiles(getActivity(), response);

					// The listener runs before the dialog is dismissed.
					listener.onRegistrationCompleted();

					progress.dismiss();

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progress.dismiss();

					CustomVolleyError customVolleyError = (CustomVolleyError) error;
					String message = ProfileFragment.getMessageByError(getActivity(), customVolleyError);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			});

		} catch (NumberFormatException ex) {
		} catch (NullPointerException ex) {
		}
	}

	public void setOnProfileDialogUserListener(OnProfileLogin listener) {
		this.listener = listener;
	}

	@Override
	public boolean onBackPressed() {
		// In the PIN step the press is consumed and the screen goes back to DNI entry; in the DNI
		// step false lets the caller handle it.
		if (currentMode.equals(Mode.PIN)) {
			setDniMode();
			return true;
		} else {
			return false;
		}
	}
}
