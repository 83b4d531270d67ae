/*
 * Checks how HTTPs.getStatusCode maps raw HTTP codes to the four outcomes that decide success,
 * not-modified, or error with or without retry.
 */
package com.dortaro.moca.cloud;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.dortaro.moca.cloud.HTTPs.StatusCode.ErrorAndNoRetry;
import static com.dortaro.moca.cloud.HTTPs.StatusCode.ErrorAndRetry;
import static com.dortaro.moca.cloud.HTTPs.StatusCode.Success;
import static com.dortaro.moca.cloud.HTTPs.StatusCode.SuccessNotModified;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPsTest {

    @Test
    public void statusCodesMapToRetryDecisions() {
        // codes and expected are parallel: entry i of one pairs with entry i of the other, so both
        // need the same length and order.
        int[] codes = {0, 200, 204, 299, 304, 400, 404, 408, 499, 500, 503, 599, 100, 302, 600};
        // In this table 0, 408, 500, 503 and 599 retry; other 4xx, 100, 302 and 600 fail without
        // retry; 2xx succeed; 304 is not-modified.
        HTTPs.StatusCode[] expected = {ErrorAndRetry, Success, Success, Success, SuccessNotModified,
                ErrorAndNoRetry, ErrorAndNoRetry, ErrorAndRetry, ErrorAndNoRetry, ErrorAndRetry, ErrorAndRetry,
                ErrorAndRetry, ErrorAndNoRetry, ErrorAndNoRetry, ErrorAndNoRetry};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("HTTP " + codes[i], expected[i], HTTPs.getStatusCode(codes[i]));
        }
    }
}
