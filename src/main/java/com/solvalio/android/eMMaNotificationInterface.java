package com.solvalio.android;

/**
 * Implemented by the push activity to receive the tag and the text of a push it was opened from.
 */
public interface eMMaNotificationInterface {
    void pushTag(String productId);

    void pushMessage(String message);
}
