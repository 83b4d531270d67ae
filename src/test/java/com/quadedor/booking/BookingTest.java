/*
 * Exercises table booking for restaurant point 301 from its Book button through BookingActivity,
 * and the My bookings list, against StandInServer. Each test starts from a new install. book()
 * takes the activity MainActivity asked to start for a result and builds it by hand, and
 * returnToMain hands its result code back, so the tests play the system's part in that exchange.
 * Inside a booking a test picks a day on the Caldroid calendar, then a time and a diner count in
 * their grids. It then sends the contact form and types the key that getValidationCode returns.
 * The last test creates and changes bookings straight on the backend over HTTP before opening the
 * list.
 */
package com.quadedor.booking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dortaro.moca.ShadowPlayServices;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.StartApp;
import com.quadedor.manager.SharedPreferencesManager;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import hirondelle.date4j.DateTime;
import standin.StandInServer;

import static com.quadedor.StartApp.await;
import static com.quadedor.StartApp.content;
import static com.quadedor.StartApp.find;
import static com.quadedor.StartApp.openDrawerItem;
import static com.quadedor.StartApp.openHomeRow;
import static com.quadedor.StartApp.tap;
import static com.quadedor.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Table booking at Ca'n Joan (point 301 of the stand-in's content: lunch 13:00-16:00
 * Monday to Saturday, dinner 20:00-23:00 Monday to Friday, closed on Sunday), from its "Book"
 * button in the app as {@link StartApp} starts it. Days are picked in next month, so that none
 * is past or today whatever the date of the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Device.class},
        instrumentedPackages = "com.google.android.gms.common")
public class BookingTest {

    // Replaced before each test by a new install's activity.
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the class; both the app and backend() talk to it.
        StandInServer.start();
    }

    @Before
    public void start() throws Exception {
        // Each test gets its own install, so saved contact data and bookings do not carry over
        // from other tests.
        main = StartApp.launchNewInstall();
    }

    private void openTheRestaurant() throws Exception {
        // Reaches the restaurant's page through home's food row; book() then taps its Book button.
        openHomeRow(main, "FOOD AND DRINK");
        tap(content(main), "CA'N JOAN RESTAURANT");
    }

    /** Taps the point's "Book"; the system starts the activity that it asked for. */
    private BookingActivity book() throws Exception {
        tap(content(main), "Book");
        // Robolectric only records the start, so the booking activity is built from that intent
        // here and set up through resume.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BookingActivity.class.getName(), started.intent.getComponent().getClassName());
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, started.intent).setup().get();
        // Gives the new activity a second to fill its calendar.
        StartApp.idle(1000);
        return booking;
    }

    /** Hands the finished booking's result to MainActivity, as the system does. */
    private void returnToMain(BookingActivity booking) throws InterruptedException {
        // The booking must have finished itself before its result is delivered.
        assertTrue(booking.isFinishing());
        // Delivers the booking's result code with no data intent to MainActivity.
        shadowOf(main).receiveResult(new Intent(main, BookingActivity.class), shadowOf(booking).getResultCode(), null);
        StartApp.idle(1000);
    }

    private static View screen(BookingActivity booking) {
        return booking.getWindow().getDecorView();
    }

    private static String title(BookingActivity booking) {
        // Takes the first visible text as the title, so it depends on the top bar coming first in
        // view order.
        return StartApp.visibleTexts(screen(booking)).get(0);
    }

    /** The first day of next month that falls on the weekday (Calendar.MONDAY ...). */
    private static Calendar nextMonths(int weekday) {
        Calendar day = Calendar.getInstance();
        // Moving to day 1 before adding a month always lands on the first of next month; the loop
        // then steps at most six days to the weekday, e.g. a month starting on Wednesday steps
        // five days to reach Monday the 6th.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    /** Turns the calendar to the day's month with its arrow and taps the day's cell there. */
    private static void tapDay(BookingActivity booking, Calendar day) throws InterruptedException {
        // Month and year in the default locale, compared ignoring case with the calendar's header.
        String month = new SimpleDateFormat("MMMM yyyy").format(day.getTime());
        for (int i = 0; !month.equalsIgnoreCase(((TextView) screen(booking).findViewById(com.caldroid.R.id.calendar_month_year_textview))
                .getText().toString()); i++) {
            // At most two arrow taps; next month normally needs one.
            assertTrue("the calendar does not reach " + month, i < 2);
            screen(booking).findViewById(com.caldroid.R.id.calendar_right_arrow).performClick();
            StartApp.idle(1000);
        }
        for (GridView grid : grids(screen(booking), new ArrayList<GridView>())) {
            List<DateTime> dates = ((com.roomorama.caldroid.CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
            // the middle of a month's grid is always in that month
            for (int i = 0; dates.get(15).getMonth() == day.get(Calendar.MONTH) + 1 && i < dates.size(); i++) {
                // Month and day are both compared because a grid pads with days of the next and
                // previous months, whose numbers repeat.
                if (dates.get(i).getMonth() == day.get(Calendar.MONTH) + 1 && dates.get(i).getDay() == day.get(Calendar.DAY_OF_MONTH)) {
                    tapCell(grid, i);
                    return;
                }
            }
        }
        // Reached only when no grid of that month holds the day.
        throw new AssertionError("no grid shows " + month);
    }

    private static List<GridView> grids(View view, List<GridView> grids) {
        // Walks the view tree depth first and collects every GridView whose adapter is Caldroid's,
        // so several month grids side by side are all searched.
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof com.roomorama.caldroid.CaldroidGridAdapter) {
            grids.add((GridView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                grids(((ViewGroup) view).getChildAt(i), grids);
            }
        }
        return grids;
    }

    private static void tapCell(GridView grid, int position) throws InterruptedException {
        // A GridView's children are only its laid-out cells, so the position is offset by the
        // first visible one; a cell off screen gives null.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertNotNull("cell " + position + " is not laid out", cell);
        // Calls the grid's item listener with the cell, its position and its id.
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        StartApp.idle(1000);
    }

    /** Taps the cell of the grid (time or diners) that shows the text. */
    private static void tapCell(BookingActivity booking, int gridId, String text) throws InterruptedException {
        GridView grid = (GridView) screen(booking).findViewById(gridId);
        // Searches only laid-out children and maps a hit back to its adapter position by adding
        // the first visible position.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), text) != null) {
                tapCell(grid, grid.getFirstVisiblePosition() + i);
                return;
            }
        }
        throw new AssertionError(text + " is not in the grid: " + StartApp.visibleTexts(grid));
    }

    private static void type(BookingActivity booking, int fieldId, String text) {
        ((EditText) screen(booking).findViewById(fieldId)).setText(text);
    }

    /** Fills the form (null leaves a field as it is) and taps its "Book" button. */
    private static void sendForm(BookingActivity booking, String name, String email, String phone) throws InterruptedException {
        // A null name skips all three fields, so a second booking sends the contact data the form
        // already holds.
        if (name != null) {
            type(booking, R.id.editTextName, name);
            type(booking, R.id.editTextEmail, email);
            type(booking, R.id.editTextPhone, phone);
        }
        screen(booking).findViewById(R.id.buttonFinishBooking).performClick();
        StartApp.idle(1000);
    }

    /** The key that the stand-in sent to the phone, as the user reads it from the SMS, once the key's screen shows. */
    private static String sentKey(BookingActivity booking) throws Exception {
        // Reads the key from the activity instead of an SMS; the wait makes sure the key's screen
        // exists first.
        await("the validation screen", () -> booking.findViewById(R.id.editTextValidation) != null);
        return booking.getValidationCode();
    }

    private static void typeKey(BookingActivity booking, String key) throws InterruptedException {
        type(booking, R.id.editTextValidation, key);
        StartApp.idle(1000);
    }

    private static String when(Calendar day, String time) {
        // The month is always in English, matching My bookings' rows: a day on the 9th at 13:30
        // gives the month's name, then 9 at 13:30 h.
        return new SimpleDateFormat("MMMM d", Locale.ENGLISH).format(day.getTime()) + " at " + time + " h";
    }

    /** A request to the app backend stand-in (a form, or null), as the app or the restaurant sends it; returns the answer. */
    private static String backend(String method, String path, String form) throws IOException {
        // Every path is taken under /app/ on the server's base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/app/" + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            // Setting output on and writing the form sends it as the request body.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole answer as one token; an empty answer makes next()
            // throw.
            return answer.useDelimiter("\\A").next();
        }
    }

    /** The row of my bookings that shows the info text, or null. */
    private View bookingRow(String info) {
        TextView text = find(content(main), info);
        // The row is the info text's direct parent, so the row's other texts are its siblings.
        return text == null ? null : (View) text.getParent();
    }

    // the jobs

    @Test
    public void bookingATableTwiceEndsInMyBookings() throws Exception {
        openTheRestaurant();
        // Monday opens for both lunch and dinner.
        Calendar monday = nextMonths(Calendar.MONDAY);
        BookingActivity booking = book();
        assertEquals("Ca'n Joan restaurant", title(booking));
        tapDay(booking, monday);
        List<String> times = StartApp.visibleTexts(screen(booking));
        // Checks sample slots of both meals, not every cell of the grids.
        assertTrue(times.toString(), times.containsAll(Arrays.asList("Lunch", "13:00 h", "15:00 h", "Dinner", "20:00 h", "22:00 h")));
        tapCell(booking, R.id.gridViewLunch, "13:30 h");
        tapCell(booking, R.id.gridViewDiners, "2");
        // The title sums up the chosen time and diners once both are picked.
        assertTrue(title(booking), title(booking).endsWith("at 13:30 for 2 people"));
        sendForm(booking, "Joana Riera", "joana@example.com", "600123456");
        // Typing the right key is enough; no further button is tapped before the success text.
        typeKey(booking, sentKey(booking));

        waitFor(screen(booking), "Your booking has been made.");
        tap(screen(booking), "My bookings");
        returnToMain(booking);
        // The row's text is built by when from the same Calendar the day was tapped with.
        waitFor(content(main), when(monday, "13:30") + " for 2 people.");

        // back to the point, a second booking: the form remembers the contact data
        main.onBackPressed();
        StartApp.idle(1000);
        Calendar tuesday = nextMonths(Calendar.TUESDAY);
        BookingActivity second = book();
        tapDay(second, tuesday);
        tapCell(second, R.id.gridViewDinner, "21:00 h");
        tapCell(second, R.id.gridViewDiners, "4");
        // The name is already in the field from the first booking, so the form is sent with nulls.
        assertEquals("Joana Riera", ((EditText) second.findViewById(R.id.editTextName)).getText().toString());
        sendForm(second, null, null, null);
        typeKey(second, sentKey(second));
        waitFor(screen(second), "Your booking has been made.");
        tap(screen(second), "Main menu");
        returnToMain(second);

        waitFor(content(main), when(tuesday, "21:00") + " for 4 people.");
        // The first booking stays in the list next to the second.
        assertNotNull(find(content(main), when(monday, "13:30") + " for 2 people."));
    }

    @Test
    public void theFormRefusesBadFieldsAndAWrongKeyIsTypedAgain() throws Exception {
        openTheRestaurant();
        BookingActivity booking = book();
        // Saturday has lunch but no dinner.
        tapDay(booking, nextMonths(Calendar.SATURDAY));
        assertFalse(StartApp.visibleTexts(screen(booking)).contains("Dinner"));
        tapCell(booking, R.id.gridViewLunch, "13:00 h");
        tapCell(booking, R.id.gridViewDiners, "1");

        // Each row holds a name, e-mail and phone, then the toast expected when one field fails.
        String[][] refused = {
                {"Jo", "joana@example.com", "600123456", "The name is too short."},
                {"Joana", "", "600123456", "Please enter your e-mail."},
                {"Joana", "joana@", "600123456", "The e-mail is not valid."},
                {"Joana", "joana@example.com", "", "Please enter your phone number."},
                {"Joana", "joana@example.com", "six hundred", "The phone number is not valid."}};
        for (String[] form : refused) {
            sendForm(booking, form[0], form[1], form[2]);
            // The toast names the failing field and the form stays on screen for the next try.
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
            assertTrue(booking.findViewById(R.id.buttonFinishBooking).isShown());
        }
        sendForm(booking, "Joana", "joana@example.com", "600123456");

        String key = sentKey(booking);
        // Any key other than the sent one: AAA, or BBB when the sent key is AAA.
        typeKey(booking, key.equals("AAA") ? "BBB" : "AAA");
        assertEquals("Wrong key", title(booking));
        assertTrue(StartApp.visibleTexts(screen(booking)).contains(
                "The key does not match the one sent to your phone. Please type it again."));

        // The right key still works after a wrong one.
        typeKey(booking, key);
        waitFor(screen(booking), "Your booking has been made.");
    }

    @Test
    public void aClosedDayCannotBePickedAndBackReturnsToTheCalendar() throws Exception {
        openTheRestaurant();
        BookingActivity booking = book();
        // Sunday is closed, so the title stays and no Lunch grid shows.
        tapDay(booking, nextMonths(Calendar.SUNDAY));
        assertEquals("Ca'n Joan restaurant", title(booking));
        assertFalse(StartApp.visibleTexts(screen(booking)).contains("Lunch"));

        // an open day, then back to the calendar and another day
        Calendar friday = nextMonths(Calendar.FRIDAY);
        tapDay(booking, friday);
        assertTrue(StartApp.visibleTexts(screen(booking)).contains("Dinner"));
        // Back inside the booking returns to the calendar instead of finishing the activity.
        booking.onBackPressed();
        StartApp.idle(1000);
        assertFalse(StartApp.visibleTexts(screen(booking)).contains("Dinner"));
        tapDay(booking, nextMonths(Calendar.WEDNESDAY));
        assertTrue(StartApp.visibleTexts(screen(booking)).contains("Dinner"));
    }

    @Test
    public void myBookingsShowTheRestaurantsAnswersAndFollowRemovals() throws Exception {
        // three bookings made before, for 7, 8 and 9 people; the restaurant confirms one and cancels one
        String userId = String.valueOf(SharedPreferencesManager.getInstance().getUserId(0));
        // Three bookings for this install's user, with the day of the month equal to the diner
        // count, so each row can be found by its text.
        List<String> ids = new ArrayList<>();
        for (int diners = 7; diners <= 9; diners++) {
            String answer = backend("POST", "reservations/", "userId=" + userId + "&pointOfInterestId=301&date=2027-03-0"
                    + diners + "+13:00:00&diners=" + diners + "&name=Joana&email=joana%40example.com&phone=600123456&request=");
            // Keeps content.id from each answer to change the bookings and check them at the end.
            ids.add(new JSONObject(answer).getJSONObject("content").getString("id"));
        }
        // States 1 and 2 go to the second and third bookings; the list shows them as Confirmed and
        // Cancelled while the first stays waiting.
        backend("PUT", "reservations/" + ids.get(1), "state=1");
        backend("PUT", "reservations/" + ids.get(2), "state=2");

        openDrawerItem(main, "MY BOOKINGS");
        // Waits on the 9-person row before reading all three rows.
        await("the bookings", () -> bookingRow("March 9 at 13:00 h for 9 people.") != null);
        String[] states = {"Waiting for confirmation", "Confirmed", "Cancelled"};
        for (int diners = 7; diners <= 9; diners++) {
            View row = bookingRow("March " + diners + " at 13:00 h for " + diners + " people.");
            // states[diners - 7] maps 7, 8 and 9 diners to indexes 0, 1 and 2.
            assertEquals(Arrays.asList("CA'N JOAN RESTAURANT", "March " + diners + " at 13:00 h for " + diners + " people.",
                    states[diners - 7]), StartApp.visibleTexts(row));
        }

        // a cancelled booking goes at once; a pending one after the question
        bookingRow("March 9 at 13:00 h for 9 people.").findViewById(R.id.imageButtonRemove).performClick();
        // The cancelled row goes with no question asked.
        await("the cancelled row to go", () -> bookingRow("March 9 at 13:00 h for 9 people.") == null);
        bookingRow("March 7 at 13:00 h for 7 people.").findViewById(R.id.imageButtonRemove).performClick();
        StartApp.idle(500);
        // The pending row asks first; only the positive button removes it.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove this pending booking?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the pending row to go", () -> bookingRow("March 7 at 13:00 h for 7 people.") == null);

        assertNotNull(bookingRow("March 8 at 13:00 h for 8 people."));
        String held = backend("GET", "reservations/?userId=" + userId, null);
        // The backend must still hold the confirmed booking and neither removed one, so both
        // removals reached the server and not only the list.
        assertTrue(held, held.contains("\"id\":\"" + ids.get(1) + "\"") && !held.contains("\"id\":\"" + ids.get(0) + "\"")
                && !held.contains("\"id\":\"" + ids.get(2) + "\""));
    }
}
