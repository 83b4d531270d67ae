// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (the API is not
// served; the player is a device service): a support Fragment that, once started, hands its
// listener a player (or a failure when no developer key is given); the player shows the id of the
// video it loaded on a black screen and plays nothing.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String developerKey;
    private YouTubePlayer.OnInitializedListener listener;
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.listener = listener;
        if (isResumed()) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        return screen;
    }

    @Override
    public void onResume() {
        super.onResume();
        deliver();
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener pending = listener;
        listener = null;
        if (pending == null) {
            return;
        }
        // Only an empty key fails here; any other key succeeds, whatever its value.
        if (TextUtils.isEmpty(developerKey)) {
            pending.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            // wasRestored is always false here, even after the fragment is recreated.
            pending.onInitializationSuccess(this, new Player(), false);
        }
    }

    private final class Player implements YouTubePlayer {

        @Override
        public void loadVideo(String videoId) {
            if (screen != null) {
                screen.setText("YouTube " + videoId);
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }
    }
}
