/*
 * Plays one YouTube video in a full-screen player. launchYouTubeActivity puts the video id into
 * the intent, and onCreate builds a bare frame, adds a YouTube player fragment to it and
 * initializes that fragment with the app's Google API key. When the player is ready it loads the
 * id; if initialization fails, the error is logged and the screen closes.
 */
package com.quadedor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quadedor.manager.LogManager;

/**
 * Full-screen player for a point's YouTube video, opened from YouTubeFragment's thumbnail.
 */
public class YouTubeActivity extends FragmentActivity {
    /**
     * The same key is used to write the extra in launchYouTubeActivity and to read it back in
     * onCreate, so the two must stay equal.
     */
    private static final String EXTRA_YOUTUBE_ID = "youtubeId";

    public static void launchYouTubeActivity(Context context, String youtubeId) {
        Intent intent = new Intent(context, YouTubeActivity.class);
        intent.putExtra(EXTRA_YOUTUBE_ID, youtubeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout playerLayout = new FrameLayout(this);
        // The frame needs this id because the fragment transaction below places the player by
        // container id.
        playerLayout.setId(R.id.frameLayoutContent);
        setContentView(playerLayout);

        // Final so that the anonymous listener can read it once the player is ready.
        final String youtubeId = getIntent().getStringExtra(EXTRA_YOUTUBE_ID);
        YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
        playerFragment.initialize(Quadedor.getGoogleApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // A restored player keeps its own video and position, so loading the id again
                // would restart it.
                if (!wasRestored) {
                    youTubePlayer.loadVideo(youtubeId);
                    youTubePlayer.setFullscreen(true);
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                LogManager.e(LogManager.TAG.YOUTUBE, "YouTube player failed: " + result);
                // Without a player the screen has nothing to show.
                finish();
            }
        });
        // Added without a back stack entry, so Back leaves the activity instead of removing the
        // player from an empty frame.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutContent, playerFragment).commit();
    }
}
