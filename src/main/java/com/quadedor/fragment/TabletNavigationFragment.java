/*
 * Changes the phone navigation for tablets: categories, single points, favourites, promos, 360
 * photos, search and event viewing open tablet fragments inside the child FragmentManager. Every
 * screen goes through showScreen, which hides currentFragment, adds the new fragment to the back
 * stack under its tag and makes it current. updateGallery and hideViewPager forward to whichever
 * of the five Tablet* list screens is on top, and do nothing for any other screen. currentFragment
 * decides both where these calls go and whether a screen is already showing.
 */
package com.quadedor.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quadedor.R;
import com.quadedor.TabletCategoryFragment;
import com.quadedor.TabletEventFragment;
import com.quadedor.TabletFavoritesFragment;
import com.quadedor.TabletPhotos360Fragment;
import com.quadedor.TabletPromosFragment;
import com.quadedor.TabletSearchFragment;
import com.quadedor.data.Category;
import com.quadedor.data.Event;
import com.quadedor.database.CityContentManager;

import java.util.ArrayList;

/**
 * The navigation of tablets: the screens that differ from the phone's open their Tablet* fragments
 * (a category, a single point, favourites, promotions, 360° photos, search, the agenda's events);
 * the rest is NavigationFragment's. As on the phone, favourites, promotions, 360° photos and search
 * don't open again over themselves.
 */
public class TabletNavigationFragment extends NavigationFragment {

    @Override
    public void showResources(final Category parentCategory) {
        // Passes an empty point id, where showResource passes a real one.
        showScreen(TabletCategoryFragment.newInstance(parentCategory.getId(), ""), "TabletCategoryFragment");
    }

    /**
     * A single point opens in the list of the category above its own, which opens its page.
     */
    @Override
    public void showResource(final String pointOfInterestId, final int positionInSearchList,
                             final int keywordId, final boolean showPromo, boolean animate) {
        // Example: a point in category 12 whose parent is 3 opens TabletCategoryFragment for
        // category 3, with that point's id. positionInSearchList, keywordId, showPromo and animate
        // are not used here.
        int categoryId = CityContentManager.getPointOfInterestById(pointOfInterestId, activity).getCategoryId();
        int parentId = CityContentManager.getCategoryById(String.valueOf(categoryId), activity).getParentId();
        showScreen(TabletCategoryFragment.newInstance(parentId, pointOfInterestId), "TabletCategoryFragment");
    }

    @Override
    public void showFavorites() {
        if (!(currentFragment instanceof TabletFavoritesFragment)) {
            showScreen(TabletFavoritesFragment.newInstance(), "TabletFavoritesFragment");
        }
    }

    @Override
    public void showPromos() {
        if (!(currentFragment instanceof TabletPromosFragment)) {
            showScreen(TabletPromosFragment.newInstance(), "TabletPromosFragment");
        }
    }

    @Override
    public void showPhotos360() {
        if (!(currentFragment instanceof TabletPhotos360Fragment)) {
            showScreen(TabletPhotos360Fragment.newInstance(), "TabletPhotos360Fragment");
        }
    }

    /**
     * Shows the search screen, whose results follow the text of MainActivity's search bar.
     */
    public void showSearch() {
        if (!(currentFragment instanceof TabletSearchFragment)) {
            TabletSearchFragment searchFragment = TabletSearchFragment.newInstance();
            showScreen(searchFragment, "TabletSearchFragment");
            // Runs right after showScreen, whose executePendingTransactions has already carried
            // out the add.
            searchFragment.getMainLayout().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showEventsViewer(ArrayList<Event> events, int position) {
        EventsViewerFragment eventsViewerFragment = new TabletEventsViewerFragment();
        // Copies the arguments built by EventsViewerFragment.newInstance onto the tablet subclass,
        // so it gets the same events and position without a factory of its own.
        eventsViewerFragment.setArguments(EventsViewerFragment.newInstance(events, position).getArguments());
        showScreen(eventsViewerFragment, "EventsViewerFragment");
    }

    /**
     * The gallery's position goes to the page of the point it was opened from.
     */
    public void updateGallery(int position, int pointOfInterestId) {
        if (currentFragment instanceof TabletCategoryFragment) {
            ((TabletCategoryFragment) currentFragment).setViewPagerCurrentPosition(position, pointOfInterestId);
        } else if (currentFragment instanceof TabletFavoritesFragment) {
            ((TabletFavoritesFragment) currentFragment).setViewPagerCurrentPosition(position, pointOfInterestId);
        } else if (currentFragment instanceof TabletPhotos360Fragment) {
            ((TabletPhotos360Fragment) currentFragment).setViewPagerCurrentPosition(position, pointOfInterestId);
        } else if (currentFragment instanceof TabletPromosFragment) {
            ((TabletPromosFragment) currentFragment).setViewPagerCurrentPosition(position, pointOfInterestId);
        } else if (currentFragment instanceof TabletSearchFragment) {
            ((TabletSearchFragment) currentFragment).setViewPagerCurrentPosition(position, pointOfInterestId);
        }
    }

    /**
     * Closes the pages of points over the screen on top.
     */
    public void hideViewPager() {
        if (currentFragment instanceof TabletCategoryFragment) {
            ((TabletCategoryFragment) currentFragment).hideViewPager();
        } else if (currentFragment instanceof TabletFavoritesFragment) {
            ((TabletFavoritesFragment) currentFragment).hideViewPager();
        } else if (currentFragment instanceof TabletPhotos360Fragment) {
            ((TabletPhotos360Fragment) currentFragment).hideViewPager();
        } else if (currentFragment instanceof TabletPromosFragment) {
            ((TabletPromosFragment) currentFragment).hideViewPager();
        } else if (currentFragment instanceof TabletSearchFragment) {
            ((TabletSearchFragment) currentFragment).hideViewPager();
        }
    }

    /**
     * Hides the current screen instead of replacing it, so the screen below keeps its state and
     * comes back on back. QuadedorFragment.onHiddenChanged then restores its toolbar.
     */
    private void showScreen(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four animations are enter and exit for moving forward, then pop-enter and pop-exit
        // for going back.
        fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_from_right_ios7,
                R.anim.push_out_to_left_ios7,
                R.anim.pull_in_from_left_ios7,
                R.anim.push_out_to_right_ios7
        );
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.add(R.id.frameLayoutContent, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
        // Set straight after commit, so the instanceof checks in the other methods see the new
        // screen at once.
        currentFragment = fragment;

        // Carries out the committed transaction now instead of on a later main-loop pass, so the
        // fragment is added by the time showScreen returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * The agenda's event viewer on tablets: its pages are TabletEventFragments.
     */
    public static class TabletEventsViewerFragment extends EventsViewerFragment {
        /**
         * Each page of the viewer is built as a TabletEventFragment for the event at that position
         * in the inherited events list.
         */
        @Override
        protected EventFragment createEventFragment(int position) {
            return TabletEventFragment.newInstance(events.get(position), position);
        }
    }
}
