/*
 * Runs the app's main screen. It builds a drawer around the content, picks a phone or tablet
 * navigation fragment from the screen-size resource, and wires a search bar that queries points in
 * the local content database on every edit. Launch extras decide the first screen and an optional
 * message. A fresh start counts the session in shared preferences, which drives the notification
 * offer, the rating reminder and the app suggester. Server answers arrive in httpRequestCallback,
 * which moves to the UI thread and dispatches on request code; a content version answer may start
 * a download, and downloadCallback then stores versions, parses the package off the UI thread and
 * rebuilds the drawer.
 */
package com.quadedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quadedor.booking.BookingActivity;
import com.quadedor.data.App;
import com.quadedor.data.Booking;
import com.quadedor.data.Category;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.database.ContentParser;
import com.quadedor.fragment.NavigationFragment;
import com.quadedor.fragment.TabletNavigationFragment;
import com.quadedor.manager.DataManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.MerakiManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.manager.SharedPreferencesManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.ContentDownloader;
import com.quadedor.network.DownloaderCallback;
import com.quadedor.network.HttpCallback;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.RequestManager;
import com.quadedor.network.URLManager;
import com.quadedor.util.ActionSender;
import com.quadedor.util.NotificationData;
import com.quadedor.util.views.TapCitiesNavigationDrawer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main screen, opened by SplashActivity (or TutorialActivity) with the splash's extras. It
 * hosts NavigationFragment on phones (R.string.screen_size "normal") or TabletNavigationFragment on
 * tablets, which show home; the drawer menu on the right; the search bar over the content; and the
 * answers to the requests its fragments start with it as callback (content download from settings,
 * booking removal).
 */
public class MainActivity extends ContentActivity implements HttpCallback, DownloaderCallback {

    /** Request codes of the HTTP answers handled here. 0 and 10 are set by SettingsFragment and BookingsFragment. */
    private static final int CONTENT_REQUEST = 0;
    /**
     * The answer's content object carries the id of the booking to remove from the bookings list.
     */
    private static final int BOOKING_REMOVAL_REQUEST = 10;
    /**
     * Used by showBookings for its own GET request, so an answer with this code is parsed as the
     * booking list.
     */
    private static final int BOOKINGS_REQUEST = 11;

    /**
     * On phones, shorter queries list nothing: with 3, "ca" leaves the results empty while "caf"
     * runs the query.
     */
    private static final int SEARCH_MIN_LENGTH = 3;
    /**
     * Caps the rows one search builds; it is passed as the limit, with offset 0.
     */
    private static final int SEARCH_MAX_RESULTS = 20;
    /**
     * Counted sessions needed before the rating dialog may appear; the start that first offers
     * notifications is not counted.
     */
    private static final int SESSIONS_BEFORE_RATING = 5;
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, added to now when the user
     * declines to rate; the L keeps the arithmetic in long.
     */
    private static final long RATING_REMINDER_DELAY = 7L * 24 * 60 * 60 * 1000;
    /**
     * Counted sessions between two suggester launches; the stored counter goes back to 0 when it
     * reaches this value.
     */
    private static final int SESSIONS_BETWEEN_SUGGESTER = 3;
    /**
     * Upper bound on how many times the suggester activity is started, kept as a count in
     * preferences.
     */
    private static final int MAX_TIMES_SUGGESTER = 3;

    /**
     * Holds either a NavigationFragment or a TabletNavigationFragment. onCreate sets it from a new
     * fragment or, after recreation, from the fragment manager by tag, and the drawer, search,
     * result and server handlers below all use it.
     */
    public NavigationFragment navigationFragment;

    /**
     * Holds the content and the menu once onCreate has rebuilt it; the back key and every drawer
     * item close it.
     */
    private TapCitiesNavigationDrawer navigationDrawer;
    /**
     * Container for the drawer's text items, emptied and refilled by setupNavigationDrawer.
     */
    private LinearLayout drawerMenuLayout;

    /**
     * The search bar, hidden by default; onBackPressed and hideSearchBar both test its visibility.
     */
    private View searchLayout;
    private EditText searchEditText;
    /**
     * Result rows for phones; on tablets its parent is hidden and queries go to
     * TabletSearchFragment.
     */
    private LinearLayout searchResultsLayout;
    /** The category searched in, or null to search all points. */
    private Category searchCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only the resource value "normal" counts as a phone; any other value takes the tablet
        // layout changes and fragment.
        boolean phone = getResources().getString(R.string.screen_size).equals("normal");
        if (!phone) {
            // Tablets are locked to portrait, and the sensor still picks between the two portrait
            // directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The drawer takes its two children from the layout and rebuilds itself around them.
        navigationDrawer = (TapCitiesNavigationDrawer) findViewById(R.id.navigationDrawer);
        View mainView = findViewById(R.id.relativeLayoutMainContent);
        View menuView = findViewById(R.id.scrollViewDrawerMenu);
        drawerMenuLayout = (LinearLayout) findViewById(R.id.linearLayoutDrawerMenu);
        // The views found above are detached here and handed back to the drawer as its main and
        // menu views; findViewById would no longer reach them after this call.
        navigationDrawer.removeAllViews();
        navigationDrawer.setMainView(mainView, Gravity.LEFT);
        navigationDrawer.setMenuView(menuView);

        // The search bar and the menu start under the navigation fragment's top bar.
        int topBarHeight = (int) getResources().getDimension(R.dimen.top_bar_height);
        // Menu items begin below the top bar's height, which the dimension resource gives in
        // pixels.
        drawerMenuLayout.setPadding(0, topBarHeight, 0, 0);
        searchLayout = findViewById(R.id.linearLayoutSearch);
        ((RelativeLayout.LayoutParams) searchLayout.getLayoutParams()).topMargin = topBarHeight;
        searchEditText = (EditText) findViewById(R.id.editTextSearch);
        searchResultsLayout = (LinearLayout) findViewById(R.id.linearLayoutSearchResults);
        if (!phone) {
            // On tablets the bar takes the top bar's place over the search screen, which shows the
            // results under it.
            searchLayout.getLayoutParams().height = topBarHeight;
            ((RelativeLayout.LayoutParams) searchLayout.getLayoutParams()).topMargin = 0;
            ((View) searchResultsLayout.getParent()).setVisibility(View.GONE);
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change runs a full new search. The watcher also fires on setText, so
                // clearing the field in setupSearchBar or showInstantSearch runs a search with an
                // empty query.
                performSearch(s.toString());
            }
        });
        // Runs after the watcher is attached, so its setText("") calls performSearch while
        // navigationFragment is still null; the null check there covers that path.
        setupSearchBar();

        if (savedInstanceState == null) {
            String[] defaultScreen = readLaunchExtras();
            // On tablets this instance only carries the arguments newInstance builds from {type,
            // id}; they are copied to the tablet fragment.
            NavigationFragment fragment = NavigationFragment.newInstance(defaultScreen[0], defaultScreen[1]);
            if (phone) {
                navigationFragment = fragment;
            } else {
                navigationFragment = new TabletNavigationFragment();
                navigationFragment.setArguments(fragment.getArguments());
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayoutNavigation, navigationFragment, "NavigationFragment");
            transaction.commit();
            // Runs the add at once, so the fragment is attached before countSession and
            // setupNavigationDrawer continue.
            getSupportFragmentManager().executePendingTransactions();

            // Only a fresh start counts a session, so recreation such as a rotation does not
            // advance the counters.
            countSession();
        } else {
            // Found by the tag used in the add above; if no fragment with that tag was restored,
            // this stays null.
            navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentByTag("NavigationFragment");
        }

        // Called on every creation, fresh or restored, because the items are added in code and a
        // recreated layout starts with an empty menu.
        setupNavigationDrawer();
    }

    /**
     * Reads what launched the app: a push or promo notification ("showNotification", the point in
     * "pointOfInterestId" or in NotificationData, text in "notificationMessage") or a deep link
     * ("type", "id", "message"). The screen to open over home is returned as {type, id}, and the
     * message, if any, is shown in a dialog.
     */
    private String[] readLaunchExtras() {
        // Both entries stay null unless a notification or a deep link names a screen.
        String[] defaultScreen = new String[2];
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return defaultScreen;
        }

        String message = null;
        // A notification launch takes precedence over deep-link keys in the same bundle.
        if (extras.getBoolean("showNotification", false)) {
            // Intent values win, and NotificationData fills in only when the key is missing from
            // the extras.
            String pointOfInterestId = extras.getString("pointOfInterestId", NotificationData.getPointOfInterestId());
            message = extras.getString("notificationMessage", NotificationData.getMessage());
            // Cleared right after reading so a later launch does not reuse the same point or
            // message.
            NotificationData.resetData();
            // An empty or missing id still lets the message show but opens no point; "resource" is
            // the screen type used for a single point.
            if (pointOfInterestId != null && pointOfInterestId.length() > 0) {
                defaultScreen[0] = "resource";
                defaultScreen[1] = pointOfInterestId;
            }
        } else if (extras.containsKey("type")) {
            // Either value may be null; both go to the fragment as they are.
            defaultScreen[0] = extras.getString("type");
            defaultScreen[1] = extras.getString("id");
            message = extras.getString("message");
        }

        // Null and empty messages are skipped; the dialog appears over the screen during onCreate.
        if (message != null && message.length() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.accept), null)
                    .show();
        }
        return defaultScreen;
    }

    /**
     * Counts this session for the rating reminder and the guide suggester, and offers
     * notifications the first time.
     */
    private void countSession() {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance();

        // On the first fresh start the notification offer is the only thing done. The flag is set
        // before the dialog, so dismissing it still counts as offered, and the session count,
        // rating and suggester wait for the next start.
        if (!preferences.getNotificationOffered()) {
            preferences.setNotificationOffered(true);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.notifications))
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Registers with GCM in the background; "no" leaves notifications as
                            // they are.
                            setNotificationsEnabled(true);
                        }
                    })
                    .show();
            return;
        }

        // A remind date of -1 means the user rated the app or refused for good.
        int sessions = preferences.getSessionCount() + 1;
        preferences.setSessionCount(sessions);
        long remindRatingDate = preferences.getRemindRatingDate();
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: on the fifth counted start after a "no" more than a week ago, all three tests
        // pass and the dialog shows. The return then skips the suggester for this session.
        if (sessions >= SESSIONS_BEFORE_RATING && remindRatingDate != -1 && now >= remindRatingDate) {
            showRatingReminder();
            return;
        }

        // Read from the local content database on each counted start; with no apps the suggester
        // counter is not advanced.
        ArrayList<App> apps = CityContentManager.getApps(this);
        // Both the enable flag and the cap of three launches must allow it.
        if (preferences.getShowAppSuggester() && apps.size() > 0
                && preferences.getTimesShownSuggester() < MAX_TIMES_SUGGESTER) {
            int suggesterSessions = preferences.getSessionCountSuggester() + 1;
            // Example: a stored counter of 2 becomes 3 and reaches the threshold, so the suggester
            // starts and 0 is stored; from 0 it takes three more counted starts.
            if (suggesterSessions >= SESSIONS_BETWEEN_SUGGESTER) {
                suggesterSessions = 0;
                preferences.setTimesShownSuggester(preferences.getTimesShownSuggester() + 1);
                Intent intent = new Intent(this, AppSuggesterActivity.class);
                // The whole list of apps travels in the intent as one extra.
                intent.putExtra("apps", apps);
                startActivity(intent);
            }
            // Stored even when no suggester started, so the count carries over to the next start.
            preferences.setSessionCountSuggester(suggesterSessions);
        }
    }

    private void showRatingReminder() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rate_app))
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "no" postpones the reminder by a week. The session count stays high,
                        // so the dialog returns on the first start after that date.
                        SharedPreferencesManager.getInstance().setRemindRatingDate(
                                Calendar.getInstance().getTimeInMillis() + RATING_REMINDER_DELAY);
                    }
                })
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 stops the reminder for good, then a view intent opens the store
                        // listing for this app's package name.
                        SharedPreferencesManager.getInstance().setRemindRatingDate(-1);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                })
                .show();
    }

    // ************************************************
    // Drawer
    // ************************************************

    /**
     * Rebuilds the drawer menu: home, favourites with their count, promotions and 360° photos when
     * there are any, bookings, settings and the tutorial when the splash received one.
     */
    public void setupNavigationDrawer() {
        // Cleared first so that calling this again, for example after a content download, does not
        // duplicate items.
        drawerMenuLayout.removeAllViews();

        addDrawerItem(getResources().getString(R.string.app_content_title), new Runnable() {
            public void run() {
                navigationFragment.showHome();
            }
        });
        // The count is read now, so the label keeps this number until the drawer is rebuilt.
        addDrawerItem(getResources().getString(R.string.favorites) + " ("
                + CityContentManager.getFavoritesPointsOfInterestCount(this) + ")", new Runnable() {
            public void run() {
                navigationFragment.showFavorites();
            }
        });
        // The promotion and 360° entries appear only while the local database has at least one
        // such point.
        if (CityContentManager.getPointsOfInterestNumberWithPromo(this) > 0) {
            addDrawerItem(getResources().getString(R.string.promos), new Runnable() {
                public void run() {
                    navigationFragment.showPromos();
                }
            });
        }
        if (CityContentManager.getPointsOfInterestCountWith360Photos(this) > 0) {
            addDrawerItem(getResources().getString(R.string.photos_360), new Runnable() {
                public void run() {
                    navigationFragment.showPhotos360();
                }
            });
        }
        addDrawerItem(getResources().getString(R.string.my_bookings), new Runnable() {
            public void run() {
                // Goes through the server, so the screen opens only when the bookings answer
                // arrives.
                showBookings();
            }
        });
        addDrawerItem(getResources().getString(R.string.settings), new Runnable() {
            public void run() {
                navigationFragment.showSettings();
            }
        });
        // The slides are those the splash received in this session.
        if (DataManager.getInstance().getTutorialData().size() > 0) {
            // The label is a fixed string, not a resource, so it does not change with the
            // language.
            addDrawerItem("Tutorial", new Runnable() {
                public void run() {
                    navigationFragment.showTutorial(DataManager.getInstance().getTutorialData());
                }
            });
        }
    }

    private void addDrawerItem(String text, final Runnable action) {
        TextView item = new TextView(this);
        // 16 dp converted to pixels for this screen, for example 32 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        item.setTextColor(getResources().getColor(android.R.color.white));
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // toUpperCase without arguments uses the default locale.
        item.setText(text.toUpperCase());
        StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the action runs, whatever screen the action opens.
                navigationDrawer.closeDrawer();
                action.run();
            }
        });
        drawerMenuLayout.addView(item);
    }

    public void openNavigationDrawer() {
        // The search bar and keyboard are put away first so they are not left over the opened
        // menu.
        hideSearchBar();
        navigationDrawer.openDrawer();
    }

    // ************************************************
    // Search
    // ************************************************

    /**
     * Resets the search bar for the current language (called again after a language change).
     */
    public void setupSearchBar() {
        // setText fires the text watcher with an empty query before the rows are removed and the
        // bar is hidden.
        searchEditText.setHint(getResources().getString(R.string.filter_results));
        searchEditText.setText("");
        searchResultsLayout.removeAllViews();
        searchLayout.setVisibility(View.GONE);
    }

    public void showInstantSearch() {
        showInstantSearch(null);
    }

    /**
     * Opens the search bar over the content. With a category only the points of its
     * subcategories are searched.
     */
    public void showInstantSearch(Category category) {
        // On tablets the search screen is opened first, so typed queries reach
        // TabletSearchFragment.
        if (navigationFragment instanceof TabletNavigationFragment) {
            ((TabletNavigationFragment) navigationFragment).showSearch();
        }
        // Set before the text is cleared, because clearing fires performSearch, which reads this
        // field.
        searchCategory = category;
        searchEditText.setText("");
        searchLayout.setVisibility(View.VISIBLE);
        // Focus must be on the field for showSoftInput to attach the keyboard to it.
        searchEditText.requestFocus();
        showKeyboard(searchEditText);
    }

    /**
     * Always searches every point, whatever category was searched before.
     */
    public void showSearch() {
        showInstantSearch(null);
    }

    private void hideSearchBar() {
        // Does nothing while the bar is hidden, so the keyboard is only touched when the bar was
        // shown.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideKeyboard(searchEditText);
            searchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the points whose name or keywords contain the query, from 3 characters on.
     */
    private void performSearch(final String query) {
        // Old rows are removed on every call, including when the query has become too short.
        searchResultsLayout.removeAllViews();
        // On tablets the search screen shows the results
        if (navigationFragment != null && navigationFragment.currentFragment instanceof TabletSearchFragment) {
            ((TabletSearchFragment) navigationFragment.currentFragment).performSearch(query);
            return;
        }
        // The length test comes after the tablet hand-off, so TabletSearchFragment receives every
        // query, short or empty.
        if (query.length() < SEARCH_MIN_LENGTH) {
            return;
        }

        ArrayList<PointOfInterest> results;
        if (searchCategory == null) {
            // Searches the whole database by name or keyword and returns the first page of at most
            // 20.
            results = CityContentManager.getPointsOfInterestBySearch(query, 0, SEARCH_MAX_RESULTS, this);
        } else {
            // Restricted to the chosen category's id; the other arguments go as null, 0 and offset
            // 0, with the same limit.
            results = CityContentManager.getPointsOfInterestByCustomSearch(query, null, 0d,
                    String.valueOf(searchCategory.getId()), 0, SEARCH_MAX_RESULTS, this);
        }

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < results.size(); i++) {
            final PointOfInterest pointOfInterest = results.get(i);
            // Copied to a final local so each row's listener keeps its own index.
            final int position = i;
            TextView row = new TextView(this);
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(getResources().getColor(android.R.color.white));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setText(pointOfInterest.getName());
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At click time the keyword that matched this point for the query is looked up
                    // again and parsed to an int for showResource.
                    String pointOfInterestId = String.valueOf(pointOfInterest.getId());
                    int keywordId = Integer.parseInt(CityContentManager.getKeywordIdBySearch(
                            query, pointOfInterestId, MainActivity.this));
                    // Recorded before the screen changes; a JSON failure there is only logged, and
                    // the point still opens.
                    storeSearchAction(query);
                    hideSearchBar();
                    // The row's index in the result list is passed along with the point and
                    // keyword.
                    navigationFragment.showResource(pointOfInterestId, position, keywordId, false, true);
                }
            });
            searchResultsLayout.addView(row);
        }
    }

    /**
     * Queues a text search action (type 2, detail "2" = the text) for ActionSender.
     */
    private void storeSearchAction(String searchText) {
        try {
            JSONObject action = new JSONObject();
            Location location = QuadedorLocationManager.getInstance().getCurrentLocation();
            // Without a location fix both coordinates are sent as 0.
            action.put("latitude", location != null ? location.getLatitude() : 0d);
            action.put("longitude", location != null ? location.getLongitude() : 0d);
            // The timestamp uses ActionSender's shared format, so stored actions keep one layout.
            action.put("date_add", ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime()));
            action.put("type", 2);
            action.put("details", new JSONObject().put("2", searchText));
            // The action is wrapped in a one-element JSON array string, the form storeAction
            // receives here.
            new ActionSender(this).storeAction(SharedPreferencesManager.getInstance().getUserId(0),
                    new JSONArray().put(action).toString());
        } catch (JSONException e) {
            LogManager.e(LogManager.TAG.GENERIC, "Search action: " + e.getMessage());
        }
    }

    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view falls back to the window's decor view.
        inputMethodManager.showSoftInput(view != null ? view : getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back from the given view to the focused one, then to the decor view, so there is a
        // window token to pass.
        View focused = view != null ? view : getCurrentFocus();
        if (focused == null) {
            focused = getWindow().getDecorView();
        }
        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    // ************************************************
    // Home buttons
    // ************************************************

    /**
     * Previewer reload: starts the app again from the splash, which fetches the content anew.
     */
    public void onRestartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so the splash starts alone
        // and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onConnectWifiButton() {
        // Handled entirely by MerakiManager, with this activity as its context.
        MerakiManager.getInstance(this).onConnectWifiButton();
    }

    // ************************************************
    // Back and results
    // ************************************************

    /**
     * Closes the drawer or the search bar first, then lets the navigation stack go back; from home
     * the app is left.
     */
    @Override
    public void onBackPressed() {
        // Example: with the search bar open and the drawer closed, the first back press only hides
        // the bar; a second one reaches the navigation fragment.
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearchBar();
        } else if (navigationFragment == null || !navigationFragment.onBackPressed()) {
            // Reached when there is no fragment or its onBackPressed returns false.
            super.onBackPressed();
        }
    }

    /**
     * 0: a gallery returns the position it was left at (the tablet one also its point); 1: a booking
     * asks to show the bookings; 1010: the camera photo goes to the profile screen on top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery positions default to 0 when the extras are missing.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && data != null) {
                // The tablet fragment also needs the point, so its overload takes both values.
                if (navigationFragment instanceof TabletNavigationFragment) {
                    ((TabletNavigationFragment) navigationFragment).updateGallery(data.getIntExtra("position", 0),
                            data.getIntExtra("pointOfInterestId", 0));
                } else {
                    navigationFragment.updateGallery(data.getIntExtra("position", 0));
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == BookingActivity.RESULT_SHOW_BOOKINGS) {
                showBookings();
            }
        } else if (requestCode == 1010) {
            // Forwarded with the original request code and data.
            navigationFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ************************************************
    // Bookings
    // ************************************************

    /**
     * Asks the server for this user's bookings; the answer opens the bookings screen.
     */
    public void showBookings() {
        List<NameValuePair> params = new ArrayList<>();
        // The stored user id is the only parameter; the answer returns to httpRequestCallback with
        // code 11.
        params.add(new BasicNameValuePair("userId", String.valueOf(SharedPreferencesManager.getInstance().getUserId(0))));
        new HttpRequester().makeHttpRequest(HttpRequester.METHOD_GET, URLManager.getInstance().getReservation(""),
                params, this, BOOKINGS_REQUEST, 0);
    }

    // ************************************************
    // Notifications
    // ************************************************

    /**
     * Registers with GCM under the app's sender id (or unregisters) off the UI thread; on success
     * the registration id and the switch are stored, the backend gets the id (or its removal) and
     * the settings switch follows.
     */
    public void setNotificationsEnabled(final boolean enabled) {
        // Registration blocks on the network, so it runs in an AsyncTask and its result comes back
        // on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    if (enabled) {
                        // A blocking call that returns the registration id for the project
                        // Quadedor supplies; an IOException ends in the toast below.
                        String registrationId = gcm.register(Quadedor.getGoogleApiProject());
                        SharedPreferencesManager.getInstance().setGCMRegistrationId(registrationId);
                    } else {
                        gcm.unregister();
                        // Stored as empty so the push-token request below tells the backend to
                        // drop it.
                        SharedPreferencesManager.getInstance().setGCMRegistrationId("");
                    }
                    return true;
                } catch (IOException e) {
                    LogManager.e(LogManager.TAG.PUSH, "GCM registration failed: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done) {
                    // Only a successful registration or unregistration changes the stored switch;
                    // on failure the preference and the settings image keep their old state.
                    SharedPreferencesManager.getInstance().setNotificationActivated(enabled);
                    // The backend pushes to the registration id it holds; an empty one removes it.
                    RequestManager.getInstance().sendPushTokenRequest(SharedPreferencesManager.getInstance().getUserId(0),
                            SharedPreferencesManager.getInstance().getGCMRegistrationId(), null, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    LogManager.e(LogManager.TAG.PUSH, "GCM registration not sent: " + error.getMessage());
                                }
                            });
                    // Checked because the task can finish after the fragment is gone.
                    if (navigationFragment != null) {
                        navigationFragment.setSettingsNotificationsImageViewEnabled(enabled);
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    // ************************************************
    // Server answers
    // ************************************************

    /**
     * 0: version check from settings, handled as the splash does (a newer version is offered for
     * download); 10: a booking removal, {"status":"ok","content":{"id":...}}; 11: the bookings
     * list, {"status":"ok","content":[booking...]}. May run off the UI thread.
     */
    @Override
    public void httpRequestCallback(final int requestCode, int responseCode, final String data) {
        // Moves to the UI thread because the requester may call back from another thread and the
        // handlers touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closing activity drops the answer instead of touching its fragment or showing
                // dialogs.
                if (isFinishing()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    // Any status other than "ok" becomes a JSONException, so it takes the same
                    // error path as malformed JSON.
                    if (!json.getString("status").equals("ok")) {
                        throw new JSONException(json.getString("status"));
                    }
                    if (requestCode == CONTENT_REQUEST) {
                        onContentVersion(json.getJSONObject("content"));
                    } else if (requestCode == BOOKING_REMOVAL_REQUEST) {
                        navigationFragment.removeBookingsFragmentRow(json.getJSONObject("content").getString("id"));
                    } else if (requestCode == BOOKINGS_REQUEST) {
                        JSONArray content = json.getJSONArray("content");
                        ArrayList<Booking> bookings = new ArrayList<>();
                        // Each element must have all five fields; one missing field aborts the
                        // whole list and shows the error toast.
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject booking = content.getJSONObject(i);
                            bookings.add(new Booking(booking.getString("id"), booking.getString("pointOfInterestId"),
                                    booking.getString("date"), booking.getInt("diners"), booking.getInt("state")));
                        }
                        navigationFragment.showBookings(bookings);
                    }
                } catch (JSONException | NullPointerException e) {
                    // Null pointers, such as a null navigationFragment or null data, end in the
                    // same log and toast as bad JSON.
                    LogManager.e(LogManager.TAG.NETWORK, "Request " + requestCode + " failed: " + data);
                    Toast.makeText(MainActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onContentVersion(final JSONObject content) throws JSONException {
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
        // localContentVersion and the two server fields are inherited; they are set here and read
        // again by downloadCallback.
        localContentVersion = preferences.getInt("localContentVersion", 0);
        serverContentVersion = content.getInt("version");
        serverContentVersionDate = content.getJSONObject("date").getString("date");
        // The server version is stored before the comparison, whatever the outcome.
        preferences.edit().putInt("serverContentVersion", serverContentVersion).apply();

        // Example: local 3 and server 3 hide the download panel; local 2 and server 3 ask to
        // update; local 0 and server 3 use the download wording.
        if (localContentVersion >= serverContentVersion) {
            navigationFragment.setSettingsDownloadLayoutVisibility(View.GONE);
            return;
        }

        // Read only when an offer is made, so an up-to-date answer does not need a file.
        final String file = content.getString("file");
        // Not cancelable by back or an outside touch, so the user has to pick a button.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(localContentVersion == 0 ? R.string.ask_download_title : R.string.ask_update_title))
                .setMessage(getResources().getString(localContentVersion == 0 ? R.string.ask_download : R.string.ask_update))
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user is marked offline before the download starts, and a toolbar
                        // value of 1 shows that progress has begun.
                        SharedPreferencesManager.getInstance().setOfflineUser(true);
                        navigationFragment.setToolbarProgress(1);
                        new ContentDownloader(MainActivity.this).downloadContent(file);
                    }
                })
                .show();
    }

    /**
     * The offline package is in content.json: it becomes the local version and, when newer than
     * the last update, is parsed into the database.
     */
    @Override
    public void downloadCallback(ContentDownloader.Result result) {
        // Any other result resets the toolbar progress; only SPACE_ERROR gets its own message.
        if (!result.equals(ContentDownloader.Result.SUCCESS)) {
            navigationFragment.setToolbarProgress(0);
            Toast.makeText(this, result.equals(ContentDownloader.Result.SPACE_ERROR) ? R.string.space_error
                    : R.string.download_error, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
        // Both decisions are read before the editor writes, because lastUpdateDate may be
        // overwritten below; an empty stored date makes the parser reset the database.
        final boolean parseAllContent = isLocalVersionOutOfDate();
        final boolean resetDatabase = preferences.getString("lastUpdateDate", "").length() == 0;
        SharedPreferences.Editor editor = preferences.edit();
        // The downloaded version becomes the local version even when parsing is skipped.
        editor.putInt("localContentVersion", serverContentVersion);
        if (parseAllContent) {
            // The date is recorded only when a parse follows.
            editor.putString("lastUpdateDate", serverContentVersionDate);
        }
        editor.apply();

        // Example: when isLocalVersionOutOfDate returns false, the toolbar jumps to 100 and the
        // panel hides without parsing.
        if (!parseAllContent) {
            navigationFragment.setToolbarProgress(100);
            navigationFragment.setSettingsDownloadLayoutVisibility(View.GONE);
            return;
        }

        // 50 marks the step between the finished download and the parse.
        navigationFragment.setToolbarProgress(50);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Parsing runs off the UI thread and writes into the database, starting from a
                // reset one when resetDatabase is true.
                new ContentParser(MainActivity.this, resetDatabase).parseFile("content.json");
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Written in onPostExecute, so the stored database version changes only after
                // parseFile has returned.
                getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE)
                        .edit().putInt("databaseVersion", 9).apply();
                if (navigationFragment != null) {
                    navigationFragment.setToolbarProgress(100);
                    navigationFragment.setSettingsDownloadLayoutVisibility(View.GONE);
                    // The drawer is rebuilt so favourites, promotions and 360° entries reflect the
                    // new data.
                    setupNavigationDrawer();
                }
            }
        }.execute();
    }
}
