/*
 * Builds one tutorial slide from the arguments bundle filled by newInstance, so the data and
 * position come back when the framework recreates the fragment. The next-button listener is a
 * plain field that the host sets through setButtonListener. onCreateView inflates the page, fills
 * the text and image from the parcelled TutorialPageData, and wires the button to pass back the
 * position the page was created with.
 */
package com.quadedor.util.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quadedor.R;
import com.quadedor.manager.StyleManager;

/**
 * One page of the tutorial pager: the slide's background image and text, and a next button that
 * reports the page position to the listener (TutorialFragment or TutorialActivity).
 */
public class TutorialPageFragment extends Fragment {
    private static final String ARG_DATA = "data";
    private static final String ARG_POSITION = "position";

    /**
     * Not stored in the arguments; until a host sets it, clicks on the next button do nothing.
     */
    private OnNextListener listener;

    /**
     * position is the page index that the host gets back in onNextButton. data may be null;
     * onCreateView then leaves the text and image empty but still wires the button.
     */
    public static TutorialPageFragment newInstance(TutorialPageData data, int position) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DATA, data);
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setButtonListener(OnNextListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewTutorialPage);
        TextView textView = (TextView) view.findViewById(R.id.textViewTutorialPage);
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.imageButtonTutorialNext);

        // Relies on getArguments() being non-null, which holds when the fragment was built through
        // newInstance.
        TutorialPageData data = getArguments().getParcelable(ARG_DATA);
        final int position = getArguments().getInt(ARG_POSITION);

        // A null slide skips the font and the text as well as the image, leaving the layout's
        // defaults.
        if (data != null) {
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, textView);
            textView.setText(data.getText());
            // A slide without an image for this density keeps the plain background.
            if (data.getImageUrl() != null) {
                Glide.with(this).load(data.getImageUrl()).into(imageView);
            }
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after the view was created
                // still gets the click.
                if (listener != null) {
                    listener.onNextButton(position);
                }
            }
        });

        return view;
    }

    public interface OnNextListener {
        void onNextButton(int currentPage);
    }
}
