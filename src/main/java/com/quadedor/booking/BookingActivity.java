/*
 * The step fragments fill the fields of one shared booking through the public select, validate and
 * send methods. Each of these methods updates the title bar and pushes the next step. Two POST
 * requests go out: validateData asks for the code, and sendBookingRequest makes the booking. Both
 * replies come back through httpRequestCallback, which waits until the activity is resumed before
 * it touches fragments. The answers and the title survive recreation through the instance state
 * bundle, while the fragment manager restores the steps themselves.
 */
package com.quadedor.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadedor.R;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.HttpCallback;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.URLManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Table booking for a point of interest (extra "pointOfInterestId", an int), started by
 * PointOfInterestFragment with request code 1. The steps follow each other in one content area:
 * day (CalendarFragment) → time (TimeFragment) → diners (DinersFragment) → contact data
 * (FormFragment) → the code the server sent to the phone (ValidationFragment) → booking made
 * (BookingMadeFragment). Back returns to the previous step. The result tells MainActivity to show
 * the user's bookings.
 */
public class BookingActivity extends FragmentActivity implements HttpCallback {

    /**
     * RESULT_FIRST_USER is the first code that is free for app results, so it cannot clash with
     * RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_SHOW_BOOKINGS = RESULT_FIRST_USER;

    /**
     * These request codes are passed to HttpRequester and handed back to httpRequestCallback,
     * which uses them to tell the two replies apart; any code other than VALIDATION_REQUEST is
     * handled as a booking reply.
     */
    private static final int VALIDATION_REQUEST = 1;
    private static final int BOOKING_REQUEST = 2;

    /**
     * The server's date format; Locale.US keeps the digits and separators the same whatever the
     * device language is.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private PointOfInterest pointOfInterest;
    private TextView titleTextView;
    private ScrollView contentScrollView;

    /**
     * day is the chosen day at its own time of day; time is that day with the chosen hour and
     * minute; validationCode is the code from the server reply, which ValidationFragment reads
     * through getValidationCode.
     */
    private Date day;
    private Date time;
    private int diners;
    private String name, email, phone, request;
    private String validationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is sent to the content lookup as a string, and 0 is the value used when the extra
        // is missing.
        int pointOfInterestId = getIntent().getIntExtra("pointOfInterestId", 0);
        pointOfInterest = CityContentManager.getPointOfInterestById(String.valueOf(pointOfInterestId), this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
        titleTextView = new TextView(this);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextView.setBackgroundColor(getResources().getColor(R.color.now_color));
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleTextView);
        mainLayout.addView(titleTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.top_bar_height)));
        contentScrollView = new ScrollView(this);
        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setId(R.id.frameLayoutContent);
        contentScrollView.addView(contentLayout);
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // title bar.
        mainLayout.addView(contentScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(mainLayout);

        titleTextView.setText(pointOfInterest.getName());
        // The calendar is added only on a first start; after recreation the fragment manager has
        // already put back the shown steps, so adding it again would stack a second calendar.
        if (savedInstanceState == null) {
            showStep(CalendarFragment.newInstance(getDisabledWeekdays()), false);
        } else {
            day = (Date) savedInstanceState.getSerializable("day");
            time = (Date) savedInstanceState.getSerializable("time");
            diners = savedInstanceState.getInt("diners");
            name = savedInstanceState.getString("name");
            email = savedInstanceState.getString("email");
            phone = savedInstanceState.getString("phone");
            request = savedInstanceState.getString("request");
            validationCode = savedInstanceState.getString("validationCode");
            // The title is restored from the bundle rather than from the point's name, because by
            // then it may show the chosen date, time and diners.
            titleTextView.setText(savedInstanceState.getCharSequence("title"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("day", day);
        outState.putSerializable("time", time);
        outState.putInt("diners", diners);
        outState.putString("name", name);
        outState.putString("email", email);
        outState.putString("phone", phone);
        outState.putString("request", request);
        outState.putString("validationCode", validationCode);
        outState.putCharSequence("title", titleTextView.getText());
    }

    /**
     * resumed is true between onResumeFragments and onPause. pendingReply holds a reply that
     * arrived while the activity was not resumed, because committing a fragment transaction after
     * the state is saved throws IllegalStateException.
     */
    private boolean resumed;
    private Runnable pendingReply;

    @Override
    protected void onResumeFragments() {
        // onResumeFragments runs once fragments are resumed and transactions are allowed again,
        // which is why the stored reply is replayed here rather than in onResume.
        super.onResumeFragments();
        resumed = true;
        if (pendingReply != null) {
            // The field is cleared before the reply runs, so that a reply can never be replayed
            // twice.
            Runnable reply = pendingReply;
            pendingReply = null;
            reply.run();
        }
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause, so any reply that reaches the UI thread from now
        // on is stored instead of run.
        resumed = false;
        super.onPause();
    }

    /**
     * Weekdays on which the point has no timetable, numbered as the calendar numbers them
     * (1 = Sunday ... 7 = Saturday). The schedule lists run from Monday (0) to Sunday (6).
     */
    private ArrayList<Integer> getDisabledWeekdays() {
        // The loop below reads indexes 0 to 6, so it relies on this list holding one entry per
        // weekday.
        ArrayList<ArrayList<Date[]>> scheduleDates = CityContentManager.getPointsOfInterestScheduleDates(
                String.valueOf(pointOfInterest.getId()), this);
        ArrayList<Integer> disabledWeekdays = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (scheduleDates.get(i).isEmpty()) {
                // Converts to the calendar's numbering: i=0 (Monday) gives 2, i=5 (Saturday) gives
                // 7 and i=6 (Sunday) gives 1.
                disabledWeekdays.add(i == 6 ? 1 : i + 2);
            }
        }
        return disabledWeekdays;
    }

    /**
     * The shown step is hidden, not replaced, so that the calendar keeps its view and its one
     * CaldroidFragment when Back or the booking's end returns to it.
     */
    private void showStep(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
        // The fragment found here is the one most recently added to the container, which is the
        // step now on screen.
        Fragment shownStep = getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
        if (shownStep != null) {
            // Hiding keeps the old step's view, and popping the back stack entry shows it again.
            transaction.hide(shownStep);
        }
        transaction.add(R.id.frameLayoutContent, fragment);
        // Every step after the calendar gets a back stack entry, so Back undoes that hide and add.
        // The first calendar has no entry, so Back on it leaves the activity.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Each new step starts at the top of the shared scroll view, not at the previous step's
        // scroll position.
        contentScrollView.scrollTo(0, 0);
    }

    public void selectDay(Date date) {
        day = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar counts Sunday as 1 and Monday as 2; the schedule lists start on Monday.
        int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Calendar today = Calendar.getInstance();
        // forToday is true only when year and day of year both match, which tells TimeFragment
        // that the chosen day is the current one.
        boolean forToday = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
        changeTitleTextAnimated(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(date), true);
        showStep(TimeFragment.newInstance(String.valueOf(pointOfInterest.getId()), weekday, forToday), true);
    }

    /**
     * Only the hour and minute of the given time are taken; the day is the one selected before.
     */
    public void selectTime(Date date) {
        Calendar selected = Calendar.getInstance();
        // The calculation starts from the chosen day so that its date part is kept. Milliseconds
        // stay as they were taken from day, but DATE_FORMAT never prints them.
        selected.setTime(day);
        Calendar hour = Calendar.getInstance();
        hour.setTime(date);
        selected.set(Calendar.HOUR_OF_DAY, hour.get(Calendar.HOUR_OF_DAY));
        selected.set(Calendar.MINUTE, hour.get(Calendar.MINUTE));
        selected.set(Calendar.SECOND, 0);
        time = selected.getTime();
        changeTitleTextAnimated(new SimpleDateFormat("d MMMM", Locale.getDefault()).format(time) + " "
                + getString(R.string.at) + " " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time), true);
        showStep(DinersFragment.newInstance(), true);
    }

    public void selectDiners(int diners) {
        this.diners = diners;
        // Appends to the current title, which selectTime left as the day and time, so the title
        // grows step by step; one diner uses the singular string.
        changeTitleTextAnimated(titleTextView.getText() + getString(R.string._for) + " " + diners + " "
                + getString(diners == 1 ? R.string.person : R.string.people), true);
        showStep(FormFragment.newInstance(), true);
    }

    /**
     * Keeps the contact data for the next booking and asks the server to send a validation code
     * to the phone. The reply holds the same code, which ValidationFragment checks locally.
     */
    public void validateData(String name, String email, String phone, String request) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.request = request;
        SharedPreferencesManager.getInstance().setBookingName(name);
        SharedPreferencesManager.getInstance().setBookingEmail(email);
        SharedPreferencesManager.getInstance().setBookingPhone(phone);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", phone));
        // The phone number is sent together with the device's language code.
        params.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
        new HttpRequester().makeHttpRequest(HttpRequester.METHOD_POST, URLManager.getInstance().getReservation("validation"), params,
                this, VALIDATION_REQUEST, 0);
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void sendBookingRequest() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userId", String.valueOf(SharedPreferencesManager.getInstance().getUserId(0))));
        params.add(new BasicNameValuePair("pointOfInterestId", String.valueOf(pointOfInterest.getId())));
        // Sends the chosen day and time with the seconds zeroed by selectTime, in the "yyyy-MM-dd
        // HH:mm:ss" form.
        params.add(new BasicNameValuePair("date", DATE_FORMAT.format(time)));
        params.add(new BasicNameValuePair("diners", String.valueOf(diners)));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("request", request));
        new HttpRequester().makeHttpRequest(HttpRequester.METHOD_POST, URLManager.getInstance().getReservation(""), params,
                this, BOOKING_REQUEST, 0);
    }

    /**
     * Nothing is stored on the server before the code is validated, so cancelling just leaves.
     */
    public void cancelBooking() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void goToMyBookings() {
        setResult(RESULT_SHOW_BOOKINGS);
        finish();
    }

    public int getContentScrollViewHeight() {
        return contentScrollView.getHeight();
    }

    public void changeTitleTextAnimated(String text, boolean positive) {
        titleTextView.setText(text);
        titleTextView.setTextColor(positive ? Color.WHITE : Color.RED);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(300);
        titleTextView.startAnimation(alphaAnimation);
    }

    /**
     * Replies are {"status":"ok","content":{...}}: the validation request carries "code", the
     * booking request the new booking's "id". It may run off the UI thread.
     */
    @Override
    public void httpRequestCallback(final int requestCode, int responseCode, final String data) {
        // The UI work is posted to the main thread because the callback may come from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, no step is shown anymore.
                if (isFinishing()) {
                    return;
                }
                if (!resumed) {
                    // this is the Runnable itself, so onResumeFragments replays the whole reply
                    // with its request code and data; a second reply that arrives while paused
                    // replaces the first one.
                    pendingReply = this;
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    // A status other than "ok" is thrown as a JSONException, so that it takes the
                    // same error path as a missing key or an unreadable reply.
                    if (!json.getString("status").equals("ok")) {
                        throw new JSONException(json.getString("status"));
                    }
                    JSONObject content = json.getJSONObject("content");
                    if (requestCode == VALIDATION_REQUEST) {
                        validationCode = content.getString("code");
                        showStep(ValidationFragment.newInstance(), true);
                    } else {
                        LogManager.d(LogManager.TAG.NETWORK, "Booking made: " + content.getString("id"));
                        // Pops every step back to the first calendar, so that Back after the
                        // booking does not walk through the finished form and validation steps.
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // No back stack entry is made here, so Back on the confirmation leaves the
                        // activity.
                        showStep(BookingMadeFragment.newInstance(), false);
                        // Resets the title, replacing the date, time and diners text that the
                        // earlier steps built up.
                        changeTitleTextAnimated(pointOfInterest.getName(), true);
                    }
                } catch (JSONException | NullPointerException e) {
                    LogManager.e(LogManager.TAG.NETWORK, "Booking request " + requestCode + " failed: " + data);
                    Toast.makeText(BookingActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    // Lets the form be sent again.
                    if (requestCode == VALIDATION_REQUEST) {
                        // The popped entry is the form's own step, because no validation step was
                        // shown, so a fresh form takes its place at the same back stack depth. A
                        // failed booking reply only shows the toast and stays on the validation
                        // step, where the request can be sent again.
                        getSupportFragmentManager().popBackStackImmediate();
                        showStep(FormFragment.newInstance(), true);
                    }
                }
            }
        });
    }
}
