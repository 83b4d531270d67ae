/*
 * Shows a list of Event objects as swipeable pages, one EventFragment per event, opening at the
 * index passed in the arguments bundle. onCreate reads the list and index and sizes
 * eventsFragments to match. onCreateView then builds a PagerAdapter that attaches itself to the
 * view pager, and the adapter fills eventsFragments as pages are created or restored. currentIndex
 * is shared state: the toolbar title, visit timing and scrollListUp all act on the page at that
 * index. onPageSelected moves the index only after it finishes timing on the old page and starts
 * timing on the new one.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.data.Event;
import com.quadedor.util.views.PointsOfInterestViewPager;

import java.util.ArrayList;

public class EventsViewerFragment extends QuadedorFragment implements ScrollableFragment, MeasurableFragment {
    protected final static String TAG = "EventsViewerFragment";
    /**
     * Index of the page being shown. It is set from the arguments in onCreate and changed only by
     * onPageSelected, after timing has moved to the new page.
     */
    private int currentIndex;
    protected ArrayList<Event> events;
    /**
     * One slot per event position, left null until the adapter creates or restores that page. Its
     * length is fixed at events.size() in onCreate.
     */
    private EventFragment[] eventsFragments;
    /**
     * Upper-cased name of the current event. It stays null until onCreateView finds at least one
     * event, so requestToolbarTitle sets nothing before then.
     */
    private String title;


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void requestToolbarTitle() {
        if (title != null) {
            setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.RIGHT);
        }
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
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The list is stored as a Serializable so the fragment can be rebuilt from its arguments. A
     * fresh fragment has no arguments, so a Bundle sized for the two entries is made.
     */
    public static EventsViewerFragment newInstance(ArrayList<Event> events, int currentIndex) {
        EventsViewerFragment eventsViewerFragment = new EventsViewerFragment();

        Bundle args = eventsViewerFragment.getArguments();
        if (args == null) {
            args = new Bundle(2);
        }
        args.putSerializable("events", events);
        args.putInt("currentIndex", currentIndex);
        eventsViewerFragment.setArguments(args);
        return eventsViewerFragment;
    }

    public String getTitle() {
        // Uses the page's own title rather than the cached event name, so the page at currentIndex
        // must already have been created by the adapter.
        return eventsFragments[currentIndex].getTitle().toUpperCase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unchecked cast of whatever newInstance stored under the same key.
            events = (ArrayList<Event>) bundle.getSerializable("events");
            currentIndex = bundle.getInt("currentIndex");
        }
        // One slot per event, for example five events give slots 0 to 4, all null until the pages
        // are built.
        eventsFragments = new EventFragment[events.size()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest_viewer, container, false);
        if (null != mainLayout) {
            PointsOfInterestViewPager viewPager = (PointsOfInterestViewPager) mainLayout.findViewById(R.id.viewPagerPointsOfInterest);
            // An empty list gets no adapter, so the pager stays empty and title stays null.
            if (events.size() > 0) {
                // The constructor attaches the adapter and listener to the pager and selects
                // currentIndex itself, so no reference is kept here.
                new PagerAdapter(viewPager, currentIndex);

                Event event = events.get(currentIndex);
                title = event.getName().toUpperCase();
                // The first display always slides in from the left; onPageSelected chooses the
                // direction from the move.
                setToolbarTitle(title, QuadedorNavigationToolbar.ANIMATION.LEFT);
                requestToolbarRightIcon();
            }
        }
        return mainLayout;
    }

    @Override
    public void startVisitTime() {
        // Nothing is timed if the current page has not been created yet or the index falls outside
        // the array.
        try {
            eventsFragments[currentIndex].startVisitTime();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
        }
    }


    @Override
    public boolean shouldBeMeasured() {
        return true;
    }

    @Override
    public void finishVisitTime() {
        // Uses the same silent guard as startVisitTime, so a missing page is simply skipped.
        try {
            eventsFragments[currentIndex].finishVisitTime();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void scrollListUp() {
        eventsFragments[currentIndex].scrollListUp();
    }

    /**
     * Protected so a subclass can supply a different page per position. The position is handed on
     * to the page.
     */
    protected EventFragment createEventFragment(int position) {
        return EventFragment.newInstance(events.get(position), position);
    }

    /**
     * Serves one EventFragment per event and listens to page changes, keeping the toolbar, visit
     * timing and currentIndex in step with the selected page.
     */
    private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final ViewPager mViewPager;

        public PagerAdapter(ViewPager viewPager, int currentIndex) {
            // The child fragment manager ties the pages' lifetime to this fragment rather than to
            // the activity.
            super(getChildFragmentManager());
            this.mViewPager = viewPager;

            // The adapter must be attached before setCurrentItem, which needs the page count to
            // select the starting page.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(currentIndex);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored by the child fragment manager do not go through getItem, so the
            // returned fragment is recorded, and the first page timed, here as well.
            Object item = super.instantiateItem(container, position);
            // The identity check skips fragments that getItem has just recorded, so the current
            // page is not told to start timing twice.
            if (item instanceof EventFragment && eventsFragments[position] != item) {
                eventsFragments[position] = (EventFragment) item;
                if (position == currentIndex) {
                    eventsFragments[position].startVisitTime();
                }
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for pages that the child fragment manager does not already hold.
            EventFragment eventFragment = createEventFragment(position);
            eventsFragments[position] = eventFragment;

            // Only the opening page starts timing here; pages reached later by swiping start it in
            // onPageSelected.
            if (position == currentIndex) {
                eventFragment.startVisitTime();
            }
            return eventFragment;

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (activity instanceof MainActivity) {
                // positionOffset is 0 only when a page sits fully in place, so the back and icon
                // buttons are disabled during a swipe.
                boolean enabled = positionOffset == 0;
                activity.navigationFragment.setBackButtonEnabled(enabled);
                activity.navigationFragment.setIconButtonEnabled(enabled);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (activity instanceof MainActivity) {
                // Each step has its own try, so a failure in one, such as a page not yet created,
                // does not stop the others.
                try {
                    // In order to treat correctly the touch events on the map, we pass to the navigation fragment
                    // the vertical offset generated
                    float offset = eventsFragments[position].getViewPagerHeight() + getResources().getDimension(R.dimen.top_bar_height);
                    activity.navigationFragment.setPointsOfInterestViewerTouchOffset(offset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // currentIndex still names the previous page here, so its timing ends before
                    // the new page's timing starts.
                    eventsFragments[currentIndex].finishVisitTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    eventsFragments[position].startVisitTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The orientation is opened to the full sensor once the user changes page, while
                // requestRequestedOrientation locks it to portrait.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                // Moving from index 3 to 2 makes toRight true and gives a RIGHT animation; moving
                // from 2 to 3 gives LEFT.
                boolean toRight = currentIndex > position;
                Event event = events.get(position);
                title = event.getName().toUpperCase();
                setToolbarTitle(title,
                        toRight ? QuadedorNavigationToolbar.ANIMATION.RIGHT : QuadedorNavigationToolbar.ANIMATION.LEFT);
                // Updated last, because the steps above still need the previous index.
                currentIndex = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
