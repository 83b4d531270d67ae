/*
 * Requests the events once, when the fragment is created. When the reply arrives, the events are
 * parsed and sorted on the calling thread and then handed to the UI thread, where the filter's
 * category list is rebuilt and every category starts out selected. The rows are drawn both when
 * the view is created and whenever the events or the selection change, so either the view or the
 * reply may come first. The filter button is offered only when the events span more than one
 * category.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.data.Event;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.network.HttpCallback;
import com.quadedor.network.HttpRequester;
import com.quadedor.network.URLManager;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The city's agenda: the events from the server, sorted by start date, filtered by event category
 * through FiltersFragment. A tapped event opens the events viewer on the filtered list.
 */
public class AgendaFragment extends QuadedorFragment implements HttpCallback, FiltersFragment.FilterListener {
    public static final String TAG = "AgendaFragment";

    /**
     * Passed to the requester and handed back to the callback, which does not check it because
     * this fragment makes only this one request.
     */
    private static final int EVENTS_REQUEST = 20;

    /**
     * events is replaced as a whole on each reply; eventCategories has one Category per distinct
     * category id that parses as an int; selectedCategoriesIds holds the ids whose events are
     * listed.
     */
    private ArrayList<Event> events = new ArrayList<>();
    private ArrayList<Category> eventCategories = new ArrayList<>();
    private ArrayList<String> selectedCategoriesIds = new ArrayList<>();
    private LinearLayout eventsLayout;

    public static AgendaFragment newInstance() {
        return new AgendaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is made in onCreate rather than onCreateView, so a view recreated when the
        // fragment comes back from the back stack does not fetch the events again.
        new HttpRequester().makeHttpRequest(HttpRequester.METHOD_GET, URLManager.getInstance().getEvents(),
                new ArrayList<NameValuePair>(), this, EVENTS_REQUEST, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(getResources().getColor(R.color.background_color));
        eventsLayout = new LinearLayout(getActivity());
        eventsLayout.setOrientation(LinearLayout.VERTICAL);
        // The top padding equals the top bar's height, which keeps the first row clear of it.
        eventsLayout.setPadding(0, (int) getResources().getDimension(R.dimen.top_bar_height), 0, 0);
        scrollView.addView(eventsLayout);
        // The events may already be loaded when the view is built again, so the rows are drawn
        // from them right away.
        fillEventsList();
        return scrollView;
    }

    /**
     * The reply is {"status":"ok","content":[event...]}, each event keyed by the Event field names.
     * It may arrive off the UI thread.
     */
    @Override
    public void httpRequestCallback(int requestCode, int responseCode, String data) {
        final ArrayList<Event> loadedEvents = new ArrayList<>();
        // If parsing fails partway, the events read before the error are kept, and they are still
        // sorted and shown.
        try {
            JSONObject json = new JSONObject(data);
            if (json.getString("status").equals("ok")) {
                JSONArray content = json.getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    JSONObject e = content.getJSONObject(i);
                    // A missing field is "", as EventFragment expects.
                    loadedEvents.add(new Event(e.optString("id"), e.optString("name"), e.optString("categoryId"),
                            e.optString("categoryName"), e.optString("pointOfInterestId"),
                            e.optString("description"), e.optString("web"), e.optString("mail"),
                            e.optString("facebook"), e.optString("twitter"),
                            e.optString("dateStart"), e.optString("dateEnd"), e.optString("photo")));
                }
            }
        } catch (JSONException | NullPointerException e) {
            LogManager.e(LogManager.TAG.NETWORK, "Agenda: " + e.getMessage());
        }

        // Compares the start dates as strings. This is chronological for fixed-width "yyyy-MM-dd
        // HH:mm:ss" values, and an event with no start date ("") sorts first.
        Collections.sort(loadedEvents, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                return lhs.getDateStart().compareTo(rhs.getDateStart());
            }
        });

        // When the fragment has no activity, the reply is dropped and the list is not updated.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setEvents(loadedEvents);
                }
            });
        }
    }

    private void setEvents(ArrayList<Event> loadedEvents) {
        events = loadedEvents;
        eventCategories.clear();
        // Every reload selects all categories again, so a filter chosen earlier is lost.
        selectedCategoriesIds.clear();
        for (Event event : events) {
            if (!selectedCategoriesIds.contains(event.getCategoryId())) {
                selectedCategoriesIds.add(event.getCategoryId());
                try {
                    // A non-numeric category id is left out of the filter list but stays in the
                    // selected ids, so its events are still listed and cannot be filtered out; the
                    // list position is the order in which each category was first met.
                    eventCategories.add(new Category(Integer.parseInt(event.getCategoryId()), "", 0,
                            event.getCategoryName(), eventCategories.size(), 0, "", "", "", false, false, false));
                } catch (NumberFormatException e) {
                    LogManager.e(LogManager.TAG.NETWORK, "Agenda: " + e.getMessage());
                }
            }
        }
        fillEventsList();
        // The toolbar belongs to the fragment on screen, so the button is only updated while this
        // fragment is visible.
        if (isVisible()) {
            requestToolbarRightIcon();
        }
    }

    private ArrayList<Event> getFilteredEvents() {
        ArrayList<Event> filteredEvents = new ArrayList<>();
        for (Event event : events) {
            if (selectedCategoriesIds.contains(event.getCategoryId())) {
                filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }

    private void fillEventsList() {
        if (eventsLayout == null) {
            return;
        }
        eventsLayout.removeAllViews();
        final ArrayList<Event> filteredEvents = getFilteredEvents();
        // Converts 12dp to pixels; for example, at a density of 3 this gives 36 pixels.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event event = filteredEvents.get(i);
            TextView row = new TextView(getActivity());
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // "yyyy-MM-dd HH:mm:ss" is shown without its seconds.
            String date = event.getDateStart().length() >= 16 ? event.getDateStart().substring(0, 16) : event.getDateStart();
            row.setText(date + "\n" + event.getName() + "\n" + event.getCategoryName());
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, row);
            // The viewer receives the same filtered list, so the index of the tapped row points at
            // the same event there.
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigation().showEventsViewer(filteredEvents, position);
                }
            });
            eventsLayout.addView(row);
        }
    }

    @Override
    public void filterEvents(ArrayList<String> selectedCategoriesIds) {
        // The fragment keeps its own copy of the ids it is given.
        this.selectedCategoriesIds = new ArrayList<>(selectedCategoriesIds);
        fillEventsList();
    }

    @Override
    public boolean onBackPressed() {
        // This screen never consumes Back.
        return false;
    }

    @Override
    protected void requestToolbarTitle() {
        setToolbarTitle(getResources().getString(R.string.agenda), QuadedorNavigationToolbar.ANIMATION.NONE);
    }

    @Override
    protected void requestToolbarRightIcon() {
        // With one category or none, filtering would change nothing, so the button is cleared.
        if (eventCategories.size() > 1) {
            setToolbarRightButton(android.R.drawable.ic_menu_sort_by_size, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigation().showFilters(eventCategories, selectedCategoriesIds);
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
}
