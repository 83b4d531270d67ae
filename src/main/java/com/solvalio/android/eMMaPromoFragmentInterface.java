/*
 * Callback through which a promo tab is added.
 */
package com.solvalio.android;

public interface eMMaPromoFragmentInterface {
    void onAddeMMaTab(String sid, String composite, String promoRequestType);
}
