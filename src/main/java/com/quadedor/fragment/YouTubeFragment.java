/*
 * Shows a YouTube video's thumbnail and opens YouTubeActivity when the logo button is tapped. The
 * thumbnail is loaded through RequestManager's image loader from the video id passed to
 * newInstance. Before launching, it scrolls the host MainActivity's navigation list up, so the
 * fragment keeps a typed reference to its activity between onAttach and onDetach.
 */
package com.quadedor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.ui.NetworkImageView;
import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.YouTubeActivity;
import com.quadedor.manager.LogManager;
import com.quadedor.network.RequestManager;

public class YouTubeFragment extends Fragment {

    private static final String ARG_YOUTUBE_ID = "youtubeId";

    private MainActivity activity;
    private String youtubeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a MainActivity the cast fails, the error is logged and activity
            // stays null.
            this.activity = (MainActivity) activity;
        } catch (ClassCastException e) {
            LogManager.e(LogManager.TAG.FRAGMENT, "El Activity no es MainActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment stops holding the activity after it leaves.
        activity = null;
    }

    // Constructors
    public YouTubeFragment() {
        // Required empty public constructor
    }

    public static YouTubeFragment newInstance(@NonNull String youtubeId) {
        YouTubeFragment fragment = new YouTubeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_YOUTUBE_ID, youtubeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null if the fragment was built without newInstance, and the thumbnail URL below
        // would then contain the text null.
        if (getArguments() != null) { youtubeId = getArguments().getString(ARG_YOUTUBE_ID); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube, container, false);

        NetworkImageView thumbnails = (NetworkImageView) view.findViewById(R.id.networkImageViewYoutubeThumbnail);
        ImageButton button = (ImageButton) view.findViewById(R.id.imageButtonYoutubeLogo);

        String url = "http://img.youtube.com/vi/" + youtubeId + "/maxresdefault.jpg";
        thumbnails.setImageUrl(url, RequestManager.getInstance().getImageLoader());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startYouTubeActivity(youtubeId);
            }
        });

        return view;
    }

    private void startYouTubeActivity(String youtubeId) {
        // Depends on activity having been set in onAttach.
        activity.navigationFragment.scrollListUp();
        YouTubeActivity.launchYouTubeActivity(getActivity(), youtubeId);
    }

}
