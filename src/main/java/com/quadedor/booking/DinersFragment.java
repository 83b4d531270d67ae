/*
 * Lets the user pick a number of diners from 1 to 50 in a grid. An inner adapter sizes each cell
 * from the screen width and remembers the selected position. A tap stores that position, redraws
 * the grid so the selection shows and passes position + 1 to BookingActivity.selectDiners. The
 * grid's height is set to fit all rows.
 */
package com.quadedor.booking;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

public class DinersFragment extends Fragment {

    /**
     * Creates a new instance of the fragment
     *
     * @return Instance of the created fragment.
     */
    public static DinersFragment newInstance() {
        // Instantiates the fragment
        DinersFragment dinersFragment = new DinersFragment();

        // Return the new fragment
        return dinersFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the content of the layout.
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_diners, container, false);

        if (mainLayout != null) {

            TextView textViewDiners = (TextView) mainLayout.findViewById(R.id.textViewDiners);

            GridView dinersGridView = (GridView) mainLayout.findViewById(R.id.gridViewDiners);

            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textViewDiners);

            final GridViewAdapter gridViewAdapter = new GridViewAdapter();
            dinersGridView.setAdapter(gridViewAdapter);
            dinersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Saving the position and calling notifyDataSetChanged makes getView redraw
                    // the visible cells, so the previous choice loses its selected state.
                    gridViewAdapter.selectedPosition = position;
                    gridViewAdapter.notifyDataSetChanged();
                    ((BookingActivity) getActivity()).selectDiners(position + 1);
                }
            });

            // 50 cells at the four per row that the cell width is computed for round up to 13
            // rows.
            int rowsCount = 13;
            int defaultSpacing = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lunchGridViewLayoutParams = dinersGridView.getLayoutParams();
            // Each row counts its cell height plus one 12 dp spacing: with 140 px cells and 36 px
            // spacing this gives 13 * 140 + 13 * 36 = 2288 px.
            if (lunchGridViewLayoutParams != null)
                lunchGridViewLayoutParams.height =
                        gridViewAdapter.getCellHeight() * rowsCount + defaultSpacing * rowsCount;
        }

        return mainLayout;
    }

    private class GridViewAdapter extends BaseAdapter {

        private int cellWidth;

        private int cellHeight;

        /**
         * -1 means no number is selected yet.
         */
        private int selectedPosition = -1;

        public GridViewAdapter() {

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            int defaultSpacing = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);

            // One spacing is taken off the width, the rest split four ways, and each cell loses
            // one more spacing: at 1080 px and density 3, (1080 - 36) / 4 - 36 = 225 px.
            cellWidth = ((displayMetrics.widthPixels - defaultSpacing) / 4) - defaultSpacing;
            // Height is width over 1.6, truncated: 225 / 1.6 = 140.6 gives 140 px.
            cellHeight = (int) (cellWidth / 1.6);
        }

        public int getCellHeight() {
            return cellHeight;
        }

        @Override
        public int getCount() {
            // Fixed 50 choices; each cell's label is its position plus one.
            return 50;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            View cellView = view;
            // Recycled cells are reused as they are; size, label and selection are set again
            // below.
            if (cellView == null) {
                // Inflates the content of the layout.
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                cellView = inflater.inflate(R.layout.cell_time, viewGroup, false);

            }

            if (cellView != null) {

                ViewGroup.LayoutParams cellViewLayoutParams = cellView.getLayoutParams();
                if (cellViewLayoutParams != null) {
                    cellViewLayoutParams.width = cellWidth;
                    cellViewLayoutParams.height = cellHeight;
                }

                TextView cellTextView = (TextView) cellView.findViewById(R.id.textViewTime);
                StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, cellTextView);
                cellTextView.setText(String.valueOf(position + 1));
                // Set on every call, not only for the chosen cell, so a recycled cell that showed
                // the old selection is cleared.
                cellView.setSelected(position == selectedPosition);
            }

            return cellView;
        }
    }
}
