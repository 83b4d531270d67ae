// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is not
// served): why a player could or could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID
}
