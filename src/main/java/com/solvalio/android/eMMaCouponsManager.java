package com.solvalio.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the coupon answers of the server: {"status":..,"response":[coupon,..]} for the list, and a
 * single coupon object. A coupon whose FILTER_INFO does not match this device is left out.
 */
class eMMaCouponsManager {

    static List<JSONObject> parseCouponsResponse(Context ctx, JSONObject couponsObject) throws JSONException {
        List<JSONObject> coupons = new ArrayList<JSONObject>();
        // A missing or non-array "response" gives an empty list, not an exception.
        JSONArray response = couponsObject.optJSONArray("response");
        // An element that is not an object throws, and the whole list is lost.
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject coupon = parseCoupon(ctx, response.getJSONObject(i));
            if (coupon != null) {
                coupons.add(coupon);
            }
        }
        eMMaBaseSDK.Log("Coupons received: " + coupons.size());
        return coupons;
    }

    static JSONObject parseCoupon(Context ctx, JSONObject couponObject) throws JSONException {
        // A coupon without FILTER_INFO passes null to checkFilterInfo. A match returns the same
        // object, not a copy.
        return eMMaBaseSDK.checkFilterInfo(couponObject.optJSONObject("FILTER_INFO")) ? couponObject : null;
    }
}
