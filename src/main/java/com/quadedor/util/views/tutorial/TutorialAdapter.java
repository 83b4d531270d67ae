/*
 * Pager adapter that builds every tutorial page fragment up front, one per data item, each with
 * its index and the shared next-button listener; getItem returns the prebuilt fragment at the
 * given position.
 */
package com.quadedor.util.views.tutorial;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TutorialAdapter extends FragmentStatePagerAdapter {

    ArrayList<TutorialPageFragment> fragmentArrayList = new ArrayList<>();

    public TutorialAdapter(FragmentManager fm, ArrayList<TutorialPageData> dataArrayList,
                           TutorialPageFragment.OnNextListener listener) {
        super(fm);
        TutorialPageFragment fragment;
        for (int i=0; i<dataArrayList.size(); i++) {
            // The index lets the page report its position back to OnNextListener.onNextButton.
            fragment = TutorialPageFragment.newInstance(dataArrayList.get(i), i);
            fragment.setButtonListener(listener);
            fragmentArrayList.add(fragment);
        }
    }

    @Override
    public TutorialPageFragment getItem(int position) {
        return fragmentArrayList.get(position);
    }

    @Override
    public int getCount() {
        // An empty list gives 0 pages.
        int count = 0;
        try {
            count = fragmentArrayList.size();
        } catch (NullPointerException ignored) {
        }
        return count;
    }
}
