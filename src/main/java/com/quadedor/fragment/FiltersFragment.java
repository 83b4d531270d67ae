/*
 * Shows a scrolling list of categories that the user can select or deselect, and returns the
 * chosen ids through a listener. newInstance puts the categories and the initially selected ids
 * into the arguments, and onCreate reads them back, copying the id list. onCreateView builds an
 * "All" row at child 0, followed by one row per category, so child i+1 stands for
 * categories.get(i). White text marks a selected row, and every click keeps selectedCategoriesIds
 * and the row colours in step. The toolbar's right button passes the list to the listener and goes
 * back.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.manager.StyleManager;

import java.util.ArrayList;

public class FiltersFragment extends QuadedorFragment {
    public static final String TAG = "FiltersFragment";

    /**
     * Its children are ordered "All" first, then each category in list order; the click handlers
     * and refreshViews depend on that index mapping.
     */
    private LinearLayout contentLayout;

    private FilterListener filterListener;
    private ArrayList<Category> categories;
    /**
     * Holds ids as String.valueOf(category.getId()). "All" counts as selected whenever this list's
     * size equals the number of categories, so that test is right only while it holds no
     * duplicates and no ids from outside categories.
     */
    private ArrayList<String> selectedCategoriesIds;

    /* Override */

    @Override
    protected void requestToolbarTitle() {
    }

    @Override
    protected void requestToolbarLeftIcon() {
        setToolbarLeftBackButton();
    }

    @Override
    protected void requestToolbarRightIcon() {
        // Passes the fragment's own list, not a copy, and then navigates back. If filterListener
        // was never set, the NullPointerException is thrown before the back call, so neither the
        // callback nor the navigation happens.
        setToolbarRightButton(R.drawable.button_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    filterListener.filterEvents(getSelectedCategoriesIds());
                    activity.navigationFragment.onBackPressed();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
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

    public static FiltersFragment newInstance(ArrayList<Category> categories, ArrayList<String> selectedCategoriesIds) {
        FiltersFragment filtersFragment = new FiltersFragment();

        // The capacity hint of 2 matches the two entries put below; the keys must match the ones
        // read in onCreate.
        Bundle bundle = new Bundle(2);
        bundle.putSerializable("categories", categories);
        bundle.putStringArrayList("selectedCategoriesIds", selectedCategoriesIds);
        filtersFragment.setArguments(bundle);

        return filtersFragment;
    }

    public void setFilterListener(FilterListener listener) {
        filterListener = listener;
    }

    /**
     * Copies the entries into the existing list instead of keeping the caller's list. onCreate
     * must have run so the list exists, and onCreateView must have run because refreshViews reads
     * contentLayout.
     */
    public void setSelectedCategoriesIds(ArrayList<String> selectedCategoriesIds) {
        this.selectedCategoriesIds.clear();
        for (String id : selectedCategoriesIds) {
            this.selectedCategoriesIds.add(id);
        }
        refreshViews();
    }

    public ArrayList<String> getSelectedCategoriesIds() {
        // Returns the internal list itself, so a caller who changes it alters the selection
        // without the rows being recoloured.
        return selectedCategoriesIds;
    }

    /* Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Expects arguments set by newInstance; the cast from Serializable is unchecked.
        categories = (ArrayList<Category>) bundle.getSerializable("categories");
        ArrayList<String> prevSelectedCategoriesIds = bundle.getStringArrayList("selectedCategoriesIds");
        if (prevSelectedCategoriesIds != null) {
            // The shallow clone gives the fragment its own list, so toggling rows does not change
            // the list that was passed to newInstance.
            selectedCategoriesIds = (ArrayList<String>) prevSelectedCategoriesIds.clone();
        } else {
            selectedCategoriesIds = new ArrayList<String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.scrollview_no_scrollbars, container, false);
        if (scrollView != null) {
            scrollView.setBackgroundColor(getResources().getColor(R.color.background_color));

            contentLayout = new LinearLayout(activity);
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            // Top padding is one top-bar height; the bottom 8dp is converted to pixels for the
            // current display density.
            contentLayout.setPadding(
                    0,
                    (int) getResources().getDimension(R.dimen.top_bar_height),
                    0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
            scrollView.addView(contentLayout);

            // Every row, including "All", is one top-bar height tall.
            int height = (int) getResources().getDimension(R.dimen.top_bar_height);

            /// Categories
            // "All" category.
            TextView row = new TextView(activity);
            row.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            row.setGravity(Gravity.CENTER);
            row.setText(getResources().getString(R.string.all));
            // For example, with 3 categories and 3 selected ids, "All" starts white.
            if (categories.size() == selectedCategoriesIds.size()) {
                row.setTextColor(Color.WHITE);
            } else {
                row.setTextColor(getResources().getColor(R.color.title_row));
            }
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records whether the selection was empty before this click, so the button is
                    // animated only when the selection moves between empty and non-empty.
                    boolean lastOkButtonEnabled = selectedCategoriesIds.size() == 0;
                    int newTextColour;
                    // This toggles: if every category is selected, everything is cleared;
                    // otherwise everything is selected. For example, with 2 of 3 selected, the
                    // click selects all 3.
                    if (categories.size() == selectedCategoriesIds.size()) {
                        newTextColour = getResources().getColor(R.color.title_row);
                    } else {
                        newTextColour = Color.WHITE;
                    }
                    selectedCategoriesIds.clear();

                    // Update all the rows adding or removing all the selected categories.
                    for (int i = 0; i < contentLayout.getChildCount(); i++) {
                        if (newTextColour == Color.WHITE) {
                            if (i > 0) {
                                selectedCategoriesIds.add(String.valueOf(categories.get(i - 1).getId()));
                            }
                        }
                        TextView row = (TextView) contentLayout.getChildAt(i);
                        if (row != null) {
                            row.setTextColor(newTextColour);
                        }
                    }

                    // For example, clearing from 3 selected gives size 0 and a non-empty previous
                    // state, so the button is disabled once; selecting all from empty enables it
                    // once.
                    if (selectedCategoriesIds.size() == 0) {
                        if (!lastOkButtonEnabled) {
                            activity.navigationFragment.setIconButtonEnabledAnimated(false);
                        }
                    } else {
                        if (lastOkButtonEnabled) {
                            activity.navigationFragment.setIconButtonEnabledAnimated(true);
                        }
                    }
                }
            });
            contentLayout.addView(row);

            for (Category category : categories) {
                row = new TextView(activity);
                row.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                row.setGravity(Gravity.CENTER);
                row.setText(category.getName());
                if (selectedCategoriesIds.contains(String.valueOf(category.getId()))) {
                    row.setTextColor(Color.WHITE);
                } else {
                    row.setTextColor(getResources().getColor(R.color.title_row));
                }
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, row);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean lastOkButtonEnabled = selectedCategoriesIds.size() == 0;
                        // The row's index in the layout, minus one for the "All" row, gives its
                        // category.
                        int position = contentLayout.indexOfChild(v);
                        Category category = categories.get(position - 1);
                        String id = String.valueOf(category.getId());
                        if (selectedCategoriesIds.contains(id)) {
                            // This checks before removing: if every category was selected,
                            // removing one means "All" no longer applies, so its row is dimmed.
                            if (categories.size() == selectedCategoriesIds.size()) {
                                TextView allCategoryRow = (TextView) contentLayout.getChildAt(0);
                                if (allCategoryRow != null) {
                                    allCategoryRow.setTextColor(getResources().getColor(R.color.title_row));
                                }
                            }
                            selectedCategoriesIds.remove(id);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.title_row));
                        } else {
                            selectedCategoriesIds.add(id);
                            ((TextView) v).setTextColor(Color.WHITE);
                            // This checks after adding: if the selection now covers every
                            // category, the "All" row is lit.
                            if (categories.size() == selectedCategoriesIds.size()) {
                                TextView allCategoryRow = (TextView) contentLayout.getChildAt(0);
                                if (allCategoryRow != null) {
                                    allCategoryRow.setTextColor(Color.WHITE);
                                }
                            }
                        }

                        // The button changes state only when this click crosses between an empty
                        // and a non-empty selection.
                        if (selectedCategoriesIds.size() == 0) {
                            if (!lastOkButtonEnabled) {
                                activity.navigationFragment.setIconButtonEnabledAnimated(false);
                            }
                        } else {
                            if (lastOkButtonEnabled) {
                                activity.navigationFragment.setIconButtonEnabledAnimated(true);
                            }
                        }
                    }
                });
                contentLayout.addView(row);
            }
        }

        return scrollView;
    }

    /* Functionality */

    private void refreshViews() {
        // Recolours every row from selectedCategoriesIds using the same index mapping as
        // onCreateView; the null checks skip any row that does not exist.
        TextView row = (TextView) contentLayout.getChildAt(0);
        if (row != null) {
            if (selectedCategoriesIds.size() == categories.size()) {
                row.setTextColor(Color.WHITE);
            } else {
                row.setTextColor(getResources().getColor(R.color.title_row));
            }
        }
        for (int i = 0; i < categories.size(); i++) {
            row = (TextView) contentLayout.getChildAt(i + 1);
            if (row != null) {
                String categoryId = String.valueOf(categories.get(i).getId());
                if (selectedCategoriesIds.contains(categoryId)) {
                    row.setTextColor(Color.WHITE);
                }  else {
                    row.setTextColor(getResources().getColor(R.color.title_row));
                }
            }
        }
    }

    /* Interface */

    public interface FilterListener {

        /**
         * Receives the fragment's live selection list, holding ids as strings.
         */
        void filterEvents(ArrayList<String> selectedCategoriesIds);

    }

}
