/*
 * Exercises the eMMa coupon calls: listing, fetching one, redeeming until the allowed redeems run
 * out, reading the remaining count and cancelling. CouponActivity records each callback in a field
 * that starts null. waitFor polls until that field changes, so each call is awaited before the
 * next is made.
 */
package com.solvalio.android;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 9: coupons. */
@RunWith(RobolectricTestRunner.class)
public class eMMaCouponsTest extends eMMaTestSupport {

    /**
     * Boxed field types let null mean that no callback has arrived yet.
     */
    public static class CouponActivity extends Activity implements eMMaCouponsInterface {
        List<JSONObject> coupons;
        JSONObject coupon;
        Integer validRedeems;
        Boolean redeemed;
        Boolean cancelled;

        @Override
        public void onCouponsReceived(List<JSONObject> coupons) {
            this.coupons = coupons;
        }

        /**
         * Failure sets nothing, so the wait on coupons ends only with a successful list.
         */
        @Override
        public void onCouponsFailure() {
        }

        @Override
        public void onSingleCouponReceived(JSONObject coupon) {
            this.coupon = coupon;
        }

        @Override
        public void onCouponValidRedeemsReceived(int validRedeems) {
            this.validRedeems = validRedeems;
        }

        @Override
        public void onCouponRedemption(boolean redeemed) {
            this.redeemed = redeemed;
        }

        @Override
        public void onCouponCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    private static boolean redeem(CouponActivity activity) throws Exception {
        // Reset first, or the wait would end at once on the previous redemption's value.
        activity.redeemed = null;
        eMMa.redeemCoupon(activity, 31);
        waitFor(() -> activity.redeemed != null);
        return activity.redeemed;
    }

    @Test
    public void couponsAreListedRedeemedAndCancelled() throws Exception {
        started();
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        eMMa.getCoupons(activity);
        waitFor(() -> activity.coupons != null);
        // the Palma coupon is filtered out: this device is not in Palma
        assertEquals(1, activity.coupons.size());
        assertEquals("QDR-BOAT10", activity.coupons.get(0).getString("code"));

        eMMa.getCoupon(activity, 31);
        waitFor(() -> activity.coupon != null);
        assertEquals("10% off boat tours", activity.coupon.getString("title"));
        int valid = activity.coupon.getInt("valid_redeems");
        // Redeems exactly as often as valid_redeems allows, each one succeeding; with 2, for
        // example, the third call must return false.
        for (int i = 0; i < valid; i++) {
            assertEquals(true, redeem(activity));
        }
        assertEquals(false, redeem(activity));
        eMMa.getCouponValidRedeems(activity, 31);
        waitFor(() -> activity.validRedeems != null);
        // Once every redeem is used, the server reports 0 left.
        assertEquals(0, (int) activity.validRedeems);
        eMMa.cancelCoupon(activity, 31);
        waitFor(() -> activity.cancelled != null);
        assertEquals(true, activity.cancelled);
        // After the cancel, a redemption succeeds again.
        assertEquals(true, redeem(activity));

        // an unknown coupon comes back as null
        activity.coupon = new JSONObject();
        eMMa.getCoupon(activity, 99);
        waitFor(() -> activity.coupon == null);
    }
}
