/*
 * Fragment that pages through tutorial pages and closes through an OnCloseButton callback. The
 * page data is stored in the arguments by newInstance, read back in onCreate, and turned into a
 * TutorialAdapter in onCreateView. The fragment acts as every page's next listener: it moves to
 * the following page, or on the last page behaves like the close button. Both paths notify the
 * listener from setOnCloseButtonListener; with none set, nothing happens.
 */
package com.quadedor.util.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quadedor.R;

import java.util.ArrayList;

public class TutorialFragment extends Fragment implements TutorialPageFragment.OnNextListener {
    public static final String TAG = "TutorialFragment";
    private static final String ARG_DATA = "dataArrayList";
    private TutorialAdapter adapter;
    private ArrayList<TutorialPageData> tutorialPages;
    private OnCloseButton listener;
    private ViewPager viewPager;

    /**
     * Arguments are kept by the framework, so the list survives when the fragment is recreated.
     */
    public static TutorialFragment newInstance(ArrayList<TutorialPageData> dataArrayList) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ARG_DATA, dataArrayList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which needs this list to build the adapter.
        tutorialPages = getArguments().getParcelableArrayList(ARG_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPagerTutorial);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.imageButtonTutorialClose);
        // Pages are nested fragments, so they use the child fragment manager.
        adapter = new TutorialAdapter(getChildFragmentManager(), tutorialPages, this);
        viewPager.setAdapter(adapter);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseButton();
            }
        });
        return view;
    }

    private void onCloseButton() {
        try {
            listener.onCloseButtonPressed();
        } catch (NullPointerException ignored) {
            //Might be if listener is never set
        }
    }

    public void setOnCloseButtonListener(OnCloseButton listener) {
        this.listener = listener;
    }

    @Override
    public void onNextButton(int position) {
        // Example: with 3 pages, position 2 gives 3 == 3 and closes; position 0 smooth-scrolls to
        // page 1.
        if (adapter.getCount() == position+1) {
            onCloseButton();
        } else {
            viewPager.setCurrentItem(position + 1, true);
        }
    }

    /**
     * Implemented by the host to learn when the tutorial should be dismissed.
     */
    public interface OnCloseButton {
        void onCloseButtonPressed();
    }
}
