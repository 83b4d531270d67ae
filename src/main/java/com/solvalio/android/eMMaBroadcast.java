package com.solvalio.android;

import android.content.Intent;

/**
 * Builds the broadcast that a plain push notification sends when it is tapped.
 */
class eMMaBroadcast {
    /**
     * Apps listen for this action. The tapped push's text is in the "message" extra.
     */
    static final String PUSH_MESSAGE = "com.solvalio.android.PUSH_MESSAGE";

    static Intent broadcastPushMessage(String text) {
        Intent intent = new Intent(PUSH_MESSAGE);
        intent.putExtra("message", text);
        return intent;
    }
}
