/*
 * Shows the locally stored federation profiles one at a time and lets the user switch between
 * them, edit their data, email their license, view insurance and Velapass details and replace the
 * photo with a camera shot. onCreate loads the profile list before onCreateView binds the views
 * and fills them from the profile at currentProfileIndex. Every button handler reads that list and
 * index when it is clicked, and showChooseDialog is the only place that changes the index. Network
 * work goes through RequestManager with Volley listeners. Server errors are turned into text by
 * getMessageByError and getStringByCodename, which look up messages in a JSON string kept in
 * shared preferences.
 */
package com.quadedor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.quadedor.R;
import com.quadedor.database.QuadedorDatabaseContent;
import com.quadedor.database.model.FederationProfile;
import com.quadedor.manager.ImageManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.CustomVolleyError;
import com.quadedor.network.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends QuadedorFragment {

    static final String TAG_2 = "ProfileFragment";

    /**
     * Request code that onActivityResult checks to recognise the camera result started by
     * modifyProfilePhoto.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1010;

    /**
     * Content views bound once in onCreateView and rewritten by setProfileInfo each time the shown
     * profile changes.
     */
    private ImageView photoImageView;
    private TextView contentNumberTextView;
    private TextView contentDNITextView;
    private TextView contentClubTextView;
    private TextView contentDateTextView;
    private TextView contentBoatTextView;
    private TextView nameTextView;
    private TextView contentEmailTextView;
    private TextView contentPhoneTextView;
    private TextView contentBirthdateTextView;
    private TextView contentPostalCodeTextView;
    private TextView contentLicense;
    private TextView contentModalities;

    /**
     * Filled by loadFederationProfiles in onCreate. Toolbar setup, onCreateView and every click
     * handler index into it, so they all need it loaded and non-empty first.
     */
    private ArrayList<FederationProfile> federationProfiles;
    /**
     * Position in federationProfiles of the profile on screen. It starts at 0 and is changed only
     * by a choice in showChooseDialog.
     */
    private Integer currentProfileIndex = 0;

    @Override
    protected void requestToolbarTitle() {
        setToolbarTitle(getString(R.string.profile), QuadedorNavigationToolbar.ANIMATION.RIGHT);
    }

    @Override
    protected void requestToolbarRightIcon() {
        // The profile switcher is offered only when there is more than one profile. With exactly
        // one profile, the right button is cleared by passing nulls.
        if (federationProfiles.size() > 1) {
            setToolbarRightButton(R.drawable.ic_account_multiple, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChooseDialog();
                }
            });
        } else {
            setToolbarRightButton(null, null);
        }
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
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @SuppressWarnings("unused")
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView and the toolbar callbacks, because both read
        // federationProfiles directly.
        loadFederationProfiles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        photoImageView = (ImageView) view.findViewById(R.id.imageViewProfilePhoto);

        TextView hintNumberTextView = (TextView) view.findViewById(R.id.textViewProfileNumberHint);
        TextView hintDNITextView = (TextView) view.findViewById(R.id.textViewProfileDNIHint);
        TextView hintClubTextView = (TextView) view.findViewById(R.id.textViewProfileClubHint);
        TextView hintDateTextView = (TextView) view.findViewById(R.id.textViewProfileDateHint);
        TextView boatHintTextView = (TextView) view.findViewById(R.id.textViewProfileBoatHint);
        TextView titleEmailTextView = (TextView) view.findViewById(R.id.textViewProfileEmailTitle);
        TextView titlePhoneTextView = (TextView) view.findViewById(R.id.textViewProfilePhoneTitle);
        TextView titleBirthdateTextView = (TextView) view.findViewById(R.id.textViewProfileBirthdateTitle);
        TextView titlePostalCodeTextView = (TextView) view.findViewById(R.id.textViewProfilePostalCodeTitle);
        TextView titleLicense = (TextView) view.findViewById(R.id.textViewProfileLicenseTitle);
        TextView titleModalities = (TextView) view.findViewById(R.id.textViewProfileModalitiesTitle);

        contentNumberTextView = (TextView) view.findViewById(R.id.textViewProfileNumber);
        contentDNITextView = (TextView) view.findViewById(R.id.textViewProfileDNI);
        contentClubTextView = (TextView) view.findViewById(R.id.textViewProfileClub);
        contentDateTextView = (TextView) view.findViewById(R.id.textViewProfileDate);
        contentBoatTextView = (TextView) view.findViewById(R.id.textViewProfileBoat);
        nameTextView = (TextView) view.findViewById(R.id.textViewProfileName);
        contentEmailTextView = (TextView) view.findViewById(R.id.textViewProfileEmail);
        contentPhoneTextView = (TextView) view.findViewById(R.id.textViewProfilePhone);
        contentBirthdateTextView = (TextView) view.findViewById(R.id.textViewProfileBirthdate);
        contentPostalCodeTextView = (TextView) view.findViewById(R.id.textViewProfilePostalCode);
        contentLicense = (TextView) view.findViewById(R.id.textViewProfileLicenseContent);
        contentModalities = (TextView) view.findViewById(R.id.textViewProfileModalitiesContent);

        Button editButton = (Button) view.findViewById(R.id.buttonProfileEdit);
        Button infoButton = (Button) view.findViewById(R.id.buttonProfileInfo);
        Button sendButton = (Button) view.findViewById(R.id.buttonProfileSendLicense);
        Button velapassButton = (Button) view.findViewById(R.id.buttonVelapass);


        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, hintNumberTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, hintDNITextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, hintClubTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, hintDateTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleEmailTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titlePhoneTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleBirthdateTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titlePostalCodeTextView);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleLicense);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleModalities);
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, nameTextView);

        Calendar calendar = Calendar.getInstance();
        // The current year from the device calendar is substituted into the number hint's string
        // resource.
        hintNumberTextView.setText(getString(R.string.quadedor_profile_view_federationnumber, calendar.get(Calendar.YEAR)));

        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyProfilePhoto();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is looked up when the button is clicked, so after a switch the newly
                // chosen profile is edited.
                editProfile(federationProfiles.get(currentProfileIndex));
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLicense();
            }
        });

        // Whether the Velapass button exists is decided once, from the profile shown when the view
        // is created. When that profile has no Velapass data, the button is removed from its
        // parent layout rather than hidden. The listener itself reads the current index at click
        // time.
        if (federationProfiles.get(currentProfileIndex).getVelapass() != null) {
            velapassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVelapass(federationProfiles.get(currentProfileIndex));
                }
            });
        } else {
            ViewGroup layout = (ViewGroup) velapassButton.getParent();
            // A view with no parent returns null from getParent, so removal is only attempted when
            // a parent exists.
            if(null!=layout)
                layout.removeView(velapassButton);
        }

        // Fills every content view and the photo from the profile at the current index, which is 0
        // on first creation.
        setProfileInfo(federationProfiles.get(currentProfileIndex));

        return view;
    }

    /**
     * Opens a form prefilled from the given profile. On send, it writes the edited values into
     * that same FederationProfile object held in federationProfiles, then posts it as a correction
     * request with the stored device id. Cancel leaves the object unchanged.
     */
    private void editProfile(final FederationProfile federationProfile) {
        final CheckBox[] checkBoxes;
        final String[] checkBoxesTitles;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_profile_editable, null);

        // checkBoxes[i] and checkBoxesTitles[i] describe the same modality. Both arrays must keep
        // the same order and length of six, because the prefill and send loops pair them by index.
        checkBoxes = new CheckBox[6];
        checkBoxesTitles = new String[]{
                getString(R.string.quadedor_profile_modalities_infantil),
                getString(R.string.quadedor_profile_modalities_crucero),
                getString(R.string.quadedor_profile_modalities_ligera),
                getString(R.string.quadedor_profile_modalities_windsurf),
                getString(R.string.quadedor_profile_modalities_kitesurf),
                getString(R.string.quadedor_profile_modalities_adaptada)
        };

        final EditText nameEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditableName);
        final EditText surnameEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditableSurame);
        final EditText emailEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditableEmail);
        final EditText phoneEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditablePhone);
        final EditText birthdateEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditableBirthdate);
        final EditText postalCodeEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileEditablePostalCode);

        checkBoxes[0] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableInfantil);
        checkBoxes[1] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableCrucero);
        checkBoxes[2] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableLigera);
        checkBoxes[3] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableWindsurf);
        checkBoxes[4] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableKitesurf);
        checkBoxes[5] = (CheckBox) dialoglayout.findViewById(R.id.checkBoxProfileEditableAdaptada);

        nameEditText.setText(federationProfile.getName());
        surnameEditText.setText(federationProfile.getSurname());
        emailEditText.setText(federationProfile.getEmail());
        phoneEditText.setText(federationProfile.getPhone());
        birthdateEditText.setText(federationProfile.getBirthdate());

        // DatePicker months are zero based, hence the +1. Day and month are not zero padded, so 5
        // March 1990 is written as "5-3-1990".
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthdateEditText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        };

        // The focus listener covers the first tap, which moves focus into the field. The click
        // listener covers later taps while the field already has focus, when no focus change
        // happens.
        birthdateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                // The picker starts from the profile's stored birthdate, not from whatever is
                // currently typed in the field.
                showBirthdateDatePickerDialog(dateListener, federationProfile.getBirthdate());
            }
            }
        });

        birthdateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdateDatePickerDialog(dateListener, federationProfile.getBirthdate());
            }
        });

        postalCodeEditText.setText(federationProfile.getPostalCode());

        try {
            // A modality is ticked when its title appears anywhere in the stored string, as a
            // substring. A null modality throws at contains, which the catch below absorbs,
            // leaving every box unticked.
            String modalities = federationProfile.getModality();
            for (int i = 0; i < checkBoxes.length; i++) {
                if (modalities.contains(checkBoxesTitles[i])) {
                    checkBoxes[i].setChecked(true);
                }
            }
        } catch (NullPointerException ex) {
            // The profile doesn't have any modality
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.quadedor_profile_dialog_edit_title);
        builder.setView(dialoglayout);
        builder.setPositiveButton(R.string.quadedor_profile_dialog_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                federationProfile.setName(nameEditText.getText().toString());
                federationProfile.setSurname(surnameEditText.getText().toString());
                federationProfile.setEmail(emailEditText.getText().toString());
                federationProfile.setPhone(phoneEditText.getText().toString());
                federationProfile.setBirthdate(birthdateEditText.getText().toString());
                federationProfile.setPostalCode(postalCodeEditText.getText().toString());
                // Builds a JSON-style array of quoted titles. With titles A and C ticked, the loop
                // gives "A","C", and the trailing comma is then cut, producing ["A","C"]. With
                // nothing ticked, the result is [].
                String modalities = "";
                for (int i = 0; i < checkBoxes.length; i++) {
                    if (checkBoxes[i].isChecked()) {
                        modalities += "\"" + checkBoxesTitles[i] + "\",";
                    }
                }
                if (modalities.endsWith(",")) {
                    modalities = modalities.substring(0, modalities.length() - 1);
                }
                modalities = "[" + modalities + "]";
                federationProfile.setModality(modalities);
                // The request carries the whole mutated profile plus the device id from shared
                // preferences. The success body is only logged before a confirmation toast.
                RequestManager.getInstance().sendProfileCorrectionRequest(federationProfile, SharedPreferencesManager.getInstance().getProfileDeviceId(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogManager.d(LogManager.TAG.NETWORK, response);
                        Toast.makeText(getActivity(), R.string.quadedor_profile_dialog_info_sent, Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A NullPointerException raised while building or showing the error toast
                        // is swallowed, so in that case the failure passes silently.
                        try {
                            // The cast assumes every error delivered by RequestManager is a
                            // CustomVolleyError, since getMessageByError reads its status code.
                            String message = getMessageByError(getActivity(), (CustomVolleyError) error);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }catch (NullPointerException e){

                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();

    }


    /**
     * Opens a date picker at the given dd-MM-yyyy date. Calendar.MONTH is zero based, which is the
     * form DatePickerDialog expects, so month needs no adjustment.
     */
    private void showBirthdateDatePickerDialog(DatePickerDialog.OnDateSetListener listener, String federationProfileBirthDate) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        int year;
        int month;
        int day;

        try {
            Date date = format.parse(federationProfileBirthDate);
            cal.setTime(date);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);

        }catch (ParseException | NullPointerException e) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        dialog.show();
    }

    private void loadFederationProfiles() {
        // Uses getActivity as the context. This works in onCreate because the fragment is already
        // attached to its activity by then.
        federationProfiles = QuadedorDatabaseContent.loadFederationProfiles(getActivity());
    }

    /**
     * Asks for a recipient and notes, then requests that the server email the license of the
     * profile shown when the dialog was built. The device id and profile are captured before the
     * dialog opens.
     */
    private void sendLicense() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_send_license, null);
        final EditText emailEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileSendEmail);
        final EditText notesEditText = (EditText) dialoglayout.findViewById(R.id.editTextProfileSendNotes);
        final int deviceId = SharedPreferencesManager.getInstance().getProfileDeviceId();
        final FederationProfile federationProfile = federationProfiles.get(currentProfileIndex);
        builder.setTitle(R.string.quadedor_profile_dialog_send_title);
        builder.setView(dialoglayout);
        builder.setPositiveButton(R.string.quadedor_profile_dialog_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String recipient = emailEditText.getText().toString();
                String notes = notesEditText.getText().toString();

                // Only a minimal address check is applied: more than two characters and an "@".
                // For example, "a@b" is sent, while "ab" closes the dialog with no request and no
                // message.
                if ((recipient.length() > 2) && (recipient.contains("@"))) {
                    RequestManager.getInstance().sendProfileSendInfoRequest(deviceId, recipient, notes, federationProfile.getNumber(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The confirmation text is a fixed Spanish literal rather than a
                            // string resource, with the recipient appended.
                            Toast.makeText(getActivity(), "El email ha sido enviado correctamente a: " + recipient, Toast.LENGTH_LONG).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message = getMessageByError(getActivity(), (CustomVolleyError) error);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        // The empty listener only lets the button dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Title, message and phone number all come from the server message JSON through
     * getStringByCodename. Any missing key yields an empty string plus a toast.
     */
    private void showInfo() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(getStringByCodename(getActivity(), "dialog_insurance_title"))
                        .setMessage(getStringByCodename(getActivity(), "dialog_insurance_text"))
                        .setPositiveButton(R.string.close, null).setNeutralButton(R.string.quadedor_profile_dialog_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tel = getStringByCodename(getActivity(), "dialog_insurance_call");
                        // ACTION_DIAL opens the dialer with the number filled in. It does not
                        // place the call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }

    /**
     * Renders Velapass JSON nested three deep, discipline to level to achievement-to-value, as
     * indented HTML. For example, {"vela":{"n1":{"a":"ok"}}} produces a bold VELA line, an
     * underlined n1 line, an indented "a: ok" line and a blank line.
     */
    private void showVelapass(FederationProfile federationProfile) {
        StringBuilder message = new StringBuilder();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(federationProfile.getVelapass());
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            // Invalid or missing JSON becomes an empty object, so the dialog shows with an empty message.
            jsonObject = new JSONObject();
        }
        Iterator<String> disciplines = jsonObject.keys();
        while (disciplines.hasNext()) {
            String discipline = disciplines.next();
            message.append("<b>").append(discipline.toUpperCase()).append("</b>").append("<br>");
            try {
                // If any inner value is not an object, or an achievement value is missing, the
                // exception stops that discipline's remaining entries. Text already appended
                // stays, and the trailing <br> below is still added.
                JSONObject levelObject = jsonObject.getJSONObject(discipline);
                Iterator<String> levels = levelObject.keys();
                while (levels.hasNext()) {
                    String level = levels.next();
                    message.append("&nbsp;&nbsp;").append("<u>").append(level).append("</u>").append("<br>");
                    JSONObject logrosObject = levelObject.getJSONObject(level);
                    Iterator<String> logros = logrosObject.keys();
                    while (logros.hasNext()) {
                        String logro = logros.next();
                        // The second "&nbsp" has no semicolon; Html.fromHtml may show it literally
                        // instead of as a space.
                        message.append("&nbsp;&nbsp&nbsp;&nbsp;").append(logro).append(": ").append(logrosObject.getString(logro)).append("<br>");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.append("<br>");
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setTitle("Velapass")
                        .setMessage(Html.fromHtml(message.toString()))
                        .setPositiveButton(R.string.close, null);
        builder.create().show();
    }


    /**
     * Copies every displayed field from the profile into the bound views and loads its photo. It
     * is called on first view creation and after each profile switch.
     */
    private void setProfileInfo(FederationProfile profile) {

        // The number must be a decimal integer string, or parseInt throws NumberFormatException.
        // Parsing and reformatting drops leading zeros, so "000123" is shown as "123".
        int number = Integer.parseInt(profile.getNumber());

        contentNumberTextView.setText(String.valueOf(number));
        contentDNITextView.setText(profile.getDni());
        contentClubTextView.setText(profile.getClub());
        contentDateTextView.setText(profile.getDate());
        contentBoatTextView.setText(profile.getBoatName());
        nameTextView.setText(profile.getName() + " " + profile.getSurname());
        contentEmailTextView.setText(profile.getEmail());
        contentPhoneTextView.setText(profile.getPhone());
        contentBirthdateTextView.setText(profile.getBirthdate());
        contentPostalCodeTextView.setText(profile.getPostalCode());
        contentLicense.setText(profile.getLicense());
        // The modality string is shown as stored, so after an edit it appears in its bracketed
        // form, for example ["A","C"].
        contentModalities.setText(profile.getModality());

        if (profile.getImageId() != null) {
            ImageManager.with(activity).id(profile.getImageId()).set(photoImageView).getAsync();
        } else {
            photoImageView.setImageResource(R.drawable.profile_default);
        }
    }

    private void modifyProfilePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture is started on the host activity, so Android delivers the result to that
        // activity's onActivityResult. This fragment's override receives it when the activity
        // passes it on.
        getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without an output URI, the camera returns only a small bitmap under the "data" extra,
        // which is what gets cropped and saved here.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            // The order matters: crop, save, then show, persist and upload the saved file. A
            // failed save returns before the profile, database or server are touched.
            imageBitmap = cropBitmap(imageBitmap);
            String bitmapSavedPath = saveBitmap(imageBitmap);
            if (bitmapSavedPath == null) {
                return;
            }
            photoImageView.setImageURI(Uri.parse(bitmapSavedPath));

            // The new path replaces the profile's image id and is written to the local database
            // before the upload starts, so the local change is kept even if the upload fails.
            federationProfiles.get(currentProfileIndex).setImageId(bitmapSavedPath);
            QuadedorDatabaseContent.insertOrUpdateProfile(getActivity(), federationProfiles.get(currentProfileIndex));
            // The upload is keyed by the profile's federation number.
            sendPhotoToServer(bitmapSavedPath, federationProfiles.get(currentProfileIndex).getNumber());
        }
    }

    private void sendPhotoToServer(String bitmapSavedPath, String id) {
        try {
            URI uri = new URI(bitmapSavedPath);
            File file = new File(uri);

            RequestManager.getInstance().sendProfileImageModificationRequest(SharedPreferencesManager.getInstance().getProfileDeviceId(), id, file, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Toast.makeText(getActivity(),
                            getString(R.string.quadedor_profile_photo_updated),
                            Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message= getMessageByError(getActivity(), (CustomVolleyError) error);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // Crops the image, centred, to a 3:4 (width:height) aspect ratio
    private Bitmap cropBitmap(Bitmap image) {
        Bitmap sourceBitmap = image;

        int height = sourceBitmap.getHeight();
        int width = sourceBitmap.getWidth();
        // The cross-multiplied comparison checks the 3:4 ratio without division. For example,
        // 300x400 gives 1200 on both sides and is returned unchanged.
        if (height * 3 != width * 4 ) {
            Bitmap imagePart;
            if(height * 3 > width * 4) {
                // An image taller than 3:4 keeps its full width and has its height cut down to width*4/3,
                // centred vertically. For example, 480x800 becomes 480x640 and starts at y =
                // (800-640)/2 = 80.
                height = width * 4 / 3;
                imagePart = Bitmap.createBitmap(
                        sourceBitmap, 0, (sourceBitmap.getHeight() - height) / 2, width, height);
                return imagePart;
            } else {
                // An image wider than 3:4 keeps its full height and has its width cut down to
                // height*3/4, centred horizontally. For example, 640x480 becomes 360x480 and
                // starts at x = (640-360)/2 = 140. Integer division rounds down, so the result can
                // be one pixel off an exact 3:4 ratio.
                width = height * 3 /4;
                imagePart = Bitmap.createBitmap(sourceBitmap, (sourceBitmap.getWidth() - width) / 2, 0, width, height);
                return imagePart;
            }

        }

        return sourceBitmap;
    }

    private String saveBitmap(Bitmap image) {
        FileOutputStream out = null;
        File photo = null;


        try {
            photo = createImageFile();
            out = new FileOutputStream(photo);
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            photo = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                // This return sits in the finally block. When the file could not be created or
                // written, photo is null and the NullPointerException is caught, so the method
                // falls through to return null.
                return String.format("file://%s", photo.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    private File createImageFile() throws IOException {
        // The timestamp goes into the prefix, and createTempFile adds a unique number to it. Two
        // shots within the same second therefore still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The public Pictures directory on external storage is the target, so saved photos are
        // visible to other apps.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    /**
     * Lists each profile as name plus surname in list order, so the tapped position is also that
     * profile's index in federationProfiles. Choosing one updates currentProfileIndex and
     * refreshes the views through setProfileInfo.
     */
    private void showChooseDialog() {
        CharSequence[] profilesTitles = new CharSequence[federationProfiles.size()];
        for (int i = 0; i < federationProfiles.size(); i++) {
            profilesTitles[i] = federationProfiles.get(i).getName() + " " + federationProfiles.get(i).getSurname();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.quadedor_profile_select);
        builder.setItems(profilesTitles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                currentProfileIndex = which;
                setProfileInfo(federationProfiles.get(currentProfileIndex));
            }
        });
        builder.show();
    }

    /**
     * Turns a request error into user text. A status code of -1 gives the connection-error
     * resource. Otherwise, the error message body is parsed as JSON and its "code" builds a lookup
     * key. For example, status 400 with code "E1" looks up error_message_400_E1. A body that
     * cannot be parsed, or has no code, gives "Error desconocido".
     */
    public static String getMessageByError(Context context, CustomVolleyError error) {
        String result;
        if (error.getStatusCode() == -1) {
            result = context.getString(R.string.connection_error);
        } else {
            try {
                String errorResponse = error.getMessage();
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(errorResponse);
                int statusCode = error.getStatusCode();
                String errorCode = jsonObject.getString("code");
                String codename = "error_message_" + statusCode + "_" + errorCode;
                // If the key is missing from the stored messages, getStringByCodename returns an
                // empty string and shows its own toast.
                result = getStringByCodename(context, codename);
            } catch (JSONException | NullPointerException e) {
                result = "Error desconocido";
            }
        }
        return result;
    }

    /**
     * Looks up a codename in the message JSON stored in shared preferences. A null or invalid JSON
     * string, or a missing key, gives an empty result and a short toast naming the codename, so
     * callers always receive a non-null string.
     */
    public static String getStringByCodename(Context context, String codename) {
        String result;
        try {
            JSONObject jsonObject = new JSONObject(SharedPreferencesManager.getInstance().getProfileMessages());
            result = jsonObject.getString(codename);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            result = "";
            Toast.makeText(context, "Problema al obtener string con código: " + codename, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
