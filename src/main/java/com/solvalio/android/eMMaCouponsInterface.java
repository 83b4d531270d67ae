package com.solvalio.android;

import org.json.JSONObject;

import java.util.List;

/**
 * Implemented by the activity that asks for coupons; each coupon is the server's JSON object.
 */
public interface eMMaCouponsInterface {
    void onCouponsReceived(List<JSONObject> coupons);

    void onCouponsFailure();

    void onSingleCouponReceived(JSONObject coupon);

    void onCouponValidRedeemsReceived(int validRedeems);

    void onCouponRedemption(boolean redeemed);

    void onCouponCancelled(boolean cancelled);
}
